/*
 * Shows one shared tooltip, either HTML text or a given component, in an owned window whose border
 * paints a rounded bubble with an arrow pointing at a given point. show picks the arrow edge from
 * the orientation, fills and sizes the content, then placePopup moves the window onto the screen
 * containing the point and recomputes the arrow offset. The side and arrow fields it sets are read
 * later by the border insets, the border painter and the window shape. A global AWT listener,
 * registered once by the singleton's constructor, hides the popup when the pointer leaves or
 * presses outside the anchor, or when Escape is typed. buildHtml turns a TableBuilder's pairs into
 * a two column HTML table for the text variant.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.ui.UIUtils;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A lightweight tooltip popup, shown in its own window with an arrow pointing to its anchor.
 *
 */
public class TooltipPopup extends MouseAdapter
{

    /**
     * Orientation
     */
    public enum Orientation
    {
        /**
         * Horizontal
         */
        HORIZONTAL,
        /**
         * Vertical
         */
        VERTICAL
    }

    /**
     * Created when the class loads, so the global event listener is registered exactly once for
     * the application.
     */
    private static TooltipPopup instance = new TooltipPopup();

    /**
     * The background color
     */
    public static final Color background = Palette.deepGrey;

    /**
     * The text Color: white
     */
    public static final Color textColor = Color.WHITE;

    /**
     * Shift applied to the requested point for vertical tooltips: 20 left so an arrow at arrowX 20
     * lands on the point, and 20 down so the bubble opens below it.
     */
    private static Point arrowOffset = new Point( -20, 20 );

    private static Dimension maxSize = new Dimension( 400, 300 );

    /**
     * Replaces the packed window size only when both of its dimensions are positive.
     */
    private static Dimension fixedSize = new Dimension( 0, 0 );

    private static String lastText = null;

    /**
     * Distance of the arrow tip from the left edge for top or bottom arrows; arrowY is the same
     * from the top edge for side arrows. placePopup writes both and createBubbleShape reads them.
     */
    private int arrowX = 20;

    private int arrowY = 20;

    /**
     * Null while no popup exists; hide disposes a visible window and resets this, and the next
     * show creates a fresh window.
     */
    private JWindow popupWindow;

    private Component anchor;

    /**
     * Edge that carries the arrow; the border insets depend on it, so it has to be set before the
     * window is packed.
     */
    private Side side = Side.TOP;

