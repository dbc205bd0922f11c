/*
 * Reads permission XML into a PermissionStore and writes a store back out as XML. While parsing,
 * SAX delivers each element to startElement: a user or role element creates new PermissionFlags,
 * registers them in the store under a Principal2, and makes them the target for the permission
 * elements that follow. The shared state is the store and currentFlags, and load must set the
 * store before parsing begins. toXml first passes the current XML and the given store to load on a
 * UserRolePermissionHandler, then serializes the store with users before roles under one
 * systempermissions root.
 */
package com.inet.report.permission;

import com.inet.logging.LogManager;
import com.inet.report.ReportHelper;
import com.inet.report.permission.Principal2.PrincipalType;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Base class for loading and writing permissions.
 */
public class PermissionHandler extends DefaultHandler
{

    static final String KEY_NAME = "name";

    static final String VALUE_ATTRIBUTE = "value";

    static final String USER_TAG = "user";

    static final String ROLE_TAG = "role";

    private static final String SYSTEM_PERMISSIONS_TAG = "systempermissions";

    static final String PERMISSION_TAG = "permission";

    /**
     * The store being filled. load sets it, and parse returns it.
     */
    PermissionStore store;

    /**
     * Flags of the most recent user or role element. They receive the values of later permission
     * elements and are null until the first user or role element.
     */
    private PermissionFlags currentFlags;

    /**
     * Parses permissions from XML content.
     *
     * @param xml the XML content.
     * @return a permission store.
     */
    public static PermissionStore parse( String xml )
    {
        // Any failure while parsing is logged, and a fresh empty store is returned, so callers
        // never get an exception and never get a partly filled store.
        try
        {
            PermissionHandler loader = new PermissionHandler();
            loader.load( new PermissionStore(), xml );
            return loader.store;
        }
        catch( Exception e )
        {
            LogManager.getDefaultLogger().error( e );
            return new PermissionStore();
        }
    }

    private void load( PermissionStore permissions, String xml ) throws Exception
    {
        // The store is assigned before the empty check, so null or empty XML yields the given
        // store unchanged.
        store = permissions;
        if( xml == null || xml.isEmpty() )
        {
            return;
        }
        // The text is read as characters, so no encoding step applies.
        StringReader reader = new StringReader( xml );
        InputSource is = new InputSource( reader );
        SAXParserFactory spf = ReportHelper.getSaxParserFactory();
        SAXParser parser = spf.newSAXParser();
        // The adapter turns the parser's SAX1 events into SAX2 calls, so startElement receives a
        // local name for the switch below.
        ParserAdapter pa = new ParserAdapter( parser.getParser() );
        pa.setContentHandler( this );
        pa.parse( is );
        reader.close();
    }

    @Override
    public void startElement( String uri, String localName, String rqName, Attributes attrs ) throws SAXException
    {
        // Read for every element. It is null when the element has no name attribute.
        String name = attrs.getValue( KEY_NAME );
        switch( localName )
        {
            case PermissionHandler.USER_TAG :
                currentFlags = new PermissionFlags();
                store.putFlags( new Principal2( name, PrincipalType.USER ), currentFlags );
                break;
            case PermissionHandler.ROLE_TAG :
                currentFlags = new PermissionFlags();
                store.putFlags( new Principal2( name, PrincipalType.ROLE ), currentFlags );
                break;
            case PermissionHandler.PERMISSION_TAG :

                try
                {
                    Permission key = Permission.forKey( name );
                    // Boolean.valueOf is true only for "true" in any letter case. A missing or
                    // different value stores false.
                    currentFlags.set( key, Boolean.valueOf( attrs.getValue( PermissionHandler.VALUE_ATTRIBUTE ) ) );
                }
                catch( IllegalArgumentException e )
                {
                    // unknown permission keys are ignored
                }

                break;
            default :
                break;
        }
    }

