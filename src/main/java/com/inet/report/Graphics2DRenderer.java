/*
 * Paints layout visitor callbacks onto a Graphics2D, shifting each shape by the render context's
 * current x and y offsets. Grid lines are not drawn at once: writeLine translates each line and
 * appends it to a path kept per line format, and endSection paints every collected path in one
 * pass, filling styles 1 and 2 and stroking the rest, then empties the map. beginPage switches
 * antialiasing on and endSection switches it off again. Element and crosstab content is handed to
 * the ReportRendererJava2 instance, with the crosstab position moved for the call and restored
 * afterwards.
 */
package com.inet.report;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.layout.element.RowSource;
import com.inet.report.graphics.Adornment2;
import com.inet.report.html.render2.LayoutVisitor;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders to graphics 2D for the java2 engine.
 */
public class Graphics2DRenderer implements LayoutVisitor {

    /**
     * Target surface shared by every callback; after endSection it is left with antialiasing off
     * and with the stroke it had before.
     */
    private final Graphics2D graphics;

    /**
     * Supplies the drawing offsets and current position, and does the actual rendering and
     * measuring of elements.
     */
    private final ReportRendererJava2 renderContext;

    /**
     * Holds translated lines and rectangles per line format until endSection paints them; as a
     * HashMap key, formats that are equal under GridLineFormat's equals and hashCode share one
     * path.
     */
    private final HashMap<GridLineFormat, GeneralPath> pathsByStyle = new HashMap<GridLineFormat, GeneralPath>();

    /**
     * Creates a graphics 2D renderer for the layout.
     *
     * @param graphics to render
     * @param renderer for rendering.
     */
    Graphics2DRenderer( Graphics2D graphics, ReportRendererJava2 renderer ) {
        super();
        this.graphics = graphics;
        this.renderContext = renderer;
    }

    @Override
    public void setPaintSpace( Shape s, int color ) {
        // The packed color int is converted first; createTransformedShape returns a new translated
        // shape, so the caller's shape keeps its coordinates.
        graphics.setColor( ColorUtils.fromPacked( color ) );
        Shape trans =
            AffineTransform.getTranslateInstance( renderContext.getOffsetX2(), renderContext.getOffsetY2() )
                .createTransformedShape( s );
        graphics.fill( trans );
    }

    @Override
    public void visitElement( ReportElement reportElement ) throws ReportException2 {

        // The element's own height is passed as the height available for its block.
        renderContext.renderBlock( reportElement, reportElement.getHeight() );

    }

