/*
 * Renders an extension element whose href is the name plus .jnlp plus the session suffix; for
 * example, name x with suffix ;jsessionid=1 gives x.jnlp;jsessionid=1.
 */
package com.inet.report.jnlp;

public class ExtensionResource implements JnlpResource {

    private final String name;

    public ExtensionResource(String name) {
        this.name = name;
    }

    @Override
    public String toXml( String sessionSuffix ) {
        return "<extension name=\"" + name + "\" href=\"" + name + ".jnlp" + sessionSuffix + "\"/>";
    }
}
