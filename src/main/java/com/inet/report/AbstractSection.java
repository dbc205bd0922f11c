package com.inet.report;

import com.inet.report.export.ReportTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base class for elements like lines and boxes that can reach from their section to an end section.
 */
public abstract class AbstractSection extends ReportElement implements LayoutElement, CellLineFormat
{

    private enum SectionType
    {
        ReportHeader,
        ReportFooter,
        PageHeader,
        PageFooter,
        GroupHeader,
        GroupFooter,
        Detail
    }

    /**
     * Hint: the name of this attribute equals the name of the saved txl attribute.
     * <p>
     * Whenever possible one attribute in the engine should write only one
     * attribute in the export, while the value names must equal the values in the export.
     */
    public enum AttributeName
    {
        DefaultAttribute,
        //General line attributes
        Style,
        LineWidth,
        Color,
        //Section specific attributes
        ExpandToBottomOfPageWhenPrinting,
        EndSection,
        //BorderElement suppression
        Suppress,
        Id;
    }

    /**
     * Only the default fields are restored. The transient visited flag comes back false, so a
     * deserialized section counts as not yet printed on the page.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        is.defaultReadObject();
    }

    /**
    * Set whether this element expands to the bottom of the page when printing.
    * @param SelectableType true or false.
    */
    @Override
    public final void setSelectable(final boolean SelectableType)
    {
        // The selectable flag of the interface is stored as the expand-to-bottom flag. writeTo
        // saves it as ExpandToBottomOfPageWhenPrinting, and applyAttributeValue reads it back into
        // this setter.
        expandToBottomOfPageWhenPrinting = SelectableType;
    }

    /**
     * Returns whether this element expands to the bottom of the page when printing.
     * @return true if the element expands to the bottom of the page.
     * @see #setSelectable(boolean)
     */
    @Override
    public boolean isSelectable()
    {
        return expandToBottomOfPageWhenPrinting;
    }

    /**
    * Set the line width in point.
    * @param lineWidth width of the drawn line in point.
    */
    @Override
    public final void setLineWidth(final int lineWidth)
    {
        // The line width is kept in defaultHeight, and getLineWidth reads the same field.
        this.defaultHeight = lineWidth;
    }

    /**
    * Get the line width in point.
    * @return width of the drawn line in point.
    */
    @Override
    public int getLineWidth()
    {
        return defaultHeight;
    }

    /**
    * Set the line style of the border.
    * <p>
    * Valid values are 0 to 4. The value 0 is not allowed for lines.
    * <p>
    * @param lineStyle line style of the border.
    */
    @Override
    public void setLineStyle(final int lineStyle)
    {
        // Case 0 falls through on purpose. For type 37 it reaches default and throws; for any
        // other type it breaks, so 0 is accepted. Values outside 0 to 4 always throw before any
        // field changes.
        switch (lineStyle)
        {
            case 0:
                //not allowed for lines
                if (type != 37)
                    break;
            default:
                throw ArgumentExceptions.invalidPropertyArgument("LineStyle", lineStyle, null);
            case 1:
            case 2:
            case 3:
            case 4:
                break;
        }
        this.lineStyle = lineStyle;

        // One value feeds every style. The shadow, fill, diagonal and left line getters below all
        // return lineStyle, so they never differ from it.
        setShadowStyle(lineStyle);
        setFillStyle(lineStyle);
        setDiagonalStyle(lineStyle);
        setLeftLineStyle(lineStyle);
    }

    /**
    * Get the line style of the border.
    * @return the line style of the border.
    */
    @Override
    public final int getLineStyle()
    {
        return lineStyle;
    }

    /**
    * Get the style of the shadow.
    * @return the style of the shadow.
    */
    @Override
    public final int getShadowStyle()
    {
        return lineStyle;
    }

    /**
    * Get the style of the diagonals.
    * @return the style of the diagonals.
    */
    @Override
    public final int getDiagonalStyle()
    {
        return lineStyle;
    }

    /**
    * Get the fill style.
    * @return the fill style.
    */
    @Override
    public final int getFillStyle()
    {
        return lineStyle;
    }

    /**
    * Get the the left line style of the border.
    * @return the the left line style of the border.
    */
    @Override
    public final int getLeftLineStyle()
    {
        return lineStyle;
    }