    /**
     * Registers a global listener that hides the tooltip when the mouse leaves the anchor, is pressed outside of it or
     * escape is pressed.
     */
    private TooltipPopup()
    {
        Toolkit.getDefaultToolkit().addAWTEventListener( new AWTEventListener()
        {
            @Override
            public void eventDispatched( AWTEvent e )
            {
                // Events are ignored unless a popup is currently visible.
                if( popupWindow != null && popupWindow.isVisible() )
                {
                    if( e.getID() == MouseEvent.MOUSE_PRESSED )
                    {
                        MouseEvent mouseEvent = (MouseEvent)e;
                        if( !anchor.isShowing() )
                        {
                            hide();
                            return;
                        }
                        // Anchor bounds are converted to screen coordinates to compare with the
                        // event's screen position; a press anywhere else, including on the popup
                        // window, hides it.
                        Rectangle bounds = anchor.getBounds();
                        Point onScreen = anchor.getLocationOnScreen();
                        bounds.setLocation( onScreen.x, onScreen.y );
                        if( !bounds.contains( mouseEvent.getXOnScreen(), mouseEvent.getYOnScreen() ) )
                        {
                            hide();
                        }
                    }
                    else
                        if( e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_DRAGGED )
                        {
                            MouseEvent mouseEvent = (MouseEvent)e;
                            if( anchor != null )
                            {
                                if( !anchor.isShowing() )
                                {
                                    hide();
                                    return;
                                }
                                // Moving or dragging outside the anchor hides the popup, also when
                                // the pointer moves onto the popup itself, so it stays only while
                                // the pointer is over the anchor.
                                Point screenLocation = anchor.getLocationOnScreen();
                                Rectangle region = new Rectangle( screenLocation, anchor.getSize() );
                                if( !region.contains( new Point( mouseEvent.getXOnScreen(), mouseEvent.getYOnScreen() ) ) )
                                {
                                    hide();
                                }
                            }
                        }
                        else
                            if( e instanceof KeyEvent )
                            {
                                // Only a plain Escape without modifiers hides the popup.
                                KeyStroke stroke = KeyStroke.getKeyStrokeForEvent( (KeyEvent)e );
                                if( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ).equals( stroke ) )
                                {
                                    hide();
                                }
                            }
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK );
    }

    /**
     * Show the tooltip
     * 
     * @param x the position
     * @param y the position
     * @param anchor which is used for the bounds, when the mouse move over this anchor region and not over the popup window itself.
     * @param text which is the content for the popup
     */
    public void show( int x, int y, Component anchor, String text )
    {
        show( x, y, anchor, null, text, Orientation.VERTICAL );
    }

    /**
     * Show the tooltip
     * 
     * @param x the position
     * @param y the position
     * @param anchor which is used for the bounds, when the mouse move over this anchor region and not over the popup window itself.
     * @param content the content
     * @param orientation the orientation
     */
    public void show( int x, int y, Component anchor, JComponent content, Orientation orientation )
    {
        show( x, y, anchor, content, null, orientation );
    }

    /**
     * Show the tooltip
     * 
     * @param x the position
     * @param y the position
     * @param anchor which is used for the bounds, when the mouse move over this anchor region and not over the popup window itself.
     * @param content the content
     * @param text the text
     * @param orientation the orientation
     */
    private void show( int x, int y, Component anchor, JComponent content, String text, Orientation orientation )
    {
        // Tooltips appear only for the active window; a request for an anchor in another window
        // hides any current popup instead.
        if( KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != SwingUtilities.getWindowAncestor( anchor ) )
        {
            if( popupWindow != null )
            {
                hide();
            }
            return;
        }
        // Set before createPopupWindow and pack, because the border insets read it.
        side = orientation == Orientation.HORIZONTAL ? Side.LEFT : Side.TOP;
        // set ui
        if( popupWindow == null )
        {
            // The anchor is recorded only when a new window is made; while a window exists, a
            // later call keeps the earlier anchor for the hide checks.
            hide();
            popupWindow = createPopupWindow( anchor );
            this.anchor = anchor;
        }
        if( content == null )
        {
            // set text
            JEditorPane text2 = createTextPane();
            content = text2;
            if( !String.valueOf( lastText ).equals( text ) )
            {
                text2.setText( text );
                // Width left for text is the 400 pixel maximum minus the bubble insets, for
                // example 400 - 5 - 5 = 390 for a top arrow or 400 - 11 - 11 = 378 for a side
                // arrow.
                Insets insets = popupWindow.getRootPane().getBorder().getBorderInsets( popupWindow.getRootPane() );
                final int maxWidth = this.maxSize.width - insets.left - insets.right;
                // The huge height makes the HTML layout wrap by width only.
                text2.setSize( maxWidth, Integer.MAX_VALUE );
                text2.setEditable( false );
                // Only text wider than the limit is wrapped: the root view is laid out at maxWidth
                // to get the wrapped height, that height is capped at 300 minus the vertical
                // insets (278 for a top arrow), and the pane's own border insets are added back.
                if( text2.getPreferredSize().width > maxWidth )
                {
                    final View view = text2.getUI().getRootView( text2 );
                    view.setSize( maxWidth, Integer.MAX_VALUE );
                    int maxHeight = Math.min( (int)view.getPreferredSpan( View.Y_AXIS ), maxSize.height
                            - insets.top - insets.bottom );
                    final Border border = text2.getBorder();
                    Insets b = null;
                    if( border != null )
                    {
                        b = border.getBorderInsets( text2 );
                    }
                    int sizeX = b == null ? 0 : b.left + b.right;
                    int sizeY = b == null ? 0 : b.top + b.bottom;
                    text2.setPreferredSize( new Dimension( maxWidth + sizeX, maxHeight + sizeY ) );
                }
            }
        }
        if( popupWindow.getContentPane() != content )
        {
            popupWindow.setContentPane( content );
        }
        // Packing applies the insets of the current side; the size is then clamped to maxSize.
        popupWindow.pack();
        Dimension size = ( fixedSize.width > 0 && fixedSize.height > 0 ? fixedSize : popupWindow.getSize() );
        int width = Math.min( size.width, maxSize.width );
        int height = Math.min( size.height, maxSize.height );
        Point location = new Point( x, y );
        // placePopup changes location in place and reports whether the side or the arrow offset
        // changed.
        boolean repaint = placePopup( location, anchor, popupWindow, new Dimension( width, height ), orientation );
        // Moved or resized windows get new bounds and a repaint only when the bubble changed;
        // windows whose bounds already match are always repainted so new content shows.
        if (!new Rectangle( location.x, location.y, width, height ).equals( popupWindow.getBounds() ))
        {
            popupWindow.setBounds( location.x, location.y, width, height);
            if (repaint)
            {
                popupWindow.getRootPane().repaint();
            }
        } else
        {
            popupWindow.getRootPane().repaint();
        }
        popupWindow.setVisible( true );
    }

    /**
     * Place the tooltip window on the best position. Move the location and calculate the arrow position.
     * 
     * @param location the originate location and his new value
     * @param anchor the anchor element
     * @param window the window
     * @param size the original size
     * @param orientation the original orientation
     * @return true, if the window should be repainted to update the arrow build.
     */
    private boolean placePopup( Point location, Component anchor, JWindow window, Dimension size, Orientation orientation )
    {
        // Starts with the owner's screen and switches to the first screen device whose bounds
        // contain the requested point.
        Rectangle current = window.getOwner().getGraphicsConfiguration().getBounds();
        GraphicsDevice[] screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for( GraphicsDevice dev : screenDevices )
        {
            Rectangle bounds = dev.getDefaultConfiguration().getBounds();
            if( bounds.contains( location ) )
            {
                current = bounds;
                break;
            }
        }
        // The overflow tests below use the requested point before any translation.
        Rectangle windowBounds = new Rectangle( location, size );
        Side originateSide = side;
        int originateArrowX = arrowX;
        int originateArrowY = arrowY;

        Side newSide;
        if( orientation == Orientation.VERTICAL )
        {
            newSide = Side.TOP;
            arrowX = 20;
            location.translate( arrowOffset.x, arrowOffset.y );
            if( !current.contains( windowBounds ) )
            {
                // right align
                int right = ( windowBounds.x + windowBounds.width ) - ( current.x + current.width );
                // If the bubble sticks out more than 20 pixels on the right, it moves left by the
                // excess over 20 and the arrow moves right by the full excess, so the tip stays at
                // the point. Example: screen width 1920, x 1800, width 200 give right 80;
                // location.x becomes 1780 - 60 = 1720 and arrowX 80, putting the tip at 1800.
                if( right > 20 )
                {
                    location.x -= right - 20;
                    arrowX = right;
                }
                // bottom align
                int bottom = ( windowBounds.y + windowBounds.height ) - ( current.y + current.height );
                // On bottom overflow the bubble flips above the point: it moves up by its height
                // plus 21, and the arrow goes to the bottom edge.
                if( bottom > 0 )
                {
                    location.y -= windowBounds.height;
                    newSide = Side.BOTTOM;
                    location.translate( 0, -arrowOffset.y - 1 );
                }
            }
            // Keeps the arrow at least 20 pixels from both ends; for bubbles narrower than 40 the
            // lower bound wins and the arrow sits at 20.
            arrowX = Math.min( arrowX, windowBounds.width - 20 );
            arrowX = Math.max( arrowX, 20 );
            side = newSide;
        }
        else
        {
            // set arrow half
            final int fontSize = 13;
            // Side arrows start 13 pixels below the top, and the bubble moves up by the same 13 so
            // that tip meets the point.
            arrowY = fontSize;
            newSide = Side.LEFT;

            location.translate( 0, -fontSize );
            if( !current.contains( windowBounds ) )
            {
                // bottom align
                int bottom = ( windowBounds.y + windowBounds.height ) - ( current.y + current.height );
                // Bottom overflow above 13 pixels shifts the bubble up by the excess over 13 and
                // moves the arrow down by the full excess, mirroring the right overflow case of
                // the vertical branch.
                if( bottom > fontSize )
                {
                    location.y -= bottom - fontSize;
                    arrowY = bottom;
                }
                // right align
                int right = ( windowBounds.x + windowBounds.width ) - ( current.x + current.width );
                // Right overflow flips the bubble to the left of the point with the arrow on its
                // right edge.
                if( right > 0 )
                {
                    location.x -= windowBounds.width;
                    newSide = Side.RIGHT;
                }
            }
            arrowY = Math.min( arrowY, windowBounds.height - fontSize );
            arrowY = Math.max( arrowY, fontSize );
            side = newSide;
        }
        // A synthetic resize event makes the shape listener rebuild the window outline for the new
        // arrow; returning true tells show to repaint the border.
        if( originateSide != side || originateArrowX != arrowX || originateArrowY != arrowY )
        {
            // repaint tooltip border if the side is wrong
            window.dispatchEvent( new ComponentEvent( window, ComponentEvent.COMPONENT_RESIZED ) );
            return true;
        }
        return false;
    }

    /**
     * Hide the popup
     */
    public void hide()
    {
        // A window that exists but is hidden is kept, while the anchor is cleared in every case.
        if( popupWindow != null && popupWindow.isVisible() )
        {
            popupWindow.setVisible( false );
            popupWindow.dispose();
            popupWindow = null;
        }
        anchor = null;
    }

    private static JEditorPane createTextPane()
    {
        // Takes the font of a standard Swing tooltip so the text matches ordinary tooltips.
        final Font font = new JToolTip().getFont();
        final JEditorPane textPane = new JEditorPane()
        {
            @Override
            public void setText( final String t )
            {
                super.setText( t );
                // Reapply the style rules after each text change.
                final String style = "body { font-family: " + font.getFamily() + "; font-size: "
                 + font.getSize() + "pt; color:#FFFFFF; margin:0px; padding:0px; }";
                ( (HTMLDocument)getDocument() ).getStyleSheet().addRule( style );

                ( (HTMLDocument)getDocument() ).getStyleSheet().addRule( "html { margin:0px; padding:0px; }" );
            }
        };
        // The HTML kit makes getDocument an HTMLDocument, which the setText override casts to.
        textPane.setEditorKit( new HTMLEditorKit() );
        textPane.setMargin( new Insets( 0, 0, 0, 0 ) );
        textPane.setBorder( BorderFactory.createEmptyBorder() );
        textPane.setEditable( false );
        textPane.setBackground( background );
        textPane.setSelectionColor( Color.GRAY );
        textPane.setSelectedTextColor( Color.WHITE );
        textPane.setFocusable( false );
        return textPane;

    }

    /**
     * Builder for a two column tooltip table
     */
    public static class TableBuilder
    {
        /**
         * Insertion order gives the row order; adding an existing key replaces its value but keeps
         * its first row position.
         */
        private Map<String, String> entries = new LinkedHashMap<>();

        /**
         * Add a entry into the tooltip
         * 
         * @param key the left side of the entry
         * @param value the right side of the entry, line breaks are allowed
         * @return the builder
         */
        public TableBuilder add( String key, String value )
        {
            entries.put( key, value );
            return this;
        }
    }

    private enum Side
    {
        TOP, BOTTOM, LEFT, RIGHT
    };

    private JWindow createPopupWindow( Component component )
    {
        Window window = SwingUtilities.getWindowAncestor( component );
        // Owned by the anchor's window, whose screen placePopup uses as the default.
        JWindow popup = new JWindow( window );
        popup.setAutoRequestFocus( true );
        popup.getRootPane().setBorder( new AbstractBorder()
        {

            @Override
            public boolean isBorderOpaque()
            {
                return true;
            }

            @Override
            public Insets getBorderInsets( Component c, Insets insets )
            {
                // Top or bottom arrows need 11 pixels above and below, 6 for the arrow plus 5 of
                // padding, and 5 at the sides; side arrows swap these values.
                if( side == Side.TOP || side == Side.BOTTOM )
                {
                    insets.bottom = 11;
                    insets.top = 11;
                    insets.right = 5;
                    insets.left = 5;
                }
                else
                {
                    insets.bottom = 5;
                    insets.top = 5;
                    insets.right = 11;
                    insets.left = 11;
                }
                return insets;
            }

            @Override
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
            {
                if( !popup.isVisible() )
                {
                    return;
                }
                Graphics2D g2 = ( (Graphics2D)g );
                // With per pixel translucency, the top and bottom 11 pixel strips are first
                // cleared to fully transparent with the SRC rule, so the area beside the arrow
                // shows what lies behind the window.
                if( UIUtils.isPerPixelWindowTranslucencySupported() )
                {
                    Composite composite = g2.getComposite();
                    g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC ) );
                    g2.setColor( new Color( 0, 0, 0, 0 ) );
                    g2.fillRect( x, y, width, 11 );
                    g2.fillRect( x, y + height - 11, width, 11 );
                    g2.setComposite( composite );
                }
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

                // The bubble is filled with the tooltip background and outlined in light grey.
                Area bubble = createBubbleShape( x, y, width, height, false );
                g2.setColor( background );
                g2.fill( bubble );
                g2.setColor( Color.LIGHT_GRAY );
                g2.draw( bubble );
            }

        } );
        applyWindowShape( popup, component );
        return popup;
    }

