package com.inet.report.export;

import com.inet.report.ReportXmlWriter;
import com.inet.report.ReportEngine;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;
import com.inet.report.DocumentInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

import com.inet.lib.layout2.IoUtils;

/**
 * Writes reports as archives. The parts of a report are first written to a
 * temporary directory, which is then packed into a zip file or copied to a
 * target directory.
 */
public class ResourceStore implements ReportFileConstants {

    /**
     * Saves the report as an archive to the specified file.
     * <p>
     * If saving fails, the file is deleted.
     *
     * @param re ReportEngine to be saved
     * @param file the file to write to
     * @throws ReportException2 if an error occurs saving the report
     * @throws IOException if an I/O error occurs
     *
     * @see #saveToStream(ReportEngine, OutputStream, URL)
     */
    public static void saveToFile(ReportEngine re, File file) throws ReportException2, IOException {
        FileOutputStream fos = new FileOutputStream( file );
        boolean isOk = false;
        try {
            URL url = file.toURI().toURL();

            saveToStream( re, fos, url );
            isOk = true;
        } finally {
            // The stream is closed before the delete, so no open handle can block removing the
            // partial file.
            fos.close();
            // isOk is still false if saveToStream threw, so a half-written archive is not left
            // behind.
            if( !isOk && file.exists() ) {
                file.delete();
            }
        }
    }

    /**
     * Saves the report as a zip archive to the specified stream.
     * <p>
     * The stream is closed when the archive has been written.
     *
     * @param re ReportEngine to be saved
     * @param out the stream to write to
     * @param url the URL set as report URL of the engine when saving is successful
     * @throws ReportException2 if an error occurs saving the report
     * @throws IOException if an I/O error occurs
     *
     * @see #saveToFile(ReportEngine, File)
     */
    public static void saveToStream( ReportEngine re, OutputStream out, URL url ) throws ReportException2,
            IOException
    {
        File tempdir = null;
        try {
            tempdir = getTempDir( re );
            // Order matters: the parts go first, then mimetype, then the manifest, which lists
            // whatever is in the temp directory at that point.
            writeMainParts( re );
            writeMimetype( re, "application/crystalclear.report" );
            writeManifest( re );
            byte[] image = re.getReportDefinition().getThumbnailData();
            writeThumbnail( re, image );
            // The report URL is changed only after the archive has been written completely.
            zipDirectory( tempdir, out );
            re.setReportUrl( url );
        } catch( IOException ex ) {
            ReportHelper.printStackTrace( ex );
            throw ex;
        } catch( ReportException2 ex ) {
            ReportHelper.printStackTrace( ex );
            throw ex;
        } finally {
            // Dropping the map entry makes the next getTempDir call for this engine create a new
            // directory, not reuse the deleted one. This runs on success and on failure.
            tempDirs.remove( Integer.valueOf( System.identityHashCode( re ) ) );
            IoUtils.deleteDir( tempdir );
        }
    }

    /**
     * Saves the meta properties to the report in the metaproperties.xml file.
     *
     * @param re the report engine
     * @throws IOException if a error occurs
     */
    private static void writeMetaProperties( ReportEngine re ) throws IOException {
        // An existing metaproperties.xml in the temp directory is overwritten.
        OutputStream metaPropertiesOutput = new FileOutputStream( new File( getTempDir( re ), "metaproperties.xml" ) );
        filterProperties( re.getDefaultProperties() ).storeToXML( metaPropertiesOutput,
                                                                  "Meta properties which are accessible via Engine.getMetaProperties()" );
        metaPropertiesOutput.close();
    }

