package com.inet.report;

import com.inet.lib.collections.StringIntMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Base class of the fields of a report.
 */
public abstract class ReportField implements SectionItem, ElementHandler, Serializable {

    /**
     * the report to which this field belongs
     */
    ReportEngine2 reportDef;

    /**
     * type of the field (summary, formula, database field, ...)
     */
    int type;

    /**
     * the name of this field
     */
    String name;

    /**
     * the index of this field inside the collection of fields of the same type
     */
    private int groupIndex = -1;

    /**
     * the value type of the field. One of NUMBER, CURRENCY, ...
     */
    int valueType = -1;

    int valueTypeBackup = -1;

    /**
     * the group number of this field
     */
    int groupNumber;

    /**
     * the format that belongs to this field
     */
    private AreaPairRenderer format;

    /**
     * the parent field from which this field is created
     */
    private ReportField parent;

    boolean hidden;

    public static final int NUMBER = 6;

    public static final int CURRENCY = 7;

    public static final int BOOLEAN = 8;

    public static final int DATE = 9;

    public static final int TIME = 10;

    public static final int STRING = 11;

    public static final int BINARY = 14;

    public static final int DATETIME = 15;

    public static final int CURSOR = -10;

    public static final int UNKNOWN = -1;

    static final String SPECIAL_VAR_FIELD_NAME = "SpecialVarField";

    static final String SUMMARY_FIELD_NAME = "SummaryField";

    static final String GROUP_NAME_FIELD_NAME = "GroupNameField";

    static final String FORMULA_FIELD_NAME = "FormulaField";

    static final String DATABASE_FIELD_NAME = "DatabaseField";

    static final String SORT_FIELD_NAME = "SortField";

    static final String PROMPT_VAR_FIELD_NAME = "PromptVarField";

    static final String SQL_EXPR_FIELD_NAME = "SqlExprField";

    /**
     * Field type codes and value type codes are separate number spaces. DATABASE_FIELD_TYPE and
     * BINARY are both 14, so a field type must never be compared against a value type.
     */
    public static final int DATABASE_FIELD_TYPE = 14;

    public static final int FORMULA_FIELD_TYPE = 13;

    public static final int SUMMARY_FIELD_TYPE = 11;

    public static final int SPECIAL_VAR_FIELD_TYPE = 10;

    public static final int GROUP_NAME_FIELD_TYPE = 12;

    public static final int PROMPT_VAR_FIELD_TYPE = 16;

    public static final int SORT_FIELD_TYPE = 15;

    public static final int SQL_EXPR_FIELD_TYPE = 17;

    /**
     * The containers that reference this field
     */
    private CountedReferenceSet listeners = new CountedReferenceSet(this);

    ReportField() {
    }

    /** Registers the type names of the fields with their type codes. */
    static void registerNames(StringIntMap map) {
        // These names are written as the "type" attribute by writeField() via typeNameOf(), so
        // both mappings must stay in step for a written field to be read back.
        map.put(SPECIAL_VAR_FIELD_NAME, SPECIAL_VAR_FIELD_TYPE);
        map.put(SUMMARY_FIELD_NAME, SUMMARY_FIELD_TYPE);
        map.put(GROUP_NAME_FIELD_NAME, GROUP_NAME_FIELD_TYPE);
        map.put(FORMULA_FIELD_NAME, FORMULA_FIELD_TYPE);
        map.put(DATABASE_FIELD_NAME, DATABASE_FIELD_TYPE);
        map.put(SORT_FIELD_NAME, SORT_FIELD_TYPE);
        map.put(PROMPT_VAR_FIELD_NAME, PROMPT_VAR_FIELD_TYPE);
        map.put(SQL_EXPR_FIELD_NAME, SQL_EXPR_FIELD_TYPE);
    }

    /**
     * Creates an array of the runtime type of this field, so that lists of fields of one type keep their type.
     *
     * @param length the length of the array
     * @return the new array
     */
    ReportField[] newArray(int length) {
        return (ReportField[])java.lang.reflect.Array.newInstance(getClass(), length);
    }

    /**
     * Returns the children of this field.
     *
     * @param recursive the recursion mode
     * @return the children of this field.
     */
    abstract ReportField[] getChildren(int recursive);

