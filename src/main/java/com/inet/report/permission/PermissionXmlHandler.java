package com.inet.report.permission;

import com.inet.lib.collections.StringIntMap;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.ReportHelper;
import com.inet.report.biff.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserAdapter;

/**
 * The XML handler for reading and writing permission files
 */
public class PermissionXmlHandler implements ContentHandler
{

    /**
     * Standard filename for permission files
     */
    public static final String FILE_NAME = "reportPermissions.xml"; //$NON-NLS-1$

    /**
     * Name of the root document tag
     */
    static final String ROOT_TAG = "reportpermissions"; //$NON-NLS-1$

    /**
     * Name of the reports tag that contains permission infos for report patterns
     */
    static final String REPORTS_TAG = "reports"; //$NON-NLS-1$

    /**
     * Name of entry tag
     */
    static final String ENTRY_TAG = "entry"; //$NON-NLS-1$

    /**
     * Name of used pattern of entries
     */
    static final String PATTERN_ATTR = "pattern"; //$NON-NLS-1$

    /**
     * Name of the type attribute of entries
     */
    static final String TYPE_ATTR = "type"; //$NON-NLS-1$

    /**
     * Value for pattern is a role
     */
    static final String ROLE_VALUE = "role"; //$NON-NLS-1$

    /**
     * Value for pattern is a user
     */
    static final String USER_VALUE = "user"; //$NON-NLS-1$

    /**
     * Specifies the name of the entry as attribute name
     */
    static final String NAME_ATTR = "name"; //$NON-NLS-1$

    /**
     * Specifies the permission of the entry as attribute name
     */
    static final String PERMISSION_ATTR = "permission"; //$NON-NLS-1$

    /**
     * Name that is used for representing the execute permission
     */
    static final String EXECUTE_NAME = "execute"; //$NON-NLS-1$

    /**
     * Name that is used for representing the read permission
     */
    static final String READ_NAME = "read"; //$NON-NLS-1$

    /**
     * Name that is used for representing the write permission
     */
    static final String WRITE_NAME = "write"; //$NON-NLS-1$

    /** start of a tag */
    public static final String LT = "<"; //$NON-NLS-1$

    /** end of a tag with line break */
    public static final String TAG_END = ">\n"; //$NON-NLS-1$

    /** question mark of the XML declaration */
    public static final String QUESTION = "?"; //$NON-NLS-1$

    /** name of the version attribute */
    public static final String VERSION_ATTR = "version"; //$NON-NLS-1$

    /** space separator */
    public static final String SPACE = " "; //$NON-NLS-1$

    /** name of the encoding attribute */
    public static final String ENCODING_ATTR = "encoding"; //$NON-NLS-1$

    /** name of the used encoding */
    public static final String UTF8 = "UTF-8"; //$NON-NLS-1$

    /** XML version */
    public static final String XML_VERSION = "1.0"; //$NON-NLS-1$

    /** slash for closing tags */
    public static final String SLASH = "/"; //$NON-NLS-1$

    /** quote for attribute values */
    public static final String QUOTE = "\""; //$NON-NLS-1$

    /** equals sign between attribute name and value */
    public static final String EQUALS = "="; //$NON-NLS-1$

    /**
     * Shared handler instance that is used for parsing and writing.
     */
    private static final PermissionXmlHandler INSTANCE = new PermissionXmlHandler();

    /**
     * Temporary variable that is used to store the calculated value in the XML handlers startElement and consumed in
     * the endElement
     */
    private ReportPermissions permissions = null;

    /**
     * Temporary variable that is used to store the calculated value in the XML handlers startElement and consumed in
     * the endElement
     */
    private String currentPattern = "*"; //$NON-NLS-1$

    /**
     * Temporary variable that is used to store the calculated value in the XML handlers startElement and consumed in
     * the endElement
     */
    private int entryType = ReportPermissions.ROLE_TYPE;

    /**
     * Temporary variable that is used to store the calculated value in the XML handlers startElement and consumed in
     * the endElement
     */
    private String userName = "administrator"; //$NON-NLS-1$

    /**
     * Temporary variable that is used to store the calculated value in the XML handlers startElement and consumed in
     * the endElement
     */
    private int entryPermission = PermissionUtil.EXECUTE;

    /**
     * Map with possible permission values. Maps strings to permission bits
     */
    private static final StringIntMap PERMISSION_NAMES = new StringIntMap();

    /**
     * prepare map for permission management
     */
    static
    {
        // These names let a file state a permission as a word instead of a number; see
        // parsePermission.
        PERMISSION_NAMES.put( EXECUTE_NAME, PermissionUtil.EXECUTE );
        PERMISSION_NAMES.put( READ_NAME, PermissionUtil.READ );
        PERMISSION_NAMES.put( WRITE_NAME, PermissionUtil.WRITE );
    }

