/*
 * Goes once through an ordered list of diff groups and joins two neighbouring added-or-removed
 * groups when together they describe one element that swapped places with its neighbour.
 * Neighbours are groups where the elements after the earlier group are, by identity, the elements
 * before the later one on both sides. A merge deletes the later group from the list, extends the
 * earlier one by the boundary element and moves its after-bounds. Every group also passes through
 * markAsReplaced, which turns a group into Replaced when both sides are non-empty, have equal
 * counts of each non-text element type and use one font per side.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.generator.continuous.ContinuousPdfComparator;
import com.inet.pdfc.generator.continuous.ElementEquivalence;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.IDiffGroupBounds;
import com.inet.pdfc.generator.model.TypedDiffGroup;
import com.inet.pdfc.generator.model.text.PdfWord;

import inet.FontInfoCache;
import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.util.Iterator;
import java.util.List;

/**
 * Merge adjacent DiffGroups if the element in one DiffGroup is similar to the element in the other DiffGroup.
 * 
 * 
 */
public class DiffGroupMerger {

    /**
     * Decides whether two drawable elements are similar enough to count as the same element.
     */
    private ElementEquivalence elementMatcher;

    /**
     * @param elementMatcher to compare elements to find they are similar.
     */
    public DiffGroupMerger( ElementEquivalence elementMatcher ) {
        this.elementMatcher = elementMatcher;
    }

    /**
     * Uses a tolerance comparator with the default configuration.
     */
    public DiffGroupMerger() {
        // Falls back to the tolerance comparator configured with default settings.
        this.elementMatcher = new ContinuousPdfComparator.ToleranceElementComparator( new DefaultConfiguration() );
    }

    /**
     * Merge adjacent DiffGroups if the elements are similar.
     * 
     * @param diffList the groups to merge
     */
    public void mergeAdjacentGroups( List<? extends TypedDiffGroup> diffList ) {
        // Removal goes through the iterator, so the list must support Iterator.remove.
        Iterator<? extends TypedDiffGroup> iterator = diffList.iterator();
        TypedDiffGroup lastDiff = null;
        while( iterator.hasNext() ) {
            TypedDiffGroup diff = iterator.next();
            if( lastDiff == null ) {
                // first diff
                markAsReplaced( diff );
                lastDiff = diff;
                continue;
            }
            // Avoid test with not neighbor groups
            IDiffGroupBounds boundsCurrent = diff.getBoundingElements();
            IDiffGroupBounds boundsLast = lastDiff.getBoundingElements();
            // Bounds are compared by identity, so only groups that share the very same boundary
            // elements on both sides count as neighbours.
            if( boundsCurrent.getBeforeFirst() != boundsLast.getAfterFirst()
                || boundsCurrent.getBeforeSecond() != boundsLast.getAfterSecond()
                || !( boundsCurrent.getBeforeFirst() instanceof DrawableElement )
                || !( boundsCurrent.getBeforeSecond() instanceof DrawableElement )
                || diff.getType() != GroupType.AddedOrRemoved || lastDiff.getType() != GroupType.AddedOrRemoved ) {
                markAsReplaced( diff );
                lastDiff = diff;
                continue;
            }
            DrawableElement beforeFirst = (DrawableElement)boundsCurrent.getBeforeFirst();
            DrawableElement beforeSecond = (DrawableElement)boundsCurrent.getBeforeSecond();
            // Previous group inserts one element and this group deletes one: merge only if the
            // element just before this group on the second side matches the inserted one, and the
            // element before it on the first side does not match the deleted one.
            if( lastDiff.getRemovedElements().size() == 0 && lastDiff.getAddedElements().size() == 1
                && diff.getRemovedElements().size() == 1 && diff.getAddedElements().size() == 0 ) {
                // replaced: original 1 added, left added elements == this 1 removed and they are equal elements
                DrawableElement addedSecond = (DrawableElement)diff.getRemovedElements().get( 0 );
                if( !elementMatcher.isEqual( beforeSecond, (DrawableElement)lastDiff.getAddedElements().get( 0 ) )
                    || elementMatcher.isEqual( beforeFirst, addedSecond ) ) {
                    markAsReplaced( diff );
                    lastDiff = diff;
                    continue;
                }
                // After merging, lastDiff is kept, so the next group is tested against the
                // enlarged group with its new after-bounds.
                iterator.remove();
                lastDiff.getRemovedElements().add( beforeFirst );
                // The merged group now ends after the deleted element on the first side, and where
                // the previous group ended on the second side.
                lastDiff.setAfterElements( addedSecond, boundsLast.getAfterSecond() );
                markAsReplaced( lastDiff );
                markAsReplaced( diff );
            } else if( lastDiff.getRemovedElements().size() == 1 && lastDiff.getAddedElements().size() == 0
                       && diff.getRemovedElements().size() == 0 && diff.getAddedElements().size() == 1 ) {
                // replaced: original 1 removed, left removed element == this 1 added and they are equal elements
                DrawableElement removedFirst = (DrawableElement)diff.getAddedElements().get( 0 );
                // Mirror case: previous group deletes one element and this group inserts one, with
                // first and second sides swapped in the checks.
                if( !elementMatcher.isEqual( beforeFirst, (DrawableElement)lastDiff.getRemovedElements().get( 0 ) )
                    || elementMatcher.isEqual( beforeSecond, removedFirst ) ) {
                    markAsReplaced( diff );
                    lastDiff = diff;
                    continue;
                }
                iterator.remove();
                lastDiff.getAddedElements().add( beforeSecond );
                lastDiff.setAfterElements( boundsLast.getAfterFirst(), removedFirst );
                markAsReplaced( lastDiff );
                markAsReplaced( diff );
            } else {
                markAsReplaced( diff );
                lastDiff = diff;
                continue;
            }
        }
    }

