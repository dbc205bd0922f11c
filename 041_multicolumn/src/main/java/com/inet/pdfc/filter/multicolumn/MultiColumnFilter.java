/*
 * Detects pages laid out in several columns and regroups each page's elements column by column.
 * analyze records each page size per side, and sortOrFilterPage later reads it, so analyze must
 * have run for a page first. sortOrFilterPage cuts text into rows and splits each row into
 * columns. It then merges rows and columns through matchColumns and applyMatch until nothing
 * changes. Images sit in a shared set of unplaced elements that shrinks as merge steps place them,
 * and other elements go to the nearest column. Each column becomes one paragraph structure
 * element, and its outline is stored as a highlight.
 */
package com.inet.pdfc.filter.multicolumn;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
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
 * multi column filter
 */
@InternalApi
public class MultiColumnFilter extends SortFilterBase {
	/**
	 * The color to use to show the filter area.
	 */
	public static final Color OUTLINE_COLOR = Color.GREEN.darker();
	
	/**
	 * Page sizes collected by analyze, one list per side. The list index is the page number, so
	 * analyze must be called for pages 0, 1, 2 and so on in order before sortOrFilterPage reads
	 * them.
	 */
	private Pair<List<Dimension>> pageSizes = new Pair<>(new ArrayList<>(), new ArrayList<>());
	/**
	 * Collects one highlight list per sortOrFilterPage call; exposed through getHighlightProvider.
	 */
	private MultiColumnHighlightProvider highlightProvider = new MultiColumnHighlightProvider();

	/**
	 * Creates a new instance.
	 * @param conf the profile, not used
	 */
	public MultiColumnFilter( IProfile conf ) {
		this();
	}
	
	/**
	 * creates a new instance
	 */
	public MultiColumnFilter(){
		super(MultiColumnPlugin.FILTER_KEY);
		this.pageSizes = new Pair<>(new ArrayList<>(), new ArrayList<>());
	}

	@Override
	public void setTotalPages( int pages, boolean firstSide ) {
		//nothing to do here
	}

	/**
	 * Only the page size is kept; the elements are examined later in sortOrFilterPage.
	 */
	@Override
	public void analyze( int pageNum, Dimension pagesize, List<DrawableElement> pageElements, boolean firstSide ) {
		pageSizes.get(firstSide).add(pagesize);
	}

