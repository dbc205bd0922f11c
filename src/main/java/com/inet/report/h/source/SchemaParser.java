/*
 * Walks the XML Schema section of a document through an XmlReader and builds a SchemaNode tree
 * below a root whose name matches the document element. parse consumes events until the element
 * that was open when it began closes. It tracks depth in elementStack and, in a parallel Boolean
 * stack, whether each start tag moved the current node, so the matching end tag can move back.
 * Element references found inside nested declarations are recorded in referencedElements. They are
 * filled in only when their top-level declaration follows them. getRoot holds the full tree only
 * after parse has returned.
 */
package com.inet.report.h.source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.events.XMLEvent;

/**
 * This parses the schema part of an XML document into a tree of {@link SchemaNode}.
 */
public class SchemaParser
{
    /**
     * The reader that supply the XML stream.
     */
    @Nonnull
    private final XmlReader reader;

    /**
     * The root element of the internal schema tree. This is a placeholder and matched the first element in the XML
     */
    @Nonnull
    private SchemaNode root;

    /**
     * The name stack of the read elements
     */
    private final List<String> elementStack = new ArrayList<>();

    /**
     * A map of all found XMLSchema references
     */
    private final Map<String, SchemaNode> referencedElements = new HashMap<>();

    /**
     * Just the schema name for an element
     */
    private static final String ELEMENT = "element";

    /**
     * Map the types declared in an schema definition to the field type codes we support.
     */
    private static final Map<String, Integer> TYPE_MAP = new HashMap<>();
    /**
     * A type name missing from this map leaves the node's type unchanged; xsd:string maps to 11,
     * the code XmlTable leaves unconverted.
     */
    static
    {
        TYPE_MAP.put( "xsd:byte", 6 );
        TYPE_MAP.put( "xsd:int", 6 );
        TYPE_MAP.put( "xsd:integer", 6 );
        TYPE_MAP.put( "xsd:long", 6 );
        TYPE_MAP.put( "xsd:double", 6 );
        TYPE_MAP.put( "xsd:float", 6 );
        TYPE_MAP.put( "xsd:string", 11 );
        TYPE_MAP.put( "xsd:dateTime", 15 );
        TYPE_MAP.put( "xsd:date", 9 );
        TYPE_MAP.put( "xsd:time", 10 );
        TYPE_MAP.put( "xsd:boolean", 8 );
    }


    /**
     * Create a new XML schema parser.
     *
     * @param reader The XML stream to read from
     * @param root The schema field to store the elements
     */
    SchemaParser( XmlReader reader, SchemaNode root )
    {
        this.reader = reader;
        this.root = root;
    }

    /**
     * Collect all XML schema elements and their types referenced by the XML document
     *
     * @param locale the locale at which the data is requested
     */
    void parse( Locale locale ) throws Exception
    {
        // current starts at the supplied root. checkStarted stays false until the top-level
        // declaration of the root element is seen, so every declaration before it is ignored.
        SchemaNode current = root;
        List<Boolean> stack = new ArrayList<>();
        boolean checkStarted = false;
        while( true )
        {
            switch( reader.next() )
            {
            case XMLEvent.START_ELEMENT:
                String n = reader.getLocalName();
                elementStack.add( n );

                if( root == null )
                {
                    // this is the the document element. just store it and continue
                    current = root = new SchemaNode(readNameAttribute(), locale);
                }
                boolean push = false;
                if( n.equals( ELEMENT ) )
                {
                    n = readNameAttribute();
                    int s = elementStack.size();
                    // The root's own declaration is recognised only at depth 1 and only by an
                    // exact, case-sensitive match with the root's name.
                    if( !checkStarted && s == 1 && root.getName().equals( n ) )
                    {
                        checkStarted = true;
                    }
                    else if( checkStarted )
                    {
                        // Depth above 3 means the declaration sits inside another one; for example
                        // element/complexType/sequence/element is depth 4, so it becomes a child
                        // of the current node.
                        if( s > 3 )
                        {
                            if( n != null )
                            {
                                // a element declaration
                                current = current.getOrCreateChild( n );
                                push = true;

                                // Only a type attribute listed in TYPE_MAP sets the node type; for
                                // example xsd:date gives 9, while a custom named type leaves the
                                // node as it was.
                                String typeName = reader.getAttributeValue( "type" );
                                if( typeName != null )
                                {
                                    Integer type = TYPE_MAP.get( typeName );
                                    if( type != null )
                                    {
                                        current.setType( type.intValue() );
                                    }
                                }
                            }
                            else
                            {
                                // a element reference
                                String ref = reader.getAttributeValue( "ref" );
                                // The referenced child is created now under the current node but
                                // not entered, because push stays false. A second reference with
                                // the same name overwrites the map entry, so only the last
                                // referring node is filled later.
                                if( ref != null )
                                {
                                    SchemaNode referencedField = current.getOrCreateChild( ref );
                                    referencedElements.put( ref, referencedField );
                                }
                            }
                        }
                        else
                        {
                            // A declaration at depth 3 or less is entered only if an earlier ref
                            // named it; its nested declarations then attach to the referenced node
                            // instead of the root.
                            SchemaNode referencedField = referencedElements.get( n );
                            if( referencedField != null )
                            {
                                // now dive into this new children
                                current = referencedField;
                                push = true;
                            }
                        }
                    }
                }
                // Every start tag pushes exactly one flag, even when it is ignored, so this stack
                // stays the same size as elementStack and an end tag can pop both by one index.
                stack.add( push ? Boolean.TRUE : Boolean.FALSE );
                break;
            case XMLEvent.END_ELEMENT:
                // An end tag with nothing opened inside this call closes the element that enclosed
                // the schema content, and parsing ends there.
                int index = elementStack.size() - 1;
                if( index < 0 )
                {
                    return; // root element is processed. we can close.
                }
                elementStack.remove( index );
                boolean pushed = stack.remove( index );
                if( pushed )
                {
                    // Only start tags that moved current step back; after a declared element
                    // closes, current is its parent again.
                    current = current.getParent();
                }
                break;
            }
        }
    }

    /**
     * @return Read the name attribute from the current element node.
     */
    @Nullable
    private String readNameAttribute()
    {
        // Returns null when the element has no name attribute, which parse then treats as a
        // reference.
        return reader.getAttributeValue( "name" );
    }

    /**
     * Returns the root of the parsed schema.
     *
     * @return the root of the parsed schema
     * @see #parse(Locale)
     */
    public SchemaNode getRoot()
    {
        // If parse was given a null root, this is the node created from the first start tag.
        return root;
    }

}
