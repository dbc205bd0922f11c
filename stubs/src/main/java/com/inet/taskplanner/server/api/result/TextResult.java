// Stand-in for the platform's interface com.inet.taskplanner.server.api.result.TextResult (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.result;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * A result that is a text, for example for the body of an email.
 */
public interface TextResult extends Result {

    @Override
    default List<ResultFlavor> getFlavors() {
        return Collections.singletonList( ResultFlavor.TEXT );
    }

    /**
     * @return the text
     * @throws Exception if the text can not be created
     */
    InputStream getTextContent() throws Exception;

    /**
     * @return the MIME type of the text
     * @throws Exception if the text can not be created
     */
    String getTextContentType() throws Exception;
}
