package com.inet.pdfc.filter.multicolumn;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.filter.SorterUtils;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.Sample;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RattleSort;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Filter to split a page into columns and reorder the text elements
 */
@InternalApi
public class MultiColumnFilter extends SortFilterBase {

	/**
	 * Outline color to show columns.
	 */
	public final static Color OUTLINE_COLOR = Color.GREEN.darker();
	
	private Pair<List<Dimension>> pageSizes = new Pair<>( new ArrayList<>(), new ArrayList<>() );
	private Pair<Integer> firstPageIndex = new Pair<>();

	private ColumnHighlights highlightData = new ColumnHighlights();

	/**
	 * Constructor for a profile, the profile is not used.
	 * 
	 * @param conf {@link IProfile}
	 */
	public MultiColumnFilter( IProfile conf ) {
		this();
	}

	/**
	 * Default constructor.
	 */
	public MultiColumnFilter() {
		super( "MULTICOLUMN" );
		pageSizes = new Pair<>( new ArrayList<>(), new ArrayList<>() );
	}
	
	@Override
	public void setTotalPages( int numberOfPages, boolean first ) {
	}

	@Override
	public void analyze( int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean first ) {
		// Only the first analyzed page index of each document is recorded, as the offset into
		// `pageSizes`.
		if( firstPageIndex.get( first ) == null ) {
			firstPageIndex.set( first, pageIndex );
		}
		pageSizes.get( first ).add( pageSize );
	}

	@Override
	public List<DrawableElement> sortOrFilterPage( int pageIndex, List<DrawableElement> elements, boolean first, List<CompareDiffGroup> diffGroups ) {
		Rectangle2D bounds = getTextBounds( elements );
		// A page without TextWord elements has nothing to split. Its highlights are cleared and
		// the input is returned unchanged.
		if( bounds == null ) {
			highlightData.setHighlights( first, new ArrayList<>(), pageIndex );
			return elements;
		}
		// Sizes are stored in analyze order starting at the first analyzed page of each document.
		// This lookup therefore requires analyze to have run for every page up to this one, in
		// order.
		Dimension pageSize = pageSizes.get( first ).get( pageIndex - firstPageIndex.get( first ) );
		int pageY = pageSize.width;
		int pageHalfX = pageSize.width;
		// collect the elements used for the column detection
		List<DrawableElement> elementView = new ArrayList<>( elements.size() / 4 );
		Set<DrawableElement> outliers = new HashSet<>( elements.size() / 128  );
		List<DrawableElement> shapes = new ArrayList<>( elements.size() / 4 );
		for( DrawableElement e : elements ) {
			if( isDetectionType( e ) ) {
				if( e.getType() == ElementType.Image ) {
					Rectangle2D elemBounds = e.getBounds();
					// Images outside the vertical text range, very tall images, or images narrower
					// than 20 don't drive detection. They are kept as outliers and handed to
					// columns later.
					if( elemBounds.getMinY() < bounds.getMinY() || elemBounds.getMaxY() > bounds.getMaxY() 
							|| elemBounds.getHeight() > pageHalfX / 2 || elemBounds.getWidth() < 20 ) {
						outliers.add( e );
						continue;
					}
				}
				// skip rotated text elements
				if( ((e.getType() == ElementType.TextWord || e.getType() == ElementType.Text)
							&& e.getRotation() != 0 && e.getRotation() != Math.PI)
						|| (e.getType() == ElementType.TextLine && Math.abs( e.getBounds().getWidth() ) < Math.abs( e.getBounds().getHeight() )) ) {
					continue;
				}
				elementView.add( e );
			} else {
				// Only visible non-detection elements wider than 20 count as shapes that can
				// separate or join columns.
				if( e.getBounds().getWidth() > 20 && ( isVisiblePaint( e.getFillPaint() ) || isVisiblePaint( e.getStrokePaint() ))) {
					shapes.add( e );
				}
			}
		}
		// SorterUtils.findIndex searches this list, so it must stay in YX order.
		Collections.sort( shapes, ElementSorter.YX_COMPARATOR );
		// extract table lines (horizontal and vertical) from the elements
		EdgeLine[] hLines = collectHorizontalEdges( elements, pageY, bounds );
		EdgeLine[] vLines = collectVerticalEdges( elements, pageHalfX, bounds );
		// vertically split the page into regions
		List<ColumnRange> yRanges = ColumnRange.splitColumns( elementView, true, hLines );
		List<ColumnGroup> result = new ArrayList<>();
		ColumnGroup lastColumn = null;
		for( ColumnRange r : yRanges ) {
			List<ColumnRange> xRanges = ColumnRange.splitColumns( r.getElements(), false, vLines );
			List<Column> columns = new ArrayList<>();
			for( ColumnRange x : xRanges ) {
				Rectangle2D columnBounds = new Rectangle2D.Double( x.getStart(), r.getStart(),
						x.getEnd() - x.getStart(), r.getEnd() - r.getStart());
				// getBounds rounds outward to whole units.
				columnBounds = columnBounds.getBounds();
				// fix the column bounds to allow for small overhangs
				double maxY = x.getElements().stream().mapToDouble( e -> Math.max( e.getBounds().getMinY(), e.getBounds().getMaxY() ) ).max().orElse( columnBounds.getMaxY() );
				maxY += x.getAverageHeight() * 1.5;
				double minY = x.getElements().stream().mapToDouble( e -> LocationUtils.getNormedBounds( e ).getY() ).min().orElse( columnBounds.getY() );
				if( maxY < columnBounds.getMaxY() ) {
					columnBounds = new Rectangle2D.Double( columnBounds.getX(), columnBounds.getY(),
						columnBounds.getWidth(), maxY - columnBounds.getY() );
				}
				// Example: column top 100, topmost element at 108, average height 10. Since 108 >
				// 105, the top moves down to 108. Gaps of half a line or less are kept.
				if( minY > columnBounds.getY() + x.getAverageHeight() / 2 ) {
					columnBounds = new Rectangle2D.Double( columnBounds.getX(), minY,
						columnBounds.getWidth(), columnBounds.getMaxY() - minY );
				}
				columns.add( new Column( columnBounds, x.getElements(), x.getAverageHeight(), pageHalfX, x.isFlowing() ) );
			}
			ColumnGroup group = new ColumnGroup( columns );
			if( lastColumn != null ) {
				// A group is "separated" when an edge line lies between it and the last group that
				// was kept. Merged groups don't update `lastColumn`.
				group.setSeparated( !EdgeLine.hasGapBetween( lastColumn.bounds.getMaxY(), group.bounds.getMinY(), hLines ) );
			}
			if( result.size() > 0 && result.get( result.size() - 1 ).tryMerge( group, false, outliers, hLines ) ) {
				continue;
			}
			lastColumn = group;
			result.add( lastColumn );
		}
		// if the page has a lot of detected horizontal lines try to merge the regions that aren't separated by lines
		if( hLines.length > 7 ) {
			for( ColumnGroup group : result ) {
				double groupHeight = group.getMaxHeight();
				EdgeLine top = EdgeLine.findBoundary( group.bounds.getMinY(), hLines, true );
				EdgeLine bottom = EdgeLine.findBoundary( group.bounds.getMaxY(), hLines, false );
				if( top.position <= group.bounds.getMinY() - groupHeight
						|| bottom.position >= group.bounds.getMaxY() + groupHeight
						|| group.bounds.getHeight() >= pageHalfX / 3) {
					// separated by lines, keep this one limited
					continue;
				}
				group.collapseToOne();
			}
		}
		// remove any potential "columns" that are made by table lines
		mergeColumnsByLines( shapes, result );
		
		boolean merged;
		// The merge steps repeat until none of them changes anything. Step 4 runs only when steps
		// 2 and 3 made no change, so column count reduction is the last resort. Every merge
		// removes a group or a column, so the loop ends.
		do {
			merged = false;
			// Step 2: merge groups with the group below them
			merged = mergeOverlappingSections( outliers, result, hLines );
			// check for remaining table lines, this can change the column boundaries
			if( merged ) {
				mergeColumnsByLines( shapes, result );
			}
	
			// Step 3: merge groups with compatible sets of sections
			// check for remaining table lines, this can change the column boundaries
			if( mergeCompatibleSections( outliers, result, hLines ) )  {
				mergeColumnsByLines( shapes, result );
				merged = true;
			}
	
			// Step 4: try to merge columns to get below the maximum number of Sections in any group
			if( !merged ) {
				merged |= reduceMaxColumnCount( outliers, result );
			}
		} while( merged );

		// one final merge, to get rid of table lines
		mergeColumnsByLines( shapes, result );
		
		// Step 5: merge image only columns and neighboring groups
		mergeAdjacentSections( outliers, result, hLines );
		
		result.forEach( ColumnGroup::spreadGaps );
		List<Column> columns = result.stream().map( g -> g.getColumns() ).flatMap(List::stream).collect( Collectors.toList());
		highlightData.setHighlights( first, columns.size() > 1 ? columns : new ArrayList<>(), pageIndex );
		// With one column or none, the page keeps its original order and no columns are
		// highlighted.
		if( columns.size() <= 1 ) {
			return elements;
		}

		// assign the remaining elements to the columns
		Set<DrawableElement> detected = new HashSet<>( elementView );
		for( DrawableElement e : elements ) {
			// Elements used for detection and images taken from the outliers are already in
			// columns. Everything else, including rotated text and remaining outlier images, is
			// placed here.
			if( detected.contains( e ) || (e.getType() == ElementType.Image && !outliers.contains( e )) ) {
				continue;
			}
			// assign the element to the (first) column that captures most of its bounds
			Column col = findNearestColumn( columns, LocationUtils.getBounds( e ) );
			if( col == null ) {
				PDFCCore.LOGGER_COMPARE.warn( "MultiColumn: No Column for " + e + " on page " + ( e.getPageIndex() + 1 ) );
				// If one element can't be placed, the whole page falls back to its original order.
				return elements;
			}
			col.elements.add( e );
		}

		elements = new ArrayList<>( columns.size() );
		for( Column col : columns ) {
			Collections.sort( col.elements, ElementSorter.YX_COMPARATOR );
			// A single-element column is emitted bare. Larger columns become one Paragraph whose
			// ID descends from the first element in YX order.
			if( col.elements.size() == 1 ) {
				elements.addAll( col.elements );
				continue;
			}
			elements.add( new StructureElement( ElementType.Paragraph, col.bounds,
				col.elements, pageIndex, col.elements.get( 0 ).getElementID().getDescendant() ));
		}
		return elements;
	}
	