    private Area createBubbleShape( int x, int y, int width, int height, boolean border )
    {
        // The arrow is 6 pixels deep with a 12 pixel base centred on the arrow offset; the rounded
        // body leaves 6 pixels free at both ends of the arrow axis and has corner arcs of 9.
        // Example: TOP, 200x50, arrowX 20 give body (0,6,199,37) and triangle (14,6) (20,0)
        // (26,6).
        int arrowSize = 6;
        Area area;
        if( side == Side.TOP || side == Side.BOTTOM )
        {
            RoundRectangle2D.Double rect = new RoundRectangle2D.Double( x, y + arrowSize, width - 1, height
                    - arrowSize * 2 - 1, arrowSize * 1.5, arrowSize * 1.5 );
            area = new Area( rect );
            int[] xTriangle = new int[] { x + arrowX - arrowSize, x + arrowX, x + arrowX + arrowSize };
            if( side == Side.TOP )
            {
                // When border is true, as applyWindowShape passes, the tip lies one pixel further
                // inside.
                area.add( new Area( new Polygon( xTriangle, new int[] { y + arrowSize, y + ( border ? 1 : 0 ),
                        y + arrowSize }, 3 ) ) );
            }
            else
            {
                area.add( new Area( new Polygon( xTriangle, new int[] {
                        y - arrowSize + height - 1,
                        y + height - ( border ? 2 : 1 ),
                        y - arrowSize + height - 1 }, 3 ) ) );
            }
        }
        else
        {
            RoundRectangle2D.Double rect = new RoundRectangle2D.Double( x + arrowSize, y, width - arrowSize * 2
                    - 1, height - 1, arrowSize * 1.5, arrowSize * 1.5 );
            area = new Area( rect );
            int[] yTriangle = new int[] { y + arrowY - arrowSize, y + arrowY, y + arrowY + arrowSize };
            if( side == Side.LEFT )
            {
                area.add( new Area( new Polygon( new int[] { x + arrowSize, x + ( border ? 1 : 0 ), x + arrowSize },
                        yTriangle, 3 ) ) );
            }
            else
            {
                area.add( new Area( new Polygon( new int[] { x - arrowSize + width - 1,
                        y + width - ( border ? 2 : 1 ), x - arrowSize + width - 1 }, yTriangle, 3 ) ) );
            }
        }
        return area;
    }

