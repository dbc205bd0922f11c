package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

/**
 * The styles of text that a comparison can compare, set with {@link PDFCProperty#COMPARE_TEXT_STYLES}.
 */
@PublicApi
public enum TextStyleType
{
    /** the font family */
    FONT,
    /** the font size */
    SIZE,
    /** the text color */
    COLOR,
    /** bold, italic, underline and the like */
    STYLES,
    /** the spacing between the characters */
    SPACING,
    /** the number of spaces between words */
    SPACE_COUNT
}