	private boolean isVisiblePaint(Paint paint) {
		if( paint instanceof Color ) {
			Color color = (Color)paint;
			// Paints with alpha below 5 and exact opaque white count as invisible. Non-Color
			// paints count as visible, null does not.
			if( color.getAlpha() < 5 ) {
				return false;
			}
			if( Color.WHITE.equals( color ) ) {
				return false;
			}
		}
		if( paint == null ) {
			return false;
		}
		return true;
	}
	
	private void mergeColumnsByLines( List<DrawableElement> shapes, List<ColumnGroup> result ) {
		for( ColumnGroup g : result ) {
			g.mergeByLines( shapes );
		}
	}

	private EdgeLine[] collectHorizontalEdges( List<DrawableElement> elements, double pageY, Rectangle2D bounds ) {
		if( elements.size() < 10 ) {
			return new EdgeLine[0];
		}
		if( bounds == null ) {
			return new EdgeLine[0];
		}
		// A horizontal edge must be wider than 2/3 of the text width and overlap the text range by
		// more than that. For a text width of 450 the limit is 300.001.
		double minX = bounds.getWidth() * 2 / 3 + 0.001;
		Set<EdgeLine> result = new HashSet<>();
		for( DrawableElement e : elements ) {
			switch( e.getType() ) {
				case Shape: {
					Rectangle2D bnds = e.getBounds();
					if( bnds.getWidth() > minX && Math.min( bnds.getMaxX(), bounds.getMaxX() ) - Math.max( bnds.getMinX(), bounds.getMinX() ) > minX ) {
						// Shapes lower than 12 are treated as a single rule at their center.
						// Taller shapes are boxes and give both their top and bottom edges.
						if( bnds.getHeight() < 12 ) {
							result.add( new EdgeLine( bnds.getCenterY() ).addElementBounds( e ) );
						} else {
							result.add( new EdgeLine( bnds.getMinY() ).addElementBounds( e ) );
							result.add( new EdgeLine( bnds.getMaxY() ).addElementBounds( e ) );
						}
					}
					break;
				}
				case Image:
				case LineHorizontal:{
					Rectangle2D bnds = e.getBounds();
					if( bnds.getWidth() > minX && Math.min( bnds.getMaxX(), bounds.getMaxX() ) - Math.max( bnds.getMinX(), bounds.getMinX() ) > minX ) {
						result.add( new EdgeLine( bnds.getCenterY() ).addElementBounds( e ) );
					}
					break;
				}
				default:
					break;
			}
		}
		EdgeLine[] arr = result.toArray(new EdgeLine[result.size()]);
		Arrays.sort( arr );
		return arr;
	}

