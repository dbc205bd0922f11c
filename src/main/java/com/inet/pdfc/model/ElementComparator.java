/*
 * Decides whether two drawable page elements count as the same element, using fixed numeric
 * tolerances. isSame is the entry point: it rejects unrelated classes and compares positions from
 * getElementBounds. It then dispatches on the first element's kind to the annotation, image,
 * shape, text or control checks, and shapes use the static line and curve helpers. With a null
 * logger each check returns false at the first mismatch. With a logger, checking goes on, each
 * difference is printed, and the combined result is returned. An optional page bounds rectangle,
 * set at construction, crops the bounds of clip shapes.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.controls.ControlCheckBox;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.model.controls.ControlList;
import com.inet.pdfc.model.controls.ControlText;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * This class allows to compare two page objects by their type, position and shape.
 */
@InternalApi
public class ElementComparator
{

    /**
     * Can be used for usage of the {@link ElementComparator} without logging feature.
     */
    public final static ElementComparator NOLOG_COMPARATOR = new ElementComparator( null );

    /**
     * Receives one human-readable line per detected difference; it is a functional interface, so a
     * lambda or method reference such as a print method can be passed.
     */
    @FunctionalInterface
    @InternalApi
    public interface ResultPrinter
    {
        /**
         * Called once per mismatch found, possibly several times for one comparison when more than
         * one property differs.
         */
        void print( String text );
    }


    /**
     * When null, comparisons short-circuit and print nothing; when set, comparisons continue past
     * mismatches so every difference gets reported.
     */
    private ResultPrinter logger;

    /**
     * Pairs of characters used by normalizeText: each first char is replaced by the second,
     * applied in array order, so a later pair also sees characters produced by earlier pairs.
     */
    private final static char[][] charReplacements =
                    new char[][]{ { 160, ' ' }, { 180, ' ' }, { 8208, '-' }, { 8226, ' ' }, { 8722, ' ' }, { 215, ' ' },
                            { 8217, '\'' }, { 44, ';' }, { 64257, ' ' }, { 64258, ' ' }, { 8220, '\u0093' }, { 8221, '\u0094' },
                            { 8211, '\u0096' }, { 8212, '\u0091' }, { 8216, '\u0091' }, { 39, '\u0092' }, { 145, '\u0097' },
                            { 949, '\"' }, { 710, '^' }, { 8594, '!' }, { 151, '`' }, { 181, '\u03bc' }, { 124, 'j' } };

    /**
     * May stay null; when present, the bounds of clip shapes are intersected with it in
     * getElementBounds and isShapeSame, so parts outside the page do not count.
     */
    private java.awt.geom.Rectangle2D pageBounds;

    /**
     * @param logger
     *            used to print the result structures which lets elements be different.
     */
    public ElementComparator( ResultPrinter logger )
    {
        // pageBounds stays null here, so clip shapes are compared by their full bounds.
        this.logger = logger;
    }

    /**
     * @param logger
     *            used to print the result structures which lets elements be different.
     * @param pageBounds used for clips comparing
     */
    public ElementComparator( ResultPrinter logger, java.awt.geom.Rectangle2D pageBounds )
    {
        this.logger = logger;
        // Stored as given and used in place by Rectangle2D.intersect as the second source, never
        // as a destination.
        this.pageBounds = pageBounds;
    }

    /**
     * True only for a ShapeElement flagged as clip; any other element type yields false without a
     * cast.
     */
    private boolean isClipShape( DrawableElement element )
    {
        return element instanceof ShapeElement && ( (ShapeElement)element ).getIsClip();
    }

