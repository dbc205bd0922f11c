/*
 * Holds the settings of one chart element: style, orientation, titles, fonts, colors, axis and
 * gridline flags, data point formats and the source fields that feed the chart. Stored settings
 * arrive as strings through applyProperty, keyed by integer ids that registerKeys maps from
 * property names; each case parses the string and passes it to a setter or writes a field
 * directly. Setters for enumerated values check the range, and with strict false they fall back to
 * a default instead of throwing. addSource keeps sourceFields and groupList side by side, capped
 * at two entries, and exit releases the groups and summary fields that the chart holds.
 */
package com.inet.report;

import com.inet.report.error.ErrorCode;
import com.inet.lib.collections.IntList;
import com.inet.lib.collections.ObjectList;
import com.inet.lib.collections.StringIntMap;
import com.inet.report.cache3.NamedList;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * Chart settings element; the constructor passes element type 42 and the parent engine's report
 * data to ReportElement, so each instance belongs to one ReportEngine.
 */
public class ChartOptions extends ReportElement implements ValueHolder {
   public static final int SHAPE_NONE = 0;
   public static final int SHAPE_SQUARE = 1;
   public static final int SHAPE_CIRCLE = 2;
   public static final int SHAPE_TRIANGLE = 3;
   public static final int SHAPE_DIAMOND = 4;
   public static final int LINE_WIDTH_THIN = 1;
   public static final int LINE_WIDTH_THICK = 4;
   public static final int MARKER_SMALL = 5;
   public static final int MARKER_LARGE = 8;
   public static final int ALIGN_UNSET = -1;
   public static final int ALIGN_LEFT = 0;
   public static final int ALIGN_RIGHT = 1;
   public static final int ALIGN_CENTER = 2;
   public static final int ALIGN_JUSTIFY = 3;
   public static final int ALIGN_FILL = 4;
   public static final int PLACEMENT_TOP = 0;
   public static final int PLACEMENT_LEFT = 1;
   public static final int PLACEMENT_BOTTOM = 2;
   public static final int PLACEMENT_RIGHT = 3;
   public static final int POSITION_TOP = 0;
   public static final int POSITION_TOP_ALT = 1;
   public static final int MIDDLE = 2;
   public static final int BOTTOM = 3;
   public static final int GRID_NONE = 0;
   public static final int GRID_MAJOR = 1;
   public static final int GRID_MINOR = 2;
   public static final int GRID_BOTH = 3;
   public static final int DIRECTION_NONE = 0;
   public static final int DIRECTION_FORWARD = 1;
   public static final int DIRECTION_REVERSE = 2;
   /**
    * Defaults on the fields below are the values a chart has before any stored property is
    * applied.
    */
   private boolean showLegend = true;
   private boolean dataAxisLeftVisible;
   private boolean dataAxisRightVisible;
   private boolean showDataGridlines = true;
   private boolean drawAdaptedLine;
   private boolean groupAxisTop;
   private boolean groupAxisBottom = true;
   private boolean groupInReverseOrder;
   private boolean showGroupGridlines = false;
   private double adaptedLineAt;
   private int dataPointsPosition = 0;
   private Font fontTitle;
   private Font fontSubTitle;
   private Font fontFootNote;
   private Font fontGroupsTitle;
   private Font fontYAxis;
   private Font fontXAxis;
   private Font fontYAxisLabel;
   private Font fontLegend;
   /**
    * Text colors are plain ints addressed through the COLOR_* ids in setColor and getColor; only
    * titleColor and subTitleColor start at non-zero values.
    */
   private int titleColor = 255;
   private int subTitleColor = 16711680;
   private int footNoteColor = 0;
   private int groupsTitleColor = 0;
   private int dataTitleColor = 0;
   private int xAxisColor = 0;
   private int yAxisColor = 0;
   private int legendColor = 0;
   private int style = 0;
   private boolean horizontal;
   private int dataType;
   private String title = "";
   private String subTitle = "";
   private String footNote = "";
   private String groupsTitle = "";
   private String yAxisTitle = "";
   private boolean showDataTitleAuto = true;
   private boolean chartTitleAuto = true;
   private boolean subTitleAuto = true;
   private boolean footNoteAuto = true;
   private boolean groupTitleAuto = true;
   private boolean doubleGroup;
   private boolean drawOutOfScale = false;
   private double yStepWidth = 0.0D;
   private boolean sourcesChanged = false;
   private boolean autoScale = true;
   private int legendPlacement;
   private int pieLegend;
   private boolean useTransparency = false;
   private boolean useBlackWhite;
   private boolean customizeColors = false;
   /**
    * Null until a customizeColors property is applied; then it holds the parsed comma-separated
    * color list.
    */
   private int[] customColors;
   private PropertyFormula dataAxisFormat = null;
   private boolean useSameXColors = false;
   /**
    * Kept in the range 0 to 4 by setMarkerSize.
    */
   private int markerSize = 2;
   /**
    * -1 is both the starting value and the fallback that setMarkerShape uses for a rejected shape
    * in non-strict mode.
    */
   private int markerShape = -1;
   private boolean numberOfDivisionsManual;
   /**
    * Changed only by setNumberOfDivisions, and only while numberOfDivisionsManual is true.
    */
   private int numberOfDivisions = 7;
   private boolean nodManual;
   private boolean autoRange = true;
   private double dataValuesMax;
   private double dataValuesMin;
   private boolean dataPointsShowValues = true;
   private boolean drawConnectedLine = true;
   /**
    * Starts at 13, the same value setNumberFormat falls back to, so an invalid stored format
    * leaves the default in place.
    */
   private int numberFormatDataPoints = 13;
   private int dataPoints;
   private int dataPointsFormat = 0;
   private int percentOfChartWidthForXLabel = 100;
   /**
    * Kept between 0 and 360 by setTextRotationXAxis.
    */
   private double textRotationXAxis = 0.0D;
   /**
    * Created on first use by getXSource, and only while the number format is 8; it then stays for
    * the life of the chart.
    */
   private ChartDataSet xSourceGroup;
   private ChartDataSet xSourceGroupAlt;
   private ReportEngine chartParent;
   /**
    * Up to two source fields; addSource replaces the second entry instead of adding a third.
    */
   private NamedList sourceFields;
   /**
    * Summary fields set through setXSourcesArray; kept apart from sourceFields and counted by
    * getXSourceCount.
    */
   private SummaryField[] sourcesArray;
   /**
    * Groups for the non-summary fields passed to addSource; indices match sourceFields only when
    * every added field is non-summary.
    */
   private ObjectList groupList;
   private int chartId;
   /**
    * Property names; registerKeys maps the same strings, written as literals, to the ids declared
    * below.
    */
   private static final String KEY_CHART_TYPE = "chart type";
   private static final String KEY_DATA_TYPE = "dataType";
   private static final String KEY_DOUBLE_GROUP = "doublegroup";
   private static final String KEY_CHART_TYPE_ALT = "chartType";
   private static final String KEY_TITLE = "title";
   private static final String KEY_SUB_TITLE = "subTitle";
   private static final String KEY_FOOT_NOTE = "footNote";
   private static final String KEY_GROUPS_TITLE = "groupsTitle";
   private static final String KEY_Y_AXIS = "yAxis";
   private static final String KEY_FONT_TITLE = "font_title";
   private static final String KEY_FONT_SUB_TITLE = "font_subTitle";
   private static final String KEY_FONT_FOOT_NOTE = "font_footNote";
   private static final String KEY_FONT_X_AXIS = "font_xAxis";
   private static final String KEY_FONT_GROUPS_TITLE = "font_groupsTitle";
   private static final String KEY_FONT_Y_AXIS = "font_yAxis";
   private static final String KEY_SHOW_LEGEND = "showLegend";
   private static final String KEY_LEGEND_PLACEMENT = "legendPlacement";
   private static final String KEY_HORIZ = "horiz";
   private static final String KEY_MARKER_SIZE = "markerSize";
   private static final String KEY_MARKER_SHAPE = "markerShape";
   private static final String KEY_DATA_VALUES_MIN = "dataValuesMin";
   private static final String KEY_DATA_VALUES_MAX = "dataValuesMax";
   private static final String KEY_NUMBER_FORMAT = "numberFormat";
   private static final String KEY_AUTO_RANGE = "autoRange";
   private static final String KEY_AUTO_SCALE = "autoScale";
   private static final String KEY_NOD_MANUAL = "nodManual";
   private static final String KEY_NUMBER_OF_DIVISIONS = "numberOfDivisions";
   private static final String KEY_USE_TRANSPARENCY = "useTransparency";
   private static final String KEY_USE_BLACK_WHITE = "useBlackWhite";
   private static final String KEY_CUSTOMIZE_COLORS = "customizeColors";
   private static final String KEY_USE_SAME_X_COLORS = "useSameXColors";
   private static final String KEY_DATA_POINTS = "dataPoints";
   private static final String KEY_DATA_POINTS_FORMAT = "dataPointsFormat";
   private static final String KEY_PIE_LEGEND = "pieLegend";
   private static final String KEY_DATA_AXIS_LEFT = "dataAxisLeft";
   private static final String KEY_DATA_AXIS_RIGHT = "dataAxisRight";
   private static final String KEY_DESCENDING_DATA_AXIS = "descendingDataAxis";
   private static final String KEY_SHOW_DATA_GRIDLINES = "showDataGridlines";
   private static final String KEY_DRAW_ADAPTED_LINE = "drawAdaptedLine";
   private static final String KEY_ADAPTED_LINE_AT = "adaptedLineAt";
   private static final String KEY_GROUP_AXIS_TOP = "groupAxisTop";
   private static final String KEY_GROUP_AXIS_BOTTOM = "groupAxisBottom";
   private static final String KEY_GROUP_IN_REVERSE_ORDER = "groupInReverseOrder";
   private static final String KEY_SHOW_GROUP_GRIDLINES = "showGroupGridlines";
   private static final String KEY_DATA_POINTS_POSITION = "dataPointsPosition";
   private static final String KEY_SOURCES = "sources";
   private static final String KEY_X_SOURCE = "xSource";
   private static final String KEY_X_SOURCE_V = "xsourceV";
   private static final String KEY_GROUPS = "groups";
   private static final String KEY_DATA_TITLE_AUTO_TEXT = "data title auto text";
   private static final String KEY_CHART_TITLE_AUTO_TEXT = "chart title auto text";
   private static final String KEY_SUBTITLE_AUTO_TEXT = "subtitle auto text";
   private static final String KEY_FOOTER_AUTO_TEXT = "footer auto text";
   private static final String KEY_GROUP_TITLE_AUTO_TEXT = "group title auto text";
   private static final String KEY_FONT_TITLE_LOWER = "font title";
   private static final String KEY_FONT_SUBTITLE = "font subtitle";
   private static final String KEY_FONT_FOOTNOTE = "font footnote";
   private static final String KEY_FONT_GROUPSTITLE = "font groupstitle";
   private static final String KEY_FONT_DATATITLE = "font datatitle";
   private static final String KEY_FONT_X_AXIS_LOWER = "font xAxis";
   private static final String KEY_FONT_Y_AXIS_LOWER = "font yAxis";
   private static final String KEY_FONT_LEGEND = "font legend";
   private static final String KEY_FONT_TITLE_COLOR = "font title color";
   private static final String KEY_FONT_SUBTITLE_COLOR = "font subtitle color";
   private static final String KEY_FONT_FOOTNOTE_COLOR = "font footnote color";
   private static final String KEY_FONT_GROUPSTITLE_COLOR = "font groupstitle color";
   private static final String KEY_FONT_DATATITLE_COLOR = "font datatitle color";
   private static final String KEY_FONT_X_AXIS_COLOR = "font xAxis color";
   private static final String KEY_FONT_Y_AXIS_COLOR = "font yAxis color";
   private static final String KEY_FONT_LEGEND_COLOR = "font legend color";
   private static final String KEY_SOURCES_FIELDS = "SourcesFields";
   private static final String KEY_X_SOURCE_V_FIELDS = "XSourceVFields";
   private static final String KEY_DRAW_OUT_OF_SCALE = "drawOutOfScale";
   private static final String KEY_DRAW_CONNECTED_LINE = "drawConnectedLine";
   private static final String KEY_PERCENT_OF_CHART_WIDTH_FOR_X_LABEL = "percentOfChartWidthForXLabel";
   private static final String KEY_USE_DATA_AXIS_STEP_WIDTH = "useDataAxisStepWidth";
   private static final String KEY_Y_STEP_WIDTH = "yStepWidth";
   private static final String KEY_TEXT_ROTATION_X_AXIS = "textRotationXAxis";
   private static final String KEY_DATA_AXIS_FORMAT_PROPERTIES = "dataAxisFormatProperties";
   private static final String KEY_DATA_POINT_ITEM_LABEL_FORMAT = "DataPointItemLabelFormat";
   /**
    * Numeric property ids; applyProperty switches on the same numbers written as literals, so a
    * change here must be made in both places.
    */
   private static final int TYPE = 377;
   private static final int ID_DATA_TYPE = 378;
   private static final int ID_DOUBLE_GROUP = 379;
   private static final int ID_CHART_TYPE = 380;
   private static final int TITLE = 381;
   private static final int ID_SUB_TITLE = 382;
   private static final int ID_FOOT_NOTE = 383;
   private static final int ID_GROUPS_TITLE = 386;
   private static final int Y_AXIS = 387;
   static final int ID_FONT_TITLE = 389;
   static final int ID_FONT_SUB_TITLE = 390;
   static final int ID_FONT_FOOT_NOTE = 391;
   static final int ID_FONT_X_AXIS = 393;
   static final int ID_FONT_GROUPS_TITLE = 394;
   static final int ID_FONT_Y_AXIS = 395;
   private static final int ID_SHOW_LEGEND = 397;
   private static final int ID_LEGEND_PLACEMENT = 398;
   private static final int HORIZONTAL = 399;
   private static final int ID_MARKER_SIZE = 402;
   private static final int ID_MARKER_SHAPE = 403;
   private static final int ID_DATA_VALUES_MIN = 408;
   private static final int ID_DATA_VALUES_MAX = 409;
   private static final int ID_NUMBER_FORMAT = 410;
   private static final int ID_AUTO_RANGE = 411;
   private static final int ID_AUTO_SCALE = 412;
   private static final int ID_NOD_MANUAL = 413;
   private static final int ID_NUMBER_OF_DIVISIONS = 414;
   private static final int ID_USE_BLACK_WHITE = 415;
   /**
    * registerKeys maps customizeColors, useSameXColors and useTransparency to these three values,
    * and applyProperty handles them under those numbers.
    */
   private static final int ID_GROUPS_VARIANT = 100415;
   private static final int ID_DATA_POINTS_FORMAT_VARIANT = 100416;
   private static final int ID_CUSTOMIZE_COLORS_VARIANT = 100417;
   private static final int ID_DATA_POINTS = 416;
   private static final int ID_DATA_POINTS_FORMAT = 417;
   private static final int ID_PIE_LEGEND = 419;
   private static final int ID_DATA_AXIS_LEFT = 421;
   private static final int ID_DATA_AXIS_RIGHT = 422;
   private static final int ID_DESCENDING_DATA_AXIS = 423;
   private static final int ID_SHOW_DATA_GRIDLINES = 424;
   private static final int ID_DRAW_ADAPTED_LINE = 425;
   private static final int ID_ADAPTED_LINE_AT = 426;
   private static final int ID_GROUP_AXIS_TOP = 427;
   private static final int ID_GROUP_AXIS_BOTTOM = 428;
   private static final int ID_GROUP_IN_REVERSE_ORDER = 429;
   private static final int ID_SHOW_GROUP_GRIDLINES = 430;
   private static final int ID_DATA_POINTS_POSITION = 431;
   private static final int ID_SOURCES = 432;
   static final int ID_X_SOURCE = 433;
   static final int ID_X_SOURCE_V = 434;
   private static final int ID_GROUPS = 100434;
   private static final int ID_DATA_TITLE_AUTO = 435;
   private static final int ID_CHART_TITLE_AUTO = 436;
   private static final int ID_SUBTITLE_AUTO = 437;
   private static final int ID_FOOTER_AUTO = 438;
   private static final int ID_GROUP_TITLE_AUTO = 439;
   private static final int ID_FONT_TITLE_COLOR = 440;
   private static final int ID_FONT_SUBTITLE_COLOR = 441;
   private static final int ID_FONT_FOOTNOTE_COLOR = 442;
   private static final int ID_FONT_GROUPSTITLE_COLOR = 443;
   private static final int ID_FONT_DATATITLE_COLOR = 444;
   private static final int ID_FONT_X_AXIS_COLOR = 445;
   private static final int ID_FONT_Y_AXIS_COLOR = 446;
   private static final int ID_FONT_LEGEND_COLOR = 447;
   /**
    * Each color id is 10000 plus the matching ID_FONT_*_COLOR value, for example 10440 = 10000 +
    * 440 for the title color.
    */
   public static final int COLOR_TITLE = 10440;
   public static final int COLOR_SUB_TITLE = 10441;
   public static final int COLOR_FOOT_NOTE = 10442;
   public static final int COLOR_GROUPS_TITLE = 10443;
   public static final int COLOR_DATA_TITLE = 10444;
   public static final int COLOR_X_AXIS = 10445;
   public static final int COLOR_Y_AXIS = 10446;
   public static final int COLOR_LEGEND = 10447;
   static final int ID_SOURCES_FIELDS = 140;
   static final int ID_X_SOURCE_V_FIELDS = 141;
   private static final int ID_DRAW_OUT_OF_SCALE = 100286;
   private static final int ID_DRAW_CONNECTED_LINE = 100287;
   private static final int ID_PERCENT_X_LABEL = 100288;
   private static final int ID_USE_DATA_AXIS_STEP_WIDTH = 100289;
   private static final int ID_Y_STEP_WIDTH = 100290;
   private static final int ID_TEXT_ROTATION_X_AXIS = 100291;
   static final int ID_DATA_AXIS_FORMAT_PROPERTIES = 100292;
   static final int ID_DATA_POINT_ITEM_LABEL_FORMAT = 100293;
   /**
    * Style ids; setChartStyle keeps only the values in its own list and sets every other value to
    * 0.
    */
   public static final int STYLE_0 = 0;
   public static final int STYLE_1 = 1;
   public static final int STYLE_2 = 2;
   public static final int STYLE_3 = 3;
   public static final int STYLE_4 = 4;
   public static final int STYLE_5 = 5;
   public static final int STYLE_6 = 6;
   public static final int STYLE_7 = 7;
   public static final int STYLE_8 = 8;
   public static final int STYLE_9 = 9;
   public static final int STYLE_10 = 10;
   public static final int STYLE_11 = 11;
   public static final int STYLE_12 = 12;
   public static final int STYLE_13 = 13;
   public static final int DEFAULT_STYLE = 0;
   public static final int TYPE_0 = 0;
   public static final int TYPE_1 = 1;
   public static final int TYPE_2 = 2;
   public static final int TYPE_3 = 3;
   public static final int TYPE_4 = 4;
   public static final int TYPE_5 = 5;
   /**
    * Further style ids that setChartStyle accepts as they are.
    */
   public static final int STYLE_160 = 160;
   public static final int STYLE_1331 = 1331;
   public static final int STYLE_1332 = 1332;
   public static final int STYLE_1333 = 1333;
   public static final int STYLE_798 = 798;
   public static final int STYLE_40 = 40;
   public static final int STYLE_800 = 800;
   public static final int STYLE_801 = 801;
   public static final int STYLE_1063 = 1063;
   public static final int STYLE_1064 = 1064;
   public static final int STYLE_266 = 266;
   public static final int STYLE_269 = 269;
   public static final int STYLE_267 = 267;
   public static final int STYLE_270 = 270;
   public static final int STYLE_268 = 268;
   public static final int STYLE_271 = 271;
   public static final int STYLE_532 = 532;
   public static final int STYLE_534 = 534;
   public static final int STYLE_533 = 533;
   public static final int STYLE_535 = 535;
   public static final int STYLE_1862 = 1862;
   public static final int STYLE_2394 = 2394;
   public static final int STYLE_2128 = 2128;
   public static final int STYLE_2129 = 2129;
   public static final int STYLE_2660 = 2660;
   public static final int STYLE_2661 = 2661;
   public static final int STYLE_1596 = 1596;
   public static final int STYLE_1598 = 1598;
   public static final int STYLE_1597 = 1597;
   public static final int STYLE_3458 = 3458;
   public static final int STYLE_5000 = 5000;
   public static final int STYLE_5001 = 5001;
   public static final int STYLE_5002 = 5002;