    public String paramString() {
        return getTypeName() + Messages.getMsg("withName", "'" + name + "'");
    }

    /**
     * Returns the name decorated with the prefix of the field type.
     *
     * @return the decorated name.
     */
    String getAliasKey() {
        return decorateName(type, getName());
    }

    public String getBracedName() {
        String name = decorateName(type, getName());
        return '{' + name + '}';
    }

    /**
     * Decorates the name name based on the specified type code
     *
     * @param typeCode code defining the output : <br> SUMMARY_FIELD_TYPE -> <i>#[name]</i> <br>
     *        FORMULA_FIELD_TYPE -> <i>@[name]</i> <br> PROMPT_VAR_FIELD_TYPE ->
     *        <i>?[name]</i> <br> SQL_EXPR_FIELD_TYPE -> <i>%[name]</i> <br>
     *        otherwise raw name
     * @param name to display.
     * @return specified name including the decorator.
     */
    private static String decorateName(int typeCode, String name) {
        // Example: the formula field "Total" becomes "@Total", and in braced form "{@Total}".
        // Database, group name, sort and special fields keep their raw name.
        switch (typeCode) {
            case FORMULA_FIELD_TYPE:
                return '@' + name;
            case SUMMARY_FIELD_TYPE:
                return '#' + name;
            case PROMPT_VAR_FIELD_TYPE:
                return '?' + name;
            case SQL_EXPR_FIELD_TYPE:
                return '%' + name;
            default:
                return name;
        }
    }

    public String getName() {
        return name;
    }

    public abstract void setName(String name) throws ReportException2;

    public String getQualifiedName() {
        switch (type) {
            case DATABASE_FIELD_TYPE:
                return name;
            case FORMULA_FIELD_TYPE:
                return '@' + name;
            case SUMMARY_FIELD_TYPE:
                return '#' + name;
            case GROUP_NAME_FIELD_TYPE:
                // A group name field has no decoration of its own. It is qualified through its
                // parent, which must be set. With a parent formula "Total" the result is
                // "Groupname:@Total".
                return "Groupname:" + getParent2().getQualifiedName();
            case PROMPT_VAR_FIELD_TYPE:
                return '?' + name;
            case SQL_EXPR_FIELD_TYPE:
                return '%' + name;
            default:
                return name;
        }
    }

    public ReportField getParent2() {
        return parent;
    }

    public void setParent(ReportField parent) {
        this.parent = parent;
    }

    public int getType() {
        return type;
    }

    public AreaPairRenderer getFormat() {
        return format;
    }

    public void setFormat(AreaPairRenderer f) {
        format = f;
    }

    /**
     * Returns the value type of the field, one of NUMBER, CURRENCY, BOOLEAN,
     * DATE, TIME, STRING, BINARY, DATETIME, CURSOR or UNKNOWN.
     *
     * @return the value type of the field
     */
    public int getValueType() {
        return valueType;
    }

    String getValueTypeName() {
        switch (valueType) {
            case NUMBER:
                return "NUMBER";
            case CURRENCY:
                return "CURRENCY";
            case BOOLEAN:
                return "BOOLEAN";
            case DATE:
                return "DATE";
            case TIME:
                return "TIME";
            case STRING:
                return "STRING";
            case BINARY:
                return "BINARY";
            case DATETIME:
                return "DATETIME";
            case CURSOR:
                return "CURSOR";
            default:
                // Codes without a case, including 1024 and 2048, are reported as "UNKNOWN".
                return "UNKNOWN";
        }
    }

    /**
     * Sets the valueType
     *
     * @param type one of NUMBER,CURRENCY,BOOLEAN,DATE,TIME,STRING,BINARY,DATETIME,CURSOR or UNKNOWN
     */
    public void setValueType(int type) {
        // Besides the listed constants, 1024 and 2048 are accepted as well. Any other code throws,
        // and the field keeps its previous value type.
        switch (type) {
            case UNKNOWN:
            case NUMBER:
            case CURRENCY:
            case BOOLEAN:
            case DATE:
            case TIME:
            case STRING:
            case DATETIME:
            case BINARY:
            case CURSOR:
            case 1024:
            case 2048:
                valueType = type;
                break;

            default:
                throw new IllegalArgumentException("Illegal argument for value type " + type + ". Expected NUMBER,CURRENCY,BOOLEAN,DATE,TIME,STRING,BINARY,DATETIME or CURSOR");
        }
    }

