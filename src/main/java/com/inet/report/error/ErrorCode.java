package com.inet.report.error;

/**
 * All error codes of the report engine.
 *
 */
public enum ErrorCode
{
    /**
     * Each constant carries a fixed numeric code, and fromCode finds errors by that number, not by
     * ordinal or name. Constants may be reordered, but their codes must not change. Codes are
     * grouped in ranges by area, and numbers between entries are left unassigned.
     */
    InvalidDataType( 2 ), // dataType is invalid.
    InvalidDbRpt( 3 ), // The rpt file uses a table which is not part of the underlying data.

    InvalidProcCount( 5 ), // invalid proc count.
    InvalidRpt( 6 ), // If the rpt file is invalid or corrupt.
    InvalidOutFmt( 7 ), // The output format is invalid.

    InvalidRS( 8 ), // If there are no result set,

    InvalidTotalForm( 9 ), // If the format type is unknown.

    InvalidFormBoolean( 10 ), // if using the applet and the viewer parameter contains invalid values.

    InvalidFormInteger( 11 ), // if using the applet and the viewer parameter contains invalid values.

    InvalidFormString( 12 ), // if using the applet and the viewer parameter contains invalid values.

    InvalidJoin( 13 ),

    NoColumn( 14 ),

    Cr6NotSupported( 15 ),

    RptNotFound( 18 ),

    OracleDriverNotSupportBlob( 21 ), // The Oracle Driver do not support loading BLOBS.

    UnknownBlobData( 22 ), // This version can't handle the data in the BLOB.

    UnknownBlobType( 23 ), // This version can't handle BLOB type.

    UnknownJoin( 24 ), // This version can't handle JoinType.

    UnknownOleType( 25 ), // This version can't handle OLE type.

    UnknownSummary( 26 ), // This version can't handle Summarys Type.

    PictureError( 27 ), // An error occurred while preparing an image.

    MaxClients( 28 ), // The maximum number of client is reached. Cant allocate a new Engine.

    ServletCR9( 29 ), // This version of the servlet does not support CR9 reports.

    DisabledFOJ( 30 ), // This query contains full outer join but FOJ support is disabled

    UnsupportedFOJ( 31 ), // This database driver does not support FOJ

    MissingViewer( 32 ), // Missing viewer JARs or ZIPs in the viewerPath

    ImgWrtNotFound( 33 ), // Image Writer not found.

    ImgToLarge( 34 ), // Image data exceed max size

    ImgIsZero( 35 ), // Image data are zero

    LoadingNewerVersion( 36 ), // The engine can't load reports which each created in a newer version.

    InvalidMimeType( 66 ), //MimeType not supported by this Image Writer.

    GroupingForbiddenInRSF( 83 ), // Group fields forbidden in RSF.
    FunctionExecution( 84 ), // Error while executing JavaScript function.

    // errors formula compiling
    GroupTypeRequired( 85 ), // Error compiling formulas and sort orders

    GroupRequiredWithType( 86 ), // Group required after group type [%s]
    GroupNameOrNthNotAllowedHere( 87 ), // Group name or 'nth' not allowed here.
    RecursionCounterExceeded( 88 ), // Recursion counter exceeded %d.
    DefaultRequiresOptional( 89 ), // Default allowed only for optional parameters.
    DefaultRequired( 90 ), // Default required to make parameter optional.
    InsufficientParameters( 91 ), // Insufficient parameters for user defined function [%s]
    WarningPrintedArray( 92 ), // Warning: printing an array
    ExitWithoutLoop( 93 ), // Exit requires a loop
    ArithmeticException( 94 ), // Arithmetic type error
    PatternError( 95 ), // Pattern error
    ArrayRangeTypeRequired( 96 ), // Type required for array range.
    ArrayValueRequired( 97 ), // Value type required to create array.
    IndexWithoutArray( 98 ), // Index without array expression.
    ArrayIndexMustBeNumeric( 99 ), // Array index must be numeric.
    NoTypeForFunctionFound( 100 ), // Can't find type for function [%s]
    FunctionTypeRequired( 101 ), // Error compiling formulas and sort orders
    // runtime errors formula engine

    DivZero( 102 ), // Division by zero arithmetic error.

    WrongParameterFormat( 103 ), // Error compiling formulas and sort orders

