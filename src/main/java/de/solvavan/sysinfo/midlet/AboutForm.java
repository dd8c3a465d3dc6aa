/*
 * Builds the first screen the MIDlet shows: a read-only form of labelled text blocks giving the
 * version, purpose, warranty and contact. Its Ok and Exit commands go to the MIDlet's listener,
 * which moves on to test selection or ends the application.
 */
package de.solvavan.sysinfo.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class AboutForm extends Form {

	// ===========================================================
	// Fields
	// ===========================================================

	public static final Command okCommand = new Command("Ok", Command.SCREEN, 1);
	public static final Command exitCommand = new Command("Exit", Command.SCREEN, 2);

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Construction of the about form.
	 */
	public AboutForm(SysInfoMIDlet midlet) {
		super("SysInfo");

		// The version comes from the MIDlet-Version application property; if that property is
		// absent, string concatenation inserts the text "null".
		append(new StringItem("About:", "MIDP SysInfo "
				+ midlet.getAppProperty("MIDlet-Version") + "\n"
				+ "(c) 2002 Jane Doe\n\n"));

		append(new StringItem("Purpose:", "This MIDlet will probe several aspects "
				+ "of your MIDP environment and list the results. In particular, "
				+ "it will try to establish a networking connection to check which "
				+ "protocols are available."
				+ " Please contribute the results to our publicly "
				+ "available device database at project.example/devicedb using "
				+ "the \"Send\" command.\n\n"));

		append(new StringItem("Warranty:", "NO WARRANTY. You are using "
				+ "this MIDlet at your own risk and free of charge. The author "
				+ "cannot be made liable for any technical, financial, mental, "
				+ "or other damage that may occur as a result of running it.\n\n"));

		append(new StringItem("Contact:", "devicedb@project.example\n"));

		// The MIDlet's commandAction tells these commands apart by comparing against the static
		// Command objects, so they must be these exact instances.
		addCommand(okCommand);
		addCommand(exitCommand);

		setCommandListener(midlet);
	}
}
