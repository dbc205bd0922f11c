/*
 * Shows a single shared, borderless popup window shaped as a speech bubble with an arrow, holding
 * either a given component or HTML text, next to a point on screen. Each show call goes through
 * showAt, which sizes the content and then asks placeBubble for a screen position and arrow side.
 * The border and the window shape are drawn from the side, arrowX and arrowY fields that
 * placeBubble sets. One global AWT listener, added when the instance is built, hides the popup on
 * a mouse press or move outside the owner, or on Escape. The offset and size settings are static
 * and apply to every later show.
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

public class ComponentPopup extends MouseAdapter {

    /**
     * Ordered key/value rows for toHtml; the LinkedHashMap keeps insertion order, and adding a key
     * again replaces its value in its first position.
     */
    public static class TableRows {

        private Map<String, String> map = new LinkedHashMap<String, String>();

        public TableRows add(String key, String value) {
            map.put( key, value );
            return this;
        }

    }

    /**
     * Edge of the bubble that carries the arrow. TOP and BOTTOM come from a VERTICAL request; LEFT
     * and RIGHT come from HORIZONTAL.
     */
    private enum PopupSide {
        TOP, BOTTOM, LEFT, RIGHT;
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL;
    }

    /**
     * The one instance, built eagerly, so the AWT event listener in the constructor is registered
     * once for the whole application.
     */
    private static ComponentPopup instance = new ComponentPopup();

    public static final Color BG_COLOR = GuiConstants.darkestGray;

    public static final Color FG_COLOR = Color.WHITE;

    public static final int CORNER_RADIUS = 9;

    private static final int ARROW_SIZE = 6;

    /**
     * Moves the requested point before a top-arrow popup is placed; only the vertical placement
     * uses it.
     */
    private static Point offset = new Point( -20, 20 );

    /**
     * Upper bound on the popup size, and also the width used to wrap long text; setMaxSize changes
     * it in place.
     */
    private static Dimension maxSize = new Dimension( 400, 300 );

    /**
     * A popup size used instead of the packed size only when both width and height are above zero;
     * 0x0 means no fixed size.
     */
    private static Dimension fixedSize = new Dimension( 0, 0 );

    private static String lastText = null;

    /**
     * Read by the border insets, the painted shape and the window shape, so it must be set before
     * the window is packed or painted.
     */
    private PopupSide side = PopupSide.TOP;

    /**
     * Horizontal position of the arrow tip from the left edge, used for TOP and BOTTOM bubbles;
     * placeBubble keeps it at least 20 pixels from either side.
     */
    private int arrowX = 20;

    /**
     * Vertical position of the arrow tip from the top edge, used for LEFT and RIGHT bubbles;
     * placeBubble keeps it at least 13 pixels from top and bottom.
     */
    private int arrowY = 20;

    private JWindow window;

    /**
     * Component whose on-screen bounds decide when mouse activity hides the popup. It is recorded
     * only when a new window is created and is cleared by hide.
     */
    private Component owner;

    private ComponentPopup() {

        // Watches key, mouse and mouse-motion events of the whole application. It does nothing
        // while no popup is visible, so events cost little when nothing is shown.
        Toolkit.getDefaultToolkit().addAWTEventListener( new AWTEventListener() {

            @Override
            public void eventDispatched( AWTEvent event ) {
                boolean visible = window != null && window.isVisible();
                if( !visible ) {
                    return;
                }
                if( event.getID() == MouseEvent.MOUSE_PRESSED ) {
                    MouseEvent mouseEvent = (MouseEvent)event;
                    // If the owner is gone or no longer on screen, its screen location cannot be
                    // read, so the popup is simply hidden.
                    if( owner == null || !owner.isShowing() ) {
                        hide();
                        return;
                    }
                    // getBounds is relative to the parent, so its location is replaced by the
                    // screen location to compare with the event's screen coordinates.
                    Rectangle bounds = owner.getBounds();
                    Point loc = owner.getLocationOnScreen();
                    bounds.setLocation( loc.x, loc.y );

                    if( !bounds.contains( mouseEvent.getXOnScreen(), mouseEvent.getYOnScreen() ) ) {
                        hide();
                    }
                } else if (event.getID() == MouseEvent.MOUSE_MOVED || event.getID() == MouseEvent.MOUSE_DRAGGED) {
                    MouseEvent mouseEvent = (MouseEvent)event;
                    // Unlike a press, motion with no owner leaves the popup open.
                    if(owner == null) {
                        return;
                    }
                    if (!owner.isShowing()) {
                        hide();
                        return;
                    }
                    Point loc = owner.getLocationOnScreen();
                    Rectangle rect = new Rectangle(loc, owner.getSize());
                    if (!rect.contains(new Point(mouseEvent.getXOnScreen(), mouseEvent.getYOnScreen()))) {
                        hide();
                    }
                } else if (event instanceof KeyEvent) {
                    // Only a plain Escape keystroke with no modifiers matches, so Shift+Escape,
                    // for example, does not hide the popup.
                    KeyStroke eventKs = KeyStroke.getKeyStrokeForEvent( (KeyEvent)event );
                    KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
                    if( escape.equals( eventKs ) ) {
                        hide();
                    }
                }
            }
        }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK );
    }

    public void showText( int x, int y, Component owner, String text ) {
        showAt( x, y, owner, null, text, Orientation.VERTICAL );
    }

    public void showText( int x, int y, Component owner, String text, Orientation orientation ) {
        showAt( x, y, owner, null, text, orientation );
    }

    public void showComponent( int x, int y, Component owner, JComponent component ) {
        showAt( x, y, owner, component, null, Orientation.VERTICAL );
    }

    public void showComponent( int x, int y, Component owner, JComponent component, Orientation orientation ) {
        showAt( x, y, owner, component, null, orientation );
    }

    /**
     * Builds or reuses the window, fills it with the component, or with an HTML pane when the
     * component is null, packs it, clamps it to maxSize, and places it with placeBubble. Nothing
     * is shown when the owner's window is not the active window; any open popup is hidden then
     * instead.
     */
    private void showAt( int x, int y, Component owner, JComponent component, String text, Orientation orientation ) {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Window currentDialog = SwingUtilities.getWindowAncestor( owner );
        if( kfm.getActiveWindow() != currentDialog ) {
            if( window != null ) {
                hide();
            }
            return;
        }

        // Set before any insets are read, because the root pane border returns different insets
        // for a vertical bubble (11 top and bottom) than for a horizontal one (11 left and right).
        side = orientation == Orientation.HORIZONTAL ? PopupSide.LEFT : PopupSide.TOP;

        // The window is created only when none exists, so a popup that is already open is reused
        // for the new content. hide() runs first to clear any leftover owner.
        if( window == null ) {
            hide();
            window = createWindow( owner );
            this.owner = owner;
        }
        JComponent content = component;
        if( content == null ) {
            JEditorPane tp = createTextPane();
            content = tp;
            // A new text pane is created on each call, and its text is wrapped to fit the usable
            // width of maxSize.
            if( !String.valueOf( lastText ).equals( text ) ) {
                tp.setText( text );
                Insets border = window.getRootPane().getBorder().getBorderInsets( window.getRootPane() );
                // For a vertical bubble with the default 400x300 limit, the border insets are 5
                // left and right, so maxWidth is 400 - 5 - 5 = 390.
                int maxWidth = maxSize.width - border.left - border.right;
                tp.setSize( maxWidth, Integer.MAX_VALUE );
                tp.setEditable( false );
                // Only text wider than maxWidth is wrapped. The root view is laid out at that
                // width to get the wrapped height, which is capped at the usable height, for
                // example 300 - 11 - 11 = 278 for a vertical bubble.
                if( tp.getPreferredSize().width > maxWidth ) {
                    View v = tp.getUI().getRootView( tp );
                    v.setSize( maxWidth, Integer.MAX_VALUE );
                    int avail = maxSize.height - border.top - border.bottom;
                    int height = Math.min( (int)v.getPreferredSpan( View.Y_AXIS ), avail );
                    Border tpBorder = tp.getBorder();
                    Insets tpInsets = null;
                    if( tpBorder != null ) {
                        tpInsets = tpBorder.getBorderInsets( tp );
                    }

                    int addWidth = tpInsets == null ? 0 : tpInsets.left + tpInsets.right;
                    int addHeight = tpInsets == null ? 0 : tpInsets.top + tpInsets.bottom;

                    // The pane's own border insets are added back so that the text area itself
                    // gets exactly maxWidth by the capped height.
                    tp.setPreferredSize( new Dimension( maxWidth + addWidth, height + addHeight ) );
                }
            }
        }
        if( window.getContentPane() != content ) {
            window.setContentPane( content );
        }
        window.pack();
        // A fixed size overrides the packed size, but both are still limited by maxSize. For
        // example, fixed 500x100 with max 400x300 gives 400x100.
        Dimension size = fixedSize.width > 0 && fixedSize.height > 0 ? fixedSize : window.getSize();
        int width = Math.min( size.width, maxSize.width );
        int height = Math.min( size.height, maxSize.height );

        Point location = new Point( x, y );
        // placeBubble may move location and change side or the arrow; its result says whether the
        // bubble shape must be drawn again.
        boolean changed = placeBubble( location, owner, window, new Dimension( width, height ), orientation );

        // setBounds is called only when the bounds really change; otherwise only a repaint is
        // needed, for example when new text fits the same size.
        if( !new Rectangle( location.x, location.y, width, height ).equals( window.getBounds() ) ) {
            window.setBounds( location.x, location.y, width, height );
            if( changed ) {
                window.getRootPane().repaint();
            }
        } else {
            window.getRootPane().repaint();
        }

        window.setVisible( true );

    }

    /**
     * @param location the coordinate on screen were to show the popup. The variable may be changed.
     * @param owner the owner
     * @param window the window to position
     * @param size the size of the window
     * @param orientation the orientation to try. The used orientation is stored in #side.
     * @return <code>true</code> if the position of arrow or location has changed.
     */
    private boolean placeBubble( Point location, Component owner, JWindow window, Dimension size, Orientation orientation ) {
        // Uses the popup owner's screen by default, and switches to the first screen device whose
        // bounds contain the requested point.
        Rectangle screen = window.getOwner().getGraphicsConfiguration().getBounds();
        for( GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices() ) {
            Rectangle gdBounds = gd.getDefaultConfiguration().getBounds();
            if( gdBounds.contains( location ) ) {
                screen = gdBounds;
                break;
            }
        }

        // Built from the point before the offset or any later shift is applied; the screen tests
        // below measure overflow with this rectangle.
        Rectangle windowRect = new Rectangle( location, size );
        PopupSide oldSide = side;
        int oldArrowX = arrowX;
        int oldArrowY = arrowY;
        // For a vertical bubble, the arrow starts 20 pixels from the left, below the point. It
        // moves right when the bubble would pass the right screen edge, and to the bottom edge
        // when it would pass the bottom.
        if( orientation == Orientation.VERTICAL ) {
            // show vertical
            arrowX = 20;

            PopupSide currentSide = PopupSide.TOP;

            // first, calculate with top arrow
            location.translate( offset.x, offset.y );

            if( !screen.contains( windowRect ) ) {
                // => check for violation of horizontal borders
                int rightDiff = windowRect.x + windowRect.width - (screen.x + screen.width);
                // Example: screen 0..1920, rectangle x 1800 and width 200, so rightDiff is 80. The
                // popup moves 60 to the left and arrowX becomes 80, which keeps the tip near the
                // point.
                if( rightDiff > 20 ) {
                    // move location (also the arrow)
                    location.x -= rightDiff - 20;
                    // update arrow "right side to left side"
                    arrowX = rightDiff;
                }

                // check for violation of vertical border
                int bottomDiff = windowRect.y + windowRect.height - (screen.y + screen.height);

                if( bottomDiff > 0 ) {
                    // move location to top
                    location.y -= windowRect.height;
                    // turn arrow
                    currentSide = PopupSide.BOTTOM;
                    // The bubble flips above the point. With the default offset.y of 20, a point
                    // at y 1000 and height 100 goes 1000 + 20 - 100 - 21 = 899.
                    location.translate( 0, -offset.y - 1 );
                }
            }

            // Keeps the arrow tip at least 20 pixels inside each side of the bubble, for example
            // between 20 and 180 for a width of 200.
            arrowX = Math.min( arrowX, windowRect.width - 20 );
            arrowX = Math.max( arrowX, 20 );

            this.side = currentSide;
        } else {
            // show horizontal
            arrowY = 13;

            // For a horizontal bubble, the arrow starts on the left edge, 13 pixels below the top
            // and level with the point. It moves down when the bubble passes the bottom of the
            // screen, and to the right edge when the bubble passes the right side.
            PopupSide currentSide = PopupSide.LEFT;

            // first, calculate with left arrow
            location.translate( 0, -arrowY );

            if( !screen.contains( windowRect ) ) {
                // => check for violation of horizontal borders
                int bottomDiff = windowRect.y + windowRect.height - (screen.y + screen.height);
                if( bottomDiff > arrowY ) {
                    // move location (also the arrow)
                    location.y -= bottomDiff - arrowY;
                    // update arrow "bottom side to top side"
                    arrowY = bottomDiff;
                }

                // check for violation of vertical border
                int rightDiff = windowRect.x + windowRect.width - (screen.x + screen.width);

                if( rightDiff > 0 ) {
                    // move location to the left
                    location.x -= windowRect.width;
                    // turn arrow
                    currentSide = PopupSide.RIGHT;
                }
            }

            // Keeps the arrow tip at least 13 pixels from the top and bottom of the bubble.
            arrowY = Math.min( arrowY, windowRect.height - 13 );
            arrowY = Math.max( arrowY, 13 );

            this.side = currentSide;
        }

        // A synthetic COMPONENT_RESIZED event makes the listener from installResizeListener
        // rebuild the window shape. This matters when side or arrow changed but the bounds stay
        // the same, so no real resize event would come.
        boolean resized = oldSide != side || oldArrowX != arrowX || oldArrowY != arrowY;
        if( resized ) {
            // update the shape
            window.dispatchEvent( new ComponentEvent( window, ComponentEvent.COMPONENT_RESIZED ) );
        }

        return resized;
    }

    /**
     * hide, if shown.
     */
    public void hide() {
        // The window is disposed and dropped, so the next show call builds a fresh window. The
        // owner is cleared even when nothing was visible.
        if( window != null && window.isVisible() ) {
            window.setVisible( false );
            window.dispose();
            window = null;
        }
        owner = null;
    }

    /**
     * Builds a read-only, unfocusable HTML pane on the bubble background. It uses the default
     * tooltip font so the text looks like a tooltip.
     */
    private static JEditorPane createTextPane() {
        JToolTip tip = new JToolTip();
        final Font font = tip.getFont();
        final JEditorPane tp = new JEditorPane() {

            @Override
            public void setText( String t ) {
                // The body rule is added after each setText, so the text uses the tooltip font
                // family and size in white with no margin or padding.
                super.setText( t );
                String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; color:#FFFFFF; margin:0px; padding:0px; }";
                ((HTMLDocument)getDocument()).getStyleSheet().addRule( bodyRule );
                ((HTMLDocument)getDocument()).getStyleSheet().addRule( "html { margin:0px; padding:0px; }" );
            }
        };
        tp.setEditorKit( new HTMLEditorKit() );

        tp.setMargin( new Insets( 0, 0, 0, 0 ) );
        tp.setBorder( BorderFactory.createEmptyBorder() );
        tp.setEditable( false );
        tp.setBackground( BG_COLOR );
        tp.setSelectionColor( Color.GRAY );
        tp.setSelectedTextColor( Color.WHITE );
        tp.setFocusable( false );

        return tp;
    }

    /**
     * @param owner the owner of the popup
     * @return a fresh JWindow without the default window border.
     */
    private JWindow createWindow( Component owner ) {
        Window parent = SwingUtilities.getWindowAncestor( owner );
        final JWindow popup = new JWindow( parent );

        popup.setAutoRequestFocus( true );

        popup.getRootPane().setBorder( new AbstractBorder() {
            @Override
            public boolean isBorderOpaque() {
                return true;
            }

            @Override
            public Insets getBorderInsets( Component c, Insets insets ) {
                // 5 pixels of padding on every side, plus 6 (ARROW_SIZE) on the two edges where
                // the arrow may sit for the current side.
                if( side == PopupSide.TOP || side == PopupSide.BOTTOM ) {
                    insets.bottom = 5 + 6;
                    insets.top = 5 + 6;
                    insets.right = 5;
                    insets.left = 5;
                } else {
                    insets.bottom = 5;
                    insets.top = 5;
                    insets.right = 5 + 6;
                    insets.left = 5 + 6;
                }

                return insets;
            }

            @Override
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
                // A hidden window is not painted, which avoids drawing with a side or arrow that
                // is not placed yet.
                if( !popup.isVisible() ) {
                    return;
                }

                Graphics2D g2d = (Graphics2D)g;
                // With per-pixel translucency, the top and bottom 11-pixel strips are first made
                // fully transparent with the SRC composite, so the corners and arrow gap outside
                // the bubble show through.
                if( UIUtils.isPerPixelWindowTranslucencySupported() ) {
                    // clear corners
                    Composite old = g2d.getComposite();
                    g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC ) );
                    g2d.setColor( new Color( 0, 0, 0, 0 ) );
                    g2d.fillRect( x, y, width, 11 );
                    g2d.fillRect( x, y + height - 11, width, 11 );
                    g2d.setComposite( old );
                }

                g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                // The same shape is filled with the background color and then outlined in light
                // gray, so the arrow and rounded body form one outline.
                Area popupShape = createBubbleShape( x, y, width, height, false );
                g2d.setColor( BG_COLOR );
                g2d.fill( popupShape );
                g2d.setColor( Color.LIGHT_GRAY );
                g2d.draw( popupShape );
            }
        } );
        installResizeListener( popup, owner );
        return popup;
    }

    /**
     * Joins a rounded rectangle, shrunk by ARROW_SIZE on the arrow's two possible edges, with a
     * triangle whose base lies on that body edge and whose tip reaches the window edge. For TOP
     * with arrowX 20, the triangle spans x 14 to 26 at y 6, with its tip at y 0. innerBorder pulls
     * the tip in by one pixel for the window shape.
     */
    private Area createBubbleShape( int x, int y, int width, int height, boolean innerBorder ) {
        Area popupShape;
        if( side != PopupSide.TOP && side != PopupSide.BOTTOM ) {
            RoundRectangle2D.Double roundRect = new RoundRectangle2D.Double( x + ARROW_SIZE, y, width - ARROW_SIZE - 1 - ARROW_SIZE, height - 1, CORNER_RADIUS, CORNER_RADIUS );
            popupShape = new Area( roundRect );

            int[] yPoints = { y + arrowY - ARROW_SIZE, y + arrowY, y + arrowY + ARROW_SIZE };
            if( side == PopupSide.LEFT ) {
                int[] xPoints = { x + ARROW_SIZE, x + (innerBorder ? 1 : 0), x + ARROW_SIZE };
                popupShape.add( new Area( new Polygon( xPoints, yPoints, 3 ) ) );
            } else {
                int[] xPoints = { x - ARROW_SIZE + width - 1, y + width - (innerBorder ? 2 : 1), x - ARROW_SIZE + width - 1 };
                popupShape.add( new Area( new Polygon( xPoints, yPoints, 3 ) ) );
            }
        } else {
            RoundRectangle2D.Double roundRect = new RoundRectangle2D.Double( x, y + ARROW_SIZE, width - 1, height - ARROW_SIZE - 1 - ARROW_SIZE, CORNER_RADIUS, CORNER_RADIUS );
            popupShape = new Area( roundRect );

            int[] xPoints = { x + arrowX - ARROW_SIZE, x + arrowX, x + arrowX + ARROW_SIZE };
            if( side == PopupSide.TOP ) {
                int[] yPoints = { y + ARROW_SIZE, y + (innerBorder ? 1 : 0), y + ARROW_SIZE };
                popupShape.add( new Area( new Polygon( xPoints, yPoints, 3 ) ) );
            } else {
                int[] yPoints = { y - ARROW_SIZE + height - 1, y + height - (innerBorder ? 2 : 1), y - ARROW_SIZE + height - 1 };
                popupShape.add( new Area( new Polygon( xPoints, yPoints, 3 ) ) );
            }
        }
        return popupShape;
    }

    /**
     * Where shaped windows work, each resize clips the window to the bubble, built one pixel
     * larger with the tip pulled in so the painted outline stays inside. Otherwise, a fully
     * transparent background is set when per-pixel translucency exists.
     */
    private void installResizeListener( final JWindow popup, final Component owner ) {
        if( UIUtils.isShapedWindowSupported() ) {
            popup.addComponentListener( new ComponentAdapter() {
                @Override
                public void componentResized( ComponentEvent e ) {
                    Rectangle bounds = popup.getBounds();
                    Area popupShape = createBubbleShape( 0, 0, bounds.width + 1, bounds.height + 1, true );
                    popup.setShape( popupShape );
                }
            } );
        } else if( UIUtils.isPerPixelWindowTranslucencySupported() ) {
            popup.setBackground( new Color( 0, 0, 0, 0 ) );
        }
    }

    /**
     * Transform the map instance into a simple HTML table.
     * 
     * @param t the map
     * @return a string representing the HTML code displaying the map.
     */
    public static String toHtml( TableRows t ) {
        String header = "<html><table cellpadding=\"1\" cellspacing=\"1\">";
        String row = "<tr><td valign=\"top\">%s</td><td>&nbsp;</td><td valign=\"top\">%s</td></tr>";
        String footer = "</table></html>";

        StringBuilder sb = new StringBuilder( header );
        for( Map.Entry<String, String> entry : t.map.entrySet() ) {
            String key = entry.getKey() != null ? entry.getKey() : "";
            String value = entry.getValue() != null ? entry.getValue() : "";
            value = value.replace( "\n", "<BR>\n" );
            sb.append( String.format( row, key, value ) );
        }
        sb.append( footer );

        return sb.toString();
    }

    /**
     * @param offset the offset of the popup to the component. This is the offset between the top left corner of the component and the arrow head.
     */
    public static void setOffset( Point offset ) {
        // Null is ignored. The values are copied into the shared point, so later changes to the
        // argument have no effect.
        if( offset != null ) {
            ComponentPopup.offset.setLocation( offset );
        }
    }

    /**
     * @param maxSize the maxSize to set
     */
    public static void setMaxSize( Dimension maxSize ) {
        // Null is ignored. The values are copied into the shared dimension, and later wrapping and
        // clamping use them.
        if( maxSize != null ) {
            ComponentPopup.maxSize.setSize( maxSize );
        }
    }

    /**
     * @param fixedSize the fixedSize to set. If <code>null</code> the size is unfixed
     */
    public static void setFixedSize( Dimension fixedSize ) {
        // Null resets the size to 0x0, which showAt treats as no fixed size.
        ComponentPopup.fixedSize.setSize( fixedSize != null ? fixedSize : new Dimension() );
    }

    /**
     * @return the only instance of this class.
     */
    public static ComponentPopup getInstance() {
        return instance;
    }

}
