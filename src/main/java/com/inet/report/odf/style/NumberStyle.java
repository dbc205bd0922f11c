/*
 * Format style of type "number". All writing is delegated to NumberStyle2, which receives this
 * type string together with the locale and the source number style.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * <p>Number format style of the type 'number'.
 *
 */
class NumberStyle extends NumberStyle2 {

    NumberStyle(OdsArchive writer, Locale locale, com.inet.report.graphics.NumberStyle style) {
        super(writer, "number", locale, style);
    }

    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
        super.writeOpeningTag();
    }

    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        super.writeClosingTag();
    }
}