    /**
     * Saves the meta properties in a sub report engine.
     *
     * @param re the sub report engine
     * @param subReportIndex the index of the sub report
     * @throws IOException if a error occurs
     */
    private static void writeSubMetaProperties( ReportEngine re, int subReportIndex ) throws IOException,
            ReportException2
    {
        // The directory belongs to the parent engine, so this file ends up in the parent's
        // archive.
        File subDir = new File( getTempDir( re.getParentEngine() ), "Sub_" + subReportIndex );
        subDir.mkdir();
        File metaPropertiesFile = new File( subDir, "metaproperties.xml" );
        OutputStream metaPropertiesOutput = new FileOutputStream( metaPropertiesFile );
        filterProperties( re.getDefaultProperties() ).storeToXML( metaPropertiesOutput,
                                                                  "Meta properties which are accessible via Engine.getMetaProperties()" );
        metaPropertiesOutput.close();
    }

    /**
     * Removes entries from the properties, which could not be stored in the
     * properties xml file.
     *
     * @param source the global meta properties
     * @return a filtered properties object which can be stored.
     */
    private static Properties filterProperties( Properties source )
    {
        Properties target = new Properties();
        for( Map.Entry<Object, Object> entry : source.entrySet() )
        {
            Object key = entry.getKey();
            Object value = entry.getValue();
            // Properties.storeToXML accepts only String keys and values, so every other entry is
            // dropped.
            if( key instanceof String && value instanceof String) {
                target.put( key, value );
            }
            // Break point providers are stored under the fixed key "BreakPointData" in place of
            // their own key. If there are several, the last one iterated wins.
            if( key instanceof String && value instanceof GenericBreakPointProvider )
            {
                target.put( "BreakPointData", ((GenericBreakPointProvider)value).getBreakPointData() );
            }
        }
        return target;
    }

    /**
     * Stores the report to the specified directory.
     *
     * @param re the report definition
     * @param dir the directory to save the report to.
     * @throws ReportException2 if a error occurs
     * @throws IOException if a error occurs
     */
    public static void updateFile(ReportEngine re, File dir) throws ReportException2,
            IOException {
        File tempdir = null;
        try {
            tempdir = getTempDir(re);
            writeMainParts(re);
            writeMimetype(re, "application/crystalclear.report");
            writeManifest(re);
            byte[] image = re.getReportDefinition().getThumbnailData();
            writeThumbnail(re, image);

            // Stale content is removed before copying, so files that are no longer part of the
            // report do not survive in the target directory.
            if( dir.exists() )
            {
                // remove the files of the target directory and the sub directories which are not part of the new content
                deleteUnlisted( dir, "", collectSubDirs( "", tempdir, new HashSet<>() ) );
            }
            IoUtils.copyRecursive(tempdir, dir);
        } catch(IOException ex) {
            ReportHelper.printStackTrace(ex);
            throw ex;
        } catch(ReportException2 ex) {
            ReportHelper.printStackTrace(ex);
            throw ex;
        } finally {
            tempDirs.remove(Integer.valueOf(System.identityHashCode(re)));
            IoUtils.deleteDir(tempdir);
        }
    }

    private static Set<String> collectSubDirs( String path, File parent, Set<String> subDirs) {
        File[] files = parent.listFiles();
        if( files != null )
        {
            for( File f : files )
            {
                if( f.isDirectory() )
                {
                    // Paths are built relative to the temp root, so they can be compared with the
                    // ones built in deleteUnlisted.
                    String fullPath = path.length() == 0 ? f.getName() : "/"+f.getName();
                    subDirs.add( fullPath );
                    collectSubDirs(fullPath, f, subDirs);
                }
            }
        }
        return subDirs;
    }

    private static void deleteUnlisted( File dir, String path, Set<String> keepSubDirs ) {
        File[] files = dir.listFiles( REPORT_FILE_FILTER );
        if(files!=null) {
            for( File f : files ) {
                if( f.isDirectory() ) {
                    String fullPath = path.length() == 0 ? f.getName() : "/"+f.getName();
                    // Only subdirectories that also exist in the new temp content are kept and
                    // cleaned recursively. The others are removed with their contents.
                    if( !keepSubDirs.contains( fullPath ) ) {
                        // directory is not part of the new content
                        IoUtils.deleteDir( f );
                    } else {
                        deleteUnlisted( f, fullPath, keepSubDirs );
                    }
                } else {
                    // Every file passing the filter is deleted; the copy below writes the current
                    // ones again.
                    f.delete();
                }
            }
        }
    }

