package com.inet.report.renderer.doc;

import com.inet.report.certificate.CertificateInfo;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * The meta data that a {@link DocumentWriter} writes into the document.
 */
public interface DocumentMetaData {

    /** @return the program that created the document */
    String getCreator();

    /** @return the export formats allowed for the document, or null for all */
    String[] getEnabledFormats();

    /** @return the location of the report, or null */
    URL getReportURL();

    /** @return whether copying to the clipboard is allowed */
    boolean isClipboardEnabled();

    /** @return whether the document is printed as a form */
    boolean isFormPrint();

    /** @return whether a group tree is shown */
    boolean isGroupTreeVisible();

    /** @return whether printing is allowed */
    boolean isPrintingEnabled();

    /** @return the currency, or null */
    Currency getCurrency();

    /** @return the locale of the texts, or null */
    Locale getResourceLocale();

    /** @return a thumbnail image, or null */
    byte[] getThumbnailData();

    /** @return the certificate to sign the document with, or null */
    CertificateInfo getCertificateInfo();

    /** @return the count of group levels */
    int getGroupLevelsCount();

    /**
     * @param key the name of a property
     * @return the value of a property, or null
     */
    String getProperty( String key );

    /** @return the author */
    String getAuthor();

    /** @return the comments, or null */
    String getComments();

    /** @return the key words, or null */
    String getKeyWords();

    /** @return the subject, or null */
    String getSubject();

    /** @return the template, or null */
    String getTemplate();

    /** @return the title */
    String getTitle();

    /** @return the time the document is made */
    Date getPrintTime();
}
