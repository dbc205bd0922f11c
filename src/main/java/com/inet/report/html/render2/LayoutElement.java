package com.inet.report.html.render2;

/**
 * Marker of the output model between layout and rendering.
 */
public interface LayoutElement {

    /**
     * Gets the LayoutKind of this element.
     *
     * @return the layout kind
     */
    LayoutKind getLayoutKind();
}
