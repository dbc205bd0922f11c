package com.inet.lib.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Consumes strings from a Stream and saves it in a String buffer to return it later on.
 * 
 */
public class StreamConsumer extends Thread {

    /**
     * The type is only validated and returned by getType. It does not change how the stream is
     * read.
     */
    public final static int TYPE_ERROR = 0;
    
    public final static int TYPE_OUTPUT = 1;

    private InputStream stream;
    
    private int type;

    /**
     * StringBuffer is synchronized, so other threads can call getOutput or clearBuffer while run
     * is still appending.
     */
    private StringBuffer buffer = new StringBuffer();

    /** Set by the consumer thread, read from other threads in isRunning() */
    private volatile boolean running;

    /**
     * Constructs a new stream consumer for a given stream and a type (either STDerr or STDout)
     * 
     * @param stream Stream to consolidate into a String-Buffer
     * @param type Type of the Stream (Either STDerr or STOut)
     */
    public StreamConsumer( InputStream stream, int type ) {
      this(stream, type, "StreamConsumer");
    }

    /**
     * Constructs a new stream consumer for a given stream and a type (either STDerr or STDout) and thread name
     * 
     * @param stream Stream to consolidate into a String-Buffer
     * @param type Type of the Stream (Either STDerr or STOut)
     * @param threadName Name of this thread
     */
    public StreamConsumer( InputStream stream, int type, String threadName ) {
      super(threadName);
        if( stream == null ) {
            throw new IllegalArgumentException( "input stream may not be null" );
        }
        if( type != TYPE_ERROR && type != TYPE_OUTPUT ) {
            throw new IllegalArgumentException( "illegal stream type!" );
        }
        this.stream = stream;
        this.type = type;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Reads the stream line by line until its end.
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // running becomes true only once the thread runs. Before start(), isRunning returns false.
        running = true;
        try {
            InputStreamReader reader = new InputStreamReader( stream );
            BufferedReader breader = new BufferedReader( reader );
            String line = null;
            // readLine strips line terminators, so each line is stored followed by '\n'. The reader
            // uses the platform default charset.
            while( (line = breader.readLine()) != null ) {
                buffer.append( line ).append( '\n' );
            }
        } catch( IOException ex ) {
            // stop reading on a read error
        } finally {
            // The flag is reset in finally, so it also clears after a runtime exception.
            running = false;
        }
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the consumed output of the registered stream
     * 
     * @return the consumed output of the registered stream
     */
    public String getOutput() {
        return buffer.toString();
    }

    /**
     * Clears the consumed output.
     * 
     */
    public void clearBuffer() {
        // Clearing while the thread is still reading keeps the lines that arrive afterwards.
        buffer.setLength( 0 );
    }

    /**
     * Incidates whether the thread associated with the current stream is still running or not
     * @return Whether the thread associated with this stream is still running or not
     */
    public boolean isRunning() {
        return running;
    }
}