    MIRRposNeg( 104 ), // Error compiling formulas and sort orders

    FormatNotSupported( 105 ), // Error in Totalizer specification expression

    NoConnection( 106 ), // Error in Totalizer specification expression

    VarNotFound( 107 ), // Error in Totalizer specification expression

    NotImplemented( 108 ), // Error in Totalizer specification expression

    CurrentField( 109 ), // Error in Totalizer specification expression

    FieldRequired( 110 ), // Error in Totalizer specification expression

    GroupRequired( 111 ), // Error in Totalizer specification expression

    ParamTypeError( 112 ), // Parameter type for a user defined function is not supported.

    NoTimezoneFound( 113 ), // Time zone can't be found.

    RightValueReq( 114 ), // Right value required.
    UnsupportedValueType( 115 ), // Unsupported value type.

    TypeAccepted( 116 ), // type (Type) is accepted only for group
    ForbiddenInGroupOrSum( 117 ), // Type (Type) is forbidden only for

    ArrayIndexReq( 118 ), // Array index required
    ArrayIndexOOB( 119 ), // Array index out of bounds.

    IfMissingCondition( 120 ), // If is missing a condition.

    IfMissingThen( 121 ), // If is missing a Then part.

    IfMissingElse( 122 ), // If is missing a Else part.

    IfDifferentValueType( 123 ), // ValueTypes for ifs THEN and ELSE expression have to be the same.

    BooleanConditionReq( 124 ), // Boolean type needed for ifs condition expression.

    UnsupportedUseOf( 125 ), // Unsupported use of unary operator.

    InvalidParaCount( 126 ), // Invalid number of parameters.

    UnknownFunction( 127 ), // Unknown function

    VariableRequired( 128 ), // Formula variable required

    // general Formula errors
    InPropertiesOnly( 129 ), // Supplied in properties but not in CrystalReportInstance.

    UserFormulaOnly( 130 ), // Not supported in user formula.

    CurrencyMultiply( 131 ), // cannot multiply two currency values

    MissingOperand( 132 ), // missing Operand

    TypeMissmatch( 133 ), // type mismatch

    ValueMissing( 134 ), // missing value

    UnknownGroupCondition( 135 ), // Unknown group condition.

    NoDefaultAvailable( 136 ), // no default available [%s]

    NullValueOccurred( 137 ), // null value occurred

    SummayExecTimeError( 138 ), // Error in the summary expression execution time

    WarningOnNullAbort( 139 ), // Warnings in a formula and abort on null

    ErrorSelfReference( 140 ), // cannot resolve self-reference [%1]

    EvalTimeError( 141 ), // Error in the evaluation time

    FormulaError( 142 ), // Formula error

    MissingFormulaAssignment( 143 ), // MissingFormula Assignment

    AbuseOfGroupName( 144 ), // AbuseofGroupName Pseudo-Variable

    LoopCounterExceeded( 145 ), // Number of Loop count exceeded

    InvalidParaCountMin( 146 ), //Invalid Number of Parameters, minimum %d required

    InvalidParaCountMinEven( 147 ), //Invalid Number of Parameters, minimum %d required, needs to be even

    MissingOperandLR( 148 ), // Missing left or right Operand

    FormulaErrorNullReference( 149 ), // Null reference exception

    /**
     * The sign is part of the code. fromCode(-150) returns this constant, while fromCode(150)
     * returns OpenComment.
     */
    SQLConversionFailed( -150 ), // SQL conversion failed

    AssignmentTypo( -151 ), // Warning: use of equal symbol rather than assignment

    NullComparison( -152 ), // Comparison with null gives always null

    // SQL parse error
    OpenComment( 150 ), // Open comment

    OpenString( 151 ), // Open String

    ReferenceOpen( 152 ), // Reference open

    DatetimeOpen( 153 ), // %2 is not terminated

    InvalidChar( 154 ), // Invalid char

    TokenMismatch( 155 ), // Token mismatch

    ExpressionRequired( 156 ), // expression required

    BoolExpressionRequired( 157 ), // Boolean expression required

    CaseRequired( 158 ), // Case required

    LinebreakRequired( 159 ), // Linebreak required

    KeywordRequired( 160 ), // Keyword required

    IdentifierRequired( 161 ), // Identifier required

