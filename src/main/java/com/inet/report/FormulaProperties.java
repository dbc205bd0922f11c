/*
 * Maps the string names of report properties that formulas can set to integer ids and to numeric
 * type codes, and offers small helpers around PropertyFormula. A static block fills three lookup
 * tables (name to id, id to name, id to type) through registerSymbol, which rejects a name
 * registered twice or an id given two different type codes; several ids are registered under two
 * spellings of the same name. getSymbolType and getTypeOfId return -1, and getSymbolName returns
 * the id as text, when nothing was registered. A shared instance parses an XML resource into lists
 * of constant names per property on the first getPropertyConstants call and caches the result,
 * even an empty one after a failure. The static with* helpers set a formula's context object and
 * pass null through, and copyInContext rebuilds a formula inside a given document.
 */
package com.inet.report;

import com.inet.lib.collections.StringIntMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Apart from the lazily loaded constants map, all state is static, so an instance matters only for
 * getPropertyConstants and the two protected loaders that a subclass can override.
 */
public class FormulaProperties {

	/**
	 * Ids and keys are paired by name only; the pairing that lookups use is the one made by
	 * registerSymbol in the static block, because that alone fills the tables read by getSymbolId,
	 * getSymbolName and getTypeOfId.
	 */
	public static final int useSystemDefaultFormatId = 1018;
	public static final int numeralLanguageId = 1095;
	public static final int suppressIfZeroId = 1019;
	public static final int negativeTypeId = 1020;

	public static final int useThousandSeparatorsId = 1021;
	public static final int useLeadingZeroId = 1022;
	public static final int decimalPlacesId = 1023;
	public static final int roundingTypeId = 1024;
	public static final int roundingModeId = 2024;
	public static final int currencySymbolTypeId = 1025;
	public static final int useOneCurrencySymbolPerPageId = 1026;
	public static final int currencyPositionId = 1027;
	public static final int thousandSeparatorsSymbolId = 1028;
	public static final int decimalSeparatorsSymbolId = 1029;
	/**
	 * Paired with currencySymbolKey and type code 11 in the static block, like the other ids in
	 * this group.
	 */
	public static final int CURRENCY_SYMBOL = 1030;
	public static final int allowFieldClippingId = 1031;
	public static final int useReverseSignId = 1032;
	public static final int zeroValueStringId = 1033;

	public static final String useSystemDefaultFormatKey = "use system default format";
	public static final String numeralLanguageKey = "numeral language";
	public static final String suppressIfZeroKey = "suppress if zero";
	public static final String negativeTypeKey = "negative type";

	/**
	 * Both spellings are registered under id 1021 with type code 8, so either string resolves to
	 * useThousandSeparatorsId; getSymbolName(1021) returns "use thousand separators" because that
	 * entry is registered last.
	 */
	public static final String useThousandSeperatorsKey = "use thousand seperators";
	public static final String useThousandSeparatorsKey = "use thousand separators";
	public static final String useLeadingZeroKey = "use leading zero";
	public static final String decimalPlacesKey = "n decimal places";
	public static final String roundingTypeKey = "rounding type";
	public static final String roundingModeKey = "rounding mode";
	public static final String currencySymbolTypeKey = "currency symbol type";
	public static final String useOneCurrencySymbolPerPageKey = "use one currency symbol per page";
	public static final String currencyPositionKey = "currency position";

	/**
	 * Each pair of spellings shares one id. The static block registers the "seperators" strings
	 * first and the "separators" strings second, so getSymbolName(1028) returns "thousand
	 * separators symbol".
	 */
	public static final String thousandSeperatorsSymbolKey = "thousand seperators symbol";
	public static final String decimalSeperatorsSymbolKey = "decimal seperators symbol";
	public static final String thousandSeparatorsSymbolKey = "thousand separators symbol";
	public static final String decimalSeparatorsSymbolKey = "decimal separators symbol";

	public static final String currencySymbolKey = "currency symbol";

	public static final String zeroValueStringKey = "zero value string";
	public static final String useReverseSignKey = "use reverse sign for display";
	public static final String allowFieldClippingKey = "allow field clipping";
 
	/**
	 * Registered with type code 11 on its own line in the static block.
	 */
	public static final int currencySeparatorId = 1303;
	public static final String currencySeparatorKey = "currency separator";
    
	public static final int leftBorderId = 1069;
	public static final int rightBorderId = 1070;
	public static final int topBorderId = 1071;
	public static final int bottomBorderId = 1072;
	public static final int backgroundColorId = 1073;
	public static final int borderColorId = 1074;
	public static final int engHorizontalId = 1075;
	public static final int dropShadowId = 1076;
    
	public static final String leftBorderKey = "left border";
	public static final String rightBorderKey = "right border";
	public static final String topBorderKey = "top border";
	public static final String bottomBorderKey = "bottom border";
	public static final String engHorizontalKey = "eng horizontal";
	public static final String dropShadowKey = "drop shadow";
	public static final String borderColorKey = "border color";
	public static final String backgroundColorKey = "background color";

	public static final int cornerEllipseId = 1103;

	public static final String cornerEllipseKey = "corner ellipse";

	//Font
	public static final int fontSizeId = 1011;
	public static final int fontNameId = 1012;
	public static final int fontStyleId = 1013;
	public static final int fontColorId = 1014;
	public static final int strikeoutId = 1015;
	public static final int underlineId = 1016;
	public static final int fontNumberId = 1017;

	public static final String fontNameKey = "font name";
	public static final String fontSizeKey = "font size";
	public static final String fontColorKey = "font color";
	public static final String fontStyleKey = "font style";
	public static final String strikeoutKey = "strikeout";
	public static final String underlineKey = "underline";
	public static final String fontNumberKey = "font number";

