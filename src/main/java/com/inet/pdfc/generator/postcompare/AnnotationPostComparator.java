/*
 * Compares two annotation elements attribute by attribute and, for annotations not anchored to
 * text, also compares their appearance pages with a separate page comparison. Attribute
 * differences gather in a list that addDiff creates on first use, so each helper call must be
 * reassigned to diffs. When detailed comparison is off, appearance groups are turned into string
 * differences plus a difference count. When it is on, a changed contents string is added as a
 * replaced word pair placed on the annotation bounds. A null result means nothing differed;
 * otherwise a Modified result carries both lists.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.TextStyleType;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PageDataGenerator;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AbstractColorDiff;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.MiscAttributeDifference;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.strict.StrictDataSource;
import com.inet.pdfc.model.AWTFontInfo;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.TextExtractor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Base implementation used to find differences between annotations.
 */
public class AnnotationPostComparator extends BasePostComparator {

    /**
     * Built from the same profile, so the annotation color check uses the profile's color
     * tolerance.
     */
    private PaintComparator paintComparator;
    /**
     * Read once in the constructor; it selects between summary mode (appearance and contents
     * reduced to attribute differences) and detailed mode (diff groups are kept).
     */
    private boolean detailedComparison;
    /**
     * Kept only to build the TextExtractor used by extractTextDiffs.
     */
    private IProfile profile;

    /**
     * @param profile the comparison settings
     */
    public AnnotationPostComparator( IProfile profile ) {
        this.profile = profile;
        this.paintComparator = new PaintComparator( profile );
        this.detailedComparison = profile.getBool( PDFCProperty.COMPARE_ANNOTATIONS_DETAILED );
    }