    RangeIndexRequired( 162 ), // Array range index required

    ValueRequired( 163 ), // Value required

    TypeDefinitionRequired( 164 ), // Type definition required

    DuplicateParameter( 165 ), // duplicate parameter name [%s]

    UnknownVariableOrFunction( 166 ), // Unknown Variable or function [%s]

    UnfinishedFormula( 167 ), // Unfinished formula

    RangeWithoutType( 168 ), // Range without type

    CaseElseOnlyOnce( 169 ), // Case with Else must be the last part and only used once.

    LoopVarNotEqual( 170 ), // loop variable "%1" must be the same as previous loop variable "%2"

    AlreadyDeclared( 171 ), // Already declared [%s]

    AlreadyDeclaredScope( 172 ), // There was a global declaration of [%s] with The Same Name.

    AlreadyDeclaredType( 173 ), // There was a shared RowSet or global variable declaration of [%s] with a different type

    GlobaVariableHasToBeDeclared( 174 ), // GlobaVariableHasToBeDeclared

    SharedVariableHasToBeDeclared( 175 ), // SharedVariableHasToBeDeclared

    UnknownVariable( 176 ), // Unknown variable

    // param resolving

    MoreParamsRequired( 177 ), // You have to give at least %1 parameters!

    IncorrectNumberOfParameters( 178 ), // Incorrect number of parameters.

    CFVforFieldsOnly( 179 ), // The first param of a CFV have to be a field!
    DAforPropertiesOnly( 180 ), // The function DA(a,b,c) can´t be use outside of the report properties!
    ConstantWithParams( 181 ), // The use of constants within parameter names is not permitted

    FormulaReferenceRequired( 182 ), // Formula or reference required

    NumberFormatError( 184 ), // Number format failure

    AlreadyDeclaredTypeGS( 185 ), // There is a definition of %s with a different type

    ReservedWordForbidden( 186 ), // Reserved Word #%s#N is forbidden for group and sort order expressions.

    FeatureForbiddenUseInject( 187 ), // Feature #%s#N is forbidden in this version of CR. Please use INJECT.

    Parser_MonthExpected( 188 ), // Month expected

    MissingStartValue( 190 ), // MissingStartValue

    MissingEndValue( 191 ), // MissingEndValue

    DifferentTypes( 192 ), // Different Types

    BooleanRangeForbidden( 193 ), // Boolean Range is forbidden

    RangeValueTypeUnknown( 194 ), // Range Values types cannot be a RowSet

    RequireFormulaVar( 195 ), // Require Formula Variable

    WrongEvalTime( 196 ), // Wrong Evaluation time

    ReturnValueForbidden( 197 ), // Return value is forbidden

    UnknownReturnType( 198 ), // Unknown return type

    FeatureForbidden( 199 ), // Feature %s forbidden

    UnknownCmd( 203 ), // Unknown Cmd <%s>

    // prompting errors
    PromptBoolean( 204 ),
    PromptCurrency( 205 ),
    PromptDate( 206 ),
    PromptNumber( 207 ),
    PromptTime( 208 ),
    PromptDateTime( 209 ),

    InvalidBlNumCR6( 210 ), // block number for CR6 is invalid.

    InvalidBlockCR6( 211 ), // block identifier for CR6 is invalid.

    NoBlockCR6( 212 ), // block has not content.

    UnknownBlockCR6( 213 ), // unknown block type.

    PromptIsUsed( 214 ), // Prompt is used and can not be docked.

    UnknownChart( 215 ), // Unknown chart type.
    UnknownDatatype( 216 ), //Unknown data type.

    UnknownImage( 217 ), // Unknown image type.

    NoRptFile( 218 ), // There is no rpt file to update.

    PM_CannotLoadDriver( 219 ), // Propertymanager error: can not load the driver

    PM_LoginTimeout( 220 ), // Propertymanager error: timeout of connection

    PM_PropertyError( 221 ), // propertymanager error: error found while reading Properties

    PM_InvalidDrvUrl( 222 ), // Property manager error: invalid driverURL

    NoStartPage( 223 ), // Can not find start Page

    InvalidLoginTimeout( 224 ), // Invalid Login timeout

    InvalidQryURL( 226 ), // Invalid query url

    NoRptFileInUrl( 228 ), // UUID not found in URL

