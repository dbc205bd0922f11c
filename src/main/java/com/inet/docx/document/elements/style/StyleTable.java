package com.inet.docx.document.elements.style;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrBase;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblStylePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;

/**
 * Contains the main style for different style elements of an table.<br>
 * The main positions inside an table are defined by an {@link CellType}
 */
public class StyleTable implements Style {

  /**
   * The different style positions in an table.<br>
   * <ul>
   * <li>band1Horz Horizontal Banding Odd Number of Row
   * <li>band2Horz Horizontal Banding Even Number of Row
   * <li>band1Vert Vertical Banding Odd Number of Cell
   * <li>band2Vert Vertical Banding Even Number of Cell
   * <li>firstCol First Column
   * <li>firstRow First Row
   * <li>lastCol Last Column
   * <li>lastRow Last Row
   * <li>neCell Northeast Cell
   * <li>nwCell Northwest Cell
   * <li>seCell Southeast Cell
   * <li>swCell Southwest Cell
   * <li>defaultCell Style
   * </ul>
   */
  public enum CellType {
    /**
     * Ranking decides merge order in getCellStyle: the lowest rank becomes the primary style.
     * Corner cells (1-4) beat first/last row and column (5-8), which beat banding (9-12);
     * defaultCell (20) comes last.
     */
    band1Horz(9),
    band2Horz(11),
    band1Vert(10),
    band2Vert(12),
    firstCol(7),
    firstRow(5),
    lastCol(8),
    lastRow(6),
    neCell(2),
    nwCell(1),
    seCell(4),
    swCell(3),
    defaultCell(20),
    ;

    private int ranking;

    CellType(int ranking) {
      this.ranking = ranking;
    }

    private int getValue() {
      return ranking;
    }
  }

  /**
   * Order here is not the ranking; the array is only used to visit every type.
   */
  private static final CellType[] ALL_CELL_TYPES = new CellType[] { StyleTable.CellType.band1Horz, StyleTable.CellType.band2Horz,
                                                                    StyleTable.CellType.band1Vert, StyleTable.CellType.band2Vert,
                                                                    StyleTable.CellType.firstCol, StyleTable.CellType.firstRow,
                                                                    StyleTable.CellType.lastCol, StyleTable.CellType.lastRow,
                                                                    StyleTable.CellType.neCell, StyleTable.CellType.nwCell, StyleTable.CellType.seCell,
                                                                    StyleTable.CellType.swCell, StyleTable.CellType.defaultCell };

  /**
   * The default style...
   */
  public static final List<CellType> DEFAULT_STYLE = initDefault();

  /**
   * Fallback when a cnf key is null or selects nothing. getCellTypesForCnfKey hands out a copy
   * because getCellStyle sorts its list in place.
   */
  private static List<CellType> initDefault() {
    final List<CellType> list = new ArrayList<CellType>();
    list.add(CellType.defaultCell);
    return list;
  }

  /**
   * The constructor puts an entry for every CellType, so lookups by type find a style.
   */
  Map<CellType, CellStyle> cellTypes = new HashMap<CellType, CellStyle>();

  private ParagraphAndRunStyle tableCellFont;

  private ParagraphAndRunStyle defaultFontstyle;

  private StyleTable parentStyle;

  private Insets margin;

  private TableBorder tableBorder;

  private Color cellBg;

  private CellBorder cellBorder;

  private String name;