	@Override
	public List<DrawableElement> sortOrFilterPage( int pageNum, List<DrawableElement> pageElements, boolean firstSide,
		List<CompareDiffGroup> diffGroups ) {
		// Copied because splitIntoRanges sorts the list it is given in place. The caller's list
		// keeps its order, since it is returned unchanged when fewer than two columns are found.
		List<DrawableElement> elements = new ArrayList<>(pageElements);
		
		// Rows: detection-type elements grouped by overlapping vertical extent, with each range
		// extended below by about one line height.
		List<ElementRange> listColumns = ElementRange.splitIntoRanges(elements, true);
		// Images not yet inside any column; merge steps remove entries as they place them, so what
		// is left at the end is unplaced.
		Set<DrawableElement> imageElements = elements.stream().filter(e1 -> e1.getType() == ElementType.Image).collect(Collectors.toCollection(() -> new HashSet<DrawableElement>()));
		List<List<Column>> columns = new ArrayList<>();
		int pageWidth = pageSizes.get(firstSide).get(pageNum).width;
		for (ElementRange row : listColumns){
			List<ElementRange> cols = ElementRange.splitIntoRanges(row.getElements(), false);
			List<Column> cells = new ArrayList<>();
			for (ElementRange col : cols){
				// Cell bounds span the column's horizontal range and the whole row's vertical
				// range.
				Rectangle bounds = new Rectangle2D.Double(col.getStart(), row.getStart(), col.getEnd() - col.getStart(),row.getEnd()-row.getStart()).getBounds();
				
				// Bottom limit is the lowest element edge plus 1.5 lines. E.g. elements ending at
				// y=300 with line height 10 give 315, so a row ending at 330 is cut back to 315.
				int ceil = (int)Math.ceil(col.getElements().stream().mapToDouble(e -> Math.max(e.getBounds().getMinY(), e.getBounds().getMaxY())).max().orElse(bounds.getMaxY())+col.getLineHeight()*1.5);
				
				int minY = col.getElements().stream().mapToInt(e -> (int)LocationUtils.getBounds(e).getMinY()).min().orElse(bounds.y);
				
				if (ceil < bounds.y+bounds.height){
					bounds.height = ceil - bounds.y;
				}
				
				//if the topmost element starts more than half a line below the top edge, move the top edge down
				if (minY > bounds.y+(col.getLineHeight()/2.0)){
					bounds.height = (bounds.height+bounds.y) - minY;
					bounds.y = minY;
				}
				
				cells.add(new Column(bounds, col.getElements(), col.getLineHeight(), pageWidth));
			}
			// A row whose columns each overlap exactly one column of the previous row, or fit
			// inside one, is merged into that row instead of being added. With adjacentOnly false,
			// the previous row needs at least as many columns.
			if (columns.size() > 0 && matchColumns(columns.get(columns.size()-1), cells, false, imageElements)){
				continue;
			}
			columns.add(cells);
		}
		
		//merge the rows until nothing changes anymore
		int rounds = 0;
		// The non-short-circuit | runs all three merge steps in every round; the loop stops only
		// after a round in which none of them changed anything.
		while (mergeAdjacentGroups(imageElements, columns) 
			| mergeSmallGroups(imageElements, columns) 
			| mergeGroups(imageElements, columns)){
		}
		
		//finally merge the remaining adjacent rows
		mergeColumns(imageElements, columns);
		
		List<Column> cols = columns.stream().flatMap(List::stream).collect(Collectors.toList());
		
		// A list is stored for every page, empty when no split is made, so there is exactly one
		// entry per call.
		highlightProvider.addHighlights(firstSide, cols.size() > 1 ? cols : new ArrayList<>());
		
		if (cols.size() <= 1) {
			return pageElements;
		}
		
		for (DrawableElement element : pageElements) {
			// Detection-type elements already belong to their column, and images missing from the
			// set were placed by the merge steps. Every other element, including unplaced images,
			// goes to the nearest column.
			if (isDetectionType(element) || (element.getType() == ElementType.Image && !imageElements.contains(element))){
				continue;
			}
			Rectangle bounds = LocationUtils.getBounds(element);
			Column column = findClosestColumn(cols, bounds);
			// With no column near enough, the page is returned unsorted rather than dropping the
			// element.
			if (column == null){
				PDFCCorePlugin.LOGGER_COMPARE.warn("MultiColumn: No Column for "+element+" on page "+(element.getPageIndex()+1));
				return pageElements;
			}
			column.elements.add(element);
		}
		
		pageElements = new ArrayList<DrawableElement>(cols.size());
		
		for (Column column : cols) {
			// Elements are ordered top to bottom, then left to right, before being grouped.
			Collections.sort(column.elements, ElementSorter.YX_COMPARATOR);
			//the elements of a column are combined into one structure element
			if (column.elements.size() == 1) {
				pageElements.addAll(column.elements);
			} else {
				pageElements.add(
					new StructureElement(ElementType.Paragraph, column.bounds, column.elements, pageNum));
			}
		}
		return pageElements;
	}
	
