package com.inet.report;

import com.inet.lib.collections.IntList;
import com.inet.lib.collections.StringList;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.ElementList2;
import com.inet.report.cache3.NamedList;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.database.StatementHelper;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This class represents a table (or stored procedure, or SQL query) in the database.
 * These are the tables that used for queries with JOINs and link fields to other tables. This also includes the list of columns selected from this table.
 */
public class TableSource implements SectionContainer, ElementHandler, Serializable {

	/**
	 * Key in the XML parse state marking that the following text belongs to a Sql element.
	 */
	private static final String sqlTagKey = "TableSourceIsCurrentlySqlTag";

	private static final long serialVersionUID = 3973650008984698095L;

	/**
	 * The raw alias name for the field to distinguish tables with identical names.
	 */
	private String aliasName;

	/**
	 * The raw identifier name (table name) for the table in the database. This might be a stored procedure name or any other contruct.
	 */
	private String databaseIdentifier;

	private ElementList columns = new ElementList(); // ArrayList of DbField elements

	private String sql;

	private boolean quoteStringPrompts = true;

	/**
	 * Source of the table source
	 */
	private Datasource source;

	private SqlDialect.ParameterSet tableDef;

	/**
	 * The original names of the parameters
	 */
	private String[] paramNames;

	/**
	 * Parameters of this type and of OTHER_TYPE are skipped when prompt fields are defined.
	 */
	private static final int ORACLE_CURSOR_TYPE = -10;

	/**
	 * Equal to java.sql.Types.OTHER.
	 */
	private static final int OTHER_TYPE = 1111;

	/**
	 * Set only while refreshFromCommand calls getResultSet in retry mode.
	 */
	private boolean inResultSetRefresh = false;

	/**
	 * Indicates, that this TableSource can select only from tables.
	 */
	public static final int TYPE_TABLE = 1;

	/**
	 * Indicates, that this TableSource can only work with stored procedures.
	 */
	public static final int TYPE_PROCEDURE = 2;

	/**
	 * Indicates, that this TableSource uses a SQL statment to access the data.
	 */
	public static final int TYPE_SQL = 3;

	private static final int TYPE_UNKNOWN = 0;

	/**
	 * Defines the table type for normal tables.
	 */
	public static final String TABLE_TYPE = "TABLE";

	/**
	 * Defines the table type for views.
	 */
	public static final String VIEW_TYPE = "VIEW";

	/**
	 * Defines the table type for system tables.
	 */
	public static final String SYSTEM_TABLE_TYPE = "SYSTEM TABLE";

	/**
	 * TYPE_UNKNOWN means the next getType call looks the type up again; setLocation resets it.
	 */
	private int type = TYPE_UNKNOWN;

	/**
	 * The reference to the report context
	 */
	ReportEngine context;

	/**
	 * The constructor
	 */
	TableSource( ReportEngine context, Datasource source ) {
		this.context = context;
		this.source = source;
	}

	/**
	 * The constructor
	 * @param tableName The table's raw identifier as known in the database.
	 * In fact this can be any string that can be used after the <code>FROM</code> keyword in a SQL statement.
	 * @param aliasName The table's raw alias name for the field.
	 * @param context The reference to the report context
	 * @param source The source of the table.
	 * @throws ReportException2 The exception is thrown, if an empty identifier name or an invalid alias is passed.
	 */
	TableSource( String tableName, String aliasName, ReportEngine context, Datasource source ) throws ReportException2 {
		this( context, source );

		// The alias check uses source, so this(...) must have run before this call.
		setAliasName( aliasName );
		setIdentifierChecked( tableName );
	}

	/**
	 * @return Retruns this TableSource's type. Depending on your permissions it may take some time to determine this, as the external
	 * database has to be consulted first.
	 * @throws SQLException if this method is called while the Datasource is closed
	 * @throws ReportException2 if this method is called while the Datasource is closed
	 */
	public int getType() throws SQLException, ReportException2 {
		if( type == TYPE_UNKNOWN ) {
			determineType();
		}

		return type;
	}

	private void determineType() throws SQLException, ReportException2 {
		// Custom SQL takes precedence over the procedure lookup. tableDef is not built for SQL
		// sources, so getTableDef may return null for them.
		if( sql != null ) {
			type = TYPE_SQL;
			return;
		}
		tableDef = new SqlDialect.ParameterSet();
		DataFactory dataFactory = source.getDataFactory( false );
		// The table counts as a procedure only if the dialect can read procedure parameters for
		// it; everything else is treated as a table.
		if( dataFactory instanceof SqlDialect && ((SqlDialect) dataFactory).readProcedureParameters( this, tableDef, true ) ){
		    type = TYPE_PROCEDURE;
		} else {
		    type = TYPE_TABLE;
		}
	}

	/**
	 * @return the tableDef This is not meant to be used by external sources.
	 */
	SqlDialect.ParameterSet getTableDef() {
		// Errors are only logged. The result can then be null, or an empty ParameterSet created
		// before the failure.
		if( tableDef == null ) {
			try {
				determineType();
			} catch( Exception e ) {
				ReportHelper.error( "Check type of TableSource is failed" );
				ReportHelper.error( e );
			}
		}
		return tableDef;
	}

	/**
	 * Registers the prompt fields and formulas used in the SQL command again.
	 */
	private void prepareSql() {
		// exit drops all current prompt and formula references before enter counts them again, so
		// references are not doubled.
		if( type == TYPE_SQL ) {
			exit();
			// only try to enter if there is a SQL text
			if( sql != null && sql.length() > 0 ) {
				enter();
			}
		}
	}

	/**
	 * Returns a JDBC ResultSet for this table.
	 * @return A ResultSet for the table if successful.
	 * @throws ReportException2 may indicate a problem with this source.
	 * @throws SQLException may also indicate a problem with this source.
	 */
	@Nonnull
	public ResultSet getResultSet() throws ReportException2, SQLException {
		DataFactory fac = source.getDataFactory();
		if( !StatementHelper.isJdbc( fac ) ) {
			throw ReportExceptions.create( ErrorCode.useJDBCIsFalse, fac.getClass().getName() );
		}
		Connection con = source.getConnection();
		SqlDialect dialect = (SqlDialect) fac;
		ResultSet rs;
		switch( getType() ){
		case TableSource.TYPE_PROCEDURE:
			// During a result-set refresh the parameter values are cleared instead of being filled
			// from prompt fields.
			if( inResultSetRefresh ) {
				getTableDef().clearValues();
			} else{
				applySqlParameters();
			}
			rs = dialect.executeProcedure( context, this );
			break;
		case TableSource.TYPE_SQL:
			// References must be current before replaceVariables resolves the prompt and formula
			// placeholders.
			prepareSql();
			ArrayList<Object> parameters = new ArrayList<>();
			String sql = dialect.replaceVariables( this.sql, context.reportData, false, quoteStringPrompts, parameters );
			// The statement is kept in reportData.currentStatement. The returned ResultSet depends
			// on that statement staying open.
			context.reportData.currentStatement = con.createStatement();
			BufferRowSources.setFetchSize( context.reportData, context.reportData.currentStatement );
			rs = StatementHelper.executeQuery( context.reportData.currentStatement, sql, parameters.isEmpty() ? null : parameters.toArray() );
			break;
		default:
			// fill in omitted table aliases and add quotation marks if necessary
			String query = buildSelectQuery();
			if( ReportHelper.isInfo() ) {
				ReportHelper.info( query );
			}
			Statement stmt = source.getConnection().createStatement();
			context.reportData.currentStatement = stmt;
			rs = StatementHelper.executeQuery( stmt, query, null );
		}
		return rs;
	}

	/**
	 * Builds the additional select-query for this TableSOurce.
	 * @return Returns the SQL query.
	 * @throws SQLException
	 * @throws ReportException2
	 */
	private String buildSelectQuery() throws SQLException, ReportException2 {
		String table = getTableName();
		ElementList columns = getColumnsFor( null, null );
		StringBuilder cmd = new StringBuilder();
		cmd.append( "SELECT " );
		if( columns.size() > 0 ) {
			SqlDialect dialect = source.getAwFactory();
			for( int i = 0; i < columns.size(); i++ ) {
				if( i > 0 ) {
					cmd.append( ',' ).append( ' ' );
				}
				cmd.append( dialect.formatName( context.getDataSources(), columns.get( i ).getName() ) );
			}
		} else{
			// With no columns, "SELECT 1" keeps the query valid: "SELECT 1 FROM T AS A".
			cmd.append( '1' );
		}
		// Example result: "SELECT ID, NAME FROM Customers AS C". Column quoting and the alias
		// keyword come from the dialect.
		cmd.append( " FROM " ).append( table ).append( ' ' ).append( source.getAwFactory().getCapabilities().getAliasToken() ).append( ' ' ).append( aliasName );
		return cmd.toString();
	}

	/**
	 * Creates the correct SQL statement for excuting the procedure.
	 *
	 * @return sql statement
	 */
	private String buildCallSql( boolean addField ) throws ReportException2, SQLException {
		// e.g. {?=call funmax(?, ?)}
		StringBuilder sqlAsCall = new StringBuilder();

		if( type == TYPE_UNKNOWN ) {
			determineType();
		}
		SqlDialect.ParameterSet parameterSet = getTableDef();
		// Example with a return value and two parameters: "{?=call p(?,?)}". With no parameters
		// the parentheses are left out: "{call p}".
		if( parameterSet.hasReturnValue() ) {
			sqlAsCall.append( "{?=call " );
		} else{
			sqlAsCall.append( "{call " );
		}
		sqlAsCall.append( getTableName() );
		int len = parameterSet.getParameterCount();
		for( int i = 0; i < len; i++ ) {
			if( i == 0 ) {
				sqlAsCall.append( '(' );
			} else{
				sqlAsCall.append( ',' );
			}
			// With addField, each placeholder carries the parameter name, for example "{?id}"
			// instead of "?".
			sqlAsCall.append( addField ? ("{?" + parameterSet.getParameter( i ).columnName + "}") : "?" );
			if( i == len - 1 ) {
				sqlAsCall.append( ')' );
			}
		}
		sqlAsCall.append( '}' );
		return sqlAsCall.toString();
	}