	public static final int glyphOrientationId = 1110;
	public static final String glyphOrientationKey = "glyph orientation";

	public static final int suppressId = 1001;
	public static final int suppressIfDuplicatedId = 1002;
	public static final int horizontalAlignId = 1003;
	/**
	 * Has its own key and id, separate from horizontalAlignId; both are registered with type code
	 * 6.
	 */
	public static final int horizontalAlignPictureId = 9185432;
	public static final int canGrowId = 1004;
	public static final int canGrowCountId = 1005;
	public static final int keepTogetherId = 1006;
	public static final int closeBorderOnPageBreakId = 1007;
	public static final int quickInfoTextId = 1008;
	public static final int textRotationId = 1009;

	public static final String suppressKey = "suppress";
	public static final String horizontalAlignPictureKey = "horizontal align picture";
	public static final String horizontalAlignKey = "horizontal align";
	public static final String verticalAlignKey = "vertical align";
	public static final String keepTogetherKey = "keep together";
	public static final String closeBorderOnPageBreakKey = "close border on page break";
	public static final String canGrowKey = "can grow";
	public static final String canGrowCountKey = "can grow count";
	public static final String quickInfoTextKey = "quick info text";
	public static final String textRotationKey = "text rotation";
	public static final String suppressIfDuplicatedKey = "suppress if duplicated";
	/**
	 * Both spellings map to suppressIfDuplicatedId (1002) with type code 8; the "duplicated"
	 * spelling is registered second, so getSymbolName(1002) returns "suppress if duplicated".
	 */
	public static final String suppressIfDublicatedKey = "suppress if dublicated";

	public static final int manualFormatId = 1010;

	public static final String manualFormatKey = "manual format";

	public static final int linkTypeId = 1096;
	public static final int targetId = 1097;
	public static final int urlId = 1098;

	public static final String linkTypeKey = "link type";
	public static final String targetKey = "target";
	public static final String urlKey = "url";

	// Line
	public static final int styleId = 1099;
	public static final int colorId = 1100;
	public static final int expandToBottomOfPageId = 1101;
	public static final int lineWidthId = 1102;

	public static final String styleKey = "style";
	public static final String lineWidthKey = "line width";
	public static final String colorKey = "color";
	public static final String expandToBottomOfPageKey = "expand to bottom of page when printing";

	//Text Object
	public static final int textInterpretationId = 1061;
	public static final int indentFirstLineId = 1062;
	public static final int leftIndentId = 1063;
	public static final int rightIndentId = 1064;
	public static final int lineDistanceId = 1065;
	public static final int lineDistanceOfId = 1066;
	public static final int lineDistanceNormalId = 1067;
	public static final int lineDistancePtsId = 1068;
	/**
	 * These three ids sit outside the 1061..1068 run of this group; the static block registers
	 * them with type codes 6, 6 and 11.
	 */
	public static final int lineSpacingRelativeId = 121212;
	public static final int lineSpacingAbsoluteId = 121213;
	public static final int baseUrlId = 121214;

	public static final String indentFirstLineKey = "indent first line";
	public static final String leftIndentKey = "left indent";
	public static final String rightIndentKey = "right indent";
	public static final String lineSpacingRelativeKey = "line spacing relative";
	public static final String lineSpacingAbsoluteKey = "line spacing absolute";
	public static final String lineDistanceKey = "line distance";
	public static final String lineDistanceOfKey = "line distance of";
	public static final String lineDistanceNormalKey = "line distance normal";
	public static final String lineDistancePtsKey = "line distance pts";
	public static final String textInterpretationKey = "text interpretation";
	public static final String baseUrlKey = "base url";

	//Image Object
	public static final int croppingLeftId = 1800;
	public static final int croppingRightId = 1801;
	public static final int croppingTopId = 1802;
	public static final int croppingBottomId = 1803;
	public static final int scaleWidthId = 1804;
	public static final int scaleHeightId = 1805;
	/**
	 * Declared in this block, but paired in the static block with verticalAlignKey from the
	 * general key list above.
	 */
	public static final int verticalAlignId = 1806;
	public static final int zoomMethodId = 1807;
	public static final int scaleOptionId = 1808;
	public static final int canShrinkId = 1809;
	public static final int imageLocationId = 1810;
	public static final int imageKeyId = 1811;

	public static final String croppingLeftKey = "cropping left";
	public static final String croppingRightKey = "cropping right";
	public static final String croppingTopKey = "cropping top";
	public static final String croppingBottomKey = "cropping bottom";
	public static final String scaleWidthKey = "scale width";
	public static final String scaleHeightKey = "scale height";
	public static final String scaleOptionKey = "scale option";
	public static final String zoomMethodKey = "zoom method";
	public static final String canShrinkKey = "can shrink";
	public static final String imageLocationKey = "image location";
	public static final String imageKeyStringKey = "image key";

	// Subreport
	public static final int onDemandId = 1083;
	public static final int onDemandLinkLabelId = 1200;
	public static final int onDemandTabLabelId = 1084;
	public static final int reportIdId = 1085;

	public static final String onDemandKey = "on demand";
	public static final String onDemandLinkLabelKey = "on demand link label";
	public static final String onDemandTabLabelKey = "on demand tab label";
	public static final String reportIdKey = "report id";

	public static final int classnameId = 1300;
	public static final String classnameKey = "classname";
	public static final String paintToImageKey = "paintToImage";
	public static final int javaBeanFormulaId = 1302;
	public static final String javaBeanFormulaKey = "javaBeanFormula";

	public static final int scaleId = 1304;
	public static final String scaleKey = "scale";

	public static final int formFieldItemsId = 1400;
	public static final String formFieldItemsKey = "form field items";