    /**
     * Compare this elements to the given one. They are same as long as the type of element is same and the x and y
     * positions were same within a limited value.
     *
     * @param a
     *            the formerly element of the two.
     * @param b
     *            the related element
     * @return <code>true</code> if the to elements are same or <code>false</code> if not.
     */
    public boolean isSame( DrawableElement a, DrawableElement b )
    {
        // Two nulls count as the same; exactly one null counts as different.
        if( a == null || b == null )
        {
            return a == b;
        }
        Class<?> aClass = a.getClass();
        Class<?> bClass = b.getClass();
        // Classes pass if they are equal or one is a supertype of the other, so a subclass
        // instance can match its parent type.
        if( aClass != bClass && !aClass.isAssignableFrom( bClass ) && !bClass.isAssignableFrom( aClass ) )
        {
            if( logger != null )
            {
                logger.print( "Different type of compared elements: " + aClass + " <-> " + bClass );
            }
            return false;
        }
        boolean result = true;

        java.awt.geom.Rectangle2D a_bounds = getElementBounds( a, null );
        // a's bounds are computed first so that, when b has no bounds of its own, getElementBounds
        // can give b a's width and height at b's x and y.
        java.awt.geom.Rectangle2D b_bounds = getElementBounds( b, a_bounds );

        // Annotations and clip shapes get three times the normal tolerance. Y allows twice the X
        // tolerance, so for ordinary elements X may differ by 0.8 and Y by 1.6; an X of 10.0
        // versus 10.5 passes and a Y difference of 1.7 fails.
        double xyEps = b.getType() != ElementType.Annotation && !isClipShape( b ) ? 0.8 : 2.4000000000000004;
        if( result )
        {
            if( Math.abs( a_bounds.getX() - b_bounds.getX() ) > xyEps )
            {
                if( logger != null )
                {
                    result = false;
                    logger.print( "Different X-Positions: " + a.getX() + " and " + b.getX() );
                }
                else
                {
                    return false;
                }
            }
        }

        if( result )
        {
            if( Math.abs( a_bounds.getY() - b_bounds.getY() ) > xyEps * 2 )
            {
                if( logger != null )
                {
                    result = false;
                    logger.print( "Different Y-Positions: " + a.getY() + " and " + b.getY() );
                }
                else
                {
                    return false;
                }
            }
        }

        // Annotations are judged by subtype string after the position checks; two null subtypes
        // match, and a null versus a non-null subtype does not.
        if( a instanceof AnnotationElement )
        {
            String subA = ( (AnnotationElement)a ).getSubtype();
            String subB = ( (AnnotationElement)b ).getSubtype();
            return ( subA != null ? subA.equals( subB ) : subB == null );
        }
        else if( a instanceof ImageElement )
        {
            ImageElement iA = (ImageElement)a;
            ImageElement iB = (ImageElement)b;
            // Image width and height use the same tolerance as X, not the doubled Y tolerance.
            if( Math.abs( iA.getWidth() - iB.getWidth() ) > xyEps )
            {
                if( logger != null )
                {
                    result = false;
                    logger.print( "Different Widths: " + iA.getWidth() + " and " + iB.getWidth() );
                }
                else
                {
                    return false;
                }
            }
            if( Math.abs( iA.getHeight() - iB.getHeight() ) > xyEps )
            {
                if( logger != null )
                {
                    result = false;
                    logger.print( "Different Heights: " + iA.getHeight() + " and " + iB.getHeight() );
                }
                else
                {
                    return false;
                }
            }
        }
        else if( a instanceof ShapeElement )
        {
            // Sub-checks run even when a position check already failed with a logger, so all
            // differences are printed; the && keeps any earlier failure.
            return isShapeSame( (ShapeElement)a, (ShapeElement)b ) && result;
        }
        else if( a instanceof TextElement )
        {
            return isTextSame( (TextElement)a, (TextElement)b ) && result;
        }
        else if( a instanceof ControlElement )
        {
            return isControlSame( (ControlElement)a, (ControlElement)b ) && result;

        }

        // Currently unknown objects are not expected to be different
        return result;
    }

