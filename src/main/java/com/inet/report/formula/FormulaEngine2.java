package com.inet.report.formula;

import com.inet.report.CrosstabFormula;
import com.inet.report.ArgumentExceptions;
import com.inet.report.GroupedDataSource;
import com.inet.report.AreaPairRenderer;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportBase;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.ReportElement2;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException2;
import com.inet.report.ReportDatabase;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.SectionContainer;
import com.inet.report.SectionItem;
import com.inet.report.SummaryField;
import com.inet.report.formula.expander.FunctionIndex;
import com.inet.report.formula.expander.ReflectiveFunctionRegistry;
import com.inet.report.formula.debug.DebugCallback;
import com.inet.report.formula.debug.DebugContext;
import com.inet.report.formula.debug.DebugState;
import com.inet.report.formula.debug.FormulaDebugListener;
import com.inet.report.formula.debug.FormulaDebugger;
import com.inet.report.formula.debug.FormulaReferences;
import com.inet.report.formula.highlighter.FormulaHighlighter;
import com.inet.report.formula.highlighter.FormulaToken;
import com.inet.report.formula.functions.FunctionRegistry;
import com.inet.report.formula.functions.FunctionResolver;
import com.inet.report.formula.functions.SyntaxParser;
import com.inet.report.formula.functions.Token;
import com.inet.report.formula.functions.TokenizerBase;
import com.inet.report.formula.node.CompoundNode;
import com.inet.report.formula.node.DateTimeFunctions;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.FormulaVariable;
import com.inet.report.formula.node.RecordPhaseFunction;
import com.inet.report.formula.node.Variable;
import com.inet.report.formula.userfunction.UserFunctionImpl;
import com.inet.report.error.ErrorCode;
import com.inet.report.render.session.RenderSessionContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The formula engine of a report. It parses and evaluates formulas and manages the variable tables,
 * the summary fields created by formulas, the user functions and the formula debugger.
 */
public class FormulaEngine2 implements FormulaEngine3, Serializable
{
  /**
   * Serialization UID
   */
  private static final long serialVersionUID = 3070364327435303738L;

  private final ReportEngine2<?> report;

  /**
   * Translation keys collected from constant formula nodes.
   */
  private Set<String> translationKeys;

  /**
   * A list of summary fields that were created as a side effect of parsing
   * formulas.
   */
  private final ArrayList<SummaryField> createdFields = new ArrayList<>();

  private final DateTimeFunctions symbolTable;

  private EvalContext evaluator;

  private transient SyntaxParser scalarType;

  private transient SyntaxParser arrayType;

  private transient FunctionResolver lookup;

  private final FunctionScopes tables;

  private FunctionIndex functions;

  /**
   * Types passed to the default function registry.
   */
  public final static Set<Class<?>> servletTypes = new HashSet<Class<?>>()
  {
    {
      add( ReportEngine.class );
      // If the servlet classes cannot be loaded, class initialization still succeeds and the set
      // keeps only the entries added before the failure.
      try
      {
        add( HttpSession.class );
        add( HttpServletRequest.class );
      }
      catch( Throwable t )
      {
        // servlet API is not available
      }
    }
  };

  /**
   * Creates a formula engine for the given report with default variable scopes.
   *
   * @param report the report
   */
  public FormulaEngine2( ReportEngine2<?> report )
  {
    this( report, new DefaultScopes() );
  }

  /**
   * Creates a formula engine for the given report.
   *
   * @param report the report
   * @param tables variable table for variables and globals
   */
  public FormulaEngine2( ReportEngine2<?> report, FunctionScopes tables )
  {
    this.report = report;
    this.tables = tables;
    symbolTable = new DateTimeFunctions( this );
    functions = new ReflectiveFunctionRegistry( ReportEnvironment.getDefaultReportFolder(), servletTypes );
  }

  /**
   * Creates a formula engine with the given symbol table and function set.
   *
   * @param report      the report
   * @param tables      variable table for variables and globals
   * @param symbolTable symbol table
   * @param functions   function set
   */
  public FormulaEngine2( ReportEngine2<?> report,
                         FunctionScopes tables,
                         DateTimeFunctions symbolTable,
                         FunctionIndex functions )
  {
    this.report = report;
    this.tables = tables;
    this.symbolTable = symbolTable;
    this.functions = functions;
  }

