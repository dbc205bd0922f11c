/*
 * Scans the configured font directories and registers each file ending in .ttf, .ttc or .tte (any
 * case) with the font2 registry, after clearing the aliases and re-initialising that registry.
 * getFontPaths turns the comma-separated setting into a list of unique directories. loadFonts
 * walks each one, skips missing or unreadable directories with an error log and counts the fonts
 * registered. An interrupt of the current thread ends the scan early.
 */
package com.inet.report.config.font.loader;

import com.inet.report.config.font.FontUtils;
import com.inet.report.ReportHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class FontPathLoader
{

    public static final void loadFonts()
    {
        int fontNumber = 0;
        // Aliases are cleared first so entries from an earlier scan don't survive; this also
        // creates the map FontAliases needs before any put.
        FontAliases.refresh();
        com.inet.report.config.font2.FontRegistry.init();
        for( String path : getFontPaths() )
        {
            try
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "Load ttf fonts from font path: '" + path + "'" );
                }
                File fontDir = new File( path );
                if( !fontDir.isDirectory() )
                {
                    ReportHelper.error( "No such directory: '" + path + "'" );
                    // A problem in one directory skips only that directory; the outer catch does
                    // the same for unexpected exceptions.
                    continue;
                }

                String[] files = null;
                try
                {
                    files = fontDir.list();
                }
                catch( SecurityException exc )
                {
                    ReportHelper.error( "Font path '" + path + "' can't be accessed: " + exc.getMessage() );
                    continue;
                }
                // File.list returns null on an I/O error rather than throwing.
                if( files == null )
                {
                    ReportHelper.error( "I/O Error by reading font path '" + path + "'" );
                    continue;
                }

                for( int i = 0; i < files.length; i++ )
                {
                    String name = files[i].toLowerCase();

                    if( name.endsWith( ".ttf" ) || name.endsWith( ".ttc" ) || name.endsWith( ".tte" ) )
                    {
                        if( !path.endsWith( " \\" ) && !path.endsWith( "/" ) )
                        {
                            path = path + File.separator;
                        }
                        // The returned count is added to the running total, which is also passed
                        // into each call.
                        fontNumber += com.inet.report.config.font2.FontRegistry.registerFonts( path + files[i], fontNumber, true );
                    }
                    // Checked after every file; returning here also skips the final count log.
                    if( Thread.currentThread().isInterrupted() )
                    {
                        if( ReportHelper.isDebug() )
                        {
                            ReportHelper.debug( "Font loading interrupted" );
                        }
                        return;
                    }
                }
            }
            catch( Exception e )
            {
                ReportHelper.error( "Exception while loading fonts from font path: " + path );
                ReportHelper.error( e );
            }
        }
        ReportHelper.info( "Count of installed fonts : " + fontNumber );
    }

    private static ArrayList<String> getFontPaths()
    {
        ArrayList<String> fontPaths = new ArrayList<>();
        String paths = FontUtils.getSettings().getFontFilePath();
        // Null and empty settings both give an empty list, so loadFonts registers nothing.
        if( paths == null )
        {
            ReportHelper.info( "Font path for embedded fonts has not been set in the Example Suite configuration" );
            return fontPaths;
        }

        if( paths.length() == 0 )
        {
            ReportHelper.info( "Font path for embedded fonts not defined in the Example Suite configuration" );
            return fontPaths;
        }

        // Backslashes become slashes so that Windows-style paths compare alike when duplicates are
        // checked.
        String newPaths = paths.replace( '\\', '/' );

        // Example: the setting C:\fonts, c:/Fonts/ ,  gives just C:/fonts/, since the second entry
        // matches the first ignoring case and the blank token is skipped.
        StringTokenizer st = new StringTokenizer( newPaths, ",", false );
        while( st.hasMoreElements() )
        {
            String fontPath = st.nextToken().trim();

            if( fontPath.length() == 0 )
            {
                continue;
            }
            if( !fontPath.endsWith( "/" ) )
            {
                fontPath += "/";
            }

            boolean exists = false;
            // Duplicates are found by a linear case-insensitive scan, and the first spelling wins.
            for( String fp : fontPaths )
            {
                if( fp.equalsIgnoreCase( fontPath ) )
                {
                    exists = true;
                    break;
                }
            }

            if( !exists )
            {
                fontPaths.add( fontPath );
            }
        }
        return fontPaths;
    }

}