    /**
     * Writes the field as XML element.
     *
     * @param pw the writer
     * @param level the indent level
     */
    void writeField(PrintWriter pw, int level) {
        String tabs = ReportHelper.getIndent(level);

        // name and reference to the parent field
        StringBuilder sbFieldRction = new StringBuilder();
        // The name element is omitted when the field has no name.
        if (name != null) {
            ReportXmlWriter.appendValueElement(sbFieldRction, level + 1, AttributeName.Name.name(), name);
        }
        // A hidden parent is not written, so no reference to it appears in the XML.
        if (parent != null && !parent.hidden) {
            ReportXmlWriter.appendFieldReference(sbFieldRction, level + 1, parent, "id");
        }

        // eval the value type only if not a prompt field
        if (!(this instanceof PromptField)) {
            // A value type that cannot be evaluated is recorded as a report error and written as
            // UNKNOWN, so the export continues. Prompt fields keep their stored value type.
            try {
                valueType = getValueType();
            } catch (Exception e) {
                valueType = UNKNOWN;
                reportDef.addError(e);
            }
        }

        // SummaryField, FormulaField,...
        String fieldTypeName = getTypeName();
        if (reportDef.getReportHeaderSection() == this) {
            fieldTypeName = "RecordSelection";
        } else if (reportDef.getReportFooterSection() == this) {
            fieldTypeName = "GroupSelection";
        }
        pw.print(tabs + "<" + "Field" + ReportXmlWriter.buildAttribute("type", fieldTypeName) + //
                ((this.reportDef != null && getIndex() < 0) ? ReportXmlWriter.buildAttribute("id", ReportXmlWriter.intToString(getIndex())) : "") + //
                ReportXmlWriter.buildAttribute("valueType", ReportXmlWriter.intToString(valueType)) + ">\n");

        // name + more fields (if set)
        if (sbFieldRction.length() > 0) {
            pw.print(sbFieldRction.toString());
        }

        // type-specific part
        if (this instanceof GroupNumberField && hidden) {
            ((GroupNumberField) this).writeGroupNumber(pw, level + 1);
        } else {
            writeContent(pw, level + 1);
        }

        pw.print(tabs + "</" + "Field" + ">\n");
    }

    /**
     * Writes the content/attributes of this particular field.
     *
     * @param pw the writer to write into.
     * @param level the nesting level.
     */
    protected abstract void writeContent(PrintWriter pw, int level);

    /**
     * Does nothing.
     *
     * @param pw the writer to export to.
     * @param level the indent level
     */
    final void writeEmpty(PrintWriter pw, int level) {
    }

    String getTypeName() {
        return ReportField.typeNameOf(this.type);
    }

    /**
     * Returns the type name of a field type.
     *
     * @param refType the type code of the field
     * @return the type name of the field.
     */
    static String typeNameOf(int refType) {
        // Codes without a case yield "unknown", which registerNames() does not register.
        String fieldTypreName = "unknown";
        switch (refType) {
            case FORMULA_FIELD_TYPE:
                fieldTypreName = FORMULA_FIELD_NAME;
                break;
            case SUMMARY_FIELD_TYPE:
                fieldTypreName = SUMMARY_FIELD_NAME;
                break;
            case SQL_EXPR_FIELD_TYPE:
                fieldTypreName = SQL_EXPR_FIELD_NAME;
                break;
            case GROUP_NAME_FIELD_TYPE:
                fieldTypreName = GROUP_NAME_FIELD_NAME;
                break;
            case DATABASE_FIELD_TYPE:
                fieldTypreName = DATABASE_FIELD_NAME;
                break;
            case SORT_FIELD_TYPE:
                fieldTypreName = SORT_FIELD_NAME;
                break;
            case SPECIAL_VAR_FIELD_TYPE:
                fieldTypreName = SPECIAL_VAR_FIELD_NAME;
                break;
            case PROMPT_VAR_FIELD_TYPE:
                fieldTypreName = PROMPT_VAR_FIELD_NAME;
                break;
            default:
                break;
        }
        return fieldTypreName;
    }