    /**
     * Creates an XML content for given permissions.
     *
     * @param permissions the permissions.
     * @param currentPermissions current permissions in the XML. Permissions not
     *            in permissions but in
     *            currentsPermissions are preserved!
     * @return the full XML content containing all permissions.
     */
    public static String toXml( PermissionStore permissions, String currentPermissions )
    {
        StringWriter sw = new StringWriter();
        try
        {

            // The subclass parses the current XML against the given store. A read failure is
            // ignored, and writing continues with whatever the store then holds.
            PermissionHandler loader = new UserRolePermissionHandler();
            loader.load( permissions, currentPermissions );
        }
        catch( Exception e1 )
        {
            // current permissions could not be read, ignore them
        }

        try
        {
            writeXml( sw, permissions );
        }
        catch( Exception e )
        {
            ReportHelper.printStackTrace( e );
        }
        // If writing failed, the text produced up to that point is still returned.
        sw.flush();
        return sw.toString();
    }

    private static void writeXml( Writer writer, PermissionStore permissions ) throws Exception
    {
        SAXTransformerFactory tf = ( SAXTransformerFactory )SAXTransformerFactory.newInstance();
        StreamResult streamResult = new StreamResult( writer );
        TransformerHandler tfxHandler = tf.newTransformerHandler();
        // Setup indenting
        Transformer serializer = tfxHandler.getTransformer();
        // The output goes to a Writer, so this setting only affects the declared encoding in the
        // XML header.
        serializer.setOutputProperty( OutputKeys.ENCODING, "ISO-8859-1" );
        serializer.setOutputProperty( OutputKeys.INDENT, "yes" );

        tfxHandler.setResult( streamResult );
        tfxHandler.startDocument();

        HashMap<Principal2, PermissionFlags> flags = permissions.getFlagMap();
        ArrayList<Principal2> users = new ArrayList<>();
        ArrayList<Principal2> roles = new ArrayList<>();
        // Every principal that is not a USER, whatever its type, is written as a role.
        for( Object key : flags.keySet() )
        {
            if( ( ( Principal2 )key ).getType() == PrincipalType.USER )
            {
                users.add( ( Principal2 )key );
            }
            else
            {
                roles.add( ( Principal2 )key );
            }
        }
        // One root element wraps all principals. All users come first, then all roles.
        tfxHandler.startElement( "", "", SYSTEM_PERMISSIONS_TAG, new AttributesImpl() );
        writeEntries( tfxHandler, users, true, permissions );
        writeEntries( tfxHandler, roles, false, permissions );
        tfxHandler.endElement( "", "", SYSTEM_PERMISSIONS_TAG );
        tfxHandler.endDocument();
    }

    private static void writeEntries( ContentHandler tfxHandler, ArrayList<Principal2> names, boolean users,
            PermissionStore permissions ) throws SAXException
    {

        AttributesImpl atts = new AttributesImpl();
        String tag = users ? USER_TAG : ROLE_TAG;

        for( int i = 0; i < names.size(); i++ )
        {
            PermissionFlags flags = permissions.getFlags( names.get( i ) );
            // A principal with no flags at all produces no element.
            if( flags.isEmpty() )
            {
                continue;
            }
            atts.clear();
            // The principal's name becomes the name attribute, for example <user name="x">.
            atts.addAttribute( "", "", KEY_NAME, "CDATA", names.get( i ).getName() );
            tfxHandler.startElement( "", "", tag, atts );
            for( Permission key : flags.getFlagKeys() )
            {
                // only values which differ from the default are written
                if( flags.get( key ) == key.getDefaultValue() )
                {
                    continue;
                }
                // Each permission element gets its own attribute set. The outer set is cleared
                // again for the next principal anyway.
                atts = new AttributesImpl();
                atts.clear();
                atts.addAttribute( "", "", KEY_NAME, "CDATA", key.getKey() );
                atts.addAttribute( "", "", VALUE_ATTRIBUTE, "CDATA", flags.get( key ).toString() );
                tfxHandler.startElement( "", "", PERMISSION_TAG, atts );
                tfxHandler.endElement( "", "", PERMISSION_TAG );
            }
            // A principal whose flags all equal their defaults is still written, as an empty user
            // or role element with only its name.
            tfxHandler.endElement( "", "", tag );
        }
    }
}
