/*
 * Test helpers for running QuaveTix end to end. QuaveTixProcess starts it as a child Java process
 * and collects everything it prints. Application is an HTTP server on a free port that records
 * each query QuaveTix sends to the dispatch side, and Radio is a TCP server that QuaveTix connects
 * to as a device. writeConfig and device build the configuration that ties these ports together,
 * and waitFor is the polling loop behind every waiting method.
 */
package de.QuaveTix.java;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs QuaveTix as a user does, as a child process, with a test radio and a test application.
 */
class Fixtures {

	/**
	 * For port 0 the system picks an unused port; the socket is closed on return so the caller can
	 * bind that port.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Checks the condition every 50 ms for up to 15 seconds and fails the test through assertTrue
	 * once the deadline has passed; a condition that is already true returns without sleeping. The
	 * caller builds the message before the wait starts.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** A configuration file with the application interface and the given deviceInterface elements. */
	static Path writeConfig(Path dir, int serverPort, int apiPort, String... devices) throws IOException {
		String xml = "<quavetix><applicationInterface>"
				+ "<serverPort>" + serverPort + "</serverPort><apiUrl>localhost</apiUrl><apiPort>" + apiPort + "</apiPort>"
				+ "</applicationInterface>" + String.join("", devices) + "</quavetix>";
		// The file name is always config.xml, so a second call in the same directory replaces the
		// first file.
		return Files.writeString(dir.resolve("config.xml"), xml);
	}

	static String device(String name, int port, String settings) {
		// A non-empty networkAddress makes QuaveTix_Serialport open a TCP socket to localhost:port
		// instead of a serial port.
		return "<deviceInterface name=\"" + name + "\"><networkAddress>localhost</networkAddress>"
				+ "<networkTCPPort>" + port + "</networkTCPPort><messageDelay>20</messageDelay>" + settings + "</deviceInterface>";
	}

	/** Sends one request line to the QuaveTix server and returns its answer line. */
	static String request(int serverPort, String query) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", serverPort)) {
			socket.getOutputStream().write(("GET /?" + query + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
	}

	/** A QuaveTix process; its output is collected. */
	static class QuaveTixProcess {
		final Process process;
		final StringBuffer output = new StringBuffer();

		QuaveTixProcess(Path workDir, String... args) throws IOException {
			// The child runs on this JVM's own java binary with the test class path, taken from
			// surefire.test.class.path when that property is set.
			List<String> command = new ArrayList<>(List.of(
					Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
					"de.QuaveTix.java.QuaveTix"));
			command.addAll(List.of(args));
			process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
			// Error output is merged into standard output, and this daemon thread copies it byte
			// by byte, one char per byte, into the StringBuffer until the process closes the
			// stream.
			Thread reader = new Thread(() -> {
				try (InputStream in = process.getInputStream()) {
					int c;
					while ((c = in.read()) >= 0) {
						output.append((char) c);
					}
				} catch (IOException e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** Runs QuaveTix to its end and returns what it printed. */
		static String run(Path workDir, String... args) throws Exception {
			QuaveTixProcess run = new QuaveTixProcess(workDir, args);
			assertTrue(run.process.waitFor(15, java.util.concurrent.TimeUnit.SECONDS), "QuaveTix did not end");
			// The reader thread can still be appending after the process has ended.
			Thread.sleep(100);
			return run.output.toString();
		}

		void waitForOutput(String text) throws InterruptedException {
			waitFor("output " + text + " in:\n" + output, () -> output.indexOf(text) >= 0);
		}

		void stop() {
			process.destroyForcibly();
		}
	}

	/** The dispatch application: collects the query of every GET and answers OK, or the answer set. */
	static class Application {
		final HttpServer server;
		final List<String> queries = new CopyOnWriteArrayList<>();
		volatile String answer = "OK";

		Application() throws IOException {
			server = HttpServer.create(new InetSocketAddress(0), 0);
			server.createContext("/", exchange -> {
				// The raw query keeps its percent-encoding, so tests compare against encoded text
				// such as %3A.
				queries.add(exchange.getRequestURI().getRawQuery());
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				// A length of -1 tells HttpServer that no body follows; it is used for an empty
				// answer.
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}

		int port() {
			return server.getAddress().getPort();
		}

		long count(String part) {
			return queries.stream().filter(query -> query.contains(part)).count();
		}

		void waitForQuery(String part) throws InterruptedException {
			waitFor("a query with " + part + " in " + queries, () -> count(part) > 0);
		}
	}

	/** The radio terminal: records every command line and answers it, by default with OK. */
	static class Radio {
		final int port;
		ServerSocket server;
		volatile Socket connection;
		volatile int connections = 0;
		final List<String> commands = new CopyOnWriteArrayList<>();
		final Map<String, String> answers = new HashMap<>();

		Radio() throws IOException {
			port = freePort();
			listen();
		}

		void listen() throws IOException {
			// setReuseAddress lets listen bind the same port again after close. The acceptor takes
			// one connection at a time and reads it until its stream ends; closing the server
			// socket makes accept throw, which ends the thread.
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						connection = server.accept();
						connections++;
						read(connection.getInputStream());
					}
				} catch (IOException e) {
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
		}

		private void read(InputStream in) throws IOException {
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				// A line ends at CR, LF or code 26, and empty lines are skipped, so CRLF yields a
				// single command.
				if (c == '\r' || c == '\n' || c == 26) {
					if (line.length() > 0) {
						commands.add(line.toString());
						send(answers.getOrDefault(line.toString(), "") + "OK");
						line.setLength(0);
					}
				} else {
					line.append((char) c);
				}
			}
		}

		/** Sends lines to QuaveTix, each ended by CRLF; "\n" in the text separates lines. */
		synchronized void send(String lines) throws IOException {
			// Needs an accepted connection. Because the method is synchronized, an answer sent
			// from the acceptor thread and a send from a test cannot mix their bytes.
			OutputStream out = connection.getOutputStream();
			// For example, the text a, line break, b goes out as a, CRLF, b, CRLF.
			out.write((lines.replace("\n", "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		void waitForCommand(String command) throws InterruptedException {
			waitFor("command " + command + " in " + commands, () -> commands.contains(command));
		}

		void close() throws IOException {
			// Closing the listening socket first stops new connections; closing the current one
			// then ends read in the acceptor.
			server.close();
			if (connection != null) {
				connection.close();
			}
		}
	}
}
