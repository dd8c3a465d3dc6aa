package de.solvavan.sysinfo.midlet;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point and single command listener for every form. It also builds the plain-text report
 * that is shown on the results form and sent by HTTP.
 */
public class SysInfoMIDlet extends MIDlet implements CommandListener {

	// ===========================================================
	// MIDlet implementation
	// ===========================================================

	/**
	 * Starts the application.
	 */
	protected void startApp() throws MIDletStateChangeException {
		System.out.println("SysInfo Version " + getAppProperty("MIDlet-Version"));
		System.out.println();

		// The about form is always the first screen.
		Display.getDisplay(this).setCurrent(aboutForm);
	}

	/**
	 * Pauses the application. <em>Not used</em>.
	 */
	protected void pauseApp() {
	}

	/**
	 * Destroys the application.
	 */
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	// ===========================================================
	// CommandListener implementation
	// ===========================================================

	/**
	 * Handles action events from the forms.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		// Any exception from a branch is shown as an error alert over the current screen instead
		// of escaping from the listener.
		try {
			// ---- About form ----
			
			if (cmd == AboutForm.exitCommand
				|| cmd == ResultsForm.exitCommand
				|| cmd == ProgressForm.exitCommand
				|| cmd == TestSelectForm.exitCommand) {
				
				destroyApp(true);
				
			} else if (cmd == AboutForm.okCommand) {
				
				display.setCurrent(testSelectForm);

			// ---- Test select form ----
			
			} else if (cmd == TestSelectForm.startCommand) {
			
				// The progress form is made current and given its tests before the thread starts,
				// because run() reads the tests at once. Running on its own thread lets this
				// listener return while the tests take time.
				display.setCurrent(progressForm);
				progressForm.setRequestedTests(testSelectForm.getSelectedTests());
				new Thread(progressForm).start();

			// ---- Progress form ----

			} else if (cmd == ProgressForm.cancelCommand) {

				// An empty table skips the tests that have not begun; the run ends on Results.
				progressForm.setRequestedTests(new Hashtable());

			// ---- Results form ----

			} else if (cmd == ResultsForm.sendCommand) {

				display.setCurrent(sendForm);

			// ---- Send form ----

			} else if (cmd == SendForm.okCommand) {

				String device = sendForm.deviceField.getString();
				String sender = sendForm.senderField.getString();
				// Index 0 of the privacy choice is "Display name".
				boolean displayName = sendForm.privacyChoice.isSelected(0);
				String comments = sendForm.commentsField.getString();

				// The report already starts each section with "\n[caption]", so the sections
				// follow [Basic] on their own lines; [Comments] is always last.
				Calendar now = Calendar.getInstance();
				final String message = "[Basic]\n"
					+ "version=" + getAppProperty("MIDlet-Version") + "\n"
					+ "datetime=" + now.get(Calendar.YEAR) + "-" + twoDigits(now.get(Calendar.MONTH) + 1)
						+ "-" + twoDigits(now.get(Calendar.DAY_OF_MONTH))
						+ " " + twoDigits(now.get(Calendar.HOUR_OF_DAY))
						+ ":" + twoDigits(now.get(Calendar.MINUTE))
						+ ":" + twoDigits(now.get(Calendar.SECOND)) + "\n"
					+ "device=" + device + "\n"
					+ "sender=" + sender + "\n"
					+ "privacy=" + (displayName ? "display name" : "stay anonymous") + "\n"
					+ report + "\n[Comments]\n"
					+ comments;

				System.out.println();
				System.out.println(message);
			 	
				// Index 0 is HTTP. No other method sends anything here.
				if (sendForm.methodChoice.getSelectedIndex() == 0) {
					// The post runs on its own thread, so this listener returns at once and the
					// screen stays live while the network is slow or asks for permission.
					new Thread() {
						public void run() {
							try {
								postResults(message);
								showInfo("Your SysInfo results have been posted. Thank you!", resultsForm);
							} catch (Exception e) {
								showError(e.toString(), display.getCurrent());
							}
						}
					}.start();
					// XXX Return to about or results form?
				}

			} else if (cmd == SendForm.cancelCommand) {

				display.setCurrent(resultsForm);

			}
		} catch (Exception e) {
			showError(e.toString(), display.getCurrent());
		}
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	/**
	 * Shows an error alert for the given text.
	 */
	public void showError(String text, Displayable next) {
		Alert alert = new Alert("Error", text, null, AlertType.ERROR);
		// FOREVER makes the user dismiss the alert before the next screen appears.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, next);
	}

	/**
	 * Shows an info alert for the given text.
	 */
	public void showInfo(String text, Displayable next) {
		Alert alert = new Alert("Info", text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, next);
	}

	// ===========================================================
	// Private helpers
	// ===========================================================

	/**
	 * Sends the encoded results.
	 */
	private void postResults(String message) throws Exception {
		HttpConnection conn = null;
		OutputStream out = null;

		try {
			// The target URL comes from the Servlet-URL application property.
			conn = (HttpConnection) Connector.open(getAppProperty("Servlet-URL"));

			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "MIDP SysInfo " + getAppProperty("MIDlet-Version"));
			conn.setRequestProperty("Content-Language", "en-US");

			out = conn.openOutputStream();
			out.write(message.getBytes());

			// Any status other than 200 becomes an exception, which the sending thread shows as an
			// error alert.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception("Error during HTTP post: "
						+ conn.getResponseMessage());
			}

		} finally {
			// The stream is closed before the connection, and both are closed even when the post
			// fails.
			if (out != null) {
				out.close();
			}

			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * Pads a date or time field to two digits, so 7 becomes "07".
	 */
	private static String twoDigits(int value) {
		return (value < 10 ? "0" : "") + value;
	}

	/**
	 * Runs at the start of each test run, so results from earlier runs never pile up.
	 */
	public void clearReport() {
		report = "";
		resultsForm.clear();
	}

	/**
	 * Adds one section to both the report and the results form. For example, ("Memory",
	 * "totalHeap=500") adds "\n[Memory]\ntotalHeap=500\n".
	 */
	public void addSection(String caption, String content) {
		report  += "\n[" + caption + "]\n" + content + "\n"; 
		resultsForm.appendSection(caption + ":", content + "\n");
	}

	// ===========================================================
	// Fields
	// ===========================================================

	String report;

	Display display = Display.getDisplay(this);

	/**
	 * Each form registers this MIDlet as its command listener while it is being built.
	 */
	AboutForm aboutForm = new AboutForm(this);
	ResultsForm resultsForm = new ResultsForm(this);
	ProgressForm progressForm = new ProgressForm(this);
	SendForm sendForm = new SendForm(this);
	TestSelectForm testSelectForm = new TestSelectForm(this);

	/**
	 * Set only by the Protocols test and never reset, so the connection limit probe depends on an
	 * earlier Protocols run.
	 */
	boolean socketSupported;
}
