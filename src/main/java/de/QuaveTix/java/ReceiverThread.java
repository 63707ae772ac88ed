/*
 * Reads characters from the serial input in chunks of up to 100 and hands each non-empty chunk to
 * the device interface. NUL characters are removed before delivery. End of stream is signalled as
 * serialPortDataAvailable(null, null), and the thread then ends. An interrupted read is retried,
 * and any other I/O error ends the thread without notice.
 */
package de.QuaveTix.java;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;

 /**
 * This Thread is responsible for receiving serial port 
 * messages from the hardware device.
 */
class ReceiverThread extends Thread
{

	/**
	 * InputStream for messages.
	 */
    InputStreamReader inputStream;
    
    /**
     * Interface to the hardware device.
     */
    QuaveTix_Serialport deviceInterface;

    /**
     * Constructor for this thread.
     * 
     * @param inputStream reference to the serial port inputstream.
     * @param deviceInterface reference to the device interface.
     */
    public ReceiverThread(InputStreamReader inputStream, QuaveTix_Serialport deviceInterface)
    {
        this.inputStream = inputStream;
    	this.deviceInterface = deviceInterface;
    }

    /**
     * Run the message receiver.
     */
    public void run()
    {

    	char[] chars = new char[100];
        int inputLength;
        String outputString;
        int i;

    	while( true )
        {
            inputLength = 0;
            outputString = "";
            try
            {
                // Chunks follow read boundaries, so one delivery may hold part of a message or
                // several messages.
                inputLength = inputStream.read( chars, 0, 100 );
                if( inputLength < 0 )
                {
                    deviceInterface.serialPortDataAvailable( null, null );
                    return;
                }
                for( i = 0; i < inputLength; i++ )
                	if( chars[ i ] != '\0' )
                		outputString += chars[ i ];
            }
            catch(InterruptedIOException e) { }
            catch(IOException e)
            {
            	// No notification is sent here, unlike the end-of-stream case.
            	return;
            }
            if( outputString.length() > 0 )
            {
                deviceInterface.serialPortDataAvailable( outputString, null );
            }         	
        }
        
    }
    
}
