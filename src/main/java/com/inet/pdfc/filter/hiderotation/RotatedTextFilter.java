package com.inet.pdfc.filter.hiderotation;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TextElement;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Removes rotated text elements and immediate duplicates of elements.
 * <p>
 * The profile recommendation suggests this filter if rotated text appears at nearly the same position and rotation
 * on more than half of the analyzed pages, either as a large centered diagonal label or as similar text.
 */
public class RotatedTextFilter extends SortFilterBase {

    static final String FILTERS_CONFIGURATION_KEY = "HIDEROTATEDTEXT"; //$NON-NLS-1$

    private static final double ROTATION_TOLERANCE = Math.toRadians( 1 );

    private static final double SKEW_TOLERANCE = Math.toRadians( 5 );

    private static final int ANALYSIS_PAGE_LIMIT = 10;

    /**
     * Candidates and similar-text checks need at least this many characters, so short rotated
     * fragments never form a group.
     */
    private static final long MIN_ROTATED_CHARACTERS = 4;

    private static final double CENTER_TOLERANCE = 0.1;

    /**
     * This is a relative tolerance; for example, about 12 points on a 612 point wide page.
     */
    private static final double GROUP_POSITION_TOLERANCE = 0.02;

    /**
     * Similarity is 1 minus the edit distance over the longer length, so 1 edit in 12 characters
     * gives 0.92.
     */
    private static final double TEXT_SIMILARITY_THRESHOLD = 0.65;

    private static final Pattern WHITESPACE = Pattern.compile( "\\s+" ); //$NON-NLS-1$

    /**
     * Pages analyzed per document since the last reInit. The majority check is based on this
     * count.
     */
    private int firstCount;

    private int otherCount;

    private boolean firstFinished;

    private boolean otherFinished;

    /**
     * A candidate joins the first group whose founding candidate it matches.
     */
    private final List<TextGroup> firstGroups = new ArrayList<>();

    private final List<TextGroup> otherGroups = new ArrayList<>();

    /**
     * Creates a new {@link RotatedTextFilter}.
     */
    public RotatedTextFilter() {
        super( FILTERS_CONFIGURATION_KEY );
    }

    @Override
    public List<DrawableElement> sortOrFilterPage( int pageIndex, List<DrawableElement> elements,
                                                   boolean firstdoc, List<CompareDiffGroup> compareNodes ) {
        List<DrawableElement> newElements = new ArrayList<>( elements.size() );

        DrawableElement before = null;
        for( DrawableElement element : elements ) {
            // A chain of identical elements collapses to its first one, because each removed
            // duplicate becomes the new comparison base.
            if( isDuplicate( element, before ) ) {
                before = element;
                continue;
            }
            if( isRotatedElement( element ) ) {
                // Reset so the element after a removed rotated word is not compared with it.
                before = null;
                continue;
            }
            newElements.add( element );
            before = element;
        }

        return newElements;
    }

    @Override
    public void analyze( int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean first ) {
        // The base analyze runs before the checks, so it sees every page even after the
        // recommendation is finished.
        super.analyze( pageIndex, pageSize, elements, first );
        // Only pages with index 0 to 9 are sampled.
        if( isProfileRecommendationFinished( first ) || pageIndex >= ANALYSIS_PAGE_LIMIT ) {
            return;
        }
        incrementCount( first );
        addCandidates( pageIndex, pageSize, elements, first );
    }

    @Override
    public @Nonnull List<DrawableElement> analyzeProfileRecommendation( int pageIndex, @Nonnull Dimension pageSize,
                                                                        @Nonnull List<DrawableElement> elements,
                                                                        boolean first ) {
        analyze( pageIndex, pageSize, elements, first );
        // Unlike sortOrFilterPage, this does not drop duplicates and does not modify the given
        // structures.
        return removeRotatedElements( elements );
    }

    @Override
    public boolean isRunInProfileRecommendationPrefetch() {
        return true;
    }

    @Override
    public boolean isProfileRecommendationFinished( boolean first ) {
        return first ? firstFinished : otherFinished;
    }

    @Override
    public void finishProfileRecommendation( boolean first ) {
        if( first ) {
            firstFinished = true;
        } else {
            otherFinished = true;
        }
    }

