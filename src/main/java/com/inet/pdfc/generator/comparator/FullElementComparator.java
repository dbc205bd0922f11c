/*
 * Elements are compared in two stages: first the base comparator's hash, type and geometry checks,
 * then a type-specific post-comparator. A pair counts as equal only when that post-comparison
 * reports no differences. The post-comparators are built once per instance from the profile and
 * reused for every call to isEqual.
 */
package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.AnnotationPostComparator;
import com.inet.pdfc.generator.postcompare.ControlPostComparator;
import com.inet.pdfc.generator.postcompare.GeomShapeComparator;
import com.inet.pdfc.generator.postcompare.IPostComparator;
import com.inet.pdfc.generator.postcompare.ImageComparator;
import com.inet.pdfc.generator.postcompare.TextWordComparator;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.controls.ControlElement;

/**
 * Compares two {@link DrawableElement} with extended comparing rules.
 */
@InternalApi
public class FullElementComparator extends BaseElementComparator {

    private TextWordComparator wordComparator;

    private GeomShapeComparator lineComparator;

    /**
     * This field is separate from the base class's private image comparator. The base stage's
     * image check uses that one, and the post-compare stage below uses this one.
     */
    private ImageComparator imageComparator;

    private ControlPostComparator controlComparator;

    private AnnotationPostComparator annotationComparator;

    /**
     * Creates a new instance for the given profile.
     *
     * @param config the {@link IProfile}
     */
    public FullElementComparator( IProfile config ) {
        super( config );
        wordComparator = new TextWordComparator( config );
        lineComparator = new GeomShapeComparator( config );
        imageComparator = new ImageComparator( config );
        controlComparator = new ControlPostComparator();
        annotationComparator = new AnnotationPostComparator( config );
    }

    /**
     * Compares two {@link DrawableElement}.
     *
     * @param o1 first element to compare
     * @param o2 second element to compare
     * @return {@code true} if both elements are equal, {@code false} otherwise.
     */
    @Override
    public boolean isEqual( DrawableElement o1, DrawableElement o2 ) {
        // The base check runs first because it returns false whenever the element types differ. So
        // when the switch below is reached, both elements share a type and the casts in each case
        // hold for o2 as well.
        if( !super.isEqual( o1, o2 ) ) {
            return false;
        }
        IPostComparator.PostCompareResult comparisonResult = null;
        switch( o1.getType() ) {
            case TextWord:
                comparisonResult = wordComparator.compareWords( (WordElement)o1, (WordElement)o2, false );
                break;
            case Line:
            // In the base comparator these line types have no case of their own and are checked
            // only by bounds. Here they also get the full geometric shape comparison.
            case LineHorizontal:
            case LineVertical:
            case Curve:
                comparisonResult = lineComparator.compareShapes( (GeomShape)o1, (GeomShape)o2, false );
                break;
            case Image:
                comparisonResult = imageComparator.compareElements( (ImageElement)o1, (ImageElement)o2, false );
                break;
            case ControlCheckBox:
            case ControlSignature:
            case ControlText:
                comparisonResult = controlComparator.compareControls( (ControlElement)o1, (ControlElement)o2, false );
                break;
            case Annotation:
                comparisonResult = annotationComparator.compareAnnotations( (AnnotationElement)o1, (AnnotationElement)o2, false );
                break;
            // Types without a post-comparator, such as Text, keep the base result alone, because a
            // null result counts as equal.
            default:
                comparisonResult = null;
                break;
        }

        // The pair is equal when no post-comparison ran, or when it found no instant differences
        // and its change list is null or empty.
        return comparisonResult == null || (!comparisonResult.hasInstantDiffs() && ( comparisonResult.getChanges() == null || comparisonResult.getChanges().isEmpty() ));
    }
}
