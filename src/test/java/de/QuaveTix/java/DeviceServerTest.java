/*
 * Starts one QuaveTix process for the whole class, with radio1 as a TETRA radio and pager as a
 * pocsag receiver, both served by Fixtures.Radio sockets. Setup waits until the application has
 * been told that initialisation succeeded. All tests share that server, the radio's command list
 * and the application's query list, so each test finds its commands and queries by content rather
 * than by position. The one exception is the initialisation sequence, which must be the first five
 * commands.
 */
package de.QuaveTix.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.QuaveTix.java.Fixtures.Application;
import de.QuaveTix.java.Fixtures.QuaveTixProcess;
import de.QuaveTix.java.Fixtures.Radio;

/**
 * One running server with a tetra radio and a pocsag receiver.
 */
class DeviceServerTest {

	/**
	 * Every request to the server starts with this parameter, and reports from the server to the
	 * application are expected to start with it too.
	 */
	static final String PASSWORD = "password=744a240b94d3b28e7";
	/**
	 * The URL-encoded source carried by reports from radio1; the number is the one the radio gives
	 * in its +CNUMF answer below.
	 */
	static final String SOURCE = "source=TETRA%3A262100101234567&source_regexp=";

	@TempDir
	static Path dir;

	static Application application;
	static Radio radio;
	static Radio pager;
	static int serverPort;
	static QuaveTixProcess server;

	@BeforeAll
	static void startServer() throws Exception {
		application = new Application();
		radio = new Radio();
		// A mapped answer is sent ahead of the OK that Radio adds to every command.
		radio.answers.put("AT+GMI", "+GMI: Fakecom\n");
		radio.answers.put("AT+CNUMF?", "+CNUMF: 6,262100101234567\n");
		pager = new Radio();
		serverPort = Fixtures.freePort();
		Path config = Fixtures.writeConfig(dir, serverPort, application.port(),
				Fixtures.device("radio1", radio.port, "<sdsSend>true</sdsSend><statusSend>true</statusSend>"
						+ "<receiptSend>true</receiptSend><positionTrigger>true</positionTrigger><ownPttOn>false</ownPttOn>"),
				Fixtures.device("pager", pager.port, "<deviceType>pocsagReceiver</deviceType>"));
		server = new QuaveTixProcess(dir, "-start", "-d", config.toString());
		application.waitForQuery("code=CONNECTION_TEST&source=success");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
		application.server.stop(0);
		radio.close();
		pager.close();
	}

	@Test
	void initialisationReportsTheDevice() throws Exception {
		assertEquals(List.of("AT", "AT+CTSP=2,0,0", "AT+CTSP=2,2,20", "AT+CTSP=1,3,130", "AT+CTSP=1,3,10"), radio.commands.subList(0, 5));
		server.waitForOutput("radio1 on localhost:" + radio.port + ": Device goes online");
		server.waitForOutput("VOICE OK, STATUS OK, DATA OK, POSITION OK");
		server.waitForOutput("Manufacturer Fakecom");
		// The initialisation report is sent once and carries the number from the +CNUMF answer as
		// ITSI.
		assertEquals(1, application.count("source=success&destination=&text=radio1+on+localhost%3A" + radio.port
				+ "%3A+VOICE+OK%2C+STATUS+OK%2C+DATA+OK%2C+POSITION+OK%2C++ITSI+262100101234567"), application.queries.toString());
		assertEquals(1, application.count("pager+on+localhost%3A" + pager.port + "%3A+Connection+permissive"));
	}

