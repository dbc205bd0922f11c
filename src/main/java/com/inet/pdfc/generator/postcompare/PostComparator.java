package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.forms.ImageElement;
import com.inet.pdfc.generator.model.forms.PaintedElement;
import com.inet.pdfc.generator.model.text.PdfWord;

import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.PagedElement;
import inet.elements.controls.PDFControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Compares matched element pairs sequentially and collects the modified groups.
 */
public class PostComparator {
    /**
     * Element types whose pairs are compared. Pairs of any other type are skipped but still
     * resolve a pending sync group.
     */
    private Set<ElementType> enabledTypes;
    /**
     * Unsupported types already logged, so each one is warned about only once.
     */
    private Set<ElementType> warnedTypes = new HashSet<>();

    private TextComparator textComparator;
    private LineComparator lineComparator;
    private ImageElementComparator imageComparator;
    private ControlStateComparator controlComparator;

    private List<DiffGroupImpl> groups;
    private List<Modification> modifications = new ArrayList<>();
    private List<AttributeDifference<?>> currentDifferences; // differences of the current modification
    private List<PagedElement> currentFirstElements = new ArrayList<>(); // first document elements of the current modification
    private List<PagedElement> currentSecondElements = new ArrayList<>(); // second document elements of the current modification
    private DiffGroup.GroupType currentGroupType;

    /**
     * Elements just before the first pair of the open group. They become the group's start
     * elements.
     */
    private DrawableElement groupFirstStart;
    private DrawableElement groupSecondStart;
    /**
     * Sync group still waiting for its after elements. The next comparePair or finishPair fills
     * them in.
     */
    private DiffGroupImpl pendingSyncGroup;

    // page indices of the last compared pair of elements
    private int lastFirstPage = -1;
    /**
     * -1 means no pair has been compared yet. finishPair does not reset it, so a page change is
     * also detected at the first pair of a later match context.
     */
    private int lastSecondPage = -1;
    private DrawableElement previousFirst;
    private DrawableElement previousSecond;

    public PostComparator(IConfiguration configuration) {
        this(configuration, CompareType.getFilters(configuration));
    }

    /**
     * The given list is changed in place when style comparison is off, so it must support remove.
     */
    public PostComparator(IConfiguration configuration, List<CompareType> compareTypes) {
        if (!configuration.getBool(PDFCProperty.COMPARE_TEXT_STYLES)) {
            compareTypes.remove(CompareType.TEXT);
        }
        if (!configuration.getBool(PDFCProperty.COMPARE_LINE_STYLES)) {
            compareTypes.remove(CompareType.LINE);
        }
        enabledTypes = CompareType.getElementTypesForCompareTypes(compareTypes);
        textComparator = new TextComparator(configuration);
        lineComparator = new LineComparator(configuration);
        imageComparator = new ImageElementComparator(configuration);
        controlComparator = new ControlStateComparator();
    }

    /**
     * Set the first and second previous match elements so the first modified elements can become the group start.
     *
     * @param previousFirst  previous matched element in the first document
     * @param previousSecond previous matched element in the second document
     * @param groups         list to write modified groups to
     */
    public void setMatchContext(DrawableElement previousFirst, DrawableElement previousSecond, List<DiffGroupImpl> groups) {
        this.previousFirst = previousFirst;
        this.previousSecond = previousSecond;
        this.groups = groups;
    }

    /**
     * Finish comparison of a set of matches and clean up remaining modifications. Clears all internal references to the elements.
     *
     * @param firstAfterMatch  first element after the last match
     * @param secondAfterMatch second element after the last match
     */
    public void finishPair(DrawableElement firstAfterMatch, DrawableElement secondAfterMatch) {
        // The modification is flushed before the group because flushGroup hands the collected
        // modifications to the group and clears the group type.
        if (currentDifferences != null) {
            flushModification();
        }
        if (currentGroupType != null) {
            flushGroup(firstAfterMatch, secondAfterMatch);
        }
        if (pendingSyncGroup != null) {
            pendingSyncGroup.setAfterElements(firstAfterMatch, secondAfterMatch);
            pendingSyncGroup = null;
        }
        // Ends the matched region. comparePair throws until setMatchContext is called again.
        groups = null;
    }

    /**
     * Whether a match context has been set and not yet finished.
     *
     * @return true if the comparator is in a matched region
     * @see #setMatchContext(DrawableElement, DrawableElement, List)
     */
    public boolean isInMatchedRegion() {
        return groups != null;
    }

