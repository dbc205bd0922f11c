/*
 * Four mirror states; BOTH combines the horizontal and the vertical flip.
 */
package com.inet.pdfc.plugin.docxparser.view.drawing;

/**
 * Mirroring of a drawing: none, around the vertical axis (horizontal), around the horizontal axis (vertical) or both.
 */
public enum FlipMode
{
    NONE, HORIZONTAL, VERTICAL, BOTH
}
