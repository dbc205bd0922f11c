/*
 * Emits RTF for the decoration of report elements: paragraph borders, shading frames and drawing
 * objects such as rectangles, lines and shadows. writeBorders and writeLineBorders map the four
 * adornment sides onto paragraph border keywords, rotated to follow text direction, and record
 * each side's effective width in borderWidths, which writeBorders then uses to grow the frame.
 * drawFrame and writeLine build drawing objects, registering new buffers with the document writer.
 * The static helpers write parts of a drawing object into a caller's buffer, some leaving it open
 * for writeShapeBounds to finish.
 */
package com.inet.report.rtf;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;

/**
 * A Border Writer Class
 * 
 */
public class RtfBorderWriter {

	/**
	 * Drawing object keywords; fill and line colors follow them as separate red, green and blue
	 * components.
	 */
	private static final byte[]			RECT_KEYWORD									= ReportHelper.getBytes("\\dprect");
	private static final byte[]			FILL_BG_R										= ReportHelper.getBytes("\\dpfillbgcr");
	private static final byte[]			FILL_BG_G										= ReportHelper.getBytes("\\dpfillbgcg");
	private static final byte[]			FILL_BG_B										= ReportHelper.getBytes("\\dpfillbgcb");
	private static final byte[]			FILL_PATTERN									= ReportHelper.getBytes("\\dpfillpat1");
	private static final byte[]			LINE_KEYWORD									= ReportHelper.getBytes("\\dpline");
	private static final byte[]			LINE_WIDTH										= ReportHelper.getBytes("\\dplinew");
	private static final byte[]			LINE_COLOR_R									= ReportHelper.getBytes("\\dplinecor");
	private static final byte[]			LINE_COLOR_G									= ReportHelper.getBytes("\\dplinecog");
	private static final byte[]			LINE_COLOR_B									= ReportHelper.getBytes("\\dplinecob");
	private static final byte[]			LINE_DASH										= ReportHelper.getBytes("\\dplinedash");
	private static final byte[]			LINE_DOT										= ReportHelper.getBytes("\\dplinedot");

	// The sides in the order top, right, bottom, left
	private static final byte[]			BORDER_TOP										= ReportHelper.getBytes("\\brdrt");
	private static final byte[]			BORDER_RIGHT									= ReportHelper.getBytes("\\brdrr");
	private static final byte[]			BORDER_BOTTOM									= ReportHelper.getBytes("\\brdrb");
	private static final byte[]			BORDER_LEFT										= ReportHelper.getBytes("\\brdrl");

	/**
	 * The sides in the order top, right, bottom, left
	 */
	static final byte[][]				BORDER_SIDES									= new byte[][] { BORDER_TOP, BORDER_RIGHT, BORDER_BOTTOM, BORDER_LEFT };
	/**
	 * Border style keywords, picked by writeBorderStyle from the style number.
	 */
	static private final byte[]			BORDER_DASH										= ReportHelper.getBytes("\\brdrdash");
	static private final byte[]			BORDER_DOT										= ReportHelper.getBytes("\\brdrdot");

	private static final byte[]			BORDER_SINGLE									= ReportHelper.getBytes("\\brdrs");
	private static final byte[]			BORDER_DOUBLE									= ReportHelper.getBytes("\\brdrdb");

	/**
	 * Width and thick markers; writeBorderStyle adds a thick marker only for widths above 75,
	 * choosing between the two spellings by its isheetr flag.
	 */
	private static final byte[]			BORDER_WIDTH									= ReportHelper.getBytes("\\brdrw");
	private static final byte[]			BORDER_THICK_TH									= ReportHelper.getBytes("\\brdth");
	private static final byte[]			BORDER_THICK									= ReportHelper.getBytes("\\brdrth");

	static final byte[]					BORDER_COLOR									= ReportHelper.getBytes("\\brdrcf");
	private static final byte[]			BORDER_NONE										= ReportHelper.getBytes("\\brdrnone");
	static final byte[]					BORDER_SHADOW									= ReportHelper.getBytes("\\brdrsh");

	private static final byte[]			LINE_HOLLOW										= ReportHelper.getBytes("\\dplinehollow");

	/**
	 * Width given to a side that has no style but still needs a border to carry the shadow marker.
	 */
	private static final int			DEFAULT_LINE_WIDTH								= 40;