    /**
     * Compare identical elements SEQUENTIALLY and write modified groups to the list of groups; the elements MUST be ordered.
     * The comparison context can be ended by {@link #finishPair(DrawableElement, DrawableElement)}.
     *
     * @param first  first element to compare
     * @param second second element to compare, must be of the same type as the first one
     * @see #setMatchContext(DrawableElement, DrawableElement, List)
     */
    public void comparePair(DrawableElement first, DrawableElement second) {
        if (groups == null) {
            throw new IllegalStateException("Cannot compared matched elements! Comparator is not in a matched region!");
        }
        // Runs before any type check, so a skipped pair still becomes the after element of a
        // pending sync group.
        if (pendingSyncGroup != null) {
            pendingSyncGroup.setAfterElements(first, second);
            pendingSyncGroup = null;
        }
        if (!enabledTypes.contains(first.getType())) {
            return;
        }
        if (first.getType() != second.getType()) {
            Logger.getLogger(getClass()).error("compareElements called for inconsistent elements: " + first + " <-> " + second);
            return;
        }

        ElementComparator.ComparisonResult result;
        switch (first.getType()) {
            case TextWord:
                result = textComparator.compare((PdfWord) first, (PdfWord) second, false);
                break;
            case Line:
            case LineHorizontal:
            case LineVertical:
            case Curve:
                result = lineComparator.compare((PaintedElement) first, (PaintedElement) second, false);
                break;
            case Image:
                result = imageComparator.compare((ImageElement) first, (ImageElement) second, false);
                break;
            case ControlText:
            case ControlCheckBox:
            case ControlSignature:
                result = controlComparator.compare((PDFControl) first, (PDFControl) second, false);
                break;
            default:
                if (!warnedTypes.contains(first.getType())) {
                    Logger.getLogger(getClass()).warn("Missing PostComparator for " + first.getType());
                    warnedTypes.add(first.getType());
                }
                return;
        }

        if (result != null) {
            // Sorting lets the equals check below treat the same differences in another order as
            // equal.
            Collections.sort(result.getDifferences());
            // The current pair becomes the after element of the closed group and the start of
            // nothing. The new group starts at previousFirst/previousSecond.
            if (currentGroupType != null && currentGroupType != result.getType()) { // type changed, start a new group
                flushModification();
                flushGroup(first, second);
            }
            // Pairs with equal differences join one modification. A different set starts a new
            // modification in the same group.
            if (currentDifferences != null && !currentDifferences.equals(result.getDifferences())) {
                flushModification();
            }
            currentDifferences = result.getDifferences();
            if (currentGroupType == null) {
                groupFirstStart = previousFirst;
                groupSecondStart = previousSecond;
                currentGroupType = result.getType();
            }
            currentFirstElements.add(first);
            currentSecondElements.add(second);
        } else {
            flushModification();
            flushGroup(first, second);
            // Example: the previous pair was on pages 2/2 and this pair is on 3/2. A Sync group is
            // then added with this pair as removed/added elements.
            if (lastFirstPage > -1 && (lastFirstPage != first.getPageIndex() || lastSecondPage != second.getPageIndex())) {
                // the pair is on other pages than the previous pair; record a sync group
                pendingSyncGroup = new DiffGroupImpl(new ArrayList<>(), new ArrayList<>(), previousFirst, previousSecond, null, null, DiffGroup.GroupType.Sync);
                pendingSyncGroup.getRemovedElements().add(first);
                pendingSyncGroup.getAddedElements().add(second);
                groups.add(pendingSyncGroup);
            }
        }

        // Pairs skipped above (disabled, mismatched or unsupported types) update neither the
        // previous elements nor the page indices.
        previousFirst = first;
        previousSecond = second;
        lastFirstPage = first.getPageIndex();
        lastSecondPage = second.getPageIndex();
    }

    // writes the current list of modifications to the list of groups
    private void flushGroup(DrawableElement firstAfterGroup, DrawableElement secondAfterGroup) {
        if (currentGroupType != null) {
            // The group takes the list itself, so a fresh list is created afterwards rather than
            // clearing it.
            DiffGroupImpl group = new DiffGroupImpl(modifications, groupFirstStart, groupSecondStart, firstAfterGroup, secondAfterGroup, currentGroupType);
            groups.add(group);
            modifications = new ArrayList<>();
            currentGroupType = null;
        }
    }

    // writes the current set of differences for a batch of elements as a modification
    private void flushModification() {
        if (currentDifferences == null) {
            return;
        }
        // Needs currentGroupType, which is why every caller flushes the modification before the
        // group.
        Modification modification = new Modification(currentGroupType, currentFirstElements, currentSecondElements, currentDifferences);
        modifications.add(modification);
        currentFirstElements = new ArrayList<>();
        currentSecondElements = new ArrayList<>();
        currentDifferences = null;
    }
}
