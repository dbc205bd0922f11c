package com.inet.report.config.font;

import com.inet.lib.layout2.JavaVersionInfo;
import com.inet.report.ReportHelper;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Font provider for the fonts of the font registry and the fonts of the graphics environment.
 */
public class FontRegistry2 extends FontProvider implements ChangeListener{

    /**
     * Shared instance, created once by the static block below. Replace it only through setInstance
     * so the change-listener registration stays in step.
     */
    private static FontRegistry2 instance;

    private String defaultFamily = "SansSerif";

    private GraphicsEnvironment graphicsEnvironment;

    private List<FontDescriptor> installedFonts = new ArrayList<FontDescriptor>();

    private List<FontDescriptor> fontList;

    /**
     * Runs at class load. It builds the instance on the local graphics environment and registers
     * it with FontRegistry.
     */
    static
    {
        setInstance( new FontRegistry2( GraphicsEnvironment.getLocalGraphicsEnvironment() ) );
    }

    FontRegistry2(GraphicsEnvironment graphicsEnvironment) {
        this.graphicsEnvironment = graphicsEnvironment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Events fire only when a list was actually loaded. Clearing fontList makes the next
        // getAvailableFonts call load the list again.
        if( fontList != null )
        {
            fontList = null;
            fireChangeEvent();
        }
    }

    /**
     * @return the instance
     */
    public static FontRegistry2 getInstance()
    {
        return instance;
    }