	/**
	 * Executes a statement using this TableSource.
	 */
	public void executeSelect() throws ReportException2 {
		try{
			if( getType() == TYPE_SQL ) {
				refresh();
			} else if( getType() == TYPE_PROCEDURE ) {
				applySqlParameters();
				source.getAwFactory().executeProcedure( context, this );
			} else{
				ElementList columns = getColumnsFor( null, null );
				StringBuilder cmd = new StringBuilder();
				cmd.append( "SELECT " );
				if( columns.size() > 0 ) {
					for( int i = 0; i < columns.size(); i++ ) {
						if( i > 0 ) {
							cmd.append( ',' ).append( ' ' );
						}
						cmd.append( source.getAwFactory().formatName( context.getDataSources(), columns.get( i ).getName() ) );
					}
				} else{
					cmd.append( '1' );
				}
				cmd.append( " FROM " ).append( getTableName() ).append( ' ' ).append( source.getAwFactory().getCapabilities().getAliasToken() ).append( ' ' ).append( aliasName );

				// The query is rewritten so that it returns no rows; it only checks that the
				// statement still works.
				String sql = DatabaseTables.toNoRowsSql( cmd.toString() );
				if( source.getAwFactory().usesSql() || source.getConnection() != null ) {
					Statement stmt = source.getConnection().createStatement();
					context.reportData.currentStatement = stmt;
					StatementHelper.executeQuery( stmt, sql, null );
				}
			}
		} catch( SQLException ex ) {
			// The Datasource might be no longer valid because of the SQLException.
			source.closeConnection();

			if( getSql() != null ) {
				throw ReportExceptions.create( ErrorCode.commandDoesNotWorkAnymore, getAlias(), ex.getLocalizedMessage() );
			}
			throw ReportExceptions.create( ErrorCode.reportDoesNotWorkAnymore, getAlias(), ex.getLocalizedMessage() );
		}
	}

	/**
	 * Set the paremeter-values
	 */
	private void applySqlParameters() {
		String sprocName;
		SqlDialect.ParameterSet tableDef;
		SqlDialect.ColumnInfo col;

		PromptField[] fields = context.reportData.getFormulaDefinitions();
		if( fields != null ) {
			for( int i = 0; i < fields.length; i++ ) {
				sprocName = fields[i].sprocParameterName;

				if( fields[i].tableSource == this && sprocName != null && sprocName.trim().length() != 0 ) {
					tableDef = getTableDef();

					if( tableDef.containsParameter( sprocName ) ) {
						try {
							tableDef.setValue( sprocName, fields[i].getValue() );
							if( ReportHelper.isDebug() ) {
								ReportHelper.debug( "[DB] SP Parameter" + i + " sprocName " + sprocName + " set value: " + fields[i].getValue() );
							}
						} catch( ReportException2 se ) {
							// ignore, there is no warning needed
						}
					} else {
						if (ReportHelper.isDebug()) {
							ReportHelper.debug( "[DB] Parameter " + sprocName + " not found. Available parameters:" );

							for( int j = 0; j < tableDef.getParameterCount(); j++) {
								col = tableDef.getParameter( j );
								if( col != null ) {
									ReportHelper.debug( "[DB] " + col.columnName );
								}
							}
						}
					}
				}
			}
		}

		// bind the parameters by position for drivers that deliver no parameter names
		if( context.reportData.getCache().getSelectedFields() != null ) {
			if( ReportHelper.isDebug() ) {
				ReportHelper.debug( "[DB] sp_parameter_for_buggy_JDBCDriver" );
				for( int i = 0; i < context.reportData.getCache().getSelectedFields().size(); i++ ) {
					ReportHelper.debug( "[DB] " + context.reportData.getCache().getSelectedFields().elementAt( i ) );
				}
			}

			// The counter advances only when a value is consumed, so the n-th unnamed input-only
			// parameter takes the n-th selected field. Parameters that are also outputs are
			// skipped here and consume nothing.
			int counter = 0;
			tableDef = getTableDef();
			for( int i = 0; i < tableDef.getParameterCount(); i++ ) {
				col = tableDef.getParameter( i );

				// Only parameters with the fixed no-name marker, or a name starting with
				// "(expression)", are bound by position. Named parameters were already bound from
				// prompt fields above.
				if( col.columnName == "der Treiber hat keinen Namen geliefert"
						|| col.columnName.startsWith( "(expression)" ) ) {
					try {
						// if is in and out then only set in error cases
						if( col.input && !col.output ) {
							// counter++ runs before setParamValue, so in the catch block below,
							// counter - 1 is the element that just failed.
							setParamValue( col, context.reportData.getCache().getSelectedFields().elementAt( counter++ ), false );
						}
					} catch( ReportException2 se ) {
						// The quoted retry only makes sense for character-like types. Other types
						// log the error and keep whatever value the parameter had.
						if( col.dataType != Types.VARCHAR && col.dataType != Types.CHAR && col.dataType != Types.CLOB && col.dataType != Types.OTHER ){
							if( ReportHelper.isDebug() ) {
								ReportHelper.debug( se );
							}
							continue;
						}
						try {
							String lastElement = context.reportData.getCache().getSelectedFields().elementAt( counter - 1 );
							if( ReportHelper.isDebug() ){
								ReportHelper.debug( "Parsing the formula of " + lastElement + " failed, retrying with additional quotes" );
							}
							// The retry wraps the formula text in double quotes so that it is
							// parsed as a string literal.
							setParamValue( col, lastElement, true );
						} catch( ReportException2 innerEx ) {
							// ignore, no warning needed
						}
					} catch( NullPointerException npe ) {
						// ignore, no warning needed
					} catch( ArrayIndexOutOfBoundsException aio ) {
						// no value available at this position
						col.value = null;
					}
				}
			}
		}
	}

	private void setParamValue( SqlDialect.ColumnInfo col, String paramValue, boolean b ) throws ReportException2 {
		Object value;
		// A null value is treated as an empty string, so a non-formula parameter ends up with ""
		// rather than null.
		if( paramValue == null ) {
			paramValue = "";
		}
		String trimmed = paramValue.trim();
		// if paramValue is surrounded by quotations, remove them
		boolean conditionA = trimmed.length() > 1 && trimmed.charAt( 0 ) == '"' && trimmed.charAt( trimmed.length() - 1 ) == '"';
		boolean conditionB = trimmed.length() > 1 && trimmed.charAt( 0 ) == '\'' && trimmed.charAt( trimmed.length() - 1 ) == '\'';
		if( conditionA || conditionB ) {
			paramValue = trimmed.substring( 1, trimmed.length() - 1 );
		}
		boolean isFormula = false;
		// The prefix test ignores case. substring(8) removes exactly the eight characters of
		// "FORMULA:", so "formula:1+2" is evaluated as the formula 1+2.
		if( paramValue.toUpperCase().startsWith( "FORMULA:" ) ) {
			isFormula = true;
			paramValue = paramValue.substring(8);
		}
		if( isFormula ) {
			// With b set, the formula text is evaluated as a quoted string: 1+2 becomes "1+2".
			if( b ) {
				paramValue = '"' + paramValue + '"';
			}
			value = context.reportData.getFormulaEngine().evaluate( paramValue, false, null, null );
		} else {
			value = paramValue;
		}
		if( ReportHelper.isDebug() ) {
			ReportHelper.debug( "[DB] set sproc value: " + value );
		}
		col.value = value;
	}

	/**
	 * Add a database field instance to the list of columns selected from this table.
	 *
	 * @param columnName the column name as it appears in the database
	 * @param type the value type of the column
	 * @throws ReportException2 you get this exception, if you give an invalid type argument
	 * @see DbField
	 */
	public void addColumn( String columnName, int type ) throws ReportException2 {
		// The type is checked before the name, so an invalid type throws even for a null name. A
		// null name is otherwise ignored, and an empty name throws in createColumn.
		if( !ReportEnvironment.isValidCacheFlag( type ) ) {
			throw ReportExceptions.create( ErrorCode.InvalidColumnType, new Integer( type ) );
		}

		if( columnName == null ) {
			return;
		}

		DbField f = createColumn( columnName, type );

		columns.add( f );
		context.reportData.getPageSetup().add( f );
		ReportDatabase.notifyFieldChanged( context.reportData, f, 0 );
	}

	public void addColumnWithLabel( String columnName, int type, String name ) throws ReportException2 {
		if( !ReportEnvironment.isValidCacheFlag( type ) ) {
			throw ReportExceptions.create( ErrorCode.InvalidColumnType, new Integer( type ) );
		}

		if( columnName == null ) {
			return;
		}

		DbField f = createColumn( columnName, type );

		columns.add( f );
		context.reportData.getPageSetup().add( f );
		// The label is set before the change notification, so listeners already see it.
		f.setColumnLabel( name );

		ReportDatabase.notifyFieldChanged( context.reportData, f, 0 );
	}

	/**
	 * Used to insert a column after the table was created.
	 */
	void attachColumn( DbField field ) {
		// Unlike addColumn, this does no type check and sends no change notification.
		field.table = this;
		columns.add( field );
		context.reportData.getPageSetup().add( field );
	}

	/**
	 * Used instead of removeColumn, the DbField object can be reused later to create
	 * a new column representing the DbField in the table.
	 *
	 * @param field the DbField to remove from the column list
	 */
	void detachColumn( DbField field ) throws ReportException2 {
		// Throws before anything is detached if the field is used outside of joins.
		checkColumnNotUsed( field );
		context.reportData.getPageSetup().remove( field );
		columns.remove( field );
	}

	/**
	 * Create a new column representing a DbField in the table.
	 *
	 * @param columnName  the unqualified column name
	 * @param columnType  the data type of the column
	 * @return the new column
	 */
	private DbField createColumn( String columnName, int columnType ) throws ReportException2 {
		// check input
		if( !ReportEnvironment.isValidCacheFlag( columnType ) ) {
			throw ReportExceptions.create( ErrorCode.InvalidColumnType, new Integer( columnType ) );
		}
		// check input
		if( columnName == null || columnName.length() == 0 ) {
			throw ReportExceptions.create( ErrorCode.InvalidColumnName, columnName );
		}

		DbField newCol = new DbField( context.reportData );
		// The full name "alias.column" is the key used by findColumn and removeColumn. The short
		// name is the unqualified part.
		newCol.name = aliasName + '.' + columnName;
		newCol.table = this;
		newCol.valueType = columnType;
		newCol.shortName = columnName;

		return newCol;
	}

	/**
	 * The method {@code getColumn} returns the column at a particular index position.
	 * @param index index of the column to retrieve
	 * @return the column at the specified index
	 */
	public DbField getColumn( int index ) {
		return columns.get( index );
	}