	/**
	 * Determines whether border lines to be written in double width of what is specified.
	 */
	private static boolean				doubleWidth										= false;

	private static final boolean		EXTRA_FLAG										= false;

	private RtfDocumentWriter					context;

	private RtfColorTable				colorTable;

	/**
	 * Effective width of each output side (top, right, bottom, left after rotation) from the last
	 * writeBorders or writeLineBorders call; sides without a style hold 0.
	 */
	private int[]						borderWidths									= new int[4];

	/**
	 * Set by writeBorders once any styled side is written; cleared at the start of each call.
	 */
	private boolean						anyBorderWritten;

	private boolean						inverted										= false;

	private boolean						hasFill;

	private int							topOffset										= 0;

	/**
	 * Keeps the document writer for buffer registration and page access, and takes the color table
	 * from getListLayout once.
	 */
	RtfBorderWriter(RtfDocumentWriter context) {
		this.context = context;
		colorTable = context.getListLayout();
	}

	/**
	 * Writes the background and the borders of an adornment as paragraph borders followed by the
	 * text frame.
	 * 
	 * @param x
	 * @param y
	 * @param w
	 *            Width of the rectangle of the adornment
	 * @param h
	 *            Height of the rectangle of the adornment
	 * @param adornment
	 *            Adornment containing the border and background information
	 * @param direction
	 *            Direction of the text (same like rotation degree)
	 * @param object
	 *            Byte buffer to output all the data
	 * @return true if the border writing succeeded (i.e. was possible)
	 */
	protected boolean writeBorders(int x, int y, int w, int h, com.inet.report.graphics.Adornment adornment, int direction, OutputBuffer object) {
		// Per-call state is reset so results from an earlier element do not carry over.
		anyBorderWritten = false;

		// 0=Paragraph,1=Shape
		int renderMode = 0;

		// xb, yb and wb start as the given bounds and are adjusted for border widths before the
		// frame is written; the early return path uses the original values.
		boolean topBorder = true;
		int xb = x;
		int yb = y;
		int wb = w;
		// A fresh array, so every side stays 0 when no border color exists and the side loop is
		// skipped.
		borderWidths = new int[4];
		int borderColor = -1;
		int background = -1;
		boolean shadow = false;
		int linewidth = 0;

		if (adornment != null) {
			borderColor = adornment.getResolvedBorderColor();
			background = adornment.getBackground();
			// A shadow requires a border color, because shadow sides are drawn in that color.
			shadow = adornment.hasShadow() && borderColor != -1;
			// width and height of line (for shadow)
			linewidth = adornment.getLineWidth();
		}

		boolean fill = true;
		boolean stroke = true;

		// Indexed top, right, bottom, left; 0 means no line on that side, and all stay 0 without
		// an adornment.
		int[] styles = new int[4];
		if (adornment != null) {
			styles[0] = adornment.getTopStyle();
			styles[1] = adornment.getRightStyle();
			styles[2] = adornment.getBottomStyle();
			styles[3] = adornment.getLeftStyle();
		}
		// Only a bottom line on the adornment marks the frame as sized, which later adds a
		// paragraph end.
		boolean sized = styles[2] != 0;

		// Borders count only when there is a color and at least one side has a style.
		boolean goodBorder = borderColor != -1 && (styles[0] != 0 || styles[1] != 0 || styles[2] != 0 || styles[3] != 0);
		// Without a caller's buffer a new one is created and registered with the document as
		// object type 0.
		if (object == null) {
			object = new OutputBuffer();
			context.addObject(0, object);
		}
		// With no border, shadow or background only the text and the unadjusted frame are written;
		// renderMode is 0 here, so this path returns true.
		if (!goodBorder && !shadow && background == -1) {
			// nothing to decorate, only the text frame is written
			if (renderMode == 0) {
				TextRunWriter.writeText(object, context.getPageWriter());
				context.getRenderMode().getShapeProperties().writeCellPosition(object, x, y, w, h, topBorder & fill, stroke);
				TextRunWriter.writeTextDirection(object, direction);
				return true;
			}
			return false;
		}

		// The background goes out as a cell pattern color index.
		if (background != -1) {
			object.write(RtfColorTable.cellPatternTag);
			object.writeIntAsString(colorTable.getColorIndex(background));
		}

		if (borderColor != -1) {
			int brdColor = colorTable.getColorIndex(borderColor);
			// first style to use for the top side, depending on the text rotation
			int si;
			// Rotated text turns the sides: at 90 degrees the top output side takes the left
			// style, right takes top, bottom takes right and left takes bottom; at 270 top takes
			// right, right takes bottom, bottom takes left and left takes top.
			switch (direction) {
			case 90:
				si = 3;
				break;
			case 270:
				si = 1;
				break;
			default:
				si = 0;
				break;
			}
			for (int i = 0; i < 4; si++, i++) {
				if (si > 3) {
					si = 0;
				}
				int style = styles[si];
				// subtract to RTF adjusted border size from bounds
				borderWidths[i] = lineWidthFor(style, linewidth);
				if (style != 0) {
					object.write(BORDER_SIDES[i]);
					RtfBorderWriter.writeBorder(object, style, brdColor, linewidth);
					anyBorderWritten = true;

					// Since && binds tighter than ||, the shadow goes on the right and bottom
					// sides, plus left at 90 degrees and top at 270.
					if (shadow && (i == 1 || i == 2 || i == 3 && direction == 90 || i == 0 && direction == 270)) {
						object.write(RtfBorderWriter.BORDER_SHADOW);
					}
				} else if (shadow && (i == 1 || i == 2 || i == 3 && direction == 90 || i == 0 && direction == 270)) {
					// A shadowed side with no style still gets a single border of
					// DEFAULT_LINE_WIDTH so the shadow marker has a border to attach to; its
					// borderWidths entry stays 0.
					object.write(RtfBorderWriter.BORDER_SIDES[i]);
					RtfBorderWriter.writeBorder(object, 1, brdColor, DEFAULT_LINE_WIDTH);
					object.write(RtfBorderWriter.BORDER_SHADOW);
				}
			}
		}

		TextRunWriter.writeTextDirection(object, direction);
		TextRunWriter.writeText(object, context.getPageWriter());

		// The frame is moved up by the top border width and grown by top plus bottom widths;
		// single lines of width 20 at top and bottom give yb = y - 20 and h + 40.
		if (w != 0 && h != 0) {
			yb -= borderWidths[0];
			h += borderWidths[0] + borderWidths[2];
			if (renderMode != 0) {
				xb += linewidth / 2;
				wb -= topOffset + linewidth / 2;
				if (shadow) {
					h += linewidth;
				}
			} else if (topBorder && sized) {
				// nothing to adjust
			}
			// widen slightly if position and width both end in the upper half of a 15 unit step
			int xRest = xb % 15;
			int wRest = wb % 15;
			// Both remainders must be at least 8 with a sum of at most 22: xb 10 and wb 113 give
			// 10 and 8, so wb becomes 121; a negative xb gives a negative remainder and no change.
			if (xRest > 7 && wRest > 7 && xRest + wRest < 23) {
				wb += 8;
			}
		}

		// h already includes the border widths added above.
		context.getRenderMode().getShapeProperties().writeCellPosition(object, xb, yb, wb, h, fill, stroke);

		// The paragraph is closed only when the adornment's bottom side has a style and a border
		// color exists.
		if (sized && borderColor != -1) {
			object.write(TextRunWriter.PARAGRAPH_END);
		}

		if (renderMode != 0) {
			object.write(TextRunWriter.SHAPE_END);
		}

		return true;
	}