    /**
     * Styles 1 and 2 are built as filled rectangles instead of stroked lines; writeLine and
     * endSection both ask this method, so the shape that is collected and the way it is painted
     * always agree.
     */
    private boolean isLineStyle( int style ) {
        switch( style ) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void writeLine( Line2D line, GridLineFormat lineScheme ) {

        int lineStyle = lineScheme.style;
        int lineWidth = lineScheme.width;

        // Only a line with equal y ends counts as horizontal; every other line, diagonal ones
        // included, takes the vertical branch.
        boolean isDirOrizontal = line.getY1() == line.getY2();

        boolean isCompactStyle = isLineStyle( lineStyle );
        int transX = renderContext.getOffsetX2();
        int transY = renderContext.getOffsetY2();

        // A BasicStroke is centered on its path, so stroked styles move the line by half their
        // width to keep the ink on one side of the coordinate; width 3 gives (int)1.5 = 1. Filled
        // styles need no shift because their rectangle already starts at the coordinate.
        int correctionInc = isCompactStyle ? 0 : (int)(0.5d * lineWidth);

        // The caller's Line2D is changed in place, and the rectangle and double-line code below
        // reads these translated coordinates.
        if( isDirOrizontal ) {
            line.setLine( line.getX1() + transX, line.getY1() + correctionInc + transY, line.getX2() + transX,
                line.getY2() + correctionInc + transY );
        } else {
            line.setLine( line.getX1() + transX + correctionInc, line.getY1() + transY, line.getX2() + correctionInc
                + transX, line.getY2() + transY );
        }

        // The path for a format is created the first time that format is seen in the current
        // section.
        GeneralPath p = pathsByStyle.get( lineScheme );
        if( p == null ) {
            p = new GeneralPath();
            pathsByStyle.put( lineScheme, p );
        }

        if( isCompactStyle ) {
            // The rectangle has the line's length and lineWidth as thickness, growing down or
            // right; a horizontal line from (10,20) to (110,20) with width 2 becomes x 10, y 20,
            // width 100, height 2.
            Shape rLine =
                isDirOrizontal ? new Rectangle2D.Double( line.getX1(), line.getY1(), line.getX2() - line.getX1(),
                    lineWidth ) : new Rectangle2D.Double( line.getX1(), line.getY1(), lineWidth, line.getY2()
                    - line.getY1() );
            p.append( rLine, false );
        } else {
            p.append( line, false );
        }

        // double lines

        if( lineStyle == 2 ) {
            // Style 2 adds a second bar two widths from the first; with width 1 the second bar
            // starts at y + 2, which leaves a one-unit gap between the bars.
            int spacing = 2 * lineWidth;

            if( isDirOrizontal ) {
                p.append(
                    new Rectangle2D.Double( line.getX1(), line.getY1() + spacing, line.getX2() - line.getX1(), lineWidth ),
                    false );
            } else {
                p.append( new Rectangle2D.Double( line.getX1() + spacing, line.getY1(), lineWidth, line.getY2() - line.getY1() ),
                    false );
            }
            p.append( line, false );
        }
    }

    /**
     * Creates the stroke for a line format.
     * 
     * @param gls the line format
     * @return stroke taken from the grid line scheme.
     */
    static Stroke createStroke( GridLineFormat gls ) {
        // Each stroke uses butt caps and miter joins. Style 3 dashes with 5 widths on and 5 off,
        // so width 2 gives 10 on and 10 off; style 4 has a single dash entry, so on and off are
        // one width each. Style 2 and any other style get a solid stroke of the given width.
        Stroke stroke;
        // line style
        switch( gls.style ) {
            case 2:
                stroke = new BasicStroke( gls.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
            case 3:
                float[] basicStrokeDashes = { 5 * gls.width, 5 * gls.width };
                stroke = new BasicStroke( gls.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, basicStrokeDashes, 0f );
                break;
            case 4:
                float[] basicStrokeDashes2 = { 1 * gls.width };
                stroke = new BasicStroke( gls.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, basicStrokeDashes2, 0f );
                break;
            default:
                stroke = new BasicStroke( gls.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
                break;
        }
        return stroke;
    }

    @Override
    public void beginPage() {
        // Antialiasing stays on for everything painted until endSection switches it off.
        this.graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    }

    @Override
    public void endPage() {
    }

    @Override
    public void beginSection() {
    }

    @Override
    public void endSection() {
        // Stroked formats replace the stroke, so the old one is kept here and put back after the
        // loop.
        final Stroke oldStroke = graphics.getStroke();
        for( Map.Entry<GridLineFormat, GeneralPath> e : pathsByStyle.entrySet() ) {
            GridLineFormat gls = e.getKey();
            // Each format is painted with its own color, either as a filled area or stroked with
            // its own stroke.
            boolean isFilledLine = isLineStyle( gls.style );
            graphics.setColor( ColorUtils.fromPacked( gls.color ) );
            if( isFilledLine ) {
                graphics.fill( e.getValue() );
            } else {
                Stroke stroke = createStroke( gls );
                graphics.setStroke( stroke );
                graphics.draw( e.getValue() );
            }
        }
        // The map is emptied so the next section starts without lines; otherwise these paths would
        // be painted again at the end of the next section.
        pathsByStyle.clear();

        if( graphics.getStroke() != oldStroke ) {
            graphics.setStroke( oldStroke );
        }

        graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
    }



    @Override
    public void writeCrosstab( final CrosstabSection crossSection, int maxHeight, Adornment2 bandAdornments,
            final int offsetX, final int offsetY ) throws ReportException2 {
        final int componentCount = crossSection.getElementCount();
        // Without elements the method returns before any position is changed.
        if( componentCount <= 0 ) {
            return;
        }

        // The current position is saved here and restored in the finally block, so the crosstab
        // offsets do not stay in effect after the call, even when rendering throws.
        final int lastContentX = renderContext.getXPosition();
        final int lastContentY = renderContext.getYPosition();
        final int xPos = lastContentX + offsetX;
        final int yPos = lastContentY + offsetY;

        try {
            renderContext.setXPosition( xPos );
            renderContext.setYPosition( yPos );

            for( int i = 0; i < componentCount; i++ ) {
                ReportElement element = crossSection.getElement( i );

                // Suppressed elements are skipped; for every other element, suppression of
                // duplicate values is switched off before it is rendered.
                if( ElementAttributes.isSuppressed( element ) ) {
                    continue;
                }
                element.setSuppressIfDuplicate( false );

                switch( element.getType() ) {
                case 35:
                    TextElement2 labelElement = (TextElement2)element;
                    // A label without paragraphs gets one paragraph holding empty text before it
                    // is measured.
                    if( labelElement.getParagraphCount() == 0 ) {
                        labelElement.addParagraph().addText( "" );
                    }

                    // Labels are measured against the whole maxHeight, while fields, subreports
                    // and note tables get maxHeight minus the element's y.
                    renderContext.measureLabel( labelElement, maxHeight );

                    break;

                case 36:
                    TextElement txtElement = (TextElement)element;
                    renderContext.measureNativeField( txtElement, maxHeight - element.getY() );
                    break;

                case 37:

                    // Corners are passed as x to x + width and y + yPos to y + height + yPos.
                    renderContext.drawShape( element.getX(), element.getY() + yPos, element.getX() + element.getWidth(),
                        element.getY() + element.getHeight() + yPos, (LineElement)element, false );
                    break;
                case 38:
                    renderContext.drawTextRect( element.getX(), element.getY() + yPos, element.getX() + element.getWidth(),
                        element.getY() + element.getHeight() + yPos, (BoxElement)element, false );
                    break;
                case 48:
                    SubreportRef subreportRef = (SubreportRef)element;
                    RowSource rowSource = new RowSource( null, subreportRef );
                    renderContext.measureTableRow( rowSource, maxHeight - element.getY() );
                    break;

                case 46:
                    EmbeddedPictureElement embeddedNoteTable = (EmbeddedPictureElement)element;

                    RowSource noteSource = new RowSource( null, embeddedNoteTable );
                    renderContext.measureNoteRow( noteSource, maxHeight - element.getY() );
                    break;

                case 68:
                    JavaBeanElement canvasElement = (JavaBeanElement)element;
                    renderContext.drawCanvas( canvasElement );

                    break;

                default:
                    // Any other element type is ignored.
                    continue;
                }
            }
        } finally {
            renderContext.setXPosition( lastContentX );
            renderContext.setYPosition( lastContentY );
        }
    }

    @Override
    public int writeCrossTabPart( int leftX, int sectionTopY, int availableWidth, int availableHeight,
            CrossTab crossTab ) throws ReportException2 {
        // layoutBox runs twice, first with the crosstab as a CellLineFormat, whose result is kept,
        // then as a ReportElement, whose result is ignored. The result minus sectionTopY is
        // returned; 250 with a top of 200 gives 50.
        int contentHeight =
            renderContext.layoutBox( leftX, sectionTopY, availableWidth, availableHeight, (CellLineFormat)crossTab, (OutputBuffer)null );

        renderContext.layoutBox( leftX, sectionTopY, availableWidth, availableHeight, (ReportElement)crossTab,
            (OutputBuffer)null );

        return contentHeight - sectionTopY;
    }

}
