/*
 * Links a field of the main report to a prompt field of a subreport, plus an optional field in the
 * subreport, and keeps these references, their parent registrations and the prompt field's link
 * count in step. When read from a report file, only ids, names and type codes are stored at first;
 * getSubreport and getSubreportField then find the real fields on demand in the subreport.
 * writeXml writes the form that beginElement reads back, and readAttribute handles the older
 * attribute-based input. Child tracking for the SectionContainer role is handed to a
 * ReferenceCounter.
 */
package com.inet.report;

import com.inet.report.error.ErrorCode;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Represents a link between a main report and a subreport.
 */
public class SubreportLink implements SectionContainer, ElementHandler, Serializable
{
    private static final long serialVersionUID = 487678907376591368L;

    /**
     * Attribute code matched in readAttribute; its value is kept as the subreport field's index
     * for files before major version 6 and as its qualified name from then on.
     */
    static public final String subreportFieldKey = "subreportField";
    static public final int subreportFieldCode = 4127;

    static public final String subreportFieldTypeKey = "subreportFieldType";
    /**
     * Attribute code matched in readAttribute; its value becomes fieldType, which picks the
     * subreport collection that getSubreportField searches.
     */
    static public final int subreportFieldTypeCode = 41271;

    /**
     * Group whose links array holds this link; the main report, the subreport and this link's
     * index are all reached through it.
     */
    private final ChartGroup owner;

    /**
     * Prompt field in the subreport that receives the value; null while only paramIndex is known.
     */
    PromptField subreportParam;
    ReportField subreportField;
    ReportField parameterField;

    /**
     * Pending references from a report file: paramIndex is cleared by setSubreport, and fieldIndex
     * and fieldType are cleared once getSubreportField resolves them or setSubreportField replaces
     * the field; fieldType -1 means no type is stored.
     */
    private Integer paramIndex = null;
    private Integer fieldIndex = null;
    private String fieldName = null;
    private int fieldType = -1;

    SubreportLink(ChartGroup owner){
        this.owner = owner;
    }

    /**
     * Return the report this link belongs to.
     *
     * @return the report.
     */
    public ReportEngine getMainReport(){
        return owner.parent.getDocument();
    }

    /**
     * Return the subreport for this link.
     *
     * @return the subreport.
     */
    public ReportEngine getReport(){
        try {
            return owner.getReportContext();
        } catch (Exception ex){
            ReportHelper.printStackTrace(ex);
        }
        return null;
    }

    /**
     * Gets the parameter field used as source for the value of the subreport parameter field.
     *
     * @return The Parameter field.
     */
    public ReportField getParameterField(){
        return parameterField;
    }

    /**
     * Sets the parameter field used as source for the value of the subreport parameter field.
     *
     * @param parameter The parameter field.
     * @param load      flag if the subreport parameter field should be created when none is set
     * @return the new subreport parameter field
     * @throws ReportException2
     */
    public PromptField setParameterField( ReportField parameter, boolean load ) throws ReportException2{

        // A type-12 parameter is registered in the main report's field index; any other type must
        // be the very instance found there by name and type, except type 10, which is accepted
        // without a match.
        ReportEngine2 rdb = getMainReport().reportData;
        int type = parameter.getType();

        if (type == 12){
            rdb.getFieldIndex(true, parameter);
        } else {
            if (ReportDatabase.findFieldInCategory(parameter.getName(), type, -1, rdb) != parameter && type != 10){
                throw new IllegalArgumentException("The parameter field doesnt exist in main report!");
            }
        }
        // The old field is detached before it is replaced, so it no longer lists this link as a
        // parent.
        if (this.parameterField != null)
            this.parameterField.removeParent(this);
        this.parameterField = parameter;

        // Because createSubreport already assigns subreportParam, setSubreport on its result
        // detaches and reattaches the same field, so linkCount ends up one higher in total. With
        // load false, the return value may be null.
        if (load && subreportParam == null)
            setSubreport( createSubreport(parameterField) );

        this.parameterField.addParent(this);

        return subreportParam;
    }

