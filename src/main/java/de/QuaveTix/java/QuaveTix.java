/*
 * Relays between a local request port, an application URL and the configured device interfaces.
 * main reads flags and calls manageServer, which connects to the configured local port to ask for
 * status or send the stop line, or, when nothing listens, calls startServer in the same JVM.
 * startServer binds the ServerSocket, whose NetworkService thread hands each client to a Handler
 * on the pool. It then sizes the per-device arrays, marks devices disconnected, opens the
 * interfaces and starts the Timer Task, which every 2 s initializes, probes and reopens devices.
 * All state is static and indexed by interface number, so getConfiguration must run before
 * startServer.
 */
package de.QuaveTix.java;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class QuaveTix {

	/**
	 * Printed with the operating system name when the -V option is given.
	 */
	static final String version = "20.10.1";
	/**
	 * Passed to QuaveTix_Logging.doLog wherever a log entry carries no exception, so the call
	 * sites read uniformly.
	 */
	static final Exception NO_EXCEPTION = null;

	/**
	 * Holds entries of the form "index:command" plus the device's line delimiter. sendCommand and
	 * sendCommandGetFeedback offer to it, and the synchronized sendDataToDevice polls it until it
	 * is empty, routing each entry to deviceInterface[index].
	 */
	static Queue<String> deviceInterfaceOutput = new LinkedList<String>();
	static final Logger log = Logger.getLogger(QuaveTix.class.getName());
	/**
	 * One interface object per configured device. The array is allocated in startServer, and each
	 * slot is created on first use in openDeviceInterface only for enabled devices, so disabled
	 * devices keep a null slot.
	 */
	static QuaveTix_Serialport[] deviceInterface = null;
	/**
	 * Cached pool that runs one Handler per accepted connection. It is created in startServer and
	 * shut down either by stopServer or by NetworkService once its accept loop ends.
	 */
	static ExecutorService pool;
	/**
	 * Bound in startServer to serverPort; closing it makes the blocking accept in NetworkService
	 * throw, which ends that thread's loop.
	 */
	static ServerSocket serverSocket = null;
	static FileHandler logFileHandler = null;



	// Befehl zum Beenden des Servers
	static final String MAGIC_STRING = "$6$WZ6DkaVy$6naRPLEw9qofAIezmY2KTvfjaAhW4gXt5YAIfbDvCvaLvnlTxgEoRnifFgMOqPSbZZjwKtn.IhG3J5Ocgtct8/";

	/**
	 * Request codes filled by getConfiguration. The Handler compares the request's code parameter
	 * with restartCode and connectionTestCode, and the three result words become the source
	 * parameter of reports sent to the application.
	 */
	static String restartCode = null;
	static String connectionTestCode = null;
	static String connectionTestSuccess = null;
	static String connectionTestWarning = null;
	static String connectionTestError = null;
	static String networkServerPassword = null;
	static String apiUrl = null;
	static String apiPort = null;
	static String apiPath = null;
	static String apiPassword = null;
	/**
	 * apiOnline is set by sendNetworkData from each response, while apiLatestOnline is the Task's
	 * copy from the previous tick, so a change between the two is logged once rather than on every
	 * tick.
	 */
	static boolean apiOnline = false;
	static boolean apiLatestOnline = false;
	static String apiPeriodicConnectionTest = null;
	/**
	 * Counts Task ticks between application tests. The counter climbs 0 to 5 and the test fires
	 * when it equals the maximum, then resets to 0, so with a 2 s period a test goes out on every
	 * sixth tick, about every 12 s.
	 */
	static int apiPeriodicTestCounter = 0;
	static int apiPeriodicTestCounterMax = 5;

	/**
	 * Kept as text; getConfiguration accepts 1 to 5 digits, and the value is parsed both by
	 * startServer to bind and by manageServer to connect to the running instance.
	 */
	static String serverPort = null;
	static String serverAllowedHost = null;

	/**
	 * Parsed from the device configuration key "number"; it sizes every per-device array, and 0
	 * leaves them all null, which startServer reports as no devices configured.
	 */
	static int deviceNumberOfDevices = 0;
	/**
	 * Per-device configuration values, one slot per interface number, filled and defaulted by
	 * getConfiguration and kept as strings, so later checks compare text such as "true" or "auto".
	 */
	static String[] portEcho = null;
	static String[] interfaceName = null;				// eigener Schnittstellenname(z.B. für das Logging)
	static String[] deviceType = null;					// Gerätetyp
	static String[] deviceMessageDelay = null;			// Verzögerung zwischen Nachrichten in ms
	static String[] lineDelimiter = null;				// Zeilentrenner am Ende der Datensätze
	static String[] lineDelimiterString = null;			// Zeilentrenner als String am Ende der Datensätze
	static String[] initRetryTime = null;				// Wiederholungszeit
	static String[] initVoice = null;					// TETRA in den Sprachmodus schalten
	static String[] initStatus = null;					// Statustelegramme einschalten
	static String[] initData = null;					// Datentelegramme einschalten
	static String[] initPosition = null;				// Positionstelegramme einschalten
	static String[] periodicConnectionTest = null;
	static String[] deviceEnabled = null;					// Geräte-Schnittstelle nutzen

	/**
	 * Each "Latest" array is a snapshot taken by the Task from the previous tick. initializeDevice
	 * compares current and snapshot values to spot an interface that just opened or a device that
	 * just came online.
	 */
	static boolean[] deviceInterfaceLatestAvailable = null;
	static boolean[] deviceInterfaceAvailable = null;
	static boolean[] deviceOnline = null;
	static boolean[] deviceLatestOnline = null;
	/**
	 * Last trimmed reply line stored by setLastDeviceFeedback; getLastDeviceFeedback returns it
	 * and resets it to "", so each reply is seen by one reader only.
	 */
	static String[] deviceFeedback = null;
	/**
	 * Per-device periodic test counters, working like apiPeriodicTestCounter; setDeviceOffline
	 * resets the count to 0 and the maximum to 5.
	 */
	static int[] devicePeriodicTestCounter = null;
	static int[] devicePeriodicTestCounterMax = null;
	/**
	 * Remaining initialization attempts. setDeviceOffline sets it to 2, or to 0 when initRetryTime
	 * is "0"; initializeDevice decrements it per pass, and sendDeviceFeedbackToApplication zeroes
	 * it once a device has no pending failed step.
	 */
	static int[] deviceInitRetry = null;
	/**
	 * Next retry moment in epoch seconds; initializeDevice skips a device while this value is at
	 * or after the current second.
	 */
	static long[] deviceInitRetryTime = null;				// Zeit für den nächsten Initialisierungsversuch
	/**
	 * Result of each initialization step with the epoch second it was last attempted. A false flag
	 * makes initializeDevice resend that step, and the timestamp plus initRetryTime gives the next
	 * retry time.
	 */
	static boolean[] devicePortEchoResult = null;
	static long[] devicePortEchoResultTimestamp = null;
	static boolean[] deviceInitResultVoice = null;
	static long[] deviceInitResultVoiceTimestamp = null;
	static boolean[] deviceInitResultStatus = null;
	static long[] deviceInitResultStatusTimestamp = null;
	static boolean[] deviceInitResultData = null;
	static long[] deviceInitResultDataTimestamp = null;
	static boolean[] deviceInitResultPosition = null;
	static long[] deviceInitResultPositionTimestamp = null;
	/**
	 * Device identity values reset to "" or 0 by setDeviceOffline; initializeDevice sends its
	 * queries again while a value is still empty.
	 */
	static String[] deviceManufacturerIdentity = null;
	static String[] deviceBosnetTypeConfiguration = null;
	static int[] deviceBosnetType = null;
	static String[] deviceOperationMode = null;
	static String[] deviceOPTA = null;
	static String[] deviceItsi = null;
	static String[] deviceRegisteredGitsi = null;
	/**
	 * Millisecond time of the last command written to the device, compared with deviceMessageDelay
	 * in sendDataToDevice to space commands out.
	 */
	static long[] deviceLastTransmission = null;
	/**
	 * Text built up during one initialization pass and reused in the report to the application;
	 * clearDeviceLog starts a fresh buffer.
	 */
	static String[] deviceLog = null;

	/**
	 * Loop condition of NetworkService; stopServer clears it, and so does any exception thrown by
	 * accept.
	 */
	static boolean networkServiceRun = true;


	//
	// Daten einlesen, wenn nicht vorhanden mit Default vorbesetzen
	//
	private static boolean getConfiguration() {

		// The file-read result is only passed back as the validity flag; every field below is
		// still filled, with defaults where a key is missing, so later code can read them either
		// way.
		boolean returnValue = QuaveTix_Configuration.readConfigurationFile();

		// Server-Port auslesen, Defaultbelegung 3142
		serverPort = QuaveTix_Configuration.getApplicationInterfaceConfiguration("serverPort");
		// Falls back to port 3142 when the key is missing or is not 1 to 5 digits.
		if (serverPort == null || !Pattern.matches("[0-9]{1,5}", serverPort)) {
			serverPort = "3142";
		}

		// erlaubten Host auslesen, Defaultbelegung localhost
		serverAllowedHost = QuaveTix_Configuration.getApplicationInterfaceConfiguration("serverAllowedHost");
		// The pattern accepts any single-line text, so in practice only a missing key, or one
		// holding a line break, falls back to localhost. The same holds for apiUrl, apiPort and
		// apiPath below.
		if (serverAllowedHost == null || !Pattern.matches(".*", serverAllowedHost)) {
			serverAllowedHost = "localhost";
		}

		// Passwort für Serverzugriffe
		networkServerPassword = QuaveTix_Configuration.getApplicationInterfaceConfiguration("serverPassword");
		// A password of 3 to 20 letters, digits or underscores is taken as given; anything else is
		// replaced by a fixed built-in value.
		if (networkServerPassword == null || !Pattern.matches("[_a-zA-Z0-9]{3,20}", networkServerPassword)) {
			networkServerPassword = "744a240b94d3b28e7";
		}

		// URL auslesen, Defaultbelegung localhost
		apiUrl = QuaveTix_Configuration.getApplicationInterfaceConfiguration("apiUrl");
		if (apiUrl == null || !Pattern.matches(".*", apiUrl)) {
			apiUrl = "localhost";
		}

		// apiPort auslesen, Defaultbelegung 80
		apiPort = QuaveTix_Configuration.getApplicationInterfaceConfiguration("apiPort");
		if (apiPort == null || !Pattern.matches(".*", apiPort)) {
			apiPort = "80";
		}

		// api Path auslesen, Defaultbelegung /api.php
		apiPath = QuaveTix_Configuration.getApplicationInterfaceConfiguration("apiPath");
		if (apiPath == null || !Pattern.matches(".*", apiPath)) {
			apiPath = "/api.php";
		}

		// API-Passwort auslesen
		apiPassword = QuaveTix_Configuration.getApplicationInterfaceConfiguration("apiPassword");
		if (apiPassword == null || !Pattern.matches("[_a-zA-Z0-9]{3,20}", apiPassword)) {
			apiPassword = "744a240b94d3b28e7";
		}

		// periodische Verbindungstests durchführen, Defaultbelegung true
		apiPeriodicConnectionTest = QuaveTix_Configuration.getApplicationInterfaceConfiguration("apiPeriodicConnectionTest");
		// Only the exact lowercase words true or false are accepted, so a value such as "True"
		// falls back to true.
		if (apiPeriodicConnectionTest == null || !Pattern.matches("true|false", apiPeriodicConnectionTest)) {
			apiPeriodicConnectionTest = "true";
		}

		// code für INIT, Defaultbelegung INIT
		restartCode = QuaveTix_Configuration.getApplicationInterfaceConfiguration("restartCode");
		// The code values must be 3 to 20 uppercase letters or underscores; any other value,
		// including a lowercase word, is replaced by its default.
		if (restartCode == null || !Pattern.matches("[_A-Z]{3,20}", restartCode)) {
			restartCode = "INIT";
		}

		// code für Verbindungstests, Defaultbelegung CONNECTION_TEST
		connectionTestCode = QuaveTix_Configuration.getApplicationInterfaceConfiguration("connectionTestCode");
		if (connectionTestCode == null || !Pattern.matches("[_A-Z]{3,20}", connectionTestCode)) {
			connectionTestCode = "CONNECTION_TEST";
		}

		// connectionTestSuccess, Defaultbelegung success
		connectionTestSuccess = QuaveTix_Configuration.getApplicationInterfaceConfiguration("connectionTestSuccess");
		if (connectionTestSuccess == null || !Pattern.matches("[_A-Z]{3,20}", connectionTestSuccess)) {
			connectionTestSuccess = "success";
		}

		// connectionTestWarning, Defaultbelegung warning
		connectionTestWarning = QuaveTix_Configuration.getApplicationInterfaceConfiguration("connectionTestWarning");
		if (connectionTestWarning == null || !Pattern.matches("[_A-Z]{3,20}", connectionTestWarning)) {
			connectionTestWarning = "warning";
		}

		// connectionTestError, Defaultbelegung error
		connectionTestError = QuaveTix_Configuration.getApplicationInterfaceConfiguration("connectionTestError");
		if (connectionTestError == null || !Pattern.matches("[_A-Z]{3,20}", connectionTestError)) {
			connectionTestError = "error";
		}

		// Geräteanzahl auslesen
		deviceNumberOfDevices = Integer.parseInt(QuaveTix_Configuration.getDeviceConfiguration("number"));

		// Integer.parseInt above throws NumberFormatException when the key is missing or not
		// numeric. A count of 0 skips allocation, so every per-device array stays null.
		if (deviceNumberOfDevices != 0) {

			// Arrays mit der Anzahl der Geräte dimensionieren
			portEcho = new String[deviceNumberOfDevices];
			interfaceName = new String[deviceNumberOfDevices];
			deviceType = new String[deviceNumberOfDevices];
			deviceMessageDelay = new String[deviceNumberOfDevices];
			lineDelimiter = new String[deviceNumberOfDevices];
			lineDelimiterString = new String[deviceNumberOfDevices];
			deviceBosnetTypeConfiguration = new String[deviceNumberOfDevices];
			initRetryTime = new String[deviceNumberOfDevices];
			initVoice = new String[deviceNumberOfDevices];
			initStatus = new String[deviceNumberOfDevices];
			initData = new String[deviceNumberOfDevices];
			initPosition = new String[deviceNumberOfDevices];
			periodicConnectionTest = new String[deviceNumberOfDevices];
			deviceEnabled = new String[deviceNumberOfDevices];

			// Keys carry the interface number as a suffix, so device 1 reads "name_1",
			// "deviceType_1" and so on.
			for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {

				// portEcho, Defaultbelegung auto
				portEcho[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("portEcho_" + interfaceNumber);
				// The value is checked in lower case but stored with its original spelling; null
				// or unknown text becomes auto.
				if (portEcho[interfaceNumber] == null
						|| !Pattern.matches("true|false|auto", portEcho[interfaceNumber].toLowerCase())) {
					portEcho[interfaceNumber] = "auto";
				}

				// name, Defaultbelegung device_0
				interfaceName[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("name_" + interfaceNumber);
				if (interfaceName[interfaceNumber] == null
						|| !Pattern.matches("[_a-zA-Z0-9]{3,20}", interfaceName[interfaceNumber])) {
					// The fallback name uses the index, for example device_2 for the third
					// interface.
					interfaceName[interfaceNumber] = "device_" + Integer.toString(interfaceNumber);
				}

				// deviceType, Defaultbelegung tetra
				deviceType[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("deviceType_" + interfaceNumber);
				if (deviceType[interfaceNumber] == null
						|| !Pattern.matches("tetra|pocsagreceiver|pocsagtransmitter|fms|zvei", deviceType[interfaceNumber].toLowerCase())) {
					deviceType[interfaceNumber] = "tetra";
				}

				// messageDelay, Defaultbelegung 1000
				deviceMessageDelay[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("messageDelay_" + interfaceNumber);
				if (deviceMessageDelay[interfaceNumber] == null
						|| !Pattern.matches("[0-9]{1,5}", deviceMessageDelay[interfaceNumber])) {
					deviceMessageDelay[interfaceNumber] = "1000";
				}

				// lineDelimiter, Defaultbelegung CRLF
				lineDelimiter[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("lineDelimiter_" + interfaceNumber);
				// Preset to CRLF so that both the default and an explicit CRLF value end with
				// "\r\n"; only CR or LF replace it below. For example, "lf" passes the upper-case
				// check and then selects "\n" through equalsIgnoreCase.
				lineDelimiterString[interfaceNumber] = "\r\n";
				if (lineDelimiter[interfaceNumber] == null
						|| !Pattern.matches("CR|LF|CRLF", lineDelimiter[interfaceNumber].toUpperCase())) {
					lineDelimiter[interfaceNumber] = "CRLF";
				} else {
					// CR als lineDelimiter
					if (lineDelimiter[interfaceNumber].equalsIgnoreCase("CR")) {
						lineDelimiterString[interfaceNumber] = "\r";
					}
					// LF als lineDelimiter
					else if (lineDelimiter[interfaceNumber].equalsIgnoreCase("LF")) {
						lineDelimiterString[interfaceNumber] = "\n";
					}
				}

				// deviceBosnetType, Defaultbelegung auto
				deviceBosnetTypeConfiguration[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("deviceBosnetType_" + interfaceNumber);
				// Accepts auto or the numbers 0, 1 or 2. initializeDevice parses a non-auto value
				// with Integer.parseInt, and this pattern keeps that call within those three
				// digits.
				if (deviceBosnetTypeConfiguration[interfaceNumber] == null
						|| !Pattern.matches("auto|0|1|2", deviceBosnetTypeConfiguration[interfaceNumber])) {
					deviceBosnetTypeConfiguration[interfaceNumber] = "auto";
				}

				// initRetryTime, Defaultbelegung 30
				initRetryTime[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("initRetryTime_" + interfaceNumber);
				// Retry interval in seconds, 1 to 4 digits, added to epoch-second timestamps in
				// sendDeviceFeedbackToApplication; "0" makes setDeviceOffline grant no retry
				// attempts.
				if (initRetryTime[interfaceNumber] == null
						|| !Pattern.matches("[0-9]{1,4}", initRetryTime[interfaceNumber])) {
					initRetryTime[interfaceNumber] = "30";
				}

				// initVoice, Defaultbelegung true
				initVoice[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("initVoice_" + interfaceNumber);
				if (initVoice[interfaceNumber] == null
						|| !Pattern.matches("true|false", initVoice[interfaceNumber])) {
					initVoice[interfaceNumber] = "true";
				}

				// initStatus, Defaultbelegung true
				initStatus[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("initStatus_" + interfaceNumber);
				if (initStatus[interfaceNumber] == null
						|| !Pattern.matches("true|false", initStatus[interfaceNumber])) {
					initStatus[interfaceNumber] = "true";
				}

				// initData, Defaultbelegung true
				initData[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("initData_" + interfaceNumber);
				if (initData[interfaceNumber] == null
						|| !Pattern.matches("true|false", initData[interfaceNumber])) {
					initData[interfaceNumber] = "true";
				}

				// initPosition, Defaultbelegung true
				initPosition[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("initPosition_" + interfaceNumber);
				if (initPosition[interfaceNumber] == null
						|| !Pattern.matches("true|false", initPosition[interfaceNumber])) {
					initPosition[interfaceNumber] = "true";
				}

				// periodische Verbindungstests durchführen, Defaultbelegung true
				periodicConnectionTest[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("periodicConnectionTest_" + interfaceNumber);
				if (periodicConnectionTest[interfaceNumber] == null
						|| !Pattern.matches("true|false", periodicConnectionTest[interfaceNumber])) {
					periodicConnectionTest[interfaceNumber] = "true";
				}

				// enabled, Defaultbelegung true
				deviceEnabled[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("enabled_" + interfaceNumber);
				if (deviceEnabled[interfaceNumber] == null
						|| !Pattern.matches("true|false", deviceEnabled[interfaceNumber])) {
					deviceEnabled[interfaceNumber] = "true";
				}
			}
		}

		return returnValue;
	}


	//
	// Logging der Anwendungsschnittstellendaten
	//
	private static void showApplicationInterfaceConfiguration() {

		// Konfiguration der Anwendungsschnittstelle
		String applicationInterfaceLogString = "ApplicationInterface-Configuration\r\n\r\n";
		// Builds one multi-line block for a single log entry, with both passwords masked. The code
		// values are read from QuaveTix_Parser, and startServer calls this only after
		// QuaveTix_Parser.startParser.
		applicationInterfaceLogString += "serverPort               : " + serverPort + "\r\n";
		applicationInterfaceLogString += "serverAllowedHost        : " + serverAllowedHost + "\r\n";
		applicationInterfaceLogString += "networkServerPassword    : " + "********" + "\r\n";
		applicationInterfaceLogString += "apiUrl                   : " + apiUrl + "\r\n";
		applicationInterfaceLogString += "apiPort                  : " + apiPort + "\r\n";
		applicationInterfaceLogString += "apiPath                  : " + apiPath + "\r\n";
		applicationInterfaceLogString += "apiPassword              : " + "********" + "\r\n";
		applicationInterfaceLogString += "apiPeriodicConnectionTest: " + apiPeriodicConnectionTest + "\r\n";
		applicationInterfaceLogString += "doubletteSuppression     : " + QuaveTix_Parser.doubletteSuppression + "\r\n";
		applicationInterfaceLogString += "connectionTestCode       : " + QuaveTix_Parser.CONNECTION_TEST + "\r\n";
		applicationInterfaceLogString += "connectionTestSuccess    : " + QuaveTix_Parser.CONNECTION_TEST_SUCCESS + "\r\n";
		applicationInterfaceLogString += "connectionTestWarning    : " + QuaveTix_Parser.CONNECTION_TEST_WARNING + "\r\n";
		applicationInterfaceLogString += "connectionTestError      : " + QuaveTix_Parser.CONNECTION_TEST_ERROR + "\r\n";
		applicationInterfaceLogString += "restartCode              : " + restartCode + "\r\n";
		applicationInterfaceLogString += "pttCode                  : " + QuaveTix_Parser.PTT + "\r\n";
		applicationInterfaceLogString += "pttReleaseCode           : " + QuaveTix_Parser.PTT_RELEASE + "\r\n";
		applicationInterfaceLogString += "messageCode              : " + QuaveTix_Parser.MESSAGE + "\r\n";
		applicationInterfaceLogString += "dispatchMessageCode      : " + QuaveTix_Parser.DISPATCH_MESSAGE + "\r\n";
		applicationInterfaceLogString += "fixtextPrefixCode        : " + QuaveTix_Parser.FIXTEXT + "\r\n";
		applicationInterfaceLogString += "positionCode             : " + QuaveTix_Parser.POSITION + "\r\n";
		applicationInterfaceLogString += "receiptCode              : " + QuaveTix_Parser.RECEIPT + "\r\n";
		applicationInterfaceLogString += "emergencyCallHighCode    : " + QuaveTix_Parser.EMERGENCY_CALL_HIGH + "\r\n";
		applicationInterfaceLogString += "emergencyCallLowCode     : " + QuaveTix_Parser.EMERGENCY_CALL_LOW + "\r\n";
		applicationInterfaceLogString += "clearCode                : " + QuaveTix_Parser.CLEAR + "\r\n";
		applicationInterfaceLogString += "toQuaterCode             : " + QuaveTix_Parser.TO_QUATER + "\r\n";
		applicationInterfaceLogString += "dispatchedCode           : " + QuaveTix_Parser.DISPATCHED + "\r\n";
		applicationInterfaceLogString += "respondingCode           : " + QuaveTix_Parser.RESPONDING + "\r\n";
		applicationInterfaceLogString += "onSceneCode              : " + QuaveTix_Parser.ON_SCENE + "\r\n";
		applicationInterfaceLogString += "callRequestCode          : " + QuaveTix_Parser.CALL_REQUEST + "\r\n";
		applicationInterfaceLogString += "noServiceCode            : " + QuaveTix_Parser.NO_SERVICE + "\r\n";
		applicationInterfaceLogString += "facilityEnrouteCode      : " + QuaveTix_Parser.FACILITY_ENROUTE + "\r\n";
		applicationInterfaceLogString += "facilityArrivedCode      : " + QuaveTix_Parser.FACILITY_ARRIVED + "\r\n";
		applicationInterfaceLogString += "manualAcknowledgeCode    : " + QuaveTix_Parser.MANUAL_ACKNOWLEDGE + "\r\n";
		applicationInterfaceLogString += "logCode                  : " + QuaveTix_Parser.LOG + "\r\n";
		applicationInterfaceLogString += "errorCode                : " + QuaveTix_Parser.ERROR + "\r\n";
		applicationInterfaceLogString += "batchStartCode           : " + QuaveTix_Parser.BATCH_START + "\r\n";
		applicationInterfaceLogString += "batchStopCode            : " + QuaveTix_Parser.BATCH_STOP + "\r\n";
		applicationInterfaceLogString += "subscribeCode            : " + QuaveTix_Parser.SUBSCRIBE + "\r\n";
		applicationInterfaceLogString += "unsubscribeCode          : " + QuaveTix_Parser.UNSUBSCRIBE + "\r\n";
		applicationInterfaceLogString += "loginCode                : " + QuaveTix_Parser.LOGIN + "\r\n";
		applicationInterfaceLogString += "logoutCode               : " + QuaveTix_Parser.LOGOUT + "\r\n";

		// Logged at the start/stop component level, so it appears once per server start.
		QuaveTix_Logging.doLog(applicationInterfaceLogString, NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_START_STOP, QuaveTix_Logging.NO_TYPE);
	}


	//
	// Logging der Geräteschnittstellendaten
	//
	private static void showDeviceInterfaceConfiguration(int interfaceNumber) {

		// Konfiguration der Geräteschnittstelle
		String deviceLogString = "DeviceInterface-configuration\r\n\r\n";
		// Reads fields of deviceInterface[interfaceNumber], so the slot must be non-null;
		// openDeviceInterface calls this right after creating it.
		deviceLogString += "Interface-number:            : " + interfaceNumber + "\r\n";
		deviceLogString += "name                         : " + interfaceName[interfaceNumber] + "\r\n";
		deviceLogString += "state                        : " + deviceInterface[interfaceNumber].state + "\r\n";
		deviceLogString += "networkAddress               : " + deviceInterface[interfaceNumber].networkAddress + "\r\n";
		deviceLogString += "networkTCPPort               : " + deviceInterface[interfaceNumber].networkTCPPort + "\r\n";
		deviceLogString += "portName                     : " + deviceInterface[interfaceNumber].portName + "\r\n";
		deviceLogString += "portBaudrate                 : " + deviceInterface[interfaceNumber].portBaudrate + "\r\n";
		deviceLogString += "portDataBits                 : " + deviceInterface[interfaceNumber].portDataBits + "\r\n";
		deviceLogString += "portParity                   : " + deviceInterface[interfaceNumber].portParity + "\r\n";
		deviceLogString += "portStopBits                 : " + deviceInterface[interfaceNumber].portStopBits + "\r\n";
		deviceLogString += "portHandshake                : " + deviceInterface[interfaceNumber].portHandshake + "\r\n";
		deviceLogString += "portEcho                     : " + portEcho[interfaceNumber] + "\r\n";
		deviceLogString += "deviceType                   : " + deviceType[interfaceNumber] + "\r\n";
		deviceLogString += "deviceMessageDelay           : " + deviceMessageDelay[interfaceNumber] + "\r\n";
		deviceLogString += "lineDelimiter                : " + lineDelimiter[interfaceNumber] + "\r\n";
		deviceLogString += "apiPrefix                    : " + QuaveTix_Parser.apiPrefix[interfaceNumber] + "\r\n";
		deviceLogString += "pttPrefix                    : " + QuaveTix_Parser.pttPrefix[interfaceNumber] + "\r\n";
		deviceLogString += "deviceBosnetType             : " + deviceBosnetTypeConfiguration[interfaceNumber] + "\r\n";
		deviceLogString += "pttUseOPTA                   : " + QuaveTix_Parser.pttUseOPTA[interfaceNumber] + "\r\n";
		deviceLogString += "mcc                          : " + QuaveTix_Parser.mcc[interfaceNumber] + "\r\n";
		deviceLogString += "mnc                          : " + QuaveTix_Parser.mnc[interfaceNumber] + "\r\n";
		deviceLogString += "initRetryTime                : " + initRetryTime[interfaceNumber] + "\r\n";
		deviceLogString += "initVoice                    : " + initVoice[interfaceNumber] + "\r\n";
		deviceLogString += "initStatus                   : " + initStatus[interfaceNumber] + "\r\n";
		deviceLogString += "initData                     : " + initData[interfaceNumber] + "\r\n";
		deviceLogString += "initPosition                 : " + initPosition[interfaceNumber] + "\r\n";
		deviceLogString += "periodicConnectionTest       : " + periodicConnectionTest[interfaceNumber] + "\r\n";
		deviceLogString += "positionTrigger              : " + QuaveTix_Parser.positionTrigger[interfaceNumber] + "\r\n";
		deviceLogString += "positionFormat               : " + QuaveTix_Parser.positionFormat[interfaceNumber] + "\r\n";
		deviceLogString += "statusSend                   : " + QuaveTix_Parser.statusSend[interfaceNumber] + "\r\n";
		deviceLogString += "statusEmergencyHigh          : " + QuaveTix_Parser.statusEmergencyHigh[interfaceNumber] + "\r\n";
		deviceLogString += "statusEmergencyLow           : " + QuaveTix_Parser.statusEmergencyLow[interfaceNumber] + "\r\n";
		deviceLogString += "statusClear                  : " + QuaveTix_Parser.statusClear[interfaceNumber] + "\r\n";
		deviceLogString += "statusToQuater               : " + QuaveTix_Parser.statusToQuater[interfaceNumber] + "\r\n";
		deviceLogString += "statusResponding             : " + QuaveTix_Parser.statusResponding[interfaceNumber] + "\r\n";
		deviceLogString += "statusOnScene                : " + QuaveTix_Parser.statusOnScene[interfaceNumber] + "\r\n";
		deviceLogString += "statusCallRequest            : " + QuaveTix_Parser.statusCallRequest[interfaceNumber] + "\r\n";
		deviceLogString += "statusNoService              : " + QuaveTix_Parser.statusNoService[interfaceNumber] + "\r\n";
		deviceLogString += "statusfacilityEnroute        : " + QuaveTix_Parser.statusfacilityEnroute[interfaceNumber] + "\r\n";
		deviceLogString += "statusfacilityArrived        : " + QuaveTix_Parser.statusfacilityArrived[interfaceNumber] + "\r\n";
		deviceLogString += "statusManualAcknowledge      : " + QuaveTix_Parser.statusManualAcknowledge[interfaceNumber] + "\r\n";
		// Lists fixtext entries 1 to 99 and skips empty slots. Any entry after the first that
		// holds the literal 80F2 is left out.
		for (int statusFixtextNumber = 1; statusFixtextNumber < 100; statusFixtextNumber++) {
			if (QuaveTix_Parser.statusFixtext[interfaceNumber][statusFixtextNumber] != null) {
				if (statusFixtextNumber > 1
						&& QuaveTix_Parser.statusFixtext[interfaceNumber][statusFixtextNumber].equals("80F2")) {
					continue;
				} else {
					String whiteSpace = "";
					// Pads single-digit indices with one space so the colons line up, for example
					// "statusFixtextAnnex 5" next to "statusFixtextAnnex12".
					if (statusFixtextNumber < 10) { whiteSpace = " " + whiteSpace; }
					deviceLogString += "statusFixtextAnnex" + whiteSpace + statusFixtextNumber + "         : " + QuaveTix_Parser.statusFixtext[interfaceNumber][statusFixtextNumber] + "\r\n";
				}
			}
		}
		deviceLogString += "sdsSend                      : " + QuaveTix_Parser.sdsSend[interfaceNumber] + "\r\n";
		deviceLogString += "sdsOffset                    : " + QuaveTix_Parser.sdsOffset[interfaceNumber] + "\r\n";
		deviceLogString += "sdsOffsetString              : " + QuaveTix_Parser.sdsOffsetString[interfaceNumber] + "\r\n";
		deviceLogString += "sdsE2ee                      : " + QuaveTix_Parser.sdsE2ee[interfaceNumber] + "\r\n";
		deviceLogString += "sdsMaxLenght                 : " + QuaveTix_Parser.sdsMaxLenght[interfaceNumber] + "\r\n";
		deviceLogString += "sdsPID                       : " + QuaveTix_Parser.sdsPID[interfaceNumber] + "\r\n";
		deviceLogString += "receiptSend                  : " + QuaveTix_Parser.receiptSend[interfaceNumber] + "\r\n";
		deviceLogString += "receiptPrefix                : " + QuaveTix_Parser.receiptPrefix[interfaceNumber] + "\r\n";
		deviceLogString += "receiptE2ee                  : " + QuaveTix_Parser.receiptE2ee[interfaceNumber] + "\r\n";
		deviceLogString += "receiptMaxLenght             : " + QuaveTix_Parser.receiptMaxLenght[interfaceNumber] + "\r\n";
		deviceLogString += "receiptPID                   : " + QuaveTix_Parser.receiptPID[interfaceNumber] + "\r\n";
		deviceLogString += "deviceEnabled                : " + deviceEnabled[interfaceNumber] + "\r\n";

		QuaveTix_Logging.doLog(deviceLogString, NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_START_STOP, QuaveTix_Logging.NO_TYPE);
	}


	//
	// Serverlauf beenden; Warten bis Network-Service beendet, Geräteschnittstellen schliessen
	//
	private static void stopServer() {

		// Scheduler stoppen
		stopScheduler();

		// Geräteschnittstellen schliessen
		for (int deviceNumber = 0; deviceNumber < deviceNumberOfDevices; deviceNumber++) {

			// Geräteschnittstelle nutzen
			if (deviceEnabled[deviceNumber].equals("true")) {
				// Each enabled interface is closed in turn, and exceptions are dropped so that one
				// port failing to close does not stop the rest of the shutdown.
				try {
					deviceInterface[deviceNumber].closeDeviceInterface();

				} catch (Exception e) {
				}
			}
		}

		// Network-Service deaktivieren
		networkServiceRun = false;

		// Network-Pool schliessen
		pool.shutdown();
		// The pool gets up to 4 s to finish. stopServer is called from inside a Handler, which is
		// itself a pool task, so the wait can run its full length before the socket is closed.
		try {
			// 4 sec für den Network-Pool
			pool.awaitTermination(4, TimeUnit.SECONDS);

			// ServerSocket noch geoeffnet dann schliessen
			if (!serverSocket.isClosed()) {
				// Closing the socket makes the pending accept in NetworkService throw, which
				// clears networkServiceRun and ends that thread.
				serverSocket.close();
				QuaveTix_Logging.doLog("Server-Socket close\r\n", NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);
			}
		} catch (IOException e) {
			QuaveTix_Logging.doLog("", e, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.EXCEPTION);
		} catch (InterruptedException ei) {
			QuaveTix_Logging.doLog("", ei, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.EXCEPTION);
		}

		// Logging is stopped after the final message, and System.exit then ends the JVM, including
		// the Timer thread and any remaining handlers.
		QuaveTix_Logging.doLog("QuaveTix-server shutdown!\r\n", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.NO_TYPE);
		QuaveTix_Logging.stopLog();

		System.exit(0);
	}


	//
	// Gerät offline setzen
	//
	public static void setDeviceOffline(int interfaceNumber, boolean noStartUp) {

		// Gerät offline
		deviceLatestOnline[interfaceNumber] = false;
		// Clearing both the current flag and its snapshot means the next online transition is
		// treated as new, which makes initializeDevice run again.
		deviceOnline[interfaceNumber] = false;

		// letzte Rückmeldung speichern
		setLastDeviceFeedback("", interfaceNumber);

		// Zähler zurück setzen
		devicePeriodicTestCounter[interfaceNumber] = 0;
		// Restarts the periodic test cycle, so the first AT probe comes 5 ticks after the device
		// went offline.
		devicePeriodicTestCounterMax[interfaceNumber] = 5;

		// Initialisierungsversuche bis nächster Reinitialisierungszeitpunkt
		if (initRetryTime[interfaceNumber].equals("0")) {
			// An initRetryTime of "0" gives no retry attempts. Otherwise 2 attempts are granted,
			// and initializeDevice uses one per pass.
			deviceInitRetry[interfaceNumber] = 0;
		} else {
			deviceInitRetry[interfaceNumber] = 2;
		}

		// Zähler zurück setzen
		deviceInitRetryTime[interfaceNumber] = 0;

		// Rückmeldungen der Initialisierung löschen
		devicePortEchoResult[interfaceNumber] = false;
		// Each step result is cleared and stamped with the current epoch second, so a later retry
		// time is counted from this reset.
		devicePortEchoResultTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;
		deviceInitResultVoice[interfaceNumber] = false;
		deviceInitResultVoiceTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;
		deviceInitResultStatus[interfaceNumber] = false;
		deviceInitResultStatusTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;
		deviceInitResultData[interfaceNumber] = false;
		deviceInitResultDataTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;
		deviceInitResultPosition[interfaceNumber] = false;
		deviceInitResultPositionTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;
		deviceManufacturerIdentity[interfaceNumber] = "";
		deviceBosnetType[interfaceNumber] = 0;
		deviceOperationMode[interfaceNumber] = "";
		deviceOPTA[interfaceNumber] = "";
		deviceItsi[interfaceNumber] = "";
		deviceRegisteredGitsi[interfaceNumber] = "";

		// Sendeverzögerung
		deviceLastTransmission[interfaceNumber] = System.currentTimeMillis()
				- Integer.parseInt(deviceMessageDelay[interfaceNumber]);

		// informiere Anwendungsschnittstelle
		if (noStartUp) {
			// The transmission time set just above is backdated by exactly messageDelay, so the
			// next command may go out after 1 ms: with delay 1000 and now 50000, last becomes
			// 49000, and 49000 + 1000 < 50001 holds. The report is skipped when noStartUp is
			// false, as in startServer, where deviceInterface is still null and
			// getConnectionString would fail.
			sendDeviceFeedbackToApplication(interfaceNumber);
		}
	}


	//
	// Gerät trennen
	//
	public static void setDeviceDisconnected(int interfaceNumber, boolean noStartUp) {

		// Verbindung getrennt
		deviceInterfaceLatestAvailable[interfaceNumber] = false;
		// Marks the interface closed in both the current and snapshot arrays, so the Task's reopen
		// loop tries openDeviceInterface again on its next tick.
		deviceInterfaceAvailable[interfaceNumber] = false;
		setDeviceOffline(interfaceNumber, noStartUp);
	}

	////
	// Gerät online setzen
	////
	public static void setDeviceOnline(int interfaceNumber) {

		// Online bereits gesetzt
		if (!deviceOnline[interfaceNumber]) {
			// Logs only the change from offline to online; repeated OK replies keep the flag true
			// without further log entries.
			QuaveTix_Logging.doLog(getConnectionString(interfaceNumber) + ": Device goes online\r\n", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.WARNING);
		}

		deviceOnline[interfaceNumber] = true;
	}


	////
	// Öffne Geräteschnittstelle
	////
	public static synchronized void openDeviceInterface(int interfaceNumber, boolean logFailedReconnection) {

		// letzte Rückmeldung speichern
		setLastDeviceFeedback("", interfaceNumber);

		// Geräteschnittstelle nutzen
		if (deviceEnabled[interfaceNumber].equals("true")) {
			// Initialisierung
			if (deviceInterface[interfaceNumber] == null) {
				// Created lazily on the first open of an enabled device, and the configuration is
				// logged once at that point; later calls reuse the same object.
				deviceInterface[interfaceNumber] = new QuaveTix_Serialport();
				deviceInterface[interfaceNumber].setDeviceInterface(interfaceNumber);

				// Logging Geräteschnittstelle
				showDeviceInterfaceConfiguration(interfaceNumber);
			}

			// Schnittstelle verfügbar
			if (!deviceInterfaceAvailable[interfaceNumber]) {
				// Geräteschnittstelle öffnen
				deviceInterfaceAvailable[interfaceNumber] = deviceInterface[interfaceNumber].openDeviceInterface(logFailedReconnection);
			}
		}
	}


	////
	// Lösche Gerätelog
	////
	private static void clearDeviceLog(int interfaceNumber) {

		// Resets the buffer to "", which also replaces the null entries left by array allocation
		// in startServer.
		deviceLog[interfaceNumber] = "";
	}

	////
	// füge Gerätelog Daten hinzu
	////
	private static void appendDeviceLog(int interfaceNumber, String logString) {

		// Appends to the text of one pass; callers clear the buffer first, so the text does not
		// build up across passes.
		deviceLog[interfaceNumber] += logString;
	}


	////
	// Gebe Gerätelog aus
	////
	private static String getDeviceLog(int interfaceNumber) {

		return deviceLog[interfaceNumber];
	}


	////
	// Befehl senden und Rückmeldung holen
	////
	private static boolean sendCommandGetFeedback(int interfaceNumber, String inputString) {

		// Clears the stored reply after queueing but before sending, so an answer to this command
		// is not erased. It then polls every 10 ms for up to 1000 ms and returns true only on an
		// exact "OK". Each poll consumes the stored reply, so other lines such as data or error
		// replies are dropped. A missing OK costs about one second per call.
		boolean returnValue = false;
		String feedback = null;

		// Daten auf Sende-Stapel eintragen
		deviceInterfaceOutput.offer(Integer.toString(interfaceNumber) + ":" + inputString + lineDelimiterString[interfaceNumber]);

		// letzte Rückmeldung speichern
		setLastDeviceFeedback("", interfaceNumber);

		// Stapel Senden starten
		sendDataToDevice();

		// bestimme Sendezeitpunkt
		long sendTimestamp = System.currentTimeMillis();

		// Warte bis zu 1000 ms auf Rückmeldung
		while ((sendTimestamp + 1000) > System.currentTimeMillis()) {

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}

			// Reading consumes the value. A null check is kept because deviceFeedback slots start
			// as null until setDeviceOffline writes "".
			feedback = getLastDeviceFeedback(interfaceNumber);

			// Ausgabe bei OK aus Funktion
			if ( feedback != null && feedback.equals("OK")) {
				returnValue = true;
				break;
			}
		}

		return returnValue;
	}


	////
	// Befehl senden, ohne auf Rückmeldung zu warten
	////
	private static void sendCommand(int interfaceNumber, String inputString) {

		// Daten auf Sende-Stapel eintragen
		deviceInterfaceOutput.offer(Integer.toString(interfaceNumber) + ":" + inputString + lineDelimiterString[interfaceNumber]);

		// Stapel Senden starten
		sendDataToDevice();

		// 10 ms warten, bevor der nächste Befehl gesendet wird
		try {
			// Pauses 10 ms after each command without waiting for a reply, spacing consecutive
			// queries sent in a row.
			Thread.sleep(10);

		} catch (InterruptedException e) {
		}
	}


	////
	// Erzeuge Verbindungsinfo
	////
	private static String getConnectionString(int interfaceNumber) {

		// Needs deviceInterface[interfaceNumber] to be non-null, which holds for enabled devices
		// once openDeviceInterface has run.
		return interfaceName[interfaceNumber] + " on " + deviceInterface[interfaceNumber].getConnectionName();
	}


	////
	// Initialisiere Gerät, untersuche Gerät
	////
	private static synchronized boolean initializeDevice(int interfaceNumber) {

		// Rückgabe: Gerät wurde (erneut) initialisiert
		boolean deviceStatusChanged = false;

		// Rückmeldungen der Initialisierung löschen
		clearDeviceLog(interfaceNumber);

		// Geräteschnittstelle nutzen
		if (!deviceEnabled[interfaceNumber].equals("true")) {
			// Disabled devices are never initialized, and the change flag stays false so the Task
			// sends no report for them.
			return deviceStatusChanged;
		}

		// Verbindungsstatus aktuell, kein Bedarf an Initialisierung
		if (!deviceInterfaceAvailable[interfaceNumber] || deviceInterfaceLatestAvailable[interfaceNumber]) {

			// Geräte Online, kein Bedarf an Initialisierung
			if (!deviceOnline[interfaceNumber] || deviceLatestOnline[interfaceNumber]) {

				// Geräteschnittstelle nicht verfügbar oder Initialisierung nicht notwendig
				if (!deviceInterfaceAvailable[interfaceNumber] || (deviceInitRetryTime[interfaceNumber] >= (System.currentTimeMillis() / 1000))
						|| deviceInitRetry[interfaceNumber] < 1) {

					// Reaching this return means nothing needs doing. A pass runs only if the
					// interface just became available, the device just came online, or a retry is
					// due with attempts left. For example, an interface reopened in the last tick
					// has available true and latestAvailable false, so the outer test fails and
					// initialization runs even when deviceInitRetry is 0.
					return deviceStatusChanged;
				}
			}
		}

		// verbleibende Initialisierungsversuche reduzieren
		if (deviceInitRetry[interfaceNumber] > 0) { deviceInitRetry[interfaceNumber] -= 1; }

		// Set for every device type that gets this far, including those without commands, so the
		// Task sends one combined report after such a pass.
		deviceStatusChanged = true;

		// Geräteinitialisierung
		switch (deviceType[interfaceNumber].toLowerCase()) {
			// These types send no initialization commands; the pass only counts as a change.
			case "pocsagtransmitter":
			case "pocsagreceiver":
			case "fms":
			case "zvei":
				break;
			case "tetra":
				// AT ausgeben
				sendCommand(interfaceNumber, "AT");

				// Echo explizit setzen, wenn portEcho nicht auto
				if ( !portEcho[interfaceNumber].equals("auto") && !devicePortEchoResult[interfaceNumber] ) {

					// The echo command is sent only when portEcho is not auto and the command has
					// not yet been acknowledged. ATE1 is chosen for true and ATE0 otherwise.
					String AteCommand = "ATE0";

					if (portEcho[interfaceNumber].equals("true")) {
						AteCommand = "ATE1";
					}

					devicePortEchoResult[interfaceNumber] = sendCommandGetFeedback(interfaceNumber, AteCommand);
					devicePortEchoResultTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;

					if (devicePortEchoResult[interfaceNumber]) {
						appendDeviceLog(interfaceNumber, "ECHO ON, ");
					} else {
						appendDeviceLog(interfaceNumber, "ECHO OFF, ");
					}
				}

				// Initialisierung Sprache
				if (initVoice[interfaceNumber].equals("true") && !deviceInitResultVoice[interfaceNumber]) {

					// Each initialization step runs only while its flag is false, so a retry
					// resends just the commands that have not returned OK. Each attempt stamps a
					// timestamp that sendDeviceFeedbackToApplication turns into the next retry
					// time.
					deviceInitResultVoice[interfaceNumber] = sendCommandGetFeedback(interfaceNumber, "AT+CTSP=2,0,0");
					deviceInitResultVoiceTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;

					if (deviceInitResultVoice[interfaceNumber]) {
						appendDeviceLog(interfaceNumber, "VOICE OK, ");
					} else {
						appendDeviceLog(interfaceNumber, "VOICE fail, ");
					}
				}

				// Initialisierung Statusbetrieb
				if (initStatus[interfaceNumber].equals("true") && !deviceInitResultStatus[interfaceNumber]) {

					deviceInitResultStatus[interfaceNumber] = sendCommandGetFeedback(interfaceNumber, "AT+CTSP=2,2,20");
					deviceInitResultStatusTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;

					if (deviceInitResultStatus[interfaceNumber]) {
						appendDeviceLog(interfaceNumber, "STATUS OK, ");
					} else {
						appendDeviceLog(interfaceNumber, "STATUS fail, ");
					}
				}

				// Initialisierung Daten
				if (initData[interfaceNumber].equals("true") && !deviceInitResultData[interfaceNumber]) {

					deviceInitResultData[interfaceNumber] = sendCommandGetFeedback(interfaceNumber, "AT+CTSP=1,3,130");
					deviceInitResultDataTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;

					if (deviceInitResultData[interfaceNumber]) {
						appendDeviceLog(interfaceNumber, "DATA OK, ");
					} else {
						appendDeviceLog(interfaceNumber, "DATA fail, ");
					}
				}

				// Initialisierung Positionsbetrieb
				if (initPosition[interfaceNumber].equals("true") && !deviceInitResultPosition[interfaceNumber]) {

					deviceInitResultPosition[interfaceNumber] = sendCommandGetFeedback(interfaceNumber, "AT+CTSP=1,3,10");
					deviceInitResultPositionTimestamp[interfaceNumber] = System.currentTimeMillis() / 1000;

					if (deviceInitResultPosition[interfaceNumber]) {
						appendDeviceLog(interfaceNumber, "POSITION OK, ");
					} else {
						appendDeviceLog(interfaceNumber, "POSITION fail, ");
					}
				}

				// BOSNET-Typ ermitteln
				if (!deviceBosnetTypeConfiguration[interfaceNumber].equals("0")) {
					// Probing runs while the configured type is not "0" and no type is known yet.
					// The replies are not read here; this method only sends the queries, each
					// followed by a plain AT.
					if (deviceBosnetType[interfaceNumber] == 0) {
						sendCommand(interfaceNumber, "AT+SIM=0");
						sendCommand(interfaceNumber, "AT");
					}

					// Abfrage OPTA
					if (deviceBosnetType[interfaceNumber] == 0) {
						sendCommand(interfaceNumber, "AT+CSPBOPTA?");
						sendCommand(interfaceNumber, "AT");
					}
				}

				// A fixed configured type of 0, 1 or 2 replaces whatever was probed above; with
				// auto, the field keeps its current value.
				if (!deviceBosnetTypeConfiguration[interfaceNumber].equals("auto")) {
					deviceBosnetType[interfaceNumber] = Integer.parseInt(deviceBosnetTypeConfiguration[interfaceNumber]);
				}

				// Abfrage Betriebsart
				if (deviceOperationMode[interfaceNumber].equals("")) {
					// Abfrage Betriebsart Sprache
					if (deviceBosnetType[interfaceNumber] != 2 ) {
						// Operation mode is queried per type: type 2 skips this query and type 1
						// skips the one below, so type 0 sends both.
						sendCommand(interfaceNumber, "AT+CTOM?");
					}

					// Abfrage Betriebsart SDS
					if (deviceBosnetType[interfaceNumber] != 1) {
						sendCommand(interfaceNumber, "AT+CSPTSS?");
					}
				}

				// Abfrage Hersteller
				if (deviceManufacturerIdentity[interfaceNumber].equals("")) {

					// The manufacturer is asked in two command forms, each followed by a plain AT,
					// while the stored identity is still empty.
					sendCommand(interfaceNumber, "AT+GMI?");
					sendCommand(interfaceNumber, "AT");

					sendCommand(interfaceNumber, "AT+GMI");
					sendCommand(interfaceNumber, "AT");
				}

				// Abfrage ITSI mit 2 Methoden
				if (deviceItsi[interfaceNumber].equals("")) {

					// The ITSI is likewise asked in two forms while deviceItsi is still empty.
					sendCommand(interfaceNumber, "AT+CNUMF?");
					sendCommand(interfaceNumber, "AT");

					sendCommand(interfaceNumber, "AT@N");
					sendCommand(interfaceNumber, "AT");
				}

				// When PTT OPTA use is configured as auto, it is derived here: type 0 gives
				// "false" and any other type gives "true".
				if (QuaveTix_Parser.pttUseOPTAConfiguration[interfaceNumber].equals("auto")) {
					// BOSNET-Typ 0: PTT ohne OPTA
					if (deviceBosnetType[interfaceNumber] == 0) {
						QuaveTix_Parser.pttUseOPTA[interfaceNumber] = "false";
					}
					// sonst: PTT mit OPTA
					else {
						QuaveTix_Parser.pttUseOPTA[interfaceNumber] = "true";
					}
				}

				// Statusausgabe
				String infoLogText = "Initialize result of " + getConnectionString(interfaceNumber) + ":\r\n"
										+ getDeviceLog(interfaceNumber) + "\r\n"
										+ "Manufacturer " + deviceManufacturerIdentity[interfaceNumber] + ", "
										+ "BOSNET-Type " + deviceBosnetType[interfaceNumber] + ",\r\n"
										+ "OPTA |" + deviceOPTA[interfaceNumber] + "|, "
										+ "Use OPTA for PTT " + QuaveTix_Parser.pttUseOPTA[interfaceNumber] +",\r\n"
										+ "SDS-Offsetstring |" +  QuaveTix_Parser.getSdsOffsetString(interfaceNumber) + "|" + ", "
										+ "Operation-Mode " + deviceOperationMode[interfaceNumber] + ",\r\n"
										+ "ITSI " + deviceItsi[interfaceNumber] + "\r\n";
				// The summary joins this pass's step results with the identity fields; any value
				// still empty appears blank.
				QuaveTix_Logging.doLog(infoLogText, NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.NO_TYPE);
				break;
			default:
				break;
		}

		return deviceStatusChanged;
	}


	////
	// Server-Start vorbereiten
	////
	private static boolean startServer(boolean validConfiguration) {

		String errorText = "";
		int port = 0;
		Thread networkConnection;

		// The pool must exist before the NetworkService thread is started, because that thread
		// hands clients to it.
		pool = Executors.newCachedThreadPool();

		// Logging starts before any doLog call in this method.
		QuaveTix_Logging.startLog();

		if (validConfiguration) {

			// Port starten
			try {
				// serverPort is digits only, so parsing succeeds. A bind failure such as a port
				// already in use marks the configuration invalid, which skips all device setup
				// below.
				port = Integer.parseInt(serverPort);

				serverSocket = new ServerSocket(port);

				networkConnection = new Thread( new NetworkService(pool, serverSocket));
				networkConnection.start();

			} catch (IOException e) {
				e.printStackTrace();
				errorText += e.toString();
				validConfiguration = false;
			}

		} else {
			errorText += "No configuration-file found or configuration-file invalid.\r\n";
		}

		// Geräte-Nummer
		if (validConfiguration) {
			// A count of 0 leaves the per-device arrays null, so the whole device and Timer setup
			// is skipped and the start is reported as failed.
			if (deviceNumberOfDevices != 0) {

				// Verbindungsaufbau an Anwendung melden
				sendNetworkData("code=" + connectionTestCode + "&source=%20&destination=%20&text=Connecting%20devices", false);

				// alle Geräte offline setzen
				deviceInterfaceLatestAvailable = new boolean[deviceNumberOfDevices];
				// The runtime state arrays are allocated here rather than in getConfiguration, so
				// they exist only in the process that actually runs the server.
				deviceInterfaceAvailable = new boolean[deviceNumberOfDevices];
				deviceLatestOnline = new boolean[deviceNumberOfDevices];
				deviceOnline = new boolean[deviceNumberOfDevices];
				deviceFeedback = new String[deviceNumberOfDevices];
				devicePeriodicTestCounter = new int[deviceNumberOfDevices];
				devicePeriodicTestCounterMax = new int[deviceNumberOfDevices];
				deviceInitRetry = new int[deviceNumberOfDevices];
				deviceInitRetryTime = new long[deviceNumberOfDevices];
				devicePortEchoResult = new boolean[deviceNumberOfDevices];
				devicePortEchoResultTimestamp = new long[deviceNumberOfDevices];
				deviceInitResultVoice = new boolean[deviceNumberOfDevices];
				deviceInitResultVoiceTimestamp = new long[deviceNumberOfDevices];
				deviceInitResultStatus = new boolean[deviceNumberOfDevices];
				deviceInitResultStatusTimestamp = new long[deviceNumberOfDevices];
				deviceInitResultData = new boolean[deviceNumberOfDevices];
				deviceInitResultDataTimestamp = new long[deviceNumberOfDevices];
				deviceInitResultPosition = new boolean[deviceNumberOfDevices];
				deviceInitResultPositionTimestamp = new long[deviceNumberOfDevices];
				deviceManufacturerIdentity = new String[deviceNumberOfDevices];
				deviceBosnetType = new int[deviceNumberOfDevices];
				deviceOperationMode = new String[deviceNumberOfDevices];
				deviceOPTA = new String[deviceNumberOfDevices];
				deviceItsi = new String[deviceNumberOfDevices];
				deviceRegisteredGitsi = new String[deviceNumberOfDevices];
				deviceLastTransmission = new long[deviceNumberOfDevices];
				deviceLog = new String[deviceNumberOfDevices];

				// Device setzen
				for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {
					// Runs with noStartUp false, so no report is sent while deviceInterface is
					// still null. It leaves every device offline with empty identity fields, retry
					// counters set and send throttling primed.
					setDeviceDisconnected(interfaceNumber, false);
				}

				// Parser starten
				QuaveTix_Parser.startParser();

				// Logging Anwendungsschnittstelle
				showApplicationInterfaceConfiguration();

				// Fehlermeldung
				String openDeviceInterfaceFailedText = "";

				// Geräteschnittstellen anlegen
				deviceInterface = new QuaveTix_Serialport[deviceNumberOfDevices];

				// Geräteschnittstelle öffnen
				for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {

					// The parser has been started and the configuration logged by now, and
					// openDeviceInterface fills each deviceInterface slot as it goes. The flag
					// true means failures at startup are logged.
					openDeviceInterface(interfaceNumber, true);

					// Geräteschnittstelle nutzen
					if (deviceEnabled[interfaceNumber].equals("true")) {

						// Schnittstelle verfügbar
						if (!deviceInterfaceAvailable[interfaceNumber]) {
							// Collects one sentence per enabled interface that failed to open, for
							// example "Opening X failed. Opening Y failed.", trimmed and
							// URL-encoded before sending.
							openDeviceInterfaceFailedText += "Opening " + deviceInterface[interfaceNumber].getConnectionName() + " failed. ";
						}
					}
				}

				// Fehler beim Öffnen von Geräteschnittstellen
				if (!openDeviceInterfaceFailedText.equals("")) {
					// Fehlermeldung an Anwendung senden
					try {
						// Sent as a connection-test report with the error word as source; encoding
						// or send failures are dropped, so startup continues.
						sendNetworkData("code=" + connectionTestCode
								+ "&source=" + connectionTestError
								+ "&destination="
								+ "&text=" + URLEncoder.encode(openDeviceInterfaceFailedText.trim(), "UTF-8"), false);
					} catch (Exception e) {
					}
				}

				// Timerfunktion mit 2 sec starten
				startScheduler();

			} else {
				//Keine Devices hinterlegt
				errorText += "No devices configured or invalid device configuration.\r\n";

				// Returning false here leaves manageServer's status at not running, so
				// printMessage ends the process.
				validConfiguration = false;
			}
		}

		// Fehlermeldung ausgeben
		if (!errorText.equals("")) {
			QuaveTix_Logging.doLog(errorText + "\r\n", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.NO_TYPE);
		}

		// True only when the socket was bound and at least one device is configured.
		return validConfiguration;
	}

	////
	// HTML absetzen
	////
	public static String sendNetworkData(String query, boolean noLogging) {

		// Sends the query as an HTTP GET to the configured application URL, with the API password
		// prepended; the query must already be URL-encoded. The logged copy masks the password.
		String response = "";

		// An empty query sends nothing, returns "" and leaves apiOnline unchanged.
		if (!query.equals("")) {
			try {
				String urlString = "http://" + apiUrl + ":" + apiPort + apiPath
						+ "?password=" + apiPassword + "&" + query;

				QuaveTix_Logging.doLog("Send to Application: " + "http://" + apiUrl + ":" + apiPort + apiPath
						+ "?password=********&" + query, NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);

				// GET-Anfrage senden
				URL u = new URL(urlString);

				try (Scanner request = new Scanner(u.openStream())) {
					// The delimiter "\Z" makes the Scanner return the whole body as one token; an
					// empty body yields "".
					response = request.useDelimiter("\\Z").hasNext() ? request.next() : "";
				}

				if (response.equals("")) {
					// Any non-empty body counts as online, and an empty one as offline.
					apiOnline = false;
				} else {
					apiOnline = true;
				}

				if (!noLogging) {
					QuaveTix_Logging.doLog("Application response: " + response, NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);
				}

			} catch (MalformedURLException e) {
				// A malformed URL leaves apiOnline unchanged; an IOException below sets it to
				// false.
				if (!noLogging) {
					QuaveTix_Logging.doLog("MalformedURLException: ", e, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.EXCEPTION);
				}
			} catch (IOException e) {
				apiOnline = false;

				if (!noLogging) {
					QuaveTix_Logging.doLog("Application-interface not reachable!", NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.WARNING);
				}
			}
		}

		return response;
	}

	////
	// parse query
	////
	private static Map<String, String> getQueryMap(String query) {

		// Expects a request line such as "GET /?password=abc&code=INIT HTTP/1.1" and takes the
		// text after the first '?' up to the first space. If the remaining text holds no space,
		// substring(0, -1) throws; that is logged and the map stays empty.
		Map<String, String> map = new HashMap<>();

		try {
			query = query.substring(query.indexOf("?") + 1);
			query = query.substring(0, query.indexOf(" "));

			String[] params = query.split("&");

			for (String param : params) {
				// A parameter without '=' maps to "". A value containing a further '=' keeps only
				// the part before it, so "text=a=b" gives "a". A repeated key keeps its last
				// value, and values stay URL-encoded until the Handler decodes them.
				String name = param.split("=")[0];

				String value = "";
				try {
					value = param.split("=")[1];
				} catch (Exception e) {}

				map.put(name, value);
			}

		} catch (Exception e) {
			QuaveTix_Logging.doLog("", e, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.EXCEPTION);
		}

		return map;
	}


	////
	// Bearbeitet die Anfrage eines Clients
	////
	private static class Handler implements Runnable {

		private final Socket client;

		Handler(ServerSocket serverSocket, Socket client) {
			this.client = client;
		}

		/**
		 * Each flag starts pessimistic and is cleared by the check it covers, while processed
		 * makes sure only the first matching answer is written. Every reply is a bare status line
		 * with no headers or body.
		 */
		public void run() {
			boolean stop = false;
			Scanner networkInput = null;
			PrintWriter networkOutput = null;

			boolean forbidden = true;
			boolean unauthorized = true;
			boolean badRequest = true;
			boolean processed = false;

			String action = "";

			Map<String, String> parameterMap = new HashMap<>();
			String parameterPassword = "";
			String parameterCode = "";
			String parameterSource = "";
			String parameterDestination = "";
			String parameterText = "";

			try {
				// Lesen und schreiben
				networkInput = new Scanner(client.getInputStream());
				networkOutput = new PrintWriter(client.getOutputStream(),true);

				// erste Zeile einlesen
				String nextString = "";
				// A connection that sends no line is marked processed, so no answer is written and
				// the socket is just closed.
				try {
					nextString = networkInput.nextLine();
				} catch (Exception e) {
					processed = true;
				}

				// Announce, return HELO, when program running
				if (nextString.equals("HELO")) {
					// HELO is answered only for loopback clients. From any other address the line
					// goes through normal handling and is refused with 403, 401 or 400.
					if (client.getInetAddress().toString().equals("/127.0.0.1")
							|| client.getInetAddress().toString().equals("/0:0:0:0:0:0:0:1")
							|| client.getInetAddress().toString().equals("/::1")) {

						networkOutput.println("HELO");
						unauthorized = false;
						processed = true;
					}
				}

				// Server stop
				if (nextString.equals(MAGIC_STRING)) {
					// The stop line is honored only from loopback addresses; stopServer runs after
					// this client's socket has been closed.
					if (client.getInetAddress().toString().equals("/127.0.0.1")
							|| client.getInetAddress().toString().equals("/0:0:0:0:0:0:0:1")
							|| client.getInetAddress().toString().equals("/::1")) {

						networkOutput.println("BYE");
						unauthorized = false;
						processed = true;
						stop = true;
					}
				}

				// Anfrage protokollieren
				if (!processed) {
					// The address is logged without the leading slash that InetAddress.toString
					// puts before a bare address.
					QuaveTix_Logging.doLog("Message from client IP-Adress: "
							+ client.getInetAddress().toString().substring(1) + "\r\n"
							+ nextString + "\r\n",
							NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);
				}

				if (!processed) {
					// zugelassener Host: lokaler Zugriff oder konfigurierter Host
					if (((serverAllowedHost.equals("localhost")
							|| serverAllowedHost.equals("127.0.0.1")
							|| serverAllowedHost.equals("::1")
							|| serverAllowedHost.equals("0:0:0:0:0:0:0:1"))
						&& (client.getInetAddress().toString().equals("/127.0.0.1")
							|| client.getInetAddress().toString().equals("/::1")
							|| client.getInetAddress().toString().equals("/0:0:0:0:0:0:0:1")))
						|| client.getInetAddress().toString().equals("/" + serverAllowedHost)) {
						// Zugriff zugelassen
						forbidden = false;

						// GET Methode Daten
						parameterMap = getQueryMap(nextString);

						// Only the five known keys are decoded as UTF-8; any other parameter is
						// ignored.
						for (Map.Entry<String, String> entry: parameterMap.entrySet())
						{
							try {
								if (entry.getKey().equals("password")) { parameterPassword = URLDecoder.decode(entry.getValue(), "UTF-8"); }
							} catch(UnsupportedEncodingException e) {}
							try {
								if (entry.getKey().equals("code")) { parameterCode = URLDecoder.decode(entry.getValue(), "UTF-8"); }
							} catch(UnsupportedEncodingException e) {}
							try {
								if (entry.getKey().equals("source")) { parameterSource = URLDecoder.decode(entry.getValue(), "UTF-8"); }
							} catch(UnsupportedEncodingException e) {}
							try {
								if (entry.getKey().equals("destination")) { parameterDestination = URLDecoder.decode(entry.getValue(), "UTF-8"); }
							} catch(UnsupportedEncodingException e) {}
							try {
								if (entry.getKey().equals("text")) { parameterText = URLDecoder.decode(entry.getValue(), "UTF-8"); }
							} catch(UnsupportedEncodingException e) {}
						}



						// Passwort prüfen
						if ((!parameterPassword.equals("") && parameterPassword.equals(networkServerPassword))
								|| networkServerPassword == "") {

							// autorisiert
							unauthorized = false;

							// Serverneustart
							if (parameterCode.equals(restartCode) && !processed) {
								// Reached only when the decoded password equals
								// networkServerPassword, so an empty password parameter is
								// refused. The restart code is checked first and wins even when a
								// destination is given.
								networkOutput.println("HTTP/1.1 200 OK");
								badRequest = false;
								processed = true;
								action = "restart";
							}

							// Parse
							if (!parameterCode.equals("") && !parameterDestination.equals("") && !processed) {
								// Any code with a destination goes to the parser, so a
								// connection-test code sent with a destination is parsed rather
								// than answered as a test.
								networkOutput.println("HTTP/1.1 200 OK");
								badRequest = false;
								processed = true;
								action = "parser";
							}

							// Verbindungstest
							if (parameterCode.equals(connectionTestCode) && !processed) {
								// A connection test with no destination is only answered with 200
								// and triggers no action.
								networkOutput.println("HTTP/1.1 200 OK");
								badRequest = false;
								processed = true;
							}
						}
					}
				}

				// verbotene Fremdanfrage
				if (forbidden && !processed) {
					// The refusals are checked in order 403, then 401, then 400. A foreign host
					// gets 403, an allowed host with a wrong password 401, and a correct password
					// with no usable code 400.
					QuaveTix_Logging.doLog("HTTP/1.1 403 Forbidden\r\n", NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);
					networkOutput.println("HTTP/1.1 403 Forbidden");
					processed = true;
				}
				// ungültiges Passwort
				if (unauthorized && !processed) {
					QuaveTix_Logging.doLog("HTTP/1.1 401 Unauthorized\r\n", NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);
					networkOutput.println("HTTP/1.1 401 Unauthorized");
					QuaveTix_Logging.doLog("\r\nInvalid password\r\n",
							NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);

					processed = true;
				}

				// undefinierte Anfrage
				if (badRequest && !processed) {
					QuaveTix_Logging.doLog("HTTP/1.1 400 Bad Request\r\n", NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);
					networkOutput.println("HTTP/1.1 400 Bad Request");

					processed = true;
				}

				// Network-Streams schliessen
				networkInput.close();

				// Closing the Scanner closes the socket's input stream and with it the socket, so
				// the client already has its answer when the slower parser work below starts.
				switch (action) {
					case "restart":
						// The restart action only marks the application interface online here.
						apiOnline = true;
						break;
					case "parser":
						// Geräteschnittstelle parsen
						QuaveTix_Parser.applicationParser(parameterCode, parameterSource, parameterDestination, parameterText);

						// A request that was parsed also counts as proof that the application is
						// online.
						apiOnline = true;
						break;
					default:
						break;
				}

			} catch (IOException e) {
				QuaveTix_Logging.doLog("IOException, Handler-run;\r\n", e, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.EXCEPTION);
			} finally {
				// Usually the socket is already closed by networkInput.close, so this path mainly
				// runs when an IOException cut the request short.
				if (!client.isClosed()) {
					// Client-Socket schliessen
					QuaveTix_Logging.doLog("\r\n****** Handler: Client close\r\n", NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);

					try {
						// Client-Socket schliessen
						client.close();

					} catch (IOException e) {
						QuaveTix_Logging.doLog("", e, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.EXCEPTION);
					}
				}
			}

			// Runs outside the try block, after the client socket is closed, so the client gets
			// BYE before the process exits.
			if (stop) {
				stopServer();
			}
		}
	}



	////
	// NetworkService
	//    Verantwortlich erzeugt einen neuen Thread für jeden Client
	////
	private static class NetworkService implements Runnable {

		private final ServerSocket serverSocket;
		private final ExecutorService pool;

		public NetworkService(ExecutorService pool, ServerSocket serverSocket) {

			this.serverSocket = serverSocket;
			this.pool = pool;
		}

		public void run() {

			// accept blocks until a client connects. Any exception, including the one caused when
			// stopServer closes the socket, clears the flag and ends the loop.
			while (QuaveTix.networkServiceRun) {
				try {
					Socket cs = serverSocket.accept();

					pool.execute(new Handler(serverSocket, cs));
				} catch (Exception e) {

					QuaveTix.networkServiceRun = false;
				}
			}

			QuaveTix_Logging.doLog("\r\n--- NetworkService: pool.shutdown\r\n\r\n", QuaveTix.NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);
			// Repeats stopServer's pool shutdown and socket close, so the same cleanup also
			// happens when accept fails for other reasons.
			pool.shutdown();
			try {
				pool.awaitTermination(4, TimeUnit.SECONDS);

				// ServerSocket noch geoeffnet dann schliessen
				if (!serverSocket.isClosed()) {
					QuaveTix_Logging.doLog("\r\n--- NetworkService: ServerSocket close\r\n\r\n", QuaveTix.NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);
					serverSocket.close();
				}
			} catch (IOException e) {
				QuaveTix_Logging.doLog("", e, QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);

			} catch (InterruptedException e) {
				QuaveTix_Logging.doLog("", e, QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
			}
		}
	}



	////
	// Gebe letzte Gerätrückmeldung aus
	////
	public static String getLastDeviceFeedback(int interfaceNumber) {

		// Read-and-clear, so a polling loop never sees the same reply twice.
		String feedback = deviceFeedback[interfaceNumber];
		deviceFeedback[interfaceNumber] = "";

		return feedback;
	}


	////
	// Setze letzte Gerätrückmeldung
	////
	public static void setLastDeviceFeedback(String feedback, int interfaceNumber) {

		// Replies are stored trimmed, and only an exact "OK" from a tetra or pocsagreceiver device
		// marks it online. The "" written by reset paths never does.
		deviceFeedback[interfaceNumber] = feedback.trim();

		switch (deviceType[interfaceNumber].toLowerCase()) {
			case "pocsagreceiver":
				if (Pattern.matches("OK", feedback.trim())) {
					setDeviceOnline(interfaceNumber);
				}
				break;
			case "pocsagtransmitter":
				break;
			case "tetra":
				if (Pattern.matches("OK", feedback.trim())) {
					setDeviceOnline(interfaceNumber);
				}
				break;
			case "fms":
				break;
			case "zvei":
				break;
			default:
				break;
		}
	}


	////
	// Setze registrierte Gissi
	////
	public static void setRegisteredGitsi(String gitsi, int interfaceNumber) {

		deviceRegisteredGitsi[interfaceNumber] = gitsi;
	}


	////
	// Gebe registrierte Gissi aus
	////
	public static String getRegisteredGitsi(int interfaceNumber) {

		return deviceRegisteredGitsi[interfaceNumber];
	}


	////
	// zurück an Applikation
	////
	private static void sendDeviceFeedbackToApplication(int changedInterface) {

		// Ergebnistyp und Ergebnistext
		String resultMessageType = connectionTestSuccess;
		// Called with -1 by the Task after an initialization pass, or with an index by
		// setDeviceOffline. An index starts the report as a warning that names that device as
		// going offline and leaves it out of the loop.
		String resultText = "";

		// Initialisierungsergebnis je Gerät
		boolean[] peiInitOk = null;
		peiInitOk = new boolean[deviceNumberOfDevices];

		if (changedInterface != -1) {
			// Initialisierung
			clearDeviceLog(changedInterface);

			appendDeviceLog(changedInterface, getConnectionString(changedInterface) + " goes offline ");

			// Fortschalten für den nächsten Eintrag
			resultText += " " + getDeviceLog(changedInterface);

			resultMessageType = connectionTestWarning;
		}

		// Each enabled device other than the changed one adds its part, followed by "; ". Disabled
		// devices add nothing at all.
		for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {
			peiInitOk[interfaceNumber] = true;

			// deaktivierte Geräte und das geänderte Gerät überspringen
			if (deviceEnabled[interfaceNumber].equals("true") && (interfaceNumber != changedInterface)) {
				// Kanalart unterscheiden
				switch (deviceType[interfaceNumber].toLowerCase()) {
					case "pocsagreceiver":
						// dauerhaft offen
						resultText += " " + getConnectionString(interfaceNumber) + ": Connection permissive";
						break;
					case "pocsagtransmitter":
						break;
					case "tetra":
						// fehlgeschlagene Initialisierungen
						if (portEcho[interfaceNumber].equals("true") && !devicePortEchoResult[interfaceNumber]) {
							// Each step that is required but unacknowledged turns the report into
							// a warning. If the device is online, it also sets the retry time to
							// that step's timestamp plus initRetryTime, and later steps overwrite
							// earlier ones. With voice failed at second 1000, position failed at
							// 1003 and retry 30, the retry time becomes 1033.
							resultMessageType = connectionTestWarning;

							// bestimme Zeit für erneuten Versuch
							if (deviceOnline[interfaceNumber]) {
								deviceInitRetryTime[interfaceNumber] = devicePortEchoResultTimestamp[interfaceNumber] + Integer.parseInt(initRetryTime[interfaceNumber]);
								peiInitOk[interfaceNumber] = false;
							}
						}
						if (initVoice[interfaceNumber].equals("true") && !deviceInitResultVoice[interfaceNumber]) {
							resultMessageType = connectionTestWarning;

							// bestimme Zeit für erneuten Versuch
							if (deviceOnline[interfaceNumber]) {
								deviceInitRetryTime[interfaceNumber] = deviceInitResultVoiceTimestamp[interfaceNumber] + Integer.parseInt(initRetryTime[interfaceNumber]);
								peiInitOk[interfaceNumber] = false;
							}
						}
						if (initStatus[interfaceNumber].equals("true") && !deviceInitResultStatus[interfaceNumber]) {
							resultMessageType = connectionTestWarning;

							// bestimme Zeit für erneuten Versuch
							if (deviceOnline[interfaceNumber]) {
								deviceInitRetryTime[interfaceNumber] = deviceInitResultStatusTimestamp[interfaceNumber] + Integer.parseInt(initRetryTime[interfaceNumber]);
								peiInitOk[interfaceNumber] = false;
							}
						}
						if (initData[interfaceNumber].equals("true") && !deviceInitResultData[interfaceNumber]) {
							resultMessageType = connectionTestWarning;

							// bestimme Zeit für erneuten Versuch
							if (deviceOnline[interfaceNumber]) {
								deviceInitRetryTime[interfaceNumber] = deviceInitResultDataTimestamp[interfaceNumber] + Integer.parseInt(initRetryTime[interfaceNumber]);
								peiInitOk[interfaceNumber] = false;
							}
						}
						if (initPosition[interfaceNumber].equals("true") && !deviceInitResultPosition[interfaceNumber]) {
							resultMessageType = connectionTestWarning;

							// bestimme Zeit für erneuten Versuch
							if (deviceOnline[interfaceNumber]) {
								deviceInitRetryTime[interfaceNumber] = deviceInitResultPositionTimestamp[interfaceNumber] + Integer.parseInt(initRetryTime[interfaceNumber]);
								peiInitOk[interfaceNumber] = false;
							}
						}
						// Initialisierung vollständig
						if (peiInitOk[interfaceNumber]) {
							// keine weiteren Initialisierungsversuche
							deviceInitRetry[interfaceNumber] = 0;
						}

						// Gerät offline
						if (!deviceOnline[interfaceNumber]) {
							// An offline device keeps peiInitOk true, so its attempts were set to
							// 0 just above. It is initialized again only when it comes online,
							// which initializeDevice detects through deviceLatestOnline.
							resultMessageType = connectionTestError;
						}

						// Verbindung gescheitert
						if (!resultMessageType.equals(connectionTestSuccess) && !deviceOnline[interfaceNumber]) {

							// An offline device is reported as Connection failed; an online one
							// gets its step log, ITSI, OPTA and operation mode.
							resultText += " " + getConnectionString(interfaceNumber) + ": Connection failed";
						} else {
							resultText += " " + getConnectionString(interfaceNumber) + ": " + getDeviceLog(interfaceNumber) + " "
										+ "ITSI " + deviceItsi[interfaceNumber] + ", "
										+ "OPTA |" + deviceOPTA[interfaceNumber] + "|, "
										+ "Operation-Mode " + deviceOperationMode[interfaceNumber];
						}
						break;
					case "fms":
						break;
					case "zvei":
						break;
					default:
						break;
				}

				resultText += "; ";
			}
		}

		// Ergebnis an Anwendung senden
		try {
			// Both values are URL-encoded before sending. Failures are dropped, so a missing
			// application does not stop the Task.
			sendNetworkData("code=" + connectionTestCode
					+ "&source=" + URLEncoder.encode(resultMessageType.trim(), "UTF-8")
					+ "&destination="
					+ "&text=" + URLEncoder.encode(resultText.trim(), "UTF-8"), false);
		} catch(Exception e) {
		}
	}


	////
	// Sende Daten an Geräte
	////
	public static synchronized void sendDataToDevice() {

		// Runs until the queue is empty. An entry that is not yet due is put back at the tail and
		// polled again, so the call spins until each device's messageDelay has passed.
		while (!deviceInterfaceOutput.isEmpty()) {
			String nextDeviceInterfaceOutput;
			String[] splitedDeviceInterfaceOutput;
			int interfaceNumber;
			String deviceCommand;

			try {
				// Finde Gerätenummer und Befehl
				nextDeviceInterfaceOutput = deviceInterfaceOutput.poll();
				splitedDeviceInterfaceOutput = nextDeviceInterfaceOutput.split(":");
				interfaceNumber = Integer.parseInt(splitedDeviceInterfaceOutput[0]);
				// The entry is split at ':', so only the text between the first and second colon
				// is sent. A device gets the command when last send plus messageDelay is before
				// now: with delay 1000 and last send 5000, it goes out at 5001 ms or later.
				deviceCommand = splitedDeviceInterfaceOutput[1];

				// Geräteschnittstelle verfügbar
				if (deviceInterfaceAvailable[interfaceNumber]) {

					// einzelnes Gerät senden
					if (deviceLastTransmission[interfaceNumber] + Integer.parseInt(deviceMessageDelay[interfaceNumber]) < System.currentTimeMillis()) {

						// Daten senden
						deviceInterface[interfaceNumber].deviceInterfaceSend(deviceCommand);

						// erfolgreiche Übertragung speichern
						deviceLastTransmission[interfaceNumber] = System.currentTimeMillis();

					} else {
						// Stapel erneut senden
						deviceInterfaceOutput.offer(nextDeviceInterfaceOutput);
					}

				} else {
					// Entries for a closed interface are only logged and then dropped, not kept
					// for later.
					QuaveTix_Logging.doLog("Simulation Device(" + interfaceNumber + "): " + deviceCommand + "\r\n\r\n", NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.NO_TYPE);
				}

			} catch (Exception e) {
				// A malformed entry, such as a non-numeric index, is logged and dropped while the
				// loop goes on.
				QuaveTix_Logging.doLog("", e, QuaveTix_Logging.COMPONENTS_WORKING, QuaveTix_Logging.EXCEPTION);
			}
		}
	}

	/*****/
	// Timer mit Scheduler Implementierung
	/*****/
	// Timer
	static Timer scheduler = new Timer();

	// Timertask
	static class Task extends TimerTask
	{
		// Run-Methode
		public void run() {

			// Ausgabe Konfigurationsdaten nach jedem Run
			boolean showSystemVariables = false;

			// The flag is a local constant set to false, so the standard output dump below never
			// runs; the same data is logged just after.
			if (showSystemVariables) {
				for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {
					System.out.println("Device enabled("  + interfaceNumber + ")                   : " + deviceEnabled[interfaceNumber]);
					System.out.println("Device interface latest available("  + interfaceNumber + "): " + deviceInterfaceLatestAvailable[interfaceNumber]);
					System.out.println("Device interface available("  + interfaceNumber + ")       : " + deviceInterfaceAvailable[interfaceNumber]);
					System.out.println("Device latest online("  + interfaceNumber + ")             : " + deviceLatestOnline[interfaceNumber]);
					System.out.println("Device online("  + interfaceNumber + ")                    : " + deviceOnline[interfaceNumber]);
					System.out.println("Device counter("  + interfaceNumber + ")                   : " + devicePeriodicTestCounter[interfaceNumber]);
					System.out.println("");
					System.out.println("Device counter max("  + interfaceNumber + "): " + devicePeriodicTestCounterMax[interfaceNumber]);
					System.out.println("Device result echo("  + interfaceNumber + "): " + devicePortEchoResult[interfaceNumber]);
					System.out.println("Device result echo timestamp("  + interfaceNumber + "): " + devicePortEchoResultTimestamp[interfaceNumber]);
					System.out.println("Device result voice("  + interfaceNumber + "): " + deviceInitResultVoice[interfaceNumber]);
					System.out.println("Device result voice timestamp("  + interfaceNumber + "): " + deviceInitResultVoiceTimestamp[interfaceNumber]);
					System.out.println("Device result status("  + interfaceNumber + "): " + deviceInitResultStatus[interfaceNumber]);
					System.out.println("Device result status timestamp("  + interfaceNumber + "): " + deviceInitResultStatusTimestamp[interfaceNumber]);
					System.out.println("Device result data("  + interfaceNumber + "): " + deviceInitResultData[interfaceNumber]);
					System.out.println("Device result data timestamp("  + interfaceNumber + "): " + deviceInitResultDataTimestamp[interfaceNumber]);
					System.out.println("Device result position("  + interfaceNumber + "): " + deviceInitResultPosition[interfaceNumber]);
					System.out.println("Device result position timestamp("  + interfaceNumber + "): " + deviceInitResultPositionTimestamp[interfaceNumber]);
					System.out.println("Device registered gissi("  + interfaceNumber + "): " + deviceRegisteredGitsi[interfaceNumber]);
					System.out.println("Device itsi("  + interfaceNumber + "): " + deviceItsi[interfaceNumber]);
					System.out.println("Device operation mode("  + interfaceNumber + "): " + deviceOperationMode[interfaceNumber]);
					System.out.println("Device BOSNET Type("  + interfaceNumber + "): " + deviceBosnetType[interfaceNumber]);
					System.out.println("Device OPTA("  + interfaceNumber + "): " + deviceOPTA[interfaceNumber]);
					System.out.println("Device pttUseOPTA("  + interfaceNumber + "): " + QuaveTix_Parser.pttUseOPTA[interfaceNumber]);
					System.out.println("");
				}

				System.out.println("");
			}

			// Ausgabe Konfigurationsdaten nach jedem Run
			String schedulerInfo = "";

			// Builds the same state dump for the log on every tick at scheduler level.
			for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {
				schedulerInfo += "Device(" + interfaceNumber + ") enabled                   : " + deviceEnabled[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") interface latest available: " + deviceInterfaceLatestAvailable[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") interface available       : " + deviceInterfaceAvailable[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") latest online             : " + deviceLatestOnline[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") online                    : " + deviceOnline[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") counter                   : " + devicePeriodicTestCounter[interfaceNumber] + "\r\n\r\n";

				schedulerInfo += "Device(" + interfaceNumber + ") counter max: " + devicePeriodicTestCounterMax[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result echo: " + devicePortEchoResult[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result echo timestamp: " + devicePortEchoResultTimestamp[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result voice: " + deviceInitResultVoice[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result voice timestamp: " + deviceInitResultVoiceTimestamp[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result status: " + deviceInitResultStatus[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result status timestamp: " + deviceInitResultStatusTimestamp[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result data: " + deviceInitResultData[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result data timestamp: " + deviceInitResultDataTimestamp[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result position: " + deviceInitResultPosition[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") result position timestamp: " + deviceInitResultPositionTimestamp[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") registered gissi: " + deviceRegisteredGitsi[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") itsi: " + deviceItsi[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") operation mode: " + deviceOperationMode[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") BOSNET Type: " + deviceBosnetType[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") OPTA: " + deviceOPTA[interfaceNumber] + "\r\n";
				schedulerInfo += "Device(" + interfaceNumber + ") pttUseOPTA: " + QuaveTix_Parser.pttUseOPTA[interfaceNumber] + "\r\n\r\n";
			}

			QuaveTix_Logging.doLog("\r\nScheduler-info\r\n\r\n" + schedulerInfo, QuaveTix.NO_EXCEPTION, QuaveTix_Logging.SCHEDULER_WORKING, QuaveTix_Logging.NO_TYPE);

			/******/
			// Initialisiere Geräte (ggf. erneut)
			boolean sendChangeToApplicationInterface = false;

			// Initializes every device in turn; one combined report follows if any of them ran a
			// pass.
			for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {

				// Initialisiere Gerät, true, wenn Gerät initialisiert wurde
				if (initializeDevice(interfaceNumber)) {
					sendChangeToApplicationInterface = true;
				}
			}

			// informiere Anwendungsschnittstelle
			if (sendChangeToApplicationInterface) {
				sendDeviceFeedbackToApplication(-1);
			}


			/******/
			// Prüfung Geräteverbindung
			for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {
				// The snapshot is taken after the initialization pass, so initializeDevice
				// compared against the previous tick. The offline test below reports only devices
				// that were online at this point.
				deviceLatestOnline[interfaceNumber] = deviceOnline[interfaceNumber];
			}

			// The test runs only for enabled, open devices with periodic tests on, and any other
			// device has its counter reset. A failed AT on a device that was online calls
			// setDeviceOffline, which sends the report; an already offline device is not reported
			// again.
			for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {

				// Verbindungstest nur aktivieren, wenn Kanal aktiviert und konfiguriert
				if (deviceEnabled[interfaceNumber].equals("true") && deviceInterfaceAvailable[interfaceNumber] && periodicConnectionTest[interfaceNumber].equals("true")) {

					// Counter hat Maximum erreicht, dann Verbindungstest
					if (devicePeriodicTestCounter[interfaceNumber] == devicePeriodicTestCounterMax[interfaceNumber]) {

						// Online-Status
						if (!sendCommandGetFeedback(interfaceNumber, "AT") && deviceLatestOnline[interfaceNumber]) {
							// setze Status auf offline
							setDeviceOffline(interfaceNumber, true);
							QuaveTix_Logging.doLog(getConnectionString(interfaceNumber) + ": Device goes offline\r\n", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.WARNING);
						}

						// Zähler zurücksetzen
						devicePeriodicTestCounter[interfaceNumber] = 0;

					} else {
						devicePeriodicTestCounter[interfaceNumber]++;
					}

				} else {
					devicePeriodicTestCounter[interfaceNumber] = 0;
				}
			}


			/******/
			// Prüfung Webinterface-Verbindungen
			if (apiPeriodicConnectionTest.equals("true")) {
				// Counter hat Maximum erreicht, dann Verbindungstest
				if (apiPeriodicTestCounter == apiPeriodicTestCounterMax) {

					// Verbindungstest senden
					sendNetworkData("code=" + connectionTestCode
							+ "&source=%20"
							+ "&destination=%20", true);

					// The test request is sent with logging off; only a change from online to
					// offline is logged here.
					if (!apiOnline && apiLatestOnline) {
						QuaveTix_Logging.doLog("Application-interface goes offline\r\n", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.WARNING);
					}

					// Zähler zurücksetzen
					apiPeriodicTestCounter = 0;

				} else {
					apiPeriodicTestCounter += 1;
				}

			} else {
				apiPeriodicTestCounter = 0;
			}

			// Logging
			if (apiOnline && !apiLatestOnline) {
				// The change to online is logged here, and apiLatestOnline then takes the current
				// value for the next tick.
				QuaveTix_Logging.doLog("Application-interface goes online\r\n", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.NO_TYPE);
			}

			// kopiere final
			apiLatestOnline = apiOnline;


			/******/
			// Prüfung Verbindung der Hardware-Schnittstelle
			for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {
				// The snapshot is taken before reopening, so an interface reopened below shows as
				// newly available on the next tick and starts initialization.
				deviceInterfaceLatestAvailable[interfaceNumber] = deviceInterfaceAvailable[interfaceNumber];
			}

			// Closed enabled interfaces are reopened on every tick, with failure logging turned
			// off.
			for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {

				// Geräteschnittstelle nutzen
				if (deviceEnabled[interfaceNumber].equals("true")) {

					// Schnittstelle verfügbar
					if (!deviceInterfaceAvailable[interfaceNumber]) {
						// Geräteschnittstelle öffnen, Fehlermeldungen unterdrücken
						openDeviceInterface(interfaceNumber, false);
					}
				}
			}
		}
	}

	// Scheduler starten
	public static void startScheduler() {
		try {
			// First run after 1 s, then every 2 s with fixed delay. Exceptions such as scheduling
			// on an already cancelled Timer are dropped.
			scheduler.schedule(new Task(), 1000, 2000); // alle 2 sec
		} catch (Exception e) {
		}
	}

	// Scheduler beenden
	public static void stopScheduler() {
		// A cancelled Timer cannot be scheduled again, so this is meant only for final shutdown.
		scheduler.cancel();
	}
	/*****/



	////
	// Nachrichten an Serverdienst senden
	////
	private static int manageServer(String command) {

		// Reads the configuration in every mode to learn serverPort; in start mode the result also
		// decides whether startServer sets up anything. The result codes are 0 for no action, 1
		// stopped, 2 not running, 3 running, 4 started and 5 unknown error, matching printMessage.
		boolean validConfiguration = getConfiguration();

		// Server übergreifende Variabeln
		Scanner networkInput = null;
		PrintWriter networkOutput = null;
		Socket managingConnection = null;

		int statusFlag = 0;

		try {

			// Client-Socket
			managingConnection = new Socket("localhost", Integer.parseInt(serverPort));

			// A successful connection means an instance is listening (3). UnknownHostException is
			// caught before its parent IOException, so it gives 5, while other connection failures
			// give 2.
			networkInput = new Scanner(managingConnection.getInputStream());
			networkOutput = new PrintWriter(managingConnection.getOutputStream(), true);

			// Server running = true
			statusFlag = 3;

		} catch (UnknownHostException e) {
			// Server not running, unknown error = false
			statusFlag = 5;
		} catch (IOException e) {
			// Server not running = true
			statusFlag = 2;
		}

		// Server-Anfrage
		try {
			switch (command) {
				case "status":
					// Confirms the listener is this server by expecting HELO echoed back; any
					// other line gives 5.
					if (statusFlag == 3) {
						networkOutput.println("HELO");

						if (networkInput.nextLine().equals("HELO")) {
							// Server running = true
							statusFlag = 3;
						} else {
							// unknown error = false
							statusFlag = 5;
						}
					}
					break;
				case "stop":
					// Sends the stop line up to three times and reads one reply line each time.
					// BYE gives 1 and sets i to 3 to end the loop; any other reply gives 5 and a
					// 150 ms pause before the next try.
					if (statusFlag == 3) {
						// bis zu dreimaliges Senden des Stop-Befehls
						for (int i = 0; i < 3; i++) {
							// Magic String senden
							networkOutput.println(MAGIC_STRING);

							if (networkInput.nextLine().equals("BYE")) {
								// Server stop = true
								statusFlag = 1;
								i = 3;
							} else {
								// unknown error = false
								statusFlag = 5;

								try {
									Thread.sleep(150);
								} catch (Exception e) {
									QuaveTix_Logging.doLog("", e , QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
								}
							}
						}
					}
					break;
				case "start":
					// When something already listens, a HELO echo keeps 3, which printMessage
					// reports as already running.
					if (statusFlag == 3) {
						networkOutput.println("HELO");

						// unknown error = false
						statusFlag = 5;
						try {
							if (networkInput.nextLine().equals("HELO")) {
								// Server already running = true
								statusFlag = 3;
							}
						} catch (Exception e) {
							QuaveTix_Logging.doLog("Startup failed. Server allready runns.", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
						}
					}

					// Only when nothing listens and startServer succeeds does the server start in
					// this JVM. The 500 ms pause lets the accept thread come up before this method
					// connects to itself as a check.
					if (statusFlag == 2 && startServer(validConfiguration)) {
						// Server running = true
						statusFlag = 3;

						try {
							Thread.sleep(500);
						} catch (Exception e) {
							QuaveTix_Logging.doLog("", e , QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
						}

						// nochmalig initalisieren
						try {
							// Client-Socket
							managingConnection = new Socket("localhost", Integer.parseInt(serverPort));

							networkInput = new Scanner(managingConnection.getInputStream());
							networkOutput = new PrintWriter(managingConnection.getOutputStream(), true);

							// Server running = true
							statusFlag = 3;
						} catch (Exception e) {
							// Server not running = true
							statusFlag = 2;

							QuaveTix_Logging.doLog("Startup failed. Server not reachable.", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
						}

						// A HELO echo from the new instance gives 4. No reply or a different reply
						// leaves 5.
						if (statusFlag == 3) {
							networkOutput.println("HELO");

							// Server startup failed = true
							statusFlag = 5;
							try {
								if (networkInput.nextLine().equals("HELO")) {
									// Server started = true
									statusFlag = 4;
								}
							} catch (Exception e) {
								QuaveTix_Logging.doLog("Startup failed. Server allready runs.", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
							}
						}

						// Closes the self-check connection; the finally block below may close it
						// again.
						if (managingConnection != null) {
							try {
								managingConnection.close();
								networkInput.close();
							} catch (IOException e) {
								// unknown error = false
								statusFlag = 5;
								QuaveTix_Logging.doLog("", e , QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
							}
						}
					}

					break;
				default:
					// keine Aktion
					statusFlag = 0;
					break;
			}
		} finally {
			if (managingConnection != null) {
				try {
					managingConnection.close();
					networkInput.close();
				} catch (IOException e) {
					// unknown error = false
					statusFlag = 5;
					QuaveTix_Logging.doLog("", e , QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
				}
			}
		}

		return statusFlag;
	}


	////
	// Nachrichten an Client senden
	////
	private static void printMessage(int message) {

		// Codes 2, 3, 5 and 6 and the help text end the process with exit status 0; codes 0, 1 and
		// 4 return to the caller.
		switch (message) {
			// Kein Auftrag
			case 0:
				System.out.println("No action!");
				break;
			// Stop Daemon
			case 1:
				System.out.println("QuaveTix-server stopped!");
				break;
			// Daemon läuft nicht
			case 2:
				System.out.println("QuaveTix-server is not running!");
				System.exit(0);
				break;
			// Daemon läuft
			case 3:
				System.out.println("QuaveTix-server is already running!");
				System.exit(0);
				break;
			// Start Daemon
			case 4:
				// After a successful start main returns without exiting, and the non-daemon Timer
				// and NetworkService threads keep the JVM running.
				System.out.println("QuaveTix-server started!");
				break;
			// Unbekannt
			case 5:
				System.out.println("QuaveTix-server. Unknown Error, see logfile!");
				System.exit(0);
				break;
			// System, Version
			case 6:
				System.out.println("Java system properties:\r\n");
				System.getProperties().list(System.out);
				System.out.println("\r\nQuaveTix Version " + version + " running on " + System.getProperty("os.name") + "\r\n");
				System.exit(0);
				break;
			// Help
			default:
				// Kommandozeile
				System.out.println("Usage: java -jar QuaveTix.jar -start|-stop|-status [Option]");
				System.out.println("");
				System.out.println("Options:");
				System.out.println("-V\t\t\t\tVersion-Info");
				System.out.println("-v1|2|3|4\t\t\tdebugging Mode");
				System.out.println("-d /path/quavetix.xml\tconfiguration-file (optional)");
				System.out.println("-l /path/\t\t\tPath to log-file (optional)");
				System.out.println("");
				System.out.println("For configuration changes, a restart is necessary. For configuration-options see quavetix.example.xml file.");
				System.out.println("");

				System.exit(0);
				break;
		}
	}


	public static void main(String[] args) {

		// Aktion definieren
		// 0: keine Aktion
		// 1: stop der Anwendung
		// 2: Statusanfrage
		// 3: Starten der Anwendung
		int daemonAction = 0;

		// Arguments are read left to right and the last action flag wins, so "-start -stop" stops.
		// Options that set debug, file paths or version take effect during the scan, before the
		// action runs.
		if (args.length > 0) {

			for (int i = 0; i < args.length; i++) {

				// start der Anwendung
				if (args[i].equals("-start")) {
					daemonAction = 3;
				}

				// status der Anwendung
				if (args[i].equals("-status")) {
					daemonAction = 2;
				}

				// stop der Anwendung
				if (args[i].equals("-stop")) {
					daemonAction = 1;
				}

				// Debug-Mode
				if (args[i].equals("-v1") || args[i].equals("-v")) {
					QuaveTix_Logging.setDebugFlag(1);
				}

				if (args[i].equals("-v2")) {
					QuaveTix_Logging.setDebugFlag(2);
				}

				if (args[i].equals("-v3")) {
					QuaveTix_Logging.setDebugFlag(3);
				}

				if (args[i].equals("-v4")) {
					QuaveTix_Logging.setDebugFlag(4);
				}

				// Version
				if (args[i].equals("-V")) {
					// Prints the properties and exits at once, so later arguments are never read.
					printMessage(6);
				}

				// Pfad zur Konfigurationsdatei
				if (args[i].equals("-d")) {
					// -d and -l take the next argument as a path and skip it, and they must come
					// before the action runs so manageServer's configuration read uses them.
					QuaveTix_Configuration.setConfigurationFile(args[i + 1]);
					i += 1;
				}

				// Pfad zum Logfile
				if (args[i].equals("-l")) {
					QuaveTix_Configuration.setLogFilePath(args[i + 1]);
					i += 1;
				}
			}

		} else {
			// keine Argumente angegeben, Hilfe ausgeben
			printMessage(-1);
		}

		// Bearbeitung nach API-Schnittstelle
		switch (daemonAction) {
			// stop der Anwendung
			case 1:
				System.out.println("Trying to stop QuaveTix-server...");
				// manageServer returns after the stop attempt, and the process then exits whatever
				// the result.
				printMessage(manageServer("stop"));

				System.exit(0);
				break;
			// status der Anwendung
			case 2:
				System.out.println("Trying to identify the QuaveTix-server status...");
				// status senden
				printMessage(manageServer("status"));

				System.exit(0);
				break;
			// start der Anwendung
			case 3:
				System.out.println("Trying to start QuaveTix-server...");
				// No exit follows, so after a successful start the process stays alive as the
				// server itself.
				printMessage(manageServer("start"));

				break;
			default:
				break;
		}
	}
}
