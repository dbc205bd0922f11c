package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

/**
 * The Caption in a html file
 *
 */
@InternalApi
public class HocrCaption extends HocrParagraph {

}
