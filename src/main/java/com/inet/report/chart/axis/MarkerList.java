package com.inet.report.chart.axis;

/**
 * Interface for a markerlist (axis marker or any other marker).
 */
public interface MarkerList {

    /**
     * Adds the marker.
     *
     * @param marker the marker to add.
     */
    public void add( Marker2 marker );

    /**
     * Removes the marker at a given index.
     *
     * @param index the index (zero-based).
     */
    public void remove( int index );

    /**
     * Returns the marker at the given index.
     *
     * @param index the index (zero-based).
     *
     * @return the marker
     */
    public Marker2 get( int index );

    /**
     * Returns the size of the list.
     *
     * @return The size.
     */
    public int size();

}