   /**
    * groupList is left null here, so the first addSource call always rebuilds both sourceFields
    * and groupList.
    */
   ChartOptions(ReportContainer container, ReportEngine parent) {
      super(42, parent.reportData, container);
      this.chartParent = parent;
      // The data type starts at 44 until applyProperty or setDataType changes it.
      this.dataType = 44;
      this.sourceFields = new NamedList();
   }

   /**
    * Builds the second data set only when it is still null, the data point format is 8 and
    * dataPoints is 2 or 3; for example format 8 with dataPoints 1 returns null. Once built it is
    * returned on every later call even if those settings change.
    */
   public ChartDataSet getSecondXSource() {
      if (this.xSourceGroupAlt == null && this.getDataPointsFormat() == 8 && (this.getDataPoints() == 2 || this.getDataPoints() == 3)) {
         // The data set wraps a new field of value type 6 owned by the same engine, and
         // ensureLoaded is called before it is handed out.
         ReportField field = new DbField(this.owner);
         field.setValueType(6);
         this.xSourceGroupAlt = new ChartDataSet(this.owner, field);
         this.xSourceGroupAlt.ensureLoaded();
      }

      return this.xSourceGroupAlt;
   }

   /**
    * Returns null while the number format is anything other than 8; with the default of 13 no data
    * set exists until the format is changed. getChildren2 calls this, so listing children can
    * create the data set.
    */
   public ChartDataSet getXSource() {
      if (this.xSourceGroup == null && this.getNumberFormat() == 8) {
         ReportField field = new DbField(this.owner);
         field.setValueType(6);
         this.xSourceGroup = new ChartDataSet(this.owner, field);
         this.xSourceGroup.ensureLoaded();
      }

      return this.xSourceGroup;
   }