    /**
     * Reads report permissions from a stream. This method has no prerequisites.
     *
     * @param in an input stream of a permission to be read
     * @return the read permissions
     * @throws IOException in case of an unexpected error during reading
     */
    public static synchronized ReportPermissions load( InputStream in ) throws IOException
    {
        // load and parse both reset the shared handler state, and endElement fills this object as
        // the parse proceeds.
        INSTANCE.permissions = new ReportPermissions();
        try
        {
            read( in );
        }
        catch( Exception ex )
        {
            // errors are ignored, the permissions read so far are returned
        }
        // After a read error this is whatever was stored before the failure. With an unreadable or
        // null stream it is empty.
        return INSTANCE.permissions;
    }

    private static void read( InputStream in ) throws Exception
    {
        final InputSource source = new InputSource( in );
        final SAXParser parser = ReportHelper.getSaxParserFactory().newSAXParser();
        final ParserAdapter adapter = new ParserAdapter( parser.getParser() );
        adapter.setContentHandler( INSTANCE );
        adapter.parse( source );
        in.close();
    }

    /**
     * Stores the specified permissions in a permission file. If the report permissions contain no pattern the file is
     * deleted. This method has no prerequisites.
     *
     * @param permissions the report permissions
     * @param dirUrl the url of the directory/folder where the resource file resides, not null
     * @throws IOException in case of an unexpected I/O error
     */
    public static void save( ReportPermissions permissions, URL dirUrl ) throws IOException
    {
        if( permissions == null || dirUrl == null )
        {
            return;
        }
        // The name is appended directly, so dirUrl must end with a separator.
        URL reportPermission = new URL( dirUrl.toString() + FILE_NAME );
        if( permissions.getPatterns().length == 0 )
        {
            // An empty permission set removes the file, but only for file URLs and writable files.
            // Other URLs keep their resource.
            if( reportPermission.getProtocol().equals( "file" ) ) //$NON-NLS-1$
            {
                try
                {
                    File file = new File( reportPermission.toURI() );
                    if( file.exists() && file.canWrite() )
                    {
                        file.delete();
                    }
                }
                catch( URISyntaxException e )
                {
                    // no valid file URI, nothing is deleted
                }
            }
            return;
        }

        OutputStream out = null;
        if( reportPermission.getProtocol().equals( "file" ) ) //$NON-NLS-1$
        {
            File f = IoUtils.urlToFile( reportPermission );
            out = new FileOutputStream( f );
        }
        else
        {
            URLConnection urlConnection = reportPermission.openConnection();
            // setDoOutput must be set before getOutputStream is requested.
            urlConnection.setDoOutput( true );
            out = urlConnection.getOutputStream();
        }
        OutputStreamWriter stream = new OutputStreamWriter( out, UTF8 );
        // writeDocument flushes the PrintWriter. This is required because only the underlying
        // stream is closed below, and the writers' buffered text would otherwise be lost.
        writeDocument( new PrintWriter( stream ), permissions );
        out.close();
    }

    /**
     * Export a permission to XML string
     *
     * @param permissions not null
     * @return the generated String
     */
    public static String toXml( ReportPermissions permissions )
    {
        StringWriter stringOut = new StringWriter();
        PrintWriter out = new PrintWriter( stringOut );
        writeDocument( out, permissions );
        out.flush();
        return stringOut.toString();
    }

    /**
     * Imports a permission from a XML string
     *
     * @param xml the XML, can be null or empty
     * @return the imported permission, can be empty. Never null
     */
    public static synchronized ReportPermissions parse( String xml ) throws Exception
    {
        INSTANCE.permissions = new ReportPermissions();
        // A null or blank string gives an empty ReportPermissions and is not parsed.
        if( xml != null && xml.trim().length() > 0 )
        {
            StringReader reader = new StringReader( xml );
            InputSource source = new InputSource( reader );
            SAXParser parser = ReportHelper.getSaxParserFactory().newSAXParser();
            ParserAdapter adapter = new ParserAdapter( parser.getParser() );
            adapter.setContentHandler( INSTANCE );
            adapter.parse( source );
            reader.close();
        }
        return INSTANCE.permissions;
    }

    /**
     * Method to write the whole permission file. It starts with the xml version infos, calls the method that writes all
     * pattern tags within the permission XML root tag and calls the flush() method of the print writer stream.
     *
     * @param out the print stream to write in
     * @param permissions the permissions that holds all infos
     */
    private static synchronized void writeDocument( PrintWriter out, ReportPermissions permissions )
    {
        // init
        out.print( LT + QUESTION + "xml" + attribute( VERSION_ATTR, XML_VERSION ) + attribute( ENCODING_ATTR, UTF8 ) //$NON-NLS-1$
            + QUESTION + TAG_END );
        writePatterns( out, permissions );
        // finish
        out.flush();
    }