	/** Writes a shaded paragraph frame for the background of the adornment.
	 * @param xpos
	 * @param ypos
	 * @param wi
	 * @param hi
	 * @param adornment
	 * @param isNewPara
	 * @param b
	 */
	protected void writeShading(int xpos, int ypos, int wi, int hi, Adornment2 adornment, boolean isNewPara,
			OutputBuffer b) {
		
		// Insets the shaded area by half of each styled side's line width so it sits inside the
		// lines: a left width of 30 moves xpos right by 15 and narrows wi by 15, and a width of 25
		// gives 12 through integer division.
		int leftStyle = adornment.getLeftStyle();
        int topStyle = adornment.getTopStyle();
        int rightStyle = adornment.getRightStyle();
        int bottomStyle = adornment.getBottomStyle();
        
        if (leftStyle != 0) {
            xpos += adornment.getLeftLineWidth() / 2;
            wi -= adornment.getLeftLineWidth() / 2;
        }
        if (rightStyle != 0) {
            wi -= adornment.getRightLineWidth() / 2;
        }
        if (topStyle != 0) {
            ypos += adornment.getTopLineWidth() / 2;
            hi -= adornment.getTopLineWidth() / 2;
        }
        if (bottomStyle != 0) {
            hi -= adornment.getBottomLineWidth() / 2;
        }
		
		// Writes a self-contained braced group holding a paragraph with absolute position and
		// size.
		b.write('\n');
		b.write('{');
		b.write(RtfUtil.PARD);
		b.write(RtfPageWriter.PVPG_BYTES);
		b.write(RtfPageWriter.PHPG_BYTES);
		b.write(RtfUtil.POS_X);
		b.writeIntAsString(xpos);
		b.write(RtfUtil.POS_Y);
		b.writeIntAsString(ypos);
		b.write(RtfUtil.ABS_WIDTH);
		b.writeIntAsString(wi);
		b.write(RtfUtil.ABS_HEIGHT);
		// negative height means exact height
		b.writeIntAsString(-hi);

		//fill pattern color
		b.write(ReportHelper.getBytes("\\shading100"));
		// The background is converted by RtfColorTable.toRtfColor; a result of -1 skips the
		// indexed color.
		int fillColor = RtfColorTable.toRtfColor(adornment.getBackground());

		b.write(RtfColorTable.cellPatternTag);
		if (fillColor != -1) {
			b.write(RtfColorTable.cellPatternTag);
			b.writeIntAsString(context.getListLayout().getColorIndex(fillColor));
		}
		b.write(RtfUtil.PAR);
		// isNewPara adds a second paragraph mark inside the group before it closes.
		if(isNewPara) {
			b.write(RtfUtil.PAR);
		}
		b.write('}');
		b.write('\n');
		
	}