	/**
	 * Find a column in this table if it exists and return a DbField object ( or NULL).
	 * @param columnName the column name that may be contained in the table
	 * @return a DbField object if the column name was found in the column list, NULL otherwise.
	 */
	public DbField findColumn( String columnName ) {
		// search for column in table and return if found
		int i = columns.indexOf( aliasName + '.' + columnName );
		if( i >= 0 ) {
			return columns.get( i );
		}
		// nothing found, return null
		return null;
	}

	/**
	 * Get an array of the columns.
	 * @return the array of DbField objects for the columns
	 */
	public DbField[] getColumns() {
		return columns.toNewArray();
	}

	/**
	 * Get the column name of the column at the specified 0-based index in the list of columns.
	 *
	 * @param columnIndex the 0-based position index
	 * @return the column name ( short version )
	 */
	public String getColumnName( int columnIndex ) {
		return columns.get( columnIndex ).getShortName();
	}

	/**
	 * Get all column names of this table.
	 * @return a String array containing all column names as they are stored in the database.
	 */
	public String[] getColumnNames() {
		String[] result = new String[getColumnCount()];

		for( int i = 0; i < result.length; i++ ) {
			result[i] = getColumnName( i );
		}
		return result;
	}

	/**
	 * Get the value types of all columns of this table.
	 * @return an int array containing the value types of all columns
	 */
	public int[] getColumnTypes() {
		int[] result = new int[getColumnCount()];

		for( int i = 0; i < result.length; i++ ) {
			result[i] = getColumnType( i );
		}
		return result;
	}

	/**
	 * @return the data type of the column at columnIndex
	 * @param columnIndex index of the column
	 * @throws IndexOutOfBoundsException if the index i out of bounds:  higher then getColumnCount()
	 */
	public int getColumnType( int columnIndex ) throws IndexOutOfBoundsException {
		DbField f = columns.get( columnIndex );
		return f.getValueType();
	}

	/**
	 * Find a column type by name instead of column index.
	 *
	 * @param columnName unqualified column name
	 * @return the column type
	 * @throws ReportException2 thrown if the column name does not exist
	 */
	int getColumnTypeByName( String columnName ) throws ReportException2 {
		if( columnName == null ) {
			throw ReportExceptions.create( ErrorCode.NoColumn );
		}

		for( int i = 0; i < columns.size(); i++ ) {
			// The name comparison ignores case, and the first match wins.
			if( columnName.equalsIgnoreCase( columns.get( i ).getShortName() ) ) {
				return columns.get( i ).getValueType();
			}
		}
		throw ReportExceptions.create( ErrorCode.NoColumn, columnName );
	}

	/**
	 * Remove a column from this table.
	 *
	 * @param columnName the unqualified column name
	 * @throws ReportException2 thrown when a column is still in use
	 */
	public void removeColumn( String columnName ) throws ReportException2 {
		// column not found, no need to delete it
		if( columns.indexOf( aliasName + '.' + columnName ) == -1 ) {
			// Nothing is checked or removed for a column this table does not have.
			return;
		}

		// check if a link field or a report field is still using this column
		checkColumnUsage( columnName );

		// join clauses must not be broken, remove hidden joins when removing a single column
		ReportDatabase fields = context.reportData.getReportOptions();
		ElementList2 joins = context.reportData.getCache().getJoins();
		// loop over all joins and remove the entries part of that join
		for( int i = 0; i < joins.size(); i++ ) {
			Join join = joins.getElement( i );

			if( join.getSourceAlias().equals( getAlias() ) ) {
				for( int k = 0; k < join.getLinkCount(); k++ ) {
					if( join.getSourceColumn( k ).equals( columnName ) ) {
						join.removeLink( k );
						k--;
					}
				}
			}

			if( join.getTargetAlias().equals( getAlias() ) ) {
				for( int k = 0; k < join.getLinkCount(); k++ ) {
					if( join.getTargetColumn( k ).equals( columnName ) ) {
						join.removeLink( k );
						k--;
					}
				}
			}

			// remove join from list if there are no links left
			if( join.getLinkCount() == 0 ) {
				joins.removeAt( i );
				i--;
			}
		}

		// check if used by ReportFields
		DbField column = fields.findDatabaseField( aliasName + '.' + columnName );
		if( column != null ) {
			ReportHelper.info( Messages.getMsg( "removing", column.paramString() ) );
		}

		// The column is looked up among the report fields rather than in this table's list. The
		// change event fires only when it was found there.
		context.reportData.getPageSetup().remove( column );
		columns.remove( column );

		if( column != null ) {
			context.reportData.getReportOptions().fireFieldChanged( column, 1 );
		}
	}

	/**
	 * Throws an exception if the column is still in used.
	 *
	 * @param columnName the unqualified column name
	 * @throws ReportException2 thrown when a column is still in use
	 */
	public void checkColumnUsage( String columnName ) throws ReportException2 {
		// check if a link field or a report field is still using this column
		ReportDatabase fields = context.reportData.getReportOptions();
		DbField column = fields.findDatabaseField( aliasName + '.' + columnName );

		if( column == null ) {
			return;
		}

		checkColumnNotUsed( column );
	}

	private void checkColumnNotUsed( DbField column ) throws ReportException2 {
		// References that come only from joins are allowed, because removeColumn strips those join
		// links itself.
		if( column.getParentCount() > 0 ) {

			boolean onlyJoins = true;
			SectionContainer[] parents = column.getParents();
			for( int j = 0; j < parents.length; j++ ) {
				if( !(parents[j] instanceof Join) ) {
					onlyJoins = false;
					break;
				}
			}

			if( !onlyJoins ) {

				String usage = "";
				ArrayList msgParam = new ArrayList();
				msgParam.add( column.getName() );
				msgParam.add( aliasName );
				int index = 2;
				for( int i = 0; i < column.getParentCount(); i++ ) {
					SectionContainer con = column.getParents()[i];
					String name;
					if( con instanceof ReportField ) {
						name = ((ReportField) con).getQualifiedName() + " (" + con.getClass().getSimpleName() + ')';
					} else if( con instanceof TextElement ) {
						TextElement text = (TextElement) con;
						ReportContainer parent = (ReportContainer) text.getParent();
						String formula = "";
						if( parent != null ) {
							Area2 area = (Area2) parent.getParent();
							formula += area.getTypeName();
							// The section name is added only when the area has more than one
							// section.
							if( area.getSectionCount() > 1 ) {
								formula += '(' + parent.toColumnLabel( parent.computeIndex() ) + ')';
							}
						}
						name = Messages.getMsg( ErrorCode.DBFieldIsUsedFieldPosition.name(), text.getX() / 15, text.getY() / 15, formula );
					} else{
						name = con.getClass().getSimpleName();
					}
					usage = usage + name + '\n';
					index++;
				}

				msgParam.add( usage );
				// Message parameters: column name, table alias, then one usage line per parent,
				// separated by '\n'.
				throw ReportExceptions.create( ErrorCode.DBFieldIsUsed, msgParam.toArray() );
			}
		}
	}

	/**
	 * Throws an exception if the prompt field named {@code name} is used by anything other than this table source.
	 * @param name column name
	 */
	void checkFieldNotUsed( String name ) throws ReportException2 {
		if( context == null || context.reportData == null || context.reportData.getReportOptions() == null ) {
			return;
		}
		ReportDatabase fields = context.reportData.getReportOptions();
		PromptField promptField = fields.findPromptField( name );
		if( promptField == null ) {
			return;
		}
		if( promptField.isUsed() && !promptField.isTableUsed( this ) ) {
			StringBuilder usedBy = new StringBuilder();
			SectionContainer[] parents = promptField.getParents();
			for( int i = 0; i < parents.length; i++ ) {
				if( i > 0 ) {
					usedBy.append( ", " );
				}
				SectionContainer parent = parents[i];
				if( parent instanceof ReportField ) {
					usedBy.append( ((ReportField) parent).getName() );
				} else if( parent instanceof ReportElement2 ) {
					usedBy.append( ((ReportElement2) parent).paramString() );
				} else{
					usedBy.append( parent );
				}
			}
			throw ReportExceptions.create( ErrorCode.usedByField, promptField.getName(), usedBy );
		}
	}

	/**
	 * Used to remove all columns from the table.
	 */
	void clearColumns() {
		// Clears only this table's list; the report's database fields are not touched.
		columns.clear();
	}

	/**
	 * Set the alias name of this table. It must conform to ANSI SQL standards under default settings ( see checkAliasName method ).
	 *
	 * @param tName The new value for the aliasName property.
	 * @throws ReportException2 the exception is thrown, if the name is empty or invalid.
	 */
	void setAliasName( String tName ) throws ReportException2 {
		// check only for ANSI ok aliasnames when no legacy databases
		// are targeted based on JDBC ( ODBC )
		if( StatementHelper.isJdbc( source.getDataFactory( false ) ) ) {
			// For JDBC sources the reserved-keyword check applies as well; other sources only get
			// the character check.
			checkAliasName( tName );
		} else {
			validateAliasName( tName );
		}
		// The checks strip surrounding quotes only for their own test. The alias is stored exactly
		// as passed.
		aliasName = tName; // of form: "AliasName"
	}

	/**
	 * Assign an alias name to the table without checking it. The name will be shown as is in the designer ui.
	 *
	 * @param tName the name as a member field of this class
	 */
	void assignAliasName( String tName ) {
		aliasName = tName;
	}

	/**
	 * Used only by checkAliasName. Repeated entries below are harmless, because a Set keeps each
	 * word once.
	 */
	private static Set<String> keywords = new HashSet<>();