	// Date format
	public static final int dateOrderId = 1034;
	public static final int yearTypeId = 1035;
	public static final int monthTypeId = 1036;
	public static final int dayTypeId = 1037;
	public static final int dayOfWeekTypeId = 1038;
	public static final int dateWindowsDefaultTypeId = 1039;
	/**
	 * Registered with type code 6 like the other date type ids, although their values lie outside
	 * the 1034..1048 run.
	 */
	public static final int systemDefaultTimeTypeId = 1001039;
	public static final int systemDefaultNumberTypeId = 1001040;
	public static final int dateEraTypeId = 1040;
	public static final int dateCalendarTypeId = 1041;
	public static final int dateZeroSeparatorId = 1042;
	public static final int dateFirstSeparatorId = 1043;
	public static final int dateSecondSeparatorId = 1044;
	public static final int dateThirdSeparatorId = 1045;
	public static final int dayOfWeekSeparatorId = 1046;
	public static final int dayOfWeekPositionId = 1047;
	public static final int dayOfWeekEnclosureId = 1048;

	public static final String dateOrderKey = "date order";
	public static final String yearTypeKey = "year type";
	public static final String monthTypeKey = "month type";
	public static final String dayTypeKey = "day type";
	public static final String dayOfWeekTypeKey = "day of week type";
	public static final String dateWindowsDefaultTypeKey = "date windows default type";
	public static final String systemDefaultTimeTypeKey = "system default time type";
	public static final String systemDefaultNumberTypeKey = "system default number type";
	public static final String dateEraTypeKey = "date era type";
	public static final String dateCalendarTypeKey = "date calendar type";
	/**
	 * Each separator has two spellings sharing one id; the "separator" forms are registered after
	 * the "seperator" forms, so getSymbolName(1043) returns "date first separator".
	 */
	public static final String dateZeroSeperatorKey = "date zero seperator";
	public static final String dateFirstSeperatorKey = "date first seperator";
	public static final String dateSecondSeperatorKey = "date second seperator";
	public static final String dateThirdSeperatorKey = "date third seperator";
	public static final String dayOfWeekSeperatorKey = "day of week seperator";
	public static final String dateZeroSeparatorKey = "date zero separator";
	public static final String dateFirstSeparatorKey = "date first separator";
	public static final String dateSecondSeparatorKey = "date second separator";
	public static final String dateThirdSeparatorKey = "date third separator";
	public static final String dayOfWeekSeparatorKey = "day of week separator";
	public static final String dayOfWeekPositionKey = "day of week position";
	public static final String dayOfWeekEnclosureKey = "day of week enclosure";

	// Time format
	public static final int timeBaseId = 1049;
	public static final int amPmOrderId = 1050;
	public static final int hourTypeId = 1051;
	public static final int minuteTypeId = 1052;
	public static final int secondTypeId = 1053;
	public static final int hourMinuteSeparatorId = 1054;
	public static final int minuteSecondSeparatorId = 1055;
	public static final int amStringId = 1056;
	public static final int pmStringId = 1057;

	public static final String timeBaseKey = "time base";
	public static final String amPmOrderKey = "am pm order";
	public static final String hourTypeKey = "hour type";
	public static final String minuteTypeKey = "minute type";
	public static final String secondTypeKey = "second type";
	/**
	 * The same two-spelling scheme as the date separators: both strings resolve to 1054 or 1055,
	 * and getSymbolName returns the "separator" spelling registered second.
	 */
	public static final String hourMinuteSeperatorKey = "hour minute seperator";
	public static final String minuteSecondSeperatorKey = "minute second seperator";
	public static final String hourMinuteSeparatorKey = "hour minute separator";
	public static final String minuteSecondSeparatorKey = "minute second separator";
	public static final String amStringKey = "am string";
	public static final String pmStringKey = "pm string";

	// Date time format
	public static final int dateTimeOrderId = 1058;
	public static final int dateTimeSeparatorId = 1059;

	public static final String dateTimeOrderKey = "date time order";
	/**
	 * Both spellings map to 1059 with type code 11; the later "separator" entry is what
	 * getSymbolName(1059) returns.
	 */
	public static final String dateTimeSeperatorKey = "date time seperator";
	public static final String dateTimeSeparatorKey = "date time separator";

	// Boolean format
	public static final int booleanOutputTypeId = 1060;

	public static final String booleanOutputTypeKey = "boolean output type";

	//-----------------------------
	// ----- Section Format -----
	//-----------------------------
	public static final int underlayFollowingSectionId = 1086;
	public static final int suppressEmptySectionId = 1087;
	public static final int newPageBeforeId = 1088;
	public static final int newPageAfterId = 1089;
	public static final int resetPagenumberAfterId = 1090;
	public static final int printAtBottomOfPageId = 1091;
	public static final int drillDownId = 1092;
	public static final int holdMinimalPagefooterFreeId = 1093;

	public static final String drillDownKey = "drill down";
	public static final String printAtBottomOfPageKey = "print at bottom of page";
	public static final String newPageBeforeKey = "new page before";
	public static final String newPageAfterKey = "new page after";
	public static final String resetPagenumberAfterKey = "reset pagenumber after";
	public static final String suppressEmptySectionKey = "suppress empty section";
	public static final String underlayFollowingSectionKey = "underlay following section";
	public static final String holdMinimalPagefooterFreeKey = "hold minimal pagefooter free";

	/**
	 * Hex literals 0xb7 to 0xbc, that is 183 to 188; all six are registered with type code 6 under
	 * the keys that follow.
	 */
	public static final int x_positionId = 0xb7;
	public static final int y_positionId = 0xb8;
	public static final int x2_positionId = 0xb9;
	public static final int y2_positionId = 0xba;
    public static final int widthId = 0xbb;
    public static final int heightId = 0xbc;

