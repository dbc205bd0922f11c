/*
 * Emits PostScript/PDF path operators that paint cell backgrounds, border lines, double lines,
 * dashed edges and shadows into an OutputBuffer. drawCell is the entry point. It turns
 * cell-relative offsets into absolute positions by adding the cursor, base and alt offsets read
 * from the shared renderer. It then paints either a per-side cell border (insets from
 * borderInsets, sides from drawBorderSides) or a whole-frame box (fillBorderArea, then the shadow,
 * then strokeBorderArea). Every stroke is preceded by its color, line width and dash operators and
 * ends with S, and fills are written before strokes so outlines land on top.
 */
package com.inet.report.postscript;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

/**
 * Draws cell borders, fills, and decorations for the PostScript/PDF renderer.
 */
class BorderPainter {

    /**
     * Dash operators written verbatim before a stroke: the empty array in SOLID_DASH gives an
     * unbroken line, while DASH and SHORT_DASH use equal on and off lengths of 100 and 30 units.
     */
    static final String SOLID_DASH = "[ ] 0 d";
    static final String DASH = "[100.0 100.0] 0 d";
    static final String SHORT_DASH = "[30.0 30.0] 0 d";

    /**
     * Supplies the cursor, base and alt offsets that get added to every coordinate; they are read
     * on each call, so the position current at drawing time is used.
     */
    private PostScriptRenderer metrics;

    BorderPainter( PostScriptRenderer metrics )
    {
        this.metrics = metrics;
    }

    /**
     * With isCellBorder set, each side is drawn from its own style, and the fill and shadow are
     * widened by the side insets. Otherwise the adornment is one framed box with an optional
     * rounded shadow and, for edge style 2, a second inner outline. bg is the color underneath and
     * is used to blend translucent colors; -1 is passed on unchanged.
     */
    protected void drawCell( int dx, int dy, int cellWidth, int cellHeight, int dw, int dh, Adornment adornment, int bg, boolean isCellBorder,
                             OutputBuffer metricsstream )
    {
        // x2 and y2 are the absolute position of the cell origin; the shadow helpers add the width
        // and height themselves.
        int right = dw + metrics.getCursorX() + metrics.getBaseX() + metrics.getAltX();
        int x2 = dx + right;// dx2
        int bottom = dh + metrics.getBaseY() + metrics.getCursorY() + metrics.getAltY();
        int y2 = dy + bottom;// dy2

        int color = adornment.getResolvedBorderColor();
        int w = 0;
        int h = 0;
        if( isCellBorder ) {
            int[] bw = borderInsets( adornment );
            // The fill starts bw[0]/bw[2] left of and above the cell and grows by bw[1]/bw[3].
            // With left and right both set, it shifts left by 35 and widens by 70, so it reaches
            // under both lines. fillBorderArea adds dw, cursor and base itself, so only alt is
            // added here.
            if( ColorUtils.getAlpha( adornment.getBackground() ) != 0 ) {
                // draw fill if needed
                fillBorderArea( dx + metrics.getAltX() - bw[0], dy + metrics.getAltY() - bw[2], cellWidth + bw[1],
                    cellHeight + bw[3], dw, dh, adornment, metricsstream );
            }
            if( adornment.hasShadow() ) {
                int sx = 0;
                int sy = 0;
                // A double right or bottom side (style 2) pushes the shadow 45 units further out
                // so it clears the wider double line.
                if( adornment.getRightStyle() == 2 ) {
                    sx = 45;
                }
                if( adornment.getBottomStyle() == 2 ) {
                    sy = 45;
                }
                drawCrossMark( x2 - bw[0], y2 - bw[2], cellWidth + bw[1] + sx, cellHeight + bw[3] + sy,
                    20, color, bg, metricsstream );
            }

            int y = dy + metrics.getAltY(); // y1
            int x = dx + metrics.getAltX(); // x1
            // Sides are drawn after the fill and shadow so the lines are painted over them.
            drawBorderSides( x, y, cellWidth, cellHeight, dw, dh, bw, adornment, bg, metricsstream );

        } else {
            int lineWidth = adornment.getLineWidth();
            w = 0;
            h = 0;
            // Frame branch: the box is described by one line width and edge style instead of
            // per-side styles.
            int edgeWidth = adornment.getEdgeStyle( true );
            // For a double edge, w is the inset of the fill and h pulls the inner outline back
            // outward. With lineWidth 20: h = 10, w = 50, and the inner outline sits 40 inside.
            // With lineWidth 10: h = 0, w = 20.
            if( edgeWidth == 2 ) {
                if( lineWidth >= 15 ) {
                    h = lineWidth / 2;
                }
                w = 2 * lineWidth + h;
            }
            // Integer division: cellHeight 300 with lineWidth 25 gives ch = 288.
            int ch = cellHeight - lineWidth / 2;
            int cw = cellWidth;
            if( ColorUtils.getAlpha( adornment.getBackground() ) != 0 ) {
                // A translucent background is blended over bg and written back into the adornment
                // via setBackground before the fill reads it.
                if( ColorUtils.getAlpha( adornment.getBackground() ) != 255 && bg != -1 ) {
                    adornment.setBackground( ColorUtils.blendPacked( bg, adornment.getBackground() ) );
                }
            }
            fillBorderArea( dx + w + metrics.getAltX(), dy + w + metrics.getAltY(), cw - 2 * w, ch - 2 * w, dw, dh, adornment, metricsstream );

            if( adornment.hasShadow() ) {
                int rw = adornment.getRoundingWidth();
                int rh = adornment.getRoundingHeight();

                // Rounded frames get a crescent shadow from drawRoundedFrame. The two offsets
                // passed reduce to dw or dh plus the cursor, without base and alt.
                if( rw > 0 && rh > 0 ) {
                    drawRoundedFrame( x2, y2, cellWidth, ch, right - metrics.getBaseX() - metrics.getAltX(), bottom - metrics.getBaseY()
                        - metrics.getAltY(), rw, rh, lineWidth, color, metricsstream );
                } else {
                    drawCrossMark( x2, y2, cellWidth, ch, lineWidth, color, bg, metricsstream );
                }
            }

            // Outer outline first; for a double edge, a second outline is stroked inset by w - h
            // on every side.
            strokeBorderArea( dx + metrics.getAltX(), dy + metrics.getAltY(), cw, ch, dw, dh, adornment, metricsstream );
            if( edgeWidth == 2 ) {
                strokeBorderArea( dx + metrics.getAltX() + w - h, dy + metrics.getAltY() + w - h, cw - 2 * (w - h), ch - 2 * (w - h), dw, dh,
                    adornment, metricsstream );

            }
        }
    }

