package com.inet.help.swing;

import com.inet.classloader.I18nMessages;
import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigViewConfig;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Element;

/**
 * Ctrl object that controls the navigation between the tree, the html page content and the history buttons. It also allows
 * to search help pages with the internal search
 */
public class HelpWindowCtrl
{

    /**
     * Default Logger of this module
     */
    public static final Logger LOGGER = LogManager.getLogger( "Help" );

    /**
     * Default Locale Manager of this module
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.help.swing.i18n.SwingHelp", HelpWindowCtrl.class );

    /**
     * The icon needed for the Help window
     */
    private static Image icon;

    /**
     * The {@link HelpWindow} with all the gui and tools
     */
    private HelpWindow window;

    /**
     * The panel with the help page content
     */
    private HelpPagePanel pagePanel;

    /**
     * The help page navigation tree
     */
    private HelpTree helpTree;

    /**
     * The help page history navigation
     */
    private HelpToolbar toolbar;

    /**
     * Interface to interact with the help backend
     */
    private HelpAdminBackdoor helpAdmin;

    /**
     * Object that contains a start and stop tag to highlight page content.
     */
    private HelpContentHtmlHighlightingTags htmlTags;

    /**
     * The key of the last selected page in the tree.
     */
    private String selectedPageKey = null;

    /**
    * Contains the tokens that are found in the searchResult.
    * This gives us access to the found tokens on the page in case the user visits pages that contain the search term while the search tree is still activated
    */
    private List<String> searchableTokens = null;

    /**
     * All created help pages (as lightweight objects i.e. no content)
     */
    private List<HelpPage> rootHelpPages;

    /**
     * Default back navigation icon
     */
    private static Icon undoIcon;

    /**
     * Default forward navigation icon
     */
    private static Icon redoIcon;

    /**
     * The Language in which the documentation should be shown
     */
    private Locale language;

    /**
     * Create a new help controller
     */
    public HelpWindowCtrl()
    {
        this( Locale.getDefault() );
    }

    /**
     * Create a Help Ctrl with a specific language
     * @param language language
     */
    public HelpWindowCtrl( Locale language )
    {
        // The language must be set first because the toolbar and tree read it while they are
        // built.
        this.language = language;
        setAdvancedConfigMode();
        htmlTags = new HelpContentHtmlHighlightingTags( "yellow", "helpPageSearchResult" );

        // The root pages are fetched once per controller, and later alternative-key lookups search
        // this list.
        helpAdmin = ServerPluginManager.getInstance().getSingleInstance( HelpAdminBackdoor.class );
        rootHelpPages = helpAdmin.getRootHelpPages( language );
        helpTree = new HelpTree( this, rootHelpPages );
        pagePanel = new HelpPagePanel( this );
        toolbar = new HelpToolbar( this );
        window = new HelpWindow( helpTree, pagePanel, toolbar, language );
    }

    /**
     * Stores a config view setting with advanced mode on for the current user account.
     */
    private void setAdvancedConfigMode()
    {
        MutableUserData userData = new MutableUserData();
        ConfigViewConfig model = new ConfigViewConfig();
        model.setAdvanced( true );
        userData.put( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG, new Json().toJson( model ) );
        UserManager.getInstance().updateUserData( UserManager.getInstance().getCurrentUserAccountID(), userData );
    }

    /**
     * Show the help dialog
     * @param helpPageKey 
     * @param comp 
     */
    public void showHelp( String helpPageKey, Component comp )
    {
        // The search is cleared first, so search mode is off and the normal tree is shown before
        // the requested page is displayed.
        toolbar.clearSearchFieldAndRunInstantSearch();
        // Only a hidden window is repositioned, so an open window stays where the user put it.
        if( !window.isVisible() )
            window.setLocationRelativeTo( comp );
        if( isIconified( window.getExtendedState() ) )
            window.setExtendedState( window.getExtendedState() - Frame.ICONIFIED );
        window.setVisible( true );
        if( helpPageKey != null )
        {
            selectedPageInTree( helpPageKey );
        }
    }

    /**
     * @param state 
     * @return true if iconized
     */
    private boolean isIconified( int state )
    {
        return ((state & Frame.ICONIFIED) == Frame.ICONIFIED);
    }

    /**
     * Activate the key in the help tree
     * @param pageKey
     */
    public void selectedPageInTree( String pageKey )
    {
        selectAndDisplayPage( pageKey, null );
        toolbar.addHistoryStep( pageKey );
    }

