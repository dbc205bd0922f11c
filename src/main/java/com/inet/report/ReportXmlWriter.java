/*
 * Serializes a report engine into one XML document and keeps the static table that maps tag,
 * attribute and property names to integer codes for lookupCode. The static initializer fills
 * CODE_TABLE once at class load: first with this class's own names, then with the names other
 * report classes register, and finally with the formula symbol table. writeReport checks the
 * engine, numbers every header and footer section and every chart group link, and writes the XML
 * declaration and the root element. It then hands the nested content to the cache, fields, data
 * context and area pairs, writes linked subreports separately, and closes the writer. The
 * remaining static helpers build attributes, value elements and field references, and wrap free
 * text in a CDATA section or an encoded form.
 */
package com.inet.report;

import com.inet.lib.collections.StringIntMap;
import com.inet.report.translate.ReportTranslationFactory;
import com.inet.report.export.ResourceStore;
import com.inet.report.export.ReportTag;
import com.inet.report.biff.StreamUtils;
import com.inet.report.biff.XmlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * XML Writer class. It writes a ReportEngine instance as an XML file.
 */
public final class ReportXmlWriter {

    private static final boolean DEBUG_ENABLED = false;

    static final String PRAGMA_RUN_GC_NAME = "PRAGMA_RUN_GC";

    static final String PRAGMA_Z_ORDER_NAME = "PRAGMA_Z_ORDER";

    /**
     * Specifies the XML version written in the XML declaration.
     */
    public static final String XML_VERSION = "1.0";

    /**
     * Used as the value of the standalone attribute in the declaration that writeReport prints
     * first.
     */
    static final String YES_VALUE = "yes";

    /**
     * Specifies the default encoding and its value.
     */
    public static final String UTF8_ENCODING = "UTF-8";

    /**
     * Specifies the XML-tag 'Version' and its values.
     */
    public static final String VERSION_ATTR = "version";

    /**
     * Attribute name in the XML declaration, together with VERSION_ATTR and ENCODING_ATTR.
     */
    static final String STANDALONE_ATTR = "standalone";

    /**
     * Specifies the XML tags 'Encoding' and their values.
     */
    public static final String ENCODING_ATTR = "encoding";

    /**
     * Specifies the namespace prefix of the report tags.
     */
    public static final String XML_NS = "inet";

    /**
     * Specifies the namespace URI bound to the namespace prefix.
     */
    public static final String INET_URL = "http://www.inetsoftware.de";

    /**
     * Root element name, always written with the XML_NS prefix. registerCodes maps it to the
     * literal code 1 rather than to a named constant.
     */
    static final String REPORT_TAG = "Report";

    static final String AREA_PAIR_TAG = "AreaPair";

    static final String AREA_TAG = "Area";

    static final String SECTION_TAG = "Section";

    static final String ELEMENT_TAG = "Element";

    static final String FIELD_TAG = "Field";

    static final String PROPERTY_FORMULA_TAG = "PropertyFormula";

    /**
     * Area pair and area names are registered with literal codes. Each pair's code is followed by
     * its header and footer codes: page pair 24, header 25, footer 26; report pair 27, 28, 29;
     * group pair 30, 31, 32; detail area 33, detail 34.
     */
    static final String PAGE_AREA_PAIR_TAG = "PageAreaPair";

    static final String REPORT_AREA_PAIR_TAG = "ReportAreaPair";

    static final String GROUP_AREA_PAIR_TAG = "GroupAreaPair";

    static final String DETAIL_AREA_TAG = "DetailArea";

    static final String PAGE_HEADER_TAG = "PageHeader";

    static final String PAGE_FOOTER_TAG = "PageFooter";

    static final String REPORT_HEADER_TAG = "ReportHeader";

    static final String REPORT_FOOTER_TAG = "ReportFooter";

    static final String GROUP_HEADER_TAG = "GroupHeader";

    static final String GROUP_FOOTER_TAG = "GroupFooter";

    static final String DETAIL_TAG = "Detail";

    static final String ATTRIBUTE_TAG = "Attribute";

    static final String ERROR_TAG = "Error";

    /**
     * Attribute names of the Error element. registerCodes maps them to ERROR_MESSAGE and
     * LEVEL_CODE.
     */
    static final String MESSAGE_ATTR = "message";

    static final String LEVEL_ATTR = "level";

    static final String FATAL_LEVEL = "fatal";

    static final String WARN_LEVEL = "warn";

    static final String INFO_LEVEL = "info";

    static final String ERROR_LEVEL = "error";

    static final String DEBUG_LEVEL = "debug";

    static final String REPORT_PROPERTIES_TAG = "ReportProperties";

    static final String AREA_PAIR_PROPERTIES_TAG = "AreaPairProperties";

    static final String AREA_PROPERTIES_TAG = "AreaProperties";

    static final String SECTION_PROPERTIES_TAG = "SectionProperties";

    static final String COMMON_PROPERTIES_TAG = "CommonProperties";

    static final String BORDER_PROPERTIES_TAG = "BorderProperties";

    static final String PICTURE_PROPERTIES_TAG = "PictureProperties";

    static final String LINE_PROPERTIES_TAG = "LineProperties";

    static final String BOX_PROPERTIES_TAG = "BoxProperties";

    static final String HYPERLINK_PROPERTIES_TAG = "HyperlinkProperties";

    static final String FONT_PROPERTIES_TAG = "FontProperties";

    static final String TEXT_PROPERTIES_TAG = "TextProperties";

    static final String SUBREPORT_PROPERTIES_TAG = "SubreportProperties";

    static final String CHART_PROPERTIES_TAG = "ChartProperties";

    static final String CHART2_PROPERTIES_TAG = "Chart2Properties";

    static final String CHART_GROUP_PROPERTIES_TAG = "ChartGroupProperties";

    static final String CROSSTAB_PROPERTIES_TAG = "CrossTabProperties";

    static final String CROSSTAB_SECTION_TAG = "CrosstabSection";

    static final String CROSSTAB_CELL_PROPERTIES_TAG = "CrossTabCellProperties";

    static final String CROSSTAB_COLUMN_PROPERTIES_TAG = "CrossTabColumnProperties";

    static final String CROSSTAB_ROW_PROPERTIES_TAG = "CrossTabRowProperties";

    static final String JAVABEAN_PROPERTIES_TAG = "JavaBeanProperties";

    static final String GENERAL_JAVABEAN_PROPERTIES_TAG = "GeneralJavaBeanProperties";

    static final String STRING_PROPERTIES_TAG = "StringProperties";

    static final String BOOLEAN_PROPERTIES_TAG = "BooleanProperties";

    static final String NUMBER_PROPERTIES_TAG = "NumberProperties";

    static final String DATETIME_PROPERTIES_TAG = "DateTimeProperties";

    static final String TIME_PROPERTIES_TAG = "TimeProperties";

    static final String DATE_PROPERTIES_TAG = "DateProperties";

    static final String GRID_LINE_FORMAT_TAG = "GridLineFormat";

    static final String GRID_LINE_STYLE_TAG = "GridLineStyle";

    static final String DATABASE_TAG = "Database";

    static final String SQL_SOURCE_TAG = "SqlSource";

    static final String SQL_SOURCE_ORA_TAG = "SqlSourceOra";

    static final String SQL_JOIN_TAG = "SqlJoin";

    static final String SQL_JOIN_COLUMNS_TAG = "SqlJoinColumns";

    static final String REFERENCE_TAG = "Reference";

    static final String RECORD_SELECTION_TAG = "RecordSelection";

    static final String GROUP_SELECTION_TAG = "GroupSelection";

    static final String SUBREPORT_LINKS_TAG = "SubreportLinks";

    static final String SUBREPORT_LINK_TAG = "SubreportLink";

    static final String IMAGE_TAG = "Image";

    static final String PROMPT_VALUE_TAG = "PromptValue";

    static final String PROMPT_VALUE_DESCR_TAG = "PromptValueDescr";

    static final String DEFAULT_PROMPT_VALUES_TAG = "DefaultPromptValues";