    /**
     * Initialize the parameter field
     *
     * @param parameterField the parameter field that should be used.
     * @throws ReportException2
     */
    public void applyParameterField( ReportField parameterField ) throws ReportException2
    {
        setParameterField( parameterField, true );
    }

    /**
     * Sets the subreport field used as source for the value of the subreport parameter field.
     *
     * @param field the subreport field.
     */
    public void setSubreportField( ReportField field ){
        // The old and new fields are each reported to the subreport's database with change code 2.
        // Clearing fieldIndex and fieldType stops a pending file reference from replacing the
        // field set here.
        if (subreportField != null){
            ReportDatabase.notifyFieldChanged(getReport().reportData, subreportField, 2);
            subreportField.removeParent(this);
        }
        subreportField = field;
        fieldIndex = null;
        fieldType = -1;
        if (subreportField != null){
            ReportDatabase.notifyFieldChanged(getReport().reportData, subreportField, 2);
            subreportField.addParent(this);
        }
    }

    /**
     * Gets the subreport field used as source of the value of the subreport parameter field.
     *
     * @return The field.
     */
    public ReportField getSubreportField() throws ReportException2{
        // A link without both ends removes itself from the owner's links and reports a broken
        // link.
        PromptField pf = getSubreport();
        if (parameterField == null || pf == null){
            owner.removeLink(getIndex());
            throw ReportExceptions.create(ErrorCode.BrokenSubrepLink, new Object[0]);
        }

        // Applies only when the prompt field is not the generated "Pm-" + parameter name, e.g.
        // "Pm-Region" for "Region". With link resolution disabled, the stored field is returned as
        // it is; with it enabled, a stored field is returned and a missing one falls through to
        // lazy resolution.
        if (!pf.name.startsWith("Pm-") || !pf.name.endsWith(parameterField.getName())){
            if (!parameterField.reportDef.getDocument().getSettings().isLinkResolutionEnabled()){
                return subreportField;
            }
            if (subreportField != null){
                return subreportField;
            }
        }
        if (subreportField == null && (fieldIndex != null || fieldName != null) && fieldType >= 0){
            // the field is resolved lazily from the stored index or name
            ReportField[] fields = null;
            // The stored type code picks the subreport collection to search; any other code
            // returns null and leaves the pending values in place.
            switch (fieldType){
                case 11:
                    fields = owner.getReportContext().reportData.textFields;
                    break;
                case 12:
                    fields = owner.getReportContext().reportData.sections;
                    break;
                case 13:
                    fields = owner.getReportContext().reportData.pictures;
                    break;
                case 14:
                    fields = owner.getReportContext().reportData.getPageSetup().toNewArray();
                    break;
                case 17:
                    fields = owner.getReportContext().reportData.charts;
                    break;
                default:
                    return null;
            }
            // The loop does not break, so the last field with a matching qualified name wins. The
            // pending state is cleared even with no match, so a null result is not retried.
            if (fieldName != null){
                // report version 6+ contains the field name
                for (int i = 0; i < fields.length; i++){
                    if (fields[i].getQualifiedName().equals(fieldName)){
                        subreportField = fields[i];
                    }
                }
                fieldIndex = null;
                fieldType = -1;
                fieldName = null;
                return subreportField;
            }

            // The index is rejected when it is negative, or when no field carries it as
            // valueTypeBackup and it also lies past the array end. Example: index 5 with three
            // fields, none backed up as 5, removes the link and throws.
            if (fieldIndex.intValue() < 0 || //
                    !containsFieldIndex(fields, fieldIndex.intValue()) && fieldIndex.intValue() >= fields.length){
                // the field doesnt exist anymore
                owner.removeLink(getIndex());
                throw ReportExceptions.create(ErrorCode.BrokenSubrepLink, new Object[0]);
            }
            // A field whose valueTypeBackup equals the stored index is preferred; otherwise the
            // array position is used. Example: index 2, no backup match, four fields, gives
            // fields[2].
            int index = fieldIndex.intValue();
            for (int i = 0; i < fields.length; i++){
                if (fields[i].valueTypeBackup == index){
                    subreportField = fields[i];
                    break;
                }
            }
            if (subreportField == null){
                subreportField = fields[index];
            }
            fieldIndex = null;
            fieldType = -1;
            return subreportField;
        }
        return subreportField;
    }

