/*
 * Maps formula function and constant names to integer ids, stores type signatures per id, and
 * works out the return type of a call from its argument type codes. Three static initializers fill
 * the shared tables when the class loads. register fills nameIds and idNames, the option phrases
 * go into optionCodes, and addSignature fills the signatures array. resolveId gives a reflected
 * method a free id between 1600 and 1999 when its name is unknown. resolveReturnType picks the
 * first stored signature whose parameter codes fit the call, and main walks the whole signature
 * table as a self-check. All state is static and shared by every caller.
 */
package com.inet.report.formula.functions;

import com.inet.report.error.ErrorCode;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.UserDefinedFunction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the tables belong to the class rather than to an instance. The JVM
 * runs the static initializers before any method can be called from outside, so they are filled by
 * then.
 */
public class FunctionRegistry {

    /**
     * Id that signatures[0] stands for, so the list for an id lives at signatures[id - minId].
     * addSignature lowers it when a smaller id arrives and shifts the existing entries up by the
     * difference. No statically registered signature has an id below 1000, so it stays 1000 after
     * class loading.
     */
    private static int minId = 1000;

    /**
     * Step size for growing the table. addSignature enlarges signatures only in multiples of this
     * value, so the table length stays a multiple of 100.
     */
    private static int growStep = 100;

    /**
     * Table indexed by id - minId. Each slot is null or holds a list of signatures, and each
     * signature is the return code at index 0 followed by one code per parameter. It must stay
     * declared above the static blocks: static initializers run in source order, so an initializer
     * placed after them would replace the filled table with an empty one.
     */
    private static int[][][] signatures = new int[0][][];

    /**
     * ID_RESERVED The id is reserved per default and can not be overwritten
     */
    public static final int ID_NOT_FOUND = -1, ID_RESERVED = -2, ID_OUT_OF_RANGE = -3;

    /**
     * Pseudo codes that appear only inside signatures. matchArgument accepts any argument code
     * below 128 for TYPE_SMALL_INT and every code for TYPE_ANY. TYPE_ANY_ARG is only ever used at
     * index 0 as a return code, and matchArgument gives it no special handling.
     */
    public static final int TYPE_SMALL_INT = 990, TYPE_ANY = 993, TYPE_ANY_ARG = 999;

    /**
     * Name-to-id lookup read by idOf. Many names may share one id, and a name passed to register
     * twice keeps only its last id.
     */
    private static HashMap<String, Integer> nameIds = new HashMap<String, Integer>();

    /**
     * Reverse lookup read by nameOf, maxId, resolveId and main. An id shared by several names
     * keeps only the name registered last, so nameOf(1100) returns "today", not "currentdate".
     */
    private static HashMap<Integer, String> idNames = new HashMap<Integer, String>();

    /**
     * The string constants give callers named handles for the lowercase keys passed to register in
     * the first static block. idOf looks up the string value, not the constant's name, so renaming
     * a constant changes nothing, but changing its value breaks the match with the registered key.
     */
    public static final String ABS = "abs";

    public static final String ASC = "asc";

    public static final String ASCW = "ascw";

    public static final String ATN = "atn";

    public static final String BYTETOTEXT = "bytetotext";

    public static final String CBOOL = "cbool";

    public static final String CCUR = "ccur";

    public static final String CDATE = "cdate";

    public static final String CDATETIME = "cdatetime";

    public static final String CDBL = "cdbl";

    public static final String CHR = "chr";

    public static final String CHRW = "chrw";

    public static final String CONTENTLOCALE = "contentlocale";

    public static final String COS = "cos";

    public static final String CSTR = "cstr";

    public static final String CTIME = "ctime";

    /**
     * Both aliases are registered with id 1100, so idOf returns the same id for either and the
     * signature list for 1100 serves both.
     */
    public static final String CURRENTDATE = "currentdate", TODAY = "today";

    public static final String CURRENTTIME = "currenttime";

    public static final String CURRENTDATETIME = "currentdatetime";

    /**
     * Both strings are registered under 1510. That id gets the zero-argument signature {6}, so
     * either name resolves to code 6 when called without arguments.
     */
    public static final String CURRENTDRILLDOWNLEVEL = "currentdrilldownlevel", DRILLDOWNGROUPLEVEL =
            "drilldowngrouplevel";

    public static final String DATADATE = "datadate";

    public static final String DATATIME = "datatime";

    public static final String DATATIMEZONE = "datatimezone";

    public static final String DATE = "date";

    public static final String DATEADD = "dateadd";

    public static final String DATEDIFF = "datediff";

    public static final String DATEPART = "datepart";

    public static final String DATESERIAL = "dateserial";

    public static final String DATETIME = "datetime";

    public static final String DATEVALUE = "datevalue";

    public static final String DATETIMEVALUE = "datetimevalue";

    public static final String DATETIMETODATE = "datetimetodate";

    public static final String DATETIMETOTIME = "datetimetotime";

    /**
     * These values equal YEARMONTHDAY, DAYMONTHYEAR and MONTHDAYYEAR further down. Each string is
     * registered twice, first with 2210, 2211 and 2212 and later with 2046, 2047 and 2048. idOf
     * therefore reports the later ids, while nameOf(2210) still returns "yearmonthday".
     */
    public static final String DATE_YEAR_MONTH_DAY = "yearmonthday", DATE_DAY_MONTH_YEAR = "daymonthyear",
            DATE_MONTH_DAY_YEAR = "monthdayyear";

    public static final String DATETIMETOSECONDS = "datetimetoseconds";

    public static final String DATETO2000 = "dateto2000";

    public static final String DATETIMETO2000 = "datetimeto2000";

    public static final String DTSTODATE = "dtstodate";

    public static final String DTSTODATETIME = "dtstodatetime";

    public static final String DTSTOSECONDS = "dtstoseconds";

    public static final String DTSTOTIMEFIELD = "dtstotimefield";

    public static final String DTSTOTIMESTRING = "dtstotimestring";

    public static final String DTSTO2000 = "dtsto2000";

    public static final String DAY = "day";

    public static final String DAYOFWEEK = "dayofweek";

    public static final String EXP = "exp";

    public static final String EXTRACTSTRING = "extractstring";

    public static final String FILEAUTHOR = "fileauthor";

    public static final String FILECREATIONDATE = "filecreationdate";

    public static final String FILEFORMAT = "fileformat";

    public static final String FIX = "fix";

    public static final String FILENAME = "filename";

    public static final String FRACCRECTURNOVER = "fraccrecturnover";

    public static final String FRCASHFLOWVSTOTALDEBT = "frcashflowvstotaldebt";

    public static final String FRCURRENTRATIO = "frcurrentratio";

    public static final String FRDEBTEQUITYRATIO = "frdebtequityratio";

    public static final String FRDIVIDENDYIELD = "frdividendyield";

    public static final String FREARNINGSPERCOMMONSHARE = "frearningspercommonshare";

    public static final String FREQUITYVSTOTALASSETS = "frequityvstotalassets";

    public static final String FRGROSSPROFITMARGIN = "frgrossprofitmargin";

    public static final String FRINTERESTCOVERAGE = "frinterestcoverage";

    public static final String FRINVENTORYTURNOVER = "frinventoryturnover";

    public static final String FRNETPROFITMARGIN = "frnetprofitmargin";

    public static final String FROPERATINGPROFITMARGIN = "froperatingprofitmargin";

    public static final String FRPRICEEARNINGSRATIO = "frpriceearningsratio";

    public static final String FRQUICKRATIO = "frquickratio";

    public static final String FRRETURNONCOMMONEQUITY = "frreturnoncommonequity";

    public static final String FRRETURNONEQUITY = "frreturnonequity";

    public static final String FRRETURNONINVESTEDCAPITAL = "frreturnoninvestedcapital";

    public static final String FRRETURNONNETFIXEDASSETS = "frreturnonnetfixedassets";

    public static final String FRRETURNONTOTALASSETS = "frreturnontotalassets";

    public static final String GROUPNUMBER = "groupnumber";

    public static final String GROUPSELECTION = "groupselection";

    public static final String HASVALUE = "hasvalue";

    public static final String HOUR = "hour";

    public static final String INREPEATEDGROUPHEADER = "inrepeatedgroupheader";

    public static final String INSTR = "instr";

    public static final String INSTRREV = "instrrev";

    public static final String INT = "int";

    public static final String ISNULL = "isnull";

    public static final String ISNUMERIC = "isnumeric";

    public static final String ISDATE = "isdate";

    public static final String ISDATETIME = "isdatetime";

    public static final String ISTIME = "istime";

    public static final String LCASE = "lcase";

    public static final String LEFT = "left";

    public static final String LENGTH = "length";

    public static final String LEN = "len";

    public static final String LOG = "log";

    public static final String LOOKSLIKE = "lookslike";

    public static final String LOWERCASE = "lowercase";

    public static final String LTRIM = "ltrim";

    public static final String MATCHES = "matches";

    public static final String MID = "mid";

    public static final String MINUTE = "minute";

    public static final String MODIFICATIONDATE = "modificationdate";

    public static final String MODIFICATIONTIME = "modificationtime";

    public static final String MONTH = "month";

    public static final String MONTHNAME = "monthname";

    public static final String NEXT = "next";

    public static final String NEXTISNULL = "nextisnull";

    public static final String NEXTVALUE = "nextvalue";

    public static final String NOW = "now";

    public static final String NUMERICTEXT = "numerictext";

    public static final String ONFIRSTRECORD = "onfirstrecord", ONLASTRECORD = "onlastrecord",
            AFTERLASTDETAIL = "afterlastdetail";

    public static final String PAGENUMBER = "pagenumber";

    public static final String ACTUALPAGENUMBER = "actualpagenumber";

    public static final String PAGENOFM = "pagenofm";

    public static final String PICTURE = "picture";

    public static final String PREVIOUS = "previous";

    public static final String PREVIOUSISNULL = "previousisnull";

    public static final String PREVIOUSVALUE = "previousvalue";

    public static final String PRINTDATE = "printdate";

    public static final String PRINTTIME = "printtime";

    public static final String PRINTTIMEZONE = "printtimezone";

    public static final String PROPERCASE = "propercase";

    public static final String RECORDNUMBER = "recordnumber", RECORDCOUNT = "recordcount";

    public static final String RECORDSELECTION = "recordselection";

    public static final String REMAINDER = "remainder";

    public static final String REPLACE = "replace";

    public static final String REPLICATESTRING = "replicatestring";

    public static final String REPORTCOMMENTS = "reportcomments";

    public static final String REPORTTITLE = "reporttitle";

    public static final String RIGHT = "right";

    public static final String RND = "rnd";

    public static final String ROUND = "round";

    public static final String RTRIM = "rtrim";

    public static final String SECOND = "second";

    public static final String SECTIONPOSITION = "sectionposition";

    public static final String SELECTIONLOCALE = "selectionlocale";

    public static final String SGN = "sgn";

    public static final String SIN = "sin";

    public static final String SOUNDEX = "soundex";

    public static final String SPACE = "space";

    public static final String SPLIT = "split";

    public static final String SQR = "sqr";

    public static final String STRCMP = "strcmp";

    public static final String STRREVERSE = "strreverse";

    public static final String TAN = "tan";

    public static final String TEXTFROMFILE = "textfromfile";

    public static final String TIME = "time", TIMER = "timer", TIMESERIAL = "timeserial", TIMEVALUE = "timevalue";

    public static final String TONUMBER = "tonumber";

    public static final String TOTALPAGECOUNT = "totalpagecount";

    public static final String TOTEXT = "totext";

    public static final String TOTEXTFIXED = "totextfixed";

    public static final String TOWORDS = "towords";

    public static final String TRIM = "trim";

    public static final String TRIMLEFT = "trimleft";

    public static final String TRIMRIGHT = "trimright";

    public static final String TRUNCATE = "truncate";

    public static final String UCASE = "ucase";

    public static final String UPPERCASE = "uppercase";

    public static final String USERNAME = "username";

    public static final String VAL = "val";

    public static final String WEEKDAY = "weekday";

    public static final String WEEKDAYNAME = "weekdayname";

    public static final String YEAR = "year";

    public static final String BYTESFROMFILE = "bytesfromfile";

    public static final String TRANSLATE = "translate";

    public static final String TRANSLATEFIXED = "translatefixed";

    public static final String ESCAPE = "escape";

    public static final String LBOUND = "lbound";

    public static final String ISARRAY = "isarray";

    public static final String DEBUG = "debug";

    public static final String INDEXOF = "indexof";

    public static final String SERVERNAME = "servername";

    public static final String UNESCAPE = "unescape";

    public static final String DEFAULTCURRENCYSYMBOL = "defaultcurrencysymbol";

    public static final String DATETIMEWITHTIMEZONEOFFSET = "datetimewithtimezoneoffset";

    public static final String TIMEWITHTIMEZONEOFFSET = "timewithtimezoneoffset";

