/*
 * Fills the Document Information dictionary from a DocumentInfo: author, producer (taken from the
 * application name), creation and modification dates, title, subject and keywords. Each text entry
 * is written only when its value is non-null and non-empty. Strings are converted with
 * FontUtils.getBytes and written by PdfSyntax.writeEncodedString, which also receives this
 * object's number and document.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.pdf.image.PdfSyntax;

/**
 * Writes out the Document Information Dictionary.
 *
 */
public class PdfDocumentInfo extends PdfBlockObject {

    private DocumentInfo info;

    protected PdfDocumentInfo(PdfDocumentContext context, DocumentInfo info) {
        super(context, WriteMode.DIRECT);
        this.info = info;
    }

    @Override
    protected void writeEntries(OutputBuffer buf) {
        String val;
        if ((val = info.getAuthor()) != null && val.length() > 0) {
            buf.write(PdfConstants.AUTHOR_KEY);
            PdfSyntax.writeEncodedString(FontUtils.getBytes(val), buf, getObjectNumber(), getDocument());
        }

        if ((val = info.getApplication()) != null && val.length() > 0) {
            buf.write(PdfConstants.PRODUCER_KEY);
            PdfSyntax.writeEncodedString(FontUtils.getBytes(val), buf, getObjectNumber(), getDocument());
        }

        // The creation and modification dates are both written from the same getCreated2 value,
        // and neither is written when it is null.
        if (info.getCreated2() != null) {
            buf.write(PdfConstants.CREATION_DATE_KEY);
            PdfSyntax.writeDate(info.getCreated2(), buf, getObjectNumber(), getDocument());

            buf.write(PdfConstants.MOD_DATE_KEY);
            PdfSyntax.writeDate(info.getCreated2(), buf, getObjectNumber(), getDocument());
        }

        if ((val = info.getTitle()) != null && val.length() > 0) {
            buf.write(PdfConstants.TITLE_INFO_KEY);
            PdfSyntax.writeEncodedString(FontUtils.getBytes(val), buf, getObjectNumber(), getDocument());
        }

        if ((val = info.getSubject()) != null && val.length() != 0) {
            buf.write(PdfConstants.SUBJECT_KEY);
            PdfSyntax.writeEncodedString(FontUtils.getBytes(val), buf, getObjectNumber(), getDocument());
        }

        // An empty keyword string is skipped here, just as the other text entries are.
        if (info.getKeywords() != null && info.getKeywords().length() > 0) {
            buf.write(PdfConstants.KEYWORDS_KEY);
            PdfSyntax.writeEncodedString(FontUtils.getBytes(info.getKeywords()), buf, getObjectNumber(), getDocument());
        }
    }
}
