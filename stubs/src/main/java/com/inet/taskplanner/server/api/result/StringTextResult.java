// Stand-in for the platform's class com.inet.taskplanner.server.api.result.StringTextResult (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.result;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A text result held in memory.
 */
public class StringTextResult implements TextResult {

    private final String text;

    private final String contentType;

    /**
     * @param text the text
     * @param contentType the MIME type of the text
     */
    public StringTextResult( String text, String contentType ) {
        this.text = text;
        this.contentType = contentType;
    }

    @Override
    public InputStream getTextContent() {
        return new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public String getTextContentType() {
        return contentType;
    }

    @Override
    public void cleanup() {
        // nothing to release
    }
}
