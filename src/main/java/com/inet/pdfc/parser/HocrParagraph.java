package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

/**
 * A paragraph in a hOCR html file
 */
@InternalApi
public class HocrParagraph extends HocrObject {

}
