/*
 * Shows the collected report as one labelled text item per section. clear empties it at the start
 * of each run, and appendSection adds one section each time the MIDlet's addSection is called.
 * Send and Exit go to the MIDlet's listener.
 */
package de.solvavan.sysinfo.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class ResultsForm extends Form {

	// ===========================================================
	// Fields
	// ===========================================================

	public static final Command sendCommand = new Command("Send", Command.SCREEN, 1);
	public static final Command exitCommand = new Command("Exit", Command.SCREEN, 2);

	/**
	 * This item is visible only until the first clear removes it.
	 */
	private StringItem resultItem = new StringItem(null, "???");

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Construction of the result form.
	 */
	public ResultsForm(SysInfoMIDlet midlet) {
		super("Results");

		append(resultItem);

		addCommand(sendCommand);
		addCommand(exitCommand);

		setCommandListener(midlet);
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public void clear() {
		// Deleting index 0 repeatedly works because the remaining items shift down after each
		// deletion.
		while (size() != 0) {
			delete(0);
		}
	}

	public void appendSection(String label, String text) {
		// addSection already ends the content with a newline, so every section is followed by a
		// blank line.
		append(new StringItem(label, text + "\n"));
	}
}
