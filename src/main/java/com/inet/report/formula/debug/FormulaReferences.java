/*
 * Keeps the table of what a formula reads, namely local and global variables, report fields and
 * special fields, with one Reference per item holding a value the debugger shows and edits.
 * collectReferences walks a parsed tree and registers entries under string keys from variableKey
 * and referenceKey. It keeps the values of existing entries whose value type is unchanged and
 * marks every entry it finds as used. evaluateFormula clears the used flags and parses debug info
 * text before collecting, while applyFormulaChanges rebinds parameter variables. Listeners hear
 * onReferencesRefreshed when a run created entries and valueChanged otherwise, and getReferences
 * returns entries sorted used-first, then by type and name.
 */
package com.inet.report.formula.debug;

import com.inet.report.ReportEnvironment;
import com.inet.report.RangeValue;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.SpecialField;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaNode2;
import com.inet.report.formula.TypedTreeIterator;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.ParameterList;
import com.inet.report.formula.node.FunctionNode;
import com.inet.report.formula.node.Variable;
import com.inet.report.formula.numeric.BigNumber;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * List of all used variables of a formula.
 * 
 */
public class FormulaReferences implements Serializable
{
    /**
     * Listener for changes of the references.
     */
    public interface ReferenceListener
    {

        /**
         * Called after a run that created at least one new reference.
         */
        void onReferencesRefreshed();

        /**
         * Called after a run that only updated existing references.
         */
        void valueChanged();
    }

    /**
     * One reference
     */
    public class Reference implements Serializable, Comparable
    {
        /**
         * Kind of source; it selects the key prefix and, for variables, whether the value comes
         * from a variable holder.
         */
        private ReferenceType type;

        /**
         * Value type code: the low seven bits select the base type, and bits 0x80 and 0x100 mark
         * range and array, as valueTypeName spells out.
         */
        private int valueType;

        /**
         * Operation of a SpecialField, set only by load for special references; FormulaDebugger
         * uses it to find the field.
         */
        private int specialId;

        private String name;

        /**
         * NO_VALUE until a value is known; resolveValue reports that state as null.
         */
        private Object value = NO_VALUE;

        /**
         * Bound variable holder for variable references, null for field references.
         */
        private FormulaVariableHolder variable;

        /**
         * True when the last collection run found this entry; evaluateFormula resets it and
         * sorting puts used entries first.
         */
        private boolean used = true;

        /**
         * Turns this entry into a variable reference and drops any cached value, so resolveValue
         * reads the holder or the context's locals afresh.
         */
        private void bind( FormulaVariableHolder holder, EvalContext ctx )
        {
            type = ReferenceType.variable;
            valueType = holder.getResultType( ctx );
            name = holder.getName();
            variable = holder;
            value = NO_VALUE;
            resolveValue( ctx );
        }

        private void load( ReportField field )
        {

            // Field type codes map to kinds as in referenceKey, except that an unmatched code
            // leaves type as it was instead of falling back to databaseField.
            switch( field.getType() )
            {
                case 16:
                    type = ReferenceType.prompt;
                    break;
                case 14:
                    type = ReferenceType.databaseField;
                    break;
                case 13:
                    type = ReferenceType.formula;
                    break;
                case 12:
                    type = ReferenceType.group;
                    break;
                case 10:
                    type = ReferenceType.special;
                    specialId = ( (SpecialField)field ).getOperation();
                    break;
                case 11:
                    type = ReferenceType.summary;
                    break;
                case 17:
                    type = ReferenceType.sqlField;
                    break;
            }
            valueType = field.getValueType();
            name = field.getName();
            // array types need at least one value in array.
            if( ( valueType & ( 0x100 | 0x80 ) ) == ( 0x100 | 0x80 ) )
            {
                // Array and range bits together give a one-element array holding a range from the
                // default to itself, e.g. valueType 0x186 gives an array with a zero-to-zero
                // number range.
                value = new Object[]{new RangeValue( defaultValue( valueType ), defaultValue( valueType ) )};
            }
            else if( ( valueType & 0x80 ) != 0 )
            {
                // Range only: a range from the default to the default.
                value = new RangeValue( defaultValue( valueType ), defaultValue( valueType ) );
            }
            else if( ( valueType & 0x100 ) != 0 )
            {
                // Array only: a single default element.
                value = new Object[]{defaultValue( valueType )};
            }
            else
            {
                // Any existing value is overwritten here, which is why updateReference restores
                // the old value after loading.
                value = defaultValue( valueType );
            }

        }

