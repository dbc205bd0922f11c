package com.inet.report.h.source;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;

/**
 * Class use processing a JSON file stream.
 * 
 */
public class JsonStreamParser implements XmlReader
{
    /**
     * Compared by reference at the ',' case. Keys are new String instances, so a key reading "{"
     * is never taken for this marker.
     */
    private static final String OBJECT = "{";

    private final Reader reader;

    private String text;

    private String localName;
    
    /**
     * Only one character can be pushed back; a second unread before a read overwrites the first.
     */
    private boolean pushedBack; // flag if a char has been pushed back with {@link #unread(int)}.

    private int pushedBackChar; // the char that has been pushed back with {@link #unread(int)}.

    /**
     * The next event that should be returned by {@link #next()} or -1.
     */
    private int nextEvent = -1;
    
    /**
     * One entry per open container: OBJECT for an object, or the element name to repeat for an
     * array.
     */
    private final ArrayList<String> stack = new ArrayList<>();
    
    /**
     * The number of key elements currently open. A string read while depth < objectDepth is a key
     * waiting for ':'; otherwise it is a value.
     */
    private int depth; // the depth of the current element

    private int objectDepth; // the number of objects that are open.

    private final StringBuilder buffer = new StringBuilder();

    /**
     * Create a new JsonStreamParser and read the name of the root element.
     * 
     * @param reader the data to read
     * @throws IOException if an error occurs
     */
    public JsonStreamParser( Reader reader ) throws IOException
    {
        this.reader = reader;
        // The first call to next() reports the root element named below.
        nextEvent = XMLStreamConstants.START_ELEMENT;
        // skip whitespaces
        int c = readNonSpace();
        // push back non whitespace
        unread( c );
        switch( c )
        {
            case '{':
            case '[':
                //Start of a Record (must be root)
                localName = "json";
                break;
            default:
                //Start of an element, get the name...
                StringBuilder nameBuffer = buffer;
                while( true )
                {
                    int ch = read();
                    switch( ch )
                    {
                        case -1:
                            throw new IOException( "Invalid Json data" );

                        case '(':
                            localName = nameBuffer.toString().trim();
                            return;
                        default:
                            nameBuffer.append( (char)ch );
                    }
                }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        reader.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText()
    {
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalName()
    {
        return localName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getPrefix()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAttributeValue( String key )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getNamespaceURI()
    {
        return null;
    }
    
    @Override
    public int next() throws IOException
    {
        // A queued event is always returned before any more input is read.
        if( this.nextEvent >= 0 )
        {
            int nextEvent = this.nextEvent;
            this.nextEvent = -1;
            return nextEvent;
        }
        String s = null;
        while( true )
        {
            int ch = readNonSpace();
            switch( ch )
            {
                // At end of data the open element is closed first, and END_DOCUMENT follows on the
                // next call.
                case -1:
                    // end of data: close the current element, then end the document
                    nextEvent = XMLStreamConstants.END_DOCUMENT;
                    return XMLStreamConstants.END_ELEMENT;
                case '{':
                    //new object start:
                    stack.add( OBJECT );
                    objectDepth++;
                    break;
                case '}':
                    //object end:
                    stack.remove( stack.size()-1 );
                    objectDepth--;
                    // Close the key element that owns this object only if one is open above the
                    // object level.
                    if( depth > objectDepth )
                    {
                        depth--;
                        return XMLStreamConstants.END_ELEMENT;
                    }
                    break;
                case '[':
                    //new array start:
                    if( depth == 0 )
                    {
                        localName = "array";
                        stack.add( localName );
                        return XMLStreamConstants.START_ELEMENT;
                    }
                    else
                    {
                        stack.add( localName );
                    }
                    break;
                case ']':
                    //new array end:
                    stack.remove( stack.size()-1 );
                    if( depth >= objectDepth )
                    {
                        depth--;
                        return XMLStreamConstants.END_ELEMENT;
                    }
                    break;
                case '"':
                case '\'':
                    //read a string
                    s = readString( (char)ch );
                    // Strings at a lower depth are keys. They stay in s until the ':' that follows
                    // turns them into a start element.
                    if( depth >= objectDepth )
                    {
                        // return the string as value if it is not a key of a JSON object
                        text = s;
                        nextEvent = XMLStreamConstants.END_ELEMENT;
                        depth--;
                        return XMLStreamConstants.CHARACTERS;
                    }
                    break;
                case ',':
                    // separator: inside an array the next element gets the name of the array again
                    s = stack.get( stack.size()-1 );
                    // Inside an object a comma ends the open key element, if there is one.
                    if( s == OBJECT )
                    {
                        if( depth >= objectDepth )
                        {
                            depth--;
                            return XMLStreamConstants.END_ELEMENT;
                        }
                    }
                    else
                    {
                        // Inside an array a comma closes the current item and queues a
                        // START_ELEMENT with the array's name for the next item.
                        localName = s;
                        nextEvent = XMLStreamConstants.START_ELEMENT;
                        return XMLStreamConstants.END_ELEMENT;
                    }
                    break;
                case ':':
                    // the key has been read: return it as start element and increase the depth,
                    // so the value can be returned in the next call
                    localName = s;
                    depth++;
                    return XMLStreamConstants.START_ELEMENT;
                default:
                    // Push back the first character of an unquoted value so that readValue sees
                    // it.
                    unread( ch );
                    s = readValue();

                    if( depth >= objectDepth )
                    {
                        // return the value as characters
                        text = s;
                        nextEvent = XMLStreamConstants.END_ELEMENT;
                        depth--;
                        return XMLStreamConstants.CHARACTERS;
                    }
            }
        }
    }

    /**
     * Read the characters from the file until no whitespace characters appear.
     * 
     * @return the first char that is not a whitespace
     * @throws IOException if an errors occurs
     */
    private int readNonSpace() throws IOException
    {
        int read;
        do
        {
            read = read();
        }
        while( read <= ' ' && read >= 0 );
        return read;
    }

    private int read() throws IOException
    {
        if( pushedBack )
        {
            pushedBack = false;
            return pushedBackChar;
        }
        return reader.read();
    }

    private void unread( int ch )
    {
        pushedBackChar = ch;
        pushedBack = true;
    }

    /**
     * Read the characters from the file until the closing quotation mark is found.
     * 
     * @param type the quotation mark that started the string
     * @return the string read from the file
     * @throws IOException if an errors occurs
     */
    private String readString( char type ) throws IOException
    {
        // The shared buffer is reused; toString copies the result before the next read clears it.
        StringBuilder sb = buffer;
        sb.setLength( 0 );
        while( true )
        {
            int ch = read();
            switch( ch )
            {
                case '\\':
                    //escape
                    ch = read();
                    switch( ch )
                    {
                        case 'n':
                            sb.append( '\n' );
                            break;
                        case 'r':
                            sb.append( '\r' );
                            break;
                        case 't':
                            sb.append( '\t' );
                            break;
                        case 'f':
                            sb.append( '\f' );
                            break;
                        case 'b':
                            sb.append( '\b' );
                            break;
                        case 'u':
                            // Exactly four characters are read as hex. A non-hex character makes
                            // parseInt throw NumberFormatException rather than IOException.
                            StringBuilder sb2 = new StringBuilder( 4 );
                            for( int i = 0; i < 4; i++ )
                            {
                                sb2.append( (char)read() );
                            }
                            sb.append( (char)Integer.parseInt( sb2.toString(), 16 ) );
                            break;
                        case '"':
                        case '\\':
                        case '/':
                        case '\'':
                            sb.append( (char)ch );
                            break;
                        default:
                            throw new IOException( "Illegal escape character:" + (char)ch );
                    }
                    break;
                // A raw line break inside a string is rejected like a missing end quote.
                case '\n':
                case '\r':
                case -1: // reached the end of the file without a string terminator
                    throw new IOException( "Quotation mark not cloesd." );

                default:
                    // Only the quote type that opened the string ends it, so 'say "hi"' keeps its
                    // inner double quotes.
                    if( ch == type )
                    {
                        return sb.toString();
                    }
                    sb.append( (char)ch );
                    break;
            }
        }
    }

    /**
     * Read the characters until <code>]</code>, <code>}</code>, <code>,</code> or end of file occurs.
     * 
     * @return the characters read from the file.
     * @throws IOException if an errors occurs
     */
    private String readValue() throws IOException
    {
        StringBuilder sb = buffer;
        sb.setLength( 0 );
        while( true )
        {
            int ch = read();
            switch( ch )
            {
                case ']':
                case '}':
                case ',':
                    //MUST be the end, put it back for later check
                    unread( ch );
                case -1:
                    return sb.toString().trim();
                default:
                    sb.append( (char)ch );
                    break;
            }
        }
    }


}
