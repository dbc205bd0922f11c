package com.inet.docx.document.elements.style;

/**
 * Einrücken
 */
public class Indent {

  private Integer indentRight;

  private Integer indentLeft;

  private Integer hanging;

  private Integer firstLine;

  /**
   * Erzeugt ein Objekt
   * 
   * @param indentRight rechter free place
   * @param indentLeft linker free place
   * @param firstLine die Größe der ersten Zeile
   * @param hanging die wiederholtende Zeilen
   */
  public Indent( Integer indentRight, Integer indentLeft, Integer firstLine, Integer hanging ) {
    this.indentRight = indentRight;
    this.indentLeft = indentLeft;
    this.firstLine = firstLine;
    this.hanging = hanging;
  }

  /**
   * gibt den rechter Freiplatz in Dxa unit zurück
   * 
   * @return rechter Freiplatz
   */
  public int getRight() {
    // Values are in Dxa units. An unset value reads as 0.
    return indentRight != null ? indentRight.intValue() : 0;
  }

  /**
   * gibt den linker Freiplatz in Dxa unit zurück
   * 
   * @return linker Freiplatz
   */
  public int getLeft() {
    return indentLeft != null ? indentLeft.intValue() : 0;
  }

  /**
   * gibt den Freiplatz für die erste Zeile in Dxa Unit zurück
   * 
   * @return Freiplatz für die erste Zeile
   */
  public int getFirtsLine() {
    // Hanging takes precedence: when hanging is set, the first-line value is reported as 0 even if
    // it is also set.
    return hanging == null && firstLine != null ? firstLine.intValue() : 0;
  }

  /**
   * gibt den Freiplatz für die Zeilen in Dxa Unit zurück
   * 
   * @return Freiplatz für die Zeilen
   */
  public int getHanging() {
    return hanging != null ? hanging.intValue() : 0;
  }

  /**
   * merged die Indents werte
   * 
   * @param primaryIndent inlineInfo
   * @param defaultIndent defaultInfo
   * @return die result Object
   */
  public static Indent mergeIndentInformations( Indent primaryIndent, Indent defaultIndent ) {

    if( defaultIndent == null ) {
      return primaryIndent;
    }
    if( primaryIndent == null ) {
      return defaultIndent;
    }

    // A fully set primary is returned as the same object, without a copy.
    if( primaryIndent.indentRight != null && primaryIndent.indentLeft != null && primaryIndent.hanging != null
        && primaryIndent.firstLine != null ) {
      // alles schon set, dann gibt es nichts zu mergen
      return primaryIndent;
    }

    Integer mergedRight = primaryIndent.indentRight != null ? primaryIndent.indentRight : defaultIndent.indentRight;

    Integer mergedLeft = primaryIndent.indentLeft != null ? primaryIndent.indentLeft : defaultIndent.indentLeft;

    Integer mergedHanging = null;
    Integer mergedFirstLine = null;
    // Hanging and first line are treated as exclusive, and the primary's choice is never mixed
    // with the default's. Example: primary firstLine 360 with default hanging 720 gives firstLine
    // 360 and hanging null, so getHanging() returns 0.
    if( primaryIndent.hanging != null ) { // wenn hanging gesetzt, dann firstline 0
      mergedHanging = primaryIndent.hanging;
    } else if( primaryIndent.firstLine != null ) { // wenn firstline gesetzt, dann hanging 0
      mergedFirstLine = primaryIndent.firstLine;
    } else { // für beides aus defaultIndent übernehmen (ist nur ein Wert gesetzt, so ist der andere 0)
      mergedHanging = defaultIndent.hanging;
      mergedFirstLine = defaultIndent.firstLine;
    }

    return new Indent( mergedRight, mergedLeft, mergedFirstLine, mergedHanging );
  }

  @Override
  public String toString() {
    return "Indent{" + "indentRight=" + indentRight + ", indentLeft=" + indentLeft + ", hanging=" + hanging
        + ", firstLine=" + firstLine + '}';
  }
}