    static final String DEFAULT_VALUE_TAG = "DefaultValue";

    static final String DEFAULT_VALUE_PROVIDER_TAG = "DefaultValueProvider";

    static final String DATABASE_PROPERTIES_TAG = "DatabaseProperties";

    static final String COLUMN_NAMES_TAG = "ColumnNames";
    /**
     * @deprecated
     */
    @Deprecated
    static final String QUERY_FILE_TAG = "QueryFile";

    static final String VALUE_RANGE_LIST_TAG = "ValueRangeList";

    static final String VALUE_RANGE_TAG = "ValueRange";

    static final String GROUP_BY_SUMMARY_TAG = "GroupBySummary";

    static final String SORT_GROUP_INDEX_TAG = "SortGroupIndex";

    static final String SPROCS_TAG = "Sprocs";

    static final String SPROC_TAG = "Sproc";

    static final String QUERY_CHANGES_TAG = "QueryChanges";

    static final String JOIN_TAG = "Join";

    static final String LINK_TAG = "Link";

    static final String FROM_ATTR = "from";

    static final String TO_ATTR = "to";

    static final String DATASOURCE_TAG = "Datasource";

    static final String DLL_ATTR = "dll";

    static final String HOST_ATTR = "host";

    static final String SCHEMA_ATTR = "schema";

    static final String CATALOG_ATTR = "catalog";

    static final String USER_ATTR = "user";

    static final String PASSWORD_ATTR = "password";

    static final String URL_ATTR = "url";

    static final String DATASOURCE_CONFIG_TAG = "DataSourceConfiguration";

    /**
     * Lower-case element name, unlike most tags here. CODE_TABLE lookups go by the exact string,
     * so case matters.
     */
    static final String PROPERTY_TAG = "property";

    static final String TABLESOURCE_TAG = "Tablesource";

    static final String ALIAS_ATTR = "alias";

    static final String DATABASE_IDENTIFIER_ATTR = "databaseIdentifier";

    static final String COLUMN_TAG = "Column";

    static final String SQL_TAG = "Sql";

    static final String QUOTE_STRING_PROMPTS_TAG = "QuoteStringPrompts";

    static final String COLUMN_NAME_ATTR = "columnName";

    /**
     * Same text as DESCRIPTION_ATTR. Only this constant is put into CODE_TABLE, under
     * DESCRIPTION_CODE, so the shared string resolves to that code.
     */
    static final String DESCRIPTION_TAG = "description";

    public static final String XMLNS_ATTR = "xmlns";

    static final String TYPE_ATTR = "type";

    static final String NAME_ATTR = "name";

    static final String REFNAME_ATTR = "refname";

    public static final String VALUE_ATTR = "value";

    static final String DESCRIPTION_ATTR = "description";

    /**
     * Written by appendFieldReference only for hidden fields whose valueType is 9 or 15.
     */
    static final String PRINT_SECTION_ATTR = "printSection";

    static final String SUBREPORT_PARAM_TAG = "SubreportParam";

    static final String SHORT_NAME_ATTR = "shortName";

    static final String VALUE_TYPE_ATTR = "valueType";

    static final String PROPERTY_TYPE_ATTR = "propertyType";

    static final String OPERATION_ATTR = "operation";

    static final String PROPERTIES_TAG = "Properties";

    static final String PROPERTIES_ATTR = "properties";

    static final String SUMMARY_TYPE_ATTR = "summary_type";

    static final String RESET_FIELD_ATTR = "reset_field";

    static final String CHANGE_FIELD_ATTR = "change_field";

    static final String SUMMARY_NTH_ATTR = "summary_nth";

    static final String CHART_FIELD_SELECT_ATTR = "chartFieldSelect";

    static final String FIELD_ATTR = "field";

    static final String SECOND_FIELD_ATTR = "2ndField";

    static final String COUNT_ATTR = "count";

    static final String SQL_ATTR = "sql";

    static final String CASCADING_ATTR = "cascading";

    static final String ROWS_COUNT_ATTR = "rows_count";

    static final String CELLS_COUNT_ATTR = "cells_count";

    static final String COLS_COUNT_ATTR = "cols_count";

    static final String GROUP_NUMBER_ATTR = "group_number";

    static final String RESET_GROUP_NUMBER_ATTR = "reset_group_number";

    static final String GROUP_NUMBER_TYPE_ATTR = "group number type";

    static final String SORT_TYPE_ATTR = "sort_type";

    static final String ALLOW_MULTIPLE_VALUES_ATTR = "allow_multiple_values";

    static final String ALLOW_EDITING_ATTR = "allow editing";

    static final String DISCRETE_OR_RANGE_ATTR = "discrete_or_range";

    static final String PROMPT_TEXT_ATTR = "prompt_text";

    static final String DESCRIPTION_ONLY_ATTR = "description_only";

    static final String USE_RANGE_ATTR = "use_range";

    static final String GROUPNAME_LABEL = "Groupname:";

    static final String FROM_TABLE_ATTR = "from_table";

    static final String TO_TABLE_ATTR = "to_table";

    static final String COLUMN_ATTR = "column";

    static final String ID_ATTR = "id";

    static final String MIN_RANGE_ATTR = "min range";

    static final String MAX_RANGE_ATTR = "max range";

    static final String EDIT_MASK_ATTR = "edit mask";

    static final String FORMULA_TYPE_ATTR = "formula type";

    static final String BASIC_SYNTAX_ATTR = "basic syntax";

    static final String NULL_BEHAVIOR_ATTR = "null behavior";

    static final String FORMULA_ATTR = "formula";

    static final String PROMPT_VALUE_ATTR = "prompt value";

    static final String PROMPT_VALUE_DESCR_ATTR = "prompt value description";

    static final String PARAMETER_ATTR = "parameter";

    static final String TABLESOURCE_NAME_ATTR = "Tablesource name";

    static final String DATA_SOURCE_NAME_ATTR = "data source name";

    static final String MASK_ATTR = "mask";

    static final String QUERY_CHANGE_ATTR = "queryChange";

    static final String SHOW_AS_PERCENT_ATTR = "show as percent value";

    static final String SPROC_PARAMETER_NAME_ATTR = "sproc parameter name";

    static final String QUERY_ATTR = "query";

    static final String REFERENCE_NAME_ATTR = "reference name";

    static final String DYNAMIC_VALUE_FIELD_ATTR = "dynamic value field";

    static final String DYNAMIC_DESCRIPTION_FIELD_ATTR = "dynamic description field";

    static final String CASCADING_PARENT_ATTR = "cascading parent";

    static final String SUBTYPE_ATTR = "subtype";

    static final String EXTENDED_ATTR = "extended";

    /**
     * Same text as ERROR_TAG. registerCodes first puts ERROR_TAG with ERROR_CODE and, at its very
     * end, puts this constant with GENERIC_ERROR_CODE.
     */
    static final String ERROR_TAG_2 = "Error";

    static final int UNKNOWN = -1;

    /*
     * general tags
     */
    static final int AREA_TYPE_CODE = 23;

    /*
     * pragmas and comments
     */
    static final int PRAGMA_RUN_GC_CODE = 105;

    /*
     * error information tags
     */
    static final int ERROR_MESSAGE = 106;

    /**
     * The int constants from here on are the codes registerCodes pairs with the name constants
     * above; lookupCode hands them out by name.
     */
    static final int LEVEL_CODE = 107;

    /*
     * XML header tags
     */
    static final int XML_VERSION_CODE = 108;

    static final int YES_CODE = 109;

    static final int UTF8_CODE = 110;

    static final int VERSION_CODE = 111;

    static final int STANDALONE_CODE = 112;

    static final int ENCODING_CODE = 113;

    static final int INET_CODE = 114;

    static final int INET_URL_CODE = 115;

    static final int ATTRIBUTE_CODE = 116;

    /*
     * non-section and non-field tags
     */
    static final int AREA_PAIR_CODE = 117;

    static final int SECTION_CODE = 119;

    static final int ELEMENT_CODE = 120;

    static final int FIELD_CODE = 121;

