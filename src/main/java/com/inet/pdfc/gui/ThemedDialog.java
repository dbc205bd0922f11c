/*
 * Provides an undecorated JDialog that draws its own frame: a gradient background whose colours
 * follow window focus, a title bar with the title text and a close button, and, where shaped
 * windows are supported, rounded corners recomputed on each resize. Construction first creates the
 * close button, then builds the layout, which installs the themed panel as content pane, and then
 * installs the key, focus, resize and edge-drag listeners. Later setContentPane calls and
 * addToContentArea both put components in the centre of that themed panel, so the frame is kept.
 * The close button, Escape and menu shortcut+W all go through close. Static helpers build
 * link-style labels that run an action or open a URI when pressed.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.Startup;
import com.inet.pdfc.handler.WindowResizeListener;
import com.inet.pdfc.ui.UIUtils;
import com.inet.swing.configuration.view.CategoryViewImpl;
import com.inet.swing.image.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class ThemedDialog extends JDialog implements Palette {

    /**
     * Created before buildLayout, which adds it to the title bar and sizes the title bar by its
     * visibility.
     */
    private JButton closeButton;

    /**
     * False until buildLayout installs the themed panel; after that, setContentPane only adds to
     * its centre.
     */
    private boolean contentPaneSet = false;

    /**
     * Create a dialog without a parent(!)
     */
    public ThemedDialog() {
        // The button comes first because buildLayout adds it; setUndecorated comes before
        // buildLayout because its pack makes the dialog displayable, and an undecorated change is
        // then refused.
        closeButton = new TitleBarCloseButton( this );
        setUndecorated( true );
        // Window-system close requests are ignored; the title-bar button and the key bindings call
        // close instead.
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        buildLayout();
        installListeners();
    }

    /**
     * Create a dialog for the given window as parent
     * 
     * @param window the parent
     */
    public ThemedDialog( @Nullable Window window ) {
        // Same sequence as the parentless constructor, with the parent handed to JDialog.
        super( window );
        closeButton = new TitleBarCloseButton( this );
        setUndecorated( true );
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        buildLayout();
        installListeners();
    }

    /**
     * Create a dialog for the given window as parent
     * 
     * @param window the parent
     * @param title the title of the dialog
     * @param modal if true, the dialog is modal
     */
    public ThemedDialog( @Nullable Window window, String title, boolean modal ) {
        this( window );
        setTitle( title );
        // Modal here means DOCUMENT_MODAL, which blocks input only to windows sharing the dialog's
        // top-level ancestor, not to every window.
        setModalityType( modal ? ModalityType.DOCUMENT_MODAL : ModalityType.MODELESS );
    }

    /**
     * Builds the themed content pane: a BorderLayout panel with a 5-pixel border on the left,
     * right and bottom, the title bar at NORTH, and user content added later at CENTER.
     */
    private void buildLayout() {
        JPanel panel = new JPanel( new BorderLayout() ) {
            @Override
            protected void paintComponent( Graphics g ) {
                int width = getWidth();
                int height = getHeight();
                // The gradient spans at most the top 100 pixels; below that, GradientPaint keeps
                // the end colour, so a 400-pixel-high dialog is flat from y=100 down.
                int gradientHeight = Math.min( height, 100 );

                // Focused and unfocused windows use different colour pairs from the Palette
                // interface; the focus listener repaints on each change.
                if( isFocused() ) {
                    ( (Graphics2D)g ).setPaint( new GradientPaint( 0, 0, deepGrey, 0, gradientHeight, nearBlack ) );
                } else {
                    ( (Graphics2D)g ).setPaint( new GradientPaint( 0, 0, coalGrey, 0, gradientHeight, graphite ) );
                }
                g.fillRect( 0, 0, width, height );
            }
        };
        panel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );

        JPanel titleBar = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) ) {
            /**
             * {@inheritDoc}
             */
            @Override
            protected void paintComponent( Graphics g ) {
                Graphics2D g2 = (Graphics2D)g;
                // Title text is antialiased according to the font's gasp table.
                g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP );

                String title = getTitle();
                if( title != null ) {
                    g.setColor( Color.WHITE );
                    TextLayout textLayout = new TextLayout( title, g2.getFont(), g2.getFontRenderContext() );
                    // Draws the title at x=5 with its baseline 5 pixels plus the text's bounds
                    // height below the top, so the glyphs start about 5 pixels down.
                    textLayout.draw( g2, 5f, 5 + textLayout.getBounds().getBounds().height );
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected void paintChildren( Graphics g ) {
                // Shifts the children, which is just the close button, 5 pixels right into the
                // outer panel's right border, and replaces the clip so the shifted button is not
                // cut at the bar's edge; both changes are undone after painting.
                g.translate( 5, 0 );
                Shape clip = g.getClip();
                g.setClip( 0, 0, getWidth(), getHeight() );
                super.paintChildren( g );
                g.setClip( clip );
                g.translate( -5, 0 );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getPreferredSize() {
                // The bar is 25 pixels high while the close button is visible; with a hidden
                // button it takes no space, so the title disappears with it.
                return new Dimension( super.getPreferredSize().width, getCloseButton().isVisible() ? 25 : 0 );
            }
        };
        titleBar.setFont( titleBar.getFont().deriveFont( Font.BOLD ) );
        titleBar.setOpaque( false );

        closeButton.setIcon( TitleBarAction.CLOSE.getIcon() );
        // The title-bar button closes through close, just like Escape.
        closeButton.addActionListener( ( e ) -> close( e ) );
        titleBar.add( closeButton );

        panel.add( titleBar, BorderLayout.NORTH );

        // This first call is the one that actually installs the panel, because contentPaneSet is
        // still false.
        setContentPane( panel );
        pack();
    }

    private void installListeners() {
        KeyStroke escape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // Escape and the platform menu shortcut plus W (Cmd+W on macOS, Ctrl+W elsewhere) map to
        // one action, so either closes the dialog while any of its components has focus.
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( escape, "escape" );
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_W, Toolkit
                .getDefaultToolkit().getMenuShortcutKeyMask() ), "escape" );
        getRootPane().getActionMap().put( "escape", new AbstractAction() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e ) {
                close( e );
            }
        } );
        addWindowFocusListener( new WindowFocusListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void windowLostFocus( WindowEvent e ) {
                // Repaints so the background switches between its focused and unfocused gradients.
                repaint();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void windowGainedFocus( WindowEvent e ) {
                repaint();
            }
        } );
        addComponentListener( new ComponentAdapter() {

            @Override
            public void componentResized( ComponentEvent e ) {
                // The rounded shape depends on the size, so it is recomputed on every resize, and
                // only where shaped windows are supported.
                if( UIUtils.isShapedWindowSupported() ) {
                    setShape( createWindowShape( new Rectangle( getSize() ) ) );
                }
            }
        } );

        // The instance is not kept; the dialog is handed to its constructor.
        new WindowResizeListener( this ) {

            @Override
            public int getEdge( Point point ) {
                int edge = super.getEdge( point );
                // if not resizable, only edge 8 is still reported
                if( !ThemedDialog.this.isResizable() && edge != 8 ) {
                    edge = -1;
                }
                return edge;
            }
        };

    }

    /**
     * If a CategoryViewImpl is among the window listeners, the first one found gets a
     * windowClosing call, and the dialog is neither hidden nor disposed here. Otherwise the dialog
     * is hidden and then disposed, which also returns a pending modal setVisible call.
     */
    protected void close( ActionEvent e ) {
        if( getWindowListeners().length != 0 ) {
            for( WindowListener wl : getWindowListeners() ) {
                if( wl instanceof CategoryViewImpl ) {
                    wl.windowClosing( new WindowEvent( this, WindowEvent.WINDOW_CLOSED ) );
                    return;
                }
            }
        }
        setVisible( false );
        dispose();
    }

    /**
     * Create the shape of the given size
     * 
     * @param rect the rectangle of the shape
     * @return the shape
     */
    public Shape createWindowShape( Rectangle rect ) {
        // The corner diameter is 15 on a Mac Retina display and 9 elsewhere.
        int cornerDiameter = ImageUtils.isMacRetinaDisplay() ? 15 : 9;

        RoundRectangle2D shape = new RoundRectangle2D.Double( rect.x, rect.y, rect.width, rect.height, cornerDiameter,
                                                             cornerDiameter );
        Area area = new Area( shape );
        // With a visible close button, the top-right corner is squared off: for a 400x300 window
        // and diameter 9, a rectangle at x=200, 201 wide and 9 high covers the top-right arc. The
        // extra 1 also covers odd widths.
        if( getCloseButton().isVisible() ) {
            Rectangle rect2 = new Rectangle( rect.x + rect.width / 2, rect.y, 1 + rect.width / 2, cornerDiameter );
            area.add( new Area( rect2 ) );
        }
        return area;
    }

    /**
     * Add the component in the content area of this dialog
     * 
     * @param component the component to add
     */
    public void addToContentArea( Component component ) {
        // BorderLayout keeps one component per area, so after a second call the newest component
        // is the one laid out in the centre.
        getContentPane().add( component, BorderLayout.CENTER );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentPane( Container contentPane ) {
        if( !contentPaneSet ) {
            contentPaneSet = true;
            super.setContentPane( contentPane );
        } else {
            addToContentArea( contentPane );
        }
    }

    /**
     * Get the close button in the tittle bar
     * 
     * @return the button
     */
    public JButton getCloseButton() {
        return closeButton;
    }

    /**
     * Create a JLabel that open on a click this link.
     * 
     * @param text the name of the link to use
     * @param enabled if true then the link is enabled.
     * @param link the link to open with the platform default
     * @return the generated label
     */
    public static JLabel createLink( String text, boolean enabled, final String link ) {
        // A press opens the trimmed link string as a URI with the platform handler; URI syntax and
        // opening errors are only logged.
        return createLinkWithAction( text, enabled, link, () -> {
            try {
                GUIUtils.openURI( new URI( link.trim() ) );
            } catch( IOException e1 ) {
                Startup.LOGGER_GUI.error( e1 );
            } catch( URISyntaxException e1 ) {
                Startup.LOGGER_GUI.error( e1 );
            }
        } );
    }

    /**
     * Create a JLabel that runs the given action on a click.
     * 
     * @param text the name of the link to use
     * @param enabled if true then the link is enabled.
     * @param link the tooltip of the label
     * @param runnable the action to run on a click
     * @return the generated label
     */
    public static JLabel createLinkWithAction( String text, boolean enabled, String link, Runnable runnable ) {
        // The link parameter only becomes the tooltip; what a press does is decided entirely by
        // the runnable.
        JLabel label = new JLabel();
        label.setText( text );
        label.setToolTipText( link );
        label.setEnabled( enabled );
        // Disabled labels get grey text, no hand cursor and no mouse listener, so pressing them
        // does nothing.
        if( enabled ) {
            label.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            label.setForeground( azureBlue );
        } else {
            label.setForeground( slateGrey );
        }
        // Links use 13-point text.
        label.setFont( label.getFont().deriveFont( 13f ) );
        if( enabled ) {
            label.addMouseListener( new MouseAdapter() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void mousePressed( MouseEvent e ) {
                    // Runs on press rather than on click, so the action fires even if the mouse is
                    // released outside the label.
                    runnable.run();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void mouseEntered( MouseEvent e ) {
                    Font font = label.getFont();
                    @SuppressWarnings("unchecked")
                    Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>)font.getAttributes();
                    // Hover underlining derives a font with the UNDERLINE attribute; mouseExited
                    // removes it again by setting that attribute to null.
                    attributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
                    label.setFont( font.deriveFont( attributes ) );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void mouseExited( MouseEvent e ) {
                    Font font = label.getFont();
                    @SuppressWarnings("unchecked")
                    Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>)font.getAttributes();
                    attributes.put( TextAttribute.UNDERLINE, null );
                    label.setFont( font.deriveFont( attributes ) );
                }
            } );
        }
        return label;
    }

    /**
     * Create a label with default text color for the theme
     * 
     * @param title the text to show
     * @return the new label
     */
    protected JLabel createLabel( String title ) {
        JLabel label = new JLabel( title );
        // Plain labels get white text to match the dark background.
        label.setForeground( Color.WHITE );
        return label;
    }
}