    /**
     * Layout is [left shift, width growth, top shift, height growth]; any style above 0 counts.
     * Left and right set gives {35, 70, 0, 0}, and only the bottom set gives {0, 0, 0, 35}.
     */
    private int[] borderInsets( Adornment adornment )
    {
        int[] bw = new int[4];
        if( adornment.getLeftStyle() > 0 ) {
            bw[0] += 35;
            bw[1] += 35;
        }
        if( adornment.getRightStyle() > 0 ) {
            bw[1] += 35;
        }
        if( adornment.getTopStyle() > 0 ) {
            bw[2] += 35;
            bw[3] += 35;
        }
        if( adornment.getBottomStyle() > 0 ) {
            bw[3] += 35;
        }
        return bw;
    }

    /**
     * Callers pass x and y that already include the alt offset; dw, cursor and base are added
     * here.
     */
    protected void fillBorderArea( int x, int y, int width, int height, int dw, int dh, Adornment adornment, OutputBuffer metricsstream )
    {

        // fill color of area
        x += dw + metrics.getCursorX() + metrics.getBaseX();
        y += dh + metrics.getCursorY() + metrics.getBaseY();
        int rw = adornment.getRoundingWidth();
        int rh = adornment.getRoundingHeight();
        PathSegmentList segments;
        // Rounded corners only when both radii are positive. createRoundRect takes two corner
        // points, while createRectangle takes width and height.
        if( rw > 0 && rh > 0 ) {
            segments = PathSegment.createRoundRect( x, y, x + width, y + height, null, rw, rh );
        } else {
            segments = PathSegment.createRectangle( x, y, width, height );
        }
        PathSegment.writeColoredFill( metricsstream, segments, 1, adornment.getBackground() );
    }

