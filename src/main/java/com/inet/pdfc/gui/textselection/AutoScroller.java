package com.inet.pdfc.gui.textselection;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Scrolls a scrollpane automatically
 *
 *
 */
public class AutoScroller
{

    /**
     * Fires every 100 ms after an initial delay of 500 ms, set in the constructor.
     */
    private Timer scrollTimer = new Timer( 100, new ScrollAction() );

    private int horizontalSpeed;

    private int verticalSpeed;

    private SelectionMouseListener selectionListener;

    private JScrollPane horizontalPane;

    private JScrollPane verticalPane;

    /**
     * The horizontal and vertical scroll bars may come from different scroll panes.
     */
    public AutoScroller( JScrollPane horizontalPane, JScrollPane verticalPane, SelectionMouseListener selectionListener )
    {
        this.horizontalPane = horizontalPane;
        this.verticalPane = verticalPane;
        this.selectionListener = selectionListener;
        scrollTimer.setInitialDelay( 500 );
    }

    /**
     * stop auto scrolling.
     */
    public void stop()
    {
        scrollTimer.stop();
    }

    /**
     * @param speed the signed scroll speed, 0 stops scrolling in this direction
     */
    public void setHorizontalSpeed( int speed )
    {
        horizontalSpeed = speed;
        // A non-zero speed starts the timer. A zero speed only clears this direction; the timer
        // stops itself once both speeds are zero.
        if( speed != 0 && !scrollTimer.isRunning() )
        {
            scrollTimer.start();
        }
    }

    /**
     * @param speed the signed scroll speed, 0 stops scrolling in this direction
     */
    public void setVerticalSpeed( int speed )
    {
        verticalSpeed = speed;
        if( speed != 0 && !scrollTimer.isRunning() )
        {
            scrollTimer.start();
        }
    }

    /**
     * Automatically scroll the pages on selection to the begin or end if the mouse is above or under the pages. When
     * scrolling to the end or begin check if the end of or the begin of the pages is reached and stop scrolling. When
     * scrolling ensure that the text selection is updated.
     *
     */
    private class ScrollAction implements ActionListener
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( horizontalSpeed == 0 && verticalSpeed == 0 )
            {
                AutoScroller.this.stop();
                return;
            }
            if( horizontalSpeed != 0 )
            {
                JScrollBar bar = horizontalPane.getHorizontalScrollBar();
                // Each tick moves the bar by 1.5 times the speed: a speed of 30 moves it 45 units
                // per 100 ms.
                int value = (int)( bar.getValue() + horizontalSpeed * 1.5 );
                int maximum = bar.getMaximum() - bar.getVisibleAmount();
                // Going past either end sets the speed to 0 so the next tick can stop. setValue
                // still runs, and the scroll bar clamps the value into its range.
                if( value < bar.getMinimum() || value > maximum )
                {
                    horizontalSpeed = 0;
                }
                bar.setValue( value );
            }
            if( verticalSpeed != 0 )
            {
                JScrollBar bar = verticalPane.getVerticalScrollBar();
                int value = (int)( bar.getValue() + verticalSpeed * 1.5 );
                int maximum = bar.getMaximum() - bar.getVisibleAmount();
                if( value < bar.getMinimum() || value > maximum )
                {
                    verticalSpeed = 0;
                }
                bar.setValue( value );
            }
            // Deferred so the selection is computed from the pointer after events already queued
            // by the scrolling have run.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    selectionListener.updateFromPointer();
                }
            } );

        }

    }
}
