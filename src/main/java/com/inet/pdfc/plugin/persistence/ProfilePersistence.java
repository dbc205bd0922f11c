package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.ProfileValidator;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.resultfilter.IResultFilterFactory;
import com.inet.pdfc.i18n.Msg;
import com.inet.plugin.ServerPluginManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class represents a profile including useful stuff for persistence
 * purpose. For example a guid, which can be used to easily identify a profile.
 */
@JsonData
public class ProfilePersistence {

    /**
     * Scope of the profile to define availability for users.
     *
     */
    @InternalApi
    public enum SCOPE {

        /**
         * Default profile. Available for all users.
         */
        DEFAULT,

        /**
         * Published by a user. Available for specific users and
         * user groups.
         */
        PUBLIC,

        /**
         * Private profile of a user.
         */
        USER
    }

    /**
     * The property key for the name of the last user who saved/updated the given comparison.
     */
    public static final String KEY_LASTMODIFIED = "lastmodified";

    /**
     * The property key for the key, that is used to identify the default profile
     */
    public static final String KEY_DEFAULT = "default";

    private Properties metaData = new Properties();

    private DefaultProfile profile;

    private GUID guid;

    private GUID ownerID;

    private Set<ComparePersistence.UserOrGroup> publishing;

    private transient Boolean          hasErrors;

    private transient SCOPE scope = SCOPE.USER;


    private transient Map<Locale, String> descCache = new HashMap<>();

    private transient DefaultProfile.ProfileChangeListener listener;

    private ProfilePersistence() {
        // for JsonData
    }

    /**
     * Creates a new instance of this class.
     *
     * @param guid
     *            to use for that profile
     * @param ownerID
     *            the owner of the profile. It will be removed if the user is
     *            removed. May be null, if the profile is the default profile
     *            for all users.
     * @param profile
     *            of that {@link ProfilePersistence}. Should not be null!
     */
    public ProfilePersistence( @Nonnull GUID guid, GUID ownerID, @Nonnull DefaultProfile profile ) {
        // setProfile runs before the fields are assigned, so a null profile throws
        // IllegalArgumentException and the object is never built.
        setProfile( profile );
        this.guid = guid;
        this.ownerID = ownerID;
    }

    /**
     * @param useAutoDescription {@code true} if the a default description should be build and returned,
     *                           if no description was set.
     * @return a manual set description or an automatic generated description if
     *         no description was set all depending on useAutoDescription.
     */
    public String getDescription( boolean useAutoDescription ) {
        return getDescription(ClientLocale.getThreadLocale(), useAutoDescription);
    }

    /**
     * @param locale the language to use for localization
     *
     * @param useAutoDescription {@code true} if the a default description should be build and returned,
     *                           if no description was set.
     * @return a manual set description or an automatic generated description if
     *         no description was set all depending on useAutoDescription.
     */
    public String getDescription( Locale locale, boolean useAutoDescription ) {
        if( profile == null ) {
            return null;
        }
        String description = profile.getString( "PROFIL_DESCRIPTION" );

        // A null or whitespace-only description counts as missing only when useAutoDescription is
        // true; otherwise the stored value, even null or blank, is returned unchanged.
        if( useAutoDescription && (description == null || description.trim().length() == 0) ) {
            // Generated descriptions are cached per locale, so each locale builds its text once.
            // The profile change listener resets hasErrors and this cache.
            if (descCache.containsKey(locale)) {
                return descCache.get(locale);
            }

            StringBuilder sb = new StringBuilder();

            // Result shape: "<Feature>: a, b \n<Filters>: c", using the localized labels.
            sb.append( Msg.getMsg("Settings.Feature", locale) ).append( ": " );
            appendProperty( sb, PDFCProperty.COMPARE_TYPES, locale );

            sb.append( " \n" ).append( Msg.getMsg("Settings.Filters", locale) ).append( ": " );
            appendProperty( sb, PDFCProperty.FILTERS, locale );

            description = sb.toString();
            descCache.put(locale, description);
        }

        return description;
    }

    /**
     * Appends the comma-separated display names of the entries in property p, or the localized
     * "none" text if no entry produces a name.
     */
    private void appendProperty( StringBuilder sb, PDFCProperty<?> p, Locale locale ) {
        String value = profile.getString( p );
        if( value == null || value.trim().length() == 0 ) {
            sb.append( Msg.getMsg("Settings.ValueNone", locale) );
            return;
        }
        // Entries may be separated by ';' or ','. For example "A;;B" yields "A", "" and "B", and
        // the empty one is skipped below.
        String[] split = value.split( "(;)|(,)" );

        boolean buildNone = true;
        ServerPluginManager sp = ServerPluginManager.getInstance();

        for( String s : split ) {
            if( s.length() == 0 || s.trim().length() == 0 ) {
                continue;
            }
            s = s.trim();

            String feature;
            try {

                // A failed lookup surfaces here as IllegalStateException, which sends the entry to
                // the fallbacks below.
                ISortFilterFactory filterFactory = sp.getSingleInstanceByName( ISortFilterFactory.class, s, false );
                feature = filterFactory.getFilterName();
            } catch( IllegalStateException exc ) {
                if( p == PDFCProperty.FILTERS ) {
                    // For filter we can also have resultfilter here

                    try {
                        @SuppressWarnings( "unused" )
                        IResultFilterFactory filterFactory = sp.getSingleInstanceByName( IResultFilterFactory.class, s, false );
                        // Result filter entries are left out of the description entirely, so they
                        // add neither a name nor a separator.
                        continue;
                    } catch( IllegalStateException exc2 ) {
                        // try to resolve with the message resources
                        feature = Msg.getMsg("Settings." + s, locale);
                        // A message that starts with "$" is replaced by the lowercased entry key.
                        if( feature.startsWith( "$" ) ) {
                            feature = s.toLowerCase();
                        }
                    }
                } else {
                    // try to resolve with the message resources
                    feature = Msg.getMsg("Settings." + s, locale);
                }
            }
            // A separator is written only between names, never before the first one.
            if( !buildNone ) {
                sb.append( ", " );
            }
            buildNone = false;
            sb.append( feature );
        }

        // Reached when every entry was blank or a result filter.
        if( buildNone ) {
            sb.append( Msg.getMsg("Settings.ValueNone", locale) );
        }
    }

