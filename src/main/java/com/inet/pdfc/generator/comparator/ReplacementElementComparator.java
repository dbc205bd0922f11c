package com.inet.pdfc.generator.comparator;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TextElement;

/**
 * This is an implementation of {@link BaseElementComparator} with a {@link ReplacementMatcher}.
 */
public class ReplacementElementComparator extends BaseElementComparator {

    private ReplacementMatcher matcher;

    /**
     * Creates a comparator with an additional ReplacementMatcher.<br>
     * Texts are compared by using {@link ReplacementMatcher#matches(String, String)} from the given matcher.
     *
     * @param profile the profile to use
     * @param matcher the matcher to use
     */
    ReplacementElementComparator( IProfile profile, ReplacementMatcher matcher ) {
        super( profile );
        this.matcher = matcher;
    }

    @Override
    public boolean isEqual( DrawableElement o1, DrawableElement o2 ) {
        // Unlike the base class, no compare hash check is done here, so texts that differ can
        // still match through replacements.
        ElementType type = o1.getType();
        if( o1.getType() != o2.getType() ) {
            return false;
        }
        switch( type ) {
            case Text:
                // Text uses the replacement matcher instead of equals; all other types use the
                // inherited rules.
                return matcher.matches( ( (TextElement)o1 ).getText(), ( (TextElement)o2 ).getText() );
            case TextWord:
                return matcher.matches( ( (WordElement)o1 ).getCompareWord(), ( (WordElement)o2 ).getCompareWord() );
            case Image:
                return isEqualImage( o1, o2 );
            case Shape:
                return isEqualShape( o1, o2 );
            case Curve:
                return isEqualCurve( o1, o2 );
            case Line:
                return isEqualLine( o1, o2 );
            // Annotations and InternalMarkup have no case here and fall through to the size-only
            // check, unlike in the base class.
            case ControlCheckBox:
            case ControlSignature:
            case ControlText:
                if( o1.getClass() != o2.getClass() ) {
                    return false;
                }
                break;
            default: // break
        }
        // Only the width and height are compared, within the line tolerance.
        return compareBounds( o1, o2 );
    }

}