    /**
     * Uses the adornment's resolved border color, line width and edge style. The path is built the
     * same way as in fillBorderArea, apart from the offsets below.
     */
    protected void strokeBorderArea( int x, int y, int width, int height, int dw, int dh, Adornment adornment, OutputBuffer metricsstream )
    {

        int color = adornment.getResolvedBorderColor();
        x += dw + metrics.getCursorX() + metrics.getBaseX();
        y += dh + metrics.getCursorY() + metrics.getBaseY();

        int yOffset = 0;
        int xOffset = 0;
        int lw = adornment.getLineWidth();
        // Lines of width 20 or more are pulled in by half their width. For lw = 30, both offsets
        // are 15; a plain rectangle shrinks by 30 in width and 15 in height, and a rounded one by
        // 30 in each direction. Below 20 the offsets are 0, but the plain rectangle's width still
        // shrinks by lw.
        if( lw >= 20 ) {
            xOffset = lw / 2;
            yOffset = xOffset;
        }

        Area a = null;
        PathSegmentList segments;
        int rw = adornment.getRoundingWidth();
        int rh = adornment.getRoundingHeight();
        if( rw > 0 && rh > 0 ) {
            segments = PathSegment.createRoundRect( x + xOffset, y + yOffset, x + width - xOffset, y + height - yOffset, null, rw, rh );
        } else {
            segments = PathSegment.createRectangle( x + xOffset, y + yOffset, width - lw, height - yOffset );
        }
        strokeBorderPath( metricsstream, segments, color, adornment, true );
    }

