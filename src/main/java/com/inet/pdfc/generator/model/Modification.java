package com.inet.pdfc.generator.model;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents a modification that results from the comparison of
 * pdfelements. A modification has the following data
 * <ul>
 * <li>The type of modification that occured, i.e. add, remove, replace,
 * attributeDifference, validationError</li>
 * <li>A list of elements that are saved for both pdfs</li>
 * <li>For every modification there is a list of attributes: For newly created
 * or deleted elements this list is empty and for modifications it may hold
 * differences of the containing attributes e.g., location, color, style,
 * font-face etc.</li>
 * </ul>
 *
 */
@JsonData
@PublicApi
public class Modification implements Serializable {
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 8764787070296351309L;

	/**
	 * All the possible modifications.
	 */
	@PublicApi
	public enum ModificationType {
		/**
		 * Modification, that an element was added to the document.
		 */
		add,
		/**
		 * Modification, that an element was removed from the document.
		 */
		remove,
		/**
		 * Elements were replaced.
		 */
		replace,
		/**
		 * Attributes like color, style, font-face, location, etc.
		 */
		attributeDifference,
		/**
		 * an validation error was detected
		 */
		validationError
	}

	private ModificationType type;

	private List<PagedElement> affectedFirst;
	private List<PagedElement> affectedSecond;
	private List<AttributeDifference<?>> changes;
	private DiffGroup.GroupType sourceType;

	private boolean shouldPageElementMerge = false;

	/**
	 * Transient: not written by Java serialization. A deserialized instance gets false, because
	 * field initializers do not run then.
	 */
	private transient boolean visible = true;

	/**
	 * dummy constructor for serialization.
	 */
	private Modification() {
		// Nothing to do here...

	}

	/**
	 * Create a new modification with the specified data. If one of the elements is
	 * null, then the other element is interpreted as added/removed from the other
	 * pdf.
	 *
	 * @param sourceType    the source type of this modification
	 * @param affectedFirst element of the first pdf
	 * @param affectedOther element of the other pdf
	 * @param changes       list of changed properties. Can be empty.
	 */
	public Modification(DiffGroup.GroupType sourceType, PagedElement affectedFirst, PagedElement affectedOther,
			List<AttributeDifference<?>> changes) {
		// Each non-null element becomes a mutable one-item list and null becomes an empty list.
		// The list constructor runs all type checks first.
		this(sourceType, affectedFirst != null ? new ArrayList<>(Arrays.asList(affectedFirst)) : new ArrayList<>(),
				affectedOther != null ? new ArrayList<>(Arrays.asList(affectedOther)) : new ArrayList<>(), changes);
		// With at least one element present, the checks above are all that apply. Two null
		// elements always throw.
		if (affectedFirst != null || affectedOther != null) {
			return;
		}
		throw new IllegalArgumentException("Cannot create a modification for null-elements!");
	}

	/**
	 * Create a new modification with the specified data. If all elements of a list
	 * are null, then the elements of the other list are to be interpreted as added
	 * or removed.
	 *
	 * This constructor MUST be used for merged modifications.
	 *
	 * @param sourceType    the source type of this modification
	 * @param affectedFirst list of merged elements of the first pdf
	 * @param affectedOther list of merged elements of the other pdf
	 * @param changes       list of changed properties. Can be empty.
	 */
	public Modification(DiffGroup.GroupType sourceType, List<PagedElement> affectedFirst,
			List<PagedElement> affectedOther, List<AttributeDifference<?>> changes) {
		// Null lists become empty mutable lists, so getAffectedElements never returns null.
		if (affectedFirst == null) {
			affectedFirst = new ArrayList<>();
		}
		if (affectedOther == null) {
			affectedOther = new ArrayList<>();
		}

		// sourceType must not be null, because a switch on a null enum throws
		// NullPointerException.
		switch (sourceType) {
		case Replaced:
			this.type = ModificationType.replace;
			break;
		case ValidationError:
			this.type = ModificationType.validationError;
			break;
		case AddedOrRemoved:
			// AddedOrRemoved needs exactly one non-empty side and no attribute changes.
			if (affectedFirst.size() > 0 && affectedOther.size() > 0) {
				throw new IllegalArgumentException(
						"Cannot create a single modification for add AND remove. Create two distinct modifications instead!");
			}
			if (affectedFirst.size() == 0 && affectedOther.size() == 0) {
				throw new IllegalArgumentException(
						"Cannot create an AddOrRemoved modification without any added or removed elements!");
			}
			if (changes != null && !changes.isEmpty()) {
				throw new IllegalArgumentException("Attribute changes are not allow for type 'add' or 'remove' modifications!");
			}
			// Elements only in the first pdf mean remove. Elements only in the other pdf mean add.
			this.type = affectedFirst.size() > 0 ? ModificationType.remove : ModificationType.add;
			break;
		// Every other group type becomes attributeDifference and needs at least one change.
		default:
			if (changes == null || changes.isEmpty()) {
				throw new IllegalArgumentException(
						"A 'attribute change' modification requires a list of attribute changes!");
			}
			this.type = ModificationType.attributeDifference;
			break;
		}

		this.sourceType = sourceType;
		// The lists are kept as given, not copied, so callers share them with this modification.
		this.affectedFirst = affectedFirst;
		this.affectedSecond = affectedOther;
		this.changes = changes;
	}