    public static final String TODATE = "todate";

    public static final String TODATETIME = "todatetime";

    public static final String TOTIME = "totime";

    public static final String UNIXTIMESTAMPTODATETIME = "unixtimestamptodatetime";

    public static final String AGED0TO30DAYS = "aged0to30days";

    public static final String AGED31TO60DAYS = "aged31to60days";

    public static final String AGED61TO90DAYS = "aged61to90days";

    public static final String ALLDATESFROMTODAY = "alldatesfromtoday";

    public static final String ALLDATESFROMTOMORROW = "alldatesfromtomorrow";

    public static final String ALLDATESTOTODAY = "alldatestotoday";

    public static final String ALLDATESTOYESTERDAY = "alldatestoyesterday";

    public static final String CALENDAR1STQTR = "calendar1stqtr";

    public static final String CALENDAR2NDQTR = "calendar2ndqtr";

    public static final String CALENDAR3RDQTR = "calendar3rdqtr";

    public static final String CALENDAR4THQTR = "calendar4thqtr";

    public static final String CALENDAR1STHALF = "calendar1sthalf";

    public static final String CALENDAR2NDHALF = "calendar2ndhalf";

    public static final String LAST7DAYS = "last7days";

    public static final String LASTFULLWEEK = "lastfullweek";

    public static final String LAST4WEEKSTOSUN = "last4weekstosun";

    public static final String LASTFULLMONTH = "lastfullmonth";

    public static final String LASTYEARMTD = "lastyearmtd";

    public static final String LASTYEARYTD = "lastyearytd";

    public static final String MONTHTODATE = "monthtodate";

    public static final String NEXT30DAYS = "next30days";

    public static final String NEXT31TO60DAYS = "next31to60days";

    public static final String NEXT61TO90DAYS = "next61to90days";

    public static final String NEXT91TO365DAYS = "next91to365days";

    public static final String OVER90DAYS = "over90days";

    public static final String WEEKTODATEFROMSUN = "weektodatefromsun";

    public static final String YEARTODATE = "yeartodate";

    public static final String SUM = "sum";

    public static final String AVERAGE = "average";

    public static final String VARIANCE = "variance";

    public static final String STDDEV = "stddev";

    public static final String MAXIMUM = "maximum";

    public static final String MINIMUM = "minimum";

    public static final String COUNT = "count";

    public static final String POPULATIONVARIANCE = "populationvariance";

    public static final String POPULATIONSTDDEV = "populationstddev";

    public static final String DISTINCTCOUNT = "distinctcount";

    public static final String MEDIAN = "median";

    public static final String NTHLARGEST = "nthlargest";

    public static final String NTHSMALLEST = "nthsmallest";

    public static final String NTHMOSTFREQUENT = "nthmostfrequent";

    public static final String MODE = "mode";

    public static final String PERCENTOFSUM = "percentofsum";

    public static final String PERCENTOFAVERAGE = "percentofaverage";

    public static final String PERCENTOFCOUNT = "percentofcount";

    public static final String PERCENTOFDISTINCTCOUNT = "percentofdistinctcount";

    public static final String PERCENTOFMAXIMUM = "percentofmaximum";

    public static final String PERCENTOFMINIMUM = "percentofminimum";

    public static final String WEIGHTEDAVERAGE = "weightedaverage";

    public static final String COVARIANCE = "covariance";

    public static final String CORRELATION = "correlation";

    public static final String PTHPERCENTILE = "pthpercentile";

    public static final String UBOUND = "ubound";

    public static final String JOIN = "join";

    public static final String FILTER = "filter";

    public static final String IIF = "iif";

    public static final String CHOOSE = "choose";

    public static final String SWITCH = "switch";

    /**
     * In the static block the cr-prefixed names and their unprefixed partners get matching ids.
     * For example, crpi and pi both get 2010 and crsunday and sunday both get 2020, so either
     * spelling resolves to the same id.
     */
    public static final String CRPI = "crpi", PI = "pi";

    public static final String CRUSESYSTEM = "crusesystem", USESYSTEM = "usesystem";

    public static final String SUNDAY = "sunday", MONDAY = "monday", TUESDAY = "tuesday", WEDNESDAY = "wednesday",
            THURSDAY = "thursday", FRIDAY = "friday", SATURDAY = "saturday";

    /**
     * These names reuse 2020, 2021 and 2022, the same ids as sunday, monday and tuesday, so only
     * the name maps tell them apart. firstjan1 is registered last for 2020, so nameOf(2020)
     * returns "firstjan1".
     */
    public static final String FIRSTJAN1 = "firstjan1", FIRSTFOURDAYS = "firstfourdays",
            FIRSTFULLWEEK = "firstfullweek";

    public static final String CRSUNDAY = "crsunday", CRMONDAY = "crmonday", CRTUESDAY = "crtuesday",
            CRWEDNESDAY = "crwednesday", CRTHURSDAY = "crthursday", CRFRIDAY = "crfriday", CRSATURDAY = "crsaturday";

    public static final String CRFIRSTJAN1 = "crfirstjan1", CRFIRSTFOURDAYS = "crfirstfourdays",
            CRFIRSTFULLWEEK = "crfirstfullweek";

    public static final String CRWINDOWSLONG = "crwindowslong", CRWINDOWSSHORT = "crwindowsshort", CRCUSTOM =
            "crcustom";

    public static final String CRGREGORIANCALENDAR = "crgregoriancalendar", CRGREGORIANENGLISHCALENDAR =
            "crgregorianenglishcalendar", CRJAPANESECALENDAR = "crjapanesecalendar";

    public static final String CRYEARMONTHDAY = "cryearmonthday", CRDAYMONTHYEAR = "crdaymonthyear",
            CRMONTHDAYYEAR = "crmonthdayyear", CRNUMERICMONTH = "crnumericmonth", CRLEADINGZEROMONTH =
                    "crleadingzeromonth",
            CRSHORTMONTH = "crshortmonth", CRLONGMONTH = "crlongmonth", CRNOMONTH = "crnomonth";

    public static final String CRNUMERICDAY = "crnumericday", CRLEADINGZERODAY = "crleadingzeroday",
            CRNODAY = "crnoday";

    public static final String CRSHORTYEAR = "crshortyear", CRLONGYEAR = "crlongyear", CRNOYEAR = "crnoyear";

    public static final String CRSHORTERA = "crshortera", CRLONGERA = "crlongera", CRNOERA = "crnoera";

    public static final String CRSHORTDAYOFWEEK = "crshortdayofweek", CRLONGDAYOFWEEK = "crlongdayofweek",
            CRNODAYOFWEEK = "crnodayofweek";

    public static final String CRDAYOFWEEKNOTENCLOSED = "crdayofweeknotenclosed", CRDAYOFWEEKINPARENTHESES =
            "crdayofweekinparentheses", CRDAYOFWEEKINFWPARENTHESES = "crdayofweekinfwparentheses";

    public static final String CRDAYOFWEEKINSQUAREBRACKETS = "crdayofweekinsquarebrackets",
            CRDAYOFWEEKINFWSQUAREBRACKETS =
                    "crdayofweekinfwsquarebrackets";

    public static final String CRLEADINGDAYOFWEEK = "crleadingdayofweek", CRTRAILINGDAYOFWEEK =
            "crtrailingdayofweek";

    public static final String CRTWELVEHOUR = "crtwelvehour", CRTWENTYFOURHOUR = "crtwentyfourhour";

    public static final String CRAMPMBEFORE = "crampmbefore", CRAMPMAFTER = "crampmafter", CRNOHOUR = "crnohour";

    public static final String CRNUMERICHOUR = "crnumerichour", CRLEADINGZEROHOUR = "crleadingzerohour";

    public static final String CRNOMINUTE = "crnominute", CRNUMERICMINUTE = "crnumericminute",
            CRLEADINGZEROMINUTE = "crleadingzerominute";

    public static final String CRNOSECOND = "crnosecond", CRNUMERICSECOND = "crnumericsecond",
            CRLEADINGZEROSECOND = "crleadingzerosecond";
    /**
     * Registered at 2086 to 2089, with each cr-prefixed name sharing its id with the plain name.
     * The plain names are registered second, so nameOf(2086) returns "datethentime".
     */
    public static final String CRDATETHENTIME = "crdatethentime", CRTIMETHENDATE = "crtimethendate",
            CRDATEONLY = "crdateonly", CRTIMEONLY = "crtimeonly",
            DATETHENTIME = "datethentime", TIMETHENDATE = "timethendate",
            DATEONLY = "dateonly", TIMEONLY = "timeonly";

    /**
     * Registered at 2092 to 2096. Here the plain names come first and the cr-prefixed ones second,
     * so nameOf(2092) returns "crtrueorfalse", the reverse of the date and time names above.
     */
    public static final String CRTRUEORFALSE = "crtrueorfalse", CRTORF = "crtorf", CRYESORNO = "cryesorno",
            CRYORN = "cryorn", CRONEORZERO = "croneorzero",
            TRUEORFALSE = "trueorfalse", TORF = "torf", YESORNO = "yesorno",
            YORN = "yorn", ONEORZERO = "oneorzero";

    public static final String WINDOWSLONG = "windowslong", WINDOWSSHORT = "windowsshort", CUSTOM = "custom";

    public static final String GREGORIANCALENDAR = "gregoriancalendar",
            GREGORIANENGLISHCALENDAR = "gregorianenglishcalendar", JAPANESECALENDAR = "japanesecalendar";

    public static final String YEARMONTHDAY = "yearmonthday", DAYMONTHYEAR = "daymonthyear",
            MONTHDAYYEAR = "monthdayyear", NUMERICMONTH = "numericmonth", LEADINGZEROMONTH =
                    "leadingzeromonth",
            SHORTMONTH = "shortmonth", LONGMONTH = "longmonth", NOMONTH = "nomonth";

    public static final String NUMERICDAY = "numericday", LEADINGZERODAY = "leadingzeroday", NODAY = "noday";

    public static final String SHORTYEAR = "shortyear", LONGYEAR = "longyear", NOYEAR = "noyear";

    public static final String SHORTERA = "shortera", LONGERA = "longera", NOERA = "noera";

    public static final String SHORTDAYOFWEEK = "shortdayofweek", LONGDAYOFWEEK = "longdayofweek",
            NODAYOFWEEK = "nodayofweek";

    public static final String DAYOFWEEKNOTENCLOSED = "dayofweeknotenclosed", DAYOFWEEKINPARENTHESES =
            "dayofweekinparentheses", DAYOFWEEKINFWPARENTHESES = "dayofweekinfwparentheses";

    public static final String DAYOFWEEKINSQUAREBRACKETS = "dayofweekinsquarebrackets",
            DAYOFWEEKINFWSQUAREBRACKETS =
                    "dayofweekinfwsquarebrackets";

    public static final String LEADINGDAYOFWEEK = "leadingdayofweek", TRAILINGDAYOFWEEK = "trailingdayofweek";

    public static final String TWELVEHOUR = "twelvehour", TWENTYFOURHOUR = "twentyfourhour";

    public static final String AMPMBEFORE = "ampmbefore", AMPMAFTER = "ampmafter", NOHOUR = "nohour";

    public static final String NUMERICHOUR = "numerichour", LEADINGZEROHOUR = "leadingzerohour";

    public static final String NOMINUTE = "nominute", NUMERICMINUTE = "numericminute",
            LEADINGZEROMINUTE = "leadingzerominute";

    public static final String NOSECOND = "nosecond", NUMERICSECOND = "numericsecond",
            LEADINGZEROSECOND = "leadingzerosecond";

    /**
     * Registered under 1507. resolveReturnType handles that id in its switch and takes the type
     * from the evaluation context's result, not from the signature table.
     */
    public static final String CURRENTFIELDVALUE = "currentfieldvalue";

    public static final String DEFAULTATTRIBUTE = "defaultattribute";

    // color

    public static final String CRBLACK = "crblack", CRMAROON = "crmaroon", CRGREEN = "crgreen", CROLIVE = "crolive",
            CRNAVY = "crnavy",
            CRPURPLE = "crpurple", CRTEAL = "crteal", CRGRAY = "crgray", CRSILVER = "crsilver", CRRED = "crred",
            CRLIME = "crlime",
            CRYELLOW = "cryellow", CRBLUE = "crblue", CRFUCHSIA = "crfuchsia", CRAQUA = "craqua", CRWHITE = "crwhite",
            CRNOCOLOR = "crnocolor";

    /**
     * color and rgb share 1330, whose stored signature takes three arguments with code 6 and
     * returns 6. rgba is registered under a separate id, 1370.
     */
    public static final String COLOR = "color", RGB = "rgb", RGBA = "rgba";

    public static final String BLACK = "black", MAROON = "maroon", GREEN = "green", OLIVE = "olive", NAVY = "navy",
            PURPLE = "purple", TEAL = "teal", GRAY = "gray", SILVER = "silver", RED = "red", LIME = "lime",
            YELLOW = "yellow", BLUE = "blue", FUCHSIA = "fuchsia", AQUA = "aqua", WHITE = "white", NOCOLOR = "nocolor";

