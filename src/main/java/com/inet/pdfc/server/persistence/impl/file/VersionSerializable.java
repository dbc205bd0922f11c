package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.shared.utils.Version;

/**
 * Cache satellite object for a {@link Version}.
 */
@JsonData
public class VersionSerializable implements InetSerializable<VersionSerializable, VersionSerializer> {

    /**
     * Internal constructor to allow serialization.
     */
    public VersionSerializable()
    {
    }

    /**
     * Public constructor.
     *
     * @param value the data to cache
     */
    public VersionSerializable( Version value )
    {
        this.value = value;
    }

    private Version value;

    /**
     * @return the value
     */
    public Version getValue()
    {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VersionSerializer getSerializer()
    {
        // A new serializer is created on each call. It holds no state.
        return new VersionSerializer();
    }

}