	/**
	 * Set this modification to substitute possibly underlying data
	 *
	 * @param shouldMerge true: merged iff there are several affected elements; false: ignore the substitution
	 */
	public void setShouldMerge(boolean shouldMerge) {
		this.shouldPageElementMerge = shouldMerge;
	}

	/**
	 * Check if this modification should merge if existing or substitute merged data
	 *
	 * @return true: substitute; false: resolve merged data if possible
	 */
	public boolean isShouldPageElementMerge() {
		return shouldPageElementMerge;
	}

	/**
	 * What modification has taken place?
	 *
	 * @return add/remove/replacement etc.
	 */
	public ModificationType getModificationType() {
		return type;
	}

	/**
	 * The {@link DifferencePages} is computed for the list of merged elements that
	 * form the basis of this modification.
	 *
	 * @param first whether to take the first or second list
	 * @return The DifferencePages instance, or null, if the was an empty list.
	 */
	public DifferencePages getDifferencePages(boolean first) {
		List<PagedElement> elements = getAffectedElements(first);

		if (elements.size() > 0) {
			int min = -1;
			int max = -1;

			for (PagedElement e : elements) {
				// Page indexes are zero-based and DifferencePages gets one-based numbers: indexes
				// 2, 0 and 5 give DifferencePages(1, 6).
				int page = e.getPageIndex() + 1;
				// -1 marks that no element has been seen yet.
				if (min == -1) {
					min = page;
					max = min;
				}
				if (page < min) {
					min = page;
				}
				if (page > max) {
					max = page;
				}
			}

			return new DifferencePages(min, max);
		}
		return null;
	}

	/**
	 * Gets the source type.
	 * 
	 * @return the source type
	 */
	public DiffGroup.GroupType getSourceType() {
		return sourceType;
	}

	/**
	 * Get the affected elements.
	 *
	 * @param first whether the first or the second pdf should be inspected
	 * @return List with elements.
	 */
	public List<PagedElement> getAffectedElements(boolean first) {
		return first ? affectedFirst : affectedSecond;
	}

	/**
	 * Get the content type of the affected element. If the two sites contain
	 * different types, the type of the element in the first PDF is used. If no
	 * elements exists, type 'Text' is assumed.
	 *
	 * @return content type of the changed pdf element, or 'Text' if no elements
	 *         exist. The return value is the base type of the elements.
	 */
	public ElementType getContentType() {
		// Takes the first element of the first list, else of the second, else Text, then reduces
		// it to the base type.
		ElementType type = (affectedFirst.size() > 0) ? affectedFirst.get(0).getType()
				: affectedSecond.size() > 0 ? affectedSecond.get(0).getType() : ElementType.Text;
		return type.getBaseType();
	}

	/**
	 * Returns a list containing all the attribute changes of the modification.
	 * 
	 * @return list of attribute differences
	 */
	public List<AttributeDifference<?>> getAttributeDifferences() {
		return changes;
	}

	/**
	 * Returns an attribute difference of the requested type. The first attribute
	 * difference with the correct type is returned.
	 *
	 * @param type         type of difference
	 * @param         <T> the required type
	 * @return attribute difference of type T or null if none is found
	 */
	public <T extends AttributeDifference<?>> T getAttributeDifference(Class<T> type) {
		if (changes == null || changes.size() == 0) {
			return null;
		}

		for (AttributeDifference<?> diff : changes) {
			// The class must match exactly; subclasses of type are not returned. The cast holds
			// because the class equals type.
			if (type == diff.getClass()) {
				return (T) diff;
			}
		}
		return null;
	}

	/**
	 * Get the message for this modification. The text can be displayed in a report.
	 *
	 * @return message for this modification.
	 */
	public String getMessage() {
		 return new ModificationFormatter().format (this);
	}

	@Override
	public String toString() {
		return getMessage();
	}

	/**
	 * Check whether this elements was identified as visible or invisible
	 *
	 * @return True if this element is visual/has color and size
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Set whether this element is visible or invisible (perhaps after user
	 * modification)
	 *
	 * @param visible new state
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
