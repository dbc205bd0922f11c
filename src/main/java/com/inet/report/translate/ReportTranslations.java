/*
 * Holds a report's translations as raw properties-file bytes keyed by a locale suffix such as
 * "_de_DE", together with two options: whether paragraphs are translated as a whole and the name
 * of an optional server-side resource bundle. The constructor reads both from a report file's
 * entries and options XML, and writeTo stores them back into a report. getResourceBundle resolves
 * a locale to the closest stored translation and chains it with the server bundle and the
 * environment's default bundle in a CompositeBundle, whose lookups try each bundle in that order
 * and fall back to the key itself. getProperties and setProperties let a caller edit the stored
 * file for one locale.
 */
package com.inet.report.translate;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportHelper;
import com.inet.report.biff.LocaleUtils;
import com.inet.report.export.ResourceStore;
import com.inet.report.export.ZipReportFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Data class for storing the translations of a report like translated property files.
 */
public class ReportTranslations implements Serializable
{
    /**
     * Maps a locale key, the part of the file name between RESOURCE_PREFIX and RESOURCE_SUFFIX
     * such as "_de_DE" or "" for the base file, to the stored properties bytes, which stay
     * unparsed until a bundle or Properties object is requested.
     */
    private final Hashtable<String, byte[]> translations;

    private static final String RESOURCE_PREFIX = "Resources/translation";

    private static final String RESOURCE_SUFFIX = ".properties";

    private static final String USE_PARAGRAPH_TAG = "UseParagraph";

    private static final String RESOURCE_BUNDLE_TAG = "ResourceBundle";

    private boolean useParagraph;

    private String resourceBundleName;

    /**
     * Create the translations from the entries of a report file.
     * <p>
     * Use the {@link ReportTranslationFactory} to create a new translation and apply it to a report.
     * <p>
     * Use the {@link ReportTranslations#getProperties(Locale)} to fill the translation property file.
     * 
     * @param zip the report file with the translations or <code>null</code> for empty translations
     */
    ReportTranslations( ZipReportFile zip )
    {
        this.translations = new Hashtable<String, byte[]>();
        if( zip == null )
        {
            return;
        }
        // Only entries named like Resources/translation*.properties are taken; fileNameToKey
        // returns null for every other entry of the report file.
        Set<Entry<String, byte[]>> resourceSet = zip.getEntries().entrySet();
        for( Entry<String, byte[]> entry : resourceSet )
        {
            String key = entry.getKey();
            key = fileNameToKey( key );
            if( key != null )
            {
                translations.put( key, entry.getValue() );
            }
        }
        // A report file without options leaves useParagraph false and no server bundle name.
        loadOptions( zip );
    }

