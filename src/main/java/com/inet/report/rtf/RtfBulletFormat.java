/*
 * Collects the RTF list formatting of one list over nine levels and writes it out as RTF control
 * words. While paragraphs are exported, callers record each level's type, its bullet and text
 * positions, and the lowest number seen. writeParagraphIndent and writeListText emit the
 * per-paragraph \fi, \li, \tx, \ls and \ilvl words and the {\listtext} group. writeListDefinition
 * later fills undefined levels, builds each level's text and writes the {\list} group, and
 * writeOverride writes the matching {\listoverride}. The \levelstartat values come from
 * writeListText, so definitions are written after the paragraphs; positions are kept relative to
 * xPos, with -1 meaning not set.
 */
package com.inet.report.rtf;

import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.ListChunk;
import com.inet.report.font.RtfParser;

/**
 * helper class: holds parameters of a bullet list for all of its levels
 */
public class RtfBulletFormat {

  /**
   * Number of levels in an RTF list; every per-level array has this size and is indexed by level -
   * 1 for the 1-based level arguments.
   */
  static final int LEVEL_COUNT = 9;

  /**
   * Table where writeLevel registers the symbol font of each non-numbered level; the index it
   * returns is written as \f.
   */
  private RtfFontTable fontTable;

  /**
   * Picks \listsimple over \listhybrid in writeListHeader; nothing here sets it to true, so the
   * header is always \listhybrid.
   */
  private boolean simpleList = false; // else extended/hybrid
  /**
   * Picks the form of \leveltext in writeLevel; nothing here sets it to false, so the inline
   * branch is the one taken.
   */
  private boolean levelTextInline = true; // else with levelnumbers/highlevel

  // levels whose type was set
  private boolean[] levelDefined;

  // input:
  private int[] levelType, levelStartAt;
  /**
   * Per-level \leveltext body built by buildLevelTexts; levelTextLength holds its character count,
   * and levelNumberOffset holds the 1-based position of the number placeholder, or 0 for bullets.
   */
  private byte[][] levelText;
  private int[] levelTextLength, levelNumberOffset;
  private int[] bulletX; // relative to xpos
  private int[] textIndent; // relative to xpos

  private int[] fontIndex; // font of the bullet level types

  /**
   * lsId is the 1-based list index written as \ls; listId is lsId + 10 and is written as \listid
   * in both the definition and the override, which links the two.
   */
  private int lsId, listId;

  private int xPos = 0;
  /**
   * Set by setBulletPosition; when it is positive, writeParagraphIndent writes bulletX itself as
   * \fi instead of bulletX minus the indent.
   */
  private int firstLineMode = 0; // use from parent \tabs/bullet position as first line indentation


  /**
   * Marks the format as claimed, so findFormatByX in the storage skips it.
   */
  private boolean used = false;

  /**
   * Constructor.
   *
   * @param listId int
   */
  RtfBulletFormat(int listId, int xPos, RtfFontTable fontTable) {
    this.fontTable = fontTable;
    this.xPos = xPos;
    this.lsId = listId;
    // For example, lsId 1 gives listId 11.
    this.listId = lsId + 10;

    levelDefined = new boolean[LEVEL_COUNT];
    levelType = new int[LEVEL_COUNT];
    levelStartAt = new int[LEVEL_COUNT];
    bulletX = new int[LEVEL_COUNT];
    textIndent = new int[LEVEL_COUNT];
    levelText = new byte[LEVEL_COUNT][];
    levelTextLength = new int[LEVEL_COUNT];
    levelNumberOffset = new int[LEVEL_COUNT];
    fontIndex = new int[LEVEL_COUNT];
    // A value of -1 in the position, font and start arrays means not set yet; getBulletX,
    // writeParagraphIndent, writeListText and writeLevel test for it.
    for (int i = 0; i < LEVEL_COUNT; i++) {
      levelDefined[i] = false;
      bulletX[i] = -1;
      textIndent[i] = -1;
      fontIndex[i] = -1;
      levelStartAt[i] = -1;
    }

    used = false;
  }