    /**
     * Writes the <code>manifest.xml</code> file, which lists the files
     * written into the report.
     *
     * @param re the source report engine
     * @throws IOException if a I/O error occurs
     */
    private static void writeManifest( ReportEngine re ) throws IOException {
        File packageDir = getTempDir( re );
        ArrayList<String> list = new ArrayList<String>();
        // The listing is taken before META-INF is created, so in a fresh temp directory the
        // manifest does not list itself. Anything written after this call, such as the thumbnail,
        // is not listed either.
        for( File file : packageDir.listFiles() ) {
            addManifestEntries( file, "", list );
        }

        File metaInfDir = new File( packageDir, "META-INF" );
        metaInfDir.mkdir();
        PrintWriter writer = openWriter( new File( metaInfDir, "manifest.xml" ) );

        int indent = 0;
        writeIndentedLine( writer, "<?xml version=\"1.0\" encoding=\"utf-8\"?>", indent );
        // The post-increment keeps the root tag at indent 0 and puts the entries at indent 1, i.e.
        // two spaces.
        writeIndentedLine( writer, "<manifest xmlns=\"http://www.inetsoftware.de:manifest:1.0\">", indent++ );
        for( String currLine : list ) {
            writeIndentedLine( writer, currLine, indent );
        }
        // The closing tag goes back to indent 0 and is written without a trailing line break.
        writeIndented( writer, "</manifest>", --indent );
        writer.flush();
        writer.close();
    }

    /**
     * Adds entries to the <code>manifest.xml</code> file.
     * <p>
     * This recursive method traverses the file system starting with the specified
     * base directory.
     *
     * @param file the file to write to the manifest
     * @param path the path of the <code>file</code> in the target directory
     * @param list an <code>ArrayList</code> to which the entries are added
     */
    private static void addManifestEntries( File file, String path, ArrayList<String> list ) {
        String mimetype = "";
        String manifestPath = "";
        if( file.isDirectory() ) {
            String extendedPath = path + file.getName() + "/";
            // Directories are listed with an empty media type and a trailing slash, e.g.
            // "Pictures/", before their contents.
            list.add( manifestEntry( mimetype, extendedPath ) );
            for( File currFile : file.listFiles() ) {
                addManifestEntries( currFile, extendedPath, list );
            }
        } else {
            String name = file.getName();
            if( name.equals( "mimetype" ) ) {
                mimetype = "application/crystalclear.report";
                manifestPath = "/";
                // The mimetype entry is always moved to the top of the manifest, with "/" as its
                // path.
                list.add( 0, manifestEntry( mimetype, manifestPath ) );
            } else {
                manifestPath = path + name;
                if( name.endsWith( ".xml" ) ) {
                    mimetype = "text/xml";
                } else {
                    // With no dot in the name, lastIndexOf gives -1 and the whole name becomes the
                    // extension. For example "logo.jpg" gives "image/jpeg" and "data" gives
                    // "image/data".
                    String extension = name.substring( name.lastIndexOf( '.' ) + 1 );
                    if( extension.equals( "jpg" ) || extension.equals( "jpe" ) ) {
                        extension = "jpeg";
                    }
                    mimetype = "image/" + extension;
                }
                list.add( manifestEntry( mimetype, manifestPath ) );
            }
        }
    }

    /**
     * Returns a <code>&lt;file-entry&gt;</code> tag as a string for the
     * <code>manifest.xml</code> file.
     *
     * @param mimetype the mimetype of the entry
     * @param fullPath the full path of the entry
     * @return a <code>&lt;file-entry&gt;</code> tag
     */
    private static String manifestEntry( String mimetype, String fullPath ) {
        return "<file-entry media-type=\"" + mimetype + "\" full-path=\"" + fullPath + "\"/>";
    }