    /**
     * Negative like the other negative codes here, so fromCode(229) finds nothing.
     */
    CancledByUser( -229 ),

    wrapException( 230 ), // Exception

    stopped( 231 ), // Stopped

    InvalidBlockMSRpt( 232 ), // Invalid block number (MS RPT)

    noCR9installed( 233 ), // Not supported (CR9)

    RptAlreadySet( 234 ), // Report already set

    UsingChartFailed( 235 ), // Using Chart report failed

    NoExportFile( 236 ), // No exportfile (destination)

    Interrupted( 237 ),

    FileNotFound( 238 ), // FileNotFound

    FormulaIsUsed( 240 ), // Formula used and can not be deleted

    FormulaNotBRR( 241 ), // Not a brr

    LicenseExpired( 300 ), // The Evaluation Period expired

    LicenseInvalidIP( 301 ), // The designated Machine has no valid IP

    LicenseInvalidCPUcount( 304 ), // Too many processors, more then allowed cpus unlocked by this key

    LicenseInvalidVersion( 305 ), // Version not allowed

    LicenseInvalid( 308 ), // Invalid, License not found

    //
    // Errors from file importing, database importing, database reading
    //

    NeedPrompts( -601 ), // Prompts are required.

    QueryFileNotMatch( 602 ), // Query data file not match.

    QueryFileNotFound( 603 ), // Query data file not found.

    FieldNotFound( 604 ), // Field in report is not in result set: %s

    EngineIsFinished( 606 ), // Engine is finished.

    InvalidArgument( 608 ), // Invalid argument.

    NoSubReports( 609 ), // There is no subreports.

    SubReport_NoSubReports( 610 ), // Subreport : there are no subreports.

    EngineExecuting( 611 ), // Engine is executing.

    EngineNotExecuted( 613 ), // Engine not executed.

    SqlNotSelect( 614 ), // SQL Statement is not a select statement.

    SqlError( 615 ), // SQL Error [%s].

    UnknownPrompt( 616 ), //Unknown prompt

    PageHF_toLarge( 617 ), //Page header and footer are greater than page size

    PageAlreadyFinished( 618 ), //You try to run a page twice

    MaxError( 619 ), //Maximum error count reached

    DisabledPrompts( 620 ), // Prompting is disabled for current RPT

    WrongPromptData( 621 ), //Wrong argument for [%s] prompt

    InvalidPromptValue( 622 ), //Invalid prompt value

    //
    // Errors while exporting the report.
    //

    translationStackOverflow( 689 ),

    outOfMemory( 699 ),

    //
    // Errors from Errors changing Report
    //

    wrongSummaryType( 1002 ), // Summary<name> is not of type double. NoSummary<%1>
    groupAlreadyExists( 1003 ), // The group<%1> already exist.
    wrongParamType( 1004 ), // The parameter<%1> is not of type<%2>.
    outOfRange( 1005 ), // Out of Range: The value<%1> is out of the allowed range.
    databaseTables_invalidJoin( 1006 ), // The join table< <%1>.<%2>./<%3>.<%4> can not be made: Not of equal value type

    sectionNotFound( 1010 ), // the section<%1> could not be found.

    emptySectionSet( 1011 ), // There must at least be one section in the report.

    lastSectionNotRemoveable( 1012 ), // Last section not removeable.

    valueNoBetweenMinMax( -1015 ), // The parameter value is not between Min and Max.
    outOfRange2( 1016 ), // Out of range: <%1> is out of the allowed range.
    rangeOnBoolean( 1017 ), // It is not allowed to use a range on a Boolean Parameter.

    noDateInstance( 1018 ), // Applet-NoDate-Instance.
    noTimeStampInstance( 1019 ), // Applet-NoTimestamp-Instance.
    noTimeInstance( 1020 ), // Applet-NoTime-Instance.
    wrongPromptType( 1021 ), // Applet-WrongParameterType.

    disabledRange( 1022 ), // Applet-Range disabled.

    wrongGroupNum( 1025 ), // The Group Number is smaller the last grouping or bigger the total number of groups.
    grNumLesser1( 1026 ), // Group Number lesser 1 isn't allowed
    invalidSortConst( 1027 ), // Invalid Sort constant

