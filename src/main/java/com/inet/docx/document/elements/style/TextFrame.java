/*
 * Holds a paragraph frame's layout properties (wrap, size, offsets, spacing, anchor references and
 * alignments) read from a CTFramePr, converting the schema enums into the layout's own Anchor and
 * TextWrapping values. The enum converters return null when an attribute is absent, so an unset
 * property stays null and merge can layer a primary frame over a secondary one property by
 * property. The anchor and alignment getters substitute defaults for null fields, while the size,
 * offset and spacing getters return whatever was stored, null included.
 */
package com.inet.docx.document.elements.style;

import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.document.utilities.Util;

import java.math.BigInteger;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STXAlign;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STYAlign;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STWrap;

public class TextFrame {
  /**
   * A null wrap means the frame gave no wrap attribute, so merge takes the secondary frame's value
   * instead.
   */
  private TextWrapping textWrap;

  /**
   * Boxed Double rather than double, so an absent value stays distinct from zero when frames are
   * merged.
   */
  private Double width;
  private Double height;

  private Double x;
  private Double y;

  private Double vSpace;
  private Double hSpace;

  private Anchor.Reference horizontalAnchor;
  private Anchor.Reference verticalAnchor;

  private Anchor.Align horizontalAlign;
  private Anchor.Align verticalAlign;

  /**
   * Constructor for merge
   */
  private TextFrame() {
  }

  /**
   * Constructor with CTFrameProperties
   * 
   * @param framePr
   */
  public TextFrame(CTFramePr framePr) {
    textWrap = convertTextWrap(framePr.getWrap());
    width = Util.getDoubleAsDouble(framePr.getW());
    height = Util.getDoubleAsDouble(framePr.getH());
    x = Util.getDoubleAsDouble(framePr.getX());
    y = Util.getDoubleAsDouble(framePr.getY());
    // Only page and margin map directly; every other non-null anchor becomes the text reference
    // (see the converters below).
    horizontalAnchor = convertHorizantalAnchor(framePr.getHAnchor());
    verticalAnchor = convertVerticalalAnchor(framePr.getVAnchor());

    // The x and y alignments share the Anchor.Align type, but the vertical converter can also
    // produce inside, outside and inline.
    horizontalAlign = convertXAlign(framePr.getXAlign());
    verticalAlign = convertYAlign(framePr.getYAlign());

    hSpace = Util.getDoubleAsDouble(framePr.getHSpace());
    vSpace = Util.getDoubleAsDouble(framePr.getVSpace());
  }

  /**
   * @return the textWrap
   */
  public TextWrapping getTextWrap() {
    return textWrap;
  }

  /**
   * @return the width
   */
  public Double getWidth() {
    return width;
  }

  /**
   * @return the height
   */
  public Double getHeight() {
    return height;
  }

  /**
   * @return the x
   */
  public Double getX() {
    return x;
  }

  /**
   * @return the y
   */
  public Double getY() {
    return y;
  }

  /**
   * @return the hSpace
   */
  public Double getHSpace() {
    return hSpace;
  }

  /**
   * @return the vSpace
   */
  public Double getVSpace() {
    return vSpace;
  }

  /**
   * @return the horizontalAnchor
   */
  public Anchor.Reference getHorizontalAnchor() {
    // The margin default applies only when read; the field itself stays null, so merge still
    // treats it as unset.
    if (horizontalAnchor != null) {
      return horizontalAnchor;
    }
    return Anchor.Reference.margin;
  }


  /**
   * @return the verticalAnchor
   */
  public Anchor.Reference getVerticalAnchor() {
    if (verticalAnchor != null) {
      return verticalAnchor;
    }
    return Anchor.Reference.margin;
  }


  /**
   * @return the horizontalAlign
   */
  public Anchor.Align getHorizontalAlign() {
    if (horizontalAlign != null) {
      return horizontalAlign;
    }
    // A frame without an x alignment is read as left-aligned.
    return Anchor.Align.left;
  }


  /**
   * @return the verticalAlign
   */
  public Anchor.Align getVerticalAlign() {
    if (verticalAlign != null) {
      return verticalAlign;
    }
    // A frame without a y alignment is read as top-aligned.
    return Anchor.Align.top;
  }

