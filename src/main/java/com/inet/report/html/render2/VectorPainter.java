/*
 * Grid lines arriving through writeLine are not drawn at once but appended to one GeneralPath per
 * GridLineFormat; endSection then fills or strokes each path with the painter and empties the map.
 * Crosstab child elements, single elements and crosstab parts go to the HtmlPageRenderer backend
 * instead, the last as a GraphicsCommand wrapping the painter. The painter comes from the
 * constructor or from beginPage, which makes a new one per page, and it must exist before
 * setPaintSpace, writeCrossTabPart or endSection use it. Lines share a path when their formats are
 * equal keys of the HashMap.
 */
package com.inet.report.html.render2;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrosstabSection;
import com.inet.report.BoxElement;
import com.inet.report.EmbeddedPictureElement;
import com.inet.report.GridLineFormat;
import com.inet.report.JavaBeanElement;
import com.inet.report.LineElement;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportException2;
import com.inet.report.SubreportRef;
import com.inet.report.TextElement2;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.FormatCache;
import com.inet.report.layout.element.TableElement;
import com.inet.report.graphics.Adornment2;
import com.inet.report.html.render2.Painter;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Vector based graphics painter.
 * <p>
 * Lines of the visitor are converted to vector paths and collected by this painter. During {@link #endSection()}
 * the collected paths are drawn as one vector operation per line style. Other elements (text, images, sections, ...)
 * are forwarded to the backend.
 */
public class VectorPainter implements LayoutVisitor {

    private HtmlPageRenderer backend;
    /**
     * Null after the one-argument constructor until beginPage assigns a painter.
     */
    private Painter graphics;

    /** The collected paths grouped by their line style. */
    private final HashMap<GridLineFormat, GeneralPath> pathsByStyle = new HashMap<>();


    VectorPainter(HtmlPageRenderer backend) {
        this.backend = backend;
    }

    VectorPainter(HtmlPageRenderer backend, Painter graphics) {
        this.backend = backend;
        this.graphics = graphics;
    }

    @Override
    public void visitElement(@Nonnull ReportElement element) throws ReportException2 {
        // Forwards the element's resolved handler together with the element's own height.
        backend.layoutItem(CommandEmitter.resolveHandler(element), element.getHeight(), null);
    }

    /**
     * Test if the given style is a double style line.
     *
     * @param style the line style to test
     * @return true if the style is a double style line
     */
    private static boolean isDoubleStyle(int style) {
        // Styles 1 and 2 are drawn as filled rectangles, one per line or two for style 2, instead
        // of as stroked lines.
        return switch (style) {
            case 1, 2 -> true;
            default -> false;
        };
    }

    /**
     * Collect the given line in its vector path grouped by the line style.
     */
    @Override
    public void writeLine(Line2D line, GridLineFormat style) {
        int styleId = style.style;
        int width = style.width;

        // dx and dy stay 0 here, so only diff moves the line.
        int dy = 0, dx = 0;
        boolean isHorizontal = line.getY1() == line.getY2();
        boolean isDouble = isDoubleStyle(styleId);

        // A stroked line is moved by half its width, truncated: width 15 gives 7, so the stroke
        // centred on the moved path covers y - 0.5 to y + 14.5.
        int diff = isDouble ? 0 : (int)(0.5 * width);
        // Only equal y coordinates mark a line as horizontal; every other line, diagonal ones too,
        // is handled as vertical.
        if (isHorizontal) {
            // setLine changes the caller's Line2D object in place.
            line.setLine(line.getX1() + dx, line.getY1() + diff + dy, line.getX2() + dx, line.getY2() + diff + dy);
        } else {
            line.setLine(line.getX1() + dx + diff, line.getY1() + dy, line.getX2() + diff + dx, line.getY2() + dy);
        }

        GeneralPath path = pathsByStyle.get(style);
        if (path == null) {
            path = new GeneralPath();
            pathsByStyle.put(style, path);
        }
        if (isDouble) {
            Rectangle2D.Double shape;
            if (isHorizontal) {
                // The rectangle spans the line's length and is width units thick, starting at the
                // line itself.
                shape = new Rectangle2D.Double(line.getX1(), line.getY1(), line.getX2() - line.getX1(), width);
            } else {
                shape = new Rectangle2D.Double(line.getX1(), line.getY1(), width, line.getY2() - line.getY1());
            }
            path.append(shape, false);
        } else {
            path.append(line, false);
        }

        // Style 2 adds a second band starting 2 × width past the first: width 15 gives bands from
        // y to y + 15 and from y + 30 to y + 45.
        if (styleId == 2) {
            int gap = 2 * width;
            if (isHorizontal) {
                path.append(new Rectangle2D.Double(line.getX1(), line.getY1() + gap, line.getX2() - line.getX1(), width), false);
            } else {
                path.append(new Rectangle2D.Double(line.getX1() + gap, line.getY1(), width, line.getY2() - line.getY1()), false);
            }
            path.append(line, false);
        }
    }

    /**
     * Lays out the child elements of a crosstab section. Lines and boxes are drawn directly, all other elements are
     * moved by the offset and passed to the backend.
     *
     * @param parent    the parent to iterate over all sub elements
     * @param height    the height available for the elements
     * @param adornment the adornment of the section
     * @param ox        the x-offset of the elements
     * @param oy        the y-offset of the elements
     */
    @Override
    public void writeCrosstab(CrosstabSection parent, int height, Adornment2 adornment, int ox, int oy) throws ReportException2 {
        int cnt = parent.getElementCount();
        if (cnt <= 0) {
            return;
        }
        for (int i = 0; i < cnt; i++) {
            ReportElement comp = parent.getElement(i);
            if (ElementAttributes.isSuppressed(comp)) {
                continue;
            }
            // Duplicate suppression is switched off on the element itself and is not restored
            // afterwards.
            comp.setSuppressIfDuplicate(false);
            int startY, startX;
            switch (comp.getType()) {
                case 37:
                    // Lines and boxes are drawn at absolute coordinates that add the parent
                    // container's y and are never moved; continue skips the move below.
                    startY = comp.getY() + oy + ((ReportContainer)comp.getParent()).getY();
                    startX = comp.getX() + ox;
                    backend.drawShape(startX, startY, startX + comp.getWidth(), startY + comp.getHeight(), (LineElement)comp, false);
                    continue;
                case 38:
                    startY = comp.getY() + oy + ((ReportContainer)comp.getParent()).getY();
                    startX = comp.getX() + ox;
                    backend.drawTextRect(startX, startY, startX + comp.getWidth(), startY + comp.getHeight(), (BoxElement)comp, false);
                    continue;
                default:
                    // other elements are moved by the offset and passed to the backend
            }
            // Other elements are shifted by the offsets only for the backend calls; the finally
            // block shifts them back, even on an exception or a continue.
            try {
                ReportElementUtils.moveX(comp, ox);
                ReportElementUtils.moveY(comp, oy);
                switch (comp.getType()) {
                    case 35: {
                        TextElement2 text = (TextElement2)comp;
                        // A text element without paragraphs gets one with empty text before its
                        // handler is resolved.
                        if (text.getParagraphCount() == 0) {
                            text.addParagraph().addText("");
                        }
                        TableElement block = (TableElement)CommandEmitter.resolveHandler(text);
                        backend.layoutItem(block, height, null);
                        break;
                    }
                    case 36: {
                        FormatCache section = (FormatCache)CommandEmitter.resolveHandler(comp);
                        // comp.getY() already includes oy here, so height 1000, y 100 and oy 50
                        // leave 850 for the section.
                        backend.layoutBox(section, height - comp.getY(), null);
                        continue;
                    }
                    case 46: {
                        RowSource cmd = new RowSource(null, (EmbeddedPictureElement)comp);
                        backend.measureNoteRow(cmd, height - comp.getY());
                        break;
                    }
                    case 48: {
                        RowSource cmd = new RowSource(null, (SubreportRef)comp);
                        backend.measureTableRow(cmd, height - comp.getY());
                        break;
                    }
                    case 68:
                        backend.drawCanvas((JavaBeanElement)comp);
                        break;
                    default:
                        break;
                }
            } finally {
                ReportElementUtils.moveX(comp, -ox);
                ReportElementUtils.moveY(comp, -oy);
            }
        }
    }

    @Override
    public void setPaintSpace(Shape shape, int color) {
        // The packed color is converted by ColorUtils and the shape is filled at once, not
        // collected.
        graphics.setColor(ColorUtils.fromPacked(color));
        graphics.fill(shape);
    }

    @Override
    public int writeCrossTabPart(int ox, int oy, int w, int bottom, @Nonnull CrossTab crosstab) throws ReportException2 {
        // The bottom is computed before the painter is changed and is returned relative to oy.
        int result = backend.getBottomWithSpacing(crosstab, oy, bottom);
        // The factor is 1/15, so 15 units of the incoming coordinates become one unit of the
        // painter.
        graphics.scale(0.06666666666666667, 0.06666666666666667);
        graphics.clip(new Rectangle(ox, oy, w, bottom));
        graphics.translate(-ox, -oy);
        String styleSheet = ElementAttributes.getHyperlink(crosstab);
        String styleClass = ElementAttributes.getFormatPattern(crosstab);
        GraphicsCommand cmd = new GraphicsCommand(ox, oy, w, bottom, backend.buildDefaultStyle(crosstab), graphics, styleSheet, styleClass);
        backend.addElement(cmd);
        return result - oy;
    }

    @Override
    public void beginPage() {
        // Each page draws into its own new painter built from the backend's render settings.
        graphics = new Painter(backend.getRenderSettings());
    }

    @Override
    public void endPage() {
    }

    @Override
    public void beginSection() {
    }

    /**
     * Create the vector stroke for the given line style.
     */
    private static Stroke createStroke(GridLineFormat format) {
        Stroke stroke;
        switch (format.style) {
            case 2:
                stroke = new BasicStroke(format.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
                break;
            case 3: {
                float[] dash = new float[2];
                // Style 3 dashes with equal on and off runs of five times the width: width 2 gives
                // 10 on and 10 off.
                dash[0] = 5 * format.width;
                dash[1] = 5 * format.width;
                stroke = new BasicStroke(format.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0);
                break;
            }
            case 4: {
                // A one-entry dash array repeats its value for both runs, so style 4 alternates
                // width-long dashes and gaps.
                float[] dash = new float[1];
                dash[0] = format.width;
                stroke = new BasicStroke(format.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0);
                break;
            }
            default:
                stroke = new BasicStroke(format.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
                break;
        }
        return stroke;
    }

    /**
     * Draw the collected vector paths grouped by their line style.
     */
    @Override
    public void endSection() {
        // HashMap order is unspecified, so the order in which styles are painted over each other
        // is not fixed.
        for (Map.Entry<GridLineFormat, GeneralPath> entry : pathsByStyle.entrySet()) {
            GridLineFormat format = entry.getKey();
            boolean isDouble = isDoubleStyle(format.style);
            graphics.setColor(ColorUtils.fromPacked(format.color));
            // Double styles were collected as rectangles and are filled; all others are stroked
            // with createStroke.
            if (isDouble) {
                graphics.fill(entry.getValue());
            } else {
                Stroke stroke = createStroke(format);
                graphics.setStroke(stroke);
                graphics.draw(entry.getValue());
            }
        }
        graphics.dispose();
        // Clearing the map lets the next section start with no paths.
        pathsByStyle.clear();
    }
}
