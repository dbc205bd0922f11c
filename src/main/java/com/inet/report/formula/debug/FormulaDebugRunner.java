package com.inet.report.formula.debug;

import com.inet.report.ReportBase;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.node.Variable;

/**
 * Run wrapper for debug support.
 */
public class FormulaDebugRunner extends FormulaDebugger implements Runnable
{

    private FormulaEngine formula;

    /**
     * Creates a runner for debugging a formula
     * @param formulaDebugInfo description of formula 
     * @param report report engine to run in
     * @param references list of code references
     * @param initialState the debug state
     * @param callback debug callback
     * @param mode execution mode
     * @throws ReportException2 if the formula cannot be created or parsed
     */
    public FormulaDebugRunner( FormulaDebugInfo formulaDebugInfo, ReportEngine report, FormulaReferences references,
                               DebugState initialState, DebugCallback callback, ExecutionMode mode ) throws ReportException2
    {
        super( report, references, initialState, callback, mode );

        // This check runs only after the superclass constructor has already received the callback.
        if( callback == null )
        {
            throw new IllegalArgumentException( "Listener parameter must not be null" );
        }

        // Clears any result left on the element by an earlier evaluation before the debug engine
        // is built.
        formulaDebugInfo.getFormula().setResult( null );

        formula =
            ReportBase.formulaContextOf( report ).createFormula( formulaDebugInfo.getText(), formulaDebugInfo.isExpression(),
                                                                formulaDebugInfo.getKind(), formulaDebugInfo.getMode(),
                                                                formulaDebugInfo.getValue(), formulaDebugInfo.getContext() );
        formula.setCallFrame( formulaDebugInfo.getFormula() );
        formula.setCaching( false );
        formula.setStrict( true );
        formula.setDebugger( this );

        // parse first so that the variables are available
        formula.parse();
        // Variables exist only after parse(). Each variable with a matching reference gets its
        // value before eval(), and variables without one keep their own.
        VariableTable variables = formula.getLocals();
        if( variables != null )
        {
            for( Variable v : variables.values() )
            {
                FormulaReferences.Reference rs = references.findReference( v, formulaDebugInfo.getName() );
                if( rs != null )
                {
                    v.assignValue( rs.resolveValue( null ), null );
                }
            }
        }
        // Registers under the same name that is used to look up the references above.
        references.registerFormula( formula, formulaDebugInfo.getName(), formula.getParsedFormula() );
    }

    @Override
    public void run()
    {
        Object val = null;
        try
        {
            // A ReportException2 goes to onValue() as the value. Other runtime exceptions, such as
            // FormulaInterruptedException, leave run() without reaching onValue().
            val = formula.eval();
        }
        catch( ReportException2 e )
        {
            val = e;
        }
        onValue( val, getCurrentFormula(), formula );
    }

    @Override
    public boolean isCancelled()
    {
        // This runner never asks for a call to be stopped.
        return false;
    }
}