	/** Writes the background and the border sides of the adornment as paragraph borders.
	 * @param p the adornment
	 * @param direction direction of the text (same like rotation degree)
	 * @param object the output
	 * @param textRun true to write the borders even without a border color
	 */
	void writeLineBorders(Adornment p, int direction, OutputBuffer object, boolean textRun) {
		// No adornment means nothing is written.
		if (p == null) return;
		// The background is written before the color check, so it appears even when the borders
		// are skipped below.
		int fillColor = p.getBackground();
		if (fillColor != -1) {
			object.write(RtfColorTable.cellPatternTag);
			object.writeIntAsString(colorTable.getColorIndex(fillColor));
		}
		int color = RtfColorTable.toRtfColor(p.getResolvedBorderColor());
		// Without a border color the sides are written only for text runs.
		if (color == -1 && !textRun) {
			return;
		}
		int colorIndex = context.getListLayout().getColorIndex(color);
		int lineWidth = p.getLineWidth();
		boolean shadow = false;
		int[] styles = new int[4];
		styles[0] = p.getTopStyle();
		styles[1] = p.getRightStyle();
		styles[2] = p.getBottomStyle();
		styles[3] = p.getLeftStyle();
		// first style to use for the top side, depending on the text rotation
		int si;
		// Same rotation as in writeBorders: at 90 degrees the top output side takes the left
		// style, at 270 the right style.
		switch (direction) {
		case 90:
			si = 3;
			break;
		case 270:
			si = 1;
			break;
		default:
			si = 0;
			break;
		}
		for (int i = 0; i < 4; si++, i++) {
			if (si > 3) {
				si = 0;
			}
			int style = styles[si];
			// Every call overwrites all four entries, leaving 0 for sides without a style.
			borderWidths[i] = lineWidthFor(style, lineWidth);
			if (style != 0) {
				object.write(BORDER_SIDES[i]);
				writeBorder(object, style, colorIndex, lineWidth);
				if (shadow && (i == 1 || i == 2)) {
					object.write(BORDER_SHADOW);
				}
			}
		}
	}