    private static boolean containsFieldIndex(ReportField[] fields, int index){
        for (int i = 0; i < fields.length; i++){
            if (fields[i].valueTypeBackup == index){
                return true;
            }
        }
        return false;
    }

    /**
     * The setters used while reading a file each drop the resolved field, so the next
     * getSubreportField call resolves from the stored values.
     */
    void setFieldIndex( Integer fieldId ){
        fieldIndex = fieldId;
        subreportField = null;
    }

    void setFieldName( String fieldName ){
        this.fieldName = fieldName;
        subreportField = null;
    }

    void setFieldType( int fieldType ){
        this.fieldType = fieldType;
        subreportField = null;
    }

    /**
     * Sets the parameter field used as subreport parameter field.
     *
     * @param sub the subreport parameter field.
     */
    public void setSubreport( PromptField sub ){
        // The old prompt field loses this parent and one link count, and the new one gains both;
        // each side is reported with change code 2.
        if (subreportParam != null){
            subreportParam.removeParent(this);
            subreportParam.linkCount--;
            ReportDatabase.notifyFieldChanged(getReport().reportData, subreportParam, 2);
        }
        subreportParam = sub;
        paramIndex = null;
        if (subreportParam != null){
            ReportDatabase.notifyFieldChanged(getReport().reportData, subreportParam, 2);
            subreportParam.addParent(this);
            subreportParam.linkCount++;
        }
    }

    /**
     * Stores the link id and drops the current prompt field, so getSubreport looks the field up
     * again.
     */
    void setParamIndex( int paramLinkId ){
        paramIndex = new Integer(paramLinkId);
        subreportParam = null;
    }

    /**
     * The first prompt field whose linkId equals the id is chosen; fields without a linkId are
     * skipped, and no match leaves subreportParam unchanged.
     */
    void selectSubreportById( int linkId, PromptField[] promptFields ){
        for( int i = 0; i < promptFields.length; i++ ){
            if (promptFields[i].linkId != null && promptFields[i].linkId.intValue() == linkId){
                setSubreport(promptFields[i]);
                break;
            }
        }
    }

    /**
     * Gets the parameter field used as subreport parameter field.
     *
     * @return The subreport parameter field.
     */
    public PromptField getSubreport(){
        // When the id matches no formula definition in the subreport, paramIndex stays set and the
        // lookup runs again on the next call.
        if (subreportParam == null && paramIndex != null){
            int pid = paramIndex.intValue();
            selectSubreportById(pid, owner.getReportContext().reportData.getFormulaDefinitions());
        }
        return subreportParam;
    }

    /**
     * Removes any current prompt field from the subreport, then reuses or adds a prompt field
     * named "Pm-" plus the parameter's name. Settings are copied when the source is itself a
     * prompt field.
     */
    PromptField createSubreport( ReportField parameter ) throws ReportException2{
        ReportEngine2 rdb = owner.getReportContext().reportData;
        ReportDatabase rdbsub = rdb.getReportOptions();

        if (this.subreportParam != null){
            rdbsub.removePromptField(subreportParam.getIndex());
        }

        String name = "Pm-" + parameter.getName();

        if (!ReportDatabase.hasNamedField(rdb.getFormulaDefinitions(), name)){
            subreportParam = rdbsub.addPromptField(name, name, parameter.valueType);
        } else {
            subreportParam = (PromptField)rdb.findFieldOfType(false, 16, name);
        }
        if (parameter instanceof PromptField){
            PromptField p = (PromptField)parameter;
            subreportParam.setAllowMultipleValues( p.isAllowMultipleValues() );
            subreportParam.setDefaultValues( p.getDefaultValues() );
            subreportParam.setDescriptionOnly( p.isDescriptionOnly() );
            subreportParam.setDiscreteOrRangeType( p.getDiscreteOrRangeType() );
            subreportParam.setEditable( p.isEditable() );
            if( p.isUseRange() )
            {
                // The min and max range is copied only for the value types listed here, and only
                // when the source uses a range.
                if( p.getValueType() == 6
                    || p.getValueType() == 10
                    || p.getValueType() == 7
                    || p.getValueType() == 11
                    || p.getValueType() == 9
                    || p.getValueType() == 15 )
                {
                    subreportParam.setRange( p.getMinValue(), p.getMaxValue() );
                }
            }
            subreportParam.setPassword( p.isPassword() );
            subreportParam.setPromptText( p.getPromptText() );
            subreportParam.setDescriptions( subreportParam.getDescriptions() );
            subreportParam.setUseRange( p.isUseRange() );
        }
        subreportParam.linkCount++;
        return subreportParam;
    }

