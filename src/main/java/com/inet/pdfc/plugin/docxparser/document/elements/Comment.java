package com.inet.pdfc.plugin.docxparser.document.elements;

import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * This class represents a comment element in the document.
 */
public class Comment
{

    private BigInteger commentId;

    private String author;

    private String text;

    private java.util.Date date;

    /**
     * Source paragraphs; set to null once they are handed out by takeParagraphs.
     */
    ArrayList<XWPFParagraph> paragraphs;

    /**
     * Blocks built from the source paragraphs; their count is what toString reports.
     */
    ArrayList<Paragraph> paragraphBlocks = new ArrayList<Paragraph>();

    /**
     * @param commentId Unique ID of the comment isn't visible for user, but for links
     * @param author Name of the comment author
     * @param text content of the comment element
     * @param date Last modified DateTime
     * @param paragraphs {@link Paragraph} elements representing the comment source
     */
    public Comment( BigInteger commentId, String author, String text, Date date, ArrayList<XWPFParagraph> paragraphs )
    {
        this.commentId = commentId;
        this.author = author;
        this.text = text;
        this.date = date;
        this.paragraphs = paragraphs;
    }

    /**
     * Return the BigInteger of the comment
     *
     * @return the commentId
     */
    public BigInteger getCommentId()
    {
        return commentId;
    }

    /**
     * Returns the Paragraph elements connected that belong to the comment
     * 
     * @return Collection of Paragraph element
     */
    public ArrayList<XWPFParagraph> takeParagraphs()
    {
        // Hands the list over only once: the field is cleared, so a second call returns null.
        ArrayList<XWPFParagraph> result = paragraphs;
        paragraphs = null;
        return result;
    }

    /**
     * @param block the paragraphBlock to add
     */
    public void addBlock( Paragraph block )
    {
        paragraphBlocks.add( block );
    }

    /**
     * Return the string values of the comment.
     * 
     * @return id + Author + number of blocks + last DateTime
     */
    @Override
    public String toString()
    {
        // Counts the added blocks, not the source paragraphs.
        return commentId + " " + author + " Parargraphs: " + paragraphBlocks.size() + " " + date;
    }
}
