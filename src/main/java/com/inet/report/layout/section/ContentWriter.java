package com.inet.report.layout.section;

import com.inet.report.graphics.Adornment;
import com.inet.report.html2.HtmlReportWriter.PageContainer;
import com.inet.report.html2.HtmlTableWriter;

/**
 * This class provides access to different writer methods.
 */
public interface ContentWriter {

  /**
   * Write text at the given position.
   * 
   * @param x the x position of the text
   * @param y the y position of the text
   * @param width the width of the text (area)
   * @param height the height of the text (area)
   * @param att the text attributes
   * @param text the text to write.
   * @param pc the page container
   */
  void writeText( int x, int y, int width, int height, Adornment att, String text, PageContainer pc );

  /**
   * Close the current block.
   */
  void closeBlock();
  
  /**
   * Write a table that is rendered using an HtmlTableWriter.
   * 
   * @param x the x position of the table
   * @param y the y position of the table
   * @param widths an array with the width of the columns
   * @param heights an array with the height of the rows
   * @param att the attributes of the table element
   * @param name an optional unique name of the table
   * @param escapedText an optional text to put for each cell
   */
  void writeTable( int x, int y, int[] widths, int[] heights, Adornment att, String name, String escapedText );

  /**
   * Attach the content of a running HtmlTableWriter
   * 
   * @param tw the table writer
   */
  void attachTo( HtmlTableWriter tw );
  
  /**
   * Returns the current height.
   * @return the current height
   */
  int getHeight();

}
