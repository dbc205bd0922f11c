package com.inet.report;

import com.inet.report.cache3.AttributeMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.font.FontKey;
import com.inet.report.font2.FontAttributes;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The class implements multiline elements.
 *
 */
public class Paragraph
    extends ReportElement
    implements ParagraphFormat
{
    private static final long serialVersionUID = -294020151505130077L;

    /**
     * Provides access to the TextElement of which this Paragraph is a part.
     */
    TextElement2 section4;

    /**
     * Parts are kept in display order. On every insert, remove or move the array is replaced,
     * never changed in length in place. Null or empty means there are no parts.
     */
    BaseFontElement[] parts;

    private ArrayList lines = null;

    private int leftIndent;

    private int firstLineIndent;

    private int rightIndent;

    private int lineSpacingType = NO_LINE_SPACING_TYPE;

    private double lineSpacing = 1.0;

    private PropertyFormula firstLineIndentProperty;

    private PropertyFormula leftIndentProperty;

    private PropertyFormula lineSpacingTypeProperty;

    private PropertyFormula lineSpacingProperty;

    private PropertyFormula rightIndentProperty;


    /**
     * Constructor.
     *
     * @param section The TextElement in which this Paragraph is a part
     */
    Paragraph(TextElement2 section)
    {
        super(58,
            section.owner);
        this.section4 = section;
    }

    /**
     * Accessor for the TextElement.
     *
     * @return the TextElement of which this Paragraph is a part
     */
    public TextElement2 getSection3()
    {
        return section4;
    }

    private static final AttributeMap defaultValues = new AttributeMap();

    static
    {
        defaultValues.put(1003, new Integer(NO_INDENT));
    }

    /**
     * Convenience method that invokes <code>insertText(int, String)</code> with
     * <code>getPartCount()</code>
     *
     * @param text  text of TextContent that will be created
     * @return TextContent  the created TextContent. The new TextContent will be the last
     *     element in this Paragraph
     */
    public TextContent addText(String text)
    {
        return insertText(getPartCount(), text);
    }

    /**
     * Inserts a new TextContent into a Paragraph. The new TextContent will be
     * created and assigned to the given Paragraph, then placed into it at the
     * given index. The given text becomes the text of the new TextContent;
     * null is treated as an empty text.
     *
     * @param position  position in the Paragraph where the TextContent will
     *     be inserted
     * @param text  text of TextContent that will be created
     * @return TextContent  the created TextContent
     */
    public TextContent insertText(int position, String text)
    {
        TextContent newTextContent = new TextContent(this, owner);
        if (text == null)
        {
            text = "";
        }
        newTextContent.text = text;
        insertPart(position, newTextContent);
        return newTextContent;
    }

    /**
     * Adds a new ElementCopy into a Paragraph. The new ElementCopy will be
     * created and assigned to the given Paragraph, and placed into it at the
     * end. The given ReportField become the field  of the new ElementCopy.
     *
     * @param newReportField of the new ReportField
     * @return ElementCopy the created ElementCopy
     */
    public ElementCopy addField(ReportField newReportField)
    {
        return insertField(getPartCount(), newReportField);
    }

    /**
     * Inserts a new ElementCopy into a Paragraph. The new ElementCopy will be
     * created and assigned to the given Paragraph, then placed into it at the
     * given index. The given ReportField become the value of the new
     * ElementCopy.
     *
     * @param position position of the new ElementCopy
     * @param newReportField of the new ReportField
     * @return the created ElementCopy
     */
    public ElementCopy insertField(int position, ReportField newReportField)
    {
        ElementCopy newElementCopy = new ElementCopy(this, owner);
        newElementCopy.setField(newReportField);
        newElementCopy.ensureLoaded();
        // Field usage is updated only after the part is in the array.
        insertPart(position, newElementCopy);
        ReportDatabase.notifyFieldChanged(owner, newReportField, 2);
        return newElementCopy;
    }

    /**
     * Inserts a new FormatElement into a Paragraph.
     *
     * @param position Integer index at which the new part will be inserted.
     *
     * @param newPart Part that will be inserted into this Paragraph
     */
    private final void insertPart(int position, BaseFontElement newPart)
    {
        // For an empty paragraph, position is not used and the part becomes the only one.
        // Otherwise position must lie in 0..length; e.g. [A,B,C] with X at position 1 gives
        // [A,X,B,C]. The new part is not entered here.
        if (parts == null || parts.length < 1)
        {
            parts = new BaseFontElement[1];
            parts[0] = newPart;
        }
        else // if there is one or more parts
        {
            BaseFontElement[] oldParts = parts;
            BaseFontElement[] newParts = new BaseFontElement[parts.length + 1];
            System.arraycopy(oldParts, 0, newParts, 0, position);
            System.arraycopy(oldParts, position,
                newParts, position + 1,
                (oldParts.length - position));
            newParts[position] = newPart;
            parts = newParts;
        }
    }  // insertPart()

    /**
     * Returns requested ReportElement of a Paragraph
     *
     * @param index int index of the requested ReportElement
     * @return ReportElement the requested Element
     */
    public ReportElement getPart(int index)
    {
        return parts[index];
    }

    /**
     * Returns number of ReportElements in a Paragraph
     *
     * @return int number of ReportElements
     */
    public int getPartCount()
    {
        if (parts == null)
        {
            return 0;
        }
        else
        {
            return parts.length;
        }
    }

    /**
     * Removes ReportPart from Paragraph.
     *
     * @param index Part with index <var>index</var> in Parts array will be deleted
     * @throws IndexOutOfBoundsException if the index is invalid
     */
    public void removePart(int index)
    {
        // The index must lie in 0..length-1; otherwise IndexOutOfBoundsException is thrown with
        // the index as its message.
        if (parts != null && index >= 0 && index < parts.length)
        {
            BaseFontElement part = parts[index];
            if (part instanceof ElementCopy) {
                ((ElementCopy)part).exit();
            }
            // Example: [A,B,C] with index 1 gives [A,C].
            BaseFontElement[] oldParts = parts;
            BaseFontElement[] newParts = new BaseFontElement[parts.length - 1];
            System.arraycopy(oldParts, 0, newParts, 0, index);
            System.arraycopy(oldParts, (index + 1),
                newParts, index,
                newParts.length - index);
            parts = newParts;
            if (part instanceof ElementCopy) {
                ReportDatabase.notifyFieldChanged(owner, ((ElementCopy)part).getSection(), 2);
            }
        }
        else
        {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    /**
     * Moves segment of parts from this Paragraph to target Paragraph.
     * This Paragraph and target Paragraph may be the same.
     *
     * @param sourceIndex The first selected index of the parts
     * @param target The Paragraph to which selected Part will be moved
     * @param targetIndex The new index of the moved parts
     * @param length The number of parts to move
     * @throws IndexOutOfBoundsException if source index or length is invalid
     * @throws IllegalArgumentException if source paragraph "this" and target paragraph come from different Engines 
     */
    public void moveParts(int sourceIndex, Paragraph target, int targetIndex, int length)
        throws IndexOutOfBoundsException, IllegalArgumentException
    {
        // A zero length, or a source index equal to the part count, is a no-op and skips all
        // further checks.
        if ( length != 0 && sourceIndex != parts.length) {
            if (owner != target.owner) {
                throw new IllegalArgumentException("Paragraphs come from different Engines.");
            }
            // Checks the range of the source index:
            if (parts != null && sourceIndex >= 0
                && sourceIndex <= this.parts.length)
            {
                // checks length:
                if (sourceIndex + length <= parts.length && length >= 0)
                {
                    if (target == this) // if source & target Pargraph are the same:
                    {
                        // Moving a block onto a position inside itself, or directly after it,
                        // changes nothing; e.g. source 2 with length 3 returns early for any
                        // target from 2 to 5.
                        if (targetIndex >= sourceIndex
                            && sourceIndex + length >= targetIndex)
                        {
                            return;    // if target Part is inside the section of selected Parts.
                        }
                        else
                        {
                            // temp keeps the moved parts while the parts between source and target
                            // are shifted over their slots.
                            BaseFontElement[] temp = new BaseFontElement[length];
                            // the selected parts are shifted within this Paragraph's parts array.
                            System.arraycopy(this.parts, sourceIndex,
                                temp, 0,
                                length);
                            if (targetIndex > sourceIndex)
                            {
                                System.arraycopy(this.parts, sourceIndex + length,
                                    this.parts, sourceIndex,
                                    targetIndex - sourceIndex - length);
                                System.arraycopy(temp, 0,
                                    this.parts, targetIndex - length,
                                    length);
                            }
                            else
                            {
                                // Example of a backward move: [A,B,C,D,E,F] with source 3, length
                                // 2 and target 1 first shifts B,C to slots 3..4, then puts D,E at
                                // 1, giving [A,D,E,B,C,F].
                                System.arraycopy(this.parts, targetIndex,
                                    this.parts, targetIndex + length,
                                    sourceIndex - targetIndex);
                                System.arraycopy(temp, 0,
                                    this.parts, targetIndex,
                                    length);
                            }

                            return;
                        }
                    }
                    else    // if source & target Pargraph are different:
                    {
                        // A target without parts counts as length 0, and targetIndex must then be
                        // 0.
                        int prevLength = target.parts != null ? target.parts.length : 0;
                        // Example: moving 2 of 5 source parts into a target of 4 gives arrays of
                        // length 3 and 6.
                        BaseFontElement[] newSourceTextArray = new BaseFontElement[this.parts.length - length];
                        BaseFontElement[] newTargetTextArray = new BaseFontElement[prevLength + length];

                        // source Part will be deleted from source Paragraph's parts array.
                        System.arraycopy(this.parts, 0,
                            newSourceTextArray, 0,
                            sourceIndex);
                        System.arraycopy(this.parts, sourceIndex + length,
                            newSourceTextArray, sourceIndex,
                            (newSourceTextArray.length - sourceIndex));

                        /* target indexed part will be inserted into
                         * target Paragraph's parts array.
                         */
                        System.arraycopy(this.parts, sourceIndex,
                            newTargetTextArray, targetIndex,
                            length);

                        if (prevLength > 0)    // if target Paragrahp
                              // has at least 1 Part
                            {
                            System.arraycopy(target.parts, 0,
                                newTargetTextArray, 0,
                                targetIndex);
                            System.arraycopy(target.parts, targetIndex,
                                newTargetTextArray, targetIndex + length,
                                (prevLength - targetIndex));
                        }

                        // a Paragraph with an index belongs to its text element
                        boolean sourceIsNotEmpty = this.computeIndex() >= 0;
                        // Despite their names, these flags tell whether each paragraph is listed
                        // in its text element, not whether it holds parts.
                        boolean targetWasNotEmpty = target.computeIndex() >= 0;

                        this.parts = newSourceTextArray;
                        target.parts = newTargetTextArray;

                        // Every target part is re-pointed at the target, including parts that were
                        // already there. Any part that is not TextContent is assumed to be an
                        // ElementCopy. Only field parts are entered or exited when they cross
                        // between a listed and an unlisted paragraph.
                        for (BaseFontElement bfe : target.parts) {
                            if (bfe instanceof TextContent)
                            {
                                TextContent tp = (TextContent)bfe;
                                tp.element = target;
                                tp.parentContainer = target.parentContainer;
                            }
                            else
                            {
                                ElementCopy ef = (ElementCopy)bfe;
                                ef.source = target;
                                ef.parentContainer = target.parentContainer;
                                // Moved from a detached into an attached Paragraph: enter the ElementCopy.
                                if (!sourceIsNotEmpty && targetWasNotEmpty) {
                                    ef.enter();
                                }
                                // Moved from an attached into a detached Paragraph: exit the ElementCopy.
                                if (sourceIsNotEmpty && !targetWasNotEmpty) {
                                    ef.exit();
                                }
                            }
                        }
                    }
                }
                else
                {
                    throw new IndexOutOfBoundsException("length: " + length);
                }
            }
            else
            {
                throw new IndexOutOfBoundsException(
                    String.valueOf(sourceIndex));
            }
        }
    }

    public String paramString()
    {
        // computeIndex gives -1 here when the paragraph is not listed in its text element.
        return super.paramString() +
            "\n@ index " + computeIndex() +
            " of " + section4.paramString();
    }

    /**
     * Determine the index of this Paragraph within its text element.
     *
     * @return the index of the Paragraph within its text element, or -1 if it is not found
     */
    public int computeIndex()
    {
        // This returns the paragraph's index in its text element, found by identity. It gives -1
        // when there is no text element, no paragraph array or no match.
        if (section4 == null)
        {
            return -1;
        }
        if (section4.paragraphs == null)
        {
            return -1;
        }
        for (int i = 0; i < section4.paragraphs.length; i++)
        {
            if (section4.paragraphs[i] == this)
            {
                return i;
            }
        }
        return -1;
    }

    //
    // XML output
    //

    void writeXml(PrintWriter pw, int indentLevel)
    {
        String indent = ReportHelper.getIndent(indentLevel);

        indentLevel++;

        // count is 0 when parts is null. Parts are written one level deeper than this element;
        // parts that are neither TextContent nor ElementCopy are skipped.
        pw.print(indent + "<" + "Element"
            + ReportXmlWriter.buildAttribute("type", getTypeName())
            + ReportXmlWriter.buildAttribute(
            "count",
            parts == null
            ? ReportXmlWriter.intToString(0)
                : ReportXmlWriter.intToString(parts.length))
            + ">\n");

        writeCommonProperties(pw, indentLevel, ReportElement.defaultProperties);

        writeStringProperties(pw, indentLevel);

        if (text != null)
        {
            pw.print(indent
                + ReportXmlWriter.cdataText(text)
                + "\n");
        }

        if (parts != null)
        {
            for (int indexOfElement = 0; indexOfElement < parts.length; indexOfElement++)
            {
                if (parts[indexOfElement] instanceof TextContent)
                {
                    ((TextContent)parts[indexOfElement]).writeXml(
                        pw, indentLevel);
                }
                else if (parts[indexOfElement] instanceof ElementCopy)
                {
                    ((ElementCopy)parts[indexOfElement]).writeXml(
                        pw, indentLevel);
                }
            }
        }

        pw.print(indent + "<" + "/" + "Element" + ">\n");
    }

    void buildStringProperties(StringBuilder buffer, int indentLevel)
    {
        ParagraphIndents.writeIndents(this, buffer, indentLevel);
    }

    public void enter()
    {
        // The paragraph itself is entered before its parts, and exit below follows the same order.
        super.enter();
        if (parts != null && parts.length > 0)
        {
            for (int i=0; i < parts.length; i++)
               parts[i].enter();
        }
    }

    public void exit()
    {
        super.exit();
        if (parts != null && parts.length > 0)
        {
            for (int i=0; i < parts.length; i++)
               parts[i].exit();
        }
    }

    void setLines(ArrayList lines)
    {
        // The list reference is stored as given, not copied.
        this.lines = lines;
    }

    /**
     * Access to the lines field.
     *
     * @return the stored list of lines
     */
    final ArrayList getLines()
    {
        return lines;
    }

//
// Paragraph format
//
    /**
     * Accessor for the first line indent.
     *
     * @return the first line indent
     */
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }

    /**
     * Setter for the indent of the first line.
     *
     * @param firstLineIndent the first line indent
     */
    public void setFirstLineIndent(int firstLineIndent)
    {
        ParagraphIndents.checkFirstLineIndent(firstLineIndent);
        this.firstLineIndent = firstLineIndent;
    }

    /**
     * Accessor for the left indent.
     *
     * @return the left indent
     */
    public int getLeftIndent()
    {
        return leftIndent;
    }

    /**
     * Setter for the left indent.
     *
     * @param leftIndent the left indent
     */
    public void setLeftIndent(int leftIndent)
    {
        ParagraphIndents.checkLeftIndent(leftIndent);
        this.leftIndent = leftIndent;
    }

    /**
     * Accessor for the right indent.
     *
     * @return the right indent
     */
    public int getRightIndent()
    {
        return rightIndent;
    }

    /**
     * Setter for the right indent.
     *
     * @param rightIndent the right indent
     */
    public void setRightIndent(int rightIndent)
    {
        ParagraphIndents.checkRightIndent(rightIndent);
        this.rightIndent = rightIndent;
    }

    /**
     * Setter for the line spacing type. Setting a type other than
     * NO_LINE_SPACING_TYPE clears the relative line spacing.
     *
     * @param lineSpacingType the line spacing type
     */
    public void setLineSpacingType(int lineSpacingType)
    {
        ParagraphIndents.checkLineSpacingAbsolute(lineSpacingType);
        this.lineSpacingType = lineSpacingType;
        // A line spacing type and a relative line spacing exclude each other. A real type sets
        // lineSpacing to -Double.MAX_VALUE, which is the same value as NO_LINE_SPACING_VALUE.
        if (lineSpacingType == NO_LINE_SPACING_TYPE)
        {
            // Set lineSpacing to neutral value (single line):
            lineSpacing = 1.0;
        }
        else
        {
            // The relative line spacing is not specified.
            lineSpacing = -Double.MAX_VALUE;
        }
    }

    /**
     * Accessor for the line spacing type.
     *
     * @return the line spacing type
     */
    public int getLineSpacingType()
    {
        return lineSpacingType;
    }

    /**
     * Sets line spacing as a relative value and clears the line spacing type.
     * NO_LINE_SPACING_VALUE resets the line spacing to 1.
     *
     * @param lineSpacing  relative line spacing
     */
    public void setLineSpacing(double lineSpacing)
    {
        ParagraphIndents.checkLineSpacingRelative(lineSpacing);
        // At the magnitude of NO_LINE_SPACING_VALUE, neighbouring doubles lie far more than 0.001
        // apart, so in practice only that exact value resets the spacing to 1.0.
        if (Math.abs(lineSpacing - NO_LINE_SPACING_VALUE) < 0.001)
        {
            this.lineSpacing = 1.0;
        }
        else
        {
            this.lineSpacing = lineSpacing;
        }
        // Setting a relative spacing always clears the type, which keeps the two exclusive.
        lineSpacingType = NO_LINE_SPACING_TYPE;
    }

    /**
     * Accessor for the line spacing.
     *
     * @return the line spacing
     */
    public double getLineSpacing()
    {
        return lineSpacing;
    }

    public void mergeAdjacentText(boolean removeEmpty) {
        // Field parts are turned into text first only when empty parts are removed, so prompt
        // values can merge with neighbouring text.
        if (removeEmpty) convertFieldsToText();
        // i advances only when nothing was removed or merged, so a merged part is compared with
        // its new neighbour again; e.g. same-format "a", "b", "c" become one part "abc".
        for (int i = 0; i < this.getPartCount(); ) {
            if (this.getPart(i).getType() == 59) { // text part
                String s = ((TextContent)this.getPart(i)).getText();
                // Do not remove the last part. Thus a paragraph has always at least one element.
                if (this.getPartCount() > 1 && (s == null || s.equals(""))) {
                    this.removePart(i);
                } else if (i < this.getPartCount() - 1 && this.getPart(i+1).getType() == 59) {
                    TextContent tc1 = (TextContent)this.getPart(i);
                    TextContent tc2 = (TextContent)this.getPart(i+1);
                    // Two parts are merged only when FontAttributes.isSameFont matches them; a
                    // following part with null text is never merged.
                    if (FontAttributes.isSameFont(tc1, tc2) && tc2.getText() != null) {
                        tc1.setText(tc1.getText() + tc2.getText());
                        this.removePart(i+1);
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
    }

    private void convertFieldsToText() {
        for (int i = 0; i < this.getPartCount(); i++) {
            if (getPart(i).getType() == 60) { // field part
                ElementCopy elementCopy = (ElementCopy)getPart(i);
                ReportField reportField = elementCopy.getSection();
                // Only prompt fields are replaced, by their formatted current value. The text part
                // is inserted at the same index, so part order is kept and i needs no adjustment.
                if(reportField instanceof PromptField)
                {
                    String s = elementCopy.formatValue(owner, ((PromptField)reportField).getValue());
                    this.removePart(i);
                    TextContent tc = this.insertText(i, s);
                    FontKey layoutCache = elementCopy.getLayoutCache();
                    // A cached font key is reused as it is. Without one, each font property and
                    // its formula is copied one by one.
                    if (layoutCache != null) {
                        tc.setLayoutCache(layoutCache);
                    } else {
                        tc.setBold(elementCopy.isBold());
                        tc.setFontColor(elementCopy.getFontColor());
                        tc.setFontColorFormula(elementCopy.getFontColorFormula());
                        tc.setFontName(elementCopy.getFontName());
                        tc.setFontNameFormula(elementCopy.getFontNameFormula());
                        tc.setFontSizeFormula(elementCopy.getFontSizeFormula());
                        tc.setFontSizeTwips(elementCopy.getFontSizeTwips());
                        tc.setFontStyle(elementCopy.getFontStyle());
                        tc.setFontStyleFormula(elementCopy.getFontStyleFormula());
                        tc.setItalic(elementCopy.isItalic());
                        tc.setStrikeout(elementCopy.isStrikeout());
                        tc.setStrikeoutFormula(elementCopy.getStrikeoutFormula());
                        tc.setUnderline(elementCopy.isUnderline());
                        tc.setUnderlineFormula(elementCopy.getUnderlineFormula());
                    }
                }
            }
        }
    }

    //
    // ReportElement
    //

    /**
     * {@inheritDoc com.inet.report.ReportElement#applyExtraProperty}
     */
    void applyExtraProperty(int propertyIndex, String value) {
        // Values are parsed here, so a malformed number throws NumberFormatException. Known
        // indices are still passed on to the superclass. Because the two line spacing setters
        // clear each other, whichever spacing property is applied last wins.
        switch (propertyIndex) {
        case 1062: // first line indent
            setFirstLineIndent(Integer.parseInt(value));
            break;
        case 1063: // left indent
            setLeftIndent(Integer.parseInt(value));
            break;
        case 1064: // right indent
            setRightIndent(Integer.parseInt(value));
            break;
        case 121212: // line spacing
            setLineSpacing(Double.parseDouble(value));
            break;
        case 121213: // line spacing type
            setLineSpacingType(Integer.parseInt(value));
            break;
        }
        super.applyExtraProperty(propertyIndex, value);
    }

    /**
     * {@inheritDoc com.inet.report.ReportElement#setFormulaByProperty}
     */
     void setFormulaByProperty(PropertyFormula f) {
        // Unlike applyExtraProperty, handled indices are not passed on to the superclass.
        switch (f.propertyIndex) {
        case 1062: // first line indent
            setFirstLineIndentProperty(f);
            break;
        case 1063: // left indent
            setLeftIndentProperty(f);
            break;
        case 1064: // right indent
            setRightIndentProperty(f);
            break;
        case 121212: // line spacing
            setLineSpacingProperty(f);
            break;
        case 121213: // line spacing type
            setLineSpacingTypeProperty(f);
            break;
        default:
            super.setFormulaByProperty(f);
        }
    }


    /**
     * @return {@inheritDoc}
     * @see com.inet.report.ParagraphFormat#getFirstLineIndentProperty()
     */
    public PropertyFormula getFirstLineIndentProperty()
    {
        return this.firstLineIndentProperty;
    }

    /**
     * @return {@inheritDoc}
     * @see com.inet.report.ParagraphFormat#getLeftIndentProperty()
     */
    public PropertyFormula getLeftIndentProperty()
    {
        return this.leftIndentProperty;
    }

    /**
     * @return {@inheritDoc}
     * @see com.inet.report.ParagraphFormat#getLineSpacingTypeProperty()
     */
    public PropertyFormula getLineSpacingTypeProperty()
    {
        return this.lineSpacingTypeProperty;
    }

    /**
     * @return  {@inheritDoc}
     * @see com.inet.report.ParagraphFormat#getLineSpacingProperty()
     */
    public PropertyFormula getLineSpacingProperty()
    {
        return this.lineSpacingProperty;
    }

    /**
     * @return  {@inheritDoc}
     * @see com.inet.report.ParagraphFormat#getRightIndentProperty()
     */
    public PropertyFormula getRightIndentProperty()
    {
        return this.rightIndentProperty;
    }

    /**
     * @param f {@inheritDoc}
     * @see com.inet.report.ParagraphFormat#setFirstLineIndentProperty(com.inet.report.Formula)
     */
    public void setFirstLineIndentProperty(PropertyFormula f)
    {
        this.firstLineIndentProperty = f;

    }

    /**
     * @param f {@inheritDoc}
     * @see com.inet.report.ParagraphFormat#setLeftIndentProperty(com.inet.report.Formula)
     */
    public void setLeftIndentProperty(PropertyFormula f)
    {
        this.leftIndentProperty = f;

    }

    /**
     * @param f {@inheritDoc}
     * @see com.inet.report.ParagraphFormat#setLineSpacingTypeProperty(com.inet.report.Formula)
     */
    public void setLineSpacingTypeProperty(PropertyFormula f)
    {
        this.lineSpacingTypeProperty = f;

    }

    /**
     * @param f {@inheritDoc}
     * @see com.inet.report.ParagraphFormat#setLineSpacingProperty(com.inet.report.Formula)
     */
    public void setLineSpacingProperty(PropertyFormula f)
    {
        this.lineSpacingProperty = f;

    }

    /**
     * @param f {@inheritDoc}
     *
     * @see com.inet.report.ParagraphFormat#setRightIndentProperty(com.inet.report.Formula)
     */
    public void setRightIndentProperty(PropertyFormula f)
    {
        this.rightIndentProperty = f;

    }

    public ElementHandler beginElement(ReportTag tag, String element, Attributes atts, Map<String, Object> xmlStack) throws XmlElementException {

        if (tag != null) {
            switch (tag) {
            case CommonProperties:
            case BorderProperties:
            case HyperlinkProperties:
                return super.beginElement(tag, element, atts, xmlStack);
            case StringProperties:
                // Indent attributes are applied directly; returning null gives no handler for
                // nested content.
                String value = atts.getValue("value");
                ParagraphIndents.setIndentAttribute(this, element, value);
                return null;
            }
        }
        if (element.equals("Element"))
        {
            String type = atts.getValue("type");
            if (type != null) {
                // New parts are appended in document order and returned as the handler for their
                // own nested elements. A text part starts with empty text, and a field part starts
                // with its defaults.
                if (type.equals( "TextPart")) {
                    TextContent part = new TextContent( this, owner);
                    part.setText( "");
                    insertPart(getPartCount(), part);
                    return part;
                } else if (type.equals( "FieldPart")) {
                    ElementCopy part = new ElementCopy( this, owner);
                    part.ensureLoaded();
                    insertPart(getPartCount(), part);
                    return part;
                } 
            }
        }
        return null;
    }

    public void handleText(String text, Map<String, Object> xmlStack) {
        // handled in sub elements
    }

    public List<? extends ReportElement2> getChildren2() {
        // This is a fixed-size view over the current array. Since every change replaces parts, the
        // view does not follow later inserts or removes.
        return parts == null ? new ArrayList<BaseFontElement>() : Arrays.asList(parts);
    }


}
