package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

/**
 * The Footer in a html file
 *
 */
@InternalApi
public class HocrFooter extends HocrObject {

}