    /**
     * Registered at 2201 to 2203, the same ids as crascendingorder, crdescendingorder and
     * croriginalorder. The two sets of names differ in more than the prefix.
     */
    public static final String ASCENDING = "ascending", DESCENDING = "descending", ORIGINAL = "original";

    public static final String CRASCENDINGORDER = "crascendingorder", CRDESCENDINGORDER = "crdescendingorder",
            CRORIGINALORDER = "croriginalorder";

    public static final String CRNOLINE = "crnoline", CRSINGLELINE = "crsingleline", CRDOUBLELINE = "crdoubleline",
            CRDASHEDLINE = "crdashedline", CRDOTTEDLINE = "crdottedline";

    public static final String NOLINE = "noline", SINGLELINE = "singleline", DOUBLELINE = "doubleline", DASHEDLINE =
            "dashedline",
            DOTTEDLINE = "dottedline";

    public static final String CRREGULAR = "crregular", CRBOLD = "crbold", CRITALIC = "critalic", CRBOLDITALIC =
            "crbolditalic";

    public static final String REGULAR = "regular", BOLD = "bold", ITALIC = "italic", BOLDITALIC = "bolditalic";

    public static final String CRDEFAULTHORALIGNED = "crdefaulthoraligned", CRLEFTALIGNED = "crleftaligned",
            CRCENTEREDHORIZONTALLY = "crcenteredhorizontally", CRRIGHTALIGNED = "crrightaligned",
            CRJUSTIFIED = "crjustified";

    public static final String DEFAULTHORALIGNED = "defaulthoraligned", LEFTALIGNED = "leftaligned",
            CENTEREDHORIZONTALLY = "centeredhorizontally", RIGHTALIGNED = "rightaligned", JUSTIFIED = "justified";

    /**
     * Registered at 2175 to 2177, following the horizontal alignment ids 2170 to 2174. No
     * cr-prefixed partners are registered for these three.
     */
    public static final String TOP = "top", CENTEREDVERTICALLY = "centeredvertically", BOTTOM = "bottom";

    public static final String CRUNINTERPRETEDTEXT = "cruninterpretedtext", CRRTFTEXT = "crrtftext", CRHTMLTEXT =
            "crhtmltext",
            CRADVANCEDHTMLTEXT = "cradvancedhtmltext";

    public static final String UNINTERPRETEDTEXT = "uninterpretedtext", RTFTEXT = "rtftext", HTMLTEXT = "htmltext",
            ADVANCEDHTMLTEXT = "advancedhtmltext";

    public static final String CRNOCURRENCYSYMBOL = "crnocurrencysymbol", CRFIXEDCURRENCYSYMBOL =
            "crfixedcurrencysymbol",
            CRFLOATINGCURRENCYSYMBOL = "crfloatingcurrencysymbol",
            CRLEADINGCURRENCYINSIDENEGATIVE = "crleadingcurrencyinsidenegative",
            CRLEADINGCURRENCYOUTSIDENEGATIVE = "crleadingcurrencyoutsidenegative",
            CRTRAILINGCURRENCYINSIDENEGATIVE = "crtrailingcurrencyinsidenegative",
            CRTRAILINGCURRENCYOUTSIDENEGATIVE = "crtrailingcurrencyoutsidenegative",
            CRNONEGATIVESIGN = "crnonegativesign", CRLEADINGMINUS = "crleadingminus",
            CRTRAILINGMINUS = "crtrailingminus",
            CRBRACKETEDNEGATIVES = "crbracketednegatives";

    public static final String CRROTATE0 = "crrotate0", CRROTATE90 = "crrotate90", CRROTATE180 = "crrotate180",
            CRROTATE270 = "crrotate270";
    public static final String ROTATE0 = "rotate0", ROTATE90 = "rotate90", ROTATE180 = "rotate180",
            ROTATE270 = "rotate270";

    public static final String CRGLYPHDEFAULT = "crglyphdefault", CRGLYPHRIGHT = "crglyphright",
            CRGLYPHLEFT = "crglyphleft",
            CRGLYPHDOWN = "crglyphdown", CRGLYPHUP = "crglyphup";
    public static final String GLYPHDEFAULT = "glyphdefault", GLYPHRIGHT = "glyphright", GLYPHLEFT = "glyphleft",
            GLYPHDOWN = "glyphdown", GLYPHUP = "glyphup";

    public static final String NOCURRENCYSYMBOL = "nocurrencysymbol", FIXEDCURRENCYSYMBOL = "fixedcurrencysymbol",
            FLOATINGCURRENCYSYMBOL = "floatingcurrencysymbol",
            LEADINGCURRENCYINSIDENEGATIVE = "leadingcurrencyinsidenegative",
            LEADINGCURRENCYOUTSIDENEGATIVE = "leadingcurrencyoutsidenegative",
            TRAILINGCURRENCYINSIDENEGATIVE = "trailingcurrencyinsidenegative",
            TRAILINGCURRENCYOUTSIDENEGATIVE = "trailingcurrencyoutsidenegative",
            NONEGATIVESIGN = "nonegativesign", LEADINGMINUS = "leadingminus",
            TRAILINGMINUS = "trailingminus",
            BRACKETEDNEGATIVES = "bracketednegatives";

    public static final String ARRAY = "array";

    public static final String GROUPNAME = "groupname";

    /**
     * Registered at 1305 to 1309 for the store names and 1310 to 1314 for the fetch names. Each
     * store form takes an argument with code 11 and then a value whose code equals the return
     * code, for example {9, 11, 9}. Each fetch form takes a single argument with code 11.
     */
    public static final String STORENUMBERVAR = "storenumbervar";

    public static final String STORECURRENCYVAR = "storecurrencyvar";

    public static final String STOREBOOLEANVAR = "storebooleanvar";

    public static final String STOREDATEVAR = "storedatevar";

    public static final String STORESTRINGVAR = "storestringvar";

    public static final String FETCHNUMBERVAR = "fetchnumbervar";

    public static final String FETCHCURRENCYVAR = "fetchcurrencyvar";

    public static final String FETCHBOOLEANVAR = "fetchbooleanvar";

    public static final String FETCHDATEVAR = "fetchdatevar";

    public static final String FETCHSTRINGVAR = "fetchstringvar";

    public static final String MAKEARRAY = "makearray";

    public static final String REDIM = "redim";

    public static final String DDB = "ddb";

    public static final String FV = "fv";

    public static final String PMT = "pmt";

    public static final String PPMT = "ppmt";

    public static final String IPMT = "ipmt";

    public static final String PV = "pv";

    public static final String NPV = "npv";

    public static final String NPER = "nper";

    public static final String MIRR = "mirr";

    public static final String IRR = "irr";

    public static final String RATE = "rate";

    public static final String SLN = "sln";

    public static final String SYD = "syd";

    public static final String EVALUATEAFTER = "evaluateafter",
            BEFOREREADINGRECORDS = "beforereadingrecords",
            WHILEREADINGRECORDS = "whilereadingrecords",
            WHILEPRINTINGRECORDS = "whileprintingrecords";

    /**
     * Registered with 2400, the largest id in the static registrations, so maxId returns 2400
     * unless register is later called with a larger id.
     */
    public static final String NULL = "null";

    public static final String LONGTIMEFORMAT = "longtimeformat", MEDIUMTIMEFORMAT = "mediumtimeformat",
            SHORTTIMEFORMAT = "shorttimeformat";

    public static final String LONGDATEFORMAT = "longdateformat", MEDIUMDATEFORMAT = "mediumdateformat",
            SHORTDATEFORMAT = "shortdateformat";

    public static final String USECUSTOMFORMAT = "usecustomformat";

    public static final String INTEGERNUMBERFORMAT = "integernumberformat",
            FRACTIONALNUMBERFORMAT = "fractionalnumberformat",
            PERCENTNUMBERFORMAT = "percentnumberformat", CURRENCYNUMBERFORMAT = "currencynumberformat";

    /**
     * Registered with 1511, 1512 and 1513. Those ids lie below 1600, so resolveId returns
     * ID_RESERVED for a method carrying one of these names.
     */
    static final String webUserNameFunction = "webusername";

    static final String isWebUserInRoleFunction = "iswebuserinrole";

    static final String fireAccessDeniedFunction = "fireaccessdenied";

    // List of valid options

    private static final String ANY_CHANGE = "any change",
            CHANGE_TO_YES = "change to yes",
            CHANGE_TO_NO = "change to no",
            EVERY_YES = "every yes",
            EVERY_NO = "every no",
            NEXT_IS_YES = "next is yes",
            NEXT_IS_NO = "next is no";

    /**
     * Keys of optionCodes. The second static block maps these to 0 through 7, and the BY_ phrases
     * continue at 8 through 11. A period phrase and a change phrase can share a code (daily and
     * any change are both 0) because they are separate keys.
     */
    private static final String DAILY = "daily",
            WEEKLY = "weekly",
            BIWEEKLY = "biweekly",
            SEMIMONTHLY = "semimonthly",
            MONTHLY = "monthly",
            QUARTERLY = "quarterly",
            SEMIANNUALLY = "semiannually",
            ANNUALLY = "annually";

    /**
     * Lookups in optionCodes are exact string matches, so these keys require single spaces and
     * lowercase letters, as written.
     */
    private static final String BY_SECOND = "by second",
            BY_MINUTE = "by minute",
            BY_HOUR = "by hour",
            BY_AMPM = "by ampm";

    /**
     * Registered at 2233 to 2235 and 2237 to 2241. They have no cr-prefixed partners and no
     * signatures.
     */
    public static final String SYSTEM_SHORT = "systemshort", SYSTEM_MEDIUM = "systemmedium",
            SYSTEM_LONG = "systemlong", INTEGER_FORMAT = "integerformat", DECIMAL_FORMAT =
                    "decimalformat",
            PERCENT_FORMAT = "percentformat", SCIENTIFIC_FORMAT = "scientificformat", ENGINEER_FORMAT =
                    "engineerformat";

    /**
     * Mapping the options to their code value
     */
    public static final HashMap<String, Integer> optionCodes;

