package com.inet.report.config.item.codec;

import java.util.HashMap;

/**
 * Codec for maps of id to value pairs.
 *
 */
public interface MapCodec {

    /**
     * Encodes a map to a string
     *
     * @param map the map
     * @return the string
     */
    String encode(HashMap map);

    /**
     * Decodes a string to a map
     *
     * @param value the string
     * @return the map
     */
    HashMap decode(String value);
}