    /**
     * Test if these SubreportLink objects are equal.
     *
     * @param other the link to check.
     * @return true if they are equal
     */
    @Override
    public boolean equals( Object other ){
        // The owner and the three fields are compared by identity; pending ids, names and types
        // are not compared.
        if (other instanceof SubreportLink == false){
            return false;
        }
        SubreportLink link = (SubreportLink)other;
        if (owner != link.owner){
            return false;
        }
        if (parameterField != link.parameterField){
            return false;
        }
        if (subreportField != link.subreportField){
            return false;
        }

        if (subreportParam != link.subreportParam){
            return false;
        }

        return true;
    }

    /**
     * Returns the index of the link within the group item.
     *
     * @return the index.
     */
    public int getIndex(){
        // Searches by identity in the owner's links; returns -1 when this link is not among them.
        for( int i = 0; i < owner.links.length; i++ ){
            if (owner.links[i] == this){
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes a reference to the parameter field, the prompt field's link id and, when resolved,
     * the subreport field's qualified name and type. beginElement reads these back as a reference
     * named "id", Id, SubreportField and SubreportFieldType.
     */
    void writeXml( PrintWriter pw, int indent ){
        String ind = ReportHelper.getIndent(indent);
        indent++;
        StringBuilder buf = new StringBuilder();

        pw.print(ind + "<SubreportLink>");
        pw.print("\n");

        if (parameterField != null){
            ReportXmlWriter.appendFieldReference(buf, indent, parameterField, "id");
        }

        // The id defaults to 0 when the prompt field has no linkId; an exception during the lookup
        // is printed and 0 is written.
        int id = 0;
        try {
            if (getSubreport().linkId != null)
                id = getSubreport().linkId.intValue();
        } catch (Exception ex){
            ReportHelper.printStackTrace(ex);
        }

        ReportXmlWriter.appendValueElement(buf, indent, LinkTag.Id.name(), ReportXmlWriter.intToString(id));

        if (subreportField != null){
            ReportXmlWriter.appendValueElement(buf, indent, LinkTag.SubreportField.name(), subreportField.getQualifiedName());
            ReportXmlWriter.appendValueElement(buf, indent, LinkTag.SubreportFieldType.name(), ReportXmlWriter.intToString(subreportField.type));
        }

        if (buf.length() > 0){
            pw.print(buf);
        }

        pw.print(ind + "</SubreportLink>");
        pw.print("\n");
    }

    /**
     * Errors while parsing a value are recorded on the handler, and reading continues with the
     * next attribute; the value under key 214 is stored as the pending link id.
     */
    void readAttribute( int key, String value, ReportXmlReader handler ){
        switch( key ){
            case 214:
                try {
                    setParamIndex(Integer.parseInt(value));
                } catch (Exception ex){
                    handler.recordError(ex);
                }
                break;
            case subreportFieldCode:
                try {
                    if (handler.majorVersion < 6){
                        setFieldIndex(Integer.valueOf(value));
                    } else {
                        setFieldName(value);
                    }
                } catch (Exception ex){
                    handler.recordError(ex);
                }
                break;
            case subreportFieldTypeCode:
                try {
                    setFieldType(Integer.parseInt(value));
                } catch (Exception ex){
                    handler.recordError(ex);
                }
                break;
        }
    }

    /**
     * The field is resolved first so a pending reference also gets the rename; every exception is
     * printed and swallowed here.
     */
    void processFormula( String qualifiedNameOld, String qualifiedNameNew, Datasource datasource ) throws ReportException2{
        try {
            getSubreportField();
            if (subreportField != null){
                subreportField.propagateChange(qualifiedNameOld, qualifiedNameNew, datasource);
            }
        } catch (Exception ex){
            ReportHelper.printStackTrace(ex);
        }
    }

    /**
     * Tracks child items for the SectionContainer methods below, which all hand their work to it.
     */
    private ReferenceCounter listenerSupport = new ReferenceCounter(this);

    /**
     * {@inheritDoc}
     */
    @Override
    final public void addChild( SectionItem field ){
        listenerSupport.addChild(field);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public void removeChild( SectionItem field ){
        listenerSupport.removeChild(field);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public int getLevel(){
        return listenerSupport.getLevel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public int getChildCount(){
        return listenerSupport.getChildCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public SectionItem[] getChildren(){
        return listenerSupport.getChildren();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public void exit(){
        listenerSupport.exit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public void enter(){
        // Registers this link again as a parent of each of its fields, resolving pending
        // references first. If getSubreportField throws, the error is printed and the prompt field
        // is not registered.
        if (parameterField != null){
            parameterField.addParent(this);
        }
        try {
            getSubreportField();
            if (subreportField != null){
                subreportField.addParent(this);
            }
            getSubreport();
            if (subreportParam != null){
                subreportParam.addParent(this);
            }
        } catch (Exception ex){
            ReportHelper.printStackTrace(ex);
        }
    }

    /**
     * Maps XML element names to tags; any name not in the map becomes Unknown, which beginElement
     * ignores.
     */
    static enum LinkTag {

        Reference,
        Id,
        SubreportField,
        SubreportFieldType,
        Unknown;

        private static HashMap<String, LinkTag> map;
        static {
            map = new HashMap<String, LinkTag>();
            map.put("Reference", Reference);
            map.put("Id", Id);
            map.put("SubreportField", SubreportField);
            map.put("SubreportFieldType", SubreportFieldType);
        }

        private static LinkTag fromString( String s ){
            LinkTag r = map.get(s);
            if (r == null){
                r = Unknown;
            }
            return r;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDomCapture(){
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleNode( Node node, Map<String, Object> context ) throws XmlElementException{

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementHandler beginElement( ReportTag tag, String name, Attributes attributes, Map<String, Object> context ) throws XmlElementException{

        switch( LinkTag.fromString(name) ){
            case Reference:
                String reference = attributes.getValue("value");
                try {
                    // A value wrapped in braces such as "{Pm-Region}" becomes "Pm-Region"; the
                    // first and last characters are dropped.
                    if (reference != null && reference.charAt(0) == '{'){
                        reference = reference.substring(1, reference.length() - 1);
                    }
                    String referenceName = attributes.getValue("name");
                    // A "SubreportParam" reference is looked up in the subreport. An "id"
                    // reference is read from the main report's data and set with load false, so no
                    // prompt field is created here.
                    if ("SubreportParam".equals(referenceName)){
                        ReportEngine reportEngine = owner.getReportContext();
                        PromptField f = (PromptField)reportEngine.reportData.findField(false, reference);
                        setSubreport(f);
                    } else if ("id".equals(referenceName)){
                        ReportField f = ReportDatabase.readFieldByType(attributes, owner.owner);
                        setParameterField(f, false);
                    }
                } catch (ReportException2 ex){
                    // Report errors are turned into XML element errors that keep the original
                    // message and error code.
                    throw new XmlElementException(name, attributes, ex.getMessage(), ex.errorCode);
                }
                break;
            case Id:
                setParamIndex(Integer.valueOf(attributes.getValue("value")));
                break;
            case SubreportField:
                setFieldName(attributes.getValue("value"));
                break;
            case SubreportFieldType:
                setFieldType(Integer.valueOf(attributes.getValue("value")));
                break;
        }
        // Returns null, so no nested handler is used for children of these elements.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement( ReportTag tag, String name, Map<String, Object> context ) throws XmlElementException
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleText( String text, Map<String, Object> context )
    {
    }


}
