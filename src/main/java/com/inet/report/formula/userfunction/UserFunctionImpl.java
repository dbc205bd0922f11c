/*
 * Holds a user-defined formula function kept in a UserFunctionRegistry: its name, type flags,
 * formula text, description, parsed syntax tree, and the parameter list taken from that tree.
 * setName2 or handleText store the formula. verify parses it through the registry's FormulaEngine3
 * and sets the value type, and on failure it resets the tree and sets the type to -1. Fields can
 * also be filled from report XML through beginElement. Parent links go to one reference set and
 * child links to a reference counter, and exit both clears the parse and calls exit on that
 * counter.
 */
package com.inet.report.formula.userfunction;

import com.inet.report.CountedReferenceSet;
import com.inet.report.ReferenceCounter;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.SectionContainer;
import com.inet.report.SectionItem;
import com.inet.report.ValidationResult;
import com.inet.report.error.ErrorCode;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaEngine3;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaNode2;
import com.inet.report.formula.TypedTreeIterator;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.functions.FormulaException;
import com.inet.report.formula.node.CompoundNode;
import com.inet.report.formula.node.FormulaVariable;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.ParameterList;
import com.inet.report.formula.node.Variable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class UserFunctionImpl implements UserFunction, SectionContainer, SectionItem, ElementHandler
{

    /**
     * Element names handled by beginElement; an XML element name must match a constant exactly,
     * because valueOf is used.
     */
    public enum UserFunctionTag
    {
        Description,
        Name,
        BasicSyntax,
        ShortName;
    }

    /**
     * Stays -1 until verify succeeds or setValueType sets it; a failed verify sets it back to -1.
     */
    private int valueType = -1;

    private String description;

    private String name; // the function name

    /**
     * Not serialized; set by setResult and cleared by setName2, exit and a failed verify.
     */
    private transient FormulaNode syntaxTree;

    /**
     * Set while enter runs, so a nested call of enter returns at once.
     */
    private boolean compiling;

    private int functionType; // the function type

    private String formula; // the stored formula text of the function

    private boolean optimized; // true if the formula has been optimized

    /**
     * Supplies the FormulaEngine3 used by verify, enter, copy, rename and the constructor that
     * takes a name.
     */
    private UserFunctionRegistry registry;

    /**
     * @serial
     */
    private List<ParameterInfoImpl> parameters = new ArrayList<ParameterInfoImpl>();

    /**
     * variables of this function, created on demand
     */
    private VariableTable extras;

    /**
     * setResult overwrites this with the return type of the parameter list when the tree has one.
     */
    private int paramLimit = 16384;

    /**
     * Tracks child items, while gaListeners tracks parent containers.
     */
    private ReferenceCounter gbListeners = new ReferenceCounter( this );

    private CountedReferenceSet gaListeners = new CountedReferenceSet( this );

    public UserFunctionImpl( UserFunctionRegistry registry, String name, int type )
    {
        // Any function registered under this name is removed from the executor first, so the
        // registry must already have an executor; this constructor does not add the object to the
        // registry.
        registry.getExecutor().removeFunction( name );
        this.registry = registry;
        this.name = name;
        this.functionType = type;
    }

    public UserFunctionImpl( UserFunctionRegistry registry )
    {
        // Name, formula and type keep their default values.
        this.registry = registry;
    }

    @Override
    public void setName2( String value )
    {
        // The optimized flag and the parsed tree are dropped so that no tree from the old text
        // remains.
        formula = value;
        optimized = false;
        syntaxTree = null;
    }

    @Override
    public void verify() throws ReportException2
    {
        try
        {
            // exit runs first, so the old parse and parameters are gone before parsing; enter runs
            // only after every check has passed.
            exit(); // exit them, and enter later again
            optimized = false;
            FormulaEngine3 exec = this.registry.getExecutor();
            if( exec == null )
            {
                // A registry without an executor ends here, after exit has already cleared the
                // parse.
                throw new IllegalStateException( "Cannot verify a user defined function wihtout a formula executor." );
            }
            FormulaNode2 fn = exec.createNode( this, null, null );
            fn.setLabel( "ProfileUserFunction" );
            fn.parse();
            fn.getArgCount();
            // The parsed node's evalInt(true) supplies the value type.
            valueType = fn.evalInt( true );
            if( functionType == 1002 )
            { // check use of formula variable if this is a basic syntax function
                TypedTreeIterator<VariableReference> it = new TypedTreeIterator<VariableReference>( syntaxTree,
                    VariableReference.class );
                if( !it.hasNext() )
                { // is there at least one formula variable in the formula
                    throw ReportExceptions.create( ErrorCode.RequireFormulaVar, getName() );
                }
            }

            enter();
        }
        catch( ReportException2 e )
        {
            // Both catch branches reset the type and the tree, so a failed verify leaves the
            // function unparsed, and then rethrow the exception unchanged.
            valueType = -1;
            syntaxTree = null;
            throw e;
        }
        catch( RuntimeException ex )
        {
            valueType = -1;
            syntaxTree = null;
            throw ex;
        }
    }

    @Override
    public int getValueType()
    {
        return valueType;
    }

    @Override
    public String getIdentifier()
    {
        return formula;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public void setDescription( String value )
    {
        description = value;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setResult( FormulaNode syntaxTree )
    {
        // The parameter list is rebuilt only when the tree is a FormulaVariable whose formula is a
        // CompoundNode with a ParameterList as its first child; null or any other shape leaves the
        // list empty. Each parameter takes its name, result type and default value node from its
        // definition.
        this.syntaxTree = syntaxTree;
        parameters.clear();
        if( syntaxTree instanceof FormulaVariable )
        {
            FormulaNode f = ((FormulaVariable)syntaxTree).getFormula();
            if( f instanceof CompoundNode )
            {
                FormulaNode n = ((CompoundNode)f).getChildren3()[0];
                if( n instanceof ParameterList )
                {
                    for( ParameterList.ParameterDefinition pd : ((ParameterList)n).getParameters() )
                    {
                        FormulaVariableHolder variable = pd.getVariable();
                        parameters.add( new ParameterInfoImpl( pd.getVariable().getName(),
                            variable.getResultType( (EvalContext)null ), pd.getDefaultValue() ) );
                    }
                    paramLimit = ((ParameterList)n).getReturnType();
                }
            }
        }
    }

    @Override
    public FormulaNode getResult()
    {
        return syntaxTree;
    }

    @Override
    public int getFlags()
    {
        return functionType;
    }

    @Override
    public void setFlags( int type )
    {
        functionType = type;
    }

    /**
     * Returns true if the formula has been optimized
     *
     * @return true if the formula has been optimized
     */
    @Override
    public boolean isOptimized()
    {
        return optimized;
    }

    /**
     * Set the <code>optimized</code> flag
     */
    @Override
    public void optimize()
    {
        optimized = true;
    }

    @Override
    public List<ParameterInfoImpl> getParameters()
    {
        // The live list is returned, not a copy.
        return parameters;
    }

    @Override
    public VariableTable getParent()
    {
        // ensure a variabletable is always available
        if( extras == null )
        {
            extras = new VariableTable();
        }
        return extras;
    }

    @Override
    public void reset()
    {
        extras = null;
    }

    @Override
    public UserFunction copy( String name )
    {
        // A new function of the same type is registered under the new name and the state is copied
        // into it: the syntax tree object is shared, the parameter list is a new list of the same
        // immutable entries, and the variables go into a fresh table.
        registry.getExecutor().removeFunction( name );
        UserFunctionImpl uf = registry.addNewFunction( name, functionType );
        uf.description = description;
        uf.syntaxTree = syntaxTree;
        uf.formula = formula;
        if( extras != null )
        {
            uf.extras = new VariableTable();
            for( Variable v : extras.values() )
            {
                uf.extras.putVariable( v );
            }
        }
        uf.name = name;
        uf.optimized = optimized;
        uf.parameters = new ArrayList<>( parameters );
        uf.registry = registry;
        uf.valueType = valueType;
        return uf;
    }

    @Override
    public void remove()
    {
        // The registry removes this function from its list and then calls exit on it.
        registry.removeFunction( this );
    }

    @Override
    public void rename( String name )
    {
        registry.getExecutor().removeFunction( name );
        // The registry gets the old name before the field changes, since it is read from
        // this.name.
        registry.renameFunction( this.name, name, this );
        this.name = name;
    }

    public void setValueType( int type )
    {
        valueType = type;
    }

    public int getParamLimit()
    {
        return paramLimit;
    }

    /**
     * Information about the parameter of the function.
     *
     */
    public static class ParameterInfoImpl implements ParameterInfo, Serializable
    {

        private final int valueType;

        private final String name;

        private final FormulaNode defaultValue;

        /**
         * Create information about a parameter.
         *
         * @param defaultValue node with default value or null.
         * @param valueType the type of the parameter.
         * @param name the name of the parameter.
         */
        public ParameterInfoImpl( String name, int valueType, FormulaNode defaultValue )
        {
            this.name = name;
            this.valueType = valueType;
            this.defaultValue = defaultValue;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public int getValueType()
        {
            return valueType;
        }

        @Override
        public boolean isOptional()
        {
            // A parameter is optional exactly when it has a default value node.
            return defaultValue != null;
        }

        /**
         * Gets the default value if any.
         *
         * @return the default value or null if parameter is not optional.
         */
        public FormulaNode getDefaultValue()
        {
            return defaultValue;
        }
    }

    /**
     * Reads the value attribute of one child element into the matching field and always returns
     * null, so no nested handler is used. A missing value attribute is logged and the element is
     * skipped; an unknown name makes valueOf throw IllegalArgumentException, which is logged.
     */
    @Override
    public ElementHandler beginElement( ReportTag elementId, String elementName, Attributes attributes,
            Map<String, Object> aliasMap ) throws XmlElementException
    {
        try
        {
            String value = attributes.getValue( "value" );
            if( value == null )
            {
                ReportHelper.error( "No attribute 'value' for <" + elementName + ">" );
                return null;
            }
            UserFunctionTag tag = UserFunctionTag.valueOf( elementName );
            switch( tag )
            {
            case Name:
                name = value;
                break;
            // ShortName is accepted, but its value is not stored.
            case ShortName:
                break;
            case BasicSyntax:
                // 1001 is set first and kept for an empty value; a number replaces it, so "1002"
                // gives 1002; otherwise "true" in any letter case gives 1002, and anything else,
                // such as "false", keeps 1001.
                setFlags( 1001 ); // default type
                if( value.length() > 0 )
                {
                    try
                    {
                        // numeric format
                        setFlags( Integer.parseInt( value ) );
                    }
                    catch( NumberFormatException ignore )
                    {
                        // boolean format value="true|false"
                        ReportHelper.warn( ignore );
                        boolean formulaAsVariable = Boolean.valueOf( value );
                        if( formulaAsVariable )
                        {
                            setFlags( 1002 );
                        }
                    }
                }
                break;
            case Description:
                description = value;
                break;
            default:
                break;
            }
        }
        catch( IllegalArgumentException iae )
        {
            ReportHelper.error( "Unknown Tag for <Userfunction>: <" + elementName + ">" );
        }
        return null;
    }

    @Override
    public void handleText( String value, Map<String, Object> aliasMap )
    {
        // Element text becomes the formula; unlike setName2, this leaves the optimized flag and
        // the parsed tree as they are.
        formula = value;
    }

    @Override
    public void endElement( ReportTag elementId, String elementName, Map<String, Object> aliasMap )
            throws XmlElementException
    {
    }

    @Override
    public boolean isDomCapture()
    {
        return false;
    }

    @Override
    public void handleNode( Node node, Map<String, Object> aliasMap ) throws XmlElementException
    {
    }

    @Override
    public void addParent( SectionContainer container )
    {
        // Parent container calls go to gaListeners and child calls to gbListeners.
        gaListeners.addParent( container );
    }

    @Override
    public void removeParent( SectionContainer container )
    {
        gaListeners.removeParent( container );
    }

    @Override
    public int getParentCount()
    {
        return gaListeners.getParentCount();
    }

    @Override
    public SectionContainer[] getParents()
    {
        return gaListeners.getParents();
    }

    @Override
    public int getDepth()
    {
        return gaListeners.getDepth();
    }

    @Override
    public void addChild( SectionItem child )
    {
        gbListeners.addChild( child );
    }

    @Override
    public void removeChild( SectionItem child )
    {
        gbListeners.removeChild( child );
    }

    @Override
    public int getChildCount()
    {
        return gbListeners.getChildCount();
    }

    @Override
    public SectionItem[] getChildren()
    {
        return gbListeners.getChildren();
    }

    @Override
    public void enter()
    {
        // Creates a node for this function and calls notifyParsed when the node is a
        // FormulaEngine. Any Throwable is swallowed and compiling is cleared in finally, so a
        // failure leaves no trace and later calls run again.
        if( compiling )
        {
            return;
        }
        try
        {
            compiling = true;
            FormulaNode2 node = registry.getExecutor().createNode( this, null, null );
            if( node instanceof FormulaEngine )
            {
                ( (FormulaEngine)node ).notifyParsed();
            }
        }
        catch( Throwable e )
        {
            // ignore
        }
        finally
        {
            compiling = false;
        }
    }

    @Override
    public void exit()
    {
        // Clearing through setResult empties the parameter list as well as the tree, and then the
        // child counter's exit is called.
        setResult( null );
        gbListeners.exit();
    }

    @Override
    public int getLevel()
    {
        return gbListeners.getLevel();
    }

    @Override
    public ValidationResult getState()
    {
        // Runs a full verify, with its effects on the tree and the value type, and maps the
        // outcome: a FormulaException without an error token gives DEPENDING_ERROR, while one with
        // a token or any other ReportException2 gives ERROR, and RuntimeExceptions propagate.
        // FormulaException is caught first so that it gets this split.
        try
        {
            verify();
            return new ValidationResult( ValidationResult.ValidationState.VALID, null );
        }
        catch( FormulaException fe )
        {
            if( fe.getErrorToken() == null )
            {
                return new ValidationResult( ValidationResult.ValidationState.DEPENDING_ERROR, fe );
            }
            return new ValidationResult( ValidationResult.ValidationState.ERROR, fe );
        }
        catch( ReportException2 re )
        {
            return new ValidationResult( ValidationResult.ValidationState.ERROR, re );
        }
    }

}