    /**
     * Reads an attribute of the XML definition
     *
     * @param token token identifying the attribute
     * @param value value of the attribute
     * @param xmlr reader
     */
    void applyAttribute(int token, String value, ReportXmlReader xmlr) {
        switch (token) {
            case 173: // name
                // Loading must not fail on a name that setName() rejects, so the stored name is
                // assigned directly instead.
                try {
                    setName(value);
                } catch (ReportException2 | IllegalArgumentException ex) {
                    name = value;
                }
                // A database field is added to the page setup only once per name. indexOf()
                // returns -1 when the name is absent.
                if (this instanceof DbField) {
                    if (reportDef.getPageSetup().indexOf(name) == -1) {
                        reportDef.getPageSetup().add((DbField) this);
                    }
                }
                // A field of DATABASE_FIELD_TYPE is expected to be a DbField here. Otherwise the
                // cast throws ClassCastException.
                if (type == DATABASE_FIELD_TYPE) {
                    ReportFormulaUtil.resolveAlias(reportDef.getCache(), (DbField) this);
                }
                break;
            case 204: // group number
                // A non-numeric value throws NumberFormatException out of this method.
                groupNumber = Integer.parseInt(value);
                break;
            default:
                break;
        }
    }

    /** the Attribute names that are supported in the xml file */
    public enum AttributeName {
        DefaultAttribute,
        Name,
        GroupNumberType,
        PromptValue,
        Description,
    };

