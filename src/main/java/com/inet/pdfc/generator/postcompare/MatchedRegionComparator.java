/*
 * Compares pairs of matched elements from two documents inside a matched region and records their
 * differences as CompareDiffGroup entries in a list supplied by the caller. The expected order is
 * setContext, then compareMatched for each matched pair in document order, then endMatchedRegion.
 * Consecutive pairs whose sorted attribute differences are equal are collected into one pending
 * Modification. Modifications that share a group type are collected into one pending group, and
 * flushChanges and flushModifications close them when the differences or the group type change.
 * Sync groups are added whenever the compared elements move to another page, and per-type
 * comparators plus extension acceptors produce the actual results.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.TypeFilterPostComparerFactory;
import com.inet.pdfc.generator.filter.TypeFilterPostComparerFactory.TypeFilterAcceptor;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.MinifiedDrawableElement;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.IPostComparator.PostCompareResult;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Compares elements of non identic regions.
 * Comparators for further element types are loaded as extensions.
 * 
 */
public class MatchedRegionComparator implements Serializable {
    /**
     * Element types that are really compared; pairs of any other type only update the
     * previous-element state and may produce a sync group.
     */
    private Set<ElementType> enabledElementTypes;

    /**
     * Element types already reported as lacking a comparator, so that warning is logged only once
     * per type for this instance.
     */
    private Set<ElementType> warnedTypes = new HashSet<>();

    private transient TextWordComparator textComparator;
    private transient GeomShapeComparator shapeComparator;
    private transient ImageComparator imageComparator;
    private transient ControlPostComparator controlComparator;
    private transient AnnotationPostComparator annotationComparator;
    /**
     * Extension acceptors keyed by each type they accept; built in init, transient like the
     * comparators, so init must run again after deserialization.
     */
    private transient HashMap<ElementType, List<TypeFilterAcceptor<?>>> acceptorsByType;

    /**
     * Target list for all groups; null outside a matched region, and compareMatched throws while
     * it is null.
     */
    private List<CompareDiffGroup> diffGroups;

    /**
     * Modifications of the group in progress; flushModifications wraps them into one
     * CompareDiffGroup and then starts a new list.
     */
    private List<Modification> pendingModifications = new ArrayList<>();
    /**
     * Sorted attribute differences shared by every pair in pendingFirstElements and
     * pendingSecondElements; null when no modification is being collected.
     */
    private List<AttributeDifference<?>> pendingChanges;
    private List<PagedElement> pendingFirstElements = new ArrayList<>();
    private List<PagedElement> pendingSecondElements = new ArrayList<>();
    /**
     * Group type of the group in progress; null when no group is open.
     */
    private DiffGroup.GroupType pendingGroupType;

    /**
     * Elements that preceded the first pair of the open group, captured when the group starts and
     * used as its before-elements.
     */
    private PagedElement groupBeforeFirst;
    private PagedElement groupBeforeSecond;

    /**
     * Page of the previously seen element in each document; -1 means none is known, which
     * suppresses sync groups.
     */
    private int firstPageIndex = -1;
    private int secondPageIndex = -1;
    private PagedElement lastFirst;
    private PagedElement lastSecond;
    /**
     * Previous words in each document, used to detect spacing changes between consecutive words;
     * cleared at the end of each region.
     */
    private WordElement lastWordFirst;
    private WordElement lastWordSecond;
    /**
     * True only when the configured text styles include spacing.
     */
    private boolean spacingEnabled;

    /**
     * Factor applied to text height to decide whether two words share a line; replaced by the
     * profile value in the constructor.
     */
    private double alignRatio = PDFCProperty.TEXT_ALIGN_RATIO.getDefaultValue().doubleValue();

    public MatchedRegionComparator(IProfile config) {
        // Reads the enabled compare types from the profile and delegates.
        this(config, EnumParser.getConfiguredValues(config, PDFCProperty.COMPARE_TYPES, CompareType.class));
    }

