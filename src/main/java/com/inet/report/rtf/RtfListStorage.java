/*
 * Keeps the bullet formats of one RTF export in creation order, along with the list table and
 * override table buffers, which are started when first requested. createBulletFormat appends a
 * format and requires its lsId to equal the new list size, so ids must be handed out as 1, 2, 3
 * and so on in order. Formats are found by 0-based index or by x-position; the table getters open
 * the {\*\listtable and {\*\listoverridetable groups on first use and return the same buffer
 * afterwards.
 */
package com.inet.report.rtf;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;

import java.util.ArrayList;

/**
 * this object holds a ListTable object, ListOverrideTable object, and bulletFormat objects.
 */
public class RtfListStorage {

  /**
   * Index i holds the format whose lsId is i + 1.
   */
  private ArrayList<RtfBulletFormat> bulletFormats;

  private OutputBuffer listTable, overrideTable;

  RtfListStorage() {
    bulletFormats = new ArrayList<>();
  }

  RtfBulletFormat createBulletFormat(int listId, int xPos, RtfFontTable fontTable) {
    RtfBulletFormat format = new RtfBulletFormat(listId, xPos, fontTable);
    bulletFormats.add(format);

    // For example, the third format created must have lsId 3; otherwise a RuntimeException is
    // thrown, with the format already in the list.
    if (format.getLsId() != bulletFormats.size()) {
      throw new RuntimeException("RTFBulletFormat.lsId!=listStorage.size():"
          + format.getLsId() + "<>" + bulletFormats.size());
    }

    return format;
  }

  ArrayList<RtfBulletFormat> getBulletFormats() {
    return bulletFormats;
  }

  /**
   * Takes a 0-based index, which is lsId - 1; an index out of range gives null.
   */
  RtfBulletFormat getBulletFormat(int listId) {
    if (listId >= 0 && listId < bulletFormats.size()) {
      return bulletFormats.get(listId);
    }

    return null;
  }

  /**
   * tries to find a not used RTFBulletFormat with the given x-position value
   *
   * @param xPos int
   * @return RTFBulletFormat
   */
  protected RtfBulletFormat findFormatByX(int xPos) {
    // Returns the first unclaimed format, in creation order, whose xPos matches exactly, or null
    // if there is none.
    for (int i = 0; i < bulletFormats.size(); i++) {
      RtfBulletFormat format = getBulletFormat(i);
      if (format != null && !format.isUsed() && format.getXPos() == xPos) {
        return format;
      }
    }

    return null;
  }

  OutputBuffer getListTable() {
    // The first call creates the buffer and writes the opening of the group; no closing brace is
    // written here.
    if (listTable == null) {
      listTable = new OutputBuffer();
      listTable.write(ReportHelper.getBytes("{\\*\\listtable"));
    }
    return listTable;
  }

  /**
   * Returns null if getListTable was never called.
   */
  OutputBuffer getListTableRaw() {
    return listTable;
  }

  OutputBuffer getOverrideTable() {
    if (overrideTable == null) {
      overrideTable = new OutputBuffer();
      overrideTable.write(ReportHelper.getBytes("{\\*\\listoverridetable"));
    }
    return overrideTable;
  }

  /**
   * true if no override table was created yet.
   *
   * @return boolean
   */
  boolean isOverrideTableEmpty() {
    // This stays true until getOverrideTable is first called.
    return overrideTable == null;
  }

}
