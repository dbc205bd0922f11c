// Stand-in for the platform's help system (plugin "help") as the desktop help window uses it (the maker's platform is
// not served by any registry). The pages are those of the help providers of the plugins; the content of the page with
// the key "k" is the resource "help/k.html" beside a provider class.
package com.inet.plugin.help;

import com.inet.plugin.HelpProviderContainer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Access to the help pages.
 */
public class HelpAdminBackdoor {

    private final HelpProviderContainer container;

    /**
     * @param container the help providers of the plugins
     */
    public HelpAdminBackdoor( HelpProviderContainer container ) {
        this.container = container;
    }

    /**
     * Builds the tree of the pages that the current user may see: each provider key is a page, below the pages that
     * the provider names as parents.
     *
     * @param locale the language
     * @return the pages of the top level of the table of contents
     */
    public List<HelpPage> getRootHelpPages( Locale locale ) {
        Map<String, HelpPage> pages = new LinkedHashMap<>();
        List<HelpPage> roots = new ArrayList<>();
        for( Map.Entry<HelpProviderImpl, String[]> entry : container.getProviders().entrySet() ) {
            HelpProviderImpl provider = entry.getKey();
            HelpPage page = pages.get( provider.getKey() );
            boolean known = page != null;
            if( !known ) {
                page = new HelpPage( provider.getKey(), provider.getKey() );
            }
            if( !provider.isVisible( page ) || !page.isShowInToc() ) {
                continue;
            }
            pages.put( page.getKey(), page );
            if( known ) {
                continue;
            }
            HelpPage parent = entry.getValue().length > 0 ? pages.get( entry.getValue()[0] ) : null;
            (parent != null ? parent.getChildPages() : roots).add( page );
        }
        return roots;
    }

    /**
     * @param locale the language
     * @param pageKey the key of the page
     * @return the HTML of the page or null if there is none
     */
    @Nullable
    public String getHelpPageContent( Locale locale, String pageKey ) {
        URL url = getResource( "/" + pageKey + ".html" );
        if( url == null ) {
            return null;
        }
        try( InputStream in = url.openStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        } catch( IOException ex ) {
            return null;
        }
    }

    /**
     * @param path the path of a link, for example "/key.html"
     * @param locale the language
     * @return the key of the page or null if no page has this path
     */
    @Nullable
    public String getPageKeyForUrl( String path, Locale locale ) {
        if( path == null || !path.endsWith( ".html" ) ) {
            return null;
        }
        String key = path.substring( path.lastIndexOf( '/' ) + 1, path.length() - ".html".length() );
        return getResource( "/" + key + ".html" ) != null ? key : null;
    }

    /**
     * @param path the path of a file of the help, for example "/images/a.png"
     * @return the file or null
     */
    @Nullable
    public URL getResource( String path ) {
        for( HelpProviderImpl provider : container.getProviders().keySet() ) {
            URL url = provider.getResource( "help" + path );
            if( url != null ) {
                return url;
            }
        }
        return null;
    }

    /**
     * Finds the pages that contain all words of the query in their title or content.
     *
     * @param locale the language
     * @param query the words
     * @return the pages found and the words
     */
    public HelpSearchResult search( Locale locale, String query ) {
        List<String> tokens = Arrays.asList( query.trim().toLowerCase( locale ).split( "\\s+" ) );
        List<HelpSearchRecord> records = new ArrayList<>();
        List<HelpPage> pages = new ArrayList<>( getRootHelpPages( locale ) );
        for( int i = 0; i < pages.size(); i++ ) {
            HelpPage page = pages.get( i );
            pages.addAll( page.getChildPages() );
            String content = getHelpPageContent( locale, page.getKey() );
            String text = (page.getTitle() + ' ' + (content == null ? "" : content)).toLowerCase( locale );
            if( tokens.stream().allMatch( text::contains ) ) {
                records.add( new HelpSearchRecord( page.getKey(), page.getTitle() ) );
            }
        }
        return new HelpSearchResult( records, tokens );
    }
}
