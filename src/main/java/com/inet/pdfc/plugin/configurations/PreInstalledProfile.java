/*
 * Builds the built-in profiles under fixed ids. Each starts as a DefaultProfile with a compare
 * mode and an English name, and the two text profiles add compare settings afterwards. Every
 * getter creates a new instance, so a caller can change one profile without affecting another.
 * getName translates the stored message key for each locale and does not use the stored name.
 */
package com.inet.pdfc.plugin.configurations;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultProfileID;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The profiles that come with the product under the ids of {@link DefaultProfileID}. Their names are translated.
 */
@InternalApi
public class PreInstalledProfile extends ProfilePersistence
{
    private final String nameKey;

    /**
     * Create a profile.
     * @param id the fixed id of the profile
     * @param nameKey the key of the name in the messages
     * @param compareMode the compare mode of the profile
     */
    private PreInstalledProfile( String id, String nameKey, String compareMode )
    {
        // createProfile is static because it runs inside the super call, before any field of this
        // object is set.
        super( new GUID( id ), null, createProfile( nameKey, compareMode ) );
        this.nameKey = nameKey;
    }

    /**
     * The profile with the default values and the compare mode.
     */
    private static DefaultProfile createProfile( String nameKey, String compareMode )
    {
        DefaultProfile profile = new DefaultProfile();
        profile.putValue( PDFCProperty.CONTINUOUS_COMPARE, compareMode );
        // The English name stored in the profile stays fixed; getName ignores it and looks up the
        // key for the requested locale.
        profile.putValue( "PROFIL_NAME", Msg.getMsg( nameKey, Locale.ENGLISH ) );
        return profile;
    }

    @Override
    public String getName( Locale locale )
    {
        return Msg.getMsg( nameKey, locale );
    }

    /**
     * The profile that compares only the text of the documents, without its styles.
     * @return a new instance of the profile
     */
    public static PreInstalledProfile getTextOnlyProfile()
    {
        PreInstalledProfile profile = new PreInstalledProfile( DefaultProfileID.ID_TEXT_ONLY, "Profile.Preinstalled.TextOnly", "CONTINUOUS" );
        // Limits the compared types to text. The text-styles value set next is the only difference
        // from the text-and-styles profile.
        profile.getProfile().putValue( PDFCProperty.COMPARE_TYPES, CompareType.TEXT.name() );
        profile.getProfile().putValue( PDFCProperty.COMPARE_TEXT_STYLES, "" );
        return profile;
    }

    /**
     * The profile that compares only the text of the documents and its styles.
     * @return a new instance of the profile
     */
    public static PreInstalledProfile getTextAndStylesProfile()
    {
        PreInstalledProfile profile = new PreInstalledProfile( DefaultProfileID.ID_TEXT_AND_STYLES, "Profile.Preinstalled.TextAndStyles", "CONTINUOUS" );
        profile.getProfile().putValue( PDFCProperty.COMPARE_TYPES, CompareType.TEXT.name() );
        return profile;
    }

    /**
     * The profile of the compare mode that compares the documents as a continuous flow, the default.
     * @return a new instance of the profile
     */
    public static PreInstalledProfile getContinuousProfile()
    {
        // The continuous and strict profiles differ only in their compare mode value, CONTINUOUS
        // or STRICT, and in their id and name key.
        return new PreInstalledProfile( DefaultProfileID.ID_CONTINUOUS, "Profile.Preinstalled.Continuous", "CONTINUOUS" );
    }

    /**
     * The profile of the compare mode that compares the documents page by page.
     * @return a new instance of the profile
     */
    public static PreInstalledProfile getStrictProfile()
    {
        return new PreInstalledProfile( DefaultProfileID.ID_PAGED, "Profile.Preinstalled.Strict", "STRICT" );
    }

    /**
     * All the profiles that come with the product.
     * @return new instances of the profiles
     */
    public static List<PreInstalledProfile> getAllPreInstalledProfiles()
    {
        // The list order is continuous, strict, text and styles, then text only. Arrays.asList
        // gives a fixed-size list, so adding or removing an element throws
        // UnsupportedOperationException.
        return Arrays.asList( getContinuousProfile(), getStrictProfile(), getTextAndStylesProfile(), getTextOnlyProfile() );
    }
}
