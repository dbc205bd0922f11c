/*
 * Routes the cells of one column of sections into a single output buffer through one current
 * SectionAppender, which it creates on the first cell and afterwards lets each appender's
 * startNext replace. yPos keeps the bottom of the last cell, so each new appender knows where to
 * continue. endPos keeps the matching end position. Text, close and block calls go to the current
 * appender, while tables are written straight into the buffer.
 */
package com.inet.report.layout.section;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.html2.HtmlReportWriter;
import com.inet.report.html2.HtmlReportWriter.PageContainer;
import com.inet.report.html2.HtmlReportWriter.SectionContainer;
import com.inet.report.html2.HtmlTableWriter;
import com.inet.report.pagetree.LayoutBlock;

/**
 * Map sections to html elements. This is the default layout that will pass all
 * section to the SectionAppender.
 */
public class ColumnLayout implements Layout2, ContentWriter {

  private SectionAppender appender;

  private final OutputBuffer content;

  private final HtmlReportWriter context;

  private int yPos;

  private int endPos;

  public ColumnLayout( HtmlReportWriter context, int y, OutputBuffer contentTo ) {
    content = contentTo;
    this.context = context;
    yPos = y;
  }

  @Override
  public void appendCell( int x, int y, int w, int h, int bg, boolean containsBreaks ) {
    // First cell: a box appender when the cell may split across pages, otherwise a simple one;
    // both start at yPos and write into content.
    if( appender == null ) {
      if( containsBreaks ) {
        SectionContainer sc = new SectionContainer( x, y, w, h, -1, null, content, false );
        appender = new BoxSectionAppender( sc, context, yPos, true , content, new OutputBuffer(), true );
      } else {
        appender = new SimpleSectionAppender( context, yPos, content );
      }
    } else {
      // Column 0 is passed here; IndexedColumnLayout passes its own index instead. startNext
      // returns either this appender or a new one.
      appender = appender.startNext( x, y, w, h, bg, containsBreaks, 0, yPos );
    }
    appender.appendSection( x, y, w, h, bg, containsBreaks );

    // Example: y=100, h=40 gives yPos=140; endPos is 100 for a cell with breaks and 140 otherwise.
    yPos = y + h;
    endPos = containsBreaks ? y : yPos;
  }

  @Override
  public void endSection() {
    // When the appender reports it cannot be reused, it is dropped and the next cell builds a
    // fresh one.
    if( getAppender().closeSection() ) {
      appender = null;
    }
  }

  /**
   * Return the current layout content.
   * @return layout content
   */
  public OutputBuffer getContent() {
    return content;
  }

  @Override
  public void attachAppender( SectionAppender appender ) {
    this.appender = appender;
  }

  SectionAppender getAppender() {
    // Lazily created at yPos, so endSection or closeBlock before any cell still has an appender to
    // call.
    if( appender == null ) {
      appender = new SimpleSectionAppender( context, yPos, content );
    }
    return appender;
  }

  @Override
  public void flush() {
    if( appender != null ) {
      appender.flush();
    }
  }

  @Override
  public void writeText( int x, int y, int w, int h, Adornment att, String text, PageContainer pc ) {
    appender.writeText( x, y, w, h, att, text, pc );
  }

  @Override
  public void finish() {
  }

  @Override
  public int getHeight() {
    // Reports 0 until the first cell has created an appender.
    return appender == null ? 0 : appender.getHeight();
  }

  @Override
  public void writeClose( LayoutBlock currentBlock ) {
    appender.writeClose( currentBlock );
  }

  int getYPos() {
    return yPos;
  }

  void setYPos( int y ) {
    this.yPos = y;
  }
  
  @Override
  public int getEndPos() {
    return endPos;
  }
  
  @Override
  public void closeBlock() {
    getAppender().closeBlock();
  }

  @Override
  public void writeTable( int x, int y, int[] widths, int[] heights, Adornment att, String name, String escapedText ) {
    // Point the writer at this column's buffer first, so the table lands here.
    context.setCurrentBuffer( content );
    context.writeTableBlock( x, y, widths, heights, att, name, escapedText );
  }

  @Override
  public void attachTo( HtmlTableWriter tw ) {
    context.setCurrentBuffer( content );
    // Copies the table writer's output into content, then lets the context close the open div.
    tw.getWriter().writeTo( content );
    context.closeDivPublic();
  }

  @Override
  public ColumnLayout getCurrent() {
    return this;
  }
}