    /**
     * @param instance the instance to set
     */
    static void setInstance( FontRegistry2 instance )
    {
        // The previous instance is unregistered first so it stops receiving registry changes.
        // Passing null leaves no listener registered.
        if( FontRegistry2.instance != null )
        {
            FontRegistry.removeChangeListener( FontRegistry2.instance );
        }
        FontRegistry2.instance = instance;
        if( instance != null )
        {
            FontRegistry.addChangeListener( instance );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FontDescriptor> getAvailableFonts()
    {
        // Lazy load under the instance lock. The second check inside the lock keeps two threads
        // that both saw null from loading twice.
        if( fontList == null )
        {
            synchronized( this )
            {
                if( fontList == null )
                {
                    fontList = loadFonts();
                }
            }
        }
        return fontList;
    }

    /**
     * This method is used for lazy loading.
     * 
     * @return the list of fonts
     */
    protected List<FontDescriptor> loadFonts()
    {
        List<FontDescriptor> fonts = FontRegistry.getFontList();
        // The copy is taken before any system or standard fonts are added, so isSupported is true
        // only for fonts from the registry list.
        installedFonts = new ArrayList<FontDescriptor>( fonts );
        if( isUseSystemFonts() )
        {
            // scan for system fonts
            for( Font font : graphicsEnvironment.getAllFonts() )
            {
                // The system font's English family name is matched against the registry fonts. On
                // a hit the registry entry is marked substituted instead of being added twice.
                int ix = indexOfFamily( fonts, font.getFamily( Locale.ENGLISH ) );
                if( ix == -1 )
                {
                    fonts.add( new FontDescriptor( font.getFamily(), font.getFamily( Locale.ENGLISH ) ) );
                }
                else
                {
                    fonts.get( ix ).markSubstituted();
                }
            }

            // register the font files of the fonts that were not found in the graphics environment
            for( int i = 0; i < fonts.size(); i++ )
            {
                FontDescriptor desc = fonts.get( i );
                if( !desc.isSubstituted() )
                {
                    registerEmbeddedFont( desc );
                }
            }
        }
        else
        {
            // With system fonts disabled, the standard fonts are appended and no font files are
            // registered.
            fonts.addAll( STANDARD_FONTS );
        }
        // The list is sorted case-insensitively by localized name, and writeXml emits fonts in
        // this order.
        Collections.sort( fonts, new LocalizedNameComparator() );
        return fonts;
    }

    /**
     * Whether the fonts of the graphics environment are used.
     * 
     * @return the system font setting of the font settings
     */
    protected boolean isUseSystemFonts()
    {
        return FontUtils.getSettings().isSystemFontsEnabled();
    }

    /**
     * Register the font file of a font descriptor in the local graphics environment.
     *
     * @param fd The font descriptor whose font file is registered.
     */
    private void registerEmbeddedFont( FontDescriptor fd )
    {
        // GraphicsEnvironment.registerFont exists only from Java 6 on, so older runtimes skip
        // registration.
        if( JavaVersionInfo.getJavaVersion() >= 1.6 )
        {
            String path = fd.getFontPath();
            try
            {
                if( path != null )
                {
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont( Font.createFont( Font.TRUETYPE_FONT, new File( path ) ) );
                }
            }
            catch( Throwable t )
            {
                // Any failure, such as a missing file or a file that is not TrueType, is logged
                // and skipped so loading continues. The path is logged only in debug mode.
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( path );
                }
                ReportHelper.printStackTrace( t );
            }
        }
    }

    /**
     * Find font in the font list. First check for non localized name then for localized name
     * 
     * @param fonts the font list
     * @param family the family name
     * @return position of font in fonts list or -1 if not found
     */
    private static int indexOfFamily( List<FontDescriptor> fonts, String family )
    {
        // There are two passes, both case-insensitive. An exact name match anywhere in the list
        // wins over a localized-name match that appears earlier.
        for( int i = 0; i < fonts.size(); i++ )
        {
            FontDescriptor next = fonts.get( i );
            if( next.getName().equalsIgnoreCase( family ) )
            {
                return i;
            }
        }
        for( int i = 0; i < fonts.size(); i++ )
        {
            FontDescriptor next = fonts.get( i );
            if( next.getLocalizedName().equalsIgnoreCase( family ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the default font family
     */
    @Override
    public String getDefaultFont()
    {
        return defaultFamily;
    }

    /**
     * @param descriptor the font to check
     * @return <code>true</code> if the font is in the font list of the registry
     */
    @Override
    public boolean isSupported( FontDescriptor descriptor )
    {
        // installedFonts is empty until the first loadFonts call, so this returns false before
        // that.
        return installedFonts.contains( descriptor );
    }

    /**
     * Write available fonts.
     * 
     * @param out stream to write on
     */
    public void writeXml( ByteArrayOutputStream out )
    {
        List<FontDescriptor> fonts = getAvailableFonts();
        DocumentBuilder docBuilder = null;
        try
        {
            docBuilder = FontUtils.newDocumentBuilderFactory().newDocumentBuilder();
        }
        catch( ParserConfigurationException e1 )
        {
            // A parser configuration failure is thrown; transform failures below are only logged
            // and may leave out partly written or empty.
            throw new IllegalStateException( e1 );
        }
        Document doc = docBuilder.newDocument();
        Element fontList = doc.createElement( "Fonts" );
        doc.appendChild( fontList );

        Iterator<FontDescriptor> iterator = fonts.iterator();
        while( iterator.hasNext() )
        {
            Element fe = doc.createElement( "Font" );
            FontDescriptor fd = iterator.next();
            fe.setAttribute( "localized-name", fd.getLocalizedName() );
            fe.setAttribute( "name", fd.getName() );
            fe.setAttribute( "embedded", fd.isEmbedded() + "" );
            // The "installed" attribute carries isSubstituted, and "symbolic" carries isBundled.
            fe.setAttribute( "installed", fd.isSubstituted() + "" );
            fe.setAttribute( "symbolic", fd.isBundled() + "" );
            fontList.appendChild( fe );
        }

        TransformerFactory af = TransformerFactory.newInstance();
        try
        {
            Transformer t = af.newTransformer();
            // Output is encoded as UTF-8.
            OutputStreamWriter w = new OutputStreamWriter( out, "UTF8" );
            t.transform( new DOMSource( doc ), new StreamResult( w ) );
        }
        catch( TransformerConfigurationException e )
        {
            ReportHelper.error( e );
        }
        catch( UnsupportedEncodingException e )
        {
            ReportHelper.error( e );
        }
        catch( TransformerException e )
        {
            ReportHelper.error( e );
        }
    }

    /**
     * Compare FontDescriptor by localized name
     */
    private static class LocalizedNameComparator implements Comparator<FontDescriptor>
    {

        @Override
        public int compare( FontDescriptor f1, FontDescriptor f2 )
        {
            // The sort is case-insensitive, e.g. "arial" and "Arial" compare equal and keep their
            // relative order.
            return f1.getLocalizedName().compareToIgnoreCase( f2.getLocalizedName() );
        }

    }

}
