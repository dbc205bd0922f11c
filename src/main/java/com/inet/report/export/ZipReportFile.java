package com.inet.report.export;

import com.inet.lib.layout2.IoUtils;
import com.inet.report.DocumentInfo;
import com.inet.report.ReportHelper;
import com.inet.report.translate.ReportTranslationFactory;
import com.inet.report.translate.ReportTranslations;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reader for a report archive, read from a zip stream, an URL or a directory. All entries are cached as byte arrays
 * under names with "/" as separator.
 */
public class ZipReportFile implements ReportFileConstants {

    /**
     * SimpleDateFormat keeps parse state, so one instance must not fill metadata from several
     * threads at once. Locale.US fixes the AM/PM markers to the English "AM" and "PM"; "hh"
     * expects hours 01 to 12.
     */
    private DateFormat                   dateFormat = new SimpleDateFormat( DATE_PATTERN,
                                                            Locale.US );

    /**
     * Keys use "/" as separator and have no leading slash; lookups must match exactly, including
     * case.
     */
    private Hashtable<String, byte[]>    entries          = new Hashtable<>();

    private URL                          url;

    /**
     * Set as soon as any entry lies under CoreData/, even when none of them is kept; a directory
     * source never sets it.
     */
    private boolean                      hasCoreData;

    /**
     * Create a new reader with a content.
     * 
     * @param url the location of the archive
     * @throws IOException if content could not be parsed.
     */
    public ZipReportFile( URL url ) throws IOException {
        // readZipEntries closes the opened stream; url is only set after all entries have been
        // read.
        this( url.openStream() );
        this.url = url;
    }

    /**
     * Create a new reader with an zip content stream. The stream be closed after all contents have been cached.
     * 
     * @param input the zip content .
     * @throws IOException if content could not be parsed.
     */
    public ZipReportFile( InputStream input ) throws IOException {
        // The stream is closed in readZipEntries, even if reading fails.
        readZipEntries( input );
    }

    /**
     * Create a new reader with an directory.
     * 
     * @param rootDir the location of the directory
     * @throws IOException if content could not be parsed.
     */
    public ZipReportFile( File rootDir ) throws IOException {
        readDirectory( rootDir );
    }

    /**
     * 
     * @return the archive location.
     */
    public URL getURL() {
        return url;
    }

    /**
     * Removes all cached entries.
     */
    public void clear() {
        entries.clear();
    }

