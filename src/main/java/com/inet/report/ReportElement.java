/*
 * Holds the properties that every report element shares and moves them to and from XML. These are
 * suppression, alignment, can-grow, borders, drop shadow, quick info and hyperlink, each kept as a
 * plain field and usually paired with an optional PropertyFormula. Public setters attach a formula
 * under a numeric property index with attachFormula, and setFormulaByProperty routes a loaded
 * formula back to its field by the same index. When loading, beginElement dispatches child tags of
 * CommonProperties, BorderProperties and HyperlinkProperties to the matching apply method, and the
 * older set*Property methods take an index with a string value. When saving, the write*Properties
 * methods emit only values that differ from a defaults AttributeMap, plus any formulas, inside a
 * wrapper tag that appears only when it has content.
 */
package com.inet.report;

import com.inet.lib.collections.IntStack;
import com.inet.lib.collections.StringIntMap;
import com.inet.report.cache3.AttributeMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public abstract class ReportElement extends ReportElement2 implements FormulaFieldOwner, CellLineFormat, Cloneable {
    /**
     * Numeric element type codes kept in the inherited type field. getTypeName turns them into the
     * XML names below, and registerTypeNames builds the reverse map.
     */
    public static final int TEXT = 35;
    public static final int FIELD = 36;
    public static final int LINE = 37;
    public static final int BOX = 38;
    public static final int DIAGRAM = 42;
    public static final int PICTURE = 46;
    public static final int SUBREPORT = 39;
    public static final int BLOB_FIELD = 48;
    public static final int CROSSTAB = 49;
    @Deprecated
    public static final int CROSSTAB_ROW = 51;
    @Deprecated
    public static final int CROSSTAB_COLUMN = 52;
    @Deprecated
    public static final int CROSSTAB_CELL = 50;
    public static final int SIGNATURE_FORM = 69;
    public static final int PARAGRAPH = 58;
    public static final int TEXT_PART = 59;
    public static final int FIELD_PART = 60;
    public static final int JAVA_BEAN = 68;
    public static final int FORM_FIELD_ELEMENT = 70;
    public static final int FORM_FIELD_PART = 71;
    public static final int INTERACTIVE_SORTING = 72;
    /**
     * XML names for the type codes above. Some methods use literal strings such as "Picture" or
     * "Subreport" instead of these constants, with the same values.
     */
    static final String TEXT_NAME = "Text";
    static final String FIELD_ELEMENT_NAME = "FieldElement";
    static final String LINE_NAME = "Line";
    static final String BOX_NAME = "Box";
    static final String DIAGRAM_NAME = "Diagram";
    static final String PICTURE_NAME = "Picture";
    static final String SUBREPORT_NAME = "Subreport";
    static final String BLOB_FIELD_NAME = "BlobField";
    static final String CROSSTAB_NAME = "Crosstab";
    static final String CROSSTAB_ROW_NAME = "CrosstabRow";
    static final String CROSSTAB_COLUMN_NAME = "CrosstabColumn";
    static final String CROSSTAB_CELL_NAME = "CrosstabCell";
    static final String PARAGRAPH_NAME = "Paragraph";
    static final String TEXT_PART_NAME = "TextPart";
    static final String FIELD_PART_NAME = "FieldPart";
    static final String JAVA_BEAN_NAME = "JavaBean";
    int id;
    ReportField section;
    /**
     * Transient, so these caches and the layout state below are left out of Java serialization of
     * an element.
     */
    transient Object layoutCache;
    transient Object paintCache;
    boolean measured;
    boolean modified;
    ReportContainer parentContainer;
    /**
     * Created by the first addListener and null until then; notifyListeners and removeListener
     * treat null as an empty list.
     */
    transient ArrayList<ReportFactory.ReportRequestListener> listeners;
    transient ElementState layoutInfo;
    transient boolean layoutValid;
    /**
     * Most properties come in pairs: a plain value and a PropertyFormula that can override it. The
     * getters combine both through FormulaProperties, and the write methods save both.
     */
    PropertyFormula suppressIfDuplicatedFormula;
    boolean suppressIfDuplicated;
    PropertyFormula horizontalAlignFormula;
    int horizontalAlign;
    PropertyFormula canGrowFormula;
    boolean canGrow;
    /**
     * Also serves as the display mode through getDisplayMode and setDisplayMode. It is written to
     * XML only while canGrow is true.
     */
    int canGrowCount;
    /**
     * Defaults for the common and border properties. The write methods leave out any value equal
     * to its entry here, so the XML lists only changes.
     */
    static final AttributeMap defaultProperties = new AttributeMap();
    PropertyFormula closeBorderFormula;
    boolean closeBorderOnPageBreak;
    PropertyFormula quickInfoFormula;
    String quickInfoText;
    /**
     * Whenever legacy property 1103 sets sizeHint, sizeHintBackup receives the same value.
     */
    int sizeHint;
    int sizeHintBackup;
    PropertyFormula targetFormula;
    String url;
    int depth;
    /**
     * Filled only through setFormulaByProperty under property 1010, and saved together with the
     * hyperlink properties.
     */
    PropertyFormula manualFormatFormula;
    boolean autoSized;
    int rowIndex;
    int lineCount;
    /**
     * Default for the url under property 1098; writeHyperlinkProperties skips the url when it
     * equals this entry.
     */
    private static final AttributeMap hyperlinkDefaults;
    static final AttributeMap borderDefaults;
    String text;
    Object userData;
    boolean printable;
    int sequence;
    int groupIndex;
    String fieldName;
    int leftBorder;
    PropertyFormula leftBorderFormula;
    int rightBorder;
    PropertyFormula rightBorderFormula;
    int topBorder;
    PropertyFormula topBorderFormula;
    int bottomBorder;
    PropertyFormula bottomBorderFormula;
    boolean dropShadow;
    boolean tightHorizontal;
    int borderColor;
    PropertyFormula borderColorFormula;
    /** The character set of the text, read from the font of the binary report format. */
    int charset;
    /** The border mode and the fill color, read from the line style record of the binary report format. */
    int borderMode;
    int fillColor;
    int defaultHeight;
    PropertyFormula engHorizontalFormula;
    PropertyFormula dropShadowFormula;
    boolean keepTogether2;
    /**
     * Filled only through setFormulaByProperty under property 1061; no setter in this class
     * touches it.
     */
    PropertyFormula extraFormula = null;
    /**
     * Created lazily by getBorderStyle2 and getBackgroundStyle. The setters may put null back, and
     * the next get then creates a fresh empty stack.
     */
    transient IntStack borderStyle = null;
    transient IntStack backgroundStyle = null;
    ReportElement copySource = null;

    static {
        // Key 1006 is the keep-together flag and 1007 the close-border flag, as setCommonProperty
        // and writeCommonProperties use them. Key 1073 is compared with getTopLineStyle when
        // borders are written.
        defaultProperties.put(1006, Boolean.FALSE);
        defaultProperties.put(1007, Boolean.TRUE);
        defaultProperties.put(1073, new Integer(-1));
        hyperlinkDefaults = new AttributeMap();
        hyperlinkDefaults.put(1098, "");
        borderDefaults = new AttributeMap();
        borderDefaults.put(121212, new Double(1.0d));
        borderDefaults.put(121213, new Integer(Integer.MIN_VALUE));
    }

    /**
     * Starts with closeBorderOnPageBreak true, an empty url and fieldName, groupIndex -1 and id
     * -2. Leaving parent null makes evalKeepTogether skip the parent-type check. It also makes
     * computeIndex and setIndex throw NullPointerException.
     */
    ReportElement(int elementType, ReportEngine2 context, ReportContainer parent) {
        // Fields not set here keep the Java defaults of false, 0 or null, so for example
        // suppressIfDuplicated and canGrow start out false.
        super(elementType, context);
        this.closeBorderOnPageBreak = true;
        this.url = "";
        this.groupIndex = -1;
        this.fieldName = "";
        this.leftBorderFormula = null;
        this.rightBorderFormula = null;
        this.topBorderFormula = null;
        this.bottomBorderFormula = null;
        this.defaultHeight = 20;
        this.engHorizontalFormula = null;
        this.dropShadowFormula = null;
        this.borderStyle = null;
        this.backgroundStyle = null;
        this.copySource = null;
        this.id = -2;
        this.parentContainer = parent;
    }

    /**
     * Creates an element without a parent container; the constructor above describes what a null
     * parent implies.
     */
    protected ReportElement(int elementType, ReportEngine2 context) {
        this(elementType, context, null);
    }

    /**
     * Serializes this element as UTF-8 XML into memory and returns the bytes. The result is a byte
     * array typed as Object, so callers must cast it.
     */
    public Object copy() throws ReportException2 {
        try {
            // First stores each of the owner's textFields entries' array position in its
            // valueTypeBackup, so the third entry gets 2. A null array is skipped.
            if (this.owner.textFields != null) {
                GroupNumberField[] tb = this.owner.textFields;
                for (int i = 0; i < tb.length; i++) {
                    tb[i].valueTypeBackup = i;
                }
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            OutputStreamWriter output = new OutputStreamWriter(buffer, "UTF8");
            PrintWriter xmlOut = new PrintWriter(output);
            // In this class writeXml writes nothing, so the returned array is empty unless an
            // override produces output.
            writeXml(xmlOut, 0);
            // The flush must come before reading the buffer, because the PrintWriter and
            // OutputStreamWriter can still hold characters that have not reached the byte stream.
            xmlOut.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            // IOExceptions, including an unsupported encoding, are rethrown as ReportIOException.
            throw new ReportIOException(e);
        }
    }

    /**
     * Writes the element's XML at the given indent level; the body here is empty.
     */
    void writeXml(PrintWriter out, int ident) {
    }

    @Override
    boolean evalKeepTogether(ReportEngine2 engine) {
        // Returns false whenever the parent container has type 25 or 26. Otherwise, or with no
        // parent, it evaluates keepTogetherFormula in the context of the section and falls back to
        // the plain keepTogether flag.
        return (this.parentContainer == null || (this.parentContainer.type != 25 && this.parentContainer.type != 26)) ? FormulaValueHelper.getFormBoolean(this.keepTogetherFormula, this.keepTogether, this.section) : false;
    }

    @Override
    public String paramString() {
        // A Box at x=10, y=20 with size 100 by 50 gives "Element type: Box @(10,20):100x50".
        return new StringBuilder().append("Element type: ").append(getTypeName()).append(" @").append("(").append(this.x).append(',').append(this.y).append(")").append(":").append(this.width).append('x').append(this.height).toString();
    }

    public ReportField getSection() {
        return this.section;
    }

    /**
     * Keeps the section's parent links in step: this element is removed from the old section's
     * parents before it is added to the new one. Passing null only detaches it.
     */
    public void setSection(ReportField newSection) {
        if (this.section != null) {
            this.section.removeParent(this);
        }
        this.section = newSection;
        if (this.section != null) {
            this.section.addParent(this);
        }
    }

    /**
     * Returns the parent container typed as Object; it is null when the element was built without
     * one.
     */
    public Object getParent() {
        return this.parentContainer;
    }

    public ReportEngine getReportContext() {
        return this.owner.getDocument();
    }

    @Override
    public int computeIndex() {
        return this.parentContainer.getElementList().indexOfPoint(this);
    }

    /**
     * Places this element at idx in the parent container's element list through insertElementAt.
     */
    public void setIndex(int idx) throws ReportException2 {
        this.parentContainer.insertElementAt(this, idx);
    }

    /**
     * Type codes without a case, such as 69, 70 and 71, give "unknown". Code 72 takes its name
     * from the InteractiveSorting enum constant.
     */
    public String getTypeName() {
        String typeName = "unknown";
        switch (this.type) {
            case 35:
                typeName = TEXT_NAME;
                break;
            case 36:
                typeName = FIELD_ELEMENT_NAME;
                break;
            case 37:
                typeName = LINE_NAME;
                break;
            case 38:
                typeName = BOX_NAME;
                break;
            case 39:
                typeName = "Subreport";
                break;
            case 42:
                typeName = DIAGRAM_NAME;
                break;
            case 46:
                typeName = "Picture";
                break;
            case 48:
                typeName = "BlobField";
                break;
            case 49:
                typeName = CROSSTAB_NAME;
                break;
            case 50:
                typeName = CROSSTAB_CELL_NAME;
                break;
            case 51:
                typeName = CROSSTAB_ROW_NAME;
                break;
            case 52:
                typeName = CROSSTAB_COLUMN_NAME;
                break;
            case 58:
                typeName = PARAGRAPH_NAME;
                break;
            case 59:
                typeName = TEXT_PART_NAME;
                break;
            case 60:
                typeName = FIELD_PART_NAME;
                break;
            case 68:
                typeName = JAVA_BEAN_NAME;
                break;
            case 72:
                typeName = ElementType2.InteractiveSorting.name();
                break;
        }
        return typeName;
    }

    /**
     * Builds the x_position, y_position, width and height attributes as one string, ready to be
     * placed inside an element tag.
     */
    String getPositionAttributes() {
        return new StringBuilder().append(ReportXmlWriter.buildAttribute("x_position", ReportXmlWriter.intToString(this.x))).append(ReportXmlWriter.buildAttribute("y_position", ReportXmlWriter.intToString(this.y))).append(ReportXmlWriter.buildAttribute("width", ReportXmlWriter.intToString(this.width))).append(ReportXmlWriter.buildAttribute("height", ReportXmlWriter.intToString(this.height))).toString();
    }

    /**
     * Emits HorizontalAlign only when it differs from the default for property 1003 in the given
     * map.
     */
    void writeHorizontalAlign(StringBuilder buff, int level, AttributeMap defaults) {
        if (!defaults.equalsInt(1003, this.horizontalAlign)) {
            ReportXmlWriter.appendValueElement(buff, level, CommonAttribute.HorizontalAlign.name(), ReportXmlWriter.intToString(this.horizontalAlign));
        }
    }

    /**
     * Builds the children into a buffer first and writes the StringProperties wrapper only when
     * something was added.
     */
    void writeStringProperties(PrintWriter out, int level) {
        String attIndent = ReportHelper.getIndent(level);
        int level2 = level + 1;
        StringBuilder sb = new StringBuilder();
        buildStringProperties(sb, level2);
        if (sb.length() > 0) {
            out.print(new StringBuilder().append(attIndent).append("<").append("StringProperties").append(">\n").toString());
            out.print(sb.toString());
            out.print(new StringBuilder().append(attIndent).append("<").append("/").append("StringProperties").append(">\n").toString());
        }
    }

    /**
     * Hook for string properties; it adds nothing in this class, so writeStringProperties writes
     * no tag unless it is overridden.
     */
    void buildStringProperties(StringBuilder buff, int level) {
    }

    /**
     * Applies an older numeric property index with its string value. Unknown indices are ignored,
     * and a non-numeric value for an int property throws NumberFormatException.
     */
    void setLegacyProperty(int propertyIndex, String value) {
        switch (propertyIndex) {
            case 1007:
                // Boolean.valueOf gives true only for "true" in any letter case; any other text,
                // or null, gives false.
                this.closeBorderOnPageBreak = Boolean.valueOf(value).booleanValue();
                return;
            case 1073:
                setTopLineStyle(Integer.parseInt(value));
                return;
            case 1076:
                this.dropShadow = Boolean.valueOf(value).booleanValue();
                return;
            case 1103:
                // The backup copy is kept equal to the newly read hint.
                this.sizeHint = Integer.parseInt(value);
                this.sizeHintBackup = this.sizeHint;
                return;
            default:
                return;
        }
    }

    /**
     * Only property 1098 is handled: it replaces url with the given value, even when that value is
     * null.
     */
    void setUrlProperty(int propertyIndex, String value) {
        switch (propertyIndex) {
            case 1098:
                this.url = value;
                return;
            default:
                return;
        }
    }

    /**
     * Maps property indices 1001 to 1009 onto the common fields. Unknown indices are ignored, and
     * numeric values that do not parse throw NumberFormatException.
     */
    void setCommonProperty(int propertyIndex, String value) {
        switch (propertyIndex) {
            case 1001:
                this.suppress = Boolean.valueOf(value).booleanValue();
                return;
            case 1002:
                this.suppressIfDuplicated = Boolean.valueOf(value).booleanValue();
                return;
            case 1003:
                this.horizontalAlign = Integer.parseInt(value);
                return;
            case 1004:
                this.canGrow = Boolean.valueOf(value).booleanValue();
                return;
            case 1005:
                this.canGrowCount = Integer.parseInt(value);
                return;
            case 1006:
                this.keepTogether = Boolean.valueOf(value).booleanValue();
                return;
            case 1007:
                this.closeBorderOnPageBreak = Boolean.valueOf(value).booleanValue();
                return;
            case 1008:
                // A null or empty value leaves any earlier quick info text in place.
                if (value != null && value.length() > 0) {
                    this.quickInfoText = value;
                    return;
                }
                return;
            case 1009:
                // Text rotation is applied only to elements that implement TextOrientable; other
                // elements ignore it.
                if (this instanceof TextOrientable) {
                    ((TextOrientable) this).setTextRotation(Integer.parseInt(value));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles border indices 1069 to 1076. The four border widths are stored here without any
     * range check, unlike parseBorderValue and the public style setters, which limit them to 0 to
     * 4.
     */
    void setBorderProperty(int propertyIndex, String value) {
        switch (propertyIndex) {
            case 1069:
                this.leftBorder = Integer.parseInt(value);
                return;
            case 1070:
                this.rightBorder = Integer.parseInt(value);
                return;
            case 1071:
                this.topBorder = Integer.parseInt(value);
                return;
            case 1072:
                this.bottomBorder = Integer.parseInt(value);
                return;
            case 1073:
                setTopLineStyle(Integer.parseInt(value));
                return;
            case 1074:
                this.borderColor = Integer.parseInt(value);
                return;
            case 1075:
                this.tightHorizontal = Boolean.valueOf(value).booleanValue();
                return;
            case 1076:
                this.dropShadow = Boolean.valueOf(value).booleanValue();
                return;
            default:
                return;
        }
    }

    /**
     * Hook for extra properties; it does nothing in this class.
     */
    void applyExtraProperty(int propertyIndex, String value) {
    }

    /**
     * Stores its argument in borderColor, the field that writeBorderProperties saves as
     * BorderColor.
     */
    public void setCornerRadius(int cornerRadius) {
        this.borderColor = cornerRadius;
    }

    /**
     * Returns borderColor, the same value that setCornerRadius stores.
     */
    public int getRotation() {
        return this.borderColor;
    }

    /**
     * Calls clearField on the old formula before attaching the new one under property 1074, so the
     * previous border color formula is released first.
     */
    public void setBottomLineColor(PropertyFormula f) {
        PropertyFormula.clearField(this.borderColorFormula);
        this.borderColorFormula = attachFormula(f, 1074, "border color");
    }

    /**
     * Combines borderColorFormula with the plain borderColor value through
     * FormulaProperties.withLong.
     */
    public PropertyFormula getBottomLineColor() {
        return FormulaProperties.withLong(this.borderColorFormula, this.borderColor);
    }

    /**
     * Backed by bottomBorder, the field written as BottomBorder.
     */
    public int getLeftLineStyle() {
        return this.bottomBorder;
    }

    /**
     * Accepts 0 to 4 inclusive and throws otherwise. It then fires a "bottom border" property
     * change carrying the old and new values, for example 1 and 3.
     */
    public void setLeftLineStyle(int newValue) {
        if (newValue < 0 || newValue > 4) {
            throw ArgumentExceptions.invalidPropertyArgument("newValue", newValue, null);
        }
        int oldValue = this.bottomBorder;
        this.bottomBorder = newValue;
        this.propertyChangeSupport.firePropertyChange("bottom border", oldValue, this.bottomBorder);
    }

    /**
     * Combines bottomBorderFormula with bottomBorder.
     */
    public PropertyFormula getDiagonalColor() {
        return FormulaProperties.withLong(this.bottomBorderFormula, this.bottomBorder);
    }

    /**
     * Attaches the formula under property 1072, the index that setFormulaByProperty routes to
     * bottomBorderFormula.
     */
    public void setDiagonalColor(PropertyFormula f) {
        PropertyFormula.clearField(this.bottomBorderFormula);
        this.bottomBorderFormula = attachFormula(f, 1072, "bottom border");
    }

    /**
     * Backed by topBorder, the field written as TopBorder.
     */
    public int getDiagonalStyle() {
        return this.topBorder;
    }

    /**
     * Same 0 to 4 check and property change as setLeftLineStyle, applied to topBorder under the
     * name "top border".
     */
    public void setDiagonalStyle(int newValue) {
        if (newValue < 0 || newValue > 4) {
            throw ArgumentExceptions.invalidPropertyArgument("newValue", newValue, null);
        }
        int oldValue = this.topBorder;
        this.topBorder = newValue;
        this.propertyChangeSupport.firePropertyChange("top border", oldValue, this.topBorder);
    }

    public PropertyFormula getShadowColor() {
        return FormulaProperties.withLong(this.topBorderFormula, this.topBorder);
    }

    /**
     * Attaches the formula under property 1071 after clearing the previous topBorderFormula.
     */
    public void setShadowColor(PropertyFormula f) {
        PropertyFormula.clearField(this.topBorderFormula);
        this.topBorderFormula = attachFormula(f, 1071, "top border");
    }

    /**
     * Same 0 to 4 check, applied to leftBorder under the name "left border".
     */
    public void setShadowStyle(int newValue) {
        if (newValue < 0 || newValue > 4) {
            throw ArgumentExceptions.invalidPropertyArgument("newValue", newValue, null);
        }
        int oldValue = this.leftBorder;
        this.leftBorder = newValue;
        this.propertyChangeSupport.firePropertyChange("left border", oldValue, this.leftBorder);
    }

    public int getShadowStyle() {
        return this.leftBorder;
    }

    /**
     * Attaches the formula under property 1069; getFillColor then combines it with leftBorder.
     */
    public void setFillColor(PropertyFormula f) {
        PropertyFormula.clearField(this.leftBorderFormula);
        this.leftBorderFormula = attachFormula(f, 1069, "left border");
    }

    public PropertyFormula getFillColor() {
        return FormulaProperties.withLong(this.leftBorderFormula, this.leftBorder);
    }

    /**
     * Same 0 to 4 check, applied to rightBorder under the name "right border".
     */
    public void setFillStyle(int newValue) {
        if (newValue < 0 || newValue > 4) {
            throw ArgumentExceptions.invalidPropertyArgument("newValue", newValue, null);
        }
        int oldValue = this.rightBorder;
        this.rightBorder = newValue;
        this.propertyChangeSupport.firePropertyChange("right border", oldValue, this.rightBorder);
    }

    public int getFillStyle() {
        return this.rightBorder;
    }

    /**
     * Attaches the formula under property 1070; getPatternColor then combines it with rightBorder.
     */
    public void setPatternColor(PropertyFormula f) {
        PropertyFormula.clearField(this.rightBorderFormula);
        this.rightBorderFormula = attachFormula(f, 1070, "right border");
    }

    public PropertyFormula getPatternColor() {
        return FormulaProperties.withLong(this.rightBorderFormula, this.rightBorder);
    }

    /**
     * Backed by tightHorizontal. Its formula is set through setBackColor under property 1075 and
     * read back through getBackColor.
     */
    public void setFillVisible(boolean flag) {
        this.tightHorizontal = flag;
    }

    public void setBackColor(PropertyFormula f) {
        PropertyFormula.clearField(this.engHorizontalFormula);
        this.engHorizontalFormula = attachFormula(f, 1075, "eng horizontal");
    }

    public boolean isFillVisible() {
        return this.tightHorizontal;
    }

    public PropertyFormula getBackColor() {
        return FormulaProperties.withBoolean(this.engHorizontalFormula, this.tightHorizontal);
    }

    /**
     * Pairs targetFormula with the url string through FormulaProperties.withString.
     */
    public PropertyFormula getStyle3() {
        return FormulaProperties.withString(this.targetFormula, this.url);
    }

    /**
     * Attaches the formula under property 1097, the same index that setFormulaByProperty routes to
     * targetFormula.
     */
    public void setStyle(PropertyFormula f) {
        PropertyFormula.clearField(this.targetFormula);
        this.targetFormula = attachFormula(f, 1097, "target");
    }

    /**
     * setText2 and getText2 read and write url directly, the same field as the Url hyperlink
     * attribute and legacy property 1098.
     */
    public void setText2(String t) {
        this.url = t;
    }

    public String getText2() {
        return this.url;
    }

    @Override
    public void setHidden(boolean b) {
        this.suppressIfDuplicated = b;
    }

    @Override
    public boolean isHidden() {
        return this.suppressIfDuplicated;
    }

    @Override
    public void setFormulaValue(PropertyFormula f) {
        PropertyFormula.clearField(this.suppressIfDuplicatedFormula);
        this.suppressIfDuplicatedFormula = attachFormula(f, 1002, "suppress if duplicated");
    }

    @Override
    public PropertyFormula getFormulaValue() {
        return FormulaProperties.withBoolean(this.suppressIfDuplicatedFormula, this.suppressIfDuplicated);
    }

    /**
     * Final, so subclasses cannot override it; the display mode always reads the same storage as
     * canGrowCount.
     */
    @Override
    public final int getDisplayMode() {
        return this.canGrowCount;
    }

    @Override
    public void setDisplayMode(int mode) {
        // Zero is allowed; only negative values throw.
        if (mode < 0) {
            throw ArgumentExceptions.negativeArgument("newValue", mode, null);
        }
        this.canGrowCount = mode;
    }

    @Override
    public PropertyFormula getDefaultFormula() {
        return FormulaProperties.withLong(this.horizontalAlignFormula, this.horizontalAlign);
    }

    @Override
    public void setDefaultFormula(PropertyFormula f) {
        // Replaces the formula under property 1003, horizontal alignment.
        PropertyFormula.clearField(this.horizontalAlignFormula);
        this.horizontalAlignFormula = attachFormula(f, 1003, "horizontal align");
    }

    @Override
    public void setAlignment(int value) {
        switch (value) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.horizontalAlign = value;
                return;
            default:
                throw ArgumentExceptions.invalidPropertyArgument("value", value, null);
        }
    }

    @Override
    public int getAlignment() {
        return this.horizontalAlign;
    }

    @Override
    public boolean isSuppressIfDuplicate() {
        return this.canGrow;
    }

    @Override
    public void setSuppressIfDuplicate(boolean suppress) {
        this.canGrow = suppress;
    }

    @Override
    public PropertyFormula getSummaryFormula() {
        return FormulaProperties.withBoolean(this.canGrowFormula, this.canGrow);
    }

    @Override
    public void setSummaryFormula(PropertyFormula f) {
        PropertyFormula.clearField(this.canGrowFormula);
        this.canGrowFormula = attachFormula(f, 1004, "can grow");
    }

    /**
     * Writes closeBorderOnPageBreak. isLeftLineVisible reads it back through isCloseBorderFlag,
     * which is protected and not final, so a subclass can change the result.
     */
    public void setLeftLineVisible(boolean flag) {
        this.closeBorderOnPageBreak = flag;
    }

    public boolean isLeftLineVisible() {
        return isCloseBorderFlag();
    }

    protected boolean isCloseBorderFlag() {
        return this.closeBorderOnPageBreak;
    }

    public void setLeftLineColor(PropertyFormula f) {
        // Replaces the formula under property 1007, close border on page break.
        PropertyFormula.clearField(this.closeBorderFormula);
        this.closeBorderFormula = attachFormula(f, 1007, "close border on page break");
    }

    public PropertyFormula getLeftLineColor() {
        return FormulaProperties.withBoolean(this.closeBorderFormula, this.closeBorderOnPageBreak);
    }

    /**
     * Backed by dropShadow; the formula under property 1076 is set through setRightLineColor.
     */
    public void setRightLineVisible(boolean show) {
        this.dropShadow = show;
    }

    public boolean isRightLineVisible() {
        return this.dropShadow;
    }

    public void setRightLineColor(PropertyFormula f) {
        PropertyFormula.clearField(this.dropShadowFormula);
        this.dropShadowFormula = attachFormula(f, 1076, "drop shadow");
    }

    public PropertyFormula getRightLineColor() {
        return FormulaProperties.withBoolean(this.dropShadowFormula, this.dropShadow);
    }

    @Override
    public String getLabel() {
        return this.quickInfoText;
    }

    @Override
    public void setLabel(String text) {
        this.quickInfoText = text;
    }

    @Override
    public PropertyFormula getHelpFormula() {
        return FormulaProperties.withString(this.quickInfoFormula, this.quickInfoText);
    }

    @Override
    public void setHelpFormula(PropertyFormula f) {
        PropertyFormula.clearField(this.quickInfoFormula);
        this.quickInfoFormula = attachFormula(f, 1008, "quick info text");
    }

    /**
     * Calls every registered listener with this element and then clears the list, so each
     * registration fires only once. Listeners added during a callback are also called, because the
     * size is read again on each pass.
     */
    void notifyListeners() {
        if (this.listeners == null) {
            return;
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            this.listeners.get(i).onRequest(this);
        }
        this.listeners.clear();
    }

    /**
     * The same listener can be added twice, and it is then called twice.
     */
    public void addListener(ReportFactory.ReportRequestListener l) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }
        this.listeners.add(l);
    }

    /**
     * Removes a single occurrence, following ArrayList.remove(Object).
     */
    public void removeListener(ReportFactory.ReportRequestListener l) {
        if (this.listeners == null) {
            return;
        }
        this.listeners.remove(l);
    }

    /**
     * Returns null instead of throwing when cloning is refused, so callers must check the result.
     */
    ReportElement cloneElement() {
        try {
            return (ReportElement) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Fills a name-to-code map that inverts getTypeName for sixteen types. InteractiveSorting and
     * codes 69, 70 and 71 are not added.
     */
    static void registerTypeNames(StringIntMap types) {
        types.put(TEXT_NAME, 35);
        types.put(FIELD_ELEMENT_NAME, 36);
        types.put(LINE_NAME, 37);
        types.put(BOX_NAME, 38);
        types.put(DIAGRAM_NAME, 42);
        types.put("Picture", 46);
        types.put("Subreport", 39);
        types.put("BlobField", 48);
        types.put(CROSSTAB_NAME, 49);
        types.put(CROSSTAB_ROW_NAME, 51);
        types.put(CROSSTAB_COLUMN_NAME, 52);
        types.put(CROSSTAB_CELL_NAME, 50);
        types.put("Paragraph", 58);
        types.put(TEXT_PART_NAME, 59);
        types.put(FIELD_PART_NAME, 60);
        types.put(JAVA_BEAN_NAME, 68);
    }

    @Override
    void renameFormulaField(String oldName, String newName, Datasource dataSource) throws ReportException2 {
        if (this.section != null) {
            this.section.propagateChange(oldName, newName, dataSource);
        }
        super.renameFormulaField(oldName, newName, dataSource);
    }

    @Override
    void setFormulaByProperty(PropertyFormula formula) {
        switch (formula.propertyIndex) {
            case 1002:
                this.suppressIfDuplicatedFormula = formula;
                return;
            case 1003:
                this.horizontalAlignFormula = formula;
                return;
            case 1004:
                this.canGrowFormula = formula;
                return;
            case 1007:
                this.closeBorderFormula = formula;
                return;
            case 1008:
                this.quickInfoFormula = formula;
                return;
            case 1010:
                this.manualFormatFormula = formula;
                return;
            case 1061:
                this.extraFormula = formula;
                return;
            case 1069:
                this.leftBorderFormula = formula;
                return;
            case 1070:
                this.rightBorderFormula = formula;
                return;
            case 1071:
                this.topBorderFormula = formula;
                return;
            case 1072:
                this.bottomBorderFormula = formula;
                return;
            case 1074:
                this.borderColorFormula = formula;
                return;
            case 1075:
                this.engHorizontalFormula = formula;
                return;
            case 1076:
                this.dropShadowFormula = formula;
                return;
            case 1097:
                this.targetFormula = formula;
                return;
            default:
                super.setFormulaByProperty(formula);
                return;
        }
    }

    @Override
    public void enter() {
        super.enter();
        if (this.section != null) {
            this.section.addParent(this);
            this.owner.getReportOptions().fireFieldChanged(this.section, 2);
        }
    }

    @Override
    public List<PropertyFormula> getFormulas() {
        List<PropertyFormula> formulas = super.getFormulas();
        formulas.add(getFormulaValue());
        formulas.add(getDefaultFormula());
        formulas.add(getSummaryFormula());
        formulas.add(getLeftLineColor());
        formulas.add(getHelpFormula());
        formulas.add(getStyle3());
        formulas.add(getFillColor());
        formulas.add(getPatternColor());
        formulas.add(getShadowColor());
        formulas.add(getDiagonalColor());
        formulas.add(getBottomLineColor());
        formulas.add(getBackColor());
        formulas.add(getRightLineColor());
        return formulas;
    }

    public boolean isMeasured() {
        return this.measured;
    }

    /**
     * Null is allowed here; the next getBorderStyle2 call then creates a fresh empty stack.
     */
    public final void setBorderStyle(IntStack style) {
        this.borderStyle = style;
    }

    public final void setBackgroundStyle(IntStack color) {
        this.backgroundStyle = color;
    }

    /**
     * Never returns null: a missing stack is created empty and kept for later calls.
     */
    public final IntStack getBackgroundStyle() {
        if (this.backgroundStyle == null) {
            this.backgroundStyle = new IntStack();
        }
        return this.backgroundStyle;
    }

    public final IntStack getBorderStyle2() {
        if (this.borderStyle == null) {
            this.borderStyle = new IntStack();
        }
        return this.borderStyle;
    }

    /**
     * Values of the type attribute of an Element tag. Names must match exactly for valueOf, and
     * defaultElementType stands for any name that is not recognised.
     */
    public enum ElementType2 {
        defaultElementType,
        Line,
        Box,
        Paragraph,
        TextPart,
        Text,
        FieldPart,
        FieldElement,
        Picture,
        BlobField,
        Subreport,
        Diagram,
        Crosstab,
        JavaBean,
        SignatureForm,
        FormFieldElement,
        InteractiveSorting
    }

    @Override
    public ElementHandler beginElement(ReportTag currentTag, String qName, Attributes attributes, Map<String, Object> map) throws XmlElementException {
        ElementHandler handler = null;
        String content = "";
        ReportTag type = ReportTag.ofName(qName);
        switch (type) {
            // A PropertyFormula tag yields a new formula bound to this element. It is attached
            // first with placeholder text and index 3, then reset so that the propertyType
            // attribute decides its index, or -1 if that attribute is absent.
            case PropertyFormula:
                try {
                    PropertyFormula f = new PropertyFormula(this.owner);
                    f.setFormulaType(3);
                    f.setTextRaw("0");
                    attachFormula(f, 3, "");
                    // For element types 58, 59 and 60 the formula also stores this element as its
                    // propertyObject.
                    switch (this.type) {
                        case 58:
                        case 59:
                        case 60:
                            f.propertyObject = this;
                            break;
                    }
                    f.setTextRaw("");
                    f.propertyIndex = -1;
                    // FormulaProperties.getSymbolId turns the attribute's name into a property
                    // index.
                    String name = attributes.getValue("propertyType");
                    if (name != null) {
                        f.propertyIndex = FormulaProperties.getSymbolId(name);
                    }
                    return f;
                } catch (Exception e) {
                    return null;
                }
            case Element:
                // Only an Element tag of type Paragraph inside a TextElement2 creates a child, the
                // paragraph returned by addParagraph. Every other type falls through to the
                // attribute handling below.
                String elementType = attributes.getValue("type");
                if (elementType != null) {
                    ElementType2 element = ElementType2.defaultElementType;
                    try {
                        // An unknown type name leaves defaultElementType in place instead of
                        // failing the parse.
                        element = ElementType2.valueOf(elementType);
                    } catch (IllegalArgumentException e2) {
                    }
                    switch (element) {
                        case Paragraph:
                            if (this instanceof TextElement2) {
                                return ((TextElement2) this).addParagraph();
                            }
                            break;
                    }
                    break;
                }
                break;
        }
        // Property tags carry their value in the value attribute, and a tag without it is skipped.
        // The enclosing tag decides which group of names the tag name is matched against.
        if (currentTag != null) {
            String visible = attributes.getValue("value");
            if (visible == null) {
                return null;
            }
            switch (currentTag) {
                case CommonProperties:
                    applyCommonAttribute(qName, visible);
                    break;
                case BorderProperties:
                    applyBorderAttribute(qName, visible);
                    break;
                case HyperlinkProperties:
                    applyHyperlinkAttribute(qName, visible);
                    break;
                case NumberProperties:
                case LineProperties:
                    if (handler != null) {
                        return handler;
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * Text between tags is ignored, because every value comes from attributes.
     */
    @Override
    public void handleText(String text, Map<String, Object> map) {
    }

    /**
     * Child tag names inside CommonProperties. The writer uses name() and the reader uses valueOf,
     * so renaming a constant changes the XML format in both directions.
     */
    public enum CommonAttribute {
        DefaultAttribute,
        Suppress,
        SuppressIfDuplicated,
        CanGrow,
        CanGrowCount,
        CloseBorderOnPageBreak,
        KeepTogether,
        HorizontalAlign,
        VerticalAlign,
        QuickInfoText,
        TextRotation,
        FontColor
    }

    /**
     * Unknown names map to DefaultAttribute and are ignored. Numeric values that do not parse
     * throw NumberFormatException out to the parser callback.
     */
    private void applyCommonAttribute(String qName, String value) {
        CommonAttribute attr = CommonAttribute.DefaultAttribute;
        try {
            attr = CommonAttribute.valueOf(qName);
        } catch (IllegalArgumentException e) {
        }
        switch (attr) {
            case Suppress:
                setAutoSize(Boolean.valueOf(value).booleanValue());
                return;
            case SuppressIfDuplicated:
                setHidden(Boolean.valueOf(value).booleanValue());
                return;
            case CanGrow:
                // Text elements store canGrow directly; other elements go through
                // setSuppressIfDuplicate, which in this class also sets canGrow.
                if (this instanceof TextElement) {
                    this.canGrow = Boolean.valueOf(value).booleanValue();
                    return;
                } else {
                    setSuppressIfDuplicate(Boolean.valueOf(value).booleanValue());
                    return;
                }
            case CanGrowCount:
                int count = Integer.parseInt(value);
                // Negative counts are dropped without notice, so the exception in setDisplayMode
                // is never reached from here.
                if (count >= 0) {
                    if (this instanceof TextElement) {
                        this.canGrowCount = count;
                        return;
                    } else {
                        setDisplayMode(count);
                        return;
                    }
                }
                return;
            case CloseBorderOnPageBreak:
                // Only box elements take this flag. Other elements ignore it and keep their
                // current closeBorderOnPageBreak, which starts as true.
                if (this instanceof BoxElement) {
                    ((BoxElement) this).setLeftLineVisible(Boolean.valueOf(value).booleanValue());
                    return;
                }
                return;
            case KeepTogether:
                setCanGrow(Boolean.valueOf(value).booleanValue());
                return;
            case HorizontalAlign:
                // Values outside 0 to 4 are skipped instead of being passed to setAlignment, which
                // would throw. For example, "7" leaves the alignment unchanged.
                int alignment = Integer.parseInt(value);
                switch (alignment) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        setAlignment(alignment);
                        return;
                    default:
                        return;
                }
            case VerticalAlign:
                // Only picture elements use vertical alignment, with the same 0 to 4 range; other
                // values and other element types are ignored.
                if (this instanceof PictureElement) {
                    int alignment2 = Integer.parseInt(value);
                    switch (alignment2) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            ((PictureElement) this).setBorderStyle(alignment2);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case QuickInfoText:
                setLabel(value);
                return;
            case TextRotation:
                if (this instanceof TextElement2) {
                    // Only the rotations 0, 90, 180 and 270 are taken; "45" is ignored and leaves
                    // the rotation as it was.
                    int rotation = Integer.parseInt(value);
                    switch (rotation) {
                        case 0:
                        case 90:
                        case 180:
                        case 270:
                            ((TextElement2) this).setTextRotation(rotation);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case FontColor:
                // the font color is parsed but not applied
                if (this instanceof Paragraph) {
                    int fontColor = Integer.parseInt(value);
                    if (((Paragraph) this).getPartCount() > 0) {
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Child tag names inside BorderProperties, shared by writeBorderProperties and
     * applyBorderAttribute.
     */
    protected enum BorderAttribute {
        DefaultAttribute,
        LeftBorder,
        RightBorder,
        TopBorder,
        BottomBorder,
        TightHorizontal,
        DropShadow,
        BorderColor,
        BackgroundColor
    }

    /**
     * A null name or value is ignored. Border widths pass through parseBorderValue, so a bad value
     * becomes 0 instead of failing the load.
     */
    private void applyBorderAttribute(String qName, String value) {
        if (qName == null || value == null) {
            return;
        }
        BorderAttribute attr = BorderAttribute.DefaultAttribute;
        try {
            attr = BorderAttribute.valueOf(qName);
        } catch (IllegalArgumentException e) {
        }
        switch (attr) {
            case LeftBorder:
                this.leftBorder = parseBorderValue(value);
                return;
            case RightBorder:
                this.rightBorder = parseBorderValue(value);
                return;
            case TopBorder:
                this.topBorder = parseBorderValue(value);
                return;
            case BottomBorder:
                this.bottomBorder = parseBorderValue(value);
                return;
            case TightHorizontal:
                setFillVisible(Boolean.valueOf(value).booleanValue());
                return;
            case DropShadow:
                // Line elements keep their drop shadow off; the value is dropped and a warning is
                // logged.
                if (!(this instanceof LineElement)) {
                    setRightLineVisible(Boolean.valueOf(value).booleanValue());
                    return;
                }
                ReportHelper.warn("Encountered a line with a drop shadow while reading the report. Drop shadows are not supported for lines and will be ignored.");
                return;
            case BorderColor:
                // BorderColor is stored through setCornerRadius, which writes borderColor.
                setCornerRadius(Integer.parseInt(value));
                return;
            case BackgroundColor:
                // BackgroundColor goes to the top line style, the value that writeBorderProperties
                // reads back with getTopLineStyle.
                setTopLineStyle(Integer.parseInt(value));
                return;
            default:
                return;
        }
    }

    /**
     * Returns the parsed value only when it lies in 0 to 4 and 0 otherwise: "3" gives 3, while
     * "7", "-1" and "thin" all give 0.
     */
    int parseBorderValue(String value) {
        try {
            int border = Integer.parseInt(value);
            if (border >= 0) {
                if (border <= 4) {
                    return border;
                }
                return 0;
            }
            return 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Child tag names inside HyperlinkProperties; only Url is written and read.
     */
    protected enum HyperlinkAttribute {
        DefaultAttribute,
        Url
    }

    /**
     * Only Url is recognised, and it replaces url; a null name or value is ignored.
     */
    private void applyHyperlinkAttribute(String qName, String url) {
        if (qName == null || url == null) {
            return;
        }
        HyperlinkAttribute attr = HyperlinkAttribute.DefaultAttribute;
        try {
            attr = HyperlinkAttribute.valueOf(qName);
        } catch (IllegalArgumentException e) {
        }
        switch (attr) {
            case Url:
                this.url = url;
                return;
            default:
                return;
        }
    }

    /**
     * Names for text attributes; applyTextAttribute does nothing with them in this class.
     */
    protected enum TextAttribute2 {
        DefaultAttribute,
        TextInterpretation,
        BaseUrl
    }

    void applyTextAttribute(String qName, String value) {
    }

    /**
     * Builds all children into a buffer and wraps them in CommonProperties only when at least one
     * is present. An element with all defaults and no formulas therefore writes nothing.
     */
    void writeCommonProperties(PrintWriter out, int level, AttributeMap defaults) {
        String attIndent = ReportHelper.getIndent(level);
        int level2 = level + 1;
        StringBuilder sb = new StringBuilder();
        if (!defaults.equalsBoolean(1001, this.suppress)) {
            ReportXmlWriter.appendValueElement(sb, level2, CommonAttribute.Suppress.name(), ReportXmlWriter.printBoolean(this.suppress));
        }
        writeHorizontalAlign(sb, level2, defaults);
        if (!defaults.equalsBoolean(1006, this.keepTogether)) {
            ReportXmlWriter.appendValueElement(sb, level2, CommonAttribute.KeepTogether.name(), ReportXmlWriter.printBoolean(this.keepTogether));
        }
        if (!defaults.equalsBoolean(1007, this.closeBorderOnPageBreak)) {
            ReportXmlWriter.appendValueElement(sb, level2, CommonAttribute.CloseBorderOnPageBreak.name(), ReportXmlWriter.printBoolean(this.closeBorderOnPageBreak));
        }
        if (!defaults.equalsBoolean(1004, this.canGrow)) {
            ReportXmlWriter.appendValueElement(sb, level2, CommonAttribute.CanGrow.name(), ReportXmlWriter.printBoolean(this.canGrow));
        }
        // The count is written only while canGrow is true, so a count set while canGrow is false
        // is not saved.
        if (this.canGrow && !defaults.equalsInt(1005, this.canGrowCount)) {
            ReportXmlWriter.appendValueElement(sb, level2, CommonAttribute.CanGrowCount.name(), ReportXmlWriter.intToString(this.canGrowCount));
        }
        // Quick info text is checked only for being non-empty, not against the defaults map.
        if (this.quickInfoText != null && this.quickInfoText.length() > 0) {
            ReportXmlWriter.appendValueElement(sb, level2, CommonAttribute.QuickInfoText.name(), this.quickInfoText);
        }
        if (!defaults.equalsBoolean(1002, this.suppressIfDuplicated)) {
            ReportXmlWriter.appendValueElement(sb, level2, CommonAttribute.SuppressIfDuplicated.name(), ReportXmlWriter.printBoolean(this.suppressIfDuplicated));
        }
        // Each formula that is present is saved under its property name after the plain values.
        if (this.suppressFormula != null) {
            this.suppressFormula.savePropertyFormula(sb, level2, "suppress");
        }
        if (this.suppressIfDuplicatedFormula != null) {
            this.suppressIfDuplicatedFormula.savePropertyFormula(sb, level2, "suppress if dublicated");
        }
        if (this.horizontalAlignFormula != null) {
            this.horizontalAlignFormula.savePropertyFormula(sb, level2, "horizontal align");
        }
        if (this.canGrowFormula != null) {
            this.canGrowFormula.savePropertyFormula(sb, level2, "can grow");
        }
        if (this.keepTogetherFormula != null) {
            this.keepTogetherFormula.savePropertyFormula(sb, level2, "keep together");
        }
        if (this.quickInfoFormula != null) {
            this.quickInfoFormula.savePropertyFormula(sb, level2, "quick info text");
        }
        if (this.closeBorderFormula != null) {
            this.closeBorderFormula.savePropertyFormula(sb, level2, "close border on page break");
        }
        if (sb.length() > 0) {
            out.print(new StringBuilder().append(attIndent).append("<").append("CommonProperties").append(">\n").toString());
            out.print(sb.toString());
            out.print(new StringBuilder().append(attIndent).append("<").append("/").append("CommonProperties").append(">\n").toString());
        }
    }

    /**
     * Works like writeCommonProperties for borders: plain values that differ from the defaults
     * come first, then any formulas, inside a BorderProperties wrapper that is written only when
     * it has content.
     */
    void writeBorderProperties(PrintWriter out, int level, AttributeMap defaults) {
        String attIndent = ReportHelper.getIndent(level);
        int level2 = level + 1;
        StringBuilder sb = new StringBuilder();
        if (!defaults.equalsInt(1069, this.leftBorder)) {
            ReportXmlWriter.appendValueElement(sb, level2, BorderAttribute.LeftBorder.name(), ReportXmlWriter.intToString(this.leftBorder));
        }
        if (!defaults.equalsInt(1070, this.rightBorder)) {
            ReportXmlWriter.appendValueElement(sb, level2, BorderAttribute.RightBorder.name(), ReportXmlWriter.intToString(this.rightBorder));
        }
        if (!defaults.equalsInt(1072, this.bottomBorder)) {
            ReportXmlWriter.appendValueElement(sb, level2, BorderAttribute.BottomBorder.name(), ReportXmlWriter.intToString(this.bottomBorder));
        }
        if (!defaults.equalsInt(1071, this.topBorder)) {
            ReportXmlWriter.appendValueElement(sb, level2, BorderAttribute.TopBorder.name(), ReportXmlWriter.intToString(this.topBorder));
        }
        if (!defaults.equalsBoolean(1075, this.tightHorizontal)) {
            ReportXmlWriter.appendValueElement(sb, level2, BorderAttribute.TightHorizontal.name(), ReportXmlWriter.printBoolean(this.tightHorizontal));
        }
        if (!defaults.equalsBoolean(1076, this.dropShadow)) {
            ReportXmlWriter.appendValueElement(sb, level2, BorderAttribute.DropShadow.name(), ReportXmlWriter.printBoolean(this.dropShadow));
        }
        if (!defaults.equalsInt(1074, this.borderColor)) {
            ReportXmlWriter.appendValueElement(sb, level2, BorderAttribute.BorderColor.name(), ReportXmlWriter.intToString(this.borderColor));
        }
        // The background entry uses getTopLineStyle, which matches applyBorderAttribute feeding
        // BackgroundColor to setTopLineStyle.
        if (!defaults.equalsInt(1073, getTopLineStyle())) {
            ReportXmlWriter.appendValueElement(sb, level2, BorderAttribute.BackgroundColor.name(), ReportXmlWriter.intToString(getTopLineStyle()));
        }
        if (this.leftBorderFormula != null) {
            this.leftBorderFormula.savePropertyFormula(sb, level2, "left border");
        }
        if (this.rightBorderFormula != null) {
            this.rightBorderFormula.savePropertyFormula(sb, level2, "right border");
        }
        if (this.topBorderFormula != null) {
            this.topBorderFormula.savePropertyFormula(sb, level2, "top border");
        }
        if (this.bottomBorderFormula != null) {
            this.bottomBorderFormula.savePropertyFormula(sb, level2, "bottom border");
        }
        // backgroundColorFormula is inherited, and it is saved here together with the border
        // formulas.
        if (this.backgroundColorFormula != null) {
            this.backgroundColorFormula.savePropertyFormula(sb, level2, "background color");
        }
        if (this.borderColorFormula != null) {
            this.borderColorFormula.savePropertyFormula(sb, level2, "border color");
        }
        if (this.engHorizontalFormula != null) {
            this.engHorizontalFormula.savePropertyFormula(sb, level2, "eng horizontal");
        }
        if (this.dropShadowFormula != null) {
            this.dropShadowFormula.savePropertyFormula(sb, level2, "drop shadow");
        }
        if (sb.length() > 0) {
            out.print(new StringBuilder().append(attIndent).append("<").append("BorderProperties").append(">\n").toString());
            out.print(sb.toString());
            out.print(new StringBuilder().append(attIndent).append("<").append("/").append("BorderProperties").append(">\n").toString());
        }
    }

    /**
     * Writes url when it differs from the hyperlink default, plus the target and manual-format
     * formulas. They are wrapped in HyperlinkProperties only when something was written.
     */
    void writeHyperlinkProperties(PrintWriter out, int level) {
        String attIndent = ReportHelper.getIndent(level);
        int level2 = level + 1;
        StringBuilder sb = new StringBuilder();
        if (!hyperlinkDefaults.equalsString(1098, this.url)) {
            ReportXmlWriter.appendValueElement(sb, level2, HyperlinkAttribute.Url.name(), this.url);
        }
        if (this.targetFormula != null) {
            this.targetFormula.savePropertyFormula(sb, level2, "target");
        }
        if (this.manualFormatFormula != null) {
            this.manualFormatFormula.savePropertyFormula(sb, level2, "manual format");
        }
        if (sb.length() > 0) {
            out.print(new StringBuilder().append(attIndent).append("<").append("HyperlinkProperties").append(">\n").toString());
            out.print(sb.toString());
            out.print(new StringBuilder().append(attIndent).append("<").append("/").append("HyperlinkProperties").append(">\n").toString());
        }
    }
}
