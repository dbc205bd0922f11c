/*
 * Three corner forms, with NORMAL as the square corner.
 */
package com.inet.pdfc.plugin.docxparser.view.drawing;

/**
 * The form of a corner of a rectangle: square, rounded or cut off diagonally.
 */
public enum CornerType
{
    NORMAL, ROUND, BEVEL
}
