package com.inet.report.license;

import com.inet.report.config.license.LicenseMessages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * This panel implements a single edit field with multiple license keys. Each
 * license key is separated with a comma. A button allows to import a license
 * file.
 */
public class LicenseKeyPanel extends JPanel
{

    /**
     * The name of the license input field
     */
    public final static String LICENSE_FIELD_NAME = "txtLicense";

    /**
     * A name constant for the changing license.
     */
    public final static String LICENSE_CHANGED = "LicenseChanged";

    private static final long serialVersionUID = 1L;

    private JPanel keyPanel;

    private int focusIndex = 0;

    private TokenTextField inputField;

    private JScrollPane scrollPane;

    private Color selectionBackground;

    private Color selectionForeground;

    private Color textForeground;

    /**
     * Constructor.
     * 
     * @param singleLine
     *            passed to the created TokenTextField
     */
    public LicenseKeyPanel( boolean singleLine )
    {
        // The scroll pane is painted over a plain text field (see paint below), so the key labels
        // and the input field together look like a single edit field.
        super( new BorderLayout() );

        final JTextField sampleField = new JTextField()
        {
            private static final long serialVersionUID = 1L;

            // Reports the focus of the real input field, so the painted sample field shows its
            // focused border whenever typing is active.
            @Override
            public boolean hasFocus()
            {
                if( inputField == null )
                    return super.hasFocus();
                return inputField.hasFocus();
            }
        };

        scrollPane = new JScrollPane()
        {
            private static final long serialVersionUID = 1L;

            // The preferred width is fixed at 100 and only the height follows the content, so a
            // long key list never widens the surrounding layout; the hidden horizontal scroll bar
            // scrolls instead.
            @Override
            public Dimension getPreferredSize()
            {
                Dimension dim = super.getPreferredSize();
                return new Dimension( 100, dim.height );
            }

            // The sample field supplies the background and border for the whole area. The scroll
            // pane, viewport and panels are all non-opaque so that this shows through.
            @Override
            public void paint( Graphics g )
            {
                sampleField.setBounds( getBounds() );
                sampleField.paint( g );
                super.paint( g );
            }
        };

        // Taken from a stock text field so that the key labels can match the look of ordinary
        // selected and unselected text.
        selectionBackground = sampleField.getSelectionColor();
        selectionForeground = sampleField.getSelectedTextColor();
        textForeground = sampleField.getForeground();

        JPanel centerPanel = new JPanel( new BorderLayout() );
        // keyPanel always holds pairs: a key label at each even index and a ", " separator label
        // right after it. focusIndex counts pairs, so the key of pair n sits at component n * 2,
        // and focusIndex == count / 2 means the input field.
        keyPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        scrollPane.setOpaque( false );
        centerPanel.setOpaque( false );
        keyPanel.setOpaque( false );
        scrollPane.getViewport().setOpaque( false );
        Insets margin = sampleField.getMargin();
        Border sampleBorder = sampleField.getBorder();
        // The border insets replace the plain margin so that the key labels line up with the text
        // inside the field's border.
        if( sampleBorder != null )
        {
            margin = sampleBorder.getBorderInsets( sampleField );
        }
        keyPanel.setBorder( new EmptyBorder( margin ) );
        centerPanel.add( keyPanel, BorderLayout.WEST );
        inputField = new TokenTextField( this, singleLine );
        inputField.setName( "txtLicense" );
        inputField.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusLost( FocusEvent e )
            {
                super.focusLost( e );
                // Scrolls back so the last key (component count - 2) is visible once typing ends.
                // With fewer than two components there is no key to show.
                int comps = keyPanel.getComponentCount();
                if( comps >= 2 )
                {
                    if( isEnabled() )
                    {
                        LicenseKeyLabel keyField = ( LicenseKeyLabel )keyPanel.getComponent( comps - 2 );
                        scrollToVisible( keyField.getBounds(), false );
                    }
                }
                scrollPane.repaint();
            }

            @Override
            public void focusGained( FocusEvent e )
            {
                super.focusGained( e );
                scrollPane.repaint();
            }
        } );
        centerPanel.add( inputField, BorderLayout.CENTER );
        scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
        scrollPane.setViewportView( centerPanel );
        // All inner borders are removed because the painted sample field already draws the only
        // visible border.
        Border borderOverwrite = new EmptyBorder( 0, 0, 0, 0 );
        inputField.setBorder( borderOverwrite );
        scrollPane.setBorder( borderOverwrite );
        scrollPane.setViewportBorder( borderOverwrite );
        scrollPane.setName( "scrollPane" ); //$NON-NLS-1$

        URL imageURL = getClass().getResource( "/com/inet/report/config/icons/openFile.gif" );
        // A missing icon resource leaves the button without an image instead of failing.
        ImageIcon loadIcon = ( imageURL != null ) ? new ImageIcon( imageURL ) : null;
        JButton btnImport = new JButton( loadIcon );
        btnImport.setName( "importButton" ); //$NON-NLS-1$
        Insets btnMargins = new Insets( 0, 0, 0, 0 );
        btnImport.setMargin( btnMargins );
        btnImport.addActionListener( new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                // show dialog window to select the file to import
                importKeyFile();
            }
        } );
        add( scrollPane, BorderLayout.CENTER );
        add( btnImport, BorderLayout.EAST );
    }

    /**
     * @return the selectionBackground
     */
    public Color getSelectionBackground()
    {
        return selectionBackground;
    }

    /**
     * @return the selectionForeground
     */
    public Color getSelectionForeground()
    {
        return selectionForeground;
    }

    /**
     * @return the textForeground
     */
    public Color getTextForeground()
    {
        return textForeground;
    }

    /**
     * Add a new license key. Generates a new LicenseKeyLabel as key field. An
     * additional LicenseKeyLabel is inserted as separator field between any two
     * LicenseKeyLabels.
     * 
     * @param key
     *            the license key as String
     * @param noErrorIfDuplicate
     *            disables error if a duplicate was detected and no error should
     *            be displayed
     * @return the created LicenseKeyLabel
     */
    public LicenseKeyLabel addLicenseKey( String key, boolean noErrorIfDuplicate )
    {
        LicenseKeyLabel keyField = null;
        if( key.trim().length() == 0 )
        {
            return null;
        }

        // License Key Regexp Pattern:
        // 6 upper case chars or digits, "-", followed by at least 25 upper case chars, digits, whitespaces, "-" or ","
        Pattern pattern = Pattern.compile( "[A-Z0-9]{6}-[A-Z0-9-\\s,]{25,}" );
        // Every match is cut out and the matches are joined with ", ", so text around the keys is
        // dropped. If nothing matches, the whole input is used unchanged.
        Matcher matcher = pattern.matcher( key );

        String keyStr = "";
        int start = 0;
        while( matcher.find( start ) )
        {
            if( keyStr.length() > 0 )
            {
                keyStr += ", ";
            }
            keyStr = keyStr + key.substring( matcher.start(), matcher.end() );
            start = matcher.end();
        }
        if( keyStr.length() == 0 )
        {
            keyStr = key;
        }
        keyStr = keyStr.trim();
        // Splitting on commas also separates keys that one match ran together, since the pattern
        // allows commas inside a match.
        String[] keyArr = keyStr.split( "," );
        int duplicate = 0;
        boolean duplicateChoice = false;
        // Makes sure the replace question is asked at most once per call. The answer then applies
        // to every later key in the same input.
        boolean choiceNeeded = true;
        // for all submitted keyStr
        for( String licenseKey : keyArr )
        {
            if( licenseKey != null )
            {
                // remove all spaces, commas and line breaks
                licenseKey = licenseKey.replaceAll( "[ ,\r\n]", "" ).trim();
                if( licenseKey.length() > 0 )
                {
                    String[] keys = getKeyArray();
                    // test if the license key is new and no duplicate or else
                    // ask for deleting the old key
                    if( noErrorIfDuplicate || isUniqueKey( licenseKey, keys ) )
                    {
                        if( noErrorIfDuplicate || isNewKey( licenseKey ) )
                        {
                            // no key with the same prefix, nothing to ask
                        }
                        else if( !noErrorIfDuplicate && choiceNeeded )
                        {
                            choiceNeeded = false;
                            // ask once whether existing keys with the same
                            // prefix should be replaced by the new keys

                            int option = JOptionPane.showConfirmDialog( this,
                                    LicenseMessages.getInstance().getMsg( "license.duplicateIpMsg" ),
                                    LicenseMessages.getInstance().getMsg( "license.duplicateIpTitle" ),
                                    JOptionPane.YES_NO_OPTION );

                            // A "No" leaves duplicateChoice false, so keys that share a prefix
                            // with an existing valid key are then skipped without any message.
                            duplicateChoice = option == JOptionPane.YES_OPTION;
                        }
                        if( noErrorIfDuplicate || isNewKey( licenseKey ) || duplicateChoice )
                        {
                            if( !noErrorIfDuplicate && duplicateChoice )
                            {
                                // Only keys marked valid are replaced. An invalid key with the
                                // same 9-character prefix stays in the list.
                                for( Component comp : keyPanel.getComponents() )
                                {
                                    if( comp instanceof LicenseKeyLabel )
                                    {
                                        LicenseKeyLabel labelKey = ( LicenseKeyLabel )comp;

                                        if( labelKey.isLicenseValid() )
                                        {
                                            String remKey = labelKey.getLicenseKey();
                                            if( remKey != null && remKey.length() >= 9
                                                    && remKey.substring( 0, 9 ).equals( licenseKey.substring( 0, 9 ) ) )
                                            {
                                                // removeCurrentKey works on focusIndex, so the focus
                                                // must be moved to the matching label first. false
                                                // suppresses the change event; the caller decides
                                                // whether to fire one.
                                                selectKeyField( labelKey );
                                                removeCurrentKey( false );
                                            }
                                        }
                                    }
                                }
                            }
                            // use the new key
                            keyField = new LicenseKeyLabel( this, licenseKey, true );
                            keyPanel.add( keyField );
                            keyPanel.add( new LicenseKeyLabel( this, ", ", false ) );
                            keyPanel.revalidate();
                            keyPanel.repaint();
                            revalidate();
                            repaint();
                            // Moves the focus index past the new pair.
                            focusIndex++;
                        }
                    }
                    else
                    {
                        // the key exists already
                        duplicate++;
                    }
                }
            }
        }
        if( duplicate > 0 )
        {
            JOptionPane.showMessageDialog( this,
                    LicenseMessages.getInstance().getMsg( "license.duplicateKeyMsg", duplicate ),
                    LicenseMessages.getInstance().getMsg( "license.duplicateKeyTitle" ), JOptionPane.ERROR_MESSAGE );
        }
        return keyField;
    }

    private boolean isUniqueKey( String licenseKey, String[] keys )
    {
        for( String key : keys )
        {
            if( key.equals( licenseKey ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Keys are compared by their first 9 characters, and only against keys already marked valid.
     * Keys shorter than 9 characters always count as new.
     */
    private boolean isNewKey( String licenseKey )
    {
        // a key is not new if a valid key with the same first 9 characters exists
        if( licenseKey.length() < 9 )
        {
            return true;
        }
        for( Component comp : keyPanel.getComponents() )
        {
            if( comp instanceof LicenseKeyLabel )
            {
                LicenseKeyLabel labelKey = ( LicenseKeyLabel )comp;

                if( labelKey.isLicenseValid() )
                {
                    String remKey = labelKey.getLicenseKey();
                    if( remKey != null && remKey.length() >= 9 && remKey.substring( 0, 9 ).equals( licenseKey.substring( 0, 9 ) ) )
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Distribute change events to above levels.
     */
    protected void fireChangeEvent()
    {
        firePropertyChange( "LicenseEvent", false, true );
    }

    /**
     * Notify the listeners that the license keys have changed.
     */
    public void fireLicenseChanged()
    {
        firePropertyChange( LICENSE_CHANGED, false, true );
    }

    /**
     * Remove the last license key.
     * 
     * @return the last license key
     */
    public String removeLastKey()
    {
        int comps = keyPanel.getComponentCount();
        String removed = "";
        if( comps >= 2 && isEnabled() )
        {
            // The separator is removed before its key so that the key stays at index comps - 2
            // while it is read and removed.
            keyPanel.remove( comps - 1 );
            removed = ( ( LicenseKeyLabel )keyPanel.getComponent( comps - 2 ) ).getLicenseKey();
            keyPanel.remove( comps - 2 );
            keyPanel.revalidate();
            keyPanel.repaint();
            revalidate();
            repaint();
            focusIndex--;
        }
        return removed;
    }

    /**
     * Remove the focused license key.
     * 
     * @param fireChange
     *            if we should fire the changed event to the outher level.
     * @return the focused license key
     */
    public String removeCurrentKey( boolean fireChange )
    {
        String withoutProvider = "";
        int comps = keyPanel.getComponentCount();
        if( comps >= focusIndex && isEnabled() )
        {
            // The separator at removePos + 1 goes first, so the key is still at removePos when its
            // text is read.
            int removePos = focusIndex * 2;
            keyPanel.remove( removePos + 1 );
            withoutProvider = ( ( LicenseKeyLabel )keyPanel.getComponent( removePos ) ).getLicenseKey();
            keyPanel.remove( removePos );
            keyPanel.revalidate();
            keyPanel.repaint();
            revalidate();
            repaint();
            focusPreviousKey();
            if( fireChange )
            {
                fireLicenseChanged();
            }
        }
        return withoutProvider;
    }

    /**
     * Shifts the focus to the previous key.
     */
    public void focusPreviousKey()
    {
        if( focusIndex > 0 )
        {
            focusKey( focusIndex - 1 );
        }

    }

    /**
     * Shifts the focus to the next key.
     */
    public void focusNextKey()
    {
        if( focusIndex < keyPanel.getComponentCount() )
        {
            focusKey( focusIndex + 1 );
        }

    }

    /**
     * Sets the focus index to the position of the given key.
     * 
     * @param keyLabel
     *            the key label
     */
    public void selectKeyField( LicenseKeyLabel keyLabel )
    {
        // Integer division maps a key and its separator to the same pair index. For example,
        // component 5 (a separator) gives focusIndex 2.
        for( int i = 0; i < keyPanel.getComponentCount(); i++ )
        {
            if( keyPanel.getComponent( i ).equals( keyLabel ) )
            {
                focusIndex = i / 2;
                return;
            }
        }
    }

    /**
     * Set the focus-index to the last key-position.
     */
    public void updateFocusIndex()
    {
        // count / 2 equals the number of keys, which is the index that stands for the input field.
        focusIndex = keyPanel.getComponentCount() / 2;
    }

    /**
     * Shifts the focus to the last key.
     */
    public void focusLastKey()
    {
        focusKey( keyPanel.getComponentCount() / 2 );
    }

    /**
     * Shifts the focus to a specialized key.
     * 
     * @param index
     *            the position/index of the key we wan't to focus.
     */
    public void focusKey( int index )
    {
        // The index is stored even when the panel is empty; in that case nothing is focused.
        focusIndex = index;
        if( keyPanel.getComponentCount() <= 0 )
        {
            return;
        }

        // Any index whose key would lie past the last pair goes to the input field. For example,
        // with 3 keys (6 components), index 3 focuses the input field.
        if( ( focusIndex * 2 ) >= keyPanel.getComponentCount() )
        {
            // focus the input field
            inputField.requestFocus();
        }
        else
        {
            // focus the selected key
            Component comp = keyPanel.getComponent( focusIndex * 2 );
            if( comp instanceof LicenseKeyLabel )
            {
                LicenseKeyLabel label = ( LicenseKeyLabel )comp;
                label.requestFocus();
            }

        }
    }

    /**
     * Scroll the scrollpane right to the end.
     */
    public void scrollToEnd()
    {
        JScrollBar horz = scrollPane.getHorizontalScrollBar();
        horz.setValue( horz.getMaximum() );
    }

    /**
     * Scrolls horizontally so that the given bounds become visible.
     * 
     * @param bounds
     *            component absolute bounds
     * @param scrollToEnd
     *            if the component width should be subtracted from the right offset
     */
    public void scrollToVisible( Rectangle bounds, boolean scrollToEnd )
    {
        Rectangle vrect = scrollPane.getViewport().getViewRect();
        JScrollBar horz = scrollPane.getHorizontalScrollBar();
        // calculate the cursor left offset
        int leftBoundOffset = bounds.x - vrect.x;
        // calculate the cursor right offset
        int rightBoundOffset = vrect.x + vrect.width - bounds.x - horz.getUnitIncrement();
        if( scrollToEnd )
        {
            rightBoundOffset -= bounds.width;
        }
        // check if the actual set vlaue is over the max allowed value
        if( horz.getValue() > horz.getMaximum() )
        {
            horz.setValue( horz.getMaximum() );
        }
        // check if the text cursor is out of range and scroll horizontal
        if( leftBoundOffset < 0 )
        {
            horz.setValue( horz.getValue() + leftBoundOffset );
        }
        else if( rightBoundOffset < 0 )
        {
            horz.setValue( horz.getValue() - rightBoundOffset );
        }

        revalidate();
        repaint();
    }

    /**
     * Return the list of license keys as comman separated String.
     * 
     * @return the list of license keys separated by commas
     */
    public String getKeysText()
    {
        String keyText = "";
        for( Component comp : keyPanel.getComponents() )
        {
            if( comp instanceof LicenseKeyLabel )
            {
                LicenseKeyLabel label = ( LicenseKeyLabel )comp;
                if( label.getLicenseKey() != null )
                {
                    if( keyText.length() > 0 )
                    {
                        keyText += ",";
                    }
                    keyText += label.getLicenseKey();
                }
            }
        }
        return keyText;
    }

    /**
     * Return the license keys as array.
     * 
     * @return the array of license keys
     */
    public String[] getKeyArray()
    {
        ArrayList<String> keys = getKeyList();
        return keys.toArray( new String[keys.size()] );
    }

    /**
     * Return the license keys as list.
     * 
     * @return the list of license keys
     */
    public ArrayList<String> getKeyList()
    {
        ArrayList<String> keys = new ArrayList<String>();
        for( Component comp : keyPanel.getComponents() )
        {
            if( comp instanceof LicenseKeyLabel )
            {
                LicenseKeyLabel label = ( LicenseKeyLabel )comp;
                if( label.getLicenseKey() != null )
                {
                    keys.add( label.getLicenseKey() );
                }
            }
        }
        return keys;
    }

    /**
     * Open the import dialog and fill the license keys into the field.
     */
    private void importKeyFile()
    {
        JFileChooser dialog = new JFileChooser();
        dialog.setLocale( Locale.getDefault() );
        dialog.updateUI();
        dialog.setAcceptAllFileFilterUsed( true );
        dialog.setDialogType( JFileChooser.OPEN_DIALOG );

        // A directory can also be chosen here; it is then reported with the "notfile" error below.
        dialog.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );

        File destDir = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
        if( destDir.exists() )
        {
            dialog.setCurrentDirectory( destDir );
        }

        dialog.setMultiSelectionEnabled( false );
        // The file name is only a suggestion; the user can select any other file.
        dialog.setSelectedFile( new File( "LicenseKey.txt" ) );

        if( dialog.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
        {
            File keyFile = dialog.getSelectedFile();
            if( keyFile.exists() && keyFile.isFile() && keyFile.canRead() )
            {
                String licenseKey = readKeyFile( keyFile );
                LicenseKeyLabel newKey = addLicenseKey( licenseKey, false );
                // The change event is sent only if at least one new key label was created.
                if( newKey != null )
                {
                    fireLicenseChanged();
                }
            }
            else
            {
                String errorPart = null;
                if( !keyFile.exists() )
                {
                    errorPart = "notexisting";
                }
                else if( !keyFile.isFile() )
                {
                    errorPart = "notfile";
                }
                else if( !keyFile.canRead() )
                {
                    errorPart = "notreadable";
                }
                if( errorPart != null )
                {
                    JOptionPane.showMessageDialog( this, LicenseMessages
                            .getInstance().getMsg( "license.importerror." + errorPart + ".msg" ), LicenseMessages.getInstance()
                            .getMsg( "license.importerror." + errorPart + ".title" ), JOptionPane.ERROR_MESSAGE );
                }
            }
        }
    }

    /**
     * Read the given license key file and return the content.
     * 
     * @param keyFile
     *            the file to read
     * @return the content of the key file
     */
    private String readKeyFile( File keyFile )
    {
        BufferedReader reader;
        String line = "";
        try
        {
            reader = new BufferedReader( new FileReader( keyFile ) );
            String str = null;

            while( ( str = reader.readLine() ) != null )
            {
                str = str.trim();
                if( str.length() > 0 && !str.startsWith( "#" ) )
                {
                    line += str;
                }
            }
            reader.close();
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace( System.err );
        }
        catch( IOException e )
        {
            e.printStackTrace( System.err );
        }

        return line;
    }

    /**
     * Disable/Enable all nested components.
     */
    @Override
    public void setEnabled( boolean enable )
    {
        super.setEnabled( enable );
        for( JComponent component : getAllChildren( this ) )
        {
            component.setEnabled( enable );
        }
    }

    /**
     * Return all subcomponents of the given parentComponent.
     * 
     * @param parentComponent
     *            the component with all children
     * @return an ArrayList of all valid children components
     */
    private ArrayList<JComponent> getAllChildren( JComponent parentComponent )
    {
        ArrayList<JComponent> components = new ArrayList<JComponent>();
        for( Component component : parentComponent.getComponents() )
        {
            components.add( ( JComponent )component );
            components.addAll( getAllChildren( ( JComponent )component ) );
        }
        return components;
    }

    /**
     * Mark <em>all</em> keys with this key string as valid or invalid.
     * 
     * @param licenseKey
     *            the key to set the validation status
     * @param valid
     *            the new validation status
     */
    public void markKeyValid( String licenseKey, boolean valid )
    {
        for( Component component : keyPanel.getComponents() )
        {
            if( component instanceof LicenseKeyLabel )
            {
                LicenseKeyLabel label = ( LicenseKeyLabel )component;
                if( label.getLicenseKey() != null && label.getLicenseKey().equals( licenseKey ) )
                {
                    label.setLicenseValid( valid );
                }
            }
        }

    }

    /**
     * Get the inputfield for this panel.
     * 
     * @return the inputfield
     */
    public JTextField getInputField()
    {
        return inputField;
    }
}
