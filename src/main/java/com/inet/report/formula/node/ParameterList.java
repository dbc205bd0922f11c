/*
 * Collects the declared parameters of a user function, accepting each as either a bare variable or
 * a variable with a default assignment, and rejecting duplicate names. The list node produces no
 * value of its own. Evaluation returns the null constant, result type and eval time are 0, and
 * binding, optimizing and copying leave it unchanged. A return type code travels with the list; it
 * starts at 16384 until setReturnType replaces it.
 */
package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.SqlDialect;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.error.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParameterList extends BaseFormulaNode
{
    /**
     * Definitions are kept in declaration order, because addParameter only appends.
     */
    private List<ParameterDefinition> parameters;
    
    private int returnType = 16384;
    
    public ParameterList(SourceRange location)
    {
        super(location);
        parameters = new ArrayList<ParameterDefinition>();
    }
    
    /**
     * The node's shape must match the flag. A bare variable is rejected when hasDefaultValue is
     * true. An assignment is rejected when it is false: for "x := 5" with false,
     * DefaultRequiresOptional is thrown. Any other node kind throws VariableRequired. The shape
     * checks run before the duplicate check, so a malformed node reports its shape error first.
     */
    public void addParameter(FormulaNode parameter, boolean hasDefaultValue) throws FormulaException 
    {
        FormulaNode defaultValue = null;
        FormulaVariableHolder variable;
        if(parameter instanceof FormulaVariableHolder)
        {
            variable = (FormulaVariableHolder)parameter;
            if(hasDefaultValue)
            {
                throw FormulaException.create(ErrorCode.DefaultRequired, variable.getLocation(), variable.getName());
            }
        }
        else if(parameter instanceof AssignmentExpression)
        {
            AssignmentExpression a = (AssignmentExpression)parameter;
            variable = a.getVariable();
            if(!hasDefaultValue)
            {
                throw FormulaException.create(ErrorCode.DefaultRequiresOptional, a.getLocation(), variable.getName());
            }
            defaultValue = a.getExpression();
        }
        else
        {
            // The cast assumes every parameter node is an FormulaTreeNode.
            throw FormulaException.create(ErrorCode.VariableRequired, ((FormulaTreeNode)parameter).getLocation());
        }
        
        // This is a linear scan using String.equals, so name matching is case-sensitive. A second
        // "x" fails with DuplicateParameter, placed at the new node's location.
        for(ParameterDefinition definition : parameters)
        {
            if(definition.getVariable().getName().equals(variable.getName()))
            {
                throw FormulaException.create(ErrorCode.DuplicateParameter, ((FormulaTreeNode)parameter).getLocation(), variable.getName());
            }
        }
        
        // For a bare variable, defaultValue is still null here.
        ParameterDefinition definition = new ParameterDefinition(variable, defaultValue);
        
        parameters.add(definition);
    }
    
    /**
     * Returns the live list, so callers also see parameters added later.
     */
    public List<ParameterDefinition> getParameters()
    {
        return parameters;
    }
    
    @Override
    public Object evaluate( EvalContext context ) throws ReportException2
    {
        return FormulaConstant.NULL_CONSTANT;
    }

    @Override
    public int getResultType( EvalContext context ) throws ReportException2
    {
        return 0;
    }

    @Override
    public void setEvalTime( EvalContext context, int nodeEvalTime ) throws ReportException2
    {
        // nothing to do
    }

    @Override
    public int getEvalTime( EvalContext context ) throws ReportException2
    {
        return 0;
    }

    @Override
    FormulaNode optimize2( EvalContext context ) throws ReportException2
    {
        return this;
    }

    @Override
    BaseFormulaNode copy()
    {
        return this;
    }
    
    @Override
    public String toFormulaString( EvalContext context, SqlDialect dialect, boolean isConditional, boolean isDatabase ) throws ReportException2
    {
        return "";
    }

    @Override
    public void bind( EvalContext context ) throws ReportException2
    {
        return ;
    }
    
    /**
     * Pairs a parameter's variable with its default expression, which is null when there is none.
     * The constructor is private, so only ParameterList creates definitions.
     */
    public static class ParameterDefinition implements Serializable
    {
        private FormulaVariableHolder variable;
        
        private FormulaNode defaultValue;

        private ParameterDefinition(FormulaVariableHolder variable, FormulaNode defaultValue)
        {
            this.variable = variable;
            this.defaultValue = defaultValue;
        }

        public FormulaVariableHolder getVariable()
        {
            return variable;
        }

        public FormulaNode getDefaultValue()
        {
            return defaultValue;
        }
    }
    
    @Override
    public FormulaTreeNode[] getChildren()
    {
        List<Object> list = new ArrayList<Object>();
        addChildren( parameters.toArray(), list );
        // When nothing was collected, the method returns null rather than an empty array.
        if( list.size() > 0 )
        {
            return list.toArray( new FormulaTreeNode[list.size()] );
        }
        return null;
    }

    public void setReturnType( int returnType )
    {
        this.returnType = returnType;
    }

    public int getReturnType()
    {
        return returnType;
    }

}
