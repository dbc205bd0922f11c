/*
 * Two plain enums: WrapType lists seven wrapping modes and the nested WrapSide lists four sides.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

public enum WrapType
{
    NONE,

    NONEONTOP,

    POLYGON,

    SQUARE,

    THROUGH,

    TIGHT,

    TOPANDBOTTOM;

    public enum WrapSide
    {
        BOTHSIDE,

        LARGEST,

        LEFT,

        RIGHT;
    }
}
