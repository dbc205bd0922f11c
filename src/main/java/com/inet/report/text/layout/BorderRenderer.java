/*
 * Turns table border edges, given in page units, into line characters on the text page.
 * drawBorders collects each visible edge as a horizontal or vertical segment and joins it to a
 * stored segment it continues. render then marks every segment into a grid of direction bits, one
 * byte per character cell. It draws each non-empty cell with the character found by using those
 * bits as an index into the active character table. All drawBorders calls must come before render,
 * since render reads the collected lists once.
 */
package com.inet.report.text.layout;

import com.inet.lib.collections.CharBytesCache;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper class to draw borders for tables. Borders are collected prior to the rendering and then merged into a consecutive char
 * string.
 */
public class BorderRenderer {
	/**
	 * Direction bits per cell, each meaning a line leaves the cell toward that side; a cell's OR
	 * of bits indexes the 16-entry character tables, e.g. the top-left corner of a box gets
	 * RIGHT|BOTTOM = 12.
	 */
	private static final byte LEFT = 1;
	private static final byte TOP = 2;
	private static final byte RIGHT = 4;
	private static final byte BOTTOM = 8;
	/**
	 * HORIZONTAL_MASK is LEFT|RIGHT (1+4) and VERTICAL_MASK is TOP|BOTTOM (2+8); they mark cells a
	 * line passes straight through.
	 */
	private static final byte HORIZONTAL_MASK = 5;
	private static final byte VERTICAL_MASK = 10;

	/**
	 * Column and row of the box origin; render starts its scan here, so cells left of or above
	 * them are never drawn.
	 */
	private int columnOffset;
	private int rowOffset;
	/**
	 * Segments in page units, kept apart by orientation so merging only ever joins lines of the
	 * same direction.
	 */
	private ArrayList<Line2D> horizontalLines;
	private ArrayList<Line2D> verticalLines;
	/**
	 * Indexed as cells[column][row] counting from column and row 0 of the page, each byte holding
	 * the OR of direction bits for that character cell.
	 */
	private byte[][] cells;
	/**
	 * One of the three tables below, chosen by the constructor and by useDoubleLines according to
	 * what the charset can encode.
	 */
	private String[] activeChars;
	/**
	 * Entries 0 and 8 are null, so an empty cell or a cell holding only the BOTTOM bit draws
	 * nothing.
	 */
	private static final String[] singleLineChars = new String[] { null, "\u2500", // LEFT
			"\u2502",   // TOP
			"\u2518",      // LEFT | TOP
			"\u2500",      // RIGHT
			"\u2500",      // LEFT | RIGHT
			"\u2514",      // TOP | RIGHT
			"\u2534", // LEFT | TOP | RIGHT
			null,
			"\u2510",     // LEFT | BOTTOM
			"\u2502",    // TOP | BOTTOM
			"\u2524",   // LEFT | TOP | BOTTOM
			"\u250c",      // RIGHT | BOTTOM
			"\u252c", // BOTTOM | LEFT | RIGHT
			"\u251c",   // TOP | RIGHT | BOTTOM
			"\u253c"   // BOTTOM | LEFT | RIGHT | TOP
	};
	/**
	 * Table using only '-', '|' and '+', used when the charset can't encode the line characters of
	 * the other tables.
	 */
	private static final String[] asciiLineChars = new String[] { null, "-", // LEFT
			"|",   // TOP
			"+",      // LEFT | TOP
			"-",      // RIGHT
			"-",      // LEFT | RIGHT
			"+",      // TOP | RIGHT
			"+", // LEFT | TOP | RIGHT
			null,
			"+",     // LEFT | BOTTOM
			"|",    // TOP | BOTTOM
			"+",   // LEFT | TOP | BOTTOM
			"+",      // RIGHT | BOTTOM
			"+", // BOTTOM | LEFT | RIGHT
			"+",   // TOP | RIGHT | BOTTOM
			"+"   // BOTTOM | LEFT | RIGHT | TOP
	};
	private static final String[] doubleLineChars = new String[] { null, "\u2550", // LEFT
			"\u2551",   // TOP
			"\u255D",      // LEFT | TOP
			"\u2550",      // RIGHT
			"\u2550",      // LEFT | RIGHT
			"\u255A",      // TOP | RIGHT
			"\u2569", // LEFT | TOP | RIGHT
			null,
			"\u2557",     // LEFT | BOTTOM
			"\u2551",    // TOP | BOTTOM
			"\u2563",   // LEFT | TOP | BOTTOM
			"\u2554",      // RIGHT | BOTTOM
			"\u2566", // BOTTOM | LEFT | RIGHT
			"\u2560",   // TOP | RIGHT | BOTTOM
			"\u256c"   // BOTTOM | LEFT | RIGHT | TOP
	};
	/**
	 * Set when the first double-style edge is seen; from then on every line of this renderer uses
	 * the double table, not just that edge.
	 */
	private boolean doubleLinesEnabled;
	private TxtRenderer2 layout;
	private TxtTextDrawer output;
	private CharBytesCache charset;
	private int charWidth;
	private int lineHeight;