	/**
	 * Draws a rectangle as one or two drawing objects plus optional shadow lines and returns the
	 * height taken, hb plus 40 when a shadow is drawn. npat is passed on as the line style, with 2
	 * meaning a double outline.
	 */
	protected int drawFrame(int xb, int yrb, int wb, int hb, int color, int fillColor, int npat, int lineWidth, boolean shadow, OutputBuffer object, boolean ruleshapeOff) {
		int ht = hb;
		// 2=shape,1=paragraph
		int t = ruleshapeOff ? 1 : 0;
		// ruleshapeOff picks object type 1 instead of 0, both for a new buffer and for the shadow
		// lines.
		if (object == null) {
			object = new OutputBuffer();
			context.addObject(t, object);
		}
		// For a double outline the outer rectangle stays unfilled, so the fill shows only inside
		// the inner one.
		writeRect(object, xb, yrb, wb, hb, npat == 2 ? -1 : fillColor, npat, color, lineWidth);
		// double line: second rectangle inside the first
		if (npat == 2) {
			// The inner rectangle is inset by twice the line width on each side: with lineWidth
			// 10, a 100 by 60 box at 0,0 gets an inner box at 20,20 sized 60 by 20.
			writeRect(object, xb + lineWidth * 2, yrb + lineWidth * 2, wb - lineWidth * 4, hb - lineWidth * 4, fillColor, npat, color, lineWidth);
		}
		if (shadow) {
			// The shadow is two 40-wide lines below and right of the box, offset by up to 40 (less
			// for smaller boxes); for xb 100, wb 200, yrb 50, hb 100 and lineWidth 20 the
			// horizontal line runs from 130 to 350 at 180 and the vertical one at 330 from 80 to
			// 180.
			int shadowBuffer = 40;
			int sw = Math.min(shadowBuffer, wb);
			int sh = Math.min(shadowBuffer, hb);
			int hsc = xb - lineWidth / 2 + sw;
			int hex = xb + wb + lineWidth / 2 + sw;
			int hdepth = yrb + hb + lineWidth / 2 + sh / 2;
			int vsc = xb + wb + lineWidth / 2 + sw / 2;
			int vst = yrb - lineWidth / 2 + sh;
			int vdepth = yrb + hb + lineWidth / 2 + sh / 2;
			this.writeLine(t, hsc, hdepth, hex, hdepth, color, 1, shadowBuffer);
			this.writeLine(t, vsc, vst, vsc, vdepth, color, 1, shadowBuffer);
			ht += shadowBuffer;
		}

		return ht;
	}

	/**
	 * Writes one rectangle drawing object with position, size, optional fill and line attributes
	 * into the given buffer.
	 */
	private void writeRect(OutputBuffer object, int xrb, int yrb, int width, int yIncrement, int fillColor, int lineStyle, int lineColor, int lineWidth) {
		context.writeDocumentPrefix(object);
		object.write(RECT_KEYWORD);
		object.write(RtfUtil.DP_X);
		object.writeIntAsString(xrb);
		object.write(RtfUtil.DP_Y);
		object.writeIntAsString(yrb);
		object.write(RtfUtil.DP_X_SIZE);
		object.writeIntAsString(width);
		object.write(RtfUtil.DP_Y_SIZE);
		object.writeIntAsString(yIncrement);
		writeFillColor(object, fillColor);
		// Style 3 adds a dash and 4 a dot keyword; other nonzero styles, including 2, keep a solid
		// line in lineColor.
		if (lineStyle != 0) {
			switch (lineStyle) {
			case 3:
				object.write(LINE_DASH);
				break;
			case 4:
				object.write(LINE_DOT);

			}

			writeLineColor(object, lineColor);
		} else {
			// Without a line style the outline takes the fill color; with fill -1 no line color is
			// written at all.
			writeLineColor(object, fillColor);
		}
		// A width of 0 writes no width keyword.
		if (lineWidth == 0) {

		} else {
			object.write(LINE_WIDTH);
			object.writeIntAsString(lineWidth);
		}
		object.write('}');
	}

