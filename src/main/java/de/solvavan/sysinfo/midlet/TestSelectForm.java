/*
 * Lets the user choose which of the six probe groups to run, all preselected. On Start, the MIDlet
 * calls getSelectedTests and passes the table to the progress form. There, runSelectedTests checks
 * each section by key, so the strings listed here must match those keys exactly.
 */
package de.solvavan.sysinfo.midlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class TestSelectForm extends Form {

	// ===========================================================
	// Fields
	// ===========================================================

	public static final Command startCommand = new Command("Start", Command.SCREEN, 1);
	public static final Command exitCommand = new Command("Exit", Command.SCREEN, 2);

	private ChoiceGroup testChoice;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Construction of the test select form.
	 */
	public TestSelectForm(SysInfoMIDlet midlet) {
		super("Select Tests");

		append(new StringItem("Setup:", "Please select tests to run."));

		// Each name is both the displayed label and the key ProgressForm.runSelectedTests looks
		// up.
		String[] tests = new String[] {
			"Properties", "Memory", "Screen",
			"Protocols", "Limits", "Speed"
		};

		testChoice = new ChoiceGroup(null, Choice.MULTIPLE, tests, null);
		append(testChoice);

		addCommand(startCommand);
		addCommand(exitCommand);

		setCommandListener(midlet);

		// Selection happens after the group is built, so every test starts checked.
		for (int i = 0; i < testChoice.size(); i++) {
			testChoice.setSelectedIndex(i, true);
		}
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public Hashtable getSelectedTests() {
		Hashtable result = new Hashtable();

		for (int i = 0; i < testChoice.size(); i++) {
			if (testChoice.isSelected(i)) {
				// Only the key matters; the "*" value is never read. If nothing is checked, the
				// table is empty and a run just steps the gauge through to the results.
				result.put(testChoice.getString(i), "*");
			}
		}

		return result;
	}
}
