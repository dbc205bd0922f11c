package com.inet.pdfc.taskplanner.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.job.JobDefinition;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This class simplifies the process to create a {@link JobDefinition} which is needed by the api to create a comparison job.
 *
 */
@PublicApi
public class ComparisonJobBuilder {

    /**
     * Keys must equal the property keys the job factories read; for example "comparison.folder1"
     * is BatchComparisonJobFactory.KEY_FOLDER1.
     */
    private Map<String, String> properties = new HashMap<>();

    private String extensionName;

    /**
     * Builders come only from the static factory methods, so extensionName is always set before
     * create.
     */
    private ComparisonJobBuilder() {
    }

    /**
     * Compare the given source documents
     * 
     * @param document1 the left document
     * @param document2 the right document
     * @return a new builder to set further properties
     */
    @Nonnull
    public static ComparisonJobBuilder singleComparison( @Nonnull File document1, @Nonnull File document2 ) {
        ComparisonJobBuilder builder = new ComparisonJobBuilder();
        // File.toString keeps the path as given, so a relative file stays relative.
        builder.properties.put("comparison.document1", document1.toString());
        builder.properties.put("comparison.document2", document2.toString());
        // Same extension name the plugin's help check looks up for the single comparison job.
        builder.extensionName = "job.pdfc.comparison";
        return builder;
    }

    /**
     * Compare the given source documents
     * 
     * @param document1 the left document
     * @param document2 the right document
     * @return a new builder to set further properties
     */
    @Nonnull
    public static ComparisonJobBuilder singleComparison( @Nonnull URL document1, @Nonnull URL document2 ) {
        ComparisonJobBuilder builder = new ComparisonJobBuilder();
        builder.properties.put("comparison.document1", document1.toString());
        builder.properties.put("comparison.document2", document2.toString());
        builder.extensionName = "job.pdfc.comparison";
        return builder;
    }

    /**
     * Compare the documents of the two given source folder
     * 
     * @param folder1 the left folder
     * @param folder2 the right folder
     * @return a new builder to set further properties
     */
    @Nonnull
    public static ComparisonJobBuilder batchComparison( @Nonnull File folder1, @Nonnull File folder2 ) {
        ComparisonJobBuilder builder = new ComparisonJobBuilder();
        builder.properties.put("comparison.folder1", folder1.toString());
        builder.properties.put("comparison.folder2", folder2.toString());
        // Must equal BatchComparisonJobFactory.EXTENSION_NAME.
        builder.extensionName = "job.pdfc.batch";
        return builder;
    }

    /**
     * Set the profile to use for comparison.
     * 
     * @param profileID the guid of the profile
     * @return the same builder
     */
    @Nonnull
    public ComparisonJobBuilder withProfile( String profileID ) {
        // A null id removes an earlier profile instead of storing null.
        if (profileID != null) {
            properties.put(ComparisonJobFactory.KEY_PROFILE, profileID);
        } else {
            properties.remove(ComparisonJobFactory.KEY_PROFILE);
        }
        return this;
    }

    /**
     * Set the export format of the comparison job
     * 
     * @param format the level of compare and export.
     * @return the same builder
     */
    @Nonnull
    public ComparisonJobBuilder withExportFormat( String format ) {
        // Checked case-insensitively against EXPORT; a null format also fails here and becomes an
        // IllegalArgumentException with the message "null is not a valid export format".
        try {
            ComparisonJobFactory.EXPORT.valueOf(format.toLowerCase());
        } catch (Exception e) {
            throw new IllegalArgumentException(format + " is not a valid export format");
        }

        // Stored lowercased, so "PDF" becomes "pdf", the form EXPORT.valueOf in the factory
        // accepts.
        properties.put(ComparisonJobFactory.KEY_EXPORT_FORMAT, format.toLowerCase());
        return this;
    }

    /**
     * Collapse all identical pages when the comparison result is rendered.
     * If not set, the pages remain in the rendering.
     * 
     * @return the same builder
     */
    @Nonnull
    public ComparisonJobBuilder collapseEqualPages() {
        // This sets only "true"; leaving the call out leaves the property unset.
        properties.put(ComparisonJobFactory.KEY_COLLAPSE_PAGES, "true");
        return this;
    }

    /**
     * Indicate that the pdf file should be created even if the comparison result don't contain any difference.
     * 
     * @return the same builder
     */
    @Nonnull
    public ComparisonJobBuilder exportAlways() {
        properties.put(ComparisonJobFactory.KEY_PDF_FOR_NO_DIFFS, "true");
        return this;
    }

    /**
     * If set, the report will contain the details of the differences.
     * 
     * @return the same builder
     */
    @Nonnull
    public ComparisonJobBuilder appendDetailsToReport() {
        properties.put(ComparisonJobFactory.KEY_DETAILED_REPORT, "true");
        return this;
    }

    /**
     * Create a {@link JobDefinition} with all given values.
     * 
     * @return the job definition
     */
    @Nonnull
    public JobDefinition create() {
        // The definition carries the extension name chosen by the static factory method.
        return new JobDefinition(extensionName, properties);
    }
}
