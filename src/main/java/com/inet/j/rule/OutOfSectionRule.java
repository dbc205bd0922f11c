/*
 * Flags elements whose right edge extends past the usable width of their section, and offers a fix
 * that pulls them back inside. checkElement takes that width from the subreport link when the
 * engine is a subreport with a visible link, and otherwise from the page width minus both margins.
 * For multi-column layouts it uses the mailing label width instead in containers of type 2. A
 * problem carries an OutOfSectionFixAction holding the element and the computed width. Running the
 * action shrinks the element if needed and then aligns it to the right edge of that width.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.Problem.Severity;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.AbstractSection;
import com.inet.report.CrossTab;
import com.inet.report.EmbeddedPictureElement;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportSettings;
import com.inet.report.ReportContainer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This rule detects elements which overlaps the right side of the section.
 */
public class OutOfSectionRule extends ElementRule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected Problem checkElement( final ReportEngine engine, final ReportElement element ) {
        int sectionWidth = 0;
        ReportContainer parent = (ReportContainer)element.getParent();
        try {
            ReportSettings prop = engine.getPageFormat();
            // E.g. a page width of 12000 with left and right margins of 1000 each gives 10000 when
            // the engine is not a subreport or its link is hidden.
            if( engine.isSubreport() && !engine.findSubreportLink().isHidden2() )
                sectionWidth = engine.findSubreportLink().getWidth();
            else
                sectionWidth = prop.getPageWidth() - prop.getMarginLeft() - prop.getMarginRight();
            // With multiple columns, the label width replaces the computed value, but only for
            // parent type 2.
            if( prop.isFormatWithMultipleColumns() && parent.getType() == 2 )
                sectionWidth = prop.getMailingLabelWidth();
            // E.g. x 9000 plus width 2000 reaches 11000, beyond 10000, so the element is reported.
            // CrossTab elements are never reported.
            if( element.getX() + element.getWidth() > sectionWidth && !(element instanceof CrossTab ) ) {
                // Measured elements are left alone even when they overflow.
                if( element.isMeasured() )
                    return null;
                OutOfSectionFixAction action = new OutOfSectionFixAction( element, sectionWidth );
                Severity severity = Problem.Severity.WARNING;
                // Auto-sizing parents lower the severity to INFO.
                if( parent.isAutoSize() )
                    severity = Problem.Severity.INFO;
                String elementName = ReportMessages.describeElement( element );
                String msg = ReportMessages.getMsg( "ProblemFinder.Rule.ElementOutOfSection.warn", elementName );
                return new ProblemImpl( element, severity, OutOfSectionRule.this, msg, elementName, action );
            }
        } catch( ReportException2 e ) {
            // A failure while reading the page settings or the subreport link is logged only in
            // debug mode and yields no problem.
            if( ReportHelper.isDebug() )
                ReportHelper.debug( e );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return ReportMessages.getMsg( "ProblemFinder.Rule.ElementOutOfSection.label" );
    }

    /**
     * this is the fix of the problem to ensure that the element is inside of the section.
     */
    class OutOfSectionFixAction extends AbstractAction {
        /**
         * The element that the action moves and resizes.
         */
        private ReportElement element;

        /**
         * The width computed when the problem was built. It is not recomputed when the action
         * runs, so changes to the page settings made after the check are not seen.
         */
        private int sectionWidth;

        public OutOfSectionFixAction( final ReportElement element, final int sectionWidth ) {
            super( ReportMessages.getMsg( "ProblemFinder.Rule.ElementOutOfSection.AutofixDetail" ) );
            this.element = element;
            this.sectionWidth = sectionWidth;
        }

        @Override
        public void actionPerformed( final ActionEvent e ) {
            // the element is wider than the section: shrink it, pictures keep their aspect ratio
            if( sectionWidth - element.getWidth() < 0 ) {
                if( element instanceof EmbeddedPictureElement ) {
                    EmbeddedPictureElement pic = (EmbeddedPictureElement)element;
                    // The picture height is scaled by the ratio of section width to element width;
                    // e.g. width 20000 fitted into 10000 gives 0.5, and height 3001 becomes 1500
                    // after floor.
                    double ratio = (double)sectionWidth / element.getWidth();
                    pic.setHeight( (int)Math.floor( pic.getHeight() * ratio ) );
                }
                // E.g. right x 14000, width 12000 and section width 10000 give right x 12000.
                if( element instanceof AbstractSection ) {
                    // move the right end back by the overflow
                    int borderWidth = ((AbstractSection)element).getRightX();
                    ((AbstractSection)element).setRightX( borderWidth - ( element.getWidth() - sectionWidth ) );
                } else {
                    // All other elements, including pictures after their height change, get
                    // exactly the section width.
                    element.setWidth( sectionWidth );
                }
            }
            // Runs for every element. After any shrink, the element is placed flush against the
            // right edge; e.g. width 2000 in 10000 gives x 8000. An element that already fits in
            // width keeps its width and is only moved.
            element.setX( sectionWidth - element.getWidth() );
            // AbstractSection elements also get their right x set to the section width.
            if( element instanceof AbstractSection )
                ((AbstractSection)element).setRightX( sectionWidth );
        }

    }
}