    unknownSectionType( 1028 ), // Unknown Sectiontype
    missingAliasOrTableName( 1029 ), // Missing Aliasname or Tablename

    usedByGroup( 1030 ), // The section is used by a group.
    usedByField( 1031 ), // The section contains fields with this position, please delete them first.

    //
    // Errors reading RPT files and XML format.
    //

    UnexpectedEOF( 1032 ), // Unexpected end of file

    MissingXmlHeader( 1033 ), // XML header missing

    startGC( 1034 ), // start

    InvalidXml( 1035 ), // InvalidXML

    InvalidRptRDC( 1036 ), //Invalid Rpt File or report not supported

    removing( 1037 ), // Removing <%s> would render report invalid.

    BySummaryOrderIsNull( 1038 ), // The BySummaryOrder must not be NULL.
    GroupNotFound( 1039 ), //JavaScript: group %s is not defined.
    ofType( 1040 ), //JavaScript: Only field of type %s can be used for this JavaScript method.
    withName( 1041 ), //JavaScript: Formula with name %s is not found.
    withBody( 1042 ), //JavaScript: Formula with name %s contains no expression.
    withField( 1043 ), //JavaScript: group with field %s is not found.
    returnType( 1044 ), //JavaScript: inconsistent return type of method %s
    BrokenSubrepLink( 1045 ), // Subreport link %s does not exist, deleting it.

    elementNotFound( 1046 ), //Called report element is not found.

    JoinAlreadyExists( 1047 ), //DatabaseTables Join already exists.

    negativeParam( 1048 ), // Parameter type sub reports parameter must not be negative.

    InvalidPropertyArgument( 1049 ), //Invalid argument: Value does not exists

    WrongMultipleDiscreteValue( 1050 ), //Multiple Discrete value %s has wrong value type.

    WrongRangeValue( 1051 ), //Range value  %s has wrong type.

    WrongDiscreteValue( 1052 ), // Discrete value %s has wrong type.

    MaxLessThanMin( 1053 ), //MaxValue of a parameter can't be less then MinValue

    InvalidAliasOrTableName( 1054 ), //Invalid Alias or TableName %s.

    CantDropGrandTotal( 1055 ), //Can't drop grand total

    CantSetGroupFieldName( 1056 ), //Can't set group field name

    CantDeletePromptField( 1057 ), //Can't delete field that also used in prompting fields or browse fields

    wrongArraySize( 1058 ), //Size of Array %s is different from the needed.

    ParentFieldNotFound( 1059 ), //ParentField not found

    WrongValueType( 1060 ), //Summary %s has wrong value type

    ColumnsNoName( 1061 ), //Column has no name

    NameAlreadyExists( 1062 ), //Name already exists %s

    UnknownBeanProperty( 1063 ), //Unknown Bean property %s

    SpecificSortOrderNotDefined( 1064 ), //Specific sort order not defined

    BeanCannotAssign( 1065 ), //Bean value %s can't be assigned to %s datatype, because the object have wrong type

    BeanCannotConvert( 1066 ), //Bean value %s can't be converted to %s datatype

    BeanNotFound( 1067 ), // Bean can't be found: %s

    BeanNotValidBean( 1068 ), // %s is not a valid bean

    BeanNoPublicConstr( 1069 ), // Bean (%s) needs (package)-public no arguments constructor

    BeanNotComponent( 1070 ), // Bean (%s) isn't a Component class

    BeanNoRWMethod( 1071 ), // No R/W method for Property %s found

    BeanNotLightweight( 1072 ), // Bean (%s) isn't a light weight component

    initRefCounter( 1073 ), // FormatField<%1>: minus ref counter on a not initialized ref

    fieldWithNameAlreadyExists( 1074 ), // Field with name already exists in TableManager<%1>

    NoDataOrColumnsSet( 1075 ), // no data or columns set

    NoBinaryFieldElement( 1076 ), // This type of element can't have a field.

