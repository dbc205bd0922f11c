/*
 * A static bridge that returns the meta properties map of a PdfSource through the source's own
 * getMetaProperties, for callers that have no direct access to that method.
 */
package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;

import java.util.Map;

/**
 * Gives the generator access to the meta properties of a {@link PdfSource}, which are hidden from the API.
 */
@InternalApi
public class SourceMetaAccessor
{
    /**
     * Returns the meta properties of the source, e.g. its name, size and page limit.
     * @param source the source
     * @return the live properties of the source
     */
    public static Map<String, String> getMetaProperties( PdfSource source )
    {
        return source.getMetaProperties();
    }
}
