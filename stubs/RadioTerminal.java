/*
 * Stand-in for a TETRA radio terminal, for trying QuaveTix without a radio. Not a radio: it only
 * answers every command with OK.
 *
 * Run: java stubs/RadioTerminal.java [port]   (default port 4001)
 *
 * It listens on the TCP port, prints every command line QuaveTix sends (a line ends at CR, LF or
 * Ctrl-Z) and answers each with OK and CRLF. Every line typed on standard input is sent to
 * QuaveTix followed by CRLF, so reports such as "+CTSDSR: 13,1234567,0,7654321,0" and then "8003"
 * can be given. When QuaveTix disconnects, it waits for the next connection.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RadioTerminal {

    static volatile OutputStream toQuaveTix = null;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4001;

        // typed lines go to the connected QuaveTix
        Thread keyboard = new Thread(() -> {
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = input.readLine()) != null) {
                    send(line);
                }
            } catch (IOException e) {
            }
        });
        keyboard.setDaemon(true);
        keyboard.start();

        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Radio terminal stand-in listening on port " + port);
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("QuaveTix connected from " + client.getRemoteSocketAddress());
                    toQuaveTix = client.getOutputStream();
                    InputStream in = client.getInputStream();
                    StringBuilder command = new StringBuilder();
                    int c;
                    while ((c = in.read()) >= 0) {
                        if (c == '\r' || c == '\n' || c == 26) {
                            if (command.length() > 0) {
                                System.out.println("<< " + command);
                                send("OK");
                                command.setLength(0);
                            }
                        } else {
                            command.append((char) c);
                        }
                    }
                } catch (IOException e) {
                    System.out.println("Connection error: " + e.getMessage());
                }
                toQuaveTix = null;
                System.out.println("QuaveTix disconnected, waiting for the next connection");
            }
        }
    }

    static synchronized void send(String line) {
        OutputStream out = toQuaveTix;
        if (out == null) {
            System.out.println("(not connected) " + line);
            return;
        }
        try {
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            System.out.println(">> " + line);
        } catch (IOException e) {
            System.out.println("Sending failed: " + e.getMessage());
        }
    }
}
