package com.inet.report.formula.function;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry for formula profiles that can be registered at runtime. It is also possible to register own profiles.
 */
public class ProfileRegistry {

    public final static String DEFAULT_PROFILE_NAME = "ProfileDefault";

    public final static String PROMPT_PROFILE_NAME = "ProfilePrompt";

    public final static String USER_FUNCTION_PROFILE_NAME = "ProfileUserFunction";

    /**
     * Concurrent map so register and forName can run from several threads. A null name throws
     * NullPointerException from ConcurrentHashMap.
     */
    private static ConcurrentHashMap<String, ProfileValidator> profiles = new ConcurrentHashMap<String, ProfileValidator>();

    /**
     * the basic default profile
     */
    public final static ProfileValidator defaultProfile;

    static {
        // Created before it is put, so forName can return it as the fallback.
        defaultProfile = new ProfileValidator( new DefaultFormulaProfile() );
        profiles.put( DEFAULT_PROFILE_NAME, defaultProfile );
        profiles.put( PROMPT_PROFILE_NAME, new ProfileValidator( new PromptFormulaFunction() ) );
        profiles.put( USER_FUNCTION_PROFILE_NAME, new ProfileValidator( new UserFormulaFunction() ) );
    }

    /**
     * Register a profile for a fixed name. Note that this is a permanently and static registry.
     * 
     * @param name the name of the profile
     * @param profile the profile
     */
    public static void register( String name, FormulaProfile profile ) {
        // Each call wraps the profile in a new validator; registering an existing name, built-in
        // ones included, replaces the earlier profile.
        profiles.put( name, new ProfileValidator( profile ) );
    }

    /**
     * Get a registered formula profile.
     * 
     * @param name the name of the profile
     * @return the profile or default if not found
     */
    public static ProfileValidator forName( String name ) {
        // Unknown names fall back to the default profile, so callers never get null.
        ProfileValidator ret = profiles.get( name );
        if( ret != null ) {
            return ret;
        } else {
            return defaultProfile;
        }
    }

}
