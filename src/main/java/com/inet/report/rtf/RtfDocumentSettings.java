/*
 * Answers layout questions for the RTF export. Clipping follows the "editable" property, and
 * visibility and repeatability are always off. Text padding depends on alignment, and font lookups
 * go to the font table the writer passes in. isClipped returns false until setProperties has
 * supplied non-null properties.
 */
package com.inet.report.rtf;

import com.inet.report.ReportException2;
import com.inet.report.graphics.DefaultLayoutSettings;
import com.inet.report.font.BaseFont2;

import java.util.Properties;

public class RtfDocumentSettings extends DefaultLayoutSettings {

    private RtfFontTable textOutput;
    private Properties properties;

    RtfDocumentSettings(RtfFontTable textOutput) {
        this.textOutput = textOutput;
    }

    void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public boolean isClipped() {
        return properties != null && Boolean.parseBoolean(properties.getProperty("editable"));
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int measureText(int alignment, boolean forConverter) {
        // Example: alignment 2 with forConverter true gives 75 + 80 = 155, alignment 3 without it
        // gives 20, and an unlisted alignment such as 0 gives only the padding.
        int padding = forConverter ? 75 : 0;
        switch (alignment) {
            case 1:
            case 3:
            case 4:
                return padding + 20;
            case 2:
                return padding + 80;
            default:
                return padding;
        }
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public BaseFont2 createFontInfo(String fontName, int fontSize, int fontStyle, String locale) throws ReportException2 {
        return this.textOutput.loadFont(fontName, fontSize, fontStyle, locale);
    }

}
