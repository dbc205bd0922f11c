package com.inet.report;

import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.cache3.AttributeMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * One row or column grouping level of a crosstab. The template's field is the grouping data
 * source. The optional field element prints the group value, and the text element prints the total
 * label. The layout bounds x, y, width and height are kept here, apart from both elements.
 */
public class CrosstabHeader implements ElementHandler, Serializable {
    private final CrossTab context;
    private final CrosstabHeaders headerList;
    private final AreaPairRenderer template;
    private TextElement fieldElement;
    private TextElement2 textElement;

    private boolean suppressSubTotal;
    private PropertyFormula subTotalFormula;

    private boolean suppressGroupLabel;
    private PropertyFormula groupLabelFormula;

    private int backgroundColor = -1;
    private int labelMargin;
    private PropertyFormula backgroundColorFormula;
    private int x;
    private int y;
    private int width;
    private int height;
    @Deprecated
    private ReportElement element;

    /**
     * dataSource may be null, as from createHeader. Then no field element is built and only the
     * total text element exists.
     */
    CrosstabHeader(CrossTab context, CrosstabHeaders headerList, ReportField dataSource) {
        this.context = context;
        this.headerList = headerList;
        template = new AreaPairRenderer(context.owner, context);
        GroupNumberField group = new GroupNumberField(context.owner, template);
        group.hidden = true;

        if (dataSource != null) {
            fieldElement = new TextElement(context.owner, (ReportContainer)context.getParent());
            fieldElement.setField(template.getGroupName());
            template.setField(dataSource);
            fieldElement.addPropertyChangeListener(context.getListener());
        }
        // The total text element is always created, so textElement is never null after
        // construction. getActiveElement and CrosstabHeaders.attachListeners rely on this.
        setTextElement(createTotalTextElement());
    }

    /**
     * Checks if this element is a row or a column.
     *
     * @return true if element represents a row, false if is a column
     */
    public boolean isRow() {
        return this.headerList.isRow();
    }