    private void loadOptions( ZipReportFile zip )
    {
        byte[] data = zip.getOptions();
        if( data == null )
        {
            return;
        }
        try
        {
            ByteArrayInputStream bai = new ByteArrayInputStream( data );
            DocumentBuilderFactory factory = ReportHelper.getDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse( bai );
            Element eOptions = doc.getDocumentElement();
            NodeList nl = eOptions.getChildNodes();
            for( int i = 0; i < nl.getLength(); i++ )
            {
                Node node = nl.item( i );
                // Only direct element children of the root are read and unknown tags are ignored;
                // any parse failure is logged and leaves the options at their current values.
                if( node.getNodeType() == Node.ELEMENT_NODE )
                {
                    String nodeName = node.getNodeName();
                    String value = node.getTextContent();
                    if( nodeName.equals( USE_PARAGRAPH_TAG ) )
                    {
                        // Boolean.parseBoolean yields true only for "true" in any letter case; any
                        // other text gives false.
                        useParagraph = Boolean.parseBoolean( value );
                    }
                    else if( nodeName.equals( RESOURCE_BUNDLE_TAG ) )
                    {
                        resourceBundleName = value;
                    }
                }
            }
        }
        catch( Exception e )
        {
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Get a ResourceBundle with the translations for the passed locale and begin the search with the child locale.
     * 
     * @param locale Locale from the client.
     * @return ResourceBundle or null if not found
     */
    public ResourceBundle getResourceBundle( Locale locale )
    {
        // Bundles are consulted in the order they are added: the stored translation for the
        // closest locale, then the named server bundle, then the environment default.
        CompositeBundle parent = new CompositeBundle();
        String key = findAvailableKey( locale );
        if( key != null )
        {
            try
            {
                LocalizedBundle bundle = new LocalizedBundle( new ByteArrayInputStream( translations.get( key ) ), toLocale( key ) );
                parent.addBundle( bundle );
            }
            catch( IOException ex )
            {
                ReportHelper.printStackTrace( ex );
                // An unreadable stored translation makes the whole lookup return null instead of
                // falling back to the other bundles.
                return null;
            }
        }
        try
        {
            // optional bundle from the server
            if( resourceBundleName != null && resourceBundleName.length() > 0 )
            {
                // Loaded through the class loader from ClassLoaderManager; a missing bundle or
                // other error is logged and the lookup goes on without it.
                ResourceBundle bundle = ResourceBundle.getBundle( resourceBundleName, locale, ClassLoaderManager.getClassLoader() );
                parent.addBundle( bundle );
            }
        }
        catch( Exception e )
        {
            ReportHelper.printStackTrace( e );
        }
        // default bundle of the report environment
        parent.addBundle( ReportEnvironment.getDefaultBundle( locale ) );

        // Only empty when no stored translation matched, no server bundle loaded and the default
        // bundle is null, because addBundle drops null.
        if( parent.size() == 0 )
        {
            return null;
        }
        return parent;
    }

    /**
     * Get the property file from the application as editable properties.
     * 
     * @param locale Locale from the client.
     * @return Properties
     */
    public Properties getProperties( Locale locale )
    {
        // Uses the same fallback as getResourceBundle, so for de_DE this may return the properties
        // stored for de or for the base file, while setProperties for de_DE writes to the exact
        // de_DE key.
        String key = findAvailableKey( locale );
        if( key == null )
        {
            return null;
        }
        byte[] buffer = translations.get( key );
        if( buffer != null )
        {
            try
            {
                Properties props2 = new Properties();
                // Properties.load reads the bytes as ISO 8859-1 with escapes, the same encoding
                // Properties.store writes in setProperties.
                props2.load( new ByteArrayInputStream( buffer ) );
                return props2;
            }
            catch( IOException e )
            {
                ReportHelper.printStackTrace( e );
            }
        }
        return null;
    }

    /**
     * Store the property file back in the application
     * 
     * @param locale current client locale
     * @param props filled and ready properties, <code>null</code> removes the translation of the locale
     */
    public void setProperties( Locale locale, Properties props )
    {
        try
        {
            // The key is the exact locale with no fallback, so storing or removing for de_DE never
            // touches a de entry.
            String key = localeToKey( locale );
            if( props == null)
            {
                translations.remove( key );
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            props.store( bos, null );
            translations.put( key, bos.toByteArray() );
        }
        catch( IOException ex )
        {
            ReportHelper.printStackTrace( ex );
        }
    }

    /**
     * Get all stored locales.
     * 
     * @return locale list
     */
    public List<Locale> getLocales()
    {
        ArrayList<Locale> list = new ArrayList<Locale>();
        // One locale per stored translation file, in the unspecified iteration order of the
        // Hashtable.
        for( String key : translations.keySet() )
        {
            if( key != null )
            {
                list.add( toLocale( key ) );
            }
        }
        return list;
    }

    /**
     * Set if an paragraph should be translated or only the simple texts.
     * 
     * @param useParagraph <code>true</code> if paragraph should be translated
     */
    public void setUseParagraph( boolean useParagraph )
    {
        this.useParagraph = useParagraph;
    }

    /**
     * Get if paragraph should be translated or only the simple texts.
     * 
     * @return <code>true</code> if paragraph should be translated
     */
    public boolean isUseParagraph()
    {
        return useParagraph;
    }

    /**
     * Set the resource bundle to use on the server and should be used for undefined translations.
     * 
     * @param bundleName name of the resource bundle
     */
    public void setResourceBundleName( String bundleName )
    {
        resourceBundleName = bundleName;
    }

    /**
     * Get the resource bundle to use on the server and should be used for undefined translations.
     * 
     * @return name of the resource bundle
     */
    public String getResourceBundleName()
    {
        return resourceBundleName;
    }

    private Locale toLocale( String key )
    {
        // Leading underscores are stripped, so the key "_de_DE" is parsed as "de_DE".
        while( key.startsWith( "_" ) )
        {
            key = key.substring( 1 );
        }
        return LocaleUtils.parseLocale( key );
    }

    private String fileNameToKey( String fileName )
    {
        if( fileName.startsWith( RESOURCE_PREFIX ) && fileName.endsWith( RESOURCE_SUFFIX ) )
        {
            // For "Resources/translation_fr.properties" this yields "_fr", and the base file
            // "Resources/translation.properties" yields "".
            return fileName.substring( RESOURCE_PREFIX.length(), fileName.length() - RESOURCE_SUFFIX.length() );
        }
        return null;
    }

    private String localeToKey( Locale locale )
    {
        // Locale.toString gives for example "de_DE"; the underscore prefix makes the key match the
        // file name suffix, while a locale whose string is empty maps to "", the base file.
        String key = locale.toString();
        if( key.length() > 0 )
        {
            return "_" + key;
        }
        return "";
    }

    private String findAvailableKey( Locale locale )
    {
        // prefer exact match
        String key = localeToKey( locale );
        // Drops the last "_" segment until a stored key is found: for de_DE_POSIX it tries
        // "_de_DE_POSIX", "_de_DE", "_de" and then "", and it returns null only when even "" is
        // absent, since "" holds no underscore.
        while( translations.get( key ) == null )
        {
            int idx = key.lastIndexOf( '_' );
            if( idx < 0 )
            {
                return null;
            }
            // try without variant and country
            key = key.substring( 0, idx );
        }
        return key;
    }

    void writeTo( ReportEngine engine )
    {
        Set<Entry<String, byte[]>> entries = translations.entrySet();
        for( Entry<String, byte[]> entry : entries )
        {
            String key = entry.getKey();
            if( key != null )
            {
                try
                {
                    // Each translation is handed to ResourceStore with its locale key; a failure
                    // for one locale is logged and the others are still written.
                    ResourceStore.addTranslation( engine, key, entry.getValue() );
                }
                catch( IOException ex )
                {
                    ReportHelper.printStackTrace( ex );
                }
            }
        }
        writeOptions( engine );
    }

    private void writeOptions( ReportEngine engine )
    {
        DocumentBuilder builder;
        try
        {
            builder = ReportHelper.getDocumentBuilderFactory().newDocumentBuilder();
        }
        catch( ParserConfigurationException ex )
        {
            ReportHelper.printStackTrace( ex );
            return;
        }
        Document doc = builder.newDocument();
        Element options = doc.createElement( "Options" );
        doc.appendChild( options );
        options.setAttribute( "xmlns", "http://www.vendor.example:options:1.0" );
        boolean hasOptions = false;
        // Only a true flag is written, because a missing element already reads back as false in
        // loadOptions.
        if( useParagraph )
        {
            hasOptions = true;
            Element useP = doc.createElement( USE_PARAGRAPH_TAG );
            useP.setTextContent( Boolean.toString( useParagraph ) );
            options.appendChild( useP );
        }
        if( resourceBundleName != null && resourceBundleName.length() > 0 )
        {
            hasOptions = true;
            Element bundle = doc.createElement( RESOURCE_BUNDLE_TAG );
            bundle.setTextContent( resourceBundleName );
            options.appendChild( bundle );
        }
        // Without any option no options file is written at all, which loadOptions treats the same
        // as default options.
        if( !hasOptions )
        {
            // write no file
            return;
        }
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStreamWriter output = new OutputStreamWriter( bos, "UTF8" );
            transformer.transform( new DOMSource( doc ), new StreamResult( output ) );
            ResourceStore.writeOptions( engine, bos.toByteArray() );
        }
        catch( Exception e )
        {
            ReportHelper.printStackTrace( e );
        }

    }

    /**
     * Keeps the locale of the stored translation, because a PropertyResourceBundle built directly
     * from a stream reports no locale of its own; CompositeBundle.getLocale then finds it here.
     */
    private static class LocalizedBundle extends PropertyResourceBundle
    {
        private final Locale locale;

        public LocalizedBundle( InputStream stream, Locale locale ) throws IOException
        {
            super( stream );
            this.locale = locale;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Locale getLocale()
        {
            return locale;
        }
    }

    /**
     * Combines several bundles into one: a key is looked up in each bundle in the order added and
     * the first hit wins, and a key found nowhere resolves to itself, so getString does not fail
     * for it.
     */
    private static class CompositeBundle extends ResourceBundle
    {

        private ArrayList<ResourceBundle> bundles = new ArrayList<ResourceBundle>();

        void addBundle( ResourceBundle newBundle )
        {
            if( newBundle == null )
            {
                return;
            }
            bundles.add( newBundle );
        }

        /**
         * @return count of the contained bundles
         */
        int size()
        {
            return bundles.size();
        }

        @Override
        public Locale getLocale()
        {
            // Reports the locale of the first bundle that has one, so a matched stored translation
            // decides the locale ahead of the server and default bundles.
            for( ResourceBundle bundle : bundles )
            {
                Locale locale = bundle.getLocale();
                if( locale != null )
                {
                    return locale;
                }
            }
            return null;
        }

        @Override
        public Enumeration<String> getKeys()
        {
            // Walks the bundles lazily in order and yields each key once, even when several
            // bundles define it.
            return new Enumeration<String>()
            {

                private String nextKey;

                private HashSet<String> seenKeys = new HashSet<String>();

                private Enumeration<String> currentKeys;

                private int index;

                @Override
                public boolean hasMoreElements()
                {
                    // Loops until a new key is found or the bundles run out; nextKey holds one key
                    // ahead, so repeated calls to hasMoreElements do not skip keys.
                    while( nextKey == null )
                    {
                        if( currentKeys == null )
                        {
                            if( bundles.size() > index )
                            {
                                ResourceBundle rb = bundles.get( index++ );
                                currentKeys = rb.getKeys();
                            }
                            else
                            {
                                return false;
                            }
                        }
                        while( nextKey == null && currentKeys.hasMoreElements() )
                        {
                            String key = currentKeys.nextElement();
                            // HashSet.add returns false for a key already yielded by an earlier
                            // bundle, and that key is skipped.
                            if( seenKeys.add( key ) )
                            {
                                nextKey = key;
                                return true;
                            }
                        }
                        // This bundle is used up, so the next turn of the loop opens the next one.
                        currentKeys = null;
                    }
                    return nextKey != null;
                }

                @Override
                public String nextElement()
                {
                    if( hasMoreElements() )
                    {
                        String n = nextKey;
                        nextKey = null;
                        return n;
                    }
                    throw new NoSuchElementException();
                }
            };
        }

        @Override
        protected Object handleGetObject( String key )
        {
            if( key == null )
            {
                return null;
            }
            for( ResourceBundle rb : bundles )
            {
                try
                {
                    // An absent key throws MissingResourceException, which moves the search on to
                    // the next bundle.
                    return rb.getString( key );
                }
                catch( MissingResourceException e )
                {
                    // wrong bundle or key not found
                }
            }
            // Falling back to the key leaves untranslated texts unchanged instead of failing.
            return key;
        }
    }
}
