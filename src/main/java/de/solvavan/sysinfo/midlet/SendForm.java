/*
 * Collects the device name, sender address, privacy choice and comments attached to an uploaded
 * report. The MIDlet reads these public fields directly when Ok is chosen and builds the message
 * from them. It posts over HTTP only when methodChoice index 0 is selected. Cancel returns to the
 * results form.
 */
package de.solvavan.sysinfo.midlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SendForm extends Form {

	// ===========================================================
	// Fields
	// ===========================================================

	public static final Command okCommand = new Command("Ok", Command.SCREEN, 1);
	public static final Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);

	public TextField deviceField = new TextField("Device:", "HAL9000", 64, TextField.ANY);
	public TextField senderField = new TextField("Sender:", "you@yourisp.com", 64, TextField.EMAILADDR);
	/**
	 * In EXCLUSIVE mode exactly one entry is selected. The MIDlet treats index 0 as "display name"
	 * and anything else as anonymous.
	 */
	public ChoiceGroup privacyChoice = new ChoiceGroup("Privacy:", Choice.EXCLUSIVE,
		new String[] { "Display name", "Stay anonymous" }, null);
	public TextField commentsField = new TextField("Comments:", "", 512, TextField.ANY);
	public ChoiceGroup methodChoice = new ChoiceGroup("Method:", Choice.EXCLUSIVE,
		new String[] { "HTTP", "E-Mail" }, null);

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Construction of the send form.
	 */
	public SendForm(SysInfoMIDlet midlet) {
		super("Send Results");

		// XXX Make settings persistent
		methodChoice.setSelectedIndex(0, true);

		append(deviceField);
		append(senderField);
		append(privacyChoice);
		append(commentsField);
		// The report is sent as it was collected, and nothing on this form changes it.
		append(new StringItem("Note:", "Results will be sent as shown on previous screen."));

		addCommand(okCommand);
		addCommand(cancelCommand);

		setCommandListener(midlet);
	}
}