    public MatchedRegionComparator(IProfile config, List<CompareType> compareTypes) {
        // Captured before TEXT may be removed below, so form control types stay enabled even when
        // no text styles are compared. The given list is modified in place.
        boolean forms = compareTypes.contains(CompareType.TEXT);
        // With no text styles configured, text words are not compared at all; otherwise spacing
        // checks are on when the style string contains the spacing style name, ignoring case.
        if (config.getString(PDFCProperty.COMPARE_TEXT_STYLES).isEmpty()) {
            compareTypes.remove(CompareType.TEXT);
        } else {
            spacingEnabled = config.getString(PDFCProperty.COMPARE_TEXT_STYLES).toLowerCase().contains(TextStyleType.SPACING.name().toLowerCase());
        }
        if (!config.getBool(PDFCProperty.COMPARE_LINE_STYLES)) {
            compareTypes.remove(CompareType.LINE); // remove line type if this was disabled
        }
        // Overrides the default alignment ratio with the profile value.
        alignRatio = config.getDouble(PDFCProperty.TEXT_ALIGN_RATIO);
        // Must come after the removals above so that disabled types do not map to enabled element
        // types.
        enabledElementTypes = CompareType.getElementTypesForCompareTypes(compareTypes);
        if (forms) { // add all form related element types if text is compared
            enabledElementTypes.add(ElementType.ControlText);
            enabledElementTypes.add(ElementType.ControlCheckBox);
            enabledElementTypes.add(ElementType.ControlSignature);
        }
        // Creates the transient comparators and merges extension types into the enabled set.
        init(config);
    }

    /**
     * Initializes the object completely.<br>
     * Must be called after an object deserialization.
     * @param config the actual profile
     */
    public void init(IProfile config) {
        textComparator = new TextWordComparator(config);
        shapeComparator = new GeomShapeComparator(config);
        imageComparator = new ImageComparator(config);
        controlComparator = new ControlPostComparator();
        annotationComparator = new AnnotationPostComparator(config);
        acceptorsByType = new HashMap<>();
        // Extension names of the sort filters configured in the profile.
        Set<String> filterWrappers = FilterFactory.getFilters(config).stream().map(ISortFilter::getExtensionName).collect(Collectors.toSet());
        for (TypeFilterPostComparerFactory factory : DynamicExtensionManager.getInstance().get(TypeFilterPostComparerFactory.class)) {
            // A factory whose name is not among the configured filters is skipped when a sort
            // filter factory with that name exists. The lookup throwing IllegalStateException
            // means no such filter exists, and then the acceptors are used anyway.
            if (!filterWrappers.contains(factory.getExtensionName())) {
                try {
                    ServerPluginManager.getInstance().getSingleInstanceByName(ISortFilterFactory.class, factory.getExtensionName(), false);
                    continue;
                } catch (IllegalStateException e) {
                    // no sort filter with this name exists, so the acceptors are used anyway
                }
            }
            // Registers each acceptor under every type it accepts, so a multi-type acceptor
            // appears in several lists.
            for (TypeFilterAcceptor<?> acceptor : factory.getAcceptorList()) {
                for (ElementType type : acceptor.getAcceptedTypes()) {
                    List<TypeFilterAcceptor<?>> list = acceptorsByType.get(type);
                    // The first acceptor for a type also enables that type, so extension types are
                    // compared even when no compare type covers them.
                    if (list == null) {
                        list = new ArrayList<>();
                        enabledElementTypes.add(type);
                        acceptorsByType.put(type, list);
                    }
                    list.add(acceptor);
                }
            }
        }
    }

    /**
     * Initializes this object with the elements before the matched region and a reference to the resulting
     * diffGroups.<br>
     */
    public void setContext(PagedElement e0, PagedElement e1, List<CompareDiffGroup> diffGroups) {
        // These become the before-elements of the first sync or change group in the region.
        lastFirst = e0;
        lastSecond = e1;
        // A null element gives -1, which keeps insertSyncGroup silent until the first compared
        // pair sets a real page index.
        this.firstPageIndex = e0 != null ? e0.getPageIndex() : -1;
        this.secondPageIndex = e1 != null ? e1.getPageIndex() : -1;
        this.diffGroups = diffGroups;
    }

