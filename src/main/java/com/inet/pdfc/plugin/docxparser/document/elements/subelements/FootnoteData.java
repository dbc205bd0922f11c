package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;

import java.util.List;

/**
 * Data structure to store footnotes.
 */
public class FootnoteData {

  /** The footnote id */
  private int footnoteId;

  /** The footnote content */
  private List<Paragraph> paragraphs;

  /**
   * CTor
   * 
   * @param footnoteId
   * @param paragraphList
   */
  public FootnoteData( int footnoteId, List<Paragraph> paragraphList ) {
    // Keeps the given list reference as is; changes made to that list later are visible through
    // this object.
    this.footnoteId = footnoteId;
    this.paragraphs = paragraphList;
  }

  public int getFootnoteId() {
    return footnoteId;
  }

}
