// Stand-in for the platform's interface com.inet.shared.diagnostics.shared.SupportDataExtension (the maker's platform is not served by any registry).
package com.inet.shared.diagnostics.shared;

import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * Adds data of a plugin to the support data that the diagnostics collect.
 */
public interface SupportDataExtension {

    /**
     * @return the unique key
     */
    String getKey();

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return true if the data are selected by default
     */
    boolean getDefaultSelected();

    /**
     * @return the name of the file or folder of the data in the support data
     */
    String getFilename();

    /**
     * Writes the data.
     *
     * @param stream the support data
     * @param parameters the chosen options or null
     * @throws IOException if writing fails
     */
    void generateSupportData( ZipOutputStream stream, Map<String, Object> parameters ) throws IOException;
}
