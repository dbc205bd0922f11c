package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

/**
 * Tells the client that the comparison is finished.
 */
@JsonData
public class ComparisonFinished
{
}
