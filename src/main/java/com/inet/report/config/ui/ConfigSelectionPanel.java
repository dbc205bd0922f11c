/*
 * Shows a selection bar with a combo box of configurations, grouped under scope header entries,
 * and an edit button, and below it a scrollable stack of section panels whose category buttons
 * open a ConfigDialog for the configuration chosen in the combo. setConfigs fills the combo, hands
 * the same list to the modal editor dialog and reports the resulting selection to the registered
 * selection listener. The editor's "reloadConfigTable" event feeds a fresh list from ConfigHub
 * back into setConfigs. setSelectionListener must be called before setConfigs or any combo change,
 * because both call the listener without a null check.
 */
package com.inet.report.config.ui;

import com.inet.config.Configuration;
import com.inet.config.ConfigHub;
import com.inet.lib.swing.UiUtils;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.model.Category;
import com.inet.report.config.model.Section;
import com.inet.report.editor.widgets.CategoryButton;
import com.inet.report.editor.widgets.CategoryPanel;
import com.inet.report.editor.dialogs.ConfigDialog;
import com.inet.report.validation.UniqueNames;
import com.inet.report.validation.UiHelper;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * Displays and edits the configuration
 */
public class ConfigSelectionPanel extends JPanel {

    private static final long serialVersionUID = 1;

    private ConfigListView.ConfigSelectionListener selectionListener;

    /**
     * Holds Configuration objects mixed with plain String scope headers; the two overrides keep
     * any non-Configuration entry from becoming the selection.
     */
    private JComboBox configCombo = new JComboBox() {

        private static final long serialVersionUID = 1;

        /** {@inheritDoc} */
        @Override
        public void setSelectedIndex( int anIndex )
        {
            if( getItemAt( anIndex ) instanceof Configuration )
            {
                super.setSelectedIndex( anIndex );
            }
            else
            {
                // Moving past a header continues in the same direction: with items [header, c1,
                // c2, header, c3] and c2 selected at index 2, a request for index 3 recurses to
                // index 4 and selects c3, while a request for 3 from index 4 recurses to 2.
                if( super.getSelectedIndex() < anIndex )
                {
                    // down
                    if( anIndex < getItemCount() - 1 )
                    {
                        // Recursion steps over consecutive headers; a header at the last index
                        // leaves the selection unchanged.
                        setSelectedIndex( anIndex + 1 );
                    }
                }
                else
                {
                    // up
                    if( anIndex > 0 )
                    {
                        // A header at index 0 reached while moving up leaves the selection
                        // unchanged.
                        setSelectedIndex( anIndex - 1 );
                    }
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public void setSelectedItem( Object anObject )
        {
            // Strings such as scope headers or the "no configuration" message are ignored here, so
            // picking one keeps the previous selection.
            if( anObject instanceof Configuration )
            {
                super.setSelectedItem( anObject );
            }
        }
    };

    /**
     * Reports each combo change to the selection listener and keeps selectedConfig in step; a
     * non-Configuration selection is reported as null.
     */
    private ActionListener comboListener = new ActionListener()
    {
        /** {@inheritDoc} */
        public void actionPerformed( ActionEvent e )
        {
            Object selectedObjecte = ( (JComboBox)e.getSource() ).getSelectedItem();
            if( selectedObjecte instanceof Configuration )
            {
                selectedConfig = (Configuration)selectedObjecte;
                selectionListener.onConfigSelected( selectedConfig );
            }
            else
            {
                selectionListener.onConfigSelected( null );
            }
        }
    };

    private JButton editButton = new JButton( LicenseMessages.getInstance().getMsg( "config.edit.button" ) );

    private JLabel selectionLabel = new JLabel( LicenseMessages.getInstance().getMsg( "config.selectionLabel" ) );

    private Color defaultBackground = new JPanel().getBackground();

    /**
     * Copies only the RGB values of the default panel background into a new plain Color, which
     * serves as the base shade for the alternating section backgrounds.
     */
    private Color bgColor = new Color( defaultBackground.getRed(), defaultBackground.getGreen(), defaultBackground.getBlue() );

    private JPanel contentPanel = new JPanel();

    /**
     * Modal dialog built once in the constructor and reused by every openEditor call; its content
     * pane is the ConfigManagerPanel that setConfigs casts and updates.
     */
    private JDialog editDialog;

    private final Window owner;

    private final ConfigManagerPanel editorPanel;

    private final int configScope;

    /**
     * Width that every CategoryLabel reports from getWidth and from its minimum, preferred and
     * maximum sizes.
     */
    private int categoryLabelWidth = 0;

    private Configuration selectedConfig;

    /**
     * @param parent the owner of the ConfigDialog
     * @param configScope the configuration scope
     */
    public ConfigSelectionPanel( Window parent, final int configScope )
    {
        this.owner = parent;
        this.configScope = configScope;
        this.setName( "MainViewImpl_pnlContent" );
        // One filling column and two rows: the selection bar at its preferred height, then the
        // scroller taking the remaining space.
        double[][] size = { { -1 }, { -2, -1 } };
        setLayout( new TableLayout( size ) );

        editDialog = new JDialog( parent );
        editDialog.setTitle( LicenseMessages.getInstance().getMsg( "config.edit.title" ) );
        editDialog.setModal( true );
        editorPanel = new ConfigManagerPanel( editDialog, configScope );
        // When the editor fires "reloadConfigTable", the combo is rebuilt from ConfigHub rather
        // than from the list it last received, so changes made in the editor show up.
        editorPanel.addPropertyChangeListener( "reloadConfigTable", new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                ConfigHub configHub = ConfigHub.getInstance();
                // Configurations are gathered for scopes 1, 2 and 4 in that order, which keeps
                // each scope contiguous so setConfigs adds one header per scope.
                Configuration[] configLocal = configHub.getConfigurations( 1 );
                Configuration[] configNetwork = configHub.getConfigurations( 2 );
                Configuration[] configSystem = configHub.getConfigurations( 4 );
                ArrayList<Configuration> allConfigs = new ArrayList<Configuration>();
                Collections.addAll( allConfigs, configLocal );
                Collections.addAll( allConfigs, configNetwork );
                Collections.addAll( allConfigs, configSystem );
                // This also pushes the new list back into the editor panel and notifies the
                // selection listener.
                setConfigs( allConfigs );
            }
        } );
        editDialog.setSize( 600, 500 );
        editDialog.setContentPane( editorPanel );

        JPanel selectionPanel = new JPanel();
        selectionPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        selectionPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 5, 5 ) );

