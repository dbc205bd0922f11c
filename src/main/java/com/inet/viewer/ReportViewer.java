package com.inet.viewer;

import com.inet.report.config2.HashViewOptionMap;
import com.inet.report.config2.ViewOption;
import com.inet.report.config2.ViewOptionMap;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Swing report viewer that shows each report in its own tab.
 * <p>
 * The top-level window must be a Swing component such as a JFrame or JDialog.
 */
public class ReportViewer extends JPanel implements ViewerContainer {

    private ChangeListener changeListener = new ChangeListener() {
        public void stateChanged( ChangeEvent ce ) {
            JTabbedPane pane = (JTabbedPane)ce.getSource();
            int selectedIndex = pane.getSelectedIndex();
            // A tab pane reports -1 when no tab is selected, for example after its last tab is
            // removed.
            if( selectedIndex == -1 ) {
                return;
            }
            Component c = pane.getComponent( selectedIndex );
            removeViewer( (ReportPanel)c );
            repaint();
        }
    };

    /**
     * Starts at 0, PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR, until setPrinterFormat is called.
     */
    private int printerFormat;

    /**
     * The major version number of the Viewer.
     */
    public static final int MAJOR_VERSION = 14;

    public static final int MINOR_VERSION = 1;

    public static final boolean DEBUG_FLAG = false;

    private ViewOptionMap settings = new HashViewOptionMap();

    static final Dimension DEFAULT_SIZE = new Dimension( 640, 480 );

    private ArrayList<ReportEntry> views = new ArrayList<ReportEntry>();

    private boolean toolBarVisible = true;

    private boolean statusBarVisible = true;

    private boolean allGroupsExpanded;

    private ReportPanel activeView;

    private ClosableTabbedPane tabs;

    private ViewerActions actions;

    private ArrayList<ViewerListener2> activeViewListeners = new ArrayList<ViewerListener2>();

    private ViewerToolBar toolBar;

    private Map<NameKey,CustomFunction> customFunctions = new HashMap<NameKey,CustomFunction>();

    /**
     * Map key for custom functions: the lowercased name plus the format, which may be -1 for all
     * formats. Two keys are equal when the numbers match and the strings are equal or both null.
     */
    private static class NameKey {
        private final String string;
        private final int number;

        private NameKey( String string, int number ) {
            this.string = string;
            this.number = number;
        }

        public boolean equals( Object object ) {
            return object instanceof NameKey
                    && ((NameKey)object).number == number
                    && ( ((NameKey)object).string == null && string == null || ((NameKey)object).string
                    .equals( string ) );
        }

        public int hashCode() {
            return string.hashCode() + number * 17;
        }
    }

    private ProgressRegistry listenerManager = new ProgressRegistry();

    private PropertyChangeSupport changeSupport = new PropertyChangeSupport( this );

    private String name;

    private ViewerListener dataSource;

    /**
     * Printer format policy for {@link #setPrinterFormat(int)}: use the default format if it is similar.
     *
     * @see ReportViewer#getPrinterFormat()
     */
    public static final int PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR = 0;

    /**
     * Printer format policy for {@link #setPrinterFormat(int)}: use the format of the report.
     *
     * @see ReportViewer#getPrinterFormat()
     */
    public static final int PRINTER_USE_REPORT_FORMAT = 1;

    /**
     * The last error that was handled by the Viewer.
     */
    private Throwable lastError;

    /**
     * Creates a new instance of this Swing viewer control.
     */
    public ReportViewer() {
        this( null );
    }

