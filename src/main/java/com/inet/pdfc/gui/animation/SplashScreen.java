/*
 * Shows an undecorated, centred startup window with an image and an animated progress bar, and
 * closes it on request. show builds the frame and bar and starts a thread that repaints the bar
 * every 20 ms. setCurrentProgress passes a percentage to the bar, which eases from its displayed
 * value towards the new target and sweeps a white shine across the filled part on every repaint.
 * close hides the window, queues its disposal on the event thread and stops the repaint thread.
 * show must run first, because the other calls use the frame and bar it creates.
 */
package com.inet.pdfc.gui.animation;

import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.IconCache;
import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.gui.ProgressDisplayer;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * A basic splash screen.
 * 
 */
public class SplashScreen extends JComponent implements ProgressDisplayer
{

    /** the splash screen (null while not visible) */
    private JFrame frame;

    private ProgressBarPanel progressBar;

    /** background image */
    private static final ImageIcon SPLASH_ICON = GUIUtils.getImageIcon( "splashscreen.png" );

    private static final ImageIcon BAR_MIDDLE_ICON = UIUtils.getUIIcon( "slider/SliderBar_04_transparent.png" );

    private static final ImageIcon BAR_LEFT_ICON = UIUtils.getUIIcon( "slider/SliderBar_03_transparent.png" );

    private static final ImageIcon BAR_RIGHT_ICON = UIUtils.getUIIcon( "slider/SliderBar_06_transparent.png" );

    /**
     * Alpha is 0, so filling with this colour leaves the pixels beneath unchanged.
     */
    private static final Color TRANSPARENT_COLOR = new Color( 0, 255, 0, 0 );

    private static final Color GRADIENT_START = new Color( Integer.parseInt( "ffd820", 16 ) );

    private static final Color GRADIENT_END = new Color( Integer.parseInt( "b99900", 16 ) );

    private static final Color HIGHLIGHT_EDGE = new Color( 255, 255, 255, 0 );

    private static final Color HIGHLIGHT_COLOR = new Color( 255, 255, 255, 150 );

    /** progress bar animator */
    private Thread animator = null;

    /**
     * Cleared only when the platform supports neither per-pixel translucency nor shaped windows,
     * so the body panel then paints square corners.
     */
    private boolean roundedCorners = true;

    /**
     * Makes close act only once; later calls return at once.
     */
    private boolean disposed = false;

    /**
     * Show the SplashScreen with the characteristic
     * 
     * @param title the title of this SplashScreen window
     */
    public void show( String title )
    {
        frame = new JFrame( title );
        frame.setUndecorated( true ); // no window borders
        frame.getRootPane().setWindowDecorationStyle( JRootPane.NONE );
        frame.getContentPane().setLayout( new BorderLayout() );
        JPanel bodyPanel = new JPanel( new BorderLayout() )
        {
            @Override
            protected void paintComponent( Graphics g )
            {
                Dimension size = getSize();
                g.setColor( Palette.deepGrey );
                RectangularShape shape;
                // Outside the rounded shape the corners are left unpainted, and they look round
                // only where the frame background is transparent or the window itself is shaped.
                if( roundedCorners )
                {
                    shape = new RoundRectangle2D.Double( 0, 0, size.width - 1, size.height - 1, 11, 11 );
                }
                else
                {
                    shape = new Rectangle2D.Double( 0, 0, size.width - 1, size.height - 1 );
                }
                ( (Graphics2D)g ).draw( shape );
                ( (Graphics2D)g ).fill( shape );
            }
        };
        JLabel splash = new JLabel( SPLASH_ICON );
        splash.setBorder( BorderFactory.createEmptyBorder( 30, 50, 20, 50 ) );
        bodyPanel.add( splash, BorderLayout.CENTER );
        progressBar = new ProgressBarPanel( 10 );
        bodyPanel.add( progressBar, BorderLayout.SOUTH );
        frame.getContentPane().add( bodyPanel, BorderLayout.CENTER );
        List<Image> icons = IconCache.loadIcons( "logo" );
        frame.setIconImages( icons );
        boolean hasPerPixelWindowTranslucency = UIUtils.isPerPixelWindowTranslucencySupported();
        boolean hasShapedWindow = UIUtils.isShapedWindowSupported();
        if( hasPerPixelWindowTranslucency )
        {
            // A fully transparent frame background lets the corners outside the panel's rounded
            // rectangle show through.
            frame.setBackground( new Color( 0, 255, 0, 0 ) );
        }
        frame.getContentPane().setBackground( Palette.deepGrey );
        frame.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        // pack must come before centring and shaping, because both read the frame size.
        frame.pack();
        centerFrame( frame );
        // Without translucency, the window itself is cut to an 11 px rounded rectangle that
        // matches the panel's corners.
        if( !hasPerPixelWindowTranslucency && hasShapedWindow )
        {
            Rectangle frameBounds = frame.getBounds();
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double( 0, 0, frameBounds.width, frameBounds.height, 11,
                                                                         11 );
            frame.setShape( shape );
        }
        else if( !hasPerPixelWindowTranslucency && !hasShapedWindow )
        {
            roundedCorners = false;
        }

        frame.setVisible( true );

        // Repainting every 20 ms keeps the easing and the moving shine advancing even when
        // progress does not change; an interrupt ends the loop.
        animator = new Thread( () -> {
            while( true )
                try
                {
                    progressBar.repaint();
                    Thread.sleep( 20 );
                }
                catch( InterruptedException e )
                {
                    break;
                }
        }, "Progress animator" );
        animator.start();

    }

