/*
 * Reports fields and formulas whose validation state is a warning or an error, and also checks the
 * record and group selection formulas, which the per-field pass does not visit. findProblems
 * collects the per-field results from the base class, then appends problems from
 * checkSelectionFormula. Field problems come from the state each field already carries, while
 * selection formulas are tested for emptiness and compiled here to check that they return a
 * boolean.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.Stateful;
import com.inet.report.ValidationResult;
import com.inet.report.PropertyFormula;

import java.util.List;

/**
 * Rule to query if a field or a formula are valid.
 */
public class FieldValidRule extends FieldRule {

    /**
     * Per-field problems from the base class come first in the returned list, and
     * selection-formula problems are appended to that same list.
     */
    @Override
    public List<Problem> findProblems( ReportEngine report )
    {
        List<Problem> problems = super.findProblems( report );

        // With no report, the base class result is returned unchanged and no selection formulas
        // are examined.
        if( report == null ) {
            return problems;
        }
        try {
            // add record and group selection formula checks to the field check because the are not part of the field
            // list.
            PropertyFormula f = report.getRecordSelectionField();
            // A report without a record selection formula simply skips this check.
            if( f != null ) {
                Problem p = checkSelectionFormula( report, f );
                if( p != null ) {
                    problems.add( p );
                }
            }
            f = report.reportData.getReportFooterSection();
            if( f != null ) {
                Problem p = checkSelectionFormula( report, f );
                if( p != null ) {
                    problems.add( p );
                }
            }
        } catch( ReportException2 e ) {
            // A failure while fetching the formulas keeps the problems collected so far and is
            // logged only in debug mode.
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( e );

            }
        }
        return problems;
    }

    @Override
    protected Problem checkField( ReportEngine report, ReportField field )
    {
        // Fields that are not Stateful, fields with no validation result and fields whose state is
        // neither WARNING, ERROR nor DEPENDING_ERROR all yield null.
        ProblemImpl result = null;
        if( field instanceof Stateful ) {
            ValidationResult validationResult = ( (Stateful)field ).getState();
            if( validationResult != null ) {
                ValidationResult.ValidationState state = validationResult.getState();
                String fieldName = ReportMessages.describeField( field );
                String message = ReportMessages.getMsg( "ProblemFinder.Rule.FieldValid.warn", fieldName );
                // WARNING maps to a warning severity, while both ERROR and DEPENDING_ERROR map to
                // an error severity with the same message.
                if( state == ValidationResult.ValidationState.WARNING ) {
                    result = new ProblemImpl( field, Problem.Severity.WARNING, this, message, fieldName );
                } else if( state == ValidationResult.ValidationState.ERROR
                    || state == ValidationResult.ValidationState.DEPENDING_ERROR ) {
                    result = new ProblemImpl( field, Problem.Severity.ERROR, this, message, fieldName );
                }
            }
        }
        return result;
    }

    @Override
    public String getTitle()
    {
        return ReportMessages.getMsg( "ProblemFinder.Rule.FieldValid.label" );
    }

    /**
     * Checks if selection formula is valid.
     *
     * @param report the current report.
     * @param field the field to check.
     * @return warning problem when not valid.
     */
    private Problem checkSelectionFormula( ReportEngine report, ReportField field )
    {
        // The field is cast to PropertyFormula without a check, so only formula objects may be
        // passed in.
        ProblemImpl result = null;
        PropertyFormula selectionFormula = (PropertyFormula)field;
        boolean isEmptyFormula = false;
        try {
            // If the emptiness test throws, isEmptyFormula stays false and the formula is still
            // compiled, so a failure here cannot hide a problem.
            isEmptyFormula = PropertyFormula.isFormulaEmpty( selectionFormula.getIdentifier(),
                                                             selectionFormula.getFlags() == 1002,
                                                             report );
        } catch( ReportException2 e ) {
            // ignore exception in this case
        }
        if( !isEmptyFormula ) {
            String section = null;
            try {
                // Formula type 1 is labelled as the record selection formula; every other type is
                // labelled as the group selection formula.
                if( selectionFormula.getFormulaType() == 1 ) {
                    section = ReportMessages.getMsg( "Record_Selection" );
                } else {
                    section = ReportMessages.getMsg( "Group_selection_formula" );
                }
                // The compile result is a value type code, and anything other than boolean (8)
                // gives a warning because a selection formula must evaluate to true or false.
                int valueType = selectionFormula.compileInContext( selectionFormula.getIdentifier(),
                                                                   selectionFormula.getFlags() == 1002,
                                                                   selectionFormula.getNullBehavior() );
                // value type 8: boolean
                if( valueType != 8 ) {
                    String problemMessage = ReportMessages.getMsg( "ProblemFinder.The_selection_formula_does_not_have_the_return_type_boolean" );
                    result = new ProblemImpl( field, Problem.Severity.WARNING, this, problemMessage, section );
                }
            } catch( ReportException2 e ) {
                // A negative error code from compiling is treated as a warning with the warning
                // text; zero or positive codes are errors with the error text.
                Problem.Severity severity = e.getErrorCode() < 0 ? Problem.Severity.WARNING : Problem.Severity.ERROR;
                String resultMessage = e.getErrorCode() < 0
                                                            ? ReportMessages.getMsg( "ProblemFinder.Rule.FieldValid.warning",
                                                                                     section )
                                                            : ReportMessages.getMsg( "ProblemFinder.Rule.FieldValid.warn",
                                                                                     section );
                result = new ProblemImpl( field, severity, this, resultMessage, section );
            }
        }
        return result;
    }
}
