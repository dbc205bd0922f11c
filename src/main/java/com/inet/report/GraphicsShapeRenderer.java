/*
 * Turns layout visitor callbacks into drawing on an SvgRenderer. Filled areas and styled grid
 * lines go to a translated StreamGraphics held in graphics2D, while crosstab elements and crosstab
 * parts are measured or drawn by the renderer itself. Page and section callbacks create or dispose
 * graphics2D at the renderer's current position, and writeCrosstab shifts that position only while
 * it runs.
 */
package com.inet.report;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.layout.element.RowSource;
import com.inet.report.graphics.Adornment2;
import com.inet.report.html.render2.LayoutVisitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws grid lines and filled shapes onto a StreamGraphics taken from the SvgRenderer. The
 * graphics exists only between a begin call and endSection, so setPaintSpace and writeLine must not be
 * called outside that window.
 */
public class GraphicsShapeRenderer implements LayoutVisitor {

    /**
     * Fallback for packed colors that do not decode; its zero alpha makes anything painted with it
     * invisible.
     */
    private static final Color TRANSPARENT = new Color( 255, 255, 255, 0 );

    private final SvgRenderer graphics;

    /**
     * Null until the first begin call, and null again after each disposeGraphics.
     */
    private StreamGraphics graphics2D;

    /**
     * @param graphics the renderer to draw on
     */
    GraphicsShapeRenderer( SvgRenderer graphics ) {
        this.graphics = graphics;
    }

    @Override
    public void setPaintSpace( Shape shape, int packedColor ) {
        graphics2D.setColor( getColor( packedColor ) );
        graphics2D.fill( shape );
    }

    @Override
    public void visitElement( ReportElement el ) throws ReportException2 {
        graphics.renderRegion( el, 0 );
    }

    @Override
    public void writeLine( Line2D line, GridLineFormat format ) {
        int style = format.style;
        int width = format.width;

        Stroke newStroke = createStroke( format );

        Stroke oldStroke = graphics2D.getStroke();

        graphics2D.setColor( getColor( format.color ) );
        graphics2D.setStroke( newStroke );

        // Only equal y values count as horizontal; every other line, sloped ones included, is
        // shifted along x.
        boolean isH = line.getY1() == line.getY2();
        // Half the stroke width, truncated toward zero: width 3 gives 1 and width 1 gives 0, so
        // one-unit lines are not moved.
        int dx = (int)( 0.5 * width );
        if( isH ) {
            // setLine changes the caller's Line2D in place, so the caller's line keeps the shifted
            // coordinates after return.
            line.setLine( line.getX1(), line.getY1() + dx, line.getX2(), line.getY2() + dx );
        } else {
            line.setLine( line.getX1() + dx, line.getY1(), line.getX2() + dx, line.getY2() );
        }

        graphics2D.draw( line );

        // style 2 draws a second, offset line
        if( style == 2 ) {
            dx = 2 * width;
            if( isH ) {
                line.setLine( line.getX1(), line.getY1() + dx, line.getX2(), line.getY2() + dx );
            } else {
                line.setLine( line.getX1() + dx, line.getY1(), line.getX2() + dx, line.getY2() );
            }
            graphics2D.draw( line );
        }

        // Only the stroke is restored; the color set above stays on graphics2D.
        graphics2D.setStroke( oldStroke );
    }

    static Color getColor( int packedColor ) {
        Color col = ColorUtils.fromPacked( packedColor );
        if( col == null ) {
            return TRANSPARENT;
        }
        return col;
    }

