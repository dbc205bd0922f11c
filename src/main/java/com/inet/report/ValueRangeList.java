package com.inet.report;

import com.inet.lib.collections.StringIntMap;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

/**
 * This is an ordered list of named value ranges, each backed by a type 3 formula. Names are
 * unique, and a range is addressed by its position. It also carries the setting for values not
 * covered by any range and the name of their group. It can be read from DOM elements or from SAX
 * callbacks through beginElement.
 */
public class ValueRangeList implements ElementHandler, Serializable {

    private static final long serialVersionUID = -4772352639299524062L;
    //attributes
    private String[] names = new String[0];
    private PropertyFormula[] formulas = new PropertyFormula[0];
    private StringBuilder notExpression;//cache

    private int others;
    private String othersGroupName = defaultOthersGroupName;
    /**
     * The GroupDefinition context I belong to.
     */
    private ReportEngine2 context;

    // pradefined modes:
    public static final int DEFAULT_MODE = 0,
                            OTHERS_MODE = 1,
                            OTHERS_GROUP_MODE = 2;

    /**
     * @param context GroupDefinition context for formula parsing
     */
    void setContext(ReportEngine2 context) {
        this.context = context;
    }

    /**
     * names starts as an empty array, so an empty list reports 0.
     */
    public final int getCount() {
        if(names == null) {
            return 0;
        }
        return names.length;
    }

    public String getName(int index) {
        checkIndex( index );
        return names[index];
    }

    /**
     * Returns the formula of the value range at the specified index as string.
     */
    public String getFormulaString(int index) {
        checkIndex(index);
        return formulas[index].getIdentifier();
    }

    /**
     * Appends an expression that excludes all ranges to the {@link StringBuilder}.
     * The expression is built once and cached until the ranges change.
     */
    void appendNotClause( StringBuilder sb ) {
        // The expression is built from the current ranges and reused until a range is added,
        // removed, moved or its formula replaced. For ranges with formulas a and b it reads " NOT (a) AND  NOT (b)". With no
        // ranges the cached text is empty and nothing is appended.
        if( notExpression == null ) {
            notExpression = new StringBuilder();
            for(int i=0;i<names.length;i++) {
                notExpression.append( " NOT (" );
                notExpression.append(formulas[i].getIdentifier());
                notExpression.append(")");
                if( i < names.length - 1 ) {
                    notExpression.append( " AND " );
                }
            }
        }
        sb.append( notExpression );
    }

    public PropertyFormula getFormula(int index) {
        checkIndex( index );
        // a range formula is a boolean (value type 8) condition
        return FormulaProperties.withValueAndIndex(formulas[index], null, 8);
    }

    /**
     * Adds the specified name and the specified formula.
     * @param name The name for the range.
     * @param parsedFormula The parsed formula used for the range.
     * @return The index at which the range was added.
     * @throws IllegalArgumentException thrown if name or parsedFormula are <code>null</code> or if parsedFormula is
     *                                  not a property formula field.
     * @throws RuntimeException thrown if a range with the specified name already exists.
     * @meta categories &quot;insert/delete/move&quot;, &quot;formulaLanguage&quot;, &quot;properties&quot;
     */
    public int addRange(String name, PropertyFormula parsedFormula) {
        if(name == null) {
            throw new IllegalArgumentException("Parameter 'name' is null.");
        }
        if(parsedFormula == null) {
            throw new IllegalArgumentException("Parameter 'formula' is null.");
        }
        // As the message states, type 3 is a property formula field. Any other formula type is
        // refused.
        if(parsedFormula.formulaType != 3) {
            throw new IllegalArgumentException("A property formula field is required here, but " + PropertyFormula.formulaTypeName(parsedFormula.formulaType) + " found.");
        }
        if(indexOfName(name) >= 0){
            throw ArgumentExceptions.nameAlreadyExists("SpecifiedOrder", name, null);
        }
        // Both branches give names.length, so new ranges are always appended at the end.
        return insertRange(names.length == 0 ? 0 : names.length, name, parsedFormula);
    }

    /**
     * Adds a formula with a given name to the group. This formula will differentiate this group from others.
     * Each record of the underlying table will be sorted into the group where this formula has the value "TRUE".
     *
     * @param name the name of this new groupname.
     * @param formula a textual representation of the formula that defines, with which records this group matches.
     *
     * @return the index of the new formula in this group.
     *
     * @throws ReportException2 if the formula could not be parsed
     */
    public int addRangeText(String name, String formula) throws ReportException2 {
        // The duplicate check runs before parsing, so no parse is attempted for a taken name. With
        // ranges present, a null name throws a NullPointerException in indexOfName. With none,
        // addRange rejects it.
        if(indexOfName(name) >= 0){
            throw ArgumentExceptions.nameAlreadyExists("SpecifiedOrder", name, null);
        }else{
            // Parsing with type 3 yields the property formula type that addRange requires.
            // setContext must have been called first, otherwise context is null here.
            return addRange(name, context.getReportOptions().addFormulaField(name, formula, 3));
        }
    }

