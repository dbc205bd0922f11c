package com.inet.pdfc.filter.multicolumn;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class to support the multi column filter in identifying columns.
 */
public class ElementRange {

	/**
	 * The start of the range.
	 */
	private double start;

	/**
	 * The end of the range.
	 */
	private double end;

	/**
	 * The largest line height of the contained elements.
	 */
	private double lineHeight = 0.0f;

	/**
	 * The list of associated elements.
	 */
	private List<DrawableElement> elements = new ArrayList<DrawableElement>();
	
	/**
	 * Vertical ranges are rounded outward to whole units, with the line height rounded up;
	 * horizontal ranges keep fractions.
	 */
	private ElementRange(DrawableElement firstElement, boolean vertical ) {
		Rectangle2D r1 = firstElement.getBounds();
		setLineHeight(getElementHeight(firstElement));
		setStart(computeStart(r1, vertical, this.lineHeight));
		setEnd(computeEnd(r1, vertical, this.lineHeight));

		if (vertical) {
			setStart(Math.floor(getStart()));
			setEnd(Math.ceil(getEnd()));
			setLineHeight(Math.ceil(getLineHeight()));
		}
		getElements().add(firstElement);
	}
	
	/**
	 * Used by extendOrSplit, which has already rounded the values.
	 */
	private ElementRange(double start, double end, double lineHeight, DrawableElement firstElement) {
		setStart(start);
		setEnd(end);
		setLineHeight(lineHeight);
		getElements().add(firstElement);
	}
	
	/**
	 * Possibly extends the range for the new element. If a gap is found, a new range is returned.
	 *
	 * @param element the element to check
	 * @param vertical {@code true}, if the range is built along the vertical direction
	 *
	 * @return null, if the range was extended, otherwise a new range. That range already contains the new element.
	 *
	 */
	public ElementRange extendOrSplit( DrawableElement element, boolean vertical ) {
		Rectangle2D bounds = element.getBounds();
		double lineHeight = getElementHeight(element);
		double start = computeStart(bounds, vertical, lineHeight);
		double end = computeEnd(bounds, vertical, lineHeight);
		
		if (vertical) {
			start = Math.floor(start);
			end = Math.ceil(end);
			lineHeight = Math.ceil(lineHeight);
		}
		
		double spaceWidth = 0.0;
		if (!vertical){
			//a horizontal gap up to the width of a space does not split the range
			spaceWidth = getSpaceWidth(element);
		}

		// Extends when the element overlaps, when the range has negative extent, or when the gap
		// after the end is at most spaceWidth (0 when vertical). E.g. horizontally, end 200, next
		// start 203 and space width 3 extend the range.
		if ((start <= this.getEnd() && end > this.getStart())
			|| this.getEnd() - this.getStart() < 0.0
			|| start - this.getEnd() <= spaceWidth) {
			//Ok we can extend
			this.setLineHeight(Math.max(this.getLineHeight(), lineHeight));

			this.setStart(Math.min(start, this.getStart()));
			this.setEnd(Math.max(this.getEnd(), end));

			this.getElements().add(element);
			return null;
		}
		// This range stays unchanged; the caller continues with the new one.
		return new ElementRange(start, end, lineHeight, element);
	}

	/**
	 * Returns the width between words. If the element is no words, {@code 0} is returned.
	 * 
	 * @param firstElement a element to check
	 *
	 * @return the width between words
	 */
	private double getSpaceWidth( DrawableElement firstElement ) {
		ElementType type = firstElement.getType();
		if (type == ElementType.TextWord) {
			return ((WordElement) firstElement).getStyle().getMinimumScaledWhiteSpaceSize();
		}

		if (type.isStructuralType()) {
			// Only direct children are checked and the first word child decides; with none, 0 is
			// returned.
			List<? extends DrawableElement> children = ((StructureElement) firstElement).getChildren();
			for (DrawableElement it_ce : children) {
				if (it_ce.getType() == ElementType.TextWord) {
					return ((WordElement) it_ce).getStyle().getMinimumScaledWhiteSpaceSize();
				}
			}
		}
		return 0.0;
	}

	private double getElementHeight( DrawableElement firstElement ) {
		ElementType type = firstElement.getType();
		if (type == ElementType.TextWord) {
			return Math.abs(firstElement.getBounds().getHeight());
		} else if (type.isStructuralType()) {
			// Structures average their children's heights recursively. An empty structure gives 0,
			// which means no padding.
			return ((StructureElement)firstElement).getChildren().stream().mapToDouble(e -> getElementHeight(e)).average().orElse(0.0d);
		}
		return 0.0;
	}