    /**
    * Set the right x-position of the line.
    * <p>
    * @param x right x-position of the line (in 1/7200")
    */
    @Override
    public void setRightX(final int x)
    {
        // A negative coordinate is rejected before any field changes, so a failed call leaves the
        // element as it was.
        if (x < 0) {
            throw ArgumentExceptions.negativeArgument("x2", x, null);
        }
        this.endX = x;
        //width is no more used
        this.width = 0;
    }

    /**
    * Get the right x-position of the line.
    * @return the right x-position of the line.
    */
    @Override
    public int getRightX()
    {
        return endX;
    }

    /**
    * Set the bottom y-position of the line.
    * @param y bottom y-position of the line (in 1/7200")
    */
    @Override
    public void setBottomY(final int y)
    {
        if (y < 0) {
            throw ArgumentExceptions.negativeArgument("y2", y, null);
        }
        this.endY = y;
        //height is no more used
        this.height = 0;
    }

    /**
    * Get the bottom y-position of the line.
    * @return the bottom y-position of the line.
    */
    @Override
    public int getBottomY()
    {
        return endY;
    }

    /**
     * Returns a reference to the parent container of the end section.
     * 
     * @return a reference to a parent container
     */
    @Override
    public ReportContainer getParentRef()
    {
        return section3;
    }

    /**
     * Sets the reference to the parent container of the end section.
     * @param newParentRef a reference to a parentref.
     */
    @Override
    public void setParentRef(final ReportContainer newParentRef)
    {
        this.section3 = newParentRef;
    }

    /**
     * Get the width in point.
     * @return The actual width in point of this engine.
     */
    @Override
    public int getWidth()
    {
        // Derived from the end point. With x 1000 and endX 4600 the width is 3600; it turns
        // negative when endX lies left of x.
        return (getRightX() - x);
    }

    /**
     * Get the height in point.
     * @return The actual height in point of this engine.
     */
    @Override
    public int getHeight()
    {
        //multisections do not have an height.
        if (getParentRef() != null && !getParentRef().containsElement(this))
        {
            // Reached when the parent reference does not list this section among its sections. The
            // fixed value is returned instead of a height derived from endY.
            return 100;
        }
        // Example: y 200 and endY 1400 give a height of 1200.
        return (getBottomY() - y);
    }

    /**
     * Set the width of the section in point.
     * @param nw  The new width.
     */
    @Override
    public final void setWidth(final int nw)
    {
        // Both checks run before anything changes, so a negative width or a multisection leaves
        // endX untouched. Otherwise endX becomes x + nw; for example, x 500 and nw 2000 give endX
        // 2500.
        if (nw < 0)
            throw ArgumentExceptions.invalidPropertyArgument("w", nw, null);
        //multisections do not have an width.
        if (getParentRef() != null && !getParentRef().containsElement(this))
            throw new UnsupportedOperationException("cannot set width of multisection " + getSectionName());
        //width is no more used
        setRightX(x + nw);
        this.width = 0;
    }

    /**
     * Set the height of the section in point.
     * @param nh  The new height.
     */
    @Override
    public final void setHeight(final int nh)
    {
        // Same order as setWidth. The checks come first, then endY becomes y + nh.
        if (nh < 0)
            throw ArgumentExceptions.negativeArgument("h", nh, null);
        //multisections do not have an height.
        if (getParentRef() != null && !getParentRef().containsElement(this))
            throw new UnsupportedOperationException("cannot set height of multisection " + getSectionName());
        //height is no more used
        setBottomY(y + nh);
        this.height = 0;
    }

    /**
     * Only used as readable message.
     * @return section name.
     */
    abstract String getSectionName();