    /**
     * Set help tree and display the help page
     * @param pageKey 
     * @param anchor 
     * @return true if the key exist otherwise false
     */
    private boolean selectAndDisplayPage( String pageKey, String anchor )
    {
        // If the tree does not know the key, a page listing it among its alternative keys is shown
        // instead. Without such a page, the original key is still tried against the backend.
        if( !helpTree.setSelectedPage( pageKey ) )
        {
            String pageKeyAlt = lookForAlternativeKey( pageKey );
            if( pageKeyAlt != null )
            {
                // The recursion records the alternative key as selectedPageKey, while callers
                // still add the original key to history.
                selectAndDisplayPage( pageKeyAlt, anchor );
                return true;
            }
        }
        String pageContent = loadPageContent( pageKey );
        // In search mode the anchor is ignored. Matches are highlighted, and htmlTags also serves
        // as the action that scrolls to the first highlight.
        if( pageContent != null && isSearch() )
        {
            pageContent = highlightMatchedContent( pageContent );
            displayPage( pageKey, pageContent, htmlTags );
        }
        else if( pageContent != null )
        {
            displayPage( pageKey, pageContent, ScrollToAnchorAction.of( anchor ) );
        }
        else
        {
            // Null content with an anchor is treated as an anchor on the current page. It only
            // scrolls and returns false, so callers add no history step and selectedPageKey stays
            // unchanged.
            if( anchor != null )
            {
                pagePanel.scrollToElement( ScrollToAnchorAction.of( anchor ) );
                return false;
            }
            // Null content without an anchor shows an error text and still counts as displayed.
            displayPage( pageKey, null, null );
        }
        selectedPageKey = pageKey;
        return true;
    }

    /**
     * @param pageKey
     * @return Alternative page key
     */
    private String lookForAlternativeKey( String pageKey )
    {
        return findAltKey( pageKey, rootHelpPages );
    }

    /**
     * @param key 
     * @param pages 
     * @return Alternative page key
     */
    private String findAltKey( String key, List<HelpPage> pages )
    {
        // Depth-first search in tree order. The first page whose alternative keys contain the key
        // wins, and null means no match.
        for( HelpPage helpPage : pages )
        {
            if( helpPage.getAlternativeKeys().contains( key ) )
            {
                return helpPage.getKey();
            }
            String str = findAltKey( key, helpPage.getChildPages() );
            if( str != null )
            {
                return str;
            }
        }
        return null;
    }

    /**
     * Laod page content from the backend.
     * @param pageKey the page key to load
     * @return the page content
     */
    private String loadPageContent( String pageKey )
    {
        return helpAdmin.getHelpPageContent( language, pageKey );
    }

    /**
     * Highlights the search tokens in the html content using the highlighting tags.
     * @param pageContent 
     * @return help page
     */
    private String highlightMatchedContent( String pageContent )
    {
        // Requires searchableTokens to be non-null, which is true only in search mode. Tokens are
        // applied in list order, each to the output of the previous one.
        for( String token : searchableTokens )
        {
            pageContent = new HtmlContentHighlighter().highlightHtml( pageContent, token, htmlTags.getOpeningTag(), htmlTags.getClosingTag() );
        }
        return pageContent;
    }

    /**
     * Display the key in the help browser.
     * @param pageKey
     * @param pageContent
     * @param scrollToOnFinish 
     */
    private void displayPage( String pageKey, String pageContent, ScrollToAction scrollToOnFinish )
    {
        if( pageContent == null )
        {
            displayErrorKey( pageKey );
            return;
        }
        pagePanel.setCurrentPage( pageContent, scrollToOnFinish );
    }

    /**
     * Activate selected link on Page
     * @param hyperlinkEvent Event including link
     * @throws IOException If the external page cannot be opened
     * @throws URISyntaxException if the URL cannot be converted to a URI
     */
    public void selectedLinkOnPage( HyperlinkEvent hyperlinkEvent ) throws IOException, URISyntaxException
    {
        URL url = hyperlinkEvent.getURL();
        // A null URL means the href could not be made into a URL. The href then becomes the
        // fragment of the internal base path and is taken as a page key: href "foo" gives
        // ".../internal#foo", and "foo" is the key.
        if( url == null )
        {
            Element element = hyperlinkEvent.getSourceElement();
            URL base = ((InetHtmlDocument)element.getDocument()).getBase();
            url = new URL( base, HelpPagePanel.INTERNAL_LINK_BASE_PATH + "#" + element.getAttributes().getAttribute( HTML.Attribute.HREF ) );
        }
        String protocol = url.getProtocol();

        // Internal links switch pages in place, while web and mail links go to the system. Any
        // other protocol is logged, not thrown.
        switch( protocol )
        {
            case HelpPagePanel.INTERNAL_LINK_PROTOCOL:
                switchToPage( url );
                break;
            case "http":
            case "https":
            case "mailto":
                goToExternalPage( url.toURI() );
                break;
            default:
                LOGGER.error( new UnsupportedOperationException( String.format( "Unhandled protocol: %s in %s", protocol, url.toString() ) ) );
        }
    }