    /**
     * Gets the element that is shown for this header: the field element or the total text element.
     *
     * @return the shown element
     */
    @Nonnull
    ReportElement getActiveElement() {
        // The field element shows only when the headers are collapsed or this is the last header;
        // any other header, or one without a field element, shows the total text. For example,
        // with three uncollapsed headers, positions 0 and 1 show their text element and position 2
        // shows its field element.
        return fieldElement == null ? textElement :
                (headerList.isCollapsed() || headerList.getHeader(headerList.size() - 1) == this ? fieldElement : textElement);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setWidth(int width) {
        this.width = width;
    }

    void setHeight(int height) {
        this.height = height;
    }

    /**
     * Expects at least four values in the order x, y, width, height. Fewer throw
     * ArrayIndexOutOfBoundsException, and extra values are ignored.
     */
    void setBounds(int... bounds) {
        x = bounds[0];
        y = bounds[1];
        width = bounds[2];
        height = bounds[3];
    }

    /**
     * @return the element of this header, created on the first call.
     */
    @Deprecated
    ReportElement getOrCreateElement() {
        // The element type is chosen on the first call: rows get a CrosstabHeaderElement, columns
        // a CrosstabSectionElement. resetElement makes the next call build a new one.
        if (element == null) {
            if (isRow()) {
                element = new CrosstabHeaderElement(this, context.owner, (ReportContainer)context.getParent());
            } else {
                element = new CrosstabSectionElement(this, context.owner, (ReportContainer)context.getParent(), context);
            }
        }
        return element;
    }

    /**
     * Clears the cached element.
     *
     * @see CrosstabHeader#getOrCreateElement()
     */
    @Deprecated
    void resetElement() {
        element = null;
    }

    void setFieldElement(@Nonnull TextElement fieldElement) {
        this.fieldElement = fieldElement;
        ReportField field = fieldElement.getSection();
        if (field != null) {
            field.hidden = true;
        }
        fieldElement.addPropertyChangeListener(context.getListener());
    }

    void setTextElement(TextElement2 textElement) {
        this.textElement = textElement;
        textElement.addPropertyChangeListener(context.getListener());
    }

    private TextElement2 createTotalTextElement() {
        TextElement2 textElement = new TextElement2(context.owner, (ReportContainer)context.getParent());
        textElement.addParagraph().addText(Messages.getMsg(context.owner.locale,
                "CTTotalText"));
        return textElement;
    }

    /**
     * @return true if a subtotal of the group should be suppressed, false otherwise.
     * @see #setSuppressSubTotal(boolean)
     */
    public boolean isSuppressSubTotal() {
        return suppressSubTotal;
    }

    /**
     * Gets a formula to set the suppress group total property at runtime or null.
     *
     * @return a formula with DataFunction output or null
     */
    @Nullable
    public PropertyFormula getSubTotalFormula() {
        // Returns what FormulaProperties.withBoolean makes of the stored formula and the current
        // flag, not the stored field itself. writeGroupProperties writes the stored field.
        return FormulaProperties.withBoolean(subTotalFormula, isSuppressSubTotal());
    }

    /**
     * Specify if a subtotal of the group should be shown in export or not.
     *
     * @param suppressSubTotal true to suppress group subtotal, false otherwise.
     */
    public void setSuppressSubTotal(boolean suppressSubTotal) {
        this.suppressSubTotal = suppressSubTotal;
    }

    /**
     * Sets a formula to set the suppress group total property at runtime.
     *
     * @param formula a formula or null if no property formula is needed
     */
    public void setSubTotalFormula(PropertyFormula formula) {
        // The id and the property name must agree with readAttribute and with the name written in
        // writeGroupProperties.
        PropertyFormula.clearField(subTotalFormula);
        subTotalFormula = ReportElement.bindFormula(formula, 452, "suppressGroupTotal", null);
    }

    /**
     * @param suppressGroupLabel specifies if a group label should be shown in export or not.
     */
    public void setSuppressGroupLabel(boolean suppressGroupLabel) {
        this.suppressGroupLabel = suppressGroupLabel;
    }

    /**
     * Sets a formula to set the suppress group label property at runtime.
     *
     * @param formula a formula or null if no property formula is needed
     */
    public void setGroupLabelFormula(PropertyFormula formula) {
        PropertyFormula.clearField(groupLabelFormula);
        groupLabelFormula = ReportElement.bindFormula(formula, 451, "suppressGroupLabel", null);
    }

    /**
     * @return true if a group label should be suppressed, false otherwise.
     * @see #setSuppressGroupLabel(boolean)
     */
    public boolean isSuppressGroupLabel() {
        return suppressGroupLabel;
    }

    /**
     * Returns a formula to set the suppress group label property at runtime or null.
     *
     * @return a formula with DataFunction output or null
     */
    @Nullable
    public PropertyFormula getGroupLabelFormula() {
        return FormulaProperties.withBoolean(groupLabelFormula, isSuppressGroupLabel());
    }

    /**
     * Returns a template for a row/column grouping.
     *
     * @return a group template or null if no data source is set
     */
    @Nullable
    public AreaPairRenderer getTemplate() {
        // The template always exists. Null is returned only while it has no field.
        return template.getField() == null ? null : template;
    }

    /**
     * Gets the data source of the grouping column.
     *
     * @return an data source of this header
     */
    @Nullable
    public ReportField getDataSource() {
        return template.getField();
    }

    /**
     * Sets a dataSource of the grouping column.
     *
     * @param dataSource a data source of this header
     */
    public void setDataSource(ReportField dataSource) {
        template.setField(dataSource);
    }

    /**
     * Gets a text element to print the total.
     *
     * @return an element for total.
     */
    public TextElement2 getTextElement() {
        return textElement;
    }

    /**
     * Gets the field element of this header.
     *
     * @return the field element or null
     */
    @Nullable
    public TextElement getFieldElement() {
        // The element is refreshed before it is returned. Null when the header was built without a
        // data source and no field element was read.
        if (fieldElement != null) {
            fieldElement.ensureLoaded();
        }
        return fieldElement;
    }

    /**
     * Sets the margin of the label of this header.
     *
     * @param labelMargin the margin
     */
    public void setLabelMargin(int labelMargin) {
        this.labelMargin = labelMargin;
    }

    /**
     * @return the margin of the label of this header
     */
    public int getLabelMargin() {
        return labelMargin;
    }

    /**
     * Sets a background color of the header.
     *
     * @param backgroundColor a background color as RGB
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Gets a background color of the header as RGB.
     *
     * @return the background color
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColorFormula(PropertyFormula formula) {
        PropertyFormula.clearField(backgroundColorFormula);
        backgroundColorFormula = ReportElement.bindFormula(formula, 1073, "background color", null);
    }

    @Nullable
    public PropertyFormula getBackgroundColorFormula() {
        return FormulaProperties.withLong(backgroundColorFormula, getBackgroundColor());
    }

    /**
     * @return always false
     *
     * @see ElementHandler
     */
    @Override
    public boolean isDomCapture() {
        return false;
    }

    /**
     * Does nothing.
     *
     * @see ElementHandler
     */
    @Override
    public void handleNode(Node node, Map<String, Object> extData) throws XmlElementException {
    }

    /**
     * Reads a tag <Element> in xml.
     *
     * @see ElementHandler
     */
    @Override
    public ElementHandler beginElement(ReportTag parentTag, String qName, Attributes attributes,
                                       Map<String, Object> extData) throws XmlElementException {
        // Child tags of the Border, CrossTabRow and CrossTabColumn property containers are read as
        // attributes of this header. Common and hyperlink properties are skipped. Any other parent
        // falls through to the element-type handling.
        if (parentTag != null) {
            switch (parentTag) {
                case CommonProperties:
                case HyperlinkProperties:
                    return null;
                case BorderProperties:
                case CrossTabRowProperties:
                case CrossTabColumnProperties:
                    return readAttribute(qName, attributes);
                default:
                    // nothing to do here
            }
        }
        ReportTag tag = ReportTag.ofName(qName);
        switch (tag) {
            case Element: {
                // An unknown type name is logged and replaced by the default type. Unless that
                // type is Text or FieldElement, the tag gets no handler.
                int[] bounds = ReportXmlUtil.parseBounds(attributes);
                String value = attributes.getValue("type");
                if (value != null) {
                    ReportElement.ElementType2 type = ReportElement.ElementType2.defaultElementType;
                    try {
                        type = ReportElement.ElementType2.valueOf(value);
                    } catch (IllegalArgumentException e) {
                        ReportHelper.printStackTrace(e);
                    }
                    switch (type) {
                        case Text: {
                            TextElement2 el = new TextElement2(context.owner, (ReportContainer)context.getParent());
                            applyBounds(el, bounds);
                            setTextElement(el);
                            return el;
                        }
                        case FieldElement:
                            try {
                                // A field element read from XML starts with an UnknownField
                                // formatted by the template. endElement replaces it with the
                                // template's group name. Any exception is logged and the tag gets
                                // no handler.
                                fieldElement = new TextElement(context.owner, (ReportContainer)context.getParent());
                                ReportField unknownField = new ReportDatabase.UnknownField();
                                fieldElement.setField(unknownField);
                                unknownField.setFormat(template);
                                applyBounds(fieldElement, bounds);
                                fieldElement.ensureLoaded();
                                // a crosstab element: its group name field is written inline with the group's field
                                fieldElement.measured = true;
                                fieldElement.copySource = getOrCreateElement();
                                fieldElement.addPropertyChangeListener(context.getListener());
                                return fieldElement;
                            } catch (Exception e) {
                                ReportHelper.printStackTrace(e);
                            }
                            break;
                        default:
                            // ignore all other types
                    }
                }
            }
        }
        return null;
    }

    private void applyBounds(ReportElement element, int[] bounds) {
        // Negative values are clamped to zero. For example, bounds {-5, 10, 200, -1} give x 0, y
        // 10, width 200 and height 0.
        element.setX(Math.max(bounds[0], 0));
        element.setY(Math.max(bounds[1], 0));
        element.setWidth(Math.max(bounds[2], 0));
        element.setHeight(Math.max(bounds[3], 0));
    }

    /**
     * Specifies a group name after field element reading.
     *
     * @see ElementHandler
     */
    @Override
    public void endElement(ReportTag parentTag, String qName, Map<String, Object> extData) throws XmlElementException {
        ReportTag tag = ReportTag.ofName(qName);
        // The group name is bound only once the field element has a section.
        if (tag == ReportTag.Element && fieldElement != null) {
            if (fieldElement.section != null) {
                fieldElement.setField(template.getGroupName());
            }
        }
    }

    /**
     * Does nothing.
     *
     * @see ElementHandler
     */
    @Override
    public void handleText(String characters, Map<String, Object> extData) {
    }

    /**
     * Reads an attribute of this header.
     *
     * @param qName a name of the attribute
     * @param attributes an attributes list
     * @return an {@link ElementHandler} for a formula property
     */
    ElementHandler readAttribute(final String qName, final Attributes attributes) {
        // An unknown tag name maps to DefaultAttribute and changes nothing. A PropertyFormula tag
        // always returns its new formula as the handler for the tag's content, even when
        // propertyType is missing or unknown and the formula is bound to no property.
        String value = attributes.getValue("value");
        CrossTab.AttributeName attr;
        try {
            attr = CrossTab.AttributeName.valueOf(qName);
        } catch (IllegalArgumentException e) {
            attr = CrossTab.AttributeName.DefaultAttribute;
        }
        if (attr == CrossTab.AttributeName.PropertyFormula) {
            PropertyFormula f = new PropertyFormula(context.owner);
            f.setFormulaType(3);
            f.valueType = -1;
            String type = attributes.getValue("propertyType");
            if (type != null) {
                // These ids must match the ids used by the three set...Formula methods and by
                // CrosstabHeaderElement.setFormulaByProperty.
                switch (FormulaProperties.getSymbolId(type)) {
                    case 452:
                        setSubTotalFormula(f);
                        break;
                    case 451:
                        setGroupLabelFormula(f);
                        break;
                    case 1073:
                        setBackgroundColorFormula(f);
                        break;
                    default:
                        // ignore all other types
                        break;
                }
            }
            return f;
        }
        // A plain attribute without a value attribute is ignored.
        if (value == null) {
            return null;
        }
        switch (attr) {
            case BackgroundColor:
                // A non-numeric value throws NumberFormatException to the caller.
                backgroundColor = Integer.parseInt(value);
                break;
            case SuppressSubTotal:
                // Any value other than "true", ignoring case, gives false.
                suppressSubTotal = Boolean.parseBoolean(value);
                break;
            case SuppressGroupLabel:
                suppressGroupLabel = Boolean.parseBoolean(value);
                break;
            default:
                // reading not supported type
        }
        return null;
    }

    void enter() {
        if (fieldElement != null) {
            fieldElement.enter();
        }
        if (textElement != null) {
            textElement.enter();
        }
        template.enter();
    }

    void resolveFields() {
        if (fieldElement != null) {
            // Only when no grouping field was set, as after reading XML: it is recovered from the
            // parent of the field element's GroupNumberField. A missing parent gives an
            // UnknownField and adds a parser warning.
            if (template.getField() == null) {
                ReportField groupHeader = fieldElement.getSection();

                if (groupHeader instanceof GroupNumberField) {
                    groupHeader = groupHeader.getParent2();

                    if (groupHeader == null) {
                        groupHeader = new ReportDatabase.UnknownField();
                        ReportException2 e = ReportExceptions.create(ErrorCode.Parser_Misc_Warning, "Crosstab column/row field not readed.");
                        context.owner.recordError(e);
                    }
                    template.setField(groupHeader);
                }
            }
            // Ends the enter() done in the same order on the field element, the text element and
            // the template.
            fieldElement.exit();
        }
        if (textElement != null) {
            textElement.exit();
        }
        template.exit();
    }

    /**
     * Collects all formulas of this element (subclasses formulas, field formulas).
     *
     * @param formulas the list to add the formulas to
     */
    void collectFormulas(@Nonnull List<PropertyFormula> formulas) {
        // Entries may be null, because the getters are nullable; the list's consumers must accept
        // nulls.
        formulas.add(getBackgroundColorFormula());
        formulas.add(getSubTotalFormula());
        formulas.add(getGroupLabelFormula());
        if (template != null) {
            formulas.add(template.getGroupNameFormula());
            formulas.add(template.getSortDirectionFormula());
            ValueRangeList ranges = template.getValueRanges();
            if (ranges != null && ranges.getCount() > 0) {
                for (int i = 0; i < ranges.getCount(); i++) {
                    formulas.add(ranges.getFormula(i));
                }
            }
        }
    }

    /**
     * Stores properties of this crosstab header.
     */
    void writeGroupProperties(PrintWriter writer, int indent) {
        // Tag names must match the parent tags handled in beginElement. The wrapper is written
        // only when something was appended.
        String ind = ReportHelper.getIndent(indent);
        indent++;
        final StringBuilder buff = new StringBuilder();
        ReportXmlWriter.appendValueElement(buff, indent, CrossTab.AttributeName.SuppressGroupLabel.name(),
                ReportXmlWriter.printBoolean(suppressGroupLabel));
        if (groupLabelFormula != null) {
            groupLabelFormula.savePropertyFormula(buff, indent, "suppressGroupLabel");
        }
        ReportXmlWriter.appendValueElement(buff, indent, CrossTab.AttributeName.SuppressSubTotal.name(),
                ReportXmlWriter.printBoolean(suppressSubTotal));
        if (subTotalFormula != null) {
            subTotalFormula.savePropertyFormula(buff, indent, "suppressGroupTotal");
        }

        if (buff.length() > 0) {
            String tagName = isRow() ? "CrossTabRowProperties" : "CrossTabColumnProperties";
            writer.print(ind + '<' + tagName + '>' + '\n');
            writer.print(buff);
            writer.print(ind + '<' + '/' + tagName + '>' + '\n');
        }
    }

    private String getTypeName() {
        return isRow() ? "CrosstabRow" : "CrosstabColumn";
    }

    void writeBorderProperties(PrintWriter writer, int indent, AttributeMap attributeMap) {
        String ind = ReportHelper.getIndent(indent);
        indent++;
        final StringBuilder buff = new StringBuilder();
        // The color is written only when it differs from the default map's value. The formula name
        // must match setBackgroundColorFormula.
        if (!attributeMap.equalsInt(1073, getBackgroundColor())) {
            ReportXmlWriter.appendValueElement(buff, indent, ReportElement.BorderAttribute.BackgroundColor.name(),
                    ReportXmlWriter.intToString(getBackgroundColor()));
        }
        if (backgroundColorFormula != null) {
            backgroundColorFormula.savePropertyFormula(buff, indent, "background color");
        }
        if (buff.length() > 0) {
            writer.print(ind + '<' + "BorderProperties" + '>' + '\n');
            writer.print(buff.toString());
            writer.print(ind + '<' + '/' + "BorderProperties" + '>' + '\n');
        }
    }

    /**
     * Writes element data to the writer.
     *
     * @param writer the output writer.
     * @param indent  an indentation level.
     */
    void writeElement (PrintWriter writer, int indent) {
        String ind = ReportHelper.getIndent (indent);
        indent++;

        writer.print(ind + '<' + "Element"
                + ReportXmlWriter.buildAttribute("type", getTypeName())
                + ReportXmlWriter.buildAttribute("x_position", ReportXmlWriter.intToString(getX()))
                + ReportXmlWriter.buildAttribute("y_position", ReportXmlWriter.intToString(getY()))
                + ReportXmlWriter.buildAttribute("width", ReportXmlWriter.intToString(getWidth()))
                + ReportXmlWriter.buildAttribute("height", ReportXmlWriter.intToString(getHeight()))
                + '>' + '\n');

        // Written in this order: group properties, border properties, text element, then the field
        // element one indent deeper. The XML type is CrosstabRow or CrosstabColumn.
        writeGroupProperties(writer, indent);
        writeBorderProperties(writer, indent, CrossTab.defaultProperties);
        if (textElement != null) {
            textElement.writeXml(writer, indent);
        }
        if (fieldElement != null) {
            fieldElement.writeXml(writer, indent + 1);
        }
        writer.print(ind + '<' + '/' + "Element" + '>' + '\n');
    }
}
