/*
 * Loads settings from an XML configuration file into static maps and answers later lookups from
 * those maps. Application-interface values are keyed by element name, while device values and
 * talkgroup aliases are keyed by element name plus "_" and a zero-based device index.
 * readConfigurationFile fills the application and device maps, so lookups with a non-null key made
 * before that return null. getTalkgroupAlias must first be called with a null gitsi to load the
 * per-device alias files, and that load takes the device count from an earlier device load. The
 * setters for the configuration file and log path only accept paths that already exist; otherwise
 * the earlier value stays.
 */
package de.QuaveTix.java;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This class is responsible to set and read the configuration.
 * Configuration is stored in a xml-file.
 */
public class QuaveTix_Configuration {

	/**
	 * Constant for no exception.
	 * 
	 */
	static final Exception NO_EXCEPTION = null;
	
	/**
	 * Name of the configuration file.
	 * Default is "quavetix.xml".
	 */
	static String configurationFile = "quavetix.xml";
	
	/**
	 * Name of the default talkgroup file.
	 * Default is "talkgroups.xml".
	 */
	static String defaultTalkgroupFile = "talkgroups.xml";

	/**
	 * Path to log file.
	 */
	static String logFilePath = "";

	/**
	 * Hash map of the configuration parameter.
	 */
	static Map<String, String> deviceInterfaceConfiguration = new HashMap<String, String>();

	/**
	 * Hash map of the configuration parameter.
	 */
	static Map<String, String> applicationInterfaceConfiguration = new HashMap<String, String>();

	/**
	 * Hash map of the talkgroup aliases.
	 */
	static Map<String, String> talkgroupList = new HashMap<String, String>();

	/**
	 * Number of configured hardware-devices.
	 */
	static int numberOfDevices = 0;

	/**
	 * Reallocated by every talkgroup load with one entry per device, each set to false as its
	 * device is processed.
	 */
	static boolean[] validTalkgroupFile = null;

	
	/**
	 * Set the name of the configuration file.
	 * The file must exists before.
	 * 
	 * @param setFile
	 */
    public static void setConfigurationFile( String setFile )
    {

        // isFile is false for missing paths and for directories; in both cases the earlier file
        // name is kept.
        File file = new File( setFile );
        if ( file.isFile() == true )
        {
        	configurationFile = setFile;
    		System.out.println("Using configuration file: " + configurationFile);
        }
        else {
    		System.out.println("Configuration file not found: " + setFile);
        }

    }

	/**
	 * @return Name of configuration file.
	 */
    public static String getConfigurationFile()
    {
        return( configurationFile );
    }

	/**
	 * Set the path to the log-file.
	 * The path must exists before.
	 * 
	 * @param setPath
	 */
    public static void setLogFilePath( String setPath )
    {

        File directory = new File( setPath );
        if ( directory.isDirectory() == true )
        {

        	// The platform separator is appended only when the path does not already end with one,
        	// so callers can concatenate a file name directly, e.g. "/var/log" becomes
        	// "/var/log/". An empty path never gets here because it is not a directory.
        	if( System.getProperty( "file.separator" ).equals( setPath.substring(setPath.length()-1) ) == true )
        	{
                logFilePath = setPath ;
        	}
        	else
        	{
                logFilePath = setPath + System.getProperty( "file.separator" );				
        		System.out.println("Set logfile-directory to: " + logFilePath );
        	}

        }
        else {
        	System.out.println("Path to logfile-directory is no directory: " + setPath );
        }
       
    }

	/**
	 * @return name of log-file path.
	 */
    public static String getLogFilePath()
    {
        return( logFilePath );
    }

	/**
	 * Read the configuration of the application and all devices.
	 * 
	 * @return true if configuration of all devices was usable.
	 */
    public static boolean readConfigurationFile()
    {
    	
    	QuaveTix_Logging.doLog("Using configuration-file: " + configurationFile, NO_EXCEPTION, QuaveTix_Logging.COMPONENTS_START_STOP, QuaveTix_Logging.NO_TYPE);
    	// The return value is ignored; failures there are only logged and the application settings
    	// keep whatever the map already holds.
    	getApplicationInterfaceConfiguration( null );
    	
    	// Only a device load failure makes the result false; a file with no deviceInterface
    	// elements yields "0" and counts as usable.
    	if( getDeviceConfiguration( null ).equals("error") == true )
    		return( false );
    	
    	return( true );
    	
    }

