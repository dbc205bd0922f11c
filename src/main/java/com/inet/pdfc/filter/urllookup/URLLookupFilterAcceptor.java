/*
 * Acts as a post comparer for annotation elements and compares two matched annotations by their
 * link action. accepts rejects popup annotations, and compareElements forwards to compareLinks.
 * compareLinks reports a Replaced group when the action type differs or, if the types are equal,
 * when the action target differs. Pairs where neither side is a URI action are ignored.
 */
package com.inet.pdfc.filter.urllookup;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.filter.TypeFilterPostComparerFactory;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.postcompare.IPostComparator;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Post comparer for annotation elements (except popups) which reports changed link action types and
 * changed link targets.
 */
public class URLLookupFilterAcceptor implements TypeFilterPostComparerFactory, TypeFilterPostComparerFactory.TypeFilterAcceptor<AnnotationElement> 
{

    /**
     * Only the Annotation element type is handled; the set is unmodifiable, so getAcceptedTypes
     * can hand it out directly.
     */
    private static final Set<ElementType> acceptedTypes = Collections.unmodifiableSet( Stream.of( ElementType.Annotation ).collect( Collectors.toSet() ) );

    @Override
    public @Nonnull String getExtensionName()
    {
        return UrlLookupPlugin.EXTENSION_NAME;
    }

    @Override
    public List<TypeFilterAcceptor<?>> getAcceptorList()
    {
        // The factory is its own single acceptor.
        return Arrays.asList(this);
    }

    @Override
    public Set<ElementType> getAcceptedTypes()
    {
        return acceptedTypes;
    }

    @Override
    public boolean accepts( PagedElement elem )
    {
        // Elements of other types are rejected before the cast below.
        if( !acceptedTypes.contains( elem.getType() ) )
        {
            return false; // shouldn't happen
        }
        // Calling equals on the literal also handles a null subtype without an exception.
        if( "Popup".equals( ((AnnotationElement)elem).getSubtype() ) )
        {
            // popup annotations are not compared
            return false;
        }
        return true;
    }

    /**
     * Compares the link actions of two annotations.
     *
     * @param annot1 the annotation of the first document
     * @param annot2 the annotation of the second document
     * @param diffOnly not used
     * @return {@link IPostComparator.PostCompareResult} describing differences present or null if there are none. 
     */
    public IPostComparator.PostCompareResult compareLinks( AnnotationElement annot1, AnnotationElement annot2, boolean diffOnly )
    {
        List<AttributeDifference<?>> diff = null;
        DiffGroup.GroupType DiffGroupType = null;
        // A pair continues when at least one side is a URI action, so a URI link against another
        // action type is reported as a type change.
        if( annot1.getActionType() != AnnotationElement.ACTION_TYPE.URI && annot2.getActionType() != AnnotationElement.ACTION_TYPE.URI )
        {
            // we only care for link actions
            return null;
        }
        // The type takes precedence: if both type and target differ, only the type change is
        // reported.
        if( !Objects.equals( annot1.getActionType(), annot2.getActionType() ) )
        {
            diff = new ArrayList<>();
            DiffGroupType = DiffGroup.GroupType.Replaced;
            // type changed, can't compare further
            diff.add( new URLLookupFilterLinkDiff( describe( annot1.getActionType() ), describe( annot2.getActionType() ), "urllookupfilter.changed.type" ) );
        }
        else if( !Objects.equals( annot1.getActionTarget(), annot2.getActionTarget() ) )
        {
            diff = new ArrayList<>();
            DiffGroupType = DiffGroup.GroupType.Replaced;
            // target changed
            diff.add( new URLLookupFilterLinkDiff( describe( annot1.getActionTarget() ), describe( annot2.getActionTarget() ), "urllookupfilter.changed.target" ) );
        }

        // A null result tells the caller there is no difference; diff and the group type are
        // always set together.
        return diff != null ? new IPostComparator.PostCompareResult( diff, DiffGroupType ) : null;
    }

    private String describe( Object obj )
    {
        // A missing type or target is shown as the word none, so a link that lost its target still
        // produces a readable old or new value.
        return obj != null ? obj.toString() : "none";
    }

    /**
     * Checks attribute equality for the elements.
     * 
     * @param elem1 Element 1
     * @param elem2 Element 2
     * @param diffOnly passed on to the link comparison
     * @return {@link IPostComparator.PostCompareResult} result describing differences present
     */
    @Override
    public IPostComparator.PostCompareResult compareElements( PagedElement elem1, PagedElement elem2, boolean diffOnly )
    {
        // The casts rely on accepts having admitted only annotation elements.
        return compareLinks( (AnnotationElement)elem1, (AnnotationElement)elem2, diffOnly );
    }

    /**
     * {@link AttributeDifference} which is used if a link on a page in a PDF was changed
     *
     */
    @JsonData
    public static class URLLookupFilterLinkDiff extends AttributeDifference<String> {

        private String localMessageKey;

        public URLLookupFilterLinkDiff( String oldObject, String newObject, String localMessageKey )
        {
            super( TYPE.MISC, oldObject, newObject, localMessageKey );
            // Kept so getMessage formats its text with the same key the difference was created
            // with.
            this.localMessageKey = localMessageKey;
        }

        @Override
        public String getMessage()
        {
            // Descriptors are used only when both values are null; values produced by describe are
            // never null.
            if( getOldValue() == null && getNewValue() == null )
            {
                return UrlLookupPlugin.messages.getMsg( localMessageKey, getOldValueDescriptor(), getNewValueDescriptor() );
            }
            return UrlLookupPlugin.messages.getMsg( localMessageKey, getOldValue(), getNewValue() );
        }

    }

}
