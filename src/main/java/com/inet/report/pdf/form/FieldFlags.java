/*
 * Bit masks for form-field flags and the default flag set for each field type. getFlagsFor
 * combines these bits per FieldType, and types not listed get 0. getDefaultFlags returns
 * DEFAULT_FLAGS, which equals NO_EXPORT_FLAG (4).
 */
package com.inet.report.pdf.form;

import com.inet.report.pdf.form.FormField.FieldType;

import java.net.MalformedURLException;
import java.net.URL;

public class FieldFlags {

    static final int NO_FLAGS_VALUE = 0;

    static final int READONLY = 1;

    static final int REQUIRED = 2;

    static final int NO_EXPORT_FLAG = 4;

    static final int MULTILINE = (1 << 12);

    static final int PASSWORD = (1 << 13);

    static final int FLAG_BIT_20 = (1 << 20);

    static final int FLAG_BIT_22 = (1 << 22);

    static final int FLAG_BIT_23 = (1 << 23);

    static final int FLAG_BIT_24 = (1 << 24);

    static final int FLAG_BIT_25 = (1 << 25);

    static final int FLAG_BIT_14 = (1 << 14);

    static final int FLAG_BIT_15 = (1 << 15);

    static final int FLAG_BIT_16 = (1 << 16);

    static final int FLAG_BIT_17 = (1 << 17);

    static final int FLAG_BIT_18 = (1 << 18);

    static final int FLAG_BIT_19 = (1 << 19);

    static final int FLAG_BIT_21 = (1 << 21);

    static final int FLAG_BIT_26 = (1 << 26);

    static final int DEFAULT_FLAGS = NO_EXPORT_FLAG;

    static final int FLAG_VALUE_8 = 1 << 3;

    static final int FLAG_BIT_9 = 1 << 8;

    /**
     * Returns true when java.net.URL accepts the string; only MalformedURLException is caught.
     */
    private static boolean isValidUrl(String url) {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }

    public static int getFlagsFor(FieldType type) {
        switch (type) {
            case TEXT:
                // 1<<12 = 4096.
                return MULTILINE;
            case BUTTON:
                // (1<<16)|4 = 65536+4 = 65540.
                return FLAG_BIT_16|NO_EXPORT_FLAG;
            case COMBOBOX:
                // (1<<21)|(1<<18)|(1<<17) = 2097152+262144+131072 = 2490368.
                return FLAG_BIT_21|FLAG_BIT_18|FLAG_BIT_17;
            case RADIOBUTTONS:
                // (1<<15)|(1<<14) = 32768+16384 = 49152.
                return FLAG_BIT_15|FLAG_BIT_14;
            case CHECKBOX:
                // Zero, so FormField.writeEntries omits the flags for check boxes.
                return NO_FLAGS_VALUE;
            default:
                return 0;
        }
    }

    public static int getDefaultFlags() {
        return DEFAULT_FLAGS;
    }

}