	private EdgeLine[] collectVerticalEdges( List<DrawableElement> elements, double width, Rectangle2D bounds ) {
		if( elements.size() < 10 ) {
			return new EdgeLine[0];
		}
		if( bounds == null ) {
			return new EdgeLine[0];
		}
		// A vertical edge must be taller than a tenth of the text height, and overlap it by more
		// than that. For a text height of 700 the limit is 70.
		double minY = bounds.getHeight() / 10;
		List<EdgeLine> candidates = new ArrayList<>();
		for( DrawableElement e : elements ) {
			switch( e.getType() ) {
				case Shape:
					Rectangle2D bnd = e.getBounds();
					// A shape reaches the image check only when its width is at least ten times
					// its height.
					if( bnd.getWidth() < bnd.getHeight() * 10 ) {
						break;
					}
					// fall through, treat like an image...
				case Image:
					if( e.getBounds().getWidth() <= 10 ) {
						if( e.getStrokePaint() == null ) {
							// Inside the switch, `continue` skips to the next element, which has
							// the same effect as `break` here.
							continue;
						}
						Rectangle2D bnds = e.getBounds();
						if( bnds.getHeight() <= minY ) {
							break;
						}
						if( Math.min( bnds.getMaxY(), bounds.getMaxY() ) - Math.max( bnds.getMinY(), bounds.getMinY() ) <= minY ) {
							break;
						}
						candidates.add( new EdgeLine( bnds.getCenterX() ).addElementBounds( e ) );
					}
					break;
				case LineVertical:
					if( e.getStrokePaint() == null ) {
						continue;
					}
					Rectangle2D bnds = e.getBounds();
					if( bnds.getHeight() <= minY ) {
						break;
					}
					if( Math.min( bnds.getMaxY(), bounds.getMaxY() ) - Math.max( bnds.getMinY(), bounds.getMinY() ) <= minY ) {
						break;
					}
					candidates.add( new EdgeLine( bnds.getCenterX() ).addElementBounds( e ) );
					break;
				default:
					break;
			}
		}
		// Candidate positions are grouped by RattleSort. Each group becomes one line that collects
		// the element bounds of all its candidates.
		List<Sample<EdgeLine>> frequents = new RattleSort<EdgeLine>( e -> e.position ).sort( candidates, 2 );
		List<EdgeLine> result = new ArrayList<>();
		for( Sample<EdgeLine> fo : frequents ) {
			EdgeLine e = new EdgeLine( fo.doubleValue() );
			fo.getOccurrences().stream().flatMap( el -> el.elementBounds.stream() ).forEach( r -> e.elementBounds.add( r ) );
			result.add( e );
		}
		return result.toArray( new EdgeLine[result.size()] );
	}
	
	protected Rectangle2D getTextBounds( List<DrawableElement> elements ) {
		Rectangle2D bounds = null;
		for( DrawableElement e : elements ) {
			if( e.getType() == ElementType.TextWord ) {
				if( bounds == null ) {
					bounds = LocationUtils.getNormedBounds( e );
				} else {
					Rectangle2D.union( bounds, LocationUtils.getNormedBounds( e ), bounds );
				}
			}
		}
		return bounds;
	}

	/**
	 * Merge image only columns into a neighboring column and try to merge each group with the group above it.
	 * 
	 * @param outliers Set of ungrouped elements
	 * @param result the column groups of the page
	 * @param hLines the horizontal edge lines
	 */
	private static void mergeAdjacentSections( Set<DrawableElement> outliers, List<ColumnGroup> result, EdgeLine[] hLines ) {
		for( int i = 0; i < result.size(); i++ ) {
			ColumnGroup group = result.get( i );
			if( group.getColumnCount() > 1 ) {
				for( int j = 0; j < group.columns.size(); j++ ) {
					Column column = group.columns.get( j );
					// An image-only column goes into its left neighbor, or into the right one when
					// it is first. `j--` revisits the index that now holds the next column.
					if( column.hasOnlyImages() && group.getColumnCount() > 1 ) {
						( j > 0 ? group.columns.get( j - 1 ) : group.columns.get( j + 1 ) ).mergeWith( column, true );
						group.columns.remove( j );
						j--;
					}
				}
			}
			if( i > 0 ) {
				ColumnGroup previous = result.get( i - 1 );
				// An invalid group is forced into the previous group. Two single-column groups are
				// always joined.
				if( !group.isValid() && previous.tryMerge( group, true, outliers, hLines ) ) {
					result.remove( i );
					i--;
				} else if( group.getColumnCount() == 1 && previous.getColumnCount() == 1 ) {
					previous.getColumns().get( 0 ).mergeWith( group.getColumns().get( 0 ), true );
					result.remove( i );
					i--;
				}
			}
		}
	}

	/**
	 * Merge the columns of the groups with the most columns, if these groups are not valid.
	 * 
	 * @param outliers Set of ungrouped elements
	 * @param result the column groups of the page
	 * @return true if columns were merged
	 */
	private static boolean reduceMaxColumnCount( Set<DrawableElement> outliers, List<ColumnGroup> result ) {
		boolean merged = false;
		int maxCount = 0;
		for( int i = 0; i < result.size(); i++ ) {
			ColumnGroup group = result.get( i );
			// Only groups with more than three columns, or invalid groups, are reduced. Each call
			// removes one column from every such group that has the highest count, e.g. counts 5,
			// 5 and 2 (invalid) become 4, 4 and 2.
			if( group.getColumnCount() > 3 || !group.isValid() ) {
				maxCount = Math.max( maxCount, group.getColumnCount() );
			}
		}
		if( maxCount <= 1 ) {
			return false;
		}
		for( int i = 0; i < result.size(); i++ ) {
			ColumnGroup group = result.get( i );
			if( ( group.getColumnCount() > 3 || !group.isValid() ) && group.getColumnCount() == maxCount ) {
				group.mergeNarrowestPair();
				merged = true;
			}
		}
		if( merged ) {
			assignOutliers( outliers, result );
		}
		return merged;
	}

	/**
	 * Replace neighboring groups by a combined group if the combination fits.
	 * 
	 * @param outliers Set of ungrouped elements
	 * @param result the column groups of the page
	 * @param hLines the horizontal edge lines
	 * @return true if groups were merged
	 */
	private static boolean mergeCompatibleSections( Set<DrawableElement> outliers, List<ColumnGroup> result, EdgeLine[] hLines ) {
		boolean merged = false;
		boolean changed;
		do {
			changed = false;
			assignOutliers( outliers, result );
			for( int i = 0; i < result.size() - 1; i++ ) {
				ColumnGroup previous = i > 0 ? result.get( i - 1 ) : null;
				ColumnGroup current = result.get( i );
				ColumnGroup next = result.get( i + 1 );
				ColumnGroup withPrevious = combineGroups( previous, current, hLines );
				ColumnGroup withNext = combineGroups( current, next, hLines );
				// A combination is accepted when it has at least two columns and is valid, or
				// keeps the column layout of one of its sources.
				boolean usePrevious = withPrevious != null && withPrevious.getColumnCount() > 1
						&& ( withPrevious.isValid() || matchesLayout( previous, current, withPrevious ) );
				boolean useNext = withNext != null && withNext.getColumnCount() > 1
						&& ( withNext.isValid() || matchesLayout( current, next, withNext ) );
				if( usePrevious || useNext ) {
					if( usePrevious && useNext ) {
						// When both combinations are accepted, the one with more columns wins; on
						// a tie the previous group wins. Index `i` is then removed and revisited.
						if( withNext.getColumnCount() > withPrevious.getColumnCount() ) {
							withNext.assignElements( outliers );
							result.set( i + 1, withNext );
						} else {
							withPrevious.assignElements( outliers );
							result.set( i - 1, withPrevious );
						}
					} else if( useNext ) {
						withNext.assignElements( outliers );
						result.set( i + 1, withNext );
					} else {
						withPrevious.assignElements( outliers );
						result.set( i - 1, withPrevious );
					}
					result.remove( i );
					i--;
					changed = true;
				}
			}
			if( changed ) {
				merged = true;
			}
		} while( changed );
		if( changed ) {
			assignOutliers( outliers, result );
		}
		return merged;
	}