    /**
     * write all patterns and their roles and user entries
     *
     * @param out the print stream to write in
     * @param permissions the permissions to write
     */
    private static void writePatterns( PrintWriter out, ReportPermissions permissions )
    {
        // root tag
        out.print( LT + ROOT_TAG + TAG_END );
        String[] patterns = permissions.getPatterns();
        for( int i = 0; i < patterns.length; i++ )
        {
            // Writing reuses the handler's parse fields for the current pattern and type.
            INSTANCE.currentPattern = patterns[i];
            out.print( "  " + LT + REPORTS_TAG + attribute( PATTERN_ATTR, INSTANCE.currentPattern ) + TAG_END );
            // now all roles and user permission
            // for roles
            String[] roleNames = permissions.getRoles( INSTANCE.currentPattern );
            if( roleNames != null )
            {
                for( int ii = 0; ii < roleNames.length; ii++ )
                {
                    int permissionValue = permissions.getRolePermission( INSTANCE.currentPattern, roleNames[ii] );
                    // Entries with bits 0 are not written. Reading such an entry back would only
                    // create the pattern.
                    if( permissionValue != 0 )
                    {
                        out.print( "    " + LT + ENTRY_TAG );
                        INSTANCE.entryType = ReportPermissions.ROLE_TYPE;

                        out.print( attribute( TYPE_ATTR, ROLE_VALUE ) );
                        out.print( attribute( NAME_ATTR, roleNames[ii] ) );
                        // Bits are written as numbers. parsePermission accepts these as well as
                        // the names execute, read and write.
                        out.print( attribute( PERMISSION_ATTR, "" + permissionValue ) );
                        out.print( SLASH + TAG_END );
                    }
                }
            }
            String[] userNames = permissions.getUsers( INSTANCE.currentPattern );
            if( userNames != null )
            {
                for( int ii = 0; ii < userNames.length; ii++ )
                {
                    int permissionValue = permissions.getUserPermission( INSTANCE.currentPattern, userNames[ii] );
                    if( permissionValue != 0 )
                    {
                        out.print( "    " + LT + ENTRY_TAG );
                        INSTANCE.entryType = ReportPermissions.USER_TYPE;

                        out.print( attribute( TYPE_ATTR, USER_VALUE ) );
                        out.print( attribute( NAME_ATTR, userNames[ii] ) );
                        out.print( attribute( PERMISSION_ATTR, "" + permissionValue ) );
                        out.print( SLASH + TAG_END );
                    }
                }
            }
            // after writing all role and user entries
            out.print( "  " + LT + SLASH + REPORTS_TAG + TAG_END );
        }
        out.print( LT + SLASH + ROOT_TAG + TAG_END );
    }

    /**
     * Internal helper function. Formats an attribute with name and value and escapes the value correctly.
     *
     * @param name the name of the attribute
     * @param value the value of the attribute
     * @return the formated attribute
     */
    private static String attribute( String name, String value )
    {
        // Only the value is escaped, so the name must already be a valid XML attribute name.
        return SPACE + name + EQUALS + QUOTE + escapeXml( value ) + QUOTE;
    }

    /**
     * Escapes XML characters such that they may be use without restriction in XML attribute values
     *
     * @param value the String to be escaped
     * @return an escaped version of value
     */
    private static String escapeXml( String value )
    {
        String result = FileUtil.encodeXml( value );

        return result;
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException
    {
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    @Override
    public void endDocument() throws SAXException
    {
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException
    {
        // The pattern is added on the closing tag, so a reports element without entries is still
        // kept as an empty pattern.
        if( localName.equals( REPORTS_TAG ) )
        {
            permissions.addPattern( currentPattern );
        }

        if( localName.equals( ENTRY_TAG ) )
        {
            // The entry is stored under the pattern of the most recent reports element. If there
            // is none, the current field value is used, initially "*".
            permissions.addPermission( currentPattern, entryType, userName, entryPermission );
        }

    }

    /**
     *
     * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
     */
    @Override
    public void endPrefixMapping( String prefix ) throws SAXException
    {
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
     */
    @Override
    public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException
    {
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
     */
    @Override
    public void processingInstruction( String target, String data ) throws SAXException
    {
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    @Override
    public void setDocumentLocator( Locator locator )
    {
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
     */
    @Override
    public void skippedEntity( String name ) throws SAXException
    {
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException
    {
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
     *      org.xml.sax.Attributes)
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        if( localName.equals( REPORTS_TAG ) )
        {
            this.currentPattern = attributes.getValue( PATTERN_ATTR );
        }

        if( localName.equals( ENTRY_TAG ) )
        {
            // Any type other than "role" is read as a user entry.
            if( attributes.getValue( TYPE_ATTR ).equals( ROLE_VALUE ) )
            {
                this.entryType = ReportPermissions.ROLE_TYPE;
            }
            else
            {
                this.entryType = ReportPermissions.USER_TYPE;
            }
            userName = attributes.getValue( NAME_ATTR );
            entryPermission = parsePermission( attributes.getValue( PERMISSION_ATTR ) );
        }

    }

    private int parsePermission( String value )
    {
        int perm;
        try
        {
            // A number is taken as the bit value itself. Anything else is looked up as a
            // permission name.
            perm = Integer.parseInt( value );
        }
        catch( NumberFormatException e )
        {
            perm = PERMISSION_NAMES.get( value );
        }
        return perm;
    }

    /**
     *
     * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
     */
    @Override
    public void startPrefixMapping( String prefix, String uri ) throws SAXException
    {
    }
}
