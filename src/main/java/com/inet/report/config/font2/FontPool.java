package com.inet.report.config.font2;

import com.inet.report.ReportHelper;
import com.inet.report.config.font.FontDescriptor;
import com.inet.report.config.font.loader.FontNames;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontPool
{

    /**
     * The registry is per thread. Fonts added with addTemporaryFont are found only by findFont
     * calls on the same thread.
     */
    private static ThreadLocal<HashMap<String,FontFactory>> keyMaps = new ThreadLocal<HashMap<String,FontFactory>>()
    {
        protected HashMap<String,FontFactory> createKeyMap()
        {
            return new HashMap<String,FontFactory>();
        }

        @Override
        protected HashMap<String,FontFactory> initialValue()
        {
            return createKeyMap();
        }
    };
    
    
    /**
     * A per-thread list of temp font files, deleted when that thread's holder is finalized.
     * deleteOnExit removes any rest at JVM exit.
     */
    private static ThreadLocal<TempFileCleaner> tempFiles = new ThreadLocal<TempFileCleaner>()
    {
        protected TempFileCleaner createTempHolder()
        {
            return new TempFileCleaner();
        }

        @Override
        protected TempFileCleaner initialValue()
        {
            return createTempHolder();
        }
    };
    
    
    /**
     * adds a temporary Font
     * @param fontdata the content of the font in a byte array
     */
    public static void addTemporaryFont(byte[] fontdata)
    {
        try
        {
            File tempFile = File.createTempFile( "FontPool_TTFont", ".ttf" );
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));
            bos.write( fontdata );
            bos.close();
            tempFile.deleteOnExit();
            
            FontFactory[] factories = TrueTypeParser.loadFonts( tempFile.getAbsolutePath() );
            if( factories == null )
            {
                ReportHelper.error( "Cannot add temporary font, it could not be read" );
                return;
            }
            // One file can yield several factories, and each is registered separately.
            for (FontFactory ff : factories)
            {
                String[] fontNames = ff.getFontNames();
                // A factory without names is skipped entirely, including its family-name entry.
                if(fontNames==null || fontNames.length==0)
                {
                    // no name
                    ReportHelper.error( "Cannot add temporary font, it has no name" );
                    continue;
                }
                for( String name : fontNames )
                {
                    // names accepted by matchesAlias are put under the style of the factory, all others under style 0
                    String fontKey = FontNames.getFontKey( name, ff.matchesAlias( name ) ? ff.getStyle() : 0 );
                    // A later registration under the same key replaces the earlier one.
                    keyMaps.get().put( fontKey, ff );
                }
                FontDescriptor psNameInfo = ff.getNameInfo();
                // Without a family name the temp file is not tracked for finalize cleanup and goes
                // away only at JVM exit.
                if( psNameInfo.getName() == null )
                {
                    // no family name info
                    ReportHelper.warn( "temp font family name not found" );
                    continue;
                }
                else
                {
                    // put under family name
                    String fontKey = FontNames.getFontKey( psNameInfo.getName(), ff.getStyle() );
                    keyMaps.get().put( fontKey, ff );
                    // Added once per factory that has a family name, so the same file can appear
                    // more than once.
                    tempFiles.get().files.add( tempFile );
                }
            }
        }
        catch( IOException e )
        {
            // I/O errors are only logged, and the caller gets no exception.
            ReportHelper.error( e );
        }
    }
    
    /*
     * intern helper class for deleting temp fonts in finalize phase
     */
    private static class TempFileCleaner
    {
        private List<File> files = new ArrayList<File>();
        @Override
        protected void finalize() throws Throwable
        {
            for(File f: files)
                f.delete();
            super.finalize();
        }
    }


    /**
     * Finds Font by given key
     * 
     * @param key the font key
     * @return the font registered for the key or null
     */
    static FontFactory findByKey( String key )
    {
        // Searches only the calling thread's registry.
        return keyMaps.get().get( key );
    }

    /**
     * Finds Font by the given attributes
     * 
     * @param fontName the name of the font
     * @param style an int representing the style of the searched font
     * @return the referenced font or null if not found
     */
    public static FontFactory findFont( String fontName, int style )
    {
        // Lookup order: fontName taken as a ready key, then the key for name and style, then the
        // key for name and style 0.
        FontFactory ff = findByKey( fontName );
        if( ff == null )
        {
            String key = FontNames.getFontKey( fontName, style );
            ff = findByKey( key );
        }
        // font was not exactly found so look for the family name instead
        if( ff == null )
        {
            String key = FontNames.getFontKey( fontName, 0 );
            ff = findByKey( key );
        }
        
        // still not found? Then leave and let the fallback mechanism handle that.
        
        return ff;
    }
}
