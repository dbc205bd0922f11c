/*
 * Warns when a visible ChartGroup element has less room than the combined fixed heights of the
 * containers in its report context. checkElement picks the available height and sums the heights
 * of every container in the context whose auto-size flag is off. It returns a WARNING problem when
 * that sum is larger. One fix sets the element height to the sum. A second fix, which sets
 * suppress-if-duplicate, is offered only when the parent type is not 4.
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
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Detect a problem with the size of subreports.
 */
public class SubreportSizeRule extends ElementRule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected Problem checkElement( final ReportEngine engine, final ReportElement element ) {
        if( element instanceof ChartGroup ) {
            try {
                ChartGroup chart = (ChartGroup)element;
                if( chart.isHidden2() )
                    return null;
                final int chartHeight;
                // Without suppress-if-duplicate, the element's own height is the room available.
                // With it, only parents of type 4 are checked, and the room runs from the
                // element's y to the parent's bottom; e.g. parent height 5000 and y 1200 give
                // 3800.
                if( !chart.isSuppressIfDuplicate() ) {
                    chartHeight = chart.getHeight();
                } else {
                    if( ((ReportContainer)chart.getParent()).getType() != 4 )
                        return null;
                    chartHeight = ((ReportContainer)chart.getParent()).getHeight() - chart.getY();
                }
                List<ReportContainer> dataFieldList = chart.getReportContext().reportData.getReportElements();
                int contentHeight = 0;
                for( int i = 0; i < dataFieldList.size(); i++ ) {
                    ReportContainer sc = dataFieldList.get( i );
                    // Auto-sizing containers add nothing; e.g. fixed containers of 1000, 2500 and
                    // 800 sum to 4300.
                    if( !sc.isAutoSize() )
                        contentHeight += sc.getHeight();
                }
                // Equal heights pass; only a sum strictly above the room is reported, e.g. 4300
                // against 3800.
                if( contentHeight <= chartHeight )
                    return null;
                final int newHeight = contentHeight;
                String reportTitle = chart.getReportContext().getReportTitle();
                String description = ReportMessages.getMsg( "ProblemFinder.Rule.SubreportSize.warn", reportTitle );
                AbstractAction fixHeightAction = new AbstractAction( ReportMessages
                                .getMsg( "ProblemFinder.Rule.SubreportSize.AutofixDetail" ) ) {
                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        // Sets the element height to the content sum computed during the check.
                        element.setHeight( newHeight );
                    }
                };
                AbstractAction fixVisibilityAction = new AbstractAction( ReportMessages
                                .getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail2" ) ) {
                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        // Offered only outside type 4 parents, where setting it makes checkElement
                        // return null on the next run.
                        element.setSuppressIfDuplicate( true );
                    }
                };
                if( ((ReportContainer)element.getParent()).getType() != 4 )
                    return new ProblemImpl( element, Severity.WARNING, this, description, reportTitle, fixHeightAction, fixVisibilityAction );
                return new ProblemImpl( element, Severity.WARNING, this, description, reportTitle, fixHeightAction );
            } catch( ReportException2 e ) {
                // Failures while reading the context are logged only in debug mode, and the
                // element yields no problem.
                if( ReportHelper.isDebug() )
                    ReportHelper.debug( e );
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return ReportMessages.getMsg( "ProblemFinder.Rule.SubreportSize.label" );
    }

}