    static final int ERROR_CODE = 122;

    static final int PROPERTY_FORMULA_CODE = 123;

    static final int DATETIME_PROPERTIES_CODE = 124;

    static final int DATE_PROPERTIES_CODE = 125;

    static final int TIME_PROPERTIES_CODE = 126;

    static final int CHART_PROPERTIES_CODE = 127;

    static final int CROSSTAB_PROPERTIES_CODE = 128;

    static final int GRID_LINE_FORMAT_CODE = 129;

    static final int GRID_LINE_STYLE_CODE = 130;

    static final int RESERVED_CODE_131 = 131;

    static final int RESERVED_CODE_132 = 132;

    static final int AREA_PAIR_PROPERTIES_CODE = 133;

    static final int REPORT_PROPERTIES_CODE = 134;

    static final int RESERVED_CODE_135 = 135;

    static final int RESERVED_CODE_136 = 136;

    static final int RESERVED_CODE_137 = 137;

    static final int RESERVED_CODE_138 = 138;

    static final int CROSSTAB_CELL_PROPERTIES_CODE = 139;

    /*
     * SQL database tags
     */
    static final int DATABASE_CODE = 150;

    static final int SQL_SOURCE_CODE = 151;

    static final int SQL_JOIN_CODE = 152;

    static final int SQL_JOIN_COLUMNS_CODE = 153;

    static final int REFERENCE_CODE = 154;

    static final int RECORD_SELECTION_CODE = 155;

    static final int GROUP_SELECTION_CODE = 156;

    static final int SUBREPORT_LINKS_CODE = 157;

    static final int SUBREPORT_LINK_CODE = 158;

    static final int IMAGE_CODE = 159;

    static final int PROMPT_VALUE_CODE = 160;

    static final int PROMPT_VALUE_DESCR_CODE = 161;

    static final int DEFAULT_PROMPT_VALUES_CODE = 162;

    static final int COLUMN_NAMES_CODE = 163;

    static final int QUERY_FILE_CODE = 164;

    static final int VALUE_RANGE_LIST_CODE = 165;

    static final int VALUE_RANGE_CODE = 166;

    static final int SPROCS_CODE = 167;

    static final int SPROC_CODE = 168;

    static final int QUERY_CHANGES_CODE = 169;

    /*
     * attribute codes
     */
    static final int COLUMN_NAME_CODE = 170;

    static final int XMLNS_CODE = 171;

    static final int TYPE_CODE = 172;

    static final int NAME_CODE = 173;

    static final int SHORT_NAME_CODE = 174;

    static final int VALUE_TYPE_CODE = 175;

    static final int OPERATION_CODE = 176;

    static final int PROPERTIES_CODE = 177;

    static final int SUMMARY_TYPE_CODE = 178;

    static final int RESET_FIELD_CODE = 180;

    static final int CHANGE_FIELD_CODE = 181;

    static final int SUMMARY_NTH_CODE = 182;

    /*
     * field attributes
     */
    static final int FIELD_ATTR_CODE = 189;

    static final int COUNT_CODE = 190;

    static final int ROWS_COUNT_CODE = 191;

    static final int CELLS_COUNT_CODE = 192;

    static final int COLS_COUNT_CODE = 193;

    /*
     * database property tags
     */
    static final int ALIAS_CODE = 194;

    static final int DLL_CODE = 195;

    static final int CATALOG_CODE = 196;

    static final int HOST_CODE = 197;

    static final int USER_CODE = 198;

    static final int PASSWORD_CODE = 199;

    static final int SCHEMA_CODE = 200;

    static final int VALUE_CODE = 201;

    /**
     * Aliases VALUE_CODE, so the names "url" and "value" are registered with the same code and
     * cannot be told apart by code alone.
     */
    static final int URL_CODE = VALUE_CODE;

    /*
     * Group field attributes
     */
    static final int GROUP_NUMBER_CODE = 202;

    static final int RESET_GROUP_NUMBER_CODE = 203;

    static final int GROUP_NUMBER_TYPE_CODE = 204;

    static final int SORT_TYPE_CODE = 205;

    /*
     * RecordSelection attributes
     */
    static final int ALLOW_MULTIPLE_VALUES_CODE = 206;

    static final int ALLOW_EDITING_CODE = 207;

    static final int DISCRETE_OR_RANGE_CODE = 208;

    static final int PROMPT_TEXT_CODE = 209;

    static final int USE_RANGE_CODE = 210;

    /*
     * joins and links attributes
     */
    static final int FROM_TABLE_CODE = 211;

    static final int TO_TABLE_CODE = 212;

    /*
     * DatabaseProperties attribute
     */
    static final int COLUMN_CODE = 213;

    /*
     * generic attributes
     */
    static final int ID_CODE = 214;

    static final int MIN_RANGE_CODE = 215;

    static final int MAX_RANGE_CODE = 216;

    static final int FORMULA_CODE = 217;

    static final int MASK_CODE = 218;

    static final int QUERY_CHANGE_CODE = 219;

    static final int SHOW_AS_PERCENT_CODE = 220;

    static final int SPROC_PARAMETER_NAME_CODE = 221;

    /*
     * PromptValue attributes
     */
    static final int PROMPT_VALUE_TEXT_CODE = 222;

    static final int PROMPT_VALUE_DESCR_TEXT_CODE = 223;

    static final int FORMULA_TYPE_CODE = 224;

    static final int BASIC_SYNTAX_CODE = 225;

    static final int PARAMETER_CODE = 226;

    static final int PROPERTY_TYPE_CODE = 227;

    static final int TABLESOURCE_NAME_CODE = 228;

    static final int DESCRIPTION_ONLY_CODE = 229;

    static final int DATA_SOURCE_NAME_CODE = 230;

    /*
     * joins and links codes
     */
    static final int JOIN_CODE = 300;

    static final int LINK_CODE = 301;

    /*
     * custom summary column
     */
    static final int GROUP_BY_SUMMARY_CODE = 302;

    /*
     * area (non-section) property tags
     */
    static final int AREA_PROPERTIES_CODE = 500;

    /*
     * section property tags
     */
    static final int SECTION_PROPERTIES_CODE = 501;

    /*
     * element property tags
     */
    static final int COMMON_PROPERTIES_CODE = 502;

    static final int BORDER_PROPERTIES_CODE = 503;

    static final int PICTURE_PROPERTIES_CODE = 504;

    static final int LINE_PROPERTIES_CODE = 505;

    static final int BOX_PROPERTIES_CODE = 506;

    static final int HYPERLINK_PROPERTIES_CODE = 507;

    static final int FONT_PROPERTIES_CODE = 508;

    static final int SUBREPORT_PROPERTIES_CODE = 509;

    static final int STRING_PROPERTIES_CODE = 510;

    static final int BOOLEAN_PROPERTIES_CODE = 511;

    static final int NUMBER_PROPERTIES_CODE = 512;

    /*
     * cross-tab-specific
     */
    static final int CROSSTAB_COLUMN_PROPERTIES_CODE = 513;

    static final int CROSSTAB_ROW_PROPERTIES_CODE = 514;

    /*
     * JavaBeanProperties
     */
    static final int JAVABEAN_PROPERTIES_CODE = 515;

    /*
     * copy of <SqlSource/>
     */
    static final int SQL_SOURCE_ORA_CODE = 516;

    /*
     * ChartOptions attribute
     */
    static final int SECOND_FIELD_CODE = 517;

    /*
     * CrossTabSection
     */
    static final int CROSSTAB_SECTION_CODE = 518;

    /*
     * TextProperties
     */
    static final int TEXT_PROPERTIES_CODE = 519;

    static final int GENERAL_JAVABEAN_PROPERTIES_CODE = 520;

    /*
     * general error tags
     */
    static final int GENERIC_ERROR_CODE = 1000;

    static final int PRAGMA_Z_ORDER_CODE = 1500;

    /* chart specific */
    static final int CHART_FIELD_SELECT_CODE = 1822;

    /*
     * datasource attributes
     */
    static final int DATASOURCE_CODE = 5000;