    /**
     * It is used to set an AttributeName as atrtribute with given value.
     * @param nameOfAttribute One of possible attributes
     * @param valueForAttribute The value of the attribute to be set.
     */
    final void applyAttribute(final int nameOfAttribute, final String valueForAttribute) throws ReportException2
    {
        // Unknown codes are ignored. Numeric values go through Integer.parseInt, so a non-numeric
        // value throws NumberFormatException to the caller, and attributes applied by earlier
        // calls keep their effect.
        switch (nameOfAttribute)
        {
            case 214:
                groupIndex = Integer.parseInt(valueForAttribute);
                break;
            case 1001:
                this.setAutoSize(Boolean.valueOf(valueForAttribute));
                break;
            case 1099:
                if (getType() == 37)
                {
                    int style = Integer.parseInt(valueForAttribute);
                    // Lines reject style 0 (see setLineStyle), so a stored 0 is read as 1 instead
                    // of failing the load.
                    if (style == 0)
                        style = 1;
                    ((LineElement) this).setLineStyle(style);
                    modified = true;
                }
                else
                {
                    ((BoxElement) this).setLineStyle(Integer.parseInt(valueForAttribute));
                }
                break;
            case 1102:
                if (getType() == 37)
                    ((LineElement) this).setLineWidth(Integer.parseInt(valueForAttribute));
                else
                    ((BoxElement) this).setLineWidth(Integer.parseInt(valueForAttribute));
                break;
            case 1100:
                this.setCornerRadius(Integer.parseInt(valueForAttribute));
                break;
            case 1101:
                this.setSelectable(Boolean.valueOf(valueForAttribute).booleanValue());
                break;
        }
    }

    /**
     * Returns true if section is multisection.
     * The engine uses multisections for subreport if the subreport should expand over pages.
     * For Example if one of the subreport details cannot be printed on the actual page,
     * following subreport details should be printed on the next page if possible.
     * @return True if subreport is spanning.
     */
    public final boolean isMultisectionSpanning()
    {
        // Spanning means a parent reference is set and it is not the direct parent. isMultisection
        // applies the same test.
        return getParentRef() != null && getParentRef() != getParent();
    }

    /**
     * To mark if the section was printed already on the actual page.
     * @param visited True if the section should be handled as already printed.
     */
    void setVisited(final boolean visited)
    {
        this.visited = visited;
    }

    /**
     * @return True if the SectionItem is already printed.
     * @see #setVisited
     */
    boolean isVisited()
    {
        return visited;
    }

    /**
    * Whether the element expands to the bottom of the page when printing.
    */
    private boolean expandToBottomOfPageWhenPrinting;

    /**
    * The line style of the border.
    */
    private int lineStyle = 1;

    private int endX; // X coordinate of the end of the line

    private int endY;
    /**
     * Reference to the parent container of the end section.
     */
    private ReportContainer section3;

    /**
     * To check if the section was printed already on the actual page.
     * @see #setVisited
     */
    private transient boolean visited;