    public static final String x_positionKey = "x_position";
    public static final String y_positionKey = "y_position";
    public static final String x2_positionKey = "x2_position";
    public static final String y2_positionKey = "y2_position";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

	public static final String groupNameFormulaKey          = "group name formula";
	/**
	 * 0x010e is 270 and is registered with type code 11; groupOrderId below is 0x203, which is
	 * 515, with type code 6.
	 */
	public static final int    groupNameFormulaId  	        = 0x010e;
	
	public static final String  groupOrderKey        = "group oder";
	public static final  int    groupOrderId          = 0x203;
	
	// crosstab
	public static final  String sortDirectionFormulaKey  	    = "SortDirectionFormula";
	/**
	 * 0x25a is 602. The crosstab keys after it have no id constants; their ids are integer
	 * literals in the static block.
	 */
	public static final  int     sortDirectionFormulaId  	        = 0x25a;
	public static final  String suppressColumnGrandTotalsKey    = "suppressColumnGrandTotals";
	public static final  String suppressRowGrandTotalsKey        = "suppressRowGrandTotals";
	public static final  String suppressEmptyColumnsKey     = "suppressEmptyColumns";
	public static final  String suppressEmptyRowsKey     = "suppressEmptyRows";
	
	public static final String rowTotalOnLeftKey             = "rowTotalOnLeft";
	public static final String columnTotalOnTopKey           = "columnTotalOnTop";
	public static final String suppressGroupLabelKey         = "suppressGroupLabel";
	public static final String suppressGroupTotalKey         = "suppressGroupTotal";

	public static final String colorFormulaKey               = "ColorFormula";
	/**
	 * Registered with type code 6.
	 */
	public static final  int    colorFormulaId               = 100291;

	//--------------------
	//	range formula
	//------------------------------
	public static final  String markerFromKey                = "markerFrom";
	/**
	 * 0x193f4 to 0x193f7 are 103412 to 103415, directly below the chart range that starts at
	 * 103416.
	 */
	public static final  int    markerFromId                 = 0x193f4;
	public static final  String markerToKey                  = "markerTo";
	public static final  int    markerToId                   = 0x193f5;
	public static final  String markerFromDateKey            = "markerFromDate";
	public static final  int    markerFromDateId             = 0x193f6;
	public static final  String markerToDateKey              = "markerToDate";
	public static final  int    markerToDateId               = 0x193f7;

	//--------------------
	// chart
	// 103416..103424
	//------------------------------
	public static final  int    chartTitleId             	= 0x193f8;
	public static final  String chartTitleKey            	= "chartTitle";

	public static final int chartSubTitleId					= 0x193f9;
	public static final String chartSubTitleKey				= "chartSubTitle";

	public static final int chartFootnoteId					= 0x193fa;
	public static final String chartFootnoteKey				= "chartFootnote";

	public static final int categoryAxisTitleId				= 0x193fb;
	public static final String categoryAxisTitleKey			= "categoryAxisTitle";

	public static final int seriesAxisTitleId				= 0x193fc;
	public static final String seriesAxisTitleKey			= "seriesAxisTitle";

	public static final int dataAxisTitleId					= 0x193FD;
	public static final String dataAxisTitleKey				= "dataAxisTitle";

	public static final int chartAxisNumberOfDivisionsId	= 0x193FE;
	public static final String chartAxisNumberOfDivisionsKey= "chartAxisNumberOfDivisions";

	public static final int chartAxisStepsizeId				= 0x193FF;
	public static final String chartAxisStepsizeKey			= "chartAxisStepsize";

	public static final int chartAxisShowNthLabelId			= 0x19400;
	public static final String chartAxisShowNthLabelKey		= "chartAxisShowNthLabel";

	/**
	 * This key and paintToImageKey are not passed to registerSymbol, so they have no entry in the
	 * name, id or type tables.
	 */
	public static final String defaultValueFormulaKey        = "defaultvalueformula";
	/**
	 * Name-to-id table. registerSymbol treats any put result other than -1 as a name that was
	 * already present, and getPropertyConstants treats a get result of -1 as an unknown name.
	 */
	public static final StringIntMap symbolTable = new StringIntMap();
	/**
	 * Id-to-name table used by getSymbolName; for an id registered under two spellings it keeps
	 * only the name registered last.
	 */
	private static final Map<Integer, String> symbolNames = new HashMap<>();

	// e.g. for the symbol ABC with the id 4711, symbolTypes.get(4711) returns the type of the symbol ABC
	private static final Map<Integer, Integer> symbolTypes = new HashMap<>();