    static {
        // register the names of functions and constants with their ids
        register("abs", 1000);
        // Each call writes both directions, so after this block idOf("aged0to30days") is 1151 and
        // nameOf(1151) is "aged0to30days". The order of calls decides nothing except for a name or
        // id that appears more than once.
        register("aged0to30days", 1151);
        register("aged31to60days", 1152);
        register("aged61to90days", 1153);
        register("alldatesfromtoday", 1149);
        register("alldatesfromtomorrow", 1150);
        register("alldatestotoday", 1147);
        register("alldatestoyesterday", 1148);
        register("asc", 1091);
        register("ascw", 1097);
        register("atn", 1009);
        register("bytetotext", 1275);
        register("bytesfromfile", 1332);
        register("cbool", 1190);
        register("ccur", 1192);
        register("cdate", 1103);
        register("cdbl", 1078);
        register("cdatetime", 1105);
        register("cstr", 1079);
        register("ctime", 1104);
        register("calendar1stqtr", 1159);
        register("calendar2ndqtr", 1160);
        register("calendar3rdqtr", 1161);
        register("calendar4thqtr", 1162);
        register("calendar1sthalf", 1163);
        register("calendar2ndhalf", 1164);
        register("chr", 1090);
        register("chrw", 1096);
        register("cos", 1007);
        register("currentdate", 1100);
        // today repeats id 1100 after currentdate, so it replaces currentdate in idNames while
        // both names stay in nameIds.
        register("today", 1100);
        register("currenttime", 1101);
        register("currentdatetime", 1102);
        register("currentdrilldownlevel", 1510);
        // After this call, nameOf(1510) returns "drilldowngrouplevel" and idOf of either alias
        // returns 1510.
        register("drilldowngrouplevel", 1510);
        register("datatime", 1245);
        register("datadate", 1244);
        register("date", 1103);
        register("dateadd", 1124);
        register("datediff", 1125);
        register("datepart", 1126);
        register("dateserial", 1103);
        register("datetime", 1105);
        // cdate, date, dateserial and datevalue all map to 1103. datevalue is registered last, so
        // nameOf(1103) returns "datevalue".
        register("datevalue", 1103);
        register("datetimevalue", 1108);
        // The second call for the same name replaces 1108 with 1105 in nameIds. idNames keeps 1108
        // pointing at "datetimevalue" and also points 1105 at it, replacing "datetime", which
        // replaced "cdatetime".
        register("datetimevalue", 1105);
        register("datetimewithtimezoneoffset", 1360);
        register("timewithtimezoneoffset", 1361);
        register("day", 1116);
        register("dayofweek", 1117);
        register("dateto2000", 1260);
        register("debug", 1334);
        register("datetimetoseconds", 1304);
        register("dtstodate", 1266);
        register("dtstodatetime", 1300);
        register("dtstoseconds", 1268);
        register("dtstotimefield", 1301);
        register("dtstotimestring", 1267);
        register("dtsto2000", 1261);
        register("datetimeto2000", 1299);
        register("datetimetodate", 1302);
        register("datetimetotime", 1303);
        register("escape", 1338);
        // This first registration of "yearmonthday" (and of the next two names) is later
        // superseded in nameIds by 2046, 2047 and 2048, while 2210 to 2212 remain reachable
        // through nameOf.
        register("yearmonthday", 2210);
        register("daymonthyear", 2211);
        register("monthdayyear", 2212);
        register("exp", 1012);
        register("extractstring", 1272);
        register("fileauthor", 1249);
        register("filecreationdate", 1250);
        register("fileformat", 1251);
        register("fix", 1004);
        register("filename", 1248);
        register("groupnumber", 1229);
        register("fraccrecturnover", 1291);
        register("frcashflowvstotaldebt", 1284);
        register("frcurrentratio", 1276);
        register("frdebtequityratio", 1278);
        register("frdividendyield", 1294);
        register("frearningspercommonshare", 1290);
        register("frequityvstotalassets", 1279);
        register("frgrossprofitmargin", 1281);
        register("frinterestcoverage", 1283);
        register("frinventoryturnover", 1292);
        register("frnetprofitmargin", 1280);
        register("froperatingprofitmargin", 1282);
        register("frpriceearningsratio", 1293);
        register("frquickratio", 1277);
        register("frreturnoncommonequity", 1289);
        register("frreturnonequity", 1285);
        register("frreturnoninvestedcapital", 1288);
        register("frreturnonnetfixedassets", 1286);
        register("frreturnontotalassets", 1287);
        register("groupselection", 1231);
        register("hasvalue", 1521);
        register("hour", 1118);
        register("indexof", 1335);
        register("inrepeatedgroupheader", 1232);
        register("instr", 1083);
        register("instrrev", 1084);
        register("int", 1002);
        register("isarray", 1340);
        register("isdate", 1111);
        register("isdatetime", 1113);
        register("isnull", 1222);
        register("isnumeric", 1077);
        register("istime", 1112);
        register("last7days", 1143);
        register("lastfullweek", 1145);
        register("last4weekstosun", 1144);
        register("lastfullmonth", 1146);
        register("lastyearmtd", 1165);
        register("lastyearytd", 1166);
        register("lbound", 1339);
        register("left", 1087);
        register("length", 1070);
        register("len", 1070);
        register("log", 1013);
        register("lookslike", 1297);
        register("lowercase", 1075);
        register("lcase", 1075);
        register("ltrim", 1072);
        register("matches", 1520);
        register("mid", 1086);
        register("minute", 1119);
        register("modificationdate", 1242);
        register("modificationtime", 1243);
        register("month", 1115);
        register("monthname", 1121);
        register("monthtodate", 1141);
        register("next", 1221);
        register("nextvalue", 1221);
        register("nextisnull", 1224);
        register("next30days", 1155);
        register("next31to60days", 1156);
        register("next61to90days", 1157);
        register("next91to365days", 1158);
        register("now", 1295);
        // numerictext shares 1077 with isnumeric. Being registered later, it becomes the name
        // nameOf(1077) returns.
        register("numerictext", 1077);
        register("onfirstrecord", 1233);
        register("onlastrecord", 1234);
        register("afterlastdetail", 1236);
        register("over90days", 1154);
        register("pagenumber", 1225);
        register("actualpagenumber", 1514);
        register("pagenofm", 1227);
        register("picture", 1296);
        register("previous", 1220);
        register("previousvalue", 1220);
        register("previousisnull", 1223);
        register("printdate", 1240);
        register("printtime", 1241);
        register("propercase", 1098);
        register("recordnumber", 1228);
        register("recordcount", 1235);
        register("recordselection", 1230);
        register("remainder", 1005);
        register("replace", 1093);
        register("replicatestring", 1081);
        register("reportcomments", 1247);
        register("reporttitle", 1246);
        register("right", 1088);
        register("rnd", 1014);
        register("round", 1003);
        register("rtrim", 1073);
        register("second", 1120);
        register("sectionposition", 1237);
        register("sgn", 1001);
        register("sin", 1006);
        register("soundex", 1298);
        register("space", 1082);
        register("split", 1095);
        register("sqr", 1011);
        register("servername", 1336);
        register("strcmp", 1085);
        register("strreverse", 1076);
        register("tan", 1008);
        register("textfromfile", 1252);
        register("time", 1104);
        register("timevalue", 1104);
        register("timer", 1123);
        register("timeserial", 1110);
        register("todate", 1362);
        register("todatetime", 1364);
        // tonumber shares 1078 with cdbl, and totext further down shares 1079 with cstr. Aliases
        // reach exactly the same signature list.
        register("tonumber", 1078);
        register("totalpagecount", 1226);
        register("totext", 1079);
        register("totextfixed", 1530);
        register("totime", 1363);
        register("towords", 1080);
        register("translate", 1333);
        register("translatefixed", 1341);
        register("trim", 1071);
        register("trimleft", 1072);
        register("trimright", 1073);
        // truncate shares 1004 with fix, as trimleft and trimright share ids with ltrim and rtrim.
        // In each pair the later name wins in idNames.
        register("truncate", 1004);
        register("unixtimestamptodatetime", 1515);
        register("unescape", 1337);
        register("uppercase", 1074);
        register("ucase", 1074);
        register("username", 1253);
        register("val", 1089);
        register("weekday", 1117);
        register("weekdayname", 1122);
        register("weektodatefromsun", 1140);
        register("year", 1114);
        register("yeartodate", 1142);
        register("defaultcurrencysymbol", 1509);
        register("sum", 1020);
        register("average", 1021);
        register("variance", 1024);
        register("stddev", 1022);
        register("maximum", 1026);
        register("minimum", 1027);
        register("count", 1028);
        register("populationvariance", 1025);
        register("populationstddev", 1023);
        register("distinctcount", 1029);
        register("median", 1033);
        register("nthlargest", 1035);
        register("nthsmallest", 1036);
        register("mode", 1037);
        register("nthmostfrequent", 1038);
        register("percentofsum", 1039);
        register("percentofaverage", 1040);
        register("percentofcount", 1043);
        register("percentofdistinctcount", 1044);
        register("percentofmaximum", 1041);
        register("percentofminimum", 1042);
        register("weightedaverage", 1032);
        register("covariance", 1031);
        register("correlation", 1030);
        register("pthpercentile", 1034);
        register("ubound", 1171);
        register("join", 1094);
        register("filter", 1092);
        register("iif", 1201);
        register("choose", 1200);
        register("switch", 1202);
        register("ddb", 1050);
        register("fv", 1051);
        register("pmt", 1057);
        register("ppmt", 1058);
        register("ipmt", 1052);
        register("pv", 1059);
        register("npv", 1056);
        register("nper", 1055);
        register("mirr", 1054);
        register("irr", 1053);
        register("rate", 1060);
        register("sln", 1061);
        register("syd", 1062);
        register("storenumbervar", 1305);
        register("storecurrencyvar", 1308);
        register("storebooleanvar", 1309);
        register("storedatevar", 1307);
        register("storestringvar", 1306);
        register("fetchnumbervar", 1310);
        register("fetchcurrencyvar", 1313);
        register("fetchbooleanvar", 1314);
        register("fetchdatevar", 1312);
        register("fetchstringvar", 1311);
        register("groupname", 1331);
        register("crpi", 2010);
        register("pi", 2010);
        register("crusesystem", 2011);
        register("usesystem", 2011);
        register("crsunday", 2020);
        register("crmonday", 2021);
        register("crtuesday", 2022);
        register("crwednesday", 2023);
        register("crthursday", 2024);
        register("crfriday", 2025);
        register("crsaturday", 2026);
        register("sunday", 2020);
        register("monday", 2021);
        register("tuesday", 2022);
        register("wednesday", 2023);
        register("thursday", 2024);
        register("friday", 2025);
        register("saturday", 2026);
        // The cr-prefixed first-week names reuse 2020 to 2022, which already belong to crsunday
        // through crtuesday and sunday through tuesday.
        register("crfirstjan1", 2020);
        register("crfirstfourdays", 2021);
        register("crfirstfullweek", 2022);
        register("firstjan1", 2020);
        register("firstfourdays", 2021);
        register("firstfullweek", 2022);
        register("crwindowslong", 2040);
        register("crwindowsshort", 2041);
        register("crcustom", 2042);
        register("crgregoriancalendar", 2043);
        register("crgregorianenglishcalendar", 2044);
        register("crjapanesecalendar", 2045);
        register("cryearmonthday", 2046);
        register("crdaymonthyear", 2047);
        register("crmonthdayyear", 2048);
        register("crnumericmonth", 2049);
        register("crleadingzeromonth", 2050);
        register("crshortmonth", 2051);
        register("crlongmonth", 2052);
        register("crnomonth", 2053);
        register("crnumericday", 2054);
        register("crleadingzeroday", 2055);
        register("crnoday", 2056);
        register("crshortyear", 2057);
        register("crlongyear", 2058);
        register("crnoyear", 2059);
        register("crshortera", 2060);
        register("crlongera", 2061);
        register("crnoera", 2062);
        register("crshortdayofweek", 2063);
        register("crlongdayofweek", 2064);
        register("crnodayofweek", 2065);
        register("crdayofweeknotenclosed", 2066);
        register("crdayofweekinparentheses", 2067);
        register("crdayofweekinfwparentheses", 2068);
        register("crdayofweekinsquarebrackets", 2069);
        register("crdayofweekinfwsquarebrackets", 2070);
        register("crleadingdayofweek", 2071);
        register("crtrailingdayofweek", 2072);
        register("crtwelvehour", 2073);
        register("crtwentyfourhour", 2074);
        register("crampmbefore", 2075);
        register("crampmafter", 2076);
        register("crnohour", 2077);
        register("crnumerichour", 2078);
        register("crleadingzerohour", 2079);
        register("crnominute", 2080);
        register("crnumericminute", 2081);
        register("crleadingzerominute", 2082);
        register("crnosecond", 2083);
        register("crnumericsecond", 2084);
        register("crleadingzerosecond", 2085);
        register("crdatethentime", 2086);
        register("crtimethendate", 2087);
        register("crdateonly", 2088);
        register("crtimeonly", 2089);
        register("datethentime", 2086);
        register("timethendate", 2087);
        register("dateonly", 2088);
        register("timeonly", 2089);
        register("trueorfalse", 2092);
        register("torf", 2093);
        register("yesorno", 2094);
        register("yorn", 2095);
        register("oneorzero", 2096);
        register("crtrueorfalse", 2092);
        register("crtorf", 2093);
        register("cryesorno", 2094);
        register("cryorn", 2095);
        register("croneorzero", 2096);
        register("windowslong", 2040);
        register("windowsshort", 2041);
        register("custom", 2042);
        register("gregoriancalendar", 2043);
        register("gregorianenglishcalendar", 2044);
        register("japanesecalendar", 2045);
        // Second registration of these three strings. nameIds now maps them to 2046 to 2048, and
        // these ids point back to them in idNames, replacing the cr-prefixed names registered
        // earlier.
        register("yearmonthday", 2046);
        register("daymonthyear", 2047);
        register("monthdayyear", 2048);
        register("numericmonth", 2049);
        register("leadingzeromonth", 2050);
        register("shortmonth", 2051);
        register("longmonth", 2052);
        register("nomonth", 2053);
        register("numericday", 2054);
        register("leadingzeroday", 2055);
        register("noday", 2056);
        register("shortyear", 2057);
        register("longyear", 2058);
        register("noyear", 2059);
        register("shortera", 2060);
        register("longera", 2061);
        register("noera", 2062);
        register("shortdayofweek", 2063);
        register("longdayofweek", 2064);
        register("nodayofweek", 2065);
        register("dayofweeknotenclosed", 2066);
        register("dayofweekinparentheses", 2067);
        register("dayofweekinfwparentheses", 2068);
        register("dayofweekinsquarebrackets", 2069);
        register("dayofweekinfwsquarebrackets", 2070);
        register("leadingdayofweek", 2071);
        register("trailingdayofweek", 2072);
        register("twelvehour", 2073);
        register("twentyfourhour", 2074);
        register("ampmbefore", 2075);
        register("ampmafter", 2076);
        register("nohour", 2077);
        register("numerichour", 2078);
        register("leadingzerohour", 2079);
        register("nominute", 2080);
        register("numericminute", 2081);
        register("leadingzerominute", 2082);
        register("nosecond", 2083);
        register("numericsecond", 2084);
        register("leadingzerosecond", 2085);
        // color and rgb share 1330. rgb comes second, so nameOf(1330) returns "rgb".
        register("color", 1330);
        register("rgb", 1330);
        register("rgba", 1370);
        register("black", 2117);
        register("maroon", 2118);
        register("green", 2119);
        register("olive", 2120);
        register("navy", 2121);
        register("purple", 2122);
        register("teal", 2123);
        register("gray", 2124);
        register("silver", 2125);
        register("red", 2126);
        register("lime", 2127);
        register("yellow", 2128);
        register("blue", 2129);
        register("fuchsia", 2130);
        register("aqua", 2131);
        register("white", 2132);
        register("nocolor", 2133);
        register("ascending", 2201);
        register("descending", 2202);
        register("original", 2203);
        register("crascendingorder", 2201);
        register("crdescendingorder", 2202);
        register("croriginalorder", 2203);
        register("crblack", 2117);
        register("crmaroon", 2118);
        register("crgreen", 2119);
        register("crolive", 2120);
        register("crnavy", 2121);
        register("crpurple", 2122);
        register("crteal", 2123);
        register("crgray", 2124);
        register("crsilver", 2125);
        register("crred", 2126);
        register("crlime", 2127);
        register("cryellow", 2128);
        register("crblue", 2129);
        register("crfuchsia", 2130);
        register("craqua", 2131);
        register("crwhite", 2132);
        register("crnocolor", 2133);
        register("crregular", 2160);
        register("crbold", 2161);
        register("critalic", 2162);
        register("crbolditalic", 2163);
        register("regular", 2160);
        register("bold", 2161);
        register("italic", 2162);
        register("bolditalic", 2163);
        register("crnoline", 2150);
        register("crsingleline", 2151);
        register("crdoubleline", 2152);
        register("crdashedline", 2153);
        register("crdottedline", 2154);
        register("noline", 2150);
        register("singleline", 2151);
        register("doubleline", 2152);
        register("dashedline", 2153);
        register("dottedline", 2154);
        register("defaulthoraligned", 2170);
        register("leftaligned", 2171);
        register("centeredhorizontally", 2172);
        register("rightaligned", 2173);
        register("justified", 2174);
        register("crdefaulthoraligned", 2170);
        register("crleftaligned", 2171);
        register("crcenteredhorizontally", 2172);
        register("crrightaligned", 2173);
        register("crjustified", 2174);
        register("top", 2175);
        register("centeredvertically", 2176);
        register("bottom", 2177);
        register("cruninterpretedtext", 2180);
        register("crrtftext", 2181);
        register("crhtmltext", 2182);
        register("cradvancedhtmltext", 2183);
        register("uninterpretedtext", 2180);
        register("rtftext", 2181);
        register("htmltext", 2182);
        register("advancedhtmltext", 2183);
        register("crnocurrencysymbol", 2190);
        register("crfixedcurrencysymbol", 2191);
        register("crfloatingcurrencysymbol", 2192);
        register("crleadingcurrencyinsidenegative", 2193);
        register("crleadingcurrencyoutsidenegative", 2194);
        register("crtrailingcurrencyinsidenegative", 2195);
        register("crtrailingcurrencyoutsidenegative", 2196);
        register("crnonegativesign", 2197);
        register("crleadingminus", 2198);
        register("crtrailingminus", 2199);
        register("crbracketednegatives", 2200);
        register("crrotate0", 2213);
        register("crrotate90", 2214);
        register("crrotate180", 2215);
        register("crrotate270", 2216);
        register("rotate0", 2213);
        register("rotate90", 2214);
        register("rotate180", 2215);
        register("rotate270", 2216);
        register("crglyphdefault", 2217);
        register("crglyphright", 2219);
        register("crglyphleft", 2218);
        register("crglyphdown", 2220);
        register("crglyphup", 2221);
        register("glyphdefault", 2217);
        register("glyphright", 2219);
        register("glyphleft", 2218);
        register("glyphdown", 2220);
        register("glyphup", 2221);
        register("nocurrencysymbol", 2190);
        register("fixedcurrencysymbol", 2191);
        register("floatingcurrencysymbol", 2192);
        register("leadingcurrencyinsidenegative", 2193);
        register("leadingcurrencyoutsidenegative", 2194);
        register("trailingcurrencyinsidenegative", 2195);
        register("trailingcurrencyoutsidenegative", 2196);
        register("nonegativesign", 2197);
        register("leadingminus", 2198);
        register("trailingminus", 2199);
        register("bracketednegatives", 2200);
        register("null", 2400);
        // These three names have no constant above, so callers reach them only by the string.
        // Their signatures are added below: 1500 takes one argument of any code and returns 8,
        // 1503 takes none and returns 0, and 1504 takes none and returns 6.
        register("inetlog", 1500);
        register("inetstop", 1503);
        register("inetpagecount", 1504);
        register("currentfieldvalue", 1507);
        register("contentlocale", 1352);
        register("printtimezone", 1350);
        register("datatimezone", 1351);
        register("selectionlocale", 1353);
        register("longtimeformat", 2222);
        register("mediumtimeformat", 2223);
        register("shorttimeformat", 2224);
        register("longdateformat", 2225);
        register("mediumdateformat", 2226);
        register("shortdateformat", 2227);
        register("usecustomformat", 2228);
        register("integernumberformat", 2229);
        register("fractionalnumberformat", 2230);
        register("percentnumberformat", 2231);
        register("currencynumberformat", 2232);
        // The same strings as the package-private constants webUserNameFunction,
        // isWebUserInRoleFunction and fireAccessDeniedFunction.
        register("webusername", 1511);
        register("iswebuserinrole", 1512);
        register("fireaccessdenied", 1513);
        register("systemshort", 2233);
        register("systemmedium", 2234);
        register("systemlong", 2235);
        register("integerformat", 2237);
        register("decimalformat", 2238);
        register("percentformat", 2239);
        register("scientificformat", 2240);
        register("engineerformat", 2241);
    }

