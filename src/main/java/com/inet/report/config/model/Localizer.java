package com.inet.report.config.model;

import com.inet.report.ReportAnnotation;

import javax.annotation.Nonnull;

/**
 * A object that is translated to a localized String.
 *
 */
@ReportAnnotation
public interface Localizer
{

    /**
     * Transforms this instance to a {@link String}. The translator is used to resolve strings
     *
     * @param translator to resolve expression strings
     * @return the {@link String}, must not be <code>null</code>.
     */
    @Nonnull
    public String localize( @Nonnull MessageLookup translator );
}
