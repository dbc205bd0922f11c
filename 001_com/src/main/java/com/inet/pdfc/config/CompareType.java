/*
 * Names the three kinds of continuous comparison and maps each to the element types it covers;
 * getFilters turns the configured list into CompareType values, and getElementTypesForCompareTypes
 * expands those values into one set of element types.
 */
package com.inet.pdfc.config;

import inet.elements.ElementType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Enunation of compare types that are possible for a continuous compare.
 * A comparison entry has always to define one of the compare types
 *
 */
public enum CompareType {

    /**
     * Compare type of text (standard)
     */
    TEXT,
    /**
     * Compare type for all line based objects
     */
    LINE,
    /**
     * Compare type of Image based objects
     */
    IMAGE;

    /**
     * Fixed lookup from each constant to its element types, filled by an instance initializer;
     * every constant has an entry, so the lookup below never gets null for a non-null type.
     */
    private static final Map<CompareType, ElementType[]> elementTypesByCompareType = new HashMap<CompareType, ElementType[]>(){{
        put( TEXT, new ElementType[]{ ElementType.Text, ElementType.TextWord } );
        put( LINE, new ElementType[]{ ElementType.Line, ElementType.LineHorizontal, ElementType.LineVertical,
                                     ElementType.Curve, ElementType.ControlText, ElementType.ControlCheckBox,
                                     ElementType.ControlSignature, ElementType.Shape } );
        put( IMAGE, new ElementType[]{ ElementType.Image } );
    }};
    /**
     * Reads the compare types from the configuration.
     *
     * @param config the configuration current used
     * @return filters which stores the compare types
     */
    public static List<CompareType> getFilters( final IConfiguration config ) {
        List<CompareType> filters = new ArrayList<CompareType>();

        String filterString = config.getString( PDFCProperty.CONTINUOUS_COMPARE_TYPES );
        // A missing or empty property returns an empty list.
        if( filterString != null && filterString.length() != 0 ) {
            // Splits on commas or semicolons with any surrounding whitespace, so "TEXT ;
            // IMAGE,foo" yields TEXT and IMAGE plus a warning for foo; names must match the
            // constants exactly in case, and duplicates are kept.
            String[] splits = filterString.split("\\s*[,;]\\s*");
            for (String split : splits) {
                String val = split.trim();
                try {
                    filters.add( CompareType.valueOf( val ) );
                } catch( IllegalArgumentException re ) {
                    LOG.warn( "The config parameter '" + val + "' is not a valid compare type" );
                }
            }
            return filters;
        }
        return filters;
    }

    private static final Logger LOG = Logger.getLogger(CompareType.class);

    /**
     * Get all applicable element types for a list of compare types.
     * @param compareTypes the compare types
     * @return all applicable element types
     */
    public static Set<ElementType> getElementTypesForCompareTypes( final List<CompareType> compareTypes) {
        // Builds the union, so [TEXT, IMAGE] gives {Text, TextWord, Image}; a null list gives an
        // empty set and null entries are skipped.
        Set<ElementType> filtersList = new HashSet<ElementType>();
        if( compareTypes == null ) {
            return filtersList;
        }
        for (CompareType type : compareTypes) {
            if (type == null){
                continue;
            }
            filtersList.addAll( Arrays.asList( elementTypesByCompareType.get( type ) ) );
        }
        return filtersList;
    }





}
