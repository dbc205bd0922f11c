package com.inet.docx.document.elements;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.utilities.Util;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.STFillType;
import com.microsoft.schemas.vml.impl.CTBackgroundImpl;

import java.awt.Color;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBackground;

/**
 * Die Hintergrundfarbe sowie ein Hintergrundbild als Settings
 */
public class PageBackground {

  private static final String DOCUMENT_PART = "_/word/document.xml";

  /**
   * The default page background color if no background color or image is defined.
   */
  private Color pageBackGroundColor = Color.WHITE;

  /**
   * Schlüssel für die Daten des Bildes
   */
  private String imageKey = null;

  /**
   * Typ des Fills
   */
  private String fillType = null;

  /**
   * zielbildschirmgröße
   */
  private String screenSize = null;

  /**
   * BW Mode
   */
  private String bwMode = null;

  /**
   * das Bild
   */
  SerializableImage image = null;

  
  /**
   * Keeps the defaults: white background, with no image, fill type, screen size or BW mode.
   */
  public PageBackground() {
  }
  
  /**
   * Erzeugt PageBackground aus Document Part
   * 
   * @param bg ctBackground
   */
  public PageBackground( CTBackground bg ) {
    // White is passed as the fallback color. The image settings below are read independently of
    // the color.
    pageBackGroundColor = Util.getColorFromObject( bg.getColor(), Color.WHITE );
    XmlCursor cursor = bg.newCursor();
    // Only direct children are visited. Each VML background child overwrites the fields it sets,
    // so with several children the last one wins.
    cursor.selectPath( "./*" );
    while( cursor.toNextSelection() ) {
      XmlObject runObj = cursor.getObject();
      if( runObj instanceof CTBackgroundImpl ) {
        CTBackgroundImpl bgObj = (CTBackgroundImpl)runObj;
        Object tss = bgObj.getTargetscreensize();
        if( tss != null ) {
          screenSize = tss.toString();
        }
        Object bwm = bgObj.getBwmode();
        if( bwm != null ) {
          bwMode = bwm.toString();
        }
        CTFill ctFill = bgObj.getFill();
        if( ctFill != null ) {
          if( ctFill.isSetId2() ) {
            // The relation id is suffixed with the part name to form the image key, e.g. id "rId5"
            // gives "rId5_/word/document.xml".
            imageKey = ctFill.getId2() + DOCUMENT_PART;
          }
          STFillType.Enum ft = ctFill.getType();
          if( ft != null ) {
            fillType = ft.toString();
          }
        }
      }
    }
  }

  /**
   * clones the given background settings
   * 
   * @param original the original PageBackGround
   * @param image the background image
   */
  public PageBackground( PageBackground original, SerializableImage image ) {
    // Copies every setting of the original but takes the image from the argument. The original's
    // image is not copied.
    this.image = image;
    this.imageKey = original.imageKey;
    this.screenSize = original.screenSize;
    this.bwMode = original.bwMode;
    this.fillType = original.fillType;
    this.pageBackGroundColor = original.pageBackGroundColor;
  }

  /**
   * @return die Seitenhintergrundfarbe
   */
  public Color getBackGroundColor() {
    return pageBackGroundColor;
  }

  /**
   * @return Referenzkey zum Bild
   */
  public String getImageKey() {
    return imageKey;
  }

  /**
   * @return das Bild des Hintergrunds
   */
  public SerializableImage getPageBackGroundImage() {
    return image;
  }

  /**
   * @return gibt zielbildschirmgröße zurück
   */
  public String getScreenSize() {
    return screenSize;
  }

  /**
   * gibt BW Mode zurück
   * 
   * @return BW Mode
   */
  public String getBwMode() {
    return this.bwMode;
  }

  /**
   * gibt Typ des Fills zurück
   * 
   * @return Typ des Fills
   */
  public String getFillType() {
    return fillType;
  }
}
