/*
 * Shows the stored comparison profiles as a list, keeps the list's selection in step with the
 * profile ProfileManager holds, and lets the user switch to a profile or open it for editing. The
 * constructor builds the list, loads every profile through setProfiles and then calls
 * selectActiveProfile; a change listener on the ProfilePersistenceManager calls reloadProfiles
 * whenever profiles are added, removed or changed. Selecting a row goes through
 * ProfileSelectionHandler.valueChanged, which makes that profile active and slides in a notice.
 * Pressing Enter, or clicking the pencil area of the selected row, calls applySelectedProfile,
 * which switches the host to ProfileManagerPanel. The renderer, the handler and the single shared
 * EditButton all read the handler's editing flag, which drives the icon, the cursor and the
 * tooltip of the selected row.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.XMLProfile;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.FileDropHandler;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.CollapsiblePanel.SubSettingsBackground;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.export.SlideMessagePanel;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence.SCOPE;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager.ChangeType;
import com.inet.pdfc.ui.PDFCTiledBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProfileSettings extends AbstractSettingsPanel
{
    /**
     * Built in the constructor and handed out by createComponent; setHovered also sets the hand
     * cursor on it.
     */
    private JPanel contentPanel;

    private JList<ProfileEntry> profileList;

    private JScrollPane profileScroll;

    /**
     * Slide-in message strip at the bottom of the panel: valueChanged shows the selected-profile
     * notice here, reloadProfiles shows the removal notice, and applySelectedProfile hides it at
     * once.
     */
    private SlideMessagePanel pageCountLabel = new SlideMessagePanel(Msg.getMsg("Export.printerDialog.pageCountMessage"));

    private ProfileCellRenderer cellRenderer;

    /**
     * White pencil, shown while the pointer is not over the edit area; pencilIcon replaces it
     * while hovering.
     */
    private ImageIcon pencilIconWhite;

    private ImageIcon pencilIcon;

    /**
     * One instance is placed in the renderer's east slot, so every row paints the same button;
     * configure sets its highlight per row and paint draws nothing unless highlighted, so only the
     * selected row shows it.
     */
    private EditButton editButton;

    private ProfilePersistenceManager configManager = GUIUtils.getConfigurationManager();

    /**
     * Registered as selection, mouse and mouse-motion listener on the list; setProfiles writes its
     * ignoreSelection flag.
     */
    private ProfileSelectionHandler selectionHandler = new ProfileSelectionHandler();

    /**
     * panelA goes to the superclass; panelB is the parent for the file drop handler and for the
     * save dialog of a dropped profile.
     */
    ProfileSettings( SettingsHost host, ComparePanel panelA, final MainWindow panelB )
    {
        super( host, panelA );

        pencilIconWhite = GUIUtils.getImageIcon( "pencil_24_white.png" );
        pencilIcon = GUIUtils.getImageIcon( "pencil_24.png" );
        // A missing icon only shows an error dialog; construction continues.
        if( pencilIconWhite == null || pencilIcon == null )
        {
            new ErrorDialog( null, "Error", "Icon pencil could't be founded.", null, 0 ).setVisible( true );
        }

        // Must exist before the ProfileCellRenderer is created below, because the renderer's
        // constructor adds editButton to its own layout.
        editButton = new EditButton();


        JPanel top = new JPanel();
        top.setOpaque( false );
        top.setLayout( new BorderLayout() );

        top.add( createLabel( getSettingsText( "gui.header.configuration.selection" ) ), BorderLayout.NORTH );

        JTextArea text = GUIUtils.createTextArea( false );
        text.setText( getSettingsText( "gui.configuration.tutorial.part1" ) );
        top.add( GUIUtils.createWrapper( text ), BorderLayout.CENTER );


        JPanel config = new JPanel();
        config.setOpaque( false );
        config.setLayout( new BorderLayout() );

        profileList = new JList<>();
        profileList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        profileList.setOpaque( false );

        cellRenderer = new ProfileCellRenderer();
        profileList.setCellRenderer( cellRenderer );

        profileScroll = new JScrollPane( profileList );
        profileScroll.setOpaque( true );
        profileScroll.setBackground( Color.WHITE );

        // On an IOException the list stays empty and only an error dialog is shown.
        try
        {
            List<ProfilePersistence> all = GUIUtils.getAllConfiguration();
            setProfiles( all );

        }
        catch( IOException e )
        {
            Startup.LOGGER_GUI.error( Msg.getMsg( "Gui.setting.error.configurationread.failed", e ) );
            String error = Msg.getMsg( "Gui.setting.error.configurationread.failed" );
            new ErrorDialog( null, "Error", error, null, 0 ).setVisible( true );
        }

        // Enter on key release does the same as clicking the pencil area: it opens the selected
        // profile for editing.
        profileList.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyReleased( KeyEvent e )
            {
                if( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    applySelectedProfile();
                }
                super.keyReleased( e );
            }
        } );

        // The same handler takes all three kinds of events, so hover state and selection state
        // live in one object.
        profileList.addListSelectionListener( selectionHandler );
        profileList.addMouseMotionListener( selectionHandler );
        profileList.addMouseListener( selectionHandler );
        // Only a drop of exactly one file is taken; any other count returns false. An unreadable
        // file or a directory shows an error and returns false, while a file that fails to parse
        // returns true after its error dialog.
        profileList.setTransferHandler( new FileDropHandler( panelB )
        {

            @Override
            protected boolean importFiles( List<File> files, Point location )
            {
                if( files.size() == 1 )
                {
                    File profileFile = files.get( 0 );
                    if( !profileFile.canRead() || profileFile.isDirectory() )
                    {
                        ErrorDialog dialog = new ErrorDialog( SwingUtilities.getWindowAncestor( getController() ),
                                                              Msg.getMsg( "Error.Load.Headline" ),
                                                              profileFile.getName() + "\n" + Msg.getMsg( "Gui.setting.error.configurationread.failed" ),
                                                              null, 0 );
                        dialog.setVisible( true );
                        return false;
                    }

                    try
                    {
                        XMLProfile xmlProfile = new XMLProfile( profileFile );
                        // Parses the file and wraps it for the current user; the save dialog's
                        // callback reloads the list and reselects the profile ProfileManager now
                        // holds.
                        ProfilePersistence p = new ProfilePersistence( null, GUIUtils.getUser().getID(), xmlProfile );
                        ProfileSaveTask.showDialog( p, panelB, () -> {
                            reloadProfiles();
                            selectActiveProfile();
                        } );

                        return true;
                    }
                    catch( IllegalArgumentException | IOException e1 )
                    {
                        ErrorDialog dialog = new ErrorDialog( SwingUtilities.getWindowAncestor( getController() ),
                                                              Msg.getMsg( "Error.Load.Headline" ),
                                                              Msg.getMsg( "Error.Load.Body", e1.getMessage() ), null, 0 );
                        dialog.setVisible( true );
                        return true;
                    }
                }
                return false;
            }
        } );


        // Runs after the initial setProfiles so the list marks the active profile; if
        // ProfileManager holds none, the first row becomes active.
        selectActiveProfile();

        config.add( GUIUtils.createWrapper( PDFCTiledBorder.wrap( profileScroll ) ), BorderLayout.CENTER );

        JTextArea explain = GUIUtils.createTextArea( false );

        Font origin = explain.getFont();
        // The explanatory text is drawn three points smaller than the text area's default font.
        explain.setFont( new Font( origin.getName(), origin.getStyle(), origin.getSize() - 3 ) );
        explain.setText( getSettingsText( "gui.configuration.tutorial.part2" ) );
        config.add( GUIUtils.createWrapper( explain ),
                    BorderLayout.SOUTH );

        contentPanel = new JPanel( new BorderLayout() );
        contentPanel.setOpaque( false );
        contentPanel.add( top, BorderLayout.NORTH );
        contentPanel.add( config );

        JPanel bottom = new JPanel( new BorderLayout() );
        bottom.setOpaque( false );
        bottom.add( pageCountLabel, BorderLayout.WEST );

        contentPanel.add( bottom, BorderLayout.SOUTH );

        // Every ADDED, REMOVED or CHANGED event reloads the list; other change types are ignored.
        PluginManager.getSingleInstance( ProfilePersistenceManager.class ).addChangeListener( ( p, type, isActive ) -> {
            if( type == ChangeType.ADDED || type == ChangeType.REMOVED || type == ChangeType.CHANGED )
            {
                reloadProfiles();
            }
        } );

    }

    /**
     * Takes the selected profile (getSelectedProfile falls back to row 0), fetches the user's copy
     * of it by GUID from the configuration manager, stores that in ProfileManager, then switches
     * the settings host to ProfileManagerPanel and hides the notice immediately.
     */
    private void applySelectedProfile()
    {
        try
        {
            ProfilePersistence selectedItem = getSelectedProfile();
            String guid = selectedItem.getGUID().toString();
            ProfileManager.setPersistence( configManager.getUserProfile( GUIUtils.getUserID(), guid ) );
            getSettingsManager().setPanelClass( ProfileManagerPanel.class );
            pageCountLabel.hideAfter( 0 );

        }
        catch( IOException e1 )
        {
            Startup.LOGGER_GUI.error( Msg.getMsg( "Error.ParamNotAPDFFile", e1 ) );
            String error = Msg.getMsg( "Gui.setting.error.configurationread.failed" );
            new ErrorDialog( null, "Error", error, null, 0 ).setVisible( true );
        }
    }


    /**
     * When nothing is selected, selects row 0 as a side effect, which fires valueChanged, and
     * returns that row's profile; returns null when the list is empty.
     */
    @Nullable
    private ProfilePersistence getSelectedProfile()
    {
        if( profileList.getSelectedIndex() == -1 )
        {
            if( profileList.getModel().getSize() == 0 )
            {
                return null;
            }

            profileList.setSelectedIndex( 0 );

        }
        return profileList.getSelectedValue().getPersistence();
    }

    @Override
    public JComponent createComponent()
    {
        return contentPanel;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void setActive( boolean activ )
    {
        super.setActive( activ );
    }


    /**
     * Matches rows to ProfileManager's profile by GUID, not by identity, then selects and scrolls
     * to it; rows without a profile are skipped. Example: rows A, B, C and ProfileManager holding
     * B's GUID selects index 1 and leaves ProfileManager as it is. When ProfileManager holds
     * nothing, or its GUID is in no row, row 0 is selected and made active; on an empty list JList
     * ignores index 0 and ProfileManager receives null.
     */
    private void selectActiveProfile()
    {
        ProfilePersistence persistence = ProfileManager.getPersistence();
        if( persistence == null )
        {
            profileList.setSelectedIndex( 0 );
            ProfileManager.setPersistence( getSelectedProfile() );
            return;
        }

        int size = profileList.getModel().getSize();
        for( int i = 0; i < size; i++ )
        {
            ProfileEntry entry = profileList.getModel().getElementAt( i );
            ProfilePersistence itemPersistence = entry.getPersistence();
            if( itemPersistence != null && itemPersistence.getGUID().equals( persistence.getGUID() ) )
            {
                profileList.setSelectedIndex( i );
                profileList.ensureIndexIsVisible( i );
                return;
            }
        }
        profileList.setSelectedIndex( 0 );
        ProfileManager.setPersistence( getSelectedProfile() );
    }

    /**
     * Rebuilds the list with non-USER profiles first and USER profiles after them, each group in
     * input order, and keeps the previous selection by GUID. Example: input U1, S1, U2, S2 becomes
     * S1, S2, U1, U2.
     */
    private void setProfiles( List<ProfilePersistence> all )
    {

        ProfilePersistence currentProfile = profileList.getSelectedValue() == null ? null : profileList.getSelectedValue().persistence;
        // Sized to the input; every profile is either USER scope or not, so the two loops together
        // fill each slot exactly once.
        ProfileEntry[] tempEntrys = new ProfileEntry[all.size()];
        int selectedEntry = 0;
        int entryIndex = 0;
        // non-user profiles are listed first, followed by the user's own profiles
        for( int i = 0; i < all.size(); i++ )
        {
            ProfilePersistence persistence = all.get( i );
            if( persistence.getScope() != SCOPE.USER )
            {
                tempEntrys[entryIndex++] = new ProfileEntry( persistence );
            }
        }
        for( int i = 0; i < all.size(); i++ )
        {
            ProfilePersistence persistence = all.get( i );
            if( persistence.getScope() == SCOPE.USER )
            {
                tempEntrys[entryIndex++] = new ProfileEntry( persistence );
            }
            // selectedEntry takes i, the position in the reordered list, and that index is selected
            // once the data is replaced. Entry i is always filled by this point. It stays 0 when
            // nothing was selected or the previous profile is gone.
            if( currentProfile != null && tempEntrys[i].getPersistence().getGUID().equals( currentProfile.getGUID() ) )
            {
                selectedEntry = i;
            }
        }

        // Set just before the data is replaced, so the handler swallows the next selection event
        // instead of reapplying the profile and sliding in a notice.
        selectionHandler.ignoreSelection = true;
        profileList.setListData( tempEntrys );
        profileList.setSelectedIndex( selectedEntry );
        profileList.ensureIndexIsVisible( selectedEntry );

    }

    /**
     * Counts rows that carry no profile and compares the number of loaded profiles with the real
     * rows; fewer loaded means something was removed and a notice slides in. Example: five rows
     * with one empty placeholder and three loaded profiles gives 3 < 4, so the notice shows.
     * setProfiles then keeps the selection by GUID.
     */
    private void reloadProfiles()
    {
        try
        {

            final List<ProfilePersistence> all = GUIUtils.getAllConfiguration();

            int falseEntry = 0;
            int size = profileList.getModel().getSize();
            for( int i = 0; i < size; i++ )
            {
                ProfileEntry entry = profileList.getModel().getElementAt( i );
                if( entry.getPersistence() == null )
                {
                    falseEntry++;
                }
            }
            if( all.size() < size - falseEntry )
            {

                pageCountLabel.setDuration( 300 );
                pageCountLabel.setText( getSettingsText( "gui.configuration.removed" ) );
                pageCountLabel.slideIn();
            }

            setProfiles( all );

        }
        catch( IOException e )
        {
            Startup.LOGGER_GUI.error( Msg.getMsg( "Gui.setting.error.configurationread.failed", e ) );
            String error = Msg.getMsg( "Gui.setting.error.configurationread.failed" );
            new ErrorDialog( null, "Error", error, null, 0 ).setVisible( true );
        }
    }


    /**
     * A single panel is reused for every row, so configure must set every text and colour that
     * differs between rows on each call.
     */
    private class ProfileCellRenderer extends JPanel implements ListCellRenderer
    {

        private JPanel textPanel;

        private JButton pencilButton;

        private JLabel titleLabel;

        private JTextArea descriptionArea;

        ProfileCellRenderer()
        {
            this.setLayout( new BorderLayout() );
            this.textPanel = new JPanel();
            this.textPanel.setLayout( new BorderLayout() );
            this.titleLabel = new JLabel();
            this.titleLabel.setFont( new Font( this.titleLabel.getFont().getName(), Font.BOLD, this.titleLabel.getFont().getSize() ) );


            this.pencilButton = new JButton( pencilIconWhite );
            this.pencilButton.setVisible( true );
            this.pencilButton.setOpaque( true );

            this.descriptionArea = GUIUtils.createTextArea( false );
            this.descriptionArea.setOpaque( true );

            // The description uses a fixed 9-point font and a 10-pixel left margin.
            this.descriptionArea.setFont( new Font( this.descriptionArea.getFont().getName(), this.descriptionArea.getFont().getStyle(), 9 ) );
            this.descriptionArea.setRows( 3 );
            this.descriptionArea.setAutoscrolls( false );
            // The fixed 200-pixel preferred width is the wrap width that countTextLines divides
            // by.
            this.descriptionArea.setPreferredSize( new Dimension( 200, 20 ) );
            this.descriptionArea.setMargin( new Insets( 0, 10, 0, 0 ) );

            this.textPanel.add( this.titleLabel, BorderLayout.NORTH );
            this.textPanel.add( this.descriptionArea, BorderLayout.SOUTH );
            this.add( this.textPanel, BorderLayout.CENTER );
            this.add( editButton, BorderLayout.EAST );
            this.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 0 ) );
        }

        /**
         * A null description becomes an empty string. The row count is the number of wrapped
         * lines, capped at three: five computed lines give three rows, one line gives one row, and
         * empty text gives zero rows.
         */
        private void setTexts( String title, String description )
        {
            this.titleLabel.setText( title );
            this.descriptionArea.setText( description == null ? "" : description );

            int lines = countTextLines( this.descriptionArea );
            if( lines >= 3 )
            {
                this.descriptionArea.setRows( 3 );
            }
            else
            {
                this.descriptionArea.setRows( lines );
            }

        }

        /**
         * Rows with no profile render as a fresh SubSettingsBackground. The selected row uses the
         * list's selection background with white text, and while the pencil is hovered only its
         * tooltip changes to the edit hint; the label keeps the real description. Unselected odd
         * rows get a light grey background, so index 3 is grey and index 2 uses the list
         * background.
         */
        public Component configure( JList<? extends ProfileEntry> list, ProfileEntry value, int index, boolean isSelected, boolean cellHasFocus )
        {

            if( value.getPersistence() == null )
            {
                return new SubSettingsBackground();
            }

            String description = value.getDescription();

            setTexts( value.getProfileName(), description );

            Color nameColor = list.getBackground();
            Color textColor = list.getForeground();

            if( isSelected )
            {
                nameColor = list.getSelectionBackground();
                textColor = Color.WHITE;

                if( selectionHandler.isEditing() )
                {
                    description = Msg.getMsg( "Gui.configuration.selection.edit" );
                }

            }
            else if( index % 2 == 1 )
            {
                nameColor = new Color( 220, 220, 220 );
            }

            // A null or empty description gives no tooltip; any other text is turned into HTML
            // with line breaks.
            this.setToolTipText( description == null ? null : description.isEmpty() ? null : toHtml( description ) );

            applyColors( textColor, nameColor, this );
            applyColors( textColor, nameColor, this.titleLabel );
            applyColors( textColor, nameColor, this.descriptionArea );
            applyColors( textColor, nameColor, this.textPanel );
            applyColors( textColor, nameColor, editButton );

            // Only the selected row turns the shared button's painting on.
            editButton.setHighlighted( isSelected );

            return this;
        }

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            return configure( list, ( (ProfileEntry)value ), index, isSelected, cellHasFocus );
        }


    }

    /**
     * Turns every newline and every period into a line break. Example: "A.B\nC" becomes
     * "<html><body>A.<br>B<br>C</body></html>".
     */
    private String toHtml( String description )
    {
        StringBuilder htmlDescription = new StringBuilder( "<html><body>" );
        htmlDescription.append( description.replace( "\n", "<br>" ).replace( ".", ".<br>" ) );
        htmlDescription.append( "</body></html>" );
        return htmlDescription.toString();
    }

    private void applyColors( Color textColor, Color nameColor, JComponent component )
    {
        component.setBackground( nameColor );
        component.setForeground( textColor );
    }

    /**
     * Draws nothing unless highlighted; setSelected shows a translucent white overlay while the
     * pointer is over it.
     */
    private class EditButton extends JButton
    {
        private boolean paintEnabled = false;

        private JPanel highlightPanel = new JPanel();

        public void setHighlighted( boolean bool )
        {
            this.paintEnabled = bool;
        }


        public EditButton()
        {
            super( pencilIconWhite );

            this.setLayout( new BorderLayout() );

            // Four pixels are added to each dimension of the icon for the button's size.
            int iconWidth = pencilIconWhite.getIconWidth() + 4;
            int iconHeight = pencilIconWhite.getIconHeight() + 4;
            this.setPreferredSize( new Dimension( iconWidth, iconHeight ) );
            this.setSize( iconWidth, iconHeight );
            // A one-pixel transparent left matte border whose painting is replaced by a white
            // gradient line. Example: for a height of 28, start is 3 and end is 25; the line is
            // nearly transparent at both ends and fully white between 40% and 60% of that span.
            this.setBorder( new MatteBorder( 0, 1, 0, 0, new Color( 0, 0, 0, 0 ) )
            {
                @Override
                public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
                {
                    int h = EditButton.this.getHeight();
                    Color base = new Color( 255, 255, 255 );

                    Graphics2D g2d = (Graphics2D)g;

                    int start = h / 8;
                    int end = h - h / 8;
                    float[] fractions = new float[]{ 0f, 0.4f, 0.6f, 1f };
                    Color semiTransparent = new Color( base.getRed(), base.getGreen(), base.getBlue(), 10 );
                    Color[] colors = new Color[]{ semiTransparent, base, base, semiTransparent };

                    // thin separator line on the left that fades out towards top and bottom
                    g2d.setPaint( new LinearGradientPaint( new Point2D.Float( 0, start ),
                                                           new Point2D.Float( 0, end ),
                                                           fractions,
                                                           colors ) );

                    g2d.fillRect( 0, 0, 1, h );
                }
            } );

            // White overlay at alpha 30, made visible by setSelected while hovering.
            this.highlightPanel.setBackground( new Color( 255, 255, 255, 30 ) );
            this.highlightPanel.setVisible( false );

            this.add( this.highlightPanel, BorderLayout.CENTER );

        }

        /**
         * When not highlighted nothing is painted, so unselected rows show empty space in the east
         * slot.
         */
        @Override
        public void paint( Graphics g )
        {
            if( paintEnabled )
            {
                super.paint( g );
            }
        }

        @Override
        public void setSelected( boolean state )
        {
            super.setSelected( state );
            this.highlightPanel.setVisible( state );
        }
    }


    /**
     * Wraps one profile for the list. Two entries are equal when their GUID strings match, or when
     * both hold no profile.
     */
    private class ProfileEntry
    {
        private ProfilePersistence persistence;

        ProfileEntry( ProfilePersistence persistence )
        {
            this.persistence = persistence;
        }

        ProfilePersistence getPersistence()
        {
            return persistence;
        }

        /**
         * Delegates to the profile with the flag set to true; the renderer shows this text and
         * also uses it for the tooltip.
         */
        public String getDescription()
        {
            return persistence.getDescription( true );
        }

        public String getProfileName()
        {
            return persistence.getName();
        }


        @Override
        public boolean equals( Object o )
        {
            if( this == o )
            {
                return true;
            }
            if( o == null || getClass() != o.getClass() )
            {
                return false;
            }
            ProfileEntry that = (ProfileEntry)o;


            if( persistence == null && that.persistence == null )
            {
                return true;
            }

            if( persistence == null || that.persistence == null )
            {
                return false;
            }

            return persistence.getGUID().toString().equals( that.persistence.getGUID().toString() );
        }

        @Override
        public int hashCode()
        {
            return persistence.getGUID().toString().hashCode();
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder( "ComboBoxEntry{" );
            sb.append( "configurationPersistence=" ).append( persistence );
            sb.append( persistence == null ? persistence : getProfileName() );
            sb.append( '}' );
            return sb.toString();
        }
    }

    /**
     * editing is true while the pointer is over the pencil area of the selected row; the renderer
     * reads it through isEditing.
     */
    private class ProfileSelectionHandler extends MouseAdapter implements ListSelectionListener
    {

        private boolean editing = false;

        /**
         * Selection changes are compared by profile name, so selecting a profile with the same
         * name as the last one does not make it active again. It starts empty.
         */
        private String lastProfileName = "";

        /**
         * Time of the last selection change that took effect; a pencil click within 400 ms of it
         * is ignored, so the press that selects a row does not also open it for editing.
         */
        private long lastClickTime;

        // set before the list data is replaced so that the resulting selection event is skipped
        private boolean ignoreSelection = false;

        public boolean isEditing()
        {
            return editing;
        }

        @Override
        public void mouseMoved( MouseEvent e )
        {

            setHovered( isOverEditButton( e ) );
        }

        /**
         * A release over the pencil area of the selected row, more than 400 ms after the last
         * selection change, opens the profile for editing.
         */
        @Override
        public void mouseReleased( MouseEvent e )
        {
            long toMouseEvent = System.currentTimeMillis() - lastClickTime;
            if( isOverEditButton( e ) && toMouseEvent > 400 )
            {
                applySelectedProfile();
            }
        }

        @Override
        public void mouseExited( MouseEvent e )
        {
            super.mouseExited( e );

            setHovered( false );
        }

        /**
         * Same test as mouseReleased, so a click outside the 400 ms window reaches
         * applySelectedProfile from both handlers.
         */
        @Override
        public void mouseClicked( MouseEvent e )
        {
            long toMouseEvent = System.currentTimeMillis() - lastClickTime;
            if( isOverEditButton( e ) && toMouseEvent > 400 )
            {
                applySelectedProfile();
            }
        }

        /**
         * Acts only when the hover state changes: flips editing, swaps cursor and icon, toggles
         * the overlay and repaints the list, because the renderer reads editing.
         */
        private void setHovered( boolean isHovered )
        {
            if( isHovered != editing )
            {
                editing = !editing;
                contentPanel.setCursor( Cursor.getPredefinedCursor( editing ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR ) );
                editButton.setIcon( editing ? pencilIcon : pencilIconWhite );
                editButton.setSelected( isHovered );
                profileList.repaint();
            }
        }

        /**
         * Only the selected row can be hit. The point is made relative to the row's top; x must
         * lie right of list width minus button width minus 10, and y must be between 4 (the
         * renderer's top border) and the button height plus 4. Example: list width 300 and button
         * width 28 give x > 262, and a row at y 40 with the mouse at 50 gives a relative y of 10.
         */
        private boolean isOverEditButton( MouseEvent e )
        {
            int locationToIndex = profileList.locationToIndex( e.getPoint() );
            if( profileList.getSelectedIndex() == locationToIndex )
            {
                Point indexToLocation = profileList.indexToLocation( locationToIndex );

                Point mousePoint = new Point( e.getPoint().x, e.getPoint().y - indexToLocation.y );
                return profileList.getWidth() - editButton.getWidth() - 10 < mousePoint.x && mousePoint.y >= 4 && mousePoint.y - 4 <= editButton.getHeight();
            }
            return false;
        }

        /**
         * Skips exactly one event after setProfiles. Otherwise a profile whose name differs from
         * the last one becomes active, the click time is recorded, and the notice slides in cut to
         * 50 characters plus "..." when longer.
         */
        @Override
        public void valueChanged( ListSelectionEvent e )
        {
            if( ignoreSelection )
            {
                ignoreSelection = false;
                return;
            }

            ProfilePersistence persistence = getSelectedProfile();
            if( persistence != null && !persistence.getName().equals( lastProfileName ) )
            {

                lastProfileName = persistence.getName();
                lastClickTime = System.currentTimeMillis();
                ProfileManager.setPersistence( persistence );

                String text = Msg.getMsg( "Gui.setting.selection.profile", persistence.getName() );
                if( text.length() > 50 )
                {
                    text = text.substring( 0, 50 ) + "...";
                }

                pageCountLabel.reset();
                pageCountLabel.setDuration( 300 );
                pageCountLabel.setText( text );
                pageCountLabel.slideIn();
            }
        }


    }

    /**
     * Sums, for each non-blank paragraph, the rendered width divided by the area's preferred
     * width, rounded up. Example: with the 200-pixel width, a 450-pixel paragraph counts 3 lines;
     * blank paragraphs count 0.
     */
    private int countTextLines( JTextArea textArea )
    {
        FontMetrics metrics = textArea.getFontMetrics( textArea.getFont() );

        String[] paragraphs = textArea.getText().split( "\n" );
        int lines = 0;
        for( String text : paragraphs )
        {
            if( !text.trim().isEmpty() )
            {
                lines += Math.ceil( metrics.getStringBounds( text, textArea.getGraphics() ).getWidth() / textArea.getPreferredSize().getWidth() );
            }
        }
        return lines;
    }

}
