/*
 * Maps each comparison kind to the model element types it covers and unions those groups for a
 * selected list of kinds.
 */
package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.model.ElementType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The kinds of elements that can be compared in the document comparison configuration.
 */
@PublicApi
public enum CompareType {
    /**
     * Compare text elements between documents
     */
    TEXT,
    /**
     * Compare lines, curves and shapes between documents
     */
    LINE,
    /**
     * Compare images between documents
     */
    IMAGE,
    /**
     * Compare annotations between documents
     */
    ANNOTATION,;

    /**
     * Every constant has an entry, so a lookup by a non-null CompareType never returns null; the
     * map is filled by an instance initializer of an anonymous HashMap subclass.
     */
    private static final Map<CompareType, ElementType[]> elementTypesByCompareType = new HashMap<CompareType, ElementType[]>() {
        {
            put( TEXT, new ElementType[]{ElementType.Text, ElementType.ControlText, ElementType.ControlCheckBox,
                ElementType.ControlSignature, ElementType.TextWord} );
            put( LINE, new ElementType[]{ElementType.Line, ElementType.LineHorizontal, ElementType.LineVertical, ElementType.Curve, ElementType.Shape} );
            put( IMAGE, new ElementType[]{ElementType.Image} );
            put( ANNOTATION, new ElementType[]{ElementType.Annotation} );
        }
    };

    /**
     * Return correspondent {@link ElementType}s for a list of {@link CompareType}s.
     * @param diffTypes The input {@link CompareType}s
     * @return the according {@link ElementType}s
     * */
    public static Set<ElementType> getElementTypesForCompareTypes( List<CompareType> diffTypes ) {
        // Builds a fresh set on each call: a null list gives an empty set, null entries are
        // skipped and repeated kinds add nothing twice. For example [TEXT, IMAGE, TEXT] yields the
        // five text-related types plus Image, six in all.
        Set<ElementType> elementTypes = new HashSet<>();
        if( diffTypes == null ) {
            return elementTypes;
        }
        for( CompareType type : diffTypes ) {
            if( type == null ) {
                continue;
            }
            elementTypes.addAll( Arrays.asList( elementTypesByCompareType.get( type ) ) );
        }
        return elementTypes;
    }
}