        /**
         * Gives a placeholder of the right Java type for this entry's base type: true for boolean,
         * empty bytes or string, zero BigNumber for currency and number, current time for date and
         * time, epoch zero for datetime, null otherwise.
         */
        private Object defaultValue( int valueType2 )
        {
            switch( valueType & 0x7f )
            {
                case 8:
                    return Boolean.TRUE;
                case 14:
                    return new byte[0];
                case 7:
                    return BigNumber.valueOf( 0.0, true );
                case 9:
                    return new Date();
                case 15:
                    return new Timestamp( 0L );
                case 6:
                    return BigNumber.valueOf( 0.0, false );
                case 11:
                    return "";
                case 10:
                    return new java.sql.Date( new Date().getTime() );
                case 1024:
                    return null;
            }
            return null;
        }

        public int getValueType()
        {
            return valueType;
        }

        public int getSpecialId()
        {
            return specialId;
        }

        public String getValueTypeName()
        {
            return valueTypeName( valueType );
        }

        public String getName()
        {
            return name;
        }

        public ReferenceType getType()
        {
            return type;
        }

        /**
         * Orders used entries before unused ones, then by ReferenceType declaration order, then by
         * name; a used formula reference sorts before an unused variable, and among used entries a
         * variable precedes a formula.
         */
        public int compareReference( Reference o )
        {
            if( o.used != used )
            {
                return -Boolean.compare( used, o.used );
            }
            int typeCmp = Integer.compare( type.ordinal(), o.type.ordinal() );
            if( typeCmp != 0 )
            {
                return typeCmp;
            }
            return name.compareTo( o.name );
        }

        /**
         * Reads without a context, so only a report variable is refreshed; any other entry returns
         * its cached value.
         */
        public Object getValue()
        {
            return resolveValue( null );
        }

        /**
         * resolve value for variables
         * 
         * @param ctx the evaluation context, can be null
         * @return the current value
         */
        Object resolveValue( EvalContext ctx )
        {
            // Reference to report variable
            if( variable instanceof Variable )
            {
                // Report variables hold their own value and are read on every call, overwriting
                // the cache.
                value = variable.getValue( ctx );
            }
            // Reference to formula variable
            else
            {
                // Formula locals are fetched only once: a cached value, a missing context or a
                // non-variable entry returns the cache, with NO_VALUE mapped to null.
                if( value != NO_VALUE || ctx == null || getType() != ReferenceType.variable )
                {
                    return value == NO_VALUE ? null : value;
                }
                VariableTable variables = ctx.getLocals();
                if( variables == null )
                {
                    return value == NO_VALUE ? null : value;
                }
                // Looks the variable up by name in the context's local table; if it is missing the
                // value stays NO_VALUE and null is returned.
                Variable var = variables.findByName( variable.getName() );
                if( var != null )
                {
                    value = var.getValue( ctx );
                }
            }
            return value == NO_VALUE ? null : value;
        }

        /**
         * Without a context only report variables are written through; other entries keep the new
         * value in the cache, which resolveValue then returns to FormulaDebugger for substitution.
         */
        public void setValue( Object value )
        {
            storeValue( value, null );
        }

        void storeValue( Object value, EvalContext ctx )
        {
            // Reference to report variable
            this.value = value;
            // The cache is updated first; report variables are then assigned directly, formula
            // locals through the context's local table when a context is given.
            if( variable instanceof Variable )
            {
                variable.assignValue( value, null );
            }
            // Reference to formula variable
            else
            {
                if( ctx == null || getType() != ReferenceType.variable )
                {
                    return;
                }
                VariableTable variables = ctx.getLocals();
                if( variables == null )
                {
                    return;
                }
                Variable var = variables.findByName( variable.getName() );
                if( var != null )
                {
                    var.assignValue( value, ctx );
                }
            }
        }

        public boolean isUsed()
        {
            return used;
        }