    /**
     * Does nothing when no side has a style or the border color is fully transparent. Sides are
     * emitted in the order top, right, bottom, left, each with its own dash and its own S. A
     * double side (style 2) is two parallel solid lines: an outer one shifted by the borderWidths
     * amount and an inner one on the inset edge. Where a neighbouring side is also double, the
     * line is extended by skipx so the corners meet.
     */
    private void drawBorderSides( int x, int y, int cellWidth, int cellHeight, int dw, int dh, int[] bw, Adornment adornment, int bg,
                                  OutputBuffer metricsstream )
    {
        if( bw[0] + bw[1] + bw[2] + bw[3] == 0 ) {
            return;
        }

        // color
        int color = adornment.getResolvedBorderColor();

        if( ColorUtils.getAlpha( color ) == 0 ) {
            return;
        }

        int pointWidth = 20;
        int[] styleBW = borderWidths( adornment );
        int width = 0;
        int height = 0;

        width = cellWidth;
        height = cellHeight;

        // With pointWidth 20, skipx is 10, half the stroke width used for the sides.
        int skipx = (int)(pointWidth / 2.0);
        // Main Rectangle
        x += dw + metrics.getCursorX() + metrics.getBaseX() - bw[0];
        y += dh + metrics.getCursorY() + metrics.getBaseY() - bw[2];

        // outlines/ begin path
        metricsstream.writeByte( 110 /* 'n' */);
        metricsstream.writeByte( '\n' );

        // set Colors
        // strokColor
        PdfColorState.writeFillColor( metricsstream, bg, color );

        setLineWidth( metricsstream, pointWidth );

        // TOP
        int top = adornment.getTopStyle();
        if( top > 0 ) {
            // Double top: the outer line lies styleBW[2] (40) above y and runs from x - styleBW[0]
            // to the right edge plus styleBW[1], plus skipx more when the right side is also
            // double; the inner line lies at y.
            if( top == 2 ) {
                writeOperator( metricsstream, SOLID_DASH );
                PostScriptOps.writeIntPair( metricsstream, x - styleBW[0], y - styleBW[2], " m\n" );
                if( adornment.getRightStyle() == 2 ) {
                    PostScriptOps.writeIntPair( metricsstream, (x + width + bw[1] + styleBW[1] + skipx), y - styleBW[2], " l\n" );
                } else {
                    PostScriptOps.writeIntPair( metricsstream, (x + width + bw[1] + styleBW[1]), y - styleBW[2], " l\n" );
                }
                // stroke
                metricsstream.writeString( "S" + "\n" );
                // border for 2 lines
                if( adornment.getLeftStyle() == 2 ) {
                    metricsstream.writeString( (x - skipx) + " " + y + " m " );
                } else {
                    metricsstream.writeString( (x - styleBW[0]) + " " + y + " m " );
                }
                if( adornment.getRightStyle() == 2 ) {
                    metricsstream.writeString( (x + width + bw[1] + skipx) + " " + y + " l" + "\n" );
                } else {
                    metricsstream.writeString( (x + width + bw[1]) + " " + y + " l" + "\n" );
                }
            } else {
                // line with dash style
                writeOperator( metricsstream, dashStyle( top ) );
                // start point
                PostScriptOps.writeIntPair( metricsstream, (x - styleBW[0]), y, " m " );
                // end point
                PostScriptOps.writeIntPair( metricsstream, (x + width + bw[1] + styleBW[1]), y, " l\n" );
            }
            // stroke
            metricsstream.writeString( "S" + "\n" );
        }

        // Right
        int right = adornment.getRightStyle();
        if( right > 0 ) {
            // Double right: the outer line lies at the right edge plus styleBW[1] and runs down
            // past the bottom by styleBW[3] + skipx when the bottom is double; the inner line lies
            // at the right edge and runs from the bottom up to y.
            if( right == 2 ) {
                writeOperator( metricsstream, SOLID_DASH );
                // start
                if( adornment.getTopStyle() == 2 ) {
                    metricsstream.writeString( (x + width + bw[1] + styleBW[1]) + " " + (y - styleBW[2]) + " m " );
                } else {
                    metricsstream.writeString( (x + width + bw[1] + styleBW[1]) + " " + (y - styleBW[2]) + " m " );
                }

                // end
                if( adornment.getBottomStyle() == 2 ) {
                    metricsstream.writeString( (x + width + bw[1] + styleBW[1]) + " " + (y + height + bw[3] + styleBW[3] + skipx)
                        + " l" + "\n" );
                } else {
                    metricsstream.writeString( (x + width + bw[1] + styleBW[1]) + " " + (y + height + bw[3])
                        + " l" + "\n" );
                }
                // stroke
                metricsstream.writeString( "S" + "\n" );

                // border for 2 lines
                if( adornment.getBottomStyle() == 2 ) {
                    metricsstream.writeString( (x + width + bw[1]) + " " + (y + height + bw[3])
                        + " m" + "\n" );
                } else {
                    metricsstream.writeString( (x + width + bw[1]) + " " + (y + height + bw[3])
                        + " m" + "\n" );
                }
                // end
                metricsstream.writeString( (x + width + bw[1]) + " " + y + " l " + "\n" );
            } else {
                // line with dash style
                writeOperator( metricsstream, dashStyle( right ) );
                // start
                metricsstream.writeString( (x + width + bw[1]) + " " + (y - styleBW[2]) + " m " );
                // end
                metricsstream.writeString( (x + width + bw[1]) + " " + (y + height + bw[3] + styleBW[3])
                    + " l" + "\n" );
            }
            // stroke
            metricsstream.writeString( "S" + "\n" );
        }

        // Bottom
        int bottom = adornment.getBottomStyle();
        if( bottom > 0 ) {
            // Double bottom: the outer line lies styleBW[3] below the bottom edge and is drawn
            // from right to left; the inner line lies on the bottom edge and is stretched by skipx
            // at each end whose neighbour is double.
            if( bottom == 2 ) {
                writeOperator( metricsstream, SOLID_DASH );
                // start
                metricsstream.writeString( (x + width + bw[1] + styleBW[1]) + " " + (y + height + bw[3] + styleBW[3])
                    + " m " + "\n" );
                // end
                metricsstream.writeString( (x - styleBW[0]) + " " + (y + height + bw[3] + styleBW[3])
                    + " l" + "\n" );
                // stroke
                metricsstream.writeString( "S" + "\n" );
                // border for 2 lines
                if( adornment.getLeftStyle() == 2 ) {
                    metricsstream.writeString( (x - skipx) + " " + (y + height + bw[3]) + " m " );
                } else {
                    metricsstream.writeString( (x - styleBW[0]) + " " + (y + height + bw[3]) + " m" + "\n" );
                }
                if( adornment.getRightStyle() == 2 ) {
                    metricsstream.writeString( (x + width + bw[1] + skipx) + " " + (y + height + bw[3]) + " l" + "\n" );
                } else {
                    metricsstream.writeString( (x + width + bw[1] + styleBW[1]) + " " + (y + height + bw[3]) + " l" + "\n" );
                }
            } else {
                // line with dash style
                writeOperator( metricsstream, dashStyle( bottom ) );
                // start
                metricsstream.writeString( (x - styleBW[0]) + " " + (y + height + bw[3])
                    + " m" + "\n" );
                // end
                metricsstream.writeString( (x + width + bw[1] + styleBW[1]) + " " + (y + height + bw[3]) + " l" + "\n" );
            }
            // stroke
            metricsstream.writeString( "S" + "\n" );
        }

        // Left Line
        int left = adornment.getLeftStyle();
        if( left > 0 ) {
            // Double left: the outer line lies at x - styleBW[0] and runs upward past y by
            // styleBW[2] + skipx when the top is double; the inner line lies at x.
            if( left == 2 ) {
                writeOperator( metricsstream, SOLID_DASH );
                // outpoint
                if( adornment.getBottomStyle() == 2 ) {
                    metricsstream.writeString( (x - styleBW[0]) + " " + (y + height + bw[3] + styleBW[3]
                        + skipx) + " m" + "\n" );
                } else {
                    metricsstream.writeString( (x - styleBW[0]) + " " + (y + height + bw[3])
                        + " m" + "\n" );
                }
                // end
                if( adornment.getTopStyle() == 2 ) {
                    metricsstream.writeString( (x - styleBW[0]) + " " + (y - styleBW[2] - skipx)
                        + " l" + "\n" );
                } else {
                    metricsstream.writeString( (x - styleBW[0]) + " " + y + " l" + "\n" );
                }
                // stroke
                metricsstream.writeString( "S" + "\n" );

                metricsstream.writeString( (x) + " " + (y) + " m" + "\n" );
                metricsstream.writeString( (x) + " " + (y + height + bw[3]) + " l" + "\n" );
            } else {
                writeOperator( metricsstream, dashStyle( left ) );
                metricsstream.writeString( x + " " + (y - styleBW[2]) + " m " );
                metricsstream.writeString( (x) + " " + (y + height + bw[3] + styleBW[3]) + " l" + "\n" );
            }
            // stroke
            metricsstream.writeString( "S" + "\n" );
        }

    }

