package com.inet.report;

import com.inet.lib.collections.IntList;
import com.inet.lib.collections.StringList;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.ElementList2;
import com.inet.report.cache3.NamedList;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;
import com.inet.report.database.StatementHelper;
import com.inet.report.error.ErrorCode;

import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * This class represents the main part of the database access layer of the engine. It provides the datasource object(s)
 * with their referenced table source(s) and their columns. Table sources can stand alone or relative to each other via
 * joins.
 */
public class DatabaseTables implements Serializable {

  /**
   * Flags and names of the cached state of the tables; set up when a report is reset.
   */
  private boolean[] flags = new boolean[0];

  private String[] names = new String[0];

  boolean[] getFlags() {
    return flags;
  }

  void setFlags( boolean[] flags ) {
    this.flags = flags;
  }

  String[] getNames() {
    return names;
  }

  void setNames( String[] names ) {
    this.names = names;
  }

  private static final long serialVersionUID = -5666089353307737697L;

  private static final char ALIAS_PREFIX = 'Z'; // prefix for aliases which would start with a digit or underscore

  /**
   * The join type "inner join".
   */
  public static final int JOINTYPE_INNER = 21;

  /**
   * The join type "right outer join".
   */
  public static final int JOINTYPE_RIGHT_OUTER = 22;

  /**
   * The join type "left outer join".
   */
  public static final int JOINTYPE_LEFT_OUTER = 23;

  /**
   * The join type "full outer join".
   */
  public static final int JOINTYPE_FULL_OUTER = 24;

  /**
   * The link type "=".
   */
  public static final int LINK_TYPE_EQ = 1;

  /**
   * The link type ">".
   */
  public static final int LINK_TYPE_GT = 2;

  /**
   * The link type ">=".
   */
  public static final int LINK_TYPE_GE = 3;

  /**
   * The link type "<".
   */
  public static final int LINK_TYPE_LT = 4;

  /**
   * The link type "<=".
   */
  public static final int LINK_TYPE_LE = 5;

  /**
   * The link type "!=".
   */
  public static final int LINK_TYPE_NE = 6;

  static final int LINK_TYPE_DEFAULT = LINK_TYPE_EQ;

  private static final String OP_EQ = "=";

  private static final String OP_EQ_OUTER_RIGHT = "=(+)";

  private static final String OP_EQ_OUTER_LEFT = "(+)=";

  private static final String OP_GT = ">";

  private static final String OP_LT = "<";

  private static final String OP_GE = ">=";

  private static final String OP_LE = "<=";

  private static final String OP_NE = "!=";

  private static final String OP_UNKNOWN = "??";

  enum Completeness {
    full, partial, cannot, empty,
  }

  private boolean sqlAllowed = true;
  private boolean forceSql = false;
  private boolean partialMode = false;
  private Completeness completeness = Completeness.full;
  private boolean stripLinks = false;

  private ElementList connectionInfo = null;
  private final ReportEngine2<?> owner;
  private StringList fieldNames;
  private boolean running = false;

  private NamedList queryOptions;

  private ArrayList<Datasource> tables = new ArrayList<>();
  /**
   * Created once in the constructor and never replaced.
   */
  private final ElementList2 joins;
  private boolean savePassword;
  private int sourceIndex;

  @Deprecated
  private boolean legacyFlag = false;

  private Vector<Join> joinList = null;
  /**
   * Transient, so it is null after deserialization until loadFromUrl sets it again.
   */
  private transient QueryFileReader reportLoader;
  @Deprecated
  private HashMap<String, String> aliasMap;
  @Deprecated
  private HashMap<String, SqlField> sourceFieldMap;
  @Deprecated
  private HashMap<String, SummaryField> formulaMap;
  private PromptField[] parameters;
  private StringList selectedFields = null;
  private int activeState = 0;
  @Deprecated
  private boolean[] changeMask = new boolean[6];
  @Deprecated
  private String [] queryChanges; // only for compatibility

  DatabaseTables( ReportEngine2 engine ) {
    owner = engine;
    joins = new ElementList2();
  }

  void setSourceIndex( int index ) {
    this.sourceIndex = index;
  }

  int getSourceIndex() {
    return sourceIndex;
  }

  /**
   * Specifies whether the password should be saved as part of the report document or not.
   *
   * @param savePassword true to save the password as part of the report document
   * @throws ReportException2 if the engine is not ready for changes
   */
  public void setSavePassword( boolean savePassword ) throws ReportException2 {
    // The check runs before the flag changes, so a refused call leaves the flag as it was.
    owner.getEngine().checkReady();
    if ( ReportHelper.isInfoEnabled() ) {
      ReportHelper.info( "Set Save Password: " + savePassword );
    }
    this.savePassword = savePassword;
  }

  /**
   * This method should only be used to set the flag while parsing a report definition.
   *
   * @param value the new password flag
   */
  void setSavePasswordFlag( boolean value ) {
    // Skips the ready check that setSavePassword performs.
    this.savePassword = value;
  }

  /**
   * Gets a boolean indicating if we want to save the password.
   *
   * @return true to save the password as part of the report document.
   */
  public boolean isSavePassword() {
    return savePassword;
  }

  /**
   * Converts an SQL statement into one that returns no rows by adding the condition "1=0". Procedure calls are returned
   * unchanged.
   *
   * @param sql the SQL statement
   * @return the statement that returns no rows
   */
  public static String toNoRowsSql( String sql ) {
    String sqlLow = sql.trim().toLowerCase();
    // Statements starting with call, exec, {call or {?=call are returned exactly as given,
    // trailing semicolons included. The test ignores case and leading blanks.
    if ( sqlLow.startsWith( "call" ) || sqlLow.startsWith( "exec" ) || sqlLow.startsWith( "{call" ) || sqlLow.startsWith( "{?=call" ) ) {
      return sql;
    }
    String s = sql.trim();
    // Trailing semicolons are removed so an appended condition does not land after the statement
    // terminator.
    while ( s.endsWith( ";" ) ) {
      s = s.substring( 0, s.length() - 1 );
    }
    String delim = " (){}[]\"'.\n\r\t";
    boolean quoteMode = false;
    boolean apoMode = false;
    int parenthesisMode = 0;
    int bracket = 0;
    int brace = 0;
    int pos = 0;
    // Delimiters come back as one-character tokens, so pos stays the character offset of the
    // current token within s.
    StringTokenizer st = new StringTokenizer( s, delim, true );
    String lastTok = "";
    while ( st.hasMoreTokens() ) {
      String t = st.nextToken();
      int len = t.length();
      if ( t.equalsIgnoreCase( " " ) ) {
        pos++;
      } else if ( t.equalsIgnoreCase( "{" ) ) {
        brace++;
        pos++;
      } else if ( t.equalsIgnoreCase( "}" ) ) {
        brace--;
        pos++;
      } else if ( t.equalsIgnoreCase( "(" ) ) {
        parenthesisMode++;
        pos++;
      } else if ( t.equalsIgnoreCase( ")" ) ) {
        parenthesisMode--;
        pos++;
      } else if ( t.equalsIgnoreCase( "[" ) ) {
        bracket++;
        pos++;
      } else if ( t.equalsIgnoreCase( "]" ) ) {
        bracket--;
        pos++;
      } else if ( t.equalsIgnoreCase( "\"" ) ) {
        quoteMode = !quoteMode;
        pos++;
      } else if ( t.equalsIgnoreCase( "'" ) ) {
        apoMode = !apoMode;
        pos++;
      } else {
        // Keywords count only at top level, outside double quotes, apostrophes, parentheses,
        // brackets and braces. A WHERE inside a subquery or a literal is skipped.
        if ( !quoteMode && !apoMode && brace == 0 && parenthesisMode == 0 && bracket == 0 ) {
          if ( t.equalsIgnoreCase( "WHERE" ) ) {
            // The first top-level WHERE is extended, e.g. "SELECT a FROM t WHERE x=1" becomes
            // "SELECT a FROM t WHERE 1=0 AND x=1".
            s = s.substring( 0, pos ) + "WHERE 1=0 AND" + s.substring( pos + len, s.length() );
            return s;
          } else if ( t.equalsIgnoreCase( "ORDER" ) || t.equalsIgnoreCase( "HAVING" ) || t.equalsIgnoreCase( "GROUP" ) ) {
            // A top-level ORDER, HAVING or GROUP seen before any WHERE gets the clause in front of
            // it, e.g. "SELECT a FROM t ORDER BY a" becomes "SELECT a FROM t WHERE 1=0 ORDER BY
            // a".
            s = s.substring( 0, pos ) + "WHERE 1=0 " + s.substring( pos, s.length() );
            return s;
          }
        }
        pos += len;
      }
    }
    // Without a clause keyword the condition is appended, e.g. "SELECT a FROM t;" becomes "SELECT
    // a FROM t WHERE 1=0".
    return s + " WHERE 1=0";
  }