	/**
	 * Returns the elements which contains the range.
	 *
	 * @return the list of elements which are contained in the range.
	 */
	public List<DrawableElement> getElements() {
		return elements;
	}

	/**
	 * Returns the start coordinate.
	 *
	 * @return the start coordinate.
	 */
	public double getStart() {
		return start;
	}

	/**
	 * Sets the start coordinate
	 *
	 * @param start the start coordinate to set
	 */
	public void setStart( double start ) {
		this.start = start;
	}

	/**
	 * Returns the end coordinate.
	 *
	 * @return the end coordinate.
	 */
	public double getEnd() {
		return end;
	}

	/**
	 * Sets the end coordinate
	 *
	 * @param end the end coordinate to set
	 */
	public void setEnd( double end ) {
		this.end = end;
	}

	/**
	 * Returns the largest line height of the elements contained in this range.
	 *
	 * @return the height.
	 */
	public double getLineHeight() {
		return lineHeight;
	}

	/**
	 * Sets the line height of the elements contained in this range.
	 *
	 * @param lineHeight the height to set
	 */
	public void setLineHeight( double lineHeight ) {
		this.lineHeight = lineHeight;
	}

	/**
	 * Compute the range start for the element.
	 *
	 * @param r1 the bounds of the element
	 * @param vertical {@code true}, if the start is computed along the vertical direction
	 * @param lineHeight the line height of the element
	 *
	 * @return the start coordinate
	 */
	public static double computeStart( Rectangle2D r1, boolean vertical, double lineHeight ) {
		// E.g. a word from x 50 to 80 with height 12 spans 44 to 86 horizontally.
		if (vertical) {
			return LocationUtils.getMinY(r1);
		} else {
			//add a portion of the height to be able catch most indents of the current textwords
			return LocationUtils.getMinX(r1) - lineHeight / 2.0;
		}

	}

	/**
	 * Computes the end coordinate for an element.
	 *
	 * @param bounds of an element to detect end point
	 * @param start {@code true}, if calculating row ranges for columns
	 * @param mergeFactor factor for merging lines to columns
	 *
	 * @return the end coordinate
	 */
	public static double computeEnd( Rectangle2D bounds, boolean start, double mergeFactor ) {
		// The parameter named start selects the vertical case, and mergeFactor is the line height.
		// E.g. maxY 100 and height 11 give 110, so a line starting at 108 stays in the row.
		if (start) {
			//check for linebreaks is 11/10
			return LocationUtils.getMaxY(bounds) + mergeFactor / 1.1;
		} else {
			//add a portion of the height to be able catch most indents of the current textwords
			return LocationUtils.getMaxX(bounds) + mergeFactor / 2.0;
		}

	}

	@Override
	public String toString() {
		return "Range: " + getStart() + " -> " + getEnd();
	}

	/**
	 * Split the element into ranges along the vertical or horizontal direction.
	 *
	 * @param elements the elements to split
	 * @param vertical {@code true}, if splitting along the vertical direction
	 *
	 * @return a list of elements
	 */
	public static List<ElementRange> splitIntoRanges( List<DrawableElement> elements, boolean vertical ) {
		// Sorts the caller's list in place: by top edge when vertical, by raw x otherwise.
		Collections.sort(elements, (o1, o2) -> (vertical ? Double.compare(LocationUtils.getMinY(o1.getBounds()), LocationUtils.getMinY(o2.getBounds())) : Double.compare(o1.getX(), o2.getX())));

		List<ElementRange> listColumns = new ArrayList<ElementRange>();
		ElementRange curColumn = null;
		for (DrawableElement e : elements) {

			// Only words, lines and paragraphs form ranges; without any, the result is empty.
			if (!MultiColumnFilter.isDetectionType(e)) {
				continue;
			}

			if (curColumn == null) {
				curColumn = new ElementRange(e, vertical);
				listColumns.add(curColumn);
			} else {
				// Only the newest range can grow, so a range that was split off is closed.
				ElementRange newColumn = curColumn.extendOrSplit(e, vertical);

				if (newColumn != null) {
					listColumns.add(newColumn);
					curColumn = newColumn;
				}
			}
		}

		return listColumns;
	}
}