	/**
	 * Read the configuration of the application.
	 * 
	 * @parameter value name of the requested value inside the configuration file.
	 *            The value will be used as key inside the hash map.
	 * 
	 * @return value of the requested parameter.
	 */
    public static String getApplicationInterfaceConfiguration( String parameter )
    {
        String result = "";

        // A null parameter means load the file, and a successful load returns "". Entries are
        // added or overwritten but never removed, so a reload keeps keys that the new file no
        // longer has.
        if( parameter == null )
        {
        	try {

        		List<?> apiConfigurationList;
				Iterator<?> apiConfigurationIterator;
				SAXBuilder builder = new SAXBuilder();
				// do not resolve external entities
				builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				Document configurationDocument = builder.build( configurationFile );
        		Element configuration = configurationDocument.getRootElement();

        		// If the root has no applicationInterface child, getChild returns null and the
        		// next line throws, which lands in the catch below.
        		Element apiConfigurations = configuration.getChild( "applicationInterface" );

        		apiConfigurationList = apiConfigurations.getChildren();
			    apiConfigurationIterator = apiConfigurationList.iterator();
			    while( apiConfigurationIterator.hasNext() )
		        {
		        	Element networkServerConfigurationElement = (Element) apiConfigurationIterator.next();
		        	// Only direct children are stored, keyed by element name; getTextTrim takes
		        	// only that element's own trimmed text.
		        	applicationInterfaceConfiguration.put( networkServerConfigurationElement.getName(), networkServerConfigurationElement.getTextTrim() );
		        }

        		return( result );
		    }
        	catch( Exception e )
        	{
				// Entries stored before the failure stay in the map.
				QuaveTix_Logging.doLog("Application interface default configuration will use.", NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
			}
        }
        else
        {
	         try{
	        	 // A key that was never loaded yields null, not "".
	        	 result = applicationInterfaceConfiguration.get( parameter );
            }catch(Exception e){
            }
        }

        return( result );

    }

	/**
	 * Read the configuration of the requested device from xml file.
	 * 
	 * If parameter is null, the xml-file will read.
	 * 
	 * If parameter not null, and parameter does not contain "number",
	 * the matching configuration value will returned.
	 * 
	 * If parameter is "number", the number of devices in configuration file will returned.
	 * 
	 * @parameter value name of the requested value inside the configuration file.
	 *            The value will be used as key inside the hash map.
	 * 
	 * @return value of the requested parameter.
	 */
    public static synchronized String getDeviceConfiguration( String parameter )
    {
        String result = "";
        
    	if( parameter == null )
    	{
    		// build device list
            int countDevices = 0;
    		try {

	    		Iterator<?> devicesConfigurations;
    			Document configurationDocument = null;

    			SAXBuilder builder = new SAXBuilder();
    			// do not resolve external entities
    			builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
    			builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    			configurationDocument = builder.build( configurationFile );
    			
    			Element configuration = configurationDocument.getRootElement();

	    		// Only deviceInterface children of the root are devices, numbered 0, 1, 2 in
	    		// document order.
	    		devicesConfigurations = configuration.getChildren( "deviceInterface" ).iterator();
	    		while( devicesConfigurations.hasNext() )
			    {            			    
	                countDevices ++ ;

			    	Element deviceConfiguration = (Element) devicesConfigurations.next();

         			int interfaceNumber = countDevices - 1;
				    // A deviceInterface without a name attribute makes getAttribute return null
				    // and throw, so the whole load reports "error". numberOfDevices is then left
				    // unchanged, but entries of earlier devices remain in the map.
				    deviceInterfaceConfiguration.put( "name" + "_" + interfaceNumber, deviceConfiguration.getAttribute( "name" ).getValue() );
				    
				    List<?> deviceConfigurationList = deviceConfiguration.getChildren();
				    Iterator<?> deviceConfigurationIterator = deviceConfigurationList.iterator();
				    while( deviceConfigurationIterator.hasNext() )
			        {
			        	Element deviceConfigurationElement = (Element) deviceConfigurationIterator.next();
		        		// For example, a second deviceInterface holding <portName>COM3</portName>
		        		// is stored as "portName_1" -> "COM3".
		        		deviceInterfaceConfiguration.put( deviceConfigurationElement.getName() + "_" + interfaceNumber, deviceConfigurationElement.getTextTrim() );
			        }

		        }
	    		// Updated only after every device parsed, so "number" lookups reflect the last
	    		// complete load.
	    		numberOfDevices = countDevices;
			    result =  Integer.toString( countDevices );
			    return( result );

    		} catch ( Exception e ) {
    	        StringWriter sw = new StringWriter();
    	        PrintWriter pw = new PrintWriter(sw);
    	        e.printStackTrace(pw);
    	        // Only the first stack-trace line, the exception's own description, is logged.
    	        String[] lines = sw.toString().split("\\r?\\n");
				QuaveTix_Logging.doLog("Device configuration Error: " + lines[0], NO_EXCEPTION, QuaveTix_Logging.NORMAL, QuaveTix_Logging.EXCEPTION);
    	        result = "error";
			}    		
    	}
    	else
        {
	         try{

	        	 // Before any successful load this answers "0".
	        	 if( parameter.equals( "number" ) == true )
	        	 {
	        		 result =  Integer.toString( numberOfDevices );
	        	 }
	        	 else
	        	 {

	        		 // get portname value to answer with  system property file.separator, if exists
	        		 // and overwrite portname found in parameter.
	        		 if( Pattern.matches( "portName_[0-9]{1,2}", parameter ) == true )
	        		 {

	        	          // The pattern allows only one- or two-digit indices, so "portName_7"
	        	          // gives deviceNumber "7" and "portName_123" skips the substitution.
	        	          String deviceNumber = parameter.substring( ( "portName_" ).length(), parameter.length() );

	        	         // On a "/" separator, a non-empty portNameNix_7 replaces the requested
	        	         // key; otherwise portName_7 itself is returned.
	        	         if( System.getProperty( "file.separator" ).equals( "/" ) == true )
	        	         {
	        	        		// prefer the unix specific portname, if configured
	        	        		 try
	        	        		 {
			        	    		 String portNameNix = deviceInterfaceConfiguration.get( "portNameNix_" + deviceNumber );
				        	    	 if( portNameNix != null )
				        				if( portNameNix.equals("") == false )
				        				{
				        					parameter = "portNameNix_" + deviceNumber;
				        				}
		        	    		 }catch(Exception e){
		        	            }
	        	         }
	        	         // Same substitution with portNameWin_ when the separator is a backslash;
	        	         // other separators always use the plain portName_ entry.
	        	         if( System.getProperty( "file.separator" ).equals( "\\" ) == true )
	        	         {
	        	        		// prefer the windows specific portname, if configured
	        	        		 try
	        	        		 {
			        	    		 String portNameWin = deviceInterfaceConfiguration.get( "portNameWin_" + deviceNumber );
				        	    	 if( portNameWin != null )
				        				if( portNameWin.equals("") == false )
				        				{
				        					parameter = "portNameWin_" + deviceNumber;
				        				}
		        	    		 }catch(Exception e){
		        	            }
	        	         }	        	
	        		 }
	        		 
	        		 // Returns null when the key, or the substituted platform key, was never
	        		 // loaded.
	        		 result = deviceInterfaceConfiguration.get( parameter );

	        	 }
	        	 
            }catch(Exception e){
            }
        }
    	
        return( result );
    }

	/**
	 * Get the ITSI-alias from the talk-group alias file.
	 * 
	 * @return ITSI alias from local file and type of ITSI(tmo or dmo).
	 */
	public static String[] getTalkgroupAlias( int interfaceNumber, String gitsi ) {

		// The local count shadows the static field and is read through the "number" lookup, so it
		// equals the last completed device load.
		int 			numberOfDevices;
	    File[] 			talkgroupFile = null;
	    String[] 		talkgroupFileName = null;

		String 			resultTmo = "";
		String 			resultDmo = "";
		String[]		result = null;

		// initialize return value
		result = new String[2];

		// get ALIAS list
		if( gitsi == null ) {
			
			// search talk-groups- list files
			numberOfDevices = Integer.parseInt( getDeviceConfiguration("number") );
			// In load mode, the interfaceNumber argument is not used; every configured device is
			// processed.
			talkgroupFileName = new String[ numberOfDevices ];
			talkgroupFile = new File[ numberOfDevices ];			
			validTalkgroupFile = new boolean[ numberOfDevices ];

			for( int interfaceNumberIterator = 0; interfaceNumberIterator < numberOfDevices; interfaceNumberIterator++ )
			{
				validTalkgroupFile[ interfaceNumberIterator ] = false;
				// Each device may name its own file with talkGroupAliasFile_<index>; a missing
				// entry or a path that is not a file falls back to defaultTalkgroupFile.
				talkgroupFileName[ interfaceNumberIterator ] = getDeviceConfiguration( "talkGroupAliasFile_" + interfaceNumberIterator );
				if( talkgroupFileName[ interfaceNumberIterator ] != null )
					talkgroupFile[ interfaceNumberIterator ] = new File( talkgroupFileName[ interfaceNumberIterator ] );
				// fall back to the default talkgroup file
				if( talkgroupFile[ interfaceNumberIterator ] == null || talkgroupFile[ interfaceNumberIterator ].isFile() == false )				
				{
					talkgroupFileName[ interfaceNumberIterator ] = defaultTalkgroupFile;
					talkgroupFile[ interfaceNumberIterator ] = new File( talkgroupFileName[ interfaceNumberIterator ] );
				}
				if( talkgroupFile[ interfaceNumberIterator ] != null )
					talkgroupFile[ interfaceNumberIterator ].isFile();
				
				// If even the default file does not exist, this device gets no aliases and no
				// error is reported.
				if( talkgroupFile[ interfaceNumberIterator ] != null && talkgroupFile[ interfaceNumberIterator ].isFile() == true )
				{

					try {

						List<?> talkgroupItemList;
						Iterator<?> talkgroupItemIterator;
						SAXBuilder builder = new SAXBuilder();
						// do not resolve external entities
						builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
						builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
						Document configurationDocument = builder.build( talkgroupFile[ interfaceNumberIterator ] );
		        		Element configuration = configurationDocument.getRootElement();
					    talkgroupItemList = configuration.getChildren();
					    talkgroupItemIterator = talkgroupItemList.iterator();
					    while( talkgroupItemIterator.hasNext() )
				        {
				        	Element talkgroupItemElement = (Element) talkgroupItemIterator.next();
			        		// Every child of the root is stored with the device suffix, e.g.
			        		// <tmo1234>Fire</tmo1234> in device 0's file becomes "tmo1234_0" ->
			        		// "Fire". Devices that share the default file each get their own copy
			        		// of its entries.
			        		talkgroupList.put( talkgroupItemElement.getName() + "_" + interfaceNumberIterator, talkgroupItemElement.getTextTrim() );
				        }

					} catch (Exception e) {
						System.out.println(e);
				        StringWriter sw = new StringWriter();
				        PrintWriter pw = new PrintWriter(sw);
				        e.printStackTrace(pw);
				        String[] lines = sw.toString().split("\\r?\\n");
						System.out.println("Talkgroup list Error: " + lines[0]);
						// A parse failure makes the load call return {"error", "dmo"} through the
						// checks below; a successful load returns {null, null}.
						resultDmo = "error";
					}

				}

			}

		}
		else {

			// get alias from list
        	try{
	        	 // Keys are built as in the load, e.g. gitsi "1234" on interface 0 looks up
	        	 // "tmo1234_0" and then "dmo1234_0".
	        	 resultTmo = talkgroupList.get( "tmo" + gitsi + "_" + interfaceNumber );					        		 
            }catch(Exception e){
            }
        	try{
	        	 resultDmo = talkgroupList.get( "dmo" + gitsi + "_" + interfaceNumber );					        		 
            }catch(Exception e){
            }
    		
		}

    	// The DMO check runs after this one, so when both aliases exist the DMO alias wins; when
    	// neither exists both slots stay null.
    	if( resultTmo != null )
    		if( resultTmo.equals("") == false ) {
    			result[0] = resultTmo;
    			result[1] = "tmo";
    		}

    	if( resultDmo != null )
    		if( resultDmo.equals("") == false ) {
    			result[0] = resultDmo;
    			result[1] = "dmo";
    		}

    	return( result );

    }

}