    static final int DATASOURCE_CONFIG_CODE = 5001;

    static final int PROPERTY_CODE = 5003;

    /*
     * SQL table source tags
     */
    static final int TABLESOURCE_CODE = 5100;

    /*
     * column properties
     */
    static final int COLUMN_TAG_CODE = 5110;

    /*
     * SQL command stuff
     */
    static final int SQL_CODE = 5120;

    static final int CHART2_PROPERTIES_CODE = 5601;

    static final int DESCRIPTION_CODE = 7700;

    static final int EDIT_MASK_CODE = 7701;

    static final int DEFAULT_VALUE_CODE = 7702;

    /**
     * Base for the codes below, which are derived from it as offsets 1 to 5. Changing this value
     * shifts all six codes together.
     */
    static final int DATABASE_PROPERTIES_CODE = 18055 + 4992;

    static final int DEFAULT_VALUE_PROVIDER_CODE = DATABASE_PROPERTIES_CODE + 1;

    static final int QUERY_CODE = DATABASE_PROPERTIES_CODE + 2;

    static final int DYNAMIC_VALUE_FIELD_CODE = DATABASE_PROPERTIES_CODE + 3;

    static final int DYNAMIC_DESCRIPTION_FIELD_CODE = DATABASE_PROPERTIES_CODE + 4;

    static final int CASCADING_PARENT_CODE = DATABASE_PROPERTIES_CODE + 5;

    static final int REFERENCE_NAME_CODE = DATABASE_PROPERTIES_CODE + 6;

    static final int CHART_GROUP_PROPERTIES_CODE = 100271;

    static final int SORT_GROUP_INDEX_CODE = 100302;

    /**
     * Shared name-to-code table, filled once by the static initializer through registerCodes and
     * read by lookupCode. Other report classes add their own names through the register calls in
     * registerCodes.
     */
    protected static StringIntMap CODE_TABLE = new StringIntMap();

    // XML Document constants as constant Strings

    public static final String OPEN_ANGLE = "<";

    /**
     * Ends an opening or closing tag and its line, so each tag built with it occupies a line of
     * its own.
     */
    public static final String TAG_CLOSE_NEWLINE = ">\n";

    public static final String SLASH = "/";

    public static final String NEWLINE = "\n";

    public static final String SPACE = " ";

    public static final String QUOTE = "\"";

    public static final String EQUALS = "=";

    public static final String COLON = ":";

    /**
     * Begins with two spaces, so a comment built with it is indented one step more than an
     * unindented line.
     */
    public static final String COMMENT_OPEN = "  <!-- ";

    public static final String COMMENT_CLOSE = " -->";

    static final String NULL_TEXT = "null";

    /**
     * CDATA_OPEN and CDATA_CLOSE bracket raw text that the parser takes verbatim, without entity
     * escaping.
     */
    static final String CDATA_OPEN = "<![CDATA[";

    static final String CDATA_CLOSE = "]]>";

    public static final String QUESTION_MARK = "?";

    static final String DB_ALIAS_NAME = "alias";

    static final String DB_DLL_NAME = "dll";

    static final String DB_CATALOG_NAME = "catalog";

    static final String DB_HOST_NAME = "host";

    static final String DB_USER_NAME = "user";

    static final String DB_PASSWORD_NAME = "password";

    static final String DB_SCHEMA_NAME = "schema";

    /**
     * Used by cdataText both as the closing marker and as a regex in replaceAll. Its characters
     * have no special regex meaning outside a character class, so the pattern matches the literal
     * sequence.
     */
    private static final String CDATA_TERMINATOR = "]]>";

    /**
     * Helper function which is used to check whether a specific tag/name is can
     * be parsed with the XML parser module.
     * 
     * @param name the string representation of the name/tag
     * @return the int representation of the name/tag
     */
    public static int lookupCode(final String name) {
        // Plain lookup in CODE_TABLE. It returns whatever code was last put for the exact,
        // case-sensitive name, for example NAME_CODE for "name".
        return CODE_TABLE.get(name);
    }

    static {
        // Runs once when the class is initialized. Because of that, every call to lookupCode, even
        // the first, sees the filled table.
        registerCodes();
    }