    private void applyWindowShape( final JWindow popup, Component component )
    {
        // With shaped windows the outline is rebuilt from the bubble, one pixel larger than the
        // bounds, on every resize. With only per pixel translucency, a transparent background lets
        // the painted bubble decide what is visible.
        if( UIUtils.isShapedWindowSupported() )
        {
            popup.addComponentListener( new ComponentAdapter()
            {
                @Override
                public void componentResized( final ComponentEvent e )
                {
                    final Rectangle bounds = popup.getBounds();
                    Area area = createBubbleShape( 0, 0, bounds.width + 1, bounds.height + 1, true );
                    popup.setShape( area );
                }
            } );
        }
        else if( UIUtils.isPerPixelWindowTranslucencySupported() )
        {
            popup.setBackground( new Color( 0, 0, 0, 0 ) );
        }
    }

    /**
     * Entry point to build a HTML text
     * 
     * @param builder the builder
     * @return a HTML text representation of the builder
     */
    public static String buildHtml( TableBuilder builder )
    {
        // Each entry becomes a row of the key, a non breaking space spacer cell and the value,
        // both top aligned; null keys or values become empty cells. Newlines in values become BR
        // tags, so the value "3\n4" yields 3, a BR, a newline and 4 in one cell.
        String header = "<html><table cellpadding=\"1\" cellspacing=\"1\">";
        // left, right Text
        String line = "<tr><td valign=\"top\">%s</td><td>&nbsp;</td><td valign=\"top\">%s</td></tr>";
        String end = "</table></html>";
        StringBuilder html = new StringBuilder( header );
        for( Map.Entry<String, String> entry : builder.entries.entrySet() )
        {
            String key = entry.getKey() != null ? entry.getKey() : ""; //$NON-NLS-N$
            String value = entry.getValue() != null ? entry.getValue() : ""; //$NON-NLS-N$
            value = value.replace( "\n", "<BR>\n" );
            html.append( String.format( line, key, value ) );
        }
        html.append( end );
        return html.toString();
    }

    /**
     * Getter for the Singleton
     * 
     * @return the instance
     */
    public static TooltipPopup getInstance()
    {
        return instance;
    }
}
