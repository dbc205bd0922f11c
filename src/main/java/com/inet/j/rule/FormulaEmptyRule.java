/*
 * Flags formula fields whose content is empty with a warning naming the formula. checkField relies
 * on the base class passing it only formula fields, since the field is cast to PropertyFormula
 * without a check.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.ReportEngine;
import com.inet.report.ReportField;
import com.inet.report.PropertyFormula;

/**
 * Rule to query if a formula is empty.
 */
public class FormulaEmptyRule extends FieldRule {

    @Override
    protected Problem checkField( ReportEngine report, ReportField field )
    {
        ProblemImpl result = null;
        // The cast fails with ClassCastException for any field that is not a PropertyFormula, so
        // the value from getTargetKinds must keep the base class from passing other fields.
        PropertyFormula formulaField = (PropertyFormula)field;
        // Non-empty formulas return null, so at most one warning is produced per formula.
        if( formulaField.isEmpty() ) {
            String name = formulaField.getName();
            String message = ReportMessages.getMsg( "ProblemFinder.Rule.FormulaEmpty.warn", name );
            result = new ProblemImpl( formulaField, Problem.Severity.WARNING, this, message, name );
        }
        return result;
    }

    @Override
    public int getTargetKinds()
    {
        return 1;
    }

    @Override
    public String getTitle()
    {
        return ReportMessages.getMsg( "ProblemFinder.Rule.FormulaEmpty.label" );
    }

}