  /**
   * Registers sql as a table in tableSource whose identifier and alias are both dataSourceName.
   * Columns come either from the metadata of a no-rows variant of the statement, or, without a
   * result set, from all existing tables. Afterwards every other alias is removed.
   */
  private void fillColumns( final String dataSourceName, final Datasource tableSource, final String sql, boolean createResultSet ) throws ReportException2 {
    final String valueSql = toNoRowsSql( sql );
    // The probe table runs only the no-rows variant, so just metadata is fetched. An existing
    // table with the alias QueryTest is reused.
    TableSource table = addSqlTable( "QueryTest", "QueryTest" );
    table.setSql( valueSql );
    table.setSource( tableSource );
    ResultSet rs = null;
    try {
      try {
        String[] columnNames;
        int[] columnTypes;
        int columnCount;
        if ( createResultSet ) {
          rs = table.getResultSet();
          ResultSetMetaData md = rs.getMetaData();
          columnCount = md.getColumnCount();
          columnNames = new String[columnCount];
          columnTypes = new int[columnCount];
          for ( int i = 1; i <= columnCount; i++ ) {
            // JDBC metadata is 1-based while the arrays are 0-based.
            columnNames[i - 1] = table.translateColumnName( md.getColumnName( i ), md.getColumnLabel( i ), i - 1 );
            if ( columnNames[i - 1].length() == 0 ) { // column name must not be empty
              // The error names the 1-based column position.
              throw ReportExceptions.create( ErrorCode.ColumnsNoName, Integer.valueOf( i ) );
            }
            columnTypes[i - 1] = mapJdbcType( md.getColumnType( i ) );
          }
        } else {
          // collect all unique column names from datasource
          StringList names = new StringList();
          IntList types = new IntList();
          for ( int dsIndex = 0; dsIndex < getConnectionCount(); dsIndex++ ) {
            Datasource ds = getConnection( dsIndex );
            for ( int tableIndex = 0; tableIndex < ds.getTableCount(); tableIndex++ ) {
              TableSource t = ds.getTable( tableIndex );
              for ( int c = 0; c < t.getColumnCount(); c++ ) {
                String n = t.getColumnName( c );
                int ct = t.getColumnType( c );
                // Names are deduplicated by exact match; the first table holding a name decides
                // its type.
                if ( !names.contains( n ) ) {
                  names.addElement( n );
                  types.addElement( ct );
                }
              }
            }
          }
          columnCount = names.size();
          columnNames = names.toArray();
          columnTypes = types.toArray();
        }
        final TableSource sqlTable = tableSource.addTableWithAlias( dataSourceName, dataSourceName );
        // The stored statement is the original sql, not the no-rows probe.
        sqlTable.setSql( sql );
        for ( int i = 0; i < columnCount; i++ ) {
          sqlTable.addColumn( columnNames[i], columnTypes[i] );
        }
        try {
          getOwner().getReportOptions().renameTableReferences( dataSourceName, tableSource );
        } catch ( ReportException2 tside ) {
          // If the fields can not be updated, the new table is removed again before rethrowing, so
          // no half-registered table remains. An error while removing is only logged.
          try {
            tableSource.removeTable( sqlTable );
          } catch ( ReportException2 tside1 ) {
            if ( ReportHelper.isDebug() ) {
              ReportHelper.debug( tside1 );
            }
          }
          throw tside;
        }
        // Only the new table's alias survives; the comparison ignores case.
        String[] tables = getAliases();
        for ( int i = 0; i < tables.length; i++ ) {
          if ( !tables[i].equalsIgnoreCase( sqlTable.getAlias() ) ) {
            removeAlias( tables[i] );
          }
        }
      } catch ( SQLException sqle ) {
        throw ReportExceptions.wrap( sqle );
      }
    } finally {
      try {
        if ( rs != null ) {
          if ( !rs.isClosed() ) {
            rs.close();
          }
        }
      } catch ( SQLException sqlr ) {
        if ( ReportHelper.isDebug() ) {
          ReportHelper.debug( sqlr );
        }
      }

      // The owner's statement is closed and cleared here. If closing throws, the reference is
      // kept.
      if ( owner.currentStatement != null ) {
        try {
          if ( !owner.currentStatement.isClosed() ) {
            owner.currentStatement.close();
          }
          owner.currentStatement = null;
        } catch ( SQLException sqlr ) {
          if ( ReportHelper.isDebug() ) {
            ReportHelper.debug( sqlr );
          }
        }
      }
    }
  }

