/*
 * Holds the optional layout settings of a frame (wrapping, size, position, spacing, anchors and
 * alignment) read from a CTFramePr and mapped onto the drawing package's WrapType, AnchorPosition
 * and AnchorAlign types. The public constructor fills each field from the frame, leaving null
 * wherever the frame does not set a value, so missing settings stay distinguishable from explicit
 * ones. merge then layers two such objects field by field, and only the anchor and alignment
 * getters replace a null with a default when read.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;


import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STWrap;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STXAlign;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STYAlign;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.Anchor.AnchorAlign;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.Anchor.AnchorPosition;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.WrapType;

/**
 * Contains properties, parsed from frame element.
 *
 * <p>
 * Contains optional values
 */
public class FrameProperties {

  /**
   * Null when the frame has no wrap attribute; toWrapType decides the mapping otherwise.
   */
  private WrapType wrapType;
  /**
   * Object width
   */
  private Double width;

  /**
   * Object height
   */
  private Double height;

  /**
   * Object x position
   */
  private Double posX;

  /**
   * Object y position
   */
  private Double posY;

  /**
   * Vertical space
   */
  private Double vSpace;

  /**
   * Horizontal space
   */
  private Double hSpace;

  /**
   * These four keep the raw parsed value, possibly null, so that merge can tell an unset value
   * from a default; the getters apply defaults only on read.
   */
  private AnchorPosition hAnchor;
  private AnchorPosition vAnchor;
  private AnchorAlign xAlign;
  private AnchorAlign yAlign;

  /**
   * Used only by merge, which starts from all-null fields and copies in each value.
   */
  private FrameProperties() {

  }

  /**
   * Each numeric attribute is read only when its isSet check passes, so an absent attribute yields
   * a null field rather than zero.
   */
  public FrameProperties( CTFramePr frame ) {
    this.wrapType = toWrapType( frame.getWrap() );
    this.width = toDouble( frame.isSetW() ? Long.valueOf( DocxConversionUtils.getIntAttribute( frame, "w" ) ) : null );
    this.height = toDouble( frame.isSetH() ? Long.valueOf( DocxConversionUtils.getIntAttribute( frame, "h" ) ) : null );
    this.posX = toDouble( frame.isSetX() ? Long.valueOf( DocxConversionUtils.getIntAttribute( frame, "x" ) ) : null );
    this.posY = toDouble( frame.isSetY() ? Long.valueOf( DocxConversionUtils.getIntAttribute( frame, "y" ) ) : null );
    // Enum attributes go through the to* helpers, each of which returns null for a null input.
    this.hAnchor = toHAnchor( frame.getHAnchor() );
    this.vAnchor = toVAnchor( frame.getVAnchor() );
    this.xAlign = toXAlign( frame.getXAlign() );
    this.yAlign = toYAlign( frame.getYAlign() );
    this.hSpace = toDouble( frame.isSetHSpace() ? Long.valueOf( DocxConversionUtils.getIntAttribute( frame, "hSpace" ) ) : null );
    this.vSpace = toDouble( frame.isSetVSpace() ? Long.valueOf( DocxConversionUtils.getIntAttribute( frame, "vSpace" ) ) : null );

  }

  /**
   * Returns text wrapping.
   */
  public WrapType getWrapType() {
    return wrapType;
  }

  /**
   * Returns width
   */
  public Double getWidth() {
    return width;
  }

  /**
   * Returns height
   */
  public Double getHeight() {
    return height;
  }

  /**
   * Returns x position
   */
  public Double getPosX() {
    return posX;
  }

  /**
   * Returns y position
   */
  public Double getPosY() {
    return posY;
  }

  /**
   * Returns horizontal anchor.
   */
  public AnchorPosition getHAnchor() {
    // A frame without a horizontal anchor reports margin here, while the field itself stays null
    // for merging.
    if( hAnchor != null ) {
      return hAnchor;
    }
    return AnchorPosition.margin;
  }

  /**
   * Returns vertical anchor.
   */
  public AnchorPosition getVAnchor() {
    if( vAnchor != null ) {
      return vAnchor;
    }
    return AnchorPosition.margin;

  }

  /**
   * X alignment
   */
  public AnchorAlign getXAlign() {
    if( xAlign != null ) {
      return xAlign;
    }
    // Falls back to left when no x alignment was parsed or merged in.
    return AnchorAlign.left;
  }

  /**
   * Y alignment
   */
  public AnchorAlign getYAlign() {
    if( yAlign != null ) {
      return yAlign;
    }
    // Falls back to top when no y alignment was parsed or merged in.
    return AnchorAlign.top;
  }