    /**
     * Registration order: this class's own pairs first, then the names each report class
     * registers, then the formula symbols.
     */
    protected static void registerCodes() {

        CODE_TABLE.put(PRAGMA_RUN_GC_NAME, PRAGMA_RUN_GC_CODE);
        CODE_TABLE.put(PRAGMA_Z_ORDER_NAME, PRAGMA_Z_ORDER_CODE);
        CODE_TABLE.put(ERROR_TAG, ERROR_CODE);
        CODE_TABLE.put(MESSAGE_ATTR, ERROR_MESSAGE);
        CODE_TABLE.put(LEVEL_ATTR, LEVEL_CODE);
        CODE_TABLE.put(XML_VERSION, XML_VERSION_CODE);
        CODE_TABLE.put(YES_VALUE, YES_CODE);
        CODE_TABLE.put(UTF8_ENCODING, UTF8_CODE);
        CODE_TABLE.put(VERSION_ATTR, VERSION_CODE);
        CODE_TABLE.put(STANDALONE_ATTR, STANDALONE_CODE);
        CODE_TABLE.put(ENCODING_ATTR, ENCODING_CODE);
        CODE_TABLE.put(XML_NS, INET_CODE);
        CODE_TABLE.put(INET_URL, INET_URL_CODE);
        CODE_TABLE.put(ATTRIBUTE_TAG, ATTRIBUTE_CODE);
        // The root tag gets the literal code 1; no named constant holds that value.
        CODE_TABLE.put(REPORT_TAG, 1);
        CODE_TABLE.put(AREA_PAIR_TAG, AREA_PAIR_CODE);
        // The generic Area tag is registered under AREA_TYPE_CODE (23), just below the literal
        // area pair codes starting at 24.
        CODE_TABLE.put(AREA_TAG, AREA_TYPE_CODE);
        CODE_TABLE.put(SECTION_TAG, SECTION_CODE);
        CODE_TABLE.put(ELEMENT_TAG, ELEMENT_CODE);
        CODE_TABLE.put(FIELD_TAG, FIELD_CODE);
        CODE_TABLE.put(PROPERTY_FORMULA_TAG, PROPERTY_FORMULA_CODE);
        CODE_TABLE.put(REPORT_PROPERTIES_TAG, REPORT_PROPERTIES_CODE);
        CODE_TABLE.put(AREA_PAIR_PROPERTIES_TAG, AREA_PAIR_PROPERTIES_CODE);
        CODE_TABLE.put(AREA_PROPERTIES_TAG, AREA_PROPERTIES_CODE);
        CODE_TABLE.put(SECTION_PROPERTIES_TAG, SECTION_PROPERTIES_CODE);
        CODE_TABLE.put(COMMON_PROPERTIES_TAG, COMMON_PROPERTIES_CODE);
        CODE_TABLE.put(BORDER_PROPERTIES_TAG, BORDER_PROPERTIES_CODE);
        CODE_TABLE.put(PICTURE_PROPERTIES_TAG, PICTURE_PROPERTIES_CODE);
        CODE_TABLE.put(LINE_PROPERTIES_TAG, LINE_PROPERTIES_CODE);
        CODE_TABLE.put(BOX_PROPERTIES_TAG, BOX_PROPERTIES_CODE);
        CODE_TABLE.put(HYPERLINK_PROPERTIES_TAG, HYPERLINK_PROPERTIES_CODE);
        CODE_TABLE.put(FONT_PROPERTIES_TAG, FONT_PROPERTIES_CODE);
        CODE_TABLE.put(TEXT_PROPERTIES_TAG, TEXT_PROPERTIES_CODE);
        CODE_TABLE.put(SUBREPORT_PROPERTIES_TAG, SUBREPORT_PROPERTIES_CODE);
        CODE_TABLE.put(CHART_PROPERTIES_TAG, CHART_PROPERTIES_CODE);
        CODE_TABLE.put(CHART2_PROPERTIES_TAG, CHART2_PROPERTIES_CODE);
        CODE_TABLE.put(CHART_GROUP_PROPERTIES_TAG, CHART_GROUP_PROPERTIES_CODE);
        CODE_TABLE.put(CROSSTAB_PROPERTIES_TAG, CROSSTAB_PROPERTIES_CODE);
        CODE_TABLE.put(CROSSTAB_CELL_PROPERTIES_TAG, CROSSTAB_CELL_PROPERTIES_CODE);
        CODE_TABLE.put(STRING_PROPERTIES_TAG, STRING_PROPERTIES_CODE);
        CODE_TABLE.put(BOOLEAN_PROPERTIES_TAG, BOOLEAN_PROPERTIES_CODE);
        CODE_TABLE.put(NUMBER_PROPERTIES_TAG, NUMBER_PROPERTIES_CODE);
        CODE_TABLE.put(DATETIME_PROPERTIES_TAG, DATETIME_PROPERTIES_CODE);
        CODE_TABLE.put(TIME_PROPERTIES_TAG, TIME_PROPERTIES_CODE);
        CODE_TABLE.put(DATE_PROPERTIES_TAG, DATE_PROPERTIES_CODE);
        CODE_TABLE.put(GRID_LINE_FORMAT_TAG, GRID_LINE_FORMAT_CODE);
        CODE_TABLE.put(GRID_LINE_STYLE_TAG, GRID_LINE_STYLE_CODE);
        CODE_TABLE.put(CROSSTAB_COLUMN_PROPERTIES_TAG, CROSSTAB_COLUMN_PROPERTIES_CODE);
        CODE_TABLE.put(CROSSTAB_ROW_PROPERTIES_TAG, CROSSTAB_ROW_PROPERTIES_CODE);
        CODE_TABLE.put(JAVABEAN_PROPERTIES_TAG, JAVABEAN_PROPERTIES_CODE);
        CODE_TABLE.put(GENERAL_JAVABEAN_PROPERTIES_TAG, GENERAL_JAVABEAN_PROPERTIES_CODE);
        CODE_TABLE.put(CROSSTAB_SECTION_TAG, CROSSTAB_SECTION_CODE);
        CODE_TABLE.put(DATABASE_TAG, DATABASE_CODE);
        CODE_TABLE.put(SQL_SOURCE_TAG, SQL_SOURCE_CODE);
        CODE_TABLE.put(SQL_SOURCE_ORA_TAG, SQL_SOURCE_ORA_CODE);
        CODE_TABLE.put(SQL_JOIN_TAG, SQL_JOIN_CODE);
        CODE_TABLE.put(SQL_JOIN_COLUMNS_TAG, SQL_JOIN_COLUMNS_CODE);
        CODE_TABLE.put(JOIN_TAG, JOIN_CODE);
        CODE_TABLE.put(LINK_TAG, LINK_CODE);
        CODE_TABLE.put(DATASOURCE_TAG, DATASOURCE_CODE);
        CODE_TABLE.put(DATASOURCE_CONFIG_TAG, DATASOURCE_CONFIG_CODE);
        CODE_TABLE.put(PROPERTY_TAG, PROPERTY_CODE);
        CODE_TABLE.put(TABLESOURCE_TAG, TABLESOURCE_CODE);
        CODE_TABLE.put(COLUMN_TAG, COLUMN_TAG_CODE);
        CODE_TABLE.put(SQL_TAG, SQL_CODE);
        CODE_TABLE.put(REFERENCE_TAG, REFERENCE_CODE);
        CODE_TABLE.put(RECORD_SELECTION_TAG, RECORD_SELECTION_CODE);
        CODE_TABLE.put(GROUP_SELECTION_TAG, GROUP_SELECTION_CODE);
        CODE_TABLE.put(SUBREPORT_LINKS_TAG, SUBREPORT_LINKS_CODE);
        CODE_TABLE.put(SUBREPORT_LINK_TAG, SUBREPORT_LINK_CODE);
        CODE_TABLE.put(IMAGE_TAG, IMAGE_CODE);
        CODE_TABLE.put(PROMPT_VALUE_TAG, PROMPT_VALUE_CODE);
        CODE_TABLE.put(PROMPT_VALUE_DESCR_TAG, PROMPT_VALUE_DESCR_CODE);
        CODE_TABLE.put(DEFAULT_VALUE_TAG, DEFAULT_VALUE_CODE);
        CODE_TABLE.put(DEFAULT_PROMPT_VALUES_TAG, DEFAULT_PROMPT_VALUES_CODE);
        CODE_TABLE.put(DATABASE_PROPERTIES_TAG, DATABASE_PROPERTIES_CODE);
        CODE_TABLE.put(DEFAULT_VALUE_PROVIDER_TAG, DEFAULT_VALUE_PROVIDER_CODE);
        CODE_TABLE.put(QUERY_ATTR, QUERY_CODE);
        CODE_TABLE.put(DYNAMIC_VALUE_FIELD_ATTR, DYNAMIC_VALUE_FIELD_CODE);
        CODE_TABLE.put(DYNAMIC_DESCRIPTION_FIELD_ATTR, DYNAMIC_DESCRIPTION_FIELD_CODE);
        CODE_TABLE.put(CASCADING_PARENT_ATTR, CASCADING_PARENT_CODE);
        CODE_TABLE.put(REFERENCE_NAME_ATTR, REFERENCE_NAME_CODE);
        CODE_TABLE.put(COLUMN_NAMES_TAG, COLUMN_NAMES_CODE);
        CODE_TABLE.put(QUERY_FILE_TAG, QUERY_FILE_CODE);
        CODE_TABLE.put(VALUE_RANGE_LIST_TAG, VALUE_RANGE_LIST_CODE);
        CODE_TABLE.put(VALUE_RANGE_TAG, VALUE_RANGE_CODE);
        CODE_TABLE.put(SPROCS_TAG, SPROCS_CODE);
        CODE_TABLE.put(GROUP_BY_SUMMARY_TAG, GROUP_BY_SUMMARY_CODE);
        CODE_TABLE.put(SORT_GROUP_INDEX_TAG, SORT_GROUP_INDEX_CODE);
        CODE_TABLE.put(SPROC_TAG, SPROC_CODE);
        CODE_TABLE.put(QUERY_CHANGES_TAG, QUERY_CHANGES_CODE);
        // Literal codes for the area tags, laid out so that each pair's header and footer follow
        // the pair code.
        CODE_TABLE.put(PAGE_AREA_PAIR_TAG, 24);
        CODE_TABLE.put(REPORT_AREA_PAIR_TAG, 27);
        CODE_TABLE.put(GROUP_AREA_PAIR_TAG, 30);
        CODE_TABLE.put(DETAIL_AREA_TAG, 33);
        CODE_TABLE.put(PAGE_HEADER_TAG, 25);
        CODE_TABLE.put(PAGE_FOOTER_TAG, 26);
        CODE_TABLE.put(REPORT_HEADER_TAG, 28);
        CODE_TABLE.put(REPORT_FOOTER_TAG, 29);
        CODE_TABLE.put(GROUP_HEADER_TAG, 31);
        CODE_TABLE.put(GROUP_FOOTER_TAG, 32);
        CODE_TABLE.put(DETAIL_TAG, 34);
        CODE_TABLE.put(COLUMN_NAME_ATTR, COLUMN_NAME_CODE);
        CODE_TABLE.put(XMLNS_ATTR, XMLNS_CODE);
        CODE_TABLE.put(TYPE_ATTR, TYPE_CODE);
        CODE_TABLE.put(NAME_ATTR, NAME_CODE);
        // VALUE_ATTR and URL_ATTR (below) share code VALUE_CODE through the URL_CODE alias.
        CODE_TABLE.put(VALUE_ATTR, VALUE_CODE);
        CODE_TABLE.put(DESCRIPTION_TAG, DESCRIPTION_CODE);
        CODE_TABLE.put(SHORT_NAME_ATTR, SHORT_NAME_CODE);
        CODE_TABLE.put(VALUE_TYPE_ATTR, VALUE_TYPE_CODE);
        CODE_TABLE.put(PROPERTY_TYPE_ATTR, PROPERTY_TYPE_CODE);
        CODE_TABLE.put(OPERATION_ATTR, OPERATION_CODE);
        CODE_TABLE.put(PROPERTIES_TAG, PROPERTIES_CODE);
        CODE_TABLE.put(SUMMARY_TYPE_ATTR, SUMMARY_TYPE_CODE);
        CODE_TABLE.put(RESET_FIELD_ATTR, RESET_FIELD_CODE);
        CODE_TABLE.put(CHANGE_FIELD_ATTR, CHANGE_FIELD_CODE);
        CODE_TABLE.put(SUMMARY_NTH_ATTR, SUMMARY_NTH_CODE);
        CODE_TABLE.put(CHART_FIELD_SELECT_ATTR, CHART_FIELD_SELECT_CODE);
        CODE_TABLE.put(FIELD_ATTR, FIELD_ATTR_CODE);
        CODE_TABLE.put(SECOND_FIELD_ATTR, SECOND_FIELD_CODE);
        CODE_TABLE.put(COUNT_ATTR, COUNT_CODE);
        CODE_TABLE.put(ROWS_COUNT_ATTR, ROWS_COUNT_CODE);
        CODE_TABLE.put(CELLS_COUNT_ATTR, CELLS_COUNT_CODE);
        CODE_TABLE.put(COLS_COUNT_ATTR, COLS_COUNT_CODE);
        CODE_TABLE.put(ALIAS_ATTR, ALIAS_CODE);
        CODE_TABLE.put(DLL_ATTR, DLL_CODE);
        CODE_TABLE.put(CATALOG_ATTR, CATALOG_CODE);
        CODE_TABLE.put(HOST_ATTR, HOST_CODE);
        CODE_TABLE.put(USER_ATTR, USER_CODE);
        CODE_TABLE.put(PASSWORD_ATTR, PASSWORD_CODE);
        CODE_TABLE.put(SCHEMA_ATTR, SCHEMA_CODE);
        // Registered with URL_CODE, which equals VALUE_CODE, so this repeats the value code under
        // a second name.
        CODE_TABLE.put(URL_ATTR, URL_CODE);
        CODE_TABLE.put(GROUP_NUMBER_ATTR, GROUP_NUMBER_CODE);
        CODE_TABLE.put(RESET_GROUP_NUMBER_ATTR, RESET_GROUP_NUMBER_CODE);
        CODE_TABLE.put(GROUP_NUMBER_TYPE_ATTR, GROUP_NUMBER_TYPE_CODE);
        // Registered with a literal code that has no named constant in this class, so a search for
        // constants will not find it.
        CODE_TABLE.put("execute on db", 18273);
        CODE_TABLE.put(SORT_TYPE_ATTR, SORT_TYPE_CODE);
        CODE_TABLE.put(ALLOW_MULTIPLE_VALUES_ATTR, ALLOW_MULTIPLE_VALUES_CODE);
        CODE_TABLE.put(ALLOW_EDITING_ATTR, ALLOW_EDITING_CODE);
        CODE_TABLE.put(DESCRIPTION_ONLY_ATTR, DESCRIPTION_ONLY_CODE);
        CODE_TABLE.put(DISCRETE_OR_RANGE_ATTR, DISCRETE_OR_RANGE_CODE);
        CODE_TABLE.put(PROMPT_TEXT_ATTR, PROMPT_TEXT_CODE);
        CODE_TABLE.put(USE_RANGE_ATTR, USE_RANGE_CODE);
        CODE_TABLE.put(FROM_TABLE_ATTR, FROM_TABLE_CODE);
        CODE_TABLE.put(TO_TABLE_ATTR, TO_TABLE_CODE);
        CODE_TABLE.put(COLUMN_ATTR, COLUMN_CODE);
        CODE_TABLE.put(ID_ATTR, ID_CODE);
        CODE_TABLE.put(MIN_RANGE_ATTR, MIN_RANGE_CODE);
        CODE_TABLE.put(MAX_RANGE_ATTR, MAX_RANGE_CODE);
        CODE_TABLE.put(EDIT_MASK_ATTR, EDIT_MASK_CODE);
        CODE_TABLE.put(FORMULA_ATTR, FORMULA_CODE);
        CODE_TABLE.put(MASK_ATTR, MASK_CODE);
        CODE_TABLE.put(QUERY_CHANGE_ATTR, QUERY_CHANGE_CODE);
        CODE_TABLE.put(SHOW_AS_PERCENT_ATTR, SHOW_AS_PERCENT_CODE);
        CODE_TABLE.put(SPROC_PARAMETER_NAME_ATTR, SPROC_PARAMETER_NAME_CODE);
        CODE_TABLE.put(PROMPT_VALUE_ATTR, PROMPT_VALUE_TEXT_CODE);
        CODE_TABLE.put(PROMPT_VALUE_DESCR_ATTR, PROMPT_VALUE_DESCR_TEXT_CODE);
        CODE_TABLE.put(FORMULA_TYPE_ATTR, FORMULA_TYPE_CODE);
        CODE_TABLE.put(BASIC_SYNTAX_ATTR, BASIC_SYNTAX_CODE);
        CODE_TABLE.put(PARAMETER_ATTR, PARAMETER_CODE);
        CODE_TABLE.put(TABLESOURCE_NAME_ATTR, TABLESOURCE_NAME_CODE);
        CODE_TABLE.put(DATA_SOURCE_NAME_ATTR, DATA_SOURCE_NAME_CODE);
        // Put last among this class's own names. It uses the same "Error" text as ERROR_TAG but
        // pairs it with GENERIC_ERROR_CODE.
        CODE_TABLE.put(ERROR_TAG_2, GENERIC_ERROR_CODE);

        // Register all other classes/util lib properties
        ReportSettings.registerProperties(CODE_TABLE);
        // Each call lets another report class add its own names to the same table. They run only
        // after all of this class's pairs are in.
        ReportDatabase.registerFieldTypes(CODE_TABLE);
        ReportField.registerNames(CODE_TABLE);
        AreaPairRenderer.registerAttributeNames(CODE_TABLE);
        ValueRangeList.registerKeys(CODE_TABLE);
        GroupBySummary.registerKeys(CODE_TABLE);
        ReportElement.registerTypeNames(CODE_TABLE);
        ChartGroup.registerTypeNames(CODE_TABLE);
        ChartOptions.registerKeys(CODE_TABLE);
        CrossTab.registerTypeNames(CODE_TABLE);
        GridLineFormat.registerKeys(CODE_TABLE);
        // Formula parameter code extensions
        CODE_TABLE.putAll(FormulaProperties.symbolTable);
    }

