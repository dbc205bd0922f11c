package com.inet.swing;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This final class provides the main functionality of InetLookAndFeel.
 */
public final class InetLookAndFeel
{

    /**
     * Standard margin outside any panel element.
     */
    public static final int ILNF_MARGIN = 10;

    /**
     * Standard gap between any panel elements at the horizontal axis or twice
     * between the vertical axis.
     */
    public static final int ILNF_GAP = 10;

    /**
     * Standard gap between any horizontally or vertically elements.
     */
    public static final int ILNF_GAPDEPENDENT = 2 * ILNF_GAP;

    /**
     * the background gradient color
     */
    public static final Color ILNF_GRADIENTCOLOR = new Color( 155, 175, 220 );

    /**
     * the default background color of any java component
     */
    public static Color ILNF_DEFAULTBACKGROUND;
    /**
     * Runs once when the class is first used and fills ILNF_DEFAULTBACKGROUND before any static
     * method can read it.
     */
    static
    {
        // Creating a Frame throws HeadlessException without a display, so headless mode uses a
        // fixed color instead.
        if( !GraphicsEnvironment.isHeadless() )
        {
            // Swing specific background for any frame
            final Frame frame = new Frame();
            // The native peer is created before the background is read, so the value comes from
            // the platform frame.
            frame.addNotify();
            ILNF_DEFAULTBACKGROUND = frame.getBackground();
            // Disposal happens on the event dispatch thread, so it is queued when the class is
            // loaded on another thread.
            if( !EventQueue.isDispatchThread() )
            {
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        frame.dispose();
                    }
                } );
            }
            else
            {
                frame.dispose();
            }
        }
        else
        {
            // in Headless mode there should be very brighter elements on the background to emphasis a component
            ILNF_DEFAULTBACKGROUND = Color.LIGHT_GRAY;
        }
    }

    public static final Color ILNF_BUTTON_DISABLED_COLOR = new Color( 185, 185, 185 ); // 0xb9b9b9

    /**
     * the color of button in idle state
     */
    public static final Color ILNF_BUTTON_COLOR = new Color( 155, 175, 220 ); // 0x9bafdc;

    /**
     * the color of button in rollover state
     */
    public static final Color ILNF_BUTTON_ROLLOVER_COLOR = new Color( 247, 211, 146 ); // 0xf7d392

    /**
     * the color of button in focus state
     */
    public static final Color ILNF_BUTTON_FOCUSED_COLOR = new Color( 117, 140, 193 ); // 0x758cc1;

    /**
     * the color of button in pressed state
     */
    public static final Color ILNF_BUTTON_PRESSED_COLOR = new Color( 230, 183, 94 ); // 0xe6b75e;

    /**
     * Paints a title bar on the given position.
     * <p>
     * The gradient is fixed. The height of the gradient is calculated by the
     * height of the title bar.
     *
     * @param g A valid graphics.
     * @param x The x position.
     * @param y The y position.
     * @param w The width.
     * @param h The height.
     */
    public static void paintTitleGradient( Graphics g, int x, int y, int w, int h )
    {
        Graphics2D g2 = (Graphics2D) g;
        // The vertical base gradient is painted first. The white-to-transparent overlay below is
        // drawn on top of it, so the order matters.
        paintGradient( g, ILNF_GRADIENTCOLOR, x, y, w, h );
        // The end points lie outside the bar, so no pixel is pure white or fully transparent. With
        // x=0 and w=100, the gradient runs from -20 to 110.
        g2.setPaint( new GradientPaint( (int) ( x - 0.2 * w ), y, Color.WHITE, (int) ( x + 1.1 * w ), y, new Color( 255, 255, 255, 0 ) ) );
        g2.fillRect( x, y, w, h );
        // draw the title image at the right side of the title bar.
        final ImageIcon ico = IconCache.getIcon( "title_image.png" );
        // The image is right-aligned. With w=400 and a 60 px wide image, it starts at x+340.
        g2.drawImage( ico.getImage(), x + w - ico.getIconWidth(), y, null );
    }

    /**
     * Painting a background gradient element
     *
     * @param g       the current Graphics
     * @param color   the colour which will paint the gradient
     * @param x       the x-position to begins painting the background gradient
     * @param y       the y-position to begins painting the background gradient
     * @param w       the width of the background gradient
     * @param h       the height of the background gradient
     */
    public static void paintGradient( Graphics g, Color color, int x, int y, int w, int h )
    {
        Graphics2D g2 = (Graphics2D) g;
        // The gradient runs from white above the top to the color below the bottom. With y=0 and
        // h=100, it goes from -10 to 120, so neither extreme is reached.
        g2.setPaint( new GradientPaint( x, (int) ( y - 0.1 * h ), Color.WHITE, x, (int) ( y + 1.2 * h ), color ) );
        g2.fillRect( x, y, w, h );
        // The lower 35% is repainted fading back toward white. With h=100, the fill starts at 65
        // and is 35 high; the int casts truncate fractions.
        g2.setPaint( new GradientPaint( x, (int) ( y + 0.65 * h ), color, x, (int) ( y + 1.3 * h ), Color.WHITE ) );
        g2.fillRect( x, (int) ( y + 0.65 * h ), w, (int) ( h - 0.65 * h ) );
    }

    /**
     * Painting a background gradient element
     *
     * @param g       the current Graphics
     * @param color1  First colour which will paint the gradient
     * @param color2  Second colour which will paint the gradient
     * @param x       the x-position to begins painting the background gradient
     * @param y       the y-position to begins painting the background gradient
     * @param w       the width of the background gradient
     * @param h       the height of the background gradient
     */
    public static void paintGradient( Graphics g, Color color1, Color color2, int x, int y, int w, int h )
    {
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint( new GradientPaint( x, (int) ( y - 0.1 * h ), color2, x, (int) ( y + 1.2 * h ), color1 ) );
        g2.fillRect( x, y, w, h );
        // This follows the same layout as the single-color overload, with color2 in the place of
        // white.
        g2.setPaint( new GradientPaint( x, (int) ( y + 0.65 * h ), color1, x, (int) ( y + 1.3 * h ), color2 ) );
        g2.fillRect( x, (int) ( y + 0.65 * h ), w, (int) ( h - 0.65 * h ) );
    }

    /**
     * Loads an image resource from the image package of this library.
     *
     * @param key The key of the image.
     * @return The image or <code>null</code> for an empty key.
     */
    public static Image getImage( final String key )
    {
        if( key == null || key.length() == 0 )
        {
            return null;
        }
        // This folder differs from the one IconCache reads; the toolkit loads the image lazily.
        final URL imageUrl = InetLookAndFeel.class.getResource( "/com/inet/lib/images/" + key );
        return Toolkit.getDefaultToolkit().getImage( imageUrl );
    }

    /**
     * Creates a new {@link JButton} for the given action and LnF rollover.
     *
     * @param action The action for the button.
     * @return The button instance.
     */
    public static JButton createRolloverButton( Action action )
    {
        final JButton button = new JButton( action );
        button.setRolloverEnabled( true );
        button.setBorder( SwingFunctions.createRolloverBorder() );
        button.setFocusPainted( false );
        return button;
    }

    /**
     * Creates a rollover button that fires the action repeatedly while the mouse is pressed.
     * @param action The action for the button.
     * @return The button instance.
     */
    public static JButton createScrollButton( final Action action )
    {
        final JButton btnScroll = InetLookAndFeel.createRolloverButton( action );
        btnScroll.addMouseListener( new MouseAdapter()
        {

            boolean pressed = false;

            Timer timer = null;

            public void mousePressed( MouseEvent e )
            {
                // A second press before release must not start a second timer.
                if( pressed )
                {
                    return;
                }
                pressed = true;
                // The Timer's initial delay equals its 100 ms delay, so the press itself does not
                // fire. The button's own click still fires once on release.
                timer = new Timer( 100, action );
                timer.start();
            }

            public void mouseReleased( MouseEvent e )
            {
                if( timer != null )
                {
                    // The stopped timer is left in the field and replaced on the next press.
                    timer.stop();
                }
                pressed = false;
            }

        } );
        return btnScroll;
    }

}
