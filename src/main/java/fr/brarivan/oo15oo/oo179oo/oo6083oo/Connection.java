package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One incoming client link; workers read requests from the input stream and write replies to the
 * output stream, then close it.
 */
public interface Connection {

    /**
     * Incoming data from the connection.
     * @throws IOException 
     */
    InputStream getInputStream() throws IOException;
    
    /**
     * Outgoing data to the connection.
     * @throws IOException
     */
    OutputStream getOutputStream() throws IOException;
    
    /**
     * Closes all the resources associated with the connection.
     * @throws IOException
     */
    void close() throws IOException;
    
    /**
     * String representation of the IP address associated with the connection.
     */
    String getIpString();
}
