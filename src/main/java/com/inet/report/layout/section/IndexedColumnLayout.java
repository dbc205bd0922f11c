/*
 * Column layout for one column of a multi-column area, passing its own column index to startNext.
 */
package com.inet.report.layout.section;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.html2.HtmlReportWriter;

/**
 * This is a ColumnLayout which relies on an indexed column which is always the
 * same.
 */
public class IndexedColumnLayout extends ColumnLayout {

  private int index;

  public IndexedColumnLayout( HtmlReportWriter context, int y, OutputBuffer ob, int index ) {
    super( context, y, ob );
    this.index = index;
  }

  @Override
  public void appendCell( int x, int y, int w, int h, int bg, boolean containsBreaks ) {
    SectionAppender sa = getAppender();
    if( sa == null ) {
      super.appendCell( x, y, w, h, bg, containsBreaks );
    } else {
      // The index lets a box appender find this column's area; the returned appender is attached
      // so later calls reach it.
      sa = sa.startNext( x, y, w, h, bg, containsBreaks, index, getYPos() );
      attachAppender( sa );
      sa.appendSection( x, y, w, h, bg, containsBreaks );
    }
  }

 
  
}