    /**
     * Called when a matched region ends. All data is flushed and reset to initial values.
     */
    public void endMatchedRegion(PagedElement next0, PagedElement next1) {
        // Changes are flushed first so that the last pending element pairs become a Modification
        // before the group holding them is built.
        if (pendingChanges != null) {
            flushChanges();
        }
        if (pendingGroupType != null) {
            // The elements following the region become the after-elements of the final group.
            flushModifications(next0, next1);
        }
        // Ends the region; compareMatched throws until setContext supplies a list again. lastFirst
        // and lastSecond are not reset here.
        diffGroups = null;
        lastWordFirst = lastWordSecond = null;
    }

    /**
     * spaced marks any gap between words, and lineBreak marks a gap that is a change of line. Only
     * spaced is compared between the documents; lineBreak only selects the message key.
     */
    private enum SpacingType {none(false, false), space(true, false), linebreak(true, true);
        private boolean spaced;
        private boolean lineBreak;
        private SpacingType(boolean spaced, boolean lineBreak) {
            this.spaced = spaced;
            this.lineBreak = lineBreak;
        }
    }
    /**
     * Attribute difference that reports an added or removed space or line break
     */
    private static class SpacingDifference extends AttributeDifference<String> {

        private static SpacingDifference createSpacingDifference( boolean added, SpacingType type ) {
            // Builds keys such as PostDiff.space.removed or PostDiff.linebreak.added.
            return new SpacingDifference( "PostDiff." + ( type.lineBreak ? "linebreak" : "space" ) + "." + ( added ? "added" : "removed" ) );
        }

        private SpacingDifference( String valueDiff ) {
            super( TYPE.SPACING, null, null, valueDiff );
        }
    }

    /**
     * Decides whether the gap from prev to me is a line break, a space or nothing.
     */
    private SpacingType classifySpacing( WordElement prev, WordElement me ) {
        Point2D end0 = prev.getEndPoint();
        Point2D start1 = me.getStartPoint();
        // A differing baseline y alone is not enough; the words must also fail the tolerance check
        // in isSameLine.
        if (end0.getY() != start1.getY() && !isSameLine(prev, me)){
            return SpacingType.linebreak;
        }
        TextStyle style0 = prev.getStyle();
        double spaceWidth0 = style0.getWsWidthScaled();
        // A non-positive scaled whitespace width falls back to the word's height.
        if (spaceWidth0 <= 0) {
            spaceWidth0 = Math.abs(prev.getBounds().getHeight());
        }
        TextStyle style1 = me.getStyle();
        double spaceWidth1 = style1.getWsWidthScaled();
        if (spaceWidth1 <= 0) {
            spaceWidth1 = Math.abs(me.getBounds().getHeight());
        }
        // if only one of the fonts has a whitespace character, use its space width for both
        if( spaceWidth0!=spaceWidth1 && style0.getFont().hasWhiteSpace()!=style1.getFont().hasWhiteSpace() ) {
            if( style0.getFont().hasWhiteSpace() ) {
                spaceWidth1 = spaceWidth0;
            } else {
                spaceWidth0 = spaceWidth1;
            }
        }
        // Example: space widths 4 and 6 give a threshold of 6 * 0.8 = 4.8, so a gap of 5 counts as
        // a space and a gap of 4 does not.
        double spaceWidth = Math.max( spaceWidth0, spaceWidth1 ) * 0.8; // have a 20% fault tolerance here
        double actualGap = horizontalGap(prev, me);
        return actualGap > spaceWidth ? SpacingType.space : SpacingType.none;
    }
    
