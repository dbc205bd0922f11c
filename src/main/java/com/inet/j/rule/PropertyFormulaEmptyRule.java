/*
 * Reports property formulas that count as empty but still have a non-blank identifier, at INFO
 * level with an autofix. checkMember is called for each formula property with the object that owns
 * it; that object is not used here. The autofix clears the formula's name2 when triggered.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportEngine;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Rule to query if a formula is empty.
 */
public class PropertyFormulaEmptyRule extends ReflectionRule {

    @Override
    protected Problem checkMember( ReportEngine report, PropertyFormula formula, Object object )
    {
        // Only formulas that are empty and whose trimmed identifier is non-blank are reported; a
        // blank identifier is not flagged.
        if( !formula.isEmpty() || "".equals( formula.getIdentifier().trim() ) ) {
            return null;
        }

        AbstractAction action = new AbstractAction( ReportMessages.getMsg( "ProblemFinder.Rule.PropertyFormulaEmpty.AutofixDetail" ) ) {

            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                // Runs only when the user triggers the action and changes the formula held by the
                // enclosing call.
                formula.setName2( null );
            }
        };

        String name = formula.getName();
        String message = ReportMessages.getMsg( "ProblemFinder.Rule.FormulaEmpty.warn", name );
        // INFO rather than WARNING is used for this finding.
        return new ProblemImpl( formula, Problem.Severity.INFO, this, message, name, action );
    }

    @Override
    public String getTitle()
    {
        return ReportMessages.getMsg( "ProblemFinder.Rule.PropertyFormulaEmpty.label" );
    }

}
