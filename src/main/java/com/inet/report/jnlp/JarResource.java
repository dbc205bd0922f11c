/*
 * Renders a jar element with main and download attributes and ignores the session suffix. The
 * one-argument constructor makes a jar that is not the main jar and is downloaded lazily.
 */
package com.inet.report.jnlp;

public class JarResource implements JnlpResource {

    private final String href;

    private final boolean mainJar;

    private final boolean lazyDownload;


    public JarResource(String href) {
        this(href, false, true);
    }

    public JarResource(String href, boolean mainJar, boolean lazyDownload) {
        this.href = href;
        this.mainJar = mainJar;
        this.lazyDownload = lazyDownload;
    }

    @Override
    public String toXml( String sessionSuffix ) {
        // main prints as true or false, and the lazyDownload flag maps to download="lazy" or
        // "eager".
        return "<jar href=\"" + href + "\" main=\"" + mainJar + "\" download=\"" + (lazyDownload ? "lazy" : "eager") + "\"/>";
    }
}