  /**
   * Returns the evaluation time of the node if it is, wraps or contains a record phase function.
   *
   * @param node the node
   * @return evaluation time of the node or -1
   */
  public static int getConstantValue( FormulaNode node )
  {
    // A variable is unwrapped once. Of a compound node only the direct children are checked, and
    // the first record phase function among them decides. Deeper nesting and a failing getEvalTime
    // give -1.
    if( node == null )
    {
      return -1;
    }
    if( node instanceof FormulaVariable )
    {
      node = ( ( FormulaVariable)node ).getFormula();
    }
    if( node instanceof RecordPhaseFunction )
    {
      try
      {
        return node.getEvalTime( null );
      }
      catch( ReportException2 re )
      {
        return -1;
      }
    }
    if( node instanceof CompoundNode )
    {
      CompoundNode node2 = (CompoundNode)node;
      for( int i = 0; i < node2.size(); i++ )
      {
        if( node2.getChildren3()[i] instanceof RecordPhaseFunction )
        {
          try
          {
            return node2.getChildren3()[i].getEvalTime( null );
          }
          catch( ReportException2 e )
          {
            return -1;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Removes the formula from the dependents of all variables.
   * @param formula     The formula.
   */
  @Override
  public void setOwner( PropertyFormula formula )
  {
    // Any of the three tables may be absent; null tables are skipped.
    VariableTable globals = tables.getVariables();
    VariableTable sharedGlobals = tables.getGlobals();
    VariableTable sharedVariables = tables.getSharedVariables();

    if( globals != null )
    {
      for( Variable v : globals.values() )
      {
        v.getDependents().remove( formula );
      }
    }
    if( sharedGlobals != null )
    {
      for( Variable v : sharedGlobals.values() )
      {
        v.getDependents().remove( formula );
      }
    }
    if( sharedVariables != null )
    {
      for( Variable v : sharedVariables.values() )
      {
        v.getDependents().remove( formula );
      }
    }
  }

  /**
   * Evaluate a string formula.
   *
   * @param expressionText           The formula expression string.
   * @param isBound                  true if the formula is bound
   * @param expressionType           default field of the formula
   * @param validReport              report engine or property formula
   * @return The evaluated expression.
   * @throws ReportException2  if an error occurs.
   */
  public Object evaluate( String expressionText, boolean isBound, ReportField expressionType, Object validReport ) throws ReportException2
  {

    // The text is parsed again on every call, with evaluation mode 0 and evaluate time 0.
    return parseFormula( expressionText, isBound, 0, validReport, expressionType ).eval();
  }

  /**
   * This convenience method returns a string describing an evaluation time constant.
   *
   * @param value The EvalutateTime to describe.
   * @return String description.
   */
  public static String describeEvaluateTime( int value )
  {
    switch( value )
    {
      case 0 :
        return "before reading records";
      case 1 :
        return "while reading records";
      case 2 :
        return "while printing records";
      default :
        return "unknown evaluate time " + value;
    }
  }

  /**
   * This convenience method returns a string describing a field type.
   *
   * @param value The FormulaType to describe.
   * @return String type describtion.
   */
  public static String describeType( int value )
  {
    // -1 has every bit set, so it must be handled before any flag test.
    if( value == -1 )
    {
      return "UNKNOWN TYPE";
    }

    String ret = "";
    // The bits other than 0x180 hold the base type; 0x80 marks a range and 0x100 an array. Example: 6 | 0x100
    // = 262 gives "NumberArray", and 6 | 0x180 = 390 gives "NumberRangeArray".
    switch( value & ~0x180 )
    {
      case 0 :
        // Base type 0 with flags names only the container, e.g. 256 gives "Array".
        if( isRangeArrayType( value ) )
        {
          return "RangeArray";
        }
        if( isArrayType( value ) )
        {
          return "Array";
        }
        if( isRangeType( value ) )
        {
          return "Range";
        }
        return "No return value";
      case 6 :
        ret += "Number";
        break;
      case 7 :
        ret += "Currency";
        break;
      case 8 :
        ret += "Boolean";
        break;
      case 9 :
        ret += "Date";
        break;
      case 10 :
        ret += "Time";
        break;
      case 11 :
        ret += "String";
        break;
      case 14 :
        ret += "Binary";
        break;
      case 15 :
        ret += "Datetime";
        break;
      case 20 :
        return "Field";
      case 26 :
        return "Number Field";
      case 27 :
        return "Currency Field";
      case 28 :
        return "Boolean Field";
      case 29 :
        return "Date Field";
      case 30 :
        return "Time Field";
      case 31 :
        return "String Field";
      case 35 :
        return "Datetime Field";
      case 1024 :
        ret += "Object";
        break;
      case 1044 :
        return "Object Field";
      case 2048 :
        ret += "Null";
        break;
      // Unlisted base types yield only the flag suffix, or an empty string without flags.
      default :
        break;
    }
    if( isRangeArrayType( value ) )
    {
      ret += "RangeArray";
    }
    else if( isArrayType( value ) )
    {
      ret += "Array";
    }
    else if( isRangeType( value ) )
    {
      ret += "Range";
    }
    return ret;
  }

  /**
   * Returns whether the type has the array flag set.
   *
   * @param type A field formula type.
   * @return True if the type is an array type.
   */
  public static final boolean isArrayType( int type )
  {
    // Without this check -1 would report every flag as set.
    if( type == -1 )
    {
      return false;
    }
    return ( type & 0x100 ) > 0;
  }

  /**
   * Returns whether the type has the range flag set.
   *
   * @param type A field formula type.
   * @return True if the type is a range type.
   */
  public static final boolean isRangeType( int type )
  {
    if( type == -1 )
    {
      return false;
    }
    return ( type & 0x80 ) > 0;
  }

  /**
   * Returns whether the type has both the range and the array flag set.
   *
   * @param type A field formula type.
   * @return True if the type is a range array type.
   */
  public static final boolean isRangeArrayType( int type )
  {
    if( type == -1 )
    {
      return false;
    }
    // Both bits must be set: 0x180 is 384, the range bit 0x80 plus the array bit 0x100.
    return ( type & 0x180 ) == 384;
  }

  /**
   * Copies the variables and the globals into the given pair.
   *
   * @param pair the pair that receives the values
   */
  public void addListeners( VariablePair pair )
  {
    // Variables go to the primary records and globals to the secondary records; shared variables
    // are not included. removeListeners must keep the same mapping.
    tables.getVariables().copyInto( pair.primaryRecords );
    tables.getGlobals().copyInto( pair.secondaryRecords );
  }

  /**
   * Loads the variables and the globals from the given pair.
   *
   * @param pair the pair that holds the values
   */
  public void removeListeners( VariablePair pair )
  {
    // Mirrors addListeners, so each table gets back its own records.
    tables.getVariables().loadFrom( pair.primaryRecords );
    tables.getGlobals().loadFrom( pair.secondaryRecords );
  }

  /**
   * Refreshes the scope of the report variables.
   *
   * @throws ReportException2
   */
  public void registerPrimaryListener() throws ReportException2
  {
    // Scope 1 is used for variables and 2 for globals; each call builds a fresh evaluator.
    tables.getVariables().refreshScope( new ReportFormulaEngine( this, report, symbolTable, getLookup(), null, null ),
                                        1 );
  }

  /**
   * Refreshes the scope of the report global variables.
   *
   * @throws ReportException2
   */
  public void registerSecondaryListener() throws ReportException2
  {
    tables.getGlobals().refreshScope( new ReportFormulaEngine( this, report, symbolTable, getLookup(), null, null ),
                                      2 );
  }

  /**
   * Returns the formulas that depend on the variable with the given name and still belong to the report.
   *
   * @param string the variable name
   * @return the dependent formulas
   */
  public PropertyFormula[] findFieldsByName( String string )
  {

    ArrayList<PropertyFormula> v = new ArrayList<>();
    // A formula that depends on a same-named variable in more than one table is listed once per
    // table.
    Variable var = tables.getVariables().findByName( string );
    if( var != null )
    {
      v.addAll( var.getDependents() );
    }

    Variable global = tables.getGlobals().findByName( string );
    if( global != null )
    {
      v.addAll( global.getDependents() );
    }

    Variable shared = tables.getSharedVariables().findByName( string );
    if( shared != null )
    {
      v.addAll( shared.getDependents() );
    }

    // remove formulas whose owner is no longer part of the report
    ArrayList<ReportContainer> allElements = null;
    // Runs backwards so that removing by index does not skip the next entry.
    for( int idx = v.size() - 1; idx >= 0; idx-- )
    {
      PropertyFormula pf = v.get( idx );

      // Always allow formula fields
      if( report.getReportOptions().findFormulaField( pf.getName() ) != null )
      {
        continue;
      }

      // The element list is fetched only once, and only when an entry is not a formula field.
      if( allElements == null )
      {
        allElements = report.getReportElements();
      }


      ReportElement2 pfo = pf.getPropertyObject();

      // if it's not in the list, and not in any sub-children, remove it.
      if( allElements.indexOf( pfo ) <= -1 )
      {
        // Only the direct children of the listed containers are searched.
        if( pfo instanceof ReportElement && containsField( allElements, (ReportElement)pf.getPropertyObject() ) )
        {
          continue;
        }
        v.remove( idx );
      }
    }

    return v.toArray( new PropertyFormula[v.size()] );
  }


  private boolean containsField( ArrayList<ReportContainer> reportElements, ReportElement field )
  {
    for( ReportContainer cnt : reportElements )
    {
      ReportElement[] fields = cnt.getElements();
      for( ReportElement f : fields )
      {
        if( field.equals( f ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the variable scopes of this engine.
   *
   * @return the variable scopes
   */
  @Override
  public FunctionScopes getScopes()
  {
    return tables;
  }

  /**
   * Returns a matching existing summary field for the expression or creates a new one.
   *
   * @param expression the expression to evaluate
   * @param fieldCntr  position used for exceptions
   * @return a summary field object that encapsulates the expression
   * @throws ReportException2
   */
  @Override
  public SummaryField evaluateFormula( FieldFormula expression, SourceRange fieldCntr ) throws ReportException2
  {
    // get sum and group name
    String sumName, fmName;
    // The field is either a ReportField or a prefixed name; stripPrefix gives null for a name
    // without a known prefix.
    if( expression.getField() instanceof ReportField )
    {
      ReportField term = (ReportField)expression.getField();
      sumName = term.getName();
      fmName = term.getQualifiedName();
    }
    else
    {
      sumName = stripPrefix( (String)expression.getField(), ReportEngine2.getFieldTypeByPrefix( (String)expression.getField() ) );
      fmName = (String)expression.getField();
    }
    ReportDatabase summaryFields = report.getReportOptions();
    String fieldName = expression.getTableName();
    String groupName = expression.getGroup();
    String fourthArg = stripPrefix( fieldName, ReportEngine2.getFieldTypeByPrefix( fieldName ) );
    String secondArg = stripPrefix( groupName, ReportEngine2.getFieldTypeByPrefix( groupName ) );
    int thirdArg = expression.getNth();
    // A missing, failing or non-numeric Nth formula counts as 0.
    int nth = evaluateInt( expression.getNthFormula() );
    int index = expression.getSummaryIndex();

    // make an unique name for new summary Fields
    String fieldlabel = makeUniqueName( expression.getNth(), summaryFields, fmName, fourthArg, secondArg );

    // try to get the group on which to summarize;
    // the exception is only thrown if no matching summary field exists
    ReportException2 pe = null;
    AreaPairRenderer group = null;
    try
    {
      // A group error is held back; it only matters if no existing summary field matches.
      group = resolveGroup( fieldCntr, groupName, index );
    }
    catch( ReportException2 rex )
    {
      pe = rex;
    }
    if( group != null )
    {
      // The print section of the group replaces the summary index, in the expression too, so the
      // lookup below and later parses use it.
      expression.setSummaryIndex( group.getPrintSection() );
      index = group.getPrintSection();
    }
    // try to find existing ones first
    SummaryField summaryField = summaryFields.findMatchingSummary( expression.getNth(), sumName, fourthArg, secondArg,
                                                                nth, index );

    if( summaryField == null )
    {
      // create a new one from scratch
      ReportField sumField = report.findField( true, fmName );
      if( sumField == null )
      {
        // A missing field is reported before any deferred group error.
        throw FormulaException.create( ErrorCode.FieldRequired, fieldCntr );
      }

      ReportField secondField = null;
      if( fieldName != null )
      {
        secondField = report.findField( true, fieldName );
        if( secondField == null )
        {
          throw FormulaException.create( ErrorCode.FieldRequired, fieldCntr );
        }
      }

      // the group could not be resolved
      if( pe != null )
      {
        // Rethrown only now, after both fields are known to exist.
        throw pe;
      }

      summaryField = summaryFields.addSummaryField( sumField, thirdArg, fieldlabel );
      summaryField.setSummaryNth( nth );
      if( secondField != null )
      {
        summaryField.setSecondField( secondField );
      }
      if( group != null )// still null, if summarize on record
      {
        summaryField.setFormat( group );
      }

      ReportElementUtils.setEnabledFlag( summaryField, true );
    }

    // Mark this field as "created as a result of parsing this formula"
    if( summaryField.isIncluded() )
    {
      // The field is recorded once, and only if it is included, whether it was found or just
      // created.
      addCreatedField( summaryField );
    }
    return summaryField;
  }

  /**
   * Find the group if the group name is given.
   * <p/>
   * The group is searched by the field of the group and by its print section.
   *
   * @param cntr        position used for exceptions
   * @param groupName   the group name, may be null
   * @param groupPrintSec the print-section of the group, -1 if not given
   * @return the group or null if group name was null
   * @throws ReportException2 if the field to the group was not found or
   *                          if the group can not be found or is not unique
   * @see #getTypeName(int)
   * @see Group#getPrintSection()
   */
  private AreaPairRenderer resolveGroup( SourceRange cntr, String groupName, int groupPrintSec ) throws ReportException2
  {
    // Order of checks: an exact match on field and print section wins. Without a print section
    // (-1), a single group on the field is taken and several raise GroupTypeRequired. With a print
    // section and no match, GroupRequiredWithType is raised; with neither, GroupRequired.
    AreaPairRenderer group = null;
    if( groupName != null )
    {
      ReportField groupField = report.findField( true, groupName );
      if( groupField == null )
      {
        throw FormulaException.create( ErrorCode.FieldRequired, cntr );
      }
      // A print section of -1 matches only a group whose own print section is -1.
      group = findGroup( report, groupField, groupPrintSec );
      if( group == null )
      {
        List<AreaPairRenderer> groups = findGroups( report, groupField );
        if( groups.size() == 1 && groupPrintSec == -1 )
        {
          return groups.get( 0 );
        }
        if( groups.size() > 1 && groupPrintSec == -1 )
        {
          throw FormulaException.create( ErrorCode.GroupTypeRequired, cntr, groupField.getName() );
        }
        if( groupPrintSec != -1 )
        {
          String typeName = getTypeName( groupPrintSec );
          throw FormulaException.create( ErrorCode.GroupRequiredWithType, cntr, groupField.getName(), typeName );
        }
        throw FormulaException.create( ErrorCode.GroupRequired, cntr, groupField.getName() );
      }
    }
    return group;
  }

  /**
   * Returns the name of the option code with the given value.
   *
   * @param sectionId the value of the option code
   * @return the name or "Unknown".
   */
  private String getTypeName( int sectionId )
  {
    // The first entry with that value wins, in the iteration order of the map; the values must be
    // Integer.
    for( Map.Entry<?, ?> pairs : FunctionRegistry.optionCodes.entrySet() )
    {
      if( ( (Integer)pairs.getValue() ).intValue() == sectionId )
      {
        return (String)pairs.getKey();
      }
    }
    return "Unknown";
  }

  /**
   * This Method adds a summary-field to the list of created fields, here
   * in this class, if it is not already contained.
   *
   * @param summaryField the created summary field
   */
  private void addCreatedField( SummaryField summaryField )
  {
    // The contains check keeps the list free of duplicates.
    if( !createdFields.contains( summaryField ) )
    {
      createdFields.add( summaryField );
    }
  }

  /**
   * Removes the first character of the text, except for the field type 14.
   *
   * @param text   the text
   * @param prefix the field type of the prefix; for a type below 1 null is returned
   * @return the stripped text or null
   * @see ReportEngine2#getFieldTypeByPrefix(String)
   */
  private String stripPrefix( String text, int prefix )
  {
    // Both a null text and a prefix type below 1 give null.
    if( prefix < 1 || text == null )
    {
      return null;
    }
    // Example: "xName" becomes "Name"; for type 14 the text is kept whole.
    return prefix != 14 ? text.substring( 1 ) : text;
  }

  /**
   * Resolve {@link FormulaNode} to a number.
   *
   * @param node     to resolve
   * @return the number as int, 0 if the node is null, fails or is not a number
   */
  private int evaluateInt( FormulaNode node )
  {
    if( node == null )
    {
      return 0;
    }
    try
    {
      Object obj = node.evaluate( new ReportFormulaEngine( this, report, symbolTable, getLookup(), null, null ) );
      if( !( obj instanceof Number ) )
      {
        return 0;
      }
      // intValue truncates, so 2.9 becomes 2.
      return ( (Number)obj ).intValue();
    }
    catch( Exception re )
    {
      // Any exception, not only report errors, yields 0.
      return 0;
    }
  }

  /**
   * Make a unique name for the new {@link SummaryField} by appending " #n" to the description.
   *
   * @param summaryIndex the summary operation
   * @param summaryFields the report fields
   * @param sumName the name of the summarized field
   * @param fourthArg the name of the second field
   * @param thirdArg the name of the group field
   * @return unique name for summary field
   */
  private String makeUniqueName( int summaryIndex, ReportDatabase summaryFields, String sumName, String fourthArg, String thirdArg )
  {
    int num = 0;
    String result;
    // The first try is the bare description, then " #1", " #2" and so on are appended until the
    // name is free. If "desc" and "desc #1" exist, "desc #2" is returned.
    do
    {
      result = SummaryField.buildDescription( sumName, thirdArg, summaryIndex, fourthArg ) + ( num == 0 ? "" : " #" + num );
      num++;
    }
    while( summaryFields.hasFieldNamed( 11, result ) );
    return result;
  }

  /**
   * Locate the {@link Group} based on the {@link ReportField} and on the
   * print section.
   *
   * @param report The report to search in.
   * @param field  The field of the group
   * @param groupPrintSec the print section of the group
   * @return A group or null, if the group can not be found.
   * @throws ReportException2
   */
  private AreaPairRenderer findGroup( ReportBase report, ReportField field, int groupPrintSec ) throws ReportException2
  {
    if( field == null )
    {
      return null;
    }
    // Null groups and groups without a field are skipped.
    for( int i = 0; i < report.getGroupCount(); i++ )
    {
      AreaPairRenderer group = report.getGroup( i );
      if( group == null || group.getField() == null )
      {
        continue;
      }
      if( group.getField().equals( field ) && group.getPrintSection() == groupPrintSec )
      {
        return group;
      }
    }
    return null;
  }

  /**
   * Locate all {@link Group}s based on the {@link ReportField}.
   *
   * @param report The report to search in.
   * @param field  The field of the groups
   * @return the groups on the field, empty if none can be found.
   * @throws ReportException2
   */
  private List<AreaPairRenderer> findGroups( ReportBase report, ReportField field ) throws ReportException2
  {
    List<AreaPairRenderer> result = new ArrayList<AreaPairRenderer>();

    if( field == null )
    {
      return result;
    }
    for( int i = 0; i < report.getGroupCount(); i++ )
    {
      AreaPairRenderer group = report.getGroup( i );
      if( group == null || group.getField() == null )
      {
        continue;
      }
      if( group.getField().equals( field ) )
      {
        result.add( group );
      }
    }
    return result;
  }

  /**
   * This method returns a list the summary fields that were created as a side
   * effect of parsing formulas.
   *
   * @return List of summary fields created.
   */
  public ArrayList<SummaryField> getCreatedFields()
  {
    // The live list is returned, so changes by the caller affect this engine.
    return createdFields;
  }


  /**
   * Return the symbol table of this engine.
   *
   * @return The symbol table.
   */
  public ValueComparator getSymbolTable()
  {
    return symbolTable;
  }

  /**
   * Collects the string value of a constant formula node as translation key.
   * Other nodes are ignored.
   *
   * @param node A formula node.
   */
  @Override
  public void setValue( FormulaNode node )
  {

    // Only string constants are collected; other node kinds and non-string values are ignored.
    if( node != null && node instanceof FormulaConstant )
    {
      try
      {
        Object value = ( (FormulaConstant)node ).evaluate( createIndexEvaluator() );
        if( value != null && value instanceof String )
        {

          // Created with the first key, so getTranslationKeys returns null until then.
          if( translationKeys == null )
          {
            translationKeys = new HashSet<String>();
          }
          translationKeys.add( (String)value );
        }
      }
      catch( ReportException2 e )
      {
        // Evaluation failures are dropped and logged only when warnings are enabled.
        if( ReportHelper.isWarning() )
        {
          ReportHelper.warn( "Could not index translation key '" + node + "'" );
        }
      }
    }
  }

  /**
   * Return the translation keys that have been collected.
   *
   * @return The set of translation keys or null if none was collected.
   */
  public Set<String> getTranslationKeys()
  {
    return translationKeys;
  }


  /**
   * Creates and parses a formula for the given formula element, bound to the current data source.
   *
   * @param node the formula element
   * @param env  the context object
   * @param fld  the default field of the formula
   * @return the parsed formula
   * @throws ReportException2
   */
  public final FormulaEngine parseNode( FormulaElement node, Object env, ReportField fld ) throws ReportException2
  {

    // bind the engine to the execution environment
    GroupedDataSource cursor;
    // Inside a render session the formula reads from the cursor bound to that session; otherwise
    // it reads from the report's own cursor.
    if( RenderSessionContext.exists() )
    {
      cursor = RenderSessionContext.current().getDataSource( report );
    }
    else
    {
      cursor = report.getDataCursor();
    }

    FormulaEngine expressionFormula = new CrosstabFormula( cursor, report, fld, env );
    expressionFormula.setCallFrame( node );
    expressionFormula.parse();
    return expressionFormula;
  }

  /**
   * Creates an unparsed formula for the given text.
   *
   * @param text1       String
   * @param bounded     true if fomula is bound and the signature of vars and globals must not be corrected.
   * @param evalMode    the evaluation mode
   * @param evalWhen    contains EvaluateTime
   * @param reOrPt      : reportengine or property formula
   * @param defaultType type of formula
   * @return FormulaEngine
   * @throws ReportException2
   */
  public final FormulaEngine createFormula( String text1, boolean bounded, int evalMode, int evalWhen, Object reOrPt,
                                            ReportField defaultType ) throws ReportException2
  {
    // Returned unparsed; the caller must call parse(), as parseFormulaWithFlags does.
    ReportFormulaEngine f = new ReportFormulaEngine( this, report, symbolTable, getLookup(), reOrPt, defaultType );
    f.setEvalMode( evalMode );
    f.setBoundState( bounded );
    f.setFormulaText( text1 );
    f.setEvalWhen( evalWhen );
    return f;
  }

  /**
   * Creates and parses a formula.
   * <p/>
   * It is basically the same as a method {@link #parseFormula(String, boolean, int, Object, ReportField)}, but
   * also allows to set the evaluate time.
   *
   * @param expression  an formula expression
   * @param bounded     true if fomula is bound and the signature of vars and globals must not be corrected.
   * @param evalMode    the evaluation mode
   * @param evalWhen    :EvaluateTime
   * @param reOrPt      :reportengine or property formula
   * @param defaultType type of formula
   * @return formula parser
   * @throws ReportException2
   */
  public final FormulaNode2 parseFormulaWithFlags( String expression, boolean bounded, int evalMode,
                                                   int evalWhen, Object reOrPt, ReportField defaultType )
      throws ReportException2
  {
    // create compiler context
    FormulaEngine f = createFormula( expression, bounded, evalMode, evalWhen, reOrPt, defaultType );
    // parse
    f.parse();

    return f;
  }

  /**
   * Creates and parses a formula with the evaluate time 0.
   *
   * @param expression formula text
   * @param bounded    true if fomula is bound and the signature of vars and globals must not be corrected.
   * @param evalMode   the evaluation mode
   * @param reOrPt     reportengine or property formula
   * @param type       formula field type
   * @return formula node
   * @throws ReportException2
   */
  public final FormulaNode2 parseFormula( String expression, boolean bounded, int evalMode, Object reOrPt,
                                          ReportField type ) throws ReportException2
  {
    return parseFormulaWithFlags( expression, bounded, evalMode, 0, reOrPt, type );
  }

  /**
   * Creates an evaluator with the given function resolver.
   *
   * @param resolver    the function resolver
   * @param typeNode    reportengine or property formula
   * @param defaultType default field of the formula
   * @return the evaluator
   */
  public ReportFormulaEngine createEvaluator( FunctionResolver resolver, Object typeNode, ReportField defaultType )
  {
    return new ReportFormulaEngine( this, report, symbolTable, resolver, typeNode, defaultType );
  }

  /**
   * Creates a new evaluator without context object and default field.
   *
   * @return the evaluator
   */
  protected EvalContext createIndexEvaluator()
  {
    // A new evaluator on each call, unlike the shared one from getCalcOptions.
    return new ReportFormulaEngine( this, report, symbolTable, getLookup(), null, null );
  }

  /**
   * Get the evaluator for the formula engine, created on first use.
   *
   * @return the evaluator
   */
  @Override
  public synchronized EvalContext getCalcOptions()
  {
    // Synchronized so that concurrent first calls create only one shared evaluator.
    if( evaluator == null )
    {
      evaluator = new ReportFormulaEngine( this, report, symbolTable, getLookup(), null, null );
    }
    return evaluator;
  }

  /**
   * Creates a debugger from the debug objects in the properties of the report.
   *
   * @return The FormulaDebugger or null if the report or one of the debug objects is missing.
   */
  public FormulaDebugger createDebugger()
  {
    if( report == null || report.getDocument() == null )
    {
      return null;
    }

    // Get the configuration properties
    ReportEngine cm = report.getDocument();
    Properties pr = cm.getDefaultProperties();
    Properties dbgr = pr;
    try
    {
      // For a subreport the callback comes from the parent's properties. If the parent cannot be
      // reached, the report's own properties are used.
      if( cm.isSubreport() )
      {
        dbgr = cm.getParentEngine().getDefaultProperties();
      }
    }
    catch( ReportException2 pe )
    {
      // ignore this exception
    }

    // The reference table and the breakpoint provider always come from this report's own
    // properties.
    FormulaReferences rt = (FormulaReferences)pr.get( "ReferencesTable" );
    DebugState bpis = (DebugState)pr.get( "BreakPointProvider" );
    // the callback is taken from the main report
    DebugCallback dbg = (DebugCallback)dbgr.get( "DebugExecutionCallback" );
    if( rt == null || bpis == null || dbg == null )
    {
      return null;
    }

    // run mode toggle
    DebugContext.ExecutionMode initialContext = DebugContext.ExecutionMode.RUN;
    // A new debugger is built on every call, so getDebugger never returns a cached one.
    return new FormulaDebugger( report.getDocument(), rt, bpis, dbg, initialContext );
  }

  /**
   * Returns the syntax parser for array or scalar syntax, created on first use.
   *
   * @param arrayType do we need a array type.
   * @return The syntax parser
   */
  @Override
  public final SyntaxParser getTypeMap( boolean arrayType )
  {
    // The parsers are transient and built on first use, so they are recreated after
    // deserialization.
    if( arrayType )
    {
      if( this.arrayType == null )
      {
        this.arrayType = SyntaxParser.forSyntax( 1002 );
      }
      return this.arrayType;
    }

    if( scalarType == null )
    {
      scalarType = SyntaxParser.forSyntax( 1001 );
    }
    return scalarType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Locale getTextLocale()
  {
    return report.dataLocale;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Locale getDateLocale()
  {
    return report.locale;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Locale getNumberLocale()
  {
    return report.defaultLocale;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserFunctionImpl getFunction( String name )
  {
    return (UserFunctionImpl)report.getReportOptions().findUserFunction( name );
  }

  /**
   * Checks that the name can be used for a user function: it must be a single literal in both syntaxes and
   * must not be a formula or a built-in function.
   *
   * @param name the function name
   */
  @Override
  public void removeFunction( String name )
  {
    if( name == null || name.length() == 0 )
    {
      ArgumentExceptions.invalidArgument( (Object)"null", "name", (ErrorCode)null );
    }
    // make sure, the name is valid
    try
    {
      // The name must tokenize to exactly two tokens, the first of type 301, in both syntaxes. A
      // tokenizer failure also rejects it.
      List<Token> t1 = TokenizerBase.forSyntax( 1001 ).tokenize( name );
      if( t1.size() != 2 || t1.get( 0 ).getType() != 301 )
      {
        throw ArgumentExceptions.invalidArgument( (Object)name, "name", (ErrorCode)null );
      }
      t1 = TokenizerBase.forSyntax( 1002 ).tokenize( name );
      if( t1.size() != 2 || t1.get( 0 ).getType() != 301 )
      {
        throw ArgumentExceptions.invalidArgument( (Object)name, "name", (ErrorCode)null );
      }
    }
    catch( FormulaException fe )
    {
      throw ArgumentExceptions.invalidArgument( (Object)name, "name", (ErrorCode)null );
    }
    // we can't define functions which have been defined as formula
    if( getLookup().resolve( name ) != null )
    {
      throw ArgumentExceptions.invalidArgument( (Object)name, "name", (ErrorCode)null );
    }
    // Names of built-in functions are reserved.
    if( FunctionRegistry.idOf( name ) >= 0 )
    {
      throw ArgumentExceptions.invalidArgument( (Object)name, "name", (ErrorCode)null );
    }
  }

  /**
   * Return the function resolver of this engine, created on first use.
   *
   * @return The {@link FunctionResolver} used by this formula engine.
   */
  public FunctionResolver getLookup()
  {
    // lookup is transient, so it is rebuilt here after deserialization.
    return lookup == null ? ( lookup = new FunctionResolver( this ) ) : lookup;
  }


  /**
   * Replaces the user function name word with newWord in all formulas of the given section item.
   *
   * @param word    the word to replace
   * @param newWord the string to replace the word with
   * @param cont    the report part to change all the formula fields in.
   */
  @Override
  public void registerFunction( String word, String newWord, SectionItem cont )
  {
    // Only parents that are formula elements are changed.
    for( SectionContainer workElem : cont.getParents() )
    {
      if( workElem instanceof PropertyFormula )
      {
        PropertyFormula o = (PropertyFormula)workElem;
        List<FormulaToken> toks = FormulaHighlighter.create( report.getDocument() ).highlightExpression( o, null );
        String name = o.getIdentifier();
        // Each replacement shifts the later text by this many characters; replacing "f" with
        // "func" shifts it by 3.
        int offset = newWord.length() - word.length();
        // Holds the sum of the shifts made so far, which maps token positions of the original text
        // onto the edited text. This relies on the tokens arriving in ascending start order.
        int chinese = 0;
        boolean hasChanged = false;
        // shift the following positions by the length difference of the replacements already made
        for( FormulaToken tok : toks )
        {
          if( tok.getType() == FormulaToken.TokenType.userFunction )
          {
            // replace the part
            String s = name.substring( tok.getStart() + chinese, tok.getStart() + tok.getLength() + chinese );
            // The match ignores case, so every spelling of the word is replaced.
            if( word.equalsIgnoreCase( s ) )
            {
              name = name.substring( 0, tok.getStart() + chinese ) + newWord
                  + name.substring( tok.getStart() + tok.getLength() + chinese );
              chinese += offset;
              hasChanged = true;
            }
          }
        }
        if( hasChanged )
        {
          // Stored only if something was replaced.
          o.setName2( name );
        }
      }
    }
  }

  /**
   * Sets the function set and passes the given value to the report.
   * If you set the functions to <code>null</code> the function set is initialized with
   * the default function set.
   *
   * @param functions the function set, <code>null</code> initializes the default function set
   */
  public void setFunctions( FunctionIndex functions )
  {
    if( functions != null )
    {
      this.functions = functions;
    }
    else
    {
      this.functions = new ReflectiveFunctionRegistry( ReportEnvironment.getDefaultReportFolder(), servletTypes );
    }
    report.setFormulaSettings( functions );
  }

  /**
   * Returns the function set of this engine.
   *
   * @return the current function set for this formula engine
   * @see #setFunctions(FunctionIndex)
   */
  @Override
  public FunctionIndex getProblemSet()
  {
    return functions;
  }

  /**
   * Return a debugger on this parser instance
   *
   * @return debugger or null
   * @see #createDebugger()
   */
  @Override
  public FormulaDebugListener getDebugger()
  {
    // create debugger object
    return createDebugger();
  }

  /**
   * Create a parsed formula for the given formula element.
   *
   * @param base   the formula element
   * @param node   the context object
   * @param global Default field for formula. May be null in text field.
   * @return the parsed formula
   * @throws ReportException2 if an error occurs.
   */
  @Override
  public FormulaNode2 createNode( FormulaElement base, Object node, ReportField global ) throws ReportException2
  {
    // Same as parseNode, so the formula is bound to the session cursor when a render session
    // exists.
    return parseNode( base, node, global );
  }
}
