package com.inet.report.config.item.codec;

import java.util.HashMap;

/**
 * Map of id to integer values
 *
 */
public class IntegerMap extends HashMap<String, Integer> {

}
