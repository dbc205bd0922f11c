package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import java.util.List;

/**
 * Extension that gives texts which count as equal to other texts, e.g. characters that OCR confuses.
 */
@InternalApi
public interface ReplacementProvider
{
    /**
     * The replacements for the profile.
     * @param profile the profile of the comparison
     * @return {@link com.inet.pdfc.util.Pair}s of strings: the text (first) and its replacement (second); empty if none apply
     */
    @SuppressWarnings( "rawtypes" )
    public List getReplacements( IProfile profile );

    /**
     * The number of replacements that one match may use.
     * @param profile the profile of the comparison
     * @return the maximum
     */
    public int getMaximumReplacementsPerMatch( IProfile profile );
}
