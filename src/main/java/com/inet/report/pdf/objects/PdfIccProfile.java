/*
 * Writes an ICC colour profile as a stream whose data is the profile's raw bytes. The stream
 * dictionary declares /N 3, meaning three colour components.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;

import java.awt.color.ICC_Profile;

public class PdfIccProfile extends PdfStreamObject {

	private ICC_Profile profile;

	public PdfIccProfile(PdfDocumentContext document, ICC_Profile profile){
		super(document, PdfObject.WriteMode.INDIRECT);
		this.profile = profile;
	}

    @Override
    protected void writeHeaderEntries(OutputBuffer out) {
        super.writeHeaderEntries(out);
        out.writeString("/N 3");
    }

    @Override
    protected byte[] getData(){
		return profile.getData();
	}
}