    /**
     * @param format the line format
     * @return the stroke for the style and width of the format
     */
    static Stroke createStroke( GridLineFormat format ) {
        BasicStroke newStroke;
        // Style 2 gets the same solid stroke as the default, because writeLine draws its second
        // line itself. Style 3 uses dashes and gaps five widths long, and style 4 repeats one
        // width as both dash and gap. Every style uses butt caps and miter joins.
        switch( format.style ) {
            case 2:
                newStroke = new BasicStroke( format.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
            case 3:
                float[] dash = new float[]{ 5 * format.width, 5 * format.width };
                newStroke =
                    new BasicStroke( format.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0 );
                break;
            case 4:
                dash = new float[]{ 1 * format.width };
                newStroke =
                    new BasicStroke( format.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0 );
                break;
            default:
                newStroke = new BasicStroke( format.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
        }
        return newStroke;
    }

    @Override
    public void writeCrosstab( CrosstabSection section, int endY,
            Adornment2 adornmentGroup, int dx, int dy ) throws ReportException2 {

        int count = section.getElementCount();
        // Empty sections return before the renderer position is changed.
        if( count <= 0 ) {
            return;
        }
        int prevXPosition = graphics.getXPosition();
        int prevYPosition = graphics.getYPosition();
        int realX = prevXPosition + dx;
        int realY = prevYPosition + dy;
        // The finally block puts the renderer back at its earlier position even when an element
        // throws.
        try {
            graphics.setXPosition( realX );
            graphics.setYPosition( realY );
            for( int idx = 0; idx < count; idx++ ) {
                ReportElement re = section.getElement( idx );
                if( !ElementAttributes.isShowing( re ) ) {
                    re.setSuppressIfDuplicate( false );
                    // Each type code is handled together with the element class it is cast to; any
                    // other code is skipped.
                    switch( re.getType() ) {
                        case 35:
                            TextElement2 te = (TextElement2)re;
                            if( te.getParagraphCount() == 0 ) {
                                // Gives measureLabel at least one paragraph, even if it is empty.
                                te.addParagraph().addText( "" );
                            }
                            graphics.measureLabel( (TextElement2)re, endY );
                            break;
                        case 36:
                            // Fields and subreport rows are measured against the space from the
                            // element's y down to endY; note rows use the element's own height.
                            graphics.measureNativeField( (TextElement)re, endY - re.getY() );
                            break;
                        case 48:
                            graphics.measureTableRow( new RowSource( null, (SubreportRef)re ), endY - re.getY() );
                            break;
                        case 46:
                            graphics.measureNoteRow( new RowSource( null, (EmbeddedPictureElement)re ),
                                    re.getHeight() );
                            break;
                        case 37:
                            // The y range adds realY, while x is taken from the element alone with
                            // no section offset.
                            graphics.drawShape(
                                re.getX(),
                                re.getY() + realY,
                                re.getX() + re.getWidth(),
                                re.getY() + re.getHeight() + realY,
                                (LineElement)re,
                                false );
                            break;
                        case 38:
                            graphics.drawTextRect(
                                re.getX(),
                                re.getY() + realY,
                                re.getX() + re.getWidth(),
                                re.getY() + re.getHeight() + realY,
                                (BoxElement)re,
                                false );
                            break;
                        case 68:
                            graphics.drawCanvas( (JavaBeanElement)re );
                            break;
                        default:
                            break;
                    }
                }
            }
        } finally {
            graphics.setXPosition( prevXPosition );
            graphics.setYPosition( prevYPosition );
        }
    }

    @Override
    public int writeCrossTabPart( int topY, int leftX, int endY, int rightX, CrossTab ct ) throws ReportException2 {
        int y = graphics.layoutBox( topY, leftX, endY, rightX, (CellLineFormat)ct, (OutputBuffer)null );
        graphics.onElementBox( topY, leftX, endY, rightX, (ReportElement)ct, (OutputBuffer)null );
        return y - leftX;
    }

    @Override
    public void beginPage() {
        createGraphics();
    }

    @Override
    public void beginSection() {
        // Disposing first lets each section start with a fresh graphics at the current renderer
        // position.
        disposeGraphics();
        createGraphics();
    }

    @Override
    public void endPage() {
        disposeGraphics();
        // A new graphics stays open after the page ends, until the next endSection.
        createGraphics();
    }

    @Override
    public void endSection() {
        disposeGraphics();
    }

    /**
     * Creates a graphics translated to the current position with an unlimited clip.
     */
    void createGraphics() {
        int prevXPosition = graphics.getXPosition();
        int prevYPosition = graphics.getYPosition();
        // The translation fixes the origin when the graphics is created; later changes to the
        // renderer position do not move this graphics.
        graphics2D = (StreamGraphics)graphics.createTransformedGraphics( AffineTransform.getTranslateInstance(
                prevXPosition,
                prevYPosition ) );
        // The base clip spans 0 to Integer.MAX_VALUE on both axes instead of a page-sized area.
        Rectangle2D.Double unlim = new Rectangle2D.Double( 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE );
        graphics2D.setBaseClip( unlim );
    }

    /**
     * Disposes the current graphics, if any.
     */
    void disposeGraphics() {
        // The null check turns a second dispose call, as in endSection followed by beginSection,
        // into a no-op.
        if( graphics2D != null ) {
            graphics2D.dispose();
            graphics2D = null;
        }

    }
}
