/*
 * Creates a TableBuilder from a crosstab, its layout and grid specification.
 */
package com.inet.report.crosstab.layout;

import com.inet.report.CrossTab;

public interface TableBuilderFactory
{

    public TableBuilder createTable( CrossTab crossTab, CrosstabLayout context, GridSpec gridSpec );

}
