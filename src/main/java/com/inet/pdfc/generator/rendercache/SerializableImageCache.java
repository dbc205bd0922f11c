package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.image.SerializableImage;

/**
 * Cache that can hold {@link SerializableImage}s
 *
 */
@InternalApi
public interface SerializableImageCache
{

    /**
     * Add serializable image to the cache
     * @param image The image that should be added to the cache
     * @return the reference id of the image
     */
    public Object putImage( SerializableImage image );

    /**
     * Get {@link SerializableImage} from the cache
     * @param reference The reference id of the image
     * @return the image or null if the image cannot be found
     */
    public SerializableImage getImage( Object reference );

    /**
     * Get {@link SerializableImage} from the cache. If the image is on disk, null is returned.
     * @param reference The reference id of the image
     * @return the image or null if the image cannot be found or is not in memory
     */
    public SerializableImage getImageIfInMemory( Object reference );

}
