/*
 * Reuses the radial gradient of GradientPiePainter but moves its stops outward, so the brighter
 * tone starts at half the radius, where a ring's hole ends, instead of at the center.
 */
package com.inet.jfree.chart.plot;

/**
 * Fills the sections of a doughnut with a radial gradient whose brightest tone lies inside the ring.
 */
public class GradientDoughnutPainter extends GradientPiePainter {

    /**
     * {@inheritDoc}
     */
    @Override
    protected float[] getFractions() {
        return new float[] { 0.5f, 0.8f, 1f };
    }
}