    /**
     * Same index order as borderInsets: a double side (2) maps to 40, any other positive style to
     * 10, and values of 0 or below are copied unchanged. These are the outward shifts of the outer
     * double lines and the end extensions of single lines.
     */
    private int[] borderWidths( Adornment adornment )
    {
        int bw = 20;
        int bw2 = bw / 2;
        int bw4 = 2 * bw;
        int[] styleBW = new int[4];
        styleBW[0] = adornment.getLeftStyle();
        if( styleBW[0] > 0 ) {
            styleBW[0] = (styleBW[0] == 2 ? bw4 : bw2);
        }
        styleBW[1] = adornment.getRightStyle();
        if( styleBW[1] > 0 ) {
            styleBW[1] = (styleBW[1] == 2 ? bw4 : bw2);
        }
        styleBW[2] = adornment.getTopStyle();
        if( styleBW[2] > 0 ) {
            styleBW[2] = (styleBW[2] == 2 ? bw4 : bw2);
        }
        styleBW[3] = adornment.getBottomStyle();
        if( styleBW[3] > 0 ) {
            styleBW[3] = (styleBW[3] == 2 ? bw4 : bw2);
        }
        return styleBW;
    }

    /**
     * Draws a shadow as two 75-unit-wide solid strokes in the half-alpha border color: a vertical
     * one 30 right of the box and a horizontal one just below it. Nothing is drawn for a fully
     * transparent color.
     */
    private void drawCrossMark( int x, int y, int width, int height, int lineWidth, int color, int bg, OutputBuffer metricsstream )
    {
        if( ColorUtils.getAlpha( color ) == 0 ) {
            return;
        }

        int pointWidth = 20;
        // fillColor
        PdfColorState.writeFillColor( metricsstream, bg, ColorUtils.withHalfAlpha( color ) );
        setLineWidth( metricsstream, pointWidth * 3.75 );
        writeOperator( metricsstream, SOLID_DASH );

        metricsstream.writeString( "n" + "\n" );
        int xOffset = 30;
        // 1. line
        PostScriptOps.writeDoublePair( metricsstream, (x + width + xOffset), (y + pointWidth * 2.0F), " m " );
        PostScriptOps.writeDoublePair( metricsstream, (x + width + xOffset), ((y + height) + pointWidth * 4.0F - 5.0F), " l\n" );

        // 2. line
        double ly = (y + height) + (lineWidth - 15.0F) / 2.0F + pointWidth * 2.0F;
        PostScriptOps.writeDoublePair( metricsstream, ((x + width) - 5 + xOffset + pointWidth * 2), ly, " m\n" );
        PostScriptOps.writeDoublePair( metricsstream, (x + pointWidth * 2.0F), ly, " l\n" );
        // stroke
        metricsstream.writeString( "S" + "\n" );
    }

