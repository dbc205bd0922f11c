package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import java.awt.Color;

import javax.annotation.Nonnull;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPTabAlignment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPTabLeader;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPTabRelativeTo;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabTlc;

import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;

/**
 * A tab stop with an optional leader run.
 */
public class TabStop implements ContentElement {

  private STTabJc.Enum justification;

  private STTabTlc.Enum leader;

  private int position;

  private TextElement leaderRun;

  private RunStyle style;

  private STPTabAlignment.Enum alignment;

  private STPTabLeader.Enum leaderStyle;

  private STPTabRelativeTo.Enum relativeTo;

  /**
   * Creates a new TabStop-instance with the given position and a default
   * <code>Justification</code> and leader.
   * 
   * @param position
   */
  public TabStop(int position) {
    // The defaults are picked by their schema integer codes. Changing either number changes the
    // default justification or leader.
    this.justification = STTabJc.Enum.forInt(2);
    this.leader = STTabTlc.Enum.forInt(1);
    this.position = position;
  }

  /**
   * @param justification
   * @param leader
   * @param position
   */
  public TabStop(STTabJc.Enum justification, STTabTlc.Enum leader, int position) {
    this.justification = justification;
    this.leader = leader;
    this.position = position;
  }

  /**
   * Create a new tab stop with the given values.
   */
  public TabStop(STPTabAlignment.Enum alignment, STPTabLeader.Enum leader, STPTabRelativeTo.Enum relativeTo) {
    this.alignment = alignment;
    this.leaderStyle = leader;
    this.relativeTo = relativeTo;
  }

  /**
   * Get the style for the leader run.
   * 
   * @return style the style of the leader run, may be null in which case the style of the Letter
   *         should be assumed for the leader.
   */
  @Override
  public RunStyle getStyle() {
    // An explicitly set style wins. Otherwise the leader run's style is used, and that run exists
    // only after initLeader or buildLeader.
    return style != null ? style : (leaderRun != null ? leaderRun.getStyle() : null);
  }

  /**
   * Set the style for the leader run explicitly.
   * 
   * @param style the style to set, must not be null.
   */
  public void setStyle(@Nonnull RunStyle style) {
    this.style = style;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ElementType getType() {
    return ElementType.Tab;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFloating() {
    return false;
  }

  @Override
  public String toString() {
    return justification + " " + leader + " " + position;
  }

  /**
   * Get the position of this tab stop.
   * 
   * @return position
   */
  public int getPosition() {
    return position;
  }

  /**
   * Get the justification of this tabstop - i.e. right
   * 
   * @return justification
   */
  public STTabJc.Enum getJustification() {
    return justification;
  }

  /**
   *  Get the alignment of this tabstop - i.e. end
  * 
   * @return alignment
   */
  public STPTabAlignment.Enum getAlignment() {
    return alignment;
  }


  /**
   * The leader run is not copied. The copy gets its style only from the copied style field until
   * initLeader is called on it.
   */
  public ContentElement copy() {
    TabStop copy = new TabStop(justification, leader, position);
    copy.alignment = alignment;
    copy.leaderStyle = this.leaderStyle;
    copy.relativeTo = relativeTo;
    copy.style = this.style;
    return copy;
  }

  /**
   * init the leader with the given style and color depending on the leader set
   * 
   * @param style
   * @param fgColor
   * @param bgColor
   */
  public void initLeader(@Nonnull RunStyle style, @Nonnull Color fgColor, @Nonnull Color bgColor) {
    // Every call overwrites the style and replaces the leader run.
    this.style = style;
    // Each leader is ten characters long. A leader matching none of the cases below, null
    // included, stays ten spaces.
    String leaderStr = "          ";
    if (leader == STTabTlc.DOT) {
      leaderStr = "..........";
    } else if (leader == STTabTlc.MIDDLE_DOT) {
      leaderStr = "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7";
    } else if (leader == STTabTlc.HYPHEN) {
      leaderStr = "----------";
    } else if (leader == STTabTlc.UNDERSCORE) {
      leaderStr = "__________";
    }
    leaderRun = new TextElement(leaderStr, style, fgColor, bgColor);
  }

  /**
   * Retrieve the leader run.
   * 
   * @return leaderRun
   */
  public TextElement getLeaderRun() {
    return leaderRun;
  }


  /**
   * Same as initLeader, but returns the run it just built.
   */
  public TextElement buildLeader(@Nonnull RunStyle style, @Nonnull Color fgColor, @Nonnull Color bgColor) {
    initLeader(style, fgColor, bgColor);
    return leaderRun;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Delegates to copy, so this never actually throws and follows the same copy rules.
    return copy();
  }
}
