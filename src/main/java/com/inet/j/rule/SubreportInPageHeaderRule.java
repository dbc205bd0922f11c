/*
 * Warns about visible ChartGroup elements that are set to suppress if duplicate, sit in a
 * container of type 1, and have a report context whose data sources list at least one column name.
 * checkElement applies these filters in order, returning null as soon as one fails. Otherwise it
 * returns a WARNING problem whose fix clears suppress-if-duplicate on the element. The message is
 * formatted with the context's report title and a description of the parent container.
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
import com.inet.report.ReportContainer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Detect a problem where subreports suppressed if duplicate are on a page header.
 */
public class SubreportInPageHeaderRule extends ElementRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return ReportMessages.getMsg( "ProblemFinder.Rule.SubreportInPageHeader.label" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Problem checkElement( final ReportEngine engine, final ReportElement element ) {
        if( element instanceof ChartGroup ) {
            try {
                ChartGroup chart = (ChartGroup)element;
                // Hidden elements are never reported.
                if( chart.isHidden2() )
                    return null;
                if( !chart.isSuppressIfDuplicate() )
                    return null;
                // only subreports in the page header section
                if( ((ReportContainer)chart.getParent()).getType() != 1 )
                    return null;
                // A context whose data sources report zero column names is not reported.
                if( chart.getReportContext().getDataSources().getAllColumnNames().length == 0 )
                    return null;
                // The action label uses the PageFooterCanGrow message key. Running it clears
                // suppress-if-duplicate, so the earlier check stops this element from being
                // reported on a later run.
                AbstractAction fixAction = new AbstractAction( ReportMessages.getMsg( "ProblemFinder.Rule.PageFooterCanGrow.AutofixDetail" ) ) {

                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        element.setSuppressIfDuplicate( false );
                    }
                };
                String reportTitle = chart.getReportContext().getReportTitle();
                String message = ReportMessages.formatMessage( "ProblemFinder.Rule.SubreportInPageHeader.warn",
                                                               reportTitle,
                                                               ReportMessages
                                                                               .getGroupDescription( (ReportContainer)chart
                                                                                               .getParent() ) );
                // The report title is passed as the problem detail.
                return new ProblemImpl( element, Severity.WARNING, this, message, reportTitle, fixAction );
            } catch( ReportException2 e ) {
                // Failures while reading the context are logged only in debug mode, and the
                // element yields no problem.
                if( ReportHelper.isDebug() )
                    ReportHelper.debug( e );
            }
        }
        return null;
    }

}
