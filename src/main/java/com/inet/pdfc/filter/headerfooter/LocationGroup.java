package com.inet.pdfc.filter.headerfooter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Result element of {@link LocationClusterer#cluster(List, double)}.
 */
public class LocationGroup<T> extends Number {

    //sort by element count, smallest group first
    public static final Comparator<LocationGroup<?>> BY_COUNT_THEN_VALUE = (o1, o2) -> {
        // Groups holding the same number of elements are ordered by value. All other groups are ordered
        // by element count, smallest first.
        if (o1.getElements().size() == o2.getElements().size())
            //same element count: sort by value
            return Double.compare(o1.value, o2.value);

        return o1.getElements().size() - o2.getElements().size();
    };

    /** The location value, corresponding to the average of all elements in the group. */
    private double value;

    private List<T> elements = new ArrayList<>();

    /**
     * The list is stored as given, so later changes to it show in the group.
     */
    public LocationGroup(double value, List<T> elements) {
        this.value = value;
        this.elements = elements;
    }

    public static final Comparator<LocationGroup<?>> BY_VALUE =
        (o1, o2) -> Double.compare(o1.value, o2.value);

    public List<T> getElements() {
        return elements;
    }

	public int elementCount() {
		return elements.size();
	}

    @Override
    public int intValue() {
        // Rounds to the nearest integer, so 2.5 gives 3.
        return (int) Math.round(value);
    }

    @Override
    public long longValue() {
        return Math.round(value);
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public double doubleValue() {
        return value;
    }
}
