package com.inet.report.layout.section;

import com.inet.report.graphics.Adornment;
import com.inet.report.html2.HtmlReportWriter.PageContainer;
import com.inet.report.pagetree.LayoutBlock;

/**
 * A SectionAppender is responsible for closing a section or appending content
 * to an (open) section.
 */
public interface SectionAppender {

  /**
   * Closes the section.
   * @return <code>true</code> if the appender can not be used any longer
   */
  public boolean closeSection();

  /**
   * Appends a new section to the element.
   * 
   * @param x the x position of the section
   * @param y the y position of the section
   * @param w the width of the section
   * @param h the height of the section
   * @param bg the background of the section
   * @param createNewBlock if <code>true</code> then the section should be appended in a new block element.
   */
  public void appendSection( int x, int y, int w, int h, int bg, boolean createNewBlock );

  /**
   * Create a new SectionAppender using the same context.
   * 
   * @return a new SectionAppender belonging to this section.
   */
  SectionAppender copy();

  /**
   * There is no content added to this layout for a while, so written content so far should be persisted.
   */
  void flush();

  /**
   * Write text at the given position.
   * 
   * @param x the x position of the text
   * @param y the y position of the text
   * @param w the width of the text (area)
   * @param h the height of the text (area)
   * @param att the text attributes
   * @param text the text to write.
   * @param pc the page container
   */
  public void writeText( int x, int y, int w, int h, Adornment att, String text, PageContainer pc );

  /**
   * @return the current height of the container 
   */
  public int getHeight();

  /**
   * Returns the appender for the next section.
   * 
   * @see #appendSection
   * @param x the x position of the section
   * @param y the y position of the section
   * @param w the width of the section
   * @param h the height of the section
   * @param bg the background of the section
   * @param createNewBlock if <code>true</code> then the section should be appended in a new block element.
   * @param column the used column
   * @param markYPos the yPos for the next section
   * @return either the current appender or a new one.
   */
  public SectionAppender startNext( int x, int y, int w, int h, int bg, boolean createNewBlock, int column, int markYPos );

  /**
   * Finishes the buffer and closes the current DIV.
   * @param currentBlock the current block
   */
  void writeClose( LayoutBlock currentBlock );
  
  /**
   * Closes the current block.
   */
  void closeBlock();

}
