/*
 * Builds the single HTML page of the report viewer from bundled resources and, when a theme plugin
 * supplies one, a compiled stylesheet; it also provides a little-endian, length-prefixed format
 * for pairs of strings and byte arrays. The theme engine is reached through reflection and cached,
 * with its method handles, in static fields. isModified and getLastModified2 compare the engine's
 * hash and timestamp with the stored ones to decide whether buildViewerHtml must rebuild the
 * cached page template. The template holds the CSS and the concatenated scripts, while prompt
 * values and language strings are substituted on every call. All of this state is static and
 * shared by every caller.
 */
package com.inet.report.biff;

import com.inet.lib.json.Json;
import com.inet.lib.layout2.IoUtils;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginManager;
import com.inet.report.ReportHelper;
import com.inet.report.html2.HtmlExporter;
import com.inet.report.error.Messages;
import com.inet.shared.servlet.ServletUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class to generate the html viewer for the ServerViewer.
 *
 */
public class HtmlViewer
{

    /**
     * The name of the theme type for the html viewer.
     */
    public static final String VIEWER_NAME = "htmlviewer";
    
    /**
     * Cached page template with $CSS and $SCRIPT already substituted but $PROMPT and $LANG still
     * present; it is null until the first buildViewerHtml call.
     */
    private static String mem;
    /**
     * Theme engine instance from the theme plugin; it stays null until initThemeEngine has
     * resolved every method handle, so a failed lookup is tried again on the next call.
     */
    private static Object cssEngine;
    private static Method mGetLastModifiedHash;
    private static Method mGetLastModified;
    private static Method mGetCompiledTheme;
    private static Method mGetAvailableThemes;
    /**
     * lastModified is the newest timestamp seen across resources and the theme, used for the
     * client cache check; mhash is the theme engine's last seen hash, where 0 means no theme has
     * been seen.
     */
    private static long lastModified, mhash;
    
    /**
     * Writes a string and the byte array to the output stream, each prefixed by its length
     * 
     * @param outputStream the output stream
     * @param msg the message
     * @param bytes the data of the resource
     * @throws IOException is thrown during write
     */
    public static void writeStringAndBytes( OutputStream outputStream, String msg, byte[] bytes )
        throws IOException
    {
        // Layout is a 4-byte little-endian length, the message bytes, another 4-byte length, then
        // the data; a 3-byte message with 2 data bytes gives 4+3+4+2 = 13 bytes.
        // readStringsAndBytes reverses this, so both must keep matching string conversions.
        byte[] bytesMsg = ReportHelper.stringToBytes( msg );
        outputStream.write( toLittleEndianBytes( bytesMsg.length ) );
        outputStream.write( bytesMsg );
        outputStream.write( toLittleEndianBytes( bytes.length ) );
        outputStream.write( bytes );
    }

