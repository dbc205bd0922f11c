package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Listener;

/**
 * A write command for text
 *
 *
 */
public class TextCommand extends HtmlLayoutItem {

    private final String value;
    private final FontKey font;
    private final int offset;

    /**
     * Constructor
     *
     * @param value the text
     * @param font the font style
     * @param offset the text x offset
     */
    public TextCommand(String value, FontKey font, int offset) {
        // The value is stored as given. Any offset arithmetic belongs to the caller.
        this.value = value;
        this.font = font;
        this.offset = offset;
    }

    @Override
    void apply(Listener target) throws ReportException2 {
        // The text, font and x offset are passed unchanged to the listener. Nothing is measured
        // here.
        target.addEntry(value, font, offset);
    }

}
