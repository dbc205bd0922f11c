package com.inet.pdfc.generator.message;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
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
    private IProfile configuration;

    @SuppressWarnings( "unused" )
    private InfoData() {
        // for json and the stored result model
    }

    /**
     * Create a info chunk with two filenames and the total pagecount of the documents.
     *
     * @param firstFile the filename of the first document
     * @param secondFile the filename of the second document
     * @param firstTotalPageNumber the total count of pages of the first pdful document
     * @param secondTotalPageNumber the total count of pages of the second pdful document
     */
    public InfoData(PdfSource firstFile, PdfSource secondFile, int firstTotalPageNumber, int secondTotalPageNumber,
            IProfile configuration) {
        this.firstFile = firstFile;
        this.secondFile = secondFile;
        this.firstTotalPageNumber = firstTotalPageNumber;
        this.secondTotalPageNumber = secondTotalPageNumber;
        // Null gives a new default profile, so getProfile never returns null.
        this.configuration = configuration != null ? new DefaultProfile(configuration) : new DefaultProfile();
    }

    /**
     * Create a info chunk with two filenames.
     *
     * @param firstFile the filename of the first document
     * @param secondFile the filename of the second document
     */
    public InfoData(PdfSource firstFile, PdfSource secondFile, IProfile configuration) {
        this.firstFile = firstFile;
        this.secondFile = secondFile;
        // -1 marks page counts that this constructor does not know.
        this.firstTotalPageNumber = -1;
        this.secondTotalPageNumber = -1;
        this.configuration = configuration != null ? new DefaultProfile(configuration) : new DefaultProfile();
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
    public int getFirstPageCount() {
        return firstTotalPageNumber;
    }

    /**
     * Get the total page count of the second file
     *
     * @return the page count
     */
    public int getSecondPageCount() {
        return secondTotalPageNumber;
    }

    /**
     * Get the configuration
     *
     * @return the config
     */
    public IProfile getProfile() {
        return configuration;
    }

    @Override
    public ChunkType getType() {
        return ChunkType.info;
    }
}
