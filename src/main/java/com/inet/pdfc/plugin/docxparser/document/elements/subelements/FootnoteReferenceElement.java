package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

/**
 * Footnote reference.
 */
public class FootnoteReferenceElement extends TextElement {

  /**
   * The referenced footnote.
   */
  private FootnoteData footnote;

  /**
   * CTor
   * 
   * Takes text, colors and style from the given element.
   * 
   * @param delegate
   * @param footnote
   */
  public FootnoteReferenceElement( TextElement delegate, FootnoteData footnote ) {
    // Takes text, colors and font from the delegate; the delegate itself is not kept.
    super( delegate.getText() );
    setColor( delegate.getColor() );
    setStyle( delegate.getStyle() );
    setBackgroundColor( delegate.getBackgroundColor() );
    this.footnote = footnote;
  }

  @Override
  public ElementType getType() {
    return ContentElement.ElementType.FootnoteReference;
  }

}
