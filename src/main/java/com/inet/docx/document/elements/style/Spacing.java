package com.inet.docx.document.elements.style;

import com.inet.docx.document.utilities.Util;

import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraphProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextSpacing;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextSpacingPercent;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextSpacingPoint;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;

/**
 * Spacing properties of a paragraph
 */
public class Spacing {

  /**
   * Line value for single spacing, so spacingFactor is spacingLine / 240: 240 gives 1.0 and 360
   * gives 1.5.
   */
  public static final int DEFAULT_LINE_SPACING_SINGLE = 240;

  /**
   * Stored as before or after spacing whenever the matching autospacing flag is set, replacing any
   * explicit value.
   */
  public static final Integer AUTO_SPACING_VALUE = 280;
  
  private Integer spacingAfter = null;
  private Integer spacingLine = null;
  private Integer spacingBefore = null;
  private Double spacingFactor = null;
  private STLineSpacingRule.Enum spacingLineRule = STLineSpacingRule.AUTO;

  /**
   * Created lazily by getContextBefore and getContextAfter; mergeSpacing takes each from the
   * primary spacing if set, otherwise from the secondary.
   */
  private Spacing contextBefore;
  private Spacing contextAfter;

  /**
   * @return a default implementation for Spacing...
   */
  public static Spacing getDefaultInstance() {
    final Spacing spacing = new Spacing();
    spacing.spacingAfter = 160;
    spacing.spacingLine = 259;
    // Equals 259 / 240 computed in float and widened to double, the same way the CTSpacing
    // constructor derives the factor.
    spacing.spacingFactor = 1.0791666507720947;
    return spacing;
  }

  private Spacing() {
  }

  /**
   * The context fields are not copied, so a copy builds its own context spacings on first request.
   */
  private Spacing(final Spacing other) {
    spacingBefore = other.spacingBefore;
    spacingAfter = other.spacingAfter;
    spacingLine = other.spacingLine;
    spacingLineRule = other.spacingLineRule;
    spacingFactor = other.spacingFactor;
  }

  /**
   * Creates a new Spacing instance
   * 
   * @param ctSpacing current spacing informations
   * @param parentSpacing the spacing of a upper element (if current element is SET)
   */
  public Spacing(final CTSpacing ctSpacing, final Spacing parentSpacing) {
    // Before, line, after and rule each fall back to the parent only when absent from ctSpacing.
    // Without a parent and without a lineRule element the rule ends up null, and getSpacingFactor
    // then returns 1.
    if (ctSpacing != null) {
      // Autospacing takes precedence over an explicit before value.
      if (Util.getBool(ctSpacing.xgetBeforeAutospacing())) {
        spacingBefore = AUTO_SPACING_VALUE;
      } else {
        final Object beforeValue = ctSpacing.isSetBefore() ? ctSpacing.getBefore() : null;
        if (beforeValue != null) {
          spacingBefore = Util.getInt(beforeValue);
        } else if (parentSpacing != null) {
          spacingBefore = parentSpacing.spacingBefore;
        }
      }
      Object lineValue = null;
      // An out-of-range line value is logged and treated as absent, so the parent's line is used
      // instead.
      try{
        lineValue = ctSpacing.isSetLine() ? ctSpacing.getLine() : null;
      } catch(XmlValueOutOfRangeException valueOutOfRangeException) {
        Util.LOGGER.error("Out of Range Exception: "+valueOutOfRangeException);
      }
      if (lineValue != null) {
        spacingLine = Util.getInt(lineValue);
      } else if (parentSpacing != null) {
        spacingLine = parentSpacing.spacingLine;
      }
      if (Util.getBool(ctSpacing.xgetAfterAutospacing())) {
        spacingAfter = AUTO_SPACING_VALUE;
      } else {
        final Object afterValue = ctSpacing.isSetAfter() ? ctSpacing.getAfter() : null;
        if (afterValue != null) {
          spacingAfter = Util.getInt(afterValue);
        } else if (parentSpacing != null) {
          spacingAfter = parentSpacing.spacingAfter;
        }
      }
      spacingLineRule = ctSpacing.isSetLineRule() ? ctSpacing.getLineRule() : null;
      if (spacingLineRule == null && parentSpacing != null) {
        spacingLineRule = parentSpacing.getLineRule();
      }
      // Recomputed from the final line, including an inherited one; 276 gives 276 / 240 = 1.15.
      if (spacingLine != null) {
        spacingFactor = (double)(spacingLine / (float)DEFAULT_LINE_SPACING_SINGLE);
      }
    } else if (parentSpacing != null) {
      spacingBefore = parentSpacing.spacingBefore;
      spacingAfter = parentSpacing.spacingAfter;
      spacingLine = parentSpacing.spacingLine;
      spacingLineRule = parentSpacing.spacingLineRule;
      spacingFactor = parentSpacing.spacingFactor;
    }
  }

  public Spacing(final CTTextParagraphProperties tpp, final double height) {
    // Each of lnSpc, spcBef and spcAft is optional; a missing one leaves that spacing unset.
    spacingLine = getValue(tpp.getLnSpc(), height);
    spacingBefore = getValue(tpp.getSpcBef(), height);
    spacingAfter = getValue(tpp.getSpcAft(), height);

    if (spacingLine != null) {
      // Factor is relative to the given height: a line of 18 with height 12 gives 1.5.
      spacingFactor = Util.getDouble(spacingLine) / height;
    }
  }