  /**
   * Creates a new StyleTable instance
   * 
   * @param parentStyle the style of the upper/main structure of this style
   * @param defaultFontstyle the text style?
   * @param themeColors the theme colors
   * @param cts the xml style information
   * @param documentDefaults document defaults
   * @param styleName the name of the style
   */
  public StyleTable(final StyleTable parentStyle, final ParagraphAndRunStyle defaultFontstyle,
					final HashMap<String, Color> themeColors, final CTStyle cts, final DocumentProperties documentDefaults, final String styleName) {
    this.parentStyle = parentStyle;
    this.defaultFontstyle = defaultFontstyle;
    name = styleName;
    // A root style starts from the document default font. A derived style clones its parent's font
    // and extends the name, as in "Parent-Child".
    if (parentStyle == null) {
      tableCellFont = new ParagraphAndRunStyle(RunRenderInformations.getEmpty(), documentDefaults.getDefaultStyleFont());
      tableCellFont.setName(styleName);
    } else {
      tableCellFont = parentStyle.tableCellFont.clone();
      tableCellFont.setName(tableCellFont.getName() + '-' + styleName);
    }

    final CTPPrGeneral ctppr = cts.getPPr();
    Spacing spacing = null;
    if (ctppr != null) {
      if (ctppr.isSetSpacing()) {
        // Read without a parent; values missing here are filled from defaultFontstyle by the merge
        // below, so defaultFontstyle must not be null.
        spacing = new Spacing(ctppr.getSpacing(), null);
      }
      if (ctppr.isSetJc()) {
        tableCellFont.setHorAlign(ctppr.getJc().getVal());
      }
    }
    spacing = Spacing.mergeSpacing(spacing, defaultFontstyle.getParagraphSpacing(true));
    tableCellFont.setSpacing(spacing);

    // Run properties are merged after spacing and alignment have been set on the font.
    tableCellFont = ParagraphAndRunStyle.mergeFontInfos(cts.getRPr(), documentDefaults, tableCellFont, "rpr");

    final CTTblPrBase tblPr = cts.getTblPr();
    if (tblPr != null && tblPr.isSetTblCellMar()) {
      final CTTblCellMar ctMarg = tblPr.getTblCellMar();
      // java.awt.Insets takes top, left, bottom, right in that order.
      margin = new Insets(Util.getValueFromWidth(ctMarg.getTop()), Util.getValueFromWidth(ctMarg.getLeft()),
          Util.getValueFromWidth(ctMarg.getBottom()), Util.getValueFromWidth(ctMarg.getRight()));
    }

    // Starts from the parent's table border; this style's own borders are merged on top of it.
    if (parentStyle != null && parentStyle.tableBorder != null) {
      tableBorder = parentStyle.tableBorder;
    }
    if (tblPr != null && tblPr.isSetTblBorders()) {
      if (tableBorder == null) {
        tableBorder = new TableBorder(tblPr.getTblBorders(), themeColors);
      } else {
        tableBorder = tableBorder.mergeBorders(tblPr.getTblBorders(), themeColors);
      }
    }

    if (parentStyle != null) {
      final CellBorder defaultBorder = tableBorder != null ? new CellBorder(tableBorder) : null;
      // copy the cell styles of the parent and merge their fonts with this style's font
      for (final CellType ct : ALL_CELL_TYPES) {
        // For a single type getCellStyle returns the stored instance, so it is cloned before being
        // changed and stored here.
        final CellStyle cs = parentStyle.getCellStyle(ct).clone();
        cs.setFontStyle(ParagraphAndRunStyle.mergeStyles(tableCellFont, cs.getFontStyle()));
        cs.setTableStyle(this);
        cellTypes.put(ct, cs);
      }
      if (defaultBorder != null) {
        for (final CellType ct : ALL_CELL_TYPES) {
          // Only cells still at NO_BORDER (compared by identity) receive the table border.
          if (getCellStyle(ct).getBorder() == CellBorder.NO_BORDER) {
            getCellStyle(ct).setBorder(defaultBorder);
          }
        }
      }
      if (margin == null) {
        this.margin = parentStyle.margin;
      }
    } else {
      final CellStyle defaultCs = new CellStyle(tableCellFont, this);
      cellTypes.put(CellType.defaultCell, defaultCs);

      // A root style without borders gets default table borders, while its cells draw none.
      if (tableBorder == null) {
        tableBorder = TableBorder.getDefaultBorders();
        defaultCs.setBorder(CellBorder.NO_BORDER);
      } else {
        defaultCs.setBorder(new CellBorder(tableBorder));
      }
      for (final CellType ct : ALL_CELL_TYPES) {
        if (ct != StyleTable.CellType.defaultCell) {
          // Each type gets its own clone so later per-type changes don't affect the others.
          final CellStyle theClone = defaultCs.clone();
          cellTypes.put(ct, theClone);
        }
      }
    }

    final CTTcPr defaultTcPrs = cts.getTcPr();
    if (defaultTcPrs != null) {
      if (defaultTcPrs.isSetTcBorders()) {
        // Kept apart from cellTypes; the getters fall back to the parent when these are null.
        cellBorder = new CellBorder(defaultTcPrs.getTcBorders(), themeColors);
      }
      if (defaultTcPrs.isSetShd()) {
        final CTShd shd = defaultTcPrs.getShd();
        final Object col = shd.getFill();
        cellBg = Util.getColor(shd.getVal(), col, col, shd.getThemeFill(), themeColors);
      }
    }

    final List<CTTblStylePr> styleprs = cts.getTblStylePrList();
    if (styleprs.size() > 0) {
      for (final CTTblStylePr stylepr : styleprs) {
        // Type names match the CellType constant names; an unknown name maps to defaultCell, so
        // its settings are applied there.
        final String ctName = stylepr.getType().toString();
        final CellType ct = getType(ctName);
        // This is the stored instance, so the setters below change the table's style for this
        // type.
        final CellStyle cs = getCellStyle(ct);
        final CTTcPr tcpr = stylepr.getTcPr();
        if (tcpr != null) {
          if (tcpr.isSetTcBorders()) {
            final CellBorder cb = new CellBorder(tcpr.getTcBorders(), themeColors);
            cs.setBorder(cb);
          }
          if (tcpr.isSetShd()) {
            final CTShd shd = tcpr.getShd();
            final Object col = shd.getFill();
            final Color bg = Util.getColor(shd.getVal(), col, col, shd.getThemeFill(), themeColors);
            if (bg != null) {
              cs.setCellBackground(bg);
            }
          }
        }
        // Built from tableCellFont, not from the cell's current font, so a font inherited for this
        // type is replaced.
        final ParagraphAndRunStyle fs = ParagraphAndRunStyle.mergeFontInfos(stylepr.getRPr(), documentDefaults, tableCellFont, ctName);
        final CTPPrGeneral ppr = stylepr.getPPr();
        if (ppr != null && ppr.isSetJc()) {
          fs.setHorAlign(ppr.getJc().getVal());
        }
        cs.setFontStyle(fs);
      }
    }
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Default background for an table cell.
   * 
   * @return the background
   */
  public Color getCellDefaultBackground() {
    if (cellBg == null && parentStyle != null) {
      return parentStyle.getCellDefaultBackground();
    }
    return cellBg;
  }

  /**
   * Default border for an table cell.
   * 
   * @return the border to be draw for each cell
   */
  public CellBorder getCellDefaultBorder() {
    if (cellBorder == null && parentStyle != null) {
      return parentStyle.getCellDefaultBorder();
    }
    return cellBorder;
  }

  /**
   * Margin for each cell inside an table.
   * 
   * @return the margin
   */
  public Insets getCellMargin() {
    if (margin != null) {
      return margin;
    } else {
      return parentStyle == null ? null : parentStyle.getCellMargin();
    }
  }

  @Override
  public StyleTable getParentStyle() {
    return parentStyle;
  }

  /**
   * The font style of the cell types described by the cnf key.
   * 
   * @param key
   * @return the FontStyle
   */
  public ParagraphAndRunStyle getCnfFontStyle(final String key) {
    final List<StyleTable.CellType> ctypes = getCellTypesForCnfKey(key);
    return getCellStyle(ctypes).getFontStyle();
  }

  /**
   * @return the tableBorder
   */
  public TableBorder getTableBorders() {
    return tableBorder;
  }

  /**
   * @param key
   * @return list of cell types
   */
  public List<StyleTable.CellType> getCellTypesForCnfKey(final String key) {
    // A non-null key must have at least 12 characters of '0'/'1'. Index 0 is firstRow through
    // index 11 seCell; "100000000000" gives [firstRow]. Insertion order doesn't matter because
    // getCellStyle sorts.
    if (key != null) {//either null or 12 chars long
      final ArrayList<CellType> cellStyles = new ArrayList<CellType>();
      if (key.charAt(11) == '1') {
        cellStyles.add(StyleTable.CellType.seCell);
      }
      if (key.charAt(10) == '1') {
        cellStyles.add(StyleTable.CellType.swCell);
      }
      if (key.charAt(9) == '1') {
        cellStyles.add(StyleTable.CellType.neCell);
      }
      if (key.charAt(8) == '1') {
        cellStyles.add(StyleTable.CellType.nwCell);
      }
      if (key.charAt(7) == '1') {
        cellStyles.add(StyleTable.CellType.band2Horz);
      }
      if (key.charAt(6) == '1') {
        cellStyles.add(StyleTable.CellType.band1Horz);
      }
      if (key.charAt(5) == '1') {
        cellStyles.add(StyleTable.CellType.band2Vert);
      }
      if (key.charAt(4) == '1') {
        cellStyles.add(StyleTable.CellType.band1Vert);
      }
      if (key.charAt(3) == '1') {
        cellStyles.add(StyleTable.CellType.lastCol);
      }
      if (key.charAt(2) == '1') {
        cellStyles.add(StyleTable.CellType.firstCol);
      }
      if (key.charAt(1) == '1') {
        cellStyles.add(StyleTable.CellType.lastRow);
      }
      if (key.charAt(0) == '1') {
        cellStyles.add(StyleTable.CellType.firstRow);
      }
      if (cellStyles.size() > 0) {
        return cellStyles;
      }
    }
    // A fresh copy, because the caller's sort would otherwise reorder the shared list.
    return new ArrayList<CellType>(DEFAULT_STYLE);
  }

  /**
   * the style at key...
   * 
   * @param key
   * @return the style of the key
   */
  public CellStyle getCnfCellStyle(final String key) {
    final List<StyleTable.CellType> cts = getCellTypesForCnfKey(key);
    // A single type resolves to the stored instance, so it is cloned to keep callers from changing
    // the table's style.
    if (cts.size() == 1) {
      return getCellStyle(cts).clone();
    } else {
      return getCellStyle(cts);
    }
  }

  /**
   * Returns the style for the listed cell types. The types are sorted by their ranking and their styles are merged.
   * 
   * @param ctypes the cell types
   * @return the merged style
   */
  public CellStyle getCellStyle(final List<CellType> ctypes) {
    // Sorts the caller's list in place, so the list must be mutable and non-empty.
    Collections.sort(ctypes, new Comparator<StyleTable.CellType>() {

      @Override
      public int compare(final StyleTable.CellType o1, final StyleTable.CellType o2) {
        return o1.getValue() - o2.getValue();
      }
    });
    CellStyle primaryStyle = cellTypes.get(ctypes.get(0));
    for (int i = 1; i < ctypes.size(); i++) {
      primaryStyle = CellStyle.merge(primaryStyle, cellTypes.get(ctypes.get(i)));
    }
    // For a single type this changes the stored style, merging defaultFontstyle into it again on
    // every call.
    primaryStyle.setFontStyle(ParagraphAndRunStyle.mergeStyles(primaryStyle.getFontStyle(), defaultFontstyle));
    return primaryStyle;
  }

  /**
   * Get the style of one cell type.
   * 
   * @param ct
   * @return the styles for this cell type
   */
  public CellStyle getCellStyle(final CellType ct) {
    final List<CellType> cTypes = new ArrayList<CellType>();
    cTypes.add(ct);
    return getCellStyle(cTypes);
  }

  /**
   * @param type
   * @return the cell type, or defaultCell if the type is unknown
   */
  private static CellType getType(final String type) {
    // valueOf throws for unknown names and for null; both cases fall back to defaultCell.
    try {
      return CellType.valueOf(type);
    } catch (final Exception e) {
      final IllegalArgumentException ex = new IllegalArgumentException("Unknown cell type '" + type + "'");
      ex.initCause(e);
      Util.LOGGER.error(ex);
      return CellType.defaultCell;
    }
  }
}
