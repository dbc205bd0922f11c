/*
 * Represents a call to a user-defined formula function together with its argument nodes.
 * getResultType verifies the function body, records each argument's type code in argTypes and
 * checks it against the declared parameters. evaluate then runs the body inside the caller's local
 * variable table. It saves the values of same-named locals, creates any missing ones, assigns
 * arguments or defaults to the parameter variables, evaluates the body and restores the saved
 * values. optimize2 folds the call into a constant when every argument is constant, and
 * toFormulaString can render the call only through that folding.
 */
package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.SectionContainer;
import com.inet.report.SqlDialect;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.ValueComparator;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.userfunction.UserFunction;
import com.inet.report.formula.userfunction.UserFunctionImpl;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An user function call
 */
public class UserFunctionCall extends BaseFormulaNode
{

    /**
     * This array is never null, because the constructor turns a null args array into an empty one.
     */
    private final FormulaNode[] arguments;

    private final UserFunctionImpl function;

    /**
     * Holds one type code per argument. It is filled by getResultType, or zero-filled by evaluate,
     * and evaluate reads it when it evaluates each argument.
     */
    private int[] argTypes;

    /**
     * Create a new node
     *
     * @param function the function
     * @param args the argument of the call
     * @param location the position of the expression
     */
    public UserFunctionCall( UserFunctionImpl function, FormulaNode[] args, SourceRange location )
    {
        super( location );
        this.function = function;
        if( args != null )
        {
            arguments = args;
        }
        else
        {
            arguments = new FormulaNode[0];
        }
    }

    @Override
    public Object evaluate( EvalContext context ) throws ReportException2
    {
        // This handles the first evaluation when no type check has run yet. At depth 1 the full
        // check runs now and fills argTypes. At deeper levels a zero-filled array is used, so
        // arguments are evaluated with type code 0.
        if( arguments != null && argTypes == null )
        {
            if( context.getDepth() == 1 )
            {
                //then verify now
                getResultType( context );
            }
            else
            {
                argTypes = new int[arguments.length];
            }
        }
        if( function.getResult() == null )
        {
            function.verify();
        }
        if( function.getResult() == null )
        {
            function.verify();
            // If verification still yields no body, the call evaluates to null instead of failing.
            if( function.getResult() == null )
            {
                return null;
            }
        }
        // The body runs against the caller's local table, so the function's variables live there
        // while the call lasts.
        VariableTable currentLocals = context.getLocals();
        VariableTable funcParent = function.getParent();
        // remember the values of existing variables, create the missing ones
        Map<Variable, Object> replValueMap = null;
        // For each variable of the function, a local with the same name has its current value
        // saved for restoring afterwards. Otherwise a new local is created with the same type,
        // name and array flag, and it is initialised. Example: the caller's "x" is 3; 3 is saved,
        // overwritten during the call, and put back at the end. Locals created here are not
        // restored, so they remain in the table after the call.
        for( Variable var : funcParent.values() )
        {
            Variable v = currentLocals.findByName( var.getName() );
            if( v != null )
            {
                if( replValueMap == null )
                {
                    replValueMap = new HashMap<Variable, Object>();
                }
                replValueMap.put( v, v.getValue( context ) );
            }
            else
            {
                currentLocals.putVariable( v = new Variable( var.getResultType( context ), var.getName(), var.isArray(), Variable.SCOPE_LOCAL ) );
                v.init( context );
            }
        }
        // set parameters of current variables table
        List<? extends UserFunction.ParameterInfo> parameter = function.getParameters();
        if( parameter != null )
        {
            // A parameter index past the supplied arguments takes its default expression,
            // evaluated with the parameter's declared type. Example: three parameters and two
            // arguments means index 2 uses its default. Otherwise argument i is evaluated with
            // argTypes[i].
            for( int i = 0; i < parameter.size(); i++ )
            {
                Object argument;
                if( i >= arguments.length )
                {
                    FormulaNode node = ((UserFunctionImpl.ParameterInfoImpl)parameter.get( i )).getDefaultValue();
                    argument = DateTimeFunctions.evaluate( node, getLocation(), ((UserFunctionImpl.ParameterInfoImpl)parameter.get( i )).getValueType(), context );
                }
                else
                {
                    argument = DateTimeFunctions.evaluate( arguments[i], getLocation(), argTypes[i], context );
                }
                Variable param = currentLocals.findByName( ((UserFunctionImpl.ParameterInfoImpl)parameter.get( i )).getName() );
                // The parameter is looked up by name among the locals. If it is absent, it gets no
                // value, and a warning is logged only when warnings are enabled.
                if( param != null )
                {
                    param.assignValue( argument, context );
                }
                else if( ReportHelper.isWarning() )
                {
                    ReportHelper.warn( "Inconsistent function call to '" + function.getName() + "': paramter '" + ((UserFunctionImpl.ParameterInfoImpl)parameter.get( i )).getName() + "' not found in declared variables." );
                }
            }
        }
        // Only for flag value 1002, a local named after the function is ensured here, typed with
        // getParamLimit. An existing one is retyped through assignType, which re-initialises it
        // only when the type changes.
        if( function.getFlags() == 1002 )
        {
            Variable v = currentLocals.findByName( function.getName() );
            if( v == null )
            {
                currentLocals.putVariable( new Variable( function.getParamLimit(), function.getName(), false, Variable.SCOPE_LOCAL ) );
            }
            else
            {
                v.assignType( function.getParamLimit(), context );
            }
        }
        //evaluate
        Object result;
        // The position is set before the body runs. The reset after the try is reached only on
        // success, because both catch blocks rethrow.
        context.setPosition( true, getLocation() );
        try
        {
            result = DateTimeFunctions.evaluate( function.getResult(), getLocation(), function.getValueType(), context );
        }
        catch( FormulaException fe )
        {
            // A formula error from the body is re-anchored to this call site and given the
            // function node as context. Any other ReportException2 is wrapped the same way.
            fe.setPosition( getLocation() );
            fe.setContextFromNode( function );
            throw fe;
        }
        catch( ReportException2 re )
        {
            FormulaException fe = new FormulaException( re, getLocation() );
            fe.setContextFromNode( function );
            throw fe;
        }
        context.setPosition( false, getLocation() );
        // Saved values are written back only on the normal path; an exception skips the restore.
        if( replValueMap != null )
        {
            // set the previous value
            for( Map.Entry<Variable, Object> entry : replValueMap.entrySet() )
            {
                entry.getKey().assignValue( entry.getValue(), context );
            }
        }
        return result;
    }