  private Integer getValue(final CTTextSpacing ts, final double height) {
    if (ts == null) {
      return null;
    }
    final CTTextSpacingPoint spacePts = ts.getSpcPts();
    if (spacePts != null) {
      // Point values are hundredths of a point; integer division by 5 gives twentieths, so 1200
      // (12 pt) becomes 240.
      return spacePts.getVal() /5;
    }
    final CTTextSpacingPercent tsp = ts.getSpcPct();
    if (tsp != null) {
      // Percent values are thousandths of a percent (100000 = 100%); 150000 with height 240 gives
      // 360, truncated toward zero.
      return (int)(Util.getDouble(tsp.getVal()) * height /100000);
    }
    return null;
  }

  /**
   * Calculate the scaling factor for each line (eg. 1.3 -240 is 100%)
   * 
   * @return the factor
   */
  public double getSpacingFactor() {
    // The factor applies only under the AUTO rule; any other rule, or null, gives 1.
    if (spacingLineRule == STLineSpacingRule.AUTO && spacingFactor != null) {
      return spacingFactor;
    }
    return 1;
  }

  /**
   * @return the spacing that will be added after an paragraph
   */
  public int getAfter() {
    if (spacingAfter != null) {
      return spacingAfter;
    }
    return 0;
  }

  /**
   * @return the spacing that will be added before an paragraph
   */
  public int getBefore() {
    if (spacingBefore != null) {
      return spacingBefore;
    }
    return 0;
  }

  /**
   * @return the spacing of an line inside an paragraph
   */
  public int getLine() {
    if (spacingLine != null) {
      return spacingLine;
    }
    return 0;
  }

  /**
   * Defines the rules for determining spacing for each line of text in a paragraph. See paragraph line height
   * in OOXML specification.
   * 
   * @return the spacingLineRule
   */
  public STLineSpacingRule.Enum getLineRule() {
    return spacingLineRule;
  }

  @Override
  public String toString() {
    return "Spacing{spacingAfter=" + spacingAfter + ", spacingLine=" + spacingLine + ", spacingBefore="
        + spacingBefore + ", spacingFactor=" + spacingFactor + ", spacingLineRule=" + spacingLineRule
        + ", contextBefore=" + contextBefore + ", contextAfter=" + contextAfter + "}";
  }

  /**
   * @param lineHeight the line height
   * @return the distance bewteen two lines
   */
  public double calcLineOffset(final double lineHeight) {
    return getSpacingFactor() * lineHeight;
  }

  /**
   * The space between two paragraphs of the same style.
   * 
   * @return the contextBefore
   */
  public Spacing getContextBefore() {
    // Built once and cached: a copy of this spacing without space before.
    if (contextBefore == null) {
      contextBefore = new Spacing(this);
      contextBefore.spacingBefore = 0;
    }
    return contextBefore;
  }

  /**
   * The space between to paragrpah of the same style.
   * 
   * @return the contextAfter
   */
  public Spacing getContextAfter() {
    if (contextAfter == null) {
      contextAfter = new Spacing(this);
      contextAfter.spacingAfter = 0;
    }
    return contextAfter;
  }

  /**
   * @return the default spacing that is the default fall back
   */
  public static Spacing getDefaultSpacing() {
    return new Spacing();
  }

  /**
   * Merge two spacing to an new one.
   * <ul>
   * <li> If one is null, the other is returned.
   * <li> The line spacing is completely taken from one spacing.
   * <li> The space before and after an paragraph are taken separately from both.
   * <li> The contextBefore and contextAfter are taken from both separately.
   * </ul>
   * All other is taken from the primarySpacing if set, otherwise from the secondarySpacing.
   * 
   * @param primSpacing primarySpacing
   * @param secSpacing secondarySpacing
   * @return the new spacing
   */
  public static Spacing mergeSpacing(final Spacing primSpacing, final Spacing secSpacing) {
    // The other argument is returned as is, not copied.
    if (primSpacing == null) {
      return secSpacing;
    }
    if (secSpacing == null) {
      return primSpacing;
    }
    final Spacing spMix = new Spacing();
    // Line and factor are always taken as a pair from the same side so they stay consistent.
    if (primSpacing.spacingLine != null) {
      spMix.spacingLine = primSpacing.spacingLine;
      spMix.spacingFactor = primSpacing.spacingFactor;
    } else {
      spMix.spacingLine = secSpacing.spacingLine;
      spMix.spacingFactor = secSpacing.spacingFactor;
    }
    spMix.spacingAfter = primSpacing.spacingAfter != null ? primSpacing.spacingAfter : secSpacing.spacingAfter;
    spMix.spacingBefore = primSpacing.spacingBefore != null ? primSpacing.spacingBefore : secSpacing.spacingBefore;
    spMix.contextBefore = primSpacing.contextBefore != null ? primSpacing.contextBefore : secSpacing.contextBefore;
    spMix.contextAfter = primSpacing.contextAfter != null ? primSpacing.contextAfter : secSpacing.contextAfter;
    // The rule is chosen independently of the line, so a line from the secondary can pair with the
    // primary's rule.
    spMix.spacingLineRule = primSpacing.spacingLineRule != null ? primSpacing.spacingLineRule : secSpacing.spacingLineRule;
    return spMix;
  }

}
