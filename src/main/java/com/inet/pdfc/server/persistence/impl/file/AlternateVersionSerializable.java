/*
 * Filled only by the JSON parser, since there is no setter; value is null when the JSON has none.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.shared.utils.Version;

/**
 * The version of stored render data in the form that older releases wrote beside {@link VersionSerializable}.
 */
@JsonData
public class AlternateVersionSerializable
{

    private Version value;

    /**
     * @return the version
     */
    public Version getValue()
    {
        return value;
    }
}