	static {
		keywords.add( "SELECT" );
		keywords.add( "FROM" );
		keywords.add( "ORDER" );
		keywords.add( "GROUP" );
		keywords.add( "BY" );
		keywords.add( "AS" );
		keywords.add( "WHERE" );
		keywords.add( "UNION" );
		keywords.add( "JOIN" );
		keywords.add( "INNER" );
		keywords.add( "OUTER" );
		keywords.add( "LEFT" );
		keywords.add( "RIGHT" );
		keywords.add( "FULL" );
		keywords.add( "AND" );
		keywords.add( "OR" );
		keywords.add( "ON" );
		keywords.add( "DISTINCT" );
		keywords.add( "SOUNDEX" );
		keywords.add( "ALL" );
		keywords.add( "INTO" );
		keywords.add( "AND" );
		keywords.add( "IS" );
		keywords.add( "ANY" );
		keywords.add( "JOIN" );
		keywords.add( "AS" );
		keywords.add( "LEFT" );
		keywords.add( "ASC" );
		keywords.add( "LIKE" );
		keywords.add( "AVG" );
		keywords.add( "LOCAL" );
		keywords.add( "BETWEEN" );
		keywords.add( "MATCH" );
		keywords.add( "BY" );
		keywords.add( "MAX" );
		keywords.add( "CAST" );
		keywords.add( "MIN" );
		keywords.add( "CORRESPONDING" );
		keywords.add( "NATURAL" );
		keywords.add( "COUNT" );
		keywords.add( "NOT" );
		keywords.add( "CREATE" );
		keywords.add( "NULL" );
		keywords.add( "CROSS" );
		keywords.add( "ON" );
		keywords.add( "DELETE" );
		keywords.add( "OR" );
		keywords.add( "DESC" );
		keywords.add( "ORDER" );
		keywords.add( "DISTINCT" );
		keywords.add( "OUTER" );
		keywords.add( "DROP" );
		keywords.add( "RIGHT" );
		keywords.add( "ESCAPE" );
		keywords.add( "SELECT" );
		keywords.add( "EXCEPT" );
		keywords.add( "SET" );
		keywords.add( "EXISTS" );
		keywords.add( "SOME" );
		keywords.add( "FALSE" );
		keywords.add( "SUM" );
		keywords.add( "FROM" );
		keywords.add( "TABLE" );
		keywords.add( "FULL" );
		keywords.add( "TEMPORARY" );
		keywords.add( "GLOBAL" );
		keywords.add( "TRUE" );
		keywords.add( "GROUP" );
		keywords.add( "UNION" );
		keywords.add( "HAVING" );
		keywords.add( "UNIQUE" );
		keywords.add( "IN" );
		keywords.add( "UNKNOWN" );
		keywords.add( "INNER" );
		keywords.add( "UPDATE" );
		keywords.add( "INSERT" );
		keywords.add( "USING" );
		keywords.add( "INTERSECT" );
		keywords.add( "VALUES" );
	}

	/**
	 * Checks the syntax of the alias name. It throws a ReportException2 if the syntax is not correct. The first character must be a letter
	 * or '['; the following characters may be letters, digits, '_', ';', '-', '$' or ']'. Surrounding double quotes are removed.
	 * @return the alias name without surrounding double quotes
	 * @throws ReportException2
	 */
	private static String validateAliasName( String aliasName ) throws ReportException2 {
		if( aliasName == null || aliasName.length() == 0 ) {
			throw ReportExceptions.create( ErrorCode.noEmptyAliasAllowed );
		}

		// remove quotes if used
		if( aliasName.charAt( 0 ) == '"' && aliasName.charAt( aliasName.length() - 1 ) == '"' ) {
			aliasName = aliasName.substring( 1, aliasName.length() - 1 );
		}

		int l = aliasName.length();
		for( int i = 0; i < l; i++ ) {
			char ch = aliasName.charAt( i );
			if( i == 0 ) {
				// The first character must be a letter or '[', so "[Order]" passes and "1st"
				// fails.
				if( !Character.isLetter( ch ) && ch != '[' ) {
					throw ReportExceptions.create( ErrorCode.firstCharIsNotALetter );
				}
			} else {
				if( !Character.isLetterOrDigit( ch ) && ch != '_' && ch != ';' && ch != '-' && ch != '$' && ch != ']' ) {
					throw ReportExceptions.create( ErrorCode.illegalCharInAliasname, new Character( ch ) );
				}
			}
		}
		return aliasName;
	}

	/**
	 * Checks the correctness of an alias name in accessing a table or aliasing a corresponding column in this table.
	 * Besides the syntax check it also checks for reserved sql-keywords.
	 *
	 * @param name the alias name to check
	 * @throws ReportException2 thrown when the name fails the checks on it
	 */
	public static void checkAliasName( String name ) throws ReportException2 {
		name = validateAliasName( name );

		// The keyword test ignores case, so "select" is rejected. Bracketed names such as
		// "[select]" pass because the brackets are kept.
		if( keywords.contains( name.toUpperCase() ) ) {
			throw ReportExceptions.create( ErrorCode.keywordsAsAlias, name );
		}
	}

	/**
	 * Rename the alias name of this table. It must conform to ANSI SQL standards under default settings ( see checkAliasName method ).
	 * Renaming the alias will rename all report fields that are based on this table.
	 *
	 * @param newAliasName the new name for the alias
	 * @throws ReportException2 the exception is thrown, if the name is a duplicate, empty or invalid.
	 */
	public void renameAlias( String newAliasName ) throws ReportException2 {
		// save old name for rename
		String oldAliasName = getAlias();

		// check for duplicate alias names
		if( context.reportData.getCache().hasAlias( newAliasName ) ) {
			// The duplicate check runs before validation. If either check throws, neither the
			// alias nor any field reference has changed.
			throw ReportExceptions.create( ErrorCode.DuplicateAliases, newAliasName );
		}

		// try to rename table source name / alias
		setAliasName( newAliasName );

		// rename all fields based on this table source
		context.reportData.getReportOptions().renameTableReferences( oldAliasName, newAliasName, getSource() );
	}

	/**
	 * Sets the table name that is normally resolved to a corresponding alias implicitly.
	 *
	 * @param tableName the database table name.
	 */
	void setIdentifier( String tableName ) {
		// Rewrites a "proc(...)" wrapper into a plain name. The text inside the parentheses runs
		// from just after "proc(" up to the last character, which is dropped as the closing
		// parenthesis. Examples: "cat.proc(sp)" becomes "cat.sp", and "cat.proc(own.sp)" becomes
		// "own.cat.sp".
		int idxProc = tableName.toLowerCase().indexOf( "proc(" );
		if( idxProc >= 0 ) {
			int idxDot;
			String proc = tableName.substring( idxProc + 5, tableName.length() - 1 );
			if( ( idxDot = proc.indexOf( '.' ) ) != -1 ) {
				// Steps back over the separator before "proc(" so the prefix is inserted without
				// it. In "cat.proc(own.sp)", idxProc goes from 4 to 3, and the prefix becomes
				// "cat".
				if( idxProc > 0 ) {
					idxProc--;
				}
				tableName = proc.substring( 0, idxDot + 1 ) + tableName.substring( 0, idxProc ) + proc.substring( idxDot, proc.length() );
			} else{
				tableName = tableName.substring( 0, idxProc ) + proc;
			}
		}
		databaseIdentifier = tableName;
	}

	/**
	 * Set the raw identifier name (table name) for the table in the database. This can be a SQL statement in some cases.
	 *
	 * @param tableName the new identifier name.
	 * @throws ReportException2 the exception is thrown, if an empty name is passed.
	 */
	public void setIdentifierChecked( String tableName ) throws ReportException2 {
		if( tableName == null || tableName.length() == 0 ) {
			throw ReportExceptions.create( ErrorCode.noEmptyIdentifierNameAllowed );
		}
		setIdentifier( tableName );
	}

	/**
	 * Returns number of columns of this TableSource.
	 */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * Returns the alias name.
	 */
	public String getAlias() {
		return aliasName; // of form: "TableName"
	}

	/**
	 * Returns the raw identifier name (table name) for the table in the database.
	 */
	public String getDatabaseIdentifier() {
		return databaseIdentifier;
	}

	/**
	 * Returns the table name as used in SQL statements. This may contain quotation marks for special characters.
	 * @return The table name wich can be used in a SQL statement.
	 */
	String getTableName() {
		DataFactory factory = source.getDataFactory( false );
		return ((SqlDialect) factory).getTableName( this );
	}

	/**
	 * Strips away any quotation marks used to quote fancy table names for use in a SQL statement.<br>
	 * @return The table name without any quotation marks.
	 */
	String getTableNameStripped() {
		String tableName = getTableName();
		if( tableName == null ) {
			return null;
		}

		final String identifierQuotation = source.getAwFactory().getIdentifierQuoteString();
		int index;

		if( identifierQuotation == null || identifierQuotation.length() == 0 ) {
			return tableName;
		}
		// Removes each occurrence of the quote character: "\"dbo\".\"T\"" becomes dbo.T.
		while( (index = tableName.indexOf( identifierQuotation )) != -1 ) {
			tableName = tableName.substring( 0, index ) + tableName.substring( index + 1 );
		}

		return tableName;
	}

	/**
	 * Sets the tablename location ( mainly catalog, but also schema name ) of table according
	 * to the location of the {@code dataSource} Datasource the table is to be moved to. For this to work
	 * the ambigous table name has to follow the format {@code owner.tablename}.
	 * Location may also be {@code null} in that case it is ignored.
	 * Use a zero length string ("") to disable a set location at all.
	 *
	 * @param location location name to be set e.g. the location name of another datasource
	 * @param dataSource the datasource that indicated the new location
	 */
	public void setLocation( String location, Datasource dataSource ) {
		if( ReportHelper.isDebug() ) {
			ReportHelper.debug( "[TableSource " + getAlias() + " DS#" + getSource().getIndex() + "]setLocation " + location + "  new DS#" + dataSource );
		}
		// The cached type is reset first, so the next getType looks up the procedure parameters
		// again against the possibly new data source.
		type = TYPE_UNKNOWN;

		// check for a real datasource change then move the tablesource
		if( dataSource != null && source != dataSource ) {
			source.moveTableTo( this, dataSource );
		}
		// check for invalid string
		if( location == null ) {
			return;
		}

		// extract the location of oldTable
		int lastDot = databaseIdentifier.lastIndexOf( '.' );
		if( lastDot == -1 ) {
			// An unqualified name is prefixed only by a non-empty location: "T" with "sales"
			// becomes "sales.T".
			if( location.length() > 0 ) {
				databaseIdentifier = location + '.' + databaseIdentifier;
			}
			return;
		}

		// merge the new location and move the (new) table
		if( location.length() > 0 ) {
			databaseIdentifier = location + '.' + databaseIdentifier.substring( lastDot + 1, databaseIdentifier.length() );
		} else{
			databaseIdentifier = databaseIdentifier.substring( lastDot + 1, databaseIdentifier.length() );
		}
	}

	/**
	 * Get the data as a string representation.
	 */
	@Override
	public String toString() {
		return aliasName;
	}