    /**
     * Words whose rotations differ by more than 0.05 are never treated as being on the same line.
     */
    private boolean isSameLine(WordElement e0, WordElement e1) {
        if (Math.abs(e0.getRotation() - e1.getRotation()) > 0.05) {
            return false;
        }
        TextStyle ms0 = e0.getStyle();
        TextStyle ms1 = e1.getStyle();
        // Example: an alignRatio of 0.5 and text heights 10 and 12 give a threshold of 5, so start
        // points at y 100 and 103 lie on the same line.
        double threshold = alignRatio * Math.min(ms0.getTextHeight(), ms1.getTextHeight());
        Point2D start0 = e0.getStartPointX();
        Point2D start1 = e1.getStartPointX();
        if (e0.getRotation() == 0.0) {
            return Math.abs(start0.getY() - start1.getY()) < threshold;
        } else {
            // The rotation is treated as a slope; the expression below measures how far the two
            // start points are apart perpendicular to the baseline.
            double angle = Math.atan(e0.getRotation());

            return Math.abs(Math.sin(angle) * (start1.getX() - start0.getX()) + Math.cos(angle) * (start0.getY() - start1.getY())) < threshold;

        }
    }

    /**
     * Returns a non-negative gap, or 0 when the words overlap.
     */
    private double horizontalGap( WordElement prev, WordElement me ) {
        if( prev.getRotation()==0.0 ) {
            double endX0 = prev.getEndPoint().getX();
            double startX1 = me.getStartPoint().getX();
            // Example: prev spans x 10 to 20 and me spans 25 to 30, which gives 5.
            if( startX1 >= endX0 ) {
                return startX1-endX0;
            }
            // Overlapping ranges, for example me spanning 15 to 30 against prev spanning 10 to 20,
            // count as no gap.
            if( me.getEndPoint().getX()>=prev.getStartPoint().getX() ) {
                return 0.0;
            }
            // Here me lies wholly left of prev, so the call is swapped and measures from me's end
            // to prev's start; for me spanning 0 to 5 this gives 5. The swapped call always takes
            // the first branch, so the recursion stops after one step.
            return horizontalGap(me, prev);
        }
        double totalWidth = Arrays.stream(prev.getCharWidths()).sum();
        // For rotated text, start points closer than prev's total character width are treated as
        // touching.
        if( prev.getStartPointX().distance(me.getStartPointX())<totalWidth ) {
            return 0.0;
        }
        return prev.getEndPoint().distance(me.getStartPointX());
    }

    /**
     * Builds a synthetic word that marks the gap so it can be shown as an added or removed space.
     * It takes prev's page and style and a descendant of prev's element ID.
     */
    private WordElement createSpaceElement( WordElement prev, WordElement me ) {
        Point2D end0 = prev.getEndPoint();
        Point2D start1 = me.getStartPoint();
        TextStyle style0 = prev.getStyle();
        double textHeight = style0.getTextHeight();
        // On a line break, the element is two characters wide: a 5-unit box after prev's end and
        // an additional 5-unit box just before me's start. The heights are the negated text
        // height.
        if( end0.getY() != start1.getY() ) {
            double dif = 5.0;
            // different y coordinates: mark the end of the previous word and the start of the next word
            Rectangle2D.Double bounds = new Rectangle2D.Double(end0.getX(), end0.getY(), dif, -textHeight);
            WordElement newElement = new WordElement( "  ", bounds, prev.getPageIndex(), prev.getStyle(), prev.getElementID().getDescendant());
            bounds = new Rectangle2D.Double( start1.getX()-dif, start1.getY(), dif, -textHeight );
            newElement.setAdditionalBounds( new AdditionalBoundsInfo( bounds, 1 ) );
            newElement.setCharWidths( new double[] { bounds.getWidth(), dif } );
            return newElement;
        }
        // On one line, a single space spans exactly from prev's end to me's start.
        Rectangle2D.Double bounds = new Rectangle2D.Double( end0.getX(), end0.getY(), start1.getX()-end0.getX(), -textHeight );
        WordElement newElement = new WordElement( " ", bounds, prev.getPageIndex(), prev.getStyle(), prev.getElementID().getDescendant());
        newElement.setCharWidths( new double[] { bounds.getWidth() } );
        return newElement;
    }