    @Override
    public int getResultType( EvalContext context ) throws ReportException2
    {
        // If verification fails, the error is given this call's location before it is rethrown.
        if( function.getResult() == null )
        {
            try
            {
                function.verify();
            }
            catch( ReportException2 e )
            {
                if( e instanceof FormulaException )
                {
                    ((FormulaException)e).setPosition( getLocation() );
                }
                throw e;
            }
        }

        if( arguments != null )
        {
            argTypes = new int[arguments.length];
            for( int a = 0; a < arguments.length; a++ )
            {
                argTypes[a] = arguments[a].getResultType( context );
            }

            int a = 0;
            for( UserFunction.ParameterInfo parameter : function.getParameters() )
            {
                if( a < arguments.length )
                {
                    // Types must match exactly, with no conversion. A string passed for a number
                    // parameter throws typeMismatch, naming the argument's 1-based position (a +
                    // 1).
                    if( argTypes[a] != parameter.getValueType() )
                    {
                        throw DateTimeFunctions.typeMismatch( a + 1, new int[]{parameter.getValueType()}, argTypes[a], ((FormulaTreeNode)arguments[a]).getLocation(), this, ValueComparator.TypeMismatchKind.function );
                    }
                    a++;
                }
                else if( !parameter.isOptional() )
                {
                    throw FormulaException.create( ErrorCode.InsufficientParameters, getLocation(), function.getName(), Integer.toString( a + 1 ) );
                }
                else
                {
                    //optional arguments -> no more checks.
                    break;
                }
            }

            // Extra arguments are caught only after the loop. Three arguments for two parameters
            // throws InvalidParaCount.
            int l = function.getParameters().size();
            if( arguments.length > l )
            {
                throw FormulaException.create( ErrorCode.InvalidParaCount, getLocation(), Integer.toString( arguments.length ), function.getName() );
            }
        }
        return function.getValueType();
    }

    @Override
    public void setEvalTime( EvalContext context, int nodeEvalTime ) throws ReportException2
    {
        if( arguments != null )
        {
            for( FormulaNode a : arguments )
            {
                a.setEvalTime( context, nodeEvalTime );
            }
        }
    }