    static {
        // register options and translate them into code value
        optionCodes = new HashMap<String, Integer>();

        // Codes 0 to 6 for the change phrases. The values overlap those of the period phrases
        // below, so a code alone cannot say which group a phrase came from.
        optionCodes.put(ANY_CHANGE, 0);
        optionCodes.put(CHANGE_TO_YES, 1);
        optionCodes.put(CHANGE_TO_NO, 2);
        optionCodes.put(EVERY_YES, 3);
        optionCodes.put(EVERY_NO, 4);
        optionCodes.put(NEXT_IS_YES, 5);
        optionCodes.put(NEXT_IS_NO, 6);

        // Codes 0 to 7 for the period phrases, in ascending order of period length as listed.
        optionCodes.put(DAILY, 0);
        optionCodes.put(WEEKLY, 1);
        optionCodes.put(BIWEEKLY, 2);
        optionCodes.put(SEMIMONTHLY, 3);
        optionCodes.put(MONTHLY, 4);
        optionCodes.put(QUARTERLY, 5);
        optionCodes.put(SEMIANNUALLY, 6);
        optionCodes.put(ANNUALLY, 7);

        // The BY_ phrases continue at 8 to 11 instead of restarting at 0, so they never collide
        // with the period codes.
        optionCodes.put(BY_SECOND, 8);
        optionCodes.put(BY_MINUTE, 9);
        optionCodes.put(BY_HOUR, 10);
        optionCodes.put(BY_AMPM, 11);

    }

