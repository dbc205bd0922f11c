/*
 * Builds the entry page of the configuration GUI for the current configuration. For each group the
 * filter allows, it adds a bold title row and a row of buttons for the allowed categories, and a
 * click opens a new CategoryViewImpl dialog for that category. Rows are inserted into a one-column
 * TableLayout as they are filled. A page with no shown group gets a single empty message instead.
 */
package com.inet.swing.configuration.view;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.swing.LaF;
import com.inet.swing.configuration.util.GUIUtils;

import info.clearthought.layout.TableLayout;

import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lists the allowed categories of the current configuration by group; a click on a category opens its settings in a
 * dialog.
 */
public class ConfigContentPanel extends JPanel {

    private final Configuration configuration;

    /**
     * @param owner the control this content belongs to
     * @param filter the groups and categories to show
     */
    public ConfigContentPanel( ConfigurationPanel owner, ConfigurationFilter filter ) {
        // The configuration is fetched once, and getSelectedConfiguration and every dialog opened
        // from this page keep using it.
        configuration = ConfigurationManager.getInstance().getCurrent();
        setOpaque( false );
        TableLayout layout = new TableLayout( new double[][] { { TableLayout.FILL }, {} } );
        layout.setVGap( 5 );
        setLayout( layout );
        ConfigStructure structure = new ConfigStructure( configuration, Locale.getDefault(), true, null, new DefaultConfigurationProvider() );
        int row = 0;
        for( ConfigGroup group : structure.getGroups() ) {
            if( !filter.isCategorieGroupAllowed( group.getKey() ) ) {
                continue;
            }
            JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 5 ) );
            buttons.setOpaque( false );
            for( ConfigCategory category : structure.getCategories( group.getKey() ) ) {
                if( filter.isCategorieAllowed( category.getKey() ) ) {
                    JButton button = LaF.BUTTONFACTORY.createPlainButton( category.getDisplayName() );
                    button.setName( category.getKey() );
                    // Each click creates a new view with its own DataFactory for the category.
                    button.addActionListener( e -> new CategoryViewImpl( owner, configuration, category, filter ).showDialog() );
                    buttons.add( button );
                }
            }
            // A group whose categories are all filtered out gets no title either.
            if( buttons.getComponentCount() == 0 ) {
                continue;
            }
            JLabel title = new JLabel( group.getDisplayName() );
            title.setFont( title.getFont().deriveFont( Font.BOLD ) );
            title.setBorder( BorderFactory.createEmptyBorder( 10, 0, 0, 0 ) );
            if( LaF.DIALOGFACTORY.getForegroundColor() != null ) {
                title.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
            }
            // Each shown group takes two rows, title then buttons, so row grows by 2, and the
            // second shown group uses rows 2 and 3.
            layout.insertRow( row, TableLayout.PREFERRED );
            add( title, "0," + row++ );
            layout.insertRow( row, TableLayout.PREFERRED );
            add( buttons, "0," + row++ );
        }
        // row still being 0 means no group was shown, so the panel puts the empty message in a
        // single row.
        if( row == 0 ) {
            layout.insertRow( 0, TableLayout.PREFERRED );
            add( new JLabel( GUIUtils.MSG.getMsg( "config.empty" ) ), "0,0" );
        }
    }

    /**
     * @return the configuration whose settings are shown
     */
    public Configuration getSelectedConfiguration() {
        return configuration;
    }
}
