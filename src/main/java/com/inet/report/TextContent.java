package com.inet.report;

import com.inet.report.export.ReportTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * This class contains a Text. The TextContent is a child of a Paragraph.
 */
public class TextContent extends BaseFontElement
{
    private static final long serialVersionUID = -8569770230808684456L;

    Paragraph element;

    /**
     * With no engine and no paragraph, element is null, so computeIndex returns -1. The methods that
     * delegate to element need a paragraph.
     */
    TextContent()
    {
        super( 59, null );
    }

    /**
     * Initializes a TextContent with a Paragraph.
     * 
     * @param parent paragraph.
     * @param engine ReportEngine2.
     */
    TextContent( Paragraph parent, ReportEngine2 engine )
    {
        super( 59, engine );
        // The content shares its paragraph's parent container.
        this.parentContainer = parent.parentContainer;
        this.element = parent;
    }

    /**
     * Gets the Paragraph of the current Content.
     * 
     * @return Paragraph
     */
    public Paragraph getElement()
    {
        return element;
    }

    /**
     * Gets the Text from the current Content.
     * 
     * @return text as string.
     */
    public String getText()
    {
        return text;
    }

    /**
     * Sets the Text for the Content.
     * 
     * @param text to set.
     */
    public void setText( String text )
    {
        this.text = text;
        // The paragraph's list is reset after every text change. A detached content skips this.
        if( element != null )
        {
            ElementAccessor.resetList( element );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String paramString()
    {
        return "Element type: " + getTypeName() + "\n@ index " + computeIndex() + " of " + element.paramString() + "\nText: \"" + text + "\"";
    }

    /**
     * Gets the Index of the TextContent.
     * 
     * @return index.
     */
    @Override
    public int computeIndex()
    {
        // Returns -1 when the content is detached or not among its paragraph's parts. Parts are
        // matched by identity.
        if( element == null )
        {
            return -1;
        }
        if( element.parts == null )
        {
            return -1;
        }
        for( int i = 0; i < element.parts.length; i++ )
        {
            if( element.parts[i] == this )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Write the content as XML in the passed writer.
     * {@inheritDoc}
     */
    @Override
    void writeXml( PrintWriter writer, int level )
    {
        String indent = ReportHelper.getIndent( level );
        level++;
        writer.print( indent + "<" + ReportTag.Element.name() + ReportXmlWriter.buildAttribute( "type", getTypeName() ) + ">\n" );
        writeFontProperties( writer, level );
        if( text != null )
        {
            // Carriage returns are stripped and the result is stored back into the field, so
            // writing XML changes the text. "\r\n" becomes "\n".
            text = text.replaceAll( "\r", "" );
            writer.print( indent + " " + " " + ReportXmlWriter.cdataText( text ) + "\n" );
        }
        writer.print( indent + "<" + "/" + ReportTag.Element.name() + ">\n" );
    }

    @Override
    public void handleText( String text, Map<String, Object> parserContext )
    {
        // The parser may deliver one element's text in several chunks, so each chunk is appended.
        String currentText = getText();
        if( currentText == null )
        {
            currentText = "";
        }
        setText( currentText.concat( text ) );
    }

    @Override
    public int getAlignment()
    {
        // Alignment and default formula belong to the paragraph. These delegates need element to
        // be non-null.
        return element.getAlignment();
    }

    @Override
    public PropertyFormula getDefaultFormula()
    {
        return element.getDefaultFormula();
    }

    @Override
    public void setAlignment( int align )
    {
        element.setAlignment( align );
    }

    @Override
    public void setDefaultFormula( PropertyFormula formula )
    {
        element.setDefaultFormula( formula );
    }

    // NOT API
    @Override
    public List<? extends ReportElement2> getChildren2()
    {
        // A text content is a leaf, so null is returned rather than an empty list.
        return null;
    }

}