    /**
     * Writes the <code>mimetype</code> file.
     *
     * @param re the source report engine
     * @param mimetype the mimetype to write
     * @throws IOException if a I/O occurs
     */
    private static void writeMimetype( ReportEngine re, String mimetype ) throws IOException {
        PrintWriter writer = openWriter( new File( getTempDir( re ), "mimetype" ) );
        writer.print( mimetype );
        writer.close();
    }

    /**
     * Writes thumbnails.
     *
     * @param re the source report engine
     * @param image the thumbnail data
     * @throws IOException if a I/O occurs
     */
    public static void writeThumbnail( ReportEngine re, byte[] image ) throws IOException {
        // A null image writes nothing and creates no Thumbnails directory.
        if( image != null ) {
            File thumbDir = new File( getTempDir( re ), "Thumbnails" );
            thumbDir.mkdir();
            File imgFile = new File( thumbDir, "thumbnail.png" );
            FileOutputStream fileOut = new FileOutputStream( imgFile );
            fileOut.write( image );
            fileOut.close();
        }
    }

    /**
     * Writes the content file and its related meta file.
     *
     * @param re the source report engine
     * @throws ReportException2 on report formatting errors
     * @throws IOException if a I/O occurs
     */
    private static void writeMainParts( ReportEngine re ) throws ReportException2, IOException {
        ReportXmlWriter.writeReport( contentWriter( re ), re );
        writeMeta( re );
        writeMetaProperties( re );
    }

    /**
     * Writes the specified sub-report.
     *
     * @param subReport the source engine
     * @param subReportIndex the index of the sub report
     * @throws ReportException2 on report format errors
     *
     * @throws IOException if a IO error occurs
     */
    public static void writeSubReport( ReportEngine subReport, int subReportIndex ) throws ReportException2, IOException {
        // The parent engine is passed, so the content lands in "Sub_<index>" under the parent's
        // temp directory, next to the sub meta files.
        ReportXmlWriter.writeReport( subContentWriter( subReport.getParentEngine(), subReportIndex ), subReport );
        writeSubMeta( subReport, subReportIndex );
        writeSubMetaProperties( subReport, subReportIndex );
    }

    /**
     * Adds a picture to the target report.
     *
     * @param re the source report engine
     * @param name the picture name
     * @param data the picture as a stream
     * @throws IOException if a I/O occurs
     */
    public static void addPicture( ReportEngine re, String name, InputStream data ) throws IOException {
        File picDir = new File( getTempDir( re ), "Pictures" );
        picDir.mkdir();
        File picFile = new File( picDir, name );
        // The output stream is closed by copyStream. An existing picture with the same name is
        // overwritten.
        copyStream( data, new FileOutputStream( picFile ) );
    }

    /**
     * Adds a picture to the target sub-report.
     *
     * @param subReport the source engine
     * @param subReportIndex the index of the sub report
     * @param name the picture name
     * @param data the picture as a stream
     * @throws IOException if a IO error occurs
     *
     * @throws ReportException2 on report format errors
     */
    public static void addSubPicture(ReportEngine subReport, int subReportIndex, String name, InputStream data)
            throws IOException, ReportException2{
        // Sub-report files live in "Sub_<index>" inside the parent engine's temp directory. mkdir
        // returning false for an existing directory is ignored.
        File subDir = new File(getTempDir(subReport.getParentEngine()), "Sub_" + subReportIndex);
        subDir.mkdir();
        File picDir = new File(subDir, "Pictures");
        picDir.mkdir();
        File picFile = new File(picDir, name);
        // copyStream closes both streams.
        ResourceStore.copyStream(data, new FileOutputStream(picFile));
    }

    /**
     * Adds translations to the target report.
     *
     * @param re the source report engine
     * @param language the language code
     * @param data the content as a byte array
     * @throws IOException if a I/O occurs
     */
    public static void addTranslation( ReportEngine re, String language, byte[] data ) throws IOException {
        File resourceDir = new File( getTempDir( re ), "Resources" );
        resourceDir.mkdir();
        // The language code is appended directly: "de" gives "translationde.properties", and an
        // empty code gives "translation.properties".
        File file = new File( resourceDir, "translation" + language + ".properties" );
        FileOutputStream fileOut = new FileOutputStream( file );
        fileOut.write( data );
        fileOut.close();
    }

