/*
 * Decides whether two line or control elements are close enough to be compared, by testing that
 * the second element's bounds lie inside the first element's bounds widened by a configured
 * position tolerance, with extra slack for underlines. The test is directional: swapping the
 * arguments can change the answer.
 */
package com.inet.pdfc.generator.strict.compare.forms;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.forms.LineElement;

import inet.elements.DrawableElement;

import java.awt.geom.Rectangle2D;

/**
 * Equality check for lines. The bounds of the second element must lie within the bounds of the first one, widened by the configured tolerance.
 */
public class LineMatcher<T extends DrawableElement> implements FormMatcher<T>
{

    /**
     * Kept to read the underline length tolerance each time an underline is matched.
     */
    private IConfiguration config;

    /** Tolerance, try a little square around for matches */
    private double tolerance;

    /**
     * Create new matcher.
     * 
     * @param config
     *            the organizer configuration
     */
    public LineMatcher( IConfiguration config )
    {
        this.config = config;
        this.tolerance = this.config.getDouble( PDFCProperty.TOLERANCE_LINE_POSITION );
    }

    @Override
    public CompareType getCompareType()
    {
        return CompareType.LINE;
    }

    @Override
    public boolean matches( T one, T two )
    {
        // Identical elements, or a null on either side, count as a match.
        if( one == two || ( one == null || two == null ) )
        {
            return true;
        }

        Rectangle2D boundsTwo = two.getBounds();
        Rectangle2D boundsOne = one.getBounds();

        // A tolerance of zero or less compares the raw bounds and also skips the underline
        // widening.
        if( tolerance > 0 )
        {
            double minX = boundsOne.getMinX() - tolerance;
            double minY = boundsOne.getMinY() - tolerance;
            double maxX = boundsOne.getMaxX() + tolerance;
            double maxY = boundsOne.getMaxY() + tolerance;

            // Underlines get one more unit upward and a scaled length: x 10 to 110 with tolerance
            // 2 gives 8 to 112, and an underline tolerance of 0.1 stretches maxX to 8 + 105 × 1.1
            // = 123.5.
            if( one instanceof LineElement && ( (LineElement)one ).isUnderline() )
            {
                minY -= 1;
                maxX = minX + ( maxX + 1 - minX ) * ( 1 + config.getDouble( PDFCProperty.TOLERANCE_UNDERLINE_LENGTH ) );
            }

            boundsOne = new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
        }

        // Rectangle2D.contains returns false for an argument of zero height or width, so flat
        // bounds such as a horizontal line are thickened by 1, and the first bounds grow equally
        // to keep their relation.
        if( boundsTwo.getHeight() < FormsComparator.DOUBLE_EQUALITY_TOLERANCE )
        {
            boundsTwo = new Rectangle2D.Double( boundsTwo.getX(), boundsTwo.getY(), boundsTwo.getWidth(), boundsTwo.getHeight() + 1 );
            boundsOne = new Rectangle2D.Double( boundsOne.getX(), boundsOne.getY(), boundsOne.getWidth(), boundsOne.getHeight() + 1 );
        }
        if( boundsTwo.getWidth() < FormsComparator.DOUBLE_EQUALITY_TOLERANCE )
        {
            boundsTwo = new Rectangle2D.Double( boundsTwo.getX(), boundsTwo.getY(), boundsTwo.getWidth() + 1, boundsTwo.getHeight() );
            boundsOne = new Rectangle2D.Double( boundsOne.getX(), boundsOne.getY(), boundsOne.getWidth() + 1, boundsOne.getHeight() );
        }
        if( boundsOne.contains( boundsTwo ) )
        {
            return true;
        }
        return false;
    }
}
