package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.Problem.Severity;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.ReportEngine;
import com.inet.report.ReportField;

/**
 * This rule detect fields defined (Formula fields, Parameter, SQL Field, Summary) which are not used.
 */
public class UnusedFieldRule extends FieldRule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected Problem checkField( final ReportEngine engine, final ReportField field ) {
        // Only unused fields at depth 0 are reported, and only at INFO severity.
        if( !field.isUsed() && field.getDepth() == 0 ) {
            String detail = ReportMessages.describeField( field );
            String msg = ReportMessages.getMsg( "ProblemFinder.Rule.UnusedField.warn", detail );
            // The field description serves both as the detail and inside the message.
            return new ProblemImpl( field, Severity.INFO, this, msg, detail );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTargetKinds() {
        // formula, SQL, summary and prompt fields
        return 15;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return ReportMessages.getMsg( "ProblemFinder.Rule.UnusedField.ShowDetail.label" );
    }
}