    static {
        // register the signatures: the return type first, followed by the parameter types
        int[] vt6 = new int[] { 6 };
        // Single-element signatures hold only a return code. resolveReturnType returns that
        // element at once for a call without arguments. The same array object is stored under many
        // ids, so a stored signature must never be changed in place, or the change would appear
        // under every id sharing it.
        int[] vt9 = new int[] { 9 };
        int[] vt10 = new int[] { 10 };
        int[] vt11 = new int[] { 11 };
        int[] vt8 = new int[] { 8 };
        // The ids 1140 to 1166 all share this one array, so each of them takes no arguments and
        // returns code 137.
        int[] vt137 = new int[] { 137 };
        // Id 1014 gets this zero-argument form here and two one-argument forms further down. Each
        // call appends to the id's list, so the forms coexist.
        addSignature(1014, vt6);
        addSignature(1510, vt6);
        addSignature(1100, vt9);
        addSignature(1101, vt10);
        // A bare int goes through the varargs parameter, so this stores the one-element signature
        // {15}, the same shape as vt9 or vt10.
        addSignature(1102, 15);
        addSignature(1123, vt6);
        addSignature(1140, vt137);
        addSignature(1141, vt137);
        addSignature(1142, vt137);
        addSignature(1143, vt137);
        addSignature(1144, vt137);
        addSignature(1145, vt137);
        addSignature(1146, vt137);
        addSignature(1147, vt137);
        addSignature(1148, vt137);
        addSignature(1149, vt137);
        addSignature(1150, vt137);
        addSignature(1151, vt137);
        addSignature(1152, vt137);
        addSignature(1153, vt137);
        addSignature(1154, vt137);
        addSignature(1155, vt137);
        addSignature(1156, vt137);
        addSignature(1157, vt137);
        addSignature(1158, vt137);
        addSignature(1159, vt137);
        addSignature(1160, vt137);
        addSignature(1161, vt137);
        addSignature(1162, vt137);
        addSignature(1163, vt137);
        addSignature(1164, vt137);
        addSignature(1165, vt137);
        addSignature(1166, vt137);
        // The ids 1232 to 1234 share vt8 and return code 8 when called without arguments.
        addSignature(1232, vt8);
        addSignature(1233, vt8);
        addSignature(1234, vt8);
        addSignature(1514, vt6);
        addSignature(1225, vt6);
        addSignature(1226, vt6);
        addSignature(1228, vt6);
        addSignature(1235, vt6);
        addSignature(1229, vt6);
        addSignature(1237, vt6);
        addSignature(1230, vt11);
        addSignature(1231, vt11);
        addSignature(1227, vt11);
        addSignature(1240, vt9);
        addSignature(1242, vt9);
        addSignature(1244, vt9);
        addSignature(1250, vt9);
        addSignature(1241, vt10);
        addSignature(1243, vt10);
        addSignature(1245, vt10);
        addSignature(1246, vt11);
        addSignature(1247, vt11);
        addSignature(1248, vt11);
        addSignature(1249, vt11);
        addSignature(1251, vt11);
        addSignature(1295, vt11);
        addSignature(1352, vt11);
        addSignature(1351, vt11);
        addSignature(1350, vt11);
        // The varargs call stores {0}, so a call to 1503 without arguments resolves to return code
        // 0.
        addSignature(1503, 0);
        addSignature(1504, vt6);
        addSignature(1509, vt11);
        addSignature(1336, vt11);
        addSignature(1510, vt6);

        // Two-element signatures hold a return code and one parameter code. The names are used as
        // they stand, while matching compares only the numbers.
        int[] vtNumericNumeric = new int[] { 6, 6 };
        int[] vtCurrencyCurrency = new int[] { 7, 7 };
        int[] vtStringString = new int[] { 11, 11 };
        int[] vtStringNumeric = new int[] { 11, 6 };
        int[] vtNumericString = new int[] { 6, 11 };
        int[] vtNumericDate = new int[] { 6, 9 };
        int[] vtNumericDateTime = new int[] { 6, 15 };
        int[] vtNumericTime = new int[] { 6, 10 };
        int[] vtDateString = new int[] { 9, 11 };
        int[] vtDateNumeric = new int[] { 9, 6 };
        int[] vtDateDate = new int[] { 9, 9 };
        int[] vtDateDateTime = new int[] { 9, 15 };
        int[] vtTimeString = new int[] { 10, 11 };
        int[] vtTimeNumeric = new int[] { 10, 6 };
        int[] vtTimeDateTime = new int[] { 10, 15 };
        int[] vtTimeTime = new int[] { 10, 10 };
        int[] vtDateTimeString = new int[] { 15, 11 };
        int[] vtDateTimeNumeric = new int[] { 15, 6 };
        int[] vtDateTimeDate = new int[] { 15, 9 };
        int[] vtDateTimeDateTime = new int[] { 15, 15 };
        // TYPE_ANY in the parameter position accepts every argument code. Ids stored with this
        // pair, such as 1222 and 1340, take one argument of any code and return 8.
        int[] vtBooleanAny = new int[] { 8, TYPE_ANY };
        // For 1220 and 1221 the argument may have any code. Its code becomes matchScore, but
        // TYPE_ANY_ARG is not among the return codes that resolveReturnType replaces by
        // matchScore, so these calls resolve to 999 itself.
        int[] vtAnyArgAny = new int[] { TYPE_ANY_ARG, TYPE_ANY };
        // The parameter code 256 matches any argument code of 256 or more. So ids 1339 and 1171
        // accept such an argument and return 6.
        int[] vtNumericArray = new int[] { 6, 256 };
        // addSignatures appends in argument order, so 1000 gets {6,6} first and {7,7} second.
        // resolveReturnType tries them in that same order.
        addSignatures(1000, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1001, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1002, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1006, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1007, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1008, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1009, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1011, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1012, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1013, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1014, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1003, vtNumericNumeric, vtCurrencyCurrency);
        addSignatures(1004, vtNumericNumeric, vtCurrencyCurrency);
        // 262 and 263 here are plain codes compared by equality, unlike the wildcard 256. 1053
        // gets one-argument forms here and two-argument forms later.
        addSignature(1053, 6, 262);
        addSignature(1053, 6, 263);
        addSignature(1070, vtNumericString);
        addSignature(1070, 6, 14);
        addSignature(1089, vtNumericString);
        addSignature(1091, vtNumericString);
        addSignature(1097, vtNumericString);
        addSignature(1071, vtStringString);
        addSignature(1072, vtStringString);
        addSignature(1073, vtStringString);
        addSignature(1074, vtStringString);
        addSignature(1075, vtStringString);
        addSignature(1076, vtStringString);
        addSignature(1095, 267, 11);
        addSignature(1077, 8, 11);
        addSignature(1078, vtNumericString);
        // Forms for 1078 are tried as {6,11}, then {6,7}, then {6,6}. Each needs an exact argument
        // code, so the order does not change the result.
        addSignature(1078, 6, 7);
        addSignature(1078, vtNumericNumeric);
        addSignature(1079, 11, 137);
        addSignature(1079, 11, 143);
        // Code 137 matches the first form and code 143 the second. Any code below 128 falls
        // through to this TYPE_SMALL_INT form, and the call still returns 11 because sig[0] is not
        // a wildcard.
        addSignature(1079, 11, TYPE_SMALL_INT);
        addSignature(1082, vtStringNumeric);
        addSignature(1090, vtStringNumeric);
        addSignature(1096, vtStringNumeric);
        addSignature(1080, vtStringNumeric);
        addSignature(1094, 11, 267);
        addSignature(1098, vtStringString);
        // Four one-argument forms per id. For example, a 1103 call whose argument has code 11
        // matches {9,11} first and resolves to 9.
        addSignatures(1103, vtDateString, vtDateNumeric, vtDateDateTime, vtDateDate);
        addSignatures(1106, vtDateString, vtDateNumeric, vtDateDateTime, vtDateDate);
        addSignatures(1104, vtTimeString, vtTimeNumeric, vtTimeDateTime, vtTimeTime);
        addSignatures(1107, vtTimeString, vtTimeNumeric, vtTimeDateTime, vtTimeTime);
        addSignatures(1105, vtDateTimeString, vtDateTimeNumeric, vtDateTimeDateTime, vtDateTimeDate);
        addSignatures(1108, vtDateTimeString, vtDateTimeNumeric, vtDateTimeDateTime, vtDateTimeDate);
        addSignature(1111, vtBooleanAny);
        addSignature(1112, vtBooleanAny);
        addSignature(1113, vtBooleanAny);
        addSignatures(1114, vtNumericString, vtNumericDate, vtNumericDateTime);
        addSignatures(1115, vtNumericString, vtNumericDate, vtNumericDateTime);
        addSignatures(1116, vtNumericString, vtNumericDate, vtNumericDateTime);
        addSignatures(1117, vtNumericDate, vtNumericDateTime);
        addSignatures(1118, vtNumericString, vtNumericTime, vtNumericDateTime);
        addSignatures(1119, vtNumericString, vtNumericTime, vtNumericDateTime);
        addSignatures(1120, vtNumericString, vtNumericTime, vtNumericDateTime);
        addSignature(1121, vtStringNumeric);
        addSignature(1122, vtStringNumeric);
        addSignature(1190, 8, 6);
        addSignature(1190, 8, 7);
        addSignature(1190, 8, 8);
        addSignature(1192, 7, 6);
        addSignature(1192, 7, 7);
        addSignature(1192, 7, 11);
        addSignature(1220, vtAnyArgAny);
        addSignature(1221, vtAnyArgAny);
        addSignature(1223, vtBooleanAny);
        addSignature(1224, vtBooleanAny);
        addSignature(1222, vtBooleanAny);
        addSignature(1340, vtBooleanAny);
        addSignature(1275, vtStringNumeric);
        addSignature(1298, vtStringString);
        // 1331 takes exactly one argument, which must have code 20.
        addSignature(1331, 11, 20);
        addSignature(1300, 15, 11);
        addSignature(1301, 10, 11);
        addSignature(1268, vtNumericString);
        addSignature(1267, vtStringString);
        addSignature(1266, 9, 11);
        addSignature(1302, 9, 15);
        addSignature(1303, 10, 15);
        addSignature(1304, 6, 15);
        addSignature(1311, vtStringString);
        addSignature(1310, vtNumericString);
        addSignature(1312, vtDateString);
        addSignature(1313, 7, 11);
        addSignature(1314, 8, 11);
        addSignature(1500, vtBooleanAny);
        addSignature(1252, vtStringString);
        addSignature(1253, vtStringNumeric);
        addSignature(1332, 14, 11);
        addSignature(1333, vtStringString);
        addSignature(1338, vtStringString);
        addSignature(1337, vtStringString);
        addSignature(1339, vtNumericArray);
        addSignature(1171, vtNumericArray);
        addSignature(1334, vtStringString);

        // Three-element signatures hold a return code and two parameter codes, so they match only
        // calls with exactly two arguments.
        int[] vtNumericNN = new int[] { 6, 6, 6 };
        int[] vtNumericSS = new int[] { 6, 11, 11 };
        int[] vtStringSN = new int[] { 11, 11, 6 };
        int[] vtStringSS = new int[] { 11, 11, 11 };
        int[] vtStringNB = new int[] { 11, 6, 8 };
        int[] vtCurrencyCN = new int[] { 7, 7, 6 };
        // The first parameter must be exactly 26 or 27 for 1039 and 1040, and exactly 20 for 1041
        // to 1044. No wildcard is involved.
        int[] percentOfSummary = new int[] { 6, 26, 6 };
        int[] percentOfSummaryAlt = new int[] { 6, 27, 6 };
        int[] percentOfField = new int[] { 6, 20, 6 };
        addSignatures(1003, vtNumericNN, vtCurrencyCN);
        addSignatures(1004, vtNumericNN, vtCurrencyCN);
        addSignatures(1005, vtNumericNN, vtCurrencyCN);
        addSignatures(1039, percentOfSummary, percentOfSummaryAlt);
        addSignatures(1040, percentOfSummary, percentOfSummaryAlt);
        addSignature(1041, percentOfField);
        addSignature(1042, percentOfField);
        addSignature(1043, percentOfField);
        addSignature(1044, percentOfField);
        addSignature(1053, 6, 262, 6);
        addSignature(1053, 6, 263, 6);
        addSignature(1056, 6, 6, 262);
        addSignature(1056, 6, 6, 263);
        // 1079 collects forms across every argument count. resolveReturnType checks codes position
        // by position and then the count, so each resolution scans the whole list in order.
        addSignature(1079, 11, 6, 6);
        addSignature(1079, 11, 7, 6);
        addSignature(1079, 11, 9, 6);
        addSignature(1079, 11, 10, 6);
        addSignature(1079, 11, 15, 6);
        addSignature(1079, 11, 6, 11);
        addSignature(1079, 11, 7, 11);
        addSignature(1079, 11, 9, 11);
        addSignature(1079, 11, 10, 11);
        addSignature(1079, 11, 15, 11);
        addSignature(1080, 11, 6, 6);
        addSignature(1085, vtNumericSS);
        addSignature(1083, vtNumericSS);
        addSignature(1084, vtNumericSS);
        addSignature(1086, 6, 11, 6);
        addSignature(1081, vtStringSN);
        addSignature(1087, vtStringSN);
        addSignature(1088, vtStringSN);
        addSignature(1092, 11, 267, 11);
        addSignature(1094, 11, 267, 11);
        addSignature(1095, 267, 11, 11);
        addSignature(1105, 15, 9, 10);
        addSignature(1117, 6, 9, 6);
        addSignature(1121, vtStringNB);
        addSignature(1122, vtStringNB);
        addSignature(1126, 6, 11, 15);
        addSignature(1126, 6, 11, 9);
        addSignature(1260, 9, 9, 6);
        addSignature(1299, 9, 15, 6);
        addSignature(1261, 11, 15, 6);
        addSignature(1261, 11, 9, 6);
        addSignature(1276, vtNumericNN);
        addSignature(1278, vtNumericNN);
        addSignature(1279, vtNumericNN);
        addSignature(1280, vtNumericNN);
        addSignature(1281, vtNumericNN);
        addSignature(1282, vtNumericNN);
        addSignature(1283, vtNumericNN);
        addSignature(1284, vtNumericNN);
        addSignature(1285, vtNumericNN);
        addSignature(1286, vtNumericNN);
        addSignature(1287, vtNumericNN);
        addSignature(1293, vtNumericNN);
        addSignature(1294, vtNumericNN);
        addSignature(1296, vtStringSS);
        addSignature(1297, 8, 11, 11);
        addSignature(1520, 8, 11, 11);
        addSignature(1305, 6, 11, 6);
        addSignature(1306, vtStringSS);
        addSignature(1307, 9, 11, 9);
        addSignature(1308, 7, 11, 7);
        addSignature(1309, 8, 11, 8);
        addSignature(1252, vtStringSS);
        addSignature(1335, vtNumericSS);
        addSignature(1362, 9, 11, 11);
        addSignature(1363, 10, 11, 11);
        addSignature(1364, 15, 11, 11);
        // This form returns 11 and ends with the wildcard 256, so a third argument with code 256
        // or more selects it rather than {15,11,11}. That argument's code becomes matchScore, but
        // the result stays 11.
        addSignature(1364, 11, 11, 256);
        // An array literal can be mixed with named arrays. 1515 accepts one argument, or two with
        // the second coded 11.
        addSignatures(1515, vtDateTimeNumeric, new int[] { 15, 6, 11 });
        addSignature(1333, 11, 11, 267);
        addSignature(1341, vtStringSS);

        int[] vtNumericNNN = new int[] { 6, 6, 6, 6 };
        int[] vtNumericNNC = new int[] { 6, 6, 6, 7 };
        int[] vtNumericNCC = new int[] { 6, 6, 7, 7 };
        int[] vtNumericNCN = new int[] { 6, 6, 7, 6 };
        int[] vtNumericCCN = new int[] { 6, 7, 7, 6 };
        int[] vtNumericCNN = new int[] { 6, 7, 6, 6 };
        int[] vtNumericSSN = new int[] { 6, 11, 11, 6 };
        int[] vtStringSSS = new int[] { 11, 11, 11, 11 };
        int[] vtDateNNN = new int[] { 9, 6, 6, 6 };
        int[] vtTimeNNN = new int[] { 10, 6, 6, 6 };
        int[] vtDateTimeNNN = new int[] { 15, 6, 6, 6 };
        // resolveReturnType handles 1183 in its switch before consulting the table, so these
        // entries are read only by code that walks the table, such as main.
        addSignature(1183, 6, 256, 6, 6);
        addSignature(1183, 6, 128, 6, 6);
        addSignatures(1051, vtNumericNNN, vtNumericNNC);
        addSignatures(1057, vtNumericNNN, vtNumericNNC);
        addSignatures(1059, vtNumericNNN, vtNumericNNC);
        addSignatures(1058, vtNumericNNN, vtNumericNNC);
        addSignature(1054, 6, 262, 6, 6);
        addSignature(1054, 6, 263, 6, 6);
        addSignatures(1060, vtNumericNNN, vtNumericNNC, vtNumericNCC, vtNumericNCN);
        addSignatures(1055, vtNumericNNN, vtNumericNNC, vtNumericNCC, vtNumericNCN);
        addSignatures(1061, vtNumericNNN, vtNumericNCN, vtNumericCCN, vtNumericCNN);
        addSignature(1079, 11, 6, 6, 11);
        addSignature(1079, 11, 6, 11, 6);
        addSignature(1079, 11, 7, 6, 11);
        addSignature(1079, 11, 7, 11, 6);
        addSignature(1079, 11, 10, 11, 11);
        addSignature(1079, 11, 15, 11, 11);
        addSignature(1530, 11, 8, 11, 11);
        addSignature(1530, 11, 6, 11, 11);
        addSignature(1530, 11, 7, 11, 11);
        addSignature(1530, 11, 9, 11, 11);
        addSignature(1530, 11, 10, 11, 11);
        addSignature(1530, 11, 15, 11, 11);
        addSignature(1083, 6, 6, 11, 11);
        addSignature(1083, vtNumericSSN);
        addSignature(1084, vtNumericSSN);
        addSignature(1085, vtNumericSSN);
        addSignature(1086, 11, 11, 6, 6);
        addSignature(1092, 267, 267, 11, 8);
        addSignature(1272, vtStringSSS);
        addSignature(1093, vtStringSSS);
        addSignature(1095, 267, 11, 11, 6);
        addSignature(1103, vtDateNNN);
        addSignature(1106, vtDateNNN);
        addSignature(1109, vtDateNNN);
        addSignature(1109, 9, 11, 11, 11);
        addSignature(1104, vtTimeNNN);
        addSignature(1107, vtTimeNNN);
        addSignature(1110, vtTimeNNN);
        addSignature(1110, 10, 11, 11, 11);
        addSignature(1105, vtDateTimeNNN);
        addSignature(1108, vtDateTimeNNN);
        addSignature(1122, 11, 6, 8, 6);
        addSignature(1124, 15, 11, 6, 15);
        addSignature(1124, 15, 11, 6, 9);
        addSignature(1125, 6, 11, 15, 15);
        addSignature(1125, 6, 11, 9, 9);
        addSignature(1126, 6, 11, 15, 6);
        // The condition must have code 8 and each branch a code below 128. For argument codes {8,
        // 6, 11}, matchScore is 6, taken from the first branch, and the call resolves to 999
        // because TYPE_ANY_ARG is not replaced by matchScore.
        addSignature(1201, TYPE_ANY_ARG, 8, TYPE_SMALL_INT, TYPE_SMALL_INT);
        addSignature(1277, vtNumericNNN);
        addSignature(1288, vtNumericNNN);
        addSignature(1289, vtNumericNNN);
        addSignature(1290, vtNumericNNN);
        addSignature(1291, vtNumericNNN);
        addSignature(1292, vtNumericNNN);
        addSignature(1330, vtNumericNNN);
        addSignature(1361, 10, 9, 11, 11);
        addSignature(1361, 10, 15, 11, 11);
        addSignature(1361, 10, 10, 11, 11);
        addSignature(1360, 15, 9, 11, 11);
        addSignature(1360, 15, 15, 11, 11);
        addSignature(1360, 15, 10, 11, 11);
        addSignature(1341, 11, 11, 11, 267);

        // Five-element signatures match calls with exactly four arguments.
        int[] vtNumericNNNN = new int[] { 6, 6, 6, 6, 6 };
        int[] vtNumericNCNN = new int[] { 6, 6, 7, 6, 6 };
        int[] vtNumericCCNN = new int[] { 6, 7, 7, 6, 6 };
        int[] vtNumericCNNN = new int[] { 6, 7, 6, 6, 6 };
        int[] vtNumericNNNC = new int[] { 6, 6, 6, 6, 7 };
        int[] vtNumericNNCC = new int[] { 6, 6, 6, 7, 7 };
        int[] vtNumericNNCN = new int[] { 6, 6, 6, 7, 6 };
        int[] vtNumericNCNC = new int[] { 6, 6, 7, 6, 7 };
        int[] vtNumericNCCC = new int[] { 6, 6, 7, 7, 7 };
        int[] vtNumericNCCN = new int[] { 6, 6, 7, 7, 6 };
        // Every mix of 128 and 256 in the two array positions is listed, because matchArgument
        // treats 128 and 256 as disjoint ranges.
        addSignature(1183, 6, 256, 256, 6, 6);
        addSignature(1183, 6, 128, 256, 6, 6);
        addSignature(1183, 6, 256, 128, 6, 6);
        addSignature(1183, 6, 128, 128, 6, 6);
        addSignatures(1050, vtNumericNNNN, vtNumericNCNN, vtNumericCCNN, vtNumericCNNN);
        addSignatures(1062, vtNumericNNNN, vtNumericNCNN, vtNumericCCNN, vtNumericCNNN);
        addSignatures(1051, vtNumericNNNN, vtNumericNNNC, vtNumericNNCN, vtNumericNNCC);
        addSignatures(1057, vtNumericNNNN, vtNumericNNNC, vtNumericNNCN, vtNumericNNCC);
        addSignatures(1058, vtNumericNNNN, vtNumericNNNC, vtNumericNNCN, vtNumericNNCC);
        addSignatures(1059, vtNumericNNNN, vtNumericNNNC, vtNumericNNCN, vtNumericNNCC);
        addSignatures(1052, vtNumericNNNN, vtNumericNNNC);
        addSignatures(1055, vtNumericNNNN, vtNumericNNNC, vtNumericNNCN, vtNumericNNCC, vtNumericNCNC,
                vtNumericNCCC, vtNumericNCCN, vtNumericNCNN);
        addSignatures(1060, vtNumericNNNN, vtNumericNNNC, vtNumericNNCN, vtNumericNNCC, vtNumericNCNC,
                vtNumericNCCC, vtNumericNCCN, vtNumericNCNN);
        addSignature(1079, 11, 6, 6, 11, 11);
        addSignature(1079, 11, 6, 11, 6, 11);
        addSignature(1079, 11, 7, 6, 11, 11);
        addSignature(1079, 11, 7, 11, 6, 11);
        addSignature(1079, 11, 10, 11, 11, 11);
        addSignature(1079, 11, 15, 11, 11, 11);
        addSignature(1083, 6, 6, 11, 11, 6);
        addSignature(1084, 6, 11, 11, 6, 6);
        addSignature(1092, 267, 267, 11, 8, 6);
        addSignature(1093, 11, 11, 11, 11, 6);
        addSignature(1095, 267, 11, 11, 6, 6);
        addSignature(1093, 11, 11, 11, 11, 6);
        addSignature(1125, 6, 11, 15, 15, 6);
        addSignature(1126, 6, 11, 15, 6, 6);

        // Six-element signatures match calls with five arguments. Most lists here vary where code
        // 7 appears in place of 6.
        int[] vtNumericNNNNN = new int[] { 6, 6, 6, 6, 6, 6 };
        int[] vtNumericNNNCN = new int[] { 6, 6, 6, 6, 7, 6 };
        int[] vtNumericNNCNN = new int[] { 6, 6, 6, 7, 6, 6 };
        int[] vtNumericNNCCN = new int[] { 6, 6, 6, 7, 7, 6 };
        int[] vtNumericNCNNN = new int[] { 6, 6, 7, 6, 6, 6 };
        int[] vtNumericNCNCN = new int[] { 6, 6, 7, 6, 7, 6 };
        int[] vtNumericNCCNN = new int[] { 6, 6, 7, 7, 6, 6 };
        int[] vtNumericNCCCN = new int[] { 6, 6, 7, 7, 7, 6 };
        addSignature(1050, 6, 6, 6, 6, 6, 6);
        addSignature(1050, 6, 7, 6, 6, 6, 6);
        addSignature(1050, 6, 6, 7, 6, 6, 6);
        addSignature(1050, 6, 7, 7, 6, 6, 6);
        addSignatures(1051, vtNumericNNNNN, vtNumericNNCCN, vtNumericNNNCN, vtNumericNNCNN);
        addSignatures(1057, vtNumericNNNNN, vtNumericNNCCN, vtNumericNNNCN, vtNumericNNCNN);
        addSignatures(1058, vtNumericNNNNN, vtNumericNNCCN, vtNumericNNNCN, vtNumericNNCNN);
        addSignatures(1059, vtNumericNNNNN, vtNumericNNCCN, vtNumericNNNCN, vtNumericNNCNN);
        addSignatures(1055, vtNumericNNNNN, vtNumericNNCCN, vtNumericNNNCN, vtNumericNNCNN, vtNumericNCNNN,
                vtNumericNCCCN, vtNumericNCNCN, vtNumericNCCNN);
        addSignatures(1060, vtNumericNNNNN, vtNumericNNCCN, vtNumericNNNCN, vtNumericNNCNN, vtNumericNCNNN,
                vtNumericNCCCN, vtNumericNCNCN, vtNumericNCCNN);
        addSignature(1052, vtNumericNNNNN);
        addSignature(1052, vtNumericNNNCN);
        addSignature(1052, 6, 6, 6, 6, 6, 7);
        addSignature(1052, 6, 6, 6, 6, 7, 7);
        addSignature(1079, 11, 6, 11, 6, 11, 11);
        addSignature(1079, 11, 7, 11, 6, 11, 11);
        addSignature(1093, 11, 11, 11, 11, 6, 6);

        // Seven-element signatures match calls with six arguments.
        int[] vtNumericNNNNNN = new int[] { 6, 6, 6, 6, 6, 6, 6 };
        int[] vtNumericNNNNCN = new int[] { 6, 6, 6, 6, 6, 7, 6 };
        int[] vtNumericNNNCNN = new int[] { 6, 6, 6, 6, 7, 6, 6 };
        int[] vtNumericNNNCCN = new int[] { 6, 6, 6, 6, 7, 7, 6 };
        int[] vtNumericNCNNNN = new int[] { 6, 6, 7, 6, 6, 6, 6 };
        int[] vtNumericNCNCNN = new int[] { 6, 6, 7, 6, 7, 6, 6 };
        int[] vtNumericNCCNNN = new int[] { 6, 6, 7, 7, 6, 6, 6 };
        int[] vtNumericNCCCNN = new int[] { 6, 6, 7, 7, 7, 6, 6 };
        int[] vtDateTimeNNNNNN = new int[] { 15, 6, 6, 6, 6, 6, 6 };
        addSignatures(1058, vtNumericNNNNNN, vtNumericNNNCCN, vtNumericNNNNCN, vtNumericNNNCNN);
        addSignatures(1052, vtNumericNNNNNN, vtNumericNNNCCN, vtNumericNNNNCN, vtNumericNNNCNN);
        addSignatures(1060, vtNumericNNNNNN, vtNumericNNNCCN, vtNumericNNNNCN, vtNumericNNNCNN, vtNumericNCNNNN,
                vtNumericNCCCNN, vtNumericNCNCNN, vtNumericNCCNNN);
        addSignature(1093, 11, 11, 11, 11, 6, 6, 6);
        // With this form, 1105 accepts one, two, three or six arguments. The next line gives 1108
        // the same six-argument form, so it accepts one, three or six.
        addSignature(1105, vtDateTimeNNNNNN);
        addSignature(1108, vtDateTimeNNNNNN);
    }