        /**
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            // Uses name and type only, so entries equal under compareReference hash alike.
            return name.hashCode() + type.hashCode();
        }

        /**
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals( Object obj )
        {
            if( !( obj instanceof Reference ) )
            {
                return false;
            }
            // Equality follows compareReference, so the used flag is part of it.
            return compareReference( (Reference)obj ) == 0;
        }

        /**
         * special string to value converter. Strings and dates are converted
         * to formula literals if needed.
         * 
         * @param content the text to convert
         * @throws ReportException2
         */
        public void setValueFromText( String content ) throws ReportException2
        {
            // Empty text clears the cache to null without parsing and without writing to a
            // variable.
            if( content.length() == 0 )
            {
                value = null;
                return;
            }
            int valueType = getValueType();
            // The text is turned into a formula literal and evaluated by the formula parser; only
            // string, date, datetime and time types are wrapped first.
            switch( valueType )
            {
                case 11:
                    if( !content.startsWith( "'" ) || !content.endsWith( "'" ) || content.length() < 2 )
                    {
                        // Text not already in single quotes is quoted with embedded quotes
                        // doubled, e.g. it's becomes 'it''s'.
                        content = "'" + content.replace( "'", "''" ) + "'";
                    }
                    break;
                case 9:
                case 15:
                case 10:
                    // Trimmed and lowercased, then wrapped in # unless it starts with #, date or
                    // time, e.g. x becomes #x#.
                    content = content.trim().toLowerCase();
                    if( !content.startsWith( "#" ) && !content.startsWith( "date" ) && !content.startsWith( "time" ) )
                    {
                        content = '#' + content + '#';
                    }
                    break;
            }

            // Parsed as a standalone expression; the value of evalInt(false) is then compared with
            // this entry's value type.
            FormulaNode2 node = getFormulaFactory().parseFormula( content, false, 0, null, null );
            node.parse();

            int evalType = node.evalInt( false );
            // Accepts an exact match, or a datetime (15) result for a date (9) reference; a
            // mismatch stores nothing.
            if( evalType == valueType || ( valueType == 9 && evalType == 15 ) )
            {
                storeValue( node.eval(), null );
            }
            else
            {
                System.err.println( "Invalid Valuetype!" );
            }
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            return "Ref to " + getType() + " " + getName() + ", " + ( isUsed() ? "used" : "unused" );
        }

        /**
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo( Object obj )
        {
            // Non-Reference arguments fail with ClassCastException.
            Reference ref = (Reference)obj;
            return compareReference( ref );
        }
    }

    /**
     * Declaration order is the sort order compareReference applies after the used flag.
     */
    public enum ReferenceType {
        variable, databaseField, formula, group, prompt, summary, sqlField, special;
    }

    /**
     * The default name of the stored reference table.
     */
    public static final String REFERENCES_TABLE_NAME = "ReferencesTable";

    /**
     * Specialv alue to indicate that, currrently, a real value isn't available.
     */
    private static final Object NO_VALUE = new Object();

    /**
     * List of connected listeners.
     */
    private transient Map<ReferenceListener, Object> listeners;

    /**
     * All currently used references in the last evaluation.
     */

    private Map<String, Reference> references = new HashMap<>();

    /**
     * Source of the formula factory and of the report fields that special-field nodes resolve to.
     */
    private ReportEngine report;

    /**
     * Transient and rebuilt by getFormulaFactory on first use, including after deserialization.
     */
    private transient FormulaEngine2 formulaFactory;

    /**
     * Create a new reference instance.
     * 
     * @param report the engine
     */
    public FormulaReferences( ReportEngine report )
    {
        this.report = report;
    }

    /**
     * Listen the connected event.
     * 
     * @param listener
     */
    public void addListener( ReferenceListener listener )
    {
        // Listeners are weak keys, so a listener no longer referenced elsewhere drops out without
        // removeListener; the value object is only a placeholder.
        if( listeners == null )
        {
            listeners = new WeakHashMap<>();
        }
        listeners.put( listener, new Object() );
    }

    /**
     * Remove a connected listener
     * 
     * @param listener
     */
    public void removeListener( ReferenceListener listener )
    {
        if( listeners == null )
        {
            return;
        }
        listeners.remove( listener );
    }

    private void notifyListeners( boolean added )
    {
        if( listeners == null )
        {
            return;
        }
        // Each listener hears exactly one of the two events per call; the flag says whether any
        // new entry was created.
        Iterator<ReferenceListener> listenerIt = listeners.keySet().iterator();
        while( listenerIt.hasNext() )
        {
            ReferenceListener listener = listenerIt.next();
            if( added )
            {
                listener.onReferencesRefreshed();
            }
            else
            {
                listener.valueChanged();
            }
        }
    }

    private FormulaEngine2 getFormulaFactory()
    {
        if( formulaFactory == null )
        {
            formulaFactory = ReportEnvironment.getFormulaFactory( report );
        }
        return formulaFactory;
    }