    /**
     * Reads the value of an attribute tag.
     *
     * @param name the attribute name
     * @param atts the attributes
     * @throws ReportException2
     */
    void readAttribute(String name, Attributes atts) throws ReportException2 {
        // An attribute tag without a "value" attribute is ignored entirely.
        String value = atts.getValue("value");
        if (value == null) {
            return;
        }
        AttributeName attname = AttributeName.DefaultAttribute;
        // Enum.valueOf is case-sensitive. Unknown names fall back to DefaultAttribute and are then
        // ignored.
        try {
            attname = AttributeName.valueOf(name);
        } catch (IllegalArgumentException iae) {
            // just use DefaultAttribute
        }
        switch (attname) {
            case Name:
                try {
                    setName(value);
                } catch (ReportException2 | IllegalArgumentException ex) {
                    this.name = value;
                }
                if (this instanceof DbField) {
                    if (reportDef.getPageSetup().indexOf(this.name) == -1) {
                        reportDef.getPageSetup().add((DbField) this);
                    }
                }
                if (type == DATABASE_FIELD_TYPE) {
                    ReportFormulaUtil.resolveAlias(reportDef.getCache(), (DbField) this);
                }
                break;
            case GroupNumberType:
                groupNumber = Integer.parseInt(value);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the index of the field in the report.
     *
     * @return the index of the field or -1 on error.
     */
    public int getIndex() {
        // Lookup failures are printed and reported as -1 instead of being thrown.
        try {
            return reportDef.getFieldIndex(false, this);
        } catch (ReportException2 rde) {
            ReportHelper.printStackTrace(rde);
        }
        return -1;
    }

    /**
     * Propagates a change to the parent field and the format.
     *
     * @param cacheName the first name argument
     * @param columnId the second name argument
     * @param newDbTable the data source
     * @throws ReportException2
     */
    void propagateChange(String cacheName, String columnId, Datasource newDbTable) throws ReportException2 {
        // The change travels up the whole parent chain before this field's own format is updated.
        if (this.parent != null) {
            // propagate recursive to parent field
            this.parent.propagateChange(cacheName, columnId, newDbTable);
        }
        // An empty format has nothing to update and is skipped.
        if (this.getFormat() != null && this.getFormat().isInSections()) {
            this.getFormat().replaceFieldReferences(cacheName, columnId, newDbTable);
        }
    }

    /**
     * Used for checking if this field is in use
     *
     * @return true if used
     */
    public boolean isUsed() {
        // A field with no parents is unused. Otherwise usage is decided per parent. Formula
        // parents of formula type 0 count only if they are used themselves, which is checked
        // recursively. Types 1, 2 and 3 count at once. Summary and SQL expression parents count
        // only if they are used. Parents that are fields of any other type, and joins, never
        // count. Any other container counts at once.
        if (this.getParentCount() == 0) {
            return false;
        }
        SectionContainer[] parents = this.getParents();
        for (int i = 0; i < parents.length; i++) {
            if (parents[i] instanceof ReportField) {
                int type = ((ReportField) parents[i]).getType();
                if (type == ReportField.FORMULA_FIELD_TYPE) {
                    PropertyFormula form = (PropertyFormula) parents[i];
                    if (form.getFormulaType() == 0) {
                        if (form.isUsed()) {
                            return true;
                        }
                    } else if (form.getFormulaType() == 3) {
                        return true;
                    } else if (form.getFormulaType() == 2 || form.getFormulaType() == 1) {
                        return true;
                    }
                } else if ((type == ReportField.SUMMARY_FIELD_TYPE || type == ReportField.SQL_EXPR_FIELD_TYPE)) {
                    ReportField field = (ReportField) parents[i];
                    if (field.isUsed()) {
                        return true;
                    }
                }
            } else if (parents[i] instanceof Join) {
                // a join does not count as usage
            } else {
                // any other parent than a ReportField or Join counts as usage
                return true;
            }
        }
        return false;
    }

    /**
     * Compare the name of this field with the given name ignore the case.
     *
     * @param aName The name to observe.
     * @return boolean This return true = if the given name matches with the
     *         name of this field, otherwise this return false.
     */
    public boolean equalsName(String aName) {
        // A field without a name never matches. A null argument also yields false through
        // equalsIgnoreCase.
        if (name == null) {
            return false;
        }
        return name.equalsIgnoreCase(aName);
    }

    /* SectionItem */

    /**
     * Adds the specified container to the list of parents.
     *
     * @param parent the container to add.
     */
    @Override
    public void addParent(SectionContainer parent) {
        this.listeners.addParent(parent);
    }

    @Override
    public SectionContainer[] getParents() {
        return this.listeners.getParents();
    }

    /**
     * @param p the new parents
     */
    void setListeners(SectionContainer[] p) {
        // Replaces the current parents as a whole with the given containers.
        this.listeners.reset(p);
    }

    /**
     * Returns the count of parents of this field.
     *
     * @return count of parents of this field.
     */
    @Override
    public int getParentCount() {
        return this.listeners.getParentCount();
    }

    @Override
    public int getDepth() {
        return this.listeners.getDepth();
    }

    /**
     * Removes the specified container from the list of parents.
     *
     * @param remove the container to remove.
     */
    @Override
    public void removeParent(SectionContainer remove) {
        this.listeners.removeParent(remove);
    }

    /**
     * Change the name of the ReportField and all references to this field.
     *
     * @param newName the new name of the field.
     * @throws ReportException2 if there exists an other field with that name.
     */
    public void rename(String newName) throws ReportException2 {
        ReportDatabase database = reportDef.getReportOptions();
        // checks for duplicate names.
        switch (this.getType()) {
            case SUMMARY_FIELD_TYPE:
                for (int i = 0; i < database.getSummaryFieldCount(); i++) {
                    ReportField ref = database.getSummaryField(i);
                    if (ref != this && ref.getName().equalsIgnoreCase(newName)) {
                        throw ReportExceptions.create(ErrorCode.fieldWithNameAlreadyExists, SUMMARY_FIELD_NAME, newName);
                    }
                }
                break;
            case FORMULA_FIELD_TYPE:
                for (int i = 0; i < database.getFormulaFieldCount(); i++) {
                    ReportField ref = database.getFormulaField(i);
                    if (ref != this && ref.getName().equalsIgnoreCase(newName)) {
                        throw ReportExceptions.create(ErrorCode.fieldWithNameAlreadyExists, FORMULA_FIELD_NAME, newName);
                    }
                }
                break;
            case PROMPT_VAR_FIELD_TYPE:
                for (int i = 0; i < database.getPromptFieldCount(); i++) {
                    database.getPromptField(i);
                    ReportField ref = database.getPromptField(i);
                    if (ref != this && ref.getName().equalsIgnoreCase(newName)) {
                        throw ReportExceptions.create(ErrorCode.fieldWithNameAlreadyExists, PROMPT_VAR_FIELD_NAME, newName);
                    }
                }
                break;
            case SQL_EXPR_FIELD_TYPE:
                for (int i = 0; i < database.getSqlFieldCount(); i++) {
                    ReportField ref = database.getSqlField(i);
                    if (ref != this && ref.getName().equalsIgnoreCase(newName)) {
                        throw ReportExceptions.create(ErrorCode.fieldWithNameAlreadyExists, SQL_EXPR_FIELD_NAME, newName);
                    }
                }
                break;
        }

        checkAliasName(newName);

        SectionContainer[] parents = this.getParents();
        // A field without a previous name has no old key that could occur in a formula, so the
        // text replacement is skipped.
        if (this.name != null) {
            for (SectionContainer parent : parents) {
                if (parent instanceof PropertyFormula) {
                    ((PropertyFormula) parent).replaceFieldReference(this.getAliasKey(), decorateName(this.type, newName), null);
                } else if (parent instanceof SqlField) {
                    ((SqlField) parent).replaceTableName(this.getAliasKey(), decorateName(this.type, newName));
                }
            }
        }
        // The name is assigned only after every parent formula and SQL field has had its
        // references rewritten, because getAliasKey() reads this.name and must still yield the old
        // decorated key during the loop.
        this.name = newName;
        // Parents are invalidated and revalidated after the new name is set, so they are rebuilt
        // against the new name.
        for (SectionContainer parent : parents) {
            parent.exit();
            parent.enter();
        }
        // Listeners are notified last, once the name and all references agree.
        database.fireFieldChanged(this, 3);
    }

    // only the closing curly bracket is rejected
    private void checkAliasName(String name) throws ReportException2 {
        // Only '}' is rejected. A name containing it would end the braced form "{...}" built by
        // getBracedName() too early.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            switch (c) {
                case '}':
                    throw ReportExceptions.create(ErrorCode.illegalCharInAliasname, "}");
            }
        }
    }