	/**
	 * Writes a line drawing object.
	 * 
	 * @return the height of the line
	 */
	int writeLine(int t, int x1, int y1, int x2, int y2, int color,
			int style, int lineWidth) {
		// Style 0 writes nothing and reports height 0.
		if (style == 0) {
			return 0;
		}
		// Each line gets its own buffer registered under type t.
		OutputBuffer object = new OutputBuffer();
		context.addObject(t, object);
		context.writeDocumentPrefix(object);
		object.write(LINE_KEYWORD);
		// The bounding box comes from the two end points: (10,50) to (110,20) gives origin 10,20,
		// size 100 by 30 and a return value of 30.
		int minx = Math.min(x1, x2);
		int miny = Math.min(y1, y2);
		int height = Math.abs(y1 - y2);
		int width = Math.abs(x1 - x2);
		object.write(RtfUtil.DP_PTX);
		object.writeIntAsString(x1);
		object.write(RtfUtil.DP_PTY);
		object.writeIntAsString(y1);
		object.write(RtfUtil.DP_PTX);
		object.writeIntAsString(x2);
		object.write(RtfUtil.DP_PTY);
		object.writeIntAsString(y2);
		object.write(RtfUtil.DP_X);
		object.writeIntAsString(minx);
		object.write(RtfUtil.DP_Y);
		object.writeIntAsString(miny);
		object.write(RtfUtil.DP_X_SIZE);
		object.writeIntAsString(width);
		object.write(RtfUtil.DP_Y_SIZE);
		object.writeIntAsString(height);
		// A width of 0 is treated as 1, and 1 writes no width keyword.
		if (lineWidth == 0) {
			lineWidth = 1;
		}
		if (lineWidth == 1) {

		} else {
			object.write(LINE_WIDTH);
			object.writeIntAsString(lineWidth);
		}
		switch (style) {
		case 3:
			object.write(LINE_DASH);
			break;
		case 4:
			object.write(LINE_DOT);

		}
		writeLineColor(object, color);
		object.write('}');
		return height;
	}

	/**
	 * Splits a color packed as 0xBBGGRR: 0x0000FF yields red 255, green 0, blue 0. A color of -1
	 * writes nothing.
	 */
	private static void writeLineColor(OutputBuffer object, int color) {
	    if (color == -1) return;
		int b = (color & 0xff0000) >> 16;
		int g = (color & 0xff00) >> 8;
		int r = color & 0xff;
		object.write(LINE_COLOR_R);
		object.writeIntAsString(r);
		object.write(LINE_COLOR_G);
		object.writeIntAsString(g);
		object.write(LINE_COLOR_B);
		object.writeIntAsString(b);
	}

	/**
	 * Same unpacking as writeLineColor, followed by the fill pattern keyword; -1 writes nothing.
	 */
	private static void writeFillColor(OutputBuffer object, int color) {
	    if (color == -1) return;
        int b = (color & 0xff0000) >> 16;
        int g = (color & 0xff00) >> 8;
        int r = color & 0xff;
        object.write(FILL_BG_R);
        object.writeIntAsString(r);
        object.write(FILL_BG_G);
        object.writeIntAsString(g);
        object.write(FILL_BG_B);
        object.writeIntAsString(b);
        object.write(FILL_PATTERN);
    }

	/**
	 * Starts a rectangle drawing object with fill and line attributes. The bounds are written
	 * with writeShapeBounds.
	 */
	static void writeShapeRect(OutputBuffer object, int fillColor, int lineColor, int lineStyle, int lineWidth, RtfPageWriter pw) {
		// Leaves the object open, without bounds or closing brace, which writeShapeBounds adds.
		object.write(RtfUtil.DRAWING_OBJECT);
		pw.writeAnchors(object);
		object.write(RECT_KEYWORD);
		if (fillColor != -1) {
			writeFillColor(object, fillColor);
		}
		if (lineStyle != 0 && lineColor != -1) {
			if (lineStyle == 3) {
				object.write(LINE_DASH);
			} else if (lineStyle == 4) {
				object.write(LINE_DOT);
			}
			if (lineWidth == 0) {
				lineWidth = 1;
			}
			writeLineColor(object, lineColor);
		} else if (fillColor != -1) {
			writeLineColor(object, fillColor);
			lineWidth = 0;
		}
		// Width 1 writes no keyword; any other value, including 0 and a width left unchanged when
		// neither fill nor line applies, is written.
		if (lineWidth != 1) {
			object.write(LINE_WIDTH);
			object.writeIntAsString(lineWidth);
		}
	}