   /**
    * Runs setChartStyle first, so the style is remapped and checked before the orientation is
    * stored.
    */
   public void setStyleAndHorizontal(int chartStyle, boolean horizontal) {
      this.setChartStyle(chartStyle);
      this.setHorizontal(horizontal);
   }

   public void setHorizontal(boolean horizontal) {
      this.horizontal = horizontal;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setSubTitle(String subTitle) {
      this.subTitle = subTitle;
   }

   public void setGroupsTitle(String groupsTitle) {
      this.groupsTitle = groupsTitle;
   }

   public void setYAxisTitle(String yAxisTitle) {
      this.yAxisTitle = yAxisTitle;
   }

   /**
    * Color ids other than the eight COLOR_* values are ignored without any error.
    */
   public void setColor(int colorId, int color) {
      switch(colorId) {
      case 10440:
         this.titleColor = color;
         break;
      case 10441:
         this.subTitleColor = color;
         break;
      case 10442:
         this.footNoteColor = color;
         break;
      case 10443:
         this.groupsTitleColor = color;
         break;
      case 10444:
         this.dataTitleColor = color;
         break;
      case 10445:
         this.xAxisColor = color;
         break;
      case 10446:
         this.yAxisColor = color;
         break;
      case 10447:
         this.legendColor = color;
      }

   }

   /**
    * Returns -1 for an unknown id, which a caller cannot tell apart from a stored color of -1.
    */
   public int getColor(int colorId) {
      switch(colorId) {
      case 10440:
         return this.titleColor;
      case 10441:
         return this.subTitleColor;
      case 10442:
         return this.footNoteColor;
      case 10443:
         return this.groupsTitleColor;
      case 10444:
         return this.dataTitleColor;
      case 10445:
         return this.xAxisColor;
      case 10446:
         return this.yAxisColor;
      case 10447:
         return this.legendColor;
      default:
         return -1;
      }
   }

   /**
    * When no font is set, this returns a new default font on each call and does not store it.
    */
   public Font getFontTitle() {
      return this.fontTitle != null ? this.fontTitle : new Font("SansSerif", Font.ITALIC, 18);
   }

   /**
    * Same pattern as getFontTitle: the bold 14 point fallback is built on each call and never
    * stored.
    */
   public Font getFontSubTitle() {
      return this.fontSubTitle != null ? this.fontSubTitle : new Font("SansSerif", Font.BOLD, 14);
   }

   public Font getFontFootNote() {
      return this.fontFootNote != null ? this.fontFootNote : new Font("SansSerif", Font.ITALIC, 12);
   }

   public Font getFontLegend() {
      return this.fontLegend != null ? this.fontLegend : new Font("SansSerif", Font.PLAIN, 12);
   }

   public Font getFontGroupsTitle() {
      return this.fontGroupsTitle != null ? this.fontGroupsTitle : new Font("SansSerif", Font.BOLD, 14);
   }

   public Font getFontYAxis() {
      return this.fontYAxis != null ? this.fontYAxis : new Font("SansSerif", Font.BOLD, 14);
   }

   public Font getFontXAxis() {
      return this.fontXAxis != null ? this.fontXAxis : new Font("SansSerif", Font.PLAIN, 12);
   }

   /**
    * This font is filled by setFont for id 395 together with fontYAxis, and replaced by
    * applyProperty for id 446.
    */
   public Font getFontYAxisLabel() {
      return this.fontYAxisLabel != null ? this.fontYAxisLabel : new Font("SansSerif", Font.PLAIN, 12);
   }

   public void setNumberOfDivisionsManual(boolean manual) {
      this.numberOfDivisionsManual = manual;
   }

   /**
    * Has no effect unless the manual flag is already true and divisions is positive; with the flag
    * false, setNumberOfDivisions(5) leaves the value at 7. In applyProperty the flag (413) must
    * therefore be applied before the count (414).
    */
   public void setNumberOfDivisions(int divisions) {
      if (divisions > 0 && this.numberOfDivisionsManual) {
         this.numberOfDivisions = divisions;
      }

   }

   public void setAutoRange(boolean autoRange) {
      this.autoRange = autoRange;
   }

   void setDataValuesMax(double value) {
      this.dataValuesMax = value;
   }

   void setDataValuesMin(double value) {
      this.dataValuesMin = value;
   }

   public double getAdaptedLineAt() {
      return this.yStepWidth;
   }

   public boolean isDrawOutOfScale() {
      return this.drawOutOfScale;
   }

   public void setFootNote(String footNote) {
      this.footNote = footNote;
   }

   public void setAutoScale(boolean autoScale) {
      this.autoScale = autoScale;
   }

   public void setLegendPlacement(int placement) {
      this.legendPlacement = placement;
   }

   /**
    * Accepted shapes are -1, 1, 4, 5 and 8; in strict mode any other value throws, otherwise it
    * becomes -1. applyProperty calls this non-strict, setChartStyle calls it strict with an
    * accepted value.
    */
   void setMarkerShape(boolean strict, int shape) {
      switch(shape) {
      case -1:
      case 1:
      case 4:
      case 5:
      case 8:
         this.markerShape = shape;
         break;
      default:
         if (strict) {
            throw ArgumentExceptions.invalidPropertyArgument("shape", shape, (ErrorCode)null);
         }

         this.markerShape = -1;
      }

   }

   /**
    * Clamps instead of rejecting: 7 is stored as 4 and -3 as 0.
    */
   public void setMarkerSize(int size) {
      if (size < 0) {
         size = 0;
      }

      if (size > 4) {
         size = 4;
      }

      this.markerSize = size;
   }

   public boolean isShowLegend() {
      return this.showLegend;
   }

   public boolean isDataAxisLeft() {
      return this.dataAxisLeftVisible;
   }

   public boolean isDataAxisRight() {
      return this.dataAxisRightVisible;
   }

   public int getPercentOfChartWidthForXLabel() {
      return this.percentOfChartWidthForXLabel;
   }

   /**
    * A negative angle is first made positive and then capped, so -90 becomes 90 and -400 becomes
    * 400 and then 360.
    */
   private void setTextRotationXAxis(double rotation) {
      if (rotation < 0.0D) {
         rotation = Math.abs(rotation);
      }

      if (rotation > 360.0D) {
         rotation = 360.0D;
      }

      this.textRotationXAxis = rotation;
   }

   public double getTextRotationXAxis() {
      return this.textRotationXAxis;
   }

   public void setShowDataGridlines(boolean show) {
      this.showDataGridlines = show;
   }

   public boolean isShowDataGridlines() {
      return this.showDataGridlines;
   }

   public boolean isDrawAdaptedLine() {
      return this.drawAdaptedLine;
   }

   public double getAdaptedLineAtValue() {
      return this.adaptedLineAt;
   }

   public boolean isGroupAxisTop() {
      return this.groupAxisTop;
   }

   public boolean isGroupAxisBottom() {
      return this.groupAxisBottom;
   }

   public boolean isGroupInReverseOrder() {
      return this.groupInReverseOrder;
   }

   public void setShowGroupGridlines(boolean show) {
      this.showGroupGridlines = show;
   }

   public boolean isShowGroupGridlines() {
      return this.showGroupGridlines;
   }

   /**
    * Positions 0 to 3 are kept; any other value throws in strict mode or resets to 0.
    */
   void setDataPointsPosition(boolean strict, int position) {
      if (position >= 0 && position <= 3) {
         this.dataPointsPosition = position;
      } else {
         if (strict) {
            throw ArgumentExceptions.invalidPropertyArgument("data points position", position, (ErrorCode)null);
         }

         this.dataPointsPosition = 0;
      }

   }

   public int getDataPointsPosition() {
      return this.dataPointsPosition;
   }

   public void setDataType(int dataType) {
      this.dataType = dataType;
   }

   public int getDataType() {
      return this.dataType;
   }

   public int getStyle() {
      return this.style;
   }

   public boolean isHorizontal() {
      return this.horizontal;
   }

   public String getTitle() {
      return this.title;
   }

   public String getSubTitle() {
      return this.subTitle;
   }

   public String getFootNote() {
      return this.footNote;
   }

   public String getGroupsTitle() {
      return this.groupsTitle;
   }

   public String getYAxisTitle() {
      return this.yAxisTitle;
   }

   public boolean isNumberOfDivisionsManual() {
      return this.numberOfDivisionsManual;
   }

   public int getNumberOfDivisions() {
      return this.numberOfDivisions;
   }

   public boolean isAutoRange() {
      return this.autoRange;
   }

   public double getDataValuesMin() {
      return this.dataValuesMin;
   }

   public double getDataValuesMax() {
      return this.dataValuesMax;
   }

   public boolean isAutoScale() {
      return this.autoScale;
   }

   public int getLegendPlacement() {
      return this.legendPlacement;
   }

   public int getMarkerShape() {
      return this.markerShape;
   }

   public int getMarkerSize() {
      return this.markerSize;
   }

   /**
    * Values 0 to 3 are kept; any other value throws in strict mode or resets to 0.
    */
   void setPieLegend(boolean strict, int pieLegend) {
      switch(pieLegend) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.pieLegend = pieLegend;
         break;
      default:
         if (strict) {
            throw ArgumentExceptions.invalidPropertyArgument("pie legend", pieLegend, (ErrorCode)null);
         }

         this.pieLegend = 0;
      }

   }

