/*
 * Runs the QuaveTix main class as a separate process through Fixtures.QuaveTixProcess and checks
 * what it prints. It covers the command-line options, a start refused for a missing or device-less
 * configuration, and a start, status and stop cycle against a test application. Each test gets its
 * own temporary working directory, and every started server is killed in a finally block, so a
 * failed assertion leaves no process running.
 */
package de.QuaveTix.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.QuaveTix.java.Fixtures.Application;
import de.QuaveTix.java.Fixtures.QuaveTixProcess;
import de.QuaveTix.java.Fixtures.Radio;

class CommandLineTest {

	@TempDir
	Path dir;

	@Test
	void usageAndVersion() throws Exception {
		// run waits up to 15 seconds for the process to end; with no arguments at all the usage
		// line is expected.
		assertTrue(QuaveTixProcess.run(dir).contains("Usage: java -jar QuaveTix.jar -start|-stop|-status [Option]"));
		assertTrue(QuaveTixProcess.run(dir, "-V").contains("QuaveTix Version 20.10.1"));
	}

	@Test
	void startWithoutUsableConfiguration() throws Exception {
		String missing = QuaveTixProcess.run(dir, "-start", "-d", dir.resolve("missing.xml").toString());
		assertTrue(missing.contains("No configuration-file found or configuration-file invalid."), missing);
		assertTrue(missing.contains("QuaveTix-server is not running!"), missing);

		// No device arguments give a file with only the applicationInterface element, which the
		// server refuses with its own message.
		Path noDevices = Fixtures.writeConfig(dir, Fixtures.freePort(), Fixtures.freePort());
		String empty = QuaveTixProcess.run(dir, "-start", "-d", noDevices.toString());
		assertTrue(empty.contains("No devices configured or invalid device configuration."), empty);
		assertTrue(empty.contains("QuaveTix-server is not running!"), empty);
	}

	@Test
	void startStatusStopWithLogFile() throws Exception {
		Application application = new Application();
		Path logDir = Files.createDirectory(dir.resolve("logs"));
		String config = Fixtures.writeConfig(dir, Fixtures.freePort(), application.port(),
				Fixtures.device("radio1", Fixtures.freePort(), "")).toString();
		QuaveTixProcess server = new QuaveTixProcess(dir, "-v1", "-l", logDir.toString(), "-start", "-d", config);
		try {
			server.waitForOutput("QuaveTix-server started!");
			application.waitForQuery("code=CONNECTION_TEST&source=%20&destination=%20&text=Connecting%20devices");

			// The -l directory starts empty, so exactly one .log file means this run created a
			// single log.
			File[] logs = logDir.toFile().listFiles((file, name) -> name.endsWith(".log"));
			assertEquals(1, logs.length);
			// Polled rather than read once, since the file can exist before its content does; read
			// turns an error into an empty string, which just counts as not yet.
			Fixtures.waitFor("the configuration in the log file",
					() -> logs[0].length() > 0 && read(logs[0]).contains("ApplicationInterface-Configuration"));

			assertTrue(QuaveTixProcess.run(dir, "-status", "-d", config).contains("QuaveTix-server is already running!"));
			assertTrue(QuaveTixProcess.run(dir, "-stop", "-d", config).contains("QuaveTix-server stopped!"));
			// The server process itself is awaited before the last -status, which must then find
			// it gone.
			assertTrue(server.process.waitFor(15, TimeUnit.SECONDS), "server did not end");
			assertTrue(QuaveTixProcess.run(dir, "-status", "-d", config).contains("QuaveTix-server is not running!"));
		} finally {
			server.stop();
			application.server.stop(0);
		}
	}

	@Test
	void startWithAnApplicationThatAnswersEmpty() throws Exception {
		Application application = new Application();
		// With an empty answer the Application handler passes -1 as the length, so no body is sent
		// at all.
		application.answer = "";
		Radio radio = new Radio();
		Path config = Fixtures.writeConfig(dir, Fixtures.freePort(), application.port(), Fixtures.device("radio1", radio.port, ""));
		QuaveTixProcess server = new QuaveTixProcess(dir, "-start", "-d", config.toString());
		try {
			// an empty answer counts as offline; the start goes on and the device is initialised
			application.waitForQuery("code=CONNECTION_TEST&source=success");
			server.waitForOutput("QuaveTix-server started!");
		} finally {
			server.stop();
			application.server.stop(0);
			radio.close();
		}
	}

	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return "";
		}
	}
}
