/*
 * Reads a Word comments part into Comment objects, one per comment entry, in the order they appear
 * in the part. The constructor does all the work: it parses the part, converts each entry's
 * fields, wraps its paragraphs against the given document and stores the results in the list that
 * getComments2 hands out.
 */
package com.inet.pdfc.plugin.docxparser.xwpf.usermodel;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.elements.Comment;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComments;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CommentsDocument;

public class CommentsReader {

	/**
	 * Filled only by the constructor; keeps the entries converted before any parse failure.
	 */
	private ArrayList<Comment> comments = new ArrayList<>();

	
	
	public CommentsReader(PackagePart packagePart, XWPFDocument doc) {
		InputStream inputStream = null;
		CommentsDocument commentsDoc = null;

		try {
			inputStream = packagePart.getInputStream();
			commentsDoc = CommentsDocument.Factory.parse(inputStream, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);

			CTComments comments = commentsDoc.getComments();
			List<CTComment> ctCommentsList = comments.getCommentList();
			for(CTComment ctCommentEntry : ctCommentsList) {
				BigInteger id = ctCommentEntry.getId();
				String author = ctCommentEntry.getAuthor();
				String initials = ctCommentEntry.getInitials();
				Calendar date = ctCommentEntry.getDate();

				ArrayList<XWPFParagraph> paragraphs = new ArrayList<>();
				List<CTP> pList = ctCommentEntry.getPList();
				for(CTP p : pList) {
					paragraphs.add(new XWPFParagraph(p, doc));
				}
				
				// A comment without a date gets a null Date; otherwise Calendar.getTime supplies
				// it.
				this.comments.add(new Comment(id,
						author,
						initials,
						date == null ? null : date.getTime(),
						paragraphs));
			}
		} catch (Exception e) {
			// Any parse error is logged and ends the loop; comments added before it stay in the
			// list.
			DocXParserPlugin.LOGGER.error(e);
		} finally {
			try {
				// If getInputStream failed, inputStream is still null and the resulting exception
				// is swallowed like any other close failure.
				inputStream.close();
			} catch (Exception ex) { }
		}
	}
	
	/**
	 * Returns the reader's own list, so changes made by a caller show up here too.
	 */
	public ArrayList<Comment> getComments2() {
		return comments;
	}

}
