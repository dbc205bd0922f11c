package com.inet.report.layout.section;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.html2.HtmlReportWriter;
import com.inet.report.html2.HtmlReportWriter.PageContainer;
import com.inet.report.html2.HtmlReportWriter.SectionContainer;
import com.inet.report.pagetree.LayoutBlock;

/**
 * This is a Section appender which appends sections inside of a box. Sections
 * that start within the bounds of the box are drawn into the box, the box grows
 * with sections that exceed its bottom. A section below the box is appended
 * with a new appender.
 * <p>
 * The section shift of the current container is set for the sections inside of the box.
 */
public class BoxSectionAppender implements SectionAppender {

  private OutputBuffer wrapper;

  private OutputBuffer inner;

  private SectionContainer box;

  private HtmlReportWriter context;

  private int bottom;

  private int yPos;

  private Layout2 layout;

  private final int boxShiftX;

  private final int boxShiftY;

  private boolean keepBox;

  /**
   * 
   * @param sc the box
   * @param context the writer context
   * @param yPos the current y position
   * @param addSectionshift if <code>true</code> the box is written with a shift of 0
   * @param boxContent the content buffer that can be used for storing the box sections
   * @param wrapper the surrounding buffer
   * @param keepBox flag to decide if the wrapper content is moved into the box content on flush
   */
  public BoxSectionAppender( SectionContainer sc, HtmlReportWriter context, int yPos,
          boolean addSectionshift , OutputBuffer boxContent, OutputBuffer wrapper, boolean keepBox) {
    this.box = sc;
    // The box origin is fixed here, and sections inside the box are drawn relative to it.
    boxShiftX = sc.getX();
    boxShiftY = sc.getY();
    this.yPos = yPos;
    this.context = context;
    // The layout is captured now. A section below the box attaches its new appender to this
    // layout, even if the page layout changes later.
    layout = context.getCurrentContainer().getPageLayout();
    if( addSectionshift ) {
      sc.writeOpen( context, 0 );
    }
    // bottom starts at the lower edge of the box and only grows. For example, y 200 and height 50
    // give 250.
    bottom = boxShiftY + sc.getHeight();
    inner = boxContent;
    this.wrapper = wrapper;
    this.keepBox = keepBox;
  }

  @Override
  public void appendSection( int x, int y, int w, int h, int bg, boolean createNewBlock ) {
    // A section belongs to the box only if it starts above bottom. One starting exactly at bottom
    // is treated as below the box.
    if( y < bottom ) {
      context.setCurrentBuffer( inner );
      // The box grows to fit a section that overhangs. For example, bottom 250 and a section at
      // 240 with height 30 give 270.
      if( y + h > bottom ) {
        bottom = y + h;
      }
      // The position is made relative to the box top: y 240 in a box at 200 gives 40.
      int startY = y - boxShiftY;
      context.drawFrame( x - boxShiftX, startY, w, h, bg );
      // update the surrounding box for the group changes
      context.setCurrentBuffer( wrapper );
      if( context.isAutoBreak() ) {
        // finish the buffer because the group box is changed
        context.finishBuffer( wrapper, true );
        context.updateGroupBounds( startY, w, startY + h );
        // use the adjusted yPos for the section shift
        startY = context.adjustForGroup( startY );
      }
      context.getCurrentContainer().setSectionShift( startY );
    } else {
      // Only a single column layout is flushed here; multi column areas are flushed in
      // ColumnArea.finish.
      if( context.getCurrentContainer().getPageLayout() instanceof ColumnLayout ) {
        flush();
      }
      // the section is below the box,
      // so reset the shift to allow appending a new section directly
      // after the current box:
      context.getCurrentContainer().setSectionShift( 0 );
      // The new appender continues in the box content at bottom and replaces this one in the layout.
      SimpleSectionAppender a = new SimpleSectionAppender( context, bottom, inner );
      layout.attachAppender( a );
      a.appendSection( x, y, w, h, bg, createNewBlock );
    }
  }

  @Override
  public void flush() {
    context.flushBuffer( wrapper, true, false );
    // With keepBox the wrapper is moved into the box content and reset, so it is not written
    // twice. The clear block is written only once, because box is null afterwards.
    if( keepBox ) {
      // append current wrapper to the original inner buffer
      wrapper.writeTo( inner );
      wrapper.reset();
      if( box != null ) {
        box.writeClearBlock( inner );
        box = null;
      }
    }
  }