    /**
     * Valid insert positions are 0..count, where count appends at the end. Inserting C at 1 into
     * [A,B] gives [A,C,B]. The names and formulas arrays are replaced together so they always keep
     * the same length and order.
     */
    private int insertRange(int index, String name, PropertyFormula formula) {
        checkIndex( index );
        if(name == null) {
            throw ArgumentExceptions.invalidIntArgument(index, "Name is null", null);
        }
        if(index > names.length){
            throw ArgumentExceptions.invalidIntArgument(index, "Index", null);
        }
        if(indexOfName(name) >= 0){
            throw ArgumentExceptions.nameAlreadyExists("SpecifiedOrder", name, null);
        }
        // insert
        String[] newNames = new String[names.length + 1];
        PropertyFormula[] newFormulas = new PropertyFormula[formulas.length + 1];
        // copy before range
        System.arraycopy(names, 0, newNames, 0, index);
        System.arraycopy(formulas, 0, newFormulas, 0, index);
        // copy after range
        System.arraycopy(names, index, newNames, index + 1, names.length - index);
        System.arraycopy(formulas, index, newFormulas, index + 1, formulas.length - index);
        // insert the range
        newNames[index] = name;
        newFormulas[index] = formula;

        names = newNames;
        formulas = newFormulas;
        notExpression = null;

        return index;
    }

