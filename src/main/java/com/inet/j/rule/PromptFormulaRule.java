/*
 * Checks prompt fields whose default values include a formula and reports the first formula that
 * is invalid, depends on evaluation depth or returns the wrong type. Prompts with a dynamic value
 * provider are skipped. For each formula default the checks run in a fixed order (validation
 * state, evaluation depth, value type), and the first one that fails returns the problem.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.DynamicPrompt;
import com.inet.report.FormulaDefaultValue;
import com.inet.report.PromptField;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.TypedValue;
import com.inet.report.ValidationResult;

/**
 * Checks if the field is a prompting field using a formula as default value.
 */
public class PromptFormulaRule extends FieldRule {

    @Override
    protected Problem checkField( ReportEngine report, ReportField field )
    {
        if( field instanceof PromptField ) {
            if( ( (PromptField)field ).getValueProvider() instanceof DynamicPrompt ) {
                // dynamic prompt fields will work.
                return null;
            }
            TypedValue[] defaultValues = ( (PromptField)field ).getDefaultValues();
            if( defaultValues != null ) {
                // Only FormulaDefaultValue entries are examined. Returning from inside the loop
                // means at most one problem per field, for the first failing default.
                for( TypedValue v : defaultValues ) {
                    if( v instanceof FormulaDefaultValue ) {
                        PropertyFormula formula = ( (FormulaDefaultValue)v ).getFormula();
                        String section = ReportMessages.describeField( field );
                        String message = ReportMessages.getMsg( "ProblemFinder.Rule.PromptFormula.warn", section );
                        // A null state or a VALID state falls through to the next checks instead
                        // of returning.
                        ValidationResult state = formula.getState();
                        if( state != null ) {
                            ValidationResult.ValidationState validationState = state.getState();
                            if( validationState == ValidationResult.ValidationState.WARNING ) {
                                return new ProblemImpl( field, Problem.Severity.WARNING, this, message, section );
                            } else if( validationState == ValidationResult.ValidationState.ERROR
                                || validationState == ValidationResult.ValidationState.DEPENDING_ERROR ) {
                                return new ProblemImpl( field, Problem.Severity.ERROR, this, message, section );
                            }
                        }
                        // next checkfor depending or unused formula
                        try {
                            // Any nonzero evaluation depth is a warning. If reading the depth
                            // throws, the check is skipped and the type check still runs.
                            if( formula.getEvalDepth() != 0 ) {
                                return new ProblemImpl( field, Problem.Severity.WARNING, this, message, section );
                            }
                        } catch( ReportException2 e1 ) {
                            // ignore and go to next rule
                        }
                        // last check for the right type, range prompts set the range flag 0x80.
                        int requestedValueType = v.getType();
                        // For a range prompt the requested type gets bit 0x80, so a default value
                        // of type 6 is compared as 134 against the formula's value type.
                        if( ( (PromptField)field ).getDiscreteOrRangeType() == 1 ) {
                            requestedValueType |= 0x80;
                        }
                        if( requestedValueType != formula.getValueType() ) {
                            return new ProblemImpl( field, Problem.Severity.WARNING, this, message, section );
                        }
                    }
                }
            }
        }
        // Non-prompt fields, prompts without defaults and prompts whose formula defaults all pass
        // end here with null.
        return null;
    }

    @Override
    public String getTitle()
    {
        // The title is built from two messages, with the prompt field label inserted into the rule
        // label.
        String promptFieldLabel = ReportMessages.getMsg( "prompt.field" );
        return ReportMessages.getMsg( "ProblemFinder.Rule.PromptFormula.label", promptFieldLabel );
    }

}