    /**
     * This will read the reference to another field from the attributes and set
     * it as parent of this field.
     *
     * @param atts the attributes.
     * @throws ReportException2
     */
    protected void readReference(Attributes atts) throws ReportException2 {
        String refKey = atts.getValue("name");
        String value = atts.getValue("value");
        if (value == null) {
            throw new ReportException2("Reference: value is empty ", 0);
        }
        // remove curly brackets
        value = stripBraces(value);
        // Only a reference named "id" sets the parent. Other reference names are read and then
        // ignored.
        if (refKey.equals("id")) {
            this.setParent(reportDef.findField(false, value));
        }
    }

    /**
     * Removes the curly brackets from the given string.
     *
     * @param value the text that may contains the curly brackets.
     * @return the value without curly brackets.
     */
    protected String stripBraces(String value) {
        // Only the first character is checked. When it is '{', the last character is dropped as
        // well, whatever it is. The value must not be empty. For example "{@Total}" becomes
        // "@Total", and "Total" is returned unchanged.
        if (value.charAt(0) == '{') {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    @Override
    public ElementHandler beginElement(ReportTag tag, String name, Attributes atts, Map<String, Object> stateInfo) throws XmlElementException {
        return null;
    }

    @Override
    public void handleText(String text, Map<String, Object> stateInfo) {
        // dummy
    }

    @Override
    public void endElement(ReportTag tag, String name, Map<String, Object> stateInfo) throws XmlElementException {
        // dummy
    }

    @Override
    public boolean isDomCapture() {
        return false;
    }

    @Override
    public void handleNode(Node node, Map<String, Object> stateInfo) throws XmlElementException {
        // dummy
    }

    /**
     * creates a copy of the field
     *
     * @param newName the new name for the new field
     * @return the new field
     **/
    public ReportField duplicate(String newName) {
        // Only subclasses that override this method can be duplicated. The base version always
        // throws.
        throw new UnsupportedOperationException("duplicating only works for FormulaFields, PromptFields, SQLFields, and SummaryFields.");
    }

    /**
     * Set the index of this field inside the present field group
     *
     * @param groupIndex the index of the field inside its group
     */
    void setGroupIndex(int groupIndex) {
        // -1 means that no group index has been assigned.
        this.groupIndex = groupIndex;
    }

    /**
     * Returns the index of this field inside the present field group<br>
     * If no group index has been set this method returns -1
     *
     * @return index of the field inside its group or -1 if no group index has
     *         been set
     */
    int getGroupIndex() {
        return groupIndex;
    }

    /**
     * Returns the value of this field
     *
     * @return the value
     */
    abstract Object getValue() throws ReportException2;
}
