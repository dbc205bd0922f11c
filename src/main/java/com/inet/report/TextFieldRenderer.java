package com.inet.report;

import com.inet.report.font.ElementRenderer;
import com.inet.report.font.FontKey;
import com.inet.report.font.LayoutOverflowException;
import com.inet.report.font.LineHandler;
import com.inet.report.font.TextFlow;
import com.inet.report.font.TextStyle;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.font2.FontAttributes;
import com.inet.report.formula.ValueComparator;

/**
 * Lays out the text of text elements into a collecting line handler.
 */
public class TextFieldRenderer extends RichTextLayouter
{
    private static final long serialVersionUID = -8903231214311784343L;

    /**
     * Creates a renderer with a single element collector as line handler.
     * @param reportEngine the engine used for rendering
     * 
     * @return a new TextFieldRenderer
     */
    static final TextFieldRenderer create(CsvExport reportEngine)
    {
        // The one collector serves both as the handler that gathers the laid-out elements and as
        // the only entry in the handler array.
        ElementCollector lineHandler = new ElementCollector();
        LineHandler[] lineHandlers = new LineHandler[] { lineHandler };
        return new TextFieldRenderer(reportEngine, lineHandler, lineHandlers);
    }

    /**
     * Creates a renderer.
     * 
     * @param reportEngine the current report engine
     * @param lineHandler the line handler to collect elements
     * @param lineHandlers the array of line handlers
     */
    public TextFieldRenderer(ReportEngine2 reportEngine, ElementCollector lineHandler,
                             LineHandler[] lineHandlers)
    {
        super(reportEngine, null, lineHandler, new ObjectPlacementVisitor(), lineHandlers);
    }

    private static final TextStyle blankStyle = new TextStyle();

    /**
     * Lays out the text of a single component.
     * 
     * @param element the element to process
     * @param ec the engine currently used for rendering.
     * @param isCsvExport true if the element is a single text field, false if it consists of paragraphs
     * @return 0 if there is no text, otherwise the bottom of the element (y plus height)
     * @throws ReportException2 if something goes wrong in the layouting mechanism
     */
    public final int computeHeight(ReportElement element, ReportEngine2 ec, boolean isCsvExport ) 
        throws ReportException2
    {
    	boolean isEmpty = true;
        // try to convert this element into something we're able to render.
        TextFlow out = new TextFlow(Integer.MAX_VALUE, layouters);
        out.begin();
        if(isCsvExport)
        {
            String text = null;
            Object value = null;
	    	TextElement f = (TextElement)element;
			try
			{
				ReportField section = f.getSection();
				if(f.measured == false)
				{
					value = ec.getDataCursor().getGroupValue(false, section);
					if(value == null)
		                text = null;
		            else
		            	text = f.formatValue(ec, value);
				}
				else
				{
					text = f.text;
				}
				// For sections of type 12 the formatted text, not the raw value, is what the
				// duplicate check below compares.
				if(section != null && section.type == 12)
					value = text;
			}
			catch(Throwable t)
			{
				// Any failure while fetching or formatting becomes the displayed text and is
				// reported. String.valueOf turns a null message into "null", so the element is
				// still not empty.
				ReportHelper.printStackTrace(t);
				text = String.valueOf(t.getMessage());
				ec.getErrorHandler().addError(text);
			}
		    // Empty text returns before the suppression check, so previousValue is not updated by
		    // empty values.
		    if(text == null || text.length() == 0)
			    return 0;
		    // Repeated values are suppressed: if the value equals the previous one, nothing is
		    // laid out. The collation comparator is used when the engine has collation settings.
		    // On a change, the old previous value moves to paintCache and the current value
		    // becomes the new previous value.
		    if (ElementAttributes.isSuppressed(f))
            {
            	if(ec.getFormulaEngine().getSymbolTable() != null)
            	{
            		if(0 == ec.getFormulaEngine().getSymbolTable().compare(f.previousValue, value))
            		{
            			return 0;
            		}
            	}
            	else
            	{
            		if(0 == ValueComparator.compareValues(f.previousValue, value))
            		{
            			return 0;
            		}
            	}
	            f.paintCache = f.previousValue;
            	f.previousValue = value;
            }
			int type = 0;
			try
			{
				// Types 1 and 2 are written through a part carrying the element's font, colour and
				// alignment. Every other type is appended as plain text with the blank style.
				type = TextInterpretationUtil.resolveInterpretation(f, ec);
				switch(type)
				{
					case 1:
					case 2:
					    ElementRenderer subPart = RichTextLayouter.createPartForType(type);
					    subPart.writeText(text, FontAttributes.getFontNameFor(f), 
					    								  FontAttributes.getFontHeight(f),
					    								  f.getFontStyle(), 
					    								  f.getEffectiveFontColor(ec),
					    								  ElementAttributes.getAlignment(f));
					    subPart.writeElement(out, ec);
			            break;
				    default:
			            out.setFontKey( new FontKey(blankStyle, 0, 0) );
			            out.appendText( text );
				}
			}
			catch(LayoutOverflowException lov)
			{
				if(ReportHelper.isDebug())
					ReportHelper.debug(lov.toString());
			}
		}
		else
		{
			TextElement2 f = (TextElement2)element;
			Paragraph[] pars = f.paragraphs;
			for (int i = 0; i < pars.length; ++i)
			{
			    Paragraph par = pars[i];
			    BaseFontElement[] subparts = par.parts;
			    for (int j = 0; j < subparts.length; ++j)
			    {
			        ReportElement field = subparts[j];
					Object value = null;
					String text = null;
			        switch ( field.type )
			        {
			            case 59:
			            	text = field.text;
							break;
			            case 60:
			            	try
			            	{
								value = ec.getDataCursor().getGroupValue(false, field.getSection());
				            	text = ((ElementCopy)field).formatValue(ec, value);
							}
							catch(ReportException2 re)
							{
			            		// A format failure puts the exception message in place of the
			            		// field text.
			            		text = re.getMessage();
							}
			                break;
			            default:
			            	text = "Error - neither text nor field";
			        		break;
			        }
		            // Parts that are null or only whitespace are skipped. The element counts as
		            // empty, and returns 0, only when every part was skipped.
		            if(text == null || text.trim().length() == 0)
		            	continue;
		            isEmpty = false;
		            out.setFontKey( new FontKey(blankStyle, 0, 0) );
		            try
			        {
						out.appendText( text );
					}
					catch(LayoutOverflowException lov)
					{
						if(ReportHelper.isDebug())
							ReportHelper.debug(lov.toString());
					}
			    }
			}
			if(isEmpty)
				return 0;
		}
	    // Both branches reach this point, so text from either one is written out by this single
	    // flush.
	    try
	    {
	        // write data...
		    out.flush();
	    }
	    catch (LayoutOverflowException lov)
	    {
			if(ReportHelper.isDebug())
				ReportHelper.debug(lov.toString());
	    }
		// Returns the bottom edge (y plus height), not the height alone.
		return (element.y + element.getHeight());
    }

}
