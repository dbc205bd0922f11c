/*
 * Writes an indirect output intent dictionary naming sRGB as the output condition, with subtype
 * GTS_PDFA1. The constructor wraps the platform's sRGB ICC profile in a PdfIccProfile, and
 * writeEntries writes that profile as the destination profile.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * The sRGB output intent of the document.
 */
public class OutputIntent extends PdfBlockObject
{
    private PdfIccProfile iccProfile;

    /**
     * @param document the document context
     */
    public OutputIntent( PdfDocumentContext document )
    {
        super( document, PdfObject.WriteMode.INDIRECT );
        this.iccProfile = new PdfIccProfile( getDocument(), ICC_Profile.getInstance( ICC_ColorSpace.CS_sRGB ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeEntries( OutputBuffer out )
    {
        out.writeAscii( "/RegistryName (http://www.color.org)\n" );
        out.writeAscii( "/Type /OutputIntent\n" );
        out.writeAscii( "/S /GTS_PDFA1\n" );
        out.writeAscii( "/OutputConditionIdentifier (sRGB IEC61966-2.1)\n" );
        out.writeAscii( "/Info (sRGB IEC61966-2.1)\n" );
        out.writeAscii( "/DestOutputProfile " );
        // The key above is written with no value, so the profile's writeStream output has to
        // follow it at once to complete the entry.
        iccProfile.writeStream( out );
    }

}