    /**
     * start new formula evaluation
     * 
     * @param context the formula to evaluate, null only clears the usage flags
     */
    public void evaluateFormula( FormulaDebugInfo context )
    {
        // reset usage counter
        for( Reference ref : references.values() )
        {
            // Every entry is first marked unused; collection marks the ones still referenced, so
            // stale entries stay in the table but sort after used ones.
            ref.used = false;
        }

        // NULL is special case, only clear last stats
        if( context == null )
        {
            // applyFormulaChanges passes null to reset only the flags.
            return;
        }

        // transform info to use formula engine
        try
        {
            // The debug info becomes a strict engine whose call frame is the debugged formula; the
            // engine itself then serves as the evaluation context.
            FormulaEngine engine = getFormulaFactory().createFormula( context.getText(), context.isExpression(), context.getKind(),
                    context.getMode(), context.getValue(), context.getContext() );
            engine.setStrict( true );
            engine.setCallFrame( context.getFormula() );

            // For an optimized formula the stored result is cleared and the engine parses the text
            // again before collection.
            if( context.getFormula().isOptimized() )
            {
                context.getFormula().setResult( null );

                engine.parse();
            }

            collectReferences( engine, context.getName(), engine.getParsedFormula() );
        }
        catch( ReportException2 e )
        {
            // invalid formula, old values are in effect
        }
    }

    /**
     * collect all references of the formula text
     * 
     * @param ctx the evaluation context, can be null
     * @param formulaName the name of the formula
     * @param parsedFormula the parsed formula
     * @throws ReportException2
     */
    protected void collectReferences( EvalContext ctx, String formulaName, FormulaNode parsedFormula ) throws ReportException2
    {
        // Nodes and fields handled in this run, so repeated occurrences in the tree register only
        // once.
        Set<Object> usedRefs = new HashSet<>();
        // parsing errors or no parsedFormula in ctx?
        if( parsedFormula == null )
        {
            // Without a tree nothing changes and no listener is notified.
            return;
        }

        boolean fireEvent = false;

        // first get and store all local variables
        TypedTreeIterator<Variable> localVariables = new TypedTreeIterator<>( parsedFormula, Variable.class );
        while( localVariables.hasNext() )
        {
            Variable var = localVariables.nextElement();
            if( usedRefs.contains( var ) )
            {
                continue;
            }
            // Variables with scope 0 are keyed under the formula name; other scopes get a global
            // key.
            fireEvent |= registerVariable( var, var.getScope() == 0, formulaName, ctx );
            usedRefs.add( var );
        }

        // Global variable references are registered only without a context or when the context
        // reports it is finished.
        if( ctx == null || ctx.isFinished() )
        {
            // get and store all global variables
            TypedTreeIterator<VariableReference> globalVariables = new TypedTreeIterator<>( parsedFormula, VariableReference.class );
            while( globalVariables.hasNext() )
            {
                VariableReference var = globalVariables.nextElement();
                if( usedRefs.contains( var ) )
                {
                    continue;
                }
                fireEvent |= registerVariable( var, true, formulaName, ctx );
                usedRefs.add( var );
            }
        }

        TypedTreeIterator<FieldFormula> fields = new TypedTreeIterator<>( parsedFormula, FieldFormula.class );

        while( fields.hasNext() )
        {
            FieldFormula formulaField = fields.nextElement();
            // field is not resolved yet
            if( !( formulaField.getField() instanceof ReportField ) )
            {
                // getResultType is called for its effect only; its result is unused before the
                // cast below.
                formulaField.getResultType( ctx );
            }
            ReportField field = (ReportField)formulaField.getField();
            if( usedRefs.contains( field ) )
            {
                continue;
            }
            // fireEvent ends true if any variable or field entry was new to the table.
            fireEvent |= updateReference( usedRefs, field, referenceKey( field ) );
        }

        // now insert all special fields
        TypedTreeIterator<FunctionNode> specialVariables = new TypedTreeIterator<>( parsedFormula, FunctionNode.class );
        while( specialVariables.hasNext() )
        {
            FunctionNode specialVar = specialVariables.nextElement();
            // Function nodes that map to no special field are skipped.
            ReportField field = resolveSpecialField( specialVar );

            if( ( field == null ) || ( usedRefs.contains( field ) ) )
            {
                continue;
            }
            fireEvent |= updateReference( usedRefs, field, referenceKey( field ) );
        }

        // notify the listeners

        notifyListeners( fireEvent );

    }

