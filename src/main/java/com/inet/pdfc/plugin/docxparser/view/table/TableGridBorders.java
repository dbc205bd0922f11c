/*
 * Computes border geometry for a table grid. collectBorders merges each cell's border specs into
 * two grids of boundary slots, and where borders overlap it keeps the stronger one as ranked by
 * compareBorders. CellInsets turns the widest border on each boundary into insets for a cell.
 * buildLines reads the same grids after all cells are collected: it builds a CellCorners join
 * description for every grid point and emits LineGeometry segments, one trimmed line for solid
 * styles or parallel stripes for patterned ones, then appends cell diagonals. Cells must therefore
 * be collected before widths, insets or lines are requested.
 */
package com.inet.pdfc.plugin.docxparser.view.table;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.elements.style.LineStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.CellBorders;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.LineGeometry;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableCell;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;

import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableGridBorders {
	private int rowCount;
	private int columnCount;
	/**
	 * Indexed [row][vertical boundary]: one slot per row for each of the columnCount+1 vertical
	 * boundaries, and null means no visible border.
	 */
	private BorderSpec[][] verticalBorders;
	/**
	 * Indexed [horizontal boundary][column], with rowCount+1 boundaries; null means no visible
	 * border.
	 */
	private BorderSpec[][] horizontalBorders;
	/**
	 * Diagonals are kept apart from the grids, are never merged, and are emitted last by
	 * buildLines.
	 */
	private List<GridLine> gridLines = new ArrayList<GridLine>();

	// relative stripe widths per border type: even entries are drawn, odd entries are gaps
	private static final Map<LineStyle, double[]> dashPatterns = new HashMap<>();

	static {
		// A one-entry pattern selects the single-line path in the segment builders; every other
		// pattern is split into stripes across the border's width.
		double[] solid = { 1 };
		dashPatterns.put( LineStyle.THIN_THICK_SMALL_GAP, solid );
		dashPatterns.put( LineStyle.THIN_THICK_MEDIUM_GAP, solid );
		dashPatterns.put( LineStyle.THICK, solid );
		dashPatterns.put( LineStyle.DOUBLE, solid );
		dashPatterns.put( LineStyle.TRIPLE, solid );
		dashPatterns.put( LineStyle.THICK_THIN_SMALL_GAP, solid );
		dashPatterns.put( LineStyle.THICK_THIN_MEDIUM_GAP, solid );
		dashPatterns.put( LineStyle.INSET, solid );
		dashPatterns.put( LineStyle.OUTSET, solid );
		dashPatterns.put( LineStyle.THIN_THICK_LARGE_GAP, solid );
		dashPatterns.put( LineStyle.THREE_D_EMBOSS, solid );
		dashPatterns.put( LineStyle.THREE_D_ENGRAVE, solid );
		dashPatterns.put( LineStyle.SINGLE, solid );
		dashPatterns.put( LineStyle.DOTTED, new double[] { 1, 1, 1 } );
		dashPatterns.put( LineStyle.DOT, new double[] { 1, 1, 1 } );
		dashPatterns.put( LineStyle.DASH_SMALL_GAP, new double[] { 1, 1, 5 } );
		dashPatterns.put( LineStyle.DASHED, new double[] { 1, 2, 4 } );
		dashPatterns.put( LineStyle.DASH_LONG, new double[] { 1, 3, 3 } );
		dashPatterns.put( LineStyle.SYS_DASH, new double[] { 5, 1, 1 } );
		dashPatterns.put( LineStyle.DOT_DASH, new double[] { 4, 2, 1 } );
		dashPatterns.put( LineStyle.LG_DASH_DOT, new double[] { 3, 3, 1 } );
		dashPatterns.put( LineStyle.DOT_DOT_DASH, new double[] { 1, 1, 1, 1, 1 } );
		dashPatterns.put( LineStyle.DASH_DOT_STROKED, new double[] { 1, 3, 3, 3, 1 } );
		dashPatterns.put( LineStyle.WAVE, new double[] { 1, 2, 5, 2, 1 } );
		dashPatterns.put( LineStyle.DOUBLE_WAVE, new double[] { 1, 1, 7, 1, 1 } );
	}

	public TableGridBorders( int rowCount, int columnCount ) {
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		verticalBorders = new BorderSpec[rowCount][columnCount + 1];
		horizontalBorders = new BorderSpec[rowCount + 1][columnCount];
	}

	/**
	 * Uses the same index mapping as collectBorders: the Y range goes into CellInsets' column slot
	 * and the X range into its row slot, each as start plus span. Positions are inclusive, so a
	 * cell with initialY 2 and positionY 3 gets a span of 2.
	 */
	public CellInsets createCellBox( TableCell cell, int rowOffset, boolean hasText ) {
		int offsetY = cell.getInitialY() - rowOffset;
		int offsetX = cell.getInitialX();

		int maxY = cell.getPositionY() + 1 - rowOffset;
		int maxX = cell.getPositionX() + 1;
		return new CellInsets( offsetY, offsetX, maxY - offsetY, maxX - offsetX, hasText );
	}

	/**
	 * X values (getInitialX to getPositionX, inclusive) index rows, and Y values index column
	 * boundaries shifted by rowOffset. For example, with rows 1 to 1 and Y 2 to 3, left goes to
	 * verticalBorders[1][2], right goes to verticalBorders[1][4], top goes to
	 * horizontalBorders[1][2..3] and bottom goes to horizontalBorders[2][2..3].
	 */
	public void collectBorders( TableCell cell, int rowOffset ) {
		CellBorders borders = cell.getStyle().getBorders();
		BorderSpec left = borders.getLeft();
		BorderSpec top = borders.getTop();
		BorderSpec right = borders.getRight();
		BorderSpec bottom = borders.getBottom();
		int offsetY = cell.getInitialY() - rowOffset;
		int offsetX = cell.getInitialX();

		// The clamp keeps the right-border index within the columnCount+1 vertical slots.
		int maxY = Math.min( cell.getPositionY() + 1 - rowOffset, columnCount );
		int maxX = cell.getPositionX() + 1;

		if( BorderDrawer.isVisibleStyle( left ) ) {
			for( int i = offsetX; i <= cell.getPositionX(); i++ ) {
				mergeBorder( left, verticalBorders, i, offsetY );
			}
		}
		if( BorderDrawer.isVisibleStyle( top ) ) {
			for( int i = offsetY; i < maxY; i++ ) {
				mergeBorder( top, horizontalBorders, offsetX, i );
			}
		}
		if( BorderDrawer.isVisibleStyle( right ) ) {
			for( int i = offsetX; i < maxX; i++ ) {
				mergeBorder( right, verticalBorders, i, maxY );
			}
		}
		if( BorderDrawer.isVisibleStyle( bottom ) ) {
			for( int i = offsetY; i < maxY; i++ ) {
				mergeBorder( bottom, horizontalBorders, maxX, i );
			}
		}
		if( BorderDrawer.isVisibleStyle( borders.getTl2br() ) ) {
			gridLines.add( new GridLine( offsetY, offsetX, maxY, maxX, false, borders.getTl2br() ) );
		}
		if( BorderDrawer.isVisibleStyle( borders.getTr2bl() ) ) {
			gridLines.add( new GridLine( offsetY, offsetX, maxY, maxX, true, borders.getTr2bl() ) );
		}
	}

	/**
	 * Writes grid[y][x], so collectBorders passes the row index first.
	 */
	private void mergeBorder( BorderSpec border, BorderSpec[][] grid, int y, int x ) {
		BorderSpec[] the_border = grid[y];
		border = pickStrongerBorder( border, the_border[x] );
		// collectBorders passes only visible borders, so the picked border is not null here. A
		// NONE type is stored as null because readers of the grids treat null as "no border".
		the_border[x] = border.getType() != LineStyle.NONE ? border : null;
	}

	/**
	 * Picks the more dominant border, needed for overlapping borders.
	 *
	 * @param one first {@link BorderSpec border} to compare
	 * @param two second {@link BorderSpec border} to compare
	 * @return the dominant border <br>
	 *         - one visible -> one<br>
	 *         - both visible -> whatever weighs heavier<br>
	 *         - no visible -> null<br>
	 */
	private static BorderSpec pickStrongerBorder( BorderSpec one, BorderSpec two ) {
		boolean oVisible = BorderDrawer.isVisibleStyle( one );
		boolean tVisible = BorderDrawer.isVisibleStyle( two );

		if( !oVisible && !tVisible ) {
			return null;
		}
		BorderSpec border;
		if( oVisible && tVisible ) {
			// On a full tie compareBorders returns 0, so the second argument wins, which is the
			// entry already in the grid.
			border = compareBorders( one, two ) < 0 ? one : two;
		} else {
			border = oVisible ? one : two;
		}

		return border;
	}

	/**
	 * A negative result means the first border is stronger. This ordering drives both the merging
	 * of overlapping borders and the sorting that CellCorners performs.
	 */
	private static int compareBorders( BorderSpec one, BorderSpec two ) {
		boolean oVisible = BorderDrawer.isVisibleStyle( one );
		boolean tVisible = BorderDrawer.isVisibleStyle( two );

		if( !oVisible && !tVisible ) {
			return 0;
		} else {
			if( oVisible && tVisible ) {
				// The product of size and type code decides first, and the larger product wins.
				// For example, size 4 with code 1 (4) loses to size 2 with code 3 (6).
				int oSize = one.getSize() * one.getType().getTypeCode();
				int tSize = two.getSize() * two.getType().getTypeCode();
				if( oSize != tSize ) {
					return tSize > oSize ? 1 : -1;
				}
				int oWeight = one.getType().getTypeCode();
				int tWeight = two.getType().getTypeCode();
				// If the products are equal, the smaller type code wins.
				if( oWeight != tWeight ) {
					return tWeight < oWeight ? 1 : -1;
				}

				Color oColor = one.getColor();
				Color tColor = two.getColor();
				// If the type codes are equal, the darker colour wins, with green counted twice:
				// black (0) beats white (1020). Red, then blue, are dropped in the later
				// tie-breakers.
				int oHeaviness = oColor.getRed() + oColor.getBlue() + 2 * oColor.getGreen();
				int tHeaviness = tColor.getRed() + tColor.getBlue() + 2 * tColor.getGreen();
				if( oHeaviness != tHeaviness ) {
					return oHeaviness < tHeaviness ? -1 : 1;
				}
				oHeaviness = oColor.getBlue() + 2 * oColor.getGreen();
				tHeaviness = tColor.getBlue() + 2 * tColor.getGreen();
				if( oHeaviness != tHeaviness ) {
					return oHeaviness < tHeaviness ? -1 : 1;
				}
				oHeaviness = oColor.getGreen();
				tHeaviness = tColor.getGreen();
				if( oHeaviness != tHeaviness ) {
					return oHeaviness < tHeaviness ? -1 : 1;
				}
				return 0;
			}
			// A visible border always ranks before an invisible one.
			return oVisible ? -1 : 1;
		}
	}

	/**
	 * Returns the widest border size on one horizontal boundary, or 0 if it has none.
	 */
	public int getHorizontalBorderWidth( int yIndex ) {
		int width = 0;
		for( int i = 0; i < columnCount; i++ ) {
			if( horizontalBorders[yIndex][i] != null ) {
				width = Math.max( width, horizontalBorders[yIndex][i].getSize() );
			}
		}
		return width;
	}

	public int getVerticalBorderWidth( int xIndex ) {
		// Indices beyond the last vertical boundary (columnCount) return 0 instead of indexing
		// outside the array.
		if( xIndex > columnCount ) {
			return 0;
		}
		int width = 0;
		for( int i = 0; i < rowCount; i++ ) {
			if( verticalBorders[i][xIndex] != null ) {
				width = Math.max( width, verticalBorders[i][xIndex].getSize() );
			}
		}
		return width;
	}

	/**
	 * rows and columns hold boundary positions that are passed through twipsToPoints. rows may
	 * have at most rowCount+1 entries and columns at most columnCount+1, since they index the
	 * border grids directly.
	 */
	public void buildLines( ArrayList<LineGeometry> lines, double[] rows, double[] columns ) {
		// corners[x][y] covers every grid point, including the outer edges, where the missing
		// neighbours are null.
		CellCorners[][] corners = new CellCorners[columnCount + 1][];
		for( int x = 0; x < corners.length; x++ ) {
			corners[x] = new CellCorners[rowCount + 1];
			for( int y = 0; y < rowCount + 1; y++ ) {
				// The four borders meeting at a point are taken from the grids. This point's
				// horizontalBorders[y][x] becomes its "bottom", and the same slot is the "top" of
				// corners[x+1][y]. verticalBorders[y][x] becomes its "right" and the "left" of
				// corners[x][y+1].
				BorderSpec left = y > 0 ? verticalBorders[y - 1][x] : null;
				BorderSpec right = y < rowCount ? verticalBorders[y][x] : null;
				BorderSpec top = x > 0 ? horizontalBorders[y][x - 1] : null;
				BorderSpec bottom = x < columnCount ? horizontalBorders[y][x] : null;
				corners[x][y] = new CellCorners( top, right, bottom, left );
			}
		}
		for( int y = 0; y < rows.length; y++ ) {
			double yOffset = rows[y];
			for( int x = 0; x < columns.length - 1; x++ ) {
				BorderSpec style = horizontalBorders[y][x];
				if( BorderDrawer.isVisibleStyle( style ) ) {
					// Styles with no entry in dashPatterns are logged and skipped, so nothing is
					// drawn for them.
					double[] pattern = dashPatterns.get( style.getType() );
					if( pattern != null ) {
						CellCorners start = corners[x][y], end = corners[x + 1][y];
						// Each horizontal-grid border runs between columns[x] and columns[x+1] at
						// rows[y]. Points come out as (rows value, columns value), the same order
						// the diagonals use below.
						List<LineGeometry> resultLines = buildVerticalSegments( style, yOffset, columns[x], columns[x + 1], start, end, pattern );
						lines.addAll( resultLines );
					} else {
						DocXParserPlugin.LOGGER.error( "Table grid line style not implemented: " + style.getType() );
					}
				}
			}
		}
		for( int x = 0; x < columns.length; x++ ) {
			double xOffset = columns[x];
			for( int y = 0; y < rows.length - 1; y++ ) {
				BorderSpec style = verticalBorders[y][x];
				if( BorderDrawer.isVisibleStyle( style ) ) {
					double[] pattern = dashPatterns.get( style.getType() );
					if( pattern != null ) {
						CellCorners start = corners[x][y], end = corners[x][y + 1];
						// Vertical-grid borders run from rows[y] to rows[y+1] at columns[x], with
						// the corners of the same column as start and end.
						List<LineGeometry> resultLines = buildHorizontalSegments( style, xOffset, rows[y], rows[y + 1], start, end, pattern );
						lines.addAll( resultLines );
					} else {
						DocXParserPlugin.LOGGER.error( "Table grid line style not implemented: " + style.getType() );
					}
				}
			}
		}

		// Diagonals span the cell's full row and column range and are not trimmed at corners.
		for( GridLine gridLine : gridLines ) {
			double yStart = DocxConversionUtils.twipsToPoints( rows[gridLine.startRow] ), yEnd = DocxConversionUtils.twipsToPoints( rows[gridLine.endRow] );
			double xStart, xEnd;
			// For the top-right to bottom-left diagonal, the column ends are swapped so it crosses
			// the other diagonal.
			if( gridLine.vertical ) {
				xStart = DocxConversionUtils.twipsToPoints( columns[gridLine.endColumn] );
				xEnd = DocxConversionUtils.twipsToPoints( columns[gridLine.startColumn] );
			} else {
				xStart = DocxConversionUtils.twipsToPoints( columns[gridLine.startColumn] );
				xEnd = DocxConversionUtils.twipsToPoints( columns[gridLine.endColumn] );
			}
			lines.add( new LineGeometry( gridLine.style, new Point2D.Double( yStart, xStart ), new Point2D.Double( yEnd, xEnd ) ) );
		}
	}

	/**
	 * The border lies at x and runs from corner c1 to corner c2. Side.bottom is its side at c1 and
	 * Side.top is its side at c2, matching how buildLines assigns corners.
	 */
	private List<LineGeometry> buildVerticalSegments( BorderSpec style, double x, double y1, double y2, CellCorners c1, CellCorners c2, double... pattern ) {
		List<LineGeometry> lines = new ArrayList<LineGeometry>();
		int baseSize = style.getSize();
		// Solid case: one line, with each end shifted by half the difference between this border's
		// size and the widest side border at that corner. For example, base 12 with side widths 4
		// and 8 moves the start 2 inward. The shift is 0 unless this border alone is strongest
		// there.
		if( pattern.length == 1 ) {
			double c1w2 = Math.max( c1.getAdjacentWidth( Side.bottom, true, baseSize ), c1.getAdjacentWidth( Side.bottom, false, baseSize ) );
			double c2w1 = Math.max( c2.getAdjacentWidth( Side.top, true, baseSize ), c2.getAdjacentWidth( Side.top, false, baseSize ) );
			double posX = DocxConversionUtils.twipsToPoints( x );
			double posY1 = DocxConversionUtils.twipsToPoints( y1 + ( baseSize - c1w2 ) / 2 ), posY2 = DocxConversionUtils.twipsToPoints( y2 - ( baseSize - c2w1 ) / 2 );
			lines.add( new LineGeometry( style, new Point2D.Double( posX, posY1 ), new Point2D.Double( posX, posY2 ) ) );
			return lines;
		} else {
			// Striped case: the pattern is normalised so its entries sum to 1. resY runs across
			// the border's width, and only even entries produce a line.
			double totalY = Arrays.stream( pattern ).sum();
			EdgeProfile profile1 = new EdgeProfile( c1.getJoinOffsets( Side.bottom ) ), profile2 = new EdgeProfile( c2.getJoinOffsets( Side.top ) );
			double resY = 0;
			for( int i = 0; i < pattern.length; i++ ) {
				// For DASHED {1,2,4} with baseSize 14, the stripes get sizes 2 and 8 and centre
				// offsets x-6 and x+3. The 2/7 gap in between is skipped.
				double w = pattern[i] / totalY;
				if( i % 2 == 1 ) {
					resY += w;
				} else {
					double resY2 = resY + w / 2;

					// Stripes starting in the first half look up the clockwise side neighbour
					// first, and the others look up the counter-clockwise one first.
					double width1 = c1.getAdjacentWidth( Side.bottom, resY < 0.5, baseSize );
					double width2 = c2.getAdjacentWidth( Side.top, resY < 0.5, baseSize );
					// The larger profile value at the stripe's two edges scales the side width. A
					// positive value extends the stripe into the corner and a negative value stops
					// it short.
					double d11 = Math.max( profile1.interpolate( resY ), profile1.interpolate( resY + w ) ) * width1;
					double d21 = Math.max( profile2.interpolate( resY ), profile2.interpolate( resY + w ) ) * width2;
					int computedSize = (int) Math.max( 1, baseSize * w );
					// Integer halves of the stripe size are used, so for an odd size the end is
					// pulled in one unit more than the start is pushed.
					double posY1 = DocxConversionUtils.twipsToPoints( y1 - d11 + computedSize / 2 ), posY2 = DocxConversionUtils.twipsToPoints( y2 + d21 - ( computedSize + 1 ) / 2 );
					BorderSpec stripe = new BorderSpec( style.getColor(), LineStyle.SINGLE, style.isHeavy(), computedSize, style.getSpace() );
					double posX = DocxConversionUtils.twipsToPoints( x - baseSize / 2 + resY2 * baseSize );
					lines.add( new LineGeometry( stripe, new Point2D.Double( posX, posY1 ), new Point2D.Double( posX, posY2 ) ) );
					resY += w;
				}
			}
		}
		return lines;
	}

	/**
	 * Mirror of buildVerticalSegments for borders of the vertical grid: Side.right is used at c1,
	 * Side.left at c2, and stripes are laid out across the y position.
	 */
	private List<LineGeometry> buildHorizontalSegments( BorderSpec style, double y, double x1, double x2, CellCorners c1, CellCorners c2, double... pattern ) {
		List<LineGeometry> lines = new ArrayList<LineGeometry>();
		int baseSize = style.getSize();
		if( pattern.length == 1 ) {
			double c1w2 = Math.max( c1.getAdjacentWidth( Side.right, true, baseSize ), c1.getAdjacentWidth( Side.right, false, baseSize ) );
			double c2w1 = Math.max( c2.getAdjacentWidth( Side.left, true, baseSize ), c2.getAdjacentWidth( Side.left, false, baseSize ) );
			double posY = DocxConversionUtils.twipsToPoints( y );
			double posX1 = DocxConversionUtils.twipsToPoints( x1 + ( baseSize - c1w2 ) / 2 ), posX2 = DocxConversionUtils.twipsToPoints( x2 - ( baseSize - c2w1 ) / 2 );
			lines.add( new LineGeometry( style, new Point2D.Double( posX1, posY ), new Point2D.Double( posX2, posY ) ) );
			return lines;
		} else {
			double totalX = Arrays.stream( pattern ).sum();
			EdgeProfile profile1 = new EdgeProfile( c1.getJoinOffsets( Side.right ) ), profile2 = new EdgeProfile( c2.getJoinOffsets( Side.left ) );
			double resX = 0;
			for( int i = 0; i < pattern.length; i++ ) {
				double w = pattern[i] / totalX;
				if( i % 2 == 1 ) {
					resX += w;
				} else {
					double resX2 = resX + w / 2;

					double width1 = c1.getAdjacentWidth( Side.right, resX < 0.5, baseSize );
					double width2 = c2.getAdjacentWidth( Side.left, resX < 0.5, baseSize );
					double d11 = Math.max( profile1.interpolate( resX ), profile1.interpolate( resX + w ) ) * width1;
					double d21 = Math.max( profile2.interpolate( resX ), profile2.interpolate( resX + w ) ) * width2;
					int computedSize = (int) Math.max( 1, baseSize * w );
					double posX1 = DocxConversionUtils.twipsToPoints( x1 - d11 + computedSize / 2 ), posX2 = DocxConversionUtils.twipsToPoints( x2 + d21 - ( computedSize + 1 ) / 2 );
					BorderSpec stripe = new BorderSpec( style.getColor(), LineStyle.SINGLE, style.isHeavy(), computedSize, style.getSpace() );
					double posY = DocxConversionUtils.twipsToPoints( y - baseSize / 2 + resX2 * baseSize );
					lines.add( new LineGeometry( stripe, new Point2D.Double( posX1, posY ), new Point2D.Double( posX2, posY ) ) );
					resX += w;
				}
			}
		}
		return lines;
	}

	/**
	 * Holds a cell's boundary indices and spans so that its insets can be read from the merged
	 * grids at any later time.
	 */
	public class CellInsets {
		private int column;
		private int row;
		private int columnSpan;
		private int rowSpan;
		private boolean noVerticalInset;

		public CellInsets( int column, int row, int columnSpan, int rowSpan, boolean noVerticalInset ) {
			this.column = column;
			this.row = row;
			this.columnSpan = columnSpan;
			this.rowSpan = rowSpan;
			this.noVerticalInset = noVerticalInset;
		}

		/**
		 * Each inset is half a boundary width: leading edges round down and trailing edges round
		 * up. A 5-unit border shared by two cells therefore gives 3 to one cell and 2 to the
		 * other. When noVerticalInset is set, top and bottom become 0.
		 */
		public Insets toInsets() {
			Insets insets = new Insets( getVerticalBorderWidth( column ) / 2, getHorizontalBorderWidth( row ) / 2,
					( getVerticalBorderWidth( column + columnSpan ) + 1 ) / 2, ( getHorizontalBorderWidth( row + rowSpan ) + 1 ) / 2 );
			if( noVerticalInset ) {
				insets.top = 0;
				insets.bottom = 0;
			}
			return insets;
		}
	}

	/**
	 * One cell diagonal recorded by collectBorders. vertical is true for the tr2bl border and
	 * false for tl2br.
	 */
	private class GridLine {
		private int startColumn;
		private int startRow;
		private int endColumn;
		private int endRow;
		private boolean vertical;
		private BorderSpec style;

		private GridLine( int startColumn, int startRow, int endColumn, int endRow, boolean vertical, BorderSpec style ) {
			this.startColumn = startColumn;
			this.startRow = startRow;
			this.endColumn = endColumn;
			this.endRow = endRow;
			this.vertical = vertical;
			this.style = style;
		}
	}

	/**
	 * Describes how the up to four borders meeting at one grid point join. A side is "joined" when
	 * it ranks equal to the strongest border there, and joinCount is how many sides are joined.
	 */
	private static class CellCorners {
		private Map<Side, Boolean> joinEdges = new HashMap<>();
		private Map<Side, BorderSpec> neighbours = new HashMap<>();
		private long joinCount = 0;

		public CellCorners( BorderSpec top, BorderSpec right, BorderSpec bottom, BorderSpec left ) {
			BorderSpec[] lines = { top, right, bottom, left };
			// Sorting with StyleComparator puts the strongest border first.
			Arrays.sort( lines, StyleComparator.INSTANCE );
			BorderSpec largest = lines[0];
			// compareBorders(largest, side) is never positive for a real ranking, so a result of 0
			// marks a side that ties with the strongest. If no side is visible, all four tie and
			// joinCount is 4.
			joinEdges.put( Side.top, TableGridBorders.compareBorders( largest, top ) >= 0 );
			joinEdges.put( Side.bottom, TableGridBorders.compareBorders( largest, bottom ) >= 0 );
			joinEdges.put( Side.left, TableGridBorders.compareBorders( largest, left ) >= 0 );
			joinEdges.put( Side.right, TableGridBorders.compareBorders( largest, right ) >= 0 );
			neighbours.put( Side.top, top );
			neighbours.put( Side.bottom, bottom );
			neighbours.put( Side.left, left );
			neighbours.put( Side.right, right );
			this.joinCount = joinEdges.values().stream().filter( join -> join ).count();
		}

		/**
		 * Returns three samples (start, middle, end across the border's width) for EdgeProfile. A
		 * non-joined side gets -0.5 to stop short of the corner. A lone strongest side gets 0.5 to
		 * run through it. A four-way join gets a centred {-0.5, 0, -0.5}.
		 */
		public double[] getJoinOffsets( Side side ) {
			if( !joinEdges.get( side ).booleanValue() ) {
				return new double[] { -0.5, -0.5, -0.5 };
			}
			if( joinCount == 1 ) {
				return new double[] { 0.5, 0.5, 0.5 };
			}
			if( joinCount == 4 ) {
				return new double[] { -0.5, 0, -0.5 };
			}
			double[] offsets = new double[3];
			// Side ordinals are left, top, right, bottom, so +1 is the next side clockwise, +3 the
			// previous one and +2 the opposite one.
			Side nextSide = Side.values()[( side.ordinal() + 1 ) % 4], prevSide = Side.values()[( side.ordinal() + 3 ) % 4], opposite = Side.values()[( side.ordinal() + 2 ) % 4];
			boolean invert = side == Side.right || side == Side.top;
			offsets[1] = 0;
			boolean nextUnion = joinEdges.get( nextSide ).booleanValue(), prevUnion = joinEdges.get( prevSide ).booleanValue(), oppUnion = joinEdges.get( opposite ).booleanValue();
			// For joinCount 2, an edge ends at -0.5 if its adjacent side is joined, at 0 if only
			// the opposite side is joined, and at 0.5 otherwise. For example, a bottom joined only
			// with top gets {0, 0, 0} and runs straight through. With three joins the fallback is
			// -0.5 and the edge order is flipped.
			if( joinCount == 3 ) {
				invert = !invert;
				offsets[invert ? 0 : 2] = nextUnion ? -0.5 : oppUnion ? 0 : -0.5;
				offsets[invert ? 2 : 0] = prevUnion ? -0.5 : oppUnion ? 0 : -0.5;
			} else {
				offsets[invert ? 2 : 0] = nextUnion ? -0.5 : oppUnion ? 0 : 0.5;
				offsets[invert ? 0 : 2] = prevUnion ? -0.5 : oppUnion ? 0 : 0.5;
			}
			return offsets;
		}

		/**
		 * Returns base unless this side alone is strongest at the corner. In that case it returns
		 * the size of a perpendicular neighbour, trying clockwise first when searched is true and
		 * counter-clockwise first otherwise, and falls back to base if both are null.
		 */
		public int getAdjacentWidth( Side side, boolean searched, int base ) {
			if( joinCount == 1 && joinEdges.get( side ).booleanValue() ) {
				Side primary = Side.values()[( side.ordinal() + ( searched ? 1 : 3 ) ) % 4];
				BorderSpec area = neighbours.get( primary );
				if( area != null ) {
					return area.getSize();
				} else {
					Side secondary = Side.values()[( side.ordinal() + ( searched ? 3 : 1 ) ) % 4];
					area = neighbours.get( secondary );
					if( area != null ) {
						return area.getSize();
					}
				}
				return base;
			}
			return base;
		}
	}

	/**
	 * The declaration order matters: getJoinOffsets and getAdjacentWidth derive neighbouring sides
	 * from ordinals.
	 */
	private enum Side {
		left, top, right, bottom;
	}

	private static class EdgeProfile {
		private double[] samples;

		public EdgeProfile( double[] samples ) {
			this.samples = samples;
		}

		/**
		 * Linear interpolation through samples at 0, 0.5 and 1, with values outside that range
		 * clamped. For example, {-0.5, 0, -0.5} at v = 0.25 gives -0.25.
		 */
		public double interpolate( double v ) {
			if( v <= 0 ) {
				return samples[0];
			}
			if( v == 0.5 ) {
				return samples[1];
			}
			if( v >= 1 ) {
				return samples[2];
			}
			if( v < 0.5 ) {
				return samples[0] + ( samples[1] - samples[0] ) * v * 2;
			}
			return samples[1] + ( samples[2] - samples[1] ) * ( v - 0.5 ) * 2;
		}
	}

	/**
	 * Raw Comparator over BorderSpec for Arrays.sort in CellCorners, ordering the strongest border
	 * first through compareBorders.
	 */
	private static class StyleComparator implements Comparator {
		private static StyleComparator INSTANCE = new StyleComparator();

		public int compareStyles( BorderSpec one, BorderSpec two ) {
			return TableGridBorders.compareBorders( one, two );
		}

		@Override
		public int compare( Object o1, Object o2 ) {
			return compareStyles( (BorderSpec)o1, (BorderSpec)o2 );
		}
	}
}
