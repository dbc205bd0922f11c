/*
 * A layout element with no data that reports the Marker layout kind.
 */
package com.inet.report.html.render2;

/**
 * A mark command.
 */
public class MarkerCommand implements LayoutElement {

    /** {@inheritDoc} */
    @Override
    public LayoutKind getLayoutKind() {
        return LayoutKind.Marker;
    }

}
