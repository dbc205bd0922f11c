package com.inet.report;

import java.awt.EventQueue;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTextArea;

/**
 * This class implements an <code>OutputStream</code> for a
 * <code>JTextArea</code>.
 * The output is appended to the text area.
 */
public class TextAreaOutputStream extends OutputStream
{

    /**
     * The buffer is reused by write(int). That method is synchronized, so two calls never fill it
     * at the same time.
     */
    private byte[] singleByte;

    private int pending; // number of bytes held in singleByte

    private TextAreaAppender appender;

    /**
     * Creates a new output stream for a <code>JTextArea</code>.
     *
     * @param   textArea  JTextArea
     */
    public TextAreaOutputStream( JTextArea textArea )
    {
        this( textArea, 1000 );
    }

    public TextAreaOutputStream( JTextArea textArea, int maxLines )
    {
        if( maxLines < 1 )
        {
            throw new IllegalArgumentException( "TextAreaOutputStream " + "maximum lines must be positive (value=" + maxLines + ")" );
        }

        singleByte = new byte[4];

        appender = new TextAreaAppender( textArea, maxLines );
    }

    /**
     * Closes this output stream. A closed stream cannot perform
     * output operations and cannot be reopened.
     */
    @Override
    public synchronized void close()
    {
        // After close, new writes are ignored. Values already queued on the appender are still
        // appended by its pending run.
        appender = null;
    }

    /**
     * Un-supported operation.
     */
    @Override
    public synchronized void flush()
    {
    }

    /**
     * Writes the specified <code>int</code> to this output stream. The integer
     * is converted to a byte and, once the UTF-8 character it belongs to is complete, written
     * to the output stream via a call to the <code>write(byte[], int, int)</code> method.
     *
     * @param   b  - byte
     */
    @Override
    public synchronized void write( int b )
    {
        singleByte[pending++] = (byte)b;
        int first = singleByte[0] & 0xFF;
        int need = first < 0xC0 ? 1 : first < 0xE0 ? 2 : first < 0xF0 ? 3 : 4;
        if( pending >= need )
        {
            int count = pending;
            pending = 0;
            write( singleByte, 0, count );
        }
    }

    /**
     * Writes <code>b.length</code> bytes to this output stream.
     * 
     * @param   b   the data.
     */
    @Override
    public synchronized void write( byte[] b )
    {
        write( b, 0, b.length );
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this output stream.
     *
     * @param   b     byte[] the data.
     * @param   off   offset in the data
     * @param   len   length in the data
     */
    @Override
    public synchronized void write( byte[] b, int off, int len )
    {
        if( appender != null )
        {
            appender.append( new String( b, off, len, StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * Collects appended strings and applies them in batches on the event dispatch thread. At most
     * maxLines completed lines are kept in the text area.
     */
    static class TextAreaAppender implements Runnable
    {

        private final JTextArea textArea;

        private final int maxLines; // maximum lines allowed in text area

        private final LinkedList<Integer> lineLengths; // length of lines within text area

        private final List<String> values; // values waiting to be appended

        private int currentLineLength; // length of current line

        private boolean clearRequested;

        private boolean scheduled; // true while no run is pending on the event queue

        private static final String NEWLINE = "\n";

        private static final String LINE_SEPARATOR = System.getProperty( "line.separator", NEWLINE );

        /*
         * we keep a track of the length of the current line. We use this 
         * length to remove the oldest line in the text area when it's 
         * limit is reached.
         */
        TextAreaAppender( JTextArea textArea, int maxLines )
        {
            this.textArea = textArea;
            this.maxLines = maxLines;
            lineLengths = new LinkedList<Integer>();
            values = new ArrayList<String>();
            currentLineLength = 0;
            clearRequested = false;
            // Starts true, so the first append schedules a run.
            scheduled = true;
        }

        synchronized void append( String value )
        {
            values.add( value );
            // Only one run is queued at a time. Appends made while it is pending join the same
            // batch.
            if( scheduled )
            {
                scheduled = false;
                EventQueue.invokeLater( this );
            }
        }

        @Override
        public synchronized void run()
        {
            // if clear has been requested then clear the text area
            if( clearRequested )
            {
                textArea.setText( "" );
            }

            for( String value : values )
            {
                // update length and line queue
                int valueLength = value.length();
                currentLineLength += valueLength;
                // A value completes a line only if it ends with a newline. Newlines inside a value
                // are not counted separately. The recorded length includes the newline, so "ab\n"
                // records 3.
                if( value.endsWith( NEWLINE ) || value.endsWith( LINE_SEPARATOR ) )
                {
                    // remove oldest line?
                    if( lineLengths.size() >= maxLines )
                    {
                        // Removes the oldest line's characters from the start. For example, with
                        // maxLines 2 and recorded lengths [3,5], the next completed line removes
                        // the first 3 characters.
                        textArea.replaceRange( "", 0, lineLengths.removeFirst() );
                    }
                    lineLengths.addLast( currentLineLength );
                    currentLineLength = 0;
                }

                // append value to text area
                textArea.append( value );
            }
            values.clear();
            clearRequested = false;
            // Resetting after draining lets the next append schedule a new run. append blocks
            // while run holds the lock.
            scheduled = true;
        }

    }

}