    /**
     * Runs the matching comparators.
     */
    @SuppressWarnings("unchecked")
    public void compareMatched(DrawableElement first, DrawableElement second) {

        // setContext must have been called, and endMatchedRegion must not have followed it.
        if (diffGroups == null) {
            throw new IllegalStateException("Cannot compared matched elements! Comparator is not in a matched region!");
        }
        // Mismatched pairs are logged and dropped without touching the previous-element state.
        if (first.getType() != second.getType()) {
            PDFCCore.LOGGER_COMPARE.error("compareElements called for inconsistent elements: " + first + " <-> " + second);
            return;
        }
        // Disabled types still advance the page and previous-element state so that sync groups and
        // spacing checks stay correct.
        if (!enabledElementTypes.contains(first.getType())) {
            insertSyncGroup(first, second);
            lastFirst = first;
            lastSecond = second;
            this.firstPageIndex = first.getPageIndex();
            this.secondPageIndex = second.getPageIndex();
            if (first instanceof WordElement) {
                lastWordFirst = (WordElement)first;
                lastWordSecond = (WordElement)second;
            }
            return;
        }
        if (first.getType() == ElementType.TextWord) {
            // A non-null result means the matched words were split into sub-pairs; each is
            // compared on its own, and the unsplit pair is not processed further.
            List<Pair<DrawableElement>> list = textComparator.splitMatchedWords((WordElement)first, (WordElement)second);
            if (list != null) {
                for (Pair<DrawableElement> p : list) {
                    compareMatched(p.get(true), p.get(false));
                }
                return;
            }
        }
        // Spacing is compared only between single-part words; any word with additional bounds
        // skips the check.
        if (spacingEnabled && lastWordFirst != null && lastWordFirst.getAdditionalBounds() == null && lastWordSecond != null && lastWordSecond.getAdditionalBounds() == null && first instanceof WordElement) {
            WordElement firstWord = (WordElement)first;
            WordElement secondWord = (WordElement)second;
            if (firstWord.getAdditionalBounds() == null && secondWord.getAdditionalBounds() == null) {
                SpacingType spacing0 = classifySpacing( lastWordFirst, firstWord );
                SpacingType spacing1 = classifySpacing( lastWordSecond, secondWord );
                // A difference is reported only when exactly one document has a gap; a space in
                // one and a line break in the other are not reported.
                if( spacing0.spaced!=spacing1.spaced ) {
                    List<PagedElement> addedElements = new ArrayList<>();
                    List<PagedElement> removedElements = new ArrayList<>();
                    List<AttributeDifference<?>> spacingChanges = new ArrayList<>();
                    // A gap in the first document only is reported as removed, and the space
                    // element built from its words goes into addedElements. Otherwise the element
                    // built from the second document goes into removedElements and the gap is
                    // reported as added.
                    if( spacing0.spaced ) {
                        addedElements.add( createSpaceElement( lastWordFirst, firstWord ) );
                        spacingChanges.add( SpacingDifference.createSpacingDifference( false, spacing0 ) );
                    } else {
                        removedElements.add( createSpaceElement( lastWordSecond, secondWord ) );
                        spacingChanges.add( SpacingDifference.createSpacingDifference( true, spacing1 ) );
                    }

                    Modification modification = new Modification(GroupType.Modified, addedElements, removedElements, spacingChanges);
                    // The spacing group is added immediately. It spans from the previous words to
                    // the current ones and is independent of the pending group logic below.
                    CompareDiffGroup diffGroup = new CompareDiffGroup( CollectionUtils.toList( modification ), lastWordFirst, lastWordSecond, firstWord, secondWord, GroupType.Modified );
                    diffGroups.add( diffGroup );
                }
            }
        }
        List<PostCompareResult> results = new ArrayList<>();
        switch (first.getType()) {
            case TextWord:
                results.add(textComparator.compareWords((WordElement)first, (WordElement)second, false));
                break;
            case Line:
            case LineHorizontal:
            case LineVertical:
            case Curve:
                results.add(shapeComparator.compareShapes((GeomShape)first, (GeomShape)second, false));
                break;
            case Image:
                results.add(imageComparator.compareElements((ImageElement)first, (ImageElement)second, false));
                break;
            case ControlCheckBox:
            case ControlSignature:
            case ControlText:
                results.add(controlComparator.compareControls((ControlElement)first, (ControlElement)second, false));
                break;
            case Annotation:
                results.add(annotationComparator.compareAnnotations((AnnotationElement)first, (AnnotationElement)second, false));
                break;
            // Types that only have extension acceptors fall through to them; any other type logs a
            // warning once and returns, so it does not update the previous-element state.
            default:
                if (acceptorsByType.containsKey(first.getType())) {
                    break;
                }
                if (!warnedTypes.contains(first.getType())) {
                    PDFCCore.LOGGER_COMPARE.warn("Missing PostComparator for " + first.getType());
                    warnedTypes.add(first.getType());
                }
                return;
        }
        // Acceptors also run for the built-in types when an extension registered them.
        results.addAll(runAcceptors(acceptorsByType.get(first.getType()), first, second));

        // Built-in comparators may return null, and those entries are dropped here.
        results.removeAll(Collections.singleton(null));
        if (results.size() > 0) {
            for (PostCompareResult result : results) {
                if (result.hasInstantDiffs()) {
                    // Instant diffs are final groups and bypass the pending mechanism.
                    diffGroups.addAll(result.getInstantDiffs());
                    // Normal diff groups are collected later.
                }
                List<AttributeDifference<?>> header = result.getChanges();
                if (header != null && !header.isEmpty()) {
                    // Sorting makes the equals check below independent of the order in which
                    // differences were found.
                    Collections.sort(header);
                    // A different group type closes both the pending Modification and the pending
                    // group, and the current pair becomes its after-elements.
                    if (pendingGroupType != null && pendingGroupType != result.getType()) {
                        flushChanges();
                        flushModifications(first, second);
                    }
                    // Same group type but different differences closes only the Modification.
                    // Example: pairs A and B with a font change form one Modification, and pair C
                    // with a color change starts a second one inside the same group.
                    if (pendingChanges != null && !pendingChanges.equals(header)) {
                        flushChanges();
                    }
                    pendingChanges = header;
                    if (pendingChanges != null && pendingChanges.isEmpty()) {
                        pendingChanges = null;
                    }
                    // A new group remembers the elements just before its first pair.
                    if (pendingGroupType == null) {
                        groupBeforeFirst = lastFirst;
                        groupBeforeSecond = lastSecond;
                        pendingGroupType = result.getType();
                    }
                    pendingFirstElements.add(first);
                    pendingSecondElements.add(second);
                }
            }
        } else {
            // A pair without any results ends whatever is pending, and it becomes the
            // after-element of that group.
            flushChanges();
            flushModifications(first, second);
        }
        // The sync group is handled after the comparison so it can see groups that were just
        // added.
        insertSyncGroup(first, second);
        lastFirst = first;
        lastSecond = second;
        this.firstPageIndex = first.getPageIndex();
        this.secondPageIndex = second.getPageIndex();
        if (first instanceof WordElement) {
            lastWordFirst = (WordElement)first;
            lastWordSecond = (WordElement)second;
        }
    }

