/*
 * Translates between an application's code words and the line-based AT dialogue of attached radio
 * devices, keeping all state in static fields that both directions share. startParser must run
 * first: it reads the application and device configuration into arrays indexed by interface number
 * and replaces missing or malformed values with defaults. applicationParser turns a code,
 * destination and text into one AT command per enabled tetra device, queues the commands in
 * QuaveTix.deviceInterfaceOutput and triggers sending. deviceParser receives one device line
 * per call, builds single- and multi-line reports through a per-device line counter, and forwards
 * each finished report as a URL-encoded query through QuaveTix.sendNetworkData unless it is a
 * recent duplicate. Both parser entry points are static synchronized, so they never interleave
 * with each other.
 */
package de.QuaveTix.java;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Pattern;

/**
 * Every member is static, so the class holds one parser state that every caller shares.
 */
public class QuaveTix_Parser {

    // Exceptionhandling
    static final Exception NO_EXCEPTION = null;

    // Input-Output-Parser
    static int deviceLineNumber[] = null;
    /**
     * Per-interface parse state, indexed like every device array by interface number; together
     * with deviceLineNumber above it carries a report across several deviceParser calls, one line
     * per call. deviceSourceOriginally is the source that is forwarded, deviceSourceRegexp a
     * pattern matching its spellings, deviceLength the bit length from an SDS header, and
     * deviceLat and deviceLon hold ready query fragments or an empty string.
     */
    static String deviceInputString[] = null;
    static String deviceMessageType[] = null;
    static String deviceCode[] = null;
    static String deviceSource[] = null;
    static String deviceSourceOriginally[] = null;
    static String deviceSourceRegexp[] = null;
    static String deviceDestination[] = null;
    static String deviceText[] = null;
    static String deviceLength[] = null;
    static String deviceLat[] = null;
    static String deviceLon[] = null;
    /**
     * Duplicate window in milliseconds, as a decimal string of one to four digits; the value "0"
     * switches duplicate suppression off in deviceParser.
     */
    static String doubletteSuppression = null;
    /**
     * Application-side code words filled by startParser. Each one must match [_A-Z]{3,20} or it
     * keeps its default, so they contain no regex metacharacters and the parsers can pass them
     * straight to Pattern.matches as exact patterns.
     */
    static String CONNECTION_TEST;
    static String CONNECTION_TEST_SUCCESS;
    static String CONNECTION_TEST_WARNING;
    static String CONNECTION_TEST_ERROR;
    static String PTT;
    static String PTT_RELEASE;
    static String MESSAGE;
    static String DISPATCH_MESSAGE;
    static String FIXTEXT;
    static String POSITION;
    static String RECEIPT;
    static String EMERGENCY_CALL_HIGH;
    static String EMERGENCY_CALL_LOW;
    static String CLEAR;
    static String TO_QUATER;
    static String DISPATCHED;
    static String RESPONDING;
    static String ON_SCENE;
    static String CALL_REQUEST;
    static String NO_SERVICE;
    static String FACILITY_ENROUTE;
    static String FACILITY_ARRIVED;
    static String MANUAL_ACKNOWLEDGE;
    static String LOG;
    static String ERROR;
    static String BATCH_START;
    static String BATCH_STOP;
    static String SUBSCRIBE;
    static String UNSUBSCRIBE;
    static String LOGIN;
    static String LOGOUT;
    /**
     * Set from the device setting "number"; every per-device array is allocated with this length,
     * so valid interface numbers run from 0 to this count minus one.
     */
    static int deviceNumberOfDevices = 0;

    /**
     * Source and source pattern of the last push-to-talk start for each interface. deviceParser
     * keeps them because the matching release line carries no source, and clears them once the
     * release has used them.
     */
    static String lastPtt[] = null;
    static String lastPttRegexp[] = null;

    /**
     * Validated device settings per interface. Options such as sdsSend or enabled are kept as the
     * strings "true" and "false" and tested with equals, and status values are four hex digits
     * held as strings.
     */
    static String[] interfaceName = null;
    static String[] deviceType = null;
    static String[] lineDelimiterString = null;
    static String[] lineDelimiterStringMasked = null;
    static String[] apiPrefix = null;
    static String[] pttPrefix = null;
    static String[] pttUseOPTAConfiguration = null;
    static String[] pttUseOPTA = null;
    static boolean[] ownPttOn = null;
    static String[] mcc = null;
    static String[] mnc = null;
    static String[] positionTrigger = null;
    static String[] positionFormat = null;
    static String[] statusSend = null;
    static String[] statusEmergencyHigh = null;
    static String[] statusEmergencyLow = null;
    static String[] statusClear = null;
    static String[] statusToQuater = null;
    static String[] statusResponding = null;
    static String[] statusOnScene = null;
    static String[] statusCallRequest = null;
    static String[] statusNoService = null;
    static String[] statusfacilityEnroute = null;
    static String[] statusfacilityArrived = null;
    static String[] statusManualAcknowledge = null;
    /**
     * statusFixtext[i][n] is the four-hex-digit status sent for fixtext number n, from 1 to 99, on
     * interface i; startParser never fills slot 0.
     */
    static String[][] statusFixtext = null;
    static String[] sdsSend = null;
    static String[] sdsOffset = null;
    static String[] sdsOffsetString = null;
    static String[] sdsE2ee = null;
    static String[] sdsMaxLenght = null;
    static String[] sdsPID = null;
    static String[] receiptSend = null;
    static String[] receiptPrefix = null;
    static String[] receiptE2ee = null;
    static String[] receiptMaxLenght = null;
    static String[] receiptPID = null;
    static String[] enabled = null;

    /**
     * Recently forwarded reports in send order, each stored as a six-digit timestamp, a colon and
     * the key code:source. deviceParser removes expired entries from the head and searches the
     * rest for an equal key.
     */
    static Queue<String> latestDoubletteTestStack = new LinkedList<String>();
    /**
     * Six-digit timestamp of the previous duplicate check; a current timestamp below it shows that
     * the six-digit counter has wrapped since then.
     */
    static int latestDoubletteTestTimestamp = 0;

