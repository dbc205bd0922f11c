/*
 * Holds the two ends of a parameter range and whether each end is included. The constructor wraps
 * any end that is not already a ParamValue into a TypedValue built with an empty string and a type
 * code from typeCode. A Date that is not a Time is converted to a Calendar first. Example: new
 * RangeBounds("a", 5.0, true, false) stores TypedValue("a", "", STRING) and TypedValue(5.0, "",
 * NUMBER).
 */
package com.inet.viewer;

import java.io.Serializable;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

public class RangeBounds implements Serializable {
    private Object lower;
    private Object upper;
    private boolean lowerInclusive;
    private boolean upperInclusive;

    public RangeBounds(Object lower, Object upper, boolean lowerInclusive, boolean upperInclusive) {
        if (!(lower instanceof ParamValue)) {
            int type = typeCode(lower);
            if (type == Parameter.DATE) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) lower);
                lower = calendar;
            }
            lower = new TypedValue(lower, "", type);
        }
        if (!(upper instanceof ParamValue)) {
            int type = typeCode(upper);
            if (type == Parameter.DATE) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) upper);
                upper = calendar;
            }
            upper = new TypedValue(upper, "", type);
        }
        this.lower = lower;
        this.upper = upper;
        this.lowerInclusive = lowerInclusive;
        this.upperInclusive = upperInclusive;
    }

    // maps a plain value to its type code, -1 if the type is not supported
    private int typeCode(Object value) {
        if (value instanceof String) {
            return Parameter.STRING;
        } else if (value instanceof Double) {
            return Parameter.NUMBER;
        } else if (value instanceof java.util.Date && !(value instanceof Time)) {
            return Parameter.DATE;
        } else if (value instanceof java.sql.Time) {
            return Parameter.TIME;
        } else if (value instanceof byte[]) {
            return Parameter.BINARY;
        }
        return Parameter.UNKNOWN;
    }

    final boolean getUpperInclusive() {
        return upperInclusive;
    }

    final void setUpperInclusive(boolean toggle) {
        upperInclusive = toggle;
    }

    final boolean getLowerInclusive() {
        return lowerInclusive;
    }

    final void setLowerInclusive(boolean toggle) {
        lowerInclusive = toggle;
    }

    final Object getUpper() {
        return upper;
    }

    /**
     * Unlike the constructor, the setters accept only TypedValue and apply no wrapping or date
     * conversion.
     */
    final void setUpper(TypedValue object) {
        upper = object;
    }

    final Object getLower() {
        return lower;
    }

    final void setLower(TypedValue object) {
        lower = object;
    }
}
