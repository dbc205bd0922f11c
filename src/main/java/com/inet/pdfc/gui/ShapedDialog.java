package com.inet.pdfc.gui;

import com.inet.pdfc.handler.WindowResizer;
import com.inet.pdfc.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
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
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * A dialog with a {@link UIUtils#isShapedWindowSupported() shaped window}.<br>
 * This makes the decorations of {@link JDialog} useless and therefore also the ability to drag the window. A newly added mouselistener takes care of adding the drag ability.
 *
 */
public class ShapedDialog extends JDialog implements GuiConstants {

    private JButton closeButton = GuiUtils.createBackgroundButton();

    /**
     * Create a new dialog.
     *
     * @param owner
     *            the optional owner
     * @param title
     *            the title
     * @param modal
     *            <code>true</code> if modal
     */
    public ShapedDialog( Frame owner, String title, boolean modal ) {
        super( owner, title, modal );
        // Must happen before the dialog is displayed; setShape also requires an undecorated
        // window.
        setUndecorated( true );
        // System close requests are ignored; closing goes through onClose via the close button,
        // Escape or the menu shortcut with W.
        setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE ); // catch the close request
        initContent();
        initListeners();
    }

    /**
     * Create a new dialog.
     *
     * @param owner
     *            the optional owner
     * @param title
     *            the title
     * @param modal
     *            <code>true</code> if modal
     */
    public ShapedDialog( Window owner, String title, boolean modal ) {
        // Both constructors map true to application-modal and false to modeless.
        super( owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS );
        setUndecorated( true );
        setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE ); // catch the close request
        initContent();
        initListeners();
    }

    private void initContent() {
        JPanel mainPanel = new JPanel( new BorderLayout() ) {
            @Override
            protected void paintComponent( Graphics g ) {
                int w = getWidth();
                int h = getHeight();
                // The gradient covers at most the top 100 px; below that the end colour continues.
                // For example, a height of 300 gives 100 px of gradient followed by 200 px of
                // solid colour.
                int gradientHeight = Math.min( h, 100 );
                if( ShapedDialog.this.isFocused() ) {
                    ((Graphics2D)g).setPaint( new GradientPaint( 0, 0, darkerGray, 0, gradientHeight, darkestGray ) );
                } else {
                    ((Graphics2D)g).setPaint( new GradientPaint( 0, 0, gray71, 0, gradientHeight, gray61 ) );
                }
                g.fillRect( 0, 0, w, h );
            }
        };
        // No top inset, so the title bar starts at the very top edge.
        mainPanel.setBorder( new EmptyBorder( 0, 5, 5, 5 ) );
        JPanel title = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) ) {
            @Override
            protected void paintComponent( Graphics g ) {
                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP );
                String t = getTitle();
                if( t != null ) {
                    g.setColor( Color.WHITE );
                    TextLayout textLayout = new TextLayout( t, g2.getFont(), g2.getFontRenderContext() );
                    // Places the baseline 5 px below the top plus the text's bounding height, with
                    // a 5 px left margin.
                    textLayout.draw( g2, 5, 5 + textLayout.getBounds().getBounds().height );
                }

            }

            @Override
            protected void paintChildren( Graphics g ) {
                // Shifts the children 5 px right. The clip is widened to the whole panel so the
                // shifted close button is not cut off, then restored together with the
                // translation.
                g.translate( 5, 0 );
                Shape s = g.getClip();
                g.setClip( 0, 0, getWidth(), getHeight() );
                super.paintChildren( g );
                g.setClip( s );
                g.translate( -5, 0 );
            }

            @Override
            public Dimension getPreferredSize() {
                // With the close button hidden, the title row collapses to zero height.
                return new Dimension( super.getPreferredSize().width, getCloseButton().isVisible() ? 25 : 0 );
            }
        };
        title.setFont( title.getFont().deriveFont( Font.BOLD ) );
        title.setOpaque( false );
        closeButton.setIcon( ToolbarIcon.CLOSE.getIcon() );
        closeButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                onClose( e );
            }
        } );
        title.add( closeButton );
        mainPanel.add( title, BorderLayout.NORTH );
        setContentPane( mainPanel );
    }

    private void initListeners() {
        KeyStroke escapeAction = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( escapeAction, "escape" );
        // The menu shortcut key plus W (Ctrl or Cmd, depending on the platform) triggers the same
        // close action as Escape.
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "escape" );
        getRootPane().getActionMap().put( "escape", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                onClose( e );
            }
        } );
        addWindowFocusListener( new WindowFocusListener() {

            @Override
            public void windowLostFocus( WindowEvent e ) {
                // Repaints on focus changes because the background gradient depends on isFocused.
                repaint();
            }

            @Override
            public void windowGainedFocus( WindowEvent e ) {
                repaint();
            }
        } );
        addComponentListener( new ComponentAdapter() {
            @Override
            public void componentResized( ComponentEvent e ) {
                if( UIUtils.isShapedWindowSupported() ) {
                    // The shape is rebuilt on every resize so it always matches the current size;
                    // this runs only where shaped windows are supported.
                    setShape( createShape( new Rectangle( getSize() ) ) );
                }
            }
        } );

        new WindowResizer( this ) {
            @Override
            public int getPointState( Point p ) {
                int state = super.getPointState( p );
                if( !ShapedDialog.this.isResizable() ) {
                    // When the dialog is not resizable, every point state except 8 is replaced by
                    // -1.
                    if( state == 8 ) {
                        return state;
                    }
                    return -1;
                }
                return state;
            }
        };

    }

    /**
     * Called by a GUI event to close this dialog.
     *
     * @param e
     *            the event
     */
    protected void onClose( ActionEvent e ) {
        // Hides the dialog before releasing its native resources.
        setVisible( false );
        dispose();
    }

    /**
     * Create a bubble shape.
     *
     * @param rect
     *            the bounds
     * @return the returning shape
     */
    public Shape createShape( Rectangle rect ) {
        // Rounded rectangle with a 9 px arc. With the close button visible, a square strip covers
        // the right half of the top 9 px to undo that corner's rounding. For example, width 400
        // gives a strip at x 200 that is 201 px wide.
        int r = 9;
        RoundRectangle2D.Double bubble = new RoundRectangle2D.Double( rect.x, rect.y, rect.width, rect.height, r, r );
        Area area = new Area( bubble );
        if( getCloseButton().isVisible() ) {
            Area top = new Area(
                    new Rectangle( rect.x + rect.width / 2, rect.y, 1 + rect.width / 2, r ) );
            area.add( top );
        }
        return area;
    }

    /**
     * Use this to add the content instead of {@link #add(Component)}
     *
     * @param component
     *            the content
     */
    public void addContent( Component component ) {
        // Goes in CENTER because the title bar occupies NORTH of the content pane.
        getContentPane().add( component, BorderLayout.CENTER );
    }

    /**
     * @return the close button to hide or move. The size of the dialog is updated automaticly but is only visible by a shaped window.
     */
    public JButton getCloseButton() {
        return closeButton;
    }

    /**
     * Create a link that give a visual feedback (blue, underlined) and open the link with a default browser.<br>
     * If the link is disabled it has no action and is gray.
     *
     * @param text
     *            the text to display
     * @param active
     *            <code>true</code> if has action.
     * @param url
     *            the url to open as an action
     * @return the link.
     */
    public static JLabel createLink( String text, final boolean active, final String url ) {
        return createLinkWithAction( text, active, url, new Runnable() {
            @Override
            public void run() {
                try {
                    // Leading and trailing whitespace is trimmed from the URL; a failure to browse
                    // or parse is only printed.
                    GuiUtils.browseUri( new URI( url.trim() ) );
                } catch( IOException e ) {
                    e.printStackTrace();
                } catch( URISyntaxException e ) {
                    e.printStackTrace();
                }

            }
        } );
    }

    /**
     * Create a link that give a visual feedback (blue, underlined) and run a custom ation
     *
     * @param text
     *            the text to display
     * @param active
     *            <code>true</code> if has action.
     * @param url
     *            the url that is used as a tooltip
     * @param action
     *            the action to run
     * @return the link.
     */
    public static JLabel createLinkWithAction( String text, boolean active, String url, final Runnable action ) {
        final JLabel supportLink = new JLabel();
        supportLink.setText( text );
        supportLink.setToolTipText( url );
        // An inactive link is a disabled, grey label with no hand cursor and no listener.
        supportLink.setEnabled( active );
        if( active ) {
            supportLink.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            supportLink.setForeground( accentBlue );
        } else {
            supportLink.setForeground( gray119 );
        }
        supportLink.setFont( supportLink.getFont().deriveFont( 13f ) );
        if( active ) {
            supportLink.addMouseListener( new MouseAdapter() {
                @Override
                public void mousePressed( MouseEvent e ) {
                    // Runs the action on press rather than on click.
                    action.run();
                }

                @Override
                @SuppressWarnings( {
                        "rawtypes", "unchecked"
                } )
                public void mouseEntered( MouseEvent e ) {
                    Font font = supportLink.getFont();
                    Map attributes = font.getAttributes();
                    // Underlines the font while the mouse hovers; exiting puts a null attribute
                    // back to remove the underline.
                    attributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
                    supportLink.setFont( font.deriveFont( attributes ) );
                }

                @Override
                @SuppressWarnings( {
                        "rawtypes", "unchecked"
                } )
                public void mouseExited( MouseEvent e ) {
                    Font font = supportLink.getFont();
                    Map attributes = font.getAttributes();
                    attributes.put( TextAttribute.UNDERLINE, null );
                    supportLink.setFont( font.deriveFont( attributes ) );
                }

            } );
        }
        return supportLink;
    }

}