    /**
     * Reloading an existing entry resets its value to a default, so the old value is restored when
     * the value type is unchanged; a number edited to 5 keeps 5, but after a change to string it
     * becomes the empty string. Returns true only for new entries.
     */
    private boolean updateReference( Set<Object> usedRefs, ReportField field, String key )
    {
        Reference ref;
        boolean newRef = ( ref = references.get( key ) ) == null;
        Object oldValue;
        int oldType;
        if( ref != null )
        {
            oldValue = ref.resolveValue( null );
            oldType = ref.getValueType();
            ref.load( field );
            if( ref.valueType == oldType )
            {
                if( oldValue != ref.value )
                {
                    ref.storeValue( oldValue, null );
                }
            }
        }
        else
        {
            ref = new Reference();
            ref.load( field );
        }
        ref.used = true;
        references.put( key, ref );
        // Recording the field lets later occurrences in the tree be skipped.
        usedRefs.add( field );
        return newRef;
    }

    /**
     * Clears all used flags, then replaces each parameter's local entry under the given scope with
     * a freshly bound one, so parameters drop values kept earlier; listeners get a single event
     * for the whole list.
     */
    void applyFormulaChanges( ParameterList node, String scope, EvalContext ctx )
    {

        evaluateFormula( null );
        boolean fired = false;
        for( ParameterList.ParameterDefinition parameter : node.getParameters() )
        {
            // remove old assigment
            String key = variableKey( parameter.getVariable(), true, scope );
            references.remove( key );
            // register new
            fired |= registerVariable( parameter.getVariable(), true, scope, ctx );
        }
        notifyListeners( fired );
    }

    /**
     * An existing entry is rebound, which drops its cache, and the old value is written back
     * through the context when the type is unchanged, so debugger edits survive a new run. A new
     * local non-reference variable is initialized, with failures only logged in debug mode.
     * Returns true only for new entries.
     */
    private boolean registerVariable( FormulaVariableHolder var, boolean local, String scope, EvalContext ctx )
    {

        String key = variableKey( var, local, scope );

        Reference ref;
        boolean newRef = ( ref = references.get( key ) ) == null;
        Object oldValue;
        int oldType;
        if( ref != null )
        {
            oldValue = ref.resolveValue( ctx );
            oldType = ref.getValueType();
            ref.bind( var, ctx );
            if( ref.valueType == oldType )
            {
                ref.storeValue( oldValue, ctx );
            }
        }
        else
        {
            ref = new Reference();
            ref.bind( var, ctx );
            if( local && ( !( var instanceof VariableReference ) ) )
            {
                try
                {
                    // init FormulaVariables
                    var.init( ctx );
                }
                catch( ReportException2 e )
                {
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( e );
                    }
                }
            }

        }
        ref.used = true;
        references.put( key, ref );
        return newRef;
    }

    /**
     * resolve references for SpecialFields
     * 
     * @param specialVar the special field node
     * @return the special field or null
     */
    private ReportField resolveSpecialField( FunctionNode specialVar )
    {
        // Maps a function index to a fixed position in the report's field list; unknown indexes,
        // or positions the list lacks, give null.
        int option = specialVar.getIndex();

        try
        {
            switch( option )
            {
                case 1225:
                    return report.getFields().getFieldAt( 7 );
                case 1226:
                    return report.getFields().getFieldAt( 9 );
                case 1227:
                    return report.getFields().getFieldAt( 17 );
                case 1228:
                    return report.getFields().getFieldAt( 6 );
                case 1229:
                    return report.getFields().getFieldAt( 8 );
                case 1230:
                    return report.getFields().getFieldAt( 12 );
                case 1231:
                    return report.getFields().getFieldAt( 13 );
                case 1235:
                    return report.getFields().getFieldAt( 18 );
                case 1240:
                    return report.getFields().getFieldAt( 0 );
                case 1241:
                    return report.getFields().getFieldAt( 1 );
                case 1242:
                    return report.getFields().getFieldAt( 2 );
                case 1243:
                    return report.getFields().getFieldAt( 3 );
                case 1244:
                    return report.getFields().getFieldAt( 4 );
                case 1245:
                    return report.getFields().getFieldAt( 5 );
                case 1246:
                    return report.getFields().getFieldAt( 10 );
                case 1247:
                    return report.getFields().getFieldAt( 11 );
                case 1248:
                    return report.getFields().getFieldAt( 14 );
                case 1249:
                    return report.getFields().getFieldAt( 15 );
                case 1250:
                    return report.getFields().getFieldAt( 16 );
            }
        }
        catch( IndexOutOfBoundsException e )
        {
        }
        return null;

    }