  /**
   * <p>
   * Create a new TextFrame. Every property of the primary TextFrame overrides the same property in the secondary
   * Textframe.
   * </p>
   * 
   * @param primary
   * @param secondary null possible
   * @return new TextFrame
   */
  public static TextFrame merge(TextFrame primary, TextFrame secondary) {
    // When one side is null, the other object itself is returned, not a copy, so the caller shares
    // it; both null gives null.
    if (secondary == null) {
      return primary;
    }
    if (primary == null) {
      return secondary;
    }
    // The private constructor leaves every field null, and each one is then chosen below.
    TextFrame tf = new TextFrame();

    // Only null falls through to the secondary value. Example: primary width null and secondary
    // width 2000 gives 2000, but a primary x of 0.0 beats a secondary x of 500.
    tf.textWrap = primary.textWrap != null ? primary.textWrap : secondary.textWrap;
    tf.width = primary.width != null ? primary.width : secondary.width;
    tf.height = primary.height != null ? primary.height : secondary.height;
    tf.x = primary.x != null ? primary.x : secondary.x;
    tf.y = primary.y != null ? primary.y : secondary.y;
    tf.hSpace = primary.hSpace != null ? primary.hSpace : secondary.hSpace;
    tf.vSpace = primary.vSpace != null ? primary.vSpace : secondary.vSpace;

    // Raw fields are merged, not the getters, so a default such as margin is never baked in and a
    // secondary anchor can still apply.
    tf.horizontalAnchor = primary.horizontalAnchor != null ? primary.horizontalAnchor : secondary.horizontalAnchor;
    tf.verticalAnchor = primary.verticalAnchor != null ? primary.verticalAnchor : secondary.verticalAnchor;

    tf.horizontalAlign = primary.horizontalAlign != null ? primary.horizontalAlign : secondary.horizontalAlign;
    tf.verticalAlign = primary.verticalAlign != null ? primary.verticalAlign : secondary.verticalAlign;

    return tf;
  }

  @Override
  public String toString() {
    // Prints the raw fields, so unset anchors and alignments show as null rather than their getter
    // defaults.
    return textWrap + " w " + width + " h " + height + " x " + x + " y " + y + " hs "
        + hSpace + " vs " + vSpace + " hanch " + horizontalAnchor + " halig " + horizontalAlign
        + " vanch " + verticalAnchor + " valig " + verticalAlign;
  }

  /**
   * Convert BigInteger to Double
   * 
   * @param bi value to convert
   * @return value or null
   */
  private static Double convertBigInteger(BigInteger bi) {
    if (bi != null) {
      return Double.valueOf(bi.intValue());
    } else {
      return null;
    }
  }

  /**
   * 
   * @param yAlign
   * @return Align
   */
  private static Anchor.Align convertYAlign(STYAlign.Enum yAlign) {
    // Null keeps the field unset; any value not matched below falls through to inline.
    if (yAlign == null) {
      return null;
    } else if (yAlign == STYAlign.CENTER) {
      return Anchor.Align.center;
    } else if (yAlign == STYAlign.TOP) {
      return Anchor.Align.top;
    } else if (yAlign == STYAlign.BOTTOM) {
      return Anchor.Align.bottom;
    } else if (yAlign == STYAlign.OUTSIDE) { // an
      // der Außenseite
      return Anchor.Align.outside;
    } else if (yAlign == STYAlign.INSIDE) { // an der Innenseite
      return Anchor.Align.inside;
    } else {
      return Anchor.Align.inline;
    }
  }

  /**
   * 
   * @param xAlign
   * @return Align
   */
  private static Anchor.Align convertXAlign(STXAlign.Enum xAlign) {
    // Only CENTER and RIGHT are told apart; every other non-null value becomes left.
    if (xAlign == null) {
      return null;
    } else if (xAlign == STXAlign.CENTER) {
      return Anchor.Align.center;
    } else if (xAlign == STXAlign.RIGHT) {
      return Anchor.Align.right;
    } else {
      return Anchor.Align.left;
    }
  }

  /**
   * 
   * @param vAnchor
   * @return reference
   */
  private static Anchor.Reference convertVerticalalAnchor(STVAnchor.Enum vAnchor) {
    // PAGE and MARGIN map one to one; any other non-null value becomes the text reference.
    if (vAnchor == null) {
      return null;
    } else if (vAnchor == STVAnchor.PAGE) {
      return Anchor.Reference.page;
    } else if (vAnchor == STVAnchor.MARGIN) {
      return Anchor.Reference.margin;
    } else {
      return Anchor.Reference.text;
    }
  }

  /**
   * 
   * @param hAnchor
   * @return Reference
   */
  private static Anchor.Reference convertHorizantalAnchor(STHAnchor.Enum hAnchor) {
    // Same mapping as the vertical converter: PAGE, MARGIN, and text for every other non-null
    // value.
    if (hAnchor == null) {
      return null;
    } else if (hAnchor == STHAnchor.PAGE) {
      return Anchor.Reference.page;
    } else if (hAnchor == STHAnchor.MARGIN) {
      return Anchor.Reference.margin;
    } else {
      return Anchor.Reference.text;
    }
  }


  /**
   * 
   * @param wrap
   * @return TextWrapping
   */
  private static TextWrapping convertTextWrap(STWrap.Enum wrap) {
    // AROUND and AUTO both map to SQUARE, NOT_BESIDE maps to TOPANDBOTTOM, and any value not
    // listed ends as NONE.
    if (wrap == null) {
      return null;
    } else if ((wrap == STWrap.AROUND) || (wrap == STWrap.AUTO)) {
      return TextWrapping.SQUARE;
    } else if (wrap == STWrap.NOT_BESIDE) {
      return TextWrapping.TOPANDBOTTOM;
    } else if (wrap == STWrap.TIGHT) {
      return TextWrapping.TIGHT;
    } else if (wrap == STWrap.THROUGH) {
      return TextWrapping.THROUGH;
    } else {
      return TextWrapping.NONE;
    }
  }


}