    /**
     * Performs a comparison between the passed annotations.
     * 
     * @param first  first element to compare
     * @param second second element to compare
     * @return collection of differences found between the two elements. Should be
     *         <code>null</code> if no differences are found.
     */
    public PostCompareResult compareAnnotations( AnnotationElement first, AnnotationElement second, boolean markAsModified ) {
        // Stays null unless the appearance comparison or the detailed contents change produce
        // groups; a null or empty list counts as no group difference.
        List<CompareDiffGroup> paragraphChanges = null;
        
        // when not in detailed view we check the contents string only
        String firstContent = first.getContents();
        String secondContent = second.getContents();
        // Objects.equals treats two null contents as equal, but null and an empty string count as
        // different.
        boolean textDiff = !Objects.equals( firstContent, secondContent );
        List<AttributeDifference<?>> diffs = null;
        // In summary mode a contents change is a plain attribute difference; in detailed mode it
        // is handled further down as a highlighted word pair instead.
        if( !detailedComparison && textDiff ) {
            diffs = compareAttribute( firstContent, secondContent, "content", diffs );
        }
        // compare other well-known attributes
        diffs = compareAttribute( first.getActionType(), second.getActionType(), "action.type", diffs );
        diffs = compareAttribute( first.getActionTarget(), second.getActionTarget(), "action.target", diffs );
        diffs = compareAttribute( first.getAuthor(), second.getAuthor(), "author", diffs );
        diffs = compareAttribute( first.getSubject(), second.getSubject(), "subject", diffs );
        diffs = compareAttribute( first.getReviewState(), second.getReviewState(), "review", diffs );

        // The appearance comparison runs only when both annotations have an appearance page.
        Page firstPage = first.getAppearance();
        Page secondPage = second.getAppearance();
        if( firstPage != null && secondPage != null ) {
            // Skipped as soon as either annotation is both linked to text and has additional
            // bounds.
            if( ( !first.isLinkedToText() || !first.hasAdditionalBounds() ) && ( !second.isLinkedToText() || !second.hasAdditionalBounds() ) ) {
                // only compare appearance streams of non text linked annotations

                DefaultProfile appearanceProfile = new DefaultProfile();
                // Joins every TextStyleType name with commas, so the appearance comparison checks
                // all text styles no matter what the user's profile enables.
                String pipeStyles = Arrays.asList( TextStyleType.values() ).stream().map( ( TextStyleType s ) -> s.name() ).collect( Collectors.joining( "," ) );
                appearanceProfile.putValue( PDFCProperty.COMPARE_TEXT_STYLES, pipeStyles );
                // The listener discards every chunk; the results are read afterwards through
                // collectResults.
                DataGeneratorListener compareNoning = ( Chunk c ) -> {
                    // NOP
                };
                // Uses the fresh appearance profile rather than the user's profile, so only its
                // defaults and the text style setting apply here.
                PageDataGenerator generator = new PageDataGenerator( appearanceProfile, new StrictDataSource( appearanceProfile ), compareNoning,
                        PdfcSession.getSession().getStoreMap() );
                // true marks the first page as the first side and false marks the second page as
                // the second side.
                generator.enqueuePage( firstPage, true );
                generator.enqueuePage( secondPage, false );
                paragraphChanges = generator.collectResults( true );
                // Adds each annotation's own X/Y to the elements of its side, e.g. a word at (2,3)
                // in the first appearance with the annotation at (100,200) ends up at (102,203).
                shiftGroups( paragraphChanges, first.getX(), first.getY(), second.getX(), second.getY() );
                // Summary mode only; an empty group list leaves diffs untouched and keeps the
                // empty list.
                if( !detailedComparison && paragraphChanges.size() > 0 ) {
                    // summary mode 
                    // - extract string difference
                    List<MiscAttributeDifference> extractTextDiffs = extractTextDiffs( paragraphChanges );
                    for( MiscAttributeDifference diff : extractTextDiffs ) {
                        diffs = addDiff( diffs, diff );
                    }
                    // - add diff messages for micro differences: difference = diffCount
                    String differenceCount = Integer.toString( paragraphChanges.stream().mapToInt( c -> c.getDifferencesCount() ).sum() );
                    diffs = addDiff( diffs, new MiscAttributeDifference( differenceCount, differenceCount, "PostDiff.annotation.appearance" ) );
                    // - don't keep annotation diff (we transformed it into a string diff)
                    paragraphChanges = null;
                }
            }
        }
        // on top of that, add the highlighted content text if it differs
        if( textDiff && detailedComparison ) {
            // Reuses the groups from the appearance comparison so the contents pair is added next
            // to them.
            paragraphChanges = paragraphChanges != null ? paragraphChanges : new ArrayList<>();
            // The contents string carries no font of its own, so a fixed 12 pt sans-serif black
            // style is used for both words.
            AWTFontInfo info = new AWTFontInfo( new Font( Font.SANS_SERIF, Font.PLAIN, 12 ) );
            TextStyle style = new TextStyle( info, 12, Color.BLACK, null );

            // A null contents string becomes an empty word; the bounds are a new rectangle copied
            // from the annotation bounds.
            WordElement firstWord = new WordElement( firstContent != null ? firstContent : "", copyBounds( first ), first.getPageIndex(), style,
                    first.getElementID().getDescendant() );
            WordElement secondWord = new WordElement( secondContent != null ? secondContent : "", copyBounds( second ), second.getPageIndex(), style,
                    second.getElementID().getDescendant() );
            // Gives each character an equal share of the box width so the word can be laid out and
            // highlighted.
            fitCharWidths( firstWord );
            fitCharWidths( secondWord );
            // Inserted at index 0 so the contents replacement comes before any appearance groups.
            paragraphChanges.add( 0, new CompareDiffGroup( CollectionUtils.toList( new PagedElement[] { firstWord } ),
                    CollectionUtils.toList( new PagedElement[] { secondWord } ), null, null, null, null, DiffGroup.GroupType.Replaced ) );
        }
        
        // compare appearance attributes
        Color firstColor = first.getColor();
        Color secondColor = second.getColor();
        // Uses the tolerance-based paint comparison, where two null colors are equal and null
        // against a color is not.
        if( !paintComparator.isEqual( first.getColor(), second.getColor() ) ) {
            diffs = addDiff( diffs, new AnnotationColorDiff( firstColor, secondColor ) );
        }
        // the creation date is only compared if other differences were found
        if( diffs != null ) {
            // Runs only when an attribute difference already exists; a creation date change alone,
            // or next to appearance groups only, is not reported.
            diffs = compareAttribute( first.getCreationDate(), second.getCreationDate(), "creation", diffs );
        }
        // Returning null tells the caller the two annotations are treated as equal.
        if( (diffs == null || diffs.isEmpty()) && (paragraphChanges == null || paragraphChanges.isEmpty()) ) {
            // if no differences were found
            return null;
        }
        return new PostCompareResult( diffs, DiffGroup.GroupType.Modified, paragraphChanges );
    }

    /**
     * Each character gets the same width, e.g. a box 60 wide with label "abc" gives {20, 20, 20};
     * for an empty label the array has length 0, so the division result is never stored.
     */
    private void fitCharWidths( WordElement column ) {
        double[] widths = new double[column.getLabel().length()];
        Arrays.fill( widths, column.getBounds().getWidth() / column.getLabel().length() );
        column.setCharWidths( widths );
    }

    /**
     * Shifts the first-side neighbours and modification elements by the first offset and the
     * second-side ones by the second offset; a null or empty list is left as it is.
     */
    private void shiftGroups( List<CompareDiffGroup> beforeDiffs, double shiftBeforeX, double shiftBeforeY, double shiftAfterX, double shiftAfterY ) {
        if( beforeDiffs == null || beforeDiffs.isEmpty() ) {
            return;
        }
        // The shifting lambdas are built once and reused for every modification in the loop.
        Consumer<PagedElement> beforeShifter = e -> shiftElement( e, shiftBeforeX, shiftBeforeY );
        Consumer<PagedElement> afterShifter = e -> shiftElement( e, shiftAfterX, shiftAfterY );
        for( CompareDiffGroup group : beforeDiffs ) {
            shiftElement( group.getBeforeFirst(), shiftBeforeX, shiftBeforeY );
            shiftElement( group.getAfterFirst(), shiftBeforeX, shiftBeforeY );
            shiftElement( group.getBeforeSecond(), shiftAfterX, shiftAfterY );
            shiftElement( group.getAfterSecond(), shiftAfterX, shiftAfterY );
            for( Modification m : group.getModifications() ) {
                m.getAffectedElements( true ).forEach( beforeShifter );
                m.getAffectedElements( false ).forEach( afterShifter );
            }
        }
    }