    /**
     * Reads what writeStringAndBytes wrote: each string with the byte array written after it.
     *
     * @param data the written data
     * @return the byte arrays by their strings, in the order they were written
     */
    public static Map<String, byte[]> readStringsAndBytes( byte[] data )
    {
        Map<String, byte[]> result = new LinkedHashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN );
        // At least 8 bytes are needed for the two length prefixes, and fewer trailing bytes are
        // ignored. A length larger than what remains makes get throw BufferUnderflowException, and
        // a negative length fails the array allocation.
        while( buffer.remaining() >= 8 )
        {
            byte[] msg = new byte[buffer.getInt()];
            buffer.get( msg );
            byte[] bytes = new byte[buffer.getInt()];
            buffer.get( bytes );
            // A repeated string replaces the earlier array but keeps its first insertion position
            // in the LinkedHashMap.
            result.put( ReportHelper.bytesToString( msg ), bytes );
        }
        return result;
    }

    /**
     * Resolves the engine once, then on every call checks that the viewer theme is still listed
     * among the available themes. Returns false when the plugin is inactive or the theme is
     * missing. Reflection failures propagate as Throwable to the callers, which log them.
     */
    private static boolean initThemeEngine() throws Throwable
    {
        PluginManager plugin = PluginManager.getInstance();
        if( cssEngine == null )
        {
            if( !plugin.isActive( "theme" ) )
            {
                return false;
            }
            Class<?> classTE = plugin.getPlugin( "theme" ).getClassLoader()
                .loadClass( "com.inet.shared.plugins.theme.server.ThemeEngineFactory" );
            Object factory = PluginManager.getInstance().getExtension( classTE );
            Method m = classTE.getMethod( "getThemeEngine", String.class, boolean.class );
            Object instance = m.invoke( factory, VIEWER_NAME, Boolean.FALSE );
            Class<?> classCSS = instance.getClass();
            mGetLastModifiedHash = classCSS.getMethod( "getLastModifiedHash" );
            mGetLastModified = classCSS.getMethod( "getLastModified", String.class );
            mGetCompiledTheme = classCSS.getMethod( "getCompiledTheme", String.class, boolean.class );
            mGetAvailableThemes = classCSS.getMethod( "getAvailableThemes" );
            // Assigned only after all four method handles were found, so the null check above
            // stays true if any lookup threw.
            cssEngine = instance;
        }
        if( !((ArrayList<?>)mGetAvailableThemes.invoke( cssEngine ) ).contains( VIEWER_NAME  ) )
        {
            return false;
        }
        return true;
    }
    
    /**
     * Read the compiled theme.
     * @param minimal passed on to the theme engine
     * 
     * @return the compiled css or null if not exist
     */
    public static String readCompiledTheme( boolean minimal )
    {
        try
        {
            if( !initThemeEngine() )
            {
                return null;
            }
            // The stream is closed by try-with-resources; a null stream or any error yields null,
            // so buildViewerHtml falls back to the bundled stylesheet.
            try( InputStream stream = (InputStream)mGetCompiledTheme.invoke( cssEngine, VIEWER_NAME, minimal ) )
            {
                if( stream == null )
                {
                    return null;
                }
                return ReportHelper.bytesToString( IoUtils.readBytes( stream ) );
            }
        }
        catch( Throwable t )
        {
            LogManager.getDefaultLogger().error( t );
        }
        return null;
    }
    
    /**
     * Without an available theme this returns true only once, when a theme had been seen before
     * (mhash nonzero), and resets both stored values so the page is rebuilt with the fallback CSS.
     * With a theme, a changed hash or a theme timestamp newer than lastModified counts as a
     * change. Errors are logged and count as unchanged.
     */
    private static boolean isModified()
    {
        boolean isChanged = false;
        try
        {
            if( !initThemeEngine() )
            {
                if( mhash != 0 )
                {
                    mhash = 0;
                    lastModified = 0;
                    return true;
                }
                return false;
            }
            long newHash = ((Long)mGetLastModifiedHash.invoke( cssEngine )).longValue();
            if( mhash != newHash )
            {
                isChanged = true;
                // The new hash is stored at once, while lastModified is only raised later, when
                // buildViewerHtml reads the compiled theme.
                mhash = newHash;
            }
            else if( getLastModified2() > lastModified )
            {
                isChanged = true;
            }
        }
        catch( Throwable e )
        {
            LogManager.getDefaultLogger().error( e );
        }
        return isChanged;
    }

    /**
     * Returns the theme engine's timestamp for the viewer theme, or -1 when the engine is
     * unavailable or the call fails, so a missing theme never counts as newer in isModified.
     */
    private static long getLastModified2()
    {
        long time = -1;
        try
        {
            if( !initThemeEngine() )
            {
                return time;
            }
            time = ((Long)mGetLastModified.invoke( cssEngine, VIEWER_NAME ) ).longValue();
        }
        catch( Throwable e )
        {
            LogManager.getDefaultLogger().error( e );
        }
        return time;
    }
    
    private static long getLatestModified()
    {
        // Used after the compiled theme was read, so the stored time covers both the resources
        // read so far and the theme.
        return Math.max( lastModified, getLastModified2() );
    }

    /**
     * Reads the viewer.html content.
     * 
     * @return the complete html content as byte
     * @throws IOException
     */
    public static byte[] getHtml() throws IOException
    {
        return buildViewerHtml( null, null );
    }

    /**
     * Reads the viewer.html content.
     * 
     * @return the complete html content as byte, or null if the client copy is still current
     * @throws IOException
     */
    static byte[] buildViewerHtml( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // Rebuilds the template when the theme changed or nothing is cached yet; each readResource
        // call raises lastModified as a side effect.
        if( isModified() || mem == null )
        {
            String html = readResource( "viewer/viewer.html" );

            String css = readCompiledTheme( false );
            if( css == null )
            {
                css = readResource( "viewer/css/corporatedesign.css" );
            }
            else
            {
                // Only the theme path merges in the theme timestamp; the fallback stylesheet's
                // time is already counted by readResource.
                lastModified = getLatestModified();
            }
            String eventsJs = readResource( "viewer/events.js" );
            String functionsJs = readResource( "viewer/functions.js" );
            String printJs = readResource( "viewer/print.js" );
            String searchJs = readResource( "viewer/search.js" );
            String exportJs = readResource( "viewer/export.js" );
            String grouptreeJs = readResource( "viewer/grouptree.js" );
            String tapbarJs = readResource( "viewer/tapbar.js" );
            String menubarJs = readResource( "viewer/menubar.js" );
            String promptsJs = readResource( "viewer/prompts.js" );
            String scriptJs = readResource( "viewer/script.js" );
            // The order of concatenation is the order in which the scripts appear in the page.
            String params = eventsJs + functionsJs + grouptreeJs + searchJs + exportJs + menubarJs + promptsJs + tapbarJs
                + printJs + scriptJs;

            html = html.replace( "$CSS", css ).replace( "$SCRIPT", params );

            // Add code to cache

            mem = html;
        }
        if( response != null )
        {
            // Skipped when response is null, as on the getHtml path; per the method's contract, a
            // current client copy yields null instead of a body.
            if( ServletUtils.checkLastModified( request, response, lastModified ) )
            {
                return null;
            }
        }
        
        String initObj = "var PROMPT = ";
        // request is null only on the getHtml path, which gives an empty prompt array.
        Properties params = request != null ? ErrorResponder.getPromptProperties( request ) : null;
        if( params != null )
        {
            initObj += ErrorResponder.toJavaScript( params );
        }
        else
        {
            initObj += "new Array();";
        }

        // $PROMPT and $LANG are substituted into a new string on each call, leaving mem reusable
        // for later requests.
        String allData = mem.replace( "$PROMPT", initObj );
        
        Properties lang = Messages.getBundleProperties( "com.inet.report.renderer.html.i18n.LanguageResources" );
        Json j = new Json();
        String init = "var i18n = " + j.toJson( lang ) + ";";
        
        return ReportHelper.stringToBytes( allData.replace( "$LANG", init ) );
    }

    private static String readResource( String path ) throws IOException, FileNotFoundException
    {
        // The relative path resolves against the package of HtmlExporter, not of this class.
        URL css = HtmlExporter.class.getResource( path );
        if (css != null) {
            // The connection's last-modified value, which is 0 when unknown, can only raise the
            // stored time.
            lastModified = Math.max( lastModified, css.openConnection().getLastModified() );
            return ReportHelper.bytesToString( IoUtils.readUrlBytes( css ) );
        } else {
            throw new FileNotFoundException( path );
        }
    }

    /**
     * Converts an integer into a byte array in little endian format.
     *
     * @param data integer to convert.
     * @return byte array
     */
    public static byte[] toLittleEndianBytes( int data )
    {
        // Least significant byte first: 300 (0x12C) becomes {0x2C, 0x01, 0x00, 0x00}; a negative
        // value keeps its two's-complement bytes.
        byte[] result = new byte[4];
        result[3] = (byte)( data >> 24 );
        result[2] = (byte)( data >> 16 );
        result[1] = (byte)( data >> 8 );
        result[0] = (byte)data;
        return result;
    }

}
