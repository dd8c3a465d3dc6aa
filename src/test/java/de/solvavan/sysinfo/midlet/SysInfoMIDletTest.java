/*
 * Runs SysInfoMIDlet end to end in a headless MicroEmulator. Each test boots a fresh MIDlet, calls
 * its commandAction with the forms' commands, and polls the display until the expected screen is
 * current. The helpers chain the flow from About to test selection, progress, results and Send, so
 * each helper relies on the screen the previous one reached. The send tests check the alert that
 * follows a post, either against a receiver process started on the descriptor's Servlet-URL or
 * against a socket that never answers.
 */
package de.solvavan.sysinfo.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet in MicroEmulator as the host does and presses its commands as the soft keys do.
 */
public class SysInfoMIDletTest {

	/**
	 * The path is relative to the working directory, so the tests only find the descriptor when
	 * run from the project root.
	 */
	static final String DESCRIPTOR = "src/main/manifest/MANIFEST.MF";

	/**
	 * The store folder for the receiver comes from here, so the count of stored files covers only
	 * the current test's reports.
	 */
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	SysInfoMIDlet midlet;

	@Before
	public void startMIDlet() throws Exception {
		// The descriptor is passed as JAD properties, so the MIDlet sees the same attributes that
		// descriptor() asserts on.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
			SysInfoMIDlet.class.getName(), "--propertiesjad", DESCRIPTOR });
		// Polls for up to 200 × 50 ms = 10 s. If no SysInfoMIDlet appears, the cast below or the
		// display access in waitFor fails during setup.
		for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof SysInfoMIDlet); i++) {
			Thread.sleep(50);
		}
		midlet = (SysInfoMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor(midlet.aboutForm, 10);
	}

	/**
	 * Asserting non-null makes a missing attribute fail under its own name instead of as a later
	 * NullPointerException.
	 */
	static String descriptor(String name) throws Exception {
		FileInputStream in = new FileInputStream(DESCRIPTOR);
		try {
			String value = new Manifest(in).getMainAttributes().getValue(name);
			assertNotNull(name, value);
			return value;
		} finally {
			in.close();
		}
	}

	/**
	 * Waits, with a bound, until the given screen is current.
	 */
	void waitFor(Displayable screen, int seconds) throws InterruptedException {
		// seconds × 20 polls of 50 ms wait about that many seconds, so 10 gives 200 polls. The
		// screens are compared by identity.
		for (int i = 0; i < seconds * 20 && midlet.display.getCurrent() != screen; i++) {
			Thread.sleep(50);
		}
		assertSame(screen, midlet.display.getCurrent());
	}

	/**
	 * Presses About's Ok, then Start, and waits for the results.
	 */
	void run(String[] unselected) throws InterruptedException {
		start(unselected);
		waitFor(midlet.resultsForm, 120);
	}

	/**
	 * Presses About's Ok, unselects the given tests and presses Start.
	 */
	void start(String[] unselected) throws InterruptedException {
		midlet.commandAction(AboutForm.okCommand, midlet.aboutForm);
		waitFor(midlet.testSelectForm, 10);
		// Item 1 is taken to be the ChoiceGroup of tests. Names that match no entry are ignored.
		ChoiceGroup tests = (ChoiceGroup) midlet.testSelectForm.get(1);
		for (int i = 0; i < tests.size(); i++) {
			for (int j = 0; j < unselected.length; j++) {
				if (tests.getString(i).equals(unselected[j])) {
					tests.setSelectedIndex(i, false);
				}
			}
		}
		// No wait follows, so a caller can still press Cancel while the progress screen is
		// running.
		midlet.commandAction(TestSelectForm.startCommand, midlet.testSelectForm);
	}

	String sections() {
		StringBuffer labels = new StringBuffer();
		// The labels carry their own colons, so Properties then Memory gives "Properties:Memory:".
		for (int i = 0; i < midlet.resultsForm.size(); i++) {
			labels.append(midlet.resultsForm.get(i).getLabel());
		}
		return labels.toString();
	}

	@Test
	public void startShowsAboutWithDescriptorVersion() throws Exception {
		String about = ((StringItem) midlet.aboutForm.get(0)).getText();
		assertTrue(about, about.startsWith("MIDP SysInfo " + descriptor("MIDlet-Version") + "\n"));
	}

	@Test
	public void aboutOkShowsAllSixTestsChecked() throws Exception {
		midlet.commandAction(AboutForm.okCommand, midlet.aboutForm);
		waitFor(midlet.testSelectForm, 10);
		assertEquals(6, midlet.testSelectForm.getSelectedTests().size());
	}

	@Test
	public void runShowsOneSectionPerTest() throws Exception {
		run(new String[0]);
		assertEquals("Properties:Memory:Screen:Protocols:Limits:Speed:", sections());
		Gauge gauge = (Gauge) midlet.progressForm.get(0);
		// With all six tests selected, the gauge ends full at 14 steps.
		assertEquals(14, gauge.getMaxValue());
		assertEquals(14, gauge.getValue());
		DeviceDisplay screen = DeviceFactory.getDevice().getDeviceDisplay();
		assertTrue(midlet.report, midlet.report.indexOf("\n[Screen]\n") != -1
			&& midlet.report.indexOf("\ncanvasSize=" + screen.getWidth() + "x" + screen.getHeight() + "\n") != -1);
	}

	@Test
	public void runSkipsUnselectedTests() throws Exception {
		run(new String[] { "Memory", "Limits", "Speed" });
		assertEquals("Properties:Screen:Protocols:", sections());
		// The gauge still reads 14 with three tests skipped, so it ends at its maximum whatever
		// the selection.
		assertEquals(14, ((Gauge) midlet.progressForm.get(0)).getValue());
	}

	@Test
	public void cancelEndsRunEarlyOnResults() throws Exception {
		start(new String[0]);
		midlet.commandAction(ProgressForm.cancelCommand, midlet.progressForm);
		waitFor(midlet.resultsForm, 120);
		// Only the absence of the last section, Speed, is checked, because how far the run got
		// before Cancel varies.
		assertEquals(-1, sections().indexOf("Speed:"));
		assertEquals(-1, midlet.report.indexOf("[Speed]"));
	}

	/**
	 * Runs three tests and presses Send on the results.
	 */
	void openSendForm() throws InterruptedException {
		run(new String[] { "Memory", "Limits", "Speed" });
		midlet.commandAction(ResultsForm.sendCommand, midlet.resultsForm);
		waitFor(midlet.sendForm, 10);
	}

	@Test
	public void sendOpensFormAndCancelReturnsToResults() throws Exception {
		openSendForm();
		midlet.commandAction(SendForm.cancelCommand, midlet.sendForm);
		waitFor(midlet.resultsForm, 10);
	}

	/**
	 * Fills the Send form after a run, presses Ok, and checks and dismisses the alert it shows.
	 */
	void send(String alertTitle, Displayable next) throws Exception {
		openSendForm();
		midlet.sendForm.deviceField.setString("Test phone");
		midlet.sendForm.senderField.setString("tester@example.org");
		// Index 1 is the choice that the report later shows as "privacy=stay anonymous".
		midlet.sendForm.privacyChoice.setSelectedIndex(1, true);
		midlet.sendForm.commentsField.setString("Sent by the test");
		midlet.commandAction(SendForm.okCommand, midlet.sendForm);
		dismissAlert(alertTitle, next);
	}

	/**
	 * Waits for the alert that the post shows, checks its title and dismisses it.
	 */
	void dismissAlert(String alertTitle, Displayable next) throws Exception {
		for (int i = 0; i < 200 && !(midlet.display.getCurrent() instanceof Alert); i++) {
			Thread.sleep(50);
		}
		Alert alert = (Alert) midlet.display.getCurrent();
		assertEquals(alert.getString(), alertTitle, alert.getTitle());
		// DISMISS is sent through the emulator's display access, so the Alert is closed the way a
		// key press would close it.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
		waitFor(next, 10);
	}

	@Test
	public void sendPostsReportToReceiver() throws Exception {
		File reports = temporary.newFolder();
		// Starts the receiver as a single-file source program under the running Java. Merging
		// stderr lets readLine see its first line even when startup fails.
		Process receiver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"stubs/DeviceDbReceiver.java", reports.getPath()).redirectErrorStream(true).start();
		try {
			// The receiver's first line says that it listens.
			new BufferedReader(new InputStreamReader(receiver.getInputStream())).readLine();
			send("Info", midlet.resultsForm);
		} finally {
			// Waiting for the process after destroy frees the port before the next test.
			receiver.destroy();
			receiver.waitFor();
		}
		File[] stored = reports.listFiles();
		assertEquals(1, stored.length);
		String report = new String(Files.readAllBytes(stored[0].toPath()));
		assertTrue(report, report.startsWith("[Basic]\nversion=" + descriptor("MIDlet-Version") + "\n"));
		// The datetime is matched by today's date plus any HH:MM:SS time, because the exact second
		// is unknown.
		assertTrue(report, Pattern.compile("\ndatetime=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
			+ " [0-9]{2}:[0-9]{2}:[0-9]{2}\n").matcher(report).find());
		// The form fields come first, then the run's report, and last the Comments section without
		// a trailing newline.
		assertTrue(report, report.endsWith("\ndevice=Test phone\nsender=tester@example.org\n"
			+ "privacy=stay anonymous\n" + midlet.report + "\n[Comments]\nSent by the test"));
	}

	@Test
	public void sendReturnsWhileReceiverIsSlow() throws Exception {
		openSendForm();
		// This receiver takes the connection but never answers.
		ServerSocket slow = new ServerSocket(new URL(descriptor("Servlet-URL")).getPort());
		// Ok is pressed on its own thread, so a blocking commandAction fails the assertion after 5
		// s instead of hanging the test.
		Thread ok = new Thread() {
			public void run() {
				midlet.commandAction(SendForm.okCommand, midlet.sendForm);
			}
		};
		try {
			ok.start();
			ok.join(5000);
			assertFalse("Ok waits for the receiver", ok.isAlive());
		} finally {
			// Once the socket closes, the stalled post is expected to end in an Error alert that
			// returns to the Send form.
			slow.close();
		}
		dismissAlert("Error", midlet.sendForm);
	}

	@Test
	public void sendWithoutReceiverShowsError() throws Exception {
		// No receiver is started here, so the post finds nothing on the port.
		send("Error", midlet.sendForm);
	}

	@Test
	public void exitEndsMIDlet() throws Exception {
		midlet.commandAction(AboutForm.exitCommand, midlet.aboutForm);
		// Exit is asynchronous, so this polls up to 10 s for the emulator to drop this MIDlet.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(50);
		}
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SysInfoMIDlet);
	}
}
