/*
 * Creates the HTML documents used by HtmlPane so that they load synchronously and drop unknown
 * tags, while all parsing stays with HTMLEditorKit.
 */
package com.inet.report.beans;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * HTML editor kit that loads documents synchronously with a token threshold of 100000.
 */
class HtmlEditorKitWithTokenLimit extends HTMLEditorKit {

  private static final long serialVersionUID = -9073911882729277366L;

  /**
   * @see javax.swing.text.html.HTMLEditorKit#createDefaultDocument()
   */
  @Override
  public Document createDefaultDocument() {
    AbstractDocument doc = (AbstractDocument) super.createDefaultDocument();
    // A negative priority disables asynchronous loading, so the content is complete once loading
    // returns.
    doc.setAsynchronousLoadPriority(-1);
    if (doc instanceof HTMLDocument) {
      final HTMLDocument htmlDoc = (HTMLDocument) doc;
      htmlDoc.setPreservesUnknownTags(false);
      // The parser flushes its content into the document in batches of this many tokens.
      htmlDoc.setTokenThreshold(100000);
    }
    return doc;
  }
}
