/*
 * Groups drawable elements by a numeric layer order and returns them flattened with lower orders
 * first. Orders below 1 are clamped to 1. Within a layer, elements keep the order in which they
 * were added.
 */
package com.inet.pdfc.plugin.docxparser.view;

import com.inet.pdfc.model.DrawableElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class to make sure elements are added according to their order.
 */
public class DrawableLayers {

    /**
     * Maps each layer order to its elements in insertion order; the key order of the map itself is
     * not relied on for output.
     */
    private LinkedHashMap<Long, LinkedList<DrawableElement>> layers;

    /**
     * Create an empty layer structure.
     */
    public DrawableLayers() {
        this.layers = new LinkedHashMap<Long, LinkedList<DrawableElement>>();
    }

    public void addElement( DrawableElement de, long order ) {
        // For example, orders 0 and -5 both land in layer 1, together with elements added
        // explicitly at 1.
        if( order < 1 ) { // 0 would indicate that the element hasn't been layered since the smallest used layer is 1
            order = 1;
        }
        layers.computeIfAbsent( order, k -> new LinkedList() ).add( de );
    }

    /**
     * Retrieve a sorted list of the elements.
     *
     * @return ordered list of elements
     */
    public List<DrawableElement> getSortedElements() {
        List<DrawableElement> result = new ArrayList<DrawableElement>();

        // Keys are sorted explicitly because the map keeps key insertion order. Adding at order 3
        // and then at 1 still returns layer 1's elements first.
        List<Long> keys = new ArrayList<Long>( layers.keySet() );
        Collections.sort( keys );

        for( Long order : keys ) {
            result.addAll( layers.get( order ) );
        }

        return result;
    }

}
