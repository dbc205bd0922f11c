package com.inet.report.beans;

import javax.swing.JEditorPane;

/**
 * Example Bean class for rendering HTML. The property "page" has the URL and the property "text" the html content.
 * 
 */
public class HtmlPane extends JEditorPane {

  private static final long serialVersionUID = -1315797704739811906L;

  /**
   * Creates the HTML pane.
   */
  public HtmlPane() {
    setEditorKitForContentType("text/html", new HtmlEditorKitWithTokenLimit());
    this.setContentType("text/html");
    // A freshly built pane has no page, so the hint text shows until page or text is set.
    boolean isSet = getPage() != null;
    if (!isSet) {
      setText("Property 'page' not set");
    }
  }

}
