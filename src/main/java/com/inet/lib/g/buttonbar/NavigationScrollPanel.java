package com.inet.lib.g.buttonbar;

import com.inet.lib.core.ResourceManager;
import com.inet.lib.swing.UiStyles;
import com.inet.lib.swing.UiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/**
 * A panel which shows its content in a scroll pane without scrollbars and with up and down buttons instead. The
 * content of this panel can be set by the {@link NavigationScrollPanel#setContent(JPanel)}
 *
 */
public class NavigationScrollPanel extends JPanel
{

    /**
     * Client Property, which tries to switch off the up/down buttons.
     */
    public final static String UP_DOWN_OFF_KEY = "KEY_NAVI_UP_DOWN_OFF";

    /**
     * Scrolls the content repeatedly while the mouse is over an up/down button.
     */
    private final class RepeatScrollListener extends MouseAdapter implements ActionListener
    {

        private Timer timer = null;

        private int delta;

        /**
         * Create a new instance of RepeatScrollListener.
         * 
         * @param delta the delta scrolling while the mouse is over the scroll button.
         */
        public RepeatScrollListener(int delta)
        {
            this.delta = delta;
        }

        /**
         * Starts the scrolling when the mouse enters the up/down button.
         * {@inheritDoc}
         */
        @Override
        public void mouseEntered(MouseEvent e)
        {
            // Several enter events without an exit must not stack timers. Only one timer runs per
            // listener.
            if( timer == null )
            {
                // Each 100 ms tick moves the scroll bar by delta. With delta 5 that is 50 units
                // per second while the mouse hovers.
                timer = new Timer(100, this);
                timer.start();
            }
        }

        /**
         * Stops the scrolling when the mouse exits the up/down button.
         * {@inheritDoc}
         */
        @Override
        public void mouseExited(MouseEvent e)
        {
            if( timer != null )
            {
                timer.stop();
                // Cleared so that the next enter creates and starts a new timer.
                timer = null;
            }
        }

        /**
         * The scrolling timer.{@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The scroll bar clamps the value to its range, so hovering at either end has no
            // further effect.
            scrollPane.getVerticalScrollBar()
                    .setValue(scrollPane.getVerticalScrollBar().getValue() + delta);
        }
    }

    /**
     * Scrolls the content by the block increment for each scrolled mouse wheel unit.
     */
    private final class WheelScrollListener implements MouseWheelListener
    {
        @Override
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            // Only unit scrolling is handled. Block-type wheel events are ignored.
            if( e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL )
            {
                // For example, 3 units with a block increment of 10 moves 30 down. Negative units
                // scroll up.
                int v = e.getUnitsToScroll()
                        * scrollPane.getVerticalScrollBar().getBlockIncrement();
                scrollPane.getVerticalScrollBar()
                        .setValue(scrollPane.getVerticalScrollBar().getValue() + v);
            }
        }
    }

    private JButton upButton;

    private JButton downButton;

    private JPanel content;

    private final JScrollPane scrollPane;

    private WheelScrollListener wheelListener = new WheelScrollListener();

    /**
     * Create a new instance of NavigationScrollPanel with an empty content panel.
     */
    public NavigationScrollPanel()
    {
        this(new JPanel());
    }

    /**
     * Create a new instance of NavigationScrollPanel.
     *
     * @param content the content which should be placed inside the scroll panel.
     */
    public NavigationScrollPanel(JPanel content)
    {
        this.content = content;
        // avoid that the JScrollPane has a preferred height
        this.scrollPane = new JScrollPane(this.content, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension d = super.getPreferredSize();
                // A preferred height of 0 leaves the scroll pane only the height left over by the
                // up and down buttons in the border layout. Otherwise the panel would ask for the
                // whole content height, and the buttons would rarely be needed.
                d.height = 0;
                return d;
            }
        };
        // This runs inside the constructor, so an overriding initLayout runs before subclass
        // fields are initialized.
        initLayout();
    }

    /**
     * Set the content of this scroll panel.
     * 
     * @param content the content to scroll.
     */
    public void setContent(JPanel content)
    {
        // The old panel must lose the listener, or wheel events on it would still scroll this pane
        // after it is replaced.
        this.content.removeMouseWheelListener(wheelListener);
        this.content = content;
        this.content.addMouseWheelListener(wheelListener);
        scrollPane.setViewportView(content);
        updateScrollButtons();
    }

    /**
     * Build up the layout.
     */
    protected void initLayout()
    {
        setLayout(new BorderLayout());
        upButton = UiStyles.createRepeatButton(new AbstractAction(null,
                ResourceManager.getInstance().getIcon("navi_up.gif"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                scrollPane.getVerticalScrollBar()
                        .setValue(scrollPane.getVerticalScrollBar().getValue() - 25);
            }
        });

        downButton = UiStyles.createRepeatButton(new AbstractAction(null,
                ResourceManager.getInstance().getIcon("navi_down.gif"))
        {

            @Override
            public void actionPerformed(ActionEvent e)

            {
                scrollPane.getVerticalScrollBar()
                        .setValue(scrollPane.getVerticalScrollBar().getValue() + 25);
            }
        });

        content.addMouseWheelListener(wheelListener);

        setBorder(UiUtils.createBorder(8));
        downButton.addMouseListener(new RepeatScrollListener(5));
        // A negative delta scrolls up and a positive one scrolls down. Hovering adds to the 25
        // units per repeat-button action.
        upButton.addMouseListener(new RepeatScrollListener(-5));

        addComponentListener(new ComponentAdapter()
        {

            @Override
            public void componentResized(ComponentEvent e)
            {
                updateScrollButtons();
            }
        });

        // remove the borders of the content and the scroll pane
        content.setBorder(null);
        scrollPane.setBorder(null);

        // Read once, while the layout is built. Setting the property later does not remove the
        // buttons.
        if( getClientProperty(UP_DOWN_OFF_KEY) == null )
        {
            add(upButton, BorderLayout.NORTH);
            add(downButton, BorderLayout.SOUTH);
        }
        add(scrollPane, BorderLayout.CENTER);

    }

    /**
     * Make sure the up and down buttons are only visible if necessary.
     */
    protected void updateScrollButtons()
    {
        // Show / hide buttons
        double currentHeight = getSize().getHeight();
        // Validate first so the preferred height below reflects the current children.
        content.validate();

        // The whole panel height, including the border, is compared. For example, a panel 300 high
        // with content preferring 280 hides both buttons.
        boolean allSeen = currentHeight >= content.getPreferredSize().getHeight();

        upButton.setVisible(!allSeen);
        downButton.setVisible(!allSeen);

    }
}