	/**
	 * Final pass over the rows. A row that is not fully valid is folded into the row above if
	 * matchColumns accepts it, and two consecutive single-column rows are joined. Decrementing i
	 * after a removal compares the merged row with the row that now follows.
	 */
	private static void mergeColumns( Set<DrawableElement> validImages, List<List<Column>> columns ) {
		//merge a row into the previous one if it is not completely valid and matches the previous one
		for (int i=0 ; i < columns.size() ; i++){
			List<Column> cur = columns.get(i);
			
			if (i > 0){
				List<Column> prev = columns.get(i-1);
				
				if (!isAllValid(cur) && matchColumns(prev,cur,true, validImages)){
					columns.remove(i);
					i--;
				}else if (cur.size() == 1 && prev.size() == 1){ //two adjacent rows with a single column each are merged
					prev.get(0).mergeWith(cur.get(0));
					columns.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Each row with more than three columns or any invalid column is either collapsed into one
	 * column, when shouldSplit says so, or has one neighbouring pair joined. Each call therefore
	 * removes at least one column from such a row. Images are redistributed afterwards because the
	 * bounds changed. Returns whether any row changed.
	 */
	private static boolean mergeGroups(Set<DrawableElement> imageElements, List<List<Column>> columns) {
		boolean result = false;
		for (int i = 0; i < columns.size(); i++) {
			List<Column> it_cur = columns.get(i);
			int size = it_cur.size();
			if (size > 3 || !isAllValid(it_cur)) {
				if (size > 1) {
					if (shouldSplit(it_cur)) {
						mergeAllInto(it_cur);
					} else {
						mergeClosestPair(it_cur);
					}
					result = true;
				}
			}
		}

		if (result) {
			distributeElements(imageElements, columns);
		}

		return result;
	}

	/**
	 * Repeatedly folds a row into the row above when that row is small (all valid, at most three
	 * columns) and the current row is not. This also requires shouldSplit to be false for the
	 * current row and matchColumns to accept it. Images are redistributed before each pass;
	 * returns true if any row was removed.
	 */
	private static boolean mergeSmallGroups(Set<DrawableElement> imageElements, List<List<Column>> columns) {
		boolean merged = false;
		int changeCounter = 0;
		boolean changed;
		do {
			changed = false;
			distributeElements(imageElements, columns);

			for (int i = 1; i < columns.size(); i++) {
				List<Column> it_cur = columns.get(i);
				List<Column> it_prev = columns.get(i - 1);
				boolean curSmall = isAllValid(it_cur) && (it_cur.size() <= 3);
				boolean prevSmall = isAllValid(it_prev) && (it_prev.size() <= 3);

				if (!curSmall && prevSmall) {
					if (!shouldSplit(it_cur) && matchColumns(it_prev, it_cur, true, imageElements)) {
						columns.remove(i);
						i--;
						changed = true;
						merged = true;
					}
				}
			}
		} while (changed);

		if (changed) {
			distributeElements(imageElements, columns);
		}

		return merged;
	}

	/**
	 * Folds a row into the row below it when the row has more than three columns, has as many
	 * columns as the next row, or contains an invalid column. For invalid rows, matchColumns skips
	 * its column-count check. Repeats until a pass removes nothing.
	 */
	private static boolean mergeAdjacentGroups(Set<DrawableElement> imageElements, List<List<Column>> columns) {
		boolean merged = false;
		int changeCounter = 1;
		boolean changed;
		do {
			changed = false;
			distributeElements(imageElements, columns);
			for (int i = 0; i < columns.size() - 1; i++) {
				List<Column> it_cur = columns.get(i);
				List<Column> it_next = columns.get(i + 1);
				boolean isInvalid = !isAllValid(it_cur);

				if (it_cur.size() > 3 || it_cur.size() == it_next.size() || isInvalid) {
					if (matchColumns(it_next, it_cur, isInvalid, imageElements)) {
						columns.remove(i);
						i--;
						changed = true;
						merged = true;
					}
				}
			}
		} while (changed);

		if (changed) {
			distributeElements(imageElements, columns);
		}

		return merged;
	}

	/**
	 * True only for rows with more than four columns whose tallest column exceeds four times the
	 * first column's line height. E.g. five columns with line height 12 and tallest 60 give true,
	 * and mergeGroups then merges the whole row into one column.
	 */
	private static boolean shouldSplit( List<Column> cols ) {
		double maxHeight = cols.stream().mapToInt(col -> col.bounds.height).max().getAsInt();
		return (maxHeight > cols.get(0).elementHeight * 4.0 && cols.size() > 4);
	}

	/**
	 * Merges every column into the first and leaves only that one in the list.
	 */
	private static void mergeAllInto( List<Column> cols ) {
		Column column = cols.get(0);
		for (int i = 1; i < cols.size(); i++) {
			Column column2 = cols.get(i);
			column.mergeWith(column2);
		}
		cols.clear();
		cols.add(column);
	}

	/**
	 * Picks the neighbouring pair whose combined span, from the left edge of the first to the
	 * right edge of the second, is smallest. E.g. columns at x 0-100, 120-200 and 210-300 give
	 * spans 200 and 180, so the second and third are merged. Needs at least two columns.
	 */
	private static void mergeClosestPair( List<Column> cols ) {
		int minGap = Integer.MAX_VALUE;
		int mergeIndex = 0;
		for (int i = 1; i < cols.size(); i++) {
			int gap = (int)cols.get(i).bounds.getMaxX() - (int)cols.get(i - 1).bounds.getMinX();
			if (gap < minGap) {
				minGap = gap;
				mergeIndex = i - 1;
			}
		}

		Column first = cols.get(mergeIndex);
		Column second = cols.get(mergeIndex + 1);
		first.mergeWith(second);
		cols.remove(mergeIndex + 1);
	}

	/**
	 * True when no column is invalid, and also for an empty list.
	 */
	private static boolean isAllValid( List<Column> columns ) {
		return !columns.stream().filter(c -> !c.isValid()).findAny().isPresent();
	}

	/**
	 * Places each unplaced image into the first column, in any row, whose bounds fully contain it,
	 * removing it from the set.
	 */
	private static void distributeElements( Set<DrawableElement> imageElements, List<List<Column>> columns ) {
		columns.forEach(cols -> {
			assignElementsToGroup(imageElements, cols);
		});
	}

	private static void assignElementsToGroup( Set<DrawableElement> imageElements, List<Column> cols ) {
		for (Iterator<DrawableElement> it = imageElements.iterator(); it.hasNext();) {
			DrawableElement element = it.next();
			Rectangle bounds = LocationUtils.getBounds(element);
			for (Column col : cols) {
				if (col.bounds.contains(bounds)) {
					it.remove();
					col.addElement(element);
					break;
				}
			}
		}
	}

	/**
	 * Moves every image fully inside col's bounds from the set into col; applyMatch calls it on
	 * copies.
	 */
	private static void assignElementsToColumn( Set<DrawableElement> imageElements, Column col ) {
		for (Iterator<DrawableElement> it = imageElements.iterator(); it.hasNext();) {
			DrawableElement element = it.next();
			Rectangle bounds = LocationUtils.getBounds(element);
			if (col.bounds.contains(bounds)) {
				it.remove();
				col.addElement(element);
			}
		}
	}
	
	/**
	 * Returns <code>true</code> if specified element is used for column detection.
	 *
	 * The multi column detection uses only words, lines and paragraphs.
	 *
	 * @param e element to be checked to take part in multi column detection
	 * @return <code>true</code> if element is used for column detection
	 */
	public static boolean isDetectionType( DrawableElement e ) {
		switch (e.getType()) {
			case TextWord:
			case Paragraph:
			case TextLine:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Computes the end coordinate for an element.
	 *
	 * @param bounds of an element to detect end point
	 * @param vertical {@code true}, if calculating row ranges for columns
	 *
	 * @return the end coordinate
	 */
	public static double getEnd(Rectangle2D bounds, boolean vertical ) {
		// Vertical adds the height divided by 1.1, horizontal adds half the height. E.g. height 11
		// extends the end by 10 or 5.5; Math.abs keeps a negative height from shrinking the range.
		if (vertical) {
			return LocationUtils.getMaxY(bounds) + Math.abs(bounds.getHeight()) / 1.1;
		} else {
			//add a portion of the height to be able catch most indents of the current textwords
			return LocationUtils.getMaxX(bounds) + Math.abs(bounds.getHeight()) / 2.0;
		}

	}
	
	/**
	 * Compares the two lists of columns in the horizontal direction and merges the columns of col into the
	 * matching columns of prev. First each column of col must overlap exactly one column of prev and no column
	 * of prev may be overlapped twice. If that fails, each column of col must lie within a column of prev.
	 *
	 * @param prev the list of columns to merge into
	 * @param col the list of current columns
	 * @param adjacentOnly if {@code false}, prev must not have fewer columns than col
	 * @param imageElements the image elements not yet assigned to a column
	 *
	 * @return {@code true}, if the columns matched and were merged
	 */
	private static boolean matchColumns( List<Column> prev, List<Column> col, boolean adjacentOnly,
		Set<DrawableElement> imageElements ) {
		if (!adjacentOnly && prev.size() < col.size()){
			return false;
		}
		// Every previous column gets an entry, matched or not, so applyMatch re-checks unmatched
		// ones too.
		Map<Column, List<Column>> map = new LinkedHashMap<>();

		prev.forEach(p -> {
			List<Column> ex = map.put(p, new ArrayList<>());
		});

		boolean allexact = true;

		outerloop:
		for (Column it_col : col) {
			double startCOl = it_col.bounds.getMinX();
			double endCol = it_col.bounds.getMaxX();
			int matchCount = 0;
			for (Column it_prev : prev) {
				double start = it_prev.bounds.getMinX();
				double end = it_prev.bounds.getMaxX();

				// Closed-interval overlap on the x axis; a previous column claimed a second time
				// ends the exact pass.
				if ((startCOl <= end && endCol >= start)) {
					List<Column> matches = map.get(it_prev);
					if (matches.size() > 0) {
						allexact = false;
						break outerloop;
					}
					matches.add(it_col);
					matchCount++;
				}
			}
			//each column must overlap exactly one previous column
			if (matchCount != 1) {
				allexact = false;
				break outerloop;
			}
		}

		// If applyMatch rejects the exact mapping, the containment pass below is still tried.
		if (allexact) {
			allexact = applyMatch(map, imageElements);

			if (allexact) {
				return true;
			}
		}

		if (!allexact) {
			map.clear();
			prev.forEach(p -> {
				List<Column> ex = map.put(p, new ArrayList<>());
			});

			outerloop2:
			for (Column it_col : col) {
				// Containment test: e.g. a previous column 0-100 contains 0-100 (1>0, 99<100) but
				// not 0-101. Several columns may land in one previous column, each in the first
				// one that contains it.
				double startCOl = it_col.bounds.getMinX() + 1; //shrink the range by one on each side
				double endCol = it_col.bounds.getMaxX() - 1;

				for (Column it_prev : prev) {
					double start = it_prev.bounds.getMinX();
					double end = it_prev.bounds.getMaxX();

					if (startCOl > start && endCol < end) {
						List<Column> matches = map.get(it_prev);
						matches.add(it_col);

						continue outerloop2;
					}
				}

				//cannot find anyone? it cannot match ...
				return false;
			}
		}

		return applyMatch(map, imageElements);
	}
	
	/**
	 * Builds merged copies and changes nothing until all of them pass. Each previous column is
	 * copied, its matches are merged in, and images inside the new bounds are taken from a private
	 * copy of the image set. The mapping is rejected if a merged column is invalid while its
	 * original or all its matches were valid. A column without matches counts as matched-valid, so
	 * it must come out valid. On success, the originals take the copies' state and the image set
	 * shrinks to the remainder.
	 */
	private static boolean applyMatch( Map<Column, List<Column>> map, Set<DrawableElement> imageElements ) {
		Map<Column, Column> tmp = new HashMap<>();
		Set<DrawableElement> imgElements = new HashSet<>(imageElements);
		for (Map.Entry<Column, List<Column>> it : map.entrySet()) {
			Column key = it.getKey();
			Column newCol = key.copy();
			boolean pa = newCol.isValid();
			boolean pb = true;

			for (Column col : it.getValue()) {
				pb &= col.isValid();

				newCol.mergeWith(col);
			}

			assignElementsToColumn(imgElements, newCol);

			if ((pa || pb) && !newCol.isValid()) {
				return false;
			}

			tmp.put(it.getKey(), newCol);
		}
		
		//ok, we take it.
		for (Map.Entry<Column, Column> c : tmp.entrySet()) {
			// The original Column objects, still held by the row lists, keep their identity while
			// taking over the merged state.
			c.getKey().copyFrom(c.getValue());
		}
		imageElements.clear();
		imageElements.addAll(imgElements);
		
		return true;
	}
	
	/**
	 * Prefers the column with the largest intersection area among those overlapping the element
	 * horizontally. Otherwise it measures distance by relative position: corner to corner for
	 * diagonal placements, edge to edge when directly above, below or beside. Only distances below
	 * one million count; if none does, null is returned.
	 */
	private static Column findClosestColumn( List<Column> columns, Rectangle bounds ) {
		Column bestFit = null;

		int space = -1;
		for (Column col : columns) {
			Rectangle intersection = col.bounds.intersection(bounds);

			if (intersection.width > 0) {
				int intersectionArea = intersection.width * intersection.height;
				if (intersectionArea > space) {
					space = intersectionArea;
					bestFit = col;
				}
			}
		}

		if (bestFit == null) {
			double space2 = 1000000.0;
			for (Column col : columns) {
				int horizontal = bounds.x + bounds.width < col.bounds.x ? -1 : bounds.x > col.bounds.x + col.bounds.width ? 1 : 0;
				double d;
				switch (bounds.y + bounds.height < col.bounds.y ? -1 : bounds.y > col.bounds.y + col.bounds.height ? 1 : 0) {
					case -1: //top of
						switch (horizontal) {
							case -1://left of
								// E.g. an element at 0,0 of size 10x10 and a column at 20,30 lie
								// above-left; the distance from (10,10) to (20,30) is about 22.4.
								d = Point.distance(bounds.getMaxX(), bounds.getMaxY(), col.bounds.getMinX(), col.bounds.getMinY());
								break;
							case 0:
								d = col.bounds.getMinY() - bounds.getMaxY();
								break;
							default://right of
								d = Point.distance(bounds.getMinX(), bounds.getMaxY(), col.bounds.getMaxX(), col.bounds.getMinY());
								break;
						}
						break;
					case 0: //to the side, x is the matter
						switch (horizontal) {
							case -1://left of
								d = col.bounds.getMinX() - bounds.getMaxX();
								break;
							case 1://right of
								d = bounds.getMinX() - col.bounds.getMaxX();
								break;
							default:
								// Ranges that touch on both axes without horizontal overlap count
								// as distance zero.
								d = 0;
								break;
						}
						break;
					default: //bottom of
						switch (horizontal) {
							case -1://left of
								d = Point.distance(bounds.getMaxX(), bounds.getMinY(), col.bounds.getMinX(), col.bounds.getMaxY());
								break;
							case 0:
								d = bounds.getMinY() - col.bounds.getMaxY();
								break;
							default://right of
								d = Point.distance(bounds.getMinX(), bounds.getMinY(), col.bounds.getMaxX(), col.bounds.getMaxY());
								break;
						}
						break;
				}

				if (d < space2) {
					space2 = d;
					bestFit = col;
				}
			}

		}

		return bestFit;
	}

	@Override
	public MultiColumnHighlightProvider getHighlightProvider() {
		return highlightProvider;
	}
	
	/**
	 * 
	 * a class to create difference highlighting tags
	 *
	 */
	private static class MultiColumnHighlightProvider extends BasicHighlightDataImpl{

		public MultiColumnHighlightProvider() {
			super(MultiColumnPlugin.FILTER_KEY);
		}
		
		/**
		 * Columns are labelled Column 1, Column 2 and so on in list order. The list is stored
		 * under the side map's current size, so each call appends the next index.
		 */
		public void addHighlights(boolean firstSide, List<Column> columns) {
			List<HighlightData.Highlight> highlights = new ArrayList<>();
			int numberColumn = 1;
			for(Column c : columns) {
				Rectangle r = c.bounds;
				highlights.add(new HighlightData.Highlight(r.x, r.y, r.width, r.height, "Column "+numberColumn++, HighlightData.Highlight.Appearance.RECTANGLE, OUTLINE_COLOR));
			}
			
			Map<Integer, List<HighlightData.Highlight>> sideCollection = firstSide?getFirst():getSecond();
			sideCollection.put(sideCollection.size(), highlights);
		}
	}

	/**
	 * Candidate column: its area, its elements, the largest line height, the summed element area
	 * and the page width used by isValid.
	 */
	private static class Column {

		private Rectangle bounds;
		private List<DrawableElement> elements;
		private double elementHeight;
		/**
		 * Kept current by addElement and mergeWith for the density check in isValid.
		 */
		private double elementArea = 0.0f;
		private int pageWidth;

		public Column( Rectangle bounds, List<DrawableElement> elements, double lineHeight, int pageWidth ) {
			this.bounds = bounds;
			this.elements = elements;
			this.elementHeight = lineHeight;
			this.pageWidth = pageWidth;
			this.elementArea += computeTotalArea(elements);
		}

		private Column() {
		}

		public void addElement( DrawableElement element ) {
			Rectangle2D normedBounds = LocationUtils.getNormedBounds(element);
			elementArea += normedBounds.getWidth() * normedBounds.getHeight();
			elements.add(element);
		}

		private double computeTotalArea( List<DrawableElement> elements ) {
			double result = 0.0;
			for (DrawableElement e : elements) {
				Rectangle2D bounds2d = LocationUtils.getBounds(e.getBounds());
				result += Math.abs(bounds2d.getWidth() * bounds2d.getHeight());
			}
			return result;
		}

		public void mergeWith( Column col ) {
			// Bounds become the union, elements are appended, the larger line height is kept and
			// the areas add up.
			this.bounds = this.bounds.union(col.bounds);
			this.elements.addAll(col.elements);
			this.elementHeight = Math.max(this.elementHeight, col.elementHeight);
			this.elementArea += col.elementArea;

		}

		/**
		 * Valid needs a height of at least four lines, a width of at least 2/9 of the page, and
		 * element area above 1/4.75 of the bounds area. E.g. page width 600 and line height 10: a
		 * 200x100 column passes the first two checks and needs more than about 4211 of element
		 * area.
		 */
		public boolean isValid() {
			if (bounds.getHeight() < elementHeight * 4.0) {
				return false;
			}
			if (bounds.getWidth() < pageWidth * 0.22222222222222222222) {
				return false;
			}
			return elementArea * 4.75 > bounds.getWidth() * bounds.getHeight();
		}

		@Override
		public String toString() {
			// Strips the class name from Rectangle's text, leaving only the bracketed coordinates.
			return "col " + bounds.toString().substring(bounds.getClass().getName().length())
				+ ", #"+elements.size()
				+", "
				+(isValid() ? "valid" : "INVALID");
		}

		/**
		 * Takes over the other column's references rather than copying them.
		 */
		public void copyFrom( Column col ) {
			this.bounds = col.bounds;
			this.elements = col.elements;
			this.elementHeight = col.elementHeight;
			this.elementArea = col.elementArea;
			this.pageWidth = col.pageWidth;
		}

		/**
		 * Bounds and element list are new objects, so merging into the copy leaves this column
		 * untouched; the elements themselves are shared.
		 */
		public Column copy() {
			Column c = new Column();
			c.bounds = this.bounds.getBounds();
			c.elements = new ArrayList<>(this.elements);
			c.elementHeight = this.elementHeight;
			c.elementArea = this.elementArea;
			c.pageWidth = this.pageWidth;
			return c;

		}

	}
}
