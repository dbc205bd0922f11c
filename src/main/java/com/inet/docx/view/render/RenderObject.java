/*
 * Contract for drawable page objects with a z-order that containers sort by.
 */
package com.inet.docx.view.render;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface RenderObject {

    void renderPage( Graphics2D graphics, Rectangle2D imgBounds );

    void setzOrder( long zOrder );

    long getzOrder();
}
