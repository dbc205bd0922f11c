// Stand-in for the PDF library's class com.sun.pdfview.font.otf.OTFPool; the PDF fonts are read by Apache PDFBox.
package com.sun.pdfview.font.otf;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.sun.pdfview.PDFParser;

/**
 * The TrueType and OpenType font files of some folders, found by font name.
 */
public class OTFPool
{
    private final Map<String, File> fonts = new ConcurrentHashMap<>();

    /**
     * Add the font files of the folders and their sub folders.
     *
     * @param fontPaths the folders, blank entries are skipped
     */
    public void init( String[] fontPaths )
    {
        for( String fontPath : fontPaths )
        {
            if( fontPath.trim().isEmpty() || !new File( fontPath.trim() ).isDirectory() )
            {
                continue;
            }
            try( Stream<Path> files = Files.walk( Paths.get( fontPath.trim() ), 4 ) )
            {
                files.filter( p -> p.toString().toLowerCase( Locale.ROOT ).matches( ".*\\.(ttf|otf)" ) ).forEach( this::add );
            }
            catch( IOException ex )
            {
                PDFParser.LOGGER.warn( "Cannot read font folder " + fontPath + ": " + ex );
            }
        }
    }

    private void add( Path path )
    {
        try
        {
            Font font = Font.createFont( Font.TRUETYPE_FONT, path.toFile() );
            fonts.putIfAbsent( key( font.getPSName() ), path.toFile() );
            fonts.putIfAbsent( key( font.getFontName( Locale.ROOT ) ), path.toFile() );
        }
        catch( Exception ex )
        {
            PDFParser.LOGGER.debug( "No font file " + path + ": " + ex );
        }
    }

    /**
     * @param fontName the name of a PDF font, maybe with subset prefix
     * @return the font file or null
     */
    public File find( String fontName )
    {
        return fonts.get( key( fontName.substring( fontName.indexOf( '+' ) + 1 ) ) );
    }

    private static String key( String name )
    {
        return name.toLowerCase( Locale.ROOT ).replaceAll( "[^a-z0-9]", "" );
    }
}
