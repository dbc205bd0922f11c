/*
 * Holds a byte count for display and sorting. toString scales the count down by 1024 per unit step
 * and formats it with exactly two decimals in the locale given to the constructor. Comparisons use
 * the raw count, not the scaled text.
 */
package com.inet.lib.values;

import java.text.NumberFormat;
import java.util.Locale;

public class ByteSize implements Comparable {
	private final Long bytes; 
	private NumberFormat formatter;
	
	public ByteSize(Long longValue, Locale locale) {
		if(longValue == null) {
			throw new NullPointerException("longValue should not be null.");
		}
		this.formatter = NumberFormat.getNumberInstance(locale);
		// Setting both minimum and maximum fraction digits to two gives every value exactly two
		// decimals, such as "1.00" or "0.59".
		this.formatter.setMinimumFractionDigits(2);
		this.formatter.setMaximumFractionDigits(2);
		this.bytes = longValue;
	}

	public Long getBytes() {
		return bytes;
	}
	
	public int compareValue(ByteSize byteSize) {
		return bytes.compareTo(byteSize.bytes);
	}
	
	public String toString() {
		double value = bytes.doubleValue(); 
		int position = 0;
		
		// Scaling stops once the whole part is 512 or less; for example, 512 stays "512.00 Byte",
		// while 600 becomes 600/1024 and is shown as "0.59 KB".
		while (Math.floor(value) > 512.0)
		{
			value /= 1024;
			position++;
		}
						
		String result = "";
		
		result += formatter.format(Double.valueOf(value));
		
		result += " ";
		
		switch (position) {
			case 1 : result += "KB";break;
			case 2 : result += "MB";break;
			case 3 : result += "GB";break;
			case 4 : result += "TB";break;
			default: result += "Byte";	
		}
		
		return result;
	}

	public int compareTo(Object obj) {
		// Any argument that is not a ByteSize throws ClassCastException.
		return compareValue((ByteSize) obj);
	}	
}
