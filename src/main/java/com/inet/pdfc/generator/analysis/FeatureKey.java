package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;

/**
 * The description of a DocumentAnalyzeFeature
 */
@InternalApi
public class FeatureKey {

    /**
     * Never null or empty once constructed, so equals and hashCode use it without a null check.
     */
    private String key;

    /**
     * Create a new FeatureKey with the given key
     * 
     * @param key the key for the feature, must not be null or empty
     */
    public FeatureKey(String key) {
        if( key == null || key.isEmpty() ) {
            throw new IllegalArgumentException( "The key string must not be " + ( key == null ? "null" : "empty" ) );
        }
        this.key = key;
    }

    /**
     * @param obj The object to compare against this FeatureKey
     * @return true if the objects are FeatureKey and have both the same key<br>
     *         false otherwise
     */
    @Override
    public boolean equals( Object obj ) {
        // instanceof also rejects null, so equals(null) is false; instances of subclasses with the
        // same key compare equal.
        if( !( obj instanceof FeatureKey ) ) {
            return false;
        }
        return key.equals( ( (FeatureKey)obj ).key );
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
