package com.inet.report.graphics;

import com.inet.report.signing.KeyStoreSigner;

import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Information about a document.
 *
 */
public interface DocumentInfo {

    /**
     * The product name.
     */
    public static final String PRODUCT_NAME = "Acme Document Engine";

    /**
     * Returns the thumbnail image.
     *
     * @return The thumbnail image or <code>null</code>.
     */
    public byte[] getThumbnail();

    /**
     * Returns the title.
     *
     * @return the title
     */
    public String getTitle();

    /**
     * Returns the locale.
     *
     * @return the locale
     */
    public Locale getLocale();

    /**
     * Returns the default locale.
     *
     * @return the default locale
     */
    public Locale getDefaultLocale();

    /**
     * Returns the page numbers.
     *
     * @return the page numbers
     */
    public int[] getPageNumbers();

    /**
     * Returns the author name.
     *
     * @return the author name.
     */
    public String getAuthor();

    /**
     * Returns the keywords.
     *
     * @return Returns the keywords.
     */
    public String getKeywords();

    /**
     * Returns the subject.
     *
     * @return Returns the subject.
     */
    public String getSubject();

    /**
     * Returns the template name.
     *
     * @return the template name.
     */
    public String getTemplate();

    /**
     * Returns the company.
     *
     * @return the company
     */
    public String getCompany();

    /**
     * Returns the creation date.
     *
     * @return the creation date.
     */
    public Date getCreated2();

    /**
     * Returns the modification date.
     *
     * @return the modification date.
     */
    public Date getModified();

    /**
     * Returns the revision number of the document.
     *
     * @return the revision number.
     */
    public int getRevision();

    /**
     * Returns information about the encryption, or null.
     * @return the encryption information or null
     */
    @Nullable
    public KeyStoreSigner getEncryption();

    /**
     * Indicates whether the document may be printed.
     *
     * @return true if the document may be printed, otherwise false
     */
    public boolean isPrintable();

    /**
     * Indicates whether the document is read only.
     *
     * @return true if the document is read only, otherwise false
     */
    public boolean isReadOnly();

    /**
     * Indicates whether the document is encrypted.
     *
     * @return true if the document is encrypted, otherwise false
     */
    public boolean isEncrypted();

    /**
     * Returns the date of the last print job.
     *
     * @return the date of the last print job.
     */
    public Date getPrinted();

    /**
     * Returns the application which created the document.
     *
     * @return the application which created the document.
     */
    public String getApplication();

    /**
     * Returns the categories.
     *
     * @return the categories.
     */
    public String[] getCategories();

}