    /**
     * Every input is divided by 15 and truncated toward zero before the geometry is built, so
     * small values can become 0.
     */
    private void drawRoundedFrame( int x, int y, int cellWidth, int ch, int aAltX, int md, int rw, int rh, int linewidth, int color,
                                   OutputBuffer metricsstream )
    {
        x = (int)(x / 15.0F);
        y = (int)(y / 15.0F);
        cellWidth = (int)(cellWidth / 15.0F);
        ch = (int)(ch / 15.0F);
        aAltX = (int)(aAltX / 15.0F);
        md = (int)(md / 15.0F);
        rw = (int)(rw / 15.0F);
        rh = (int)(rh / 15.0F);
        linewidth = (int)(linewidth / 15.0F);

        // white space for line
        int xWhite = 0;
        int yWhite = 0;
        // For an even linewidth the whitespace and the added linewidth cancel. With linewidth 4,
        // xWhite is 2, round2 starts at x + 4 and keeps cellWidth.
        if( linewidth >= 2 ) {
            xWhite = linewidth / 2;
            yWhite = xWhite;
        }

        // round2 is round1 moved 4 right and down, with the corner radii grown by 4. Subtracting
        // round1 leaves only the strip along the right and bottom, which becomes the shadow.
        RoundRectangle2D.Float round1 = new RoundRectangle2D.Float( x, y, cellWidth, ch, rw + linewidth, rh + linewidth );
        // offset of the shadow against the frame
        int innen = 4;
        RoundRectangle2D.Float round2 = new RoundRectangle2D.Float( x + xWhite - linewidth / 2 + innen, y + yWhite - linewidth / 2 + innen,
            cellWidth - 2 * xWhite + linewidth, ch - 2 * yWhite + linewidth, rw + linewidth + innen, rh + linewidth + innen );
        // shifted frame minus the frame itself
        Area ar = new Area( round2 );
        ar.subtract( new Area( round1 ) );

        // The offsets subtract 55 horizontally and 40 vertically (innen / 2 * 20, plus 15 for x)
        // from the passed offsets before the path is written as a half-alpha fill.
        PathSegmentList arc = PathSegment.fromScaledShape( ar, aAltX - (innen / 2 * 20 + 15), md - innen / 2 * 20, true );
        PathSegment.writeColoredFill( metricsstream, arc, 1, ColorUtils.withHalfAlpha( color ) );
    }

