package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

/**
 * Table in the html file
 *
 */
@InternalApi
public class HocrTable extends HocrObject {

}