        configCombo.setName( "MainViewImpl_cmbboxConfigs" );
        configCombo.setRenderer( new ConfigCellRenderer( System.getProperty( "user.name" ) ) );

        editButton.setName( "MainViewImpl_btnEdit" );

        // FlowLayout ignores the BorderLayout constraints, so position comes only from the order
        // of the add calls: label, combo, button, aligned right.
        selectionPanel.add( selectionLabel, BorderLayout.WEST );
        selectionPanel.add( configCombo, BorderLayout.CENTER );
        selectionPanel.add( editButton, BorderLayout.EAST );
        add( selectionPanel, "0,0" ); //$NON-NLS-1$

        // Horizontal scrolling is disabled, so section content has to fit the viewport width.
        JScrollPane scroller = UiHelper.wrapInScrollPane( contentPanel );
        scroller.setBorder( null );
        scroller.setName( "MainViewImpl_scrollConfigView" );
        scroller.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        add( scroller, "0,1" ); //$NON-NLS-1$
        // Listeners are attached only after all components exist.
        bind();
    }

    /**
     * @return the width used for the category labels
     */
    private int getCategoryLabelWidth()
    {
        return categoryLabelWidth;
    }

    /**
     * Bind all UI elements to their actions.
     */
    private void bind()
    {
        configCombo.addActionListener( comboListener );

        editButton.addActionListener( new ActionListener()
        {
            /** {@inheritDoc} */
            public void actionPerformed( ActionEvent e )
            {
                openEditor();
            }
        } );
    }

    /**
     * Registers a listener to be notified when configurations are selected
     *
     * @param selectionListener notified when configurations are selected
     */
    public void setSelectionListener( ConfigListView.ConfigSelectionListener selectionListener )
    {
        this.selectionListener = selectionListener;
    }

    /**
     * Fills the selection combo box with the given configurations, grouped by scope.
     *
     * @param configs the configurations to display
     */
    public void setConfigs( List<Configuration> configs )
    {
        // Detached while the items are rebuilt so removeAllItems, addItem and setSelectedIndex do
        // not each fire a notification; one explicit notification follows at the end.
        configCombo.removeActionListener( comboListener );

        configCombo.removeAllItems();
        // The active configuration from ConfigHub is the entry to preselect, matched below by
        // scope and name.
        selectedConfig = ConfigHub.getInstance().getActiveConfiguration();
        int lastScope = 0;

        if( configs != null && configs.size() > 0 )
        {
            int selectedId = 0;
            selectionLabel.setEnabled( true );
            configCombo.setEnabled( true );
            for( Configuration c : configs )
            {
                // A header String is inserted whenever the scope changes from the previous entry,
                // so a scope that appears again after another scope gets a second header.
                if( lastScope != c.getScope() )
                {
                    lastScope = c.getScope();
                    configCombo.addItem( UiHelper.scopeName( lastScope, System.getProperty( "user.name" ) ) );
                }
                if( c.getScope() == selectedConfig.getScope() && c.getName().equals( selectedConfig.getName() ) )
                {
                    // The item count before addItem is the index the configuration is about to
                    // take; with a header at 0, the first configuration gives selectedId 1.
                    selectedId = configCombo.getItemCount();
                }
                configCombo.addItem( c );
            }
            // selectedId stays 0 when no entry matches the active configuration, and the selection
            // is then left as the model set it while items were added.
            if( selectedId > 0 )
            {
                configCombo.setSelectedIndex( selectedId );
            }
        }
        else
        {
            selectionLabel.setEnabled( false );
            configCombo.setEnabled( false );
            // With no configurations, the combo holds only this disabled message String, and the
            // listener is notified with null below.
            configCombo.addItem( LicenseMessages.getInstance().getMsg( "config.noConfigAvailableShort" ) );
        }
        ( (ConfigManagerPanel)editDialog.getContentPane() ).setConfigurations( configs );

        // Exactly one notification reports the final selection, or null when a header or the
        // message is selected.
        Object selectedObject = configCombo.getSelectedItem();
        if( selectedObject instanceof Configuration )
        {
            this.selectionListener.onConfigSelected( (Configuration)selectedObject );
        }
        else
        {
            this.selectionListener.onConfigSelected( null );
        }
        // Reattached last so later user changes reach the listener again.
        configCombo.addActionListener( comboListener );
    }

    /**
     * Populates the panel with the given sections and their categories.
     *
     * @param sections the sections with categories
     */
    public void setCategories( List<Section> sections )
    {
        // Every call discards the previous section panels and rebuilds the content from scratch.
        contentPanel.removeAll();
        contentPanel.setOpaque( true );
        if( sections == null || sections.size() <= 0 )
        {
            // no categories. show a message
            contentPanel.setLayout( new BorderLayout() );
            // The message takes the edit button's label as a parameter.
            JLabel noConfigLabel = new JLabel( LicenseMessages.getInstance().getMsg( "config.noConfigAvailable",
                                                                                     LicenseMessages.getInstance()
                                                                                         .getMsg( "config.edit.button" ) ) );
            noConfigLabel.setHorizontalAlignment( SwingConstants.CENTER );
            noConfigLabel.setVerticalAlignment( SwingConstants.CENTER );
            contentPanel.add( noConfigLabel, BorderLayout.CENTER );
            validate();
            return;
        }

        // Starts with one preferred row; each section inserts its own row ahead of it.
        TableLayout tableLayout = new TableLayout( new double[][] { { TableLayout.FILL }, { TableLayout.PREFERRED } } );
        contentPanel.setLayout( tableLayout );

        for( Section section : sections )
        {
            CategoryPanel sectionPanel = new CategoryPanel( section, new ActionListener()
            {

                /** {@inheritDoc} */
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    Object src = e.getSource();
                    if( src instanceof CategoryButton )
                    {
                        // The clicked button carries its Category in the "CATEGORY_KEY" client
                        // property, and its key selects the category shown by the dialog.
                        String category = ( (Category)( (CategoryButton)src ).getClientProperty( "CATEGORY_KEY" ) ).getKey();
                        // open the category dialog
                        new ConfigDialog( (Configuration)configCombo.getSelectedItem(), category, owner, configScope ).show();
                    }
                }
            }, configScope, owner );
            // The current component count is the section's position, so consecutive sections get
            // alternating shades of bgColor.
            sectionPanel.setBackground( UiHelper.alternateShade( contentPanel.getComponentCount(), bgColor ) );
            sectionPanel.populateCategories();

            Border emptyBorder = BorderFactory.createEmptyBorder( 10, 0, 10, 0 );
            CompoundBorder fatBorder = BorderFactory.createCompoundBorder( UiUtils.createBorder( 15 ), emptyBorder );
            CompoundBorder flatBorder = BorderFactory.createCompoundBorder( UiUtils.createBorder( 14 ), emptyBorder );

            // Only the first section (count 0) gets the createBorder(15) variant; every later
            // section uses createBorder(14), each padded by 10 pixels above and below.
            sectionPanel.setBorder( contentPanel.getComponentCount() == 0 ? fatBorder : flatBorder );

            // Inserting at the current count and adding at the same index stacks sections in
            // order: the first goes to row 0 with "0,0", the second to row 1 with "0,1".
            tableLayout.insertRow( contentPanel.getComponentCount(), TableLayout.PREFERRED );
            contentPanel.add( sectionPanel, "0," + contentPanel.getComponentCount() );
        }
        // Lays out immediately, then validate refreshes the panel.
        tableLayout.layoutContainer( contentPanel );
        validate();
    }

    /**
     * Open the editor dialog
     */
    private void openEditor()
    {
        // Centered on the dialog's owner each time it opens; because the dialog is modal,
        // setVisible blocks until it is closed.
        editDialog.setLocationRelativeTo( editDialog.getOwner() );
        editorPanel.focusCloseButton();
        editDialog.setVisible( true );
    }

    /**
     * Renders configurations as normal, focusable entries and scope header Strings as disabled
     * ones.
     */
    private class ConfigCellRenderer extends DefaultListCellRenderer
    {
        private final String userName;

        /**
         * @param userName use for system config names
         */
        public ConfigCellRenderer( String userName )
        {
            this.userName = userName;
        }

        /** {@inheritDoc} */
        @Override
        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            JLabel listCellRendererComponent;
            if( value instanceof Configuration )
            {
                listCellRendererComponent = (JLabel)super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                Configuration config = (Configuration)value;
                // The active configuration gets the valid color unless it is currently selected,
                // so the selection highlight still shows.
                if( ConfigHub.getInstance().getActiveConfiguration().equals( config ) && !isSelected )
                {
                    listCellRendererComponent.setBackground( UniqueNames.validColor );
                }
                // Index -1 is the combo's own display area rather than a popup row; there the name
                // appears in bold with the scope name in small text.
                if( index == -1 )
                {
                    // component should display the selected item, no prefix with
                    // 5 spaces required
                    listCellRendererComponent.setText( "<html>&nbsp;<b>" + config.getName() + "</b>&nbsp;&nbsp;&nbsp;<small>"
                                            + UiHelper.scopeName( config.getScope(), userName ) + "</small>" );
                }
                else
                {
                    // component is a popup list item, it needs 5 spaces before item name, check this in any LAF!...
                    listCellRendererComponent.setText( "     " + config.getName() );
                }

                listCellRendererComponent.setEnabled( true ); // enable in any LAF
                listCellRendererComponent.setFocusable( true );
            }
            else
            {
                // Headers are rendered as if never selected or focused, so they never show the
                // selection highlight.
                listCellRendererComponent = (JLabel)super.getListCellRendererComponent( list, value, index, false, false );

                // scope header entries are shown disabled
                listCellRendererComponent.setEnabled( false );
                listCellRendererComponent.setFocusable( false );

            }
            return listCellRendererComponent;
        }
    }

    /**
     * Right-aligned label whose reported width is pinned to categoryLabelWidth so long text wraps;
     * clicking it opens a ConfigDialog for its category.
     */
    private class CategoryLabel extends JLabel implements MouseListener
    {
        private static final long serialVersionUID = 1;

        private final String category;

        /**
         * Label for the category name displayed in the second column
         *
         * @param text the name of the category
         * @param category the category internal key or null if not available
         */
        public CategoryLabel( String text, String category )
        {
            super( text, SwingConstants.RIGHT );
            this.category = category;
            if( category != null )
            {
                // Without a category key the label does not react to clicks or hover.
                addMouseListener( this );
            }
        }

        /**
         * True size of the component was hidden by text wrapper.
         *
         * @see java.awt.Component#getWidth()
         */
        @Override
        public int getWidth()
        {
            // Layout code that asks for the width gets the shared category width instead of the
            // actual bounds.
            return getCategoryLabelWidth();
        }

        /** {@inheritDoc} */
        @Override
        public Dimension getMinimumSize()
        {
            // overwrites the return value to get long lines wrapped
            Dimension d = super.getMinimumSize();
            d.width = getCategoryLabelWidth();
            return d;
        }

        /** {@inheritDoc} */
        @Override
        public Dimension getMaximumSize()
        {
            // overwrites the return value to get long lines wrapped
            Dimension d = super.getMaximumSize();
            d.width = getCategoryLabelWidth();
            return d;
        }

        /**
         * @return dimension of this label as one line
         */
        public Dimension getUnwrappedPreferredSize()
        {
            // Natural single-line size, bypassing the width override in getPreferredSize.
            return super.getPreferredSize();
        }

        /** {@inheritDoc} */
        @Override
        public Dimension getPreferredSize()
        {
            // overwrites the return value to get long lines wrapped
            Dimension d = super.getPreferredSize();
            d.width = getCategoryLabelWidth();
            return d;
        }

        /** {@inheritDoc} */
        @Override
        public void mouseClicked( MouseEvent e )
        {
            // Opens the dialog for whatever the combo currently shows, using the same owner and
            // scope as the section buttons.
            new ConfigDialog( (Configuration)configCombo.getSelectedItem(), category, owner, configScope ).show();
        }

        /** {@inheritDoc} */
        @Override
        public void mousePressed( MouseEvent e )
        {
            // nothing
        }

        /** {@inheritDoc} */
        @Override
        public void mouseReleased( MouseEvent e )
        {
            // nothing
        }

        /** {@inheritDoc} */
        @Override
        public void mouseEntered( MouseEvent e )
        {
            // Hand cursor on hover, reset on exit, to mark the label as clickable.
            setCursor( new Cursor( Cursor.HAND_CURSOR ) );
        }

        /** {@inheritDoc} */
        @Override
        public void mouseExited( MouseEvent e )
        {
            setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
        }
    }

    /**
     * Returns the selected configuration or null if none is selected
     *
     * @return the selected configuration
     */
    public Configuration getSelectedConfig()
    {
        // Reads the combo directly instead of the selectedConfig field; a header or message entry
        // yields null.
        Object selectedObject = configCombo.getSelectedItem();
        if( selectedObject instanceof Configuration )
        {
            return (Configuration)selectedObject;
        }
        else
        {
            return null;
        }

    }

}