    /**
     * Collect all used references.
     * 
     * @return List with FormulaReference entries.
     * @see Reference
     */
    public List<Reference> getReferences()
    {
        // A sorted copy, so callers can reorder or change the list without touching the table.
        List<Reference> sortedRefs = new ArrayList<>( references.values() );
        Collections.sort( sortedRefs );
        return sortedRefs;
    }

    /**
     * Get the reference to a node.
     * 
     * @param node FormulaNode node
     * @return FormulaReferences.Reference
     */
    public Reference findReference( FormulaNode node, String scope )
    {
        // Rebuilds the key the registering code used: variable references as locals of the scope,
        // Variable nodes by their scope flag, fields through referenceKey; any other node gives
        // null.
        if( node instanceof VariableReference )
        {
            VariableReference varRef = (VariableReference)node;
            return references.get( variableKey( varRef, true, scope ) );
        }
        if( node instanceof Variable )
        {
            Variable varRef = (Variable)node;
            return references.get( variableKey( varRef, varRef.getScope() == 0, scope ) );
        }
        else if( node instanceof FieldFormula )
        {
            FieldFormula formula = (FieldFormula)node;
            return references.get( referenceKey( (ReportField)formula.getField() ) );
        }
        else if( node instanceof FunctionNode )
        {
            ReportField field = resolveSpecialField( (FunctionNode)node );
            if( field != null )
            {
                return references.get( referenceKey( field ) );
            }
        }
        return null;
    }

    private String referenceKey( ReportField field )
    {

        ReferenceType refType;
        switch( field.getType() )
        {

            case 16:
                refType = ReferenceType.prompt;
                break;
            case 14:
                refType = ReferenceType.databaseField;
                break;
            case 13:
                refType = ReferenceType.formula;
                break;
            case 12:
                refType = ReferenceType.group;
                break;
            case 10:
                refType = ReferenceType.special;
                break;
            case 11:
                refType = ReferenceType.summary;
                break;
            case 17:
                refType = ReferenceType.sqlField;
                break;
            default:
                refType = ReferenceType.databaseField;
                break;
        }
        // Kind name, separator and field name, e.g. a formula field total gives formula_##_total;
        // unknown field types are keyed as databaseField.
        return refType.name() + "_##_" + field.getName();
    }

    private String variableKey( FormulaVariableHolder variable, boolean local, String formulaName )
    {
        if( local )
        {
            // Local keys include the formula name so equal-named locals of different formulas stay
            // apart, e.g. variable_##_f1_##_x against the global variable_##_x.
            return ReferenceType.variable + "_##_" + formulaName + "_##_" + variable.getName();
        }
        return ReferenceType.variable + "_##_" + variable.getName();
    }

    /**
     * Base name from the low seven bits plus suffixes, e.g. 0x106 gives "NUMBER, ARRAY" and 0x18B
     * gives "STRING, ARRAY, RANGE"; -1 gives "UNKNOWN" alone.
     */
    public static String valueTypeName( int valueType )
    {
        StringBuilder typeName = new StringBuilder();
        if( valueType == -1 )
        {
            return "UNKNOWN";
        }

        switch( valueType & 0x7f )
        {
            case 8:
                typeName.append( "BOOLEAN" );
                break;
            case 14:
                typeName.append( "BINARY" );
                break;
            case 7:
                typeName.append( "CURRENCY" );
                break;
            case 9:
                typeName.append( "DATE" );
                break;
            case 15:
                typeName.append( "DATETIME" );
                break;
            case 6:
                typeName.append( "NUMBER" );
                break;
            case 11:
                typeName.append( "STRING" );
                break;
            case 10:
                typeName.append( "TIME" );
                break;
            case -10:
                typeName.append( "CURSOR" );
                break;
            default:
                typeName.append( "UNKNOWN" );
                break;
        }

        if( ( valueType & 0x100 ) != 0 )
        {
            typeName.append( ", ARRAY" );
        }
        if( ( valueType & 0x80 ) != 0 )
        {
            typeName.append( ", RANGE" );
        }
        return typeName.toString();
    }

    /**
     * Default serialization; the transient listeners and factory come back null and are recreated
     * by addListener and getFormulaFactory.
     */
    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException
    {
        in.defaultReadObject();
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        out.defaultWriteObject();
    }

}