	static {
		// A repeated name or a conflicting type code throws IllegalStateException during class
		// initialization, which then fails with ExceptionInInitializerError, so a bad entry shows
		// up the first time the class is used.
		registerSymbol(drillDownKey, drillDownId,8);
		registerSymbol(printAtBottomOfPageKey, printAtBottomOfPageId,8);
		registerSymbol(newPageBeforeKey, newPageBeforeId,8);
		registerSymbol(newPageAfterKey, newPageAfterId,8);
		registerSymbol(resetPagenumberAfterKey, resetPagenumberAfterId,8);
		registerSymbol(suppressEmptySectionKey, suppressEmptySectionId,8);
		registerSymbol(underlayFollowingSectionKey, underlayFollowingSectionId,8);
		registerSymbol(holdMinimalPagefooterFreeKey, holdMinimalPagefooterFreeId,8);

		registerSymbol(suppressKey, suppressId,8);
		registerSymbol(horizontalAlignPictureKey, horizontalAlignPictureId,6);
		registerSymbol(horizontalAlignKey, horizontalAlignId,6);
		registerSymbol(keepTogetherKey, keepTogetherId,8);
		registerSymbol(closeBorderOnPageBreakKey, closeBorderOnPageBreakId,8);
		registerSymbol(canGrowKey, canGrowId, 8);
		registerSymbol(canGrowCountKey, canGrowCountId, 6);
		registerSymbol(quickInfoTextKey, quickInfoTextId,11);
		// The literal 1009 equals textRotationId, so this entry is the same as registering that
		// constant.
		registerSymbol(textRotationKey, 1009,6);
		// The misspelled and correct keys share id 1002 and must both use type code 8, otherwise
		// registerSymbol throws on the second call.
		registerSymbol(suppressIfDublicatedKey, suppressIfDuplicatedId,8);
		registerSymbol(suppressIfDuplicatedKey, suppressIfDuplicatedId,8);
 
		registerSymbol(leftBorderKey, leftBorderId,6);
		registerSymbol(rightBorderKey, rightBorderId,6);
		registerSymbol(topBorderKey, topBorderId,6);
		registerSymbol(bottomBorderKey, bottomBorderId,6);
		registerSymbol(engHorizontalKey, engHorizontalId,8);
		registerSymbol(dropShadowKey, dropShadowId,8);
		registerSymbol(borderColorKey, borderColorId,6);
		registerSymbol(backgroundColorKey, backgroundColorId,6);

		registerSymbol(fontNameKey, fontNameId,11);
		registerSymbol(fontSizeKey, fontSizeId,6);
		registerSymbol(fontColorKey, fontColorId,6);
		registerSymbol(fontStyleKey, fontStyleId,6);
		registerSymbol(strikeoutKey, strikeoutId,8);
		registerSymbol(underlineKey, underlineId,8);
		registerSymbol(fontNumberKey, fontNumberId,6);

		registerSymbol(glyphOrientationKey, glyphOrientationId,6);
 
		//                                                                    id, symbol-type
		registerSymbol(indentFirstLineKey, indentFirstLineId,6);
		registerSymbol(leftIndentKey, leftIndentId,6);
		registerSymbol(rightIndentKey, rightIndentId,6);
		registerSymbol(lineSpacingAbsoluteKey, lineSpacingAbsoluteId,6);
		registerSymbol(lineSpacingRelativeKey, lineSpacingRelativeId,6);
		registerSymbol(lineDistanceKey, lineDistanceId, 6);
		registerSymbol(lineDistanceOfKey, lineDistanceOfId,6);
		registerSymbol(lineDistanceNormalKey, lineDistanceNormalId,6);
		registerSymbol(lineDistancePtsKey, lineDistancePtsId,6);
		registerSymbol(textInterpretationKey, textInterpretationId,6);
		registerSymbol(baseUrlKey, baseUrlId,11);

		// These string literals equal useSystemDefaultFormatKey and numeralLanguageKey, so
		// registering those constants again elsewhere in this block would throw as a duplicate
		// name.
		registerSymbol("use system default format", useSystemDefaultFormatId,8);
		registerSymbol("numeral language", numeralLanguageId,6);
		registerSymbol(suppressIfZeroKey, suppressIfZeroId, 8);
		registerSymbol(negativeTypeKey, negativeTypeId, 6);
		// Two names, one id: the second call passes the name check because the strings differ and
		// passes the type check because both give 8.
		registerSymbol("use thousand seperators", useThousandSeparatorsId, 8);
		registerSymbol("use thousand separators", useThousandSeparatorsId, 8);
		registerSymbol("use leading zero", useLeadingZeroId,8);
		registerSymbol(decimalPlacesKey, decimalPlacesId,6);
		registerSymbol(roundingTypeKey, roundingTypeId,6);
		registerSymbol(roundingModeKey, roundingModeId,6);
		registerSymbol(currencySymbolTypeKey, currencySymbolTypeId,6);
		registerSymbol(useOneCurrencySymbolPerPageKey, useOneCurrencySymbolPerPageId,8);
		registerSymbol(currencyPositionKey, currencyPositionId,6);
		registerSymbol("thousand seperators symbol", thousandSeparatorsSymbolId,11);
		registerSymbol("decimal seperators symbol", decimalSeparatorsSymbolId,11);
		registerSymbol("thousand separators symbol", thousandSeparatorsSymbolId,11);
		registerSymbol("decimal separators symbol", decimalSeparatorsSymbolId,11);
		registerSymbol(currencySymbolKey, CURRENCY_SYMBOL,11);
		registerSymbol(zeroValueStringKey, zeroValueStringId,11);
		registerSymbol(useReverseSignKey, useReverseSignId, 8);
		registerSymbol(allowFieldClippingKey, allowFieldClippingId, 8);

     	registerSymbol(currencySeparatorKey, currencySeparatorId,11);

		registerSymbol("boolean output type", booleanOutputTypeId,6);

		registerSymbol(dateOrderKey, dateOrderId,6);
		registerSymbol(yearTypeKey, yearTypeId,6);
		registerSymbol(monthTypeKey, monthTypeId,6);
		registerSymbol(dayTypeKey, dayTypeId,6);
		registerSymbol(dayOfWeekTypeKey, dayOfWeekTypeId,6);
		registerSymbol(dateWindowsDefaultTypeKey, dateWindowsDefaultTypeId,6);
		registerSymbol(systemDefaultTimeTypeKey, systemDefaultTimeTypeId,6);
		registerSymbol(systemDefaultNumberTypeKey, systemDefaultNumberTypeId,6);

		registerSymbol(dateEraTypeKey, dateEraTypeId,6);
		registerSymbol(dateCalendarTypeKey, dateCalendarTypeId,6);

		registerSymbol(dateZeroSeperatorKey, dateZeroSeparatorId,11);
		registerSymbol(dateFirstSeperatorKey, dateFirstSeparatorId,11);
		registerSymbol(dateSecondSeperatorKey, dateSecondSeparatorId,11);
		registerSymbol(dateThirdSeperatorKey, dateThirdSeparatorId,11);
		registerSymbol(dayOfWeekSeperatorKey, dayOfWeekSeparatorId,11);

		registerSymbol(dateZeroSeparatorKey, dateZeroSeparatorId,11);
		registerSymbol(dateFirstSeparatorKey, dateFirstSeparatorId,11);
		registerSymbol(dateSecondSeparatorKey, dateSecondSeparatorId,11);
		registerSymbol(dateThirdSeparatorKey, dateThirdSeparatorId,11);
		registerSymbol(dayOfWeekSeparatorKey, dayOfWeekSeparatorId,11);

		registerSymbol(dayOfWeekPositionKey, dayOfWeekPositionId,6);
		registerSymbol(dayOfWeekEnclosureKey, dayOfWeekEnclosureId,6);

		registerSymbol(timeBaseKey, timeBaseId,6);
		registerSymbol(amPmOrderKey, amPmOrderId,6);
		registerSymbol(hourTypeKey, hourTypeId,6);
		registerSymbol(minuteTypeKey, minuteTypeId,6);
		registerSymbol(secondTypeKey, secondTypeId,6);

		registerSymbol(hourMinuteSeperatorKey, hourMinuteSeparatorId,11);
		registerSymbol(minuteSecondSeperatorKey, minuteSecondSeparatorId,11);
		registerSymbol(hourMinuteSeparatorKey, hourMinuteSeparatorId,11);
		registerSymbol(minuteSecondSeparatorKey, minuteSecondSeparatorId,11);
		registerSymbol(amStringKey, amStringId,11);
		registerSymbol(pmStringKey, pmStringId,11);

		registerSymbol(dateTimeOrderKey, dateTimeOrderId,6);
		registerSymbol(dateTimeSeperatorKey, dateTimeSeparatorId,11);
		registerSymbol(dateTimeSeparatorKey, dateTimeSeparatorId,11);

		registerSymbol(linkTypeKey, linkTypeId,6);
		registerSymbol(targetKey, targetId,11);
		registerSymbol(urlKey, urlId,11);
		registerSymbol(manualFormatKey, manualFormatId,11);

		registerSymbol(styleKey, styleId,6);
		registerSymbol(lineWidthKey, lineWidthId,6);
		registerSymbol(colorKey, colorId,6);
		registerSymbol(expandToBottomOfPageKey, expandToBottomOfPageId,8);
		registerSymbol("corner ellipse", cornerEllipseId, 6);

		registerSymbol(croppingLeftKey, croppingLeftId,6);
		registerSymbol(croppingRightKey, croppingRightId,6);
		registerSymbol(croppingTopKey, croppingTopId,6);
		registerSymbol(croppingBottomKey, croppingBottomId,6);
		registerSymbol(scaleWidthKey, scaleWidthId,6);
		registerSymbol(scaleHeightKey, scaleHeightId,6);
		registerSymbol(zoomMethodKey, zoomMethodId,6);
		registerSymbol(scaleOptionKey, scaleOptionId,6);
		registerSymbol(verticalAlignKey, verticalAlignId,6);
		registerSymbol(canShrinkKey, canShrinkId,8);
		registerSymbol("image location", imageLocationId, 11);
		registerSymbol("image key", imageKeyId, 11);

		registerSymbol(onDemandKey, onDemandId,8);
		registerSymbol(onDemandLinkLabelKey, onDemandLinkLabelId,11);
		registerSymbol(onDemandTabLabelKey, onDemandTabLabelId,11);
		registerSymbol(reportIdKey, reportIdId,6);
  
		registerSymbol(classnameKey, classnameId,11);
		registerSymbol(scaleKey, scaleId,6);
		registerSymbol(javaBeanFormulaKey, javaBeanFormulaId,11);

		registerSymbol(x_positionKey, x_positionId,6);
		registerSymbol(y_positionKey, y_positionId,6);
		registerSymbol(x2_positionKey, x2_positionId,6);
		registerSymbol(y2_positionKey, y2_positionId,6);
		registerSymbol(WIDTH, widthId,6);
		registerSymbol(HEIGHT, heightId,6);

		registerSymbol(groupNameFormulaKey, groupNameFormulaId,11);
		registerSymbol(groupOrderKey, groupOrderId,6);
  
		registerSymbol(colorFormulaKey, colorFormulaId,6);
  
		// range formula
		registerSymbol(markerFromKey, markerFromId,6);
		registerSymbol(markerToKey, markerToId,6);
		// The two date markers are the only entries registered with type code 15.
		registerSymbol(markerFromDateKey, markerFromDateId,15);
		registerSymbol(markerToDateKey, markerToDateId,15);
		registerSymbol(categoryAxisTitleKey, categoryAxisTitleId,11);
		registerSymbol(dataAxisTitleKey, dataAxisTitleId,11);
		registerSymbol(chartFootnoteKey, chartFootnoteId,11);
		registerSymbol(seriesAxisTitleKey, seriesAxisTitleId,11);
		registerSymbol(chartSubTitleKey, chartSubTitleId,11);
		registerSymbol(chartTitleKey, chartTitleId,11);
		registerSymbol(chartAxisNumberOfDivisionsKey, 	chartAxisNumberOfDivisionsId,6);
		registerSymbol(chartAxisStepsizeKey,	chartAxisStepsizeId,6);
		registerSymbol(chartAxisShowNthLabelKey, chartAxisShowNthLabelId,6);
  
		// crosstab
		registerSymbol(suppressColumnGrandTotalsKey, 449,8);
		registerSymbol(suppressRowGrandTotalsKey, 450,8);
		registerSymbol(suppressEmptyColumnsKey, 454,8);
		registerSymbol(suppressEmptyRowsKey, 455,8);
		registerSymbol(columnTotalOnTopKey, 466,8);
		registerSymbol(rowTotalOnLeftKey, 465,8);
		registerSymbol(suppressGroupLabelKey, 451,8);
		registerSymbol(suppressGroupTotalKey, 452,8);

		// The only entry registered with type code 267.
		registerSymbol(formFieldItemsKey, formFieldItemsId,267);

		registerSymbol(sortDirectionFormulaKey, sortDirectionFormulaId,6);
	}