    /**
     * Writes both maps without checking for clashes. A later call replaces the name's earlier id
     * in nameIds and the id's earlier name in idNames. An id that a name held before stays in
     * idNames pointing at that name, so nameOf keeps working for it.
     */
    public static void register(String name, int id) {
        // HashMap compares keys with equals, so the identity of this boxed instance does not
        // affect later lookups.
        Integer idInt = new Integer(id);
        nameIds.put(name, idInt);
        idNames.put(idInt, name);
    }

    /**
     * Gives a reflected method the id it should run under. A known name keeps its id, which is
     * accepted only within 1600 to 1999. An unknown name gets the lowest free id in that range and
     * is registered, so it resolves to the same id next time. For example, with 1600 and 1601
     * taken, a new name gets 1602.
     */
    public static int resolveId(Method method) {
        int id = idOf(method.getName());
        // idOf returns -1 for an unknown name, which sends control into the free-slot search.
        if (id < 0) {
            // look for a free id in the range for script functions
            id = 1600;
            // Skips ids already present in idNames. The range has 400 slots, so the scan ends at
            // 2000 once all of them are taken.
            while (id < 2000 && idNames.containsKey(new Integer(id))) {
                id++;
            }
            // Here ID_NOT_FOUND means the range is full, not that the name is missing. Nothing is
            // registered in that case.
            if (id >= 2000) {
                return ID_NOT_FOUND;
            }
            // The new id lies in 1600 to 1999 by construction, so it passes both range checks
            // below.
            register(method.getName(), id);
        }
        // None of the statically registered ids fall in 1600 to 1999. So a method named like a
        // built-in, for example "abs" with 1000, gets ID_RESERVED and the built-in keeps its id.
        if (id < 1600) {
            return ID_RESERVED;
        }
        // Reached for names registered at 2000 or above. For example, a method named "red" (2126)
        // gets ID_OUT_OF_RANGE.
        if (id >= 2000) {
            return ID_OUT_OF_RANGE;
        }
        return id;
    }

    /**
     * Exact, case-sensitive HashMap lookup. All static registrations are lowercase, so mixed-case
     * text does not find them. An unknown name, or null, which HashMap accepts as a key, gives -1,
     * the value of ID_NOT_FOUND.
     */
    public static int idOf(String name) {
        Integer idObject = nameIds.get(name);
        int id = idObject != null ? idObject.intValue() : -1;
        return id;
    }

    /**
     * Returns null for an id with no name. For a shared id, it returns the alias registered most
     * recently.
     */
    public static String nameOf(int id) {
        return idNames.get(new Integer(id));
    }

    /**
     * Stores the one-element signature {sig}, a zero-argument form whose only entry is the return
     * code.
     */
    public static void addSingleSignature(int id, int sig) {
        addSignature(id, sig);
    }

    /**
     * Appends each array in argument order, so the first one listed is tried first by
     * resolveReturnType. The arrays themselves are stored, with no copy made.
     */
    public static void addSignatures(int id, int[]... sigs) {
        for (int sig[] : sigs) {
            addSignature(id, sig);
        }
    }