	/**
	 * Create a new renderer for borders at the given start position and a max dimension.
	 *
	 * @param writer   the current pageBuffer
	 * @param orgX     x start position of the border
	 * @param orgY     y start position of the border
	 * @param maxWidth the max width of the box
	 * @param maxY     the max height of the box
	 */
	public BorderRenderer(TxtDocumentWriter writer, int orgX, int orgY, int maxWidth, int maxY) {
		// The cast requires the writer's renderer to be a TxtRenderer2, whose column and row
		// conversion is used for all page-unit values here.
		layout = (TxtRenderer2)writer.getRenderer();
		output = layout.getTextDrawer();
		columnOffset = layout.toColumn(orgX);
		rowOffset = layout.toRow(orgY);
		charWidth = writer.getPageBuffer().getCharWidth();
		lineHeight = writer.getPageBuffer().getLineHeight();
		// The extra charWidth and lineHeight leave room for a right or bottom edge lying exactly
		// on the far boundary of the box.
		cells = new byte[layout.toColumn(orgX + maxWidth + charWidth)][layout.toRow(orgY + maxY + lineHeight)];
		horizontalLines = new ArrayList<Line2D>(); // used to prepare merges
		verticalLines = new ArrayList<Line2D>();  // used to prepare merges
		charset = writer.getCharset();
		activeChars = singleLineChars;
		// If any single-line character encodes to a first byte of '?', the charset can't show it
		// and the ASCII table is used for the whole renderer.
		for (String chars : singleLineChars) {
			if (chars != null && charset.encode(chars.charAt(0))[0] == '?') {
				activeChars = asciiLineChars;
				break;
			}
		}
		doubleLinesEnabled = false;
	}



	/**
	 * Collect all the borders for the given area. Every border line is converted to one or more segments that are used to draw them
	 * all at once.
	 *
	 * @param x          x position of the border
	 * @param y          y position of the border
	 * @param width      the width of the current border
	 * @param height     the height of the current border
	 * @param adornments the adornments, to check if whether e.g. top, bottom, left or right borders should be drawn
	 * @param bottom     if true, the bottom line should be drawn
	 * @param right      if true, the right line should be drawn
	 */
	public void drawBorders(int x, int y, int width, int height, com.inet.report.graphics.Adornment2 adornments, boolean bottom,
			boolean right) {
		// A null adornment adds no segments.
		if (adornments == null) {
			return;
		}
		// An edge is added when its style is above zero and its color isn't -1; style 2
		// additionally switches all lines to the double table.
		if (adornments.getTopStyle() > 0 && adornments.getTopBorderColor() != -1) {
			addSegment(x, y, x + width, y, horizontalLines);
			if (adornments.getTopStyle() == 2) {
				useDoubleLines();
			}
		}
		if (bottom) {
			if (adornments.getBottomStyle() > 0 && adornments.getBottomBorderColor() != -1) {
				// The bottom edge sits on the cell's last text row, one lineHeight above y +
				// height, not below the cell.
				addSegment(x, y + height - lineHeight, x + width, y + height - lineHeight, horizontalLines);
				if (adornments.getBottomStyle() == 2) {
					useDoubleLines();
				}
			}
		}
		if (adornments.getLeftStyle() > 0 && adornments.getLeftBorderColor() != -1) {
			// With a bottom edge the vertical stops on that row so both meet in a corner;
			// otherwise it runs to y + height, where a following cell's top edge can join it.
			if (bottom) {
				addSegment(x, y, x, y + height - lineHeight, verticalLines);
			} else {
				addSegment(x, y, x, y + height, verticalLines);
			}
			if (adornments.getLeftStyle() == 2) {
				useDoubleLines();
			}
		}
		// The right edge is only added when the caller passes right as true.
		if (right && adornments.getRightStyle() > 0 && adornments.getRightBorderColor() != -1) {
			if (bottom) {
				addSegment(x + width, y, x + width, y + height - lineHeight, verticalLines);
			} else {
				addSegment(x + width, y, x + width, y + height, verticalLines);
			}
			if (adornments.getRightStyle() == 2) {
				useDoubleLines();
			}
		}
	}



