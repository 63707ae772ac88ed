/*
 * Decides by level and debug flag whether a message is written, and writes it to a timestamped log
 * file through a java.util.logging Logger. doLog filters each call and passes accepted messages to
 * logInfoMessage, which builds a block of type header, message text and stack trace. Text reaches
 * the file only after startLog has opened a handler. setDebugFlag must be called before startLog,
 * and setLogFilePath should be too, because startLog reads both once. With flag 0 no file is
 * opened, NORMAL messages go to stdout and all other messages are dropped.
 */
package de.QuaveTix.java;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * 
 * This class is responsible for logging.
 */
public class QuaveTix_Logging {

	// execution states
	public static final int NORMAL = 0;
	/**
	 * Execution states passed as the level argument of doLog; higher values need a higher debug
	 * flag.
	 */
	public static final int COMPONENTS_START_STOP = 1;
	public static final int PARSER_WORKING = 2;
	public static final int COMPONENTS_WORKING = 3;
	public static final int SCHEDULER_WORKING = 4;

	// types of messages
	public static final int NO_TYPE = 0;
	/**
	 * Message types that select the header line written before the message text.
	 */
	public static final int WARNING = 1;
	public static final int EXCEPTION = 2;
	public static final int MESSAGE = 3;
	public static final int DISPATCH_MESSAGE = 4;
	public static final int STATUS = 5;
	public static final int RECEIPT = 6;
	public static final int DELIVERY_REPORT = 7;
	public static final int POSITION = 8;
	public static final int VOICE = 9;

	// defaults for debug
	static int debugFlag = 0;
	/**
	 * Gates every write to the file; it is true only between a successful startLog and stopLog.
	 */
	static boolean logFileAvailable = false;
	static FileHandler logFileHandler = null;
	static String logFilePathAndName = "";
	
	/**
	 * Logger.getLogger returns the same instance for the same name, so the handler added here is
	 * attached to that shared logger.
	 */
	final static Logger log = Logger.getLogger(QuaveTix.class.getName());

	// defaults for debug and log
	static boolean sysLogAvailable = false;

	/**
	 * Set the flag for debugging.
	 * 
	 * @param setFlag debug level from application.
	 */
	public static void setDebugFlag( int setFlag )
	{
		debugFlag = setFlag;
	}

	/**
	 * @return debug level flag.
	 */
	public static int getDebugFlag()
	{
		return( debugFlag );
	}

	/**
	 * Start the log-file.
	 */
	public static void startLog() {

		// With debugging off, no file is opened and logFileAvailable stays false.
		if( debugFlag != 0 )
		{
			DateFormat dfmt = new SimpleDateFormat("yyyyMMdd_HHmmss");

			try {
				// The name is the configured log path plus a yyyyMMdd_HHmmss timestamp and ".log";
				// an empty path puts the file in the working directory.
				logFilePathAndName = QuaveTix_Configuration.getLogFilePath() + dfmt.format( System.currentTimeMillis() ) + ".log";
				logFileHandler = new FileHandler( logFilePathAndName );
				logFileHandler.setLevel(Level.FINEST);
				SimpleFormatter formatter = new SimpleFormatter();  
				logFileHandler.setFormatter( formatter );
				log.addHandler( logFileHandler );
			    // The handler accepts everything down to FINEST, but the logger passes only INFO
			    // and above, which includes the log.info calls below.
			    log.setLevel( Level.INFO );
			    logFileAvailable = true;
				System.out.println("Writing logfile to: " + logFilePathAndName);
			} catch (SecurityException | IOException e1) {
				e1.printStackTrace();
				// On failure logFileAvailable stays false, so later messages are built but not
				// written.
				System.out.println("Can not write logfile to: " + logFilePathAndName);
			}

	        sysLogAvailable = false;
		}

	}

	/**
	 * Stop the log-file.
	 */
	public static void stopLog() {

		if( debugFlag != 0 )
		{
			// handler is missing if the log-file could not be opened
			if( logFileHandler != null )
				logFileHandler.close();
			// After this, messages that pass the level filter are dropped until startLog runs
			// again.
			logFileAvailable = false;
	        sysLogAvailable = false;
		}
		
	}

	/**
	 * Write the message to log-file.
	 * 
	 * @param message, message string
	 * @param e, exception or null
	 * @param type, type of the log-message
	 */
	static void logInfoMessage(String message, Exception e, int type) {

		String logMessage = "";

        // information about type of log-message
		switch( type ) {

			case ( WARNING ):
				logMessage += "Log-Type WARNING\r\n";
				break;

			case ( EXCEPTION ):
				logMessage += "Log-Type EXCEPTION\r\n";
				break;

			case ( MESSAGE ):
				logMessage += "Log-Type MESSAGE\r\n";
				break;

			case ( DISPATCH_MESSAGE ):
				logMessage += "Log-Type DISPATCH_MESSAGE\r\n";
				break;

			case ( STATUS ):
				logMessage += "Log-Type STATUS\r\n";
				break;

			case ( RECEIPT ):
				logMessage += "Log-Type RECEIPT\r\n";
				break;

			case ( DELIVERY_REPORT ):
				logMessage += "Log-Type DELIVERY_REPORT\r\n";
				break;

			case ( POSITION ):
				logMessage += "Log-Type POSITION\r\n";
				break;

			case ( VOICE ):
				logMessage += "Log-Type VOICE\r\n";
				break;

			// NO_TYPE and any unknown type produce only an empty header line.
			default:
				logMessage += "\r\n";

		}

		// write message text to log-message
		if( message != null && !message.isEmpty() )
			logMessage += message + "\r\n";

		// write exception to log-message
		if( e != null )
		{
			// The full stack trace is appended so the file keeps more than the one-line summaries
			// printed elsewhere.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			logMessage += sw.toString() + "\r\n";
		}

		// write log-message to log-file
		if( logFileAvailable == true )
		{
			if( logMessage != "" )
			{
				log.info(logMessage);
				log.setLevel( Level.INFO );
			}
		}
		
		// write log-message to syslog
		if( sysLogAvailable == true )
		{

		}

	}

	/**
	 * Write the message to stdout and to logfile, if switched on.
	 * 
	 * @param message, message string
	 * @param e, exception object
	 */
	public static synchronized void doLog(String message, Exception e, int level, int type) {


		// Thresholds: NORMAL and COMPONENTS_START_STOP need flag 1 or more, PARSER_WORKING 2,
		// COMPONENTS_WORKING 3, and SCHEDULER_WORKING 4. Once debugging is on, NORMAL messages
		// leave stdout and go only to the file, and are lost if no file was opened. Unknown levels
		// are ignored.
		switch( level ) {

			case ( NORMAL ):

			    if( debugFlag >= 1 )
			    {
		        	logInfoMessage(message, e, type);
			    }
				else {
			    	System.out.println(message);
				}
				break;

			case ( COMPONENTS_START_STOP ):

			    if( debugFlag >= 1 )
			    {			
		        	logInfoMessage(message, e, type);
			    }
			    break;

			case ( PARSER_WORKING ):

			    if( debugFlag >= 2 )
			    {			
		        	logInfoMessage(message, e, type);
			    }
			    break;

			case ( COMPONENTS_WORKING ):

			    if( debugFlag >= 3 )
			    {			
		        	logInfoMessage(message, e, type);
			    }
			    break;

			    
			case ( SCHEDULER_WORKING ):

			    if( debugFlag >= 4 )
			    {			
		        	logInfoMessage(message, e, type);
			    }
			    break;

		}

	}

}