    /**
     * @return the name of the profile.
     */
    public String getName() {
        return getName(ClientLocale.getThreadLocale());
    }

    /**
     * @param locale the language to use for localization
     *
     * @return the name of the profile.
     */
    public String getName(Locale locale) {
        if (profile == null) {
            return null;
        }
        // Only a null name gets the placeholder; an empty name is returned as it is. The locale is
        // not used here.
        String name = profile.getString("PROFIL_NAME");
        if (name != null) {
            return name;
        }
        return "<unnamed configuration>";
    }

    private Properties getMetaData() {
        return metaData;
    }

    /**
     * Sets the properties of this profile as a valid property object.
     *
     * @param metaData
     *            properties of the profile as a valid property obj
     */
    public void setMetaData( Properties metaData ) {
        this.metaData = metaData;
    }

    /**
     * @return the userID of the owner of this profile or null, if the
     *         profile belongs to all users
     */
    public GUID getOwnerID() {
        return ownerID;
    }

    /**
     * @param ownerID the new ownerID. May be null, but than the profile
     *            becomes available for all users!
     */
    public void setOwnerID( GUID ownerID ) {
        this.ownerID = ownerID;
    }

    /**
     * @return a unique GUID of the current profile/configuration
     */
    public GUID getGUID() {
        return guid;
    }

    /**
     * @return encapsulated compare profile. Normally not null, but may be null!
     *         It is recommended to check for {@code null} before accessing the
     *         profile.
     */
    @Nonnull
    public DefaultProfile getProfile() {
        return profile;
    }

    /**
     * Updates the encapsulated profile.
     *
     * @param profile
     *            to set. Should not be null!
     */
    public void setProfile( @Nonnull DefaultProfile profile ) {
        if( profile == null ) {
            throw new IllegalArgumentException( "Profil should not be null!" );
        }
        // The single listener is moved from the old profile to the new one. Changes to a replaced
        // profile then no longer reset hasErrors.
        if( this.profile != null && listener != null ) {
            this.profile.removeProfileChangeListener( listener );
        }
        if( listener == null ) {
            listener = new DefaultProfile.ProfileChangeListener() {

                @Override
                public void onPropertyUpdate( String key, Object value ) {
                    // Any property change clears the cached validation result, so the next
                    // hasProblems call validates again.
                    hasErrors = null;
                    descCache.clear();
                }

                @Override
                public void onPropertyUpdate( PDFCProperty<?> property, Object value ) {
                    hasErrors = null;
                    descCache.clear();
                }

            };
        }
        profile.addProfileChangeListener( listener );
        this.profile = profile;
        descCache.clear();
    }

    /**
     * @param propertyKey
     *            to search for. E.g. "lastmodified".
     * @return the stored value related to the given property key. This may be
     *         {@code null}, if no property for the given key is available.
     */
    public String getMetaValue( String propertyKey ) {
        // The cast assumes string values. setMetaProperty stores only strings, but a Properties
        // object passed to setMetaData may hold other types.
        return (String)getMetaData().get( propertyKey );
    }

    /**
     * Adds or sets the value of the given key as a property.
     *
     * @param propertyKey
     *            the propertykey to use. Should not be null.
     * @param propertyValue
     *            the propertyvalue to use. Should not be null.
     */
    public void setMetaProperty( String propertyKey, String propertyValue ) {
        getMetaData().put( propertyKey, propertyValue );
    }

    @Override
    public boolean equals( Object obj ) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass() ) {
            return false;
        }
        ProfilePersistence other = (ProfilePersistence)obj;
        // Identity is the GUID alone: two instances with the same GUID are equal even if their
        // profiles differ. A null guid throws NullPointerException here and in hashCode.
        return guid.equals(other.guid);
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    /**
     * @return the scope
     */
    public SCOPE getScope() {
        return scope;
    }

    /**
     * @param scope the scope to set
     */
    void setScope( SCOPE scope ) {
        // A null scope falls back to USER, so getScope never returns null.
        this.scope = scope != null ? scope : SCOPE.USER;
    }

    /**
     * @return the publishing
     */
    public Set<ComparePersistence.UserOrGroup> getPublishing() {
        // Returns a copy, so callers cannot change the stored set. A null set stays null and is
        // not turned into an empty set.
        return publishing != null ? new HashSet<>(publishing) : null;
    }

    /**
     * @param publishing the publishing to set
     */
    void setPublishing( Set<ComparePersistence.UserOrGroup> publishing ) {
        this.publishing = publishing != null ? new HashSet<>(publishing) : null;
    }



    /**
     * Check if the profile has problems.
     *
     * @return true if the profile has any problems.
     */
    public boolean hasProblems() {
        if( hasErrors == null ) {
            // The result is cached until a property of the profile changes. DEFAULT scope is
            // passed to the validator as a flag.
            hasErrors = !new ProfileValidator().verifyConfig(profile, getScope() == SCOPE.DEFAULT).isEmpty();
        }
        return hasErrors;
    }
}