    @Override
    public @Nullable Map<PDFCProperty<?>, String> getRecommendedProfileValues( boolean first ) {
        // A null result means analysis is not finished. An empty map means it is finished and
        // nothing is recommended.
        if( !isProfileRecommendationFinished( first ) ) {
            return null;
        }
        if( !hasSupportedGroup( first ) ) {
            return Collections.emptyMap();
        }

        return Collections.singletonMap( PDFCProperty.FILTERS, FILTERS_CONFIGURATION_KEY );
    }

    @Override
    public void reInit( IProfile profile ) {
        // All per-document state is cleared so a new run does not count pages or groups of the
        // previous one.
        super.reInit( profile );
        firstCount = 0;
        otherCount = 0;
        firstFinished = false;
        otherFinished = false;
        firstGroups.clear();
        otherGroups.clear();
    }

    /**
     * Returns true if the current element is an immediate duplicate of the previous element.
     */
    private boolean isDuplicate( DrawableElement element, DrawableElement before ) {
        // Images are never duplicates, and elements of different type never match.
        if( before == null || element.getType() != before.getType() || before.getType() == ElementType.Image ) {
            return false;
        }
        if( before.getCompareHash() != element.getCompareHash() ) {
            return false;
        }
        Rectangle2D beforeBounds = before.getBounds();
        Rectangle2D bounds = element.getBounds();
        // Width, height, x and y must each agree within 1 unit.
        if( Math.abs( beforeBounds.getWidth() - bounds.getWidth() ) > 1 ) {
            return false;
        }
        if( Math.abs( beforeBounds.getHeight() - bounds.getHeight() ) > 1 ) {
            return false;
        }
        if( Math.abs( beforeBounds.getX() - bounds.getX() ) > 1 ) {
            return false;
        }
        if( Math.abs( beforeBounds.getY() - bounds.getY() ) > 1 ) {
            return false;
        }

        // Text types must also have equal content. Other types need only an equal hash and bounds.
        switch( element.getType() ) {
            case Text:
                if( !((TextElement)element).getText().equals( ((TextElement)before).getText() ) ) {
                    return false;
                }
                break;
            case TextWord:
                if( !((WordElement)element).getCompareWord().equals( ((WordElement)before).getCompareWord() ) ) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Returns true if the current element is rotated text or a structure whose children are all filtered.
     * Filtered children of a structure are removed from it.
     */
    private boolean isRotatedElement( DrawableElement element ) {
        if( element.getType() == ElementType.TextWord || element.getType() == ElementType.Text ) {
            if( element instanceof TextElement && ((TextElement)element).getRotation() != 0 ) {
                return true;
            }
            if( element instanceof WordElement && ((WordElement)element).getRotation() != 0 ) {
                return true;
            }
        }
        if( element.getType().isStructuralType() ) {
            // The children go through the same rules, duplicate removal included. A structure that
            // starts with no children is kept, because the sizes do not differ.
            List<DrawableElement> children = ((StructureElement)element).getChildren();
            List<DrawableElement> filteredChildren = sortOrFilterPage( 0, children, true, null );
            if( filteredChildren.size() != children.size() ) {
                if( filteredChildren.size() == 0 ) {
                    return true;
                }
                // The structure's own child list is replaced in place, so the caller's structure
                // is changed.
                children.clear();
                children.addAll( filteredChildren );
            }
        }
        return false;
    }

    /**
     * Returns a copy of the given structure without rotated text elements, or the given list if nothing was removed.
     */
    private @Nonnull List<DrawableElement> removeRotatedElements( @Nonnull List<DrawableElement> elements ) {
        List<DrawableElement> result = new ArrayList<>( elements.size() );
        boolean changed = false;
        for( DrawableElement element : elements ) {
            if( isRotatedText( element ) ) {
                changed = true;
                continue;
            }
            // New structures are built instead of clearing children, so the input tree is left
            // unchanged.
            if( element instanceof StructureElement ) {
                StructureElement structure = (StructureElement)element;
                List<DrawableElement> children = removeRotatedElements( structure.getChildren() );
                if( children != structure.getChildren() ) {
                    changed = true;
                    if( children.isEmpty() ) {
                        continue;
                    }
                    result.add( new StructureElement( structure.getType(), structure.getBounds(), children,
                                                      structure.getPageIndex(), structure.getElementID(),
                                                      structure.getTagElement() ) );
                    continue;
                }
            }
            result.add( element );
        }
        // Returning the same list when nothing changed lets the recursive caller detect an
        // unchanged structure by identity.
        return changed ? result : elements;
    }

    /**
     * Returns true if this leaf element itself is rotated text.
     */
    private boolean isRotatedText( DrawableElement element ) {
        if( element.getRotation() == 0 ) {
            return false;
        }
        return element instanceof TextElement || element instanceof WordElement;
    }

    /**
     * Count the pages that were checked for rotated text on the first and second document.
     */
    private void incrementCount( boolean first ) {
        if( first ) {
            firstCount++;
        } else {
            otherCount++;
        }
    }

    /**
     * Collects the rotated text candidates of the page and groups them by position and rotation.
     */
    private void addCandidates( int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean first ) {
        // A page without size would give undefined relative centers.
        if( pageSize.width <= 0 || pageSize.height <= 0 || !isRotatedPage( elements ) ) {
            return;
        }

        List<TextCandidate> candidates = new ArrayList<>();
        // The page reference size is the median font size of non-rotated text, or NaN if there is
        // none.
        collectCandidates( elements, pageSize, medianSkew( elements ), candidates );
        List<TextGroup> groups = first ? firstGroups : otherGroups;
        for( TextCandidate candidate : candidates ) {
            TextGroup group = findGroup( groups, candidate );
            if( group == null ) {
                groups.add( new TextGroup( candidate, pageIndex ) );
            } else {
                group.addOccurrence( candidate, pageIndex );
            }
        }
    }

    private boolean isRotatedPage( List<DrawableElement> elements ) {
        long allCharacters = countCharacters( elements, false );
        long rotatedCharacters = countCharacters( elements, true );
        // Rotated text must be the minority of characters on the page. For example, 40 rotated and
        // 40 other characters do not qualify.
        return rotatedCharacters < allCharacters - rotatedCharacters;
    }

    /**
     * Counts all text characters or only rotated characters.
     */
    private long countCharacters( List<DrawableElement> elements, boolean rotatedOnly ) {
        long characters = 0;
        for( DrawableElement element : elements ) {
            if( !rotatedOnly || element.getRotation() != 0 ) {
                if( element instanceof TextElement ) {
                    characters += countNonWhitespace( ((TextElement)element).getText() );
                } else if( element instanceof WordElement ) {
                    characters += countNonWhitespace( ((WordElement)element).getCompareWord() );
                }
            }
            if( element instanceof StructureElement ) {
                characters += countCharacters( ((StructureElement)element).getChildren(), rotatedOnly );
            }
        }
        return characters;
    }

    private long countNonWhitespace( String text ) {
        return text.codePoints().filter( codePoint -> !Character.isWhitespace( codePoint ) ).count();
    }

    /**
     * Use median text height, because that is more robust than average text height.
     */
    private double medianSkew( List<DrawableElement> elements ) {
        List<Double> non_rotated_heights = new ArrayList<>();
        collectSkews( elements, false, non_rotated_heights );
        return median( non_rotated_heights );
    }

    private void collectSkews( List<DrawableElement> elements, boolean rotated, List<Double> values ) {
        for( DrawableElement element : elements ) {
            if( element instanceof TextElement || element instanceof WordElement ) {
                if( (element.getRotation() != 0) == rotated ) {
                    // Font sizes are used as absolute values, and zero sizes are ignored so they
                    // do not pull the median down.
                    double value = Math.abs( getFontSize2( element ) );
                    if( value > 0 ) {
                        values.add( value );
                    }
                }
            } else if( element instanceof StructureElement ) {
                collectSkews( ((StructureElement)element).getChildren(), rotated, values );
            }
        }
    }

    /**
     * This sorts the given list in place. For example, 8, 10, 12, 14 gives 11 and 8, 10, 12 gives
     * 10. An empty list gives NaN.
     */
    private double median( List<Double> values ) {
        if( values.isEmpty() ) {
            return Double.NaN;
        }
        Collections.sort( values );
        int count = values.size();
        int index = count / 2;
        if( count % 2 != 0 ) {
            return values.get( index );
        }
        return (values.get( index - 1 ) + values.get( index )) / 2;
    }

    /**
     * Walks through the structure and creates one candidate per rotated text line. Text inside a
     * rotated title line must not create additional candidates.
     */
    private void collectCandidates( List<DrawableElement> elements, Dimension pageSize, double pageSkew,
                                    List<TextCandidate> candidates ) {
        for( DrawableElement element : elements ) {
            if( element instanceof StructureElement ) {
                // A whole text line becomes one candidate, so its words are not added again.
                // Otherwise the structure is searched deeper.
                TextCandidate lineCandidate = lineCandidate( (StructureElement)element, pageSize, pageSkew );
                if( lineCandidate != null ) {
                    candidates.add( lineCandidate );
                    continue;
                }
                collectCandidates( ((StructureElement)element).getChildren(), pageSize, pageSkew, candidates );
                continue;
            }
            TextCandidate candidate = elementCandidate( element, pageSize, pageSkew );
            if( candidate != null ) {
                candidates.add( candidate );
            }
        }
    }

    /**
     * Creates one candidate for a complete rotated text line.
     * <p>
     * Returns null if the line contains other elements than text, or if its texts are not all rotated by the same
     * angle.
     */
    private @Nullable TextCandidate lineCandidate( StructureElement line, Dimension pageSize, double pageSkew ) {
        if( line.getType() != ElementType.TextLine || line.getBounds() == null ) {
            return null;
        }
        List<DrawableElement> texts = new ArrayList<>();
        if( !collectTexts( line.getChildren(), texts ) || texts.isEmpty() ) {
            return null;
        }
        // An unrotated first text rejects the whole line.
        double rotation = texts.get( 0 ).getRotation();
        if( rotation == 0 ) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for( DrawableElement element : texts ) {
            // All texts must share the first text's angle within 1 degree, otherwise there is no
            // line candidate.
            if( !isSameAngle( rotation, element.getRotation() ) ) {
                return null;
            }
            // Blank pieces are skipped so the joined text has single spaces.
            String value = getElementText( element ).trim();
            if( value.isEmpty() ) {
                continue;
            }
            if( !text.isEmpty() ) {
                text.append( ' ' );
            }
            text.append( value );
        }

        List<Double> lineSkews = new ArrayList<>();
        collectSkews( texts, true, lineSkews );
        // The line's size is the median of its rotated texts' font sizes. It is NaN if none is
        // positive, which prevents a label.
        return createCandidate( text.toString(), rotation, line.getBounds(), pageSize, median( lineSkews ), pageSkew );
    }

    /**
     * Collects the text elements of the given structure. Returns false if an element is neither text nor structure.
     */
    private boolean collectTexts( List<DrawableElement> elements, List<DrawableElement> texts ) {
        for( DrawableElement element : elements ) {
            if( element instanceof TextElement || element instanceof WordElement ) {
                texts.add( element );
                continue;
            }
            if( element instanceof StructureElement ) {
                if( !collectTexts( ((StructureElement)element).getChildren(), texts ) ) {
                    return false;
                }
                continue;
            }
            // Any other element type makes the line unusable as a text candidate.
            return false;
        }
        return true;
    }

    /**
     * Creates a candidate from a rotated text element.
     */
    private @Nullable TextCandidate elementCandidate( DrawableElement element, Dimension pageSize, double pageSkew ) {
        if( element.getRotation() == 0 ) {
            return null;
        }
        if( element instanceof TextElement || element instanceof WordElement ) {
            return createCandidate( getElementText( element ), element.getRotation(), element.getBounds(),
                                    pageSize, Math.abs( getFontSize2( element ) ), pageSkew );
        }
        return null;
    }

    /**
     * Creates a normalized candidate from position, rotation and text.
     */
    private @Nullable TextCandidate createCandidate( String text, double rotation, Rectangle2D bounds,
                                                     Dimension pageSize, double textSkew, double pageSkew ) {
        String normalized = normalize( text );
        // Whitespace does not count toward the minimum of 4 characters.
        if( countNonWhitespace( normalized ) < MIN_ROTATED_CHARACTERS ) {
            return null;
        }
        // Centers are relative to the page size; for example, x 306 on a 612 wide page gives 0.5.
        double centerX = bounds.getCenterX() / pageSize.width;
        double centerY = bounds.getCenterY() / pageSize.height;
        // A label must be near the center, diagonal, and larger than the page text by both a
        // factor and an offset. A page size of 10 needs at least 15, and a page size of 6 needs at
        // least 10. A NaN size makes both comparisons false.
        boolean isLabel = isNearCenter( centerX, centerY ) && isNearAxisAligned( rotation ) && 
                          textSkew >= pageSkew * 1.5 && textSkew >= pageSkew + 4;
        return new TextCandidate( normalized, rotation, centerX, centerY, isLabel );
    }

    private double getFontSize2( DrawableElement element ) {
        if( element instanceof TextElement ) {
            return ((TextElement)element).getFontSize();
        }
        return ((WordElement)element).getStyle().getFontSize();
    }

    private boolean isNearCenter( double x, double y ) {
        return Math.abs( x - 0.5 ) <= CENTER_TOLERANCE && Math.abs( y - 0.5 ) <= CENTER_TOLERANCE;
    }

    /**
     * Returns true if the text direction is -1/4 or +1/4 Pi.
     */
    private boolean isNearAxisAligned( double rotation ) {
        // Only the two diagonals at plus and minus 45 degrees are accepted, each within 5 degrees.
        double filteredRotation = angleDistance( rotation, Math.PI / 4 );
        return filteredRotation <= SKEW_TOLERANCE || angleDistance( rotation, -Math.PI / 4 ) <= SKEW_TOLERANCE;
    }

    private String getElementText( DrawableElement element ) {
        if( element instanceof TextElement ) {
            return ((TextElement)element).getText();
        }
        return ((WordElement)element).getCompareWord();
    }

    private static String normalize( String text ) {
        // The text is trimmed, whitespace runs become one space, and it is lowercased with
        // Locale.ROOT so the result does not depend on the default locale.
        return WHITESPACE.matcher( text.trim() ).replaceAll( " " ).toLowerCase( Locale.ROOT ); //$NON-NLS-1$
    }

    private @Nullable TextGroup findGroup( List<TextGroup> groups, TextCandidate candidate ) {
        for( TextGroup group : groups ) {
            if( group.matchesCandidate( candidate ) ) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns true if more than one page was analyzed and a group of rotated text has majority support on these
     * pages.
     */
    private boolean hasSupportedGroup( boolean first ) {
        int pages = first ? firstCount : otherCount;
        // A single analyzed page never yields a recommendation.
        if( pages <= 1 ) {
            return false;
        }
        List<TextGroup> groups = first ? firstGroups : otherGroups;
        return groups.stream().anyMatch( group -> group.hasMajoritySupport( pages ) );
    }

    private static boolean isSameAngle( double a, double b ) {
        return angleDistance( a, b ) <= ROTATION_TOLERANCE;
    }

    private static double angleDistance( double a, double b ) {
        // This is the distance on the circle, at most Pi, so 359 and 1 degrees are 2 degrees
        // apart.
        double distance = Math.abs( a - b ) % (Math.PI * 2);
        return Math.min( distance, Math.PI * 2 - distance );
    }

    private static boolean isSimilarText( String a, String b ) {
        int[] aCodePoints = a.codePoints().toArray();
        int[] bCodePoints = b.codePoints().toArray();
        int shortestLength = Math.min( aCodePoints.length, bCodePoints.length );
        if( shortestLength < MIN_ROTATED_CHARACTERS ) { // use shortest text to avoid wrong similarity match
            return false;
        }
        // Dividing by the longer length keeps similarity between 0 and 1. For example, draft
        // against draft copy has distance 5 over 10, giving 0.5, which fails.
        int length = Math.max( aCodePoints.length, bCodePoints.length );
        double similarity = 1 - (double)editDistance( aCodePoints, bCodePoints ) / length;
        return similarity >= TEXT_SIMILARITY_THRESHOLD;
    }

    /**
     * Computes the Levenshtein distance of the two code point arrays.
     */
    private static int editDistance( int[] a, int[] b ) {
        // The shorter array sets the row width so both rows stay as small as possible.
        if( a.length > b.length ) {
            return editDistance( b, a );
        }

        int[] previous = new int[a.length + 1];
        int[] current = new int[a.length + 1];
        for( int i = 0; i <= a.length; i++ ) {
            previous[i] = i;
        }

        for( int i = 1; i <= b.length; i++ ) {
            current[0] = i;
            for( int j = 1; j <= a.length; j++ ) {
                int replacement = a[j - 1] == b[i - 1] ? 0 : 1;
                current[j] = Math.min( Math.min( current[j - 1] + 1, previous[j] + 1 ),
                                       previous[j - 1] + replacement );
            }
            // After the swap the finished row is in previous, which is why that row is returned.
            int[] temp = previous;
            previous = current;
            current = temp;
        }
        return previous[a.length];
    }

    /**
     * Candidate of rotated text in one page.
     *
     * @param text
     *            normalized text
     * @param rotation
     *            rotation in radians
     * @param centerX
     *            relative horizontal center position on the page
     * @param centerY
     *            relative vertical center position on the page
     * @param isLabel
     *            true if the text is diagonal, near the page center and clearly larger than the page text
     */
    private static record TextCandidate(String text, double rotation, double centerX, double centerY, boolean isLabel) {}

    /**
     * Rotated text candidates of one document at nearly the same position and rotation.
     */
    private static final class TextGroup {

        private final TextCandidate candidate;

        private final List<TextOccurrence> occurrences = new ArrayList<>();

        private TextGroup( TextCandidate candidate, int pageIndex ) {
            this.candidate = candidate;
            // The founding candidate is also recorded as the first occurrence.
            addOccurrence( candidate, pageIndex );
        }

        private void addOccurrence( TextCandidate candidate, int pageIndex ) {
            occurrences.add( new TextOccurrence( candidate.text(), candidate.isLabel(), pageIndex ) );
        }

        private boolean matchesCandidate( TextCandidate candidate ) {
            // Matching always compares with the group's first candidate, so a group does not drift
            // with later occurrences.
            return isSameAngle( this.candidate.rotation(), candidate.rotation() ) &&
                    Math.abs( this.candidate.centerX() - candidate.centerX() ) <= GROUP_POSITION_TOLERANCE &&
                    Math.abs( this.candidate.centerY() - candidate.centerY() ) <= GROUP_POSITION_TOLERANCE;
        }

        /**
         * True if more than half of the pages contain a label or a similar text of this group.
         *
         * @param pages
         *            the count of analyzed pages of the document.
         * @return true if more than half of the pages contain a label or a similar text of this group.
         */
        private boolean hasMajoritySupport( int pages ) {
            Set<Integer> labelPages = new HashSet<>();
            for( TextOccurrence occurrence : occurrences ) {
                if( occurrence.isLabel() ) {
                    labelPages.add( occurrence.pageIndex() );
                }
            }
            // Integer division means 3 pages need 2 label pages and 4 pages need 3. Several labels
            // on one page count once.
            if( labelPages.size() > pages / 2 ) {
                return true;
            }

            // Each occurrence is tried as the reference, and its own page counts when its text has
            // at least 4 code points. The cost grows with the square of the number of occurrences.
            for( TextOccurrence occurrence : occurrences ) {
                Set<Integer> matchingPages = new HashSet<>();
                for( TextOccurrence other : occurrences ) {
                    if( isSimilarText( occurrence.text(), other.text() ) ) {
                        matchingPages.add( other.pageIndex() );
                    }
                }
                if( matchingPages.size() > pages / 2 ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Candidate of rotated text for a specific page.
     *
     * @param text
     *            normalized text
     * @param isLabel
     *            true if the text is diagonal, near the page center and clearly larger than the page text
     * @param pageIndex
     *            number of the page
     */
    private static record TextOccurrence(String text, boolean isLabel, int pageIndex) {}
}
