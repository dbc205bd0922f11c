/*
 * Parent-tree entries, each writing its value and reporting its struct parent number.
 */
package com.inet.report.tagging.tree;

import com.inet.report.biff.OutputBuffer;

interface Indexed
{

  void writeEntry(OutputBuffer out);

  public int getIndex();
}
