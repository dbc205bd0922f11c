package com.inet.docx.document.elements;

import com.inet.docx.document.paragraph.ParagraphData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Eine Comment Klasse für POI zu iText Umwandlung
 */
public class Comment {

  private BigInteger id;

  private String author;

  private String initials;

  private Date date;

  private ArrayList<XWPFParagraph> paragraphs;

  private ArrayList<ParagraphData> paragraphArea = new ArrayList<>();
  /**
   * Erzeugt einen Comment
   * 
   * @param id ID
   * @param author Autor
   * @param initials Initialien
   * @param date Datum
   * @param paragraphs Absätze
   */
  public Comment( BigInteger id, String author, String initials, Date date, ArrayList<XWPFParagraph> paragraphs ) {
    this.id = id;
    this.author = author;
    this.initials = initials;
    this.date = date;
    this.paragraphs = paragraphs;
  }

  /**
   * @return gibt Initialien zurück
   */
  public String getInitials() {
    return initials;
  }

  /**
   * @return gibt id zurück
   */
  public BigInteger getId() {
    return id;
  }

  /**
   * Entfernt die Absätze aus dem Comment
   * 
   * @return alten Absätze
   */
  public ArrayList<XWPFParagraph> removeParagraphs() {
    // Hands the list over and clears the field, so a second call returns null.
    ArrayList<XWPFParagraph> temp = paragraphs;
    paragraphs = null;
    return temp;
  }

  /**
   * Fügt einen Absatzbereich hinzu
   * 
   * @param pa ParagraphData
   */
  public void addParaArea( ParagraphData pa ) {
    paragraphArea.add( pa );
  }

  @Override
  public String toString() {
    // Counts the collected paragraph areas, not the XWPF paragraphs. paragraphArea is created with
    // the object, so size() never meets a null list.
    return id + " " + author + " Parargraphs: " + paragraphArea.size() + " " + date;
  }
}
