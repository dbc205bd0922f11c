package com.inet.pdfc.gui;

/**
 * Interface triggered on zoom changes
 *
 */
public interface ZoomListener
{
    /**
     * Called when the zoom level changes.
     *
     * @param zoom the new factor
     */
    void onZoomChanged( float zoom );

    /**
     * Called when the overlap alpha percentage changes
     *
     * @param alpha the percentage 0..1
     */
    void onOverlapChanged( float alpha );
}
