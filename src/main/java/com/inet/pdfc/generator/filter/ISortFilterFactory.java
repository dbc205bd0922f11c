package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.PDFCProperty;

import java.util.List;

/**
 * Factory interface for filter instances, includes setting and properties for filters.
 */
@InternalApi
public interface ISortFilterFactory extends IFilterFactory<ISortFilter>
{

    /**
    * Any property/setting to configure this filter.
    * These properties must be given in the order they are displayed.
    * 
    * @return any filter properties respective to this filter
    */
    public List<PDFCProperty<?>> getFilterProperties();

    /**
     * @return the Name presented to the user in configuration and product, not the extension name.
     */
    public String getFilterName();

    /**
     * @return the Description presented as tooltip to the user in configuration.
     */
    public String getFilterTooltip();

    /**
     * @param property the property
     * @return the name presented to the user in configuration if alternate to {@link PDFCProperty#getDisplayName}.
     * Return null to use {@link PDFCProperty#getDisplayName}.
     */
    public String getPropertyName( PDFCProperty<?> property );

    /**
     * @param property the property
     * @return the property tooltip presented to the user in configuration if alternate to {@link PDFCProperty#getDescription()}.
     * Return null to use {@link PDFCProperty#getDescription()}.
     */
    public String getPropertyTooltip( PDFCProperty<?> property );

    /**
     * @return The Order for showing in configuration and comparison, lowest number first.<br>
     * Also for the execution order if the order is not fixed by the user-profile.
     */
    public int getFilterPriority();

    /**
     * @return The Order for running pre-analyzes before comparison.<br>
     * By default this is the same as {@link #getFilterPriority()} unless overridden. Filters with a lower number
     * will be run earlier.
     */
    public default int getFilterAnalyzePriority()
    {
        // By default the pre-analysis runs in the same order as execution. Override this to
        // analyze earlier or later than the filter executes. FilterFactory reads both values once
        // and caches them for all later comparisons.
        return getFilterPriority();
    }

    /**
     * @param property to check
     * @return The placeholder for integer properties representing minus-infinity
     */
    public String getPlaceholderForProperty( PDFCProperty<?> property );

    /**
     * @return a message why the filter can not work (e.g. a missing installation), or null if it is ready
     */
    public default String getStatus()
    {
        return null;
    }
}