    /**
     * Strokes the path with the edge style, color and line width of the adornment.
     */
    static void strokeBorderPath( OutputBuffer metricsstream, PathSegmentList primaryPath, int borderColor, Adornment rawAdornment,
                                  boolean defaultEdgeStyle )
    {
        // Nothing is written when the edge style is 0, the style has no dash mapping, or the
        // border color is -1. A line width of 0 is stroked as 15, and the color is written with
        // background -1.
        int edgeStyle = rawAdornment.getEdgeStyle( defaultEdgeStyle );
        if( edgeStyle == 0 || borderColor == -1 ) {
            return;
        }

        String dash = dashStyle( edgeStyle );
        if( dash == null ) {
            return;
        }

        PdfColorState.writeFillColor( metricsstream, -1, borderColor );

        int lineWidth = rawAdornment.getLineWidth();
        if( lineWidth == 0 ) {
            lineWidth = 15;
        }
        setLineWidth( metricsstream, lineWidth );
        writeOperator( metricsstream, dash );

        PathSegment.writeSegments( metricsstream, primaryPath );
        metricsstream.writeString( "S" + "\n" );
    }

    /**
     * Strokes a shape.
     *
     * @param metricsstream stream to write on
     * @param shape the Shape to draw
     * @param paint the specific Color
     * @param strokeWidth wide of line
     * @param dash array with phase of line
     * @param linePhase offset of line
     */
    static void strokeShape( OutputBuffer metricsstream, PathSegmentList shape, Color paint, double strokeWidth, float[] dash, float linePhase )
    {
        // Without a visible paint, no color operator is emitted and the color already in the
        // stream is kept. A packed value of -1 is replaced by 0. A width of 0 becomes 5.
        if( paint != null && paint.getAlpha() != 0 ) {
            int rgb = ColorUtils.toPackedColor( paint );
            if( rgb == -1 ) {
                rgb = 0;
            }
            PdfColorState.writeFillColor( metricsstream, -1, rgb );
        }
        if( strokeWidth == 0 ) {
            strokeWidth = 5;
        }
        setLineWidth( metricsstream, strokeWidth );

        if( dash == null ) {
            writeOperator( metricsstream, SOLID_DASH );
        } else {
            writeOperator( metricsstream, dashPattern( dash, linePhase ) );
        }

        PathSegment.writeSegments( metricsstream, shape );

        metricsstream.writeString( "S" );
        metricsstream.write( '\n' );
    }

    private static void setLineWidth( OutputBuffer metricsstream, double lineWidth )
    {
        // Emits the number followed by the w operator; every stroke here sets its width anew
        // instead of relying on earlier state.
        metricsstream.writeNumber( lineWidth, 1, true );
        metricsstream.writeString( "  w" );
        metricsstream.write( '\n' );
    }

    /**
     * An empty array gives a solid line. Otherwise the first one or two lengths and the phase are
     * divided by 0.05, so 3 becomes about 60; entries past the second are ignored.
     */
    private static String dashPattern( float[] dash, float linePhase )
    {
        if( dash.length > 0 ) {
            String firstDashOffsetPair, secondDashOffsetPair;
            String dashphase = (linePhase / 0.05) + "";
            if( dash.length == 1 ) {
                firstDashOffsetPair = dash[0] / 0.05 + "";
                secondDashOffsetPair = "";
            } else {
                firstDashOffsetPair = dash[0] / 0.05 + "";
                secondDashOffsetPair = " " + dash[1] / 0.05;
            }
            return "[" + firstDashOffsetPair + secondDashOffsetPair + "] " + dashphase + " d";
        } else {
            return SOLID_DASH;
        }
    }

    /**
     * The trailing space and newline keep consecutive operators separated in the stream.
     */
    private static void writeOperator( OutputBuffer metricsstream, String pattern )
    {
        metricsstream.writeString( pattern );
        metricsstream.write( ' ' );
        metricsstream.write( '\n' );
    }

    /**
     * Convert a line style to a matching PDF dash sequence.
     */
    private static String dashStyle( int style )
    {
        // Styles 1 and 2 both map to a solid line; doubling is done by drawing two lines
        // elsewhere. 0 and unknown styles return null, which callers treat as nothing to stroke.
        switch( style ) {
            case 0:
                return null;

            case 1:
                return SOLID_DASH;

            case 2:
                return SOLID_DASH;

            case 3:
                return DASH;

            case 4:
                return SHORT_DASH;

            default:
                return null;
        }
    }
}
