package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.lib.collections.StringList;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.database.DataFactory;
import com.inet.report.database.StatementHelper;
import com.inet.report.formula.CompileResult;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FieldFilter;
import com.inet.report.formula.FilteredScopes;
import com.inet.report.formula.FormulaElement;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaNode2;
import com.inet.report.formula.ReportFormulaEngine;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.TypedTreeIterator;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.functions.FunctionResolver;
import com.inet.report.formula.functions.Token;
import com.inet.report.formula.highlighter.FormulaHighlighter;
import com.inet.report.formula.highlighter.FormulaToken;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * <p>A field that contains a formula.</p>
 * <p>This field can contain a formula for conditional formatting. You must set
 * the <code>formulaType</code> to the appropriate constant using the method
 * {@link #setFormulaType(int)}.</p>
 * <p> A property formula can be compiled using the method
 * {@link #compileInContext(String, boolean, int)}.
 * This compile call uses the formula type to set additional formula rules
 * and checks.</p>
 * <p>An external created property formula must be attached with
 * {@link #attachProperty(Object)}.</p>
 *
 * @see #compileInContext(String, boolean, int)
 */
public class PropertyFormula extends ReportField implements FormulaElement, SectionContainer, Stateful {

    private static final ConfigValue<Integer> maxRecursionDepth =
        new ConfigValue<Integer>(ConfigProperty.compatibilityLevel);

    private static final long serialVersionUID = 1656566205658148711L;

    /**
     * Identifies a user formula.
     */
    public static final int FORMULA_TYPE_USER = 0;
    /**
     * Identifies a record selection formula.
     */
    public static final int FORMULA_TYPE_RECORD_SELECTION = 1;
    /**
     * Identifies a report group filtering formula.
     */
    public static final int FORMULA_TYPE_GROUP_SELECTION = 2;
    /**
     * Identifies a free standing property.
     */
    public static final int FORMULA_TYPE_PROPERTY = 3;
    /**
     * Constant for the evaluation time before read records.
     */
    public static final int EVAL_BEFORE_READING = 0;
    /**
     * Constant for the evaluation time while read records.
     */
    public static final int EVAL_WHILE_READING = 1;
    /**
     * Constant for the evaluation time while print data.
     */
    public static final int EVAL_WHILE_PRINTING = 2;
    /**
     * Constant for unknown evaluation time.
     *
     * @see #getEvaluateTime()
     */
    public static final int EVAL_UNKNOWN = -1;
    /**
     * Constant to define the behavior if a value of this formula is 'null'.
     */
    public static final int NULL_BEHAVIOR_NONE = 0;
    /**
     * Constant to define the behavior if a value of this formula is 'null'.
     * A 'null' value is treated as an empty string.
     */
    public static final int NULL_BEHAVIOR_BLANK = 1;
    /**
     * Constant to define the behavior if a value of this formula is 'null'.
     * A 'null' value is treated as a numeric 0.
     */
    public static final int NULL_BEHAVIOR_ZERO = 2;
    /**
     * Identifies the default formula syntax.
     *
     * @see #setFlags(int)
     * @see #getFlags()
     */
    public static final int CRYSTAL_SYNTAX = 1001;
    /**
     * Identifies the basic formula syntax.
     *
     * @see #setFlags(int)
     * @see #getFlags()
     */
    public static final int BASIC_SYNTAX = 1002;

    private HashMap<SectionItem, Counter> usageCounts = new HashMap<SectionItem, Counter>();
    private int basicSyntax = CRYSTAL_SYNTAX;

    private String formulaText = ""; //formula text

    //temp fields for validation
    private VariableTable formulaContext;
    private int nullBehavior = NULL_BEHAVIOR_NONE;
    private int evalTime = -1;
    boolean enabled = true;
    private boolean updating = false;
    private boolean refreshing = false;

    //cache
    private transient boolean optimized;
    private transient FormulaNode compiledFormula;

    private transient Object cachedValue;
    private transient int lastRowPosition;
    private transient boolean valueCached;
    private transient Object cachedResult;

    /**
     * @deprecated legacy field.
     */
    @Deprecated
    public int legacyFlag;

    private ReportField contextField;
    private Object contextObject;
    private int defaultLength = -1;

    private Object holder;

    /**
     * Data field to handle per evaluation values.
     */
    private Object[] rowValues;

    @Deprecated
    int formulaType;
    @Deprecated
    int propertyIndex;
    @Deprecated
    ReportElement2 propertyObject;


    private boolean clean = false;

    //state detection
    private transient ThreadLocal<Boolean> valueTypeGuard = new ThreadLocal<Boolean>();

    private transient ThreadLocal<Boolean> evalGuard = new ThreadLocal<Boolean>();

    private boolean usageChecking = false;
    private ValidationResult validity;

    private boolean selfRefChecked = false;
    private boolean selfReferencing;

    private SourceRange selfRefSource;


    /**
     * Creates a formula of the given type that is not one of the formula fields of the report, like the formula of
     * a property.
     *
     * @param reportDef the report
     * @param name the name
     * @param text the formula text
     * @param formulaType the formula type, see {@link #setFormulaType(int)}
     * @return the formula
     */
    static PropertyFormula createPropertyFormula(ReportEngine2<?> reportDef, String name, String text, int formulaType) {
        PropertyFormula formula = new PropertyFormula(reportDef);
        formula.setFormulaType(formulaType);
        formula.setName(name);
        formula.setName2(text);
        return formula;
    }

    /**
     * Create a PropertyFormula in the given report.
     *
     * @param reportDef Report definition.
     */
    /*package*/PropertyFormula(ReportEngine2<?> reportDef) {
        type = 13;
        this.reportDef = reportDef;
        holder = this;
    }

    /**
     * Returns the ReportElement for the Hide-Section, Hide-Area or a color
     * property.
     *
     * @return the ReportElement or null if this PropertyFormula is not
     *         connected to the ReportElement.
     */
    public ReportElement2 getPropertyObject() {
        return propertyObject;
    }

    /**
     * This internal method evaluates the given FormulaElement and returns the
     * result.
     *
     * @param field the field that contains the formula.
     * @param rowValues properties set of the current row.
     * @return the object value;
     * @throws ReportException2 if an error occur.
     */
    Object evaluate(ReportField field, Object rowValues) throws ReportException2 {
        // The context is set before the evaluator is created, so the factory sees this row and
        // field.
        setContextObject(rowValues);
        setContextField(field);
        FormulaEngine2 factory = reportDef.getFormulaEngine();
        FormulaNode2 formula = factory.createNode(this, rowValues, getContextField());
        return evaluateWith(field, rowValues, formula);
    }

    /**
     * This internal method evaluates the given FormulaElement and returns the
     * result.
     *
     * @param field the field that contains the formula.
     * @param rowValues properties set of the current row.
     * @param evalNode the formula node to evaluate.
     * @return the object value;
     * @throws ReportException2 if an error occur.
     */
    Object evaluateWith(ReportField field, Object rowValues, FormulaNode2 evalNode) throws ReportException2 {
        try {
            setContextObject(rowValues);
            setContextField(field);
            // during recursive evaluation stage an result can be set to NULL, the node must reparse the result
            if (getResult() == null) {
                evalTime = -1;
            }
            // Optimizes only once per parse, and only when a parsed result exists. With a null
            // behavior set and an unknown value type, the self-reference check runs before the
            // type is computed, so a cycle fails here rather than recursing.
            if (!optimized && getResult() != null) {
                if (valueType < 0 && getNullBehavior() != NULL_BEHAVIOR_NONE) {
                    checkSelfReference();
                    valueType = evalNode.evalInt(true);
                }
                evalNode.setStrict(!reportDef.isMainReport());
                evalNode.optimize();
                optimized = true;
            }
            //get evaluate time
            try {
                // An evaluation-time error is rethrown only when the configured value read through
                // maxRecursionDepth is 9 or higher. Below that the error is dropped and evaluation
                // goes on with whatever evalTime holds.
                computeEvalTime(true, true);
            } catch (FormulaException formulaEx) {
                //ignore this exception unless the compatibility level is 9 or higher
                if (maxRecursionDepth.get().intValue() >= 9) {
                    throw formulaEx;
                }
            }
            //detect caching for EVAL_BEFORE_READING
            GroupedDataSource dataSource = ((EvalContext)evalNode).getDataCursor();
            // Before-reading results are computed once and reused for the whole run, unless the
            // data source is sorted. A null result is stored as this object, so a cached null is
            // not evaluated again; the check below turns the marker back into null.
            if (evalTime == 0 && !dataSource.isSorted()) {
                if (cachedResult == null) {
                    cachedResult = evalNode.eval();
                    if (cachedResult == null) {
                        cachedResult = this;
                    }
                }
                return (cachedResult == this) ? null : cachedResult;
            } else if (dataSource.isEndOfData() && evalTime == 1 && !dataSource.isSorted()) {
                // When data has ended and the formula runs while reading, results are cached per
                // position in an array. The array has one slot per row, or a single slot when
                // there are no rows. The position comes from getColumnCount() - 1 and is clamped
                // into the array: with 0 rows, any position maps to slot 0.
                int row = dataSource.getColumnCount() - 1;
                if (cachedResult == null) {
                    int rows = dataSource.getRowCount();
                    cachedResult = new Object[rows == 0 ? 1 : rows];
                }
                if (row < 0) {
                    row = 0;
                }
                if (row >= ((Object[])cachedResult).length) {
                    row = ((Object[])cachedResult).length - 1;
                }
                Object result = ((Object[])cachedResult)[row];
                if (result == null) {
                    result = evalNode.eval();
                    // As above, this object marks a computed null so the slot is not evaluated
                    // again.
                    if (result == null) {
                        result = this;
                    }
                    ((Object[])cachedResult)[row] = result;
                }
                return (result == this) ? null : result;
            } else if (!dataSource.isEndOfData()) {
                return evalNode.eval();
            }
            //detect caching for EVAL_WHILE_PRINTING and unused parameters
            int rowPosition = dataSource.getColumnCount();
            if (!valueCached || lastRowPosition != rowPosition) {
                cachedValue = evalNode.eval();
                lastRowPosition = rowPosition;
                //a property formula is not cached
                if (formulaType != FORMULA_TYPE_PROPERTY) {
                    valueCached = true;
                }
            }
            return cachedValue;
        } catch (FormulaException formulaEx) {
            // Tags the error with this formula as its context before passing it on.
            formulaEx.setContextFromNode(this);
            throw formulaEx;
        }
    }

    /**
     * Always drops the per-position value cache. The before-reading and while-reading result cache
     * is dropped only when valueType is positive.
     */
    final void invalidateCache(int valueType) {
        valueCached = false;
        if (valueType > 0) {
            cachedResult = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename(String newName) throws ReportException2 {
        // Null, blank names and names containing "}" or "@" anywhere are rejected.
        if (newName == null || newName.trim().length() == 0) {
            throw ReportExceptions.create(ErrorCode.EmptyFieldNameForbidden);
        }
        if (newName.matches(".*[\\}@].*")) {
            throw ReportExceptions.create(ErrorCode.illegalCharInAliasname, "}, @");
        }
        super.rename(newName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(String name) {
        //if formula type is other than 0 there is no reference error in case
        //of a rename
        if (this.formulaType != FORMULA_TYPE_USER) {
            this.name = name;
            return;
        }
        //else check for rename (new name should not be a referenced identifier)
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException(Messages.getMsg(ErrorCode.EmptyFieldNameForbidden.name()));
        }
        if (name.equals(this.name)) {
            return;
        }
        // Without a report the name is left unchanged.
        if (reportDef == null) {
            return;
        }
        // 13 is the same type code the constructor assigns to this field.
        if (reportDef.getReportOptions().hasFieldNamed(13, name)) {
            throw ArgumentExceptions.nameAlreadyExists("FormulaField", name, null);
        }
        try {
            rename(name);
        } catch (ReportException2 e) {
            throw new IllegalArgumentException("Name not allowed", e);
        }
    }

    /**
     * Returns the text of this FormulaElement.
     *
     * @return The FormulaElements text.
     * @see #setIdentifier(String)
     */
    @Override
    public String getIdentifier() {
        return formulaText;
    }

    /**
     * Set the formula text.
     * <p>If the formula contains errors they appears while the
     * report will be executed. If you need a syntax check before set the
     * formula, you can compile the formula with
     * {@link #compileInContext(String, boolean, int)} before.</p>
     *
     * @param text formula text
     */
    @Override
    public void setName2(String text) {
        // The refreshing flag guards against recursion. Parents re-run setIdentifier on
        // themselves, and a cycle would come back here.
        if (refreshing) {
            return;
        }
        refreshing = true;
        try {
            if (text == null) {
                text = "";
            }
            // read valueType if formula was parsable before
            int prevValueType = valueType;
            ValidationResult prevState = validity;
            try {
                if (getResult() != null) {
                    prevValueType = getValueType();
                }
            } catch (StackOverflowError e) {
                // ignore during self reference
            }

            formulaText = text;
            clean = false;
            //remove result and reduce usage counts
            exit();
            enter();
            //parse formula and find use of other fields
            getValueType();
            // When the new type cannot be computed but a parse result exists, the previous type is
            // kept, which avoids a spurious type change event.
            if (valueType == -1 && getResult() != null) {
                valueType = prevValueType;
            }
            optimized = false;
            evalTime = EVAL_UNKNOWN;
            try {
                checkSelfReference();
            } catch (ReportException2 e) {
                validity = new ValidationResult(ValidationResult.ValidationState.ERROR, e);
            }

            SectionContainer[] ch = getParents();
            //test if type is changes, then refresh all parents
            ValidationResult.ValidationState prevStateValue = prevState != null ? prevState.getState() : null;
            ValidationResult.ValidationState newStateValue = validity != null ? validity.getState() : null;
            if (prevValueType != valueType || prevStateValue != newStateValue) {
                // Parent formulas reparse their own text so their types follow this one. Groups
                // and summary fields only get a change event.
                for (int i = 0; i < ch.length; i++) {
                    if (ch[i] instanceof PropertyFormula) {
                        PropertyFormula field = (PropertyFormula)ch[i];
                        field.setName2(field.getIdentifier());
                    }
                    //if is a group refresh group formula errors
                    if (ch[i] instanceof AreaPairRenderer) {
                        AreaPairRenderer group = (AreaPairRenderer)ch[i];
                        reportDef.getReportOptions().fireFieldChanged(group.getGroupName(), 2);
                    }
                    //if is a summary field refresh its formula errors
                    if (ch[i] instanceof SummaryField) {
                        SummaryField summary = (SummaryField)ch[i];
                        reportDef.getReportOptions().fireFieldChanged(summary, 2);
                    }
                }
            }
            //send event that a field has changed
            reportDef.getReportOptions().fireFieldChanged(this, 2);
        } catch (Exception e) {
            return;
        } finally {
            refreshing = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFlags() {
        return basicSyntax;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFlags(int flags) {
        // Only the two syntax constants are accepted.
        switch (flags) {
            case CRYSTAL_SYNTAX:
            case BASIC_SYNTAX:
                this.basicSyntax = flags;
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Gets a value specifying the kind of formula field this is.
     *
     * @return A value specifying the kind of formula field this is. The
     *         possible values of this field are
     *         {@link #FORMULA_TYPE_GROUP_SELECTION},
     *         {@link #FORMULA_TYPE_PROPERTY},
     *         {@link #FORMULA_TYPE_USER},
     *         {@link #FORMULA_TYPE_RECORD_SELECTION}.
     */
    public int getFormulaType() {
        return formulaType;
    }

    /**
     * Set a formula type for this FormulaElement.
     *
     * @param type the type of the formula
     * @see #getFormulaType()
     */
    public void setFormulaType(int type) {
        if (type == FORMULA_TYPE_USER || type == FORMULA_TYPE_RECORD_SELECTION || type == FORMULA_TYPE_GROUP_SELECTION
            || type == FORMULA_TYPE_PROPERTY) {
            this.formulaType = type;
        } else {
            throw ArgumentExceptions.invalidIntArgument(type, "formula type", null);
        }
    }

    /**
     * Get the description for the given formula type.
     *
     * @param type the type of the formula
     * @return the description for the given formula type.
     */
    static final String formulaTypeName(int type) {
        switch (type) {
            case FORMULA_TYPE_USER:
                return "User Formula";
            case FORMULA_TYPE_RECORD_SELECTION:
                return "Record Selection Formula";
            case FORMULA_TYPE_GROUP_SELECTION:
                return "Group Selection Formula";
            case FORMULA_TYPE_PROPERTY:
                return "Property Formula";
        }
        return Integer.toString(type);
    }

    /**
     * <p>Compile the given formula in a formula type context.</p>
     *
     * @param formula the formula as text
     * @param crystalSyntax true if the formula use the basic syntax
     * @param doc the report
     * @return the compile result of the given formula.
     * @throws ReportException2 if the formula contains syntax errors
     */
    public static int compileFormula(String formula, boolean crystalSyntax, ReportEngine doc) throws ReportException2 {
        return compileFormula(formula, crystalSyntax, doc, null, null);
    }

    /**
     * <p>Compile the given formula in a formula type context.</p>
     *
     * @param formula The formula as text
     * @param crystalSyntax true if the formula use the basic syntax
     * @param doc The report.
     * @param contextField A field used as context for evaluation. Use
     * {@code null} to avoid usage of a context.
     * @param row The current row for evaluation. Use {@code null} to avoid
     * evaluate.
     * @return the compile result of the given formula.
     * @throws ReportException2 if the formula contains syntax errors.
     */
    public static int compileFormula(String formula, boolean crystalSyntax, ReportEngine doc, ReportField contextField, Object row) throws ReportException2 {
        return compileFormula(formula, crystalSyntax, doc, contextField, row, FORMULA_TYPE_USER, NULL_BEHAVIOR_NONE);
    }

    /**
     * <p>Compile the given formula in a formula type context.</p>
     *
     * @param formula the formula as text
     * @param crystalSyntax true if the formula use the basic syntax
     * @param doc the report
     * @param contextField a field used as context for evaluation
     * @param row the current row for evaluation
     * @param formulaType the type for the given formula
     * @return the compile result of the given formula.
     * @throws ReportException2 if the formula contains syntax errors
     */
    public static int compileFormula(String formula, boolean crystalSyntax, ReportEngine doc, ReportField contextField, Object row, int formulaType) throws ReportException2 {
        return compileFormula(formula, crystalSyntax, doc, contextField, row, formulaType, NULL_BEHAVIOR_NONE);
    }

    /**
     * <p>Compile the given formula in a formula type context.</p>
     *
     * @param formula The formula as text
     * @param crystalSyntax true if the formula use the basic syntax
     * @param doc The report.
     * @param contextField A field used as context for evaluation. Use
     * {@code null} to avoid usage of a context.
     * @param row The current row for evaluation. Use {@code null} to avoid
     * evaluate.
     * @param formulaType The type for the given formula.
     * @param nullBehavior Define the data behavior in case of a NULL value of
     * this formula.
     * @return the compile result of the given formula.
     * @throws ReportException2 if the formula contains syntax errors.
     */
    public static int compileFormula(String formula, boolean crystalSyntax, ReportEngine doc, ReportField contextField, Object row, int formulaType, int nullBehavior) throws ReportException2 {

        FormulaEngine2 factory = doc.reportData.getFormulaEngine();

        FormulaEngine engine = factory.createFormula(formula, crystalSyntax, formulaType, nullBehavior, row, contextField);
        engine.setCaching(true);

        return compileAndCheck(doc, formulaType, factory, engine, null);
    }

    /**
     * Shared check for static and in-context compilation. Record selection formulas are
     * test-compiled to SQL for each SQL connection. Other types are checked for reference cycles
     * when a field is given, then optimized.
     */
    private static int compileAndCheck(ReportEngine doc, int formulaType, FormulaEngine2 factory, FormulaEngine engine, PropertyFormula field) throws ReportException2 {
        try {
            // parse formula
            int evalTime = EVAL_UNKNOWN;
            try {
                //parse formula and find use of other fields
                engine.parse();
                // The value returned by this method is the one computed here.
                evalTime = engine.evalInt(true);

                engine.resolve();
                if (formulaType != FORMULA_TYPE_RECORD_SELECTION) {
                    if (field != null) {
                        // find recursion of components
                        Map<SectionContainer, FieldFormula> map = collectReferenceTokens(engine);
                        SectionContainer loop = findCycle(field, map.keySet().toArray(new SectionItem[map.size()]), new HashSet());
                        if (loop != null) {
                            FormulaException error = FormulaException.create(ErrorCode.ErrorSelfReference, map.get(loop).getLocation(), (Object[])null);
                            error.setContextFromNode(field);
                            throw error;
                        }
                    }
                    engine.optimize();
                } else {
                    if (engine.isEmpty()) {
                        //an empty record selection formula
                        return 8;
                    } else {
                        //test for a possible compile to SQL for each connection
                        CompileResult sqlResult = null;
                        engine.optimize();
                        DatabaseTables dbTables = doc.getDataSources();
                        for (int i = 0; i < dbTables.getConnectionCount(); i++) {
                            Datasource connectionInfo = dbTables.getConnection(i);
                            DataFactory connection = connectionInfo.getDataFactory(false);
                            boolean isSql = StatementHelper.isSqlDataFactory(connection);
                            if (isSql) {
                                sqlResult = engine.compile((SqlDialect)connection, false, true, new FieldFilter(connectionInfo));
                            }
                        }
                        // The check is made on sqlResult as it stands after the loop; it throws
                        // the first error of that result.
                        if (sqlResult != null && sqlResult.hasErrors()) {
                            throw sqlResult.getErrors().get(0);
                        }
                    }
                }
            } catch (ReportException2 re) {
                throw re;
            }
            return evalTime;
        } finally {
            //clean up new created fields in parser
            ArrayList<SummaryField> createdFields = factory.getCreatedFields();
            if (createdFields != null && createdFields.size() > 0) {
                List<SummaryField> clone = new ArrayList<SummaryField>();
                clone.addAll(createdFields);
                for (Iterator<SummaryField> iterator = clone.iterator(); iterator.hasNext();) {
                    SummaryField f = iterator.next();
                    removeFromFormulaList(f, doc.reportData);
                }
            }
        }
    }

    private static Map<SectionContainer, FieldFormula> collectReferenceTokens(FormulaEngine engine) throws ReportException2 {
        FormulaNode entry = engine.getParsedFormula();
        @SuppressWarnings({"rawtypes", "unchecked"})
        TypedTreeIterator<FieldFormula> it = new TypedTreeIterator<FieldFormula>(entry, FieldFormula.class);
        Map<SectionContainer, FieldFormula> ch = new HashMap<SectionContainer, FieldFormula>();
        while (it.hasNext()) {
            FieldFormula item = it.nextElement();
            // it is necessary to check for unnamed fields (created for better optimization)
            Object child = item.getField();
            if (child instanceof String) {
                child = engine.findField(false, (String)child, false);
            }
            if (child instanceof SectionContainer) {
                SectionContainer container = (SectionContainer)child;
                if (!ch.containsKey(container)) {
                    ch.put(container, item);
                }
            }
        }
        return ch;
    }

    /**
     * <p>Compile the given formula in the context of this field.</p>
     *
     * @param formula The formula as text.
     * @param crystalSyntax true if the formula use the basic syntax.
     * @param formulaType passed to the formula factory as null behavior.
     * @return the compile result of the given formula.
     * @throws ReportException2 if the formula contains syntax errors.
     */
    public int compileInContext(String formula, boolean crystalSyntax, int formulaType) throws ReportException2 {
        FormulaEngine2 factory = reportDef.getFormulaEngine();
        // The formulaType argument goes to the factory in the null behavior position. This field's
        // own formulaType is used as the type.
        FormulaEngine engine = factory.createFormula(formula, crystalSyntax, this.formulaType, formulaType, contextObject, contextField);
        engine.setCaching(true); // allow caching
        if (engine instanceof ReportFormulaEngine) {
            // in case of a ReportFormulaEngine, initialize it with information of this field must be done before parse
            ReportFormulaEngine rengine = (ReportFormulaEngine)engine;
            // The formula element is set only while the argument types are read, then cleared again
            // before the argument types and the scope filter are applied.
            rengine.setCallFrame(this);
            Set<Integer> til = rengine.getArgumentTypes();
            rengine.setCallFrame(null);
            rengine.setArgumentTypes(til);
            rengine.setCustomOutput(new FilteredScopes(factory.getScopes(), this));
        }
        return compileAndCheck(reportDef.getDocument(), this.formulaType, reportDef.getFormulaEngine(), engine, this);
    }

    /**
     * See {@link ReportField#getValueType()}.
     */
    @Override
    public int getValueType() {
        // Transient fields are null after deserialization, so the guard is created lazily.
        if (valueTypeGuard == null) {//de-serialize fix
            valueTypeGuard = new ThreadLocal<Boolean>();
        }
        try {
            // ThreadLocal guard against recursive type computation on the same thread. A recursive
            // call reports EVAL_UNKNOWN instead of recursing.
            if (valueTypeGuard.get() == Boolean.TRUE) {
                //recursive call
                valueType = EVAL_UNKNOWN;
            } else {
                valueTypeGuard.set(Boolean.TRUE);
                if (valueType == EVAL_UNKNOWN) {
                    FormulaNode2 expression = reportDef.getFormulaEngine().createNode(this, getContextObject(), getContextField());
                    valueType = expression.evalInt(false);
                    checkSelfReference();
                }
            }
        } catch (ReportException2 ex) {
            valueType = EVAL_UNKNOWN;
        } finally {
            valueTypeGuard.set(Boolean.FALSE);
        }
        return valueType;
    }

    /**
     * This method checks only for valid syntax.
     *
     * @throws ReportException2 if the formula contains syntax errors.
     */
    public void checkSyntax() throws ReportException2 {
        if (reportDef == null || reportDef.getFormulaEngine() == null) {
            return;
        }
        FormulaNode2 expression = reportDef.getFormulaEngine().createNode(this, getContextObject(), getContextField());
        expression.setCaching(true);
        expression.resolve();
    }

    /**
     * This method is used to check if a formula is empty or has valid text.
     *
     * @param formula The formula to be tested.
     * @param crystalSyntax true if the formula use the basic syntax.
     * @param doc The report.
     * @return Returns true if the formula is null or contain empty text.
     * @throws ReportException2 if the formula contains syntax errors.
     */
    public static boolean isFormulaEmpty(String formula, boolean crystalSyntax, ReportEngine doc) throws ReportException2 {
        return isFormulaEmpty(formula, crystalSyntax, doc, null, null);
    }

    /**
     * Check if this formula is empty.
     *
     * @return Returns true if the formula is empty
     */
    public boolean isEmpty() {
        try {
            // When optimized and there is no parse result, emptiness is decided by the
            // comment-stripped text. A parse result means not empty. Errors also give false.
            if (isOptimized()) {
                boolean nullformula = getResult() == null;
                if (nullformula) {
                    String text = stripComments(this);
                    return text == null || text.length() == 0;
                }
                return nullformula;
            }
            return checkEmpty(formulaText, getFlags() == BASIC_SYNTAX, reportDef, contextField, contextObject);
        } catch (ReportException2 e) {
            //ignore exception
        }
        return false;
    }

    /**
     * This method is used to check if a formula is empty or has valid text.
     *
     * @param formula The formula to be tested
     * @param crystalSyntax true if the formula use the basic syntax
     * @param doc The report.
     * @param contextField A field used as context for evaluation. Use
     * {@code null} to avoid usage of a context.
     * @param contextObject The current row for evaluation. Use {@code null} to
     * avoid evaluate.
     * @return Returns true if the formula is null or contain empty text.
     * @throws ReportException2 if the formula contains syntax errors.
     */
    public static boolean isFormulaEmpty(String formula, boolean crystalSyntax, ReportEngine doc, ReportField contextField, Object contextObject) throws ReportException2 {
        return checkEmpty(formula, crystalSyntax, doc.getReportData(), contextField, contextObject);
    }

    private static boolean checkEmpty(String formula, boolean crystalSyntax, final ReportEngine2<?> doc, ReportField contextField, Object contextObject) throws ReportException2 {
        // Null or whitespace-only text counts as empty without parsing.
        if (formula == null || formula.trim().length() == 0) {
            return true;
        }
        FormulaNode2 engine = doc.getFormulaEngine().parseFormula(formula, crystalSyntax, FORMULA_TYPE_USER, contextObject, contextField);
        return engine.isEmpty();
    }

    @Override
    ReportField[] getChildren(int childCount) {
        return new PropertyFormula[childCount];
    }

    /**
     * See: {@link #paramString()}.
     */
    @Override
    public String paramString() {
        StringBuilder buf = new StringBuilder(super.paramString());

        buf.append(Messages.getMsg("ofType", '\'' + formulaTypeName(formulaType) + '\''));
        buf.append(Messages.getMsg("withBody", '\'' + formulaText + '\''));
        buf.append(Messages.getMsg("returnType", '\'' + getValueTypeName() + '\''));

        return buf.toString();
    }

    void loadFromProperties(Properties p, ReportXmlReader sf) {
        formulaType = FORMULA_TYPE_PROPERTY;
        valueType = sf.getIntProp(p, "valueType", EVAL_UNKNOWN);
        // A stored value type of 0 is reset to unknown, so it is computed again.
        if (valueType == 0) {
            // reset the value type 0
            valueType = EVAL_UNKNOWN;
        }
        name = ReportXmlReader.getStringProp(p, "propertyType", "");
        propertyIndex = FormulaProperties.getSymbolId(name);
    }

    void attachProperty(Object property) {
        // Links this formula to its owner by owner type; other objects are not linked.
        if (property instanceof ReportElement2) {
            ((ReportElement2)property).setFormulaByProperty(this);
        } else if (property instanceof AreaPairRenderer) {
            ((AreaPairRenderer)property).applyFormulaProperty(this);
        } else if (property instanceof ChartGroup) {
            ((ChartGroup)property).setFormulaByProperty(this);
        }
    }

    /**
     * Gets the compiled form of this FormulaElement.
     *
     * @param dialect description for the compiler
     * @param filter a filter with information about fields and additional fields
     * @param date the caching flag for the evaluator
     * @return {@link CompileResult} or null if there is no parsed formula.
     * @throws ReportException2 If it was an invalid formula.
     */
    public CompileResult evaluateToResult(SqlDialect dialect, FieldFilter filter, boolean date) throws ReportException2 {
        FormulaNode2 evalNode = reportDef.getFormulaEngine().createNode(this, getContextObject(), getContextField());
        evalNode.setCaching(date);
        if (getResult() == null) {
            return null;
        }
        if (filter == null) {
            filter = new FieldFilter();
        }
        if (reportDef.isMainReport()) {
            evalNode.optimize();
            optimized = true;
            return evalNode.compile(dialect, false, false, filter);
        }
        // restore the optimized state and the result after compiling in a sub report
        FormulaNode oldResult = getResult();
        boolean oldOptimized = optimized;
        try {
            return evalNode.compile(dialect, false, false, filter);
        } finally {
            optimized = oldOptimized;
            setResult(oldResult);
        }

    }

    /**
     * See {@link ReportField#writeContent(java.io.PrintWriter,int)}.
     */
    @Override
    protected void writeContent(PrintWriter pw, int indent) {
        String in = ReportHelper.getIndent(indent);
        StringBuilder temp = new StringBuilder();

        ReportXmlWriter.appendValueElement(temp, indent, "FormulaType", ReportXmlWriter.intToString(formulaType));
        ReportXmlWriter.appendValueElement(temp, indent, FieldAttribute.BasicSyntax.name(), ReportXmlWriter.intToString(getFlags()));
        // The null behavior is written only when it differs from the default.
        if (nullBehavior != NULL_BEHAVIOR_NONE) {
            ReportXmlWriter.appendValueElement(temp, indent, FieldAttribute.NullBehavior.name(), ReportXmlWriter.intToString(nullBehavior));
        }
        temp.append(in + ReportXmlWriter.cdataText(formulaText) + "\n");
        if (getFormat() != null && getFormat().header == null && getFormat().footer == null && hidden) {
            getFormat().writeAreaPair(pw, indent, false);
        }
        if (temp.length() > 0) {
            pw.print(temp);
        }

    }

    /**
     * See: {@link ReportField#applyAttribute(int, String, ReportXmlReader)}.
     *
     * @param id an attribute key;
     * @param value an object associated with the key or null;
     * @param xmlReader the reader
     */
    @Override
    void applyAttribute(int id, String value, ReportXmlReader xmlReader) {
        switch (id) {
            case 224:
                // Attribute 224 sets the formula type. The header and footer section identity
                // overrides the stored value, and attribute 225 selects the syntax from a boolean.
                this.formulaType = Integer.parseInt(value);
                //correct the formula type of the record and group selection formulas
                if (reportDef.getReportHeaderSection() == this) {
                    this.formulaType = FORMULA_TYPE_RECORD_SELECTION;
                } else if (reportDef.getReportFooterSection() == this) {
                    this.formulaType = FORMULA_TYPE_GROUP_SELECTION;
                }
                break;
            case 225:
                setFlags(Boolean.parseBoolean(value) ? BASIC_SYNTAX : CRYSTAL_SYNTAX);
                break;
            default:
                super.applyAttribute(id, value, xmlReader);
        }

    }

    int resolveEvalTime(boolean release) throws ReportException2 {
        return computeEvalTime(release, false);
    }

    /**
     * Computes and caches the evaluation time of this formula.
     *
     * @param release true to optimize the formula first
     * @param delayed passed to the evaluation time detection
     * @return the evaluation time
     * @throws ReportException2 if a formula error occur
     */
    int computeEvalTime(boolean release, boolean delayed) throws ReportException2 {
        // Any value other than EVAL_UNKNOWN is cached and returned as is. enter(), exit() and
        // setIdentifier reset it.
        if (evalTime != EVAL_UNKNOWN) {
            return this.evalTime;
        }
        try {
            FormulaNode2 evalNode = null;
            if (getResult() == null) {
                evalNode = reportDef.getFormulaEngine().createNode(this, getContextObject(), getContextField());
            }
            // With release set, a parsed but not yet optimized formula is optimized first. The
            // value type is resolved beforehand when a null behavior applies.
            if (release && !optimized && getResult() != null) {
                if (valueType <= EVAL_UNKNOWN && getNullBehavior() != NULL_BEHAVIOR_NONE) {
                    getValueType();
                }
                if (evalNode == null) {
                    evalNode = reportDef.getFormulaEngine().createNode(this, getContextObject(), getContextField());
                }
                evalNode.setStrict(!reportDef.isMainReport());
                evalNode.optimize();
                optimized = true;
            }
            int exprTime = determineEvalTime(delayed);
            this.evalTime = exprTime;
            return evalTime;
        } catch (FormulaException e) {
            e.setContextFromNode(this);
            throw e;
        }
    }

    /**
     * Gets the evaluation time of this formula.
     *
     * @return the evaluation time
     * @throws ReportException2 if a FormulaException occur.
     */
    public int getEvaluateTime() throws ReportException2 {
        return resolveEvalTime(false);
    }

    /**
     * Order matters. A missing parse result means before reading. The three fixed formula types
     * then override the result of the depth analysis, and only user formulas go on to compare the
     * required time with the reference depth.
     */
    private final int determineEvalTime(boolean requireConstantMin) throws ReportException2 {
        FormulaNode2 evalNode = reportDef.getFormulaEngine().createNode(this, getContextObject(), getContextField());
        if (getResult() == null) {
            return EVAL_BEFORE_READING;
        }
        int minRequired = FormulaEngine2.getConstantValue(getResult());
        if (formulaType == FORMULA_TYPE_PROPERTY) {
            return EVAL_WHILE_PRINTING;
        }
        if (formulaType == FORMULA_TYPE_RECORD_SELECTION) {
            return EVAL_WHILE_READING;
        }
        if (formulaType == FORMULA_TYPE_GROUP_SELECTION) {
            return EVAL_WHILE_PRINTING;
        }
        int depth = evalNode.getArgCount();
        // The reference depth is later than the required minimum, for example minRequired 1 and
        // depth 2. This is an error when requireConstantMin is set, or when the formula is
        // volatile. Otherwise the time is left as EVAL_UNKNOWN.
        if (minRequired != EVAL_UNKNOWN && minRequired < depth) {
            if (!requireConstantMin && (reportDef == null || reportDef.getFormulaEngine() == null
                || !evalNode.isVolatile())) {
                return EVAL_UNKNOWN;
            }
            FormulaException e = FormulaException.create(ErrorCode.EvalTimeError, null, evalTimeName(depth), evalTimeName(minRequired));
            e.setContextFromNode(this);
            throw e;
        }
        if (minRequired != EVAL_UNKNOWN) {
            // These returns also store the value in evalTime as a side effect.
            return evalTime = minRequired;
        }
        if (depth == 0) {
            return evalTime = EVAL_BEFORE_READING;
        }
        if (depth == 2) {
            return evalTime = EVAL_WHILE_PRINTING;
        }
        // Depth 1 starts as while printing. It moves to while reading when a parent summary has no
        // special dependents, or when a parent formula itself evaluates while reading. Errors in
        // this walk are only printed, and the time stays at printing.
        evalTime = EVAL_WHILE_PRINTING;
        try {
            //more deep using of child dependencies
            for (SectionContainer parent : getParents()) {
                if (parent instanceof SummaryField && !((SummaryField)parent).hasSpecialDependents()) {
                    return evalTime = EVAL_WHILE_READING;
                }
                if (parent instanceof PropertyFormula) {
                    if (((PropertyFormula)parent).determineEvalTime(requireConstantMin) == EVAL_WHILE_READING) {
                        return evalTime = EVAL_WHILE_READING;
                    }
                }
            }
        } catch (Throwable t) {
            ReportHelper.printStackTrace(t);
        }
        return evalTime;
    }

    private static String evalTimeName(int evalTime) {
        switch (evalTime) {
            case EVAL_BEFORE_READING:
                return "before reading records";
            case EVAL_WHILE_READING:
                return "while reading records";
            case EVAL_WHILE_PRINTING:
                return "while printing records";
            default:
                return "unknown evaluate time " + evalTime;
        }
    }

    /**
     * Gets the depth of field references.
     *
     * @return the depth.
     * @throws ReportException2 if an evaluation error occur.
     */
    public int getEvalDepth() throws ReportException2 {
        if (evalGuard == null) {//de-serialize fix
            evalGuard = new ThreadLocal<Boolean>();
        }
        // Re-entering on the same thread means the formula reaches itself through its references;
        // this is reported as a self-reference error.
        if (evalGuard.get() == Boolean.TRUE) {
            FormulaException error = FormulaException.create(ErrorCode.ErrorSelfReference, null, (Object[])null);
            error.setContextFromNode(this);
            throw error;
        }
        try {
            evalGuard.set(Boolean.TRUE);
            FormulaNode2 expression = reportDef.getFormulaEngine().createNode(this, getContextObject(), getContextField());
            return expression.getArgCount();
        } finally {
            evalGuard.set(Boolean.FALSE);
        }
    }

    private void checkSelfReference() throws ReportException2 {
        // The cycle search runs once and is remembered until exit() or enter() clears
        // selfRefChecked. Every later call throws again while the formula references itself.
        // selfRefSource stays unset when no reference token maps to the container found.
        if (!selfRefChecked) {
            SectionContainer ref = findCycle(PropertyFormula.this, getChildren(), new HashSet());
            selfReferencing = ref != null;
            Map<SectionContainer, FieldFormula> ch = collectReferenceTokens(reportDef.getFormulaEngine().parseNode(PropertyFormula.this, getContextObject(), getContextField()));
            FieldFormula fieldRef = ch.get(ref);
            if (fieldRef != null) {
                selfRefSource = fieldRef.getLocation();
            }
            selfRefChecked = true;
        }
        if (selfReferencing) {
            FormulaException error = FormulaException.create(ErrorCode.ErrorSelfReference, selfRefSource, (Object[])null);
            error.setContextFromNode(PropertyFormula.this);
            throw error;
        }
    }

    /**
     * Test for recursive field dependencies.
     *
     * @return the container that leads back to the start, or null if no recursion was detected.
     */
    private static SectionContainer findCycle(SectionContainer start, SectionItem[] path, Set<SectionContainer> loopEvidence) {
        if (path != null) {
            for (SectionItem ref : path) {
                // The start itself is returned for a direct reference and for a deep one.
                // loopEvidence keeps each container from being walked twice, which ends the search
                // on cycles that do not lead back to start.
                if (ref == start) {//self cyclic dependence found
                    return start;
                }
                if (ref instanceof SectionContainer) {
                    SectionContainer godfather = (SectionContainer)ref;
                    if (!loopEvidence.contains(godfather)) {
                        loopEvidence.add(godfather);
                        // A cycle found deeper down is reported by the container at this level, so
                        // the caller can find the token that references it.
                        if (findCycle(start, godfather.getChildren(), loopEvidence) != null) {//deep cyclic dependence found
                            return godfather;
                        }
                        loopEvidence.add(godfather);
                    }
                }
            }
        }
        return null;
    }

    /**
     *
     * @param field
     * @return the same field, converted to a user formula with a new name if it was a property formula.
     */
    static ReportField convertToUserFormula(ReportField field) {
        // Only property formulas are converted. The type is changed first so that setName applies
        // the user formula name checks. Suffixes 1, 2, 3 and so on are tried until one is
        // accepted, for example "Color1". The loop has no upper bound.
        if (field instanceof PropertyFormula && ((PropertyFormula)field).formulaType == FORMULA_TYPE_PROPERTY) {
            ((PropertyFormula)field).formulaType = FORMULA_TYPE_USER;
            int i = 0;
            while (true) {
                // we need to avoid name clashes
                try {
                    field.setName(field.name + ++i);
                    return field;
                } catch (ReportException2 | IllegalArgumentException e) {
                    // try the next name
                }
            }
        }
        return field;
    }

    /**
     * Replace identifiers in the text of the field (in this case only {...}).
     *
     * @param identifier the name of the identifier to replace.
     * @param value the new value.
     * @param dataSource the data source whose table aliases are replaced.
     * @throws ReportException2 if replacing an identifier throws an exception.
     */
    void replaceFieldReference(String identifier, String value, Datasource dataSource) throws ReportException2 {
        StringList variables = new StringList();
        if (dataSource != null) {
            variables.addAll(dataSource.getTableAliases());
        }

        replaceInStringLiterals(identifier, value, variables);
    }

    /**
     * Generate the pattern for the field name.
     */
    private final String buildNamePattern(String identifier, StringList tableAlias) {
        String namePattern = identifier;

        // An empty identifier matches any of the given table aliases. Example: aliases A and B
        // give "(\QA\E|\QB\E)". With no aliases the group is "()", which matches an empty name.
        if (namePattern.length() == 0) {
            //regex pattern matching any of the table aliases
            namePattern = "(";
            for (int j = 0; j < tableAlias.size(); j++) {
                namePattern += Pattern.quote(tableAlias.elementAt(j));
                if (j < tableAlias.size() - 1) {
                    namePattern += "|";
                }
            }
            namePattern += ")";
        } else {
            namePattern = Pattern.quote(namePattern);
        }

        return namePattern;
    }

    private boolean isInsideStringLiteral(int pos, List<FormulaToken> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            FormulaToken token = tokens.get(i);
            // A position counts as inside a token when start <= pos < start + length.
            if ((pos < token.getStart()) || (pos >= token.getStart() + token.getLength())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Rewrites field references in the formula text and skips matches that fall inside string
     * literals. The result is stored through setIdentifier, so the formula is parsed again.
     */
    private void replaceInStringLiterals(String identifier, String value, StringList tableAlias) {
        List<FormulaToken> tokens = FormulaHighlighter.create(reportDef.getDocument()).highlight(this.formulaText, getFlags(), this.formulaContext, true);

        //filter relevant tokens
        Iterator<FormulaToken> it = tokens.iterator();
        // Only string tokens are kept, so the later check finds matches inside string literals.
        while (it.hasNext()) {
            FormulaToken token = it.next();
            if (token.getType() != FormulaToken.TokenType.string) {
                it.remove();
            }
        }

        String namePattern = buildNamePattern(identifier, tableAlias);

        // Matches "{", optional whitespace and the name, followed by optional whitespace and "}"
        // or ".". Example: identifier "Orders" and value "Sales" turn "{ Orders.Id}" into "{
        // Sales.Id}", and the whitespace is kept through $1.
        String pattern = "\\{(\\s*)" + namePattern + "(?=\\s*[\\}\\.])";
        // Backslash and dollar are escaped because appendReplacement treats them as group
        // references and escapes.
        String replacement = "\\{$1" + value.replace("\\", "\\\\").replace("$", "\\$");

        //\{               - Opening curly brackets 
        //(\s*)            - optional white spaces 
        //          (?=\s*[\}\.]) - Positive lookahead for following white spaces and index close curly bracket or dot
        Matcher matcher = Pattern.compile(pattern).matcher(this.formulaText);

        StringBuffer newText = new StringBuffer();
        while (matcher.find()) {
            if (isInsideStringLiteral(matcher.start(), tokens)) {
                continue;
            }
            matcher.appendReplacement(newText, replacement);
        }
        matcher.appendTail(newText);

        setName2(newText.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addChild(SectionItem item) {
        // Counts how often each item is referenced. removeChild drops the entry when the count
        // reaches zero.
        Counter sc = getUsageCounts().get(item);
        if (sc == null) {
            getUsageCounts().put(item, new Counter(1));
        } else {
            sc.increment();
        }
    }

    /**
     * The map may be null, so it is created on first access.
     */
    HashMap<SectionItem, Counter> getUsageCounts() {
        if (usageCounts == null) {
            usageCounts = new HashMap<SectionItem, Counter>();
        }
        return usageCounts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SectionItem[] getChildren() {
        return getUsageCounts().keySet().toArray(new SectionItem[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildCount() {
        return getUsageCounts().size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLevel() {
        int usage = 0;
        SectionItem[] sections = getChildren();
        for (int i = 0; i < sections.length; i++) {
            usage = usage + getUsageCounts().get(sections[i]).getValue();
        }
        return usage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeChild(SectionItem item) {
        Counter counter = getUsageCounts().get(item);
        if (counter != null && counter.decrement() == 0) {
            getUsageCounts().remove(item);
        }
    }

    /**
     * Reference the parents of this element.
     */
    @Override
    public void enter() {
        // The updating flag stops re-entrant calls, which can happen when creating the evaluator
        // reaches this field again.
        if (updating) {
            return;
        }
        updating = true;
        FormulaNode2 tempFormula = null;
        try {
            tempFormula = reportDef.getFormulaEngine().createNode(this, this.getContextObject(), this.getContextField());
            if (tempFormula instanceof FormulaEngine) {
                ((FormulaEngine)tempFormula).notifyParsed();
            }
            valueType = EVAL_UNKNOWN;
            optimized = false;
            evalTime = EVAL_UNKNOWN;
            validity = null;
            selfRefChecked = false;
            selfReferencing = false;
        } catch (Throwable t) {
            if (t instanceof ReportException2) {
                this.validity = toValidity((ReportException2)t, tempFormula != null && tempFormula.isVolatile());
            }
            return;
        } finally {
            updating = false;
        }
    }

    /**
     * Remove this item from any parents.
     */
    @Override
    public void exit() {
        // Clears the parse result and all usage links, then resets every derived value so the next
        // access parses and checks again.
        setResult(null);
        SectionItem sections[] = getChildren();
        for (int i = 0; i < sections.length; i++) {
            // Loops until the usage entry for this item is gone. The loop therefore ends only if
            // removeParent lowers this formula's count for the item.
            while (getUsageCounts().get(sections[i]) != null) {
                sections[i].removeParent(this);
                if (sections[i] instanceof SummaryField) {
                    removeFromFormulaList((SummaryField)sections[i], reportDef);
                }
            }
        }
        valueType = EVAL_UNKNOWN;
        optimized = false;
        evalTime = EVAL_UNKNOWN;
        validity = null;
        selfRefChecked = false;
        selfReferencing = false;
    }

    private static void removeFromFormulaList(SummaryField sf, ReportEngine2<?> reportDef) {
        try {
            ArrayList<SummaryField> createdFields = reportDef.getFormulaEngine().getCreatedFields();
            if (createdFields.contains(sf)) {
                // A created summary field is kept in the list while another PropertyFormula still
                // uses it. One without parents is also removed from the report's summary fields.
                if (sf.getParentCount() != 0) {
                    boolean hasFormula = false;
                    for (SectionContainer container : sf.getParents()) {
                        if (container instanceof PropertyFormula) {
                            hasFormula = true;
                            break;
                        }
                    }
                    if (!hasFormula) {
                        createdFields.remove(sf);
                    }
                } else {
                    createdFields.remove(sf);
                    //search for any usage
                    for (int j = 0; j < reportDef.getReportOptions().getSummaryFieldCount(); j++) {
                        if (reportDef.getReportOptions().getSummaryField(j) == sf) {
                            reportDef.getReportOptions().removeSummaryField(j);
                        }
                    }
                }
            }
        } catch (ReportException2 e) {
            ReportHelper.printStackTrace(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsed() {
        try {
            // The usageChecking flag stops recursion between formulas that check each other's
            // usage.
            if (usageChecking) {
                //prevent recursive calls
                return false;
            }
            //check for dependencies
            try {
                // A self-referencing formula always counts as used.
                checkSelfReference();
            } catch (ReportException2 e1) {
                return true;
            }
            usageChecking = true;
            // Property, group selection and record selection formulas always count as used,
            // whatever their references.
            if (getFormulaType() == FORMULA_TYPE_PROPERTY || getFormulaType() == FORMULA_TYPE_GROUP_SELECTION
                || getFormulaType() == FORMULA_TYPE_RECORD_SELECTION) {
                return true;
            }
            return super.isUsed();
        } finally {
            usageChecking = false;
        }
    }

    /**
     * Sets the optimized flag and removes the parsed result.
     *
     * @param b the optimized option as flag.
     */
    public void setOptimizedFlag(boolean b) {
        // Clearing the result forces a reparse on next use.
        optimized = b;
        setResult(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void optimize() {
        optimized = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOptimized() {
        return optimized;
    }

    /**
     * Gets a simplified formula body.
     *
     * @param field the field.
     * @return a trimmed formula without line comments.
     */
    static final String stripComments(PropertyFormula field) {
        //process only if really needed
        if (field.clean) {
            return field.formulaText;
        }
        String formSource = field.formulaText;
        StringBuilder temp = new StringBuilder();

        char src[] = new char[formSource.length()];
        formSource.getChars(0, src.length, src, 0);
        char in = 0;
        int i = 0;
        while (i < src.length) {
            //track quoted text and field references
            if (src[i] == in) {
                in = 0;
            } else if (src[i] == '\'') {
                in = '\'';
            } else if (src[i] == '\"') {
                in = '\"';
            } else if (src[i] == '{') {
                in = '}';
            }
            //line comment
            if (i < src.length - 1 && src[i] == '/' && src[i + 1] == '/' && in == 0) {
                // Skips from "//" up to and including the line break. Example: "a // c\nb" becomes
                // "a b".
                i++;
                while (i < src.length && src[i] != '\n') {
                    i++;
                }
            } else {
                //add source
                temp.append(src[i]);
            }
            i++;
        }
        String stripped = temp.toString().trim();
        field.clean = stripped.equals(formSource);
        return stripped;
    }

    /**
     * Remove the property formula from the evaluator.
     *
     * @param field the PropertyFormula.
     */
    static final void clearField(PropertyFormula field) {
        if (field == null) {
            return;
        }
        //reset parsed custom fields
        field.exit();
        field.reportDef.getFormulaEngine().setOwner(field);
    }

    /**
     * set the raw text <code>text</code> for this formula
     *
     * @param text text for formulaText
     */
    void setTextRaw(String text) {
        optimized = false;
        this.formulaText = text;
        clean = false;
    }

    /**
     * Handles the begin of a child element.
     *
     * @param xml the ElementHandler of the parsing Thread.
     * @param localName The local name of the tag (empty string if it is not used)
     * @param attr The set of attributes or empty set if the element has not one
     * @param attr2 A map containing temp infos during parsing.
     *
     * @return always null
     * @throws XmlElementException if this method encounters an error.
     */
    @Override
    public ElementHandler beginElement(ReportTag xml, String localName, Attributes attr, Map<String, Object> attr2) throws XmlElementException {

        // Unknown child tags and tags without a "value" attribute are logged and ignored. Errors
        // while applying a value are dropped.
        try {
            //to check if this enumeration contains the specified name.
            PropertyFormula.FieldAttribute.valueOf(localName);
        } catch (IllegalArgumentException e) {
            ReportHelper.error("Unknown Tag for <Field type=\"FormulaField\">: <" + localName + ">");
            return null;
        }

        String key = "";

        String value = attr.getValue("value");
        if (value == null) {
            ReportHelper.error("No attribute 'value' for <" + localName + ">");
            return null;
        }

        try {
            applyXmlAttribute(localName, value);
        } catch (Exception e1) {
            // ignore exceptions during parsing of the XML
        }

        return null;
    }

    /**
     * Handles the end of the element.
     *
     * @param xml the ElementHandler of the parsing Thread.
     * @param tag The local name of the tag
     * @param arg1 A map containing temp infos during parsing.
     * @throws XmlElementException if this method encounters an error.
     */
    @Override
    public void endElement(ReportTag xml, String tag, Map<String, Object> arg1) throws XmlElementException {
        // Text arrives through handleText in pieces. It is parsed only here, once the element is
        // complete.
        setName2(getIdentifier());
        switch (formulaType) {
            //create link in object model
            case FORMULA_TYPE_PROPERTY:
                if (propertyObject != null) {
                    attachProperty(propertyObject);
                }
                break;
        }
    }

    /**
     * This method is for internal use only.
     *
     * @param text the source for the formulaText
     * @param flags arguments for handling
     */
    @Override
    public void handleText(String text, Map<String, Object> flags) {
        // The parser may deliver text in several chunks, so chunks are appended. setTextRaw does
        // not parse.
        setTextRaw(this.getIdentifier().concat(text));
    }

    enum FieldAttribute {
        DefaultAttribute,
        Name,
        ShortName,
        BasicSyntax,
        FormulaType,
        NullBehavior;
    }

    private void applyXmlAttribute(final String key, final String value) throws ReportException2 {
        FieldAttribute attr = FieldAttribute.DefaultAttribute;
        try {
            // Unknown keys fall back to DefaultAttribute, which changes nothing.
            attr = FieldAttribute.valueOf(key);
        } catch (IllegalArgumentException e) {
            //nothing to do
        }
        switch (attr) {
            case Name:
                setName(value);
                break;
            case FormulaType:
                {
                    // Unknown type numbers are ignored. The report header and footer sections
                    // always become record and group selection formulas.
                    int type = Integer.parseInt(value);
                    if (type == FORMULA_TYPE_GROUP_SELECTION
                        || type == FORMULA_TYPE_RECORD_SELECTION
                        || type == FORMULA_TYPE_PROPERTY
                        || type == FORMULA_TYPE_USER) {
                        //update it
                        setFormulaType(type);
                    } else {
                        //skip it
                        return;
                    }
                    //correct the formula type of the record and group selection formulas
                    if (reportDef.getReportHeaderSection() == this) {
                        setFormulaType(FORMULA_TYPE_RECORD_SELECTION);
                    } else if (reportDef.getReportFooterSection() == this) {
                        setFormulaType(FORMULA_TYPE_GROUP_SELECTION);
                    }
                    break;
                }
            case BasicSyntax:
                // Resets to the default syntax first. The value may be a syntax constant or a
                // boolean. Any other number makes setFlags throw IllegalArgumentException.
                setFlags(CRYSTAL_SYNTAX);
                //the value may be a syntax constant or a boolean
                if (value.length() > 0) {
                    try {
                        setFlags(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        ReportHelper.warn(e);
                        if (Boolean.valueOf(value)) {
                            setFlags(BASIC_SYNTAX);
                        }
                    }
                }
                break;
            case NullBehavior:
                if (value.length() > 0) {
                    try {
                        int behavior = Integer.parseInt(value);
                        // Values outside 0..2 are only warned about and leave the current behavior
                        // unchanged.
                        if (behavior < 0 || behavior > 2) {
                            ReportHelper.warn("Invalid Null-Behavior constant was defined for formula field '" + getName() + "'");
                        } else {
                            setNullBehavior(behavior);
                        }
                    } catch (NumberFormatException e) {
                        ReportHelper.warn(e);
                    }
                }
                break;
            default:
                break;
        }
    }


    /*package*/void savePropertyFormula(StringBuilder sbSave, int indent, String propertyType) {
        // Only property formulas may be written here; other types throw. An empty or blank formula
        // writes nothing.
        switch (formulaType) {
            case FORMULA_TYPE_USER:
            case FORMULA_TYPE_RECORD_SELECTION:
            case FORMULA_TYPE_GROUP_SELECTION:
                throw new RuntimeException("internal error in FormulaField.save()");
            case FORMULA_TYPE_PROPERTY:
                //write property field formula
                if (getIdentifier().trim().length() == 0) {
                    break; //nothing to do
                }

                String in = ReportHelper.getIndent(indent);
                indent++;

                StringBuilder temp = new StringBuilder();

                if (name != null) {
                    ReportXmlWriter.appendValueElement(temp, indent, FieldAttribute.Name.name(), name);
                }

                sbSave.append(in + "<" + "PropertyFormula" + ReportXmlWriter.buildAttribute("propertyType", propertyType) + ">" + "\n");
                if (temp.length() > 0) {
                    sbSave.append(temp);
                }

                ReportXmlWriter.appendValueElement(sbSave, indent, FieldAttribute.BasicSyntax.name(), ReportXmlWriter.intToString(getFlags()));
                ReportXmlWriter.appendValueElement(sbSave, indent, FieldAttribute.NullBehavior.name(), ReportXmlWriter.intToString(getNullBehavior()));
                sbSave.append(ReportHelper.getIndent(indent) + ReportXmlWriter.cdataText(this.formulaText) + "\n");
                sbSave.append(in + "<" + "/" + "PropertyFormula" + ">" + "\n");
                break;
            default:
                break;
        }
    }



    /**
     * Direct access to the multi thread holder in this field.
     *
     * @return the object stored in this field.
     */
    Object[] getRowValues() {
        return rowValues;
    }

    /**
     * Direct access to the multi thread holder in this field.
     *
     * @param object the object stored in this field.
     */
    void setRowValues(Object[] object) {
        this.rowValues = object;
    }


    Object getHolder() {
        return holder;
    }

    void setHolder(Object holder) {
        this.holder = holder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportField duplicate(String name) {
        // Copies syntax, context field, property index and null behavior onto the newly created
        // field.
        PropertyFormula field = reportDef.getReportOptions().addFormulaField(name, formulaText, formulaType);
        field.basicSyntax = basicSyntax;
        field.setContextField(contextField);
        field.propertyIndex = propertyIndex;
        field.nullBehavior = nullBehavior;
        return field;
    }

    /**
     * Gets the null behavior of this formula.
     *
     * @return the null behavior as constant (one of the
     *         PropertyFormula.NULL_BEHAVIOR... constants).
     * @see #NULL_BEHAVIOR_NONE
     * @see #NULL_BEHAVIOR_BLANK
     * @see #NULL_BEHAVIOR_ZERO
     */
    public int getNullBehavior() {
        return nullBehavior;
    }

    /**
     * Declare a behavior for this formula field, if they return a NULL value.
     * Values below 0 are set to {@link #NULL_BEHAVIOR_NONE}, values above 2 to
     * {@link #NULL_BEHAVIOR_ZERO}.
     *
     * @param behavior The behavior constants are
     *        {@link PropertyFormula#NULL_BEHAVIOR_NONE},
     *        {@link PropertyFormula#NULL_BEHAVIOR_BLANK} and
     *        {@link PropertyFormula#NULL_BEHAVIOR_ZERO}.
     */
    public void setNullBehavior(int behavior) {
        // Clamps to the valid range: -3 becomes NULL_BEHAVIOR_NONE and 7 becomes
        // NULL_BEHAVIOR_ZERO.
        nullBehavior = behavior < 0 ? NULL_BEHAVIOR_NONE : (behavior > 2 ? NULL_BEHAVIOR_ZERO : behavior);
    }

    /**
     * Test if a property formula has conditions to create a recursively formula.
     *
     * @return true if its save to use this property formula in other fields or summary fields.
     */
    public boolean isNotRecursive() {
        boolean childRecursive = dependsOnSummary((SectionItem)this, 0);
        boolean parentRecursive = dependsOnSummary((SectionContainer)this, 0);
        return childRecursive && parentRecursive;
    }

    private boolean dependsOnSummary(SectionContainer container, int depth) {
        // The search stops after depth 10 and reports false.
        if (depth > 10) {
            //limit is reached and the field is not allowed for use
            return false;
        }
        SectionItem[] children = container.getChildren();
        if (children != null && children.length > 0) {
            for (SectionItem cont : children) {
                if (cont == this) {
                    return false;
                }
                if (cont instanceof SummaryField) {
                    return true;
                }
                if (cont instanceof SectionContainer) {
                    if (dependsOnSummary((SectionContainer)cont, ++depth)) {
                        // only true for Summaries
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean dependsOnSummary(SectionItem item, int depth) {
        if (depth > 10) {
            //limit is reached and the field is not allowed for use
            return false;
        }
        SectionContainer[] parents = item.getParents();
        if (parents != null && parents.length > 0) {
            for (SectionContainer ref : parents) {
                if (ref == this) {
                    return false;
                }
                if (ref instanceof SummaryField) {
                    return true;
                }
                if (ref instanceof SectionItem) {
                    if (dependsOnSummary((SectionItem)ref, ++depth)) {
                        // only true for Summaries
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the text translation keys used by this formula.
     *
     * @return the used translation keys of this formula. May be {@code null} if no keys were used.
     */
    public Set<String> getTranslationKeys() {
        final List<FormulaNode> argumentNodes = new ArrayList<FormulaNode>();
        FunctionResolver functionTable = new FunctionResolver(reportDef.getFormulaEngine()) {
            /**
             * Collects the first argument of each translation key function call.
             */
            @Override
            public FormulaNode invoke(FunctionRef ref, FormulaNode[] args, Token token) throws ReportException2 {
                // Only the first argument of build-in function 1333 is collected. It is evaluated
                // after parsing, and null values are skipped.
                if (ref.getType() == FunctionType.buildIn && ref.getIndex() == 1333 && args != null && args.length > 0) {
                    argumentNodes.add(args[0]);
                }
                return super.invoke(ref, args, token);
            }
        };
        ReportFormulaEngine engine = reportDef.getFormulaEngine().createEvaluator(functionTable, getContextObject(), getContextField());
        try {
            engine.setCallFrame(this);
            // Clearing the result forces a full parse, so the overridden invoke sees every
            // function call.
            setResult(null);
            engine.parse(); // calls indirectly the overridden function resolver
            Set<String> result = new HashSet<String>(argumentNodes.size());
            for (FormulaNode node : argumentNodes) {
                // each node is a node with key result
                try {
                    Object value = node.evaluate(engine);
                    if (value != null) {
                        result.add(value.toString());
                    }
                } catch (ReportException2 ex) {
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("Failed to get translation key for " + node);
                        ReportHelper.warn(ex);
                    }
                }
            }
            // An empty set is returned as null.
            return result.size() > 0 ? result : null;
        } catch (ReportException2 ex) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("Failed to get translation keys for the formula '" + getName() + "'");
                ReportHelper.warn(ex);
            }
        }
        return null;
    }

    /**
     * Returns the validation state of this formula.
     *
     * @return the validation result.
     */
    @Override
    public ValidationResult getState() {
        // The validity is cached until exit(), enter() or setIdentifier clear it. The
        // printed-array warning below is returned without being stored, so it is computed again on
        // each call.
        if (validity != null) {
            return validity;
        }

        FormulaEngine2 factory = reportDef.getFormulaEngine();
        FormulaNode2 expression = null;

        try {
            valueType = EVAL_UNKNOWN;
            //detect recursion
            if (valueTypeGuard == null) {//de-serialize fix
                valueTypeGuard = new ThreadLocal<Boolean>();
            }
            // Re-entry on the same thread is reported as a self-reference error instead of
            // recursing.
            if (valueTypeGuard.get() == Boolean.TRUE) {
                FormulaException error = FormulaException.create(ErrorCode.ErrorSelfReference, null, (Object[])null);
                error.setContextFromNode(PropertyFormula.this);
                throw error;
            } else {
                valueTypeGuard.set(Boolean.TRUE);
            }
            expression = factory.createFormula(formulaText, basicSyntax == BASIC_SYNTAX, formulaType, nullBehavior, contextObject, contextField);
            boolean init = true;
            if (expression instanceof ReportFormulaEngine) {
                // in case of a ReportFormulaEngine, initialize it with information of this field must be done before parse
                ReportFormulaEngine rengine = (ReportFormulaEngine)expression;
                rengine.setCallFrame(this);
                Set<Integer> til = rengine.getArgumentTypes();
                rengine.setCallFrame(null);
                rengine.setArgumentTypes(til);
                // An existing compiled formula is taken as already parsed, so parse() is skipped.
                if (compiledFormula != null) {
                    init = false;
                }
            }
            if (init) {
                //parse formula and find use of other fields
                expression.parse();
            }
            // Resolves twice, once with caching on and once with it off. The value type is
            // computed before each pass.
            valueType = expression.evalInt(true);
            expression.setCaching(true);
            expression.resolve();
            expression.evalInt(true);
            expression.setCaching(false);
            expression.resolve();

            expression.optimize();
            //array value type
            if (valueType > 0 && (valueType & 0x100) > 0) {
                SectionContainer[] ch = getParents();
                boolean printable = false;
                for (SectionContainer field : ch) {
                    if (field instanceof TextElement) {
                        printable = true;
                        break;
                    }
                }
                if (printable) {
                    return new ValidationResult(ValidationResult.ValidationState.WARNING, ReportExceptions.create(ErrorCode.WarningPrintedArray, getName()));
                }
            }
            checkSelfReference();
            //get evalution time
            evalTime = determineEvalTime(true);
            validity = new ValidationResult(ValidationResult.ValidationState.VALID, null);
        } catch (ReportException2 e) {
            validity = toValidity(e, expression != null && expression.isVolatile());

        } finally {
            valueTypeGuard.set(Boolean.FALSE);
        }
        return validity;
    }

    private ValidationResult toValidity(ReportException2 e, boolean volatileExp) {
        if (e instanceof FormulaException) {
            FormulaException fex = (FormulaException)e;
            if (fex.getContextName() != null && !getName().equals(fex.getContextName())) {
                // the error has another field as context
                if (volatileExp) {
                    return new ValidationResult(ValidationResult.ValidationState.VALID, null);
                }
                return new ValidationResult(ValidationResult.ValidationState.DEPENDING_ERROR, fex);
            }
            fex.setContextFromNode(this); // adds the context information to the exception
            if (volatileExp) {
                return new ValidationResult(ValidationResult.ValidationState.WARNING, fex);
            }
            return new ValidationResult(ValidationResult.ValidationState.ERROR, fex);
        } else if (e == null) {
            return new ValidationResult(ValidationResult.ValidationState.VALID, null);
        } else {
            if (volatileExp) {
                return new ValidationResult(ValidationResult.ValidationState.WARNING, e);
            }
            return new ValidationResult(ValidationResult.ValidationState.ERROR, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VariableTable getParent() {
        // Created lazily; reset() drops it so that the next access builds a new table.
        if (this.formulaContext == null) {
            formulaContext = new VariableTable();
        }
        return formulaContext;
    }

    /**
     * This method must be called, if the scope of the field was changed.
     */
    @Override
    public void reset() {
        this.formulaContext = null;
    }

    void setContextObject(Object contextObject) {
        this.contextObject = contextObject;
    }

    Object getContextObject() {
        return contextObject;
    }

    /**
     * set the context Field for the FormulaNode<br>
     *
     * @param contextField the context Field for the FormulaNode
     */
    public void setContextField(ReportField contextField) {
        this.contextField = contextField;
    }

    /**
     * get the current Field this FormulaElement is inside
     *
     * @return the Field this FormulaElement is inside or null
     */
    public ReportField getContextField() {
        return contextField;
    }

    /**
     * connect this Formula to result
     */
    @Override
    public void setResult(FormulaNode result) {
        this.compiledFormula = result;
    }

    @Override
    public FormulaNode getResult() {
        return compiledFormula;
    }

    void resetCache() {
        cachedResult = null;
        // Together with the result cache, the holder returns to this field.
        holder = this;
    }

    /**
     * Gets the value depending on the state of the report.
     *
     * @return An Object that represents the value of this formula.
     * @throws ReportException2 if the value could not be computed.
     */
    @Override
    Object getValue() throws ReportException2 {
        // While the data cursor runs, the value is the SQL text of the comment-stripped formula
        // for the first connection, or null when that connection is not SQL. Otherwise the report
        // supplies the field value.
        if (reportDef.getCache().isRunning()) {
            String formula = stripComments(this);
            if (formula == null || formula.trim().length() <= 0) {
                return null;
            }

            FormulaNode2 parsed = reportDef.getFormulaEngine().parseFormula(formula, getFlags() == BASIC_SYNTAX, FORMULA_TYPE_USER, null, null);
            parsed.setStrict(!reportDef.isMainReport());
            parsed.optimize();

            DataFactory connInfo = reportDef.getCache().getConnection(0).getDataFactory();
            if (StatementHelper.isSqlDataFactory(connInfo)) {
                CompileResult text = parsed.compile((SqlDialect)connInfo, false, false, null);
                if (text != null) {
                    if (text.hasErrors()) {
                        throw text.getErrors().get(0);
                    }
                    return text.getText();
                }
            }
            return null;
        } else {
            return reportDef.getFieldValue(this, null);
        }
    }

    void setDefaultLength(int length) {
        defaultLength = length;
    }

    /**
     * generate the length of this field as text
     *
     * @return A <code>int</code> that contain the size
     */
    int computeDefaultLength() {
        // User formulas return -1 and selection formulas 8. Property formulas use the symbol table
        // and fall back to defaultLength when the name is unknown.
        switch (formulaType) {
            case FORMULA_TYPE_USER:
                return -1;
            case FORMULA_TYPE_GROUP_SELECTION:
            case FORMULA_TYPE_RECORD_SELECTION:
                return 8;
            default:
                int id = FormulaProperties.getSymbolId(name);
                if (id >= 0) {
                    return FormulaProperties.getTypeOfId(id);
                }
        }
        return defaultLength;
    }

}
