package com.inet.report.format;

import java.io.Serializable;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * A common interface for report formats. All supported format properties related to an
 * export are defined in this interface. All implementations of this interface has to
 * store the own properties in the protocol. A duplicate cannot work without the stored
 * properties in the protocol. All properties are stored and restored by two XML methods,
 * the {@link #writeXml(StringBuilder, int)} and the {@link #readXml(Element)} method. To
 * clone a self {@link ReportFormat} there is the method {@link #copy()} which returns a
 * duplicate of the object with all properties.
 */
public interface ReportFormat extends Serializable {

    /**
     * Writes the settings after the type in xml format to the builder.
     *
     * @param buffer the builder to write to
     * @param level the level for indenting the elements
     */
    void writeXml( StringBuilder buffer, int level );

    /**
     * Reads the settings from the xml element. The settings of this format are in the
     * attributes.
     *
     * @param element xml sub element
     */
    void readXml( Element element );

    /**
     * Returns a copy of this ReportFormat with all properties.
     *
     * @return the copy
     */
    ReportFormat copy();

    /**
     * set locale to this ReportFormat if needed. Normally you should never call this
     * method. So every method which use the {@link ReportFormat} should set the locale
     * by themself. But if there is a {@link ReportFormat} without a locale then set the
     * locale with this method.
     *
     * @param locale the local to use
     * @deprecated use instead {@link #setProperties(FormatProperties)} to store all
     *             properties
     */
    @Deprecated
    public void setLocale( Locale locale );

    /**
     * Re-write the properties. These are all properties from the report
     *
     * @param properties FormatProperties
     */
    void setProperties( FormatProperties properties );
}