  /**
   * if the format is used in a list table, set = true!
   *
   * @param b boolean
   */
  protected void setUsed(boolean b) {
    used = b;
  }

  protected boolean isUsed() {
    return used;
  }

  void setLevelType(int rtfType, int level) {
    // The first type set for a level wins and later calls are ignored; a level of 0 or above 9
    // throws ArrayIndexOutOfBoundsException.
    if (levelDefined[level - 1]) {
      return;
    }

    // The converted code drives every switch below: 0 to 4 count as numbered, while -2, 18 and all
    // other codes are drawn as symbol bullets.
    int type = RtfParser.fromRtfType(rtfType);
    levelType[level - 1] = type;
    levelDefined[level - 1] = true;
  }

  /**
   * set bullet position during {\listtext...
   */
  void setRelativeBulletPosition(int x, int level) {
    // A negative position is clamped to 0 after a warning.
    if (x < 0) {
      if (ReportHelper.isWarning()) {
        ReportHelper.warn("bullet position x = " + x);
      }
      x = 0;
    }

    // Only the first position for a level is kept, stored relative to xPos; for example, x 1440
    // with xPos 720 stores 720. A later, different value only logs a warning.
    if (bulletX[level - 1] == -1) {
      bulletX[level - 1] = x - xPos;
    }
    else {
      if (bulletX[level - 1] != x - xPos) {
        if (ReportHelper.isWarning()) {
          ReportHelper.warn("bullet position x=" + x + "<> xpos=" + xPos + '+' + (bulletX[level - 1]));
        }
      }
    }
  }

  /**
   * An out-of-range level and a position that was never set both give 0.
   */
  int getBulletX(int level) {
    if (level > 0 && level <= LEVEL_COUNT) {
      if (bulletX[level - 1] == -1) {
        return 0;
      }
      return bulletX[level - 1];
    }

    return 0;
  }

  /**
   * set bullet position inside {\pn...
   */
  void setBulletPosition(int x, int level, int firstLine) {
    // A position is recorded only when firstLine is nonzero; x is stored as given, not relative to
    // xPos, and firstLineMode is set only on that first store.
    if (firstLine != 0) {
      if (bulletX[level - 1] == -1) {
        bulletX[level - 1] = x;
        firstLineMode = firstLine;
      }
      else {
        if (bulletX[level - 1] != x) {
          if (ReportHelper.isWarning()) {
            ReportHelper.warn("bullet position x = " + x + "<> xpos=" + xPos + '+' + (bulletX[level - 1]));
          }
        }
      }
    }
  }

  /**
   * Returns the 1-based level whose relative bullet position equals x - xPos, or -1 if there is
   * none. Levels are scanned in order and the first unset slot reached is claimed with this
   * position, so a new x takes the next free level; -1 results only when all nine are set to other
   * positions.
   */
  int findLevelByX(int x) {
    int level = -1;

    for (int i = 0; i < bulletX.length; i++) {
      if (bulletX[i] == -1) {
        bulletX[i] = x - xPos;
      }

      if (bulletX[i] == x - xPos) {
        level = i + 1;
        break;
      }
    }

    return level;
  }

  int getLsId() {
    return lsId;
  }

  int getXPos() {
    return xPos;
  }

