/*
 * Flags report elements whose font is taller than the element itself. ElementRule's scan passes
 * each element to checkElement. That method measures either the element's single font or, for a
 * TextElement2, the tallest font among all its paragraph parts, using AWT font metrics.
 * buildFontWarning compares that height with the element height. When the font is taller, it
 * returns a problem with fix actions that either enlarge the element to the measured height or set
 * suppress-if-duplicate, which makes later runs skip the element.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.Problem.Severity;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.BaseFontElement;
import com.inet.report.Paragraph;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportContainer;
import com.inet.report.TextElement2;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This rule detects elements where the font is bigger then the height.
 */
public class FontHeightRule extends ElementRule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected Problem checkElement( final ReportEngine engine, final ReportElement element ) {
        // Elements already set to suppress if duplicate, and elements with a non-empty summary
        // formula, are skipped. Because && binds tighter than ||, the empty test applies only to
        // the summary formula.
        if( element.isSuppressIfDuplicate() || element.getSummaryFormula() != null
                        && !element.getSummaryFormula().isEmpty() )
            return null;
        // The BaseFontElement branch runs first, so an element matching both types is measured by
        // its own font only.
        if( element instanceof BaseFontElement ) {
            BaseFontElement baseElement = (BaseFontElement)element;
            FontMetrics metric = Toolkit.getDefaultToolkit().getFontMetrics( new Font( baseElement
                            .getFontName(), baseElement.getFontStyle(), baseElement.getFontSizeTwips() ) );
            // The height is ascent plus descent, without leading; e.g. ascent 12 and descent 3
            // give 15, which buildFontWarning compares with the element height unchanged.
            int height = metric.getAscent() + metric.getDescent();
            return buildFontWarning( element, height );
        }
        if( element instanceof TextElement2 ) {
            // maxHeight starts at 0, so a text with no paragraphs or parts yields 0, and no
            // problem is built for any non-negative element height.
            int maxHeight = 0;
            TextElement2 textElement2 = (TextElement2)element;
            for( int i2 = 0; i2 < textElement2.getParagraphCount(); i2++ ) {
                Paragraph p = textElement2.getParagraph( i2 );
                for( int i3 = 0; i3 < p.getPartCount(); i3++ ) {
                    // Each part is cast directly to BaseFontElement, so this loop expects every
                    // paragraph part to carry font settings.
                    BaseFontElement baseElement = (BaseFontElement)p.getPart( i3 );
                    FontMetrics metric = Toolkit.getDefaultToolkit().getFontMetrics( new Font( baseElement
                                    .getFontName(), baseElement.getFontStyle(), baseElement.getFontSizeTwips() ) );
                    int height = metric.getAscent() + metric.getDescent();
                    // Only the tallest part counts; e.g. parts measuring 14, 22 and 18 give 22.
                    if( height > maxHeight )
                        maxHeight = height;
                }
            }
            return buildFontWarning( element, maxHeight );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return ReportMessages.getMsg( "ProblemFinder.Rule.ElementFont.Label" );
    }

    /**
     * Returns null when the measured height fits. Otherwise it builds the problem, whose fix
     * actions change the same element later when they are triggered.
     */
    private Problem buildFontWarning( final ReportElement element, final int height ) {
        if( height > element.getHeight() ) {
            final int fontheight = height;
            ReportContainer parent = (ReportContainer)element.getParent();
            AbstractAction fixAction = new AbstractAction( ReportMessages
                            .getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail" ) ) {

                @Override
                public void actionPerformed( final ActionEvent event ) {
                    // Sets the element to exactly the measured height, so the comparison above no
                    // longer reports it.
                    element.setHeight( fontheight );

                }

            };
            AbstractAction fixVisibilityAction = new AbstractAction( ReportMessages
                            .getMsg( "ProblemFinder.Rule.ElementFont.AutofixDetail2" ) ) {

                @Override
                public void actionPerformed( final ActionEvent e ) {
                    // With suppress-if-duplicate set, checkElement returns null for this element
                    // on the next run.
                    element.setSuppressIfDuplicate( true );
                }
            };
            // The severity drops to INFO when the parent container auto-sizes and stays WARNING
            // otherwise.
            Severity severity = Severity.WARNING;
            if( parent.isAutoSize() )
                severity = Severity.INFO;
            String elementName = ReportMessages.describeElement( element );
            String msg = ReportMessages.getMsg( "ProblemFinder.Rule.ElementFont.warn", elementName );
            Problem p;
            // The visibility fix is offered only when the parent's type is not 4; for type 4 the
            // problem carries the height fix alone.
            if( parent.getType() != 4 ) {
                p = new ProblemImpl( element, severity, this, msg, elementName, fixAction, fixVisibilityAction );
            } else {
                p = new ProblemImpl( element, severity, this, msg, elementName, fixAction );
            }
            return p;
        }
        return null;
    }
}