    /**
     * Appends sig to the list for id, first growing the table downward or upward so that id -
     * minId is a valid index. The table size follows the span between the lowest and highest id.
     * The static data spans 1000 to 1530 and ends with 600 slots.
     */
    public static void addSignature(int id, int... sig) {
        if (id < minId) {
            // Worked example: minId 1000, length 100 and id 950 give diff 50 and length 150. 150 %
            // 100 is 50, so 50 more is added, giving 200 slots.
            int diff = minId - id;
            int length = diff + signatures.length;
            if (length % growStep != 0) {
                length += growStep - length % growStep;
            }
            int[][][] newSignatures = new int[length][][];
            // The old entries are copied to offset diff, so each keeps its id. For example, id
            // 1000 moves to index 50, which equals 1000 - 950 under the new minId.
            System.arraycopy(signatures, 0, newSignatures, diff, signatures.length);
            signatures = newSignatures;
            minId = id;
        }
        // Adds growStep slots until id fits. The first static call, with 1014, grows the table
        // from 0 to 100. The later call with 1510 grows it from 100 to 600 in five steps.
        while (id >= minId + signatures.length) {
            int[][][] newSignatures = new int[signatures.length + growStep][][];
            System.arraycopy(signatures, 0, newSignatures, 0, signatures.length);
            signatures = newSignatures;
        }
        int[][] existingSigs = signatures[id - minId];
        // A null slot means the id has no forms yet, so a one-entry list is created.
        if (existingSigs == null) {
            existingSigs = new int[][] { sig };
            signatures[id - minId] = existingSigs;
        } else {
            // Appending copies the list into an array one longer, so building a list of n forms
            // costs n copies. Earlier forms keep their positions, which preserves the order in
            // which they are tried.
            int[][] newSigs = new int[existingSigs.length + 1][];
            System.arraycopy(existingSigs, 0, newSigs, 0, existingSigs.length);
            newSigs[newSigs.length - 1] = sig;
            existingSigs = newSigs;
        }
        // Stores the list in both branches. In the null branch this repeats the store done just
        // above.
        signatures[id - minId] = existingSigs;
    }

    /**
     * Linear scan over the keys of idNames. Returns 0 when the map is empty, and 2400 with the
     * static registrations, since resolveId only ever adds ids below 2000.
     */
    public static int maxId() {
        int max = 0;
        for (int candidate : idNames.keySet()) {
            if (candidate > max) {
                max = candidate;
            }
        }
        return max;
    }

    /**
     * Called first by resolveReturnType and by main's first pass. Its body is empty, so it never
     * throws, and the number of arguments is enforced only by the signature match.
     */
    public static void checkParamCount(int id, int numParams, Token token) throws ReportException2 {
        // no check here; the signatures are checked in resolveReturnType
    }

    /**
     * Resolve the signature for the given parameters and report the returntype.
     * 
     * @param id the function
     * @param param the parameter nodes (to get the types and check them)
     * @param ctx the fetch context. This can be null and is needed to fetch the fields
     * @param token the token of the function call, used for error messages
     * @return the type code of the return value
     */
    public static int resolveReturnType(int id, FormulaNode param[], EvalContext ctx, Token token)
            throws ReportException2 {
        // Runs before the switch, so the hook sees every id, including the special cases.
        checkParamCount(id, param.length, token);
        switch (id) {
            // 1183 is typed from its first argument rather than from the table, using both that
            // argument's code and its value. The value is evaluated now and must be a Number. The
            // result is 6 unless the value is 4 or 5 or the code has bit 0x80 set; otherwise it is
            // the code modulo 128, for example 134 % 128 = 6 and 137 % 128 = 9.
            case 1183: {
                int type = param[0].getResultType(ctx);
                int formatType = ((Number) param[0].evaluate(ctx)).intValue();
                if (formatType != 4 && formatType != 5 && (type & 0x80) == 0) {
                    return 6;
                }
                return type % 128;
            }
            // ctx is dereferenced before the test, so ctx must not be null for 1507. A null result
            // makes the call an error that quotes the call's token text.
            case 1507:
                // verify that this function is called in a field
                if (ctx.getResult() == null) {
                    throw FormulaException.create(ErrorCode.CFVforFieldsOnly, false, token,
                            new Object[] { token.getContent() });
                }
                // The field's own value type becomes the call's return code.
                return ctx.getResult().getValueType();
            // 1508 needs a property value in ctx. Its code comes from the value's runtime class
            // through UserDefinedFunction.typeCodeOf, not from the signature table.
            case 1508:
                // verify that this function is called for a property
                if (ctx.getResultValue() == null) {
                    throw FormulaException.create(ErrorCode.DAforPropertiesOnly, false, token,
                            new Object[] { token.getContent() });
                }
                return UserDefinedFunction.typeCodeOf(ctx.getResultValue().getClass());
            default:
                break;
        }
        int[][] sigs = null;
        // Argument codes are computed once up front, so getResultType runs once per argument no
        // matter how many signatures are tried.
        int posTypes[] = new int[param.length];
        for (int i = 0; i < param.length; i++) {
            posTypes[i] = param[i].getResultType(ctx);
        }
        // Signatures are tried in stored order and the first one that fits wins. An id whose slot
        // is null, or which lies outside the table, fails here with a runtime exception before the
        // ReportException2 below can be thrown.
        signatureloop: for (int[] sig : signatures[id - minId]) {
            // matchScore holds the code of the first argument that a wildcard accepted with a
            // positive score. A value of -1 means every argument scored 0.
            int matchScore = -1;
            // A call without arguments takes the first one-element signature immediately. Longer
            // signatures are skipped by the count check further down.
            if (param.length == 0 && sig.length == 1) {
                return sig[0];
            }
            int i;
            // sig[i] pairs with argument i - 1 because sig[0] is the return code. The loop stops
            // as soon as either side runs out.
            for (i = 1; i < sig.length && i <= posTypes.length; i++) {
                int score = matchArgument(posTypes[i - 1], sig[i]);
                // One rejected argument discards the whole signature and moves on to the next one.
                if (score < 0) {
                    continue signatureloop;
                }
                // Only the first positive score is kept. For {999, 8, 990, 990} with argument
                // codes {8, 6, 11}, matchScore becomes 6, not 11. A score of 0, from an exact
                // match or from an argument code of 0 under a wildcard, is never recorded.
                if (matchScore < 0) {
                    if (score > 0) {
                        matchScore = score;
                    }
                }
            }
            // Together these require equal counts. For sig {6,11} and two arguments, i stops at 2,
            // which equals sig.length, but posTypes.length + 1 is 3, so the signature is skipped.
            // With no arguments and a longer signature, i stays 1 and the signature is also
            // skipped.
            if (i != sig.length || i != posTypes.length + 1) {
                continue signatureloop;
            }
            // When no wildcard produced a positive score, the fixed return code stands.
            if (matchScore < 0) {
                return sig[0];
            }
            // When the return code is itself one of these wildcards, the call takes the code of
            // the first argument a wildcard accepted.
            if (sig[0] == 128 || sig[0] == 256 || sig[0] == TYPE_SMALL_INT
                    || sig[0] == TYPE_ANY) {
                return matchScore;
            }
            return sig[0];
        }
        // Reached when no stored form fits the argument codes or count. The number 20 is passed
        // unchanged as the exception's second argument.
        throw new ReportException2("No matching signature found", 20);
    }

    /**
     * Scores one argument code against one parameter code: -1 rejects, 0 is an exact match, and a
     * positive value is the argument's own code when a wildcard accepted it. The wildcard codes
     * are tested before plain equality, so a parameter code equal to one of them never needs an
     * exact match.
     */
    private static int matchArgument(int posArg, int signature) {
        if (signature == TYPE_SMALL_INT) {
            // Codes below 128 are accepted: 11 scores 11, 134 is rejected, and 0 scores 0, which
            // the caller treats like an exact match.
            if (posArg < 128) {
                return posArg;
            }
            return -1;
        }
        // 128 accepts only 128 to 255: 134 scores 134, while 262 and 6 are both rejected.
        if (signature == 128) {
            if (posArg >= 128) {
                return posArg < 256 ? posArg : -1;
            }
            return -1;
        }
        // 256 accepts every code from 256 upward, for example 262 or 390, and scores the code
        // itself.
        if (signature == 256) {
            if (posArg >= 256) {
                return posArg;
            }
            return -1;
        }
        // TYPE_ANY accepts every code, including negative ones, and scores the code itself.
        if (signature == TYPE_ANY) {
            return posArg;
        }
        // Every other parameter code needs equality, so the parameter code 137 rejects 134 even
        // though both lie in 128 to 255.
        return signature == posArg ? 0 : -1;
    }

    /**
     * Self-check run from the command line, logging through ReportHelper. It makes two passes over
     * every stored signature. The first calls checkParamCount for each form. The second builds
     * constant argument nodes from each form's parameter codes and checks that resolveReturnType
     * gives back that form's return code.
     */
    public static void main(String arg[]) {
        ReportHelper.info("Running Selfcheck...");
        ReportHelper.info("Paramter number check:");
        // Table index i stands for id i + minId. Null slots are ids without signatures and are
        // skipped.
        for (int i = 0; i < signatures.length; i++) {
            int[][] signature = signatures[i];
            if (signature == null) {
                continue;
            }
            int id = i + minId;
            for (int[] param : signature) {
                try {
                    // The parameter count is param.length - 1 because index 0 is the return code.
                    // The token carries the registered name for messages, which is null for an id
                    // that has no name. checkParamCount's body is empty, so this pass logs nothing
                    // between its two messages.
                    checkParamCount(id, param.length - 1,
                            new Token(301, 0, 0, "", 0, 0, idNames.get(new Integer(id))));
                } catch (ReportException2 ex) {
                    ReportHelper.warn(idNames.get(new Integer(id)) + " failed for parameter number " + param.length);
                }
            }
        }
        ReportHelper.info("Done");
        ReportHelper.info("Paramter type check:");
        // One source range is shared by all generated constants.
        SourceRange sourceRange = new SourceRange(0, 0, 0, 0);
        for (int i = 0; i < signatures.length; i++) {
            int[][] signature = signatures[i];
            if (signature == null) {
                continue;
            }
            int id = i + minId;
            for (int[] param : signature) {
                try {
                    // One node per parameter, so the node count equals the form's parameter count
                    // and the count check in resolveReturnType passes.
                    FormulaNode[] nodes = new FormulaNode[param.length - 1];
                    for (int f = 1; f < param.length; f++) {
                        // Wildcard parameters need a concrete code that fits them: 6 for
                        // TYPE_SMALL_INT and TYPE_ANY, 262 for 256, and 134 for 128. Plain codes
                        // are used as they are. Each constant holds the Integer 1 whatever its
                        // code.
                        if (param[f] == TYPE_SMALL_INT || param[f] == TYPE_ANY) {
                            nodes[f - 1] = new FormulaConstant(Integer.valueOf(1), 6,
                                    sourceRange);
                        } else if (param[f] == 256) {
                            nodes[f - 1] = new FormulaConstant(Integer.valueOf(1), 262,
                                    sourceRange);
                        } else if (param[f] == 128) {
                            nodes[f - 1] = new FormulaConstant(Integer.valueOf(1), 134,
                                    sourceRange);
                        } else {
                            nodes[f - 1] = new FormulaConstant(Integer.valueOf(1), param[f],
                                    sourceRange);
                        }
                    }
                    // Resolution runs with a null ctx. Because forms are tried in order, a form
                    // hidden by an earlier one with the same argument codes but a different return
                    // code shows up here as a mismatch.
                    if (resolveReturnType(id, nodes, null, new Token(301, 0, 0, "", 0, 0,
                            idNames.get(new Integer(id)))) != param[0]) {
                        ReportHelper.warn(idNames.get(new Integer(id)) + ":" + id + " type check failed for parameter number "
                                + (param.length - 1) + ". Unexpected result");
                        // The second call repeats the failing resolution with the same input and
                        // ignores its result.
                        resolveReturnType(id, nodes, null, new Token(301, 0, 0, "", 0, 0,
                                idNames.get(new Integer(id))));
                    }
                } catch (ReportException2 ex) {
                    // A ReportException2, such as no matching signature, is logged with its stack
                    // trace, and the loop continues with the next form.
                    ReportHelper.printStackTrace(ex);
                    ReportHelper.warn(idNames.get(new Integer(id)) + ":" + id + " type check failed for parameter number "
                            + (param.length - 1));
                }
            }
        }
        ReportHelper.info("Done");
    }

    /**
     * Returns the live map rather than a copy, so writes through it change what idOf and resolveId
     * see.
     */
    public static Map<String, Integer> nameIdMap() {
        return nameIds;
    }

    /**
     * Returns the live map rather than a copy, so writes through it change what nameOf, maxId and
     * the free-id search in resolveId see.
     */
    public static Map<Integer, String> idNameMap() {
        return idNames;
    }

}