  /**
   * set text position during {\pn...
   */
  void writeParagraphIndent(int x, int level, OutputBuffer paragraphEffect) {
    if (x < 0) {
      if (ReportHelper.isWarning()) {
        ReportHelper.warn("text position x=" + x);
      }
      x = 0;
    }

    // The first call for a level stores the relative text indent; later calls keep that value and
    // can only log a warning.
    if (textIndent[level - 1] == -1) {
      textIndent[level - 1] = x - xPos;
    }
    else {
      if (level < textIndent.length && textIndent[level] != x) {
        if (ReportHelper.isWarning()) {
          ReportHelper.warn("bullet position x=" + x + "<> xPos=" + xPos + '+' + (textIndent[level]));
        }
      }
    }

    int indent = textIndent[level - 1];
    // For example, bulletX 0 and indent 360 give \fi-360, which hangs the bullet before text
    // starting at \li360.
    int firstLineIndent = bulletX[level - 1] - indent;
    if (firstLineMode > 0) {
      firstLineIndent = bulletX[level - 1];
    }

    paragraphEffect.write(ReportHelper.getBytes("\\fi"));
    paragraphEffect.writeIntAsString(firstLineIndent);
    paragraphEffect.write(ReportHelper.getBytes("\\li"));
    paragraphEffect.writeIntAsString(indent);
    // A tab stop at the indent makes the \tab that ends the list text move the text to the indent.
    paragraphEffect.write(ReportHelper.getBytes("\\tx"));
    paragraphEffect.writeIntAsString(indent);
    paragraphEffect.write(ReportHelper.getBytes("\\ls"));
    paragraphEffect.writeIntAsString(lsId);
    paragraphEffect.write(ReportHelper.getBytes("\\ilvl"));
    // \ilvl is 0-based, so level - 1 is written.
    paragraphEffect.writeIntAsString(level - 1);

  }

  /**
   * writes the {\listtext ...} group with the number or bullet of the given level,
   * e.g. {\listtext\pard\plain 1.\tab}\plain\ql
   */
  void writeListText(BulletChunk chunk, int level, OutputBuffer output) {
    output.write(ReportHelper.getBytes("{\\listtext\\pard\\plain "));
    int type = levelType[level - 1];
    // Types 0 to 2 write the chunk's formatted number followed by "."; types 3 and 4, although
    // numbered according to isBulletType, go to the symbol switch here. The smallest value seen
    // becomes the start number of the level.
    if (isBulletType(type) && type != 3 && type != 4) {
      if (levelStartAt[level - 1] == -1) {
        levelStartAt[level - 1] = chunk.getValue();
      }
      else {
        levelStartAt[level - 1] = Math.min(levelStartAt[level - 1], chunk.getValue());
      }
      output.write(ReportHelper.getBytes(ListChunk.formatNumber(chunk.getValue(),
          chunk.getLevel()) + LEVEL_SEPARATOR));
    }
    else {
      switch (type) {
        case -2:
          output.write(ReportHelper.getBytes("\\u-3929 ?;"));
          break;
        case 18:
          output.write(ReportHelper.getBytes("o"));
          break;
        default:
          output.write(ReportHelper.getBytes("\\u-3913 ?;"));
      }
    }
    // finish with tab
    output.write(ReportHelper.getBytes("\\tab}\\plain\\ql"));
  }

  /**
   * Follows a number in the list text and is the suffix of every numbered level text.
   */
  private static final String LEVEL_SEPARATOR = ".";

  /**
   * level format types that are numbered
   *
   * @param levelType int
   * @return boolean
   */
  private boolean isBulletType(int levelType) {
    // Returns true for the numbered types 0 to 4; every other type is rendered as a symbol bullet.
    switch (levelType) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        return true;
    }