    /**
     * Returns the index of the value range with the specified name or -1 if the range couldn't be found.
     * @param name the name of the value range.
     * @return the index of the value range, or -1 if the name couldn't be found.
     * @meta categories &quot;queries&quot;
     */
    public int indexOfName( String name ) {
        // This is a case-sensitive linear search. Because it calls name.equals, a null name throws
        // as soon as at least one range exists.
        for( int i=0; i < getCount(); i++ ) {
            if(name.equals(names[i])){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the value range with the specified name.
     * @param name the name of the value range.
     * @return the index of the value range.
     * @throws RuntimeException if no value range with name could be found.
     */
    private int requireIndex(String name){
        int index = indexOfName( name );
        if(index < 0){
            throw ArgumentExceptions.nameNotFound(name, null);
        }else{
            return index;
        }
    }

    /**
     * Only negative indexes are rejected here. The upper bound is checked by each caller or left
     * to the array access, which throws ArrayIndexOutOfBoundsException.
     */
    private void checkIndex(int index){
        if(index < 0){
            throw ArgumentExceptions.invalidPropertyArgument("index", index, null);
        }
    }

    /**
     * Removes the value range at the specified index.
     * @param index the index of the value range to remove.
     * @throws RuntimeException if the specified index is invalid.
     * @meta categories &quot;insert/delete/move&quot;
     */
    public void remove(int index){
        checkIndex( index );
        // remove old formula
        PropertyFormula.clearField(getFormula(index));

        // The range at index is read before these arrays are sized, so an index at or past the end
        // throws there first. On an empty list that happens for every index.
        String[] newNames = new String[names.length - 1];
        PropertyFormula[] newFormulas = new PropertyFormula[formulas.length - 1];
        // copy before range
        System.arraycopy(names, 0, newNames, 0, index);
        System.arraycopy(formulas, 0, newFormulas, 0, index);
        // copy after range
        System.arraycopy(names, index + 1, newNames, index, names.length - index - 1);
        System.arraycopy(formulas, index + 1, newFormulas, index, formulas.length - index - 1);

        names = newNames;
        formulas = newFormulas;
        notExpression = null;
    }

    /**
     * Removes the value range with the specified name.
     * @param name the name of the value range to remove.
     * @throws RuntimeException if no value range with name could be found.
     * @see #indexOfName(String)
     * @meta categories &quot;insert/delete/move&quot;
     */
    public void remove(String name) throws ReportException2 {
        remove(requireIndex(name));
    }

    /**
     * Moves the value range at the specified index by the specified offset. A positive offsets can move the range down
     * and a negative offset can move the range up.
     * @param index the index of the value range to move.
     * @param offset the offset by which the value range should be moved.
     * @throws RuntimeException if the specified index is invalid or if the new index is out of range.
     * @meta categories &quot;insert/delete/move&quot;
     */
    public void move(int index, int offset) {
        checkIndex( index );
        if(offset == 0){
            return;
        }
        // The target index must lie in 0..count-1, and it is checked before anything is removed,
        // so a rejected move leaves the list untouched. With 3 ranges, move(1, 2) targets 3 and is
        // rejected.
        if(offset + index < 0){
            throw ArgumentExceptions.invalidIntArgument(offset, "Offset", null);
        }
        if(offset + index >= names.length) {
            throw ArgumentExceptions.invalidIntArgument(offset, "Offset", null);
        }
        String name = getName(index);
        // The formula is taken before remove drops it, and the insert index counts against the
        // shortened list. For [A,B,C] with move(0, 2), removing A leaves [B,C], and inserting at 2
        // gives [B,C,A].
        PropertyFormula formula = getFormula(index);
        // remove old range
        remove(index);
        // insert again with new index
        insertRange(index + offset, name, formula);
    }

    /**
     * Moves the value range with the specified name by the specified offset. A positive offsets can move the range down
     * and a negative offset can move the range up.
     * @param name the name of the value range to move.
     * @param offset the offset by which the value range should be moved.
     * @throws RuntimeException if no value range with name could be found or if the new index is out of range.
     * @meta categories &quot;insert/delete/move&quot;
     * @see #indexOfName(String)
     */
    public void moveByName(String name, int offset) throws ReportException2 {
        move(requireIndex(name), offset);
    }

    /**
     * Sets a new formula for the specified index.
     * @param index the index for which the formula should be set.
     * @param parsedFormula the new formula.
     * @throws IllegalArgumentException thrown if parsedFormula is <code>null</code> or if parsedFormula is
     *                                  not a property formula field.
     * @throws RuntimeException if the index is out of range.
     * @meta categories &quot;insert/delete/move&quot;, &quot;formulaLanguage&quot;, &quot;properties&quot;
     */
    public void setFormula(int index, PropertyFormula parsedFormula) {
        // The formula is validated before the index, so a bad formula is reported even when the
        // index is also out of range.
        if(parsedFormula == null) {
            throw new IllegalArgumentException("Parameter 'formula' is null.");
        }
        if(parsedFormula.formulaType != 3) {
            throw new IllegalArgumentException("A property formula field is required here, but " + PropertyFormula.formulaTypeName(parsedFormula.formulaType) + " found.");
        }
        checkIndex(index);
        if(index >= formulas.length){
            throw ArgumentExceptions.invalidIntArgument(index, "Index", null);
        }
        formulas[index] = parsedFormula;
        notExpression = null;
    }

    /**
     * Changes the name of an existing value range.
     * @param index The index of the range.
     * @param newName The new name for the range.
     * @meta categories &quot;insert/delete/move&quot;, &quot;formulaLanguage&quot;, &quot;properties&quot;
     */
    public void renameRange(int index, String newName) {
        if(newName == null){
            throw new IllegalArgumentException("Parmeter 'name' is null.");
        }
        checkIndex(index);

        // check new name for duplicate
        int i = indexOfName(newName);
        // Renaming a range to its own current name is allowed. Only a different range holding
        // newName counts as a duplicate.
        if(i >= 0 && i != index){
            throw ArgumentExceptions.nameAlreadyExists("SpecifiedOrder", newName, null);
        }
        if(index >= names.length){
            throw ArgumentExceptions.invalidIntArgument(index, "Index", null);
        }
        names[index] = newName;
        //update the name of the formula
        formulas[index].setName(newName);
    }

    // other values: values that are not treated by ranges.
    /**
     * Returns the name of the group that holds all values not covered by a value range.
     * @return the name of the group.
     * @meta categories &quot;properties&quot;
     */
    public String getOthersGroupName() {
        return othersGroupName;
    }
    /**
     * Defines the name of the group that holds all values not covered by a value range.
     * @param otherName  the name of the group.
     * @meta categories &quot;properties&quot;
     */
    public void setOthersGroupName(String otherName) {
        // An empty name is rejected, so a group for unmatched values always has a non-empty name.
        // It starts as "Other".
        if( otherName == null || otherName.length()==0 ) {
            throw ArgumentExceptions.argumentIsEmpty("OtherName", null);
        }
        othersGroupName = otherName;
    }

    /**
     * Returns the others parameter.
     */
    public int getOthers() {
        return others;
    }

    /**
     * Sets the others parameter.
     */
    public void setOthers(int others) {
        // Any int is stored. paramString only tests it against DEFAULT_MODE.
        this.others = others;
    }

    public String paramString() {
        String b, b2;
        // The format is 63:{{"name","formula"},...} followed by othersGroupName when others is
        // DEFAULT_MODE. Otherwise string concatenation adds the text "null". Formulas appear
        // through their toString. One range Low with others at 0 gives 63:{{"Low","..."}}Other.
        b = Integer.toString( 63 );
        b += ":";

        b += "{";
        int i = names.length;
        for(int q=0;q<i;q++) {
            b += "{\"";
            b += names[q];
            b += "\",\"";
            b += formulas[q];
            b += "\"}";
            if( q < i - 1 ) {
                b += ",";
            }
        }
        b += "}";
        //Other Group name
        b2=b+((others == DEFAULT_MODE) ? othersGroupName : null);

        return b2;
    }

    //static members
    static final int OTHERS_GROUP_NAME_ID = 272;
    static final int OTHERS_ID = 273;

    static final String OTHERS_GROUP_NAME_KEY = "others group name";
    static final String OTHERS_KEY   = "others";
    private static final String defaultOthersGroupName="Other";
    /**
     * These keys are the same strings readXml matches on Attribute elements.
     */
    static void registerKeys( StringIntMap m ) {
        m.put( OTHERS_GROUP_NAME_KEY, OTHERS_GROUP_NAME_ID);
        m.put( OTHERS_KEY, OTHERS_ID);
    }

    // Report as xml:
    void readXml(Element element){
        int count;
        String string = element.getAttribute( "count" );
        if( string.length() > 0 ) {
            count = Integer.parseInt( string );
        }

        NodeList childNodes= element.getChildNodes();
        for(int i=0;i<childNodes.getLength();i++){
            if(!(childNodes.item(i) instanceof Element)){
                continue;
            }
            Element childElement= (Element)childNodes.item(i);
            if(childElement.getNodeName().equals("ValueRange")){
                string = childElement.getAttribute("name");
                String formula= childElement.getAttribute("formula");
                try{
                    // A range that fails to parse, or whose name is already taken, is skipped so
                    // the remaining ranges still load.
                    addRangeText(string, formula);
                }catch(Exception e){
                    // ignore rangegroup, if their could be any problems.
                }
            }else if(childElement.getNodeName().equals("Attribute")){
                String key = childElement.getAttribute("name");
                if(key.length() < 1){
                    continue;
                }
                if(key.equals(OTHERS_KEY)){
                    string = childElement.getAttribute("value");
                    if(string.length()>0){
                        // A non-numeric value throws NumberFormatException and ends the read.
                        setOthers(Integer.parseInt(string));
                    }
                    continue;
                }
                if(key.equals( OTHERS_GROUP_NAME_KEY ) ) {
                    string = childElement.getAttribute("value");
                    if(string!= null && string.length()>0 ) {
                        try{
                            setOthersGroupName(string);
                        }catch(Exception e){
                            // If the stored name is rejected, the default group name is used
                            // instead.
                            othersGroupName= defaultOthersGroupName;
                        }
                    }
                    continue;
                }
            } else if(childElement.getNodeName().equals(XmlAttributeName.Others.name())){
                String string2 = childElement.getAttribute("value");
                if(string2.length() >0){
                    setOthers(Integer.parseInt(string2));
                }
            } else if(childElement.getNodeName().equals(XmlAttributeName.OthersGroupName.name())){
                String string2 = childElement.getAttribute("value");
                if(string2.length() >0){
                    setOthersGroupName(string2);
                }
            }

        }
    }

    public static enum XmlAttributeName{
        DefaultAttribute,
        Others,
        OthersGroupName
    };

    /**
     * This writes the list element with a count, one ValueRange element per range, and then the
     * Others and OthersGroupName value elements one indent level deeper. readXml and beginElement
     * read this layout back.
     */
    void writeXml(StringBuilder stringBuilder, int intendt){
    	String intendString= ReportHelper.getIndent(intendt);
        stringBuilder.append(intendString + "<"

                + ReportTag.ValueRangeList.name()
                + ReportXmlWriter.buildAttribute("count", ReportXmlWriter.intToString(names.length))
                + ">"
                + "\n"
                + "\n" );

        for(int intI= 0; intI < names.length; intI++) {
        stringBuilder.append(intendString+" "+" "+"<"
                + ReportTag.ValueRange.name()
                + ReportXmlWriter.buildAttribute("name", names[intI])
                + ReportXmlWriter.buildAttribute("formula", formulas[intI].getIdentifier())
                + "/" + ">"
                + "\n"
                + "\n");
        }
        intendt++;
        intendString= ReportHelper.getIndent(intendt);
        //others
        ReportXmlWriter.appendValueElement( stringBuilder, intendt, XmlAttributeName.Others.name(), ReportXmlWriter.intToString(others));
        //OtherGroupname
        ReportXmlWriter.appendValueElement( stringBuilder, intendt, XmlAttributeName.OthersGroupName.name(), othersGroupName);

        intendt--;
        intendString= ReportHelper.getIndent(intendt);
        stringBuilder.append(intendString + "<"
                  + "/" + ReportTag.ValueRangeList.name()
                  + ">"
                  + "\n"
                  + "\n");
    }

    /**
     * Iterates over all formula fields and updates field references containing oldFieldName.
     * @param oldFieldName The old field identifier.
     * @param newFieldName the new field identifier.
     * @param ds The datasource that should be used for the new formula.
     * @throws ReportException2 if there is a problem with the formula.
     * @meta categories &quot;queries&quot;, &quot;formulaLanguage&quot;
     */
    void updateFormulas(String oldFieldName, String newFieldName, Datasource ds) throws ReportException2{
        if(formulas != null && formulas.length > 0){
            for( int i = 0; i < formulas.length; i++ ) {
                formulas[i].replaceFieldReference(oldFieldName, newFieldName, ds);
            }
            notExpression = null;
        }
    }

    /**
     * Tells wether another object is equal to this one.
     * @param obj The other object.
     * @return whether the supplied object is equal to this one.
     * @meta categories &quot;queries&quot;
     */
    @Override
    public boolean equals( Object obj ) {
        // check if the classes are equal
        if(!(obj instanceof ValueRangeList)){
            return false;
        }
        ValueRangeList other = (ValueRangeList) obj;
        // check if the number of ranges is were same
        if(names.length != other.names.length) {
            return false;
        }
        // check if all range-names are the same
        for( int i = 0; i < names.length; i++ ) {
            if(!names[i].equals(other.names[i])){
                return false;
            }
            // Formulas are compared by their text, not as objects, and ranges must also appear in
            // the same order.
            if(!formulas[i].getIdentifier().equals(other.formulas[i].getIdentifier())){
                return false;
            }
        }
        // check other options
        if(others != other.others) {
            return false;
        }
        if(!othersGroupName.equals(other.othersGroupName)) {
            return false;
        }
        return true;
    }

    // -------------------------------------- DOM
    @Override
    public boolean isDomCapture(){
        return false;
    }

    @Override
    public void handleNode(Node currentNode, Map<String, Object> parameters) throws XmlElementException{
    }

    private enum XmlRangeTag{
        ValueRange,
        Others,
        OthersGroupName
    }

    @Override
    public ElementHandler beginElement(ReportTag tag, String name, Attributes atts,
            Map<String, Object> parameters) throws XmlElementException{
        try {
            // An unrecognised tag name makes valueOf throw IllegalArgumentException, which is
            // logged as an unknown tag. A missing or non-numeric Others value and a null or empty
            // group name also end up in that handler. Returning null means no child handler is
            // used.
            XmlRangeTag rangeTag = XmlRangeTag.valueOf( name );
            switch(rangeTag) {
                case ValueRange:
                    String rangeName = atts.getValue("name");
                    String formula = atts.getValue("formula");
                    if(rangeName != null && formula != null) {
                        try {
                            addRangeText(rangeName, formula);
                        } catch(ReportException2 exception) {
                            // A range whose formula cannot be parsed is logged and skipped. Later
                            // elements are still processed.
                            ReportHelper.error("problem with ValueRange tag: [name='"+rangeName+"', formula='"+formula+"']");
                            ReportHelper.printStackTrace( exception );
                        }
                    } else {
                        ReportHelper.error("problem with ValueRange tag: [name='"+rangeName+"', formula='"+formula+"']");
                    }
                    break;
                case Others:
                    setOthers( Integer.valueOf( atts.getValue( "value" ) ) );
                    break;
                case OthersGroupName:
                    setOthersGroupName( atts.getValue( "value" ) );
                    break;
            }
        } catch( RuntimeException e ) {
            ReportHelper.printStackTrace(e);
            ReportHelper.error("unknown tag: " + name);
        } catch( Exception e ) {
            ReportHelper.error("unknown tag: " + name);
        }
        return null;
    }

    @Override
    public void endElement(ReportTag tag, String name, Map<String, Object> parameters) throws XmlElementException{
    }

    @Override
    public void handleText(String text, Map<String, Object> parameters){
    }
}
