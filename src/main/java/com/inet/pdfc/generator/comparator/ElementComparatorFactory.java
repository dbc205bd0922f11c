package com.inet.pdfc.generator.comparator;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.SessionLocal;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory which provides an {@link IElementComparator} implementation.
 */
@InternalApi
public class ElementComparatorFactory {

    private static final SessionLocal<IElementComparator> sessionComparator = new SessionLocal<>();

    /**
     * Creates a comparator optimised for the given profile with the current session.
     *
     * @param profile the profile to use
     * @return the comparator
     */
    public static IElementComparator createComparator( IProfile profile ) {
        // Cached per session: the profile passed on later calls in the same session is ignored
        // until resetSessionInstance is called.
        IElementComparator result = sessionComparator.get();
        if( result == null ) {
            @SuppressWarnings( "unchecked" )
            List<ReplacementProvider> providers = (List)ServerPluginManager.getInstance().get( ReplacementProvider.class );
            int maxReplacementsPerMatch = 0;
            if( providers != null && providers.size() > 0 ) {
                List<Pair> replacements = new ArrayList<>();
                for( ReplacementProvider rp : providers ) {
                    List<Pair> replacementProvider = rp.getReplacements( profile );
                    // A provider that returns null or an empty list is skipped completely, so its
                    // maximum does not raise the limit.
                    if( replacementProvider == null || replacementProvider.isEmpty() ) {
                        continue;
                    }
                    // The largest limit of any contributing provider applies to all replacements
                    // combined.
                    maxReplacementsPerMatch = Math.max( maxReplacementsPerMatch, rp.getMaximumReplacementsPerMatch( profile ) );
                    replacements.addAll( replacementProvider );
                }
                if( !replacements.isEmpty() ) {
                    ReplacementMatcher matcher = new ReplacementMatcher( maxReplacementsPerMatch );
                    // In each Pair the true side is the text to replace and the false side its
                    // replacement; both must be Strings.
                    replacements.forEach( p -> matcher.addReplacement( (String)p.get( true ), (String)p.get( false ) ) );
                    result = new ReplacementElementComparator( profile, matcher );
                }
            }
            // With no providers, or none returning replacements, the plain comparator is used.
            if( result == null ) {
                result = new BaseElementComparator( profile );
            }
            sessionComparator.set( result );
        }
        return result;
    }

    /**
     * Resets the comparator for the current session.<br>
     * This should be only required if the content providers themselves produce changing behaviour for the same
     * PDFCProfile.
     */
    public static void resetSessionInstance() {
        sessionComparator.removeThreadFromSession();
    }
}
