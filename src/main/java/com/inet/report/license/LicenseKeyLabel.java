/*
 * A focusable label that shows one license key inside a LicenseKeyPanel owner and hands
 * navigation, selection, removal and scrolling to that owner. Editable labels keep the full key,
 * show a shortened text with an icon and tooltip, paint a line under themselves and offer an
 * export/delete popup. Non-editable labels drop the key and ignore marking and the popup. The
 * marked and valid flags together pick the colors in setMarked, and popupVisible lets focusLost
 * keep the highlight while the popup is open. A menu-shortcut+V binding pastes clipboard text as a
 * new key through the owner.
 */
package com.inet.report.license;

import com.inet.lib.swing.UiUtils;
import com.inet.report.config.license.LicenseMessages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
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

/**
 * A single label for the license key.
 */
public class LicenseKeyLabel extends JLabel implements ActionListener, FocusListener, KeyListener, MouseListener, PopupMenuListener
{

    private static final long serialVersionUID = 1L;
    private boolean editable = true;
    /**
     * Full key text. It is set to null for non-editable labels, so getLicenseKey returns null for
     * them.
     */
    private String licenseKey = null;
    private LicenseKeyPanel owner;
    private JPopupMenu popup;
    /**
     * Read by focusLost, so the label stays marked while its popup menu is showing.
     */
    private boolean popupVisible = false;
    /**
     * When false, the text is drawn in dark red whether the label is marked or not.
     */
    private boolean valid = true;
    private boolean marked;

    /**
     * Constructor.
     * 
     * @param owner the LicenseKeyPanel
     * @param string the license key
     * @param editable true => if the license can edit / remove
     */
    public LicenseKeyLabel( LicenseKeyPanel owner, String string, boolean editable )
    {
        this.owner = owner;
        this.valid = true;

        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );
        addMouseListener( this );