  /**
   * Merges two objects, where elements of first will override elements of second if any.
   */
  public static FrameProperties merge( FrameProperties first, FrameProperties second ) {
    // When either side is null the other object itself is returned, not a copy, so later changes
    // to it are shared.
    if( second == null ) {
      return first;
    }

    if( first == null ) {
      return second;
    }

    // Each field takes first's value unless it is null; for example, first with width 2000 and
    // second with width 3000 and height 1000 gives width 2000 and height 1000.
    FrameProperties newProperties = new FrameProperties();
    newProperties.wrapType = first.wrapType != null ? first.wrapType : second.wrapType;
    newProperties.width = first.width != null ? first.width : second.width;
    newProperties.height = first.height != null ? first.height : second.height;
    newProperties.posX = first.posX != null ? first.posX : second.posX;
    newProperties.posY = first.posY != null ? first.posY : second.posY;
    newProperties.hSpace = first.hSpace != null ? first.hSpace : second.hSpace;
    newProperties.vSpace = first.vSpace != null ? first.vSpace : second.vSpace;
    newProperties.hAnchor = first.hAnchor != null ? first.hAnchor : second.hAnchor;
    newProperties.vAnchor = first.vAnchor != null ? first.vAnchor : second.vAnchor;
    newProperties.xAlign = first.xAlign != null ? first.xAlign : second.xAlign;
    newProperties.yAlign = first.yAlign != null ? first.yAlign : second.yAlign;
    return newProperties;
  }

  /**
   * Prints the raw fields, so unset anchors and alignments show as null rather than their getter
   * defaults.
   */
  @SuppressWarnings( "boxing" )
  @Override
  public String toString() {
    return wrapType + " w " + width + " h " + height + " x " + posX + " y " + posY + " hs " + hSpace + " vs " + vSpace + " hanch " + hAnchor + " halig " + xAlign + " vanch " + vAnchor + " valig " + yAlign;
  }

  /**
   * Converts through the Long's int value; a null input returns null so unset attributes stay
   * unset.
   */
  private static Double toDouble( Long integer ) {
    if( integer != null ) {
      return new Double( integer.intValue() );
    }
    return null;
  }

  /**
   * Maps the named vertical alignments one to one; any other non-null value ends in inline.
   */
  private static AnchorAlign toYAlign( STYAlign.Enum align ) {
    if( align == null ) {
      return null;
    }

    if( align == STYAlign.CENTER ) {
      return AnchorAlign.center;
    }
    if( align == STYAlign.TOP ) {
      return AnchorAlign.top;
    }
    if( align == STYAlign.BOTTOM ) {
      return AnchorAlign.bottom;
    }
    if( align == STYAlign.OUTSIDE ) {
      return AnchorAlign.outside;
    }
    if( align == STYAlign.INSIDE ) {
      return AnchorAlign.inside;
    }

    // Reached for a non-null value not matched above, such as STYAlign.INLINE.
    return AnchorAlign.inline;
  }

  /**
   * Only center and right have their own mapping; every other non-null value, including inside and
   * outside, becomes left.
   */
  private static AnchorAlign toXAlign( STXAlign.Enum align ) {
    if( align == null ) {
      return null;
    }

    if( align == STXAlign.CENTER ) {
      return AnchorAlign.center;
    }
    if( align == STXAlign.RIGHT ) {
      return AnchorAlign.right;
    }
    return AnchorAlign.left;
  }

  /**
   * Page and margin map directly; any other non-null anchor is treated as text.
   */
  @SuppressWarnings( "MixedAssignmentAsExpression" )
  private static AnchorPosition toVAnchor( STVAnchor.Enum anchor ) {
    if( anchor == null ) {
      return null;
    }

    if( anchor == STVAnchor.PAGE ) {
      return AnchorPosition.page;
    }
    if( anchor == STVAnchor.MARGIN ) {
      return AnchorPosition.margin;
    }
    return AnchorPosition.text;
  }

  /**
   * Same mapping as toVAnchor, applied to the horizontal anchor enum.
   */
  @SuppressWarnings( "MixedAssignmentAsExpression" )
  private static AnchorPosition toHAnchor( STHAnchor.Enum anchor ) {
    if( anchor == null ) {
      return null;
    }

    if( anchor == STHAnchor.PAGE ) {
      return AnchorPosition.page;
    }
    if( anchor == STHAnchor.MARGIN ) {
      return AnchorPosition.margin;
    }
    return AnchorPosition.text;
  }

  /**
   * AROUND and AUTO both become SQUARE, and NOT_BESIDE becomes TOPANDBOTTOM.
   */
  private static WrapType toWrapType( STWrap.Enum wrap ) {
    if( wrap == null ) {
      return null;
    }

    if( wrap == STWrap.AROUND || wrap == STWrap.AUTO ) {
      return WrapType.SQUARE;
    }
    if( wrap == STWrap.NOT_BESIDE ) {
      return WrapType.TOPANDBOTTOM;
    }
    if( wrap == STWrap.TIGHT ) {
      return WrapType.TIGHT;
    }
    if( wrap == STWrap.THROUGH ) {
      return WrapType.THROUGH;
    }
    // Any other non-null value, for example STWrap.NONE, gives WrapType.NONE.
    return WrapType.NONE;
  }
}