    return false;
  }

  /**
   * writes the list definition with all levels
   */
  void writeListDefinition(OutputBuffer raw) {
    // fill empty levels with lower's definition
    int lastLevel = 0;
    // An undefined level copies the type of the nearest defined level below it, or type 0 if there
    // is none; for example, if only 0-based level 0 is defined, the other eight levels take its
    // type.
    for (int level = 0; level < LEVEL_COUNT; level++) {
      if (levelDefined[level]) {
        lastLevel = levelType[level];
      }
      else {
        levelType[level] = lastLevel;
        if (ReportHelper.isWarning()) {
          ReportHelper.warn("(0-based) level " + level + " is not defined");
        }
      }
    }
    // This must run after the filling above so that each level text matches its final type.
    buildLevelTexts();

    // The group is written as a header, then all nine levels, then a footer whose \listid closes
    // it.
    writeListHeader(raw);
    for (int level = 0; level < LEVEL_COUNT; level++) {
      writeLevel(level, raw);
    }
    writeListFooter(raw);
  }

  private void buildLevelTexts() {
    // create levelTexts
    OutputBuffer temp = new OutputBuffer();
    for (int level = 0; level < LEVEL_COUNT; level++) {
      String prefix = getLevelPrefix(levelType[level]);
      String suffix = getLevelSuffix(levelType[level]);
      boolean bullet = isBulletType(levelType[level]);

      int index = 0;
      temp.setLength(0);
      if (prefix != null) {
        temp.write(ReportHelper.getBytes(prefix));
        index += prefix.length();
      }

      if (bullet) {
        // For example, a numbered type at 0-based level 2 gives the text \'02. with length 2 and
        // number offset 1.
        levelNumberOffset[level] = index + 1;
        // The placeholder byte holds the 0-based level whose number replaces it.
        writeHexByte(temp, level); // here level means: index (0 based) of the listChunk level
        index++;
      }
      else {
        levelNumberOffset[level] = 0;
        switch (levelType[level]) {
          case -2:
            temp.write(ReportHelper.getBytes("\\u-3929 ?;"));
            break;
          case 18:
            temp.write(ReportHelper.getBytes("o"));
            break;
          default:
            temp.write(ReportHelper.getBytes("\\u-3913 ?;"));
        }

        index++;
      }

      if (suffix != null) {
        temp.write(ReportHelper.getBytes(suffix));
        index += suffix.length();
      }

      // This length becomes the leading hex byte of \leveltext in writeLevel.
      levelTextLength[level] = index;

      levelText[level] = temp.toByteArray();
    }
  }

  private void writeListHeader(OutputBuffer raw) {
    raw.write(ReportHelper.getBytes("{\\list"));

    if (simpleList) {
      raw.write(ReportHelper.getBytes("\\listsimple"));
    }
    else {
      raw.write(ReportHelper.getBytes("\\listhybrid"));
    }
  }

  /**
   * Closes the group opened by writeListHeader.
   */
  private void writeListFooter(OutputBuffer raw) {
    raw.write(ReportHelper.getBytes("\\listid"));
    raw.writeIntAsString(listId);
    raw.write('}');
    raw.write('\n');
  }

  /**
   * \fi: bullet position x-ident
   * \li: indent of all text
   * \tx: first text tab
   */
  private void writeLevel(int level, OutputBuffer raw) {

    // export the negative types -1 and -2 as value 23
    int i = levelType[level];
    // In RTF, \levelnfc 23 is the bullet number format.
    if (i == -1 || i == -2) {
      i = 23;
    }
    int levelNFC = i, levelJC = 0;

    raw.write(ReportHelper.getBytes("{\\listlevel\\levelnfc"));
    raw.writeIntAsString(levelNFC);
    raw.write(ReportHelper.getBytes("\\levelnfcn"));
    raw.writeIntAsString(levelNFC);
    raw.write(ReportHelper.getBytes("\\leveljc"));
    raw.writeIntAsString(levelJC);
    raw.write(ReportHelper.getBytes("\\leveljcn"));
    raw.writeIntAsString(levelJC);

    // A level that writeListText never numbered starts at 1.
    if (levelStartAt[level] == -1) {
      raw.write(ReportHelper.getBytes("\\levelstartat1"));
    }
    else {
      raw.write(ReportHelper.getBytes("\\levelstartat"));
      raw.writeIntAsString(levelStartAt[level]);
    }

    raw.write(ReportHelper.getBytes("{\\leveltext"));
    // For example, numbered 0-based level 0 gives {\leveltext\'02\'00.;}{\levelnumbers\'01;}.
    if (levelTextInline) {
      writeHexByte(raw, levelTextLength[level]);
      raw.write(levelText[level]);
      raw.write(ReportHelper.getBytes(";}{\\levelnumbers"));
      writeHexByte(raw, levelNumberOffset[level]);
      raw.write(ReportHelper.getBytes(";}"));
    }
    else {
      // In this form, the length is the sum of the text lengths of this level and all levels below
      // it.
      int offset = 0;
      for (int i2 = 0; i2 <= level; i2++) {
        offset += levelTextLength[i2];
      }
      writeHexByte(raw, offset);

      int runningNumberOffset = 0;
      OutputBuffer leveltextBuffer = new OutputBuffer();
      leveltextBuffer.write(ReportHelper.getBytes(";}{\\levelnumbers"));
      for (int level2 = 0; level2 <= level; level2++) {
        raw.write(levelText[level]);
        writeHexByte(raw, runningNumberOffset + levelNumberOffset[level]);
        runningNumberOffset += levelTextLength[level2];
      }
      leveltextBuffer.writeTo(raw);
      try {
        leveltextBuffer.close();
      } catch (Throwable e) {
        // ignore
      }
      raw.write(ReportHelper.getBytes(";}"));
    }

    // for bullet types, select the font of the bullet
    if (!isBulletType(levelType[level])) {
      String fontName;
      switch (levelType[level]) {
        case -2:
          fontName = "Wingdings";
          break;
        case 18:
          fontName = "Courier New";
          break;
        default:
          fontName = "Symbol";
      }

      // The font is registered each time the level is written, and the returned index is written
      // as \f.
      fontIndex[level] = fontTable.registerFont(fontName, -1);
      raw.write(ReportHelper.getBytes("\\f"));
      raw.writeIntAsString(fontIndex[level]);
    }


    raw.write(ReportHelper.getBytes("\\fi"));
    // As in writeParagraphIndent, \fi is the relative bullet position minus the text indent, which
    // gives a hanging first line.
    raw.writeIntAsString(bulletX[level] - textIndent[level]);
    raw.write(ReportHelper.getBytes("\\li"));
    raw.writeIntAsString(textIndent[level]);
    raw.write(ReportHelper.getBytes("\\tx"));
    raw.writeIntAsString(textIndent[level]);


    raw.write('}');
    raw.write('\n');
  }


  /**
   * This always returns null, so level texts have no prefix.
   */
  private String getLevelPrefix(int levelType) {
    return null;
  }

  /**
   * Returns "." for the numbered types 0 to 4 and null for all others.
   */
  private String getLevelSuffix(int levelType) {
    String numbersuffix = null;

    switch (levelType) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        numbersuffix = LEVEL_SEPARATOR;
        break;
    }
    return numbersuffix;
  }

  /**
   * Maps the \ls number used by paragraphs to this list's \listid with no level overrides.
   */
  void writeOverride(OutputBuffer raw) {
    raw.write(ReportHelper.getBytes("{\\listoverride\\listid"));
    raw.writeIntAsString(listId);
    raw.write(ReportHelper.getBytes("\\listoverridecount0\\ls"));
    raw.writeIntAsString(lsId);
    raw.write('}');
  }

  private void writeHexByte(OutputBuffer raw, int hex) {
    // A value above 255 does not fit in \'hh, so an error is logged and nothing is written.
    if (hex > 0xFF) {
      ReportHelper.error("rtf export: hex number > 255: " + hex);
      return;
    }

    raw.write(ReportHelper.getBytes("\\'"));
    // Pads the value to two hex digits; for example, 5 becomes \'05 and 200 becomes \'c8.
    if (hex < 0x10) {
      raw.write('0');
    }
    raw.write(ReportHelper.getBytes(Integer.toHexString(hex)));
  }
}