	/**
	 * Arguments come as width, x, y, height. The box is widened by 15 on each axis: x 100, y 200,
	 * w 300, h 50 become 85, 185, 315, 65; the closing brace ends the drawing object.
	 */
	static void writeShapeBounds(OutputBuffer object, int wi, int xOffsetPt, int yOffsetPt, int hi) {
		object.write(RtfUtil.DP_X);
		object.writeIntAsString(xOffsetPt - 15);
		object.write(RtfUtil.DP_Y);
		object.writeIntAsString(yOffsetPt - 15);
		object.write(RtfUtil.DP_X_SIZE);
		object.writeIntAsString(wi + 15);
		object.write(RtfUtil.DP_Y_SIZE);
		object.writeIntAsString(hi + 15);
		object.write('}');
	}

	/**
	 * With fill -1 nothing is written; otherwise opens a filled rectangle object like
	 * writeShapeRect, without bounds or closing brace.
	 */
	static void writeFillShape(OutputBuffer object, int fillc, RtfPageWriter pw) {
		if (fillc == -1) {
			object = null;
		} else {
			object.write(RtfUtil.DRAWING_OBJECT);
			pw.writeAnchors(object);
			object.write(RECT_KEYWORD);
			writeFillColor(object, fillc);
			}
		}

	/**
	 * Writes position, size and the hollow line keyword, then closes the object; a null buffer
	 * writes nothing.
	 */
	static void writeHollowLine(OutputBuffer object, int startX, int startY, int hi, int wi) {
		if (object == null) {
		} else {
			object.write(RtfUtil.DP_X);
			object.writeIntAsString(startX);
			object.write(RtfUtil.DP_Y);
			object.writeIntAsString(startY);
			object.write(RtfUtil.DP_X_SIZE);
			object.writeIntAsString(hi);
			
			object.write(RtfUtil.DP_Y_SIZE);
			object.writeIntAsString(wi);
			
			object.write(LINE_HOLLOW);
			object.write('}');
		}
	}
	
	/**
	 * Uses the non-isheetr spelling for the thick marker.
	 */
	public static void writeBorder(OutputBuffer object, int lineStyle, int color, int witdh ) {
		writeBorderStyle(object, lineStyle, color, witdh, false);
	}

	public static void writeBorderStyle(OutputBuffer object, int lineStyle, int color, int witdh, boolean isheetr) {
		// Style -1 writes only the no-border keyword and 0 writes nothing; 1 to 4 pick single,
		// double, dash and dot, and any other value falls back to single.
		switch (lineStyle) {
		case -1:
			object.write(BORDER_NONE);
			return;
		case 0:
			return;
		case 1:
			object.write(BORDER_SINGLE);
			break;
		case 2:
			object.write(BORDER_DOUBLE);
			break;
		case 3:
			object.write(BORDER_DASH);
			break;
		case 4:
			object.write(BORDER_DOT);
			break;
		default:
			object.write(BORDER_SINGLE);
			break;
		}
		
		
		// color is written unchanged, so callers pass a color table index.
		object.write(BORDER_COLOR);
		object.writeIntAsString(color);
		boolean widthSet=false;
		boolean isThick = false;
		// Width 15 writes no width keyword. Above 75 the width is capped at 150, halved and
		// flagged thick, so 100 gives 50 and 200 gives 75; other widths are written unchanged, 40
		// as 40.
		if (witdh != 15) {
			if (witdh > 75) {
				if (witdh > 150) {
					witdh = 150;
				}
				witdh /= 2;
				isThick = true;
			}
			widthSet = true;
		}
		if (widthSet) {
			object.write(BORDER_WIDTH);
			object.writeIntAsString(witdh);
			if (isThick) {
				if (isheetr) {
					object.write(BORDER_THICK);
				} else {
					object.write(BORDER_THICK_TH);
				}
			}
		}
	}
	
	

    /**
     * Gets the width of a border line for the given style.
     * @return the line width for the style
     */
    private static int lineWidthFor(int style, int width) {
        // Styles 1, 3 and 4 take the line width, doubled when doubleWidth is set; double lines
        // take 5/2 of it, so 20 gives 50 and 15 gives 37; 0, -1 and all other styles give 0.
        int width2 = 0;
        switch (style) {
        case 1:
        case 3:
        case 4:
            width2 = doubleWidth ? 2 * width : width;
            break;
        case 2:
            width2 = 5 * width / 2;
            break;
        default:
            // all other outer border styles are not supported
        }
        return width2;
    }

}