	private void useDoubleLines() {
		if (doubleLinesEnabled) {
			return;
		}
		// The double table is probed the same way as the single one; any character whose encoding
		// starts with '?' sends all lines to the ASCII table.
		this.activeChars = doubleLineChars;
		for (String chars : doubleLineChars) {
			if (chars != null && charset.encode(chars.charAt(0))[0] == '?') {
				activeChars = asciiLineChars;
				break;
			}
		}
		doubleLinesEnabled = true;
	}
	
	/**
	 * Merges the new segment into the first stored segment of the same orientation that it
	 * continues end-to-start or start-to-end, extending that segment in place; otherwise it is
	 * appended. Example: stored (0,0)-(100,0) plus new (100,0)-(200,0) becomes one (0,0)-(200,0).
	 * At most one merge happens per call.
	 */
	private static void addSegment(int x1, int y1, int x2, int y2, ArrayList<Line2D> list) {
		Line2D.Float line = new Line2D.Float(x1, y1, x2, y2);
		for (Iterator<Line2D> it = list.iterator(); it.hasNext();) {
			Line2D segment = it.next();
			if (canMerge(segment, line)) {
				mergeLines(segment, line);
				return;
			}
		}
		list.add(line);
	}



	/**
	 * Render all lines into text lines. All segments are combines to blocks, starting from the top left to the bottom right.
	 */
	public void render() {
		// All segments are marked before anything is drawn, so crossing and touching lines combine
		// their bits into junction characters.
		for (Line2D line : horizontalLines) {
			markLine(line);
		}
		for (Line2D line : verticalLines) {
			markLine(line);
		}
		for (int x = columnOffset, xc = cells.length; x < xc; x++) {
			byte[] columns = cells[x];
			for (int y = rowOffset, yc = columns.length; y < yc; y++) {
				// The cell byte is the table index; 0 and a lone BOTTOM give null and are skipped.
				String buffer = activeChars[columns[y]];
				if (buffer != null) {
					output.drawText(x, y, buffer, 0, buffer.length());
				}
			}
		}
	}



	/**
	 * Converts a segment to columns and rows and ORs bits into the cells it covers. Equal start
	 * and end columns make it vertical: start row BOTTOM, rows between TOP|BOTTOM, end row TOP.
	 * Otherwise it is horizontal on the start row: start column RIGHT, columns between LEFT|RIGHT,
	 * end column LEFT, so columns 2 to 5 receive 4, 5, 5 and 1.
	 */
	private void markLine(Line2D line) {
		int startX = layout.toColumn((int)line.getX1());
		int startY = layout.toRow((int)line.getY1());
		int endX = layout.toColumn((int)line.getX2());
		int endY = layout.toRow((int)line.getY2());
		if (startX == endX) {
			// An end column or row just past the grid is pulled back onto the last column or row,
			// so an edge on the far boundary still lands in the array.
			if (endX == cells.length) {
				endX--;
				startX = endX;
			}
			byte[] column = cells[startX];
			if (endY == column.length) {
				endY--;
			}
			// When start and end row are equal both bits land on one cell, giving TOP|BOTTOM, a
			// single vertical character.
			column[startY] = (byte)(column[startY] | BOTTOM);
			for (int y = startY + 1; y < endY; y++) {
				column[y] = (byte)(column[y] | VERTICAL_MASK);
			}
			column[endY] = (byte)(column[endY] | TOP);
		} else {
			if (endX == cells.length) {
				endX--;
			}
			cells[startX][startY] = (byte)(cells[startX][startY] | RIGHT);
			for (int x = startX + 1; x < endX; x++) {
				cells[x][startY] = (byte)(cells[x][startY] | HORIZONTAL_MASK);
			}
			cells[endX][startY] = (byte)(cells[endX][startY] | LEFT);
		}

	}



	/**
	 * Equal y values mean horizontal, so a zero-length segment also counts as horizontal.
	 */
	private static boolean isHorizontal(Line2D line) {
		return line.getY1() == line.getY2();
	}



	/**
	 * Two segments merge only if one ends exactly where the other starts and both have the same
	 * orientation.
	 */
	private static boolean canMerge(Line2D l1, Line2D l2) {
		if (!(l1.getP2().equals(l2.getP1()) || l1.getP1().equals(l2.getP2()))) {
			return false;
		}
		return (isHorizontal(l1) && isHorizontal(l2)) || (!isHorizontal(l1) && !isHorizontal(l2));
	}



	/**
	 * Extends l1 in place to cover l2 while keeping l1's far end; addSegment then drops l2.
	 */
	private static void mergeLines(Line2D l1, Line2D l2) {
		if (l1.getP2().equals(l2.getP1())) {
			l1.setLine(l1.getP1(), l2.getP2());
		} else if (l1.getP1().equals(l2.getP2())) {
			l1.setLine(l2.getP1(), l1.getP2());
		}
	}

}
