/*
 * Writes each section as its own div into one output buffer, keeping yPos as the bottom of the
 * last written section. A gap of more than 15 units before a section is first filled with an empty
 * section. A section that needs a new block is handed to a fresh BoxSectionAppender, which is
 * attached to the page layout in place of this one.
 */
package com.inet.report.layout.section;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.html2.HtmlExporter;
import com.inet.report.html2.HtmlReportWriter;
import com.inet.report.html2.HtmlReportWriter.PageContainer;
import com.inet.report.html2.HtmlReportWriter.SectionContainer;
import com.inet.report.pagetree.LayoutBlock;

/**
 * This is a simple SectionAppender which does not support any layout features.
 * It's aim it to support appending a single column of sections.
 */
public class SimpleSectionAppender implements SectionAppender {

  private static final int NO_INDEX = -1;

  private final HtmlReportWriter context;

  private int yPos;

  private final OutputBuffer content;

  SimpleSectionAppender( HtmlReportWriter context, int yPos, OutputBuffer contentTo ) {
    this.context = context;
    content = contentTo;
    this.yPos = yPos;
  }

  @Override
  public void appendSection( int x, int y, int w, int h, int bg, boolean createNewBlock ) {

    HtmlExporter.trace( "simpleSectionappender", "startAppendSection" );
    context.setCurrentBuffer( content );
    // fill a gap before this section with an empty section
    if( y - yPos > 15 ) {
      // Example: yPos=100, y=130 gives a gap of 30, so an empty section at 100 with height 30 and
      // no background is written and closed; in that call y equals yPos, so it does not recurse
      // again. A gap of exactly 15 is left unfilled.
      appendSection( x, yPos, w, y - yPos, NO_INDEX, createNewBlock );
      closeSection();
      yPos = y;
    }
    
    if( createNewBlock ) {
      // The box gets no background and starts at yPos; attaching it to the page layout makes later
      // cells go to the box, which then draws this section itself.
      SectionContainer sc = new SectionContainer( x, y, w, h, NO_INDEX, null, content, context.isGroupOpen() );
      BoxSectionAppender boxAppender = new BoxSectionAppender( sc, context, yPos, true , content, new OutputBuffer(), true );
      context.getCurrentContainer().getPageLayout().attachAppender( boxAppender );
      boxAppender.appendSection( x, y, w, h, bg, createNewBlock );
    } else {
      if( context.isAutoBreak() ) {
        context.finishBuffer( content, true );
      }
      SectionContainer sc = new SectionContainer( x, y, w, h, bg, null, content, context.isGroupOpen() );
      int shift = 0;
      // Only when the page layout is a ColumnLayout, subclasses included, is the div shifted by x;
      // under other layouts the shift stays 0.
      if( context.getCurrentContainer().getPageLayout() instanceof ColumnLayout ) {
        // in case of single appender append the column x position
        shift = x;
      }
      sc.writeOpen( context, shift );

      // The section bottom becomes the next gap reference, and the group is marked open.
      yPos = y + h;
      context.setGroupOpen( true );
      context.getCurrentContainer().setSectionShift( 0 );
    }
  }

  public int getYPos() {
    return yPos;
  }

  @Override
  public boolean closeSection() {
    // the <div> of the section is closed here
    content.append( "<div class=\"clear\"></div>" );
    HtmlExporter.writeNewLine( content );
    content.append( "</div>" );
    HtmlExporter.writeNewLine( content );
    // false keeps this appender in use for the following sections.
    return false;
  }

  @Override
  public SectionAppender copy() {
    // The copy continues from the same yPos but writes into a new, empty buffer.
    return new SimpleSectionAppender( context, yPos, new OutputBuffer() );
  }

  @Override
  public void flush() {
  }

  @Override
  public void writeText( int x, int y, int w, int h, Adornment att, String text, PageContainer pc ) {
    context.writeCellText( x, y, w, h, att, content, text );
  }

  @Override
  public int getHeight() {
    // The height is the bottom of the last appended section.
    return getYPos();
  }

  @Override
  public SectionAppender startNext( int x, int y, int w, int h, int bg, boolean boxed, int column, int yPos ) {
    // A boxed section starts a box appender at the given yPos; otherwise this appender keeps
    // taking sections.
    if( boxed ) {
      SectionContainer sc = new SectionContainer( x, y, w, h, NO_INDEX, null, content, false );
      return new BoxSectionAppender( sc, context, yPos, true , content, new OutputBuffer(), true);
    } 
    return this;
  }

  @Override
  public void writeClose( LayoutBlock currentBlock ) {
    // Finishes pending buffer content before the closing div is appended.
    context.finishBuffer( content, false );
    content.append( "</div>" );
  }

  @Override
  public void closeBlock() {
    content.append( "</div></div>\n" );
  }
}