        try
        {
            // The menu shortcut mask is the platform's command modifier. In a headless environment
            // the key binding is skipped, but the action below is still registered.
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "LicensePaste" );
        }
        catch( HeadlessException e )
        {
        }

        getActionMap().put( "LicensePaste", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    // The clipboard text is trimmed and loses one trailing comma or semicolon, so
                    // "ABC;" becomes "ABC". Empty text is ignored. A non-empty key is added
                    // through the owner, scrolled into view and announced through
                    // fireLicenseChanged. Clipboard failures are silently ignored.
                    String compressedKey = Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor ).toString().trim();
                    if( compressedKey.endsWith( "," ) || compressedKey.endsWith( ";" ) )
                    {
                        compressedKey = compressedKey.substring( 0, compressedKey.length() - 1 );
                    }
                    if( compressedKey.length() > 0 )
                    {
                        LicenseKeyLabel key = LicenseKeyLabel.this.owner.addLicenseKey( compressedKey, false );
                        LicenseKeyLabel.this.owner.scrollToVisible( key.getBounds(), true );
                        LicenseKeyLabel.this.owner.fireLicenseChanged();
                    }
                }
                catch( HeadlessException e1 )
                {
                }
                catch( UnsupportedFlavorException e1 )
                {
                }
                catch( IOException e1 )
                {
                }
            }
        } );

        setForeground( new Color( UIManager.getColor( "TextField.foreground" ).getRGB() ) );
        setFocusable( true );

        this.licenseKey = string;
        // Display text only: a key longer than 20 characters shows its first 18 characters plus
        // "...". A 25-character key therefore shows 21 characters, while licenseKey keeps all 25.
        if( string.length() > 20 )
        {
            string = string.substring( 0, 18 ) + "...";
        }
        setText( string );
        if( editable )
        {
            // With the text positioned LEFT, the icon sits to the right of the text, 2 pixels
            // away. paint relies on this when it sizes the underline.
            setIcon( loadIcon( "licensespace.gif" ) );
            setIconTextGap( 2 );
            setHorizontalTextPosition( SwingConstants.LEFT );
        }
        this.editable = editable;

        Font font = UIManager.getFont( "TextField.font" );
        setFont( new Font( font.getFamily(), Font.PLAIN, font.getSize() ) );
        if( editable )
        {
            String tip = "";
            // Keys longer than 30 characters get an HTML tooltip made of 30-character slices, each
            // followed by a line break. Shorter keys use the key itself as the tooltip.
            if( this.licenseKey.length() > 30 )
            {
                tip += "<html>";
                int start = 0;
                while( ( ( start * 30 ) + 30 ) < this.licenseKey.length() )
                {
                    String substring = this.licenseKey.substring( start * 30, ( start * 30 ) + 30 );
                    tip += substring + "<br>";
                    start++;
                }
                tip += "</html>";
            }
            else
            {
                tip = this.licenseKey;
            }
            setToolTipText( tip.trim() );
        }
        else
        {
            // A non-editable label keeps only its display text. It gets no tooltip and no stored
            // key.
            this.licenseKey = null;
        }

        // a popup menu for export and remove
        popup = new JPopupMenu();
        // The listener keeps popupVisible current. The two items are told apart by their names in
        // actionPerformed.
        popup.addPopupMenuListener( this );
        JMenuItem exportItem = new JMenuItem( LicenseMessages.getInstance().getMsg( "license.export" ) );
        exportItem.setName( "export" );
        exportItem.addActionListener( this );
        popup.add( exportItem );
        JMenuItem deleteItem = new JMenuItem( LicenseMessages.getInstance().getMsg( "license.delete" ) );
        deleteItem.setName( "delete" );
        deleteItem.addActionListener( this );
        popup.add( deleteItem );

        // Sets the initial unmarked colors. This does nothing for non-editable labels.
        setMarked( false );
    }

    private ImageIcon loadIcon( String filename )
    {
        // Icons are loaded from the classpath. A missing resource yields null, and setIcon(null)
        // simply shows no icon.
        URL resource = getClass().getResource( "/com/inet/report/config/icons/" + filename );
        ImageIcon icon = null;
        if( resource != null )
        {
            icon = new ImageIcon( resource );
        }
        return icon;
    }

    /**
     * @return the key of this label
     */
    public String getLicenseKey()
    {
        return licenseKey;
    }

    /**
     * @param marked true, if this key is selected.
     */
    public void setMarked( boolean marked )
    {
        // Non-editable labels keep their constructor colors. Marked labels use the owner's
        // selection colors and become opaque so the background is painted. Unmarked labels go
        // transparent with the owner's text color. An invalid key is dark red in both states.
        if( !editable )
        {
            return;
        }
        this.marked = marked;
        if( marked )
        {
            setBackground( new Color( owner.getSelectionBackground().getRGB() ) );
            if( valid )
            {
                setForeground( new Color( owner.getSelectionForeground().getRGB() ) );
            }
            else
            {
                setForeground( UiUtils.DARK_RED_COLOR );
            }
            setOpaque( true );
        }
        else
        {
            setBackground( owner.getBackground() );
            if( valid )
            {
                setForeground( owner.getTextForeground() );
            }
            else
            {
                setForeground( UiUtils.DARK_RED_COLOR );
            }
            setOpaque( false );
        }
    }

    @Override
    public void paint( Graphics g )
    {
        // After normal painting, editable labels get a line in the foreground color from x=0
        // across the text width plus icon width and gap. Its y is half the label height plus half
        // the text height. For example, a height of 20 and a text height of 14 give y=17, and a
        // 16px icon, a 2px gap and 80px of text give a line from 0 to 98.
        super.paint( g );
        if( editable )
        {
            Color foreground = getForeground();
            String text = getText();
            FontMetrics fontmetrics = getFontMetrics( getFont() );
            Rectangle2D bounds = fontmetrics.getStringBounds( text, g );
            int y = ( getHeight() / 2 ) + (int)( bounds.getHeight() / 2 );
            int width = (int)bounds.getWidth();
            int icon = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
            g.setColor( foreground );
            g.drawLine( 0, y, icon + width, y );
        }
    }

    @Override
    public void focusGained( FocusEvent e )
    {
        // Focus marks the label, makes it the owner's current key and scrolls it into view. Later
        // owner calls such as removeCurrentKey act on this label.
        setMarked( true );
        owner.selectKeyField( this );
        validate();
        owner.scrollToVisible( getBounds(), true );
    }

    @Override
    public void focusLost( FocusEvent e )
    {
        // Losing focus to the open popup keeps the highlight, so the label being exported or
        // deleted stays visibly marked.
        setMarked( popupVisible );
        validate();
    }

    @Override
    public void keyPressed( KeyEvent e )
    {
        // All navigation and removal is done by the owner. Delete and Backspace both remove the
        // current key, and Home focuses the key at index 0.
        if( e.getKeyCode() == KeyEvent.VK_LEFT )
        {
            owner.focusPreviousKey();
        }
        if( e.getKeyCode() == KeyEvent.VK_RIGHT )
        {
            owner.focusNextKey();
        }
        if( e.getKeyCode() == KeyEvent.VK_DELETE )
        {
            owner.removeCurrentKey( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE )
        {
            owner.removeCurrentKey( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_HOME )
        {
            owner.focusKey( 0 );
        }
        if( e.getKeyCode() == KeyEvent.VK_END )
        {
            owner.focusLastKey();
        }
    }

    @Override
    public void keyReleased( KeyEvent e )
    {
    }

    @Override
    public void keyTyped( KeyEvent e )
    {
    }

    @Override
    public void mouseClicked( MouseEvent e )
    {
        // Any completed click opens the popup, subject to the editable and enabled check in
        // showPopup.
        showPopup( (Component)e.getSource(), e.getX(), e.getY() );
    }

    @Override
    public void mouseEntered( MouseEvent e )
    {
        if( editable && owner.isEnabled() )
        {
            // Hovering swaps the trailing icon to an arrow. mouseExited restores the spacer icon
            // under the same conditions.
            setIcon( loadIcon( "licensearrow.gif" ) );
        }
    }

    @Override
    public void mouseExited( MouseEvent e )
    {
        if( editable && owner.isEnabled() )
        {
            setIcon( loadIcon( "licensespace.gif" ) );
        }
    }

    @Override
    public void mousePressed( MouseEvent e )
    {
        // Focus is requested first, so focusGained has marked the label and made it current before
        // any popup appears.
        requestFocus();
        if( e.isPopupTrigger() )
        {
            showPopup( (Component)e.getSource(), e.getX(), e.getY() );
        }
    }

    @Override
    public void mouseReleased( MouseEvent e )
    {
        // Popup triggers fire on press on some platforms and on release on others, so both
        // handlers check for them.
        if( e.isPopupTrigger() )
        {
            showPopup( (Component)e.getSource(), e.getX(), e.getY() );
        }
    }

    private void showPopup( Component c, int x, int y )
    {
        // The popup opens only for editable labels of an enabled owner. This is what guarantees
        // that export always has a non-null key.
        if( editable && owner.isEnabled() )
        {
            popup.show( c, x, y );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        if( e.getSource() instanceof JMenuItem )
        {
            String name = ( (JMenuItem)e.getSource() ).getName();
            if( name.equals( "export" ) )
            {
                // The save dialog starts in the user's Desktop folder when one exists and suggests
                // LicenseKey.txt. An existing file is overwritten only after the user answers yes.
                JFileChooser fc = new JFileChooser();
                fc.setAcceptAllFileFilterUsed( true );
                fc.setDialogType( JFileChooser.SAVE_DIALOG );
                fc.setDialogTitle( LicenseMessages.getInstance().getMsg( "filechooser.title.export" ) );
                fc.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                File file = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
                if( file.exists() )
                {
                    fc.setCurrentDirectory( file );
                }
                fc.setMultiSelectionEnabled( false );
                fc.setSelectedFile( new File( "LicenseKey.txt" ) );
                int p = fc.showDialog( this, LicenseMessages.getInstance().getMsg( "filechooser.button.export" ) );
                if( p == JFileChooser.APPROVE_OPTION )
                {
                    File fichier = fc.getSelectedFile();
                    if( !fichier.exists() || JOptionPane.showConfirmDialog( this, LicenseMessages.getInstance().getMsg( "filechooser.fileExistsOverwrite.question" ), LicenseMessages.getInstance().getMsg( "filechooser.fileExistsOverwrite.title" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                    {
                        exportToFile( fichier );
                    }
                }
            }
            else if( name.equals( "delete" ) )
            {
                // Selecting this label first makes it the owner's current key, so the removal
                // targets this label even if focus is elsewhere.
                owner.selectKeyField( this );
                owner.removeCurrentKey( true );
            }
        }
    }

    private void exportToFile( File fichier )
    {
        // Writes the trimmed key with no trailing newline. If the file cannot be opened, the stack
        // trace goes to standard error and nothing is written.
        PrintWriter out;
        try
        {
            out = new PrintWriter( fichier );
            out.print( getLicenseKey().trim() );
            out.close();
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace( System.err );
        }
    }

    @Override
    public void popupMenuCanceled( PopupMenuEvent e )
    {
        popupVisible = true;
    }

    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
    {
        popupVisible = false;
    }

    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
    {
        // The popup listener callbacks keep popupVisible in step with the popup menu for
        // focusLost.
        popupVisible = true;
    }

    /**
     * @return true if the license is valid.
     */
    public boolean isLicenseValid()
    {
        return valid;
    }

    /**
     * @param valid if the license is valid.
     */
    public void setLicenseValid( boolean valid )
    {
        // Reapplies the current marked state so the colors switch between normal and dark red
        // immediately.
        this.valid = valid;
        setMarked( marked );
    }
}