    private void readZipEntries( InputStream input ) throws IOException {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream( input );
            ZipEntry entry;
            while( (entry = zin.getNextEntry()) != null ) {
                if( !entry.isDirectory() ) {
                    // replace windows backslash
                    String name = entry.getName().replace( '\\', "/".charAt( 0 ) );
                    if( name.startsWith( "CoreData/" ) ) {
                        hasCoreData = true;
                        // Other CoreData entries are skipped without reading them.
                        if( !name.endsWith( ".properties" ) ) {
                            // only properties files of the CoreData directory are kept
                            continue;
                        }
                    }
                    // false because closing here would close the whole zip stream; reading stops
                    // at the end of the current entry.
                    byte[] fileData = readStream( zin, false );
                    // A later entry with the same name replaces the earlier one.
                    entries.put( name, fileData );
                }
            }
        } finally {
            if( zin != null ) {
                zin.close();
            }
        }
    }

    private void readDirectory( File rootDir ) throws IOException, FileNotFoundException {
        // Only names accepted by REPORT_FILE_FILTER are read. The result is null when rootDir
        // cannot be listed, and the FileNotFoundException below follows.
        File[] files = rootDir.listFiles( REPORT_FILE_FILTER );
        boolean valid = false;
        if( files != null ) {
            // read known files
            for( File file : files ) {
                String name = file.getName();
                if( file.isFile() ) {
                    addFile( name, file );
                    // Only a top-level content.xml makes the directory valid; sub report content
                    // alone is not enough.
                    if( CONTENT_NAME.equals( name ) ) {
                        valid = true;
                    }
                } else if( file.isDirectory() ) {
                    final String SUB_PREFIX = SUB_DIR_PREFIX + "_"; //$NON-NLS-1$
                    // From Thumbnails only thumbnail.png is taken, and from META-INF only
                    // manifest.xml.
                    if( THUMBNAILS_DIR.equals( name ) ) {
                        File thumbFile = new File( file, THUMBNAIL_NAME );
                        if( thumbFile.exists() ) {
                            addFile( THUMBNAILS_DIR + "/" + THUMBNAIL_NAME, thumbFile );
                        }
                    } else if( "META-INF".equals( name ) ) {
                        File manifestFile = new File( file, MANIFEST_NAME );
                        if( manifestFile.exists() ) {
                            addFile( META_INF + "/" + MANIFEST_NAME, manifestFile );
                        }
                    } else if( name.startsWith( SUB_PREFIX ) ) {
                        File contentFile = new File( file, CONTENT_NAME );
                        if( contentFile.exists() ) {
                            addFile( name + "/" + CONTENT_NAME, contentFile );
                        }
                        File metaFile = new File( file, META_NAME );
                        if( metaFile.exists() ) {
                            addFile( name + "/" + META_NAME, metaFile );
                        }
                        File metaproperties = new File( file, META_PROPERTIES_NAME );
                        if( metaproperties.exists() ) {
                            addFile( name + "/" + META_PROPERTIES_NAME, metaproperties );
                        }
                        // Every plain file in Pictures is taken, whatever its extension;
                        // subdirectories are not entered.
                        File picturesDir = new File( file, PICTURES_DIR );
                        if( picturesDir.exists() ) {
                            File[] pictures = picturesDir.listFiles();
                            if( pictures != null ) {
                                for( File pictureFile : pictures ) {
                                    if( pictureFile.isFile() ) {
                                        addFile( name + "/" + PICTURES_DIR + "/" + pictureFile.getName(), pictureFile );
                                    }
                                }
                            }
                        }
                    } else if( name.startsWith( PICTURES_DIR ) ) {
                        File[] pictures = file.listFiles();
                        if( pictures != null ) {
                            for( File pictureFile : pictures ) {
                                if( pictureFile.isFile() ) {
                                    addFile( PICTURES_DIR + "/" + pictureFile.getName(), pictureFile );
                                }
                            }
                        }
                    } else if( RESOURCES_DIR.equals( name ) ) {
                        File optionsFile = new File( file, OPTIONS_NAME );
                        if( optionsFile.exists() ) {
                            addFile( RESOURCES_DIR + "/" + OPTIONS_NAME, optionsFile );
                        }
                        File[] resource = file.listFiles();
                        if( resource != null ) {
                            for( File resourceFile : resource ) {
                                String sName = resourceFile.getName();
                                // Apart from options.xml, only translation files are taken from
                                // Resources.
                                if( resourceFile.isFile() && sName.startsWith( TRANSLATION_PREFIX ) && sName.endsWith( PROPERTIES_EXT ) ) {
                                    addFile( RESOURCES_DIR + "/" + sName, resourceFile );
                                }
                            }
                        }
                    }
                }
            }
        }
        // Thrown after all accepted files have been read; the message names the expected
        // content.xml path.
        if( !valid ) {
            if( ReportHelper.isError() ) {
                ReportHelper.error( "No content.xml file found in directory: " + rootDir.getAbsolutePath() );
            }
            throw new FileNotFoundException( rootDir.getAbsolutePath() + File.separator + CONTENT_NAME );
        }
    }

    private void addFile( String name, File f ) throws IOException {
        // replace windows backslash
        name = name.replace( '\\', "/".charAt( 0 ) );
        // readAll closes the FileInputStream after reading.
        entries.put( name, readAll( new FileInputStream( f ) ) );
    }

    /**
     * Returns data of a zip entry.
     * 
     * @param path and name of zip entry without starting slash. If the entry does not exist the result will be null
     * @see #getEntries()
     * @return the data of this entry.
     */
    public byte[] getEntry( String path ) {
        // Returns the cached array itself, so changes made by a caller show in later reads.
        return entries.get( path );
    }

    /**
     * Returns the manifest of the archive.
     * 
     * @return the data of the manifest.xml
     */
    public byte[] getManifest() {
        return getEntry( "META-INF/" + MANIFEST_NAME ); //$NON-NLS-1$
    }

    /**
     * Returns the stored thumbnail image.
     * 
     * @return the image data of the main thumbnail image
     */
    public byte[] getThumbnail() {
        return getEntry( THUMBNAILS_DIR + "/" + THUMBNAIL_NAME );
    }

    /**
     * Returns xml format with text contents.
     * 
     * @return the data of the content.xml file
     */
    public byte[] getContent() {
        return getEntry( CONTENT_NAME );
    }

    /**
     * Returns xml format with text contents of a sub report.
     * 
     * @param index the index of the sub report
     * @return the data of the content.xml file
     */
    public byte[] getSubContent( int index ) {
        // The index forms the directory name; index 2 reads "Sub_2/content.xml".
        return getEntry( SUB_DIR_PREFIX + "_" + index + "/" + CONTENT_NAME );
    }

    /**
     * Returns the meta data of the main report.
     * 
     * @return a hash table with all meta data of the main report
     * @throws IOException if entry could not be read.
     */
    public Hashtable<String, String> getMetadata() throws IOException {
        return parseMetadata( getEntry( META_NAME ) );
    }

    /**
     * Returns all meta data of a sub report.
     * 
     * @param index the index of the sub report
     * @return a hash table with all meta data of the sub report
     * @throws IOException if entry could not be read.
     */
    public Hashtable<String, String> getSubMetadata( int index ) throws IOException {
        return parseMetadata( getEntry( SUB_DIR_PREFIX + "_" + index + "/" + META_NAME ) );
    }

    /**
     * Missing data gives an empty table, so applyMetadata then sets every text field to null.
     */
    private static Hashtable<String, String> parseMetadata( byte[] stream ) throws IOException {
        Hashtable<String, String> h = new Hashtable<>();
        if( stream != null ) {
            try {
                ByteArrayInputStream is = new ByteArrayInputStream( stream );
                DocumentBuilder builder = ReportHelper.getDocumentBuilderFactory().newDocumentBuilder();
                Document d = builder.parse( is );
                NodeList nl = d.getDocumentElement().getChildNodes();
                StringBuilder keys = new StringBuilder();
                for( int i = 0; i < nl.getLength(); i++ ) {
                    Node n = nl.item( i );
                    // Only direct element children of the document element are read;
                    // getTextContent joins the text of any nested elements.
                    if( n.getNodeType() == Node.ELEMENT_NODE ) {
                        String name = n.getNodeName();
                        String value = n.getTextContent();
                        // Repeated Keyword elements are joined with commas, so "a" and "b" give
                        // "a,b"; for any other name the last occurrence wins.
                        if( KEYWORD_KEY.equals( name ) ) {
                            if( keys.length() > 0 ) {
                                keys.append( "," );
                            }
                            keys.append( value );
                        } else {
                            h.put( name, value );
                        }
                    }
                }
                if( keys.length() > 0 ) {
                    h.put( KEYWORD_KEY, keys.toString() );
                }
                builder = null;
            } catch( ParserConfigurationException e ) {
                // Malformed meta.xml is reported as a RuntimeException, not as IOException.
                throw new RuntimeException( e );
            } catch( SAXException e ) {
                throw new RuntimeException( e );
            }
        }
        return h;
    }

    /**
     * Fill all properties found in meta.xml data into a {@link DocumentInfo}.
     * 
     * @param docInfo the destination meta data of the main report
     * @throws IOException if information could not be read.
     */
    public void fillMetadata( DocumentInfo docInfo ) throws IOException {
        Hashtable<String, String> h = getMetadata();
        applyMetadata( h, docInfo );
    }

    /**
     * Fill all properties found in meta.xml data of a sub report into a {@link DocumentInfo}.
     * 
     * @param docInfo the destination meta data of the sub report
     * @param index the index of the sub report
     * @throws IOException if information could not be read.
     */
    public void fillSubMetadata( DocumentInfo docInfo, int index ) throws IOException {
        Hashtable<String, String> h = getSubMetadata( index );
        applyMetadata( h, docInfo );
    }

    private void applyMetadata( Hashtable<String, String> h, DocumentInfo docInfo ) {
        // Every text field is set even when its key is absent, so existing values are replaced by
        // null. Dates are set only when present.
        docInfo.setAuthor( h.get( AUTHOR_KEY ) );
        docInfo.setKeywords( h.get( KEYWORD_KEY ) );
        docInfo.setComments( h.get( COMMENTS_KEY ) );
        docInfo.setReportTitle( h.get( TITLE_KEY ) );
        docInfo.setSubject( h.get( SUBJECT_KEY ) );
        docInfo.setTemplate( h.get( TEMPLATE_KEY ) );
        String created = h.get( CREATED_KEY );
        Date date = null;
        if( created != null && created.length() > 0 ) {
            try {
                // Text that does not match DATE_PATTERN is logged and the date becomes null;
                // trailing text after a matching start is ignored by parse.
                date = dateFormat.parse( created );
            } catch( ParseException e ) {
                ReportHelper.printStackTrace( e );
            }
            docInfo.setCreated( date );
        }
        String modified = h.get( LAST_SAVED_KEY );
        date = null;
        if( modified != null && modified.length() > 0 ) {
            try {
                date = dateFormat.parse( modified );
            } catch( ParseException e ) {
                ReportHelper.printStackTrace( e );
            }
            docInfo.setModified( date );
        }
    }

    /**
     * Get binary image data from Report file entry "Pictures/[picture]".
     * 
     * @param picture a relative file name, may not start with slash.
     * @return image data
     */
    public byte[] getPicture( String picture ) {
        return getEntry( PICTURES_DIR + "/" + picture );
    }

    /**
     * Get binary image data from Report file entry "Sub_[index]/Pictures/[picture]".
     * 
     * @param picture a relative file name, may not start with slash.
     * @param index the index of the sub report
     * @return image data
     */
    public byte[] getSubPicture( String picture, int index ) {
        return getEntry( SUB_DIR_PREFIX + "_" + index + "/" + PICTURES_DIR + "/" + picture );
    }

    /**
     * Returns the entry "Resources/translation[shortDesc].properties".
     * 
     * @param shortDesc the part of the file name between prefix and extension
     * @return the properties data, or null
     */
    public byte[] getTranslation( String shortDesc ) {
        return getEntry( RESOURCES_DIR + "/" + TRANSLATION_PREFIX + shortDesc + PROPERTIES_EXT );
    }

    /**
     * Find the options.xml in Resources folder
     * 
     * @return the report options
     */
    public byte[] getOptions() {
        return getEntry( RESOURCES_DIR + "/" + OPTIONS_NAME );
    }

    /**
     * 
     * @return the content of the entry "mimetype", or null if there is no such entry.
     */
    public String getMimeType() {
        byte[] fileContent = getEntry( "mimetype" );
        // Decoded with the platform default charset.
        return fileContent == null ? null : new String( fileContent );
    }

    /**
     * @return ZIP entries hash table with contents as byte arrays.
     */
    public Hashtable<String, byte[]> getEntries() {
        // The live table; changes made by callers affect this reader.
        return entries;
    }

    /**
     * Read a stream into byte Array.
     * 
     * @param in the stream to read
     * @param closeStream if stream should be closed after reading
     * @return the bytes of the stream, or null if the stream is null
     * @throws IOException if reading the stream failed.
     */
    private static byte[] readStream( InputStream in, boolean closeStream ) throws IOException {
        // A null stream gives null rather than an exception.
        if( in == null ) {
            return null;
        }
        try {
            return IoUtils.readBytes( in );
        } finally {
            if( closeStream ) {
                in.close();
            }
        }
    }

    /**
     * Read a stream into byte Array and close it.
     * 
     * @param input the stream to read
     * @return the bytes of the stream
     * @throws IOException if reading the stream failed.
     */
    public static byte[] readAll( InputStream input ) throws IOException {
        return readStream( input, true );
    }

    /**
     * Read meta properties from report.
     * 
     * @return the properties
     * @throws IOException if reading the properties failed.
     */
    public Properties getMetaProperties() throws IOException {
        byte[] content = getEntry( META_PROPERTIES_NAME );
        Properties prop = new Properties();
        if( content != null ) {
            // Expects the Java properties XML format; a missing entry gives empty properties.
            prop.loadFromXML( new ByteArrayInputStream( content ) );
        }
        return prop;
    }

    /**
     * Read meta properties from sub report.
     * 
     * @param index the index of the sub report
     * @return the properties
     * @throws IOException if reading the properties failed.
     */
    public Properties getSubMetaProperties( int index ) throws IOException {
        byte[] content = getEntry( SUB_DIR_PREFIX + "_" + index + "/" + META_PROPERTIES_NAME );
        Properties prop = new Properties();
        if( content != null ) {
            prop.loadFromXML( new ByteArrayInputStream( content ) );
        }
        return prop;
    }

    /**
     * @return the instance created for this file by the {@link ReportTranslationFactory}
     */
    public ReportTranslations createDataSource() {
        return ReportTranslationFactory.create( this );
    }

    /**
     * @return true if entries of the CoreData directory are part of the report.
     */
    public boolean hasCoreDataEntries() {
        // Only set while reading a zip stream, so it is always false for a directory source.
        return hasCoreData;
    }
}
