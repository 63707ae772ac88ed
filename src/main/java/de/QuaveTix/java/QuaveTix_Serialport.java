/*
 * The link to one configured radio device. setDeviceInterface reads the device's settings; with a
 * networkAddress the link is a TCP connection to networkAddress:networkTCPPort, otherwise the
 * serial port portName opened through jSerialComm. A ReceiverThread reads the link and hands its
 * chunks to serialPortDataAvailable, which passes every complete line, delimiter included, to
 * QuaveTix_Parser.deviceParser. When the stream ends, the device is reported disconnected and the
 * scheduler opens the link again.
 */
package de.QuaveTix.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import com.fazecast.jSerialComm.SerialPort;

/**
 * This class is responsible for the connection to one hardware device.
 */
public class QuaveTix_Serialport {

	static final Exception NO_EXCEPTION = null;

	int interfaceNumber = 0;
	String state = "closed";
	String networkAddress = null;
	String networkTCPPort = null;
	String portName = null;
	String portBaudrate = null;
	String portDataBits = null;
	String portParity = null;
	String portStopBits = null;
	String portHandshake = null;

	Socket networkSocket = null;
	SerialPort serialPort = null;
	OutputStream outputStream = null;
	ReceiverThread receiverThread = null;

	/**
	 * Received characters that do not yet end with the line delimiter.
	 */
	String receivedData = "";

	////
	// Konfiguration der Geräteschnittstelle lesen
	////
	public void setDeviceInterface(int interfaceNumber) {

		this.interfaceNumber = interfaceNumber;

		networkAddress = getDeviceSetting("networkAddress", ".+", "");
		networkTCPPort = getDeviceSetting("networkTCPPort", "[0-9]{1,5}", "");
		portName = getDeviceSetting("portName", ".+", "");
		portBaudrate = getDeviceSetting("portBaudrate", "[0-9]{3,7}", "9600");
		portDataBits = getDeviceSetting("portDataBits", "5|6|7|8", "8");
		portParity = getDeviceSetting("portParity", "none|odd|even|mark|space", "none");
		portStopBits = getDeviceSetting("portStopBits", "1|1\\.5|2", "1");
		portHandshake = getDeviceSetting("portHandshake", "none|rtscts|xonxoff", "none");
	}

	////
	// Einstellung lesen, wenn nicht vorhanden oder ungültig mit Default vorbesetzen
	////
	private String getDeviceSetting(String name, String pattern, String defaultValue) {

		String value = QuaveTix_Configuration.getDeviceConfiguration(name + "_" + interfaceNumber);
		if (value == null || !Pattern.matches(pattern, value)) {
			return defaultValue;
		}
		return value;
	}

	////
	// Geräteschnittstelle öffnen, true wenn die Verbindung offen ist
	////
	public boolean openDeviceInterface(boolean logFailedReconnection) {

		// Reste einer verlorenen Verbindung schliessen
		closeDeviceInterface();
		receivedData = "";

		try {
			InputStream inputStream;

			if (!networkAddress.equals("")) {
				// TCP-Verbindung
				networkSocket = new Socket(networkAddress, Integer.parseInt(networkTCPPort));
				inputStream = networkSocket.getInputStream();
				outputStream = networkSocket.getOutputStream();
			} else {
				// serielle Schnittstelle
				int parity = SerialPort.NO_PARITY;
				switch (portParity) {
					case "odd": parity = SerialPort.ODD_PARITY; break;
					case "even": parity = SerialPort.EVEN_PARITY; break;
					case "mark": parity = SerialPort.MARK_PARITY; break;
					case "space": parity = SerialPort.SPACE_PARITY; break;
				}
				int stopBits = SerialPort.ONE_STOP_BIT;
				switch (portStopBits) {
					case "1.5": stopBits = SerialPort.ONE_POINT_FIVE_STOP_BITS; break;
					case "2": stopBits = SerialPort.TWO_STOP_BITS; break;
				}
				int flowControl = SerialPort.FLOW_CONTROL_DISABLED;
				switch (portHandshake) {
					case "rtscts": flowControl = SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED; break;
					case "xonxoff": flowControl = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED; break;
				}

				serialPort = SerialPort.getCommPort(portName);
				serialPort.setComPortParameters(Integer.parseInt(portBaudrate), Integer.parseInt(portDataBits), stopBits, parity);
				serialPort.setFlowControl(flowControl);
				serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
				if (!serialPort.openPort()) {
					throw new IOException("port can not be opened");
				}
				inputStream = serialPort.getInputStream();
				outputStream = serialPort.getOutputStream();
			}

			// Empfang starten
			receiverThread = new ReceiverThread(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1), this);
			receiverThread.start();
			state = "open";

			return true;

		} catch (Exception e) {
			closeDeviceInterface();

			if (logFailedReconnection) {
				QuaveTix_Logging.doLog("Opening " + getConnectionName() + " failed: " + e.getMessage() + "\r\n", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.WARNING);
			}
			return false;
		}
	}

	////
	// Verbindungsname, z.B. localhost:4001 oder /dev/ttyUSB0
	////
	public String getConnectionName() {

		if (!networkAddress.equals("")) {
			return networkAddress + ":" + networkTCPPort;
		}
		return portName;
	}

	////
	// Befehl unverändert an das Gerät senden
	////
	public void deviceInterfaceSend(String data) {

		try {
			outputStream.write(data.getBytes(StandardCharsets.ISO_8859_1));
			outputStream.flush();
		} catch (Exception e) {
			QuaveTix_Logging.doLog("Sending to " + getConnectionName() + " failed\r\n", e, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.EXCEPTION);
		}
	}

	////
	// Empfangene Daten zeilenweise an den Parser geben, null: Verbindung beendet
	////
	public void serialPortDataAvailable(String data, Object event) {

		if (data == null) {
			// Ende einer selbst geschlossenen Verbindung nicht melden
			if (Thread.currentThread() != receiverThread) {
				return;
			}
			closeDeviceInterface();
			QuaveTix.setDeviceDisconnected(interfaceNumber, true);
			return;
		}

		receivedData += data;

		String lineDelimiter = QuaveTix.lineDelimiterString[interfaceNumber];
		int lineEnd = receivedData.indexOf(lineDelimiter);
		while (lineEnd >= 0) {
			String line = receivedData.substring(0, lineEnd + lineDelimiter.length());
			receivedData = receivedData.substring(lineEnd + lineDelimiter.length());

			QuaveTix_Parser.deviceParser(line, interfaceNumber);

			lineEnd = receivedData.indexOf(lineDelimiter);
		}
	}

	////
	// Geräteschnittstelle schliessen
	////
	public void closeDeviceInterface() {

		// zuerst vergessen, damit der Empfang das Ende nicht als Verbindungsverlust meldet
		Socket closingSocket = networkSocket;
		SerialPort closingPort = serialPort;
		networkSocket = null;
		serialPort = null;
		receiverThread = null;
		state = "closed";

		try {
			if (closingSocket != null) {
				closingSocket.close();
			}
			if (closingPort != null) {
				closingPort.closePort();
			}
		} catch (IOException e) {
		}
	}
}
