package com.inet.lib.swing;

import com.inet.lib.core.ResourceManager;
import com.inet.lib.layout2.SwingHelper;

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
 * Some style definitions
 */
public final class UiStyles {

    /**
     * Padding
     */
    public static final int PADDING = 10;

    /**
     * Margin
     */
    public static final int MARGIN = 10;

    /**
     * Large Padding
     */
    public static final int LARGE_PADDING = 2 * PADDING;

    /**
     * Color of the style
     */
    public static final Color ACCENT_BLUE = new Color( 155, 175, 220 );

    /**
     * Background color
     */
    public static Color BACKGROUND;

    static {
        // The native default background can only be read from a frame with a peer, hence
        // addNotify. Without a display a Frame cannot be created, so a fixed gray is used instead.
        Color background = null;
        if( !GraphicsEnvironment.isHeadless() ) {
            final Frame frame = new Frame();
            frame.addNotify();
            background = frame.getBackground();
            // dispose the helper frame on the event dispatch thread
            if( !EventQueue.isDispatchThread() ) {
                // Static initialization may run on any thread, so disposal is posted to the event
                // dispatch thread.
                SwingUtilities.invokeLater( new Runnable() {

                    @Override
                    public void run() {
                        frame.dispose();
                    }
                } );
            } else {
                frame.dispose();
            }
        } else {
            background = Color.LIGHT_GRAY;
        }
        BACKGROUND = background;
    }

    /**
     * Middle gray color
     */
    public static final Color MID_GRAY = new Color( 185, 185, 185 );

    public static final Color SEPARATOR_COLOR = new Color( 155, 175, 220 );

    public static final Color GOLD = new Color( 247, 211, 146 );

    public static final Color DARK_BLUE = new Color( 117, 140, 193 );

    public static final Color ORANGE = new Color( 230, 183, 94 );

    /**
     * Draw a title bar
     *
     * @param g Graphics
     * @param x int
     * @param y int
     * @param w int
     * @param h int
     */
    public static void paintTitleBar( Graphics g, int x, int y, int w, int h ) {
        final Graphics2D g2 = (Graphics2D)g;
        // The fade starts 20 % of the width before x and reaches full transparency at 110 %, so
        // even the right edge keeps a faint white.
        paintGradientBar( g, ACCENT_BLUE, x, y, w, h );

        // Draw a white fade and the image
        g2.setPaint( new GradientPaint( (int)(x - 0.2 * w), y, Color.WHITE, (int)(x + 1.1 * w), y, new Color( 255,
            255, 255, 0 ) ) );
        g2.fillRect( x, y, w, h );
        ImageIcon icon = ResourceManager.getInstance().getIcon( "title_image.png" );
        // The icon is right-aligned at the top of the bar and is not scaled to its height.
        g2.drawImage( icon.getImage(), x + w - icon.getIconWidth(), y, null );
    }

    /**
     * Draw a gradient bar
     *
     * @param g Graphics
     * @param c Color
     * @param x int
     * @param y int
     * @param w int
     * @param h int
     */
    public static void paintGradientBar( Graphics g, Color c, int x, int y, int w, int h ) {
        final Graphics2D g2 = (Graphics2D)g;
        // Painted in two passes. The whole bar first fades from white to c, then the lower 35 % is
        // painted again from c back toward white. Example: with h = 20 the first gradient runs
        // from y-2 to y+24, and the second band starts at y+13 and is 7 high.
        g2.setPaint( new GradientPaint( x, (int)(y - 0.1 * h), Color.WHITE, x, (int)(y + 1.2 * h), c ) );
        g2.fillRect( x, y, w, h );
        g2.setPaint( new GradientPaint( x, (int)(y + 0.65 * h), c, x, (int)(y + 1.3 * h), Color.WHITE ) );
        g2.fillRect( x, (int)(y + 0.65 * h), w, (int)(h - 0.65 * h) );
    }

    /**
     * Draw a gradient bar
     *
     * @param g Graphics
     * @param c1 Color of the middle of the bar
     * @param c2 Color of the top and bottom edges
     * @param x int
     * @param y int
     * @param w int
     * @param h int
     */
    public static void paintGradientBar( Graphics g, Color c1, Color c2, int x, int y, int w, int h ) {
        final Graphics2D g2 = (Graphics2D)g;
        // Same layout as the single-color variant, with c2 in place of white.
        g2.setPaint( new GradientPaint( x, (int)(y - 0.1 * h), c2, x, (int)(y + 1.2 * h), c1 ) );
        g2.fillRect( x, y, w, h );
        g2.setPaint( new GradientPaint( x, (int)(y + 0.65 * h), c1, x, (int)(y + 1.3 * h), c2 ) );
        g2.fillRect( x, (int)(y + 0.65 * h), w, (int)(h - 0.65 * h) );
    }

    /**
     * Returns the image with the name
     *
     * @param name String
     * @return Image
     */
    public static Image getImage( String name ) {
        // Null or empty names yield null without a lookup.
        if( name == null || name.length() == 0 ) {
            return null;
        }
        URL url = ResourceManager.getInstance().getResource( "/com/inet/lib/images/" + name );
        Toolkit kit = Toolkit.getDefaultToolkit();
        // The toolkit may load the image lazily, so its size can be unknown right after this
        // returns.
        return kit.getImage( url );
    }

    /**
     * Returns a Button with the linked action
     *
     * @param action Action
     * @return JButton
     */
    public static JButton createRolloverButton( Action action ) {
        JButton b = new JButton( action );
        b.setRolloverEnabled( true );
        b.setBorder( SwingHelper.createRolloverBorder() );
        b.setFocusPainted( false );
        return b;
    }

    /**
     * Create a repeat button
     *
     * @param action Action
     *
     * @return the button
     */
    public static JButton createRepeatButton( Action action ) {
        JButton addItemButton = createRolloverButton( action );
        // button must repeat action if used
        addItemButton.addMouseListener( new MouseAdapter() {
            // Keeps a second timer from starting when a press arrives without a release in
            // between.
            boolean pressed = false;

            Timer timer = null;

            @Override
            public void mousePressed( MouseEvent event ) {
                if( pressed ) {
                    return;
                }
                pressed = true;
                // The action repeats every 100 ms while the button is held, first firing 100 ms
                // after the press. The normal click still fires the action once on release.
                timer = new Timer( 100, action );
                timer.start();
            }

            @Override
            public void mouseReleased( MouseEvent event ) {
                if( timer != null ) {
                    timer.stop();
                }
                pressed = false;
            }
        } );
        return addItemButton;
    }
}
