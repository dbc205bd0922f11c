package com.inet.pdfc.results;

import com.inet.pdfc.textselection.PdfTextSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Hilfsfunktionen für Texte auf einer Seite
 */
public class PageTextInfos {

  /**
   * Methode, um von einer Seite alle enthaltenen Texte mit Ihren Positionen zu sammeln
   * @param page Die Seite, aus der die Texte gelesen werden
   * @return Eine Liste mit PdfTextSelection der Texte, die auf der Seite stehen
   */
  public static List<PdfTextSelection> collectTextInfos( ResultPage page ) {
    // Pages that PageLayout.isRealPage rejects yield a new empty list, never null.
    if( PageLayout.isRealPage( page ) ){
      return page.getTextInfos();
    }
    return new ArrayList<>();
  }
}
