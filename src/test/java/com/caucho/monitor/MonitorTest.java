/*
 * Each test makes a home folder holding a copy of target/resin.jar as monitor/resin/lib/resin.jar
 * and a monitorX.conf with ports and a disable flag, runs MonitorHook.checkMonitorAsync on it, and
 * waits until the check's thread logs its end through a handler on MonitorHook's logger. Ports
 * come from freePort(), and each watchdog port is kept so that stopMonitors() can stop any monitor
 * left running. The tests then probe the app port over HTTP and inspect the scripts, notes and
 * service record written under monitor/resin.
 */
package com.caucho.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The monitor checks, on homes whose monitor/resin/lib/resin.jar is the stand-in built into
 * target/resin.jar. Runs with -DdebugMonitor=true, so that the hook's log tells when a check ends,
 * and with the stand-ins of Windows' sc and net first on the PATH.
 */
public class MonitorTest {

	/**
	 * The handler added to this logger receives records from every thread, including the one the
	 * check runs on.
	 */
	private static final Logger hookLogger = Logger.getLogger(MonitorHook.class.getName());
	/**
	 * The same JVM that runs the tests, used to run the jar directly.
	 */
	private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
	/**
	 * Absolute, so it stays valid whatever working directory run() uses.
	 */
	private static final File STAND_IN = new File("target/resin.jar").getAbsoluteFile();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled by whichever thread logs and drained in order by check().
	 */
	private final BlockingQueue<LogRecord> log = new LinkedBlockingQueue<LogRecord>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			log.add(record);
		}

		public void flush() {
		}

		public void close() {
		}
	};
	/**
	 * Filled by home(), disabled homes included; stopping where nothing listens makes the jar exit
	 * 1, and stopMonitors() ignores that exit code.
	 */
	private final List<Integer> watchdogPorts = new ArrayList<Integer>();

	@Before
	public void listen() {
		hookLogger.addHandler(handler);
	}

	@After
	public void stopMonitors() throws Exception {
		hookLogger.removeHandler(handler);
		for (int port : watchdogPorts)
			run(tmp.getRoot(), JAVA, "-Dwatchdog_port=" + port, "-jar", STAND_IN.getPath(), "stop");
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port, which is released when the socket closes so
		// the monitor can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static int run(File dir, String... command) throws Exception {
		// Output of every command is appended to run.log in dir; the call blocks until the process
		// exits and returns its exit code.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "run.log"))).start().waitFor();
	}

	private static boolean answers(int port) {
		// Only a 200 counts; a refused connection or any other error counts as not answering.
		try {
			return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection()).getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean awaitAnswer(int port) throws Exception {
		// Up to 100 tries 100 ms apart, then one last probe decides the result.
		for (int i = 0; i < 100 && !answers(port); i++)
			Thread.sleep(100);
		return answers(port);
	}

	/** A home with the stand-in as its monitor and these ports in monitorX.conf. */
	private File home(int appPort, int watchdogPort, int serverPort, int disable) throws Exception {
		File home = tmp.newFolder();
		FileUtils.copyFile(STAND_IN, new File(home, "monitor/resin/lib/resin.jar"));
		FileUtils.writeStringToFile(new File(home, "monitorX.conf"), "appPort=" + appPort + "\nwatchdogPort="
				+ watchdogPort + "\nserverPort=" + serverPort + "\ndisable=" + disable + "\n", StandardCharsets.UTF_8);
		// Kept even for disabled homes, so stopMonitors() tries every watchdog port used.
		watchdogPorts.add(watchdogPort);
		return home;
	}

	/** Runs the check on this home and waits until its thread has ended it. */
	private void check(File home) throws Exception {
		MonitorHook.checkMonitorAsync(home.getAbsolutePath(), false);
		// The check's thread is known only by the record giving this home's resinHome, so end
		// messages from other threads are ignored.
		String resinHome = "resinHome: " + new File(home, "monitor/resin").getAbsolutePath();
		// -1 matches no thread ID, so no end message counts before the resinHome record arrives.
		long thread = -1;
		while (true) {
			// Each record is awaited for at most 60 seconds; null means the check went silent and
			// fails the test.
			LogRecord record = log.poll(60, TimeUnit.SECONDS);
			assertNotNull("the check did not end", record);
			if (record.getMessage().equals(resinHome))
				thread = record.getThreadID();
			else if (record.getThreadID() == thread && (record.getMessage().equals("CheckTask end......")
					|| record.getMessage().equals("monitor is disabled, quit check.")))
				return;
		}
	}

	private static String read(File f) throws Exception {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	private static void assertScripts(File resin, int appPort, int watchdogPort, int serverPort) throws Exception {
		for (String script : new String[] { "start.sh", "stop.sh", "start.bat", "stop.bat" }) {
			String text = read(new File(resin, script));
			// Each port must appear as a -D option followed by a space and another option.
			assertTrue(text, text.contains(" -Dserver_default_port=" + appPort + " -"));
			assertTrue(text, text.contains(" -Dwatchdog_port=" + watchdogPort + " -"));
			assertTrue(text, text.contains(" -Dcluster_server_port=" + serverPort + " -"));
			// The script's base name is its command: "start.bat" gives "start".
			assertTrue(text, text.endsWith(" -jar " + new File(resin, "lib/resin.jar").getAbsolutePath() + " "
					+ script.substring(0, script.indexOf('.'))));
		}
	}

	@Test
	public void monitorThatIsDownIsStartedOnItsPortsAndStoppedByStopSh() throws Exception {
		int appPort = freePort(), watchdogPort = freePort(), serverPort = freePort();
		File home = home(appPort, watchdogPort, serverPort, 0);
		File resin = new File(home, "monitor/resin");

		check(home);

		assertTrue(awaitAnswer(appPort));
		// no shell strips quotes from the hook's own start and stop
		String given = "javac_compiler " + new File(JAVA).getParentFile().getAbsolutePath() + File.separator
				+ "javac, heap dumps in " + new File(home, "monitor/dump").getAbsolutePath() + File.separator;
		List<String> notes = FileUtils.readLines(new File(resin, "monitor-stub.log"), StandardCharsets.UTF_8);
		// The jar writes one such line each time it is started or stopped with javac_compiler set,
		// so every matching line must equal the expected one exactly.
		assertTrue(notes.toString(), notes.contains(given));
		for (String note : notes)
			assertTrue(note, !note.startsWith("javac_compiler ") || note.equals(given));
		assertScripts(resin, appPort, watchdogPort, serverPort);
		// stop.sh must exit 0, and afterwards the app port must no longer answer.
		assertTrue(run(resin, "sh", "stop.sh") == 0);
		assertFalse(answers(appPort));
	}

	@Test
	public void answeringMonitorIsLeftAloneAndDisableSkipsTheCheck() throws Exception {
		int appPort = freePort(), watchdogPort = freePort();
		File home = home(appPort, watchdogPort, freePort(), 0);
		File resin = new File(home, "monitor/resin");
		// Started by hand before the check, so the check finds it already answering.
		run(resin, JAVA, "-Dserver_default_port=" + appPort, "-Dwatchdog_port=" + watchdogPort, "-jar",
				"lib/resin.jar", "start");
		assertTrue(awaitAnswer(appPort));

		check(home);

		// No start.sh means the check wrote no scripts for a monitor that was already running.
		assertFalse(new File(resin, "start.sh").exists());
		assertTrue(answers(appPort));

		int offPort = freePort();
		// disable=1, so this check is expected to end with "monitor is disabled, quit check."
		File off = home(offPort, freePort(), freePort(), 1);

		check(off);

		assertFalse(new File(off, "monitor/resin/start.sh").exists());
		assertFalse(answers(offPort));
	}

	@Test
	public void onWindowsTheMonitorRunsAsTheMonitorClientService() throws Exception {
		int appPort = freePort(), watchdogPort = freePort(), serverPort = freePort();
		File home = home(appPort, watchdogPort, serverPort, 0);
		File resin = new File(home, "monitor/resin");
		// An empty httpd.exe, which the service's command line is expected to name.
		FileUtils.touch(new File(resin, "httpd.exe"));
		// the JDK's process and socket classes read os.name once, when first used (freePort opened a socket)
		run(tmp.getRoot(), "true");
		String osName = System.getProperty("os.name");
		// Changed only around check() and restored in finally, so later tests and the processes
		// they start see the real value.
		System.setProperty("os.name", "Windows Server 2019");
		try {
			check(home);
		} finally {
			System.setProperty("os.name", osName);
		}

		// services.txt holds one tab-separated record: service name, start type, state and command
		// line.
		String[] service = read(new File(resin, "services.txt")).trim().split("\t");
		assertEquals("MONITOR_CLIENT", service[0]);
		assertEquals("auto", service[1]);
		assertEquals("running", service[2]);
		assertTrue(service[3], service[3].startsWith(new File(resin, "httpd.exe").getAbsolutePath() + " -service "));
		assertScripts(resin, appPort, watchdogPort, serverPort);
	}
}
