package com.inet.pdfc.generator.model;

import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A formatter for PDF modifications.
 * 
 *
 */
public class ModificationFormatter {

	/**
	 * Get the formatted modification text.
	 *
	 * @param m the modification to be formatted
	 * @return formatted modification text
	 */
	public String format(Modification m) {
		if (m == null) {
			return null;
		}

		List<PagedElement> first = m.getAffectedElements(true);
		List<PagedElement> second = m.getAffectedElements(false);
		// Taken from the first list unless it is empty. Mixed base types give null, which prints
		// as "Element".
		ElementType type = getBaseType( first.size() > 0 ? first : second );
		boolean isText = type == ElementType.Text;

		// Plural only for several non-text elements in the first list without page-element merge.
		// Text stays singular because its words are joined into one content string.
		String plural = (first.size() > 1 && !isText && !m.isShouldPageElementMerge()) ? ".plural" : ".singular";
		String typeString = type != null ? type.name() : "Element";
		// Builds a key such as "Prefix.Text.singular".
		String prefix = Msg.getMsg("Prefix." + typeString + plural);

		String contentFirst = getContent(first, isText);
		String contentSecond = getContent(second, isText);

		// check if this is just a move
		AttributeDifference<?> locationChange = isText ? getLocationChange(m) : null;
		// A text location change reports the modification as attributeDifference, whatever its own
		// type.
		Modification.ModificationType modType = (locationChange != null) ? Modification.ModificationType.attributeDifference : m.getModificationType();

		// Merged: only the first element of each side is shown and no attribute list is passed.
		if (m.isShouldPageElementMerge()) {
			if (!first.isEmpty()) {
				List<PagedElement> e = new ArrayList<>();
				e.add(first.get(0));
				contentFirst = getContent(e, isText);
			}
			if (!second.isEmpty()) {
				List<PagedElement> e = new ArrayList<>();
				e.add(second.get(0));
				contentSecond = getContent(e, isText);
			}
			return Msg.getMsg("Modification." + modType + plural, prefix, contentFirst, contentSecond, "");
		}

		List<AttributeDifference<?>> changes = m.getAttributeDifferences();
		String modifications;

		if (locationChange != null) {
			// Copied so the modification's own list keeps its order. The location change is moved
			// last so the position text appended below follows it.
			changes = new ArrayList<>(changes);
			changes.remove(locationChange);
			changes.add(locationChange);
			modifications = getModifications(changes);

			// add position information
			String positionInfo = getPosition(first, second);
			modifications += positionInfo;

		} else {
			// default: just preserve the order from the comparator
			modifications = getModifications(changes);
		}

		// can return without prefix information if possible
		if ((modType != Modification.ModificationType.attributeDifference) && (changes != null) && (!changes.isEmpty())) {
			return modifications;
		}

		return Msg.getMsg("Modification." + modType + plural, prefix, contentFirst, contentSecond, modifications);
	}

	/**
	 * Returns the base type of the given list. If some of the elements have
	 * different types, null is returned.
	 *
	 * @param first list of elements
	 * @return base type or null
	 */
	protected ElementType getBaseType(List<PagedElement> first) {
		ElementType type = null;
		for (PagedElement e : first) {
			ElementType eType = e.getType().getBaseType();
			if (type == null) {
				type = eType;
			} else if (type != eType) {
				return null;
			}
		}
		return type;
	}

	/**
	 * check whether the modification comprises a change in location, which may be
	 * part of any move operation
	 *
	 * @param m modification
	 * @return changed or null if not found
	 */
	protected AttributeDifference<?> getLocationChange(Modification m) {
		if ((m.getAttributeDifferences() != null) && (m.getAttributeDifferences().size() > 0)) {
			for (AttributeDifference<?> d : m.getAttributeDifferences()) {
				// Matched by simple class name only, so a subclass with a different name is not
				// found.
				if ("TextLocationDiff".equals(d.getClass().getSimpleName())) {
					return d;
				}
			}
		}
		return null;
	}

	/**
	 * Format all modifications for display.
	 *
	 * @param modificationList list of modifications
	 * @return string containing all as a list, empty if no modifications are there.
	 */
	protected String getModifications(List<AttributeDifference<?>> modificationList) {
		String modifications = "";
		if ((modificationList != null) && (modificationList.size() > 0)) {
			StringBuilder modBuilder = new StringBuilder();
			for (AttributeDifference<?> mod : modificationList) {
				if (modBuilder.length() > 0) {
					modBuilder.append(", ");
				}
				modBuilder.append(mod.getMessage());
			}
			modifications = modBuilder.toString();
		}
		return modifications;
	}

	/**
	 * Format the content for display.
	 *
	 * @param elements content
	 * @param isText   true, if the affected elements are text elements
	 * @return content text, surrounded by ' ' if not empty.
	 */
	protected String getContent(List<PagedElement> elements, boolean isText) {
		if (elements == null || elements.isEmpty()) {
			return "";
		}

		// Text labels are joined with spaces to read as running text; other labels with ", ". Null
		// labels add nothing.
		String concatString = isText ? " " : ", ";
		StringBuilder content = new StringBuilder();
		for (PagedElement e : elements) {
			if (content.length() > 0) {
				content.append(concatString);
			}
			String label = e.getLabel();
			if (label != null) {
				content.append(label);
			}
		}

		// The quotes are what ModificationFormatterGUI strips in merge mode.
		return content.length() > 0 ? ("'" + content.toString() + "'") : "";
	}

	/**
	 * Format the position from two lists of elements.
	 *
	 * @param elements  first list
	 * @param elements2 second list
	 * @return position as format ( x : y ) -> ( x : y )
	 */
	protected String getPosition(List<PagedElement> elements, List<PagedElement> elements2) {
		// A position needs an element on both sides; otherwise nothing is appended.
		if (elements == null || elements.size() == 0 || elements2 == null || elements2.size() == 0) {
			return "";
		}

		int precise = 3;

		String concatString = " ( ";

		Rectangle2D bounds = elements.get(0).getBounds();
		// new BigDecimal(double) keeps the exact binary value. Rounding to 3 places HALF_UP turns
		// 12.3456 into 12.346 and 7 into 7.000.
		BigDecimal x1 = new BigDecimal(bounds.getX());
		BigDecimal y1 = new BigDecimal(bounds.getY());
		bounds = elements2.get(0).getBounds();
		BigDecimal x2 = new BigDecimal(bounds.getX());
		BigDecimal y2 = new BigDecimal(bounds.getY());

		concatString += x1.setScale(precise, BigDecimal.ROUND_HALF_UP) + " : " + y1.setScale(precise, BigDecimal.ROUND_HALF_UP) + " ) -> ( ";
		concatString += x2.setScale(precise, BigDecimal.ROUND_HALF_UP) + " : " + y2.setScale(precise, BigDecimal.ROUND_HALF_UP) + " )";

		return concatString;
	}

}