   public int getPieLegend() {
      return this.pieLegend;
   }

   public void setDataAxisLeftShown(boolean shown) {
      this.showDataTitleAuto = shown;
   }

   public boolean isDataAxisLeftShown() {
      return this.showDataTitleAuto;
   }

   public void setDataAxisRightShown(boolean shown) {
      this.chartTitleAuto = shown;
   }

   public boolean isDataAxisRightShown() {
      return this.chartTitleAuto;
   }

   public void setDescendingDataAxis(boolean descending) {
      this.subTitleAuto = descending;
   }

   public boolean isDescendingDataAxis() {
      return this.subTitleAuto;
   }

   public void setGroupAxisTop(boolean top) {
      this.footNoteAuto = top;
   }

   public boolean isGroupAxisTopShown() {
      return this.footNoteAuto;
   }

   public void setDataTitleAuto(boolean auto) {
      this.groupTitleAuto = auto;
   }

   public boolean isDataTitleAuto() {
      return this.groupTitleAuto;
   }

   public boolean isUseTransparency() {
      return this.useTransparency;
   }

   public boolean isUseSameXColors() {
      return this.useSameXColors;
   }

   public void setUseBlackWhite(boolean useBlackWhite) {
      this.useBlackWhite = useBlackWhite;
   }

   public boolean isUseBlackWhite() {
      return this.useBlackWhite;
   }