	/**
	 * Returns whatever symbolTable.get yields for the name; the other methods here test that
	 * result against -1 or below zero to detect an unregistered name.
	 */
	public static final int getSymbolId(String symbolName) {
		return symbolTable.get(symbolName);
	}

	/**
	 * Register a new Symbol
	 * @param name -- the symbol
	 * @param id -- the id
	 * @param type -- the symbol type
	 */
	private static void registerSymbol(String name, int id, int type) {
		// The name check runs first. Example: registering suppressIfDuplicatedKey after
		// suppressIfDublicatedKey passes, because the names differ, and then overwrites the
		// symbolNames entry for 1002.
		if(symbolTable.put(name, id) != -1) {
			throw new IllegalStateException("Symbol " + name + " was set 2 times.");
		}
		symbolNames.put(id, name);
		Integer i = new Integer(id);
		// One id may appear under several names only with the same type code. A second entry for
		// 1021 with type 6 instead of 8 would throw here, after symbolTable and symbolNames had
		// already been updated.
		if(symbolTypes.containsKey(i) && type != symbolTypes.get(i).intValue()) {
			throw new IllegalStateException("Key " + id + " set to type " + type + " and to " + symbolTypes.get(i));
		}
		symbolTypes.put(i, type);
	}

	public static int getSymbolType(String symbol) {
		// Two-step lookup, name to id and then id to type. For example, "font size" gives id 1011
		// and then type code 6, while an unregistered name returns -1 and is logged only when
		// debugging is on.
		int id = getSymbolId(symbol);
		if(id < 0) {
			if(ReportHelper.isDebug()) {
				ReportHelper.debug("No type found for Key '" + symbol + "'");
			}
			return -1;
		}
		return getTypeOfId(id);
	}