    summaryInSortField( 1077 ), // SortOrderFieldError: summary field not allowed as sort field
    UnknownGroupType( 1078 ), // Unsupported group type.
    stopRendering_noDataSet( 1079 ), // Stop printing. No data set available.
    cantRemove( 1080 ), // Can't remove group <%1>, please remove all designtime fields, which are used in this group first.
    pasteChartNotAllowed( 1081 ), //Can't paste chart into a group
    pasteCrosstabNotAllowed( 1082 ), //Can't paste crosstab into a group
    InvalidParentOfGroup( 1083 ), //Invalid parent in initialization of group %s
    BeanNotLoaded( 1084 ), // JavaBean changed, bean can't be instantiated.
    MinNegativeForString( 1085 ), //Parameter String-type   must not have negative minimal length
    MaxNegativeForString( 1086 ), //Parameter String-type   must not have negative maximal length
    StringLimitIsFractional( 1087 ), //Parameter String-type   must not have fractional length restriction
    ArgumentIsEmpty( 1088 ), // Name cannot be empty.
    NameNotFound( 1089 ), // Name doesn't exist.
    MinMaxNotNumber( 1090 ), // Min needs to be a Number
    NoRowSource( 1091 ), // no Rowset was set.
    WrongCountOfRecords( 1092 ), // wrong count of records
    ReadOnSummaryInCaluclation( 1093 ), // read on CalreportingSUMMARY while persitent computation
    UnknownSumOperation( 1094 ), //unknown summary operation [%1]
    NotExecutableOnDB( 1095 ), //can't execute sort orders on database
    WrongCountOfSortedRecords( 1096 ), //wrong count of sorted records
    EmptyFieldNameForbidden( 1097 ), // empty Fieldname is forbidden!
    //
    // Errors from DataExchange
    //

    firstCharIsNotALetter( 1200 ), //%1, first char is not a letter

    illegalCharInAliasname( 1201 ), //%1, illegal char in aliasname

    keywordsAsAlias( 1202 ), //%1, keywords (%2) as alias is not allowed

    noEmptyAliasAllowed( 1203 ), //%1, no empty alias allowed

    noEmptyIdentifierNameAllowed( 1204 ), //no empty identifiername allowed

    InvalidColumnType( 1205 ), //DBField [%1]: columns-type and DBField-type are incompatible

    DBFieldIsUsed( 1206 ), // This field is used by at least one group,sort order or formula

    /**
     * 12061 lies outside the 1200 block. Lookup is by exact value, so its place in the list does
     * not matter.
     */
    DBFieldIsUsedFieldPosition( 12061 ), // Fields at position [%1] are used by at least one group,sort order or formula

    CannotFindCorresponding( 1207 ), // Can't find corresponding SQL

    NotOnlyTables( 1208 ), //%1, DAL supports only DBfields in this version

    NotOnlyTablesToSQL( 1209 ), //%1, DAL cannot create SQL for SQL-datasources

    DuplicateAliases( 1210 ), //database with alias [%1] already exists

    NotACommand( 1211 ), //[%1] is not a command, cannot change

    FieldReferenced( 1212 ), //the field [%1] is referenced for calculation

    refreshColumnReferenced( 1213 ), //the column(s) %1 is set for Field(s)/function(s)

    connectionUsed( 1214 ), //The connection for table(s) is used

    commandDoesNotWorkAnymore( 1215 ), //After refreshing columns, this command does not work anymore

    reportDoesNotWorkAnymore( 1216 ), //After refreshing commands, this report does not work anymore

    deleteSQLs( 1217 ), //Field or function exists for another SQL-table

    noNewSQLs( 1218 ), //The new SQL does not work

    InvalidColumnName( 1219 ), // No such column name in result set.

    TSFromOtherReport( 1220 ),

    useJDBCIsFalse( 1221 ),

    inputParamsOfDifferentSize( 1222 ), //Input parameters for stored procedure and type for input set have different sizes.

    DBFieldCanNotBeRemoved( 1223 ), //This DBField can't be removed, a group, a formula or sort order uses it.

    noNewSQLs2( 1224 ), //The new SQL after optimize did not work

    //
    // Errors from BeanDataSource
    //

    BeanDataSource_IOException( 1225 ), //: IO-Exception: [%s]

    BeanDataSource_servletError( 1226 ), //: ServletError: [%s]

    BeanDataSource_beanNotFound( 1227 ), //: cannot load  Bean [%s]

    BeanDataSource_beanInfoNotFound( 1228 ), //: cannot find BeanInfo for Bean [%s]

    BeanDataSource_invalidBeanMethod( 1229 ), // invalid Bean method [%s]

