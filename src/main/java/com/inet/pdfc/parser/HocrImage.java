package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

/**
 * The image in a html file
 *
 */
@InternalApi
public class HocrImage extends HocrObject {

    /**
     * Starts as null until code in this package assigns a caption.
     */
    HocrCaption caption;
}
