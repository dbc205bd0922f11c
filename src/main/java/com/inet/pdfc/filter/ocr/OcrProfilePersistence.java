/*
 * Supplies a lazily created, single preset profile with the fixed GUID "ocr", a localized name and
 * the OCR filter in its filter list.
 */
package com.inet.pdfc.filter.ocr;

import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;

/**
 * The preset profile for scanned documents: the text of the pages is read with OCR.
 */
public class OcrProfilePersistence extends ProfilePersistence
{
    private static OcrProfilePersistence instance;

    private OcrProfilePersistence()
    {
        // createProfile is called as an argument of the super call, before the object exists, so
        // it must stay static.
        super( GUID.valueOf( "ocr" ), null, createProfile() );
    }

    /**
     * @return the single instance
     */
    public static synchronized OcrProfilePersistence getInstance()
    {
        // getInstance is synchronized, so concurrent first calls build only one instance.
        if( instance == null )
        {
            instance = new OcrProfilePersistence();
        }
        return instance;
    }

    private static DefaultProfile createProfile()
    {
        DefaultProfile profile = new DefaultProfile();
        profile.putValue( "PROFIL_NAME", OCRPlugin.MSG.getMsg( "pdfc.filter.OCR.profile" ) );
        profile.addListValue( PDFCProperty.FILTERS, OCRPlugin.EXTENSION_NAME );
        return profile;
    }
}