    MultiSqlCols( 1230 ), // cannot add multiple sql column in single sql table.

    EmptySQLField( 1231 ), // the SQL field %1 is empty and can be set in the registry.

    connectionUsedSQLField( 1232 ), // the SQL fields referencing to %1 are deleted

    DataNotSetForTable( 1233 ), // Setting data on table [%s] not possible, use setData(TableDataSet[] ds);

    TableNotFound( 1234 ), // Data for table [%s] not set

    NoDataFile( 1235 ),

    //
    // Internal errors and dscFile format errors.
    //

    dscNotDefined( 1300 ), //Def File not defined

    invalidDataSourceFile( 1301 ), //invalid dct file.

    //
    // dataFetching
    //

    rowLimit( 1400 ), //rowlimit(%1)reached

    //
    // Internal errors executing statements.
    //

    IllegalSprocType( 1401 ),

    executeStatement( 1402 ),

    dataFetching( 1403 ),

    //
    // Errors for SecurityManager
    //

    AccessDenied( 1500 ), // Access is denied

    IllegalPath( 1501 ), // Can't access files outside of allowed path

    UserNotLoggedIn( -1502 ), // User not logged in

    RequestLoginData( 1503 ), // ProLogin data requested

    NoLoginRequestFromScript( 1504 ), // Can't render currently selected report because you are logged in.

    NoLoginRequestFromServlet( 1505 ), // Received login request, call prologin.jsp first please.

    CannotRenderUnsavedRemoteReport( 1506 ), // Currently rendering remote report, old background file not deleted.
    WindowsLoginData( 1507 ), // Windows login data requested
    AccessDeniedUnknownDatasource( 1508 ), //Access denied, unknown datasource in RPT-file
    WrongLoginUrl( 1509 ), // Wrong Login data, call Prologin.jsp first
    AccessDeniedOrFileNotExists( 1510 ), // Access denied or path not exists
    ClientNotAllowedToConnect( 1511 ), // Client not allowed to connect to this host
    forbidden( 1512 ), //force error
    errorInLoginConfiguration( 1513 ), // Error: Wrong general property values for multi login

    //
    // Errors for the cache server
    //

    EmptyReport( 2000 ), // report is empty

    KeyNotFound( 2001 ), // key not in cache

    PageOutOfRange( 2002 ), // report out of range

    Timeout( 2003 ), // timeout waiting for available server

    CacheDBErr( 2004 ), // CacheDB error

    CacheNotInit( 2005 ), // Cache not inited

    subdirType( 2006 ), // cache server: subdirectories prohibited for this type of cache

    versionConflict( 2007 ), // cache server: version conflict

    rootdir( 2008 ), // cache server: root path of cache not existent

    engExistsAlready( 2009 ), // cache server: engine already exists in cache

    reportNotFoundInCache( 2010 ), // cache server: report not found in cache db

    noExternalDBCache( 2011 ), // cache DB: external cachedb not supported in AdHoc mode

    noConnInCache( 2012 ), // cache DB: pooled connection to CacheDB not available

    //
    // Errors for statistic logging of the scheduler
    //

    failedReport( 2050 ), // Report rendering failed

    Cache_getFailureCause( 2051 ), // cause of failure:

    OnlyScheduleAccessible( 2052 ), // only scheduling accessible

    //
    // Misc errors.
    //

    ReportReaderConversionFailed( 2500 ), //Conversion of a old report format failed

    ReportReaderNotFound( 2501 ), //No reportreader found for this file.

    //
    // 3000...
    //

    Unknown_export_format( 3000 ), // Unknown export format '%s'

    Unknown_picture_format( 3001 ), // Unknown picture format  '%s'

    Unknown_viewer_format( 3002 ), // Unknown viewer format '%s'

    Unknown_command( 3003 ),

    ExportFormatDisabled( 3004 ),

    //
    // Parser warnings
    //

    Parser_Misc_Warning( 3100 ),

    //
    // PDFA errors
    //

    PDFA_CantReplaceFont( 3200 ),

    FontPathNotFound( 3201 ),

    FontNotEmbedded( 3202 ),

    FontNotInFontPath( 3203 ),

    PDFA_fontListCorrupt( 3204 ),

    //
    // Random ( 4000...)
    //
    minimalBiggerMaximal( 4000 ), //Random