    /**
     * Anything that is not a DrawableElement, null included, is left unmoved.
     */
    private void shiftElement( PagedElement element, double dx, double dy ) {
        if( !(element instanceof DrawableElement) ) {
            return;
        }
        DrawableElement drawable = (DrawableElement)element;
        drawable.setX( dx + drawable.getX() );
        drawable.setY( dy + drawable.getY() );
    }

    /**
     * Returns a new rectangle with the same x, y, width and height as the element bounds.
     */
    private Rectangle2D.Double copyBounds( DrawableElement element ) {
        Rectangle2D bounds = element.getBounds();
        return new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() );
    }

    /**
     * Checks within the given modifications for changes of type textword to textword.
     * If such are found the text of each such change is added as a new attribute difference.
     * All groups used to extract the text changes are then removed from the original result groups.
     * 
     * @param paragraphChanges the groups found in the appearance streams
     * @return new attribute differences which can minimize the negative effect of the appearance changes if only in text was changed.
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private List<MiscAttributeDifference> extractTextDiffs( List<CompareDiffGroup> paragraphChanges ) {
        // Modifies the list it is given: a group is removed as soon as one of its modifications is
        // a text word change, even if it holds other modifications. The ListIterator is what
        // allows removal during the loop; removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        List<MiscAttributeDifference> textDiffs = new ArrayList<>();
        for( ListIterator<CompareDiffGroup> currentGroups = paragraphChanges.listIterator(); currentGroups.hasNext(); ) {
            CompareDiffGroup currentGroup = currentGroups.next();
            List<Modification> modifications = currentGroup.getModifications();
            boolean removeGroup = false;
            for( Modification modification : modifications ) {
                switch( modification.getModificationType() ) {
                // Attribute and validation modifications are never turned into text differences.
                case attributeDifference:
                case validationError:
                    break;
                default:
                    if( isTextWordModification( modification ) ) {
                        TextExtractor extractor = new TextExtractor( this.profile );
                        // The true side gives the first document's text and the false side gives
                        // the second's; both strings become one content difference.
                        String firstContent = extractor.createPageDescription( (List)modification.getAffectedElements( true ) ).getContent();
                        String secondContent = extractor.createPageDescription( (List)modification.getAffectedElements( false ) ).getContent();
                        textDiffs.add( new MiscAttributeDifference( firstContent, secondContent, "PostDiff.annotation.content" ) );
                        removeGroup = true;
                    }
                    break;
                }
            }
            if( removeGroup ) {
                currentGroups.remove();
            }
        }
        return textDiffs;
    }

    /**
     * True only when both sides hold elements and every element on each side has the TextWord base
     * type; an empty side yields null and therefore false.
     */
    private boolean isTextWordModification( Modification modification ) {
        ElementType typeBefore = getBaseType( modification.getAffectedElements( true ) );
        ElementType typeAfter = getBaseType( modification.getAffectedElements( false ) );
        return typeBefore == ElementType.TextWord && typeAfter == ElementType.TextWord;
    }

    /**
     * if the element type differs, <code>null</code> is returned.
     * 
     * @param elements an array of elements
     * @return The common base type of the given elements.
     */
    protected ElementType getBaseType( List<PagedElement> elements ) {
        // Returns null for an empty list or for mixed types, e.g. [TextWord, TextWord] gives
        // TextWord and [TextWord, Image] gives null.
        ElementType result = null;
        for( PagedElement current : elements ) {
            ElementType currentBaseType = current.getType().getBaseType();
            if( result == null ) {
                result = currentBaseType;
            } else if( result != currentBaseType ) {
                return null;
            }
        }
        return result;
    }

    /**
     * The name becomes the message key suffix, e.g. "author" gives "PostDiff.annotation.author";
     * equal values, including two nulls, add nothing.
     */
    private List<AttributeDifference<?>> compareAttribute( Object firstValue, Object otherValue, String name, List<AttributeDifference<?>> diffs ) {
        if( !Objects.equals( firstValue, otherValue ) ) {
            diffs = addDiff( diffs, new MiscAttributeDifference( firstValue, otherValue, "PostDiff.annotation." + name ) );
        }
        return diffs;
    }

    /**
     * A color difference of type MISC reported under the "PostDiff.annotation.color" message key.
     */
    public static class AnnotationColorDiff extends AbstractColorDiff {

        public AnnotationColorDiff( Paint first, Paint second ) {
            super( AttributeDifference.TYPE.MISC, first, second, "PostDiff.annotation.color" );
        }
    }

    @Override
    public PostCompareResult compareElements( PagedElement first, PagedElement second, boolean markAsModified ) {
        // The casts throw ClassCastException if either element is not an AnnotationElement.
        return compareAnnotations( (AnnotationElement)first, (AnnotationElement)second, markAsModified );
    }
}