    /**
     * Constructs a section & adds a ref to its parent node
     * @param type Type of Engine
     * @param engine design engine
     * @param parent pointer to parent node
     */
    AbstractSection(final int type, final ReportEngine2 engine, final ReportContainer parent)
    {
        super(type, engine, parent);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public com.inet.report.export.ElementHandler beginElement(final ReportTag reportTag,
            final String name,
            final Attributes attributes,
            final Map<String, Object> context) throws com.inet.report.export.XmlElementException
    {
        // Common, hyperlink and border tags go to the superclass. Inside BoxProperties only
        // PropertyFormula children do; everything else falls through to the line handling below.
        if (reportTag != null)
        {
            switch (reportTag)
            {
                case HyperlinkProperties:
                case CommonProperties:
                case BorderProperties:
                    return super.beginElement(reportTag, name, attributes, context);
                case BoxProperties:
                    ReportTag t = ReportTag.ofName(name);
                    if (t.equals(ReportTag.PropertyFormula))
                        return super.beginElement(reportTag, name, attributes, context);
                    break;
                default:
                    break;
            }
        }
        if (reportTag != null)
        {
            String value = attributes.getValue("value");
            // An element without a value attribute matters only as EndSection. Every such element
            // returns null, so no child handler is created for it.
            if (value == null)
            {
                if (AttributeName.valueOf(name) == AttributeName.EndSection)
                {
                    final String section = attributes.getValue("area");
                    String index = attributes.getValue("groupIndex");
                    final String subindex = attributes.getValue("sectionIndex");
                    // The area name is the area code plus the optional group index. For example,
                    // area GH with groupIndex 2 looks up GH2, matching what writeSectionAttributes
                    // writes.
                    String fullAreaName = section;
                    if (index != null)
                        fullAreaName += index;
                    try
                    {
                        final Area2 area = owner.getAreaByName(fullAreaName);
                        index = subindex;
                        int sectionIndex = Integer.parseInt(index);
                        // Sections are added until sectionIndex is valid. With 2 sections and
                        // sectionIndex 3, numSec is 1 and two sections are added, giving 4. A
                        // negative numSec adds nothing.
                        int numSec = sectionIndex - area.getSectionCount();
                        for (int s = 0; s <= numSec; s++)
                        {
                            area.addSection();
                        }
                        setParentRef(area.getSection(sectionIndex));
                    }
                    catch (NumberFormatException e)
                    {
                        // A missing or non-numeric sectionIndex is only logged, and the parent
                        // reference stays unchanged.
                        ReportHelper.printStackTrace(e);
                    }
                }
                return null;
            }
            // Only values inside LineProperties are applied; the same names under other tags are
            // ignored.
            switch (reportTag)
            {
                case LineProperties:
                    try
                    {
                        applyAttributeValue(name, value);
                    }
                    catch (Exception e)
                    {
                        // invalid values are ignored
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * The section does not accept text.
     */
    @Override
    public void handleText(final String txt, final Map<String, Object> context)
    {
    }

    /**
     * Writes the line settings of this element.
     * @param ps print writer.
     * @param indent indent of the current line.
     */
    final void writeTo(final PrintWriter ps, int indent)
    {
        // The indent string is taken before the increment, so the LineProperties tags sit one
        // level above their child elements.
        final String indentS = ReportHelper.getIndent(indent);
        String tag_name = null;
        indent++;
        // Only values that differ from the LineElement defaults are written. If none differ and no
        // parent reference is set, the whole LineProperties element is left out.
        StringBuilder buffer = new StringBuilder();
        //Style
        if (!LineElement.ATTRIBUTE_DEFAULTS.equalsInt(1099, this.getLineStyle()))
        {
            ReportXmlWriter.appendValueElement(buffer, indent, AttributeName.Style.name(), ReportXmlWriter.intToString(this.getLineStyle()));
        }
        //LineWidth.
        if (!LineElement.ATTRIBUTE_DEFAULTS.equalsInt(1102, this.getLineWidth()))
        {
            ReportXmlWriter.appendValueElement(buffer, indent, AttributeName.LineWidth.name(), ReportXmlWriter.intToString(this.getLineWidth()));
        }
        //Color.
        if (!LineElement.ATTRIBUTE_DEFAULTS.equalsInt(1100, this.getRotation()))
        {
            // The Color element carries the corner radius, and applyAttributeValue reads Color
            // back into setCornerRadius. Writer and reader have to change together.
            ReportXmlWriter.appendValueElement(buffer, indent, AttributeName.Color.name(), ReportXmlWriter.intToString(this.getRotation()));
        }
        //ExpandToBottomOfPageWhenPrinting.
        if (!LineElement.ATTRIBUTE_DEFAULTS.equalsBoolean(1101, this.isSelectable()))
        {
            ReportXmlWriter.appendValueElement(buffer, indent, AttributeName.ExpandToBottomOfPageWhenPrinting.name(), ReportXmlWriter.printBoolean(this.isSelectable()));
        }
        //Section-Suppress.
        if (!LineElement.ATTRIBUTE_DEFAULTS.equalsBoolean(1001, this.isAutoSize()))
        {
            ReportXmlWriter.appendValueElement(buffer, indent, AttributeName.Suppress.name(), ReportXmlWriter.printBoolean(this.isAutoSize()));
        }
        if (this.getParentRef() != null)
        {
            writeSectionAttributes(buffer, indent);
        }
        //write line attributes if aviable
        if (buffer.length() > 0)
        {
            tag_name = "LineProperties";
            ps.print(indentS + "<" + tag_name + ">\n");
            ps.print(buffer.toString());
            ps.print(indentS + "<" + "/" + tag_name + ">\n");
        }
    }

    /**
     * Appends the EndSection element that refers to the section of the parent reference.
     *
     * @param buffer
     *            text buffer to which to add the attributes.
     * @param indent
     *            starting indent for the new attributes.
     */
    private void writeSectionAttributes(StringBuilder buffer, int indent)
    {
        final ReportContainer container = getParentRef();
        // A container without a section position gets no EndSection element at all.
        if (container.getLevelIndex() == -1)
        {
            return;
        }
        String sectionCode = sectionCode(container.type);
        int tmpGroupIndex = -1;
        // The group index is one-based, so the first group of the owner gives 1. Outside a group
        // it stays -1, and the groupIndex attribute is then omitted.
        final AreaPairRenderer gr = ((Area2) container.getParent()).findContainer();
        if (gr != null)
        {
            final int groupCount = owner.getGroupCount();
            for (int i = 0; i < groupCount; i++)
            {
                if (gr == owner.getGroup(i))
                {
                    tmpGroupIndex = i + 1;
                    break;
                }
            }
        }
        int sectionCount = -1;
        try
        {
            // If the index cannot be determined, -1 is written as sectionIndex.
            sectionCount = container.getLevelIndex();
        }
        catch (Exception e)
        {
            // keep -1
        }
        final String indentS = ReportHelper.getIndent(indent);
        buffer.append(indentS + "<" + AttributeName.EndSection.name());
        buffer.append(ReportXmlWriter.buildAttribute("area", sectionCode));
        if (tmpGroupIndex != -1)
        {
            buffer.append(ReportXmlWriter.buildAttribute("groupIndex", ReportXmlWriter.intToString(tmpGroupIndex)));
        }
        buffer.append(ReportXmlWriter.buildAttribute("sectionIndex", ReportXmlWriter.intToString(sectionCount)) + "/" + ">\n");
    }

    /**
     * @param type typecode of section: like ReportHeader, Detail...
     * @return ReportHeader => RH, PageHeader => PH.
     */
    private String sectionCode(final int type)
    {
        // These codes become the area attribute, which beginElement reads back as the start of the
        // area name. Any other type gives "unknown".
        switch (type)
        {
            case 31:
                return "GH";
            case 32:
                return "GF";
            case 34:
                return "D";
            case 28:
                return "RH";
            case 29:
                return "RF";
            case 25:
                return "PH";
            case 26:
                return "PF";
            default:
                return "unknown";
        }
    }

    /**
     * Set an attribute value.
     * @param attributeName the attribute name
     * @param value the value
     */
    private void applyAttributeValue(final String attributeName, final String value)
    {
        // A name that matches no constant stays DefaultAttribute and is ignored by the switch.
        AttributeName attributeId = AttributeName.DefaultAttribute;
        try
        {
            attributeId = AttributeName.valueOf(attributeName);
        }
        catch (IllegalArgumentException iae)
        {
            //not important
        }
        switch (attributeId)
        {
            case Style:
                final int style = parseBorderValue(value);
                //Is it a line object?
                if (getType() == 37)
                {
                    // As in applyAttribute, style 0 becomes 1 for lines because setLineStyle
                    // rejects 0 for them.
                    int lineStyle = style;
                    if (lineStyle == 0)
                        lineStyle = 1;
                    ((LineElement) this).setLineStyle(lineStyle);
                    modified = true;
                }
                else
                {
                    ((BoxElement) this).setLineStyle(style);
                }
                break;
            case LineWidth:
                if (getType() == 37)
                    ((LineElement) this).setLineWidth(Integer.parseInt(value));
                else
                    ((BoxElement) this).setLineWidth(Integer.parseInt(value));
                break;
            case Color:
                this.setCornerRadius(Integer.parseInt(value));
                break;
            case ExpandToBottomOfPageWhenPrinting:
                this.setSelectable(Boolean.valueOf(value).booleanValue());
                break;
            case Suppress:
                this.setAutoSize(Boolean.valueOf(value));
                break;
            case Id:
                // The Id value lands in groupIndex, the same field that code 214 sets in
                // applyAttribute.
                groupIndex = Integer.parseInt(value);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true if section is multisection.
     * The engine uses multisections for subreport if the subreport should expand over pages.
     * For Example if one of the subreport details cannot be printed on the actual page,
     * following subreport details should be printed on the next page if possible.
     * @return True if subreport is spanning.
     */
    public boolean isMultisection()
    {
        return getParentRef() != null && getParentRef() != getParent();
    }
}
