package com.inet.report;

/**
 * An element whose text is made of paragraphs.
 */
public interface ParagraphContainer
{
    /**
     * Adds a new empty paragraph at the end.
     * @return the new paragraph
     */
    Paragraph addParagraph();

    /**
     * Inserts a new empty paragraph at the given position.
     * @param index the position
     * @return the new paragraph
     */
    Paragraph insertParagraph( int index );

    /**
     * Returns a paragraph.
     * @param index the index, from 0
     * @return the paragraph
     */
    Paragraph getParagraph( int index );

    /**
     * Returns the count of paragraphs.
     * @return the count
     */
    int getParagraphCount();

    /**
     * Removes a paragraph.
     * @param index the index, from 0
     */
    void removeParagraph( int index );
}
