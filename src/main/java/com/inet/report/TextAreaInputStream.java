package com.inet.report;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.InputStream;

import javax.swing.JTextArea;

/**
 * This class implements an <code>InputStream</code> for a
 * <code>JTextArea</code>.
 * When information is returned, the text is taken from the start of the
 * line to the caret position. Then one of the following occurs.
 * <ul>
 * <li> The &lt;Enter&gt; key occurs: then the selected text
 * is returned (plus a &lt;Newline&gt;).
 * </ul>
 */
public class TextAreaInputStream extends InputStream implements KeyListener
{
    /**
     * keyPressed fills pendingBytes on the event thread, and read() waits on this object's monitor
     * until a line is available.
     */
    private JTextArea textArea;

    private byte[] pendingBytes = null;

    private int pos = 0;

    /**
     * Creates a new TextAreaInputStream-object.
     *
     * @param  textArea  JTextArea Swing-JTextArea which provides the input
     */
    public TextAreaInputStream( JTextArea textArea )
    {
        this.textArea = textArea;
        this.textArea.addKeyListener( this );
    }

    /**
     * Reads a byte.
     */
    @Override
    public synchronized int read()
    {
        // After a line is fully read, -1 is returned once and the line is dropped. Each Enter
        // therefore ends in an end-of-stream marker, and the next read waits for a new line.
        if( pendingBytes != null && pos == pendingBytes.length )
        {
            pendingBytes = null;
            return -1;
        }
        while( pendingBytes == null || pos >= pendingBytes.length )
        {
            try
            {
                // The wait sits in a loop, so a wakeup without a new line waits again.
                // Interruption is logged and waiting continues.
                wait();
            }
            catch( InterruptedException ex )
            {
                ex.printStackTrace();
            }
        }
        return pendingBytes[pos++] & 0xFF;
    }

    /**
     * Not used.
     */
    @Override
    public void keyTyped( KeyEvent e )
    {
    }

    /**
     * Key down for determination of line break.
     */
    @Override
    public void keyPressed( KeyEvent e )
    {
        if( e.getKeyCode() == KeyEvent.VK_ENTER )
        {
            // The line runs from the last newline before the mark up to the mark. For example,
            // "ab\ncd" with the mark at 5 gives begin 3 and the line "cd\n". The Enter key's own
            // newline is not in the text yet.
            int end = textArea.getCaret().getMark();
            String txt = textArea.getText();
            int begin = txt.lastIndexOf( '\n', end - 1 ) + 1;
            pendingBytes = ( txt.substring( begin, end ) + '\n' ).getBytes();
            pos = 0;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }

    /**
     * Not used.
     */
    @Override
    public void keyReleased( KeyEvent e )
    {
    }

}
