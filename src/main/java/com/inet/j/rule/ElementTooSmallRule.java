/*
 * Reports elements whose height or width is at most 30 units and offers a one-click resize for
 * each finding. checkElement decides whether an element is too small, which dimension to report
 * and how severe the finding is, then wraps an ElementResizeAction in the ProblemImpl it returns.
 * The action keeps the report and element from the check and later either widens the element to
 * 300 or sets its height from font metrics. Findings are only INFO instead of WARNING when the
 * element or its parent container auto-sizes.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.AbstractSection;
import com.inet.report.BaseFontElement;
import com.inet.report.CrossTab;
import com.inet.report.LineElement;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportSettings;
import com.inet.report.ReportContainer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;

/**
 * Rule to query for elements that are too small in their height or width.
 */
public class ElementTooSmallRule extends ElementRule {

    /**
     * Returns at most one problem per element. Line elements are judged on both dimensions
     * together, while other elements are judged on height first and on width only when the height
     * test does not report.
     */
    @Override
    protected Problem checkElement( ReportEngine report, ReportElement element )
    {
        Problem result = null;
        // Cross tabs and measured elements never produce a problem here, so the method returns
        // null before any other property is read.
        if( element instanceof CrossTab || element.isMeasured() ) {
            return result;
        }
        boolean isInKeepTogetherSection = false;
        if( element instanceof AbstractSection ) {
            // self containing sections should not generate a problem
            ReportContainer parentRef = ( (AbstractSection)element ).getParentRef();
            // Only a section element can be in this state: it counts when its parent reference is
            // set and is not the object returned by getParent, and then no height or line problem
            // is reported.
            isInKeepTogetherSection = parentRef != null && parentRef != element.getParent();
        }
        String description = ReportMessages.describeElement( element );
        Object sec = element.getParent();
        boolean autoSize = element.isAutoSize();
        // Auto-size is inherited from a parent container, so an element that is not auto-size
        // itself still gets INFO inside an auto-size section.
        if( !autoSize && sec instanceof ReportContainer ) {
            autoSize = ( (ReportContainer)sec ).isAutoSize();
        }
        Problem.Severity severity = Problem.Severity.WARNING;
        if( autoSize ) {
            severity = Problem.Severity.INFO;
        }
        // The limit is inclusive: a height of 30 is reported, a height of 31 is not.
        final int elementSizeLimit = 30;
        // no problem with line having the width with 0
        // type 37: line element
        if( element.getType() == 37 ) {
            // self containing sections should not generate a problem
            if( !isInKeepTogetherSection && element.getHeight() <= elementSizeLimit
                && element.getWidth() <= elementSizeLimit ) {
                // A line is reported only when both its height and width are at most 30, so a line
                // with zero height but a long width passes. The fix for a line always widens it.
                ElementResizeAction action = new ElementResizeAction( report, element, true );// true: fix the width of
                                                                                              // the element
                String message = ReportMessages.getMsg( "ProblemFinder.Rule.ElementToSmall.warnLine", description );
                result = new ProblemImpl( element, severity, this, message, description, action );
            }
        } else {
            // no problem if _ReportGroupSummaeyCods is not empty or suppressIfDuplicate is set.
            boolean isSummaryCodeOrSuppressIfDuplicate = element.isSuppressIfDuplicate()
                || ( element.getSummaryFormula() != null && !element.getSummaryFormula().isEmpty() );
            // Elements that suppress duplicates or carry a non-empty summary formula skip the
            // height test, as do sections in the keep-together state described above.
            if( !isInKeepTogetherSection && !isSummaryCodeOrSuppressIfDuplicate
                && element.getHeight() <= elementSizeLimit ) {
                ElementResizeAction action = new ElementResizeAction( report, element, false );// true: fix the width of
                                                                                               // the element
                String message = ReportMessages.getMsg( "ProblemFinder.Rule.ElementToSmall.warnHeight", description );
                result = new ProblemImpl( element, severity, this, message, description, action );
            } else if( element.getWidth() <= elementSizeLimit ) {
                // Reached whenever the height test did not fire, including when it was skipped for
                // keep-together, summary or suppress reasons, so such an element can still be
                // reported for a width of 30 or less.
                ElementResizeAction action = new ElementResizeAction( report, element, true );// true: fix the width of
                                                                                              // the element
                String message = ReportMessages.getMsg( "ProblemFinder.Rule.ElementToSmall.warnWidth", description );
                result = new ProblemImpl( element, severity, this, message, description, action );
            }
        }
        return result;
    }

    /**
     * Autofix attached to a problem. It holds the report and element from the check and applies
     * the change only when the action is triggered.
     */
    private class ElementResizeAction extends AbstractAction {
        /**
         * Target size used both as the new width and as the fallback height for elements without
         * font data.
         */
        private static final int MAX_SIZE = 300;

        private ReportElement element;

        private ReportEngine   report;

        /**
         * True widens the element; false recomputes its height.
         */
        private boolean        fixWidth;

        public ElementResizeAction( ReportEngine report, ReportElement element, boolean fixWidth ) {
            super( ReportMessages.getMsg( "ProblemFinder.Rule.ElementToSmall.AutofixDetail" ) );
            this.report = report;
            this.element = element;
            this.fixWidth = fixWidth;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent arg0 )
        {
            // For a line, the code sets the width first and then tests the new right edge against
            // the printable width.
            if( fixWidth ) {
                try {
                    // resize element to max size
                    element.setWidth( MAX_SIZE );
                    // move element when outside of the section
                    ReportSettings pageFormat = report.getPageFormat();
                    // Printable width is the page width minus both margins. For example, a page of
                    // 12000 with margins of 1000 gives 10000, and a line at x 9800 that is now 300
                    // wide ends at 10100, so it is moved left to x 9500.
                    int sectionWidth = pageFormat.getPageWidth() - pageFormat.getMarginLeft()
                        - pageFormat.getMarginRight();
                    // Only line elements are moved back. Other elements keep their x even when the
                    // new width runs past the printable width.
                    if( ( element.getX() + element.getWidth() > sectionWidth ) && element instanceof LineElement ) {
                        element.setX( element.getX() - MAX_SIZE );
                        ( (LineElement)element ).setRightX( ( (LineElement)element ).getRightX() - MAX_SIZE );
                    }
                } catch( ReportException2 e ) {
                    // ignore errors here
                }
            } else {
                // Elements without font properties fall back to a height of 300.
                int fontHeight = MAX_SIZE;
                if( element instanceof BaseFontElement ) {
                    // The stored size in twips is passed directly as the AWT font size.
                    Font font = new Font( ( (BaseFontElement)element ).getFontName(),
                                          ( (BaseFontElement)element ).getFontStyle(),
                                          ( (BaseFontElement)element ).getFontSizeTwips() );
                    FontMetrics fontMetrics = new JLabel().getFontMetrics( font );
                    fontHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
                }
                // The height becomes ascent plus descent from the Swing font metrics for that
                // font, so it follows the element's font rather than a fixed value.
                element.setHeight( fontHeight );
            }
        }

    }

    @Override
    public String getTitle()
    {
        return ReportMessages.getMsg( "ProblemFinder.Rule.ElementToSmall.label" );
    }
}