    /**
     * Close the splash screen frame
     */
    public void close()
    {
        if( disposed )
        {
            return;
        }
        disposed = true;
        frame.setVisible( false );
        // Disposal is queued to the event thread so it runs after pending events; the frame field
        // becomes null there, not here.
        disposeFrameLater();
        if( animator != null )
        {
            animator.interrupt();
            animator.stop();
            animator = null;
        }
    }

    private void disposeFrameLater()
    {
        SwingUtilities.invokeLater( () -> {
            frame.dispose();
            frame = null;
        } );
    }

    private void centerFrame( JFrame frame )
    {
        GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice defaultScreenDevice = localGraphicsEnvironment.getDefaultScreenDevice();
        Properties props = ProfileManager.getSettings();
        // A stored screen id selects the matching device; if no device matches, the default screen
        // device is kept.
        if( props.containsKey( "frame.screenId" ) )
        {
            String deviceId = props.getProperty( "frame.screenId" );
            for( GraphicsDevice gd : localGraphicsEnvironment.getScreenDevices() )
            {
                if( gd.getIDstring().equals( deviceId ) )
                {
                    defaultScreenDevice = gd;
                }
            }
        }
        final DisplayMode displayMode = defaultScreenDevice.getDisplayMode();
        Dimension screenSize;
        Point center;
        // With a display mode, the centre is the middle of that device's bounds, so its offset
        // among several monitors is kept; otherwise the toolkit screen size and the environment's
        // centre point are used.
        if( displayMode != null )
        {
            screenSize = new Dimension( displayMode.getWidth(), displayMode.getHeight() );
            Rectangle bounds = defaultScreenDevice.getDefaultConfiguration().getBounds();
            center = new Point(
                                defaultScreenDevice.getDefaultConfiguration().getBounds().x + bounds.width / 2,
                                bounds.y + bounds.height / 2 );
        }
        else
        {
            screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            center = localGraphicsEnvironment.getCenterPoint();
        }
        // The size is limited to the screen only for this calculation, which keeps the top-left
        // corner on screen for an oversized frame; the frame's own size is not changed.
        Dimension size = this.frame.getSize();
        if( size.height > screenSize.height )
        {
            size.height = screenSize.height;
        }
        if( size.width > screenSize.width )
        {
            size.width = screenSize.width;
        }
        // For example, centre (960, 540) and size 400x300 place the frame at (760, 390).
        frame.setLocation( ( center.x - size.width / 2 ), ( center.y - size.height / 2 ) );
    }

    @Override
    public void setCurrentProgress( float progress, State state )
    {
        // The value is a percentage; the state is not used.
        progressBar.setTarget( progress );
    }

    private static class ProgressBarPanel extends JPanel
    {

        /**
         * Fraction from 0 to 1, derived from the percentage given to setTarget.
         */
        private float targetProgress;

        private float startProgress;

        /**
         * Start time of the current easing; setTarget and the first paint both reset it.
         */
        private long startTime = System.currentTimeMillis();

        /** the padding between border and content */
        private int padding;

        private boolean started = false;

        public ProgressBarPanel( int padding )
        {
            this.padding = padding;
            setOpaque( false );

        }

        public void setTarget( float progressPercent )
        {
            // Taking the displayed value as the new start means changing the target part way
            // through makes the bar continue from where it is, with no jump.
            startProgress = currentProgress();
            targetProgress = progressPercent / 100f;
            startTime = System.currentTimeMillis();
        }

        @Override
        public Dimension getMinimumSize()
        {
            // The width fits both end caps plus padding on each side, and the height comes from
            // the right cap. Because the preferred size equals this, the bar gets exactly this
            // height at the bottom of the BorderLayout.
            return new Dimension( BAR_LEFT_ICON.getIconWidth() + BAR_RIGHT_ICON.getIconWidth() + padding * 2,
                                  BAR_RIGHT_ICON.getIconHeight() + padding * 2 );
        }

        @Override
        public Dimension getPreferredSize()
        {
            return getMinimumSize();
        }

