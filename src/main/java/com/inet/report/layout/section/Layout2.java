package com.inet.report.layout.section;

import com.inet.report.pagetree.LayoutBlock;

/**
 * Represents the layout mechanism for report sections.
 */
public interface Layout2 {

  /**
   * Layout the cell that belongs to the section. This value is used together
   * with {@link #endSection()}.
   * @param x the x position of the cell
   * @param y the y position of the cell
   * @param width the width of the cell
   * @param height the height of the cell.
   * @param bg the background color
   * @param containsBreaks <code>true</code> if there is some content in this
   *          layout that could split into different pages
   */
  void appendCell( int x, int y, int width, int height, int bg, boolean containsBreaks );

  /**
   * Inform the layout about the end of a section.
   */
  void endSection();

  /**
   * Assigns the SectionAppender.
   * 
   * @param appender the SectionAppender to dock to the Layout2
   */
  void attachAppender( SectionAppender appender );

  /**
   * There is no content added to this layout for a while, so written content so far should be persisted
   * which also means it should be free from potentially page breaking elements.
   */
  void flush();

  /**
   * Called at the end of the layout to do a final cleanup.
   */
  void finish();

  /**
   * Writes the node closing
   * @param currentBlock the current block
   */
  void writeClose( LayoutBlock currentBlock );

  /**
   * @return the final or at least the maximum height used by the section
   */
  int getEndPos();

  /**
   * @return Current column layout that provided by this one.
   */
  ColumnLayout getCurrent();
}