   public boolean isCustomizeColors() {
      return this.customizeColors;
   }

   public int[] getCustomColors() {
      return this.customColors;
   }

   public void setNodManual(boolean nodManual) {
      this.nodManual = nodManual;
   }

   public boolean isNodManual() {
      return this.nodManual;
   }

   public boolean isDrawConnectedLine() {
      return this.dataPointsShowValues;
   }

   public boolean isUseDataAxisStepWidth() {
      return this.drawConnectedLine;
   }

   /**
    * Values 0 to 3 are kept; an invalid value falls back to 2, not 0, so a non-strict call with 7
    * stores 2.
    */
   void setDataPoints(boolean strict, int dataPoints) {
      if (dataPoints != 1 && dataPoints != 2 && dataPoints != 3 && dataPoints != 0) {
         if (strict) {
            throw ArgumentExceptions.invalidPropertyArgument("data points", dataPoints, (ErrorCode)null);
         }

         this.dataPoints = 2;
      } else {
         this.dataPoints = dataPoints;
      }

   }

   public int getDataPoints() {
      return this.dataPoints;
   }

   /**
    * Shares the 0 to 13 check with setNumberFormat, but falls back to 0 instead of 13.
    */
   void setDataPointsFormat(boolean strict, int format) {
      if (isValidNumberFormat(format)) {
         this.dataPointsFormat = format;
      } else {
         if (strict) {
            throw ArgumentExceptions.invalidPropertyArgument("data points number format", format, (ErrorCode)null);
         }

         this.dataPointsFormat = 0;
      }

   }

   /**
    * Accepts the fourteen formats 0 through 13 inclusive.
    */
   private static boolean isValidNumberFormat(int format) {
      boolean valid;
      switch(format) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
         valid = true;
         break;
      default:
         valid = false;
      }