    private boolean isControlSame( ControlElement a, ControlElement b )
    {
        // The field name match ignores case and is only checked when a has a name; a nameless a
        // matches any name on b.
        if( a.getFieldName() != null && !a.getFieldName().equalsIgnoreCase( b.getFieldName() ) )
        {
            return false;
        }

        if( a instanceof ControlCheckBox )
        {
            final boolean checkedA = ( (ControlCheckBox)a ).isChecked();
            final boolean checkedB = ( (ControlCheckBox)b ).isChecked();
            if( checkedA != checkedB )
            {
                return false;
            }
        }

        // List values must both be null or be equal strings.
        if( a instanceof ControlList )
        {
            final String valueA = ( (ControlList)a ).getFieldValue();
            final String valueB = ( (ControlList)b ).getFieldValue();
            if( valueA != null )
            {
                if( valueB == null )
                {
                    return false;
                }
                if( !valueA.equals( valueB ) )
                {
                    return false;
                }
            }
            else if( valueB != null )
            {
                return false;
            }
        }

        // Text field values follow the same null-or-equal rule as list values.
        if( a instanceof ControlText )
        {
            final String valueA = ( (ControlText)a ).getFieldValue();
            final String valueB = ( (ControlText)b ).getFieldValue();
            if( valueA == null )
            {
                if( valueB != null )
                {
                    return false;
                }
            }
            else
            {
                if( !valueA.equals( valueB ) )
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Allows to compare added and removed elements represented by path of shapes.
     *
     * @return <code>true</code> if the two represented elements are same.
     */
    private boolean isShapeSame( ShapeElement a, ShapeElement b )
    {
        boolean result = true;
        List<Shape> bSegments = b.getShapeSegments();
        List<Shape> aSegments = a.getShapeSegments();
        // A missing segment list on a matches a missing or empty list on b; any other null on
        // either side means different.
        if( aSegments == null )
        {
            if( bSegments == null || bSegments.size() == 0 )
            {
                return true;
            }
            return false;
        }
        if( bSegments == null )
        {
            return false;
        }
        Paint aStrokePaint = a.getStrokePaint();
        Paint aFillPaint = a.getFillPaint();
        BasicStroke aStroke = null;
        // The stroke is only read when a stroke paint exists, so a stroke with no paint does not
        // affect the result.
        if( a.getStrokePaint() != null )
        {
            aStroke = a.getStroke();
        }
        Paint bStrokePaint = b.getStrokePaint();
        Paint bFillPaint = b.getFillPaint();
        BasicStroke bStroke = null;
        if( b.getStrokePaint() != null )
        {
            bStroke = b.getStroke();
        }
        PaintComparator paintCmp = new PaintComparator( 0.01 );
        if( !paintCmp.isEqual( aStrokePaint, bStrokePaint ) )
        {
            if( logger != null )
            {
                logger.print( "difference in shape stroke paint" );
                result = false;
            }
            else
            {
                return false;
            }
        }
        // Strokes must both be absent or be equal by BasicStroke.equals.
        if( ( aStroke == null && bStroke != null ) || ( aStroke != null && !aStroke.equals( bStroke ) ) )
        {
            if( logger != null )
            {
                logger.print( "difference in shape basic stroke" );
                result = false;
            }
            else
            {
                return false;
            }
        }

        // Fill paints that are equal in either direction skip the tolerant comparison; otherwise
        // paints that PaintComparator cannot handle are treated as absent before comparing.
        if( bFillPaint == null
            || aFillPaint == null
            || ( !bFillPaint.equals( aFillPaint ) && !aFillPaint.equals( bFillPaint ) ) )
        {
            if( !paintCmp.canCompare( bFillPaint ) )
            {
                bFillPaint = null;
            }
            if( !paintCmp.canCompare( aFillPaint ) )
            {
                aFillPaint = null;
            }
            if( !paintCmp.isEqual( aFillPaint, bFillPaint ) )
            {
                if( logger != null )
                {
                    logger.print( "difference in shape fill paint: REF=" + bFillPaint + " CUR=" + aFillPaint);
                    result = false;
                }
                else
                {
                    return false;
                }
            }
        }

        // clip shapes are compared by their bounds only
        if( a.getIsClip() && b.getIsClip() )
        {
            java.awt.Shape aS = a.getShape();
            java.awt.Shape bS = b.getShape();
            if( ( aS == null ) != ( bS == null ) )
            {
                if( logger != null )
                {
                    logger.print( "different clip (" + aS + " <-> " + bS + ")" );
                }
                return false;
            }
            if( aS == null && bS == null )
            {
                return result;
            }
            // Normalized first so negative widths or heights do not distort the size comparison or
            // the page intersection.
            java.awt.geom.Rectangle2D aR = getNormedBounds( aS.getBounds2D() );
            java.awt.geom.Rectangle2D bR = getNormedBounds( bS.getBounds2D() );

            if( pageBounds != null )
            {
                // Intersection writes its result back into aR and bR, so only the on-page part of
                // each clip is measured.
                java.awt.geom.Rectangle2D.intersect( aR, pageBounds, aR );
                java.awt.geom.Rectangle2D.intersect( bR, pageBounds, bR );
            }

            // Only width and height are compared, with a tolerance of 3; positions were already
            // checked in isSame. For example, 100 by 50 against 102 by 53 passes, and 100 by 50
            // against 104 by 50 fails.
            if( Math.abs( aR.getWidth() - bR.getWidth() ) > 3 || Math.abs( aR.getHeight() - bR.getHeight() ) > 3 )
            {
                if( logger != null )
                {
                    logger.print( "different clip size(" + aS + " <-> " + bS + ")" );
                }
                return false;
            }
            return result;
        }

        // Walks both segment lists with separate indexes and stops as soon as either list runs
        // out.
        for( int i = 0, j = 0; ( j < bSegments.size() ) && ( i < aSegments.size() ); )
        {
            Shape iSegment = aSegments.get( i );
            Shape jSegment = bSegments.get( j );
            // Segments with zero width and zero height are skipped on each side independently, so
            // a point segment in one list does not shift how the remaining segments pair up.
            if( iSegment.getBounds2D().getWidth() == 0 && iSegment.getBounds2D().getHeight() == 0 )
            {
                i++;
                continue;
            }
            if( jSegment.getBounds2D().getWidth() == 0 && jSegment.getBounds2D().getHeight() == 0 )
            {
                j++;
                continue;
            }
            // Paired segments must have exactly the same class, so a line facing a curve ends the
            // comparison even when a logger is set.
            if( !iSegment.getClass().equals( jSegment.getClass() ) )
            {
                if( logger != null )
                {
                    logger.print( "different element types[" + j + "/" + i + "] in shape: " + iSegment.getClass() + " and "
                                  + jSegment.getClass() );
                }
                return false;
            }
            else if( iSegment instanceof Line2D )
            {
                // The casts assume Float variants of the geometry classes.
                if( !isLinesEqual( (Line2D.Float)iSegment, (Line2D.Float)jSegment ) )
                {
                    if( logger != null )
                    {
                        logger.print( "different Line2D elements" );
                        result = false;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            else if( iSegment instanceof CubicCurve2D )
            {
                if( !isCubicCurvesEqual( (CubicCurve2D.Float)iSegment, (CubicCurve2D.Float)jSegment ) )
                {
                    if( logger != null )
                    {
                        logger.print( "different in CubicCurve2D elements" );
                        result = false;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            else if( iSegment instanceof QuadCurve2D )
            {
                if( !isQuadCurvesEqual( (QuadCurve2D.Float)iSegment, (QuadCurve2D.Float)jSegment ) )
                {
                    if( logger != null )
                    {
                        logger.print( "different in QuadCurve2D elements" );
                        result = false;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            // Both indexes only advance together after a compared pair, keeping the lists aligned.
            i++;
            j++;
        }

        return result;
    }

    /**
     * Compare to the text elements.
     *
     * @param a the formerly text element of the two.
     * @param b the related text element
     * @return <code>true</code> if the to text elements are same or <code>false</code> if not.
     */
    private boolean isTextSame( TextElement a, TextElement b )
    {
        boolean result = true;
        double[] transmatA = a.getTransformMatrix();
        double[] transmatB = b.getTransformMatrix();
        double aX;
        double bX;
        // Entries 4 and 5 of the transform matrix are used as the text X and Y positions, each
        // with a fixed tolerance of 0.8.
        aX = transmatA[4];
        bX = transmatB[4];
        if( result )
        {
            if( Math.abs( aX - bX ) > 0.8 )
            {
                if( logger == null )
                {
                    return false;
                }
                logger.print( "Different X-Positions: " + aX + " and " + bX );
                result = false;
            }
        }

        double aY;
        double bY;
        aY = transmatA[5];
        bY = transmatB[5];
        if( result )
        {
            if( Math.abs( aY - bY ) > 0.8 )
            {
                if( logger == null )
                {
                    return false;
                }
                logger.print( "Different Y-Positions: " + aY + " and " + bY );
                result = false;
            }
        }
        double aHeight = a.getTextHeight();
        double bHeight = b.getTextHeight();
        if( result )
        {
            // Font sizes only come into play when heights differ by more than 100000. When the
            // sizes differ, each height is scaled by the other element's font size before
            // comparing with 1.3; heights 2 and 2.4 with sizes 12 and 10 become 2*10=20 and
            // 2.4*12=28.8, which differ.
            if( Math.abs( aHeight - bHeight ) > 100000 )
            {
                if( a.getFontSize() != b.getFontSize() )
                {
                    bHeight = bHeight * a.getFontSize();
                    aHeight = aHeight * b.getFontSize();
                    if( Math.abs( aHeight - bHeight ) > 1.3 )
                    {
                        if( logger == null )
                        {
                            return false;
                        }
                        logger.print( "Different text height: " + aHeight + " and " + bHeight );
                        logger.print( "Fonts are " + a.getFontInfo().getFontName() + " and "
                                      + b.getFontInfo().getFontName() );
                        result = false;
                    }
                }
                else
                {
                    if( logger == null )
                    {
                        return false;
                    }
                    logger.print( "Different text height: " + aHeight + " and " + bHeight );
                    logger.print( "Fonts are " + a.getFontInfo().getFontName() + " and " + b.getFontInfo().getFontName() );
                    result = false;
                }
            }
        }
        double aWidth = a.getTextWidth();
        double bWidth = b.getTextWidth();
        double[] aLettersEnd = a.getCharacterWidths();
        if( result )
        {
            if( Math.abs( aWidth - bWidth ) > 0.8 )
            {
                // When a has a kerning array, the widths are corrected before the second check.
                // aWidth loses the difference between the last character widths of a and b, and
                // bWidth loses b's first character width minus a's.
                if( a.getKerningArray() != null )
                {
                    double[] bLettersEnd = b.getCharacterWidths();
                    double aSym = aLettersEnd.length > 0 ? aLettersEnd[aLettersEnd.length - 1] : 0;
                    double bSym = bLettersEnd.length > 0 ? bLettersEnd[bLettersEnd.length - 1] : 0;
                    aWidth = aWidth - ( aSym - bSym );

                    aSym = aLettersEnd.length > 0 && bLettersEnd.length > 0 ? bLettersEnd[0] - aLettersEnd[0] : 0;
                    bWidth = bWidth - aSym;
                }
            }
            // Remaining width differences are tolerated while bWidth lies between aWidth minus a's
            // last character width and aWidth. For example, aWidth 50, a last width of 5 and
            // bWidth 47 passes; bWidth 44 fails, and so does any difference when a has no
            // character widths.
            if( Math.abs( aWidth - bWidth ) > 0.8
                && ( aLettersEnd.length == 0 || bWidth < aWidth - aLettersEnd[aLettersEnd.length - 1] || bWidth > aWidth ) )
            {
                if( logger == null )
                {
                    return false;
                }
                logger.print( "Different text width: " + aWidth + " and " + bWidth );
                result = false;
            }
        }
        String aText = a.getText();
        String bText = b.getText();
        String aTextNormed = normalizeText( aText );
        String bTextNormed = normalizeText( bText );
        // Both strings are normalized, and the b side gets one extra character replacement before
        // the comparison.
        if( !aTextNormed.equals( bTextNormed.replace( (char)160, ' ' ) ) )
        {
            if( logger == null )
            {
                return false;
            }
            // Texts are printed as hex code dumps so that differences in invisible or look-alike
            // characters show up in the log.
            logger.print( "texts differ: '" + toHexDump( aText ) + "' and '" + toHexDump( bText ) + "'"
                          + a.getFontInfo().getFontName() );
            result = false;
        }
        if( !a.getFontInfo().getFamilyName().equals( b.getFontInfo().getFamilyName() ) )
        {
            if( logger == null )
            {
                return false;
            }
            logger.print( "fonts differ: '" + a.getFontInfo().getFamilyName() + "' and '"
                          + b.getFontInfo().getFamilyName() + "'" );
            result = false;
        }
        if( a.getFontSize() != b.getFontSize() )
        {
            // ratio is the length of the first column of the text transform, its horizontal scale.
            // Sizes match if either one, multiplied by it, lands within 0.8 of the other; size 1
            // with a matrix starting 12, 0 matches size 12.
            double ratio = Math.sqrt( transmatA[0] * transmatA[0] + transmatA[1] * transmatA[1] );
            if( Math.abs( a.getFontSize() * ratio - b.getFontSize() ) > 0.8
                && Math.abs( a.getFontSize() - b.getFontSize() * ratio ) > 0.8 )
            {
                if( logger == null )
                {
                    return false;
                }
                logger.print( "font sizes differ: '" + a.getFontSize() + "' and '" + b.getFontSize() + "'" );
                result = false;
            }
        }

        // Fill and stroke paints of text use the same tolerant comparator as shapes.
        PaintComparator paintCmp = new PaintComparator( 0.01 );
        if( !paintCmp.isEqual( a.getFillPaint(), b.getFillPaint() ) )
        {
            result = false;
            if( logger != null )
            {
                logger.print( "fill paint values differ: '" + a.getFillPaint() + "' and '" + b.getFillPaint() + "'" );
            }
            else
            {
                return false;
            }
        }
        if( !paintCmp.isEqual( a.getStrokePaint(), b.getStrokePaint() ) )
        {
            if( logger != null )
            {
                result = false;
                logger.print( "stroke paint values differ: '" + a.getStrokePaint() + "' and '" + b.getStrokePaint()
                              + "'" );
            }
            else
            {
                return false;
            }
        }
        return result;
    }

    /**
     * Maps look-alike characters onto shared ones so glyph variants do not count as text
     * differences. Because replacements run in sequence, an output character can be replaced again
     * by a later pair.
     */
    private String normalizeText( String text )
    {
        for( char[] znak : charReplacements )
        {
            text = text.replace( znak[0], znak[1] );
        }

        return text;
    }

    /**
     * Compare two instances of the QuadCurve2D.Float.
     *
     * @param aQuadCurve2D
     *            the first element for compare
     * @param bQuadCurve2D
     *            tha second element for compare
     * @return <code>true</code> if all points are within the tolerance.
     **/
    public static boolean isQuadCurvesEqual( QuadCurve2D.Float aQuadCurve2D, QuadCurve2D.Float bQuadCurve2D )
    {
        // Each coordinate is checked on its own against 0.8, so the curves match only when start,
        // control and end points all agree per axis.
        double eps = 0.8;
        if( Math.abs( aQuadCurve2D.x1 - bQuadCurve2D.x1 ) > eps )
        {
            return false;
        }
        if( Math.abs( aQuadCurve2D.y1 - bQuadCurve2D.y1 ) > eps )
        {
            return false;
        }
        if( Math.abs( aQuadCurve2D.ctrlx - bQuadCurve2D.ctrlx ) > eps )
        {
            return false;
        }
        if( Math.abs( aQuadCurve2D.ctrly - bQuadCurve2D.ctrly ) > eps )
        {
            return false;
        }
        if( Math.abs( aQuadCurve2D.x2 - bQuadCurve2D.x2 ) > eps )
        {
            return false;
        }
        if( Math.abs( aQuadCurve2D.y2 - bQuadCurve2D.y2 ) > eps )
        {
            return false;
        }

        return true;
    }

    /**
     * Compare two instances of the Line2D.Float.
     */
    public static boolean isLinesEqual( Line2D.Float aLine2D, Line2D.Float bLine2D )
    {
        // Endpoint order matters: a line compared with the same line drawn in reverse is reported
        // as different unless its endpoints lie within 0.8 of each other.
        double eps = 0.8;
        if( Math.abs( aLine2D.x1 - bLine2D.x1 ) > eps )
        {
            return false;
        }
        if( Math.abs( aLine2D.y1 - bLine2D.y1 ) > eps )
        {
            return false;
        }
        if( Math.abs( aLine2D.x2 - bLine2D.x2 ) > eps )
        {
            return false;
        }
        if( Math.abs( aLine2D.y2 - bLine2D.y2 ) > eps )
        {
            return false;
        }

        return true;
    }

    /**
     * Compare two instances of the CubicCurve2D.Float.
     */
    public static boolean isCubicCurvesEqual( CubicCurve2D.Float aCubicCurve2D, CubicCurve2D.Float bCubicCurve2D )
    {
        // All four points, start, both controls and end, must each lie within 0.8 per axis.
        double eps = 0.8;
        if( Math.abs( aCubicCurve2D.x1 - bCubicCurve2D.x1 ) > eps )
        {
            return false;
        }
        if( Math.abs( aCubicCurve2D.y1 - bCubicCurve2D.y1 ) > eps )
        {
            return false;
        }
        if( Math.abs( aCubicCurve2D.ctrlx1 - bCubicCurve2D.ctrlx1 ) > eps )
        {
            return false;
        }
        if( Math.abs( aCubicCurve2D.ctrly1 - bCubicCurve2D.ctrly1 ) > eps )
        {
            return false;
        }

        if( Math.abs( aCubicCurve2D.ctrlx2 - bCubicCurve2D.ctrlx2 ) > eps )
        {
            return false;
        }
        if( Math.abs( aCubicCurve2D.ctrly2 - bCubicCurve2D.ctrly2 ) > eps )
        {
            return false;
        }

        if( Math.abs( aCubicCurve2D.x2 - bCubicCurve2D.x2 ) > eps )
        {
            return false;
        }
        if( Math.abs( aCubicCurve2D.y2 - bCubicCurve2D.y2 ) > eps )
        {
            return false;
        }

        return true;
    }

    /**
     * Writes each character as at least two lowercase hex digits inside angle brackets, for
     * example "Ab" becomes <4162>; characters above 0xff produce more digits.
     */
    private static String toHexDump( String txt )
    {
        StringBuilder result = new StringBuilder();
        result.append( '<' );
        for( int i = 0; i < txt.length(); i++ )
        {
            result.append( String.format( "%02x", (int)txt.charAt( i ) ) );
        }
        result.append( '>' );
        return result.toString();
    }

    /**
     * Bounds used for the position check in isSame. Clip shapes are normalized and cropped to the
     * page when both bounds exist, and text types return their raw bounds. Other elements get
     * normalized bounds, or a rectangle at their x and y when they have none.
     */
    private java.awt.geom.Rectangle2D getElementBounds( DrawableElement element,
                                                        java.awt.geom.Rectangle2D otherElementBounds )
    {
        if( element == null )
        {
            return null;
        }
        java.awt.geom.Rectangle2D elBounds = element.getBounds();
        switch( element.getType() )
        {
            case Shape:
                if( ( (ShapeElement)element ).getIsClip() && pageBounds != null && elBounds != null )
                {
                    java.awt.geom.Rectangle2D normBounds = getNormedBounds( elBounds );
                    // Source and destination are the same rectangle, so the cropped result
                    // replaces normBounds.
                    java.awt.geom.Rectangle2D.intersect( normBounds, pageBounds, normBounds );
                    return normBounds;
                }
                break;
            case Text:
            case TextWord:
            case TextInfo:
            case TextLine:
                return elBounds;
            default:
        }
        if( elBounds == null )
        {
            if( otherElementBounds != null )
            {
                // Borrows the other element's size so that a bounds-less element can still be
                // compared by position against one that has bounds.
                return new java.awt.geom.Rectangle2D.Double( element.getX(), element.getY(),
                                                             otherElementBounds.getWidth(),
                                                             otherElementBounds.getHeight() );
            }
            return new java.awt.geom.Rectangle2D.Double( element.getX(), element.getY(), 0, 0 );
        }
        return getNormedBounds( elBounds );
    }

    /**
     * Convert a negative rectangle to a normal rectangle.
     *
     * @param r rectangle for converting
     * @return the result rectangle
     **/
    protected static java.awt.geom.Rectangle2D getNormedBounds( java.awt.geom.Rectangle2D r )
    {
        // Rectangles with non-negative size are returned as the same object, not a copy.
        if( r.getWidth() >= 0 && r.getHeight() >= 0 )
            return r;
        else
        {
            double minX = getMinX( r );
            double minY = getMinY( r );
            double maxX = getMaxX( r );
            double maxY = getMaxY( r );

            // With x 10 and width -4, minX is getMaxX 10 + -4 = 6 and maxX is x = 10, which gives
            // x 6 and width 4.
            return new java.awt.geom.Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
        }
    }

    private static double getMaxX( Rectangle2D rect )
    {
        // For a non-positive width the right edge is the stored x itself.
        return rect.getWidth() > 0.0 ? rect.getMaxX() : rect.getX();
    }

    private static double getMaxY( Rectangle2D rect )
    {
        return rect.getHeight() > 0.0 ? rect.getMaxY() : rect.getY();
    }

    private static double getMinX( Rectangle2D rect )
    {
        // For a negative width, Rectangle2D.getMaxX yields x plus width, which is the left edge.
        return rect.getWidth() < 0.0 ? rect.getMaxX() : rect.getX();
    }

    private static double getMinY( Rectangle2D rect )
    {
        return rect.getHeight() < 0.0 ? rect.getMaxY() : rect.getY();
    }


}
