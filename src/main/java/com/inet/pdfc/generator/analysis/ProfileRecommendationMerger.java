/*
 * Combines recommendation maps keyed by profile property. mergeDocumentRecommendations joins two
 * maps: list values are joined and single values on which the maps disagree are dropped. It serves
 * both for the two documents and for the several filters of one document. mergeWithProfile turns
 * recommendations into the values a profile must change. joinLists does the list joining for both
 * through PDFCPropertiesHelper's list format.
 */
package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PDFCPropertiesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Merges profile recommendations: those of the two documents, and the recommendations with a profile. The entries
 * of a list property, like the filters, are joined; other values are taken as they are.
 */
@InternalApi
public class ProfileRecommendationMerger {

    /**
     * Not instantiable; all methods are static.
     */
    private ProfileRecommendationMerger() {
    }

    /**
     * Merges the recommendations of the two documents. Values of the two documents that contradict each other are
     * not recommended.
     *
     * @param first the recommendations for the first document, may be null
     * @param second the recommendations for the second document, may be null
     * @return the merged recommendations
     */
    @Nonnull
    public static Map<PDFCProperty<?>, String> mergeDocumentRecommendations( @Nullable Map<PDFCProperty<?>, String> first,
                                                                             @Nullable Map<PDFCProperty<?>, String> second ) {
        // The result is a new map, so neither input is modified.
        Map<PDFCProperty<?>, String> result = new HashMap<>();
        if( first != null ) {
            result.putAll( first );
        }
        if( second != null ) {
            second.forEach( ( property, value ) -> {
                String other = result.get( property );
                // For example, first {A=x, F=a} and second {A=y, B=z, F=b} give {B=z, F=a joined
                // with b}; A is dropped because x and y differ.
                if( other == null ) {
                    result.put( property, value );
                } else if( property.isListProperty() ) {
                    result.put( property, joinLists( property, other, value ) );
                } else if( !Objects.equals( other, value ) ) {
                    // A value that both maps give equally is kept. A removed property stays
                    // absent, because each key of second is visited once.
                    result.remove( property );
                }
            } );
        }
        return result;
    }

    /**
     * Gives the values that the profile should get to follow the recommendations: for a list property the profile's
     * entries with the recommended ones added, for another property the recommended value. Recommendations that the
     * profile already follows are left out.
     *
     * @param profile the profile
     * @param recommendations the recommendations
     * @return the values to set in the profile
     */
    @Nonnull
    public static Map<PDFCProperty<?>, String> mergeWithProfile( @Nonnull IProfile profile, @Nonnull Map<PDFCProperty<?>, String> recommendations ) {
        Map<PDFCProperty<?>, String> result = new HashMap<>();
        recommendations.forEach( ( property, value ) -> {
            // Entries with a null property or a null value are skipped.
            if( property == null || value == null ) {
                return;
            }
            String current = profile.getString( property );
            String merged = property.isListProperty() ? joinLists( property, current, value ) : value;
            // A list recommendation counts as followed when the merged list has no more entries
            // than the current one. A single value counts as followed when it equals the current
            // value. Followed recommendations give no entry.
            boolean same = property.isListProperty()
                            ? PDFCPropertiesHelper.getListValues( property, current ).size() == PDFCPropertiesHelper.getListValues( property, merged ).size()
                            : Objects.equals( current, merged );
            if( !same ) {
                result.put( property, merged );
            }
        } );
        return result;
    }

    private static String joinLists( PDFCProperty<?> property, String values, String moreValues ) {
        // The entries of values come first and moreValues are appended; both are parsed and
        // written back in the property's list format.
        List<String> list = new ArrayList<>( PDFCPropertiesHelper.getListValues( property, values ) );
        list.addAll( PDFCPropertiesHelper.getListValues( property, moreValues ) );
        return PDFCPropertiesHelper.toListValue( property, list );
    }
}