    /**
     * Mark an added-or-removed group with elements on both sides as replaced if both sides have the same element
     * type counts and uniform fonts.
     * 
     * @param diffGroup the group to check
     */
    public void markAsReplaced( TypedDiffGroup diffGroup ) {
        // Only added-or-removed groups are reclassified; every other type stays as it is.
        if( diffGroup.getType() != GroupType.AddedOrRemoved ) {
            return;
        }

        // A group with elements on one side only stays a pure addition or removal.
        if( diffGroup.getRemovedElements().size() == 0 || diffGroup.getAddedElements().size() == 0 ) {
            return;
        }

        if( !hasSameElementTypeCounts( diffGroup ) ) {
            return;
        }

        if( !hasUniformFonts( diffGroup ) ) {
            return;
        }

        diffGroup.setType( GroupType.Replaced );
    }

    /**
     * @param diffGroup the group to check
     * @return <code>false</code> if text elements are there different fonts, else <code>true</code>
     */
    private boolean hasUniformFonts( DiffGroup diffGroup ) {
        // Each side is checked on its own, so the removed side may use a different font than the
        // added side.
        return isUniformFont( diffGroup.getRemovedElements() ) && isUniformFont( diffGroup.getAddedElements() );
    }

    private boolean isUniformFont( List<PagedElement> pagedElements ) {
        // NaN and null act as "no reference yet"; the first word seeds them, and a word whose
        // style has a NaN size or null font info leaves them unset so the next word seeds them
        // instead.
        float fontSize = Float.NaN;
        FontInfoCache.FontInfo fontInfo = null;
        for( PagedElement element : pagedElements ) {
            if( element instanceof PdfWord ) {
                PdfWord word = (PdfWord)element;
                // Elements that are not words are skipped, so a side without words counts as
                // uniform.
                if( Float.isNaN( fontSize ) || fontInfo == null ) {
                    fontSize = word.getStyle().getFontSize();
                    fontInfo = word.getStyle().getFontInfo();
                } else {
                    // Sizes must match exactly as floats, and font info is compared with its own
                    // equals.
                    if( fontSize != word.getStyle().getFontSize() || !fontInfo.equals( word.getStyle().getFontInfo() ) ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean hasSameElementTypeCounts( DiffGroup diffGroup ) {
        for( ElementType elemType : ElementType.values() ) {
            // Text elements are left out, so sides may hold different numbers of words; for
            // example 2 images and 3 words against 2 images and 5 words passes, while 1 image
            // against 0 fails.
            if( elemType == ElementType.Text || elemType == ElementType.TextWord ) {
                continue;
            }
            int count1 = 0;
            for( PagedElement elem : diffGroup.getRemovedElements() ) {
                if( elem.getType() == elemType ) {
                    count1++;
                }
            }
            int count2 = 0;
            for( PagedElement elem : diffGroup.getAddedElements() ) {
                if( elem.getType() == elemType ) {
                    count2++;
                }
            }
            if( count1 != count2 ) {
                return false;
            }
        }
        return true;
    }

}