    minimalSmaller( 4001 ), //Minimal has to be smaller

    maximalBigger( 4002 ),

    onlyNumbers( 4003 ), //It's only allowed to put in numbers

    onlyLetter( 4004 ), //It's only allowed to put in letters

    //
    // Chart errors.
    //

    ChartDataMissing( 5001 ), //%s: There is no data for the chart.

    ChartDataFailed( 5002 ), //ChartData failed:%s

    JCommonNotFound( 5003 ), //JCommon.jar not found.

    JFreeChartCCNotFound( 5004 ), //JFreeChart.jar or CommonCharts not found.

    JFreeChartWrongVersion( 5005 ), //JFreeChart.jar not matching to jcommon.jar

    //
    // Crosstab errors.
    //

    CrosstabCellLimit( 6001 ), // error message about: crosstab too large number of cells

    CrosstabDataFailed( 6002 ), // error message about: crosstab error (from CrosstabResult)

    CrosstabTooLarge( 6003 ),

    //
    // Server side errors.
    //

    errorReadingSPParams( 7002 ), // error reading: Stored Procedure Params '%1'

    errorReadingTableStructure( 7003 ), // error reading: Table Structure of '%1'

    errorIOReadingEngine( 7004 ), // IO error reading Report Engine '%2': %1

    errorURIReadingEngine( 7005 ), // Malformed URI reading Report Engine '%2': %1

    mailingLabelsZeroWidthHeight( 7006 ),

    mailingLabelsZeroMailingLabelHeight( 7007 ),

    mailingLabelsSmallMailingLabelWidthHeight( 7008 ),

    errorNoResultSet( 7009 ), // no resultset set '%1'

    errorConnecting( 7011 ), // Connection error '%1' from file >%2<

    errorConnectingAdHoc( 7012 ), // Connection error '%1'

    errorIOReadingDataview( 7013 ), // IO error reading Dataview '%2': %1
    errorAdHocDisabledRemoteWizard( 7014 ), // adhoc wizard for remote mode on this server is disabled

    errorCreatingStoreHD( 7015 ), // error creating dataview on harddisk

    errorCreatingStoreMissingRepoRoot( 7016 ), // missing repositoryRoot in HTML viewer servlet

    errorCreatingStoreNoActiveRepo( 7017 ), // no active repository available
    errorCreatingStoreMissingSubFolder( 7018 ), // missing subfolder

    errorDatasourcesForbidden( 7100 ), // retrieving of datasources disabled by administrator
    errorRemoteWizardForbidden( 7101 ), // remote wizards disabled by administrator
    errorRemoteVLForbidden( 7102 ), // view layouts not allowed
    errorNoLayouts( 7104 ),
    //
    // Misc. errors and warnings.
    //

    noActiveRepository( 8001 ), // error retrieving layouts: no active repository

    repositoryTempfileNotSavable( 8002 ), // couldn't create temporary layout

    repositoryDisabled( 8003 ), // the repository is globally disabled

    RptNotIndexed( 8011 ), // You cant execute the engine without RptFile.

    remoteInterfaceDisabled( 8501 ), // the remote interface is globally disabled

    remoteInterfaceOutdatedBrowser( 8502 ), // the remote interface requires an up to date browser, please upgrade your browser.

    //
    // Web visualization errors.
    //

    UnsupportedWhilePrinting( 9000 ), // method is reserved for internal use, not available for visualization on the web.

    //
    // Data fetching errors.
    //

    CouldNotFetchData( 10000 ), // Data could not be fetched.
    CouldNotFetchDataWithoutWhere( 10001 ), // Data could not be fetched without a where clause.
    /**
     * This semicolon ends the constant list, so new constants go above it.
     */
    ;
    /**
     * Must be unique across constants. With a duplicate, fromCode would return whichever constant
     * is declared first.
     */
    private final int code;

    ErrorCode( int code )
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Maps a number back to its constant by scanning values() in declaration order. Each call
     * copies the values array.
     */
    public static ErrorCode fromCode( int code )
    {
        for( ErrorCode errorCode : ErrorCode.values() )
        {
            if( errorCode.code == code )
            {
                return errorCode;
            }
        }
        // Returns null for any unassigned number, such as 1, 4 or 183, so callers must check for
        // null.
        return null;
    }

}
