package com.inet.pdfc.generator.message;

import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PdfSource;

/**
 * The info chunk contains informations about two PDF Files.
 *
 */
public class InfoData implements Chunk {

    private PdfSource firstFile;
    private PdfSource secondFile;
    private int firstTotalPageNumber;
    private int secondTotalPageNumber;
    private IConfiguration configuration;

    /**
     * Create a info chunk with two filenames and the total pagecount of the documents.
     *
     * @param firstFile the filename of the first document
     * @param secondFile the filename of the second document
     * @param firstTotalPageNumber the total count of pages of the first pdful document
     * @param secondTotalPageNumber the total count of pages of the second pdful document
     */
    public InfoData(PdfSource firstFile, PdfSource secondFile, int firstTotalPageNumber, int secondTotalPageNumber,
            IConfiguration configuration) {
        this.firstFile = firstFile;
        this.secondFile = secondFile;
        this.firstTotalPageNumber = firstTotalPageNumber;
        this.secondTotalPageNumber = secondTotalPageNumber;
        // Null gives a new default configuration, so getConfiguration never returns null.
        this.configuration = configuration != null ? new DefaultConfiguration(configuration) : new DefaultConfiguration();
    }

    /**
     * Create a info chunk with two filenames.
     *
     * @param firstFile the filename of the first document
     * @param secondFile the filename of the second document
     */
    public InfoData(PdfSource firstFile, PdfSource secondFile, IConfiguration configuration) {
        this.firstFile = firstFile;
        this.secondFile = secondFile;
        // -1 marks page counts that this constructor does not know.
        this.firstTotalPageNumber = -1;
        this.secondTotalPageNumber = -1;
        this.configuration = configuration != null ? new DefaultConfiguration(configuration) : new DefaultConfiguration();
    }

    /**
     * Get the second pdfsource
     *
     * @return the pdfsource
     */
    public PdfSource getSecondFile() {
        return secondFile;
    }

    /**
     * Get the first pdfsource
     *
     * @return the pdfsource
     */
    public PdfSource getFirstFile() {
        return firstFile;
    }

    /**
     * Get the Total page count of the first file.
     *
     * @return the page count
     */
    public int getFirstTotalPageNumber() {
        return firstTotalPageNumber;
    }

    /**
     * Get the total page count of the second file
     *
     * @return the page count
     */
    public int getSecondTotalPageNumber() {
        return secondTotalPageNumber;
    }

    /**
     * Get the configuration
     *
     * @return the config
     */
    public IConfiguration getConfiguration() {
        return configuration;
    }
}
