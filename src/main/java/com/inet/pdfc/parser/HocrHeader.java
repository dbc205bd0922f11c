package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

/**
 * The Header in the html file
 *
 */
@InternalApi
public class HocrHeader extends HocrObject {

}