    /**
     * Must run before either parser, because their arrays stay null until then. Every setting is
     * checked against a pattern and replaced by a default when it is missing or invalid, so later
     * code relies on the formats without checking again. A missing or non-numeric device count
     * makes Integer.parseInt throw NumberFormatException out of this method.
     */
    public static void startParser() {
        // Vorbereiten der Befehle

        doubletteSuppression = QuaveTix_Configuration.getApplicationInterfaceConfiguration("doubletteSuppression");
        // Any value that is not one to four digits, for example "3s" or "12000", becomes 2500.
        if (doubletteSuppression == null || !Pattern.matches("[0-9]{1,4}", doubletteSuppression)) {
            doubletteSuppression = "2500";
        }

        // Every code word below follows the same rule: a configured value of 3 to 20 capital
        // letters or underscores replaces the default, and anything else keeps it.
        CONNECTION_TEST = QuaveTix_Configuration.getApplicationInterfaceConfiguration("connectionTestCode");
        if (CONNECTION_TEST == null || !Pattern.matches("[_A-Z]{3,20}", CONNECTION_TEST)) {
            CONNECTION_TEST = "CONNECTION_TEST";
        }
        CONNECTION_TEST_SUCCESS = QuaveTix_Configuration.getApplicationInterfaceConfiguration("connectionTestSuccess");
        if (CONNECTION_TEST_SUCCESS == null || !Pattern.matches("[_A-Z]{3,20}", CONNECTION_TEST_SUCCESS)) {
            CONNECTION_TEST_SUCCESS = "CONNECTION_TEST_SUCCESS";
        }
        CONNECTION_TEST_WARNING = QuaveTix_Configuration.getApplicationInterfaceConfiguration("connectionTestWarning");
        if (CONNECTION_TEST_WARNING == null || !Pattern.matches("[_A-Z]{3,20}", CONNECTION_TEST_WARNING)) {
            CONNECTION_TEST_WARNING = "CONNECTION_TEST_WARNING";
        }
        CONNECTION_TEST_ERROR = QuaveTix_Configuration.getApplicationInterfaceConfiguration("connectionTestError");
        if (CONNECTION_TEST_ERROR == null || !Pattern.matches("[_A-Z]{3,20}", CONNECTION_TEST_ERROR)) {
            CONNECTION_TEST_ERROR = "CONNECTION_TEST_ERROR";
        }
        PTT = QuaveTix_Configuration.getApplicationInterfaceConfiguration("pttCode");
        if (PTT == null || !Pattern.matches("[_A-Z]{3,20}", PTT)) {
            PTT = "PTT";
        }
        PTT_RELEASE = QuaveTix_Configuration.getApplicationInterfaceConfiguration("pttReleaseCode");
        if (PTT_RELEASE == null || !Pattern.matches("[_A-Z]{3,20}", PTT_RELEASE)) {
            PTT_RELEASE = "PTT_RELEASE";
        }
        MESSAGE = QuaveTix_Configuration.getApplicationInterfaceConfiguration("messageCode");
        if (MESSAGE == null || !Pattern.matches("[_A-Z]{3,20}", MESSAGE)) {
            MESSAGE = "MESSAGE";
        }
        DISPATCH_MESSAGE = QuaveTix_Configuration.getApplicationInterfaceConfiguration("dispatchMessageCode");
        if (DISPATCH_MESSAGE == null || !Pattern.matches("[_A-Z]{3,20}", DISPATCH_MESSAGE)) {
            DISPATCH_MESSAGE = "DISPATCH_MESSAGE";
        }
        // The default ends in an underscore because FIXTEXT works as a prefix: applicationParser
        // recognises codes such as FIXTEXT_7 by matching FIXTEXT followed by digits.
        FIXTEXT = QuaveTix_Configuration.getApplicationInterfaceConfiguration("fixtextPrefixCode");
        if (FIXTEXT == null || !Pattern.matches("[_A-Z]{3,20}", FIXTEXT)) {
            FIXTEXT = "FIXTEXT_";
        }
        POSITION = QuaveTix_Configuration.getApplicationInterfaceConfiguration("positionCode");
        if (POSITION == null || !Pattern.matches("[_A-Z]{3,20}", POSITION)) {
            POSITION = "POSITION";
        }
        RECEIPT = QuaveTix_Configuration.getApplicationInterfaceConfiguration("receiptCode");
        if (RECEIPT == null || !Pattern.matches("[_A-Z]{3,20}", RECEIPT)) {
            RECEIPT = "RECEIPT";
        }
        EMERGENCY_CALL_HIGH = QuaveTix_Configuration.getApplicationInterfaceConfiguration("emergencyCallHighCode");
        if (EMERGENCY_CALL_HIGH == null || !Pattern.matches("[_A-Z]{3,20}", EMERGENCY_CALL_HIGH)) {
            EMERGENCY_CALL_HIGH = "EMERGENCY_CALL_HIGH";
        }
        EMERGENCY_CALL_LOW = QuaveTix_Configuration.getApplicationInterfaceConfiguration("emergencyCallLowCode");
        if (EMERGENCY_CALL_LOW == null || !Pattern.matches("[_A-Z]{3,20}", EMERGENCY_CALL_LOW)) {
            EMERGENCY_CALL_LOW = "EMERGENCY_CALL_LOW";
        }
        CLEAR = QuaveTix_Configuration.getApplicationInterfaceConfiguration("clearCode");
        if (CLEAR == null || !Pattern.matches("[_A-Z]{3,20}", CLEAR)) {
            CLEAR = "CLEAR";
        }
        TO_QUATER = QuaveTix_Configuration.getApplicationInterfaceConfiguration("toQuaterCode");
        if (TO_QUATER == null || !Pattern.matches("[_A-Z]{3,20}", TO_QUATER)) {
            TO_QUATER = "TO_QUATER";
        }
        DISPATCHED = QuaveTix_Configuration.getApplicationInterfaceConfiguration("dispatchedCode");
        if (DISPATCHED == null || !Pattern.matches("[_A-Z]{3,20}", DISPATCHED)) {
            DISPATCHED = "DISPATCHED";
        }
        RESPONDING = QuaveTix_Configuration.getApplicationInterfaceConfiguration("respondingCode");
        if (RESPONDING == null || !Pattern.matches("[_A-Z]{3,20}", RESPONDING)) {
            RESPONDING = "RESPONDING";
        }
        ON_SCENE = QuaveTix_Configuration.getApplicationInterfaceConfiguration("onSceneCode");
        if (ON_SCENE == null || !Pattern.matches("[_A-Z]{3,20}", ON_SCENE)) {
            ON_SCENE = "ON_SCENE";
        }
        CALL_REQUEST = QuaveTix_Configuration.getApplicationInterfaceConfiguration("callRequestCode");
        if (CALL_REQUEST == null || !Pattern.matches("[_A-Z]{3,20}", CALL_REQUEST)) {
            CALL_REQUEST = "CALL_REQUEST";
        }
        NO_SERVICE = QuaveTix_Configuration.getApplicationInterfaceConfiguration("noServiceCode");
        if (NO_SERVICE == null || !Pattern.matches("[_A-Z]{3,20}", NO_SERVICE)) {
            NO_SERVICE = "NO_SERVICE";
        }
        FACILITY_ENROUTE = QuaveTix_Configuration.getApplicationInterfaceConfiguration("facilityEnrouteCode");
        if (FACILITY_ENROUTE == null || !Pattern.matches("[_A-Z]{3,20}", FACILITY_ENROUTE)) {
            FACILITY_ENROUTE = "FACILITY_ENROUTE";
        }
        FACILITY_ARRIVED = QuaveTix_Configuration.getApplicationInterfaceConfiguration("facilityArrivedCode");
        if (FACILITY_ARRIVED == null || !Pattern.matches("[_A-Z]{3,20}", FACILITY_ARRIVED)) {
            FACILITY_ARRIVED = "FACILITY_ARRIVED";
        }
        MANUAL_ACKNOWLEDGE = QuaveTix_Configuration.getApplicationInterfaceConfiguration("manualAcknowledgeCode");
        if (MANUAL_ACKNOWLEDGE == null || !Pattern.matches("[_A-Z]{3,20}", MANUAL_ACKNOWLEDGE)) {
            MANUAL_ACKNOWLEDGE = "MANUAL_ACKNOWLEDGE";
        }
        LOG = QuaveTix_Configuration.getApplicationInterfaceConfiguration("logCode");
        if (LOG == null || !Pattern.matches("[_A-Z]{3,20}", LOG)) {
            LOG = "LOG";
        }
        ERROR = QuaveTix_Configuration.getApplicationInterfaceConfiguration("errorCode");
        if (ERROR == null || !Pattern.matches("[_A-Z]{3,20}", ERROR)) {
            ERROR = "ERROR";
        }
        BATCH_START = QuaveTix_Configuration.getApplicationInterfaceConfiguration("batchStartCode");
        if (BATCH_START == null || !Pattern.matches("[_A-Z]{3,20}", BATCH_START)) {
            BATCH_START = "BATCH_START";
        }
        BATCH_STOP = QuaveTix_Configuration.getApplicationInterfaceConfiguration("batchStopCode");
        if (BATCH_STOP == null || !Pattern.matches("[_A-Z]{3,20}", BATCH_STOP)) {
            BATCH_STOP = "BATCH_STOP";
        }
        SUBSCRIBE = QuaveTix_Configuration.getApplicationInterfaceConfiguration("subscribeCode");
        if (SUBSCRIBE == null || !Pattern.matches("[_A-Z]{3,20}", SUBSCRIBE)) {
            SUBSCRIBE = "SUBSCRIBE";
        }
        UNSUBSCRIBE = QuaveTix_Configuration.getApplicationInterfaceConfiguration("unsubscribeCode");
        if (UNSUBSCRIBE == null || !Pattern.matches("[_A-Z]{3,20}", UNSUBSCRIBE)) {
            UNSUBSCRIBE = "UNSUBSCRIBE";
        }
        LOGIN = QuaveTix_Configuration.getApplicationInterfaceConfiguration("loginCode");
        if (LOGIN == null || !Pattern.matches("[_A-Z]{3,20}", LOGIN)) {
            LOGIN = "LOGIN";
        }
        LOGOUT = QuaveTix_Configuration.getApplicationInterfaceConfiguration("logoutCode");
        if (LOGOUT == null || !Pattern.matches("[_A-Z]{3,20}", LOGOUT)) {
            LOGOUT = "LOGOUT";
        }

        // Read once. The arrays below are sized by this count, so interface numbers passed to the
        // parsers must lie below it.
        deviceNumberOfDevices = Integer.parseInt(QuaveTix_Configuration.getDeviceConfiguration("number"));

        // With zero devices nothing is allocated: applicationParser's loop then runs zero times,
        // and deviceParser's first array access throws inside its try block, so the call returns.
        if (deviceNumberOfDevices != 0) {
            // Anlegen der Arrays für die Parameter der Geräte
            lastPtt = new String[deviceNumberOfDevices];
            lastPttRegexp = new String[deviceNumberOfDevices];

            interfaceName = new String[deviceNumberOfDevices];
            deviceType = new String[deviceNumberOfDevices];
            lineDelimiterString = new String[deviceNumberOfDevices];
            lineDelimiterStringMasked = new String[deviceNumberOfDevices];
            apiPrefix = new String[deviceNumberOfDevices];
            pttPrefix = new String[deviceNumberOfDevices];
            pttUseOPTAConfiguration = new String[deviceNumberOfDevices];
            pttUseOPTA = new String[deviceNumberOfDevices];
            ownPttOn = new boolean[deviceNumberOfDevices];
            mcc = new String[deviceNumberOfDevices];
            mnc = new String[deviceNumberOfDevices];
            positionTrigger = new String[deviceNumberOfDevices];
            positionFormat = new String[deviceNumberOfDevices];
            statusSend = new String[deviceNumberOfDevices];
            statusEmergencyHigh = new String[deviceNumberOfDevices];
            statusEmergencyLow = new String[deviceNumberOfDevices];
            statusClear = new String[deviceNumberOfDevices];
            statusToQuater = new String[deviceNumberOfDevices];
            statusResponding = new String[deviceNumberOfDevices];
            statusOnScene = new String[deviceNumberOfDevices];
            statusCallRequest = new String[deviceNumberOfDevices];
            statusNoService = new String[deviceNumberOfDevices];
            statusfacilityEnroute = new String[deviceNumberOfDevices];
            statusfacilityArrived = new String[deviceNumberOfDevices];
            statusManualAcknowledge = new String[deviceNumberOfDevices];
            // Each device gets 100 fixtext slots so that the two-digit fixtext number can index
            // them directly.
            statusFixtext = new String[deviceNumberOfDevices][100];
            sdsSend = new String[deviceNumberOfDevices];
            sdsOffset = new String[deviceNumberOfDevices];
            sdsOffsetString = new String[deviceNumberOfDevices];
            sdsE2ee = new String[deviceNumberOfDevices];
            sdsMaxLenght = new String[deviceNumberOfDevices];
            sdsPID = new String[deviceNumberOfDevices];
            receiptSend = new String[deviceNumberOfDevices];
            receiptPrefix = new String[deviceNumberOfDevices];
            receiptE2ee = new String[deviceNumberOfDevices];
            receiptMaxLenght = new String[deviceNumberOfDevices];
            receiptPID = new String[deviceNumberOfDevices];
            enabled = new String[deviceNumberOfDevices];

            deviceLineNumber = new int[deviceNumberOfDevices];
            deviceInputString = new String[deviceNumberOfDevices];
            deviceMessageType = new String[deviceNumberOfDevices];
            deviceCode = new String[deviceNumberOfDevices];
            deviceSource = new String[deviceNumberOfDevices];
            deviceSourceOriginally = new String[deviceNumberOfDevices];
            deviceSourceRegexp = new String[deviceNumberOfDevices];
            deviceDestination = new String[deviceNumberOfDevices];
            deviceText = new String[deviceNumberOfDevices];
            deviceLength = new String[deviceNumberOfDevices];
            deviceLat = new String[deviceNumberOfDevices];
            deviceLon = new String[deviceNumberOfDevices];

            // Auslesen der Konfiguration
            for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {
                // Each key is the setting name, an underscore and the interface number, for
                // example name_0 or sdsPID_2.
                interfaceName[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("name_" + interfaceNumber);
                if (interfaceName[interfaceNumber] == null || !Pattern.matches("[_a-zA-Z0-9]{3,20}", interfaceName[interfaceNumber])) {
                    // An invalid name becomes device_ plus the index, for example device_3.
                    interfaceName[interfaceNumber] = "device_" + Integer.toString(interfaceNumber);
                }
                deviceType[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("deviceType_" + interfaceNumber);
                // Only the five listed type names are accepted, and the match is case-sensitive
                // here; the parsers switch on the lower-cased type, so pocsagReceiver is handled
                // under pocsagreceiver.
                if (deviceType[interfaceNumber] == null || !Pattern.matches("tetra|pocsagReceiver|pocsagTransmitter|fms|zvei", deviceType[interfaceNumber])) {
                    deviceType[interfaceNumber] = "tetra";
                }

                // lineDelimiterString is the literal terminator appended to outgoing AT commands.
                // lineDelimiterStringMasked is the same terminator written as regex escapes for
                // the patterns in deviceParser. CR and LF, in either case, select a single
                // character, and every other value, including CRLF and null, keeps the CRLF
                // default.
                String lineDelimiter = QuaveTix_Configuration.getDeviceConfiguration("lineDelimiter_" + interfaceNumber);
                lineDelimiterString[interfaceNumber] = "\r\n";
                lineDelimiterStringMasked[interfaceNumber] = "\\r\\n";
                if (lineDelimiter != null && Pattern.matches("CR|LF|CRLF", lineDelimiter.toUpperCase())) {
                    if (lineDelimiter.equalsIgnoreCase("CR")) {
                        lineDelimiterString[interfaceNumber] = "\r";
                        lineDelimiterStringMasked[interfaceNumber] = "\\r";
                    } else if (lineDelimiter.equalsIgnoreCase("LF")) {
                        lineDelimiterString[interfaceNumber] = "\n";
                        lineDelimiterStringMasked[interfaceNumber] = "\\n";
                    }
                }

                // A missing or invalid prefix becomes TETRA, or MESSAGE for the two pocsag device
                // types. The prefix is placed in front of forwarded sources as PREFIX:number, and
                // applicationParser expects destinations in that form.
                apiPrefix[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("apiPrefix_" + interfaceNumber);
                if (apiPrefix[interfaceNumber] == null || !Pattern.matches("[A-Z]{3,10}", apiPrefix[interfaceNumber])) {
                    apiPrefix[interfaceNumber] = "TETRA";
                    if (Pattern.matches("pocsagReceiver|pocsagTransmitter", deviceType[interfaceNumber])) {
                        apiPrefix[interfaceNumber] = "MESSAGE";
                    }
                }
                pttPrefix[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("pttPrefix_" + interfaceNumber);
                if (pttPrefix[interfaceNumber] == null || !Pattern.matches("[A-Z]{3,10}", pttPrefix[interfaceNumber])) {
                    pttPrefix[interfaceNumber] = "OPTA";
                }
                // pttUseOPTAConfiguration keeps the raw true, false or auto, while pttUseOPTA
                // holds the effective value with auto resolved to true. When the effective value
                // is true, deviceParser reads push-to-talk sources from +CSPBTOPTA and +ENCR
                // lines; otherwise it reads them from +CTXG and +CDTXC lines.
                pttUseOPTAConfiguration[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("pttUseOPTA_" + interfaceNumber);
                if (pttUseOPTAConfiguration[interfaceNumber] == null || !Pattern.matches("true|false|auto", pttUseOPTAConfiguration[interfaceNumber])) {
                    pttUseOPTAConfiguration[interfaceNumber] = "auto";
                }
                if (pttUseOPTAConfiguration[interfaceNumber].equals("auto")) {
                    pttUseOPTA[interfaceNumber] = "true";
                } else {
                    pttUseOPTA[interfaceNumber] = pttUseOPTAConfiguration[interfaceNumber];
                }

                // Reporting of push-to-talk from the own device stays on unless the setting is
                // exactly false.
                if (QuaveTix_Configuration.getDeviceConfiguration("ownPttOn_" + interfaceNumber) != null && Pattern.matches("false", QuaveTix_Configuration.getDeviceConfiguration("ownPttOn_" + interfaceNumber))) {
                    ownPttOn[interfaceNumber] = false;
                } else {
                    ownPttOn[interfaceNumber] = true;
                }

                // mcc must be three digits and mnc two to four. deviceParser and formatToGitsi put
                // both in front of seven- or eight-digit ISSIs, so with 262 and 1001 the ISSI
                // 1234567 becomes 262100101234567.
                mcc[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("mcc_" + interfaceNumber);
                if (mcc[interfaceNumber] == null || !Pattern.matches("[0-9]{3}", mcc[interfaceNumber])) {
                    mcc[interfaceNumber] = "262";
                }
                mnc[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("mnc_" + interfaceNumber);
                if (mnc[interfaceNumber] == null || !Pattern.matches("[0-9]{2,4}", mnc[interfaceNumber])) {
                    mnc[interfaceNumber] = "1001";
                }
                // positionFormat selects which fixed request payload applicationParser sends for
                // POSITION; an unknown format falls back to shortLIP.
                positionTrigger[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("positionTrigger_" + interfaceNumber);
                if (positionTrigger[interfaceNumber] == null || !Pattern.matches("true|false", positionTrigger[interfaceNumber])) {
                    positionTrigger[interfaceNumber] = "false";
                }
                positionFormat[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("positionFormat_" + interfaceNumber);
                if (positionFormat[interfaceNumber] == null || !Pattern.matches("noTime|timePos|timeElapsed|shortLIP", positionFormat[interfaceNumber])) {
                    positionFormat[interfaceNumber] = "shortLIP";
                }
                // Status values are used both for outgoing status commands and for mapping
                // incoming status bodies. Each must be exactly four upper-case hex digits, so a
                // lower-case value such as 800a is rejected and replaced by the default.
                statusSend[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusSend_" + interfaceNumber);
                if (statusSend[interfaceNumber] == null || !Pattern.matches("true|false", statusSend[interfaceNumber])) {
                    statusSend[interfaceNumber] = "false";
                }
                statusEmergencyHigh[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusEmergencyHigh_" + interfaceNumber);
                if (statusEmergencyHigh[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusEmergencyHigh[interfaceNumber])) {
                    statusEmergencyHigh[interfaceNumber] = "8001";
                }
                statusEmergencyLow[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusEmergencyLow_" + interfaceNumber);
                if (statusEmergencyLow[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusEmergencyLow[interfaceNumber])) {
                    statusEmergencyLow[interfaceNumber] = "8002";
                }
                statusClear[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusClear_" + interfaceNumber);
                if (statusClear[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusClear[interfaceNumber])) {
                    statusClear[interfaceNumber] = "8003";
                }
                statusToQuater[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusToQuater_" + interfaceNumber);
                if (statusToQuater[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusToQuater[interfaceNumber])) {
                    statusToQuater[interfaceNumber] = "8004";
                }
                statusResponding[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusResponding_" + interfaceNumber);
                if (statusResponding[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusResponding[interfaceNumber])) {
                    statusResponding[interfaceNumber] = "8005";
                }
                statusOnScene[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusOnScene_" + interfaceNumber);
                if (statusOnScene[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusOnScene[interfaceNumber])) {
                    statusOnScene[interfaceNumber] = "8006";
                }
                statusCallRequest[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusCallRequest_" + interfaceNumber);
                if (statusCallRequest[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusCallRequest[interfaceNumber])) {
                    statusCallRequest[interfaceNumber] = "8007";
                }
                statusNoService[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusNoService_" + interfaceNumber);
                if (statusNoService[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusNoService[interfaceNumber])) {
                    statusNoService[interfaceNumber] = "8008";
                }
                statusfacilityEnroute[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusfacilityEnroute_" + interfaceNumber);
                if (statusfacilityEnroute[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusfacilityEnroute[interfaceNumber])) {
                    statusfacilityEnroute[interfaceNumber] = "8009";
                }
                statusfacilityArrived[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusfacilityArrived_" + interfaceNumber);
                if (statusfacilityArrived[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusfacilityArrived[interfaceNumber])) {
                    statusfacilityArrived[interfaceNumber] = "800A";
                }
                statusManualAcknowledge[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("statusManualAcknowledge_" + interfaceNumber);
                if (statusManualAcknowledge[interfaceNumber] == null || !Pattern.matches("[0-9A-F]{4}", statusManualAcknowledge[interfaceNumber])) {
                    statusManualAcknowledge[interfaceNumber] = "800B";
                }

                // Fixed values for fixtext numbers 1 to 15. The loop below fills 16 to 99 with
                // 80F2 and then lets any configured statusFixtextAnnex value override any number.
                statusFixtext[interfaceNumber][1] = "80F2";
                statusFixtext[interfaceNumber][2] = "80F3";
                statusFixtext[interfaceNumber][3] = "80F4";
                statusFixtext[interfaceNumber][4] = "80F5";
                statusFixtext[interfaceNumber][5] = "80F6";
                statusFixtext[interfaceNumber][6] = "80F7";
                statusFixtext[interfaceNumber][7] = "80F8";
                statusFixtext[interfaceNumber][8] = "80F9";
                statusFixtext[interfaceNumber][9] = "80FA";
                statusFixtext[interfaceNumber][10] = "80FB";
                statusFixtext[interfaceNumber][11] = "80FC";
                statusFixtext[interfaceNumber][12] = "80FD";
                statusFixtext[interfaceNumber][13] = "80FE";
                statusFixtext[interfaceNumber][14] = "80FF";
                statusFixtext[interfaceNumber][15] = "8501";

                // Numbers below 10 are zero-padded for the key, so fixtext 7 on interface 1 is
                // read from statusFixtextAnnex07_1 and fixtext 42 from statusFixtextAnnex42_1. A
                // configured value is taken only if it is four upper-case hex digits.
                for (int statusFixtextNumber = 1; statusFixtextNumber < 100; statusFixtextNumber++) {
                    String statusFixtextNumberString = Integer.toString(statusFixtextNumber);
                    if (statusFixtext[interfaceNumber][statusFixtextNumber] == null) {
                        statusFixtext[interfaceNumber][statusFixtextNumber] = "80F2";
                    }
                    if (statusFixtextNumber < 10) {
                        statusFixtextNumberString = "0" + statusFixtextNumberString;
                    }
                    String statusFixtextConfigurationValue = QuaveTix_Configuration.getDeviceConfiguration("statusFixtextAnnex" + statusFixtextNumberString + "_" + interfaceNumber);
                    if (statusFixtextConfigurationValue != null && Pattern.matches("[0-9A-F]{4}", statusFixtextConfigurationValue)) {
                        statusFixtext[interfaceNumber][statusFixtextNumber] = statusFixtextConfigurationValue;
                    }
                }
                sdsSend[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("sdsSend_" + interfaceNumber);
                if (sdsSend[interfaceNumber] == null || !Pattern.matches("true|false", sdsSend[interfaceNumber])) {
                    sdsSend[interfaceNumber] = "false";
                }
                // true uses sdsOffsetString, auto leaves the choice to getSdsOffsetString and the
                // device type it finds, and false disables the offset.
                sdsOffset[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("sdsOffset_" + interfaceNumber);
                if (sdsOffset[interfaceNumber] == null || !Pattern.matches("true|false|auto", sdsOffset[interfaceNumber])) {
                    sdsOffset[interfaceNumber] = "auto";
                }
                sdsOffsetString[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("sdsOffsetString_" + interfaceNumber);
                // Allows up to 50 word characters or whitespace; anything else clears the offset
                // string.
                if (sdsOffsetString[interfaceNumber] == null || !Pattern.matches("([\\w\\s]){0,50}", sdsOffsetString[interfaceNumber])) {
                    sdsOffsetString[interfaceNumber] = "";
                }
                // The SDS encryption flag defaults to true, while the receipt flag further down
                // defaults to false.
                sdsE2ee[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("sdsE2ee_" + interfaceNumber);
                if (sdsE2ee[interfaceNumber] == null || !Pattern.matches("true|false", sdsE2ee[interfaceNumber])) {
                    sdsE2ee[interfaceNumber] = "true";
                }
                // Maximum text length as one to three digits; applicationParser parses it with
                // Integer.parseInt for every message it builds.
                sdsMaxLenght[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("sdsMaxLenght_" + interfaceNumber);
                if (sdsMaxLenght[interfaceNumber] == null || !Pattern.matches("[0-9]{1,3}", sdsMaxLenght[interfaceNumber])) {
                    sdsMaxLenght[interfaceNumber] = "85";
                }
                // A three-digit decimal PID. applicationParser writes it in decimal into AT+CTSP
                // and in hexadecimal at the start of the payload, so 137 becomes 89.
                sdsPID[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("sdsPID_" + interfaceNumber);
                if (sdsPID[interfaceNumber] == null || !Pattern.matches("[0-9]{3}", sdsPID[interfaceNumber])) {
                    sdsPID[interfaceNumber] = "137";
                }
                receiptSend[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("receiptSend_" + interfaceNumber);
                if (receiptSend[interfaceNumber] == null || !Pattern.matches("true|false", receiptSend[interfaceNumber])) {
                    receiptSend[interfaceNumber] = "false";
                }
                receiptPrefix[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("receiptPrefix_" + interfaceNumber);
                // The receipt prefix allows letters, digits and spaces, up to 24 characters.
                if (receiptPrefix[interfaceNumber] == null || !Pattern.matches("[a-zA-Z0-9\\u0020]{0,24}", receiptPrefix[interfaceNumber])) {
                    receiptPrefix[interfaceNumber] = "";
                }
                receiptE2ee[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("receiptE2ee_" + interfaceNumber);
                if (receiptE2ee[interfaceNumber] == null || !Pattern.matches("true|false", receiptE2ee[interfaceNumber])) {
                    receiptE2ee[interfaceNumber] = "false";
                }
                receiptMaxLenght[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("receiptMaxLenght_" + interfaceNumber);
                if (receiptMaxLenght[interfaceNumber] == null || !Pattern.matches("[0-9]{1,3}", receiptMaxLenght[interfaceNumber])) {
                    receiptMaxLenght[interfaceNumber] = "85";
                }
                receiptPID[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("receiptPID_" + interfaceNumber);
                if (receiptPID[interfaceNumber] == null || !Pattern.matches("[0-9]{3}", receiptPID[interfaceNumber])) {
                    receiptPID[interfaceNumber] = "204";
                }
                // When set to false, applicationParser builds no commands for the interface;
                // deviceParser does not read this flag.
                enabled[interfaceNumber] = QuaveTix_Configuration.getDeviceConfiguration("enabled_" + interfaceNumber);
                if (enabled[interfaceNumber] == null || !Pattern.matches("true|false", enabled[interfaceNumber])) {
                    enabled[interfaceNumber] = "true";
                }

                // Initialisieren der Parser-Arrays
                deviceLineNumber[interfaceNumber] = 0;
                // Parse state starts empty with line number 0, so the first device line is read as
                // a header. lat and lon start as empty strings because the output step appends
                // them to the query without checking.
                deviceInputString[interfaceNumber] = "";
                deviceMessageType[interfaceNumber] = null;
                deviceCode[interfaceNumber] = null;
                deviceSource[interfaceNumber] = null;
                deviceSourceOriginally[interfaceNumber] = null;
                deviceSourceRegexp[interfaceNumber] = null;
                deviceDestination[interfaceNumber] = null;
                deviceText[interfaceNumber] = null;
                deviceLength[interfaceNumber] = null;
                deviceLat[interfaceNumber] = "";
                deviceLon[interfaceNumber] = "";
            }
        }
    }

    // private-Funktionen für Parser

    // Konvertieren ASCII-String zu der hexadezimalen Darstellung
    private static String asciiToHex(String asciiValue) {
        // Appends each char as at least two lower-case hex digits. "OK" becomes 4f4b, the form
        // deviceParser compares against, "Hi" becomes 4869 and a line feed 0a; callers building
        // payloads upper-case the result.
        char[] chars = asciiValue.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            hex.append(String.format("%02x", (int) chars[i]));
        }
        return hex.toString();
    }

    // Konvertieren auf ISSI-Format
    private static String formatToISSI(String input, String apiPrefixStr) {
        // Extracts the eight-digit ISSI from a prefixed destination; apiPrefixStr ends in a colon
        // and holds only capital letters, so the combined pattern matches it literally. With
        // prefix TETRA: the input TETRA:1234567 gives 01234567, TETRA:12345678 stays as it is, a
        // 15-digit number keeps its last eight digits, and input matching none of the forms
        // returns an empty string.
        int apiPrefixLength = apiPrefixStr.length();
        String issi = "";
        if (issi.equals("") && Pattern.matches(apiPrefixStr + "[0-9]{7}", input)) {
            issi = "0" + input.substring(apiPrefixLength);
        }
        if (issi.equals("") && Pattern.matches(apiPrefixStr + "[0-9]{8}", input)) {
            issi = input.substring(apiPrefixLength);
        }
        if (issi.equals("") && Pattern.matches(apiPrefixStr + "[0-9]{15}", input)) {
            issi = input.substring(apiPrefixLength + 7);
        }
        if (issi.equals("") && Pattern.matches(apiPrefixStr + "[0-9]{3}\\.[0-9]{4}\\.[0-9]{7,8}", input)) {
            // The two dotted forms are told apart by total length. The prefix plus 16 characters
            // (3+1+4+1+7) means a seven-digit last part, which gets a leading zero, so
            // TETRA:123.4567.1234567 gives 01234567.
            if (input.length() == apiPrefixLength + 16) {
                issi = "0" + input.substring(apiPrefixLength + 9);
            } else {
                issi = input.substring(apiPrefixLength + 9);
            }
        }
        return issi;
    }

    // Formatieren des Optraseartextes
    private static String trimOpta(String trimString) {
        // Always returns exactly 24 characters: longer text is cut after the 24th character and
        // shorter text is padded with spaces. "ABC" becomes ABC followed by 21 spaces, and an
        // empty string becomes 24 spaces.
        if (trimString.length() > 24) {
            trimString = trimString.substring(0, 24);
        }
        if (trimString.length() < 24) {
            int numberOfMissingChars = 24 - trimString.length();
            for (int i = 1; i <= numberOfMissingChars; i++) {
                trimString = trimString + " ";
            }
            return trimString;
        } else {
            return trimString;
        }
    }

    /**
     * Returns the text placed before every outgoing SDS; it is empty when sdsOffset is false. A
     * device whose QuaveTix.deviceBosnetType is 2, which deviceParser sets on a +CSPBOPTA line
     * when the configuration is auto, gets 24 spaces. Other devices get the trimmed
     * sdsOffsetString padded to 24 characters when sdsOffset is true, and nothing when it is auto.
     */
    public static String getSdsOffsetString(int deviceNumber) {
        String tmpFinalOffsetString = "";

        if (!sdsOffset[deviceNumber].equals("false")) {
            switch (QuaveTix.deviceBosnetType[deviceNumber]) {
                case 2:
                    tmpFinalOffsetString = trimOpta("                        ");
                    break;
                default:
                    if (sdsOffset[deviceNumber].equals("true")) {
                        tmpFinalOffsetString = trimOpta(sdsOffsetString[deviceNumber].trim());
                    }
                    break;
            }
        }
        return tmpFinalOffsetString;
    }

    // Parsen der Textzeilen
    public static synchronized void applicationParser(String parameterCode,
            String parameterSource,
            String parameterDestination,
            String parameterText) {
        // Builds at most one command per enabled device and queues only the non-empty ones, then
        // calls QuaveTix.sendDataToDevice once after the loop. Queue entries take the form
        // index:command, for example 0:AT+CTSDS=..., so the sender can route each entry by
        // interface number. Only tetra devices produce commands, and an empty code produces none.
        QuaveTix_Logging.doLog("Applicationparser input code=>" + parameterCode + " source=>" + parameterSource + " destination=>" + parameterDestination + " text=>" + parameterText + "\r\n", NO_EXCEPTION, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.NO_TYPE);
        String[][] outputString = null;
        int logType = QuaveTix_Logging.NO_TYPE;
        // Arrays für Befehle initialisierren
        outputString = new String[deviceNumberOfDevices][2];
        for (int interfaceNumber = 0; interfaceNumber < deviceNumberOfDevices; interfaceNumber++) {
            outputString[interfaceNumber][0] = "";
            outputString[interfaceNumber][1] = "";
            // The tetra branch has its own try block. An exception, for example from
            // Integer.parseInt, drops only this device's command and is logged, and the loop
            // carries on with the next device.
            if (enabled[interfaceNumber].equals("true")) {
                switch (deviceType[interfaceNumber].toLowerCase()) {
                    case "tetra":
                        try {
                            String issi = null;
                            String sdsE2eeFlagStr = "0";
                            String receiptE2eeFlagStr = "0";
                            String textHexFormat = null;

                            // The encryption settings become the digit 1 or 0 that forms the last
                            // AT+CTSDS argument.
                            if (sdsE2ee[interfaceNumber].equals("true")) {
                                sdsE2eeFlagStr = "1";
                            }
                            if (receiptE2ee[interfaceNumber].equals("true")) {
                                receiptE2eeFlagStr = "1";
                            }
                            // The destination is converted once per device with that device's own
                            // prefix, so TETRA:1234567 yields an ISSI only on devices whose
                            // apiPrefix is TETRA.
                            issi = formatToISSI(parameterDestination, apiPrefix[interfaceNumber] + ":");

                            // Hier wird entschieden, welche Ausgabe an das Gerät gesendet wird
                            if (!(parameterCode.equals(""))) {
                                // Austausch von Fixtext in Fixtextnachricht
                                if (!(parameterText.equals(""))) {
                                    // A fixtext code that comes with text is sent as an ordinary
                                    // SDS, for example FIXTEXT_3 with text becomes MESSAGE. This
                                    // rewrite and the ones below assign the parameter itself, so
                                    // devices later in the loop start from the rewritten code.
                                    if (Pattern.matches(FIXTEXT + "[0-9]+", parameterCode)) {
                                        parameterCode = MESSAGE;
                                    }
                                }
                                // Austausch von Statusmeldungen gegen Quittungen bei aktivierter Quittungserzeugung
                                if (!(parameterText.equals(""))) {
                                    // When receipts are enabled on this device, any listed status
                                    // code that comes with text becomes RECEIPT, whose command is
                                    // built further down.
                                    if (receiptSend[interfaceNumber].equals("true")) {
                                        if (parameterCode.equals(EMERGENCY_CALL_HIGH) || parameterCode.equals(EMERGENCY_CALL_LOW) || parameterCode.equals(CLEAR) || parameterCode.equals(TO_QUATER) || parameterCode.equals(DISPATCHED) || parameterCode.equals(RESPONDING) || parameterCode.equals(ON_SCENE) || parameterCode.equals(CALL_REQUEST) || parameterCode.equals(NO_SERVICE) || parameterCode.equals(FACILITY_ENROUTE) || parameterCode.equals(FACILITY_ARRIVED) || parameterCode.equals(MANUAL_ACKNOWLEDGE)) {
                                            parameterCode = RECEIPT;
                                        }
                                    }
                                }

                                // Befehlsausgabe für Fixtextnachrichten
                                if (parameterText.equals("")) {
                                    // Status commands are built only for a code without text. For
                                    // FIXTEXT_n the last two digits of n form the index: FIXTEXT_7
                                    // becomes 07 and index 7, and FIXTEXT_123 becomes 23.
                                    if (statusSend[interfaceNumber].equals("true")) {
                                        String statusValue = "";
                                        if (Pattern.matches(FIXTEXT + "[0-9]+", parameterCode)) {
                                            String statusFixtextNumberString = parameterCode.substring(FIXTEXT.length(), parameterCode.length());
                                            if (statusFixtextNumberString.length() > 2) {
                                                statusFixtextNumberString = statusFixtextNumberString.substring(statusFixtextNumberString.length() - 2, statusFixtextNumberString.length());
                                            }
                                            if (statusFixtextNumberString.length() < 2) {
                                                statusFixtextNumberString = "0" + statusFixtextNumberString;
                                            }
                                            int statusFixtextNumber = 1;
                                            if (Pattern.matches("[0-9]{2}", statusFixtextNumberString)) {
                                                statusFixtextNumber = Integer.parseInt(statusFixtextNumberString);
                                            }
                                            statusValue = statusFixtext[interfaceNumber][statusFixtextNumber];
                                        } else {
                                            // Named status codes map to the configured
                                            // four-hex-digit values. DISPATCHED maps to an empty
                                            // value, and an unknown code also leaves statusValue
                                            // empty; either way the command below is skipped.
                                            if (parameterCode.equals(EMERGENCY_CALL_HIGH)) {
                                                statusValue = statusEmergencyHigh[interfaceNumber];
                                            }
                                            if (parameterCode.equals(EMERGENCY_CALL_LOW)) {
                                                statusValue = statusEmergencyLow[interfaceNumber];
                                            }
                                            if (parameterCode.equals(CLEAR)) {
                                                statusValue = statusClear[interfaceNumber];
                                            }
                                            if (parameterCode.equals(TO_QUATER)) {
                                                statusValue = statusToQuater[interfaceNumber];
                                            }
                                            if (parameterCode.equals(DISPATCHED)) {
                                                statusValue = "";
                                            }
                                            if (parameterCode.equals(RESPONDING)) {
                                                statusValue = statusResponding[interfaceNumber];
                                            }
                                            if (parameterCode.equals(ON_SCENE)) {
                                                statusValue = statusOnScene[interfaceNumber];
                                            }
                                            if (parameterCode.equals(CALL_REQUEST)) {
                                                statusValue = statusCallRequest[interfaceNumber];
                                            }
                                            if (parameterCode.equals(NO_SERVICE)) {
                                                statusValue = statusNoService[interfaceNumber];
                                            }
                                            if (parameterCode.equals(FACILITY_ENROUTE)) {
                                                statusValue = statusfacilityEnroute[interfaceNumber];
                                            }
                                            if (parameterCode.equals(FACILITY_ARRIVED)) {
                                                statusValue = statusfacilityArrived[interfaceNumber];
                                            }
                                            if (parameterCode.equals(MANUAL_ACKNOWLEDGE)) {
                                                statusValue = statusManualAcknowledge[interfaceNumber];
                                            }
                                        }
                                        if (!statusValue.equals("")) {
                                            // Three parts joined by the device delimiter: AT+CTSDS
                                            // with the encryption flag, AT+CMGS with the ISSI and
                                            // a length of 16 bits for the four hex digits, and the
                                            // status digits closed by character 26. With ISSI
                                            // 01234567, status 8003 and no encryption this gives
                                            // AT+CTSDS=13,0,0,0,0, then AT+CMGS=01234567,16, then
                                            // 8003 and character 26.
                                            outputString[interfaceNumber][0] = "AT+CTSDS=13,0,0,0,"
                                                    + sdsE2eeFlagStr
                                                    + lineDelimiterString[interfaceNumber]
                                                    + "AT+CMGS="
                                                    + issi
                                                    + ",16"
                                                    + lineDelimiterString[interfaceNumber]
                                                    + statusValue
                                                    + ((char) 26);
                                            outputString[interfaceNumber][1] = "STATUS";
                                        }
                                        // logType tags the log entries of this call with the
                                        // QuaveTix_Logging message type of the command.
                                        logType = QuaveTix_Logging.STATUS;
                                    }
                                }

                                // Einsatznachrichten werden als SDS-Nachrichten gesendet
                                boolean dispatchMessage = false;
                                // A dispatch message is sent exactly like MESSAGE; the flag only
                                // changes its log type to QuaveTix_Logging.DISPATCH_MESSAGE.
                                if (parameterCode.equals(DISPATCH_MESSAGE)) {
                                    parameterCode = MESSAGE;
                                    dispatchMessage = true;
                                }
                                // Befehlsausgabe für SDS-Nachrichten
                                if (Pattern.matches(MESSAGE, parameterCode)) {
                                    // The text is limited using sdsMaxLenght and prefixed by
                                    // getSdsOffsetString. The payload is the PID in hex, the fixed
                                    // 00FF01, then the text in upper-case hex, and the AT+CMGS
                                    // length is the payload's hex-digit count times four. With PID
                                    // 137, no offset and text Hi, this gives 89 + 00FF01 + 4869,
                                    // which is 12 digits, so AT+CMGS=issi,48.
                                    if (sdsSend[interfaceNumber].equals("true")) {
                                        String textInputString = "";
                                        if (parameterText.length() > Integer.parseInt(sdsMaxLenght[interfaceNumber])) {
                                            textInputString = getSdsOffsetString(interfaceNumber) + parameterText.substring(0, Integer.parseInt(sdsMaxLenght[interfaceNumber]));
                                        } else {
                                            textInputString = getSdsOffsetString(interfaceNumber) + parameterText;
                                        }
                                        textHexFormat = Integer.toHexString(Integer.parseInt(sdsPID[interfaceNumber])) + "00FF01" + asciiToHex(textInputString).toUpperCase();
                                        outputString[interfaceNumber][0] = "AT+CTSP=1,3,"
                                                + sdsPID[interfaceNumber]
                                                + lineDelimiterString[interfaceNumber]
                                                + "AT+CTSDS=12,0,0,0,"
                                                + sdsE2eeFlagStr
                                                + lineDelimiterString[interfaceNumber]
                                                + "AT+CMGS="
                                                + issi
                                                + ","
                                                + textHexFormat.length() * 4
                                                + lineDelimiterString[interfaceNumber]
                                                + textHexFormat
                                                + ((char) 26);
                                        outputString[interfaceNumber][1] = "MESSAGE";
                                        if (dispatchMessage) {
                                            logType = QuaveTix_Logging.DISPATCH_MESSAGE;
                                        } else {
                                            logType = QuaveTix_Logging.MESSAGE;
                                        }
                                    }
                                }
                                // Befehlsausgabe für Quittungen
                                if (Pattern.matches(RECEIPT, parameterCode)) {
                                    // Receipts use receiptPID, receiptMaxLenght and the receipt
                                    // encryption flag, and they carry no offset. The payload is
                                    // the upper-case hex PID, the fixed 040101 and the text in
                                    // hex. With PID 204 and text OK this gives CC + 040101 + 4F4B,
                                    // which is 12 digits, so the length is 48.
                                    if (receiptSend[interfaceNumber].equals("true")) {
                                        String textInputString = parameterText;
                                        if (textInputString.length() > Integer.parseInt(receiptMaxLenght[interfaceNumber])) {
                                            textInputString = textInputString.substring(0, Integer.parseInt(receiptMaxLenght[interfaceNumber]));
                                        }
                                        textHexFormat = Integer.toHexString(Integer.parseInt(receiptPID[interfaceNumber])).toUpperCase() + "040101" + asciiToHex(textInputString).toUpperCase();
                                        outputString[interfaceNumber][0] = "AT+CTSP=1,3,"
                                                + receiptPID[interfaceNumber]
                                                + lineDelimiterString[interfaceNumber]
                                                + "AT+CTSDS=12,0,0,0,"
                                                + receiptE2eeFlagStr
                                                + lineDelimiterString[interfaceNumber]
                                                + "AT+CMGS="
                                                + issi
                                                + ","
                                                + textHexFormat.length() * 4
                                                + lineDelimiterString[interfaceNumber]
                                                + textHexFormat
                                                + ((char) 26);
                                        outputString[interfaceNumber][1] = "RECEIPT";
                                        logType = QuaveTix_Logging.RECEIPT;
                                    }
                                }

                                // Befehlsausgabe für Positionstrigger
                                if (Pattern.matches(POSITION, parameterCode)) {
                                    // Position requests always use encryption flag 0 and a CRLF
                                    // terminator whatever the device is configured for, and they
                                    // send a fixed six-hex-digit payload, hence the length 24,
                                    // chosen by positionFormat. The four formats exclude one
                                    // another, so exactly one assignment runs.
                                    if (positionTrigger[interfaceNumber].equals("true")) {
                                        String positionE2eeStr = "0";
                                        if (Pattern.matches("noTime", positionFormat[interfaceNumber])) {
                                            outputString[interfaceNumber][0] = "AT+CTSDS=12,0,0,0,"
                                                    + positionE2eeStr
                                                    + "\r\n"
                                                    + "AT+CMGS="
                                                    + issi
                                                    + ",24\r\n"
                                                    + "0A4400"
                                                    + ((char) 26);
                                        }
                                        if (Pattern.matches("timePos", positionFormat[interfaceNumber])) {
                                            outputString[interfaceNumber][0] = "AT+CTSDS=12,0,0,0,"
                                                    + positionE2eeStr
                                                    + "\r\n"
                                                    + "AT+CMGS="
                                                    + issi
                                                    + ",24\r\n"
                                                    + "0A4500"
                                                    + ((char) 26);
                                        }
                                        if (Pattern.matches("timeElapsed", positionFormat[interfaceNumber])) {
                                            outputString[interfaceNumber][0] = "AT+CTSDS=12,0,0,0,"
                                                    + positionE2eeStr
                                                    + "\r\n"
                                                    + "AT+CMGS="
                                                    + issi
                                                    + ",24\r\n"
                                                    + "0A4480"
                                                    + ((char) 26);
                                        }
                                        if (Pattern.matches("shortLIP", positionFormat[interfaceNumber])) {
                                            outputString[interfaceNumber][0] = "AT+CTSDS=12,0,0,0,"
                                                    + positionE2eeStr
                                                    + "\r\n"
                                                    + "AT+CMGS="
                                                    + issi
                                                    + ",24\r\n"
                                                    + "0A4580"
                                                    + ((char) 26);
                                        }
                                        outputString[interfaceNumber][1] = "GPS";
                                        logType = QuaveTix_Logging.POSITION;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            QuaveTix_Logging.doLog("Parser error, at device-number " + interfaceNumber + " Type: " + deviceType[interfaceNumber] + "\r\n", e, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.EXCEPTION);
                        }
                        break;
                    case "pocsagtransmitter":
                        break;
                    case "fms":
                        break;
                    case "zvei":
                        break;
                }
            }
            // A device without a command only logs a notice. The notice is left out for LOGIN,
            // LOGOUT, BATCH_START, BATCH_STOP, SUBSCRIBE, UNSUBSCRIBE and CONNECTION_TEST, for
            // which this method builds no command anyway.
            if (outputString[interfaceNumber][0] == null || outputString[interfaceNumber][0].equals("")) {
                if (!(parameterCode.equals(LOGIN)) && !(parameterCode.equals(LOGOUT)) && !(parameterCode.equals(BATCH_START)) && !(parameterCode.equals(BATCH_STOP)) && !(parameterCode.equals(SUBSCRIBE)) && !(parameterCode.equals(UNSUBSCRIBE)) && !(parameterCode.equals(CONNECTION_TEST))) {
                    QuaveTix_Logging.doLog("\r\nFunction disabled for this device (Interface " + interfaceNumber + ": " + interfaceName[interfaceNumber] + ") or evaluation of data impossible!\r\n", NO_EXCEPTION, QuaveTix_Logging.PARSER_WORKING, logType);
                }
            } else {
                // The command is queued first; it is passed on by the single sendDataToDevice call
                // after the loop.
                QuaveTix.deviceInterfaceOutput.offer(Integer.toString(interfaceNumber) + ":" + outputString[interfaceNumber][0]);
                QuaveTix_Logging.doLog("\r\nApplicationparser output (Interface " + interfaceNumber + ": " + interfaceName[interfaceNumber] + ") Command:\r\n" + outputString[interfaceNumber][0], NO_EXCEPTION, QuaveTix_Logging.PARSER_WORKING, logType);
            }
        }
        // Called even when this call queued nothing.
        QuaveTix.sendDataToDevice();
    }

    /**
     * Builds a regex alternation of the spellings of a 15-digit source, cut at fixed positions 3
     * and 7: the full number, the dotted form and the eight-digit ISSI, plus the seven-digit form
     * when the ISSI starts with 0. 123456701234567 gives
     * (123456701234567)|(123\.4567\.1234567)|(01234567)|(1234567), and 123456712345678 gives
     * (123456712345678)|(123\.4567\.12345678)|(12345678).
     */
    private static String sourceToRegexISSI(String inputSource) {
        String outputSource = null;
        String itsi = null;
        String issi8 = null;
        String issi7 = null;
        if (inputSource.length() > 7) {
            if (inputSource.substring(7, 8).equals("0")) {
                // Gegebenenfalls wird die ISSI auf 8-stellige GITSI und 7-stellige ISSI aufgespalten
                issi8 = inputSource.substring(7);
                issi7 = inputSource.substring(8);
                itsi = inputSource.substring(0, 3) + "\\." + inputSource.substring(3, 7) + "\\." + issi7;
                outputSource = "(" + inputSource + ")|(" + itsi + ")|(" + issi8 + ")|(" + issi7 + ")";
            } else {
                issi8 = inputSource.substring(7);
                itsi = inputSource.substring(0, 3) + "\\." + inputSource.substring(3, 7) + "\\." + issi8;
                outputSource = "(" + inputSource + ")|(" + itsi + ")|(" + issi8 + ")";
            }
        } else {
            issi8 = inputSource.substring(7);
            itsi = inputSource.substring(0, 3) + "\\." + inputSource.substring(3, 7) + "\\." + issi8;
            outputSource = "(" + inputSource + ")|(" + itsi + ")|(" + issi8 + ")";
        }
        return outputSource;
    }

    /**
     * Turns an OPTA text into a pattern that tolerates any spacing. Whitespace is removed and each
     * remaining character is followed by [ ]*, so AB 12 becomes A[ ]*B[ ]*1[ ]*2[ ]*, which also
     * matches AB12 or A B 1 2.
     */
    private static String sourceToRegexOPTA(String inputSource) {
        char[] chars = inputSource.replaceAll("\\s+", "").toCharArray();
        StringBuffer outputSource = new StringBuffer();

        for (int i = 0; i < chars.length; i++) {
            outputSource.append(chars[i] + "[ ]*");
        }
        return outputSource.toString();
    }

    /**
     * Expands each hex digit into exactly four bits, padded with zeros on the left, so A3 becomes
     * 10100011 and 0F becomes 00001111. A non-hex character makes Integer.parseInt throw
     * NumberFormatException.
     */
    private static String hexToBinary(final String hexValue) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hexValue.length(); i++) {
            String hexDigit = hexValue.substring(i, i + 1);
            String binFragment = Integer.toBinaryString(Integer.parseInt(hexDigit, 16));
            while (binFragment.length() < 4) {
                binFragment = "0" + binFragment;
            }
            output.append(binFragment);
        }
        return output.toString();
    }

    /**
     * Decodes a position from an SDS body that is deviceLength bits long and returns it as the two
     * URL-encoded query fragments &lat=... and &lon=.... The first two hex digits are skipped and
     * the rest is expanded to bits. Bits 4 to 28 give the longitude and bits 29 to 51 the
     * latitude, and each is multiplied by a fixed factor.
     */
    private static String[] LipToLatLon(String deviceInputString, String deviceLength) {
        String location = "";
        double latitude, longitude;
        String deviceLatLon[] = new String[2];
        deviceLatLon[0] = "";
        deviceLatLon[1] = "";

        // deviceLength/4 converts bits to hex digits, so a length of 64 keeps characters 2 to 15,
        // which is 14 hex digits or 56 bits. At least 52 bits are needed for the substrings below.
        location = hexToBinary(deviceInputString.substring(2, Integer.parseInt(deviceLength) / 4));

        // The 23-bit raw latitude is scaled by 2.14576e-05, so raw 2330000 gives about 49.9962.
        // Values above 90 are folded to negative: raw 8000000 gives 171.6608, which is written as
        // -8.3392. The negative branch prints a double and the positive branch a float, so the two
        // differ in their number of digits.
        latitude = Integer.parseInt(location.substring(29, 52), 2) * 2.14576e-05;
        if (latitude > 90.0) {
            deviceLatLon[0] = "-" + String.valueOf(180.0 - latitude);
        } else {
            deviceLatLon[0] = String.valueOf((float) latitude);
        }
        // The 25-bit raw longitude is scaled by 1.07288e-05 and folded in the same way above 180.
        // Raw 800000 gives about 8.583, and raw 32000000 gives 343.3216, which is written as about
        // -16.6784.
        longitude = Integer.parseInt(location.substring(4, 29), 2) * 1.07288e-05;
        if (longitude > 180.0) {
            deviceLatLon[1] = "-" + String.valueOf(360.0 - longitude);
        } else {
            deviceLatLon[1] = String.valueOf((float) longitude);
        }

        // Both values are trimmed and URL-encoded so that deviceParser can append the fragments to
        // the query as they are; its map log later strips the five characters of &lat= and &lon=.
        try {
            deviceLatLon[0] = "&lat=" + URLEncoder.encode(deviceLatLon[0].trim(), "UTF-8");
            deviceLatLon[1] = "&lon=" + URLEncoder.encode(deviceLatLon[1].trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            QuaveTix_Logging.doLog("", e, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.EXCEPTION);
        }
        return deviceLatLon;
    }

    // Hilfsfunktionen allgemein
    private static String getFormatedTimestamp() {
        // Returns the last six digits of the millisecond clock, so the value runs from 000000 to
        // 999999 and wraps every 1000 seconds; a clock ending in ...8123456 gives 123456. The
        // padding branch only applies to clock values shorter than six digits.
        String timestampString = Long.toString(System.currentTimeMillis());
        String formattedTimestampString = "";
        if (timestampString.length() >= 6) {
            formattedTimestampString = timestampString.substring(timestampString.length() - 6, timestampString.length());
        } else {
            formattedTimestampString = timestampString;
            switch (timestampString.length()) {
                case 0:
                    formattedTimestampString = "000000";
                    break;
                case 1:
                    formattedTimestampString = "00000" + timestampString;
                    break;
                case 2:
                    formattedTimestampString = "0000" + timestampString;
                    break;
                case 3:
                    formattedTimestampString = "000" + timestampString;
                    break;
                case 4:
                    formattedTimestampString = "00" + timestampString;
                    break;
                case 5:
                    formattedTimestampString = "0" + timestampString;
                    break;
            }
        }
        return formattedTimestampString;
    }

    /**
     * Concatenates the configured mcc and mnc of the interface, so 262 and 1001 give 2621001.
     */
    private static String getMccMnc(String gissi8, int interfaceNumber) {
        return mcc[interfaceNumber] + mnc[interfaceNumber];
    }

    /**
     * Normalises a number from a device report to mcc and mnc followed by an eight-digit ISSI,
     * accepting the same forms as formatToISSI but without a prefix. With mcc 262 and mnc 1001,
     * 1234567 gives 262100101234567, and a 15-digit input keeps its last eight digits behind this
     * device's mcc and mnc. Input that matches no form yields only 2621001.
     */
    private static String formatToGitsi(String input, int interfaceNumber) {
        String gissi8 = "";

        if (gissi8.equals("") && Pattern.matches("[0-9]{7}", input)) {
            gissi8 = "0" + input;
        }
        if (gissi8.equals("") && Pattern.matches("[0-9]{8}", input)) {
            gissi8 = input;
        }
        if (gissi8.equals("") && Pattern.matches("[0-9]{15}", input)) {
            gissi8 = input.substring(7);
        }
        if (gissi8.equals("") && Pattern.matches("[0-9]{3}\\.[0-9]{4}\\.[0-9]{7,8}", input)) {
            if (input.length() == 16) {
                gissi8 = "0" + input.substring(9);
            } else {
                gissi8 = input.substring(9);
            }
        }
        return getMccMnc(gissi8, interfaceNumber) + gissi8;
    }

    // Parsen der Geräteeingabe
    public static synchronized void deviceParser(String inputString, int interfaceNumber) {
        // Fehlerbehandlung
        try {
            // Called once for each received line. The line is stored first: an interface number
            // outside the arrays, or arrays that do not exist yet, throws here, and the catch ends
            // the call without logging.
            deviceInputString[interfaceNumber] = inputString;

            if (deviceType[interfaceNumber].toLowerCase() == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Lines that are empty, or exactly AT or OK after trimming, are logged only when the debug
        // flag is 3.
        if ((deviceInputString[interfaceNumber] != null && !Pattern.matches("", deviceInputString[interfaceNumber].trim()) && !Pattern.matches("AT", deviceInputString[interfaceNumber].trim()) && !Pattern.matches("OK", deviceInputString[interfaceNumber].trim())) || (deviceInputString[interfaceNumber] != null && QuaveTix_Logging.getDebugFlag() == 3)) {
            QuaveTix_Logging.doLog("Deviceparser input(" + interfaceNumber + "," + deviceInputString[interfaceNumber].length() + "): " + deviceInputString[interfaceNumber], NO_EXCEPTION, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.NO_TYPE);
        }

        // The line passes through three blocks in this order: continuation lines (line number
        // above 1), first body lines (line number 1) and headers (line number 0). A block that
        // resets the number to 0 lets the same line fall through to the header block. A line that
        // moves the number from 1 to 2 is not read again by the continuation block, because that
        // block has already run.
        int logType = QuaveTix_Logging.NO_TYPE;
        // Folgezeilen mehrzeiliger Meldungen auswerten
        if (deviceLineNumber[interfaceNumber] > 1) {
            switch (deviceType[interfaceNumber].toLowerCase()) {
                case "tetra":
                    try {
                        // In a SIM_OPTA block each line is split at commas. A line whose first
                        // field is 3 supplies the OPTA from its second field, sets the bosnet type
                        // to 1 when it is configured as auto, and ends the block. Other non-empty
                        // lines advance the counter, and an empty line ends the block without an
                        // OPTA.
                        switch (deviceMessageType[interfaceNumber]) {
                            // Prüfen der Operta-Meldung für Sprechwunsch
                            case "SIM_OPTA":
                                if (!deviceInputString[interfaceNumber].trim().equals("")) {
                                    String[] deviceFeedbackParameter = deviceInputString[interfaceNumber].trim().split(Pattern.quote(","));
                                    if (deviceFeedbackParameter[0].equals("3")) {
                                        if (QuaveTix.deviceBosnetTypeConfiguration[interfaceNumber].equals("auto")) {
                                            QuaveTix.deviceBosnetType[interfaceNumber] = 1;
                                        }
                                        QuaveTix.deviceOPTA[interfaceNumber] = deviceFeedbackParameter[1];
                                        deviceLineNumber[interfaceNumber] = 0;
                                        deviceMessageType[interfaceNumber] = null;
                                    } else {
                                        deviceLineNumber[interfaceNumber]++;
                                    }
                                } else {
                                    deviceLineNumber[interfaceNumber] = 0;
                                    deviceMessageType[interfaceNumber] = null;
                                }
                                break;
                            default:
                                // Any other message type resets the counter, so the next line is
                                // read as a header.
                                deviceLineNumber[interfaceNumber] = 0;
                                break;
                        }
                    } catch (Exception e) {
                        QuaveTix_Logging.doLog("Parser error, at device-number " + interfaceNumber + " Type: " + deviceType[interfaceNumber] + "\r\n", e, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.EXCEPTION);
                    }
                    break;
                case "pocsagreceiver":
                    break;
                case "fms":
                    break;
            }
        }

        if (deviceLineNumber[interfaceNumber] == 1) {
            switch (deviceType[interfaceNumber].toLowerCase()) {
                case "tetra":
                    try {
                        switch (deviceMessageType[interfaceNumber]) {
                            // Prüfen der ersten Status-Zeile
                            case "STATUS":
                                // A status body is exactly four upper-case hex digits followed by
                                // the delimiter, such as 8003 and CRLF. The value is compared with
                                // every configured status, and a later match overwrites an earlier
                                // one; a value that matches none leaves deviceCode null, so
                                // nothing is forwarded. Any other line resets the counter and is
                                // examined again as a header below.
                                if (Pattern.matches("^[0-9A-F]{4}(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber])) {
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusEmergencyHigh[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = EMERGENCY_CALL_HIGH;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusEmergencyLow[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = EMERGENCY_CALL_LOW;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusClear[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = CLEAR;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusToQuater[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = TO_QUATER;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusResponding[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = RESPONDING;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusOnScene[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = ON_SCENE;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusCallRequest[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = CALL_REQUEST;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusNoService[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = NO_SERVICE;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusfacilityEnroute[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = FACILITY_ENROUTE;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusfacilityArrived[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = FACILITY_ARRIVED;
                                    }
                                    if (deviceInputString[interfaceNumber].substring(0, 4).equals(statusManualAcknowledge[interfaceNumber])) {
                                        deviceCode[interfaceNumber] = MANUAL_ACKNOWLEDGE;
                                    }
                                    logType = QuaveTix_Logging.STATUS;
                                } else {
                                    deviceLineNumber[interfaceNumber] = 0;
                                }
                                break;
                            // Prüfen der ersten SDS-Zeile
                            case "SDS":
                                // The body must be exactly deviceLength/4 upper-case hex digits,
                                // so 12 digits for a header length of 48. A body starting with 0A
                                // is decoded as a position (code POSITION, empty text, lat and lon
                                // from LipToLatLon), and one starting with DC becomes RECEIPT. Any
                                // other body keeps deviceCode null.
                                if (Pattern.matches("^[0-9A-F]{" + Integer.toString(Integer.parseInt(deviceLength[interfaceNumber]) / 4) + "}(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber])) {
                                    logType = QuaveTix_Logging.MESSAGE;
                                    // String enthält GPS
                                    if (Pattern.matches("^0A.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber])) {
                                        deviceMessageType[interfaceNumber] = "LIP";
                                        deviceCode[interfaceNumber] = POSITION;
                                        logType = QuaveTix_Logging.POSITION;
                                        deviceText[interfaceNumber] = "";
                                        String[] returnLatLonString = LipToLatLon(deviceInputString[interfaceNumber], deviceLength[interfaceNumber]);
                                        deviceLat[interfaceNumber] = returnLatLonString[0];
                                        deviceLon[interfaceNumber] = returnLatLonString[1];
                                    }
                                    // String enthält Quittung
                                    if (Pattern.matches("^DC.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber])) {
                                        deviceMessageType[interfaceNumber] = "RECEIPT";
                                        deviceCode[interfaceNumber] = RECEIPT;
                                        logType = QuaveTix_Logging.RECEIPT;
                                    }
                                    // String enthält weder GPS noch Quittung
                                    if (deviceCode[interfaceNumber] == null) {
                                        deviceText[interfaceNumber] = null;
                                    }
                                } else {
                                    deviceLineNumber[interfaceNumber] = 0;
                                }
                                break;
                            case "TEXT":
                                break;
                            // Prüfen der ersten OPTA-Zeile
                            case "SIM_OPTA":
                                // The first line after +SIM: moves the block to line number 2 only
                                // if it has content, so empty lines right after the header are
                                // skipped.
                                if (!deviceInputString[interfaceNumber].trim().equals("")) {
                                    deviceLineNumber[interfaceNumber] = 2;
                                }
                                break;
                            default:
                                deviceLineNumber[interfaceNumber] = 0;
                                break;
                        }
                    } catch (Exception e) {
                        QuaveTix_Logging.doLog("Parser error, at device-number " + interfaceNumber + " Type: " + deviceType[interfaceNumber] + "\r\n", e, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.EXCEPTION);
                    }
                    break;
                case "pocsagreceiver":
                    break;
                case "fms":
                    break;
            }

            // Ruecksetzen der Daten wenn die LineNumber zurueckgesetzt wurde
            if (deviceLineNumber[interfaceNumber] == 0) {
                // A body line rejected above clears the collected report, so the header block that
                // follows examines this line from a clean state.
                deviceMessageType[interfaceNumber] = null;
                deviceCode[interfaceNumber] = null;
                deviceSource[interfaceNumber] = null;
                deviceSourceOriginally[interfaceNumber] = null;
                deviceSourceRegexp[interfaceNumber] = null;
                deviceDestination[interfaceNumber] = null;
                deviceText[interfaceNumber] = null;
                deviceLength[interfaceNumber] = null;
                deviceLat[interfaceNumber] = "";
                deviceLon[interfaceNumber] = "";
            }
        }
        // Every header test below also requires deviceMessageType to be null, so the first
        // matching pattern wins and the later tests are skipped. Every pattern ends with the
        // masked delimiter, so lines must arrive with their terminator still attached.
        if (deviceLineNumber[interfaceNumber] == 0) {
            switch (deviceType[interfaceNumber].toLowerCase()) {
                case "tetra":
                    try {
                        // Prüfen auf OK/ERROR-Meldung
                        if ((asciiToHex(deviceInputString[interfaceNumber].trim()).equals("4f4b") || Pattern.matches("^\\+CME ERROR: [0-9]{1,3}(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber])) && deviceMessageType[interfaceNumber] == null) {
                            // Only a bare OK, compared through its hex form, or +CME ERROR:
                            // followed by one to three digits counts as feedback. It is passed to
                            // QuaveTix.setLastDeviceFeedback and typed FEEDBACK, which the
                            // output step later clears without forwarding.
                            QuaveTix.setLastDeviceFeedback(deviceInputString[interfaceNumber], interfaceNumber);
                            deviceMessageType[interfaceNumber] = "FEEDBACK";
                        }

                        // Prüfen auf Statuseingang
                        if (Pattern.matches("^\\+CTSDSR: (13|109)\\,.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // The header is split after the nine characters of "+CTSDSR: ", and
                            // field 1 is the sender. With mcc 262 and mnc 1001, +CTSDSR:
                            // 13,1234567,... gives the source 262100101234567. An eight-digit
                            // sender gets mcc and mnc without the zero, and longer senders are
                            // kept as they are.
                            String atStringParameter[] = deviceInputString[interfaceNumber].substring(9).split(Pattern.quote(","));
                            deviceSource[interfaceNumber] = atStringParameter[1];
                            // Wenn die ISSI 7-stellig ist, wird der MCC/MNC der Konfigurations-Datei entnommen und ein 0 angehaengt
                            if (Pattern.matches("[0-9]{7}", atStringParameter[1])) {
                                deviceSource[interfaceNumber] = mcc[interfaceNumber] + mnc[interfaceNumber] + "0" + atStringParameter[1];
                            }
                            if (Pattern.matches("[0-9]{8}", atStringParameter[1])) {
                                deviceSource[interfaceNumber] = mcc[interfaceNumber] + mnc[interfaceNumber] + atStringParameter[1];
                            }
                            deviceLineNumber[interfaceNumber] = 1;
                            deviceMessageType[interfaceNumber] = "STATUS";
                            deviceSourceOriginally[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + deviceSource[interfaceNumber];
                            deviceSourceRegexp[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + sourceToRegexISSI(deviceSource[interfaceNumber]);
                        }

                        // Prüfen auf SDS-Eingang
                        if (Pattern.matches("^\\+CTSDSR: (12|108),.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // Senders are handled as for status, and field 5 with the delimiter
                            // removed is the body length in bits. +CTSDSR:
                            // 12,1234567,0,7654321,0,48 with CRLF gives deviceLength 48, so the
                            // next line must be 12 hex digits.
                            String atStringParameter[] = deviceInputString[interfaceNumber].substring(9).split(Pattern.quote(","));
                            deviceSource[interfaceNumber] = atStringParameter[1];
                            // Wenn die ISSI 7-stellig ist, wird der MCC/MNC der Konfigurations-Datei entnommen und ein 0 angehaengt
                            if (Pattern.matches("[0-9]{7}", atStringParameter[1])) {
                                deviceSource[interfaceNumber] = mcc[interfaceNumber] + mnc[interfaceNumber] + "0" + atStringParameter[1];
                            }
                            if (Pattern.matches("[0-9]{8}", atStringParameter[1])) {
                                deviceSource[interfaceNumber] = mcc[interfaceNumber] + mnc[interfaceNumber] + atStringParameter[1];
                            }
                            deviceLineNumber[interfaceNumber] = 1;
                            deviceMessageType[interfaceNumber] = "SDS";
                            deviceLength[interfaceNumber] = atStringParameter[5].replaceAll(lineDelimiterStringMasked[interfaceNumber], "");
                            deviceSourceOriginally[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + deviceSource[interfaceNumber];
                            deviceSourceRegexp[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + sourceToRegexISSI(deviceSource[interfaceNumber]);
                        }

                        // Prüfen auf Eingang Sprechwunschtext
                        if (Pattern.matches("^\\+CSPBTOPTA: [0-9]{1,3}\\,3\\,.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && pttUseOPTA[interfaceNumber].equals("true") && deviceMessageType[interfaceNumber] == null) {
                            // The line is split after the twelve characters of "+CSPBTOPTA: ", and
                            // the first 23 characters of field 2 form the OPTA source. The report
                            // is code PTT and needs no body line. A shorter field makes substring
                            // throw, and the whole header block then ends in the catch.
                            String atStringParameter[] = deviceInputString[interfaceNumber].substring(12).split(Pattern.quote(","));
                            deviceSourceOriginally[interfaceNumber] = pttPrefix[interfaceNumber] + ":" + atStringParameter[2].substring(0, 23);
                            deviceSourceRegexp[interfaceNumber] = pttPrefix[interfaceNumber] + ":" + sourceToRegexOPTA(atStringParameter[2].substring(0, 23));
                            deviceCode[interfaceNumber] = PTT;
                            deviceMessageType[interfaceNumber] = "PTT";
                            logType = QuaveTix_Logging.VOICE;
                        }
                        // Prüfen auf Eingang Sprechwunschtext für Geräte ohne CSPBTOPTA
                        if (Pattern.matches("^\\+ENCR: 15\\,.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && pttUseOPTA[interfaceNumber].equals("true") && deviceMessageType[interfaceNumber] == null) {
                            // Same as the +CSPBTOPTA case for devices that report the text through
                            // +ENCR: 15; here the OPTA is field 1, after the seven-character
                            // prefix.
                            String atStringParameter[] = deviceInputString[interfaceNumber].substring(7).split(Pattern.quote(","));
                            deviceSourceOriginally[interfaceNumber] = pttPrefix[interfaceNumber] + ":" + atStringParameter[1].substring(0, 23);
                            deviceSourceRegexp[interfaceNumber] = pttPrefix[interfaceNumber] + ":" + sourceToRegexOPTA(atStringParameter[1].substring(0, 23));
                            deviceCode[interfaceNumber] = PTT;
                            deviceMessageType[interfaceNumber] = "PTT";
                            logType = QuaveTix_Logging.VOICE;
                        }

                        // Prüfen auf Eingang Sprechwunschanfang
                        if (Pattern.matches("^\\+CTXG.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && !pttUseOPTA[interfaceNumber].equals("true") && deviceMessageType[interfaceNumber] == null) {
                            try {
                                // With more than five fields, field 5 is the speaker and is
                                // normalised like a status sender. Otherwise, when ownPttOn is
                                // set, the source is the device's own ITSI from
                                // QuaveTix.deviceItsi or, if none is known, the interface name
                                // with an empty pattern; without it there is no source and nothing
                                // is reported. The source is kept in lastPtt for the release line,
                                // and errors in this branch are ignored.
                                String atStringParameter[] = deviceInputString[interfaceNumber].substring(7).split(Pattern.quote(","));
                                if (atStringParameter.length > 5) {
                                    deviceSource[interfaceNumber] = atStringParameter[5].trim();
                                    // Wenn die ISSI 7-stellig ist, wird der MCC/MNC der Konfigurations-Datei entnommen und ein 0 angehaengt
                                    if (Pattern.matches("[0-9]{7}", deviceSource[interfaceNumber])) {
                                        deviceSource[interfaceNumber] = mcc[interfaceNumber] + mnc[interfaceNumber] + "0" + deviceSource[interfaceNumber];
                                    }
                                    if (Pattern.matches("[0-9]{8}", deviceSource[interfaceNumber])) {
                                        deviceSource[interfaceNumber] = mcc[interfaceNumber] + mnc[interfaceNumber] + deviceSource[interfaceNumber];
                                    }
                                    deviceSourceOriginally[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + deviceSource[interfaceNumber];
                                    deviceSourceRegexp[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + sourceToRegexISSI(deviceSource[interfaceNumber]);
                                } else {
                                    if (ownPttOn[interfaceNumber] == true) {
                                        if (QuaveTix.deviceItsi[interfaceNumber] != null && !QuaveTix.deviceItsi[interfaceNumber].equals("")) {
                                            deviceSourceOriginally[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + QuaveTix.deviceItsi[interfaceNumber];
                                            deviceSourceRegexp[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + sourceToRegexISSI(QuaveTix.deviceItsi[interfaceNumber]);
                                        } else {
                                            deviceSourceOriginally[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + QuaveTix.interfaceName[interfaceNumber];
                                            deviceSourceRegexp[interfaceNumber] = "";
                                        }
                                    }
                                }
                                lastPtt[interfaceNumber] = deviceSourceOriginally[interfaceNumber];
                                lastPttRegexp[interfaceNumber] = deviceSourceRegexp[interfaceNumber];
                                deviceCode[interfaceNumber] = PTT;
                                deviceMessageType[interfaceNumber] = "PTT";
                                logType = QuaveTix_Logging.VOICE;
                                // ohne Quelle nicht melden, damit die folgenden Zeilen wieder ausgewertet werden
                                if (deviceSourceOriginally[interfaceNumber] == null) {
                                    deviceMessageType[interfaceNumber] = null;
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Prüfen auf Eingang Sprechwunschende
                        if (Pattern.matches("^\\+CDTXC.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && !pttUseOPTA[interfaceNumber].equals("true") && deviceMessageType[interfaceNumber] == null) {
                            try {
                                // A release is reported only after a start has been stored. The
                                // stored source is used up, so a second +CDTXC without a new +CTXG
                                // is not forwarded.
                                if (lastPtt[interfaceNumber] != null && lastPttRegexp[interfaceNumber] != null) {
                                    deviceSourceOriginally[interfaceNumber] = lastPtt[interfaceNumber];
                                    lastPtt[interfaceNumber] = null;
                                    deviceSourceRegexp[interfaceNumber] = lastPttRegexp[interfaceNumber];
                                    lastPttRegexp[interfaceNumber] = null;
                                    deviceCode[interfaceNumber] = PTT_RELEASE;
                                    deviceMessageType[interfaceNumber] = "PTT_RELEASE";
                                    logType = QuaveTix_Logging.VOICE;
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Prüfen auf Eingang CurrentCellInfo
                        if (Pattern.matches("^\\+CTICN.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // Field 11 of the cell info line is normalised by formatToGitsi and
                            // passed to QuaveTix.setRegisteredGitsi. No message type is set,
                            // so nothing is forwarded.
                            String deviceFeedbackParameter[] = deviceInputString[interfaceNumber].trim().substring(7).split(Pattern.quote(","));
                            QuaveTix.setRegisteredGitsi(formatToGitsi(deviceFeedbackParameter[11], interfaceNumber), interfaceNumber);
                            logType = QuaveTix_Logging.VOICE;
                        }
                        // Prüfen auf Eingang Verbindungsmeldung
                        if (Pattern.matches("^\\+CTCC.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                            logType = QuaveTix_Logging.VOICE;
                        }
                        // Prüfen auf Zugriffsart
                        if (Pattern.matches("^\\+CTOM.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // The digit after the seven characters of "+CTOM: " sets the operation
                            // mode: 0 gives TMO and 1 gives DMO, and any other value leaves it
                            // unchanged.
                            if (deviceInputString[interfaceNumber].trim().substring(7).equalsIgnoreCase("0")) {
                                QuaveTix.deviceOperationMode[interfaceNumber] = "TMO";
                            }
                            if (deviceInputString[interfaceNumber].trim().substring(7).equalsIgnoreCase("1")) {
                                QuaveTix.deviceOperationMode[interfaceNumber] = "DMO";
                            }
                        }
                        // Prüfen auf DMO-Einstellung
                        if (Pattern.matches("^\\+CSPTSS:.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // Here the digit follows the nine characters of "+CSPTSS: ", and 1
                            // gives TMO while 2 gives DMO. The +CTGS branch below queues an
                            // AT+CSPTSS? query.
                            if (deviceInputString[interfaceNumber].trim().substring(9).equalsIgnoreCase("1")) {
                                QuaveTix.deviceOperationMode[interfaceNumber] = "TMO";
                            }
                            if (deviceInputString[interfaceNumber].trim().substring(9).equalsIgnoreCase("2")) {
                                QuaveTix.deviceOperationMode[interfaceNumber] = "DMO";
                            }
                        }

                        // Prüfen auf Simkartendaten
                        if (Pattern.matches("^\\+SIM: .*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // +SIM: opens a multi-line block, which the line-number-1 and
                            // continuation branches read until a line with field 3 yields the
                            // OPTA.
                            deviceLineNumber[interfaceNumber] = 1;
                            deviceMessageType[interfaceNumber] = "SIM_OPTA";
                        }
                        // Prüfen auf Optraseadresse direkt
                        if (Pattern.matches("^\\+CSPBOPTA:.{20,26}(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // The text after the eleven characters of "+CSPBOPTA: " is stored as
                            // the OPTA. When the bosnet type is auto it becomes 2, which makes
                            // getSdsOffsetString put 24 spaces in front of every SDS.
                            if (QuaveTix.deviceBosnetTypeConfiguration[interfaceNumber].equals("auto")) {
                                QuaveTix.deviceBosnetType[interfaceNumber] = 2;
                            }
                            QuaveTix.deviceOPTA[interfaceNumber] = deviceInputString[interfaceNumber].trim().substring(11);
                        }

                        // Prüfen auf Rufnummerdaten
                        if (Pattern.matches("^\\+CNUMF: .*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // Field 1 of the +CNUMF line becomes the device ITSI, which the +CTXG
                            // branch uses as the own push-to-talk source.
                            String deviceFeedbackParameter[] = deviceInputString[interfaceNumber].trim().substring(7).split(Pattern.quote(","));
                            QuaveTix.deviceItsi[interfaceNumber] = deviceFeedbackParameter[1];
                        }
                        // Prüfen auf Rufnummerdaten abweichendes Format
                        if (Pattern.matches("^[0-9]{15}(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // A bare 15-digit line is also taken as the ITSI.
                            QuaveTix.deviceItsi[interfaceNumber] = deviceInputString[interfaceNumber].trim();
                        }
                        // Prüfen auf Herstellerdaten
                        if (Pattern.matches("^\\+GMI.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // The manufacturer text is everything after the first five characters,
                            // trimmed.
                            QuaveTix.deviceManufacturerIdentity[interfaceNumber] = deviceInputString[interfaceNumber].substring(5).trim();
                        }
                        // Prüfen auf neue Gitsi
                        if (Pattern.matches("^\\+CTGS.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // Field 1 becomes the registered GITSI. An AT+CSPTSS? query is then
                            // queued and sent straight away.
                            String deviceFeedbackParameter[] = deviceInputString[interfaceNumber].trim().substring(6).split(Pattern.quote(","));
                            QuaveTix.setRegisteredGitsi(formatToGitsi(deviceFeedbackParameter[1], interfaceNumber), interfaceNumber);

                            QuaveTix.deviceInterfaceOutput.offer(Integer.toString(interfaceNumber) + ":" + "AT+CSPTSS?" + lineDelimiterString[interfaceNumber]);
                            QuaveTix.sendDataToDevice();
                        }
                        // Prüfen auf Gruppenruf wird unterstützt
                        if (Pattern.matches("^\\+CTDGR.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // These line kinds are typed FEEDBACK or UNSOLICITED only to stop the
                            // later tests. The output step clears both types, so such lines are
                            // never forwarded.
                            deviceMessageType[interfaceNumber] = "FEEDBACK";
                        }
                        // Prüfen auf Gerätekennung
                        if (Pattern.matches("^\\+GCLI.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "FEEDBACK";
                        }
                        // Prüfen auf Gerätestatus
                        if (Pattern.matches("^\\+CREG.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "FEEDBACK";
                        }

                        // Prüfen auf CurrentBTS-Meldung
                        if (Pattern.matches("^\\+CTBCT.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "FEEDBACK";
                        }
                        // Prüfen auf CallReport-Meldung
                        if (Pattern.matches("^\\+CTCR.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf CMGS-Meldung
                        if (Pattern.matches("^\\+CMGS.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf Zeichenketteneinstellung
                        if (Pattern.matches("^\\+CNUMD.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf ISSI-Status
                        if (Pattern.matches("^\\+CSPDCS.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf ICP
                        if (Pattern.matches("^\\+CSPICP.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf Alive
                        if (Pattern.matches("^\\+CSPTD.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf Dmosetting
                        if (Pattern.matches("^\\+CSPTSSA.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf CurrentBTS
                        if (Pattern.matches("^\\+CTBCT.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf CallReport
                        if (Pattern.matches("^\\+CTCR.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf OptraseAdresse
                        if (Pattern.matches("^\\+CTOCP.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf OptraseAdresse
                        if (Pattern.matches("^\\+CTOCP.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf DTMF
                        if (Pattern.matches("^\\+CTXI.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf DTMF
                        if (Pattern.matches("^\\+CTXN.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                        // Prüfen auf DTMF
                        if (Pattern.matches("^\\+CTXW.*(" + lineDelimiterStringMasked[interfaceNumber] + "){1}$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            deviceMessageType[interfaceNumber] = "UNSOLICITED";
                        }
                    } catch (Exception e) {
                        QuaveTix_Logging.doLog("Parser error, at device-number " + interfaceNumber + " Type: " + deviceType[interfaceNumber] + "\r\n", e, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.EXCEPTION);
                    }
                    break;
                case "pocsagreceiver":
                    try {
                        // Prüfen auf Textausgang Pocsagreceiver
                        if (Pattern.matches("^.*" + lineDelimiterStringMasked[interfaceNumber] + "$", deviceInputString[interfaceNumber]) && deviceMessageType[interfaceNumber] == null) {
                            // A pocsag receiver line that ends in the delimiter is forwarded whole
                            // as MESSAGE, with the delimiter removed and the interface name as
                            // source.
                            deviceText[interfaceNumber] = deviceInputString[interfaceNumber].replaceAll(lineDelimiterStringMasked[interfaceNumber], "");
                            deviceCode[interfaceNumber] = MESSAGE;
                            deviceSourceOriginally[interfaceNumber] = apiPrefix[interfaceNumber] + ":" + interfaceName[interfaceNumber];
                            deviceMessageType[interfaceNumber] = "TEXT";
                            deviceLineNumber[interfaceNumber] = 1;
                        }
                    } catch (Exception e) {
                        QuaveTix_Logging.doLog("Parser error, at device-number " + interfaceNumber + " Type: " + deviceType[interfaceNumber] + "\r\n", e, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.EXCEPTION);
                    }
                    break;
                case "fms":
                    break;
            }

            // Ruecksetzen der Daten wenn kein MessageType gefunden wurde
            if (deviceMessageType[interfaceNumber] == null) {
                // A line that matched no header clears the per-report fields, so values left over
                // from earlier lines do not reach the next report.
                deviceCode[interfaceNumber] = null;
                deviceSource[interfaceNumber] = null;
                deviceDestination[interfaceNumber] = null;
                deviceText[interfaceNumber] = null;
                deviceLength[interfaceNumber] = null;
                deviceLat[interfaceNumber] = "";
                deviceLon[interfaceNumber] = "";
            }
        }

        // outputString stays null unless a complete report is built. A status from 262100101234567
        // on interface radio1 gives
        // code=CLEAR&source=TETRA%3A262100101234567&source_regexp=...&destination=radio1.
        String outputString = null;
        if (deviceMessageType[interfaceNumber] != null) {
            switch (deviceMessageType[interfaceNumber]) {
                case "STATUS":
                case "PTT":
                case "PTT_RELEASE":
                    // Status and push-to-talk reports need both a code and a source; a status
                    // value that matched no code, or a push-to-talk without a source, produces no
                    // output.
                    if (deviceCode[interfaceNumber] != null && deviceSourceOriginally[interfaceNumber] != null) {
                        try {
                            outputString = "code=" + URLEncoder.encode(deviceCode[interfaceNumber].trim(), "UTF-8") + "&source=" + URLEncoder.encode(deviceSourceOriginally[interfaceNumber].trim(), "UTF-8") + "&source_regexp=" + URLEncoder.encode(deviceSourceRegexp[interfaceNumber].trim(), "UTF-8") + "&destination=" + URLEncoder.encode(interfaceName[interfaceNumber].trim(), "UTF-8");
                        } catch (Exception e) {
                            QuaveTix_Logging.doLog("", e, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.EXCEPTION);
                        }
                    }
                    break;
                case "TEXT":
                    try {
                        // Pocsag text has no source pattern, and lat and lon are empty strings
                        // here.
                        outputString = "code=" + URLEncoder.encode(deviceCode[interfaceNumber].trim(), "UTF-8") + "&source=" + URLEncoder.encode(deviceSourceOriginally[interfaceNumber].trim(), "UTF-8") + "&destination=" + URLEncoder.encode(interfaceName[interfaceNumber].trim(), "UTF-8") + "&text=" + URLEncoder.encode(deviceText[interfaceNumber].trim(), "UTF-8") + deviceLat[interfaceNumber] + deviceLon[interfaceNumber];
                    } catch (Exception e) {
                        QuaveTix_Logging.doLog("", e, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.EXCEPTION);
                    }
                    break;
                case "LIP":
                case "SDS":
                case "RECEIPT":
                    try {
                        // Position reports append the ready &lat= and &lon= fragments, and a
                        // receipt carries no text. Exceptions in this branch are dropped without
                        // logging and leave outputString null.
                        String textString = "";
                        if (deviceText[interfaceNumber] != null) {
                            textString = "&text=" + URLEncoder.encode(deviceText[interfaceNumber].trim(), "UTF-8");
                        }
                        outputString = "code=" + URLEncoder.encode(deviceCode[interfaceNumber].trim(), "UTF-8") + "&source=" + URLEncoder.encode(deviceSourceOriginally[interfaceNumber].trim(), "UTF-8") + "&source_regexp=" + URLEncoder.encode(deviceSourceRegexp[interfaceNumber].trim(), "UTF-8") + "&destination=" + URLEncoder.encode(interfaceName[interfaceNumber].trim(), "UTF-8") + textString + deviceLat[interfaceNumber] + deviceLon[interfaceNumber];
                    } catch (Exception e) {
                    }
                    break;
                // Mehrzeilige OPTA-Meldung wird nicht weitergeleitet
                case "SIM_OPTA":
                    // SIM_OPTA stays set, so the block continues with the next line.
                    break;
                default:
                    // FEEDBACK, UNSOLICITED and any other type are cleared here and produce no
                    // output.
                    deviceMessageType[interfaceNumber] = null;
                    break;
            }
        }
        // Doublettenunterdrückung - Beginn
        String doubletteTestString = "";
        // A report counts as a duplicate when the same code:source key was forwarded within
        // doubletteSuppression milliseconds; the key uses the plain source, not the pattern.
        boolean noDoublette = true;
        if (outputString != null) {
            // Prüfsumme aus Code und Quellrufnummer bilden
            doubletteTestString = deviceCode[interfaceNumber] + ":" + deviceSourceOriginally[interfaceNumber];
            if (!(doubletteSuppression.equals("0"))) {
                // Veraltete Testeinträge vor der Prüfung entfernen
                while (latestDoubletteTestStack.peek() != null) {
                    // Entries are in send order, so expired ones sit at the head and the purge
                    // stops at the first live entry. An entry expires when its timestamp plus the
                    // window is at most now: 120000 + 2500 = 122500 has expired at 122500. After
                    // the six-digit clock wraps, for example last check 999800 and now 000500, the
                    // last check is greater than now, so the whole queue is emptied.
                    if (latestDoubletteTestStack.peek().length() < 6) {
                        latestDoubletteTestStack.remove();
                    } else {
                        int current_timestamp = Integer.parseInt(getFormatedTimestamp());
                        int expiration_timestamp = Integer.parseInt(latestDoubletteTestStack.peek().substring(0, 6)) + Integer.parseInt(doubletteSuppression);
                        if (expiration_timestamp <= current_timestamp || latestDoubletteTestTimestamp > current_timestamp) {
                            latestDoubletteTestStack.remove();
                        } else {
                            break;
                        }
                    }
                }
                // Stored after the purge so that the next call can detect a wrap relative to this
                // check.
                latestDoubletteTestTimestamp = Integer.parseInt(getFormatedTimestamp());
                if (latestDoubletteTestStack.peek() != null) {
                    Iterator<String> latestDoubletteTestStackIterator = latestDoubletteTestStack.iterator();
                    while (latestDoubletteTestStackIterator.hasNext()) {
                        String nextElement = latestDoubletteTestStackIterator.next();
                        // substring(7) removes the six timestamp digits and the colon, leaving the
                        // key to compare.
                        String oldDoubletteTestString = nextElement.substring(7, nextElement.length());
                        if (oldDoubletteTestString.equals(doubletteTestString)) {
                            noDoublette = false;
                        }
                    }
                }
            }
        }
        // Doublettenunterdrückung - Ende

        if (logType == QuaveTix_Logging.POSITION) {
            try {
                // Logs a map link built from the numbers after the five-character &lat= and &lon=
                // prefixes; any failure here is ignored.
                QuaveTix_Logging.doLog("Openstreetmap-URL: https://www.openstreetmap.org/#map=19/" + deviceLat[interfaceNumber].substring(5) + "/" + deviceLon[interfaceNumber].substring(5), NO_EXCEPTION, QuaveTix_Logging.PARSER_WORKING, logType);
            } catch (Exception e) {
            }
        }

        // The stored line is cleared on every call; multi-line state lives in deviceLineNumber and
        // deviceMessageType.
        deviceInputString[interfaceNumber] = "";

        if (outputString != null) {
            // A finished report resets all per-report state, whether it is a duplicate or not, so
            // the next line is read as a header.
            deviceLineNumber[interfaceNumber] = 0;
            deviceMessageType[interfaceNumber] = null;
            deviceCode[interfaceNumber] = null;
            deviceSource[interfaceNumber] = null;
            deviceSourceOriginally[interfaceNumber] = null;
            deviceSourceRegexp[interfaceNumber] = null;
            deviceDestination[interfaceNumber] = null;
            deviceText[interfaceNumber] = null;
            deviceLat[interfaceNumber] = "";
            deviceLon[interfaceNumber] = "";

            if (noDoublette) {
                try {
                    // The key is recorded only after sendNetworkData returns. If sending throws,
                    // the report is not remembered, so a repeat of it is forwarded again.
                    QuaveTix.sendNetworkData(outputString, false);
                    // Den gerade abgesendeten Wert in den Stack für die Doublettenunterdrückung packen
                    if (!(doubletteSuppression.equals("0"))) {
                        latestDoubletteTestStack.offer(getFormatedTimestamp() + ":" + doubletteTestString);
                    }
                } catch (Exception e) {
                    QuaveTix_Logging.doLog("", e, QuaveTix_Logging.PARSER_WORKING, QuaveTix_Logging.EXCEPTION);
                }
                QuaveTix_Logging.doLog("Deviceparser output(" + outputString.length() + "): " + outputString, NO_EXCEPTION, QuaveTix_Logging.PARSER_WORKING, logType);
            } else {
                QuaveTix_Logging.doLog("Doublette detected(" + outputString.length() + "): " + outputString, NO_EXCEPTION, QuaveTix_Logging.PARSER_WORKING, logType);
                // Duplicates are logged and then discarded.
                outputString = null;
            }
        }
    }
}