        private float currentProgress()
        {
            // Reaching 100% is animated linearly over one second and then held. For example, from
            // 0.5, 500 ms later gives 0.5 + 0.5 * 0.5 = 0.75.
            if( targetProgress >= 1.0f )
            {
                // Linear progress over a second
                float percentage = Math.min( 1.0f, ( System.currentTimeMillis() - startTime ) / 1000f );
                return startProgress + ( targetProgress - startProgress ) * percentage;
            }
            float seconds = ( System.currentTimeMillis() - startTime ) / 1000f;
            // (4^s - 1) / 4^s equals 1 - 4^-s, which approaches the target without reaching it:
            // 0.5 after half a second, 0.75 after one, 0.9375 after two. From 0.2 towards 0.6, one
            // second gives 0.2 + 0.4 * 0.75 = 0.5.
            float exponential = (float)( ( Math.pow( 4, seconds ) - 1 ) / Math.pow( 4, seconds ) );
            return startProgress + ( targetProgress - startProgress ) * exponential;
        }

        @Override
        protected void paintComponent( Graphics g )
        {
            // The first paint restarts the easing from 0 at the current time, so the bar grows
            // from empty once it is visible.
            if( !started )
            {
                startTime = System.currentTimeMillis();
                startProgress = 0f;
                started = true;
            }
            // Painting on a copy keeps clip and paint changes out of the caller's Graphics.
            g = g.create();
            Graphics2D g2 = (Graphics2D)g;
            Dimension size = getSize();
            g.setColor( TRANSPARENT_COLOR );
            g2.fill( new Rectangle( size ) );
            Rectangle rect = new Rectangle( padding, padding, size.width - 2 * padding, size.height - 2 * padding );
            Rectangle clipBounds = g2.getClipBounds();
            // The bar area lies inside the padding, and painting is skipped when the clip does not
            // reach it.
            if( clipBounds == null || clipBounds.intersects( rect ) )
            {
                Shape shape = new RoundRectangle2D.Double( rect.x + 2, rect.y + 2, rect.width - 4, rect.height - 4, 3, 3 );
                Area progressShape = new Area( shape );
                // The fill is the rounded shape inset 2 px, cut at width times current progress,
                // so a partly filled bar has a square right edge.
                progressShape.intersect( new Area( new Rectangle( rect.x, rect.y, (int)( rect.width * currentProgress() ),
                                                                  rect.height ) ) );
                if( clipBounds != null && !clipBounds.contains( progressShape.getBounds() ) )
                {
                    progressShape.intersect( new Area( clipBounds ) );
                }
                // A vertical gradient runs from light to darker yellow over the height of the
                // fill.
                g2.setPaint( new GradientPaint( 0, rect.y + 2, GRADIENT_START, 0, rect.y + rect.height - 4, GRADIENT_END ) );
                g2.fill( progressShape );

                // paint a moving white gradient
                Shape originalClip = g.getClip();
                // step runs from -30 to 969 and moves one pixel every 2 ms, so the shine crosses
                // 1000 px every two seconds and then restarts at the left.
                int step = (int)( -30 + ( System.currentTimeMillis() / 2 ) % 1000 );
                Rectangle progressBounds = progressShape.getBounds();
                // The leading 30 px band to the right of step fades from highlight to clear, and
                // it is drawn only where it overlaps the filled area.
                if( ( step + 30 ) > progressBounds.x && step < progressBounds.getMaxX() )
                {
                    g2.setPaint( new GradientPaint( step, 0, HIGHLIGHT_COLOR, step + 30, 0, HIGHLIGHT_EDGE, false ) );
                    g.setClip( step, progressBounds.y, 30, progressBounds.height );
                    g2.fill( progressShape );
                }
                // The trailing 100 px band to the left of step fades in towards it. For example,
                // step 100 draws the trailing band over 0 to 100 and the leading band over 100 to
                // 130.
                if( step > progressBounds.x && ( step - 100 ) < progressBounds.getMaxX() )
                {
                    g2.setPaint( new GradientPaint( step - 100, 0, HIGHLIGHT_EDGE, step, 0, HIGHLIGHT_COLOR, false ) );
                    g.setClip( step - 100, progressBounds.y, 100, progressBounds.height );
                    g2.fill( progressShape );
                }

                g.setClip( originalClip );

                // The end caps are painted over the fill at both ends of the bar area.
                BAR_LEFT_ICON.paintIcon( this, g2, rect.x, rect.y );
                BAR_RIGHT_ICON.paintIcon( this, g2, rect.x + rect.width - BAR_RIGHT_ICON.getIconWidth(), rect.y );
                // Shrinking by the right cap's width on both sides leaves the span between the
                // caps. The middle image is tiled across it from left to right, and the clip cuts
                // the last tile.
                rect.grow( -BAR_RIGHT_ICON.getIconWidth(), 0 );
                if( clipBounds != null )
                {
                    rect = clipBounds.intersection( rect );
                }
                g.setClip( rect );
                for( int i = rect.x; i < rect.x + rect.width; i += BAR_MIDDLE_ICON.getIconWidth() )
                {
                    BAR_MIDDLE_ICON.paintIcon( this, g2, i, rect.y );
                }
            }
        }
    }
}
