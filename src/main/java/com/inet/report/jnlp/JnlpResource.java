/*
 * Common contract for anything that renders itself as a single XML element inside the resources
 * block of a JnlpDocument.
 */
package com.inet.report.jnlp;

public interface JnlpResource {

    /**
     * Render resource content to xml string.
     *
     * @param sessionSuffix The session specific suffix of the URL or an empty string if no suffix is needed.
     * @return the resource content.
     */
    public String toXml( String sessionSuffix );

}