    /**
     * Browse to URL
     * @param url URI to browse
     * @throws IOException on error in browser
     */
    public static void goToExternalPage( URI url ) throws IOException
    {
        try
        {
            // The desktop API is tried first. Command lines are used only when it is unsupported
            // or throws, and the exception is kept for logging.
            boolean awtDesktopUsed = false;
            Exception desktopException = null;
            try
            {
                if( Desktop.isDesktopSupported() )
                {
                    Desktop.getDesktop().browse( url );
                    awtDesktopUsed = true;
                }
            }
            catch( Exception exc )
            {
                desktopException = exc;
            }
            if( !awtDesktopUsed )
            {
                String[] browserprocesses = { "rundll32 url.dll,FileProtocolHandler " + url.toString(),
                                             "open " + url.toString(),
                                             "sensible-browser " + url.toString(),
                                             "x-www-browser " + url.toString(),
                                             "gnome-open " + url.toString(),
                                             "kfmclient exec " + url.toString(),
                                             "netscape -remote openURL(" + url.toString() + ")",
                                             "netscape " + url.toString(),
                                             "firefox " + url.toString(),
                                             "opera " + url.toString(),
                                             "konqueror " + url.toString(),
                                             "epiphany " + url.toString(),
                                             "mozilla " + url.toString(),
                                             "seamonkey " + url.toString() };

                // mailto links try a command list geared to mail clients first.
                if( url.getScheme().equalsIgnoreCase( "mailto" ) )
                {
                    browserprocesses = new String[] { "thunderbird " + url.toString(),
                                                     "evolution " + url.toString(),
                                                     "gnome-open " + url.toString(),
                                                     "kfmclient exec " + url.toString(),
                                                     "sensible-browser " + url.toString(),
                                                     "x-www-browser " + url.toString(),
                                                     "netscape -remote openURL(" + url.toString() + ")",
                                                     "netscape " + url.toString(),
                                                     "firefox " + url.toString(),
                                                     "opera " + url.toString(),
                                                     "konqueror " + url.toString(),
                                                     "epiphany " + url.toString(),
                                                     "mozilla " + url.toString(),
                                                     "seamonkey " + url.toString() };
                }

                // Commands are tried in order until one exits with 0 or still runs after one second.
                // exec(String) splits on whitespace, and a missing command just throws and moves on
                // to the next.
                for( int p = 0; p < browserprocesses.length; p++ )
                {
                    try
                    {
                        Process process = Runtime.getRuntime().exec( browserprocesses[p] );
                        if( !process.waitFor( 1, TimeUnit.SECONDS ) || process.exitValue() == 0 )
                        {
                            return;
                        }
                    }
                    catch( Exception e )
                    {
                        // ignore exceptions
                    }
                }

                // This final reflective fallback also runs when every command failed. Its failure
                // is logged, not thrown.
                try
                {
                    Class<?> fileMgr = Class.forName( "com.apple.eio.FileManager" );
                    Method openURL = fileMgr.getDeclaredMethod( "openURL", new Class[] { String.class } );
                    openURL.invoke( null, new Object[] { url.toString() } );
                }
                catch( Throwable e )
                {
                    LOGGER.error( "Cannot open URL " + url );
                    if( desktopException != null )
                    {
                        LOGGER.error( desktopException );
                    }
                    LOGGER.error( e );
                }
            }
        }
        catch( Exception ex )
        {
            // Only exceptions outside the inner catches reach here, and they are wrapped as
            // IOException.
            throw new IOException( ex );
        }
    }

