/*
 * Renders a j2se element with the required version and optional heap sizes, ignoring the session
 * suffix.
 */
package com.inet.report.jnlp;

public class J2seResource implements JnlpResource {

    private final String version;

    private final String initialHeapSize;

    private final String maxHeapSize;

    public J2seResource(String version, String initialHeapSize, String maxHeapSize) {
        this.version = version;
        this.initialHeapSize = initialHeapSize;
        this.maxHeapSize = maxHeapSize;
    }

    @Override
    public String toXml( String sessionSuffix ) {
        String result = "<j2se version=\"" + version + "\" href=\"http://java.sun.com/products/autodl/j2se\"";
        // Each heap attribute is appended only when its value is non-null. Version 1.7+ with 64m
        // and 256m yields both attributes, while two nulls leave only version and href.
        if (initialHeapSize != null) {
            result += (" initial-heap-size=\"" + initialHeapSize + "\"");
        }
        if (maxHeapSize != null) {
            result += (" max-heap-size=\"" + maxHeapSize + "\"");
        }
        return result + "/>";
    }
}
