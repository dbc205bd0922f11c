package com.inet.report;

import com.inet.lib.collections.StringIntMap;
import com.inet.lib.collections.StringList;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.node.Variable;
import com.inet.report.formula.userfunction.UserFunction;
import com.inet.report.formula.userfunction.UserFunctionImpl.UserFunctionTag;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.NamedList;
import com.inet.report.cache3.PointList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import org.xml.sax.Attributes;

/** 
 * <p>With the help of the ReportDatabase all fields (data fields, formulas, summary fields, prompts, etc.) 
 * can be maintained for a report.</p>
 * <p>An instance of ReportDatabase can be obtained by {@link ReportEngine2#getReportOptions()}.</p> 
 */
public class ReportDatabase implements Serializable {
    private static final long serialVersionUID = -8507973633084688179L;
    
	/*~ Instance variables
	   ------------------------------------------------------------------------ */
	// back reference
	private ReportEngine2 report; 
	/**
	 * Transient, so the list is null after deserialization; it is recreated on the next added
	 * listener, and firing is a no-op until then.
	 */
	private transient EventListenerList fieldListeners;
	
	// Document field type constants
	static final int DATABASE_FIELDS_TYPE = 142;
	static final int FORMULA_FIELDS_TYPE = 143;
	static final int SQL_FIELDS_TYPE = 144;
	static final int PROMPT_FIELDS_TYPE = 145;
	static final int GROUP_NAME_FIELDS_TYPE = 146;
	static final int SUMMARY_FIELDS_TYPE = 147;
	static final int SORT_FIELDS_TYPE = 148;

	// XML readers/writers constants
	static final String DATABASE_FIELDS_TAG = "DatabaseFields";
	static final String FORMULA_FIELDS_TAG = "FormulaFields";
	static final String SQL_FIELDS_TAG = "SQLFields";
	static final String PROMPT_FIELDS_TAG = "PromptFields";
	static final String GROUP_NAME_FIELDS_TAG = "GroupNameFields";
	static final String SUMMARY_FIELDS_TAG = "SummaryFields";
	static final String SORT_FIELDS_TAG = "SortFields";
	static final String USER_FUNCTIONS_TAG = "UserFunctions";

	// sections that still have to be linked with their group elements after loading
	PointList linkedFieldList;

	// group name fields that still have to be linked with their groups after loading
	NamedList groupFieldList = null;
	private boolean autoRefresh = true;

	/*~ Constructors
	   --------------------------------------------------------------------- */
	ReportDatabase(ReportEngine2 report) {
		this.report = report;
	}

	/**
	 * Maps each field-list tag name to its type constant for reading.
	 */
	static void registerFieldTypes(StringIntMap types) {
		types.put(DATABASE_FIELDS_TAG, DATABASE_FIELDS_TYPE);
		types.put(FORMULA_FIELDS_TAG, FORMULA_FIELDS_TYPE);
		types.put(SQL_FIELDS_TAG, SQL_FIELDS_TYPE);
		types.put(PROMPT_FIELDS_TAG, PROMPT_FIELDS_TYPE);
		types.put(GROUP_NAME_FIELDS_TAG, GROUP_NAME_FIELDS_TYPE);
		types.put(SUMMARY_FIELDS_TAG, SUMMARY_FIELDS_TYPE);
		types.put(SORT_FIELDS_TAG, SORT_FIELDS_TYPE);
	}

	/*~ Methods
	   -------------------------------------------------------------------- */

	/**
	 * Returns the field object of the i-th 'normal' field (not by category but by position). 
	 * @param i the field index, starting with 0.
	 * @return the field object.
	 * @throws ReportException If the report is not ready.
	 * @throws IndexOutOfBoundsException If the index does not lie in the valid range.
	 */
	public DbField getDatabaseField(int i) throws ReportException {
		report.getDocument().checkReady();
		checkIndex(i, report.getPageSetup());
		return report.getPageSetup().get(i);
	}

	/**
	 * Returns the number of fields of the selected table.
	 * @return the number of fields.
	 */
	public int getDatabaseFieldCount() {
		if (report.getPageSetup() != null)
			return report.getPageSetup().size();
		return 0;
	}
	
	/**
	 * Removes the field specified by index from the column list of its table.
	 * 
	 * @param nIndex is the index of the field in the field list.
	 * @throws ReportException if the report is not ready.
	 */
	public void removeDatabaseField(int nIndex) throws ReportException {
		report.getDocument().checkReady();
		if (report.getPageSetup() == null)
			return;
		checkIndex(nIndex, report.getPageSetup());
		// A database field is removed by dropping its column from the field's own table, not by
		// editing an array here.
		removeTableColumn(report.getPageSetup(), nIndex);
	}

	/**
	 * Find a field by field name.
	 * 
	 * @param name is the field name.
	 * @return the first database field with this name.
	 * @see #findFormulaField(String)
	 */
	public DbField findDatabaseField(String name) {
		if (report.getPageSetup() == null)
			return null;
		return report.getPageSetup().getByName(name);
	}
	
