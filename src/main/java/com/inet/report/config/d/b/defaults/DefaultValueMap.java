package com.inet.report.config.d.b.defaults;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Map whose missing entries fall back to a value derived from the "Reporting" entry.
 */
@SuppressWarnings("serial")
public class DefaultValueMap extends HashMap<String, Integer> {

    /**
     * Delegates to resolve, so get never returns null; containsKey and entrySet still see only
     * stored entries.
     */
    @Override
    public Integer get(Object key) {
        return resolve(key);
    }

    /**
     * Lookup value for key.
     *
     * @param key to lookup in map.
     * @return direct lookup value or a fallback: for module names the "Reporting" value (or 1 if absent),
     *         otherwise 0 if the "Reporting" value is below 1, else 1.
     */
    public Integer resolve(Object key) {
        // super.get is used throughout because get is overridden and would recurse.
        Integer value = super.get(key);
        if (value == null) {
            Integer reportingValue = super.get("Reporting");
            // The fallback is computed on each call and never stored. Examples: no "Reporting"
            // entry gives 1 for any key; "Reporting" = 5 gives 5 for module names and 1 otherwise;
            // "Reporting" = 0 or -3 gives that value for module names and 0 otherwise.
            if (Arrays.asList(ModuleNames.moduleNames).contains(key)) {
                value = reportingValue == null? Integer.valueOf(1): reportingValue;
            } else {
                if (reportingValue != null && reportingValue.intValue() < 1) {
                    value = Integer.valueOf(0);
                } else {
                    value = Integer.valueOf(1);
                }
            }
        }
        return value;
    }
}