	/**
	 * Compare two TableSource objects whether they same by alias name.
	 */
	@Override
	public boolean equals( Object obj ) {
		if( this == obj ) {
			return true;
		}
		if( obj instanceof TableSource == false ) {
			return false;
		}
		// check by alias-name
		TableSource test = (TableSource) obj;
		// Equality depends only on the alias name. Two sources on different data sources with the
		// same alias are equal.
		if( test.aliasName == null ) {
			return false;
		} else if( test.aliasName.equals( aliasName ) ) {
			return true;
		}
		return false;
	}

	/**
	 * The return the value of the property sql.
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * Returns the custom SQL command with all variables replaced for the Table instance of this TableSource.
	 *
	 * @return the custom SQL command with all variables replaced for the Table instance of this TableSource.
	 * @throws ReportException2 the ReportException2 is thrown, if the replacing failed.
	 */
	public String getReplacedSql() throws ReportException2 {
		prepareSql();
		SqlDialect factory = source.getAwFactory();
		return factory.replaceVariables( sql, context.reportData, false, quoteStringPrompts );
	}

	/**
	 * The method returns the default command of this table source. For stored procedures all parameters are replaced with "?".
	 *
	 * @return the default SQL command
	 * @param addField Flag if the field should be a part of the returned string
	 */
	String getDefaultSql( boolean addField ) throws ReportException2, SQLException {
		if( !StatementHelper.isJdbc( source.getDataFactory() ) ) {
			if( ReportHelper.isDebug() ) {
				ReportHelper.debug( "Call of getDefaultSql from non JDBC database class." );
			}
			// For data factories without JDBC there is no default SQL, so an empty string is
			// returned.
			return "";
		}
		switch( getType() ){
		case TYPE_PROCEDURE:
			return buildCallSql( addField );
		case TYPE_SQL:
			return sql;
		default:
			return buildSelectQuery();
		}
	}

	/** The value of the property custom SQL. */
	public void setSql( String sql ){
		// The old SQL's references are dropped before the text changes. A blank text is stored as
		// null, and the type becomes TYPE_SQL even then.
		exit();
		if( sql != null && sql.trim().length() == 0 ) {
			sql = null;
		}
		this.sql = sql;
		enter();
		type = TYPE_SQL;
	}

	public void setQuoteStringPrompts( boolean quoteStringPrompts ) {
		this.quoteStringPrompts = quoteStringPrompts;
	}

	public boolean getQuoteStringPrompts() {
		return quoteStringPrompts;
	}

	/**
	 * Returns the Datasource of this TableSource.
	 */
	public Datasource getSource() {
		return source;
	}

	/**
	 * @param source The source to set.
	 */
	void setSource( Datasource source ) {
		this.source = source;
	}

	/**
	 * Returns the parameter names of the SQL statement.
	 *
	 * @return The parameter names of this statement.
	 */
	String[] getParamNames() {
		return paramNames;
	}

	/**
	 * Sets the paramter names of this SQL statement.
	 *
	 */
	void setParamNames( String[] paramNames ) {
		this.paramNames = paramNames;
	}

	/**
	 * Adds a list of prompt fields. Every prompt field will have a different value, offer a user-friendly name ( used in the parameter dialog
	 * ) and is connected with a parameter of this stored procedure/custom sql, represented by this TableSource.
	 *
	 * @param paramNames A String array of parameter names as user friendly strings
	 * @param paramTypes The parameter types for the parameters
	 */
	public void defineParams( String[] paramNames, int[] paramTypes ) throws ReportException2 {
		defineParamsWithValues( paramNames, paramTypes, null );
	}

	/**
	 * Adds a list of prompt fields. Every prompt field will have a different value, offer a nice name ( used in the parameter dialog )
	 * and is connected with a parameter of this stored procedure/custom sql, represented by this TableSource.
	 *
	 * @param paramNames A String array of parameter names
	 * @param paramTypes The parameter types for the parameters
	 * @param values     The initial values for the parameters.
	 */
	public void defineParamsWithValues( String[] paramNames, int[] paramTypes, Object[] values ) throws ReportException2 {
		if( paramNames.length != paramTypes.length ) {
			throw ReportExceptions.create( ErrorCode.inputParamsOfDifferentSize, new Integer( paramNames.length ), new Integer( paramTypes.length ) );
		}

		ReportDatabase fields = context.reportData.getReportOptions();

		// create prompt fields for all parameters of this stored procedure or custom sql
		String fieldName;
		// k walks every name, but i counts only the parameters that are not skipped. values is
		// therefore indexed by the kept parameters: for names [a, c, b] where c is a cursor, a
		// takes values[0] and b takes values[1].
		for( int k = 0, i = 0; k < paramNames.length; k++ ) {
			fieldName = paramNames[k];

			switch( paramTypes[k] ){
			case ORACLE_CURSOR_TYPE:
			case OTHER_TYPE:
				continue;
			default: // add Fields
			}

			// check if the sproc parameter already exists as a prompt field,
			// if not create a new one
			PromptField parameterField = fields.findPromptField( fieldName );
			// A prompt field of the same name that belongs to another source is not reused. A new
			// one is created under a name made unique against all prompt fields.
			if( parameterField == null || parameterField.tableSource != this ) {
				parameterField = fields.addPromptField( uniqueFieldName( fieldName, context.reportData.getFormulaDefinitions() ), "", paramTypes[k] );
			}

			// assign sproc relation
			parameterField.sprocParameterName = paramNames[k];
			parameterField.tableSource = this;

			// if values are given try to assign it
			if( values != null && values[i] != null ) {
				parameterField.assignValue( values[i] );
			}
			i++;
		}

		// Defining parameters turns a plain table into a procedure, but a custom SQL source stays
		// TYPE_SQL.
		if( type != TYPE_SQL ) {
			type = TYPE_PROCEDURE;
		}
		setParamNames( paramNames );
	}

	/**
	 * Returns a list of all prompt fields used in this TableSource.
	 */
	public List<PromptField> getParamFields() throws ReportException2 {
		List list = new ArrayList();
		ReportDatabase fields = context.reportData.getReportOptions();
		for( int i = 0; i < fields.getPromptFieldCount(); i++ ) {
			PromptField promptField = fields.getPromptField( i );
			if( promptField.tableSource == this ) {
				list.add( promptField );
			}
		}
		return list;
	}

	/**
	 * Add prompt fields whose JDBC parameter types are mapped to the internal types first.
	 *
	 * @param paramNames A String array of parameter names
	 * @param paramTypes The JDBC parameter types they are mapped internally
	 * @see DatabaseTables#mapJdbcType(int)
	 */
	public void defineMappedParams( String[] paramNames, int[] paramTypes ) throws ReportException2 {
		defineMappedParamsWithValues( paramNames, paramTypes, null );
	}

	/**
	 * Add prompt fields whose JDBC parameter types are mapped to the internal types first.
	 *
	 * @param paramNames A String array of parameter names
	 * @param paramTypes The JDBC parameter types they are mapped internally
	 * @param values     The initial values
	 * @see DatabaseTables#mapJdbcType(int)
	 */
	public void defineMappedParamsWithValues( String[] paramNames, int[] paramTypes, Object[] values ) throws ReportException2 {
		if( paramNames.length != paramTypes.length ) {
			throw ReportExceptions.create( ErrorCode.inputParamsOfDifferentSize, new Integer( paramNames.length ), new Integer( paramTypes.length ) );
		}

		int paramType;
		for( int i = 0; i < paramTypes.length; i++ ) {
			paramType = paramTypes[i];
			switch( paramType ){
			case ORACLE_CURSOR_TYPE:
			case OTHER_TYPE:
				continue;
			default: // map the type
			}// switch
			// Changes the caller's paramTypes array in place. Cursor and OTHER entries keep their
			// raw values, so defineParamsWithValues skips them again.
			paramTypes[i] = DatabaseTables.mapJdbcType( paramType );

			if( ReportHelper.isDebug() ) {
				ReportHelper.debug( "[TableSource " + this.aliasName + "] parameter " + paramNames[i] + " map sql type " + paramType + " to "
						+ paramTypes[i] );
			}
		}

		// normal definition of params with the mapped types now
		defineParamsWithValues( paramNames, paramTypes, values );
	}

