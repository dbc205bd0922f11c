package com.inet.pdfc.generator.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Formatter that uses short descriptions. It is used to format modifications for the comparison GUI.
 * 
 *
 */
@InternalApi
public class ModificationFormatterGUI extends ModificationFormatter {

	private boolean merge;

	/**
	 * @param merge
	 *            if the modifications should be merged.
	 */
	public ModificationFormatterGUI(boolean merge) {
		this.merge = merge;
	}

	@Override
	protected String getContent(List<PagedElement> elements, boolean isText) {
		String content = super.getContent(elements, isText);

		// not necessary for merged elements
		if (merge && content.startsWith("'") && content.endsWith("'")) {
			return content.substring(1, content.length() - 1);
		}

		return content;
	}

	@Override
	public String format(Modification m) {
		if (m == null) {
			return null;
		}

		if (!merge) {
			// Without merge the full, non-short text of the base class is used.
			return super.format(m);
		}

		List<PagedElement> first = m.getAffectedElements(true);
		List<PagedElement> second = m.getAffectedElements(false);
		ElementType typeFirst = getBaseType( first );
		ElementType typeSecond = getBaseType( second );
		boolean firstIsText = typeFirst == ElementType.Text;
		boolean secondIsText = typeSecond == ElementType.Text;
		// Either side being text counts as text, which enables the location check below.
		boolean isText = firstIsText || secondIsText;

		String plural = (first.size() > 1 && !isText && !m.isShouldPageElementMerge()) ? ".plural" : ".singular";

		// Non-text sides show a count instead of labels, e.g. "3 " plus the Type.<name>.Plural
		// message.
		String contentFirst = firstIsText ? getContent(first, true) : count(typeFirst, first.size());
		String contentSecond = secondIsText ? getContent(second, true) : count(typeSecond, second.size());

		// check if this is just a move
		AttributeDifference<?> locationChange = isText ? getLocationChange(m) : null;
		Modification.ModificationType modType = (locationChange != null) ? Modification.ModificationType.attributeDifference : m.getModificationType();

		// merge elements only for a single element
		if (m.isShouldPageElementMerge()) {
			if (!first.isEmpty()) {
				List<PagedElement> e = new ArrayList<>();
				e.add(first.get(0));
				// Under page-element merge, the first element's label replaces the count, even for
				// non-text.
				contentFirst = getContent(e, firstIsText);
			}
			if (!second.isEmpty()) {
				List<PagedElement> e = new ArrayList<>();
				e.add(second.get(0));
				contentSecond = getContent(e, secondIsText);
			}
			// Short keys receive an empty prefix argument.
			return Msg.getMsg("Modification.short." + modType + plural, "", contentFirst, contentSecond, "");
		}

		List<AttributeDifference<?>> changes = m.getAttributeDifferences();
		String modifications;

		if (locationChange != null) {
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
		if (changes != null && !changes.isEmpty()) {
			return modifications;
		}

		// An empty prefix argument, as above. Trimmed so that empty arguments leave no surrounding
		// whitespace.
		return Msg.getMsg("Modification.short." + modType + plural, "", contentFirst, contentSecond, modifications).trim();
	}

	/**
	 * Returns a short description of the change, containing the element type and the number of contained elements.
	 * Intended for merged modifications.
	 *
	 * @param type  element type
	 * @param count number of elements
	 * @return short description, not null
	 */
	protected String count(ElementType type, int count) {
		String typeName = type != null ? type.name() : "Element";
		// A count of 0 or 1 uses the singular prefix message. A null type prints as "Element".
		return count > 1 ? (count + " " + Msg.getMsg("Type." + typeName + ".Plural")) : Msg.getMsg("Prefix." + typeName + ".singular");
	}
}
