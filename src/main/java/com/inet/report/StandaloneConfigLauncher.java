package com.inet.report;

import com.inet.classloader.ClassLoaderManager;
import com.inet.config.ConfigHub;
import com.inet.config.Configuration;
import com.inet.lib.swing.DialogContent;
import com.inet.lib.g.buttonbar.HeaderUpdater;
import com.inet.plugin.PluginDescriptor;
import com.inet.plugin.PluginManager;
import com.inet.i.resource.Resource;
import com.inet.report.biff.BaseLocator;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.importer.ConfigImporter;
import com.inet.report.config.importer.DataSourceImporter;
import com.inet.report.permission.Permission;
import com.inet.report.permission.PermissionHandler;
import com.inet.report.permission.PermissionStore;
import com.inet.report.permission.Principal2;
import com.inet.report.plugin.ReportPlugin;
import com.inet.viewer.SwingViewerContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Class for launching a standalone server that provides the config-manager only.
 */
public class StandaloneConfigLauncher
{

    /**
     * Indicates whether the standalone configuration server was started.
     */
    private static boolean started;

    /**
     * Set from the value after -clearreports.preferredconfig and returned by getPreferredConfig;
     * it stays null when the option is absent or has no following value.
     */
    private static String preferredConfig;

    /**
     * Set from -client.ip; when it is non-null the constructor takes the headless path and
     * setUpConfiguration uses it as the remote interface IP filter.
     */
    private static String clientIp;

    /**
     * Listener created after the temporary configuration is current; its port is what goes into
     * the manager URL.
     */
    private ReportListener server;

    /**
     * Holds placeholder text until the listener is up, then the real http URL; the label's mouse
     * handlers test startsWith("http") to tell the two apart.
     */
    private String url;

    /**
     * Created by buildWindow, so it is only non-null on the windowed path; the constructor
     * rewrites its text once the URL is known.
     */
    private JLabel urlLabel;

    /**
     * Created disabled in buildWindow and enabled by the constructor only after url holds the real
     * address, so the placeholder text is never copied.
     */
    private Action copyAction;

    /**
     * started is set before anything else, so isStarted reports true even if the window or server
     * setup later throws.
     */
    private StandaloneConfigLauncher() throws Throwable
    {
        started = true;
        // A missing client IP selects the interactive local-only window; a given client IP selects
        // the headless network mode.
        if( clientIp == null )
        {
            // buildWindow reads url to fill the label, so the placeholder must be assigned before
            // the window is built.
            url = "Starting configuration ...";
            try
            {
                // build UI
                try
                {
                    // The window is built before the server so that urlLabel exists as the parent
                    // for the error dialog below and for the later URL update.
                    buildWindow();
                }
                catch( HeadlessException ex )
                {
                    // Without a display the tool cannot work in this mode, so it prints guidance
                    // and ends the JVM with status 1 instead of starting a server.
                    System.out.println();
                    System.out.println( "You are using i-net Clear Reports - Standalone Configuration in an" );
                    System.out.println( "environment that does not support a keyboard, display, or mouse." );
                    System.out.println( "Use the command line parameter '-help' to see the help for more details." );
                    System.exit( 1 );
                }

                // build server
                setUpConfiguration( false );
                // The loopback address is passed here, while the headless path passes null as the
                // host, so that a remote client can reach it.
                ConnectorSettings s = new ConnectorSettings( true, true, "127.0.0.1" );
                server = new ReportListener( s );

                url = "http://127.0.0.1:" + server.getPort() + "/public/remote/configmanager";
                // The copy action becomes usable only now that url holds a real address.
                copyAction.setEnabled( true );
                // Wrapped in html tags the same way the mouse handlers format it, so hovering and
                // leaving keep a consistent look.
                urlLabel.setText( '<' + "html" + '>' + url + "</html>" );

                // Opens the manager URL right away, so the user does not have to click the label.
                new SwingViewerContext( null ).openUrl( url, null );
            }
            catch( Throwable ex )
            {
                // Any failure on the windowed path is shown in a dialog and then rethrown, so main
                // ends with the same exception.
                JOptionPane.showMessageDialog( urlLabel, ex.toString(), "Error", JOptionPane.ERROR_MESSAGE );
                throw ex;
            }
        }
        else
        {
            // build server
            setUpConfiguration( true );
            ConnectorSettings s = new ConnectorSettings( true, true, null );
            server = new ReportListener( s );
            System.out.println();
            System.out.println( "Connect the configuration manager using:" );
            System.out.println( "http://" + InetAddress.getLocalHost().getHostName() + ":" + server.getPort() + "/public/remote/configmanager" );
            System.out.println( "from the client " + clientIp );
        }
    }

