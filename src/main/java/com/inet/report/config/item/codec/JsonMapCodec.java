/*
 * Implements MapCodec with the Json library, writing a map to JSON text and reading JSON text back
 * as an IntegerMap.
 */
package com.inet.report.config.item.codec;

import com.inet.lib.json.Json;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Codec for maps of id to value pairs.
 *
 */
public class JsonMapCodec implements MapCodec {

    /**
     * {@inheritDoc}
     */
    @Override
    public String encode(HashMap map) {
        StringBuilder sb = new StringBuilder();
        new Json().toJson(map, sb);
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap decode(String value) {
        try {
            // Any parse failure gives an empty map, which LogLevelItem reads as the CUSTOM level.
            return new Json().fromJson(value, IntegerMap.class);
        } catch (Exception e) {
            return new HashMap<String, Serializable>();
        }
    }

}