  /**
   * Create a alias name according to given table or sql.
   *
   * @param identifier for build the alias name.
   * @param af         the data factory of the datasource where the identifier is used, because the database limits
   *                   the number of chars in the alias name.
   * @return the unique alias name
   */
  final String buildAlias( String identifier, DataFactory af ) {
    // The result uses only ASCII letters, digits and underscores. It does not start with a digit
    // or underscore, fits the dialect's maximum length, and is not yet used by any table, ignoring
    // case.
    String retVal = identifier;
    int maxLength = Integer.MAX_VALUE;
    if ( af instanceof SqlDialect ) {
      final SqlDialect sqlAf = (SqlDialect)af;
      // The dialect gets this object before its alias limit and reserved words are queried.
      sqlAf.setDatabaseTables( this );
      maxLength = sqlAf.getMaxIdentifierLength();
      // An overlong identifier keeps its tail, e.g. "CUSTOMERS" with a limit of 5 becomes "OMERS".
      // This happens before the qualifier is cut off.
      if ( identifier.length() > maxLength ) {
        identifier = identifier.substring( identifier.length() - maxLength );
      }
    }

    // check the char(s) from the end to the start to find the "." and to cut off the rest
    int pos = af.getCapabilities().keepsQualifiedNames() ? -1 : identifier.lastIndexOf( '.' );
    // Without qualified-name support only the part after the last dot is kept, e.g. "dbo.Orders"
    // becomes "Orders".
    if ( pos != -1 ) { // keep only the last part of a qualified name
      identifier = identifier.substring( pos + 1 );
    }
    if ( identifier.length() > 0 ) {
      // One leading digit or underscore is dropped. If the next character is invalid too, the
      // prefix letter is put in front, e.g. "1st" becomes "st" and "12a" becomes "Z2a".
      if ( identifier.charAt( 0 ) == '_' || (identifier.charAt( 0 ) >= '0' && identifier.charAt( 0 ) <= '9') ) {
        identifier = identifier.substring( 1 );
        if ( identifier.charAt( 0 ) == '_' || (identifier.charAt( 0 ) >= '0' && identifier.charAt( 0 ) <= '9') ) {
          // at pos 0 is an invalid char again
          identifier = ALIAS_PREFIX + identifier;
        }
      }

      char[] chars = identifier.toCharArray();
      boolean isChanged = false;
      for ( int i = 0; i < chars.length; i++ ) {
        char c = chars[i];
        if ( !((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') ) {
          chars[i] = '_';
          isChanged = true;
        }
      }
      String cleanAlias = isChanged ? new String( chars ) : identifier;
      // A name that starts with an underscore after replacement falls back to a fixed name, e.g.
      // "1-x" gives "_x" and so "tableAlias".
      if ( chars.length > 0 && chars[0] == '_' ) {
        cleanAlias = "tableAlias";
      }
      String alias = cleanAlias;
      // A reserved word gets a trailing underscore. If the word is already at the limit, its last
      // character is dropped first.
      if ( af instanceof SqlDialect && ((SqlDialect)af).isReservedWord( cleanAlias ) ) {
        if ( cleanAlias.length() == maxLength ) {
          cleanAlias = cleanAlias.substring( 0, cleanAlias.length() - 1 ); // cut off a char
        }
        cleanAlias += "_";
      }
      // Collisions get a counter suffix on the name from before the reserved-word step, e.g. an
      // existing "Orders" gives "Orders_2", then "Orders_3". The base is shortened so that base,
      // underscore and counter fit the limit.
      int iCount = 2;
      while ( hasAlias( cleanAlias ) ) {
        String id = String.valueOf( iCount++ );
        // Gives up once the counter alone is longer than the limit.
        if ( id.length() > maxLength ) {
          throw new IllegalStateException( "can not find the alias name for table: modifier=" + id );
        }
        if ( (alias.length() + 1 + id.length()) > maxLength ) {
          // too long
          alias = alias.substring( 0, maxLength - 1 - id.length() );
        }
        cleanAlias = alias + "_" + id;
      }
      return cleanAlias;
    }
    // nothing usable is left, build the alias from the hash code of the original identifier
    char[] chars = String.valueOf( retVal.hashCode() ).toCharArray();
    // Each digit d of the decimal hash becomes the letter 'a' + d, and the minus sign becomes 'z';
    // e.g. a hash of -120 gives "zbca". The result starts with a letter, so the recursive call is
    // left with a non-empty name.
    for ( int i = 0; i < chars.length; i++ ) {
      if ( chars[i] == '-' ) {
        chars[i] = 'z'; // replace the minus by a valid char
      } else {
        chars[i] += 49; // map the digit to a letter
      }
    }
    return buildAlias( new String( chars ), af );
  }

  /**
   * Removes the specified TableSource object with the given alias name from the list of TableSource objects.
   *
   * @param anAlias the alias of the table source.
   * @throws ReportException2 if no TableSource object is found
   */
  public void removeAlias( String anAlias ) throws ReportException2 {
    // Matching ignores case; an unknown alias throws InvalidAliasOrTableName.
    if ( hasAlias( anAlias ) ) {
      removeTableByAlias( anAlias );
      return;
    }
    Object[] values = new Object[] { anAlias };
    throw ReportExceptions.create( ErrorCode.InvalidAliasOrTableName, values );
  }

  /**
   * Returns an array of database identifiers (names) of all tables referenced by this report.
   *
   * @return an array of String objects containing the database identifiers (names) of the tables referenced
   */
  public String[] getDatabaseIdentifiers() {
    StringList ids = new StringList();
    for ( int i = 0; i < tables.size(); i++ ) {
      Datasource datasource = tables.get( i );
      for ( int t = 0; t < datasource.getTableCount(); t++ ) {
        ids.addElement( datasource.getTable( t ).getDatabaseIdentifier() );
      }
    }
    return ids.toArray();
  }

  /**
   * Returns true if all tables are joined.
   *
   * @return boolean true if all tables are joined
   */
  public boolean isFullyJoined() {
    try {
      // With no connection, a single table source, or a failed analysis, the tables count as fully
      // joined.
      if ( getConnectionCount() == 0 ) {
        return true;
      }
      int tcount = getTableSourceCount();
      if ( tcount == 1 ) {
        return true;
      }
      SqlDialect sqlBuildFactory = new SqlDialect();
      sqlBuildFactory.buildJoinClause( getJoins(), this, false, false, null );
      // Fully joined means the analysis reached every table source of all datasources.
      return sqlBuildFactory.joinedTables.size() == tcount;
    } catch ( ReportException2 e ) {
      if ( ReportHelper.isDebug() ) {
        ReportHelper.debug( e );
      }
      return true;
    }
  }

  /**
   * Returns true if the joins form a chain. Requires at least three tables and three joins.
   *
   * @return boolean true if the joins form a chain
   */
  public boolean isChainJoined() {
    try {
      int tcount = getTableSourceCount();
      // Fewer than three table sources or joins is never a chain, but a failed analysis reports
      // true.
      if ( tcount < 3 || getJoins().size() < 3 ) {
        return false;
      }
      SqlDialect saf = getConnection( 0 ).getAwFactory();
      saf.buildJoinClause( getJoins(), this, false, false, null );
      return saf.chainJoined;
    } catch ( ReportException2 e ) {
      if ( ReportHelper.isDebug() ) {
        ReportHelper.debug( e );
      }
      return true;
    }
  }

  /**
   * Gets the number of table sources in all datasources.
   *
   * @return the int number of table sources
   */
  int getTableSourceCount() {
    int count = 0;
    for ( int i = 0; i < tables.size(); i++ ) {
      Datasource con = tables.get( i );
      count += con.getTableCount();
    }
    return count;
  }

  /**
   * Gets a list with all TableSources.
   *
   * @return the list of all TableSources
   */
  com.inet.report.ElementList2 getTableSourceList() {
    com.inet.report.ElementList2 list = new com.inet.report.ElementList2();
    for ( int i = 0; i < tables.size(); i++ ) {
      list.addAll( tables.get( i ).getTableList() );
    }
    return list;
  }

  /**
   * Returns a String array of available table aliases currently defined.
   *
   * @return an String array of table aliases
   */
  public String[] getAliases() {
    StringList aliases = new StringList();
    for ( int i = 0; i < tables.size(); i++ ) {
      Datasource datasource = tables.get( i );
      for ( int t = 0; t < datasource.getTableCount(); t++ ) {
        aliases.addElement( datasource.getTable( t ).getAlias() );
      }
    }
    return aliases.toArray();
  }

  /**
   * Returns the number of tables (tables and queries).
   *
   * @return int number of tables
   */
  public int getTableCount() {
    return getTableSourceCount();
  }

  /**
   * Returns column names of the specified table alias name.
   *
   * @param aliasName the name of the alias for which the column names should be returned
   * @return the column names for the specified alias, or null if the alias is unknown
   */
  public String[] getColumnNames( String aliasName ) {
    try {
      TableSource table = getTableSourceByAlias( aliasName );
      String[] ret = new String[table.getColumnCount()];
      for ( int i = 0; i < ret.length; i++ ) {
        ret[i] = table.getColumnName( i );
      }
      return ret;
    } catch ( ReportException2 e ) {
      // unknown alias
    }
    return null;
  }

  /**
   * Returns column types of the specified table alias name.
   *
   * @param aliasName the name of the alias for which the column types should be returned
   * @return the column types for the specified alias, or null if the alias is unknown
   */
  public int[] getColumnTypes( String aliasName ) {
    try {
      TableSource table = getTableSourceByAlias( aliasName );
      int[] ret = new int[table.getColumnCount()];
      for ( int i = 0; i < ret.length; i++ ) {
        ret[i] = table.getColumnType( i );
      }
      return ret;
    } catch ( ReportException2 e ) {
      // unknown alias
    }
    return null;
  }

  /**
   * Joins two table sources in the specified direction using the specified join type. If a join between the two table
   * sources already exists, the link is added to it and its join type is replaced.
   *
   * @param aSourceAlias the name of the alias of the source table for the join
   * @param aSourceField the field of the source table for the join
   * @param aDestAlias   the name of the destination table for the join
   * @param aDestField   the field of the destination table for the join
   * @param aJoinType    the join type
   * @param aLinkType    the link type (the comparison operator between the two fields), one of the LINK_TYPE_
   *                     constants
   * @return the new or changed join
   * @throws ReportException2 if the specified alias does not match any table source, a field can not be found or the
   *                          arguments are not valid
   */
  public Join addJoin( String aSourceAlias, String aSourceField, String aDestAlias, String aDestField, int aJoinType, int aLinkType )
      throws ReportException2 {
    if ( aSourceAlias == null || aSourceAlias.length() <= 0 || aDestAlias == null || aDestAlias.length() <= 0 || aSourceField == null
        || aSourceField.length() <= 0 || aDestField == null || aDestField.length() <= 0 || aSourceAlias.equals( aDestAlias ) ) {
      Object[] values = new Object[] { "" + aSourceAlias + "." + aSourceField + "->" + aDestAlias + "." + aDestField };
      throw ReportExceptions.create( ErrorCode.databaseTables_invalidJoin, values );
    }
    TableSource fromTable = getTableSourceByAlias( aSourceAlias );
    DbField fromField = fromTable.findColumn( aSourceField );
    TableSource toTable = getTableSourceByAlias( aDestAlias );
    DbField toField = toTable.findColumn( aDestField );
    return addJoinLink( fromTable, fromField, toTable, toField, aJoinType, aLinkType );
  }

  /**
   * Creates a join between two tables. The specified field will be linked using the specified join type.
   *
   * @param fromTable the source TableSource object which must be joined to other table sources
   * @param fromField the source field on which the join is done
   * @param toTable   the destination TableSource object to which the source table (fromTable) must be joined
   * @param toField   the destination field on toTable to which the source field (fromField) is joined
   * @param joinType  the join type
   * @param linkType  the link type (the comparison operator between the two fields), one of the LINK_TYPE_ constants
   * @return the new or changed join
   * @throws ReportException2 if the method parameters are not set correctly or the link already exists
   */
  public Join addJoinLink( TableSource fromTable, DbField fromField, TableSource toTable, DbField toField, int joinType, int linkType )
      throws ReportException2 {
    // Join and link types are checked first, so an invalid type is reported even when the tables
    // are invalid too.
    switch ( joinType ) {
      case JOINTYPE_INNER:
      case JOINTYPE_RIGHT_OUTER:
      case JOINTYPE_LEFT_OUTER:
      case JOINTYPE_FULL_OUTER:
        break;
      default:
        throw ArgumentExceptions.invalidPropertyArgument( "joinType", joinType, null );
    }
    switch ( linkType ) {
      case LINK_TYPE_EQ:
      case LINK_TYPE_GT:
      case LINK_TYPE_GE:
      case LINK_TYPE_LT:
      case LINK_TYPE_LE:
      case LINK_TYPE_NE:
        break;
      default:
        throw ArgumentExceptions.invalidPropertyArgument( "linkType", linkType, null );
    }
    // Each field must belong to its own table, compared by identity, and a table can not be joined
    // to itself.
    if ( fromTable == null || toTable == null || fromTable == toTable || fromField == null || toField == null || fromField.table != fromTable
        || toField.table != toTable ) {
      Object[] values = new Object[] { "" + fromField + "->" + toField };
      throw ReportExceptions.create( ErrorCode.databaseTables_invalidJoin, values );
    }
    // search for an already defined join
    for ( int i = 0; i < getJoins().size(); i++ ) {
      Join join = getJoins().getElement( i );
      // Only a join in the same direction is extended. A join from toTable to fromTable does not
      // match, so a new join is created.
      if ( join.getSource() == fromTable && join.getTarget() == toTable ) {
        // join already exists
        DbField[] fromFields = join.getSourceFieldArray();
        DbField[] toFields = join.getTargetFieldArray();
        for ( int j = 0; j < fromFields.length; j++ ) {
          // Links are matched by field identity; adding the same field pair twice is rejected.
          if ( fromFields[j] == fromField && toFields[j] == toField ) {
            throw ArgumentExceptions.joinAlreadyExists( fromField.getName(), toField.getName(), null );
          }
        }
        join.addFieldLink( fromField, toField, linkType );
        // The new join type replaces the old one for the whole join, earlier links included.
        join.setJoinType( joinType );
        return join;
      }
    }
    // define new join
    Join join = new Join( getOwner(), joinType, fromTable, toTable );
    join.addFieldLink( fromField, toField, linkType );
    getJoins().add( join );
    return join;
  }

  /**
   * Removes the link between the given fields of two table sources, identified by their aliases. If it is the only
   * link of the join, the join is removed.
   *
   * @param aSourceAlias the alias of the source table source of the join
   * @param aSourceField the source field of the source table source of the join
   * @param aDestAlias   the alias of the destination table source of the join
   * @param aDestField   the destination field of the destination table source of the join
   * @throws ReportException2 if one of the aliases does not exist or if the fields are null or empty
   */
  public void addSimpleJoin( String aSourceAlias, String aSourceField, String aDestAlias, String aDestField ) throws ReportException2 {
    // Same argument checks as addJoin; a link that does not exist is not an error.
    if ( aSourceAlias == null || aSourceAlias.length() <= 0 || aDestAlias == null || aDestAlias.length() <= 0 || aSourceField == null
        || aSourceField.length() <= 0 || aDestField == null || aDestField.length() <= 0 || aSourceAlias.equals( aDestAlias ) ) {
      Object[] values = new Object[] { "" + aSourceAlias + "." + aSourceField + "->" + aDestAlias + "." + aDestField };
      throw ReportExceptions.create( ErrorCode.databaseTables_invalidJoin, values );
    }
    TableSource fromTable = getTableSourceByAlias( aSourceAlias );
    DbField fromField = fromTable.findColumn( aSourceField );
    TableSource toTable = getTableSourceByAlias( aDestAlias );
    DbField toField = toTable.findColumn( aDestField );
    removeJoinLink( fromTable, fromField, toTable, toField );
  }

  /**
   * Removes the specified link between two tables. Throws an exception if the specified tables or fields are null or
   * do not belong together.
   *
   * @param fromTable the source table containing the field to be removed from the join
   * @param fromField the source field to be removed from the join
   * @param toTable   the destination table containing the field to be removed from the join
   * @param toField   the destination field to be removed from the join
   */
  public void removeJoinLink( TableSource fromTable, DbField fromField, TableSource toTable, DbField toField ) {
    if ( getJoins() == null ) {
      return;
    }
    if ( fromTable == null ) {
      throw ArgumentExceptions.invalidArgument( (Object)null, "fromTableSource", (ErrorCode)null );
    }
    if ( toTable == null ) {
      throw ArgumentExceptions.invalidArgument( (Object)null, "toTableSource", (ErrorCode)null );
    }
    if ( fromTable == toTable ) {
      throw ArgumentExceptions.invalidArgument( (Object)"is same as fromTableSource", "toTableSource", (ErrorCode)null );
    }
    if ( fromField == null ) {
      throw ArgumentExceptions.invalidArgument( (Object)null, "fromColumn", (ErrorCode)null );
    }
    if ( toField == null ) {
      throw ArgumentExceptions.invalidArgument( (Object)null, "toColumn", (ErrorCode)null );
    }
    if ( fromField.table != fromTable ) {
      throw ArgumentExceptions.invalidArgument( (Object)"is not fromTableSource", "fromColumn", (ErrorCode)null );
    }
    if ( toField.table != toTable ) {
      throw ArgumentExceptions.invalidArgument( (Object)"is not toTableSource", "toColumn", (ErrorCode)null );
    }
    // An unmatched link is ignored silently.
    for ( int i = 0; i < getJoins().size(); i++ ) {
      Join join = getJoins().getElement( i );
      if ( join.getSource() == fromTable && join.getTarget() == toTable ) {
        DbField[] fromFields = join.getSourceFieldArray();
        DbField[] toFields = join.getTargetFieldArray();
        for ( int j = 0; j < fromFields.length; j++ ) {
          if ( fromFields[j] == fromField && toFields[j] == toField ) {
            // Removing the last link removes the whole join, so no join without links remains.
            if ( fromFields.length == 1 ) {
              getJoins().removeAt( i );
            } else {
              join.removeLink( j );
            }
            return;
          }
        }
      }
    }
  }

  /**
   * Gets a list with the SQL for the join conditions.
   * <p>
   * The elements are for example "LINETEMSDETAILS.ORDERID = ORDERDETAILS.ORDERID".
   *
   * @return the list with Strings as SQL of the join conditions
   */
  public Vector getJoinLinkDescriptions() {
    StringList list = new StringList();
    if ( getJoins() != null ) {
      for ( int i = 0; i < getJoins().size(); i++ ) {
        Join join = getJoins().getElement( i );
        for ( int j = 0; j < join.getLinkCount(); j++ ) {
          // E.g. "A.x =(+) B.y" for an equality link in a left outer join.
          list.addElement( join.getSourceAlias() + "." + join.getSourceColumn( j ) + " " + getLinkOperator( join, j ) + " " + join.getTargetAlias()
              + "." + join.getTargetColumn( j ) );
        }
      }
    }
    return list.toVector();
  }

  /**
   * Gets a vector with the Join objects. It is a copy of the internal list; changes to these elements must be set
   * again via {@link #addJoinLink(TableSource, DbField, TableSource, DbField, int, int)}.
   *
   * @return the vector with Join objects
   */
  public Vector getJoinsCopy() {
    if ( getJoins() == null ) {
      return new Vector<>();
    }
    return ((ElementList2)getJoins().clone()).toVector();
  }

  /**
   * Equality links carry an outer-join marker: (+) after the operator for left outer and before it
   * for right outer. Full outer joins and the other link types get none.
   */
  private static String getLinkOperator( Join join, int index ) {
    switch ( join.getLinkType( index ) ) {
      case LINK_TYPE_EQ:
        if ( join.getJoinType() == JOINTYPE_LEFT_OUTER ) {
          return OP_EQ_OUTER_RIGHT;
        } else if ( join.getJoinType() == JOINTYPE_RIGHT_OUTER ) {
          return OP_EQ_OUTER_LEFT;
        } else {
          return OP_EQ;
        }
      case LINK_TYPE_GT:
        return OP_GT;
      case LINK_TYPE_LT:
        return OP_LT;
      case LINK_TYPE_GE:
        return OP_GE;
      case LINK_TYPE_LE:
        return OP_LE;
      case LINK_TYPE_NE:
        return OP_NE;
    }
    return OP_UNKNOWN;
  }

  /**
   * Loads the database definition from the given query file and applies it to the report.
   *
   * @param url the location of the query file
   * @throws ReportException2 if the file can not be loaded
   */
  public void loadFromUrl( URL url ) throws ReportException2 {
    // The reader sits in a transient field and is not part of the serialized state.
    setReportLoader( new QueryFileReader( this, url ) );
    owner.pictures = getReportLoader().buildSummaryFields( owner.pictures );
    owner.charts = getReportLoader().appendFields( owner.charts );
    setAliasMap( getReportLoader().getResultValues() );
    String s = getReportLoader().getWhereClause();
    // A non-empty where clause becomes the record selection formula in the report header section.
    if ( s != null && s.length() > 0 ) {
      owner.setReportHeaderSection( new PropertyFormula( owner ) );
      PropertyFormula hpf = owner.getReportHeaderSection();
      hpf.setName2( s );
      hpf.setFlags( 1001 );
      hpf.formulaType = 1;
      hpf.valueType = 8;
      hpf.name = "Record_Selection";
    }
    owner.setPageSetup( getReportLoader().applySummaries( owner.getPageSetup() ) );
  }

  /**
   * Map a JDBC type to a field value type.
   *
   * @param jdbcType the type from column.
   * @return the field value type, or -1 if the JDBC type is not supported
   */
  public static int mapJdbcType( int jdbcType ) {
    // The cast keeps only the low 16 bits, so values outside the short range wrap before matching.
    switch ( (short)jdbcType ) {
      case -150:
      case 0: // NULL
      case 70: // DATALINK
      case 1111: // OTHER
      case 2000: // JAVA_OBJECT
      case 2001: // DISTINCT
      case 2002: // STRUCT
      case 2003: // ARRAY
      case 2006: // REF
        return 14;
      case -102:
      case -101:
      case 93: // TIMESTAMP
        return 15;
      case -16: // LONGNVARCHAR
      case -15: // NCHAR
      case -11:
      case -10:
      case -9: // NVARCHAR
      case -8: // ROWID
      case -1: // LONGVARCHAR
      case 1: // CHAR
      case 12: // VARCHAR
      case 2005: // CLOB
      case 2011: // NCLOB
        return 11;
      case -7: // BIT
      case 16: // BOOLEAN
        return 8;
      case -6: // TINYINT
      case -5: // BIGINT
      case 2: // NUMERIC
      case 3: // DECIMAL
      case 4: // INTEGER
      case 5: // SMALLINT
      case 6: // FLOAT
      case 7: // REAL
      case 8: // DOUBLE
        return 6;
      case -4: // LONGVARBINARY
      case -3: // VARBINARY
      case -2: // BINARY
      case 2004: // BLOB
        return 14;
      case 91: // DATE
        return 9;
      case 92: // TIME
        return 10;
      // Codes not listed, e.g. Types.SQLXML (2009), give -1.
      default:
        return -1;
    }
  }

  /**
   * Writes this object as XML to the specified writer.
   *
   * @param w   PrintWriter to which to write this object.
   * @param ind Amount of indent for the produced XML
   */
  final void writeXml( PrintWriter w, int ind ) {
    String indent = ReportHelper.getIndent( ind );
    ind++;
    StringBuilder sb = new StringBuilder();
    // Datasource elements are written before the opening Database element, not inside it.
    for ( int i = 0; i < tables.size(); i++ ) {
      tables.get( i ).writeXml( sb, ind );
    }

    sb.append( indent + "<" + "Database" + ">\n" );

    indent = writeJoins( ind, indent, sb );
    if ( getQueryChanges() != null ) {
      // The QueryChanges element is written only if at least one entry is non-null.
      boolean hasEntry = false;
      for ( String item : getQueryChanges() ) {
        if ( item != null ) {
          hasEntry = true;
          break;
        }
      }
      if ( hasEntry ) {
        // Bit i of the mask is set for changeMask[i], e.g. {true, false, true, false, false,
        // false} gives 5.
        int mask = 0;
        if ( getChangeMask()[0] ) {
          mask += 1;
        }
        if ( getChangeMask()[1] ) {
          mask += 2;
        }
        if ( getChangeMask()[2] ) {
          mask += 4;
        }
        if ( getChangeMask()[3] ) {
          mask += 8;
        }
        if ( getChangeMask()[4] ) {
          mask += 16;
        }
        if ( getChangeMask()[5] ) {
          mask += 32;
        }
        sb.append( indent + "<" + "QueryChanges" + ReportXmlWriter.buildAttribute( "mask",
            ReportXmlWriter.intToString( mask ) ) + ">\n" );
        ind++;
        indent = ReportHelper.getIndent( ind );
        for ( int i = 0; i < getQueryChanges().length; i++ ) {
          String entry = getQueryChanges()[i];
          if ( entry != null ) {
            // The ampersand is replaced first, so the entities added afterwards are not escaped
            // twice.
            String escapedEntry = entry.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
            sb.append( indent + "<" + "QueryChange value=\"" + escapedEntry + "\"/" + ">\n" );
          } else {
            // A null entry is written as the literal text null.
            sb.append( indent + "<" + "QueryChange value=\"null\"/" + ">\n" );
          }
        }
        ind--;
        indent = ReportHelper.getIndent( ind );
        sb.append( indent + "<" + "/" + "QueryChanges" + ">\n" );
      }
    }
    ind--;
    indent = ReportHelper.getIndent( ind );
    sb.append( indent + "<" + "/" + "Database" + ">\n" );
    w.print( sb );
  }

  private String writeJoins( int ind, String indent, StringBuilder sb ) {
    if ( getJoins() != null ) {
      for ( int i = 0; i < getJoins().size(); i++ ) {
        Join join = getJoins().getElement( i );
        if ( i != 0 ) {
          sb.append( '\n' );
        }
        sb.append( indent );
        // Unknown join and link types are written as inn and eq, which are also the defaults when
        // the codes are read back.
        sb.append( "<Join from=\"" + join.getSourceAlias() + "\" to=\"" + join.getTargetAlias() + "\" type=\"" + joinTypeToCode( join.getJoinType() )
            + "\">" );
        String indent2 = ReportHelper.getIndent( ind + 1 );
        for ( int j = 0; j < join.getLinkCount(); j++ ) {
          sb.append( '\n' );
          sb.append( indent2 );
          sb.append( "<Link from=\"" + join.getSourceColumn( j ) + "\" to=\"" + join.getTargetColumn( j ) + "\" type=\"" + linkTypeToCode( join
              .getLinkType( j ) ) + "\"/>" );
        }
        indent = ReportHelper.getIndent( ind );
        sb.append( '\n' );
        sb.append( indent );
        sb.append( "</Join>" );
        sb.append( '\n' );
      }
    }
    // Returns the indent for level ind if any join was written, otherwise the indent passed in.
    return indent;
  }

  final void loadConnectionProps( Properties props, ReportXmlReader xmlLoader, int major, int minor ) {
    // Connection properties are read only from files up to version 5.3; e.g. 5.4 or 6.0 return at
    // once.
    if ( major > 5 || (major == 5 && minor > 3) ) {
      return;
    }
    String nul = "";
    String host = props.getProperty( "host", nul );
    String catalog = props.getProperty( "catalog", nul );
    String user = props.getProperty( "user", nul );
    String password = props.getProperty( "password", nul );
    // A non-empty stored password turns password saving on and is hex decoded. If decoding fails,
    // the error is recorded and the undecoded value is passed on.
    if ( password != null && password.length() != 0 ) {
      savePassword = true;
      try {
        password = ReportHelper.decodeHexString( password );
      } catch ( Exception e ) {
        xmlLoader.recordError( e );
      }
    }
    String schema = props.getProperty( "schema", null );
    String driver = props.getProperty( "dll", nul );
    xmlLoader.getIntProp( props, "type", 0 );
    try {
      // Properties.getProperty returns the default object itself when a key is absent. These
      // identity tests are therefore true only when both "dll" and "host" are missing, not when
      // they are present but empty. A 5.3 file without either key leaves the connections
      // untouched.
      if ( (major == 5 && minor == 3) && driver == nul && host == nul ) {
        return;
      }
      // Failures to register the connection are swallowed so loading continues.
      setConnectionParams( driver, host, schema, catalog, user, password );
    } catch ( ReportException2 e ) {
      // ignore
    }
  }

  /**
   * Gets all column names from all table sources.
   *
   * @return all column names from all table sources
   */
  public String[] getAllColumnNames() {
    StringList list = new StringList();

    // Names are collected table by table in alias order, duplicates kept.
    String[] aliases = getAliases();
    for ( int i = 0; i < aliases.length; i++ ) {
      String[] cols = getColumnNames( aliases[i] );
      for ( int c = 0; c < cols.length; c++ ) {
        list.addElement( cols[c] );
      }
    }
    return list.toArray();
  }

  private static String joinTypeToCode( int joinType ) {
    switch ( joinType ) {
      case JOINTYPE_INNER:
        return "inn";
      case JOINTYPE_FULL_OUTER:
        return "foj";
      case JOINTYPE_LEFT_OUTER:
        return "loj";
      case JOINTYPE_RIGHT_OUTER:
        return "roj";
      default:
        return "inn";
    }
  }

  static int codeToJoinType( String aCode ) {
    // Join codes are matched ignoring case; an unknown code gives an inner join.
    if ( aCode.equalsIgnoreCase( "inn" ) ) {
      return JOINTYPE_INNER;
    }
    if ( aCode.equalsIgnoreCase( "foj" ) ) {
      return JOINTYPE_FULL_OUTER;
    }
    if ( aCode.equalsIgnoreCase( "loj" ) ) {
      return JOINTYPE_LEFT_OUTER;
    }
    if ( aCode.equalsIgnoreCase( "roj" ) ) {
      return JOINTYPE_RIGHT_OUTER;
    }
    return JOINTYPE_INNER;
  }

  private static String linkTypeToCode( int linkType ) {
    switch ( linkType ) {
      case LINK_TYPE_EQ:
        return "eq";
      case LINK_TYPE_GT:
        return "gt";
      case LINK_TYPE_GE:
        return "ge";
      case LINK_TYPE_LT:
        return "lt";
      case LINK_TYPE_LE:
        return "le";
      case LINK_TYPE_NE:
        return "ne";
      default:
        return "eq";
    }
  }

  static int codeToLinkType( String code ) {
    // Link codes must match exactly in lower case; anything else gives equality.
    if ( code.equals( "eq" ) ) {
      return LINK_TYPE_EQ;
    }
    if ( code.equals( "gt" ) ) {
      return LINK_TYPE_GT;
    }
    if ( code.equals( "ge" ) ) {
      return LINK_TYPE_GE;
    }
    if ( code.equals( "lt" ) ) {
      return LINK_TYPE_LT;
    }
    if ( code.equals( "le" ) ) {
      return LINK_TYPE_LE;
    }
    if ( code.equals( "ne" ) ) {
      return LINK_TYPE_NE;
    }
    return LINK_TYPE_EQ;
  }

  /**
   * Returns the TableSource object with the specified alias.
   *
   * @param alias is the table alias which should be searched for
   * @return the TableSource with the specified alias.
   * @throws ReportException2 if there is no available table source with the given alias name
   */
  public TableSource getTableSourceByAlias( String alias ) throws ReportException2 {
    // A null or empty alias fails with the same error as an unknown one.
    if ( alias == null || alias.length() == 0 ) {
      throw new ReportException2( "There is no table source defined with alias \"" + alias + "\"", -1058 );
    }
    // An exact match in any datasource wins over a case-insensitive match, so this pass must run
    // before the next one.
    for ( int i = 0; i < tables.size(); i++ ) {
      Datasource datasource = tables.get( i );
      for ( int t = 0; t < datasource.getTableCount(); t++ ) {
        TableSource table = datasource.getTable( t );
        if ( table.getAlias().equals( alias ) ) {
          return table;
        }
      }
    }
    for ( int i = 0; i < tables.size(); i++ ) {
      Datasource datasource = tables.get( i );
      boolean caseSensitive = datasource.getDataFactory().getCapabilities().isCaseSensitive();
      // Case is ignored only for datasources whose factory reports case-insensitive names.
      for ( int t = 0; !caseSensitive && t < datasource.getTableCount(); t++ ) {
        TableSource table = datasource.getTable( t );
        if ( table.getAlias().equalsIgnoreCase( alias ) ) {
          return table;
        }
      }
    }
    throw new ReportException2( "There is no table source defined with alias \"" + alias + "\"", -1058 );
  }

  /**
   * Finds a table of the given data factory by its name and returns its full database identifier.
   *
   * @param table the table name, with or without catalog and schema
   * @param af the data factory of the datasource
   * @return the path of the table, e.g. "catalog.schema.table"
   * @throws ReportException2 if the table can't be found.
   */
  public String findTable( String table, DataFactory af ) throws ReportException2 {
    for ( int i = 0; i < tables.size(); i++ ) {
      Datasource datasource = tables.get( i );
      if ( datasource.getDataFactory() != af ) {
        continue;
      }
      for ( int t = 0; t < datasource.getTableCount(); t++ ) {
        String id = datasource.getTable( t ).getDatabaseIdentifier();
        if ( id.equalsIgnoreCase( table ) || id.toLowerCase().endsWith( "." + table.toLowerCase() ) ) {
          return id;
        }
      }
    }
    throw new ReportException2( "There is no table \"" + table + "\"", -1058 );
  }

  /**
   * Checks, ignoring case, whether a table source with the given alias exists.
   *
   * @param alias the table alias.
   * @return Return true if the table alias name exists.
   */
  boolean hasAlias( String alias ) {
    // Unlike getTableSourceByAlias, this always ignores case, so buildAlias treats "ORDERS" and
    // "orders" as taking each other's place.
    for ( int i = 0; i < tables.size(); i++ ) {
      Datasource datasource = tables.get( i );
      for ( int t = 0; t < datasource.getTableCount(); t++ ) {
        TableSource table = datasource.getTable( t );
        if ( table.getAlias().equalsIgnoreCase( alias ) ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Removes a table from the list of tables.
   *
   * @param aliasName the name of the alias which should be removed.
   * @throws ReportException2 if the table can not be removed
   */
  private void removeTableByAlias( String aliasName ) throws ReportException2 {
    // Only the first table whose alias matches, ignoring case, is removed.
    for ( int i = 0; i < tables.size(); i++ ) {
      Datasource datasource = tables.get( i );
      for ( int t = 0; t < datasource.getTableCount(); t++ ) {
        TableSource table = datasource.getTable( t );
        if ( table.getAlias().equalsIgnoreCase( aliasName ) ) {
          datasource.removeTable( table );
          return;
        }
      }
    }
  }

  /**
   * Adds a new connection to the report.
   *
   * @param datasource the new datasource
   * @throws ReportException2 if adding a connection is not allowed
   */
  void addConnection( Datasource datasource ) throws ReportException2 {
    // While the owner's charts array is non-empty, a connection may only be added when there is
    // none, or only one unnamed connection.
    if ( getOwner().charts != null && getOwner().charts.length > 0 ) {
      // is not allowed
      if ( tables.size() > 0 && (tables.size() != 1 || tables.get( 0 ).getDataSourceName().length() > 0) ) {
        Object[] values = new Object[] {};
        throw ReportExceptions.create( ErrorCode.deleteSQLs, values );
      }
    }
    tables.add( datasource );
  }

  /**
   * Removes the specified Connection from the tables list.
   *
   * @param datasource the connection returned by getConnection
   * @throws ReportException2 if the connection is used by a field or contains at least one table
   * @see #getConnection
   */
  public void removeConnection( Datasource datasource ) throws ReportException2 {
    // search tablesources which are in use
    ReportDatabase db = owner.getEngine().getFields();
    // A connection referenced by a used SQL field can not be removed, and neither can one that
    // still holds tables.
    for ( int f = 0; f < db.getSqlFieldCount(); f++ ) {
      SqlField field = db.getSqlField( f );
      if ( field.getDatasource() == datasource ) {
        if ( field.isUsed() ) {
          throw ReportExceptions.create( ErrorCode.connectionUsedSQLField );
        }
      }
    }
    if ( datasource.getTableCount() == 0 ) {
      tables.remove( datasource );
    } else {
      throw ReportExceptions.create( ErrorCode.connectionUsed );
    }
  }

  /**
   * Gets the connection object at the specified index. If there is no connection, a default one is created for index
   * 0.
   *
   * @param index the index of the connection
   * @return the Connection object
   * @see #getConnectionCount
   */
  public Datasource getConnection( int index ) {
    // Only index 0 on an empty list creates a default connection. If that fails, the failure is
    // ignored and the get throws IndexOutOfBoundsException.
    if ( index == 0 && tables.size() == 0 ) {
      try {
        getOrCreateConnection( null );
      } catch ( ReportException2 e ) {
        // ignore
      }
    }
    return tables.get( index );
  }

  /**
   * Gets the first connection by name.
   *
   * @param name the name of the datasource
   * @return the first Datasource by the name
   */
  public Datasource findConnectionByName( String name ) {
    // Names must match exactly; null is returned when none does.
    for ( int i = 0; i < getConnectionCount(); i++ ) {
      Datasource ds = getConnection( i );
      if ( ds.getDataSourceName().equals( name ) ) {
        return ds;
      }
    }
    return null;
  }

  /**
   * Gets the number of connections (datasources).
   *
   * @return the number of connections
   */
  public int getConnectionCount() {
    return tables.size();
  }

  void setSqlForConnection( String identifier, String sql, Datasource datasource, boolean createResultSet ) throws ReportException2 {
    if ( datasource.getTableCount() >= 1 ) {
      // If the first table already carries SQL, its statement is replaced in place and refreshed.
      // That path skips the ready check and does not rebuild the columns.
      TableSource table = datasource.getTable( 0 );
      // the first table contains the sql
      if ( table.getSql() != null && table.getSql().length() != 0 ) {
        //change the SQL
        table.setSql( identifier );
        try {
          table.refresh();
        } catch ( SQLException sqle ) {
          if ( ReportHelper.isDebug() ) {
            ReportHelper.debug( "Set SQL not successful" );
            ReportHelper.debug( sqle );
          }
          throw ReportExceptions.wrap( sqle );
        }
        return;
      }
    }
    // The ready check applies only to the path that builds a new SQL table.
    owner.getEngine().checkReady();
    try {
      if ( ReportHelper.isInfoEnabled() ) {
        ReportHelper.info( "Set SQL statement: " + identifier );
      }

      fillColumns( sql, datasource, identifier, createResultSet );
    } catch ( Throwable t ) {
      if ( ReportHelper.isDebug() ) {
        ReportHelper.debug( "Set SQL not successful" );
        ReportHelper.debug( t );
      }
      // Any failure, errors included, is wrapped into a report exception.
      throw ReportExceptions.wrap( t );
    }
  }

  /**
   * Returns the TableSource if it exists, or creates a new TableSource object. If a new TableSource object has been
   * created, it must be added manually.
   *
   * @param tableAlias      the identifier of the new table source
   * @param tableIdentifier the alias to search for and of the new table source
   * @return the found or created table source
   */
  @Deprecated
  TableSource addSqlTable( String tableAlias, String tableIdentifier ) {
    try {
      // The second argument is both the alias looked up, ignoring case, and the alias given to a
      // new table; the first becomes the new table's identifier. A new table is not attached to
      // any datasource.
      if ( hasAlias( tableIdentifier ) ) { // try to find table alias in other tables
        return getTableSourceByAlias( tableIdentifier );
      }
    } catch ( ReportException2 e ) {
      // not found
    }
    TableSource table = new TableSource( getOwner().getEngine(), null );
    table.setIdentifier( tableAlias );
    table.assignAliasName( tableIdentifier );
    return table;
  }

  /**
   * Setup connection information.
   *
   * @param driver   the driver string
   * @param host     server address or alias for the server
   * @param schema   schema of the datafactory to set the default schema
   * @param catalog  database or catalog name to use
   * @param username user name for login
   * @param password password for login
   * @return Datasource added or configured, never <code>null</code>
   * @throws ReportException2 if connection can not be registered
   */
  @Deprecated
  Datasource setConnectionParams( String driver, String host, String schema, String catalog, String username, String password ) throws ReportException2 {
    // The first connection is reconfigured in place only when it is unnamed and at least one more
    // connection exists. Otherwise a new connection is added, which addConnection may reject.
    if ( tables.size() > 1 ) { // more than one connection
      if ( getConnection( 0 ).getDataSourceName().length() == 0 ) { // and unnamed first connection
        Datasource ds = getConnection( 0 );
        ds.setDriverName( driver );
        ds.setHost( host );
        ds.setSchema( schema );
        ds.setSchemaSet( false );
        ds.setCatalog( catalog );
        ds.setCatalogSet( false );
        ds.setUsername( username );
        ds.setPassword( password );
        return ds;
      }
    }
    Datasource ds = new Datasource( driver, host, schema, catalog, username, password, getOwner().getEngine() );
    addConnection( ds );
    return ds;
  }

  /**
   * Gets or create a datasource. If it not exists it is registered to the list.
   *
   * @param name datasource in the datasource manager or <code>null</code> to gets the default datasource
   * @return datasource never <code>null</code>
   * @throws ReportException2 if the named datasource is not defined or the datasource can not be added
   */
  @Nonnull
  public Datasource getOrCreateConnection( String name ) throws ReportException2 {
    // A null or empty name skips the existence check.
    if ( name != null && !name.isEmpty() && !DataSourceConfigurationManager.exists( name ) ) {
      throw ReportExceptions.create( ErrorCode.dscNotDefined, name );
    }

    // Same reuse rule as setConnectionParams: an unnamed first connection is renamed only when
    // more than one connection exists.
    if ( tables.size() > 1 ) { // more than one connection
      if ( getConnection( 0 ).getDataSourceName().length() == 0 ) { // and unnamed first connection
        Datasource ds = getConnection( 0 );
        ds.setDataSourceName( name );
        return ds;
      }
    }
    Datasource ds = new Datasource( name, getOwner().getEngine() );
    addConnection( ds );
    return ds;
  }

  /**
   * Appends the link conditions of the given join, combined with AND.
   *
   * @param join source for the description
   * @param out  receiver of the description
   */
  private static void appendJoinCondition( Join join, StringBuilder out ) {
    if ( out == null ) {
      out = new StringBuilder();
    }
    // Each link becomes e.g. "({A.x} = {B.y})", and links are joined with " AND ". Inequality is
    // written "<>" here, unlike "!=" in the link descriptions.
    for ( int i = 0; i < join.getLinkCount(); i++ ) {
      StringBuilder sb = new StringBuilder();
      sb.append( '(' );
      sb.append( '{' );
      sb.append( join.getSourceAlias() );
      sb.append( '.' );
      sb.append( join.getSourceColumn( i ) );
      sb.append( '}' );
      switch ( join.getLinkType( i ) ) {
        case LINK_TYPE_EQ:
          sb.append( " = " );
          break;
        case LINK_TYPE_GT:
          sb.append( " > " );
          break;
        case LINK_TYPE_GE:
          sb.append( " >= " );
          break;
        case LINK_TYPE_LT:
          sb.append( " < " );
          break;
        case LINK_TYPE_LE:
          sb.append( " <= " );
          break;
        case LINK_TYPE_NE:
          sb.append( " <> " );
          break;
      }
      sb.append( '{' );
      sb.append( join.getTargetAlias() );
      sb.append( '.' );
      sb.append( join.getTargetColumn( i ) );
      sb.append( '}' );
      sb.append( ')' );
      // If out already holds text, AND is put before the first link as well, so the conditions of
      // several joins form one chain.
      if ( out.length() != 0 ) {
        out.append( " AND " );
      }
      out.append( sb );
    }
  }

  void applyJoinConditions( PropertyFormula pf ) {
    StringBuilder sql = new StringBuilder();
    // Requires a join list, as set by loadFromUrl.
    for ( int i = 0; i < getJoinList().size(); i++ ) {
      Join join = getJoinList().elementAt( i );
      appendJoinCondition( join, sql );
    }
    pf.setName2( sql.toString() );
  }

  void setSqlAllowed( boolean sqlAllowed ) {
    this.sqlAllowed = sqlAllowed;
  }

  boolean isSqlAllowed() {
    return sqlAllowed;
  }

  void setForceSql( boolean forceSql ) {
    this.forceSql = forceSql;
  }

  boolean isForceSql() {
    return forceSql;
  }

  void setPartialMode( boolean value ) {
    this.partialMode = value;
  }

  Completeness getCompleteness() {
    return completeness;
  }

  void setCompleteness( Completeness completeness ) {
    this.completeness = completeness;
  }

  boolean isPartialMode() {
    return partialMode;
  }

  boolean isFullOrEmpty() {
    // Always false without partial mode, whatever the completeness.
    return partialMode && (completeness == Completeness.empty || completeness == Completeness.full);
  }

  boolean isPartialOrCannot() {
    // Always true without partial mode.
    return !partialMode || completeness == Completeness.partial || completeness == Completeness.cannot;
  }

  boolean isPartialOrFull() {
    // Always false without partial mode, whatever the completeness.
    return partialMode && (completeness == Completeness.partial || completeness == Completeness.full);
  }

  void setStripLinks( boolean stripLinks ) {
    this.stripLinks = stripLinks;
  }

  boolean isStripLinks() {
    return stripLinks;
  }

  void setConnectionInfo( ElementList connectionInfo ) {
    this.connectionInfo = connectionInfo;
  }

  ElementList getConnectionInfo() {
    return connectionInfo;
  }

  ReportEngine2<?> getOwner() {
    return owner;
  }

  ElementList2 getJoins() {
    return joins;
  }

  @Deprecated
  void setLegacyFlag( boolean legacy ) {
    this.legacyFlag = legacy;
  }

  @Deprecated
  boolean isLegacyFlag() {
    return legacyFlag;
  }

  void setJoinList( Vector<Join> joinList ) {
    this.joinList = joinList;
  }

  Vector<Join> getJoinList() {
    return joinList;
  }

  void setReportLoader( QueryFileReader reportLoader ) {
    this.reportLoader = reportLoader;
  }

  QueryFileReader getReportLoader() {
    return reportLoader;
  }

  void setAliasMap( HashMap<String, String> aliasMap ) {
    this.aliasMap = aliasMap;
  }

  HashMap<String, String> getAliasMap() {
    return aliasMap;
  }

  void setSourceFieldMap( HashMap<String, SqlField> sourceFieldMap ) {
    this.sourceFieldMap = sourceFieldMap;
  }

  HashMap<String, SqlField> getSourceFieldMap() {
    return sourceFieldMap;
  }

  void setFormulaMap( HashMap<String, SummaryField> formulaMap ) {
    this.formulaMap = formulaMap;
  }

  HashMap<String, SummaryField> getFormulaMap() {
    return formulaMap;
  }

  void setParameters( PromptField[] parameters ) {
    this.parameters = parameters;
  }

  PromptField[] getParameters() {
    return parameters;
  }

  void setSelectedFields( StringList selectedFields ) {
    this.selectedFields = selectedFields;
  }

  StringList getSelectedFields() {
    return selectedFields;
  }

  /**
   * Sets the change mask.
   *
   * @param changeMask the change mask
   */
  @Deprecated
  void setChangeMask( boolean[] changeMask ) {
    this.changeMask = changeMask;
  }

  /**
   * Only for compatibility
   *
   * @return the change mask
   */
  @Deprecated
  boolean[] getChangeMask() {
    return changeMask;
  }

  /**
   * Only for compatibility
   *
   * @param queryChanges the query changes
   */
  @Deprecated
  void setQueryChanges( String[] queryChanges ) {
    this.queryChanges = queryChanges;
  }

  /**
   * Only for compatibility
   *
   * @return the query changes
   */
  @Deprecated
  String[] getQueryChanges() {
    return queryChanges;
  }

  void setQueryOptions( NamedList queryOptions ) {
    this.queryOptions = queryOptions;
  }

  NamedList getQueryOptions() {
    return queryOptions;
  }

  String[] fetchColumnNames() throws ReportException2 {
    ReportEngine engine = owner.getEngine();
    // The field name list is replaced on each call. running and activeState are reset in finally
    // on every path.
    running = true;
    fieldNames = new StringList();
    boolean openConnection = false;
    try {
      // fetch datasource info
      Datasource ds = engine.getDataSources().getConnection( 0 );
      // A non-zero activeState makes connectAll stop before refreshDataSource, so connecting here
      // only serves field collection.
      activeState = 2;
      if ( !ds.isConnectionValid() ) {
        ensureConnected( ds );
        openConnection = true;
      }
      SqlDialect sql = new SqlDialect();
      sql.collectFields( engine ); // fills the field names list
      return fieldNames.toArray();
    } catch ( Exception e ) {
      throw ReportExceptions.wrap( e );
    } finally {
      // If a connection was opened here, all connections are closed afterwards, not only the
      // first.
      if ( openConnection ) {
        for ( int i = 0; i < getConnectionCount(); i++ ) {
          getConnection( i ).closeConnection();
        }
      }
      running = false;
      activeState = 0;
    }
  }

  StringList getFieldNames() {
    return fieldNames;
  }

  void setFieldNames( StringList fieldNames ) {
    this.fieldNames = fieldNames;
  }

  boolean isRunning() {
    return running;
  }

  /**
   * Create a SQL query for the main report or subreport from the given data source.
   *
   * @param subDefinition passed on to the SQL generation
   * @param ds            the data source for which the SQL is created
   * @return the generated sql; "" if the data source is not a JDBC one or has no tables, " " (space) if sql can not be
   * generated.
   * @throws ReportException2 if the parameters not valid
   */
  String getDefaultSql( boolean subDefinition, Datasource ds ) throws ReportException2 {
    DataFactory af = ds.getDataFactory( false );
    if ( !StatementHelper.isJdbc( af ) ) {
      if ( ReportHelper.isDebug() ) {
        ReportHelper.debug( "Call of getDefaultSql from non JDBC database class." );
      }
      return "";
    }
    // Zero tables give "". A single table with its own SQL returns that SQL unchanged. With
    // several tables, none may carry its own SQL.
    if ( ds.getTableCount() == 0 ) {
      return "";
    } else if ( ds.getTableCount() == 1 ) {
      if ( ds.getTable( 0 ).getSql() != null ) {
        return ds.getTable( 0 ).getSql();
      }
    } else {
      for ( int i = 0; i < ds.getTableCount(); i++ ) {
        if ( ds.getTable( i ).getSql() != null ) {
          throw ReportExceptions.create( ErrorCode.NotOnlyTablesToSQL, ds.getTable( i ).getAlias() );
        }
      }
    }
    activeState = 2;
    running = true;
    boolean openConnection = false;
    try {
      if ( owner.getPageSetup() == null ) {
        // " " (space) means SQL could not be generated, unlike "", which means there is nothing to
        // generate.
        return " ";
      }
      try {
        // A failed connect is ignored; the type checks below then are skipped and SQL is generated
        // without a connection.
        if ( !ds.isConnectionValid() ) {
          ensureConnected( ds );
          openConnection = true;
        }
      } catch ( Exception e ) {
        // ignore we generate an SQL without connection
      }
      if ( ds.isConnectionValid() ) {
        if ( ds.getTableCount() == 1 ) {
          if ( ds.getTable( 0 ).getType() == 2 ) {
            return ds.getTable( 0 ).getDefaultSql( subDefinition );
          }
        } else {
          // a table of type 2 can not be combined with other tables
          for ( int i = 0; i < ds.getTableCount(); i++ ) {
            if ( ds.getTable( i ).getType() == 2 ) {
              throw ReportExceptions.create( ErrorCode.NotOnlyTablesToSQL, ds.getTable( i ).getAlias() );
            }
          }
        }
      }
      NamedList opt = new NamedList();
      boolean partialOld = isPartialMode();
      boolean forceOld = isForceSql();
      String sqlStatement = null;
      // SQL generation is tried up to four times with fewer options each time. The order is
      // partial plus forced SQL, then partial without forcing, then without partial mode, then
      // with both off. Only the last attempt's error propagates.
      setPartialMode( true );
      setForceSql( true );
      // try multiple sql generations with fewer options each time
      boolean innerErrorFlag1 = false;
      SqlDialect sqlFactory = (SqlDialect)af; // we have a jdbc datasource, so a sql factory must be behind
      try {
        sqlStatement = sqlFactory.createSql( owner, this, opt, subDefinition );
      } catch ( Throwable t ) {
        innerErrorFlag1 = true;
        setForceSql( false );
      }
      if ( innerErrorFlag1 ) {
        // try again
        innerErrorFlag1 = false;
        try {
          sqlStatement = sqlFactory.createSql( owner, this, opt, subDefinition );
        } catch ( Throwable t ) {
          innerErrorFlag1 = true;
          setForceSql( partialOld );
          setPartialMode( false );
        }
        if ( innerErrorFlag1 ) {
          // try again
          innerErrorFlag1 = false;
          try {
            sqlStatement = sqlFactory.createSql( owner, this, opt, subDefinition );
          } catch ( Throwable t ) {
            innerErrorFlag1 = true;
            setForceSql( false );
            setPartialMode( false );
          }
        }
        if ( innerErrorFlag1 ) {
          // try again, this time the error is not caught
          sqlStatement = sqlFactory.createSql( owner, this, opt, subDefinition );
        }
      }
      // A null or blank result is normalized to a single space.
      if ( sqlStatement == null || sqlStatement.trim().length() == 0 ) {
        sqlStatement = " ";
      }
      setPartialMode( partialOld );
      setForceSql( forceOld );
      return sqlStatement;
    } catch ( Throwable t ) {
      throw ReportExceptions.wrap( t );
    } finally {
      try {
        // Only a connection opened by this call is closed.
        if ( openConnection ) {
          ds.closeConnection();
        }
      } catch ( Exception ex ) {
        // ignoring
      }
      running = false;
      activeState = 0;
    }
  }

  /**
   * Only checks readiness and never opens a connection. It returns at once for a valid connection,
   * or when the datasource needs no factory and its factory is not JDBC. A missing configuration
   * fails only when the owner has used fields.
   */
  final void ensureConnected( Datasource ds ) throws ReportException2 {
    String name = ds.getDataSourceName();
    ReportHelper.info( "Datasource name: " + name );
    // The name is logged before this check, null included; null is rejected with
    // IllegalArgumentException.
    if ( name == null ) {
      throw new IllegalArgumentException( "null is not a valid datasource name." );
    } else {
      if ( ds.isConnectionValid() ) {
        return;
      }
      // if no factory then we can not have a connection if the factory is no jdbc one
      if ( !ds.needsFactory() && !StatementHelper.isJdbc( ds.getDataFactory() ) ) {
        return;
      }

      if ( ds.getConfiguration() == null ) {
        // a missing configuration is only an error if fields are used
        if ( ds.isUsed() ) {
          Object[] values = new Object[] { ds.getDataSourceName() };
          throw ReportExceptions.create( ErrorCode.dscNotDefined, values );
        }
      }
    }
  }

  /**
   * Checks each connection that is not yet valid and then refreshes the first datasource, unless only fields are
   * loaded.
   *
   * @throws ReportException2 if the report is not well formed
   */
  final void connectAll() throws ReportException2 {
    ReportHelper.info( "Start Execute" );
    for ( int i = 0; i < getConnectionCount(); i++ ) {
      Datasource ds = getConnection( i );
      if ( !ds.isConnectionValid() ) {
        ensureConnected( ds );
      }
    }
    // A non-zero activeState, set while field names or default SQL are fetched, stops here, so the
    // data source is not initialized.
    if ( activeState > 0 ) {
      return; // we connect only for fields
    }
    refreshDataSource();
  }

  /**
   * Initializes the data factory of the first datasource.
   *
   * @throws ReportException2 if the initialization fails
   */
  final void refreshDataSource() throws ReportException2 {
    Datasource ds = getConnection( 0 );
    DataFactory af = ds.getDataFactory();
    String dataSourceName = ds.getDataSourceName();
    // A subreport initializes only a non-JDBC factory that is not yet prepared; the main report
    // always initializes.
    if ( !owner.isMainReport() ) {
      if ( !StatementHelper.isJdbc( af ) && !af.isPrepared() ) {
        // if sub report with none sql enabled database
        StatementHelper.initDataSource( af, owner.getEngine(), dataSourceName );
      }
    } else {
      StatementHelper.initDataSource( af, owner.getEngine(), dataSourceName );
    }
  }

  void setActiveState( int activeState ) {
    this.activeState = activeState;
  }

  int getActiveState() {
    return activeState;
  }
}