	/**
	 * Returns a field-name so that it is sure, that no field with this name exists. It takes the
	 * field-name and adds a number, if necessary. The input name may not be surounded with '{'...'}'.
	 *
	 * @param name   the name of the field
	 * @param fields the fields
	 * @return the valid name without '{'...'}'.
	 */
	private static String uniqueFieldName( String name, PromptField[] fields ) {
		int nr = 0;
		boolean conflict = true;
		String result = name;
		while( conflict ) {
			conflict = false;
			// Adds an increasing suffix until no prompt field matches, ignoring case. With "Id"
			// and "id_1" taken, the result is "Id_2". Each new candidate is checked against the
			// whole array again.
			result = nr == 0 ? (name) : name + '_' + nr; // first field has no number
			// check if new field name is already used
			for( int i = 0; fields != null && i < fields.length; i++ ) {
				if( fields[i].name.equalsIgnoreCase( result ) ) {
					nr++;
					conflict = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns a list of all columns that must be active in this TableSource. This not only depends on
	 * those fields that are actually used in the report, but also on whether this TableSource is part of
	 * joins in this TableSource's datasource. All columns part of such join will also be included.
	 *
	 * @param additionalNonactiveJoins A list of joins that are to be ignored.
	 * @param resultSet The ResultSet to use the column names from
	 * @return Returns an ElementList with DbField objects.
	 * @throws ReportException2
	 * @throws SQLException
	 */
	ElementList getColumnsFor( ElementList2 additionalNonactiveJoins, ResultSet resultSet ) throws ReportException2, SQLException {
		ElementList list;

		// just compute the columns based on the resultSet
		if( resultSet != null ) {
			list = new ElementList( columns.size() );
			// Duplicates are allowed so that the list stays aligned with the result set columns
			// one to one, even when two columns map to the same field.
			list.setAllowDuplicates( true );

			ResultSetMetaData rsmd = resultSet.getMetaData();
			int colCount = rsmd.getColumnCount();

			// ResultSetMetaData is 1-based, while translateColumnName takes the 0-based index i -
			// 1.
			for( int i = 1; i <= colCount; i++ ) {
				String column = rsmd.getColumnName( i );
				String label = rsmd.getColumnLabel( i );
				String translatedColumn = translateColumnName( column, label, i - 1 );

				// try to find column in this tablesource that matches the resultset
				DbField dbField = findColumn( translatedColumn );
				if( dbField != null ) {
					list.add( dbField );
					continue;
				}

				// try to find column in this tablesource that matches the resultset with the old name
				dbField = findColumn( column );
				if( dbField != null ) {
					list.add( dbField );
					continue;
				}

				// fallback, add columns that were not found in the list
				if( column == null || column.trim().length() == 0 ) {
					// Blank driver names get a positional name, for example "EmptyColumnName3" for
					// the third column.
					column = "EmptyColumnName" + i;
				}
				// try the label if it differs from the column name
				if( !column.equalsIgnoreCase( label ) ) {
					dbField = findColumn( label );
					if( dbField != null ) {
						list.add( dbField );
						continue;
					}
				}
				if( ReportHelper.isDebug() ) {
					ReportHelper.debug( "Addtional Column: " + column + ", alias: " + label );
				}
				// An unknown result column is added to this table with cache type 6, so the result
				// set can still be read.
				addColumn( column, 6 );
				dbField = findColumn( column );
				list.add( dbField );
			}
		} else{
			list = collectColumns( additionalNonactiveJoins, true );
		}
		return list;
	}

	/**
	 * Collects the columns of this table source and the columns needed by its joins.
	 * @param additionalNonactiveJoins Joins that are to be ignored.
	 * @param used True: Collects only used columns. False: Collects also columns that the dialect requires.
	 * @return Returns the list of columns.
	 * @throws ReportException2
	 */
	ElementList collectColumns( ElementList2 additionalNonactiveJoins, boolean used ) throws ReportException2 {
		ElementList2 joins;
		ElementList list;

		list = new ElementList();

		// Collect all used columns
		if( context.reportData.getReportOptions() != null ) {
			for( int i = 0; i < context.reportData.getPageSetup().size(); i++ ) {
				DbField dbField;
				dbField = context.reportData.getPageSetup().get( i );
				if( dbField.table != this ) {
					continue;
				}

				// With used set, only used fields are kept. Otherwise unused fields that the
				// dialect requires are kept as well.
				if( !dbField.isUsed() && (used || !SqlDialect.isFieldRequired( dbField, context.reportData )) ) {
					continue;
				}
				list.add( dbField );
			}
		}

		// columns of this table that are connected with link fields have to remain into the select
		// statement, so that they can function as linking fields later on.
		joins = context.reportData.getCache().getJoins();
		DatabaseTables databaseTables = context.reportData.getCache();
		for( int i = 0; i < joins.size(); i++ ) {
			Join join = joins.getElement( i );
			// skip joins that are to be ignored
			if( additionalNonactiveJoins != null && additionalNonactiveJoins.contains( join ) ) {
				continue;
			}

			// add the source or the target fields depending on the side this table is on
			if( databaseTables.getTableSourceByAlias( join.getSourceAlias() ) == this ) {
				list.addAll( join.getSourceFieldArray() );
			} else if( join.getTarget() == this ) {
				list.addAll( join.getTargetFieldArray() );
			}
		}
		return list;
	}

	/**
	 * Returns <code>true</code> when the table contains a column whose report field has a depth greater than 0,
	 * <code>false</code> otherwise.
	 *
	 * @return Returns <code>true</code> when the table contains used columns
	 */
	boolean hasUsedColumns() throws ReportException2 {
		DbField field;
		for( int i = 0; i < columns.size(); i++ ) {
			if( (field = context.reportData.getReportOptions().findDatabaseField( aliasName.concat(".").concat(getColumnName( i )) )) != null ) {
				// A field counts as used only when its report field depth is greater than 0.
				if( field.getDepth() > 0 ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the TableSource into the XML file.
	 *
	 * @param xmlWriter the writer to write into
	 * @param indentLevel indent level to use (not negative)
	 */
	void writeXml( StringBuilder xmlWriter, int indentLevel ) {
		xmlWriter.append( ReportHelper.getIndent( indentLevel ) );
		xmlWriter.append( '<' ).append( "Tablesource" );

		xmlWriter.append( ReportXmlWriter.buildAttribute( "alias", aliasName ) ).append( ReportXmlWriter.buildAttribute( "databaseIdentifier", databaseIdentifier ) );
		xmlWriter.append( '>' ).append( '\n' ).append( '\n' );
		indentLevel++;

		DbField field;
		for( int i = 0; i < columns.size(); i++ ) {
			field = columns.get( i );
			xmlWriter.append( ReportHelper.getIndent( indentLevel ) ).append( '<' ).append( "Column" );
			xmlWriter.append( ReportXmlWriter.buildAttribute( "name", field.getShortName() ) ).append( ReportXmlWriter.buildAttribute( "type", "" + field.getValueType() ) );
			if( field.hasColumnLabel() ) {
				xmlWriter.append( ReportXmlWriter.buildAttribute( "description", field.getColumnLabel() ) );
			}
			xmlWriter.append( " />" ).append( '\n' );
		}

		if( sql != null && sql.length() > 0 ) {
			xmlWriter.append( ReportHelper.getIndent( indentLevel ) ).append( '<' ).append( "Sql" );

			// The attribute is written only when false, matching the default of true used when
			// reading.
			if( !quoteStringPrompts ) {
				xmlWriter.append( ReportXmlWriter.buildAttribute( "QuoteStringPrompts", "false" ) );
			}
			xmlWriter.append( '>' ).append( '\n' ).append( '\n' );
			indentLevel++;
			xmlWriter.append( ReportHelper.getIndent( indentLevel ) );
			xmlWriter.append( ReportXmlWriter.cdataText( sql ) );
			xmlWriter.append( '\n' );
			indentLevel--;
			xmlWriter.append( ReportHelper.getIndent( indentLevel ) );
			xmlWriter.append( '<' ).append( '/' ).append( "Sql" ).append( '>' ).append( '\n' ).append( '\n' );
		}
		indentLevel--;
		xmlWriter.append( ReportHelper.getIndent( indentLevel ) ).append( '<' ).append( '/' ).append( "Tablesource" ).append( '>' ).append( '\n' ).append( '\n' );
	}

	/**
	 * Removes the column only. No update on report is triggered.
	 * @param remove The column to remove.
	 */
	void removeColumnOnly( DbField remove ) {
		// Neither the report's database fields nor any listener are updated.
		columns.remove( remove );
	}

	/**
	 * Call the appropriate SqlDialect to interpret equal names.
	 */
	String translateColumnName( String resultSetColumnName, String metaDataColumnName, int columnIndex ) throws SQLException, ReportException2 {
		DataFactory dataFactory = source.getDataFactory();

		if( dataFactory instanceof SqlDialect ) {
			// -1 is passed as the driver version when no connection is available.
			int driverMajor = -1;
			Connection con = source.getConnection();
			if( con != null ) {
				DatabaseMetaData dmd = con.getMetaData();
				driverMajor = dmd.getDriverMajorVersion();
			}
			return ((SqlDialect) dataFactory).translateColumnName( resultSetColumnName, metaDataColumnName, driverMajor, this, columnIndex );
		}

		return resultSetColumnName;
	}

	@Override
	public void handleNode( Node node, Map<String, Object> state ) throws XmlElementException {
	}

	@Override
	public ElementHandler beginElement( ReportTag parentName, String element, Attributes attrs, Map<String, Object> state ) throws XmlElementException {
		try{
			// Cleared on every element start, so text is taken as SQL only directly after a Sql
			// start tag.
			state.remove( sqlTagKey );
			ReportTag name = ReportTag.ofName( element );
			switch( name ){
			case Sql:
				state.put( sqlTagKey, Boolean.TRUE );
				final String quote = attrs.getValue( "QuoteStringPrompts" );
				if( quote != null ) {
					quoteStringPrompts = Boolean.parseBoolean( quote );
				}
				break;
			case Column:
				// The type attribute must be numeric. Only ReportException2 is caught here, and
				// reading then continues with the next element.
				addColumnWithLabel( attrs.getValue( "name" ), Integer.valueOf( attrs.getValue( "type" ).toString() ).intValue(),
						attrs.getValue( "description" ) );
				break;
			default:
				break;
			}
		} catch( ReportException2 e ) {
			ReportHelper.printStackTrace( e );
		}
		return null;
	}

	@Override
	public void endElement( ReportTag parent, String name, Map<String, Object> state ) throws XmlElementException {
	}

	@Override
	public void handleText( String data, Map<String, Object> state ) {
		if( state.get( sqlTagKey ) != null ) {
			setSql( data );
		}
	}

	@Override
	public boolean isDomCapture() {
		return false;
	}

	/**
	 * Returns the cached type without triggering a database lookup.
	 */
	int getRawType() {
		return type;
	}

	/**
	 * Returns <code>true</code> if a column of this table is in use or the table takes part in a join.
	 *
	 * @return whether this table source is used
	 */
	public boolean isUsed() throws ReportException2 {
		try{
			for( int i = 0; i < getColumnCount(); i++ ) {
				checkColumnUsage( getColumnName( i ) );
			}
		} catch( ReportException2 e ) {
			return true;
		}
		// Iterates over a copy of the joins. Join sides are compared with equals, which means by
		// alias name.
		for( Join join : (Vector<Join>) source.getEngine().getDataSources().getJoinsCopy() ) {
			if( this.equals( join.getSource() ) || this.equals( join.getTarget() ) ) {
				return true;
			}
		}
		return false;
	}

	private ReferenceCounter listenerSupport = new ReferenceCounter( this );

	@Override
	public final void addChild( SectionItem si ) {
		listenerSupport.addChild( si );
	}

	@Override
	public final SectionItem[] getChildren() {
		return listenerSupport.getChildren();
	}

	@Override
	public final int getLevel() {
		return listenerSupport.getLevel();
	}

	@Override
	public final int getChildCount() {
		return listenerSupport.getChildCount();
	}

	@Override
	public final void removeChild( SectionItem si ) {
		listenerSupport.removeChild( si );
	}

	@Override
	public final void enter() {
		// sql is no usable string
		if( sql == null || sql.length() == 0 ) {
			return;
		}

		PromptField[] pfia = this.context.reportData.getFormulaDefinitions();
		String ds;
		int i;

		if( pfia != null ) {
			for( PromptField pf : pfia ){
				ds = pf.getBracedName();
				i = -1;
				// Adds one reference per occurrence, so a prompt field used twice in the SQL text
				// gets two references. Starting at -1 makes the first search begin at index 0.
				while( (i = sql.indexOf( ds, i + 1 )) != -1 ) {
					pf.addParent( this );
				}
			}
		}

		// register the formulas used in the SQL command
		try{
			ReportDatabase fields = context.getFields();
			for( int m = 0; m < fields.getFormulaFieldCount(); m++ ) {
				PropertyFormula formula = fields.getFormulaField( m );
				ds = formula.getBracedName();
				i = -1;
				while( (i = sql.indexOf( ds, i + 1 )) != -1 ) {
					formula.addParent( this );
				}
			}
		} catch( ReportException2 e ) {
			ReportHelper.error( e );
		}
	}

	@Override
	public final void exit() {
		// Removes this source's own child references before it releases the prompt and formula
		// references.
		listenerSupport.exit();

		PromptField[] pfia = this.context.reportData.getFormulaDefinitions();
		if( pfia != null ) {
			for( int i = 0; i < pfia.length; i++ ) {
				pfia[i].removeParent( this );
			}
		}
		if( this.context.reportData.sections != null ) {
			PropertyFormula[] ffa = this.context.reportData.sections;
			for( PropertyFormula element : ffa ){
				element.removeParent( this );
			}
		}
	}

	/**
	 * Refreshes the meta data of this table source. All fields are updated and destroyed fields are marked.
	 * @throws ReportException2
	 */
	public void refresh() throws ReportException2, SQLException {
		try{
			refresh( false );
		} catch( ReportException2 e ) {
			if( ReportHelper.isDebug() ) {
				ReportHelper.debug( e );
			}
			// A failed procedure refresh is retried once in result-set mode. Missing-field errors
			// and non-procedure sources are rethrown unchanged.
			if( getType() != TYPE_PROCEDURE || e instanceof MissingFieldsException ) {
				throw e;
			} else{
				refresh( true );
			}
		} catch( SQLException e ) {
			if( getType() != TYPE_PROCEDURE ) {
				throw e;
			} else{
				refresh( true );
			}
		}
	}

	/**
	 * see refresh()
	 */
	private void refresh( boolean resultSetForMetaData ) throws ReportException2, SQLException {
		if( ReportHelper.isDebug() ) {
			ReportHelper.debug( "[TableSource " + aliasName + "] start refresh" );
		}

		MissingFieldsException mfe = new MissingFieldsException();
		DataFactory dataFactory = source.getDataFactory();
		if( StatementHelper.isJdbc( dataFactory ) ) {
			// JDBC
			// Get a connection and refresh the fields
			boolean oldValid = source.isConnectionValid();
			// If there was no valid connection and none can be opened, refresh returns without
			// doing anything. A connection opened only for the refresh is closed again in the
			// finally block.
			if( !oldValid && source.getConnection() == null ) {
				return;
			}
			try{
				refreshFromCommand( resultSetForMetaData, mfe );
			} finally{
				if( !oldValid ) {
					source.closeConnection();
				}
			}
		} else{
			String[] nameParts = StatementHelper.splitIdentifier( dataFactory.getCapabilities(), getDatabaseIdentifier() );
			List tableRefreshColumns = dataFactory.getColumns( source, nameParts[0], nameParts[1], nameParts[2], getType() );
			switch( getType() ){
			case TYPE_TABLE:
			case TYPE_PROCEDURE:
				tableDef = new SqlDialect.ParameterSet();
				ColumnInfo info;
				int infoType;
				StringList params = new StringList();
				IntList pTypes = new IntList();
				StringList fields = new StringList();
				IntList fTypes = new IntList();

				for( int i = 0; i < tableRefreshColumns.size(); i++ ) {
					info = (ColumnInfo) tableRefreshColumns.get( i );
					// For data factories without JDBC, column types 1, 2, 4 and 5 become procedure
					// parameters and prompt fields ("fields"), and type 3 becomes result columns
					// ("params"). The list names are swapped relative to their meaning.
					switch( infoType = info.getColumnType() ){
					case 1:
					case 2:
					case 4:
					case 5:
						tableDef.addParameter(
								new SqlDialect.ColumnInfo( info.getName(), infoType, info.getSqlType(), info.getScale(), false ) );
						fields.addElement( info.getName() );
						fTypes.addElement( info.getDataType() );
						break;
					case 3:
						params.addElement( info.getName() );
						pTypes.addElement( info.getDataType() );
						break;
					}
				}

				PromptField[] pfia = this.context.reportData.getFormulaDefinitions();
				int j;

				// check for new parameter fields
				for( int i = 0; i < fields.size(); i++ ) {
					boolean found = false;

					for( j = 0; pfia != null && j < pfia.length; j++ ) {

						if( pfia[j].name.equalsIgnoreCase( fields.elementAt( i ) ) ) {
							found = true;
							pfia[j].tableSource = this;
							pfia[j].sprocParameterName = fields.elementAt( i );
							pfia[j].setValueType( fTypes.elementAt( i ) );
							break;
						}
					}

					if( !found ) {
						PromptField pf = context.reportData.getReportOptions().addPromptField( fields.elementAt( i ), "", fTypes.elementAt( i ) );
						pf.tableSource = this;
						pf.sprocParameterName = fields.elementAt( i );
					}
				}

				NamedList removeParams = new NamedList();
				StringList removeFields = new StringList();

				// remove oldColumns that are no longer supported
				String oldColumnName;
				for( int i = 0; i < getColumnCount(); i++ ) {
					oldColumnName = getColumnName( i );

					if( (j = params.indexOfIgnoreCase( oldColumnName )) == -1 ) {
						collectRemovedColumn( oldColumnName, removeFields, mfe );
					} else{
						// update valuetype
						DbField oldDbField = findColumn( oldColumnName );
						try{
							oldDbField.setValueType( pTypes.elementAt( j ) );
						} catch( java.lang.IllegalArgumentException e ) {
							collectRemovedColumn( oldColumnName, removeFields, mfe );
						}
					}
				}

				// remove parameters that are no longer supported
				for( int i = 0; pfia != null && i < pfia.length; i++ ) {
					PromptField pf = pfia[i];
					String prompt = pf.getName();
					if( pf.tableSource == this && !fields.containsIgnoreCase( prompt ) ) {
						removeParams.add( pf );
						// Throws if the prompt field is still used by something other than this
						// source. Because this happens while collecting, nothing has been removed
						// yet.
						checkFieldNotUsed( prompt );
					}
				}

				// remove columns
				for( int i = 0; i < removeFields.size(); i++ ) {
					String param = removeFields.elementAt( i );

					if( ReportHelper.isDebug() ) {
						ReportHelper.debug( "[TableSource(SP) " + aliasName + "] remove Column " + param );
					}
					removeColumn( param );
				}

				// remove parameters
				for( int i = 0; i < removeParams.size(); i++ ) {
					PromptField pf = (PromptField) removeParams.get( i );
					pf.tableSource = null;
					pf.sprocParameterName = null;
					// remove prompt fields when source is deleted
					if( ReportHelper.isDebug() ) {
						ReportHelper.debug( "[TableSource(SP) " + aliasName + "]remove PromptField " + pf.getName() );
					}
					// The index is read at removal time, so earlier removals in this loop do not
					// shift it.
					context.reportData.getReportOptions().removePromptField( pf.getIndex() );
				}

				// check for new fields in table and add them
				for( int i = 0; i < params.size(); i++ ) {
					String param = params.elementAt( i );

					if( !columns.contains( aliasName + '.' + param ) ) {
						int ftype = pTypes.elementAt( i );
						if( ReportHelper.isDebug() ) {
							ReportHelper.debug( "[TableSource(SP) " + aliasName + "]add Column " + param + " " + ftype );
						}
						// Can be an invalid column type
						try{
							addColumn( param, ftype );
						} catch( ReportException2 e ) {
							if( ReportHelper.isDebug() ) {
								ReportHelper.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + param + " because of invalid column type " + ftype );
							}
						}
					}
				}
				break;
			case TYPE_SQL:
				break; // done nothing
			}
		}
	}

	/**
	 * see refresh()
	 */
	private void refreshFromCommand( boolean autoTypeFields, MissingFieldsException mfe) throws SQLException, ReportException2 {
		ResultSetMetaData md;
		String sql;
		Statement stmt;
		int cnt;
		String field;
		switch( getType() ){
		case TableSource.TYPE_TABLE:
		case TableSource.TYPE_SQL:
			stmt = source.getConnection().createStatement();
			try{
				if( getType() == TableSource.TYPE_SQL ) {
					// The no-rows rewrite is applied to the raw SQL before variables are replaced.
					// The true flag passed to replaceVariables differs from the one used for real
					// execution.
					sql = DatabaseTables.toNoRowsSql( this.sql );
					prepareSql();
					SqlDialect dialectFactory = source.getAwFactory();
					sql = dialectFactory.replaceVariables( sql, context.reportData, true, quoteStringPrompts );
				} else{
					// where 1=0 returns the column metadata without fetching any rows.
					sql = "select * from " + getTableName() + " where 1=0";
				}
				md = StatementHelper.executeQuery( stmt, sql, null ).getMetaData();
				cnt = md.getColumnCount();
				StringList fields = new StringList( cnt );
				StringList labels = new StringList( cnt );
				String s;
				IntList fType = new IntList();

				// collect fields
				for( int i = 0; i < cnt; i++ ) {
					field = md.getColumnName( i + 1 );
					s = md.getColumnLabel( i + 1 );
					s = translateColumnName( field, s, i );
					fields.addElement( s );
					labels.addElement( md.getColumnLabel( i + 1 ) );
					fType.addElement( DatabaseTables.mapJdbcType( md.getColumnType( i + 1 ) ) );
				}

				StringList removeFields = new StringList();
				String oldColumnName;
				int j;

				// remove those Fields that are no longer supported
				for( int i = 0; i < getColumnCount(); i++ ) {
					oldColumnName = getColumnName( i );

					// A column missing from the new metadata is removed only if it is unused. A
					// used one is recorded in mfe and kept.
					if( (j = fields.indexOfIgnoreCase( oldColumnName )) == -1 ) {
						collectRemovedColumn( oldColumnName, removeFields, mfe );
					} else{
						DbField oldDbField = findColumn( oldColumnName );
						// update valuetype
						try{
							// A type the field rejects with IllegalArgumentException is handled
							// like a vanished column.
							oldDbField.setValueType( fType.elementAt( j ) );
						} catch( java.lang.IllegalArgumentException e ) {
							collectRemovedColumn( oldColumnName, removeFields, mfe );
						}
					}
				}

				// remove fields
				for( int i = 0; i < removeFields.size(); i++ ) {
					field = removeFields.elementAt( i );
					if( ReportHelper.isDebug() ) {
						ReportHelper.debug( "[TableSource(Cmd) " + aliasName + "] remove Column " + field );
					}
					removeColumn( field );
				}

				// check for new fields in table and add them or update labels
				DbField dbField;
				String label;
				for( int i = 0; i < fields.size(); i++ ) {
					field = fields.elementAt( i );
					if( !columns.contains( aliasName + '.' + field ) ) {
						int ftype = fType.elementAt( i );
						if( ReportHelper.isDebug() ) {
							ReportHelper.debug( "[TableSource(Cmd) " + aliasName + "]add Column " + field + " " + ftype );
						}
						// only add columns that not exist already.
						try{
							addColumn( field, ftype );
						} catch( ReportException2 e ) {
							if( ReportHelper.isDebug() ) {
								ReportHelper.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + field + " because of invalid column type " + ftype );
							}
						}
					}// if
					dbField = findColumn( field );
					label = labels.elementAt( i );
					// A label is stored only when it is non-blank and differs from the short name.
					if( label == null || label.trim().length() <= 0 || label.equals( dbField.getShortName() ) ) {
						continue;
					}
					dbField.setColumnLabel( label );
				}
				final SqlDialect sqlDialect = source.getAwFactory();
				sqlDialect.tableRefreshed( this );
			} finally{
				try{
					stmt.close();
				} catch( Throwable e ) {
					// Ignore
				}
			}// finally
			break;
		case TableSource.TYPE_PROCEDURE:
			tableDef = new SqlDialect.ParameterSet();
			source.getAwFactory().readProcedureParameters( this, tableDef, false );

			StringList params = new StringList();
			IntList pTypes = new IntList();

			if( autoTypeFields ) {
				// reset the parameter values before they are applied
				tableDef.clearValues();
			}

			applySqlParameters();

			// collect the input parameters
			SqlDialect.ColumnInfo ci;
			for( int i = 0; i < tableDef.getParameterCount(); i++ ) {
				ci = tableDef.getParameter( i );

				if( ci.input && !ci.output ) {
					params.addElement( ci.columnName );
					pTypes.addElement( DatabaseTables.mapJdbcType( ci.dataType ) );
				}
			}

			PromptField[] pfia = this.context.reportData.getFormulaDefinitions();
			ReportDatabase fields = this.context.reportData.getReportOptions();
			int j;

			// check for new parameter fields
			for( int i = 0; i < params.size(); i++ ) {
				boolean found = false;

				for( j = 0; pfia != null && j < pfia.length; j++ ) {
					// A prompt field is matched by its procedure parameter name, ignoring case. It
					// is taken over only if it is unowned or already owned by this source.
					if( pfia[j].sprocParameterName != null && pfia[j].sprocParameterName.equalsIgnoreCase( params.elementAt( i ) ) ) {
						if( pfia[j].tableSource == null || pfia[j].tableSource == this ) {
							found = true;
							pfia[j].tableSource = this;
							pfia[j].setValueType( pTypes.elementAt( i ) );
							break;
						}
					}
				}

				if( !found ) {
					field = params.elementAt( i );
					// catch the scenario where both a stored procedure and
					// a prompt field have the same name
					if( fields.findPromptField( field ) != null ) {
						int renameCount;
						// Finds the first free numeric suffix: if "p" and "p_1" exist, the new
						// prompt field becomes "p_2". The sprocParameterName still keeps the
						// unsuffixed name.
						for( renameCount = 1; fields.findPromptField( (field + '_' + renameCount) ) != null; renameCount++ ) {
							// find the first free number
						}
						field = field + '_' + renameCount;
					}
					PromptField pf = fields.addPromptField( field, "", pTypes.elementAt( i ) );
					pf.tableSource = this;
					pf.sprocParameterName = params.elementAt( i );
				}
			}

			// read the result columns from the procedure's result set
			if( autoTypeFields ) {
				// In the retry mode, getResultSet clears the parameter values instead of applying
				// prompt values.
				inResultSetRefresh = true;
			}
			ResultSet rs;
			try{
				rs = getResultSet();
			} finally{
				inResultSetRefresh = false;
			}
			md = getResultSetMetaData( rs );
			cnt = md.getColumnCount();
			StringList resultColumns = new StringList( cnt );
			IntList rTypes = new IntList();
			for( int i = 0; i < cnt; i++ ) {
				field = md.getColumnName( i + 1 );
				// Repeated "(expression)" column names are made distinct by their 1-based
				// position, for example the third column becomes "(expression):3".
				if( "(expression)".equals( field ) ) {
					field = field + ":" + (i + 1);
				}
				resultColumns.addElement( translateColumnName( field, md.getColumnLabel( i + 1 ), i ) );
				rTypes.addElement( DatabaseTables.mapJdbcType( md.getColumnType( i + 1 ) ) );
			}
			// Only the metadata is needed, so the statement behind the procedure result is closed
			// right away.
			rs.getStatement().close();

			NamedList removeParams = new NamedList();
			StringList removeFields = new StringList();

			// remove oldColumns that are no longer supported
			String oldColumnName;
			for( int i = 0; i < getColumnCount(); i++ ) {
				oldColumnName = getColumnName( i );

				if( (j = resultColumns.indexOfIgnoreCase( oldColumnName )) == -1 ) {
					collectRemovedColumn( oldColumnName, removeFields, mfe );
				} else{
					// update valuetype
					DbField oldDbField = findColumn( oldColumnName );
					try{
						oldDbField.setValueType( rTypes.elementAt( j ) );
					} catch( java.lang.IllegalArgumentException e ) {
						collectRemovedColumn( oldColumnName, removeFields, mfe );
					}
				}
			}

			// remove parameters that are no longer supported
			for( int i = 0; pfia != null && i < pfia.length; i++ ) {
				PromptField pf = pfia[i];
				String prompt = pf.sprocParameterName;
				if( pf.tableSource == this && !params.containsIgnoreCase( prompt ) ) {
					removeParams.add( pf );
					checkFieldNotUsed( prompt );
				}
			}

			// remove columns
			for( int i = 0; i < removeFields.size(); i++ ) {
				String param = removeFields.elementAt( i );

				if( ReportHelper.isDebug() ) {
					ReportHelper.debug( "[TableSource(SP) " + aliasName + "] remove Column " + param );
				}
				removeColumn( param );
			}

			// remove parameters
			for( int i = 0; i < removeParams.size(); i++ ) {
				PromptField pf = (PromptField) removeParams.get( i );
				pf.tableSource = null;
				pf.sprocParameterName = null;
				// remove prompt fields when source is deleted
				if( ReportHelper.isDebug() ) {
					ReportHelper.debug( "[TableSource(SP) " + aliasName + "]remove PromptField " + pf.getName() );
				}
				fields.removePromptField( pf.getIndex() );
			}

			// check for new fields in table and add them
			for( int i = 0; i < resultColumns.size(); i++ ) {
				String param = resultColumns.elementAt( i );

				if( !columns.contains( aliasName + '.' + param ) ) {
					int ftype = rTypes.elementAt( i );

					if( ReportHelper.isDebug() ) {
						ReportHelper.debug( "[TableSource(SP) " + aliasName + "]add Column " + param + " " + ftype );
					}
					// Can be an invalid column type
					try{
						addColumn( param, ftype );
					} catch( ReportException2 e ) {
						if( ReportHelper.isDebug() ) {
							ReportHelper.debug( "[TableSource(Tbl) " + aliasName + "] ignore Column " + param + " because of invalid column type " + ftype );
						}
					}
				}
			}
			break;
		default:
			break;
		}

		// throw exception if there are fields that are in use but missing
		if( mfe.getColumns().size() > 0 ) {
			throw mfe;
		}
		if( ReportHelper.isDebug() ) {
			ReportHelper.debug( "[TableSource " + aliasName + "] refresh finished" );
		}
	}

	private void collectRemovedColumn( String oldColumnName, StringList removeFields, MissingFieldsException mfe ) {
		try{
			// checkColumnUsage throws when the column is still in use. In that case the column is
			// recorded as missing instead of being scheduled for removal.
			checkColumnUsage( oldColumnName );
			removeFields.addElement( oldColumnName );
		} catch( ReportException2 fieldUsedException ) {
			// the column is still used, report it as missing
			mfe.addColumn( oldColumnName );
		}
	}

	private ResultSetMetaData getResultSetMetaData( ResultSet rs ) throws SQLException {
		ResultSetMetaData md;
		try{
			md = rs.getMetaData();
		} catch( SQLException e ) {
			// Fallback for a ReportContext dialect: when reading the metadata fails with that
			// message and the procedure has a return value, the metadata is read from the result
			// set in OUT parameter 1. If that also fails, the original exception is rethrown.
			if( source.getAwFactory() instanceof ReportContext && e.getMessage().indexOf( "invalid SQL statement" ) != -1 && getTableDef().hasReturnValue() ) {
				try{
					CallableStatement stmt = (CallableStatement) rs.getStatement();
					md = ((ResultSet) stmt.getObject( 1 )).getMetaData();

					if( ReportHelper.isDebug() ) {
						ReportHelper.debug( "Use workaround for oracle JDBC driver to receive ResultSetMetaData." );
					}
				} catch( Throwable e1 ) {
					if( ReportHelper.isDebug() ) {
						ReportHelper.debug( e1 );
					}
					throw e;
				}
			} else{
				throw e;
			}
		}
		return md;
	}

	/**
	 * Replace all instances of the DbField with the given DbField.
	 * @param newOne The DbField to replace the old one.
	 */
	void replaceColumn( DbField newOne ) {
		// An existing entry is replaced in place, keeping its position, and is appended only if
		// absent. In the report's database fields it is replaced but never added.
		int index = columns.indexOfElement( newOne );
		if( index != -1 ) {
			columns.set( newOne, index );
		} else {
			columns.add( newOne );
		}
		index = context.reportData.getPageSetup().indexOfElement( newOne );
		if( index != -1 ) {
			context.reportData.getPageSetup().set( newOne, index );
		}
	}
}
