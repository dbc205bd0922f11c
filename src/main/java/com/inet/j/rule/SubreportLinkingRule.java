/*
 * Checks the links of each ChartGroup element and reports the element when the parameter field's
 * value type of any link matches neither of the link's other two fields. checkElement walks the
 * links in order, skips null links, and stops at the first mismatch, so it returns at most one
 * WARNING problem per element.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.Problem.Severity;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.ChartGroup;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportField;
import com.inet.report.SubreportLink;

/**
 * Detects problems with linked subreport.
 */
public class SubreportLinkingRule extends ElementRule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected Problem checkElement( final ReportEngine engine, final ReportElement element ) {
        Problem problem = null;
        try {
            if( element instanceof ChartGroup ) {
                ChartGroup chart = (ChartGroup)element;
                for( int j = 0; j < chart.getLinkCount(); j++ ) {
                    SubreportLink link = chart.getLink( j );
                    if( link == null )
                        continue;
                    ReportField parameterField = link.getParameterField();
                    ReportField reportField = link.getSubreportField();
                    ReportField subreportField = link.getSubreport();

                    // A missing field counts as type -1, so two missing fields compare as equal;
                    // e.g. a null parameter field together with a null subreport field passes.
                    int fieldType = parameterField != null ? parameterField.getValueType() : -1;
                    int mainType = reportField != null ? reportField.getValueType() : -1;
                    int subType = subreportField != null ? subreportField.getValueType() : -1;

                    // A problem arises only when the parameter type differs from both others; e.g.
                    // types 6, 6, 11 pass, while 6, 8, 11 fail.
                    if( fieldType != mainType && fieldType != subType ) {
                        String title = ReportMessages.getMsg( "ProblemFinder.Rule.SubreportLinking.warn" );
                        String fixDetail = ReportMessages.describeElement( element ) + " ("
                                + chart.getReportContext().getReportTitle() + ')';
                        // Here the description with the title goes in as the message, and the warn
                        // text goes in as the detail.
                        problem = new ProblemImpl( element, Severity.WARNING, this, fixDetail, title );
                        // break ends the scan, so later links of this element are not checked.
                        break;
                    }
                }
            }
        } catch( ReportException2 e ) {
            // Exceptions are logged only in debug mode, and the element then yields no problem.
            if( ReportHelper.isDebug() )
                ReportHelper.debug( e );
        }
        return problem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return ReportMessages.getMsg( "ProblemFinder.Rule.SubreportLinking.label" );
    }

}