  /**
   * After the section is closed any content which is append does not belong to
   * this section. 
   * 
   * @return <code>false</code> because this SectionAppender can take more than one section. 
   */
  @Override
  public boolean closeSection() {
    // change the current buffer to the inner buffer
    context.setCurrentBuffer( inner );
    // Returning false keeps this appender for further sections.
    context.beginGroup();
    context.getCurrentContainer().setSectionShift( 0 );
    return false;
  }

  /**
   * Duplicate this section appender. Basically create a new Box Appender with the same box.
   * 
   * @return a new section appender for the same box, but using new buffers.
   */
  @Override
  public SectionAppender copy() {
    // addSectionshift is false, so the box open tag is not written again.
    return new BoxSectionAppender( box, context, yPos, false, new OutputBuffer(),new OutputBuffer(), keepBox );
  }

  @Override
  public void writeText( int x, int y, int w, int h, Adornment att, String text, PageContainer pc ) {
    context.writeCellText( x, y, w, h, att, wrapper, text );
  }

  @Override
  public int getHeight() {
    return bottom;
  }

  /**
   * Starting a new section, basically may leave the current box section and
   * thus a new appender has to start. In the case of multi column the next
   * area of the column is used.
   * 
   * @param x the x position of the section
   * @param y the y position of the section
   * @param w the width of the section
   * @param h the height of the section
   * @param bg the background of the section
   * @param createNewBlock if <code>true</code> then the section should be appended in a new block element.
   * @param column the column where to add a ColumnLayout
   * @param yPos the y position of the calling column layout
   */
  @Override
  public SectionAppender startNext( int x, int y, int w, int h, int bg, boolean createNewBlock, int column, int yPos ) {
    // A section starting inside the box stays with this appender and may grow the box.
    if( y < bottom ) {
      if( y + h > bottom ) {
        bottom = y + h;
      }
      return this;
    }

    ColumnLayout area = null;

    // ColumnLayout support
    int yPos2 = bottom;

    OutputBuffer target = inner;
    Layout2 layout = context.getCurrentContainer().getPageLayout();
    if( layout instanceof MultiColumnLayout ) {
      MultiColumnLayout mc = (MultiColumnLayout)layout;
      // find the area for this column
      ColumnArea a = mc.getArea( column );
      ColumnArea next = a;
      // If the column's area began in a box section, the column moves on to the next area, and one
      // without a section is created when the chain ends. An area without a section is kept, and
      // the box content stays the target.
      if( a.getSection() != null ) {
        next = a.getNext();

        if( next == null ) {
          int h2 = a.getHeight();
          // adjust max height of last element in the column
          ColumnLayout c = a.getColumn( column );
          int h3 = c.getHeight();
          // The area is raised to the column height so that getEndPos and finish take it into
          // account.
          if( h3 > h2 ) {
            a.setHeight( h3 );
          }

          // The new area starts at the column's own height.
          next = mc.createColumns( null, h3 );
          a.setNext( next );
        }
        area = next.getColumn( column );
        mc.setArea( next, column );
        mc.setCurrent(area);
      }
      if( area != null ) {
        target = area.getContent();
      }
    }

    if( createNewBlock ) {
      // Flush before handing over, so the wrapper content lands ahead of what the next appender
      // writes.
      flush();

      SectionContainer sc = new SectionContainer( x, y, w, h, -1, null, target, context.isGroupOpen() );
      // The new box gets the old bottom as its yPos.
      BoxSectionAppender sc2 = new BoxSectionAppender( sc, context, yPos2, true , target, new OutputBuffer(), true );
      if( area != null ) {
        // append the new appender to the column
        area.attachAppender( sc2 );
      }
      return sc2;
    } else {
      flush();

      // Starting at bottom makes the gap check of the new appender measure from the end of the
      // box.
      return new SimpleSectionAppender( context, bottom, target );
    }
  }

  SectionContainer getBox() {
    return box;
  }

  /**
   * Finishes the wrapper buffer and closes the current DIV.
   * 
   * @param currentBlock the block to write the close.
   */
  @Override
  public void writeClose( LayoutBlock currentBlock ) {
    context.finishBuffer( wrapper, false );
    // close the div
    wrapper.append( "</div>" );
  }

  /**
   * Write the given buffer to the wrapper buffer.
   * 
   * @param ob the buffer to write
   */
  public void appendTo( OutputBuffer ob ) {
    // ColumnArea.finish calls this before flush, so with keepBox the area table ends up in the box
    // content.
    ob.writeTo( wrapper );
  }

  @Override
  public void closeBlock() {
    wrapper.append( "</div></div>\n" );
  }
}
