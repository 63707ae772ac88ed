/*
 * Checks that QuaveTix notices a radio connection that goes away and reports it to the
 * application. Once the radio listens again, QuaveTix is expected to reconnect and initialise it a
 * second time.
 */
package de.QuaveTix.java;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.QuaveTix.java.Fixtures.Application;
import de.QuaveTix.java.Fixtures.QuaveTixProcess;
import de.QuaveTix.java.Fixtures.Radio;

class DeviceLostTest {

	@TempDir
	Path dir;

	@Test
	void lostDeviceIsReportedAndOpenedAgain() throws Exception {
		Application application = new Application();
		Radio radio = new Radio();
		Path config = Fixtures.writeConfig(dir, Fixtures.freePort(), application.port(), Fixtures.device("radio1", radio.port, ""));
		QuaveTixProcess server = new QuaveTixProcess(dir, "-start", "-d", config.toString());
		try {
			application.waitForQuery("code=CONNECTION_TEST&source=success");

			// Closing both the listening socket and the connection ends QuaveTix's input stream;
			// the warning below is URL-encoded, with + for spaces and %3A for the colon.
			radio.close();
			application.waitForQuery("code=CONNECTION_TEST&source=warning&destination=&text=radio1+on+localhost%3A" + radio.port + "+goes+offline");

			radio.listen();
			Fixtures.waitFor("a second connection", () -> radio.connections == 2);
			Fixtures.waitFor("a second initialisation", () -> application.count("code=CONNECTION_TEST&source=success") == 2);
		} finally {
			server.stop();
			application.server.stop(0);
			radio.close();
		}
	}
}