      return valid;
   }

   public int getDataPointsFormat() {
      return this.dataPointsFormat;
   }

   /**
    * An invalid format falls back to 13; this value decides whether getXSource builds its data
    * set.
    */
   void setNumberFormat(boolean strict, int format) {
      if (isValidNumberFormat(format)) {
         this.numberFormatDataPoints = format;
      } else {
         if (strict) {
            throw ArgumentExceptions.invalidPropertyArgument("number format", format, (ErrorCode)null);
         }

         this.numberFormatDataPoints = 13;
      }

   }

   public int getNumberFormat() {
      return this.numberFormatDataPoints;
   }

   public boolean isDoubleGroup() {
      return this.doubleGroup;
   }

   public void setDoubleGroup(boolean doubleGroup) {
      this.doubleGroup = doubleGroup;
   }

   /**
    * A null field is ignored. The lists are rebuilt when either is missing or when sourcesChanged
    * is set, and the flag is cleared, so the next call appends instead of rebuilding.
    */
   public void addSource(ReportField field) {
      if (field == null) {
         return;
      }

      boolean replaceSecond = false;
      if (this.sourceFields == null || this.groupList == null || this.sourcesChanged) {
         this.sourceFields = new NamedList();
         this.groupList = new ObjectList(2);
         this.setSourcesChanged(false);
      }

      // With two fields already stored, a third does not grow the list; it replaces index 1.
      // Adding fields A, B and C gives [A, C].
      if (this.sourceFields.size() == 2) {
         replaceSecond = true;
      }

      if (replaceSecond) {
         ReportHelper.warn("OldChart cannot show more than two x axis source");
         this.sourceFields.set(field, 1);
      } else {
         this.sourceFields.add(field);
      }

      // Only non-summary fields get a group, so a summary field adds nothing to groupList.
      if (!(field instanceof SummaryField)) {
         // Update level 1 marks groups created here; exit calls exit only on groups with that
         // level.
         AreaPairRenderer group = new AreaPairRenderer(this.chartParent.reportData);
         group.setUpdateLevel(1);
         group.setField(field);
         if (replaceSecond) {
            this.groupList.setElementAt(group, 1);
         } else {
            this.groupList.addElement(group);
         }
      }

   }

   /**
    * Throws through ArgumentExceptions for a negative or too large index, and also when no fields
    * exist.
    */
   public ReportField getSource(int index) {
      if (this.sourceFields != null && this.sourceFields.size() > index && index >= 0) {
         return this.sourceFields.get(index);
      } else {
         throw ArgumentExceptions.invalidIntArgument(index, "Index out of bounds", (ErrorCode)null);
      }
   }

   /**
    * Unlike getSource, an invalid index logs a warning and returns null instead of throwing.
    */
   public AreaPairRenderer getGroup(int index) {
      if (index >= 0 && this.groupList != null && index < this.groupList.size()) {
         return (AreaPairRenderer)this.groupList.elementAt(index);
      } else {
         ReportHelper.warn("Group not exist or index is out of bounds");
         return null;
      }
   }

   /**
    * Linear search comparing each group's field by equals; the first match is returned, and null
    * when nothing matches or the list is empty.
    */
   public AreaPairRenderer findGroup(ReportField field) {
      if (field == null || this.groupList == null || this.groupList.size() <= 0) {
         return null;
      }

      for(int index = 0; index < this.groupList.size(); ++index) {
         if (((AreaPairRenderer)this.groupList.elementAt(index)).getField().equals(field)) {
            return (AreaPairRenderer)this.groupList.elementAt(index);
         }
      }

      return null;
   }

   /**
    * The index is checked against sourceFields, not groupList, and the group's field must equal
    * the source at that index or the call only warns. The group must be non-null because its field
    * is read before any other check.
    */
   public void setGroup(AreaPairRenderer group, int index) {
      if (index >= 0 && this.sourceFields != null && index < this.sourceFields.size()) {
         if (!group.getField().equals(this.sourceFields.get(index))) {
            ReportHelper.warn("Wrong DatabaseField in this group");
            return;
         }

         if (this.groupList == null) {
            this.groupList = new ObjectList();
         }

         this.groupList.setElementAt(group, index);
      } else {
         ReportHelper.warn("Index is out of bounds");
      }

   }

   public int getSourceCount() {
      return this.sourceFields == null ? 0 : this.sourceFields.size();
   }

   /**
    * Counts the summary array, not the fields added through addSource.
    */
   public int getXSourceCount() {
      return this.sourcesArray == null ? 0 : this.sourcesArray.length;
   }

   /**
    * Same bounds rule as getSource, reading from the summary array.
    */
   public SummaryField getXSource(int index) {
      if (this.sourcesArray != null && this.sourcesArray.length > index && index >= 0) {
         return this.sourcesArray[index];
      } else {
         throw ArgumentExceptions.invalidIntArgument(index, "index", (ErrorCode)null);
      }
   }

   SummaryField[] getXSourcesArray() {
      return this.sourcesArray;
   }

   /**
    * Stores the given array as it is; exit later calls exit on each element, so the array must not
    * hold null entries.
    */
   void setXSourcesArray(SummaryField[] sources) {
      this.sourcesArray = sources;
   }

   public PropertyFormula getDataAxisFormat() {
      return this.dataAxisFormat;
   }

   /**
    * Numbers are parsed with Integer.parseInt or Double.parseDouble, which throw
    * NumberFormatException on malformed text; Boolean.valueOf yields true only for "true" in any
    * case. Ids without a case here, such as 377 or 432, are ignored.
    */
   void applyProperty(int property, String value) {
      switch(property) {
      case 378:
         this.setDataType(Integer.parseInt(value));
         break;
      case 379:
         this.setDoubleGroup(Boolean.valueOf(value));
         break;
      case 380:
         // Goes through setChartStyle, so old style ids are remapped and unknown ones become 0.
         this.setChartStyle(Integer.parseInt(value));
         break;
      case 381:
         this.setTitle(value);
         break;
      case 382:
         this.setSubTitle(value);
         break;
      case 383:
         this.setFootNote(value);
         break;
      case 386:
         this.setGroupsTitle(value);
         break;
      case 387:
         this.setYAxisTitle(value);
         break;
      case 389:
         // Here the value is a font family name; setFont only fills a font that is still null.
         this.setFont(value, 389);
         break;
      case 390:
         this.setFont(value, 390);
         break;
      case 391:
         this.setFont(value, 391);
         break;
      case 393:
         this.setFont(value, 393);
         break;
      case 394:
         this.setFont(value, 394);
         break;
      case 395:
         this.setFont(value, 395);
         break;
      case 397:
         this.setAutoScale(Boolean.valueOf(value));
         break;
      case 398:
         this.setLegendPlacement(Integer.parseInt(value));
         break;
      case 399:
         this.setHorizontal(Boolean.valueOf(value));
         break;
      case 402:
         // setMarkerSize clamps the parsed number to 0 to 4.
         this.setMarkerSize(Integer.parseInt(value));
         break;
      case 403:
         this.setMarkerShape(false, Integer.parseInt(value));
         break;
      case 408:
         this.setDataValuesMin(Double.parseDouble(value));
         break;
      case 409:
         this.setDataValuesMax(Double.parseDouble(value));
         break;
      case 410:
         this.setNumberFormat(false, Integer.parseInt(value));
         break;
      case 411:
         this.setAutoRange(Boolean.valueOf(value));
         break;
      case 412:
         this.setNodManual(Boolean.valueOf(value));
         break;
      case 413:
         this.setNumberOfDivisionsManual(Boolean.valueOf(value));
         break;
      case 414:
         // Only takes effect if the manual flag was already applied as true.
         this.setNumberOfDivisions(Integer.parseInt(value));
         break;
      case 415:
         this.setUseBlackWhite(Boolean.valueOf(value));
         break;
      case 416:
         this.setDataPoints(false, Integer.parseInt(value));
         break;
      case 417:
         this.setDataPointsFormat(false, Integer.parseInt(value));
         break;
      case 419:
         this.setPieLegend(false, Integer.parseInt(value));
         break;
      case 421:
         this.showLegend = Boolean.valueOf(value);
         break;
      case 422:
         this.dataAxisLeftVisible = Boolean.valueOf(value);
         break;
      case 423:
         this.dataAxisRightVisible = Boolean.valueOf(value);
         break;
      case 424:
         this.setShowDataGridlines(Boolean.valueOf(value));
         break;
      case 425:
         this.drawAdaptedLine = Boolean.valueOf(value);
         break;
      case 426:
         this.adaptedLineAt = Double.parseDouble(value);
         break;
      case 427:
         this.groupAxisTop = Boolean.valueOf(value);
         break;
      case 428:
         this.groupAxisBottom = Boolean.valueOf(value);
         break;
      case 429:
         this.groupInReverseOrder = Boolean.valueOf(value);
         break;
      case 430:
         this.setShowGroupGridlines(Boolean.valueOf(value));
         break;
      case 431:
         this.setDataPointsPosition(false, Integer.parseInt(value));
         break;
      case 435:
         this.setDataTitleAuto(Boolean.valueOf(value));
         break;
      case 436:
         this.setDataAxisLeftShown(Boolean.valueOf(value));
         break;
      case 437:
         this.setDataAxisRightShown(Boolean.valueOf(value));
         break;
      case 438:
         this.setDescendingDataAxis(Boolean.valueOf(value));
         break;
      case 439:
         this.setGroupAxisTop(Boolean.valueOf(value));
         break;
      case 440:
         // Font.decode parses a name-style-size string and overwrites the stored font, unlike the
         // setFont path, which keeps an existing font.
         this.fontTitle = Font.decode(value);
         break;
      case 441:
         this.fontSubTitle = Font.decode(value);
         break;
      case 442:
         this.fontFootNote = Font.decode(value);
         break;
      case 443:
         this.fontGroupsTitle = Font.decode(value);
         break;
      case 444:
         this.fontYAxis = Font.decode(value);
         break;
      case 445:
         this.fontXAxis = Font.decode(value);
         break;
      case 446:
         this.fontYAxisLabel = Font.decode(value);
         break;
      case 447:
         this.fontLegend = Font.decode(value);
         break;
      case 10440:
         // Colors are parsed as decimal ints and stored through setColor.
         this.setColor(10440, Integer.parseInt(value));
         break;
      case 10441:
         this.setColor(10441, Integer.parseInt(value));
         break;
      case 10442:
         this.setColor(10442, Integer.parseInt(value));
         break;
      case 10443:
         this.setColor(10443, Integer.parseInt(value));
         break;
      case 10444:
         this.setColor(10444, Integer.parseInt(value));
         break;
      case 10445:
         this.setColor(10445, Integer.parseInt(value));
         break;
      case 10446:
         this.setColor(10446, Integer.parseInt(value));
         break;
      case 10447:
         this.setColor(10447, Integer.parseInt(value));
         break;
      case 100286:
         this.dataPointsShowValues = Boolean.valueOf(value);
         break;
      case 100287:
         this.drawConnectedLine = Boolean.valueOf(value);
         break;
      case 100288:
         this.percentOfChartWidthForXLabel = Integer.parseInt(value);
         break;
      case 100289:
         this.drawOutOfScale = Boolean.valueOf(value);
         break;
      case 100290:
         // A negative step width is stored as 0, so "-5" gives 0 while "2.5" is kept.
         double stepWidth = Double.parseDouble(value);
         if (stepWidth < 0.0D) {
            this.yStepWidth = 0.0D;
         } else {
            this.yStepWidth = stepWidth;
         }
         break;
      case 100291:
         this.setTextRotationXAxis(Double.parseDouble(value));
         break;
      case 100415:
         // The flag is set before parsing, so if parsing throws, the flag stays true and
         // customColors keeps its previous array.
         this.customizeColors = true;
         IntList colors = new IntList();

         // comma separated list of color values
         int start = 0;
         // indexOf(44) finds the next ',' character; each piece between commas is trimmed and
         // parsed. "1, 2,3" yields [1, 2, 3], while an empty piece, as from a trailing comma,
         // makes parseInt throw.
         for(int comma = value.indexOf(44); comma >= 0; comma = value.indexOf(44, start)) {
            colors.addElement(Integer.parseInt(value.substring(start, comma).trim()));
            start = comma + 1;
         }

         // Parses the text after the last comma, or the whole value when it has no comma.
         colors.addElement(Integer.parseInt(value.substring(start).trim()));
         this.customColors = colors.toArray();
         break;
      case 100416:
         this.useSameXColors = Boolean.valueOf(value);
         break;
      case 100417:
         this.useTransparency = Boolean.valueOf(value);
      }

   }

   /**
    * Fills the shared name-to-id table that applyProperty is driven by. Two font key families
    * exist: names with underscores map to 389 to 395 and go through setFont, names with spaces map
    * to 440 to 447 and go through Font.decode.
    */
   static void registerKeys(StringIntMap keys) {
      keys.put("SourcesFields", 140);
      keys.put("XSourceVFields", 141);
      keys.put("chart type", 377);
      keys.put("dataType", 378);
      keys.put("doublegroup", 379);
      keys.put("chartType", 380);
      keys.put("title", 381);
      keys.put("subTitle", 382);
      keys.put("footNote", 383);
      keys.put("groupsTitle", 386);
      keys.put("yAxis", 387);
      keys.put("font_title", 389);
      keys.put("font_subTitle", 390);
      keys.put("font_footNote", 391);
      keys.put("font_xAxis", 393);
      keys.put("font_groupsTitle", 394);
      keys.put("font_yAxis", 395);
      keys.put("showLegend", 397);
      keys.put("legendPlacement", 398);
      keys.put("horiz", 399);
      keys.put("markerSize", 402);
      keys.put("markerShape", 403);
      keys.put("dataValuesMin", 408);
      keys.put("dataValuesMax", 409);
      keys.put("numberFormat", 410);
      keys.put("autoRange", 411);
      keys.put("autoScale", 412);
      keys.put("nodManual", 413);
      keys.put("numberOfDivisions", 414);
      keys.put("useTransparency", 100417);
      keys.put("useBlackWhite", 415);
      keys.put("useSameXColors", 100416);
      keys.put("customizeColors", 100415);
      keys.put("dataPoints", 416);
      keys.put("dataPointsFormat", 417);
      keys.put("pieLegend", 419);
      keys.put("dataAxisLeft", 421);
      keys.put("dataAxisRight", 422);
      keys.put("descendingDataAxis", 423);
      keys.put("showDataGridlines", 424);
      keys.put("drawAdaptedLine", 425);
      keys.put("adaptedLineAt", 426);
      keys.put("groupAxisTop", 427);
      keys.put("groupAxisBottom", 428);
      keys.put("groupInReverseOrder", 429);
      keys.put("showGroupGridlines", 430);
      keys.put("dataPointsPosition", 431);
      keys.put("sources", 432);
      keys.put("xSource", 433);
      keys.put("xsourceV", 434);
      keys.put("groups", 100434);
      keys.put("data title auto text", 435);
      keys.put("chart title auto text", 436);
      keys.put("subtitle auto text", 437);
      keys.put("footer auto text", 438);
      keys.put("group title auto text", 439);
      keys.put("font title", 440);
      keys.put("font subtitle", 441);
      keys.put("font footnote", 442);
      keys.put("font groupstitle", 443);
      keys.put("font datatitle", 444);
      keys.put("font xAxis", 445);
      keys.put("font yAxis", 446);
      keys.put("font legend", 447);
      keys.put("font title color", 10440);
      keys.put("font subtitle color", 10441);
      keys.put("font footnote color", 10442);
      keys.put("font groupstitle color", 10443);
      keys.put("font datatitle color", 10444);
      keys.put("font xAxis color", 10445);
      keys.put("font yAxis color", 10446);
      keys.put("font legend color", 10447);
      keys.put("drawOutOfScale", 100286);
      keys.put("drawConnectedLine", 100287);
      keys.put("percentOfChartWidthForXLabel", 100288);
      keys.put("useDataAxisStepWidth", 100289);
      keys.put("yStepWidth", 100290);
      keys.put("textRotationXAxis", 100291);
      keys.put("dataAxisFormatProperties", 100292);
      keys.put("DataPointItemLabelFormat", 100293);
   }

   /**
    * A null or blank name becomes "SansSerif". Each slot is filled only while it is null, so the
    * first call wins: setFont("Serif", 389) followed by setFont("Arial", 389) leaves Serif italic
    * 18. Style and size are fixed per slot and match the getter fallbacks.
    */
   void setFont(String fontName, int property) {
      if (fontName == null || fontName.trim().length() == 0) {
         fontName = "SansSerif";
      }

      switch(property) {
      case 389:
         if (this.fontTitle == null) {
            this.fontTitle = new Font(fontName, Font.ITALIC, 18);
         }
         break;
      case 390:
         if (this.fontSubTitle == null) {
            this.fontSubTitle = new Font(fontName, Font.BOLD, 14);
         }
         break;
      case 391:
         if (this.fontFootNote == null) {
            this.fontFootNote = new Font(fontName, Font.ITALIC, 12);
         }
         break;
      // Ids without a font slot do nothing; the position of default among the cases does not
      // matter because every case ends in break.
      default:
         break;
      // One x axis font id fills both the x axis font and the legend font.
      case 393:
         if (this.fontXAxis == null) {
            this.fontXAxis = new Font(fontName, Font.PLAIN, 12);
         }

         if (this.fontLegend == null) {
            this.fontLegend = new Font(fontName, Font.PLAIN, 12);
         }
         break;
      case 394:
         if (this.fontGroupsTitle == null) {
            this.fontGroupsTitle = new Font(fontName, Font.BOLD, 14);
         }
         break;
      // One y axis font id fills both the y axis font and the y axis label font.
      case 395:
         if (this.fontYAxis == null) {
            this.fontYAxis = new Font(fontName, Font.BOLD, 14);
         }

         if (this.fontYAxisLabel == null) {
            this.fontYAxisLabel = new Font(fontName, Font.PLAIN, 12);
         }
      }

   }

   void setSourcesChanged(boolean changed) {
      this.sourcesChanged = changed;
   }

   /**
    * Old ids are first rewritten, then the result is checked against the accepted list, and
    * anything else is stored as 0. For example 1065 becomes 1064 and 12345 becomes 0; values 6
    * through 13 are not in the list, so they also become 0.
    */
   private void setChartStyle(int chartStyle) {
      // map legacy style ids onto their current equivalents
      if (chartStyle == 80) {
         chartStyle = 269;
         // Style 80 also sets marker shape 4 and size 2; strict mode cannot throw here because 4
         // is an accepted shape.
         this.setMarkerShape(true, 4);
         this.setMarkerSize(2);
      }

      if (chartStyle == 799) {
         chartStyle = 40;
      }

      if (chartStyle == 800 || chartStyle == 801) {
         chartStyle = 800;
      }

      if (chartStyle == 1066 || chartStyle == 1065 || chartStyle == 1064) {
         chartStyle = 1064;
      }

      if (chartStyle == 1330) {
         chartStyle = 160;
      }

      switch(chartStyle) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 40:
      case 160:
      case 266:
      case 267:
      case 268:
      case 269:
      case 270:
      case 271:
      case 532:
      case 533:
      case 534:
      case 535:
      case 798:
      case 800:
      case 801:
      case 1063:
      case 1064:
      case 1331:
      case 1332:
      case 1333:
      case 1596:
      case 1597:
      case 1598:
      case 1862:
      case 2128:
      case 2129:
      case 2394:
      case 2660:
      case 2661:
      case 3458:
      case 5000:
      case 5001:
      case 5002:
         break;
      default:
         chartStyle = 0;
      }

      this.style = chartStyle;
   }

   @Override
   public List<PropertyFormula> getFormulas() {
      // Adds the data axis format formula, when one is set, to the formulas that the superclass
      // returns.
      List formulas = super.getFormulas();
      if (this.dataAxisFormat != null) {
         formulas.add(this.dataAxisFormat);
      }

      return formulas;
   }

   @Override
   void setFormulaByProperty(PropertyFormula formula) {
      // For this property id the previous formula, which may be null, is passed to
      // PropertyFormula.clearField first; the new formula is kept only when its type is 3,
      // otherwise the slot becomes null. Every other id is handled by the superclass.
      switch(formula.propertyIndex) {
      case 100291:
         PropertyFormula.clearField(this.dataAxisFormat);
         if (formula.getFormulaType() != 3) {
            this.dataAxisFormat = null;
         } else {
            this.dataAxisFormat = formula;
         }
         break;
      default:
         super.setFormulaByProperty(formula);
      }

   }

   @Override
   public void exit() {
      // The superclass is released first, then groups of update level 1, then every summary field
      // in the array.
      super.exit();
      int index;
      if (this.groupList != null) {
         for(index = 0; index < this.groupList.size(); ++index) {
            AreaPairRenderer group = (AreaPairRenderer)this.groupList.elementAt(index);
            if (group.getUpdateLevel() == 1) {
               group.exit();
            }
         }
      }

      if (this.sourcesArray != null) {
         for(index = 0; index < this.sourcesArray.length; ++index) {
            this.sourcesArray[index].exit();
         }
      }

   }

   /**
    * Data set for the x source of a chart: format properties of element type 42 with no container,
    * whose section is the given field; it reports no children.
    */
   public class ChartDataSet extends FormatProperties {
      ChartDataSet(ReportEngine2<?> owner, ReportField field) {
         super(42, owner, (ReportContainer)null);
         this.setSection(field);
      }

      @Override
      public List<? extends ReportElement2> getChildren2() {
         return null;
      }
   }

   /**
    * Stores the id returned by getChartId; nothing else in this class reads it.
    */
   void setChartId(int chartId) {
      this.chartId = chartId;
   }

   public int getChartId() {
      return this.chartId;
   }

   @Override
   public List<? extends ReportElement2> getChildren2() {
      // Calling getXSource here can create the data set as a side effect; the result is a
      // one-element list, or null when no data set applies.
      if (this.getXSource() != null) {
         List children = new ArrayList<>();
         children.add(this.getXSource());
         return children;
      } else {
         return null;
      }
   }
}
