/*
 * Runs the selected system probes on a background thread and builds the report while a gauge
 * tracks each step. The MIDlet sets the test table, then starts a Thread on this form. run()
 * clears the report, deletes this suite's record stores, calls runSelectedTests and cleans up
 * again. Each probe returns a text block that is passed to midlet.addSection. The Protocols step
 * sets midlet.socketSupported, which the later connection-limit probe reads, so the order of steps
 * matters. Cancel swaps in an empty table, and every later step is skipped.
 */
package de.solvavan.sysinfo.midlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class ProgressForm extends Form implements Runnable {

	// ===========================================================
	// Fields
	// ===========================================================

	private Hashtable tests;

	public static final Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);
	public static final Command exitCommand = new Command("Exit", Command.SCREEN, 2);

	/**
	 * A maximum of 14 matches the status updates in a full run: six test headers, two limit
	 * steps, four RMS steps, primes and "Finished".
	 */
	private Gauge progressGauge = new Gauge("Nothing", false, 14, 0);

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Construction of the progress form.
	 */
	public ProgressForm(SysInfoMIDlet midlet) {
		super("Progress");

		append(progressGauge);

		append(new StringItem("Status:", "Please wait while system info is being collected."));

		this.midlet = midlet;

		addCommand(cancelCommand);
		addCommand(exitCommand);

		setCommandListener(midlet);
	}

	// ===========================================================
	// Private helpers
	// ===========================================================

	private void updateStatus(String status) {
		// Each call adds one to the gauge and shows the form again, so a run with every test
		// selected fills it exactly, and skipped tests pad with empty calls to keep the count. The
		// console line reads, for example, "Status: Memory (2/14)".
		progressGauge.setValue(progressGauge.getValue() + 1);
		progressGauge.setLabel(status + ":");

		midlet.display.setCurrent(this);

		System.out.println("Status: " + status
				+ " (" + progressGauge.getValue()
				+ "/" + progressGauge.getMaxValue() + ")");
	}

	/**
	 * Opening and closing at once gives "true". Only an IOException whose message names a missing
	 * or unsupported protocol counts as "false". Any other IOException is reported as "possibly"
	 * with its text, and any other exception as "unknown". runSelectedTests compares against the
	 * exact string "false".
	 */
	private String probeProtocol(String url) {
		try {
			Connector.open(url).close();

			return "true";
		} catch (IOException e) {
			String message = e.getMessage();

			if (message != null) {	
				if (message.indexOf("requested protocol does not exist") != -1) {
					return "false";
				} else if (message.indexOf("unsupported protocol") != -1) {
					return "false";
				} else if (message.indexOf("ClassNotFoundException") != -1) {
					return "false";
				}
			}

			return "possibly (" + e.toString() + ")";
		} catch (Exception e) {
			return "unknown (" + e.toString() + ")";
		}
	}

	/**
	 * The first loop creates up to 33 stores, opening and closing them one at a time; the index at
	 * the first failure is the count. For example, a device that refuses store 20 gives
	 * totalStores=20. The second loop reopens that many and keeps them all open, giving how many
	 * can be open at once. All are then closed and deleted.
	 */
	private String probeRmsLimits() {
		updateStatus("RMS limits");

		String recordStoreName = "Test#";

		int totalStores = 0;
		int openStores = 0;

		int i = 0;

		try {
			for (i = 0; i < 33; i++) {
				RecordStore s = RecordStore.openRecordStore(recordStoreName + i, true);
				s.closeRecordStore();
			}
		} catch (Exception e) {
			// Ignore
		}

		totalStores = i;

		RecordStore[] stores = new RecordStore[i];

		try {
			for (i = 0; i < totalStores; i++) {
				stores[i] = RecordStore.openRecordStore(recordStoreName + i, true);
			}
		} catch (Exception e) {
			// Ignore
		}

		openStores = i;

		for (i = 0; i < openStores; i++) {
			try {
				stores[i].closeRecordStore();
			} catch (Exception e) {
				// Ignore
			}
		}

		for (i = 0; i < totalStores; i++) {
			try {
				RecordStore.deleteRecordStore(recordStoreName + i);
			} catch (Exception e) {
				// Ignore
			}
		}

		// XXX What about "MIDlet suite storage limit: ..."?

		if (totalStores == 33) {
			totalStores = -1;
		}

		if (openStores == 33) {
			openStores = -1;
		}

		return "\n"
			+ "totalStores=" + (totalStores == -1 ? "none" : "" + totalStores) + "\n"
			+ "openStores=" + (openStores == -1 ? "none" : "" + openStores);
	}

	private String probeConnectionLimit() {
		updateStatus("GCF limits");

		// The flag is set only by the Protocols test, so without that test this probe reports n/a.
		if (!midlet.socketSupported) {
			return "\nconnections=n/a";	
		}

		// Opens up to 17 sockets, each with an input stream held open. max is the number that
		// succeeded fully, and 17 means no limit was found.
		StreamConnection[] conns = new StreamConnection[17];
		InputStream[] ins = new InputStream[conns.length];

		String url = "socket://www.probe.example:80";

		int i = 0;
		try {
			for (i = 0; i < conns.length; i++) {
				conns[i] = (StreamConnection) Connector.open(url);
				ins[i] = conns[i].openInputStream();
			}
		} catch (Exception e) {
			// XXX Print exception
		}

		int max = i;

		for (i = 0; i < max; i++) {
			try {
				ins[i].close();
			} catch (Exception e) {
				// Ignore
			}
		}

		// Every connection that opened is closed, also one whose stream then failed.
		for (i = 0; i < conns.length && conns[i] != null; i++) {
			try {
				conns[i].close();
			} catch (Exception e) {
				// Ignore
			}
		}

		if (max == conns.length) {
			max = -1;
		}

		return "\n"
		 	+ "connections=" + (max == -1 ? "none" : "" + max);
	}

	/**
	 * Each of four phases runs for up to 10 seconds or 100 operations on 128-byte records. Each
	 * average is the phase's time, measured up to the next phase's start time, divided by its
	 * count with integer division. For example, 100 adds over 2500 ms print addRecord=25ms.
	 */
	private String benchmarkRms() {
		try {
			String recordStoreName = "Test";

			// Start times of the four phases
			long addStart = 0;
			long getStart = 0;
			long setStart = 0;
			long delStart = 0;

			int recordAdds = 0;
			int recordGets = 0;
			int recordSets = 0;
			int recordDels = 0;

			long maxTime = 10000; // msecs;
			int maxRecords = 100;

			Random rand = new Random();

			RecordStore store = RecordStore.openRecordStore(recordStoreName, true);

			byte[] record = new byte[128];

			updateStatus("RMS add");

			try {
				addStart = System.currentTimeMillis();
				while (System.currentTimeMillis() < addStart + maxTime
					&& recordAdds < maxRecords) {

					store.addRecord(record, 0, record.length);

					recordAdds++;
				}
			} catch (Exception e) {
				// Ignore
			}

			updateStatus("RMS get");

			try {
				getStart = System.currentTimeMillis();
				while (System.currentTimeMillis() < getStart + maxTime
					&& recordGets < maxRecords) {

					// The masked random value modulo recordAdds falls in 0 to recordAdds-1, and
					// the +1 maps it onto the record ids 1 to recordAdds of the new store. If no
					// add succeeded, the division by zero throws, the catch ends the phase, and
					// the result prints n/a.
					store.getRecord(1 + (rand.nextInt() & 0x7fffffff) % recordAdds);

					recordGets++;
				}
			} catch (Exception e) {
				// Ignore
			}

			updateStatus("RMS set");

			try {
				setStart = System.currentTimeMillis();
				while (System.currentTimeMillis() < setStart + maxTime
					&& recordSets < maxRecords) {

					int index = 1 + (rand.nextInt() & 0x7fffffff) % recordAdds;
					store.setRecord(index, record, 0, record.length);

					recordSets++;
				}
			} catch (Exception e) {
				// Ignore
			}

			updateStatus("RMS del");

			try {
				delStart = System.currentTimeMillis();
				while (System.currentTimeMillis() < delStart + maxTime
					&& recordDels < recordAdds) {

					// Ids are deleted in ascending order from 1, so each id exists at most once
					// and the loop stops after recordAdds deletions.
					store.deleteRecord(recordDels + 1);

					recordDels++;
				}
			} catch (Exception e) {
				// Ignore
			}

			long done = System.currentTimeMillis();

			store.closeRecordStore();

			RecordStore.deleteRecordStore(recordStoreName);

			return
				"addRecord=" + (recordAdds != 0
					? "" + ((getStart - addStart) / recordAdds) + "ms"
					: "n/a") + "\n"
				+ "getRecord=" + (recordGets != 0
					? "" + ((setStart - getStart) / recordGets) + "ms"
					: "n/a") + "\n"
				+ "setRecord=" + (recordSets != 0
					? "" + ((delStart - setStart) / recordSets) + "ms"
					: "n/a") + "\n"
				+ "deleteRecord=" + (recordDels != 0
					? "" + ((done - delStart) / recordDels) + "ms"
					: "n/a");

		} catch (Exception e) {
			return "\nn/a (" + e.toString() + ")\n";
		}
	}

	// Simple prime sieve benchmark

	private String benchmarkPrimes() {
		updateStatus("Primes");

		// Finds the first 1000 primes by trial division and reports the elapsed time.
		int[] primes = new int[1000];

		primes[0] = 2;

		int next = 3;
		int index = 1;
		long now = System.currentTimeMillis();
		while (index < primes.length) {
			boolean prime = true;

			// Only known primes up to the square root are tried. For 11, the divisors 2 and 3 fail
			// and 5*5>11 ends the loop, so 11 is prime. For 9, the divisor 3 is found.
			for (int i = 0; primes[i] * primes[i] <= next; i++) {
				if (next % primes[i] == 0) {
					prime = false;
					break;
				}
			}

			if (prime) {
				primes[index++] = next;
			}

			next++;
		}
		long duration = System.currentTimeMillis() - now;

		return "\nprimeSieve=" + duration + "ms";
	}

	private String testCompactingGc() {
		System.gc();

		long oldTotal = Runtime.getRuntime().totalMemory();
		// For example, 100000 free bytes give rest=97952, so 23 blocks are filled. Clearing the
		// even-indexed blocks frees 12, or 49152 bytes, in separate gaps. The 48976-byte array
		// then fits only if the collector can move the live blocks together.
		int rest = (int) Runtime.getRuntime().freeMemory() - 2048;

		// Fill nearly all free memory with fixed-size blocks
		int blockSize = 4096;
		int blocks = rest / blockSize;
		Object[] memBlocks = new Object[blocks];

		try {
			for (int i = 0; i < memBlocks.length; i++) {
				memBlocks[i] = new byte[blockSize];
			}
		} catch (OutOfMemoryError e) {
			return "\ncompactingGC=no";
		}

		// Free every second memory block
		for (int i = 0; i < memBlocks.length; i += 2) {
			memBlocks[i] = null;
		}
		
		// Try to allocate about as much as was freed, which only fits in one piece after compaction
		try {
			Object test = new byte[rest / 2];

			// Does the total memory grow?
			long newTotal = Runtime.getRuntime().totalMemory();

			// A heap that grew could have met the request without compacting, so this case is
			// reported apart from a plain yes.
			if (newTotal > oldTotal) {
				return "\ncompactingGC=no (growing)";
			} else {
				return "\ncompactingGC=yes";
			}
		} catch (OutOfMemoryError e) {
			return "\ncompactingGC=no";
		}
	}

	/**
	 * Removes every record store of this suite, including ones left by an earlier run.
	 * listRecordStores returns null when there are none.
	 */
	private void deleteAllRecordStores() {
		String[] stores = RecordStore.listRecordStores();

		if (stores != null) {
			for (int i = 0; i < stores.length; i++) {
				try {
					RecordStore.deleteRecordStore(stores[i]);
				} catch (Exception e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Each section's status call happens whether or not the test is selected. Limits and Speed add
	 * empty calls for the sub-steps they skip: two for Limits and five for Speed.
	 */
	private void runSelectedTests() {
		// Basic

		updateStatus("Properties");

		if (tests.containsKey("Properties")) {
			midlet.addSection("Properties", 
				"platform=" + System.getProperty("microedition.platform") + "\n"
				+ "configuration=" + System.getProperty("microedition.configuration") + "\n"
				+ "profiles=" + System.getProperty("microedition.profiles") + "\n"
				+ "locale=" + System.getProperty("microedition.locale") + "\n"
				+ "encoding=" + System.getProperty("microedition.encoding"));
		}

		// Memory information

		updateStatus("Memory");

		if (tests.containsKey("Memory")) {
			long totalHeap = Runtime.getRuntime().totalMemory();
			long totalRMS = -1;

			try {
				// The total is the space still available plus what the new store already uses; it
				// stays -1 if any step fails.
				RecordStore store = RecordStore.openRecordStore("Test", true);
				totalRMS = store.getSizeAvailable() + store.getSize();
				store.closeRecordStore();
				RecordStore.deleteRecordStore("Test");
			} catch (Exception e) {
				// Ignore
			}

			midlet.addSection("Memory",
				"totalHeap=" + totalHeap + "\n"
				+ "totalRMS=" + totalRMS
				+ testCompactingGc());
		}

		// Screen information

		updateStatus("Screen");

		if (tests.containsKey("Screen")) {
			// This canvas is never displayed; it only serves to query the canvas size and input
			// capabilities.
			Canvas canvas = new Canvas() {
				protected void paint(Graphics g) {
					// Ignore
				}
			};

			midlet.addSection("Screen",
				"isColor=" + midlet.display.isColor() + "\n"
				+ "numColors=" + midlet.display.numColors() + "\n"
				+ "canvasSize=" + canvas.getWidth() + "x" + canvas.getHeight() + "\n"
				+ "doubleBuffered=" + canvas.isDoubleBuffered() + "\n"
				+ "pointerEvents=" + canvas.hasPointerEvents() + "\n"
				+ "motionEvents=" + canvas.hasPointerMotionEvents() + "\n"
				+ "repeatEvents=" + canvas.hasRepeatEvents());
		}

		// Protocol information

		updateStatus("Protocols");

		if (tests.containsKey("Protocols")) {
			String socket = probeProtocol("socket://www.probe.example:80");
			
			// Any result other than "false", including "possibly" and "unknown", lets the
			// connection-limit probe try sockets later.
			if (!socket.equals("false")) {
				midlet.socketSupported = true;
			}

			midlet.addSection("Protocols",
				"http=" + probeProtocol("http://www.probe.example") + "\n"
				+ "https=" + probeProtocol("https://www.probe.example") + "\n"
				+ "socket=" + socket + "\n"
				+ "ssocket=" + probeProtocol("ssocket://www.probe.example:80") + "\n"
				+ "serversocket=" + probeProtocol("serversocket://:80") + "\n"
				+ "datagram=" + probeProtocol("datagram://www.probe.example:80") + "\n"
				+ "comm=" + probeProtocol("comm:0") + "\n"
				+ "file=" + probeProtocol("file:readme.txt"));
		}

		// Storage limits

		updateStatus("Limits");

		if (tests.containsKey("Limits")) {
			// 65537 is requested; the implementation may return a smaller maximum. A device capped
			// at 5000 shows TextField=5000, and getting 65537 back prints "none".
			int textFieldMax = new TextField("Hey", "Ho", 65537, TextField.ANY).getMaxSize();
			if (textFieldMax == 65537) {
				textFieldMax = -1;
			}

			int textBoxMax = new TextBox("Hey", "Ho", 65537, TextField.ANY).getMaxSize();
			if (textBoxMax == 65537) {
				textBoxMax = -1;
			}

			midlet.addSection("Limits",
				"TextField=" + (textFieldMax == -1 ? "none" : "" + textFieldMax) + "\n"
				+ "TextBox=" + (textBoxMax == -1 ? "none" : "" + textBoxMax)
				+ probeConnectionLimit()
				+ probeRmsLimits());
		} else {
			updateStatus("");
			updateStatus("");
		}

		// Benchmark

		updateStatus("Speed");

		if (tests.containsKey("Speed")) {
			midlet.addSection("Speed",
				benchmarkRms() + benchmarkPrimes());
		} else {
			updateStatus("");
			updateStatus("");
			updateStatus("");
			updateStatus("");
			updateStatus("");
		}

		updateStatus("Finished");
		// This fills the gauge even when a failure inside benchmarkRms skipped some of its status
		// calls.
		progressGauge.setValue(progressGauge.getMaxValue());
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public void setRequestedTests(Hashtable tests) {
		// Called before the thread starts, and again by Cancel: runSelectedTests reads this table
		// at each step.
		this.tests = tests;
	}

	public void run() {
		try {
			midlet.clearReport();
			// Store cleanup runs before and after the tests, so a name such as "Test" is created
			// fresh each time.
			deleteAllRecordStores();

			runSelectedTests();

			deleteAllRecordStores();

			// Give results screen focus and alert the user

			midlet.display.setCurrent(midlet.resultsForm);

			AlertType.INFO.playSound(midlet.display);
		} catch (Exception e) {
			midlet.showError(e.toString(), midlet.resultsForm);
		}
	}

	/**
	 * This is set in the constructor. It gives access to the display, the report sections and the
	 * socketSupported flag.
	 */
	private SysInfoMIDlet midlet;

}
