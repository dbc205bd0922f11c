package com.inet.pdfc.gui.textselection;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This Class is responsible for scrolling the page panels, whilst drawing a selection.
 * If the mousecursor is near the border of the visible area, a scrolling speed is set and
 * the timer is started. While the timer runs, the pages are scrolled and the
 * {@link #selectionHandler} refreshes the selection. The timer stops once both speeds are 0.
 */
public class AutoScroller
{
    private JScrollPane scrollPane;

    private JScrollPane verticalScrollPane;

    private int horizontalSpeed;

    private int verticalSpeed;

    /**
     * The timer ticks every 100 ms. The constructor delays the first tick.
     */
    private Timer scrollTimer = new Timer( 100, new ScrollTask() );

    private SelectionMouseListener selectionHandler;

    /**
     * Creates a new {@link AutoScroller}.
     *
     *
     * @param scrollPane the scrollpane of the pagepanel for which this scroller is being created
     * @param verticalScrollPane the vertical scrollpane. sometimes this is different to scrollPane
     * @param selectionHandler the SelectionMouseListener
     */
    public AutoScroller(JScrollPane scrollPane, JScrollPane verticalScrollPane, SelectionMouseListener selectionHandler)
    {
        this.scrollPane = scrollPane;
        this.verticalScrollPane = verticalScrollPane;
        this.selectionHandler = selectionHandler;

        // If the pointer leaves the edge within 500 ms, nothing scrolls: the first tick sees both
        // speeds at 0 and stops the timer.
        scrollTimer.setInitialDelay( 500 );
    }

    /**
     * Stops the scroll timer
     */
    public void stop()
    {
        scrollTimer.stop();
    }

    /**
     * Sets the horizontal scrolling speed
     */
    public void setHorizontalSpeed( int speed )
    {
        horizontalSpeed = speed;

        // A zero speed never stops the timer here. The next tick stops it once both speeds are 0.
        if( speed != 0 && !scrollTimer.isRunning() )
        {
            scrollTimer.start();
        }
    }

    /**
     * Sets the vertical scrolling speed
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
     * Callback for the @{@link Timer} that scrolls the pages
     */
    private class ScrollTask implements ActionListener
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( horizontalSpeed == 0 && verticalSpeed == 0 )
            {
                stop();
                return;
            }

            if( horizontalSpeed != 0 )
            {
                JScrollBar hBar = scrollPane.getHorizontalScrollBar();
                // Each tick moves 1.5 units per unit of speed, and the sign gives the direction.
                // For example, speed 20 moves 30 per tick.
                int value = (int)( hBar.getValue() + horizontalSpeed * 1.5 );
                int max = hBar.getMaximum() - hBar.getVisibleAmount();
                // Past either end the speed is reset, but the value is still set. JScrollBar
                // clamps it to its range.
                if( value < hBar.getMinimum() || value > max )
                {
                    horizontalSpeed = 0;
                }
                hBar.setValue( value );
            }
            if( verticalSpeed != 0 )
            {
                // The vertical bar can belong to a different scroll pane than the horizontal one.
                JScrollBar vBar = verticalScrollPane.getVerticalScrollBar();
                int value = (int)( vBar.getValue() + verticalSpeed * 1.5 );
                int max = vBar.getMaximum() - vBar.getVisibleAmount();
                if( value < vBar.getMinimum() || value > max )
                {
                    verticalSpeed = 0;
                }
                vBar.setValue( value );
            }

            // The refresh is queued behind the scroll changes, so the selection end is computed
            // with the new scroll position.
            SwingUtilities.invokeLater( new Runnable()
            {
                @Override
                public void run()
                {
                    // get the actual mouse location position
                    selectionHandler.refreshSelection();
                }
            } );
        }
    }
}
