/*
 * Parses attribute text: splits separator-joined entries into a key-value map, and turns numbers
 * with an optional unit suffix into doubles scaled by that unit's factor.
 */
package com.inet.docx.document.utilities;

import java.util.HashMap;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ParseOperations {

	public static Map<String,String> splitKeyValuePairs(String[] toSplit, char separator){
		var keyValueMap = new HashMap<String,String>();
		for (String singleSplit: toSplit) {
			int splitIndex = singleSplit.indexOf(separator);
			if (splitIndex>-1) {
				String key = singleSplit.substring(0, splitIndex);
				// Splits at the first separator only, so "a=b=c" gives key "a" and value "b=c";
				// entries without a separator are skipped and a repeated key keeps its last value.
				keyValueMap.put(key, singleSplit.substring(splitIndex+1));
			}
		}
		return keyValueMap;
	}

	@SuppressFBWarnings(value = "REDOS", justification = "TODO")
	public static double handleValues(String in) {
		if (in != null && !in.isEmpty()) {
			if (in.matches("[+-]?([0-9]*[.])?[0-9]+")) {
				return Double.parseDouble(in);
			} else if (in.contains(";")) {
				return handleValues(in.substring(0, in.indexOf(';')));
			} else {
				in=in.toLowerCase();
				for (String key: Util.getSupportedUnit().keySet()) {
					if (in.endsWith(key)) {
						double factor = Util.SUPPORTED_UNIT.get(key).doubleValue();
						// Strips the unit and scales the parsed rest, so a factor of 20 turns
						// "1.5" plus that suffix into 30.
						return factor*handleValues(in.replace(key,""));
					}
				}
				Util.LOGGER.error("Not supported unit. The value is "+in);
			}

		}
		// Null, empty and unsupported input yield 0.
		return 0;
	}
	
}
