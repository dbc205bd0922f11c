/*
 * Parses a comments package part into Comment objects. Each one holds the comment id, author,
 * initials, date and its paragraphs rebuilt as POI paragraphs with the given document as their
 * body. All work happens in the constructor, and getComments only returns the list it built.
 */
package com.inet.pdfc.plugin.docxparser.xwpf.usermodel;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.elements.Comment;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComments;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CommentsDocument;

/**
 * Reads XWPF comments.
 */
public class CommentsReader {

    /**
     * Any exception stops the loop and is logged, and the comments added before it remain; a parse
     * failure leaves the list empty rather than null.
     */
    private ArrayList<Comment> comments = new ArrayList<>();

    public CommentsReader( PackagePart commentsPart , XWPFDocument document) {
        InputStream inputStream = null;
        try {
            inputStream = commentsPart.getInputStream();
            CTComments commentsDoc = CommentsDocument.Factory.parse(inputStream, POIXMLTypeLoader.DEFAULT_XML_OPTIONS).getComments();
            List<CTComment> beanList = commentsDoc.getCommentList();
            for (CTComment aBean : beanList) {
                BigInteger id = aBean.getId();
                String author = aBean.getAuthor();
                String initials = aBean.getInitials();
                Calendar date = aBean.getDate();
                ArrayList<XWPFParagraph> paragraphs = new ArrayList<>();
                // A comment without a date keeps a null date instead of failing.
                Date convertedDate = null;
                if (date != null) {
                    convertedDate = date.getTime();
                }
                List<CTP> paragraphList = aBean.getPList();
                for (CTP ctp : paragraphList) {
                    // Each paragraph takes the document as its body, so the paragraphs are built
                    // against the document that owns the comments.
                    XWPFParagraph par = new XWPFParagraph(ctp, document);
                    paragraphs.add(par);
                }
                comments.add(new Comment(id, author, initials, convertedDate, paragraphs));
            }
        } catch (Exception e) {
            DocXParserPlugin.LOGGER.error(e);
        } finally {
            // The finally block closes the stream whether parsing succeeded or threw.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                // closing errors are ignored
            }
        }
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }
}