	/**
	 * Check if the columns of a combined group lie within the columns of one of the two source groups.
	 * 
	 * @param upper the first source group
	 * @param lower the second source group
	 * @param combined the combined group
	 * @return true if the combined columns fit
	 */
	private static boolean matchesLayout( ColumnGroup upper, ColumnGroup lower, ColumnGroup combined ) {
		// Both sources need at least two columns. A combined column may exceed the matching source
		// column by at most 1 point on either side.
		if( combined != null && upper.getColumnCount() >= 2 && lower.getColumnCount() >= 2 ) {
			int count = combined.getColumnCount();
			if( combined.getColumnCount() == upper.getColumnCount() ) {
				boolean fits = true;
				for( int i = 0; i < count; i++ ) {
					Rectangle2D outer = upper.getColumns().get( i ).bounds;
					Rectangle2D inner = combined.getColumns().get( i ).bounds;
					if( inner.getMinX() < outer.getMinX() - 1 || inner.getMaxX() > outer.getMaxX() + 1 ) {
						fits = false;
						break;
					}
				}
				if( fits ) {
					return true;
				}
			}
			if( combined.getColumnCount() == lower.getColumnCount() ) {
				boolean fits = true;
				for( int i = 0; i < count; i++ ) {
					Rectangle2D outer = lower.getColumns().get( i ).bounds;
					Rectangle2D inner = combined.getColumns().get( i ).bounds;
					if( inner.getMinX() < outer.getMinX() - 1 || inner.getMaxX() > outer.getMaxX() + 1 ) {
						fits = false;
						break;
					}
				}
				if( fits ) {
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Merge each group into the group below it where possible.
	 * 
	 * @param outliers Set of ungrouped elements
	 * @param result the column groups of the page
	 * @param hLines the horizontal edge lines
	 * @return true if groups were merged
	 */
	private static boolean mergeOverlappingSections( Set<DrawableElement> outliers, List<ColumnGroup> result, EdgeLine[] hLines ) {
		boolean merged = false;
		boolean changed;
		do {
			changed = false;
			assignOutliers( outliers, result );
			for( int i = 0; i < result.size() - 1; i++ ) {
				ColumnGroup upper = result.get( i );
				ColumnGroup lower = result.get( i + 1 );
				boolean valid = upper.isValid();
				// The upper group is folded into the lower one when it has more than three
				// columns, the same column count, or is invalid. Invalid groups merge with `debug`
				// set, so fewer columns are allowed.
				if( ( upper.getColumnCount() > 3 || upper.getColumnCount() == lower.getColumnCount() || !valid )
						&& lower.tryMerge( upper, !valid, outliers, hLines ) ) {
					result.remove( i );
					i--;
					changed = true;
					merged = true;
				}
			}
		} while( changed );
		if( changed ) {
			assignOutliers( outliers, result );
		}
		return merged;
	}

	/**
	 * Create a group with the columns of both groups, overlapping columns are merged.
	 * 
	 * @param first the first group, can be null
	 * @param second the second group, can be null
	 * @param hLines the horizontal edge lines
	 * @return the combined group or null if the groups can't be combined
	 */
	private static ColumnGroup combineGroups( ColumnGroup first, ColumnGroup second, EdgeLine[] hLines ) {
		if( first != null && second != null && first.canJoin( second ) ) {
			// Groups are combined when both are invalid or when no edge line lies between them.
			if( !first.isValid() && !second.isValid() || !EdgeLine.hasGapBetween( first.bounds.getMaxY(), second.bounds.getMinY(), hLines ) ) {
				List<Column> all = new ArrayList<>( first.getColumns() );
				all.addAll( second.getColumns() );
				Collections.sort( all, ( c1, c2 ) -> Double.compare( c1.bounds.getX(), c2.bounds.getX() ) );
				List<Column> columns = new ArrayList<>();
				Column current = null;
				for( Column column : all ) {
					// Columns sorted by x whose left edge does not lie past the current right edge
					// are merged, so touching columns merge too. Copies keep the source groups
					// unchanged.
					if( current != null && !( column.bounds.getX() > current.bounds.getMaxX() ) ) {
						current.mergeWith( column, false );
						continue;
					}
					current = column.copy();
					columns.add( current );
				}
				ColumnGroup combined = new ColumnGroup( columns );
				combined.setSeparated( first.separated & second.separated );
				return combined;
			}
			return null;
		}
		return null;
	}

	private static void assignOutliers( Set<DrawableElement> outliers, List<ColumnGroup> result ) {
		result.forEach( g -> g.assignElements( outliers ) );
	}

	/**
	 * Move all elements that intersect the column from the set into the column.
	 * 
	 * @param elements {@link Set} of elements to check
	 * @param column the target column
	 */
	private static void moveIntersectingElements( Set<DrawableElement> elements, Column column ) {
		Iterator<DrawableElement> it = elements.iterator();
		while( it.hasNext() ) {
			DrawableElement element = it.next();
			Rectangle bounds = LocationUtils.getBounds( element );
			// This uses intersection, which is looser than the containment used by assignElements.
			if( column.bounds.intersects( bounds ) ) {
				it.remove();
				column.addElement( element );
			}
		}
	}

	/**
	 * Is this an element type we consider for section detection.
	 * 
	 * @param e the element to test
	 * @return true if it is
	 */
	public static boolean isDetectionType( DrawableElement e ) {
		switch( e.getType() ) {
			case Image:
			case TextWord:
			case Paragraph:
			case TextLine:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Calculate the estimated end of an element, to the right or bottom depending on text direction.
	 * 
	 * @param bounds the bounds of the element
	 * @param vertical if writing direction is vertical
	 * @return the end coordinate
	 */
	public static double getEnd(Rectangle2D bounds, boolean vertical) {
		// Example for height 10: horizontal text ends at maxX + 5; vertical text ends at maxY + 10
		// / 1.1, about maxY + 9.09.
		return vertical ? LocationUtils.getMaxY(bounds) + Math.abs( bounds.getHeight() ) / 1.1
				: LocationUtils.getMaxX( bounds ) + Math.abs( bounds.getHeight() ) / 2;
	}

	/**
	 * Find the column `bounds` is closest to.
	 * 
	 * @param columns the columns to check
	 * @param bounds the bounding box of the object
	 * @return {@link Column} or null
	 */
	private static Column findNearestColumn( List<Column> columns, Rectangle bounds ) {
		// Prefers the column with the largest overlap area; on a tie the first column wins. If
		// nothing overlaps, the column at the smallest edge or corner distance below 1000000 is
		// used.
		double area = -1;
		Column col = null;
		for( Column c : columns ) {
			Rectangle2D r = new Rectangle2D.Double();
			Rectangle2D.intersect( c.bounds, bounds, r );
			// Rectangle2D.intersect gives a negative width when there is no overlap, so only real
			// overlaps count.
			if( r.getWidth() > 0 ) {
				double a = r.getWidth() * r.getHeight();
				if( a > area ) {
					area = a;
					col = c;
				}
			}
		}
		if( col == null ) {
			double distance = 1000000;
			for( Column c : columns ) {
				double d;
				final int xStatus = bounds.x + bounds.width < c.bounds.getX() ? -1 :
									bounds.x > c.bounds.getMaxX() ? 1 : 0;
				final int yStatus = bounds.y + bounds.height < c.bounds.getY() ? -1 :
									bounds.y > c.bounds.getMaxY() ? 1 : 0;
				switch( yStatus ) {
					case -1: // element is completely above area b
						switch( xStatus ) {
							case -1: // element is to the left of area b
								// get corner to closest corner of b, hypothenuse, maybe square length
								d = Point.distance( bounds.getMaxX(), bounds.getMaxY(), c.bounds.getMinX(), c.bounds.getMinY() );
								break;
							case 1: // element is to the right of area b
								// get corner to closest corner of b, hypothenuse, maybe square length
								d = Point.distance( bounds.getMinX(), bounds.getMaxY(), c.bounds.getMaxX(), c.bounds.getMinY() );
								break;
							default: // element is centered above area b
								// get simple distance to b
								d = c.bounds.getMinY() - bounds.getMaxY();
								break;
						}
						break;
					case 1: // element is completely below area b
						switch( xStatus ) {
							case -1: // element is to the left of area b
								// get corner to closest corner of b, hypothenuse, maybe square length
								d = Point.distance( bounds.getMaxX(), bounds.getMinY(), c.bounds.getMinX(), c.bounds.getMaxY() );
								break;
							case 1: // element is to the right of area b
								// get corner to closest corner of b, hypothenuse, maybe square length
								d = Point.distance( bounds.getMinX(), bounds.getMinY(), c.bounds.getMaxX(), c.bounds.getMaxY() );
								break;
							default: // element is centered below area b
								// get simple distance to b
								d = bounds.getMinY() - c.bounds.getMaxY();
								break;
						}
						break;
					default: // element is centered on b
						switch( xStatus ) {
							case -1: // element is to the left of area b
								// get simple distance to b
								d = c.bounds.getMinX() - bounds.getMaxX();
								break;
							case 1: // element is to the right of area b
								// get simple distance to b
								d = bounds.getMinX() - c.bounds.getMaxX();
								break;
							default: // element is somehow centered in area b
								// A zero-width element inside a column has no overlap area but is
								// still at distance 0.
								d = 0;
								break;
						}
						break;
				}
				if( d < distance ) {
					distance = d;
					col = c;
				}
			}
		}
		return col;
	}

	@Override
	public ColumnHighlights getHighlightProvider() {
		return highlightData;
	}

	/**
	 * A horizontal or vertical line position with the bounds of the elements that form it.
	 */
	public static class EdgeLine implements Comparable {
		private double position;
		private List<Rectangle2D> elementBounds = new ArrayList<>();

		/**
		 * Create for searching.
		 * 
		 * @param position to the new edge
		 */
		public EdgeLine( double position ) {
			this.position = position;
		}

		public EdgeLine addElementBounds( DrawableElement element ) {
			elementBounds.add( LocationUtils.getNormedBounds( element ) );
			return this;
		}

		@Override
		public boolean equals( Object obj ) {
			if( !( obj instanceof EdgeLine ) ) {
				return false;
			}
			EdgeLine el = (EdgeLine)obj;
			return el.position == position;
		}

		@Override
		public int hashCode() {
			return Double.hashCode( position );
		}

		/**
		 * Compare by position.
		 * 
		 * @param o {@link EdgeLine}
		 * @return negative, 0 or positive
		 */
		public int compareValue( EdgeLine o ) {
			return Double.compare( position, o.getPosition() );
		}
		
		/**
		 * Get the coordinate
		 * @return the coordinate
		 */
		public double getPosition() {
			return position;
		}

		public List<Rectangle2D> getRectangles() {
			return elementBounds;
		}
		
		/**
		 * Find the edge line that is either the one containing, or directly above or below a position.
		 * 
		 * @param position the scalar to intersect
		 * @param edgeLines array of {@link EdgeLine}s
		 * @param above true: find an above boundary, false: find below
		 * @return the first/last edge or an edge at position
		 */
		public static EdgeLine findBoundary( double position, EdgeLine[] edgeLines, boolean above ) {
			// Lines at 100 and 200, position 150: the insertion point is 1, so "above" returns 100
			// and "below" returns 200. Past either end a synthetic line at 0 or at
			// Integer.MAX_VALUE / 2 is returned, which callers treat as far away.
			int pos = Arrays.binarySearch( edgeLines, new EdgeLine( position ) );
			if( pos >= 0 ) {
				return edgeLines[pos];
			}
			pos = -(pos + 1) + (above ? -1 : 0);
			if( pos < 0 ) return new EdgeLine( 0 );
			if( pos >= edgeLines.length ) return new EdgeLine( Integer.MAX_VALUE / 2 );
			return edgeLines[pos];
		}

		/**
		 * Check if an edge line lies between or at the two positions.
		 * 
		 * @param top the upper position
		 * @param bottom the lower position
		 * @param edgeLines sorted array of {@link EdgeLine}s
		 * @return true if the positions are separated
		 */
		public static boolean hasGapBetween( double top, double bottom, EdgeLine[] edgeLines ) {
			// Both positions fall into the same slot of the sorted array when no line lies between
			// them. With lines at 100 and 200, top 150 and bottom 180 both give -2, so there is no
			// gap; bottom 250 gives -3, so there is a gap. An exact hit on a line at an index
			// above 0 also counts as a gap.
			int p1 = Arrays.binarySearch( edgeLines, new EdgeLine( top ) );
			int p2 = Arrays.binarySearch( edgeLines, new EdgeLine( bottom ) );
			return p1 != p2 || p1 > 0;
		}

		@Override
		public int compareTo( Object o ) {
			return compareValue( (EdgeLine)o );
		}
	}

	/**
	 * A potential column.
	 */
	private static class Column {

		private Rectangle2D bounds;
		private Rectangle2D elementBounds;
		private List<DrawableElement> elements;
		private double lineHeight;
		private double area = 0;
		private int pageWidth;
		/** Forced column validity, null if the validity is computed from the bounds */
		private Boolean validity;
		private boolean fromPrimaryPass;

		/**
		 * Create a column.
		 * 
		 * @param bounds {@link Rectangle2D}
		 * @param elements the DrawableElements that are a part of this
		 * @param lineHeight the average line height of the text
		 * @param pageWidth width of the page
		 * @param fromPrimaryPass if this came from the primary columns
		 */
		public Column( Rectangle2D bounds, List<DrawableElement> elements, double lineHeight, int pageWidth, boolean fromPrimaryPass ) {
			this.bounds = bounds;
			this.elements = elements;
			this.fromPrimaryPass = fromPrimaryPass;
			this.elementBounds = computeBounds( elements );
			this.lineHeight = lineHeight;
			this.pageWidth = pageWidth;
			area += sumArea( elements );
		}
		
		/**
		 * Convert a list of DrawableElements into a Rectangle.
		 * 
		 * @param list List of {@link DrawableElement}s
		 * @return {@link Rectangle2D}; never null
		 */
		private static Rectangle2D computeBounds( List<DrawableElement> list ) {
			// Uses the element origins (x, y) only, not their extents. An empty list gives an
			// empty rectangle at 0,0.
			if( list.size() == 0 ) {
				return new Rectangle2D.Double();
			}
			double minX = Integer.MAX_VALUE;
			double minY = Integer.MAX_VALUE;
			double maxX = Integer.MIN_VALUE;
			double maxY = Integer.MIN_VALUE;
			for( DrawableElement e : list ) {
				double x = e.getX();
				double y = e.getY();
				minX = x < minX ? x : minX;
				minY = y < minY ? y : minY;
				maxX = x > maxX ? x : maxX;
				maxY = y > maxY ? y : maxY;
			}
			return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
		}

		/**
		 * Create an empty Column, used for copies.
		 */
		private Column() {
			// do nothing
		}

		/**
		 * Does this only contain images?
		 * 
		 * @return true if it's only images
		 */
		public boolean hasOnlyImages() {
			return !elements.stream().filter( e -> e.getType() != ElementType.Image ).findAny().isPresent();
		}

		/**
		 * Add an element to the column and update the internal area.
		 * 
		 * @param element {@link DrawableElement}
		 */
		public void addElement( DrawableElement element ) {
			Rectangle2D r = LocationUtils.getNormedBounds( element );
			area += r.getWidth() * r.getHeight();
			elements.add( element );
		}

		/**
		 * Calculate the sum of areas of all `elements`. Overlaps all counted.
		 * 
		 * @param elements {@link List} of {@link DrawableElement}
		 * @return the area in square pixels
		 */
		private double sumArea( List<DrawableElement> elements ) {
			double area = 0;
			for( DrawableElement e : elements ) {
				Rectangle2D b = LocationUtils.getBounds( e.getBounds() );
				area += Math.abs( b.getWidth() * b.getHeight() );
			}
			return area;
		}
		
		/**
		 * Merge another column into this column. `other` is unchanged.
		 * 
		 * @param other {@link Column}
		 * @param valid true to mark this column invalid if `other` is not from the primary pass and not only images
		 */
		public void mergeWith( Column other, boolean valid ) {
			// With `valid`, absorbing a non-primary column that is not image-only forces this
			// column invalid. A forced FALSE on either side always wins; otherwise this column
			// keeps its own forced value.
			if( valid && !other.fromPrimaryPass && !other.hasOnlyImages() ) {
				validity = Boolean.FALSE;
			}
			if( validity != null || other.validity != null ) {
				if( validity == Boolean.FALSE || other.validity == Boolean.FALSE ) {
					validity = Boolean.FALSE;
				}
				if( validity == Boolean.TRUE && other.validity == Boolean.TRUE ) {
					validity = Boolean.TRUE;
				}
			}
			Rectangle2D.union( bounds, other.bounds, bounds );
			Rectangle2D.union( elementBounds, other.elementBounds, elementBounds );
			elements.addAll( other.elements );
			lineHeight = Math.max( lineHeight, other.lineHeight );
			area += other.area;
		}
		
		/**
		 * Check if this is a valid column. A column is valid if it's at least four line heights tall,
		 * at least 2/9 of the page width wide and its elements cover enough of its area.
		 * 
		 * @return boolean
		 */
		public boolean isValid() {
			// A forced value overrides the geometry checks.
			if( validity != null ) {
				return validity;
			}
			// invalid if it's too low, too narrow, or hollow
			if( bounds.getHeight() < lineHeight * 4 ) {
				// not even 4 lines high
				return false;
			}
			// For a page width of 612 the minimum column width is 136.
			if( bounds.getWidth() < pageWidth * (2 / 9.0) ) {
				return false;
			}
			// Elements must cover more than 1/4.75, about 21%, of the box. A 200x100 column needs
			// an element area above 4210.5.
			return area * 4.75 > bounds.getWidth() * bounds.getHeight();
		}

		@Override
		public String toString() {
			return "col " + bounds.toString().substring( bounds.getClass().getName().length() ) +
							", #" + elements.size() + ", " + ( isValid() ? "valid" : Boolean.FALSE == validity ? "VERY INVALID" : "INVALID" );
		}

		/**
		 * Copy all data from `other`. `other` should most likely be garbage after this.
		 * 
		 * @param other {@link Column} to copy from.
		 */
		public void copyFrom( Column other ) {
			// Shares the references of `other`, and keeps this column's own validity and
			// primary-pass flag.
			this.bounds = other.bounds;
			this.elementBounds = other.elementBounds;
			this.elements = other.elements;
			this.lineHeight = other.lineHeight;
			this.area = other.area;
			this.pageWidth = other.pageWidth;
		}

		/**
		 * Create a clone of all main data.
		 * 
		 * @return {@link Column}
		 */
		public Column copy() {
			Column copy = new Column();
			// getBounds rounds the copied rectangles outward to whole units.
			copy.bounds = this.bounds.getBounds();
			copy.elementBounds = this.elementBounds.getBounds();
			copy.elements = new ArrayList<>( this.elements );
			copy.lineHeight = this.lineHeight;
			copy.area = this.area;
			copy.pageWidth = this.pageWidth;
			copy.fromPrimaryPass = this.fromPrimaryPass;
			copy.validity = this.validity;
			return copy;
		}

	}

	private static class ColumnGroup {
		private List<Column> columns;
		private Rectangle2D bounds;
		private boolean separated = true;

		public ColumnGroup( List<Column> columns ) {
			this.columns = columns;
			recomputeBounds();
		}

		/**
		 * Group bounds come from the joined element bounds, not the column bounds. A group without
		 * columns has null bounds.
		 */
		private void recomputeBounds() {
			bounds = null;
			for( Column c : columns ) {
				if( bounds == null ) {
					bounds = LocationUtils.getJoinedBounds( c.elements );
				} else {
					Rectangle2D.union( bounds, LocationUtils.getJoinedBounds( c.elements ), bounds );
				}
				// recompute the element bounds
				c.elementBounds = Column.computeBounds( c.elements );
			}
		}

		public double getMaxHeight() {
			// Throws NoSuchElementException for a group without columns.
			return columns.stream().mapToDouble( c -> c.lineHeight ).max().getAsDouble();
		}

		public List<Column> getColumns() {
			return columns;
		}

		public void setSeparated( boolean separated ) {
			this.separated = separated;
		}

		public boolean isValid() {
			// valid means at most three columns and all of them are valid
			return columns.size() <= 3 && !columns.stream().filter( c -> !c.isValid() ).findAny().isPresent();
		}

		public int getColumnCount() {
			return columns.size();
		}

		public void collapseToOne() {
			Column merged = columns.get( 0 );
			for( int i = 1; i < columns.size(); i++ ) {
				merged.mergeWith( columns.get( i ), true );
			}
			columns.clear();
			columns.add( merged );
		}

		/**
		 * Widen adjacent columns to close the gaps between them.
		 */
		public void spreadGaps() {
			for( int i = 1; i < columns.size(); i++ ) {
				Column left = columns.get( i - 1 );
				Column right = columns.get( i );
				double lx = left.bounds.getMaxX();
				double rx = right.bounds.getMinX();
				if( rx > lx ) {
					// Example: left edge ends at 300, right edge starts at 320. Each column gains
					// 10 and both meet at 310.
					double gap = (rx - lx) / 2;
					left.bounds = new Rectangle2D.Double( left.bounds.getX(), left.bounds.getY(),
									left.bounds.getWidth() + gap, left.bounds.getHeight() );
					right.bounds = new Rectangle2D.Double( right.bounds.getX() - gap, right.bounds.getY(),
									right.bounds.getWidth() + gap, right.bounds.getHeight() );
				}
			}
		}
		
		/**
		 * Merge implied column boundaries. If a shape lies between two columns merge them.
		 * If there's a horizontal line crossing a column extend the column to the line's edges.
		 * 
		 * @param shapes all drawable elements that are visible shapes
		 * @return if columns were merged or extended
		 */
		public boolean mergeByLines( List<DrawableElement> shapes ) {
			boolean changeWasDone = false;
			for( int i = 1; i < columns.size(); i++ ) {
				Column left = columns.get( i - 1 );
				Column right = columns.get( i );
				if( hasElementBetween( left, right, shapes ) ) {
					left.mergeWith( right, true );
					// `i--` keeps the merged column at index i - 1 so it is compared with the next
					// one.
					columns.remove( i-- );
					changeWasDone = true;
				}
			}
			for( Column c : columns ) {
				// extend the column to horizontal lines crossing it
				changeWasDone |= extendToLines( c, shapes, true );
				changeWasDone |= extendToLines( c, shapes, false );
			}
			return changeWasDone;
		}

		/**
		 * Extend a column to the left and right with a line.
		 * 
		 * @param column Column to operate on
		 * @param shapes list of drawable elements to check
		 * @param extensionMode true: use the column bounds and stroked lines, false: use the element bounds and filled lines
		 * @return if the column boundaries have been changed
		 */
		private boolean extendToLines( Column column, List<DrawableElement> shapes, boolean extensionMode ) {
			Rectangle2D bnds = extensionMode ? column.bounds : column.elementBounds;
			int first = SorterUtils.findIndex( bnds.getMinX(), bnds.getMinY(), shapes, false );
			int last = SorterUtils.findIndex( bnds.getMaxX(), bnds.getMaxY(), shapes, true ); 
			double minX = bnds.getMinX();
			double maxX = bnds.getMaxX();
			double minY = bnds.getMinY();
			double maxY = bnds.getMaxY();
			// shapes are sorted, so we should be fine to start right here
			for( int i = first; i < last; i++ ) {
				DrawableElement e = shapes.get( i );
				// Only horizontal lines extend a column. The column widens to the full line width,
				// its height is unchanged, and the new bounds are rounded outward.
				if( e.getType() == ElementType.LineHorizontal ) {
					LineShape ls = (LineShape)e;
					if( extensionMode && ls.getStrokePaint() == null || !extensionMode && ls.getFillPaint() == null ) {
						continue;
					}
					Rectangle2D eBounds = LocationUtils.getNormedBounds( e );
					if( eBounds.getMaxX() < bnds.getMinX() || eBounds.getMinX() > bnds.getMaxX() ) {
						// the line does not overlap the column horizontally
						continue;
					}
					if( eBounds.getMaxY() < minY || eBounds.getMinY() > maxY ) {
						// the element does not intersect with the columns bounds on the y axis
						continue;
					}
					minX = Math.min( eBounds.getMinX(), minX );
					maxX = Math.max( eBounds.getMaxX(), maxX );
				}
			}
			boolean result = minX < bnds.getMinX()
						|| maxX > bnds.getMaxX();
			if( result ) {
				column.bounds = new Rectangle2D.Double( minX, column.bounds.getMinY(),
								maxX - minX, column.bounds.getHeight() ).getBounds();
			}
			return result;
		}

		/**
		 * Check if there's any shape in the gap between two columns.
		 * 
		 * @param left left column of the two
		 * @param right right column of the two
		 * @param shapes all detected shapes on the page
		 * @return if there is an intersecting element
		 */
		private boolean hasElementBetween( Column left, Column right, List<DrawableElement> shapes ) {
			double left1 = left.bounds.getMaxX();
			double right0 = right.bounds.getMinX();
			// The gap check starts a fraction of a line below the left column's top. With line
			// heights 12 and 10 the offset is min(4, 5) = 4.
			double top0 = left.bounds.getMinY() + Math.min( left.lineHeight / 3, right.lineHeight / 2 );
			double bottom = Math.max( left.bounds.getMaxY(), right.bounds.getMaxY() );
			double left1e = left.elementBounds.getMaxX();
			double right0e = right.elementBounds.getMinX();
			double top0e = left.elementBounds.getMinY();
			double bottom0e = Math.max( left.elementBounds.getMaxY(), right.elementBounds.getMaxY() );
			// check for any shapes between the two columns
			int index = SorterUtils.findIndex( left1, top0, shapes, false );
			int lastIndex = Math.min( SorterUtils.findIndex( right0, bottom, shapes, true ), shapes.size() - 1 );
			for( int i = index; i <= lastIndex; i++ ) {
				DrawableElement e = shapes.get( i );
				// horizontal position is very important now
				Rectangle2D bnds = e.getBounds();
				// filled graphics are checked against the element bounds
				if( e instanceof GeomShape && ((GeomShape)e).getFillPaint() != null ) {
					if( bnds.getMaxY() <= bottom0e && bnds.getMinY() >= top0e
							&& bnds.getMinX() < left1e && bnds.getMaxX() > right0e ) {
						// it covers at least mostly the space between the two columns
						return true;
					}
					continue;
				}
				if( bnds.getMaxY() <= bottom && bnds.getMinY() >= top0
						&& bnds.getMinX() < left1 && bnds.getMaxX() > right0 ) {
					// it covers at least mostly the space between the two columns
					return true;
				}
			}
			return false;
		}

		public void mergeNarrowestPair() {
			int narrowestGap = Integer.MAX_VALUE;
			int superNarrowest = Integer.MAX_VALUE;
			int g1 = 0;
			int g2 = -1;
			for( int i = 1; i < columns.size(); i++ ) {
				Column right = columns.get( i );
				Column left = columns.get( i - 1 );
				// `d` is the combined width of the pair, not the gap between them. Pairs whose
				// right column comes from the primary pass win over all others. Requires at least
				// two columns.
				int d = (int)right.bounds.getMaxX() - (int)left.bounds.getMinX();
				// pairs with a right column from the primary pass are preferred
				if( right.fromPrimaryPass ) {
					if( d < superNarrowest ) {
						g2 = i - 1;
						superNarrowest = d;
					}
					continue;
				}
				if( d < narrowestGap ) {
					g1 = i - 1;
					narrowestGap = d;
				}
			}
			if( g2 >= 0 ) {
				columns.get( g2 ).mergeWith( columns.get( g2 + 1 ), true );
				columns.remove( g2 + 1 );
			} else {
				columns.get( g1 ).mergeWith( columns.get( g1 + 1 ), true );
				columns.remove( g1 + 1 );
			}
		}

		/**
		 * Move the elements that are contained in a column from the set into that column.
		 * 
		 * @param elements {@link Set} of elements to check
		 */
		public void assignElements( Set<DrawableElement> elements ) {
			for( Iterator<DrawableElement> it = elements.iterator(); it.hasNext(); ) {
				DrawableElement element = it.next();
				Rectangle bounds = LocationUtils.getBounds( element );
				for( Column c : columns ) {
					// The element must lie fully inside a column; the first such column takes it.
					if( c.bounds.contains( bounds ) ) {
						it.remove();
						c.addElement( element );
						break;
					}
				}
			}
		}

		/**
		 * Check if the `other` group could be merged with `this` object.
		 * 
		 * @param other the other ColumnGroup
		 * @return true if they overlap or are close enough to each other
		 */
		public boolean canJoin( ColumnGroup other ) {
			// On equal tops, `other` counts as the upper group. A lower group that is not
			// separated never joins.
			ColumnGroup top = bounds.getY() < other.bounds.getY() ? this : other;
			ColumnGroup bottom = top == this ? other : this;
			if( !bottom.separated ) {
				return false;
			}
			double distanceY = bottom.bounds.getMinY() - top.bounds.getMaxY();
			if( distanceY < 0 ) {
				return true;
			} else {
				double limit = top.columns.stream().mapToDouble( c -> c.lineHeight ).max().getAsDouble() +
							bottom.columns.stream().mapToDouble( c -> c.lineHeight ).max().getAsDouble();
				// Example: max line heights 12 and 10 allow a vertical gap below 66.
				return distanceY < limit * 3;
			}
		}

		/**
		 * Try to merge these two ColumnGroups.
		 * 
		 * @param other {@link ColumnGroup} to merge with
		 * @param debug also try to merge if this group has fewer columns than `other`
		 * @param outliers Set of ungrouped elements (for overhang reassignment)
		 * @param hLines the horizontal edge lines
		 * @return true if they were merged
		 */
		public boolean tryMerge( ColumnGroup other, boolean debug, Set<DrawableElement> outliers, EdgeLine[] hLines ) {
			// Without `debug`, a group with fewer columns never absorbs one with more, e.g. one
			// column never takes a two-column group.
			if( !debug && columns.size() < other.getColumnCount() ) {
				// split later
				return false;
			}
			if( !canJoin( other ) ) {
				return false;
			}
			// Once either group is valid, a horizontal edge line between the bottom of this group
			// and the top of `other` keeps them apart.
			if( ( isValid() || other.isValid() ) && EdgeLine.hasGapBetween( bounds.getMaxY(), other.bounds.getMinY(), hLines ) ) {
				// we don't want to merge separate regions
				return false;
			}
			// now check if the columns can be joined without creating overlap
			Map<Column, List<Column>> matches = new LinkedHashMap<>();
			for( Column c : columns ) {
				matches.put( c, new ArrayList<>() );
			}
			boolean simpleMerge = true;
			// First pass: each column of `other` must overlap exactly one column of this group,
			// and each of our columns may take at most one. A column touching none or two, or a
			// second match on the same column, ends the simple merge.
			bloop: for( Column column : other.columns ) {
				// except for mergeable columns the two elements should not intersect
				// so we just have to check the left and right border
				double left1 = column.bounds.getMinX();
				double right1 = column.bounds.getMaxX();
				int matchCount = 0;
				for( Column c : columns ) {
					double left0 = c.bounds.getMinX();
					if( left1 > c.bounds.getMaxX() || right1 < left0 ) {
						continue;
					}
					if( matches.get( c ).size() > 0 ) {
						simpleMerge = false;
						break bloop;
					}
					matches.get( c ).add( column );
					matchCount++;
				}
				if( matchCount != 1 ) {
					// we can't merge with none or more of our columns
					simpleMerge = false;
					break;
				}
			}
			double bottom0 = bounds.getMinY();
			if( simpleMerge ) {
				simpleMerge = mergeGroups( matches, outliers );
				if( simpleMerge ) {
					// check if the ColumnGroup we merged is above this one and change it completely
					// if `this` is below `other` we keep the `separated` flag as it is
					if( other.bounds.getMinY() < bottom0 ) {
						separated = other.separated;
					}
					return true;
				}
			}
			// A single column must not swallow a multi-column group here. Returning false leaves
			// it to a later split pass.
			if( columns.size() == 1 && other.columns.size() > 1 ) {
				// if another iteration of step 1 can be done we should
				return false;
			}
			// check for the alternative option if the previous step didn't finish succesfully
			matches.clear();
			for( Column c : columns ) {
				matches.put( c, new ArrayList<>() );
			}
			// Second pass: every column of `other` must sit strictly inside one of our columns,
			// with a 1 point inset on both sides. A single column that doesn't fit rejects the
			// whole merge.
			nextOther: for( Column column : other.columns ) {
				double left1b = column.bounds.getMinX() + 1;
				double right1b = column.bounds.getMaxX() - 1;
				for( Column c : columns ) {
					double left0 = c.bounds.getMinX();
					if( left1b > left0 && right1b < c.bounds.getMaxX() ) {
						matches.get( c ).add( column );
						continue nextOther;
					}
				}
				// one of the columns didn't match, no merge possible
				return false;
			}
			boolean result = mergeGroups( matches, outliers );
			// check if the ColumnGroup we merged is above this one and change it completely
			// if `this` is below `other` we keep the `separated` flag as it is
			if( result && other.bounds.getMinY() < bottom0 ) {
				separated = other.separated;
			}
			return result;
		}

		/**
		 * Perform the actual merging (that's the hard part).
		 * 
		 * @param matches Map of columns that are in this group to groups to be merged into it
		 * @param outliers the Set of unassigned elements we should have grouped before this
		 * @return true if the merge was a success
		 */
		private boolean mergeGroups( Map<Column, List<Column>> matches, Set<DrawableElement> outliers ) {
			// Merging works on copies and commits only after every entry succeeds. If any merged
			// column would turn a valid column invalid, the outlier set is restored from the
			// backup and the group is left untouched, so a failed merge has no side effects.
			Map<Column, Column> changedState = new HashMap<>();
			Set<DrawableElement> backup = new HashSet<>( outliers );
			for( Map.Entry<Column, List<Column>> e : matches.entrySet() ) {
				Column c = e.getKey().copy();
				boolean valid = c.isValid();
				boolean validMerged = true;
				for( Column column : e.getValue() ) {
					validMerged &= column.isValid();
					c.mergeWith( column, true );
				}
				// see if any outliers need moving to this one
				moveIntersectingElements( outliers, c );
				boolean invalidMerged = !valid && !validMerged;
				if( invalidMerged || c.isValid() ) {
					changedState.put( e.getKey(), c );
				} else {
					// the merge would break a valid column, restore the outliers
					outliers.clear();
					outliers.addAll( backup );
					return false;
				}
			}
			for( Map.Entry<Column, Column> e : changedState.entrySet() ) {
				e.getKey().copyFrom( e.getValue() );
			}
			recomputeBounds();
			return true;
		}
	}

	/**
	 * Highlight provider for the columns.
	 */
	private static class ColumnHighlights extends BasicHighlightDataImpl {
		public ColumnHighlights() {
			super( "MULTICOLUMN" );
		}
		
		/**
		 * @param first for first or second document
		 * @param columns the columns to highlight
		 * @param pageIndex the page to highlight on
		 */
		public void setHighlights( boolean first, List<Column> columns, int pageIndex ) {
			List<HighlightData.Highlight> highlights = new ArrayList<>();
			// Labels are 1-based. An empty list clears the highlights of the page.
			int counter = 1;
			for( Column c : columns ) {
				Rectangle bnds = c.bounds.getBounds();
				highlights.add( new HighlightData.Highlight( bnds.x, bnds.y, bnds.width, bnds.height, "Column " + counter++,
									HighlightData.Highlight.Appearance.RECTANGLE, MultiColumnFilter.OUTLINE_COLOR) );
			}
			( first ? getFirst() : getSecond() ).put( pageIndex, highlights );
		}
	}

}
