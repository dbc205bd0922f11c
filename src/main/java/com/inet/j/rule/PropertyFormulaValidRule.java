/*
 * Compiles each property formula in the context of its owning element and reports compile failures
 * as warnings or errors, and a wrong return type as INFO. checkMember first tries the compile and
 * type comparison, maps any exception to a validation state, then turns WARNING, ERROR or
 * DEPENDING_ERROR into the returned problem. A type mismatch is reported only when compiling
 * succeeded, because any exception skips that part.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.FormulaProperties;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.ValidationResult;
import com.inet.report.formula.FormulaException;

/**
 * Rule to query if a field or a formula are valid.
 */
public class PropertyFormulaValidRule extends ReflectionRule {

    @Override
    protected Problem checkMember( ReportEngine report, PropertyFormula f, Object object )
    {
        Problem result = null;
        // The owner is only used when it is a report element; for other owners the formula is
        // compiled with no parent section.
        ReportElement re = object instanceof ReportElement ? (ReportElement)object : null;
        ValidationResult.ValidationState validationState = ValidationResult.ValidationState.VALID;
        try {
            ReportField parentSection = re != null ? re.getSection() : null;
            boolean isSingleField = f.getFlags() == 1002;
            Object ref = FormulaProperties.getRawValue( f );
            int valueType = PropertyFormula.compileFormula( f.getIdentifier(), isSingleField, report, parentSection,
                                                            ref, 3, f.getNullBehavior() );
            // An expected type of -1 means no type is required, so no mismatch can be reported.
            int expectetType = FormulaProperties.getIntValue( f );
            // Empty formulas are never reported for a type mismatch, even if the compiled type
            // differs.
            if( !f.isEmpty() && expectetType != -1 && valueType != expectetType ) {
                String name = f.getName();
                String typeName = ReportMessages.getValueTypeName( expectetType );
                String message = ReportMessages.getMsg( "ProblemFinder.The_formula_does_not_have_the_required_return_type",
                                                        typeName.toLowerCase() );
                result = new ProblemImpl( f, Problem.Severity.INFO, this, message, name );
            }
        } catch( FormulaException e ) {
            // Negative error codes are warnings and others are errors, but an exception carrying a
            // context name is always DEPENDING_ERROR, whatever its code.
            validationState = e.getErrorCode() < 0 ? ValidationResult.ValidationState.WARNING : ValidationResult.ValidationState.ERROR;
            if( e.getContextName() != null ) {
                validationState = ValidationResult.ValidationState.DEPENDING_ERROR;
            }

        } catch( ReportException2 e ) {
            // Any other report failure during compilation becomes a warning.
            validationState = ValidationResult.ValidationState.WARNING;
        } catch( StackOverflowError e ) {
            // e.g. in case of endless cycle we may get an overflow here.
            // For better user experience we ignore the exception
            validationState = ValidationResult.ValidationState.WARNING;
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( ReportMessages.getMsg( "FormulaEditor.Endless_cycle_detected" ) );
            }
        }

        String name = f.getName();
        String message = ReportMessages.getMsg( "ProblemFinder.Rule.PropertyFormulaValid.warn", name );
        // Validation results exist only after an exception, and in that case they replace the INFO
        // type-mismatch result, which cannot have been set.
        if( validationState == ValidationResult.ValidationState.WARNING ) {
            result = new ProblemImpl( f, Problem.Severity.WARNING, this, message, name );
        } else if( validationState == ValidationResult.ValidationState.ERROR || validationState == ValidationResult.ValidationState.DEPENDING_ERROR ) {
            result = new ProblemImpl( f, Problem.Severity.ERROR, this, message, name );
        }
        return result;
    }

    @Override
    public String getTitle()
    {
        return ReportMessages.getMsg( "ProblemFinder.Rule.PropertyFormulaValid.label" );
    }

}
