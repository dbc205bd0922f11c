/*
 * Decodes a binary response and hands the render info carried by message 5 to the target scroll
 * pane.
 */
package com.inet.viewer;

import java.util.ArrayList;

public class InfoReader extends BinaryResponse {
  ReportScrollPane target;

  public InfoReader(ReportScrollPane target) {
    this.target = target;
  }

  public void complete() {
    parse();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean readTag(int msgID) {
    // Message 5 holds an int bit mask, an int line count, that many strings, then the title and
    // the file name, read in this order. For example, mask 0x11 sets flag1 and flag10.
    if (msgID == 5) {
      ExportInfo ri = new ExportInfo();
      int flag = readInt();
      ri.flag1 = (flag & 1) > 0;
      ri.flag2 = (flag & 2) > 0;
      ri.flag4 = (flag & 4) > 0;
      ri.flag8 = (flag & 8) > 0;
      ri.flag10 = (flag & 0x10) > 0;
      ri.flag20 = (flag & 0x20) > 0;
      ri.flag40 = (flag & 0x40) > 0;
      ri.flag80 = (flag & 0x80) > 0;
      ri.flag100 = (flag & 0x100) > 0;

      int size = readInt();
      ri.lines = new ArrayList(size);
      for (int i = 0; i < size; i++) {
        ri.lines.add(readString());
      }

      ri.title = readString();
      ri.fileName = readString();

      target.applyRenderData(ri);
      return false;
    }
    return true;
  }
}