	public static int getTypeOfId(int id) {
		// Returns -1 for an id that was never registered; getTypeOfId(1018) returns 8, and
		// getTypeOfId(1011) returns 6.
		Integer i = symbolTypes.get(new Integer(id));
		return i!=null?i.intValue() : -1;
	}

	public static final String getSymbolName(int id) {
		// Falls back to the decimal id, so a caller always gets a string: getSymbolName(0xbb)
		// returns "width", and an unregistered id such as 99999 returns "99999".
		String symbol = symbolNames.get(id);
		if (symbol == null)
			return Integer.toString(id);
		else
			return symbol;
	}

	/**
	 * Shared instance returned by getInstance; setInstance is package-private, so only code in
	 * com.inet.report can swap in another instance, for example a subclass with other loaders.
	 */
	private static FormulaProperties instance = new FormulaProperties();

	public static FormulaProperties getInstance() {
		return instance;
	}

	static void setInstance(FormulaProperties instance) {
		FormulaProperties.instance = instance;
	}

	/**
	 * Null until the first getPropertyConstants call fills it, and never reset afterwards, so the
	 * XML is read at most once per instance unless a caller resets it.
	 */
	private Map<String, List<String>> propertyConstants;

	/**
	 * return a list of possible constants for the property. returns a known constants from the property name.
	 *
	 * @param propertyName the property name to get the list of constants.
	 * @return the list of know constants to this property. Never return null.
	 */
	public List<String> getPropertyConstants( String propertyName ) {
		// The name is checked against the symbol table before anything is loaded, so an
		// unregistered name throws even if the XML resource lists constants for it.
		if( FormulaProperties.getSymbolId( propertyName ) == -1 ) {
			throw new IllegalArgumentException( "unknown property: " + propertyName );
		}
		// After a failed load this holds the empty map from loadPropertyConstants, so later calls
		// do not retry the parse.
		if( propertyConstants == null ) {
			propertyConstants = loadPropertyConstants();
		}
		// For a listed property the cached list itself is returned, so changes a caller makes to
		// it are seen by later calls.
		List<String> constants = propertyConstants.get( propertyName );
		if( constants == null ) {
			// A new empty list on each call for a registered property without constants, so
			// additions to it are not kept.
			constants = new ArrayList<String>();
		}
		return constants;
	}

	/**
	 * load the property constants from propertyconstants.xml. If this fails, an empty map will be returned.
	 *
	 * @return the loaded propertyContants. Never return null.
	 */
	protected Map<String, List<String>> loadPropertyConstants() {
		try {
			// Uses the default SAX parser factory. Any exception, whether from parser setup,
			// reading, SAX parsing or the URI lookup, is printed and turned into an empty map.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			PropertyConstantsHandler handler = new PropertyConstantsHandler();
			// The URI is passed as a string, so the parser opens and reads the resource itself.
			saxParser.parse( getPropertyConstantsUri().toString(), handler );
			return handler.getProperties();
		} catch( Exception e ) {
			ReportHelper.printStackTrace( e );
			return new HashMap<String, List<String>>();
		}
	}

	/**
	 * returns the URI to the propertyconstants.xml.
	 *
	 * @return the URI. Never null.
	 */
	protected URI getPropertyConstantsUri() {
		try {
			// The absolute path is resolved on the class path through this class's loader; a
			// URISyntaxException from converting the URL is wrapped in an IllegalStateException.
			return FormulaProperties.class.getResource( "/com/inet/report/formula/propertyconstants.xml" ).toURI();
		} catch( URISyntaxException e ) {
			throw new IllegalStateException( "can not find propertyconstants.xml", e );
		}
	}