    private void switchToPage( URL url )
    {
        String path = url.getPath();
        String key = null;
        String anchor = null;

        // For "/internal" links the fragment is the page key. It is also used as the anchor below.
        if( path != null && path.equals( HelpPagePanel.INTERNAL_LINK_BASE_PATH ) )
        {
            key = url.getRef();
        }
        else
        {
            key = helpAdmin.getPageKeyForUrl( path, language );
            // When the backend cannot map the path, the first path segment becomes the key.
            // "/guide/page.html" and "/guide" both give "guide".
            if( key == null && path.startsWith( "/" ) )
            {
                key = path.indexOf( "/", 1 ) > 0 ? path.substring( 1, path.indexOf( "/", 1 ) ) : path.substring( 1 );
            }
        }
        anchor = url.getRef();

        if( key == null )
        {
            displayError( path );
        }
        else
        {
            try
            {
                // Plus signs are protected so URLDecoder does not turn them into spaces. "a+b%20c"
                // becomes "a+b c". UTF-8 is a charset every JVM must support, so the catch is not
                // expected to run.
                key = URLDecoder.decode( key.replace( "+", "%2B" ), "UTF-8" ).replace( "%2B", "+" );
            }
            catch( UnsupportedEncodingException e )
            {
            }
            // History grows only when a page was actually switched, not for anchor-only scrolls.
            if( selectAndDisplayPage( key, anchor ) )
            {
                toolbar.addHistoryStep( key );
            }
        }
    }

    private void displayErrorKey( String pageKey )
    {
        pagePanel.setCurrentPage( String.format( "Page with Key %s does not exist.", pageKey ), null );
    }

    private void displayError( String path )
    {
        pagePanel.setCurrentPage( String.format( "Page with URL %s does not exist.", path ), null );
    }

    /**
     * User has navigated by using the back or forward buttons.
     * @param key the key for the page to be displayed
     */
    public void historyNavigated( String key )
    {
        // No history step is added here, because that would drop the forward entries of the
        // toolbar.
        selectAndDisplayPage( key, null );
    }

    /**
     * Filter the tree and show all found nodes and select the first node.
     * @param queryString search term
     */
    public void searchTextChanged( String queryString )
    {
        // Blank or whitespace-only text counts as no search.
        if( queryString != null && !queryString.trim().isEmpty() )
        {
            HelpSearchResult searchResult = helpAdmin.search( language, queryString );
            List<HelpSearchRecord> helpPageRecrods = searchResult.getHelpPageRecords();
            // The tokens must be stored before the page is displayed, because isSearch decides
            // whether highlighting happens.
            searchableTokens = searchResult.getSearchableTokens();
            helpTree.useSearchTree( helpPageRecrods );
            if( helpPageRecrods.isEmpty() )
            {
                // With no hits the page is blanked and nothing is added to history.
                pagePanel.setCurrentPage( "", null );
            }
            else
            {
                String firstPageKey = helpPageRecrods.get( 0 ).getKey();
                selectAndDisplayPage( firstPageKey, null );
                toolbar.addHistoryStep( firstPageKey );
            }
        }
        else
        {
            // Leaving search mode restores the normal tree around the last selected page and shows
            // it again without highlights.
            searchableTokens = null;
            helpTree.useNormalTree( selectedPageKey );
            selectAndDisplayPage( selectedPageKey, null );
        }
    }

    /**
     * @return true if search results are present.
     */
    public boolean isSearch()
    {
        // An empty token list still counts as search mode; only null ends it.
        return searchableTokens != null;
    }

    /**
     * @return the icon for the Help dialog
     */
    public static Image getIcon()
    {
        return icon;
    }

    /**
     * @return the icon used for undo
     */
    public static Icon getUndoIcon()
    {
        return undoIcon;
    }

    /**
     * @return the icon used for redo
     */
    public static Icon getRedoIcon()
    {
        return redoIcon;
    }

    /**
     * Set all icons for the Help window
     * @param helpWindowIcon the icon for the Help window
     * @param undoIcon icon used for undo actions
     * @param redoIcon icon used for redo actions
     */
    public static void setIcons( Image helpWindowIcon, Icon undoIcon, Icon redoIcon )
    {
        // The icons are static and shared by all controllers. The toolbar reads the undo and redo
        // icons while it is built, so they must be set before a controller is created.
        icon = helpWindowIcon;
        HelpWindowCtrl.undoIcon = undoIcon;
        HelpWindowCtrl.redoIcon = redoIcon;
    }

    /**
     * @return the language for loading and displaying docu (.e.g used to load languages specific pages)
     */
    public Locale getLanguage()
    {
        return language;
    }

}