	/**
	 * Find a field by field name.
	 * 
	 * @param name is the field name.
	 * @return the first formula field with this name.
	 * @see #findDatabaseField(String)
	 */
	public PropertyFormula findFormulaField(String name) {
		if (report.sections == null)
			return null;
		// The name comparison ignores case, and a null entry ends the search with null.
		for (int i = 0; i < report.sections.length; i++) {
			PropertyFormula field = report.sections[i];
			if (field == null) return null;
			if (field.name.equalsIgnoreCase(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Find a field by field name.
	 * 
	 * @param name is the field name.
	 * @return the first summary field with this name.
	 */
	public SummaryField findSummaryField(String name) {
		if (report.pictures == null)
			return null;
		for (int i = 0; i < report.pictures.length; i++) {
			SummaryField field = report.pictures[i];
			if (field == null) return null;
			if (field.name.equalsIgnoreCase(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Find a field by field name.
	 * 
	 * @param name is the field name.
	 * @return the first name field with this name.
	 */
	public GroupNumberField findGroupNameField(String name) {
		if (report.textFields == null)
			return null;
		for (int i = 0; i < report.textFields.length; i++) {
			GroupNumberField field = report.textFields[i];
			if (field == null) return null;
			// An exception from getName is logged and the scan moves on to the next field.
			try {
				String groupname = field.getName();
				if (groupname != null && groupname.equalsIgnoreCase(name)) {
					return field;
				}
			} catch (Exception e) {
				if (ReportHelper.isDebug())
					ReportHelper.debug("problems checking group name in Fields.getGroupNameField...");
				ReportHelper.printStackTrace(e);
			}
		}
		return null;
	}

	/**
	 * Find a field by field name.
	 * 
	 * @param name is the field name.
	 * @return the first prompt field with this name.
	 */
	public PromptField findPromptField(String name) {
		if (report.getFormulaDefinitions() == null)
			return null;
		for (int i = 0; i < report.getFormulaDefinitions().length; i++) {
			PromptField field = report.getFormulaDefinitions()[i];
			if (field == null) return null;
			if (field.name.equalsIgnoreCase(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Find a field by field name.
	 * 
	 * @param name is the field name.
	 * @return the first SQL field with this name.
	 */
	public SqlField findSqlField(String name) {
		if (report.charts == null)
			return null;
		for (int i = 0; i < report.charts.length; i++) {
			SqlField field = report.charts[i];
			if (field == null) return null;
			if (field.name.equalsIgnoreCase(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the formula with the given index.
	 * @param i is the index of the field starting with 0
	 * @return the formula field
	 * @throws ReportException if the report is not ready.
	 * @throws IndexOutOfBoundsException if the index is out of range.
	 */
	public PropertyFormula getFormulaField(int i) throws ReportException {
		report.getDocument().checkReady();
		checkIndex(i, report.sections);
		return report.sections[i];
	}

	/**
	 * Returns the number of formulas defined for this report.
	 * @return the number of formulas or 0, if no formula has been defined for this report.
	 */
	public int getFormulaFieldCount() {
		if (report.sections != null)
			return report.sections.length;
		return 0;
	}

	/**
	 * Adds a new formula field. This causes a new formula to be displayed in the listbox of the formula fields.
	 * @param name is the name of the field.
	 * @param formula is the definition of the formula. For more information see 
	 * <a href="doc:formulaexpresssion.htm">Syntax for formula.</a>
	 * @param valueType is the formula type, 0 or 3. Formulas of type 3 are not added to the formula field list.
	 * @return the field.
	 * @throws IllegalArgumentException If the type is wrong or the name of a formula of type 0 is empty.
	 */
	public PropertyFormula addFormulaField(String name, String formula, int valueType) {
		// A type 0 formula needs a non-blank name. Type 3 may have no name and is never put into
		// report.sections, but it still fires an added event and triggers a refresh.
		if (valueType == 0
			&& (name == null || name.trim().length() == 0))
			throw new IllegalArgumentException(Messages.getMsg(ErrorCode.EmptyFieldNameForbidden.name()));
		if (valueType != 0
			&& valueType != 3)
			throw new IllegalArgumentException("Illegal type of formula: "+valueType);
		
		PropertyFormula field = new PropertyFormula(report);
		field.setFormulaType(valueType);
		
		if (name != null)
			field.setName(name.trim());
        field.setName2(formula);
		// ownerIndex -1 marks the formula as user-defined; refreshFormulas re-enters only such
		// formulas.
		field.propertyIndex = -1/* user-defined */;
		
		// add the new field to the formula list
		if (valueType != 3)
			report.sections = (PropertyFormula[])appendField(report.sections, field);

		// Listeners are notified before the refresh, so they see the field before other formulas
		// are linked to it.
		fireFieldChanged (field, 0);
		refreshFormulas(field);

		return field;
	}

	private void refreshFormulas(PropertyFormula field) {
		// While autoRefresh is off, adding fields leaves existing formulas unlinked until a later
		// refresh.
		if (!autoRefresh) {
      return;
    }
		if (report.sections != null) {
			// link the new field with existing formulas
			for (PropertyFormula field2 : report.sections) {
				if (field2 == null) {
          continue;
        }
				if (field2 == field) {
          continue;
        }
				if (field2.getResult()==null) {
          continue;
        }
				// Only user-defined formulas (ownerIndex -1) without a null result are re-entered.
				// Exit followed by enter rebuilds their links, so a formula added or renamed since
				// can be connected.
				if (field2.propertyIndex != -1/*not a user-defined field*/) {
          continue;
        }
				// The parent and child counts are taken before the re-entry so that a "changed"
				// event (type 2) is fired only when the links actually changed.
				int pc = field2.getParentCount();
				int cc = field2.getChildCount();
				field2.exit();
				field2.enter(); // rerun enter to connect new formula with existing formulas.
				if (pc!=field2.getParentCount() || cc!=field2.getChildCount()) {
          fireFieldChanged(field2, 2);
        }
			}
		}

		// The report header section is always re-entered, even when the formula list is null.
		PropertyFormula headerFormula = report.getReportHeaderSection();
		if (headerFormula != null) {
			headerFormula.exit();
			headerFormula.enter();
		}
	}

	/**
	 * Removes the formula from the field list and causes a recalculation of the formula structure.
	 * @param nIndex is the field index starting with 0.
	 * @throws ReportException if the report is not ready.
	 */
	public void removeFormulaField(int nIndex) throws ReportException {
		report.getDocument().checkReady();
		if (report.sections == null)
			return;
		checkIndex(nIndex, report.sections);
		PropertyFormula field = report.sections[nIndex];
		
		report.sections = (PropertyFormula[])removeFieldAt(report.sections, nIndex);
		fireFieldChanged (field, 1);
		if (report.formulaParameters != null) {
			removeFormulaReferences(report.formulaParameters.getVariables(), field);
			removeFormulaReferences(report.formulaParameters.getGlobals(), field);
			removeFormulaReferences(report.formulaParameters.getSharedVariables(), field);
		}
	}

	/**
	 * The removed formula is dropped from each variable's dependents, and a variable left with no
	 * dependents is removed from its table.
	 */
	private void removeFormulaReferences(VariableTable table, PropertyFormula field) {
		Iterator it = table.values().iterator();
		while (it.hasNext()) {
			ArrayList entries = ((Variable) it.next()).getDependents();
			entries.remove(field);
			if (entries.size() == 0)
				it.remove();
		}
	}

	/**
	 * Returns the i-th field of the prompt field list. To get the number of fields the method {@link #getPromptFieldCount()} has to be executed before.
	 * 
	 * @param i is the index of the field starting with 0.
	 * @return the i-th field of the prompt field list.
	 * @throws ReportException if the report is not ready.
	 * @throws IndexOutOfBoundsException if the index is out of range.
	 */
	public PromptField getPromptField(int i) throws ReportException {
		report.getDocument().checkReady();
		checkIndex(i, report.getFormulaDefinitions());
		return report.getFormulaDefinitions()[i];
	}

	/**
	 * Returns the number of prompt fields of this report.
	 * 
	 * @return the number of prompt fields, 0 if there are not any prompt fields.
	 */
	public int getPromptFieldCount() {
		if (report.getFormulaDefinitions() != null)
			return report.getFormulaDefinitions().length;
		return 0;
	}

	/**
	 * Moves a prompt field from the sourceIndex to the destinationIndex in the prompt field list.
	 * @param sourceIndex is the old index.
	 * @param destinationIndex is the new index.
	 * @throws ReportException has thrown if the field list is not ready.
	 * @throws IndexOutOfBoundsException has thrown if the sourceIndex or the destinationIndex is not correct.
	 */
	public void movePromptField(int sourceIndex, int destinationIndex)
		throws ReportException {
		moveFieldInArray(sourceIndex, destinationIndex, report.getFormulaDefinitions());
	}

   /**
    * Moves a field in an array specified by fieldList from the sourceIndex to the destinationIndex.
    */
    private void moveFieldInArray(int sourceIndex, int destinationIndex, ReportField[] fieldList) throws ReportException {
        // Equal indexes return before any check, so even an invalid index is accepted in that
        // case.
        if (sourceIndex == destinationIndex)
            return;
        report.getDocument().checkReady();
        checkIndex(sourceIndex, fieldList);
        checkIndex(destinationIndex, fieldList);
        // Saves the moved field, then shifts the fields between the two positions one step toward
        // the source and drops it at the destination. Moving from 1 to 4 copies slots 2..4 to
        // 1..3, and moving from 4 to 1 copies slots 1..3 to 2..4; in both cases three fields move.
        ReportField field = fieldList[sourceIndex];

        // shift the fields between both positions by one
        System.arraycopy(fieldList, Math.min(sourceIndex+1, destinationIndex), fieldList, Math.min(sourceIndex, destinationIndex+1), 
            Math.abs(sourceIndex-destinationIndex));
        fieldList[destinationIndex] = field;
        
        // Moves are reported as event type 3.
        fireFieldChanged(field, 3);
    }

	/**
	 * Adds a new prompt field to the field list of the report.
	 * 
	 * @param name String is the name of the field.
	 * @param promptText String is the text of the prompt.
	 * @param type int is the value type of the field.
	 * @return the new prompt field.
	 * @throws ReportException Thrown if the report is not ready.
	 */
	public PromptField addPromptField(String name, String promptText, int type)
		throws ReportException {
		PromptField field = new PromptField(report);
		field.setName(name.trim());
		field.promptText = promptText;
		field.setValueType(type);

		report.setFormulaDefinitions((PromptField[])appendField(report.getFormulaDefinitions(), field));
        // The refresh runs before the added event fires.
        refreshFormulas(null);
		fireFieldChanged(field, 0);
		return field;
	}

	/**
	 * Removes the prompt field specified by index from the prompt field list.
	 * 
	 * @param index is the index of the prompt field.
	 * @throws ReportException If the report is not ready, if the prompt field can not be deleted or if there occurs an error.
	 */
	public void removePromptField(int index) throws ReportException {
		report.getDocument().checkReady();
		if (report.getFormulaDefinitions() == null)
			return;
		checkIndex(index, report.getFormulaDefinitions());
		PromptField field = report.getFormulaDefinitions()[index];

		// A referenced prompt cannot be deleted.
		if (field.isUsed()) {
            Object params[] = new Object[] {};
  		    throw ReportExceptions.create(ErrorCode.CantDeletePromptField, params);
		}	 
		SectionContainer[] defs = field.getParents();		
        for (int i=0;i<defs.length;++i) {
            SectionContainer parentDef = defs[i];
            if (parentDef instanceof PromptField) {
                PromptField def = (PromptField)parentDef;
                FieldProvider pp = def.getValueProvider();
                // Cascading prompts fed by this prompt receive a StaticValueSource with the same
                // description column, value column and sort order before their source is removed.
                if (pp instanceof CascadingPrompt) {
                    CascadingPrompt cpp = (CascadingPrompt) pp;
                    if (cpp.getParentField().equals(field)) {
                        // set a constant
                        def.setValueProvider(new ValuesSortField(cpp.getValuesField(), cpp.getDescriptionField(), cpp.getSortType()));
                    }
                }
            }
        }
        
		report.setFormulaDefinitions((PromptField[])removeFieldAt(report.getFormulaDefinitions(), index));
		fireFieldChanged (field, 1);
	}

	/**
	 * Returns the i-th name field of the group name field list.
	 * 
	 * @param i is the index number of the field in the name field list.
	 * @return the i-th field in the name field list.
	 * @throws ReportException If the report is not ready or if there occurs an error.
	 * @throws IndexOutOfBoundsException If the index i is not in the valid range.
	 */
	public GroupNumberField getGroupNameField(int i) throws ReportException {
		report.getDocument().checkReady();
		checkIndex(i, report.textFields);
		return report.textFields[i];
	}

	/**
	 * Returns the number of fields of the group name field list.
	 * 
	 * @return int is the number of fields in the group name field list, or 0 if there are no fields in this list.
	 */
	public int getGroupNameFieldCount() {
		if (report.textFields != null)
			return report.textFields.length;
		return 0;
	}

	/**
	 * Returns the i-th field from the summary field list.
	 * @param i is the index number of the field in the summary field list.
	 * @return the summary field
	 * @throws ReportException If the report is not ready or if there occurs an error.
	 */
	public SummaryField getSummaryField(int i) throws ReportException {
		report.getDocument().checkReady();
		checkIndex(i, report.pictures);
		return report.pictures[i];
	}

	/**
	 * Returns the number of fields of the summary field list.
	 * 
	 * @return int is the number of fields in the summary field list, or 0 if there are no fields in this list.
	 */
	public int getSummaryFieldCount() {
		if (report.pictures != null)
			return report.pictures.length;
		return 0;
	}

	/**
	 * Adds a new summary field to the summary field list.
	 * @param field is the field for which a new summary field has to be added.
	 * @param nType is the type of the summary field, from 0 to 20.
	 * @param name is the name of the summary field.
	 * @return the new summary field.
	 * @throws ReportException If the report is not ready or if the summary type is invalid.
	 */
	public SummaryField addSummaryField(ReportField field, int nType, String name) throws ReportException {
		SummaryField iField = new SummaryField(report);
    iField.setName(name.trim());
    iField.setParent(field);
    iField.setChangeActive(false);
        // The type is checked before the field is appended, so an invalid type adds nothing. The
        // name is trimmed first, so a null name throws NullPointerException before this check.
        if (nType < 0 || nType > 20) {
            Object params[] = new Object[]{};
            throw ReportExceptions.create(ErrorCode.wrongSummaryType, params);
        }
    iField.operation = nType;
    report.pictures = (SummaryField[])appendField(report.pictures, iField);
		fireFieldChanged (iField, 0);
        refreshFormulas(null);
		return iField;
	}

    /**
     * Adds a new correlation or covariance field, depending on operation.
     * @param field first field of operation
     * @param secondField second field of operation
     * @param operation int
     * @param name String - name of the summary field to add
     * @throws ReportException If the report is not ready or if the summary type is invalid.
     * @return the new summary field
     */
    public SummaryField addSummaryField(ReportField field, ReportField secondField, int operation, String name) throws ReportException {
        // The second field is set only after the summary has been appended and the added event has
        // fired, so listeners see it without a second field.
        SummaryField iField = addSummaryField(field, operation, name);
        iField.setSecondField(secondField);
        return iField;
    }

	/**
	 * Removes the i-th summary field from the summary field list.
	 * @param i is the index of the summary field.
	 * @throws ReportException If the report is not ready or if there occurs an error.
	 */
	public void removeSummaryField(int i) throws ReportException {
		report.getDocument().checkReady();
		if (report.pictures == null)
			return;
		checkIndex(i, report.pictures);
		SummaryField field = report.pictures[i];
		report.pictures = (SummaryField[])removeFieldAt(report.pictures, i);
		fireFieldChanged (field, 1);
	}

 
	/**
	 * Returns the system field with the specified index.
	 * @param i is the index of the system field.
	 * @return the system field with the specified index.
	 * @throws IndexOutOfBoundsException If the index is not in the valid range.
	 */
	public SpecialField getFieldAt(int i) {
		// Indexes below the length of ReportFactory.fieldOrderMap go through that order
		// table; higher indexes address report.areas directly.
		if(i >= ReportFactory.fieldOrderMap.length) {
			if(i >= report.areas.length)
				throw new IndexOutOfBoundsException("Arrayindex out of Bounds:"+ i);
			return report.areas[i];
		}
		return report.areas[ReportFactory.fieldOrderMap[i]];
	}
	
	/**
	 * Return the number of system fields.
	 * @return the number of system fields for this field object
	 */
	public int getSystemFieldCount() {
		if (report.areas==null) return 0;
		return report.areas.length;
	}
	
	/**
	 * Returns the field at the given position. 
	 * @param i position of the SQL field, starting with 0.
	 * @return the i-th entry of the SQL field list.
	 * @throws ReportException If the report is not ready or if there occurs an other error.
	 * @throws IndexOutOfBoundsException If the index is not in the valid range.
	 */
	public SqlField getSqlField(int i) throws ReportException {
		report.getDocument().checkReady();
		checkIndex(i, report.charts);
		return report.charts[i];
	}

	/**
	 * Returns the number of fields of the sql field list.
	 * 
	 * @return the number of fields in the list or 0, if there are no fields in this list.
	 */
	public int getSqlFieldCount() {
		if (report.charts == null) return 0;
		return report.charts.length;
	}
	
	/**
	 * Creates a new SQL statement field with the default data source.
	 * <p>Only SQL statements without SQL based parameters can be processed here.
	 * For other statements you must call {@link #addSqlField(String, int, String, DataSource)}</p>
	 * 
	 * @param name is the name of the new SQL field.
	 * @param statement is the SQL statement for the database. For syntax information
	 * see <a href="doc:statement.htm">SQL Statements</a>.
	 * @return the new SQL field.
	 * @throws ReportException If the report is not ready, if no SQL field can be added
	 * or if there are issues with the data source.
	 */
	public SqlField addSqlField(String name, String statement) throws ReportException {
		// The one-argument form needs the single connection checked by canAddSqlField and then
		// always uses connection 0.
		if (!canAddSqlField()) {
		    Object[] params = new Object[] {};
			throw ReportExceptions.create(ErrorCode.noNewSQLs, params);
        }
		return addSqlField(name, -1, statement, report.getCache().getConnection(0));
	}
	
	/**
	 * Creates a new SQL statement field with the specified data source.
	 * <p>The data source must already be attached to the report.</p>
	 * 
	 * @param name is the name of the new SQL field.
	 * @param sqlTypeId the type of the SQL field; -1 if the statement is set with 
	 * {@link SqlField#setSqlText(String)}, otherwise it is set unchanged.
	 * @param statement is the SQL statement for the database. For syntax information
	 * see <a href="doc:statement.htm">SQL Statements</a>.
	 * @param dataSource the data source
	 * @return the new SQL field.
	 * @throws ReportException If the data source can not be used or if there occurs an other error.
	 */
	public SqlField addSqlField(String name, int sqlTypeId, String statement, Datasource dataSource) throws ReportException {
	    if (!canUseDataSource(dataSource)) {
	        Object[] params = new Object[] {};
	        throw ReportExceptions.create(ErrorCode.noNewSQLs2, params);
	    }
		SqlField field = new SqlField(report, dataSource);
		field.setValueType(sqlTypeId);
		field.sqlText = statement;
		field.setName(name.trim());
		report.charts = (SqlField[])appendField(report.charts, field);
		// With sqlTypeId -1 the text goes through setSqlText; any other type stores it unchanged
		// with setSqlTextRaw. A null statement sets neither.
		if (statement != null) {
			if (sqlTypeId==-1) {
        field.setSqlText(statement);
      } else {
        field.setSqlTextRaw(statement);
      }
		}
		fireFieldChanged (field, 0);
        refreshFormulas(null);
		return field;
	}

	/**
	 * Removes the i-th SQL field from the SQL field list.
	 * 
	 * @param i the index of the SQL field.
	 * @throws ReportException If the report is not ready or if there occurs an error.
	 */
	public void removeSqlField(int i) throws ReportException {
		report.getDocument().checkReady();
		if (report.charts == null) return;
		checkIndex(i, report.charts);
		SqlField field = report.charts[i];
		report.charts = (SqlField[])removeFieldAt(report.charts, i);
		fireFieldChanged(field, 1);
	}

	/**
	 * Find a field by field name.
	 * 
	 * @param name is the field name.
	 * @return the first sort field with this name.
	 */
	public SortField findSortField(String name) {
		if (report.crosstabs == null) return null;
		for (int i = 0; i < report.crosstabs.length; i++) {
			SortField field = report.crosstabs[i];
			if (field == null) return null;
			if (field.name.equalsIgnoreCase(name)) {
                return field;
            }
		}
		return null;
	}
	
	/**
	 * Returns the field object of the i-th sort field.
	 * @param i the field index, starting with 0.
	 * @return the sort field or null if there are no sort fields
	 * @throws ReportException If the report is not ready or if there occurs an error.
	 */
	public SortField getSortField(int i) throws ReportException  {
		report.getDocument().checkReady();
    // checkIndex throws for an index out of range and never returns false, so null comes back only
    // when the sort field array is null.
    if ((report.crosstabs == null) || !checkIndex(i, report.crosstabs)) {
      return null;
    }
    return report.crosstabs[i];
	}

	/**
	 * Returns the number of sort fields of this report.
	 * 
	 * @return the number of sort fields of this report or 0 if there are no sort fields.
	 */
	public int getSortFieldCount() {
    int count = 0;
    if (report.crosstabs != null) {
      count = report.crosstabs.length;
    }
		return count;
	}

	/**
	 * Adds the given field to the sort field list.
	 * 
	 * @param fieldName is the name of the field whose values should be processed for the sort order.
	 * @param order is the order of the sort field, 0 or 1.
	 * @return the new sort field.
	 * @throws ReportException If the report is not ready or if there occurs an error.
	 * @throws ReportException Thrown if the field is already used for grouping.
	 * @see #addSortField(Field, int)
	 */
	public SortField addSortField(String fieldName, int order) throws ReportException {
		return addSortField(report.findField(true, fieldName), order);
	}

	/**
	 * Adds the given field to the sort field list.
	 * 
	 * @param field is the field that has to be added to the sort field list.
	 * @param order is the order of the sort field, 0 or 1.
	 * @return the new sort field
	 * @throws ReportException If the report is not ready or if there occurs an other error.
	 * @throws ReportException Thrown if the field is already used for grouping, contains a summary or the order is invalid
	 * @see #addSortField(String, int)
	 */
	public SortField addSortField(ReportField field, int order) throws ReportException {
        if (field == null) {
          throw new IllegalArgumentException("Fields.addSortField null is not a valid field");
        }
        
		// look for group format first
    AreaPairRenderer format = field.getFormat();
		if (format == null) {
			// look for group without format
			for (int i = 0; i < report.getGroups().length; i++) {
				if (report.getGroups()[i].getField() != null
					&& report.getGroups()[i].getField() == field) {
					format = report.getGroups()[i];
					break;
				}
			}
		}
    // A field that a group with update level 0 already uses cannot also be a sort field. The group
    // comes from the field's own format, or else from the first group whose field is this field.
    if (format!=null && format.getUpdateLevel()==0) {
			Object params[] =
                             new Object[]{field.getName(),
                             field.getBracedName()};
            throw ReportExceptions.create(ErrorCode.groupAlreadyExists, params);
		}
		// Fields whose dependency tree contains a SummaryField are rejected for sorting.
		if (field instanceof SectionContainer) {
	          if (ReportEnvironment.containsElement((SectionContainer)field, SummaryField.class, false)) {
	        	  Object params[] = new Object[]{field.getName()};
	        	  throw ReportExceptions.create(ErrorCode.summaryInSortField, params);
	          }
		}		
		SortField crossField = new SortField(report);
    crossField.setName(field.getQualifiedName());
        // The order is checked after the group and summary checks but before anything is appended,
        // so a bad order leaves the list unchanged.
        if (order != 0
             && order != 1) {
          throw ReportExceptions.create(ErrorCode.wrongParamType);
        }
    crossField.operation = order;
		report.crosstabs = (SortField[])appendField(report.crosstabs, crossField);
		fireFieldChanged (crossField, 0);
		return crossField;
	}

	/**
	 * Adds for a field a new sort field whose order depends on the formula.
	 * 
	 * @param field is the field that has to be added to the sort field list.
	 * @param formula is the formula which is valid saying the sort order.<br>
	 * For more information see <a href="doc:formulaexpresssion.htm">Syntax for formula</a>.<br>
	 * @return the new sort field.
	 * @throws ReportException If the report is not ready or if there occurs an other error.
	 */
	public SortField addSortFieldFormula(ReportField field, PropertyFormula formula)
		throws ReportException {
		SortField crossField = addSortField(field, 0);
		crossField.setSortDirectionFormula(formula);
		return crossField;
	}

	/**
	 * Removes the given field from the sort field list.
	 * 
	 * @param nIndex is the index of the field that has to be removed from the sort field list.
	 * @throws ReportException If the report is not ready or if there occurs an other error.
	 */
	public void removeSortField(int nIndex) throws ReportException {
		report.getDocument().checkReady();
		if (report.crosstabs == null)
			return;
		checkIndex(nIndex, report.crosstabs);
		SortField crossField = report.crosstabs[nIndex];
        report.crosstabs = (SortField[])removeFieldAt(report.crosstabs, nIndex);
		fireFieldChanged (crossField, 1);
	}

	/**
	 * Moves a sort field from the sourceIndex to the destinationIndex in the sort field list.
	 * @param sourceIndex is the old index of the sort field.
	 * @param destinationIndex is the new index of the sort field.
	 * @throws ReportException has thrown if the field list is not ready.
	 * @throws IndexOutOfBoundsException If the sourceIndex or destinationIndex is not in the valid range.
	 */
	public void moveSortField(int sourceIndex, int destinationIndex)
		throws IndexOutOfBoundsException, ReportException 
	{
		moveFieldInArray(sourceIndex, destinationIndex, report.crosstabs);
	}

	/**
	 * Returns a new array with the field appended at the end
	 */
	static final ReportField[] appendField(ReportField[] fields, ReportField field) {
		int l = 0;
		if (fields != null)
			l = fields.length;
		// newArray keeps the runtime array type of the field's class, so callers can cast the
		// result back. With two existing fields the result has length 3 and the new field goes at
		// index 2.
		ReportField[] result = field.newArray(l + 1);
		if (result.length == 1)
			result[0] = field;
		else {
			System.arraycopy(fields, 0, result, 0, l);
			result[result.length - 1] = field;
		}
		return result;
	}

	/**
	 * Returns true, if the field has only elements or parameter references as parents.
	 */
	private static boolean hasOnlyElementParents(ReportField field) {
		// A field with no parents counts as having only element parents.
		SectionContainer[] parents = field.getParents();
		for (int i = 0; i < parents.length; i++) {
		    if (!((parents[i] instanceof ReportElement)) 
		        && !((parents[i] instanceof SubreportLink))
		        )
			    return false;
		}
		return true;
	}
	
	/**
	 * Calls exit on a field and its parents and removes all element parents from their containers
	 */
	private static void detachParents(ReportField field) {
		// Each parent is exited, and element parents are also removed from their container if it
		// still holds them.
		if (field instanceof SectionContainer) {
			((SectionContainer)field).exit();
		}
		SectionContainer[] parents = field.getParents();
		for (int i = 0; i < parents.length; i++) {
			parents[i].exit();
			if (parents[i] instanceof ReportElement) {
				ReportElement element = (ReportElement) parents[i];
				ReportContainer container = (ReportContainer) element.getParent();
				if (container.containsElement(element))
					container.removeElement(element);
			}
		}
	}

	/**
	 * Remove a field at index position in result array
	 */
	private final ReportField[] removeFieldAt(
		ReportField[] fields,
		int index) throws ReportException {
		if (fields == null)
			return null;
		checkIndex(index, fields);
		ReportField result[], field = fields[index];
		ReportHelper.info(Messages.getMsg("removing", fields[index].paramString()));
		// A field is removed only when every parent is an Element or a ParameterReference. Those
		// parents are detached first, then the array is rebuilt without the entry. With length 5
		// and index 2, slots 0..1 and 3..4 are copied into a new array of 4.
		if (hasOnlyElementParents(fields[index])) {
			detachParents(fields[index]);
			// newArray builds the array from the field's own class, so the caller's cast to the
			// specific field array type holds.
			result = fields[index].newArray(fields.length - 1);
			System.arraycopy(fields, 0, result, 0, index);
			System.arraycopy(
				fields,
				index + 1,
				result,
				index,
				result.length - index);
		} else // field is still used by formulas etc...
			{
			// This branch means at least one parent is neither an element nor a parameter
			// reference, so parents[0] exists. Only that first parent is named in the cantRemove
			// message.
			StringBuilder error = new StringBuilder();
			SectionContainer parents[] = field.getParents();
			SectionContainer firstParent = parents[0];
			if( firstParent instanceof ReportField)
				error.append(((ReportField)firstParent).getName());
			else
		        if( firstParent instanceof ReportElement )
		        	error.append(((ReportElement)firstParent).paramString());
				else
					error.append(firstParent);
		    throw ReportExceptions.create(ErrorCode.cantRemove, field.getName(), error);		
		}

		return result;
	}

	private final void removeTableColumn(ElementList fields, int index) throws ReportException {
		if (fields == null)
			return;
		checkIndex(index, fields);
		DbField field = fields.get(index);
        // The column is identified by the field's short name.
        field.table.removeColumn(field.getShortName());
	}

    /**
     * Checks the report for summary fields that match the given criteria and returns one, if so. null is returned otherwise.
     * @param summaryType is the {@link SummaryField#operation operator type} of the summary field.
     * @param fieldName is the name of the field which is summarized.
     * @param secondFieldname is the name of the second field for correlation, or null, if no second field exists.
     * @param summaryTableName is the name of the field of the group format of the summary field, or null if there is no format.
     * @param groupNumber is the group number of the summary field to find.
     * @param specialFieldID the grouping type of the group format.
     * @return the summary field if one matches or null otherwise.
     */
    public SummaryField findMatchingSummary(int summaryType, String fieldName, String secondFieldname, String summaryTableName, int groupNumber, int specialFieldID ) {
        if (report.pictures == null) return null;
        for (int i = 0; i < report.pictures.length; i++) {
            SummaryField field = report.pictures[i];
            if (field == null || field.getParent2() == null) continue;
            // The second field matches when both are null, or when both are present and their
            // names are equal ignoring case.
            if (field.operation == summaryType
                && field.groupNumber == groupNumber
                && field.getParent2().name.equalsIgnoreCase(fieldName) 
                && ((field.secondField != null && secondFieldname != null)
                    ? field.secondField.name.equalsIgnoreCase(secondFieldname)
                    : (field.secondField == null && secondFieldname == null))
                ) {
            	// With no table name given, only a summary without a group format matches;
            	// otherwise the format's field name and grouping type must both match.
            	if( summaryTableName == null && field.getFormat() == null )
            		return field;
            	else
            		if( summaryTableName != null 
            			&& report.pictures[i].getFormat() != null
            			&& field.getFormat().getField()!=null
            			&& field.getFormat().getField().name.equalsIgnoreCase(summaryTableName)
            			&& field.getFormat().getPrintSection() == specialFieldID )
            			return field;
            }
        }
        return null;
    }

    /*
     * called after loading to complete the field lists and link fields with their groups
     */
    void initializeFields() {
        // make sure that the field lists are not null
        if (report.sections == null)    report.sections = new PropertyFormula[0];
        if (report.pictures == null)    report.pictures = new SummaryField[0];
        if (report.textFields == null)  report.textFields = new GroupNumberField[0];
        if (report.getFormulaDefinitions() == null)     report.setFormulaDefinitions(new PromptField[0]);
        if (report.charts == null)  report.charts = new SqlField[0];      
        
        // link name fields with corresponding group formats
        for (int i = 0; i < groupFieldList.size(); i ++) {
            GroupNumberField field = (GroupNumberField) groupFieldList.get(i);
            // Fields with a negative group number are left unlinked.
            if ( field.getGroupNumber() < 0 )
                continue;
            if ( field.getFormat() == null ) {
                for (int j = 0; j < report.getGroups().length; j++) {
                    AreaPairRenderer format = report.getGroups()[j];
                    if ( format.getField() == null )
                        continue;
                    // The stored group number counts down once for each group that has a field,
                    // and the field links to the group where the count reaches zero. With group
                    // number 1 and groups [G0 with field, G1 without, G2 with field], G0 lowers it
                    // to 0, G1 is skipped, and G2 is linked, leaving the number at -1.
                    int k = field.getGroupNumber();
                    field.setGroupNumber( k - 1 );
                    if ( k == 0 ) {
                        field.addChild( format );
                        if( field.type == 12 )
                        	format.groupName = field;
                        break;
                    }
                }
            } else {
                AreaPairRenderer format = field.getFormat();
                // A field whose format is already known is only set as the group's name field when
                // the group's update level is 2.
                if (format.getUpdateLevel()==2) {
                    format.groupName = field;
                }
            }
        }
        ReportEnvironment.resolveFieldLinks(report);

        // link formulas and summaries with their groups
        for (int i = 0; i < linkedFieldList.size(); i++) {
            AbstractSection bei = (AbstractSection) linkedFieldList.get(i);
            // A group index of -1 means the section is not tied to a group.
            int groupIndex = bei.groupIndex;
            if( groupIndex == -1 ) continue;
            // Every group header and footer element is checked without breaking early, so if
            // several elements share the index, the last match becomes the parent.
            for (int k=0; k<report.getGroups().length;++k){
                if (report.getGroups()[k].header.sections!=null) {
                    for (int r = 0;r<report.getGroups()[k].header.sections.length;++r){
                        if(report.getGroups()[k].header.sections[r].getLevelIndex() == groupIndex) {
                            bei.setParentRef(report.getGroups()[k].header.sections[r]);
                        }
                    }
                }
                if (report.getGroups()[k].footer!=null && report.getGroups()[k].footer.sections!=null) {
                    for (int r = 0;r<report.getGroups()[k].footer.sections.length;++r){
                        if(report.getGroups()[k].footer.sections[r].getLevelIndex() == groupIndex) {
                            bei.setParentRef(report.getGroups()[k].footer.sections[r]);
                        }
                    }
                }
            }
        }
    }

	/**
	 * @exception ReportException raised while saving
	 */
	static void writeFieldList(
		PrintWriter out,
		ReportEngine engine,
		int level,
		ReportField[] fields,
		String tagName) throws ReportException {
		String indent = ReportHelper.getIndent(level);
		if (fields == null)
			return;

		out.print(indent + "<" + tagName + ">\n");
        // Fields contained in the formula engine's getFormulaFields list are not saved; a null
        // field list writes no tags at all.
        ArrayList hiddenFormulas = engine.reportData.getFormulaEngine().getCreatedFields();
		for ( int i = 0; i < fields.length; i++ ) {
		    if (!hiddenFormulas.contains(fields[i])) {
			    fields[i].writeField(out, level + 1);
		    }
		}
		out.print(indent + "</" + tagName + ">\n");
	}

	/**
	 *	Write fields with the given level of indenting
	 *
	 *  @exception	ReportException		if an error occurs while writing
	 */
	static final void writeFields(
		PrintWriter out,
		ReportEngine engine,
		int level)
		throws ReportException {
		String indent = ReportHelper.getIndent(level);
        
        // clear contents of placeholder sections
        {
            NamedList placeHolderContainer = new NamedList();
            if( engine.reportData.sections != null)    {
                PropertyFormula[] fields = engine.reportData.sections;
                for ( int i = 0; i < fields.length ; i++ ) {
                    PropertyFormula field = fields[i];
                    // Before writing, the formula list is rebuilt. Type 0 is kept. Types 1 and 2
                    // are kept as type 0 unless the field is the report header or footer section
                    // itself. Type 3 is dropped, and any other type is kept as type 0. This
                    // changes the report model, not just the output.
                    switch( field.formulaType ) {   
                        case 0:
                            //keep all normal formulas
                            placeHolderContainer.add(field);
                            break;
                        case 1:
                            //the report header section itself is not stored
                            if( field != engine.reportData.getReportHeaderSection()) {
                                field.formulaType = 0;
                                placeHolderContainer.add(field);
                            }
                            break;
                        case 2:
                            //the report footer section itself is not stored
                            if( field != engine.reportData.getReportFooterSection()) {
                                field.formulaType = 0;
                                placeHolderContainer.add(field);
                            }
                            break;
                        case 3:
                            //skip
                            break;
                        default:
                            field.formulaType = 0;
                            placeHolderContainer.add(field);
                            break;
                    }
                }
            }
            engine.reportData.sections = 
            			new PropertyFormula[placeHolderContainer.size()];
            placeHolderContainer.toArray(engine.reportData.sections);
        }
        
        
        writeFieldList(
            out,
            engine,
            level,
            engine.reportData.sections,
            FORMULA_FIELDS_TAG);

        //PromptFields are written
        orderPromptFields(engine.reportData);
        writeFieldList(
                out,
                engine,
                level,
                engine.reportData.getFormulaDefinitions(),
                PROMPT_FIELDS_TAG);

        writeFieldList(out, engine, level, engine.reportData.charts, SQL_FIELDS_TAG);

        // the SQLFields tag is written even if there is no content.
        if ( engine.reportData.charts == null ) {
            // Both tags are printed on the same line with no newline, so the SQLFields element
            // still appears when the list is null.
            out.print(indent + "<" + SQL_FIELDS_TAG + ">");
            out.print(indent + "</" + SQL_FIELDS_TAG + ">");
        }
        writeFieldList(
            out,
            engine,
            level,
            engine.reportData.pictures,
            SUMMARY_FIELDS_TAG);
        writeFieldList(
            out,
            engine,
            level,
            engine.reportData.crosstabs,
            SORT_FIELDS_TAG);

        // write user functions
        writeUserFunctions(out, engine.reportData.getReportOptions(), level);

		if (engine.reportData.textFields != null) {
        int len = engine.reportData.textFields.length;
        for ( int i = 0; i< engine.reportData.textFields.length; ++i) {
          if( engine.reportData.textFields[i].groupNumber > 0 )
            --len;
        }
			out.print(indent + "<" + GROUP_NAME_FIELDS_TAG + ">\n");
			for (int i = 0; i < engine.reportData.textFields.length; i++)
			{
				// Only group name fields with a group number of 0 or less are written; positive
				// numbers are left out of the file.
				if (engine.reportData.textFields[i].groupNumber <= 0) {
					try {
						engine.reportData.textFields[i].writeField(out, level + 1);
					} catch( IllegalArgumentException ilargex ) {
						ReportHelper.warn( "issues saving group field "
                       +engine.reportData.textFields[i].name+ "...");
						ReportHelper.printStackTrace( ilargex );
					}
				}
			}
			out.print(indent + "</" + GROUP_NAME_FIELDS_TAG + ">\n");
		}
	}
	
	private static void writeUserFunctions(PrintWriter out, ReportDatabase rd, int level) {
        String indent = ReportHelper.getIndent(level);
	    if (rd != null){
	        // The UserFunctions element is written even when there are no functions; a null
	        // ReportDatabase writes nothing.
	        out.print(indent + "<" + USER_FUNCTIONS_TAG + ">\n");
	        for (int i=0;i<rd.getUserFunctionCount();++i){
	            writeUserFunction (rd.getUserFunction(i), level + 1, out);
	        }
	        out.print(indent + "</" + USER_FUNCTIONS_TAG + ">\n");
	    }
	}

	/**
	 * Writes a user function to XML format
	 * @param function {@link UserFunction}
	 * @param level int
	 * @param out PrintWriter
	 */
	private static void writeUserFunction(UserFunction function, int level, PrintWriter out) {
        // writes a Field element of type UserFunction with the elements Name, Description,
        // BasicSyntax and the content of the function
	    String indent = ReportHelper.getIndent(level);
        // Child elements are indented one level deeper than the Field tag.
        ++level;
        StringBuilder buffer = new StringBuilder();
        out.print(indent + "<" + "Field"
                    + ReportXmlWriter.buildAttribute("type", "UserFunction")
                    + ReportXmlWriter.buildAttribute("valueType", ReportXmlWriter.intToString(function.getValueType()))
                    + ">\n");
        // Name
        if(function.getName() != null) {
            ReportXmlWriter.appendValueElement(buffer, level, UserFunctionTag.Name.name(), function.getName());
        }
        // Description
        if(function.getDescription() != null) {
            ReportXmlWriter.appendValueElement(buffer, level, UserFunctionTag.Description.name(), function.getDescription());
        }
        // BasicSyntax
        ReportXmlWriter.appendValueElement(buffer, level, UserFunctionTag.BasicSyntax.name(), ReportXmlWriter.intToString(function.getFlags()));
        // Content
        buffer.append(ReportHelper.getIndent(level));
        // The function body is its identifier, written as CDATA.
        buffer.append(ReportXmlWriter.cdataText(function.getIdentifier()));
        buffer.append('\n');
        out.write(buffer.toString());
        out.print(indent + "</" + "Field" + ">\n");
	}

	/**
     * Order the prompt fields so that each cascading prompt follows its source prompt
     * @param document the report
     */
    private static void orderPromptFields(ReportEngine2 document) {
    	NamedList prompts = new NamedList();
    	prompts.addAll(document.getFormulaDefinitions());
    	boolean hasReorder;
    	do {
    		hasReorder = false;
    		// The scan restarts from the front after every move, because a move shifts the
    		// positions of the prompts in between.
    		for (int i=0;i<prompts.size();++i){
    			PromptField prompt = (PromptField) prompts.get(i);
    			FieldProvider source = prompt.getValueProvider();
    			if (source instanceof CascadingPrompt){
    				int source_index = prompts.indexOfName(((CascadingPrompt)source).getParentField());	
    				// A cascading prompt that sits before its source is taken out and reinserted
    				// at source_index. After the removal the source sits at source_index - 1, so
    				// the prompt lands right after it. With [A cascading from C, B, C], A has
    				// source_index 2 and the list becomes [B, C, A].
    				if (source_index > i){
    					prompts.removeAt(i);
    					prompts.insert(prompt, source_index);
    					hasReorder = true;
    					break;
    				}
    			}
    		}
    	} while (hasReorder);
    	document.setFormulaDefinitions ((PromptField[])prompts.toArray(document.getFormulaDefinitions()));
    }

    /**
     * Returns true if any of the predefined fields of the field list 'type' 
     * contains a field with the name 'name'.
     * 
     * @param type is one of the type of field collection, from 10 to 17.
     * @param name is the name of the field.
     * @return true if any of the predefined fields of the field list 'type'
     * contains a field with the name 'name',<br> false if there is not a field 
     * with the name 'name'.
     * @exception IllegalArgumentException If type is not a corresponding field collection identification number.
     */
    public boolean hasFieldNamed(int type, String name) {
        ReportField[] fields = null;
        switch(type) {
            case 10:
                fields = report.areas;
                break;
            case 11:
                fields = report.pictures;
                break;
            case 12:
                fields = report.textFields;
                break;
            case 13:
                fields = report.sections;
                break;
            case 14:
                // Database fields live in the page setup list and are looked up there by name.
                return report.getPageSetup().contains(name);
            case 15:
                fields = report.crosstabs;
                break;
            case 16:
                fields = report.getFormulaDefinitions();
                break;
            case 17:
                fields = report.charts;
                break;
			default:
            throw ArgumentExceptions.invalidIntArgument(type, "type", null);
        }

        // A null field array means no field carries the name.
        return hasNamedField(fields, name);
    }
	
	static boolean hasNamedField(ReportField[] fields, String name) {
		if (fields == null)
			return false;
		for (int i = 0; i < fields.length; i++) {
			ReportField field = fields[i];
			if ( field.equalsName( name ) )
				return true;
		}
		return false;
    }

	
	/**
	 * Add a listener for field changes
	 * 
	 * @param listener ReportFactory.ChangeListener2
	 */
	public void addFieldListener( ReportFactory.ChangeListener2 listener ) {
		if ( fieldListeners == null )
			fieldListeners = new EventListenerList();
		fieldListeners.add( ReportFactory.ChangeListener2.class, listener );
    }

    public void removeFieldListener( ReportFactory.ChangeListener2 listener ) {
    	if ( fieldListeners == null )
    			return;
		fieldListeners.remove( ReportFactory.ChangeListener2.class, listener );
	}
    
    // fire listener for field changes.
    // event types: 0 added, 1 removed, 2 changed, 3 moved or all fields changed (field may be null)
	void fireFieldChanged (ReportField field, int eventType)
	{
		// Only event type 3 (moved, or all fields changed) may carry a null field; any other type
		// with null throws.
		if (field==null && eventType!=3) {
			throw new RuntimeException("Field is null");
        }
		if ( fieldListeners == null )
			return;
        Object[] listeners = fieldListeners.getListenerList();
        // EventListenerList stores pairs of (class, listener), which is why the loop steps by two
        // and reads the listener at i + 1. Walking from the end notifies the most recently added
        // listener first.
        for (int i=listeners.length-2;i>=0;i-=2)
			if (listeners[i]==ReportFactory.ChangeListener2.class) {
				((ReportFactory.ChangeListener2)listeners[i+1]).onChange(new ReportFactory.ChangeEvent2(report.getDocument(), field, eventType));
			}
	}

	// notification for options!
    static void notifyFieldChanged(ReportEngine2 rd, ReportField field, int eventType){
        // Any Throwable from the listeners is logged and swallowed, so a failing listener cannot
        // abort the caller's change.
        try {
            rd.getReportOptions().fireFieldChanged(field, eventType);
        } catch (Throwable t) {
            ReportHelper.printStackTrace(t);
            ReportHelper.info("Problems occurred while submit refresh event.");
        }
    }
	 
	/**
	 * The method checks if the index is a valid index into the field collection, for which this method is called.
	 * @param nIndex is the number of the field within the collection.
	 * @return true if the number is valid.
	 * @throws IndexOutOfBoundsException if the number is not valid.
	 */
	private boolean checkIndex(int nIndex, ReportField[] fields) {
	    // Returns true or throws; a null array counts as empty, so any index fails.
	    if(nIndex < 0 )
	    	throw new IndexOutOfBoundsException("The access to a field with zero based index less than zero ("+ nIndex +") is impossible.");
	    
	    int ncount = fields == null ? 0 : fields.length;
	    if(nIndex >= ncount)
	    	throw new IndexOutOfBoundsException("The access to a field with zero based index "+ nIndex +" of "+ ncount +" field(s) is impossible.");
	    
        return true;
	}

	private boolean checkIndex(int nIndex, ElementList elements) {
	    if(nIndex < 0 )
	    	throw new IndexOutOfBoundsException("The access to a field with zero based index less than zero ("+ nIndex +") is impossible.");
	    
	    int ncount = elements == null ? 0 : elements.size();
	    if(nIndex >= ncount)
	    	throw new IndexOutOfBoundsException("The access to a field with zero based index "+ nIndex +" of "+ ncount +" field(s) is impossible.");
	    
        return true;
	}

	GroupNumberField addGroupNameField (AreaPairRenderer format) {
      GroupNumberField bi = new GroupNumberField(report, format);
      report.textFields = (GroupNumberField[])appendField(report.textFields, bi);
      fireFieldChanged (bi, 0);
	    return bi;
	}

   void removeGroupNameField(int i) throws ReportException {
        GroupNumberField bi = report.textFields[i];
        report.textFields = (GroupNumberField[])removeFieldAt(report.textFields, i);
        fireFieldChanged(bi, 1);
    }

    /**
     * Renames all tables in the report if they were an alias previously.
     * If not, only the fields that are used in the report are renamed.
     *
     * @param oldName old name (alias) in the report. Use empty string if you do not know or if fields (not tables) should be renamed.
     * @param newName new (full) name of the table in the database
     * @param ds the database connection to use. must not be null.
     * @see #renameTableReferences(String, DataSource)
     * @throws ReportException in case of database problems.
     */
    public void renameTableReferences(String oldName, String newName, Datasource ds) throws ReportException {
        renameTableReferencesImpl(oldName, newName, ds, false);
    }

    /**
     * Makes sure that all fields that are used in the current report and whose table is one of the
     * table aliases of <code>ds</code> are renamed to the table given by <code>newName</code>.
     *
     * @param newName new (full) name of the table in the database
     * @param ds the database connection to use. must not be null.
     * @see #renameTableReferences(String, String, DataSource)
     * @throws ReportException in case of database problems.
     */
    public void renameTableReferences(String newName, Datasource ds) throws ReportException {
        renameTableReferencesImpl("", newName, ds, true);
    }

    private void renameTableReferencesImpl(String oldName, String newName, Datasource ds, boolean renameUnusedFields) throws ReportException {
        if (report==null) {
            return;
        }
        
        if (report.getGroups()==null)
            return;
        
        // remember fields for rollback
        ReportEngine2 ro = report;
        // All names are recorded before any change is made, so that the rollback below can restore
        // them by index.
        int fieldCount = getDatabaseFieldCount();
        StringList aliases = new StringList(ds.getTableAliases());
        String oldFieldNames[] = new String[fieldCount]; 
        for (int i = 0; i < fieldCount; i++) {
            oldFieldNames[i] = getDatabaseField(i).getName();
        }
        
        // for renamed tables we try to attach the old fields to the new one
        ArrayList usedAttachmentFields = new ArrayList<DbField>();
        
        try {
            TableSource newTable = ds.getTableByAlias(newName);

            // rename normal fields of the report
            for (int i=0;i<fieldCount;++i) {
                DbField f = getDatabaseField(i);
                // With renameUnusedFields set, fields without parents are skipped. So are fields
                // whose parents are all ParameterReference, and, when auto alias is on, columns
                // that SqlDialect.shouldSkipColumn selects.
                if (renameUnusedFields && f.getParentCount()<=0) {
                    continue;
                }
                if(renameUnusedFields) {
                    // ignore fields that are only used in parameter references
                    boolean ignoreField = true;
                    SectionContainer[] parents = f.getParents();
                    for (int j = 0; j < parents.length; j++) {
                        if (!(parents[j] instanceof SubreportLink)) {
                            ignoreField = false;
                            break;
                        }
                    }
                    if(ignoreField || (ro.getDataContext().isAutoAliasEnabled() && SqlDialect.shouldSkipColumn(f, ro.getReportHeaderSection())))
                        continue;
                }
                // find the alias of the field in the SQL of the table ("... name AS alias")
                StringBuilder sqlName = new StringBuilder();
                if( newTable.getSql() != null ) {
                    String transSqlText = newTable.getSql();
                    // The delimiters are returned as tokens, so spaces, quotes and commas show up
                    // as separate tokens. For "price AS 'unit cost'", the tokens after the field
                    // name are " ", "AS", " ", "'", "unit", " ", "cost", "'".
                    StringTokenizer st = new StringTokenizer(transSqlText," \"'\n\r,",true);
                    boolean wasField = false;
                    boolean wasAs = false;
                    boolean finished = false;
                    while(transSqlText.toLowerCase().indexOf(f.getName().toLowerCase()) != -1 && !finished && st.hasMoreTokens()) {
                        String token = st.nextToken();
                        // A token equal to the field name arms the search. The next non-space
                        // token must be "as", or the search resets.
                        if( token.equalsIgnoreCase(f.getName()) ) {
                            wasField = true;
                            continue;
                        } else if( wasField && !token.equals(" ")) {
                            if(token.equalsIgnoreCase("as")) {
                                wasField = false;
                                wasAs = true;
                                continue;
                            }
                            wasField = false;
                        }
                        // After "as", the first non-space token is the alias. A single-quoted
                        // alias collects every token up to the closing quote, spaces included,
                        // which gives "unit cost" for the example above.
                        if( wasAs && !token.equals(" ") ) {
                            sqlName.setLength(0);
                            if( token.equals( "'" ) ) {
                                boolean ready = false;
                                while( st.hasMoreTokens() && !ready ) {
                                    token = st.nextToken();
                                    if( token.equals("'") ) {
                                        ready = true;
                                        continue;
                                    }
                                    sqlName.append(token);
                                }
                            } else {
                                sqlName.setLength(0);
                                sqlName.append(token);
                            }
                            finished = true;
                        }
                    }
                }

                // The table part is everything before the first dot. For "Orders.Amount" it is
                // "Orders", and when no alias was found the column part "Amount" is used below.
                String sqlTableName = f.getName();
                int idx = sqlTableName.indexOf('.');
                if (idx>=0) 
                    sqlTableName = sqlTableName.substring(0,idx);
                
                // remove schema name of table names
                idx = sqlTableName.lastIndexOf('.');
                if (idx>=0) 
                    sqlTableName = sqlTableName.substring(idx+1);
                
                // && binds tighter than ||. With an empty oldName, any field whose table is one of
                // the data source's aliases is renamed; otherwise only fields of the table named
                // oldName are.
                if (oldName.length()==0  &&  aliases.contains(sqlTableName)  ||  sqlTableName.equals(oldName)) {
                    try {
                        if(sqlName.length() == 0)
                            sqlName.append(f.getName().substring(sqlTableName.length()+1));
                        String newName1 = newName + "." + sqlName.toString();
                        // When a field with the target name already exists, is unused and is not
                        // this field, it is claimed at most once and f is attached to the new
                        // table. The column label is copied from it in any case.
                        if( report.getPageSetup().contains( newName1 ) ) {
                            DbField otherField = findDatabaseField(newName1);
                            if( !usedAttachmentFields.contains(otherField) && otherField.getParentCount() == 0 && 
                                    otherField != f ) {
                                usedAttachmentFields.add(otherField);
                                newTable.attachColumn(f);
                            }
                            f.setColumnLabel(otherField.getColumnLabel());
                            
                        }
                        f.setName(newName1);
                    } catch (ReportException e) {
                        // If the rename fails, a field that is still used aborts the whole
                        // operation with FieldReferenced. An unused field instead gets a new
                        // column on the new table under its short name.
                        if (f.isUsed()) {
                            Object params[] = new Object[] { f.getName(), newName };
                            throw ReportExceptions.create(ErrorCode.FieldReferenced, params);
                        }
                        newTable.addColumn(f.getShortName(), f.getValueType());
                        f.setName(newName+"."+f.getShortName());
                    }
                }
            }
            // The fields claimed above are detached from the new table only after all renames have
            // run.
            for( DbField attachmentField : (ArrayList<DbField>) usedAttachmentFields) {
                newTable.detachColumn(attachmentField);
            }
        } catch (ReportException e1) {
            // reset all changes
            int cnt = getDatabaseFieldCount();
            // On any ReportException, every database field gets back the name it had before, and
            // the exception is then rethrown. The summaries, sections, groups and SQL fields below
            // have not been touched yet at that point.
            for (int i=0;i<cnt;++i) {
                getDatabaseField(i).setName(oldFieldNames[i]);
            }
            throw e1;
        }

        // fix summaries
		for ( int i = 0; report.pictures != null && i < report.pictures.length ; i++ )
			report.pictures[ i ].replaceNameToken( oldName, newName );

        if (report.getReportHeaderSection()!=null) report.getReportHeaderSection().replaceFieldReference(oldName, newName, ds);
        if (report.getReportFooterSection()!=null) report.getReportFooterSection().replaceFieldReference(oldName, newName, ds);
        for (int k=0; k<report.getGroups().length; ++k) {
        	if(report.getGroups()[k] != null)
        		report.getGroups()[k].replaceFieldReferences(oldName, newName, ds);
        }

        if (report.charts!=null) {
            // An empty oldName removes every SQL field, from the last one down, so the remaining
            // indexes stay valid. Otherwise only their table names are replaced.
            if (oldName.length()==0) {
                // all tables are invalid
                for (int c=report.charts.length-1; c>=0; --c)
                    removeSqlField(c);
            } else {
                int c=report.charts.length-1;
                for (; c>=0; --c) {
                    report.charts[c].replaceTableName(oldName, newName);
                }
            }
        }

		for (int i=0;report.crosstabs != null && i<report.crosstabs.length;++i)
			report.crosstabs[i].updateName();
        
        // check subreports
        try {
            ChartGroup link = report.getDocument().findSubreportLink();
            if (link!=null)
                for (int i=0; i<link.links.length; ++i)
                    link.links[i].processFormula(oldName, newName, ds);
        } catch (Exception e1) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug(e1);
            }
        }

        int sectionCount;
        if (report.sections!=null)  sectionCount = report.sections.length;
        else                        sectionCount = 0;
        for (int i = 0; i < sectionCount; i++) {
            report.sections[i].replaceFieldReference(oldName, newName, ds);
        }
		
        // refresh fields
        fireFieldChanged(null, 3);
    }

    /**
     * Check if an SQL field can be added with the current data source state.
     * 
     * @return true if {@link #addSqlField(String, int, String, DataSource)} is possible for the only data source, otherwise false.
     */
    public boolean canAddSqlField() {
        // if the report has merged tables or some are stored procedures, than we do not allow addition of new table.
        DatabaseTables list = report.getCache();
        // Exactly one connection is required; no connection, or more than one, means no SQL field
        // can be added.
        int count = list.getConnectionCount();
        if(count > 1 || count == 0) {
            return false;
        }
        return canUseDataSource(list.getConnection(0));
    }
    
    /**
     * Check if a specific data source can be used to add a new SQL field to the report.
     * 
     * @param ds the data source
     * @return true if {@link #addSqlField(String, int, String, DataSource)} can be called with that data source. 
     */
    private boolean canUseDataSource(Datasource ds) {
        // Any table with its own SQL, raw type 2 or 3, or a type other than 1 rules the data
        // source out. An exception from getType is only logged, and that table is not rejected for
        // it.
        if (ds==null)
            throw new IllegalArgumentException( "Parameter 'datasource' is null" );

        for(int i = 0; i < ds.getTableCount(); i++ ) {
            TableSource table = ds.getTable(i);
            if( table.getSql() != null )
                return false;
            else
                if( table.getRawType() == 3 ||
                    table.getRawType() == 2 )
                    return false;
            try {
	            if( table.getType() != 1 )
	                return false;
            } catch( Exception ex ) {
            	if (ReportHelper.isDebug()) {
            	  ReportHelper.debug( ex );
            	}
            }
        }
        // A prompt with a sprocParameterName also rules out adding an SQL field.
        if (report.getFormulaDefinitions() != null) {
            for (int i = 0; i < report.getFormulaDefinitions().length; i++) {
                if (report.getFormulaDefinitions()[i].sprocParameterName != null) {
                    return false;
                }
            }
        }
        return true;

    }
    
    /**
     * Cleanup the formula fields by keeping only the fields whose state is 0.
     */
	void removeUnusedFormulas() {
        // Formulas with state 0 are kept, in their original order; all others are dropped.
        int i = 0;
        if( report.sections != null ) {
            for (int j=0;j<report.sections.length;++j) {
                if (report.sections[j].getState().getState() == ValidationResult.ValidationState.VALID)
                    i++;
            }
            PropertyFormula newList[] = new PropertyFormula[i];
            int cnt = 0;
            for (int j=0;j<report.sections.length;++j)
                if (report.sections[j].getState().getState() == ValidationResult.ValidationState.VALID) {
                    newList[cnt++] = report.sections[j];
                }
			report.sections = newList;
		}
	}
    
	/**
	 * Returns a group name field based on its one-based index.
	 * @param index is the one-based index of the group name field.
	 * @return the group name field.
	 * @throws ArrayIndexOutOfBoundsException If the index does not exist.
	 */
	static ReportField getFieldByIndex(int index, ReportEngine2 report) throws ArrayIndexOutOfBoundsException {
		// The index is one-based, so 1 returns the first group name field.
		return report.textFields[index - 1];
	}

	static ReportField readFieldReference(Attributes atts, ReportEngine2 report) {
		// The "refname" attribute takes priority over "value".
		String sFindName = atts.getValue("refname");
		if (sFindName == null) {
			sFindName = atts.getValue("value");
		}
		return findFieldByCode(sFindName, AreaPairRenderer.parseId(atts), report);
	}

	static ReportField findFieldByName(String name, ReportEngine2 report) {
		return findFieldByCode(name, -1, report);
	}

    /**
     * Find a field in a certain category
     * @param sFindName the name of the field
     * @param code the category of the field
     * @param groupNumber the one-based group number for group name fields
     * @param report the report
     * @return the field found or null if none could be found.
     */
	static ReportField findFieldInCategory(String sFindName, int code, int groupNumber,
			ReportEngine2 report) {
		ReportField[] fields;
		switch (code) {
       case 10:
           fields = report.areas;
           break;
       case 11:
           fields = report.pictures;
           break;
       case 12:
           // Group name fields are addressed by their one-based group number, not by name.
           return getFieldByIndex(groupNumber, report);
       case 13:
           fields = report.sections;
           break;
       case 14:
           return report.getPageSetup().getByName(sFindName);
       case 15:
           fields = report.crosstabs;
           break;
       case 16:
           fields = report.getFormulaDefinitions();
           break;
       case 17:
           fields = report.charts;
           break;
       default:
           return null;
		}
		if (fields == null) return null;
		for (int i = 0; i < fields.length; i++) {
			ReportField field = fields[i];
            if (sFindName.equalsIgnoreCase(field.name)) return field;
		}
		return null;
	}

    /**
     * Find a field by parsing the prefix of its name and calling
     * {@link #findFieldInCategory(String, int, int, ReportEngine2)}.
     */
	static ReportField findFieldByCode(String sFindName, int groupNumber, ReportEngine2 report) {
		if (report == null || sFindName==null) return null;
		String name = stripBraces(sFindName);
		int type = ReportEngine2.getFieldTypeByPrefix(name);
		// The first character is the category prefix and is dropped, except for database fields
		// (code 14), which are looked up by their full name.
		String newName = (type == 14 ? name : name.substring(1));
		return findFieldInCategory(newName, type, groupNumber, report);
	}

	/**
	 * Find a special field by the name of its type.
	 * 
	 * @param name the name of the special field type
	 * @param report the report
	 * @return the field found or null if none could be found or an invalid name was used
	 */
	private static ReportField findFieldById(String name, ReportEngine2 report) {
	  if (name!=null) {
	    try {
	      // An unknown type name makes valueOf throw; that is caught and null is returned.
	      int id = SpecialField.SpecialFieldType.valueOf(name).getID();
    	  return report.getReportOptions().getFieldAt(id);
    	} catch (Exception e) {
    	  return null;
    	}
	  }
	  return null;
	}

	/**
	 * removes one pair of braces from a string
	 * @param sFindName the name
	 * @return the name without surrounding braces
	 */
	 static String stripBraces(String sFindName) {
		// Exactly one outer pair is removed, by cutting the first and the last character. An empty
		// name throws StringIndexOutOfBoundsException.
		if (sFindName.charAt(0) == '{') {
			sFindName = sFindName.substring(1, sFindName.length() - 1);
		}
		return sFindName;
	 }
	
	/**
	 * Read attributes to find out a field reference and, in case
	 * of summary fields, perform matching on an existing summary
	 * @param atts the attributes
	 * @param report the report
	 * @return the referenced field, or an UnknownField if the field is unknown
	 */
	static ReportField readFieldByType(Attributes atts, ReportEngine2 report)
	{
		String type = atts.getValue("type");
		// The "type" attribute is mapped to a category code through ReportXmlWriter.CODE_TABLE.
		int typeInt = ReportXmlWriter.CODE_TABLE.get(type);
		String value = atts.getValue("value");
		ReportField field = null;
		switch (typeInt) {
        case 10:
            field = findFieldById(value, report);
            break;
        case 11:
            // A summary value that does not start with "#" or "{#" is read as "function
            // arguments". Its first space separates the function name, and the rest is split on (
            // ) , { }. For "Sum ({Orders.Amount})" this gives "Sum" and tokens that include
            // "Orders.Amount".
            if(!value.startsWith("{#") && !value.startsWith("#")) {
                int space = value.indexOf(" ");
                field = parseSummaryField(report, value.substring(0,space),value.substring(space+1).split("[(),{}]"), value);
                break;
            }
            field = readFieldReference(atts, report);
            break;
        case 12:
            // For group name fields the "id" attribute is a one-based index into
            // report.textFields.
            field = getFieldByIndex(Integer.valueOf(atts.getValue("id")).intValue(), report);
            break;
        case 15:
            field = report.getReportOptions().findSortField(value);
            break;
        default:
            try {
                field = readFieldReference(atts, report);
            } catch (Exception xe) {
                ReportHelper.error(xe);
            }
            break;
        } // switch
        // The result is never null; an unresolved reference becomes an UnknownField.
        if (field==null) {
          field = new UnknownField();
        }
        return field;
	}
	
    /**
     * Parse a summary field from tokens of the definition name.
     * @param report the report
     * @param function the name of the summary operation
     * @param token the tokens with the field names
     * @param name the name of the summary field
     * @return a valid summary field reference on success, null on failure
     */
	static ReportField parseSummaryField(ReportEngine2 report, String function, String[] token, String name) {
        ArrayList fields = new ArrayList<>();
        // Empty and blank tokens produced by the split are dropped; the first remaining token is
        // the summarized field and the second, if any, is the second field.
        for (String s : token){
            if(s.trim().length() > 0){
                fields.add(s);
            }
        }
        int operation = SummaryField.parseOperation(function);
        ReportField field1 = findFieldByName((String)fields.get(0), report);
        if (field1 == null) {
            ReportHelper.error("field unknown while parsing summary field definition: " + (String) fields.get(0));
            return null;
        }
        ReportField field2 = null;
        if (fields.size()>1) {
            field2 = findFieldByName((String)fields.get(1), report);
        }
		SummaryField iField = new SummaryField(report);
      iField.setOperation(operation);
      iField.setParent(field1);
        if (field2!=null) {
        	iField.setSecondField(field2);
        }
        try {
			ReportDatabase rd = report.getReportOptions();
			// try to find an already existing summary in the report
			int nLen;
			SummaryField buf;
            nLen = rd.getSummaryFieldCount(); 
            // A summary with the same summarized field, operation and name is reused instead of
            // being added a second time.
            for (int i = 0; i < nLen; i++) {
              buf = rd.getSummaryField(i);
                if (buf.getParent2().equals(field1) && buf.getOperation() == operation) {
                    ReportField buf2 = buf.getSecondField();
                    if (buf.getName().equals(name)) {
                        if (buf2==null && field2==null) return buf;
                        if (buf2!=null && buf2.equals(field2)) return buf;
                        return buf;
                    }
                }
            }
            // add new summary...
            iField.setName(SummaryField.buildDescription(field1.getName(), null, operation, (field2 != null) ? field2.getName() : null));
            // Otherwise a new summary is added under a name built by
            // SummaryField.buildDescription; iField only serves to carry that name.
            return rd.addSummaryField(field1, field2, operation, iField.getName());
        } catch (ReportException xe){
            ReportHelper.printStackTrace(xe);
            return null;
        }
	}

    /**
     * This inner class is only used if parsing of a report definition
     * returns an unknown field.
     * Note, that the name of this field is always 'Unknown' and the value type is -1.
     */
    protected static class UnknownField extends ReportField {
        
        public UnknownField(){
            name = "Unknown";
            setValueType(-1);
        }

        @Override
        ReportField[] newArray(int arrayLength) {
            // Returning a typed array lets appendField and removeFieldAt handle unknown fields
            // too.
            return new ReportDatabase.UnknownField[arrayLength];
        }

        /**
         * Nothing is written, so unknown fields are never saved.
         */
        @Override
        protected void writeContent(PrintWriter out, int level) {
            // do not write unknown fields
        }

        @Override
        ReportField[] getChildren(int recursive) {
            return new ReportField[0];
        }

        @Override
        public void setName(String name)
                throws ReportException2 {
                this.name = name;
            }

        @Override
        public String getName(){
            return super.getName();
        }

        @Override
        Object getValue() throws ReportException2 {
            return null;
        }

    }
    
    /**
     * Check if field name is unique by checking the list names of the fields. 
     * The name gets underscores appended until no other field in the list has it.
     * @param names NamedList containing fields to check against
     * @param field to check
     * @return the name that is unique within the list.
     */
    static String uniqueName(NamedList names, ReportField field) {
        // The list is scanned again after every appended underscore. With "Total" and "Total_"
        // already taken by other fields, the result is "Total__".
        String name = field.getName();
        boolean conflict = true;
        while (conflict) {
            conflict = false;
            int size = names.size();
            for (int i = 0; i < size; i++) {
                ReportField current = names.get(i);
                // The field itself is skipped, so a field already in the list does not conflict
                // with its own name.
                if(current != field && current.getName().equals(name)) {
                    name += "_";
                    conflict = true;
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Turning this off makes add operations skip refreshFormulas.
     */
    void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }
    
    /**
     * Get the number of user functions in this report
     * @return the number of user functions in this report
     */
    public int getUserFunctionCount() {
        return report.formulaListener.getFunctionCount();
    }
    
    /**
     * Get the user function by its index
     * @param index of the user function between 0 and {@link #getUserFunctionCount()} - 1 
     * @return the user function by its index
     */
    public UserFunction getUserFunction(int index) {
        return report.formulaListener.getFunction(index);
    }
    
    /**
     * Find a user function by name.
     * @param name name
     * @return the user function with the given name
     */
    public UserFunction findUserFunction(String name) {
        return report.formulaListener.findFunction(name);
    }
    
    /**
     * Add a user function to the report definition
     */
    public UserFunction addUserFunction(String name, String identifier, int valueType) {
        // The identifier is stored through setName2 after the function has been created with its
        // name.
        UserFunction userFunction = report.formulaListener.createFunction(name, valueType);
        userFunction.setName2(identifier);
        return userFunction;
    }
    
    /**
     * Only summary, formula, database, sort, prompt and SQL fields (codes 11 and 13 to 17) can be
     * located; any other type gives -1.
     */
    private int indexOfField(ReportField field) throws ReportException {
        switch (field.getType()) {
        case 11:
            for (int i=0;i<getSummaryFieldCount();++i) {
                if (getSummaryField(i)==field) return i;
            }
            break;
        case 13:
            for (int i=0;i<getFormulaFieldCount();++i) {
                if (getFormulaField(i)==field) return i;
            }
            break;
        case 14:
            for (int i=0;i<getDatabaseFieldCount();++i) {
                if (getDatabaseField(i)==field) return i;
            }
            break;
        case 15:
            for (int i=0;i<getSortFieldCount();++i) {
                if (getSortField(i)==field) return i;
            }
            break;
        case 16:
            for (int i=0;i<getPromptFieldCount();++i) {
                if (getPromptField(i)==field) return i;
            }
            break;
        case 17:
            for (int i=0;i<getSqlFieldCount();++i) {
                if (getSqlField(i)==field) return i;
            }
            break;
        default:
            break;
        }
        return -1;
    }
    
    /**
     * Remove a field from the report if applicable
     * @return true if it could be removed
     * @throws ReportException if the field could not be removed
     */
      public boolean removeField(ReportField field) throws ReportException {
    // A field that is not found in its list is left alone, and false is returned.
    int i = indexOfField(field);
    if (i!=-1) {
      switch (field.getType()) {
          case 11: removeSummaryField(i); break;
          case 13: removeFormulaField(i); break;
          case 14: removeDatabaseField(i); break;
          case 15: removeSortField(i); break;
          case 16: removePromptField(i); break;
          case 17: removeSqlField(i); break;
          default: break;
      }
    }
    return i!=-1;
  }
  
}