    @Override
    public int getEvalTime( EvalContext context ) throws ReportException2
    {
        // The eval time is the largest among the arguments, skipping nulls; with no arguments it
        // is 0.
        int max = 0;
        if( arguments != null && arguments.length > 0 )
        {
            for( FormulaNode a : arguments )
            {
                if( a == null )
                {
                    continue;
                }
                max = Math.max( max, a.getEvalTime( context ) );
            }
        }
        return max;
    }

    @Override
    BaseFormulaNode copy()
    {
        // The argument array is copied, but the argument nodes and the function are shared with
        // the copy.
        FormulaNode[] args = null;
        if( arguments != null )
            args = Arrays.copyOf( arguments, arguments.length );
        UserFunctionCall ret = new UserFunctionCall( function, args, getLocation() );
        ret.argTypes = argTypes != null ? Arrays.copyOf( argTypes, argTypes.length ) : null;
        return ret;
    }

    @Override
    FormulaNode optimize2( EvalContext context ) throws ReportException2
    {
        // An unverified body is verified here, then optimized and stored back before the arguments
        // are handled.
        if( function.getResult() == null )
        {
            function.verify();
            if( function.getResult() != null )
            {
                function.setResult( function.getResult().optimize( context ) );
                function.optimize();
            }
        }
        // Each argument is replaced in place by its optimized form and then bound. If all
        // arguments end up FormulaConstant, the call is evaluated now and wrapped; a zero-argument
        // call is folded too. If every non-constant argument is a ConstantNode, a ConstantNode of
        // the return type is returned instead.
        boolean constants = true;
        boolean literals = true;
        if( arguments != null )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                arguments[i] = arguments[i].optimize( context );
                arguments[i].bind( context );
                if( !(arguments[i] instanceof FormulaConstant) )
                {
                    constants = false;
                    if( !(arguments[i] instanceof ConstantNode) )
                    {
                        literals = false;
                    }
                }
            }
        }

        if( constants )
        {
            return new FormulaConstant( evaluate( context ), function.getValueType(), getLocation() );
        }
        else if( literals )
        {
            return new ConstantNode( function.getValueType() );
        }

        return this;
    }

    @Override
    public String toString()
    {
        // The result looks like "f( a, b )" with arguments, and "f()" with none.
        StringBuilder sb = new StringBuilder( function.getName() );
        sb.append( '(' );
        if( arguments != null && arguments.length > 0 )
        {
            for( int i = 0; i < arguments.length; i++ )
            {
                if( i > 0 )
                {
                    sb.append( ',' );
                }
                sb.append( ' ' );
                sb.append( arguments[i] );
            }
            sb.append( ' ' );
        }
        sb.append( ')' );
        return sb.toString();
    }

    @Override
    public String toFormulaString( EvalContext context, SqlDialect dialect, boolean isConditional, boolean isDatabase ) throws ReportException2
    {
        if( function.getResult() == null )
        {
            function.verify();
        }
        // The call can be rendered only when optimizing reduces it to a constant node. Every other
        // path, including an already optimized function, throws SQLConversionFailed.
        if( !function.isOptimized() )
        {
            FormulaNode ret = optimize( context );
            if( ret instanceof FormulaConstant || ret instanceof ConstantNode )
            {
                return ret.toFormulaString( context, dialect, isConditional, isDatabase );
            }
        }
        throw FormulaException.create( ErrorCode.SQLConversionFailed, getLocation(), Messages.getMsg( "UserFunctionNotConvertable" ) );
    }

    @Override
    public void bind( EvalContext context ) throws ReportException2
    {
        if( arguments != null )
        {
            for( FormulaNode arg : arguments )
            {
                arg.bind( context );
            }
        }
        // When a function-info section is present, it is registered as a parent of the called
        // function.
        SectionContainer paramSection = context.getFunctionInfo();
        if( paramSection != null )
        {
            function.addParent( paramSection );
        }
    }

    @Override
    public FormulaTreeNode[] getChildren()
    {
        List<Object> list = new ArrayList<Object>();
        addChildren( arguments, list );
        // When there are no children, the method returns null rather than an empty array.
        if( list.size() > 0 )
        {
            return list.toArray( new FormulaTreeNode[list.size()] );
        }
        return null;
    }

    /**
     * Get the function of this expression.
     *
     * @return The function
     */
    public UserFunctionImpl getFunction()
    {
        return function;
    }

}