	/**
	 * This handler can handle the propertyconstants.xml. You can use this to read the known constants from the
	 * propertyconstants.xml
	 *
	 */
	private static class PropertyConstantsHandler extends DefaultHandler {

		/**
		 * Name and constant list of the Property element currently being parsed; both are set at
		 * its start tag and cleared at its end tag.
		 */
		private String currentProperty = null;

		private List<String> currentConstants = null;

		/**
		 * Result map, keyed by the name attribute of each Property element.
		 */
		private Map<String, List<String>> properties = new HashMap<String, List<String>>();

		@Override
		public void startElement( String uri, String localName, String qName, Attributes attributes )
				throws SAXException {
			// Elements are matched by qName. For input with a Property named x holding Constants a
			// and b, this branch starts an empty list for x, and the Constant branch appends a and
			// then b.
			if( "Property".equals( qName ) ) {
				currentProperty = attributes.getValue( "name" );
				currentConstants = new ArrayList<String>();
			} else if( "Constant".equals( qName ) ) {
				// A Constant element is expected inside a Property, because only there is
				// currentConstants a list.
				currentConstants.add( attributes.getValue( "name" ) );
			}
		}

		@Override
		public void endElement( String uri, String localName, String qName ) throws SAXException {
			if( "Property".equals( qName ) ) {
				// Stores the finished list; a later Property with the same name replaces the
				// earlier one, and a Property without Constant children maps to an empty list.
				properties.put( currentProperty, currentConstants );
				currentProperty = null;
				currentConstants = null;
			}
		}

		/**
		 * returns the parsed properties.
		 *
		 * @return the properties. Maybe empty but not null.
		 */
		public Map<String, List<String>> getProperties() {
			if( properties == null ) {
				throw new IllegalStateException( "have not parsed yet!" );
			}
			// Hands out the handler's own map, which then becomes the cache held in
			// propertyConstants.
			return properties;
		}
	}

	/**
	 * Each with* helper sets the formula's context object and returns the same formula so calls
	 * can be chained; a null formula is passed back unchanged and nothing is set.
	 */
	public static PropertyFormula withString(PropertyFormula formula, String str) {
		if (formula != null) {
			formula.setContextObject(str);
		}
		return formula;
	}
	
	/**
	 * The index is stored as the formula's default length, which getIntValue reads back through
	 * computeDefaultLength.
	 */
	public static PropertyFormula withValueAndIndex( final PropertyFormula formula, final Object raw, int index ) {
		if (formula != null) {
			formula.setContextObject( raw );
			formula.setDefaultLength(index);
		}
		return formula;
	}

	public static PropertyFormula withBoolean(PropertyFormula formula, boolean bool) {
		if (formula != null) {
			formula.setContextObject(Boolean.valueOf(bool));
		}
		return formula;
	}

	/**
	 * The primitive is boxed with Long.valueOf here, and with Double.valueOf in withDouble, before
	 * being set as the context object.
	 */
	public static  PropertyFormula       withLong  ( PropertyFormula formula, long i )  {
		if ( formula != null ) {
			formula.setContextObject(Long.valueOf( i ) );
		}
		return formula; 
	}
	public static  PropertyFormula       withDouble  ( PropertyFormula formula, double d )  {
		if ( formula != null ) {
			formula.setContextObject(Double.valueOf( d ) );
		}
		return formula; 
	}

	/**
	 * Reads back what a with* helper stored; a null formula gives null.
	 */
	public static Object getRawValue(PropertyFormula formula) {
		if (formula != null) {
			return formula.getContextObject();
		}
		return null;

	}

	/**
	 * Pairs with withValueAndIndex; a null formula gives -1, and otherwise the result comes from
	 * computeDefaultLength.
	 */
	public static int getIntValue(PropertyFormula formula) {
		if (formula != null) {
			return formula.computeDefaultLength();
		}
		return -1;
	}

	/**
	 * Builds a new PropertyFormula in the given document's report data with the same name,
	 * identifier and formula type, then copies the property index, value type, group number,
	 * default length and context object. A null formula returns null.
	 */
	public static PropertyFormula copyInContext(PropertyFormula formula, ReportEngine document) throws ReportException2 {
		if( formula == null ) {
			return null;
		}
		final boolean equalsDoc;
		// A null document means the formula's own document, which counts as the same document for
		// the sharing step below.
		if (document == null) {
			document = formula.reportDef.getDocument();
			equalsDoc = true;
		} else {
			equalsDoc = document == formula.reportDef.getDocument();
		}
		// The new formula belongs to the target document's reportData, not to the source formula's
		// report.
		PropertyFormula newPropertyFormula = PropertyFormula.createPropertyFormula( document.reportData, formula.getName(), formula.getIdentifier(), formula.getFormulaType() );
		newPropertyFormula.propertyIndex = formula.propertyIndex;
		newPropertyFormula.valueType = formula.valueType;
		newPropertyFormula.groupNumber = formula.groupNumber;
		// The length is taken from computeDefaultLength, the same value getIntValue returns, and
		// the context object is whatever getContextObject returns.
		newPropertyFormula.setDefaultLength( formula.computeDefaultLength() );
		newPropertyFormula.setContextObject( formula.getContextObject() );
		// context field, object and parent are only shared within the same document
		if (equalsDoc) {
			newPropertyFormula.propertyObject = formula.propertyObject;
			newPropertyFormula.setContextField(formula.getContextField());
			newPropertyFormula.setParent(formula.getParent2());
		}
		// For another document, the property object, context field and parent stay as
		// createPropertyFormula left them.
		return newPropertyFormula;
	}
}
