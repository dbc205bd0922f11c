/*
 * Renders one name and value pair as a JNLP property element, with both attributes XML-escaped.
 */
package com.inet.report.jnlp;

/**
 * A system property that the JNLP client sets for the application.
 */
public class PropertyResource implements JnlpResource {

    private final String name;

    private final String value;

    public PropertyResource(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toXml( String sessionSuffix ) {
        return "<property name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>";
    }

    private static String escape( String text ) {
        // Ampersands are replaced first so the entities added afterwards are not escaped again. A
        // null becomes an empty attribute.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
