package com.inet.report.config.datasource.dialog;

import com.inet.lib.g.buttonbar.LazyPage;
import com.inet.lib.g.buttonbar.Status;
import com.inet.report.config.importer.ConfigImporter;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * Tabbed panel showing one tab per readable configuration type
 * (system = 1, user = 2, temp = 4).
 */
public class DataSourceTabsPanel extends LazyPage implements ActionListener
{

    /**
     * Static so the super constructor call can use it, since instance fields are not yet set when
     * super(...) runs. It is resolved once with the default locale at class load.
     */
    private static DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );

    private String description = messages.getMsg( "dsm.description" );

    private String warning = LicenseMessages.getInstance().getMsg( "config_select.warning" );

    private JTabbedPane tabbedPane;

    private DataSourceConfig dataSource;

    /**
     * Creates a new instance. If the panel is not initialized here,
     * <code>init()</code> must be called before the panel may be shown.
     * 
     * @param dataSource the data source whose tab is selected initially, may be <code>null</code>
     * @param initialize whether the panel is initialized immediately
     */
    public DataSourceTabsPanel( DataSourceConfig dataSource, boolean initialize )
    {
        super( messages.getMsg( "dsm.name" ) );
        this.dataSource = dataSource;
        if( initialize )
        {
            init();
        }
    }

    /**
     * Initializes the panel.
     */
    @Override
    public synchronized void init()
    {
        // The check makes init() idempotent, so it runs once whether the constructor or a later
        // caller invokes it. Marking first means a re-entrant call on the same thread returns
        // before building twice.
        if( !isInitialized() )
        {
            markInitialized();
            buildLayout();
        }
    }

    /**
     * Builds the panel's interface and selects the tab that contains
     * the initial data source.
     */
    private void buildLayout()
    {
        setLayout( new BorderLayout() );

        tabbedPane = new JTabbedPane();
        tabbedPane.setName( "dsm.tabs" );
        tabbedPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        // configuration types: 1 = system, 2 = user, 4 = temp
        addTab( "dsm.systemtab", 1 );
        addTab( "dsm.usertab", 2 );
        addTab( "dsm.temptab", 4 );

        add( tabbedPane, BorderLayout.CENTER );
        // Tabs are scanned from last to first, so with all types readable temp is tried before
        // user and system. The first editor whose selectConfiguration returns true becomes the
        // selected tab.
        if( dataSource != null )
        {
            // search the tabs for the one containing the data source
            for( int n = tabbedPane.getTabCount() - 1; n >= 0; n-- )
            {
                // The cast holds because addTab only ever adds DataSourceEditor components.
                DataSourceEditor dse = ( (DataSourceEditor)tabbedPane.getComponentAt( n ) );
                if( dse.selectConfiguration( dataSource ) )
                {
                    tabbedPane.setSelectedComponent( dse );
                    break;
                }
            }
        }
    }

    /**
     * Creates an editor for editing the configurations of the passed
     * connection type and adds it as a tab to the panel.
     * 
     * @param msgKey the message key of the tab title
     * @param connectionType the type of configurations to edit
     */
    private void addTab( String msgKey, int connectionType )
    {
        // Unreadable types get no tab, so there can be zero to three tabs and a tab index does not
        // identify a type.
        if( !DataSourceConfigurationManager.canRead( connectionType ) )
        {
            // there is no content so ignore the tab
            return;
        }
        DataSourceEditor dse = new DataSourceEditor( connectionType, false );
        dse.setName( msgKey );
        dse.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        // Only the user tab (type 2) gets the login name from the user.name property appended, for
        // example "<title> (<login>)".
        tabbedPane.add( messages.getMsg( msgKey )
            + ( connectionType == 2 ? " (" + System.getProperty( "user.name" ) + ")" : "" ),
            dse );

        // Edit actions from each editor come back to actionPerformed on this panel.
        dse.addActionListener( this );
    }

    /**
     * Listens to action events from the <code>DataSourceEditor</code>s
     * and lets the source editor edit its configuration.
     * 
     * @param ae action event
     */
    @Override
    public void actionPerformed( ActionEvent ae )
    {
        Object source = ae.getSource();
        if( source instanceof DataSourceEditor )
        {
            ( (DataSourceEditor)source ).editConfiguration();
        }
    }

    @Override
    public Icon getIcon()
    {
        return ConfigImporter.loadIcon( "datasource_32.png" );
    }

    @Override
    public Status getStatus( boolean initial )
    {
        return null;
    }

    @Override
    public void commit()
    {
        // nothing to commit
    }

    @Override
    public String getHelpText()
    {
        return "DatabaseConfiguration";
    }

    /**
     * Indicates if this class was loaded from a jar over http.
     *
     * @return true if remote, else false
     */
    private boolean isRemote()
    {
        Class<?> cls = DataSourceTabsPanel.class;
        // Class files from the file system open a non-jar connection and count as local. So does a
        // failed openConnection, which leaves con null.
        URL classfile = cls.getResource( cls.getSimpleName() + ".class" );
        URLConnection con = null;
        try
        {
            con = classfile.openConnection();
        }
        catch( IOException e )
        {
            // ignored, treated as not remote
        }
        if( !( con instanceof JarURLConnection ) )
        {
            return false;
        }

        URL jarURL = ( (JarURLConnection)con ).getJarFileURL();
        String protocol = jarURL.getProtocol();
        // A startsWith check, so both http and https jar locations count as remote.
        if( !protocol.startsWith( "http" ) )
        {
            return false;
        }

        return true;
    }

    @Override
    public String getDescription()
    {
        // Re-checked on every call. The license warning is appended after a space only when the
        // class was loaded remotely.
        return isRemote() ? description + " " + warning : description;
    }
}