	@Test
	void applicationRequestsBecomeCommands() throws Exception {
		String to = "&source=x&destination=TETRA:1234567";
		assertEquals("HTTP/1.1 200 OK", Fixtures.request(serverPort, PASSWORD + "&code=MESSAGE" + to + "&text=Hallo"));
		radio.waitForCommand("8900FF0148616C6C6F");
		int message = radio.commands.indexOf("8900FF0148616C6C6F");
		// The length in AT+CMGS is four bits per hex digit of the payload line: 18 digits give 72,
		// the 28 digits below give 112, and the 4 digits of 8003 give 16.
		assertEquals(List.of("AT+CTSP=1,3,137", "AT+CTSDS=12,0,0,0,1", "AT+CMGS=01234567,72"), radio.commands.subList(message - 3, message));
		// a line break in the text is two hex digits, 0A
		Fixtures.request(serverPort, PASSWORD + "&code=MESSAGE" + to + "&text=Hallo%0AWelt");
		radio.waitForCommand("8900FF0148616C6C6F0A57656C74");
		assertEquals("AT+CMGS=01234567,112", radio.commands.get(radio.commands.indexOf("8900FF0148616C6C6F0A57656C74") - 1));

		Fixtures.request(serverPort, PASSWORD + "&code=CLEAR" + to);
		radio.waitForCommand("8003");
		assertEquals("AT+CMGS=01234567,16", radio.commands.get(radio.commands.indexOf("8003") - 1));
		Fixtures.request(serverPort, PASSWORD + "&code=FIXTEXT_2&source=x&destination=TETRA:262100101234567");
		radio.waitForCommand("80F3");
		// a status code with text becomes a receipt, as RECEIPT itself
		Fixtures.request(serverPort, PASSWORD + "&code=ON_SCENE" + to + "&text=OK");
		radio.waitForCommand("CC0401014F4B");
		// As with MESSAGE, the AT+CTSP command comes three commands before the payload.
		assertEquals("AT+CTSP=1,3,204", radio.commands.get(radio.commands.indexOf("CC0401014F4B") - 3));
		Fixtures.request(serverPort, PASSWORD + "&code=POSITION" + to);
		radio.waitForCommand("0A4580");

		// A wrong password and an unknown code each get their own error status; INIT and
		// CONNECTION_TEST are accepted without a destination.
		assertEquals("HTTP/1.1 401 Unauthorized", Fixtures.request(serverPort, "password=wrong&code=CLEAR" + to));
		assertEquals("HTTP/1.1 400 Bad Request", Fixtures.request(serverPort, PASSWORD + "&code=NOTHING"));
		assertEquals("HTTP/1.1 200 OK", Fixtures.request(serverPort, PASSWORD + "&code=INIT"));
		assertEquals("HTTP/1.1 200 OK", Fixtures.request(serverPort, PASSWORD + "&code=CONNECTION_TEST"));
	}

	@Test
	void deviceReportsReachTheApplication() throws Exception {
		// the same status twice within doubletteSuppression is sent once
		radio.send("+CTSDSR: 13,1234567,0,7654321,0\n8003\n+CTSDSR: 13,1234567,0,7654321,0\n8003");
		// Radio.send turns each line break into a line end, so a header and its payload arrive as
		// two lines.
		radio.send("+CTSDSR: 12,1234567,0,7654321,0,60\n0A0061A80238D90");
		radio.send("+CTSDSR: 12,1234567,0,7654321,0,48\nDC0401014F4B");
		radio.send("+CTXG: 1,3,0,0,0,1234567\n+CDTXC: 1,0");
		pager.send("Alarm Feuerwehr");
		// a push-to-talk without speaker, with ownPttOn false, is not reported and blocks no later report
		radio.send("+CTXG: 1,3,0,0,0\n+CTSDSR: 13,1234567,0,7654321,0\n8005");

		application.waitForQuery("code=POSITION&" + SOURCE);
		// The coordinates are matched only by their leading digits.
		assertTrue(application.queries.stream().anyMatch(query -> query.contains("&destination=radio1&text=&lat=49.99") && query.contains("&lon=8.58")), application.queries.toString());
		application.waitForQuery("code=RECEIPT&" + SOURCE);
		application.waitForQuery("code=PTT&" + SOURCE);
		application.waitForQuery("code=PTT_RELEASE&" + SOURCE);
		application.waitForQuery("code=MESSAGE&source=MESSAGE%3Apager&destination=pager&text=Alarm+Feuerwehr");
		application.waitForQuery("code=RESPONDING&" + SOURCE);
		assertEquals(1, application.count("code=CLEAR&" + SOURCE));
		assertTrue(application.queries.stream().anyMatch(query -> query.startsWith(PASSWORD + "&code=CLEAR&" + SOURCE) && query.endsWith("&destination=radio1")));
	}
}