    /**
     * @param args the command line arguments
     * @throws Throwable
     */
    public static void main( String[] args ) throws Throwable
    {
        // check if we should start the port-listener
        boolean startWindow = true;
        // Any argument turns off the server start unless a later -clearreports.preferredconfig or
        // -client.ip switches it back on.
        if( args.length >= 1 )
        {
            startWindow = false;
            for( int i = 0; i < args.length; i++ )
            {
                // Both spellings share one handler; the force flag is derived from which spelling
                // matched.
                if( args[i].equalsIgnoreCase( "-importConfig" ) || args[i].equalsIgnoreCase( "-forceImportConfig" ) )
                {
                    String name = null;
                    String file = null;
                    // Both values are taken only if two more arguments follow. For example,
                    // ["-importConfig", "User/a"] has length 2, which is less than 0 + 3, so null
                    // values reach importConfig and it prints the usage.
                    if( args.length >= i + 3 )
                    {
                        name = args[i + 1];
                        file = args[i + 2];
                    }
                    // The two values are not skipped by the loop, so later iterations test them as
                    // options; they match none and, being past index 0, print nothing.
                    importConfig( name, file, args[i].equalsIgnoreCase( "-forceImportConfig" ) );
                    continue;
                }

                if( args[i].equalsIgnoreCase( "-importDatasource" ) || args[i].equalsIgnoreCase( "-forceImportDatasource" ) )
                {
                    String scope = null;
                    String file = null;
                    if( args.length >= i + 3 )
                    {
                        scope = args[i + 1];
                        file = args[i + 2];
                    }
                    // As with the config import, missing values arrive as null and
                    // importDatasource reports the usage.
                    importDatasource( scope, file, args[i].equalsIgnoreCase( "-forceImportDatasource" ) );
                    continue;
                }

                if( args[i].equalsIgnoreCase( "-listConfigurations" ) )
                {
                    // Lists the system scope and then the user scope, and continues with any later
                    // arguments.
                    listConfigurations();
                    continue;
                }

                if( args[i].equalsIgnoreCase( "-exportConfig" ) )
                {
                    String name = null;
                    String file = null;
                    if( args.length >= i + 3 )
                    {
                        name = args[i + 1];
                        file = args[i + 2];
                    }

                    // Security and I/O failures of the export print only their message, so the
                    // remaining arguments are still processed.
                    try
                    {
                        exportConfig( name, file );
                    }
                    catch( Exception securityException )
                    {
                        System.err.println( securityException.getMessage() );
                    }
                    continue;
                }

                // Matched case-sensitively with equals, unlike the import and export options,
                // which ignore case.
                if( args[i].equals( "-clearreports.preferredconfig" ) )
                {
                    // The value is consumed by advancing i; if it is missing, preferredConfig
                    // stays null but the server still starts.
                    i++;
                    if( i < args.length )
                    {
                        preferredConfig = args[i];
                    }
                    startWindow = true;
                    continue;
                }

                // A client IP both requests the server start and, through the non-null clientIp,
                // selects the headless path in the constructor.
                if( args[i].equals( "-client.ip" ) )
                {
                    i++;
                    if( i < args.length )
                    {
                        clientIp = args[i];
                    }
                    startWindow = true;
                    continue;
                }

                // Help returns from main at its end, so the server never starts even if earlier
                // options asked for it.
                if( args[i].equals( "-help" ) || args[i].equals( "--help" ) )
                {
                    // With no console attached, output, error and input are redirected to a
                    // scrolling text area in its own window, so the help is visible and ENTER can
                    // be typed there.
                    if( System.console() == null )
                    {
                        JFrame frame = createFrame();
                        Container container = frame.getContentPane();
                        JTextArea text = new JTextArea();
                        Font font = new Font( Font.MONOSPACED, Font.PLAIN, 12 );
                        text.setFont( font );
                        FontMetrics metric = text.getFontMetrics( font );
                        JScrollPane scroller = new JScrollPane( text );
                        // Sized to about 100 monospaced characters wide and 30 lines tall, which
                        // is enough for the 74-character table rows.
                        scroller.setPreferredSize( new Dimension( metric.stringWidth( " " ) * 100, metric.getHeight() * 30 ) );
                        container.add( scroller, BorderLayout.CENTER );
                        frame.pack();
                        frame.setLocationRelativeTo( null );
                        frame.setVisible( true );
                        TextAreaOutputStream textAreaOutputStream = new TextAreaOutputStream( text, 200 );
                        PrintStream printStream = new PrintStream( textAreaOutputStream );
                        System.setOut( printStream );
                        System.setErr( printStream );
                        // Input comes from the text area, so the System.in.read below blocks until
                        // the user presses ENTER in the window.
                        System.setIn( new TextAreaInputStream( text ) );
                    }
                    System.out.println( "" );
                    System.out.println( "System Properties" );
                    System.out.println( "-----------------" );
                    System.out.println( "The following system properties are available to control the behavior of" );
                    System.out.println( "i-net Clear Reports and i-net Designer:" );
                    System.out.println( "" );
                    System.out.println( "Parameter Name                   | Description                            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Dclearreports.config            | Location of the configuration to use   " );
                    System.out.println( "                                 |                                        " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Dclearreports.configfile        | Location of a crystalclear.properties  " );
                    System.out.println( "                                 | file that will be imported into        " );
                    System.out.println( "                                 | temporary configuration                " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-DCC:xxxx=yyyy                   | Command line arguments to set property " );
                    System.out.println( "                                 | values of the Report Server            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Ddebug                          | Enable/Disable the debug options       " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Ddebug.maxpages                 | Maximum number of report pages         " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Duser.country                   | Country of the used locale             " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Duser.language                  | Language of the used locale            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-open <report>                   | open a report files at the start of    " );
                    System.out.println( "                                 | i-net Designer" );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "" );
                    System.out.println( "Press ENTER for the next section..." );
                    // Pauses between the two help sections; the single byte read is discarded.
                    System.in.read();
                    System.out.println( "Command Line Parameters" );
                    System.out.println( "-----------------------" );
                    System.out.println( "With the following command line parameters you can use the Configuration  " );
                    System.out.println( "Manager without GUI to import an i-net Clear Reports configuration or a   " );
                    System.out.println( "Data Source configuration.                                                " );
                    System.out.println( "" );
                    System.out.println( "Parameter Name                   | Description                            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-listconfigurations              | Lists the existing configurations      " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-importConfig <name> < file>      | Imports properties file if specified   " );
                    System.out.println( "                                 | configuration does not exist" );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-forceImportConfig <name> < file> | Imports properties file and replace    " );
                    System.out.println( "                                 | existing configuration                 " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-exportConfig <name> < file>      | Exports the specified configuration in " );
                    System.out.println( "                                 | a properties files                     " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-importDatasource <scope> < file> | Imports data source from XML as export-" );
                    System.out.println( "                                 | -ed by the data source manager. If a   " );
                    System.out.println( "                                 | data source under the same name already" );
                    System.out.println( "                                 | exists, an additional one will be creat" );
                    System.out.println( "                                 | ed with a unique name.                 " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-forceImportDatasource           | Imports data source from XML as        " );
                    System.out.println( " <scope> < file>                  | exported by the data source manager.   " );
                    System.out.println( "                                 | If a data source under the same name   " );
                    System.out.println( "                                 | already exists, it will be replaced.   " );
                    System.out.println( "" );
                    System.out.println( "" );
                    System.out.println( "With the following command line parameter you can set the active          " );
                    System.out.println( "configuration for \"Standalone Configuration & Recovery\" mode.           " );
                    System.out.println( "" );
                    System.out.println( "Parameter Name                   | Description                            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-clearreports.preferredconfig    | Select the active configuration        " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-client.ip <ip-address>          | The IP address (IPv4 or IPv6) of the   " );
                    System.out.println( "                                 | client that will be able to connect to " );
                    System.out.println( "                                 | the standalone configuration.          " );
                    System.out.println( "                                 | When setting this parameter, the       " );
                    System.out.println( "                                 | server is started in headless mode.    " );
                    System.out.println( "                                 | The default value is 127.0.0.1.        " );
                    System.out.println( "sample:" );
                    System.out.println( "java -jar ClearReports.jar -clearreports.preferredconfig User/Default -client.ip <ip-address>" );
                    return;
                }

                // Only an unrecognized first argument gets the hint; unknown arguments in later
                // positions are ignored without output.
                if( i == 0 )
                {
                    System.out.println( "Invalid argument: " + args[i] + ", open the help with -help" );
                }
            }
        }

        // Reached when there are no arguments, or when a preferred config or client IP was given
        // and no help option ended main first.
        if( startWindow )
        {
            new StandaloneConfigLauncher();
        }
    }

    /**
     * Builds the in-memory settings for this session, which give the guest user configuration and
     * data source rights, turn on the remote interface and optionally filter by client IP. It
     * makes them the current configuration and then, if required plugins are missing, tries to
     * load them from a recovery directory. changePattern is true only on the headless path, where
     * it also adds a temporary log file.
     */
    private static void setUpConfiguration( boolean changePattern ) throws Exception
    {
        // the temporary settings for this session.
        Properties temporarySettings = new Properties();
        // The permission store is serialized to XML below and stored as the system permissions
        // value, so the flags set here are what the temporary configuration grants.
        PermissionStore store = new PermissionStore();
        // allow guest users to change the configuration
        store.setFlag( new Principal2( "guest", Principal2.PrincipalType.USER ), Permission.CONFIGURATION, Boolean.TRUE );

        // allow to manage the data sources
        store.setFlag( new Principal2( "guest", Principal2.PrincipalType.USER ), Permission.DATASOURCE, Boolean.TRUE );

        // Serialized with PermissionHandler.toXml so the value has the same form as a stored
        // system permissions property.
        temporarySettings.setProperty( ConfigProperty.systemPermissions.getKey(), PermissionHandler.toXml( store, null ) );
        // we need the system permissions enabled to be sure the permissions work correctly!
        temporarySettings.setProperty( ConfigProperty.systemPermissionEnabled.getKey(), "true" );
        // remove report specific permissions
        temporarySettings.setProperty( ConfigProperty.permission.getKey(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reportpermissions/>" );
        // Report permissions are enabled but set to an empty reportpermissions document, so no
        // report-specific rules are carried into this session.
        temporarySettings.setProperty( ConfigProperty.permissionEnabled.getKey(), "true" );
        // The manager is served under /public/remote, so the remote interface must be enabled for
        // the URL to work.
        temporarySettings.setProperty( ConfigProperty.remoteInterfaceEnabled.getKey(), "true" );
        // allow access for guests
        temporarySettings.setProperty( ConfigProperty.permissionGuestActivated.getKey(), "true" );
        // Only the headless path sets a client IP, so only there is remote access filtered to that
        // single address.
        if( clientIp != null )
        {
            temporarySettings.setProperty( ConfigProperty.remoteInterfaceIpFilter.getKey(), clientIp );
        }

        // Log levels are given as a map for the Reporting and Config categories.
        temporarySettings.setProperty( ConfigProperty.logLevels.getKey(), "{'Reporting':4,'Config':4}" );

        if( changePattern )
        {
            // for the headless case it is nice to log into a file. So it is possible to control what config is accessed.
            try
            {
                // The file name gets a fixed prefix and a .log suffix in the system temp
                // directory, and its path is printed so the operator can find it.
                File log = File.createTempFile( "cr-standalone-config-", ".log" );
                System.out.println( "Logging to: " + log );
                temporarySettings.setProperty( ConfigProperty.logFile.getKey(), log.toString() );
            }
            catch( IOException ex )
            {
                // If the file cannot be created, the stack trace is printed and setup continues
                // with no log file property.
                ex.printStackTrace();
            }
        }

        // set the settings
        ConfigHub.getInstance().setCurrent( ConfigHub.getInstance().createTemp( temporarySettings ) );

        // Without a resolvable base location, plugin checking is skipped entirely.
        Resource base = BaseLocator.resolveBaseLocator();
        if( base != null )
        {
            // alluse stays true only if all three plugin archives exist under base/plugins; a
            // single missing one turns it false.
            boolean alluse = true;
            Resource plugins = base.resolve( "plugins" );
            alluse &= plugins.resolve( "remotegui.zip" ).exists();
            alluse &= plugins.resolve( "gwtruntime.zip" ).exists();
            alluse &= plugins.resolve( "configuration.zip" ).exists();

            if( !alluse )
            {
                // at least one plugin is not included! try to add the recovery plugins if possible
                Resource recovery = base.resolve( "recovery" );
                // The recovery fallback is tried only when a recovery directory exists and
                // contains remotegui.zip; otherwise nothing further happens.
                if( recovery.isDirectory() )
                {
                    Resource recoveryZip = recovery.resolve( "remotegui.zip" );
                    if( recoveryZip.exists() )
                    {
                        // add the resources from the recovery
                        PluginDescriptor plugin = PluginDescriptor.createDescriptor( new ReportPlugin(), ClassLoaderManager.getClassLoader() );
                        PluginManager manager = PluginManager.getInstance();
                        manager.setPluginDir( recovery );
                        manager.init( 14, plugin );
                    }
                }
            }
        }
    }

    /**
     * Create the UI frame
     *
     * @return a new frame
     */
    private static JFrame createFrame()
    {
        // Closing the frame ends the whole JVM, including the running listener; the help window
        // and the main window share this behavior.
        JFrame frame = new JFrame( "Standalone Configuration & Recovery" );
        frame.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
        DialogContent.setWindowIcons( frame, StandaloneConfigLauncher.class.getResource( "Config-Manager.ico" ) );
        return frame;
    }

    /**
     * Builds and shows the main window: a header, an info text, the clickable URL label with a
     * copy popup, and a Shutdown button. It must run before the constructor touches urlLabel or
     * copyAction, and a HeadlessException from creating the frame is handled by the constructor.
     */
    private void buildWindow() throws HeadlessException
    {
        // use nice UI (if possible)
        try
        {
            // If the system look and feel cannot be set, the default Swing look is kept.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception ex )
        {
            // ignore
        }

        JFrame frame = createFrame();
        Container container = frame.getContentPane();

        HeaderUpdater hu = new HeaderUpdater();
        hu.setTitle( "Recovery and Configuration for your i-net Clear Reports Server" );
        hu.setDescription( "Allows localhost only access to a configuration tool via a separate web application." );
        hu.setIcon( ConfigImporter.loadIcon( "Config_32.png" ) );
        container.add( hu, BorderLayout.NORTH );

        JLabel info = new JLabel(
                "<html><center>"
                        + "<p>This tool is mainly designed for configuration recovery purposes."
                        + "<p>All features from the remote configuration manager are available."
                        + "<p style='padding-top: 5px;'><span style='color: #aa0000; font-size: 80%;'>Attention: the access is localhost only and does not provide any reporting functionality.</span>"
                );
        // The action reads the url field when it runs, not when it is created, so after enabling
        // it copies the real address.
        copyAction = new AbstractAction( "Copy URL to clipboard" )
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                StringSelection ss = new StringSelection( url );
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents( ss, ss );
            }
        };
        copyAction.setEnabled( false );
        JPopupMenu menu = new JPopupMenu();
        menu.add( copyAction );
        // At this point url still holds the placeholder text set by the constructor.
        urlLabel = new JLabel( '<' + "html" + '>' + url + "</html>" );
        urlLabel.setFont( new Font( Font.DIALOG, Font.PLAIN, 20 ) );
        urlLabel.setForeground( new Color( 0x41B7 ) );
        urlLabel.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
        urlLabel.setComponentPopupMenu( menu );
        // Underlines the label while the pointer is over it and opens the URL on a left click, but
        // only once url starts with http.
        urlLabel.addMouseListener( new MouseListener()
        {

            @Override
            public void mouseReleased( MouseEvent e )
            {
                // ignore
            }

            @Override
            public void mousePressed( MouseEvent e )
            {
                // ignore
            }

            @Override
            public void mouseExited( MouseEvent e )
            {
                // Restores the plain html text when the pointer leaves, removing any underline.
                urlLabel.setText( '<' + "html" + '>' + url + "</html>" );
            }

            @Override
            public void mouseEntered( MouseEvent e )
            {
                // While the placeholder is shown, hovering does not underline, so the label does
                // not look like a link yet.
                if( url.startsWith( "http" ) )
                {
                    urlLabel.setText( '<' + "html" + "><u>" + url + "</u></html>" );
                }
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {
                // Only the left button opens the URL; the right button shows the copy popup
                // through the component popup menu instead.
                if( e.getButton() == MouseEvent.BUTTON1 && url.startsWith( "http" ) )
                {
                    try
                    {
                        new SwingViewerContext( null ).openUrl( url, null );
                    }
                    catch( MalformedURLException ex )
                    {
                        // A malformed URL is only printed; the window stays open.
                        ex.printStackTrace();
                    }
                }
            }
        } );

        JPanel panel = new JPanel();
        panel.setLayout( new GridBagLayout() );
        // Both components sit in column 1, in rows 0 and 1, with a 20-pixel bottom inset
        // separating the info text from the URL.
        panel.add( info, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 20, 0 ), 0, 0 ) );
        panel.add( urlLabel, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        Dimension ps = panel.getPreferredSize();
        // Enforces a minimum panel height of 200 pixels, e.g. a preferred height of 150 becomes
        // 200 while 260 stays 260.
        ps.height = Math.max( 200, ps.height );
        panel.setPreferredSize( ps );
        container.add( panel, BorderLayout.CENTER );

        JPanel panel2 = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        // Overriding fireActionPerformed makes every action on the button, whether a click or
        // Enter through the default button, exit the JVM with status 0.
        JButton close = new JButton( "Shutdown" )
        {
            @Override
            protected void fireActionPerformed( ActionEvent event )
            {
                System.exit( 0 );
            }
        };
        // As the default button, Enter anywhere in the window triggers Shutdown.
        frame.getRootPane().setDefaultButton( close );
        panel2.add( close );
        container.add( panel2, BorderLayout.SOUTH );
        frame.pack();
        frame.setLocationRelativeTo( null );
        frame.setVisible( true );
    }

    /**
     * @return true if the standalone configuration server was started
     */
    public static boolean isStarted()
    {
        // True from the moment the constructor starts, even if startup then failed.
        return started;
    }

    /**
     * Returns the preferred config to use.
     * @return the config, or null if no explicit config is preferred.
     */
    @Nullable
    public static String getPreferredConfig()
    {
        return preferredConfig;
    }

    /**
     * Import the given File as a Configuration
     *
     * @param name The name of the Configuration
     * @param file The File to import from
     * @param force If this is true, an existing configuration with the same name will be deleted
     */
    private static void importConfig( String name, String file, boolean force )
    {
        // Checks the arguments in order: name present, file present, name in scope/name form,
        // scope writable, name not empty, no existing configuration unless forced, and a readable
        // source file. Each failed check prints a message and returns without changing anything.
        if( force )
        {
            System.out.println( "Forced import of configuration requested (will overwrite old configuration if necessary)." );
        }
        else
        {
            System.out.println( "Import of configuration requested." );
        }
        // name and file are null when fewer than two values followed the option in main.
        if( name == null )
        {
            System.err.println( "The new configuration name must be specified in the format scope/name, e.g. User/myConfig" );
            if( force )
            {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportConfig <name> < file>" );
            }
            else
            {
                System.err.println( "Usage: java -jar ClearReports.jar -importConfig <name> < file>" );
            }

            return;
        }

        if( file == null )
        {
            System.err.println( "A properties file must be specified." );
            if( force )
            {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportConfig <name> < file>" );
            }
            else
            {
                System.err.println( "Usage: java -jar ClearReports.jar -importConfig <name> < file>" );
            }
            return;
        }
        // The split is at the first slash, e.g. "User/myConfig" gives scope "User" and name
        // "myConfig", while "User/a/b" gives name "a/b".
        int index = name.indexOf( '/' );
        if( index < 0 )
        {
            System.err.println( "The configuration name must be in the format scope/name, e.g. User/myConfig" );
            return;
        }
        String scopeName = name.substring( 0, index );
        name = name.substring( index + 1 );
        // An unrecognized scope name maps to -1, which checkWriteScope rejects with a message
        // naming the two allowed scopes.
        int scope = scopeFromName( scopeName );
        if( !checkWriteScope( scope ) )
        {
            return;
        }
        // Catches input such as "User/", where the slash is the last character and the name part
        // is empty.
        if( name.length() <= 0 )
        {
            System.err.println( "A name for the new configuration must be specified." );
            return;
        }
        ConfigHub hub = ConfigHub.getInstance();
        // Without force, an existing configuration of that name stops the import, and the user is
        // told to use the forced variant.
        if( hub.getConfiguration( scope, name ) != null && !force )
        {
            System.err.println( "A configuration with the name \"" + name + "\" already exists in the scope \"" + ConfigHub.getScopeName( scope ) + "\". Please specify another name,\nor use the command line argument forceImportConfig instead, to overwrite the configuration, e.g.:\njava -jar -forceImportConfig " + scopeName + '/'
                                + name + ' ' + file );
            return;
        }

        File selectedFile = new File( file );
        if( !validateSourceFile( selectedFile ) )
        {
            return;
        }
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream( selectedFile );

            ByteArrayOutputStream backup = null;
            // A forced replace first exports the old configuration into memory and only then
            // deletes it, so it can be restored if the import fails.
            if( hub.getConfiguration( scope, name ) != null && force )
            {
                System.out.println( "Deleting old configuration at " + scopeName + '/' + name + "..." );
                // Removal and import are separate steps. The old configuration is kept in memory
                // and restored if importConfiguration then throws.
                backup = new ByteArrayOutputStream();
                hub.export( scope, name, backup );
                hub.delete( scope, name );
            }
            System.out.println( "Importing configuration into " + scopeName + '/' + name + "..." );
            // throws SecurityException and IOException
            boolean imported = false;
            // imported becomes true only when importConfiguration returns normally; the finally
            // block uses it to tell failure from success.
            try
            {
                hub.importConfiguration( scope, name, stream );
                imported = true;
            }
            finally
            {
                // On failure with a backup, any partly created configuration is deleted before the
                // backup bytes are re-imported. The original exception then continues to the catch
                // blocks below, unless the restore itself throws.
                if( !imported && backup != null )
                {
                    if( hub.getConfiguration( scope, name ) != null )
                    {
                        hub.delete( scope, name );
                    }
                    hub.importConfiguration( scope, name, new ByteArrayInputStream( backup.toByteArray() ) );
                }
            }
            stream.close();

            Configuration configuration = hub.getConfiguration( scope, name );
            // After a successful import, driver groups are collected from the configuration as the
            // importer defines it.
            new DataSourceImporter( true, scope, name, null ).collectDriverGroups( configuration );
            System.out.print( "The configuration \"" + name + "\" was successfully imported into the scope \"" + ConfigHub.getScopeName( scope ) + '"' );
            // 2 is the user scope
            if( scope == 2 )
            {
                System.out.println( " for the user \"" + System.getProperty( "user.name" ) + "\"." );
            }
            else
            {
                System.out.println( "." );
            }
            System.out.println( "Please note: DLL settings from your properties files haven't been converted to data sources, you have to create them manually." );

        }
        catch( SecurityException se )
        {
            // Security, I/O and argument errors are reported on stderr; any other exception type
            // propagates to main.
            System.err.println( "A SecurityException occurred, please check your rights for the selected scope." );
            System.err.println( se.getLocalizedMessage() );
        }
        catch( IOException ex )
        {
            System.err.println( "A exception occurred while reading from the specified file." );
            System.err.println( ex.getLocalizedMessage() );
        }
        catch( IllegalArgumentException iae )
        {
            System.err.println( "Importing failed due to the following problem:" );
            System.err.println( iae.getLocalizedMessage() );
        }
        finally
        {
            if( stream != null )
            {
                try
                {
                    stream.close();
                }
                catch( IOException e )
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Checks existence, then that it is a regular file, then readability, printing a specific
     * message for the first failed check.
     */
    private static boolean validateSourceFile( File selectedFile )
    {
        if( !selectedFile.exists() )
        {
            System.err.println( "A file with the name \"" + selectedFile.getName() + "\" does not exist." );
            return false;
        }

        if( !selectedFile.isFile() )
        {
            System.err.println( "The specified source file \"" + selectedFile.getName() + "\" is not a file." );
            return false;
        }

        if( !selectedFile.canRead() )
        {
            System.err.println( "The specified source file \"" + selectedFile.getName() + "\" is not readable." );
            return false;
        }
        return true;
    }

    /**
     * Rejects the -1 produced by scopeFromName for unknown names, then asks ConfigHub whether the
     * scope is writable.
     */
    private static boolean checkWriteScope( int scope )
    {
        if( scope == -1 )
        {
            System.err.println( "Only the import to scope \"" + ConfigHub.getScopeName( 2 ) + "\" or \"" + ConfigHub.getScopeName( 1 ) + "\" is possible." );
            return false;
        }

        if( !ConfigHub.canWrite( scope ) )
        {
            System.err.println( "You have no writing rights to scope \"" + ConfigHub.getScopeName( scope ) + "\"." );
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Same structure as checkWriteScope, but checks read rights, for export.
     */
    private static boolean checkReadScope( int scope )
    {
        if( scope == -1 )
        {
            System.err.println( "Only the export from scope \"" + ConfigHub.getScopeName( 2 ) + "\" or \"" + ConfigHub.getScopeName( 1 ) + "\" is possible." );
            return false;
        }

        if( !ConfigHub.canRead( scope ) )
        {
            System.err.println( "You have no rights to read from scope \"" + ConfigHub.getScopeName( scope ) + "\"." );
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Maps a scope name to its scope: 2 for the user scope, 1 for the system scope, -1 if unknown.
     */
    private static int scopeFromName( String scopeName )
    {
        // The comparison ignores case against the names ConfigHub returns, so "user" and "USER"
        // both match the user scope name.
        int scope = -1;
        if( scopeName.equalsIgnoreCase( ConfigHub.getScopeName( 2 ) ) )
        {
            scope = 2;
        }
        else if( scopeName.equalsIgnoreCase( ConfigHub.getScopeName( 1 ) ) )
        {
            scope = 1;
        }
        return scope;
    }

    /**
     * Validates the scope and file the same way as importConfig, then hands the file to
     * DataSourceConfigurationManager. Force selects importFile, and otherwise loadConfigurations
     * is used; the help text describes these as replacing a same-named data source versus adding
     * one under a unique name.
     */
    private static void importDatasource( String scopeName, String file, boolean force )
    {
        // Unlike importConfig, the scope is given alone, with no slash and no configuration name.
        if( scopeName == null || file == null )
        {
            System.err.println( "The scope as well as the datasource file you wish to import must be specified." );
            if( force )
            {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportDatasource <scope> < file>" );
            }
            else
            {
                System.err.println( "Usage: java -jar ClearReports.jar -importDatasource <scope> < file>" );
            }

            return;
        }

        int scope = scopeFromName( scopeName );
        if( !checkWriteScope( scope ) )
        {
            return;
        }
        File selectedFile = new File( file );
        if( !validateSourceFile( selectedFile ) )
        {
            return;
        }
        try
        {
            if( force )
            {
                DataSourceConfigurationManager.importFile( scope, selectedFile );
            }
            else
            {
                DataSourceConfigurationManager.loadConfigurations( scope, selectedFile );
            }
        }
        catch( ReportException2 reportEx )
        {
            System.err.println( "Error encountered while importing datasource:" );
            // Import errors print a header and the full stack trace on stderr; other exception
            // types propagate to main.
            reportEx.printStackTrace( System.err );
        }
    }

    /**
     * Checks the same scope/name rules as importConfig but with read rights, then writes the
     * configuration to the file. Security and I/O exceptions from the final export reach main,
     * which prints only their message.
     */
    private static void exportConfig( String name, String file ) throws SecurityException, IOException
    {
        System.out.println( "Export of configuration requested." );
        if( name == null || file == null )
        {
            System.err.println( "The configuration name (in the format scope/name, e.g. User/myConfig) and a file to export to must be specified." );
            System.err.println( "Usage: java -jar ClearReports.jar -exportConfig <name> < file>" );
            return;
        }
        int index = name.indexOf( '/' );
        if( index < 0 )
        {
            System.err.println( "The configuration name must be in the format scope/name, e.g. User/myConfig" );
            return;
        }
        String scopeName = name.substring( 0, index );
        name = name.substring( index + 1 );
        int scope = scopeFromName( scopeName );
        if( !checkReadScope( scope ) )
        {
            return;
        }
        if( name.length() <= 0 )
        {
            System.err.println( "A name for the configuration must be specified." );
            return;
        }

        ConfigHub hub = ConfigHub.getInstance();

        try
        {
            // A SecurityException from the existence check is reported as access denied, so the
            // export is never attempted.
            if( hub.getConfiguration( scope, name ) == null )
            {
                System.err.println( "The Configuration " + ConfigHub.getScopeName( scope ) + '/' + name + " does not exist." );
                return;
            }
        }
        catch( SecurityException securityException )
        {
            System.err.println( "Access denied for the scope " + ConfigHub.getScopeName( scope ) + "." );
            return;
        }

        // FileOutputStream creates the file or truncates an existing one before the export writes
        // to it.
        hub.export( scope, name, new FileOutputStream( new File( file ) ) );
    }

    /**
     * Prints the system scope (1) and then the user scope (2), each under its own underlined
     * heading.
     */
    private static void listConfigurations()
    {
        System.out.println( "System Scope" );
        System.out.println( "------------" );
        printConfigurationNames( 1 );
        System.out.println();
        System.out.println( "User Scope" );
        System.out.println( "----------" );
        printConfigurationNames( 2 );
    }

    /**
     * Prints one configuration name per line, in the order ConfigHub returns them; an empty scope
     * prints nothing under its heading.
     */
    private static void printConfigurationNames( int scope )
    {
        for( Configuration config : ConfigHub.getInstance().getConfigurations( scope ) )
        {
            System.out.println( config.getName() );
        }
    }
}