    /**
     * Save option options.xml
     *
     * @param re the source report engine
     * @param data the content as a byte array
     * @throws IOException if a IO error occurs
     */
    public static void writeOptions( ReportEngine re, byte[] data ) throws IOException
    {
        File resourceDir = new File( getTempDir( re ), "Resources" );
        resourceDir.mkdir();
        // An existing options.xml is replaced.
        File file = new File( resourceDir, "options.xml" );
        FileOutputStream fileOut = new FileOutputStream( file );
        fileOut.write( data );
        fileOut.close();
    }

    /**
     * Checks whether a picture with the specified name already exists in the report.
     *
     * @param re the source report engine
     * @param name the picture name
     * @return <code>true</code> if the picture exists, <code>false</code> otherwise
     * @throws IOException if a I/O occurs
     */
    public static boolean hasPicture( ReportEngine re, String name ) throws IOException {
        // getTempDir creates the temp directory if none exists yet, even though this is only a
        // check.
        File picDir = new File( getTempDir( re ), "Pictures" );
        return new File( picDir, name ).exists();
    }

    /**
     * Checks whether the specified picture exists in the specified sub-report.
     *
     * @param subReport the source engine
     * @param subReportIndex the index of the sub report
     * @param name the picture name
     * @return a boolean.
     * @throws IOException if a IO error occurs
     *
     * @throws ReportException2 on report format errors
     */
    public static boolean hasSubPicture(ReportEngine subReport, int subReportIndex, String name)
            throws IOException, ReportException2{
        // No directories are created here; a missing "Sub_<index>" simply gives false.
        File subDir = new File(getTempDir(subReport.getParentEngine()), "Sub_" + subReportIndex);
        File picDir = new File(subDir, "Pictures");
        return new File(picDir, name).exists();
    }