    @SuppressWarnings("unchecked")
    private List<PostCompareResult> runAcceptors(List<TypeFilterAcceptor<?>> acceptors, DrawableElement first, DrawableElement second) throws IllegalArgumentException {
        List<PostCompareResult> results = new ArrayList<>();

        if (acceptors != null) {
            for (TypeFilterAcceptor<?> el : acceptors) {
                // Acceptor lists are keyed by accepted type, so this check only fails when the
                // list does not match the element's type.
                if (!el.getAcceptedTypes().contains(first.getType())) {
                    throw new IllegalArgumentException("The type of the filter '" + el.getClass().getName() + "' does not match the type of the element.");
                }
                // Every acceptor's result is collected; null results are skipped.
                PostCompareResult result = ((TypeFilterPostComparerFactory.TypeFilterAcceptor<DrawableElement>)el).compareElements(first, second, false);
                if (result != null) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    private void insertSyncGroup(DrawableElement first, DrawableElement second) {
        // we don't have a previous sync group from the start also don't add one if the elements are from the same page
        if (firstPageIndex <= -1 || firstPageIndex == first.getPageIndex() && secondPageIndex == second.getPageIndex() || lastFirst == null || lastSecond == null ) {
            return;
        }
        // Merging is attempted only when the first document moved to a later page, the second
        // document changed page, and a group already exists.
        if (diffGroups.size() > 0 && lastFirst.getPageIndex() < first.getPageIndex() && lastSecond.getPageIndex() != second.getPageIndex()) {
            // if there was a previous group, try to combine the previous and new group if appropriate
            // get previous group
            CompareDiffGroup previousGroup = diffGroups.get(diffGroups.size() - 1);
            // Applies only when the last group is an added/removed or replaced group that ends
            // exactly at the current pair.
            if ((previousGroup.getType() == DiffGroup.GroupType.AddedOrRemoved || previousGroup.getType()==DiffGroup.GroupType.Replaced)// previous group is added/removed or replaced
                    && previousGroup.getAfterFirst() == first && previousGroup.getAfterSecond() == second) { // group ends at the new elements
                // get all elements from previous group
                List<PagedElement> removedElements = previousGroup.getRemovedElements();
                List<PagedElement> addedElements = previousGroup.getAddedElements();
                PagedElement beforeFirst = previousGroup.getBeforeFirst();
                PagedElement beforeSecond = previousGroup.getBeforeSecond();
                // try to get last element and ensure only the last on each document is used
                // pick the lower element
                PagedElement element = pickLower(pickLastOnPage(beforeFirst, removedElements), pickLastOnPage(beforeSecond, addedElements));
                if (element != null) { // if null, all elements were empty
                    // fake bounds directly right of the picked element
                    Rectangle2D elementsBounds = element.getBounds();
                    Rectangle2D.Float fakeBounds =
                            new Rectangle2D.Float((float)(elementsBounds.getX() + elementsBounds.getWidth() + 1), (float)elementsBounds.getY(), (float)elementsBounds.getWidth(),
                                                  (float)elementsBounds.getHeight());
                    // create fake elements
                    lastFirst = new MinifiedDrawableElement(fakeBounds, element.getType(), beforeFirst != null ? beforeFirst.getPageIndex() : firstPageIndex, first.getElementID().getDescendant());
                    lastSecond = new MinifiedDrawableElement(fakeBounds, element.getType(), beforeSecond != null ? beforeSecond.getPageIndex() : secondPageIndex, second.getElementID().getDescendant());

                    // now replace references to the new elements in the previous groups
                    for (int i = diffGroups.size() - 1; i >= 0; i--) {
                        CompareDiffGroup group = diffGroups.get(i);
                        PagedElement after0 = group.getAfterFirst();
                        PagedElement after1 = group.getAfterSecond();
                        boolean done = true;
                        if (after0 == first) {
                            done = false;
                            after0 = lastFirst;
                        }
                        if (after1 == second) {
                            done = false;
                            after1 = lastSecond;
                        }
                        if (done) {
                            break; // all previous have been updated
                        }
                        group.setElementsAfterGroup(after0, after1);
                    }
                }
            }
        }
        // The sync group has empty element lists and runs from the previous (possibly placeholder)
        // elements to the current pair.
        diffGroups.add(new CompareDiffGroup(new ArrayList<>(), new ArrayList<>(), lastFirst, lastSecond, first, second, GroupType.Sync));
    }

    /**
     * Searches the last element on the same page as the given {@link PagedElement} and returns the lower of it and the given element.
     *
     * @param origin the element from the original document
     * @param elements possible location for the last matching element.
     * @return the lower element, the first list element when origin is null, or the given origin when the list is empty or contains no element on the origin's page
     */
    private PagedElement pickLastOnPage(PagedElement origin, List<PagedElement> elements) {
        if (elements == null || elements.size() == 0) {
            return origin;
        }
        if (origin == null) {
            return elements.get(0); // all elements in the list will be from the same document
        }
        int pageIndex = origin.getPageIndex();
        PagedElement elementToUse;
        // Walks backwards so that the last element on the origin's page is found.
        for (int i = elements.size() - 1; i >= 0; i--) {
            elementToUse = elements.get(i);
            if (elementToUse.getPageIndex() == pageIndex) {
                return pickLower(origin, elementToUse);
            }
        }
        return origin;
    }

    /**
     * Picks the element that lies lower on the page, i.e. with the greater y coordinate.
     *
     * @param left the first element, may be null
     * @param right the second element, may be null
     * @return the lower element, the other one when one is null, or null when both are null
     */
    private PagedElement pickLower(PagedElement left, PagedElement right) {
        if (right == null) {
            return left;
        }
        if (left == null) {
            return right;
        }
        // Equal y values return left.
        return left.getBounds().getY() < right.getBounds().getY() ? right : left;
    }

    private void flushModifications(PagedElement next0, PagedElement next1) {
        if (pendingGroupType != null) {
            // do special handling for changed image parts and replace the according modification entries
            List<Modification> removeAfterRun = new ArrayList<>();
            // Modifications containing image part content differences are compared again, and
            // their diff groups are created directly.
            for (Modification mod : pendingModifications) {
                boolean changedImageParts = false;
                for (AttributeDifference<?> attr : mod.getAttributeDifferences()) {
                    if (attr.getInstanceType() == AttributeDifference.TYPE.IMG_PARTCONTENT) {
                        changedImageParts = true;
                        break;
                    }
                }
                if (changedImageParts) {
                    // Only the first affected image of each side is used.
                    ImageElement img0 = (ImageElement)mod.getAffectedElements(true).get(0);
                    ImageElement img1 = (ImageElement)mod.getAffectedElements(false).get(0);
                    PostCompareResult result = imageComparator.compareElements(img0, img1, false);
                    result.createDiffGroups(diffGroups, img0, img1);
                    // the changed image parts are reported by their own diff groups
                    removeAfterRun.add(mod);
                }
            }
            // Those modifications are removed so they are not reported twice.
            pendingModifications.removeAll(removeAfterRun);
            // When every modification was handled as an image part change, no group is added, but
            // the pending state is still reset.
            if (!pendingModifications.isEmpty()) {
                CompareDiffGroup group = new CompareDiffGroup(pendingModifications, groupBeforeFirst, groupBeforeSecond, next0, next1, pendingGroupType);
                diffGroups.add(group);
            }
            pendingModifications = new ArrayList<>();
            pendingGroupType = null;
        }
    }

    private void flushChanges() {
        if (pendingChanges != null && !pendingChanges.isEmpty()) {
            // An added/removed group that carries attribute changes is recorded as Replaced.
            if (pendingGroupType == GroupType.AddedOrRemoved && !pendingChanges.isEmpty()) {
                // force AddedOrRemoved groups with modifications to be handled as Replaces
                pendingModifications.add(new Modification(GroupType.Replaced, pendingFirstElements, pendingSecondElements, pendingChanges));
            } else {
                pendingModifications.add(new Modification(pendingGroupType, pendingFirstElements, pendingSecondElements, pendingChanges));
            }
            // Fresh lists are created so that the lists handed to the Modification are not filled
            // further.
            pendingFirstElements = new ArrayList<>();
            pendingSecondElements = new ArrayList<>();
            pendingChanges = null;
        }
    }
}
