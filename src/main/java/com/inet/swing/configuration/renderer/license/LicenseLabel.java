/*
 * Shows one license key as a focusable label inside a LicensePane; keys longer than 20 characters
 * are cut for display, while the full text is kept in lictext and shown in a wrapped tooltip.
 * Gaining focus marks the label with selection colours and tells the pane. Arrow, Home, End,
 * Delete and Backspace keys are passed to the pane for moving between entries and removing them. A
 * popup offers export to a file or deletion, and the paste shortcut adds clipboard text as a new
 * license through the pane. With drawUnderline false there is no underline, icon, tooltip, marking
 * or popup, and lictext is null. The valid flag turns the text dark red.
 */
package com.inet.swing.configuration.renderer.license;

import com.inet.swing.LaF;
import com.inet.swing.configuration.renderer.Renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class LicenseLabel extends JLabel implements FocusListener, KeyListener, MouseListener, ActionListener, PopupMenuListener {

    private static final long serialVersionUID = 1L;

    /**
     * Switches on the full license-entry behaviour: underline, icons, tooltip, marking colours and
     * popup.
     */
    private boolean drawUnderline;

    /**
     * Full license text; set to null when drawUnderline is false.
     */
    private String lictext;

    private LicensePane licensepane;

    private JPopupMenu popup;

    /**
     * Set by the popup listener so that focusLost keeps the label marked while its own popup has
     * taken focus.
     */
    private boolean popupshowing;

    private boolean valid;

    /**
     * Last marked state applied by setMarked; it is reused by setLicenseValid to repaint in the
     * same state.
     */
    private boolean marked;

    public LicenseLabel( final LicensePane licensepane, String text, boolean drawUnderline ) {
        this.drawUnderline = true;
        this.lictext = null;
        this.popupshowing = false;
        this.valid = true;
        this.licensepane = licensepane;
        valid = true;

        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );
        addMouseListener( this );
        try {
            // The menu shortcut mask is Ctrl on most platforms and Cmd on macOS; without a display
            // the binding is skipped and the label is still built.
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "LicensePaste" );// strg+v / cmd+v
        } catch( HeadlessException e1 ) { // ignore
        }
        getActionMap().put( "LicensePaste", new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e ) {
                try {
                    // Trims whitespace and then drops one trailing comma or semicolon, e.g.
                    // "ABC-123;" becomes "ABC-123". Text that ends up empty is ignored, as is a
                    // clipboard without string content.
                    String trimedLic =
                        Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor ).toString().trim();
                    if( trimedLic.endsWith( "," ) || trimedLic.endsWith( ";" ) ) {
                        trimedLic = trimedLic.substring( 0, trimedLic.length() - 1 );
                    }
                    if( trimedLic.length() > 0 ) {
                        // addNewLicense returns the new label, which is scrolled into view before
                        // listeners are told about the change.
                        LicenseLabel newLic = licensepane.addNewLicense( trimedLic, false );
                        licensepane.scrollToBounds( newLic.getBounds(), true );
                        licensepane.fireLicenseChanged();
                    }
                } catch( HeadlessException e1 ) { // ignore
                } catch( UnsupportedFlavorException e1 ) { // ignore
                } catch( IOException e1 ) { // ignore
                }
            }
        } );
        // Copying the colour through its RGB value gives a plain Color rather than the UIManager's
        // resource colour.
        this.setForeground( new Color( UIManager.getColor( "TextField.foreground" ).getRGB() ) );
        setFocusable( true );

        this.lictext = text;
        // Example: a 25-character key shows its first 18 characters plus "...", 21 characters in
        // all; a key of exactly 20 characters is shown in full.
        if( lictext.length() > 20 )
            text = text.substring( 0, 18 ) + "...";
        setText( text );
        if( drawUnderline ) {
            // The text is placed left of the icon with a 2-pixel gap; a missing resource gives a
            // null icon.
            setIcon( getIcon( "licensespace.gif" ) );
            setIconTextGap( 2 );
            setHorizontalTextPosition( SwingConstants.LEFT );
        }
        this.drawUnderline = drawUnderline;
        Font textfieldfont = UIManager.getFont( "TextField.font" );
        setFont( new Font( textfieldfont.getFamily(), Font.PLAIN, textfieldfont.getSize() ) );
        // the tooltip shows the license in lines of 30 chars
        if( drawUnderline ) {
            // Splits the key into 30-character lines joined by br tags. For a 65-character key the
            // loop takes 0–30 and 30–60, stops at nr 2 because 90 is not below 65, and the tail
            // 60–65 becomes the last line. Keys of 30 characters or fewer become the tooltip as
            // plain text.
            int nr = 0;
            String resultingtttext = "";
            if( lictext.length() > 30 ) {
                resultingtttext += "<html>";
                while( nr * 30 + 30 < lictext.length() ) {
                    String part = lictext.substring( nr * 30, nr * 30 + 30 );
                    resultingtttext += part + "<br>";
                    nr++;
                }
                resultingtttext += lictext.substring( nr * 30 );
                resultingtttext += "</html>";
            } else {
                resultingtttext = lictext;
            }
            setToolTipText( resultingtttext.trim() );
        } else {
            lictext = null;
        }
        popup = new JPopupMenu();
        popup.addPopupMenuListener( this );
        JMenuItem menuItem = new JMenuItem( Renderer.MSG_RENDERER.getMsg( "license.export" ) );
        menuItem.setName( "export" );
        menuItem.addActionListener( this );
        popup.add( menuItem );
        menuItem = new JMenuItem( Renderer.MSG_RENDERER.getMsg( "license.delete" ) );
        menuItem.setName( "delete" );
        menuItem.addActionListener( this );
        popup.add( menuItem );
        // Applies the initial unmarked colours and transparency.
        setMarked( false );
    }

    /**
     * Resolves the name relative to this class's package; returns null when the resource is not
     * found, so setIcon then clears the icon.
     */
    private ImageIcon getIcon( String name ) {
        URL location = getClass().getResource( name );
        ImageIcon icon = location != null ? new ImageIcon( location ) : null;
        return icon;
    }

    public String getLictext() {
        return lictext;
    }

    /**
     * Does nothing while the label is disabled or for labels without underline. Marked labels turn
     * opaque with the pane's selection colours; unmarked ones become transparent on the pane
     * background. Invalid keys are dark red in both states.
     */
    public void setMarked( boolean marked ) {
        if( !isEnabled() )
            return;

        if( drawUnderline ) {
            this.marked = marked;
            if( marked ) {
                setBackground( new Color( licensepane.getSelectionBackground().getRGB() ) );
                if( valid ) {
                    setForeground( new Color( licensepane.getSelectionForeground().getRGB() ) );
                } else {
                    setForeground( LaF.jfcRedDark );
                }
                setOpaque( true );

            } else {
                setBackground( licensepane.getBackground() );
                if( valid ) {
                    setForeground( licensepane.getNonSelectionForeground() );
                } else {
                    setForeground( LaF.jfcRedDark );
                }
                setOpaque( false );
            }
        }
    }

    /**
     * Draws the underline after normal painting, in the current foreground so it follows the valid
     * and marked colours. Example: a height of 20 and a text height of 14 give y = 10 + 7 = 17.
     * The line runs from x 0 across the icon width, the gap and the text width.
     */
    public void paint( Graphics g ) {

        super.paint( g );
        if( drawUnderline ) {
            Color underline = getForeground();
            Rectangle2D textBounds = getFontMetrics( getFont() ).getStringBounds( getText(), g );
            int y = getHeight() / 2 + (int)( textBounds.getHeight() / 2 );
            int w = (int)textBounds.getWidth();
            int x = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
            g.setColor( underline );
            g.drawLine( 0, y, x + w, y );
        }
    }

    // FocusListener:

    public void focusGained( FocusEvent e ) {
        // Marks this label, tells the pane it is the marked one, and scrolls it into view.
        setMarked( true );
        licensepane.licenseLabelMarked( this );
        validate();
        licensepane.scrollToBounds( getBounds(), true );
    }

    public void focusLost( FocusEvent e ) {
        setMarked( popupshowing ); // leave marked if popup is showing
        validate();
    }

    // KeyListener:

    public void keyPressed( KeyEvent e ) {
        // Each key is checked on its own; Delete and Backspace both remove the license at the
        // pane's selected index, Home marks the first component and End the text field.
        if( e.getKeyCode() == KeyEvent.VK_LEFT ) {
            licensepane.markPreviousComponent();
        }
        if( e.getKeyCode() == KeyEvent.VK_RIGHT ) {
            licensepane.markNextComponent();
        }
        if( e.getKeyCode() == KeyEvent.VK_DELETE ) {
            licensepane.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
            licensepane.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_HOME ) {
            licensepane.markComponent( 0 );
        }
        if( e.getKeyCode() == KeyEvent.VK_END ) {
            licensepane.markTextField();
        }
    }

    public void keyReleased( KeyEvent e ) {
    }

    public void keyTyped( KeyEvent e ) {
    }

    // MouseListener:

    public void mouseClicked( MouseEvent e ) {

        // Any click opens the popup; showPopUp ignores it for labels without underline or while
        // the pane is disabled.
        showPopUp( (Component)e.getSource(), e.getX(), e.getY() );

    }

    /**
     * Hovering swaps the spacer icon for the arrow icon, and mouseExited swaps it back.
     */
    public void mouseEntered( MouseEvent e ) {
        if( drawUnderline && licensepane.isEnabled() )
            setIcon( getIcon( "licensearrow.gif" ) );
    }

    public void mouseExited( MouseEvent e ) {
        if( drawUnderline && licensepane.isEnabled() )
            setIcon( getIcon( "licensespace.gif" ) );
    }

    public void mousePressed( MouseEvent e ) {
        // Focus is requested first so focusGained marks the label and updates the pane before any
        // popup. The popup trigger is checked on both press and release because platforms differ
        // on which event carries it.
        requestFocus();
        if( e.isPopupTrigger() ) {
            showPopUp( (Component)e.getSource(), e.getX(), e.getY() );
        }
    }

    public void mouseReleased( MouseEvent e ) {
        if( e.isPopupTrigger() ) {
            showPopUp( (Component)e.getSource(), e.getX(), e.getY() );
        }
    }

    private void showPopUp( Component invoker, int x, int y ) {
        if( drawUnderline && licensepane.isEnabled() ) {
            popup.show( invoker, x, y );
        }
    }

    // ActionListener:

    public void actionPerformed( ActionEvent e ) {
        // popup listeners
        if( e.getSource() instanceof JMenuItem ) {
            JMenuItem menuitem = (JMenuItem)e.getSource();
            String name = menuitem.getName();
            if( name.equals( "export" ) ) { // export this license
                // The chooser starts in the Desktop folder under the user's home directory when
                // that exists, suggests LicenseKey.txt, and asks before overwriting an existing
                // file.
                JFileChooser fc = new JFileChooser();
                fc.setAcceptAllFileFilterUsed( true );
                fc.setDialogType( JFileChooser.SAVE_DIALOG );
                fc.setDialogTitle( Renderer.MSG_RENDERER.getMsg( "filechooser.title.export" ) );
                fc.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                File curdir = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
                if( curdir.exists() )
                    fc.setCurrentDirectory( curdir );
                fc.setMultiSelectionEnabled( false );
                fc.setSelectedFile( new File( "LicenseKey.txt" ) );
                int result = fc.showDialog( this, Renderer.MSG_RENDERER.getMsg( "filechooser.button.export" ) );
                if( result == JFileChooser.APPROVE_OPTION ) {
                    File selected = fc.getSelectedFile();
                    if( !selected.exists() || JOptionPane.showConfirmDialog( this,
                        Renderer.MSG_RENDERER.getMsg( "filechooser.fileExistsOverwrite.question" ),
                        Renderer.MSG_RENDERER.getMsg( "filechooser.fileExistsOverwrite.title" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
                        writeLicenseToFile( selected );
                    }
                }
            } else if( name.equals( "delete" ) ) { // delete this license
                // Marks this label in the pane first so that removal by selected index removes
                // this license and not the one selected before.
                licensepane.licenseLabelMarked( this );
                licensepane.removeLicenseAtSelectedIndex( true );
            }
        }
    }

    /**
     * Writes the trimmed key with no trailing newline; a file that cannot be opened is reported on
     * the error stream and in an error dialog.
     */
    private void writeLicenseToFile( File selected ) {
        try {
            PrintWriter pw = new PrintWriter( selected );
            pw.print( getLictext().trim() );
            pw.close();
        } catch( FileNotFoundException e ) {
            e.printStackTrace( System.err );
            JOptionPane.showMessageDialog( this, e.getMessage(), Renderer.MSG_RENDERER.getMsg( "filechooser.title.export" ), JOptionPane.ERROR_MESSAGE );
        }
    }

    // popup Listener:

    public void popupMenuCanceled( PopupMenuEvent arg0 ) {
        popupshowing = true;
    }

    /**
     * Cleared once the popup closes, so later focus loss unmarks the label normally.
     */
    public void popupMenuWillBecomeInvisible( PopupMenuEvent arg0 ) {
        popupshowing = false;
    }

    public void popupMenuWillBecomeVisible( PopupMenuEvent arg0 ) {
        popupshowing = true;
    }

    /**
     * @param valid
     */
    public void setLicenseValid( boolean valid ) {
        // The marked state is unchanged; a disabled label keeps its old colours because setMarked
        // returns early.
        this.valid = valid;
        setMarked( marked ); // reapply the colors for the current marked state
    }

    /**
     * @return valid
     */
    public boolean isLicenseValid() {
        return valid;
    }
}