    /**
     * Copies input stream to output stream.
     * <p>
     * <b>Note:</b> both streams are closed at the end of this method!
     *
     * @param in input stream
     * @param out output stream
     * @throws IOException if things go wrong
     */
    public static final void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[2048];
        int len;
        // read returns -1 only at end of stream, so a 0-byte read just loops.
        while((len=in.read(b)) >= 0) {
            out.write(b, 0, len);
        }
        // Both streams are closed here, so callers pass a fresh FileOutputStream and do not close
        // it themselves.
        in.close();
        out.close();
    }

    /**
     * Writes the <code>meta.xml</code> file.
     *
     * @param re the source report engine
     * @throws IOException if a I/O occurs
     * @throws ReportException2 if a RPT exception occurs
     */
    private static void writeMeta( ReportEngine re ) throws IOException, ReportException2 {
        PrintWriter writer = openWriter( new File( getTempDir( re ), "meta.xml" ) );
        writeMetaXml( re.getReportDefinition(), writer );
    }

    /**
     * Writes the <code>meta.xml</code> file in a sub report dir.
     *
     * @param re the source report engine
     * @param subReportIndex the index of the sub-report
     * @throws IOException if a I/O occurs
     * @throws ReportException2 if a RPT exception occurs
     */
    private static void writeSubMeta( ReportEngine re, int subReportIndex ) throws IOException,
            ReportException2 {
        File subDir = new File( getTempDir( re.getParentEngine() ), "Sub_" + subReportIndex );
        subDir.mkdir();
        PrintWriter writer = openWriter( new File( subDir, "meta.xml" ) );
        writeMetaXml( re.getReportDefinition(), writer );
    }

    /**
     * Writes the <code>meta.xml</code> file.
     *
     * @param report the source document information object
     * @param writer the <code>PrintWriter</code> to be used for writing
     * @throws ReportException2 if a RPT exception occurs
     */
    static void writeMetaXml( DocumentInfo report, PrintWriter writer ) throws ReportException2 {
        String author = report.getAuthor();
        Date created = report.getCreated();
        String keywords = report.getKeywords();
        String comments = report.getComments();
        String title = report.getReportTitle();
        String subject = report.getSubject();
        String template = report.getTemplate();
        Date modified = null;
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = ReportHelper.getDocumentBuilderFactory().newDocumentBuilder();
        } catch( ParserConfigurationException ex ) {
            ReportHelper.printStackTrace( ex );
            return;
        }
        Document doc = documentBuilder.newDocument();
        Element meta = doc.createElement( "Meta" );
        doc.appendChild( meta );
        meta.setAttribute( "xmlns", "http://www.inetsoftware.de:meta:1.0" );
        if( author != null ) {
            meta.appendChild( createTextElement( doc, "Author", author ) );
        }
        if( keywords != null ) {
            // Keywords are split on commas and trimmed: "sales, q1 ,west" gives three Keyword
            // elements. StringTokenizer skips empty tokens, so "a,,b" gives two.
            StringTokenizer tokens = new StringTokenizer( keywords, "," );
            while( tokens.hasMoreTokens() ) {
                meta.appendChild( createTextElement( doc, "Keyword", tokens.nextToken().trim() ) );
            }
        }
        if( comments != null ) {
            meta.appendChild( createTextElement( doc, "Comments", comments ) );
        }
        if( title != null ) {
            meta.appendChild( createTextElement( doc, "Title", title ) );
        }
        if( subject != null ) {
            meta.appendChild( createTextElement( doc, "Subject", subject ) );
        }
        if( template != null ) {
            meta.appendChild( createTextElement( doc, "Template", template ) );
        }
        // "hh" is the 12-hour clock, so only the AM/PM marker tells morning from afternoon.
        // Locale.US keeps that marker in English.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.US);
        if(created != null) {
            meta.appendChild(createTextElement(doc, "Created", sdf.format(created)));
        }
        // The report's modified date is set here, as a side effect of writing, even if the
        // transform below fails.
        modified = new Date();
        report.setModified(modified);
        meta.appendChild(createTextElement(doc, "LastSaved",
                sdf.format(modified)));

        TransformerFactory factory = TransformerFactory.newInstance();
        try {
            javax.xml.transform.Transformer transformer = factory.newTransformer();
            // The document is first rendered to UTF-8 bytes and decoded back, then written as text
            // to the writer, which encodes it again.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            OutputStreamWriter out = new OutputStreamWriter(bOut, "UTF8");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            String str = bOut.toString("UTF8");
            writer.write(str);
        } catch( TransformerConfigurationException ex ) {
            ReportHelper.printStackTrace( ex );
        } catch( TransformerException ex ) {
            ReportHelper.printStackTrace( ex );
        } catch( UnsupportedEncodingException ex ) {
            ReportHelper.printStackTrace( ex );
        }
        // The caller's writer is closed here, including after a transform error.
        writer.flush();
        writer.close();
    }

    /**
     * Creates a text element.
     *
     * @param document target document to be written
     * @param name tag name
     * @param content tag value
     * @return the text element
     */
    private static Element createTextElement( Document document, String name, String content ) {
        Element element = document.createElement( name );
        element.setTextContent( content );
        return element;
    }

    /**
     * Returns a string of the form <code>&lt;nm&gt;</code>
     *
     * @param nm tag name
     * @return a string tag
     */
    public static String tag( String nm ) {
        return "<" + nm + ">";
    }

    /**
     * Writes text to the specified writer with indentation.
     *
     * @param writer writer to write to
     * @param str text to be written
     * @param indentCount indentation length; if negative, a zero-length indentation is assumed
     */
    private static void writeIndented( PrintWriter writer, String str, int indentCount ) {
        // A negative count skips the loop, so it behaves like zero.
        for( int i = 0; i < indentCount; i++ ) {
            writer.print( "  " );
        }
        writer.print( str );
    }

    /**
     * Writes text to the specified writer with indentation and with EOL at the
     * end of line.
     *
     * @param writer writer to write to
     * @param str text to be written
     * @param indentCount indentation length; if negative, a zero-length indentation is assumed
     */
    private static void writeIndentedLine( PrintWriter writer, String str, int indentCount ) {
        writeIndented( writer, str, indentCount );
        writer.println();
    }

    /**
     * Creates a zipfile in the specified stream.
     * <p>
     * The <code>mimetype</code> file is written as the first entry.
     *
     * @param dir base directory to be saved
     * @param out output stream
     * @throws IOException if things go wrong
     */
    private static void zipDirectory( File dir, OutputStream out ) throws IOException {
        ZipOutputStream zipOut = new ZipOutputStream( out );
        File[] files = dir.listFiles();
        // Arrays.sort on objects is stable, so moving "mimetype" to the front leaves all other
        // entries in listFiles order.
        Arrays.sort( files, new Comparator<File>() {
            public int compare( File f1, File f2 ) {
                String first = "mimetype";
                if( first.equals( f1.getName() ) ) {
                    return -1;
                }
                if( first.equals( f2.getName() ) ) {
                    return 1;
                }
                return 0;

            }
        } );
        for( File f : files ) {
            addToZip( f, zipOut, "" );
        }
        zipOut.close();
    }

    /**
     * Adds a file to the specified Zipfile.
     *
     * @param file file to be added
     * @param zipOut zip output stream
     * @param path path of the file
     * @throws IOException if things go wrong
     */
    private static void addToZip( File file, ZipOutputStream zipOut, String path ) throws IOException {
        if( file.isDirectory() ) {
            File[] dirFiles = file.listFiles();
            String extendedPath = path + file.getName() + "/";
            for( File currFile : dirFiles ) {
                addToZip( currFile, zipOut, extendedPath );
            }
        } else {
            byte[] tempBuffer = new byte[2048];
            int letti;
            String name = file.getName();

            FileInputStream fileIn = new FileInputStream( file );
            ZipEntry zipEntry = new ZipEntry( path + name );
            // The ZIP format needs size, compressed size and CRC before putNextEntry for a STORED
            // entry, or ZipOutputStream throws. The CRC comes from the literal text, not the file,
            // so it matches only while writeMimetype is called with exactly this string. Only the
            // top-level "mimetype" matches, because the entry name includes the path.
            if ("mimetype".equals(zipEntry.getName())) {
                zipEntry.setMethod(ZipEntry.STORED);
                zipEntry.setCompressedSize(file.length());
                zipEntry.setSize(file.length());
                CRC32 crc = new CRC32();
                crc.update("application/crystalclear.report".getBytes());
                zipEntry.setCrc(crc.getValue());
            }
            zipOut.putNextEntry( zipEntry );
            // read returns -1 at end of file, which ends the loop.
            while( (letti = fileIn.read( tempBuffer )) > 0 ) {
                zipOut.write( tempBuffer, 0, letti );
            }
            zipOut.closeEntry();
            // The file is closed only after a successful copy of the entry.
            fileIn.close();
        }
    }


    /**
     * Returns a print writer for the report content.
     *
     * @param re the source report engine
     * @return a print writer for the report content
     * @throws IOException if a I/O occurs
     */
    private static PrintWriter contentWriter( ReportEngine re ) throws IOException {
        return openWriter( new File( getTempDir( re ), "content.xml" ) );
    }

    /**
     * Creates a content writer.
     *
     * @param subReport the source engine
     * @param subReportIndex the index of the sub report
     * @return The file writer to write the content.
     * @throws IOException if a IO error occurs
     */
    private static PrintWriter subContentWriter(ReportEngine subReport, int subReportIndex)
            throws IOException {
        // The engine given here must be the one whose temp directory holds the sub-report folder;
        // writeSubReport passes the parent.
        File subDir = new File(getTempDir(subReport), "Sub_" + subReportIndex);
        subDir.mkdir();
        return openWriter(new File(subDir, "content.xml"));
    }

    /** The temporary dirs. */
    private static Hashtable<Integer, File> tempDirs = new Hashtable<Integer, File>();

    /**
     * Creates (if necessary) and returns a temporary directory.
     *
     * @param re the source report engine
     * @return a directory where temporary files can be created
     * @throws IOException if a I/O occurs
     */
    private static File getTempDir( ReportEngine re ) throws IOException {
        // Directories are keyed by identity hash, not equals, so each engine instance gets its own
        // directory until its entry is removed. If "rep_12345" already exists on disk,
        // "rep_12345_1", "rep_12345_2", ... are tried in turn.
        Integer id = Integer.valueOf( System.identityHashCode( re ) );
        File file = tempDirs.get( id );
        if( file == null ) {
            String tempdirName = System.getProperty( "java.io.tmpdir" );
            file = new File( new File( tempdirName ), "rep_" + id );
            int instance = 1;
            while( file.exists() ) {
                file = new File( new File( tempdirName ), "rep_" + id + "_" + instance++ );
            }
            file.mkdir();
            tempDirs.put( id, file );
        }
        return file;
    }

    /**
     * Create a buffered PrintWriter.
     *
     * @param file the file to write to
     * @return the PrintWriter
     * @throws IOException if a IO error occurs
     */
    private static PrintWriter openWriter(File file) throws IOException {
        BufferedOutputStream buffOut = new BufferedOutputStream( new FileOutputStream( file ) );
        // All text parts are written as UTF-8, matching the encoding declared in the manifest
        // header.
        return new PrintWriter( new OutputStreamWriter( buffOut, "UTF8" ) );
    }

    /**
     * @param i the index number
     * @return the temp dir used by sub report no i
     */
    public static File getSubDir(int i) {
        // The directory is only named here, not created.
        String tempdirName = System.getProperty( "java.io.tmpdir" );
        return new File( new File( tempdirName ), "sub_"+i );
    }

    /**
     * Utility to get a temp dir for an arbitrary object, which is unique and consistent. It uses getSubDir(int).
     *
     * @param parent The object for which the temp dir is needed.
     * @return A temp dir.
     *
     * @see #getSubDir(int)
     */
    public static File getSubDirFor(Object parent) {
        if( parent == null ) {
            // System.identityHashCode(null) is 0, so without this check a null parent would
            // quietly map to "sub_0".
            throw new NullPointerException();
        }
        return getSubDir( System.identityHashCode( parent ) );
    }

    /**
     * Packs the sub report object i into a zip file in temp dir "sub_i".
     *
     * @param subReport the source report engine
     * @param i the index number
     * @throws ReportException2 on report formatting error
     * @throws IOException if a I/O occurs
     */
    public static void zipSubReport( ReportEngine subReport, int i ) throws ReportException2,
            IOException {
        // The sub report is zipped together with the whole temp directory of its parent engine,
        // into a file named after the sub report's identity hash. The FileOutputStream is closed
        // by zipDirectory.
        File dir = getSubDirFor( subReport );
        dir.deleteOnExit();
        ReportEngine mainReport = subReport.getParentEngine();
        File mainDir = null;
        try {
            mainDir = getTempDir(mainReport);
            ResourceStore.writeSubReport( subReport, i );
            ResourceStore.zipDirectory( mainDir, new FileOutputStream( dir ) );
        } catch( IOException ex ) {
            ReportHelper.printStackTrace( ex );
            throw ex;
        } catch( ReportException2 ex ) {
            ReportHelper.printStackTrace( ex );
            throw ex;
        } finally {
            // The parent's temp directory is forgotten and deleted even on success, so anything
            // else written there before this call is gone afterwards.
            tempDirs.remove( Integer.valueOf(
                System.identityHashCode( mainReport ) ) );
            IoUtils.deleteDir( mainDir );
        }
    }
}