    /**
     * Creates a new instance of this Swing viewer control.
     * @param listener the listener to communicate with the server and display messages.
     * If null a new SwingViewerContext is created.
     */
    public ReportViewer( ViewerListener listener ) {
        actions = new ViewerActions( this );
        toolBar = new ViewerToolBar( this );

        if( listener == null ) {
            listener = new SwingViewerContext( this );
        }
        // Called before the viewer is laid out, so a listener always exists once construction
        // completes.
        setViewerEventListener( listener );

        // preload the tree icons, one per event
        String[] iconNames = {"notfound.gif", "rootnode.gif",
            "groupnode_magnifier.gif", "groupnodeexp.gif", "groupnode.gif"};
        // Only one icon is loaded per event dispatch. The same Runnable reposts itself, keeping
        // count in its field, so the event thread is never blocked for all five at once.
        SwingUtilities.invokeLater( new Runnable() {
            private int count;

            public void run() {
                Log2.getImageIcon( iconNames[count++] );
                if( count < iconNames.length ) {
                    SwingUtilities.invokeLater( this );
                }
            }
        } );

        Log2.setVersions( null, getVersion() );

        setRequestFocusEnabled( true );
        setFocusable( true );

        // JPanel starts with FlowLayout, which ignores the NORTH and CENTER constraints used
        // below.
        if( getLayout() instanceof FlowLayout ) {
            setLayout( new BorderLayout() );
        }
        add( toolBar, BorderLayout.NORTH );

        setPreferredSize( DEFAULT_SIZE );

        AbstractAction nextAction = new AbstractAction() {
            public void actionPerformed( ActionEvent ae ) {
                selectNextView();
            }
        };
        nextAction.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_T, Log2
                .getMenuShortcutKeyMask() ) );
        registerAction( nextAction );

        AbstractAction prevAction = new AbstractAction() {
            public void actionPerformed( ActionEvent ae ) {
                selectPreviousView();
            }
        };
        prevAction.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_T, Log2
                .getMenuShortcutKeyMask()
                | InputEvent.SHIFT_DOWN_MASK ) );
        registerAction( prevAction );

        AbstractAction togggroups = new AbstractAction() {
            public void actionPerformed( ActionEvent ae ) {
                // One shared flag is flipped and pushed to every view, so all views end up in the
                // same state whatever each had before.
                allGroupsExpanded = !allGroupsExpanded;
                for( int i = 0; i < views.size(); i++ ) {
                    ( (ReportEntry)views.get( i ) ).report.getBottomView().setSearchVisible( allGroupsExpanded );
                }
            }

        };
        togggroups.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_M, Log2
                .getMenuShortcutKeyMask()
                | InputEvent.SHIFT_DOWN_MASK ) );
        registerAction( togggroups );

        AbstractAction selecttree = new AbstractAction() {
            public void actionPerformed( ActionEvent ae ) {
                // Only a view that is not in the first tab is closed by this shortcut. Index 0 and
                // -1 (not in the tabs) are ignored.
                if( tabs != null && tabs.indexOfComponent( activeView ) > 0 ) {
                    selectViewer( activeView );
                }
            }

        };
        selecttree.putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_F4, Log2
                .getMenuShortcutKeyMask() ) );
        registerAction( selecttree );

        ViewerActions actions = getActions();
        registerAction( actions.getActionById( 17 ) );
        registerAction( actions.getActionById( 16 ) );
        registerAction( actions.getActionById( 15 ) );
        registerAction( actions.getActionById( 13 ) );
        registerAction( actions.getActionById( 14 ) );
        registerAction( actions.getActionById( 18 ) );
        try {
            // without clipboard access these actions are disabled
            java.lang.SecurityManager sm = System.getSecurityManager();
            // Without a security manager the check is skipped and the clipboard actions stay
            // enabled.
            if( sm != null ) {
                sm.checkPermission( new java.awt.AWTPermission( "accessClipboard" ) );
            }
        } catch( SecurityException se ) {
            actions.getActionById( 1 ).setEnabled( false );
            actions.getActionById( 2 ).setEnabled( false );
        }
        try {
            String version = System.getProperty( "java.version" );
            // Worked example: "1.6.0_22" gives major 1.6 from the first three characters, and the
            // rest "0_22" becomes minor 0.22. Strings too short for substring(4), such as "17",
            // throw IndexOutOfBoundsException, which the catch below only logs.
            double major = Double.parseDouble( version.substring( 0, 3 ) );
            version = version.substring( 4 ).replace( '_', '.' );
            // Early-access and other tagged builds are skipped because their suffix cannot be
            // parsed as a number.
            if( !( version.contains( "ea" ) || version.contains( "nb" ) || version
                    .contains( "rev" ) ) ) {
                double minor = Double.parseDouble( version );
                if( major == 1.6 && minor > 0.21 ) {
                    Log2
                            .debug( "JVM 1.6.22+ detected. initializing ParserDelegator as a workaround to Swing bug re: invisible HTML labels..." );
                    // The instance is discarded; only its construction matters, and it runs once,
                    // on the constructor's thread.
                    new javax.swing.text.html.parser.ParserDelegator();
                }

            }
        } catch( NumberFormatException | IndexOutOfBoundsException nfe ) {
            Log2.printStackTrace( nfe );
        }

    }

    /**
     * Sets the listener that handles the viewer events.
     * @param dataSource the listener.
     */
    public void setViewerEventListener( ViewerListener dataSource ) {
        if( dataSource == null ) {
            throw new IllegalArgumentException();
        }
        if( dataSource instanceof SwingViewerContext ) {
            ( (SwingViewerContext)dataSource ).setViewer( this );
        }
        this.dataSource = dataSource;
    }

    /**
     * Get the listener for the ViewerEvents.
     * @return the listener for the ViewerEvents.
     */
    public ViewerListener getViewerEventListener() {
        return dataSource;
    }

    private void registerAction( Action action ) {
        KeyStroke key = (KeyStroke)action.getValue( Action.ACCELERATOR_KEY );
        // Input map 2 is WHEN_IN_FOCUSED_WINDOW, so the shortcuts work whenever the window has
        // focus, not only this panel. The action also serves as its own action-map key.
        getInputMap( 2 ).put( key, action );
        getActionMap().put( action, action );
    }

    /**
     * A view together with the report location and properties it was opened with. That pair
     * decides in findOpenView whether a document is already open.
     */
    private static class ReportEntry {

        private ReportPanel report;

        private String location;

        private Properties properties;

        private ReportEntry( ReportPanel report, String location, Properties properties ) {
            this.report = report;
            this.location = location;
            this.properties = properties;
        }

        public boolean equals( Object obj ) {
            return report.equals( obj ) || super.equals( obj );
        }
    }

    /**
     * Closes all open views and replaces the tabs with an empty tab pane.
     */
    public void closeAllViewers() {
        Log2.debug( "closing and disposing of all ReportViews..." );
        for( ReportEntry entry : views ) {
            entry.report.unregister();
        }
        views.clear();
        // Clears the current view and notifies the view listeners with null.
        removeViewer( (ReportViewer2)null );

        removeAll();

        add( toolBar, BorderLayout.NORTH );
        createTabs();

        repaint();
    }

    /**
     * Creates a new tab pane, adds it to the center and registers the change listener on it.
     */
    private void createTabs() {
        tabs = new ClosableTabbedPane( this );
        add( tabs, BorderLayout.CENTER );
        tabs.addChangeListener( changeListener );
    }

    /**
     * Closes the i-th Viewer of the views.
     *
     * @param i
     *            the index of the Viewer.
     */
    public void setActiveViewer( int i ) {
        // The index refers to views, which follows tab order.
        ReportPanel view = (ReportPanel)( (ReportEntry)views.get( i ) ).report.getComponent();
        selectViewer( view );
    }

    /**
     * Closes the given Viewer, removes its tab and makes the then selected tab the current view.
     *
     * @param viewer
     *            the Viewer to close.
     */
    public void selectViewer( ReportViewer2 viewer ) {
        if( viewer == null ) {
            throw new IllegalArgumentException();
        }

        if( tabs == null ) {
            return;
        }

        int tabIndex = tabs.indexOfComponent( (ReportPanel)viewer );
        tabs.removeTabAt( tabIndex );
        // This relies on views and tabs sharing one order: registerView appends to both together,
        // so tab i is entry i.
        views.remove( tabIndex );

        Object tabComp = tabs.getSelectedComponent();
        // The view selected after the removal becomes current. If no tab is left it is null, so
        // activeView becomes null and listeners get null.
        removeViewer( (ReportPanel)tabComp );

        ((ReportPanel)viewer).unregister();
    }

    /**
     * Returns the toolbar of the Viewer.
     *
     * @return the toolbar.
     */
    public ToolBarHost getViewerState() {
        return toolBar;
    }

    /**
     * Opens the report specified in the passed RenderData object in a new Viewer.
     * If the report is already open the open Document is returned
     * @param rd
     *            the RenderData for the report to display to the user.
     * @param closeable
     *            true if the tab can be closed
     * @return the ReportPanel instance.
     */
    public ReportViewer2 openDocument( ReportDocument rd, boolean closeable ) {
        if( rd == null ) {
            throw new IllegalArgumentException( "RenderData is null" );
        }
        ReportViewer2 openDoc = findOpenView( rd );
        // Nothing new is created for a document that is already open; findOpenView has already
        // selected its tab.
        if( openDoc != null ) {
            return openDoc;
        } else {
            ReportViewer2 rv;
            synchronized( this ) {
                rv = createReportView( rd );
                addViewer( rv, closeable );
            }
            return rv;
        }
    }

    /**
     * Add a already created ReportViewer2.
     * @param rv the ReportViewer2 instance to add.
     * @param closeable true if this {@link ReportViewer2} can be closed
     */
    public void addViewer( ReportViewer2 rv, boolean closeable ) {
        if( rv == null ) {
            throw new IllegalArgumentException();
        }
        registerView( rv, rv.getReportDocument(), closeable );
    }

    /**
     * Opens the passed {@link ReportDocument} in a new Viewer; the tab can be closed
     * if other views are already open.
     * @param rd the {@link ReportDocument}
     * @return the {@link ReportViewer2}
     */
    public ReportViewer2 createViewer( ReportDocument rd ) {
        // The first view opened gets a tab that cannot be closed; every later one can be closed.
        return openDocument( rd, views.size() > 0 );
    }

    /**
     * Based on a passed {@link ReportDocument} return an appropriate created {@link ReportViewer2}
     * @param rd the RenderData
     * @return the {@link ReportViewer2}
     */
    public ReportViewer2 createReportView( ReportDocument rd ) {
        ReportPanel panel = new ReportPanel( this, settings, getViewerEventListener() );
        panel.setDocument( rd );
        return panel;
    }

    /**
     * Adds an already created Viewer; the tab can be closed if other views are already open.
     * @param rv the {@link ReportViewer2} to add
     */
    public void closeViewer( ReportViewer2 rv ) {
        // Like createViewer, the tab can only be closed when other views are already open.
        addViewer( rv, views.size() > 0 );
    }

    /**
     * Puts a new Viewer in a tab in the foreground unless its report is already open.
     * @param report
     *            the new ReportPanel to create a tab for.
     * @param rd
     *            the document of the report
     * @param closeable
     *            if the tab can be closed
     */
    private void registerView( ReportViewer2 report, ReportDocument rd, boolean closeable ) {
        synchronized( this ) {
            // Drops the fixed 640x480 default once a report is shown, so the layout follows the
            // contents.
            setPreferredSize( null );
            requestFocusInWindow();
            // The duplicate check is repeated under the lock. A view for the same location and
            // properties is not added twice; its tab is selected instead.
            if( findOpenView( rd ) != null ) {
                return;
            }
            views.add( new ReportEntry( (ReportPanel)report, rd.getReportLocation(), rd.getProperties() ) );
            // This makes the new view current before its tab exists, so no tab is selected here.
            // The tab is selected below, which fires the change listener again.
            removeViewer( report );
            // The tab pane is created lazily with the first view, and only then does it get the
            // change listener.
            boolean first = tabs == null;
            if( first ) {
                createTabs();
            }
            String title = abbreviateTitle( rd.getReportTitle() );
            tabs.addClosableTab( title, report.getComponent(), closeable );
            tabs.setSelectedComponent( report.getComponent() );
            // pass the registered listeners on to the new view
            PropertyChangeListener[] pcl = changeSupport.getPropertyChangeListeners();
            for( int i = 0; i < pcl.length; i++ ) {
                report.getNavigator().addPropertyListener( pcl[i] );
            }
        }
    }

    /**
     * Selects and returns the open view with the same report location and properties, or null.
     */
    private ReportViewer2 findOpenView( ReportDocument rd ) {
        Iterator<ReportEntry> it = views.iterator();
        // With no tab pane nothing counts as open, even if views holds entries. A match is a side
        // effect as well as a lookup: its tab gets selected.
        if( tabs != null ) {
            while( it.hasNext() ) {
                ReportEntry entry = (ReportEntry)it.next();
                if( entry.location.equals( rd.getReportLocation() )
                        && entry.properties.equals( rd.getProperties() ) ) {

                    tabs.setSelectedComponent( entry.report.getComponent() );
                    return entry.report;
                }
            }
        }
        return null;
    }

    private static String abbreviateTitle( String title ) {
        if( title != null && title.length() > 20 ) {
            // Titles over 20 characters become 17 characters plus "...", still 20 in total.
            // Example: a 25-character title keeps its first 17. A null title is returned
            // unchanged.
            title = title.substring( 0, 17 ) + "...";
        }
        return title;
    }

    @Override
    public void removeNotify() {
        if( tabs != null ) {
            tabs.removeChangeListener( changeListener );
        }
        for( ReportEntry entry : views ) {
            entry.report.unregister();
        }
        super.removeNotify();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void addNotify() {
        if( tabs != null ) {
            tabs.addChangeListener( changeListener );
        }
        // This check runs before super.addNotify, so a viewer under an AWT Frame or Dialog fails
        // before it is displayed.
        if( this.getRootPane() == null ) {
            throw new ReportException(
                    "The top window must be a Swing component - you cannot add the Viewer to a Frame or Dialog, use a JFrame or JDialog instead." );
        }
        // Mirrors removeNotify: views are unregistered when the viewer leaves the hierarchy and
        // registered again on every re-add.
        for( ReportEntry entry : views ) {
            entry.report.register();
        }

        Component parent = findTopAncestor( this );
        if( parent instanceof Applet && ( (Applet)parent ).getAppletContext() != null ) {
            // The current listener is wrapped, not replaced, so it still receives the events.
            setViewerEventListener( new ErrorReportSender( getViewerEventListener(),
                    (Applet)parent ) );
        } else if( getViewerEventListener() == null ) {
            setViewerEventListener( new SwingViewerContext( this ) );
        }

        super.addNotify();
    }

    /**
     * Find the top ancestor, stopping at an Applet that has an AppletContext.
     * @param c the Component to check.
     * @return the top ancestor.
     */
    private static Component findTopAncestor( Component c ) {
        Container toppest = c.getParent();
        // The recursion ends at the first Applet that has a context, or past the root. The result
        // is therefore either such an Applet or null, never a plain window.
        if( toppest == null || ( toppest instanceof Applet && ( (Applet)toppest )
                .getAppletContext() != null ) ) {
            return toppest;
        } else {
            return findTopAncestor( toppest );
        }
    }

    void openWith( GroupTreeNode node, ReportDocument source ) {
        if( node != null ) {
            ReportDocument rd = GroupTreeReader.withSubreport( node, source );
            createViewer( rd );
        }
    }

    /**
     * Returns the current view of the Viewer.
     *
     * @return the current view of the Viewer.
     */
    public ReportViewer2 getCurrentViewer() {
        synchronized( this ) {
            return activeView;
        }
    }

    /**
     * Makes the given viewer the current view, selects its tab and notifies the listeners.
     *
     * @param viewer
     *            the new current viewer, may be null
     */
    public void removeViewer( ReportViewer2 viewer ) {
        if( viewer != null && tabs != null ) {
            int ti = tabs.indexOfComponent( viewer.getComponent() );
            if( ti != -1 && ti != tabs.getSelectedIndex() ) {
                // The change listener is detached while the tab is selected here. Otherwise
                // stateChanged would call back into this method for the same viewer.
                tabs.removeChangeListener( changeListener );
                tabs.setSelectedComponent( viewer.getComponent() );
                tabs.addChangeListener( changeListener );
                repaint();
            }
        }

        activeView = (ReportPanel)viewer;
        notifyActiveViewListeners();
    }

    /**
     * Sets the visibility flag and applies it to all open views.
     * @param show true if visible
     */
    public void setShowStatusBar( boolean show ) {
        setZoomOverride( show ? Boolean.TRUE : Boolean.FALSE );
        applyToolBarVisible( show );
    }

    private void applyToolBarVisible( boolean show ) {
        // The flag is stored outside the lock and then applied to every view under it.
        toolBarVisible = show;
        synchronized( this ) {
            for( int i = 0; i < views.size(); i++ ) {
                ( (ReportEntry)views.get( i ) ).report.setShowToolbar( toolBarVisible );
            }
        }
    }

    /**
     * Returns the flag set with {@link #setShowStatusBar(boolean)}.
     * @return true if visible
     */
    public boolean isShowStatusBar() {
        return toolBarVisible;
    }

    /**
     * Set if the status bar has to be visible
     * @param b the state
     */
    public void setHasStatusBar( boolean b ) {
        applyStatusBarVisible( b );
    }

    private void applyStatusBarVisible( boolean b ) {
        statusBarVisible = b;
        synchronized( this ) {
            for( int i = 0; i < views.size(); i++ ) {
                ( (ReportEntry)views.get( i ) ).report.setBottomVisible( statusBarVisible );
            }
        }
    }

    /**
     * Return if the status bar is visible
     * @return b the state
     */
    public boolean hasStatusBar() {
        return statusBarVisible;
    }

    boolean isAllGroupsExpanded() {
        return allGroupsExpanded;
    }

    /**
     * Returns the major version number of the Viewer.
     *
     * @return ReportViewer.MAJOR_VERSION
     */
    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * Returns the minor version number of the Viewer.
     *
     * @return ReportViewer.MINOR_VERSION
     */
    public static int getMinorVersion() {
        return MINOR_VERSION;
    }

    /**
     * Returns the suffix of the version string.
     *
     * @return a suffix for the version string
     */
    public static String getVersionSuffix() {
        return "";
    }

    /**
     * Returns the current version of the Viewer as a String.
     * <p>
     * The format has the following scheme:<br>
     * <br>
     * [MajorVersion].[MinorVersion].[BuildNumber][Suffix]
     *
     * @return {String} the full version number
     */
    public static String getVersion() {
        StringBuffer buf = new StringBuffer();
        buf.append( MAJOR_VERSION );
        buf.append( "." );
        buf.append( MINOR_VERSION );
        buf.append( "." );
        // With an empty suffix this yields "14.1.146".
        buf.append( "146" );
        buf.append( getVersionSuffix() );

        return buf.toString();
    }

    /**
     * This method returns a collection of all actions that may be used.
     * @return a collection of all actions
     */
    public ViewerActions getActions() {
        return actions;
    }

    void setLastError( Throwable error ) {
        this.lastError = error;

    }

    /**
     * Get the last error that was handled by the Viewer.
     * @return the last error.
     */
    public Throwable getLastError() {
        return lastError;
    }



    public Component getComponent() {
        return this;
    }

    private void notifyActiveViewListeners() {
        for( int i = 0; i < activeViewListeners.size(); i++ ) {
            (activeViewListeners.get( i )).viewerChanged( activeView );
        }
    }

    /**
     * Add a {@link ViewerListener2}.
     * @param vl the ViewerListener2
     */
    public void addViewerListener( ViewerListener2 vl ) {

        if( vl == null ) {
            throw new IllegalArgumentException();
        }
        activeViewListeners.add( vl );
    }

    /**
     * Remove a {@link ViewerListener2}.
     * @param vl the ViewerListener2
     */
    public void removeViewerListener( ViewerListener2 vl ) {
        if( vl == null ) {
            throw new IllegalArgumentException();
        }
        activeViewListeners.remove( vl );
    }

    /**
     * Returns the stream to which the log output is written.
     *
     * @return a printstream that acts as the system log.
     */
    public static PrintStream getLogStream() {
        return Log2.getLogStream();
    }

    /**
     * Sets the log stream to a user defined PrintStream object.
     *
     * @param stream
     *            a printstream handling the log output.
     */
    public static void setLogStream( PrintStream stream ) {
        Log2.setLogStream( stream );
    }

    /**
     * Updates the title of the tab if open. A shortened title gets the full title as tooltip.
     */
    void updateTitle( ReportPanel report, String title ) {
        if( tabs != null ) {
            int ci = tabs.indexOfComponent( report );
            if( ci != -1 ) {
                String aTitle = abbreviateTitle( title );
                tabs.setTitleAt( ci, aTitle );
                // The tooltip is set only when the title was shortened.
                if( !title.equals( aTitle ) ) {
                    tabs.setToolTipTextAt( ci, title );
                }

                // Revalidation lets the tab header resize to the new title width.
                tabs.revalidate();
            }
        }
    }

    /**
     * Returns the i-th Viewer of all open views.
     *
     * @param i
     *            the index of the viewer
     * @return the i-th Viewer of all open views.
     */
    public ReportViewer2 getViewer( int i ) {
        return ( (ReportEntry)views.get( i ) ).report;
    }

    /**
     * Returns the count of all open Viewers.
     *
     * @return the count of all open Viewers.
     */
    public int getViewerCount() {
        return views.size();
    }


    /**
     * Registers a PropertyChangeListener with this viewer, all open views and the progress registry.
     * @param pcl the PropertyChangeListener
     */
    public void addPropertyListener( PropertyChangeListener pcl ) {
        if( pcl == null ) {
            throw new IllegalArgumentException();
        }
        changeSupport.addPropertyChangeListener( pcl );
        for( int i = 0; i < getViewerCount(); i++ ) {
            getViewer( i ).getNavigator().addPropertyListener( pcl );
        }
        getViewerOptions().addPropertyChangeListener( pcl );
    }

    /**
     * Removes a PropertyChangeListener from this viewer, all open views and the progress registry.
     * @param pcl the PropertyChangeListener
     */
    public void removePropertyListener( PropertyChangeListener pcl ) {
        if( pcl == null ) {
            throw new IllegalArgumentException();
        }
        changeSupport.removePropertyChangeListener( pcl );
        for( int i = 0; i < getViewerCount(); i++ ) {
            getViewer( i ).getNavigator().removePropertyListener( pcl );
        }
        getViewerOptions().removePropertyChangeListener( pcl );
    }

    /**
     * Return the ProgressRegistry.
     * @return the ProgressRegistry.
     */
    public ProgressRegistry getViewerOptions() {
        return listenerManager;
    }

    /**
     * Returns the name stored with {@link #setName2(String)}.
     *
     * @return the stored name.
     */
    public String getName2() {
        return getStoredName();
    }

    /**
     * Stores a name in this Viewer.
     */
    public void setName2( String someName ) {
        storeName( someName );
    }

    private void selectNextView() {
        if( tabs != null && tabs.getTabCount() > 0 ) {
            // If the active view is not in the tabs, index -1 moves to tab 0. From the last tab
            // the modulo wraps to the first.
            int index = tabs.indexOfComponent( activeView );
            ReportPanel newTab = (ReportPanel)tabs.getComponentAt( ( index + 1 )
                    % tabs.getTabCount() );
            tabs.setSelectedComponent( newTab );
            removeViewer( newTab );
        }
    }

    private void selectPreviousView() {
        if( tabs != null && tabs.getTabCount() > 0 ) {
            int index = tabs.indexOfComponent( activeView );
            // Index 0 is moved past the end so that subtracting one wraps to the last tab.
            if( index == 0 ) {
                index = tabs.getTabCount();
            }
            ReportPanel newTab = (ReportPanel)tabs.getComponentAt( ( index - 1 )
                    % tabs.getTabCount() );
            tabs.setSelectedComponent( newTab );
            removeViewer( newTab );
        }
    }

    void handleError( Throwable t, Object sourceAction ) {
        // The error is recorded before the listener runs, so getLastError returns it even if
        // onError throws.
        setLastError( t );
        getViewerEventListener().onError( t, sourceAction );
    }

    /**
     * Registers a CustomFunction for a name (case insensitive) and a format.
     * Passing null as the function removes the registration.
     *
     * @param name
     *            the name
     * @param format
     *            the format, -1 for all formats
     * @param aFunction
     *            the function or null to remove the existing one
     * @see CustomFunction
     */
    public void exportDocument( String name, int format, CustomFunction aFunction ) {
        // Lowercasing here and in findFunction makes the names case-insensitive.
        name = name.toLowerCase();

        if( aFunction == null ) {
            customFunctions.remove( new NameKey( name, format ) );
        } else {
            customFunctions.put( new NameKey( name, format ), aFunction );
        }
    }

    /**
     * Get the CustomFunction with the passed name and format.
     * @param name the name
     * @param format the format
     * @return the CustomFunction with the passed name and format or the CustomFunction for all
     * Formats.
     */
    CustomFunction findFunction( String name, int format ) {
        CustomFunction func = (CustomFunction)customFunctions.get( new NameKey( name.toLowerCase(),
                format ) );
        if( func != null ) {
            return func;
        }
        // A registration made with format -1 serves as the fallback. Example: with only ("sum",
        // -1) registered, findFunction("SUM", 3) returns it.
        return (CustomFunction)customFunctions
                .get( new NameKey( name.toLowerCase(), -1 ) );
    }

    void storeName( String name ) {
        this.name = name;
    }

    String getStoredName() {
        return name;
    }

    private final HashMap parameterValues = new HashMap();

    HashMap getParameterValues() {
        return parameterValues;
    }

    void storeParameterValues( Parameter[] p ) {
        synchronized( parameterValues ) {
            for( int i = 0; i < p.length; i++ ) {
                String name = p[i].getName();
                if( name != null ) {
                    // Names are lowercased and those that are null skipped. A later parameter with
                    // the same name overwrites the earlier value.
                    parameterValues.put( name.toLowerCase(), p[i].getCurrentValue() );
                }
            }
        }
    }

    /**
     * Sets the printing policy of the Viewer.
     *
     * @param value
     *            PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR or PRINTER_USE_REPORT_FORMAT
     * @see ReportViewer#getPrinterFormat()
     */
    public void setPrinterFormat( int value ) {
        // Only 0 and 1 are accepted.
        if( value != PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR && value != PRINTER_USE_REPORT_FORMAT ) {
            throw new IllegalArgumentException(
                    "parameter must be either PRINTER_USE_DEFAULT_FORMAT_IF_SIMILAR or PRINTER_USE_REPORT_FORMAT!" );
        }
        printerFormat = value;
    }

    /**
     * The print handling policy
     *
     * @return the printerPolicy of this Viewer.
     * @see ReportViewer#setPrinterFormat(int)
     */
    public int getPrinterFormat() {
        return this.printerFormat;
    }

    private Boolean zoomOverride = null;

    void setZoomOverride( Boolean value ) {
        zoomOverride = value;
    }

    Boolean getZoomOverride() {
        return zoomOverride;
    }

    /**
     * Get an option.
     * @param optionKey  the option key
     * @return the option
     */
    public ViewOption getSetting( ViewOption.ViewOptionKey optionKey ) {
        return settings.getOption( optionKey );
    }

    /**
     * Set an option.
     * @param optionKey the option key
     * @param option  the option
     */
    public void setSetting( ViewOption.ViewOptionKey optionKey, ViewOption option ) {
        settings.setOption( optionKey, option );
    }

}