    /**
     * Writes a report to a PrintWriter and closes the writer afterwards.
     * 
     * @param out the PrintWriter to write to
     * @param engine the ReportEngine instance to be written
     * @throws ReportException2 if something goes wrong while writing element
     *             properties
     */
    public static void writeReport(final PrintWriter out, final ReportEngine engine) throws ReportException2 {
        // Null checks on the writer, engine and reportData run before anything is printed, so a
        // failed check leaves the writer untouched.
        if (out == null) {
            throw new NullPointerException("PrintWriter is null");
        }
        if (engine == null) {
            throw new NullPointerException("engine is null");
        }
        if (engine.reportData == null) {
            throw new NullPointerException("engine.renderer is null");
        }
        // Gives every header section and then every footer section of each area pair a level index
        // from one running counter. For example, pair 0 with two header sections and one footer
        // section gets 0, 1, 2, and pair 1's first header section gets 3.
        final AreaPairRenderer[] areaPairs = engine.reportData.getGroups();
        int sectionIndex = 0;
        for (int indexPair = 0; indexPair < areaPairs.length; indexPair++) {
            // A missing pair, header or header section array raises java.lang.Error rather than an
            // exception. Callers that catch only ReportException2 or Exception will not catch it.
            if (areaPairs[indexPair] == null) {
                throw new Error("engine.renderer.areaPairs[i]==null");
            }
            if (areaPairs[indexPair].header == null) {
                throw new Error("engine.renderer.areaPairs[i].headerLink==null");
            }
            if (areaPairs[indexPair].header.sections == null) {
                throw new Error("engine.renderer.areaPairs[i].headerLink.sections==null");
            }
            for (int i = 0; i < areaPairs[indexPair].header.sections.length; i++) {
                areaPairs[indexPair].header.sections[i].setLevelIndex(sectionIndex++);
            }
            // Footers are optional; a pair without one adds no indices, and numbering continues
            // with the next pair's header.
            if (areaPairs[indexPair].footer != null) {
                for (int i = 0; i < areaPairs[indexPair].footer.sections.length; i++) {
                    areaPairs[indexPair].footer.sections[i].setLevelIndex(sectionIndex++);
                }
            }
        }
        // The root element sits at indent level 0, and all of its children are written at level 1.
        final int indent = 0;
        // Prints the declaration followed by a blank line: <?xml version="1.0" encoding="UTF-8"
        // standalone="yes" ?>. Note the space before the question mark.
        out.print("<?xml" + SPACE + VERSION_ATTR + EQUALS + QUOTE + XML_VERSION + QUOTE + SPACE + ENCODING_ATTR + EQUALS + QUOTE + UTF8_ENCODING + QUOTE + SPACE + STANDALONE_ATTR + EQUALS + QUOTE + YES_VALUE + QUOTE + SPACE + QUESTION_MARK + ">" + NEWLINE + NEWLINE);
        try {
            // Link numbers start at 1 and run across all chart groups of the report, not per
            // group. Two groups with two links each get 1, 2 and then 3, 4.
            int referenceCount = 1;
            // Walks every container and its element list, looking only at elements of type 39 for
            // link numbering.
            final ArrayList list = engine.reportData.getReportElements();
            for (int indexContainer = 0, l = list.size(); indexContainer < l; indexContainer++) {
                final ReportContainer container = (ReportContainer)list.get(indexContainer);
                if (container.getElements() != null) {
                    for (int indexElement = 0, elCount = container.getElementList().size(); indexElement < elCount; indexElement++) {
                        final ReportElement el = container.getElementList().get(indexElement);
                        // 39 is the element type of a chart group
                        if (el.type == 39) {
                            // The cast relies on type 39 meaning a ChartGroup. Any
                            // ClassCastException that occurs is caught below and recorded.
                            ChartGroup cg = (ChartGroup)el;
                            // Clears linkId on every prompt field of the group's subreport first.
                            // Fields that are not linked in this pass are therefore left null, not
                            // holding a number from before.
                            ReportDatabase fields = cg.getReportContext().getFields();
                            for (int index = 0; index < fields.getPromptFieldCount(); index++) {
                                fields.getPromptField(index).linkId = null;
                            }
                            for (int indexLink = 0; indexLink < cg.links.length; indexLink++) {
                                PromptField pf = cg.links[indexLink].getSubreport();
                                // The link and its subreport prompt field receive the same number,
                                // which is how the two are paired up for later output.
                                cg.links[indexLink].setParamIndex(referenceCount);
                                pf.linkId = new Integer(referenceCount);
                                referenceCount++;
                            }
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // A failure during numbering is recorded on the report data instead of stopping the
            // write, so the document is still produced with whatever numbering succeeded.
            engine.reportData.recordError(e);
        }
        // Opens the root element with the XML_NS prefix bound to INET_URL, plus version attributes
        // and the report id. intToString never returns an empty string, so buildAttribute never
        // omits these numeric attributes.
        out.print(OPEN_ANGLE + XML_NS + COLON + REPORT_TAG + buildAttribute(XMLNS_ATTR + COLON + XML_NS, INET_URL) + buildAttribute("major_version", intToString(engine.reportData.getDataContext().getXmlMajorVersion())) + buildAttribute("minor_version", intToString(engine.reportData.getDataContext().getXmlMinorVersion())) + buildAttribute("major_xml_version", String.valueOf(ReportEngine.getMajorVersion())) + buildAttribute("minor_xml_version", String.valueOf(ReportEngine.getMinorVersion())) + buildAttribute(ID_ATTR, intToString(engine.reportData.id))
                + TAG_CLOSE_NEWLINE);
        // Child order in the document: cache, fields, report header and footer property formulas,
        // data context properties, then area pairs.
        engine.reportData.getCache().writeXml(out, indent + 1);
        // Fields are written before the area pairs, which reference them by name.
        ReportDatabase.writeFields(out, engine, indent + 1);
        final PropertyFormula headerFormula = engine.reportData.getReportHeaderSection();
        // A header formula is written only if its identifier is non-null and not blank after
        // trimming; an identifier of "  " is skipped.
        if ((headerFormula != null) && (headerFormula.getIdentifier() != null) && (headerFormula.getIdentifier().trim().length() != 0)) {
            headerFormula.writeField(out, indent + 1);
        }
        final PropertyFormula footerFormula = engine.reportData.getReportFooterSection();
        // Same rule as for the header formula: a blank or missing identifier means no output.
        if ((footerFormula != null) && (footerFormula.getIdentifier() != null) && (footerFormula.getIdentifier().trim().length() != 0)) {
            footerFormula.writeField(out, indent + 1);
        }
        // Report-level properties from the data context follow the fields and formulas.
        engine.reportData.getDataContext().writeProperties(out, indent + 1);
        // The area pairs come last inside the root element, in getGroups order.
        writeAreaPairs(out, engine, indent + 1);
        // Each subreport entry is cast to ChartGroup to reach its engine. Only subreports with a
        // non-null subreport link are written, each through ResourceStore under its own report id
        // rather than into this document.
        ArrayList subReports = engine.reportData.subReports;
        if (subReports != null) {
            for (int subIndex = 0; subIndex < engine.reportData.subReports.size(); subIndex++) {
                ReportEngine subReport = ((ChartGroup)subReports.get(subIndex)).getReportContext();
                if (subReport.findSubreportLink() != null) {
                    try {
                        ResourceStore.writeSubReport(subReport, subReport.reportData.id);
                    } catch (IOException exc) {
                        // An IOException from a subreport write is wrapped in ReportIOException
                        // and propagates. Because this happens before the closing tag and close,
                        // the writer is then left open and the document unfinished.
                        throw new ReportIOException(exc);
                    }
                }
            }
        }
        // Closes the root element. This is the last output this method writes.
        out.print(OPEN_ANGLE + SLASH + XML_NS + COLON + REPORT_TAG + TAG_CLOSE_NEWLINE);
        out.flush(); // no error checks
        out.close(); // no error checks
        // Runs only after the closing tag has been written and the writer flushed and closed.
        ReportTranslationFactory.apply(engine, engine.reportData.getLayoutEngine());
    }

    /**
     * Writes each area pair in array order with the flag set to true. writeReport has already
     * thrown for any null entry before calling this.
     */
    private static void writeAreaPairs(final PrintWriter out, final ReportEngine engine, final int indentLevel) throws ReportException2 {
        final AreaPairRenderer[] areaPairs = engine.reportData.getGroups();
        for (int i = 0; i < areaPairs.length; i++) {
            areaPairs[i].writeAreaPair(out, indentLevel, true);
        }
    }

    /**
     * Appends one self-closing Reference element for a field to sb. Property formula fields are
     * rejected with IllegalArgumentException, and indentLevel sets the leading indent.
     */
    static void appendFieldReference(final StringBuilder sb, final int indentLevel, final ReportField field, final String referenceTagName) {
        // 13 = formula field, 3 = property formula
        if ((field.type == 13) && (((PropertyFormula)field).formulaType == 3)) {
            throw new IllegalArgumentException("writeFieldReference is not allowed for property formula fields");
        }
        // Every reference carries name and type attributes. buildAttribute drops either one if its
        // value is null or empty.
        final String indent = ReportHelper.getIndent(indentLevel);
        sb.append(indent + OPEN_ANGLE + REFERENCE_TAG + buildAttribute(NAME_ATTR, referenceTagName) + buildAttribute(TYPE_ATTR, field.getTypeName()));
        // 10 = special field, 12 = group number field
        if ((field.type == 10) || (field.type == 12) || ((field.name == null) || (field.name.length() <= 0))) {
            // Special fields (type 10), group number fields (type 12) and fields without a name go
            // through this branch. An unnamed field of any other type gets no value or id
            // attribute at all.
            if (field.type == 10) {
                String operationName = "";
                // An operation index at or beyond fieldOrderMap.length leaves operationName empty,
                // and buildAttribute then omits the value attribute entirely.
                if (((SpecialField)field).operation < ReportFactory.fieldOrderMap.length) {
                    // Operation 14 is written as the FileName constant name instead of the name
                    // returned by getOperationName.
                    operationName = ((SpecialField)field).getOperationName();
                    if (((SpecialField)field).operation == 14) {
                        operationName = SpecialField.SpecialFieldType.FileName.name();
                    }
                }
                sb.append(buildAttribute(VALUE_ATTR, operationName));
            } else if (field.type == 12) {
                // A group number field is identified by its format index in an id attribute, e.g.
                // index 2 gives id="2", instead of by a value name.
                int fieldId = ((GroupNumberField)field).getFormat().getIndex();
                sb.append(buildAttribute(ID_ATTR, "" + fieldId));
            }
        } else {
            // Both hidden and visible named fields write their qualified name as value. Only
            // hidden ones with valueType 9 or 15 also get printSection.
            if (field.hidden) {
                sb.append(buildAttribute(VALUE_ATTR, field.getQualifiedName()));
                if ((field.valueType == 9) || (field.valueType == 15)) {
                    sb.append(buildAttribute(PRINT_SECTION_ATTR, intToString(field.getFormat().getPrintSection())));
                }
            } else {
                sb.append(buildAttribute(VALUE_ATTR, field.getQualifiedName()));
            }
        }
        // Closes the element as self-closing and ends the line.
        sb.append(SLASH + TAG_CLOSE_NEWLINE);
    }

    /**
     * Returns ' name="value"', with the value passed through XmlUtil.escape and a leading space,
     * so results can be concatenated straight after a tag name. buildAttribute("id", "7") gives '
     * id="7"'. A null or empty value yields "" so the attribute is left out, while a null or empty
     * name throws IllegalStateException.
     */
    public static String buildAttribute(final String name, final String value) {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalStateException("XML generation failed");
        }
        if ((value != null) && (value.length() > 0)) {
            return SPACE + name + EQUALS + QUOTE + XmlUtil.escape(value) + QUOTE;
        } else {
            return "";
        }
    }

    /**
     * Same rule as buildAttribute, but appends straight to sb and adds nothing for a null or empty
     * value.
     */
    static void appendAttribute(final StringBuilder sb, final String name, final String value) {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalStateException("XML generation failed");
        }
        if ((value != null) && (value.length() > 0)) {
            sb.append(SPACE).append(name).append(EQUALS).append(QUOTE).append(XmlUtil.escape(value)).append(QUOTE);
        }
    }

    /**
     * Same rule as buildAttribute, but prints straight to the writer; a null or empty value prints
     * nothing.
     */
    static void printAttribute(final PrintWriter out, final String name, final String value) {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalStateException("XML generation failed");
        }
        if ((value != null) && (value.length() > 0)) {
            out.print(SPACE + name + EQUALS + QUOTE + XmlUtil.escape(value) + QUOTE);
        }
    }

    /**
     * Appends a complete self-closing element that holds the value in a value attribute. Unlike
     * the attribute helpers it writes an empty string too, e.g. indent + '<Sql value=""/>', and
     * skips only null. The indent is computed before the name check, but nothing is appended if
     * the check throws.
     */
    static void appendValueElement(final StringBuilder sb, final int indentLevel, final String elementName, final String value) {
        final String indent = ReportHelper.getIndent(indentLevel);
        if ((elementName == null) || (elementName.length() == 0)) {
            throw new IllegalStateException("XML generation failed");
        }
        if (value != null) {
            sb.append(indent + OPEN_ANGLE + elementName + SPACE + VALUE_ATTR + EQUALS + QUOTE + XmlUtil.escape(value) + QUOTE + SLASH + TAG_CLOSE_NEWLINE);
        }
    }

    /**
     * Produces "true" or "false", the same text Boolean.toString gives.
     */
    static String printBoolean(boolean val) {
        return val ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    }

    /**
     * Decimal form with a leading minus for negatives, e.g. -5 gives "-5". It never returns an
     * empty string.
     */
    static String intToString(int val) {
        return Integer.toString(val);
    }

    /**
     * Uses Double.toString, so 1.0 becomes "1.0" and 1e7 becomes "1.0E7", with scientific notation
     * for large or small magnitudes.
     */
    static String printDouble(double val) {
        return Double.toString(val);
    }

    /**
     * Escape the text for XML handling.
     * 
     * @param text the text to handle
     * @return the CDATA section
     */
    public static String cdataText(String text) {
        // Null is treated as empty text and gives <TextData><![CDATA[]]></TextData>.
        if (text == null) {
            text = "";
        }
        StringBuilder cdata = new StringBuilder();
        StringBuilder result = new StringBuilder();

        // Make sure the newlines have a consistent encoding
        String textFiltered = text.replaceAll("\r\n", "\n");
        // Text with characters that are not allowed in XML is written as base64
        for (int i = 0; i < textFiltered.length(); i++) {
            // A single disallowed character anywhere switches the whole text to the encoded form.
            // No partial escaping is done.
            if (isInvalidXmlChar(textFiltered.charAt(i))) {
                return base64CdataText(textFiltered);
            }
        }
        // Split the text by the CDATA section ending
        String textSplit = textFiltered.replaceAll(CDATA_TERMINATOR, "\\]\\]\\]\\]><!\\[CDATA\\[>");
        cdata.append(CDATA_OPEN).append(textSplit).append(CDATA_TERMINATOR);
        // Wraps the CDATA section in an element named after the TextData constant of ReportTag.
        result.append("<").append(ReportTag.TextData.name()).append(">").append(cdata)
                .append("<").append(SLASH).append(ReportTag.TextData.name()).append(">");
        return result.toString();
    }

    /**
     * Encodes the UTF-8 bytes of the text with StreamUtils.encodeBytes and marks the TextData
     * element with base64="true", so a reader knows to decode the CDATA content instead of using
     * it as text.
     */
    private static String base64CdataText(String text) {
        StringBuilder result = new StringBuilder();
        try {
            String base64Text = StreamUtils.encodeBytes(text.getBytes("utf8"));
            result.append("<").append(ReportTag.TextData.name()).append(" base64=\"true\">")
                    .append(CDATA_OPEN).append(base64Text).append(CDATA_TERMINATOR)
                    .append("<").append(SLASH).append(ReportTag.TextData.name()).append(">");
        } catch (UnsupportedEncodingException ex) { // not possible for utf8
            // If the encoding is rejected, the stack trace is printed and the builder is still
            // empty, so the method returns "".
            ReportHelper.printStackTrace(ex);
        }
        return result.toString();
    }

    /**
     * Checks whether a character cannot be written as plain XML text. Allowed are
     * tab, newline, carriage return, the ranges #x20-#xD7FF (without #x7F-#x84 and
     * #x86-#x9F) and #xE000-#xFFFD.
     * 
     * @param codePoint the character to check
     * @return true if the given character cannot be used inside xml.
     */
    private static boolean isInvalidXmlChar(char codePoint) {
        // Works on one UTF-16 char, so each surrogate half falls outside every allowed range. Any
        // character above U+FFFF therefore counts as invalid and sends the text to the encoded
        // form. For example, 0x85 and 0x20 are allowed, while 0x0, 0x7F and 0xFFFE are not.
        return !(codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
                || (codePoint >= 0x20 && codePoint <= 0xD7FF
                && !(codePoint >= 0x7F && codePoint <= 0x84)
                && !(codePoint >= 0x86 && codePoint <= 0x9F))
                || (codePoint >= 0xE000 && codePoint <= 0xFFFD));
    }
}
