package com.inet.pdfc.normalizers;

/**
 * Type of the normalizers.
 */
public enum NormalizerType
{

    /**
     * Normalizes the page margins.
     */
    NORMALIZER_MARGIN,

    /**
     * Handles header and footer.
     */
    HEADER_FOOTER,

    /**
     * Handles invisible elements.
     */
    INVISIBLE_ELEMENTS,

    /**
     * Normalizes Unicode code points.
     */
    UNICODE_NORMALIZE,

    /**
     * Removes or replaces text fragments by matching Regular Expressions.
     */
    REGEXP,

    /**
     * Normalize layout of PDFs with multiple columns of text.
     */
    MULTI_COLUMN

}
