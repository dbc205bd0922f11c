/*
 * Loads a binary query file from a URL and parses its tagged records into the report's data
 * definition: tables, columns, joins, SQL text, SQL expression fields, selection conditions, group
 * fields and prompt parameters. The constructor reads and parses at once. readQueryFile falls back
 * to a path beside the report's base URL, then parseQueryBytes walks the records with the
 * inherited buffer and idx cursor. Parsing fills the shared maps tables, blocks and columns, which
 * buildSummaryFields, getResultValues, getWhereClause and mergeQueryFields read back, so those
 * calls only make sense after construction.
 */
package com.inet.report;

import com.inet.lib.collections.IntKeyMap;
import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.NamedList;
import com.inet.report.error.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reader for old Crystal Query-files
 */
@Deprecated
final class QueryFileReader extends BinaryReader {

	private static final long serialVersionUID = 198758310615080638L;

	/**
	 * Base for entries in blocks; id is what findBlockById matches, set from blockCounter in
	 * record 41, not the map key.
	 */
	private abstract class QueryBlock {
		int id;
	}

	/**
	 * Table block from record 35; its alias from record 36 is copied into every summary column
	 * that follows it.
	 */
	private class TableRef extends QueryBlock {
		String tableAlias;

		@Override
		public String toString() {
			return tableAlias;
		}
	}

	/**
	 * Column built by records 18 to 20; blockNr stays -1 until a record 22 links it, and
	 * findTableByBlockNr depends on that link to resolve join partners. tableAlias stays "Query"
	 * when no record 20 follows.
	 */
	private final class TableColumn2 {
		private int type;
		private int blockNr = -1;
		private String columnName;
		private String tableAlias = "Query";

		@Override
		public final String toString() {
			return columnName + "( Type: " + com.inet.report.formula.FormulaEngine2.describeType( type ) + " )" + "( blockNr: " + blockNr
					+ ")";
		}

	}

	/**
	 * One condition from record 49 with literals from the record 50 entries that follow it,
	 * rendered as formula text by toString.
	 */
	private final class SelectCondition {

		SummaryColumn column;

		int selectType;
		Vector values = new Vector();

		/**
		 * Codes 11 and 12 have no constant, so getNotPrefix and getOperator throw for them.
		 */
		static final int NONE = 0;
		static final int EQUAL = 1;
		static final int NOT_EQUAL = 2;
		static final int LESSER = 3;
		static final int GREATER_OR_EQUAL = 4;
		static final int GREATER = 5;
		static final int LESSER_OR_EQUAL = 6;
		static final int BETWEEN = 7;
		static final int NOT_BETWEEN = 8;
		static final int IN = 9;
		static final int NOT_IN = 10;
		static final int STARTS_WITH = 13;
		static final int NOT_STARTS_WITH = 14;
		static final int LIKE = 15;
		static final int NOT_LIKE = 16;

		@Override
		public final String toString() {

			String prefix, infix, lit;
			String field = "{" + column.column.tableAlias + "." + column.column.columnName + "}";
			// One value is used as is; two values are joined with " to " only for range types,
			// otherwise Vector's list form is used. BETWEEN with "1","5" gives "1 to 5"; IN with
			// "a","b" gives "[a, b]".
			switch( values.size() ) {
			case 0:
				return "";
			case 1:
				lit = (String)values.elementAt( 0 );
				break;
			case 2:
				if( selectType != BETWEEN && selectType != NOT_BETWEEN ) {
					lit = values.toString();
					break;
				}
				lit = (String)values.elementAt( 0 ) + " to" + " " + (String)values.elementAt( 1 );
				break;
			default:
				lit = values.toString();
			}

			// SQL wildcards become formula wildcards, so "ab%_" turns into "ab*?".
			if( selectType == LIKE || selectType == NOT_LIKE ) {
				lit = lit.replace( '%', '*' ).replace( '_', '?' );
			}

			prefix = getNotPrefix();
			infix = getOperator();

			// NOT_IN on column c of table T with values a, b gives "not {T.c} in [a, b]"; an empty
			// prefix leaves a leading space, as in " {T.c} = x".
			return prefix + " " + field + " " + infix + " " + lit;
		}

		/**
		 * Negated types add "not" here and share the operator of their positive type in
		 * getOperator.
		 */
		private final String getNotPrefix() {
			switch( selectType ) {
			case NONE:
			case EQUAL:
			case NOT_EQUAL:
			case LESSER:
			case GREATER_OR_EQUAL:
			case GREATER:
			case LESSER_OR_EQUAL:
			case BETWEEN:
			case IN:
			case STARTS_WITH:
			case LIKE:
				return "";

			case NOT_BETWEEN:
			case NOT_IN:
			case NOT_STARTS_WITH:
			case NOT_LIKE:
				return "not";
			default:
				throw new RuntimeException( "unkown select type: " + selectType );
			}
		}

		/**
		 * Ranges and lists both map to "in", so a BETWEEN condition renders as "{T.c} in 1 to 5".
		 */
		private final String getOperator() {

			switch( selectType ) {
			case NONE:
				return "";
			case EQUAL:
				return "=";
			case NOT_EQUAL:
				return "<>";
			case LESSER:
				return "<";
			case GREATER_OR_EQUAL:
				return ">=";
			case GREATER:
				return ">";
			case LESSER_OR_EQUAL:
				return "<=";
			case BETWEEN:
			case NOT_BETWEEN:
			case IN:
			case NOT_IN:
				return "in";
			case STARTS_WITH:
			case NOT_STARTS_WITH:
				return "StartsWith";
			case LIKE:
			case NOT_LIKE:
				return "like";

			default:
				throw new RuntimeException( "unkown select type: " + selectType );
			}

		}

	}

	/**
	 * Block from record 38 tying a table column to a summary type code that uses the outer NONE to
	 * COUNT_TYPE constants.
	 */
	private final class SummaryColumn extends TableRef {
		int summaryType;
		TableColumn2 column;

		@Override
		public final String toString() {
			return tableAlias + "." + column + " SummaryType: " + getSummaryName() + " [" + column + "]";
		}

		/**
		 * Unknown codes yield a descriptive string rather than an exception.
		 */
		final String getSummaryName() {
			switch( summaryType ) {
			case NONE:
				return NO_SUMMARY_LABEL;
			case SUM_TYPE:
				return SUM_LABEL;
			case AVG_TYPE:
				return AVG_LABEL;
			case MAX:
				return MAX_LABEL;
			case MIN:
				return MIN_LABEL;
			case COUNT_TYPE:
				return COUNT_LABEL;
			default:
				return "unknown summaryType: " + summaryType;
			}
		}

	}

	/**
	 * Result column from record 31, named by record 32; its block is found by position.
	 */
	private final class ResultColumn {
		private int type;
		private String name;
		private QueryBlock block;

		@Override
		public final String toString() {
			return "Query." + name + "( Type: " + com.inet.report.formula.FormulaEngine2.describeType( type ) + " )[ Block: "
					+ block + "]";
		}
	}

	final DatabaseTables definition;

	final URL url;

	/**
	 * Table columns keyed by the table id from record 18.
	 */
	final IntKeyMap tables = new IntKeyMap();
	/**
	 * TableRef and SummaryColumn blocks keyed by the block id read from the file.
	 */
	final IntKeyMap blocks = new IntKeyMap();
	final Vector columns = new Vector();
	/**
	 * SQL expression fields keyed by the name from the preceding record 41; read by appendFields.
	 */
	final HashMap<String, SqlField> namedFields = new HashMap();

	final Vector selections = new Vector();

	String title;
	String comment;
	String description;

	/**
	 * Database fields collected by buildSummaryFields and appended to element lists by
	 * applySummaries.
	 */
	DbField[] summaryColumns;

	//Set to true if the query file contains an SQL statement.
	boolean hasSql = false;

	QueryFileReader( DatabaseTables definition, URL url ) throws ReportException2 {
		this.definition = definition;
		this.url = url;
		// Reading happens here, so a missing file still yields an object, with the legacy flag set
		// and no parsed content.
		readQueryFile();

		if( hasSql ) {
			int size;
			// The first result column is left out, so the arrays are one shorter and filled at i1
			// - 1.
			String[] colNames = new String[size = columns.size() > 0 ? (columns.size() - 1) : 0];
			int[] colTypes = new int[size];
			for( int i1 = 1; i1 < columns.size(); i1++ ) {
				ResultColumn rc = ((ResultColumn)columns.elementAt( i1 ));
				colNames[i1 - 1] = rc.name;
				colTypes[i1 - 1] = rc.type;
			}
		}
	}

	/**
	 * Query parameters are matched by name against the owner's prompt definitions. A match must
	 * have the same valueType or QueryFileNotMatch is thrown; it then takes over the parameter's
	 * prompt text and value. Unmatched parameters are appended, so 3 definitions and 2 parameters
	 * with one match give 4.
	 */
	final void mergeQueryFields() throws ReportException2 {
		/**
		 * Transform the Query fields into Report fields
		 */
		int i, j, k;
		// Nothing to merge when parsing produced no parameters.
		if( definition.getParameters() == null || definition.getParameters().length == 0 ) {
			return;
		}
		int offset1 = definition.getOwner().getFormulaDefinitions() == null ? 0 : definition.getOwner().getFormulaDefinitions().length;
		int offset2 = definition.getParameters().length;

		NamedList nl2 = new NamedList();
		boolean wasFound;
		String name1;
		Object b1;
		for( i = 0; i < offset2; i++ ) {
			wasFound = false;
			name1 = definition.getParameters()[i].name;
			for( j = 0; j < offset1; j++ ) {
				b1 = definition.getOwner().getFormulaDefinitions()[j].name;
				// A null name is swapped for a fresh Object so equals cannot match and no
				// NullPointerException occurs.
				if( b1 == null ) {
					b1 = new Object();
				}
				if( b1.equals( name1 ) ) {

					if( definition.getOwner().getFormulaDefinitions()[j].valueType != definition.getParameters()[i].valueType ) {
						throw ReportExceptions.create( ErrorCode.QueryFileNotMatch );
					}
					definition.getOwner().getFormulaDefinitions()[j].promptText = definition.getParameters()[i].promptText;
					definition.getOwner().getFormulaDefinitions()[j].value = definition.getParameters()[i].getValue();
					wasFound = true;
				}
			}
			if( !wasFound ) {
				nl2.add( definition.getParameters()[i] );
			}
		}
		if( nl2.size() > 0 ) {
			// Existing definitions keep their order; new ones follow in parameter order.
			PromptField[] a1 = new PromptField[offset1 + nl2.size()];
			for( k = 0; k < offset1; k++ ) {
				a1[k] = definition.getOwner().getFormulaDefinitions()[k];
			}
			for( j = 0; j < nl2.size(); j++ ) {
				a1[k + j] = (PromptField)nl2.get( j );
			}
			definition.getOwner().setFormulaDefinitions( a1 );
		}
	}

	/**
	 * Linear scan for the column whose blockNr was set by record 22; null when none matches.
	 */
	private final TableColumn2 findTableByBlockNr( int blockNr ) {
		int[] keys = tables.getKeys();
		for( int i = 0; i < keys.length; i++ ) {
			TableColumn2 t = (TableColumn2)tables.get( keys[i] );
			if( t != null && t.blockNr == blockNr ) {
				return t;
			}
		}
		return null;
	}

	final void putBlock( int blockId, QueryBlock block ) {
		blocks.put( blockId, block );
	}

	final QueryBlock getBlock( int blockId ) {
		return (QueryBlock)blocks.get( blockId );
	}

	/**
	 * Ids -1 and 0 never resolve, and key 0 is skipped; the search compares each block's id field,
	 * unlike getBlock, which uses the map key.
	 */
	final QueryBlock findBlockById( int id ) {
		if( id == -1 || id == 0 ) {
			return null;
		}

		int[] keys = blocks.getKeys();
		for( int i = 0; i < keys.length; i++ ) {
			if( keys[i] != 0 ) {
				QueryBlock b = (QueryBlock)blocks.get( keys[i] );
				if( b != null && b.id == id ) {
					return b;
				}
			}
		}
		return null;
	}

	final void putTable( int blockNr, TableColumn2 t ) {
		tables.put( blockNr, t );
	}

	final TableColumn2 getTable( int blockNr ) {
		return (TableColumn2)tables.get( blockNr );
	}

	final void linkSummary( TableColumn2 tc, SummaryColumn sc ) {
		sc.column = tc;
	}

	@Override
	public final String toString() {
		return "Tables: " + tables + "\nBlocke: " + blocks + "\nRS: " + selections;
	}

	/**
	 * Maps "Query.<name>" to the qualified name of an SQL field under "%"+name, else a summary
	 * field under "#"+name, else the table.column of a summary block. Returns null when no column
	 * gives an entry.
	 */
	final HashMap<String, String> getResultValues() {
		final HashMap results = new HashMap();

		for( int i = 0; i < columns.size(); i++ ) {
			ResultColumn rc = (ResultColumn)columns.get( i );
			String realName = rc.name;
			String queryName = "Query." + rc.name;
			String value = "";
			if( rc.name != null && rc.block instanceof SummaryColumn ) {
				SummaryColumn sc = (SummaryColumn)rc.block;
				value = sc.column.tableAlias + "." + sc.column.columnName;
			}
			SqlField f1 = definition.getSourceFieldMap().get( "%" + realName );
			SummaryField f2 = definition.getFormulaMap().get( "#" + realName );
			if( f1 != null ) {
				results.put( queryName, f1.getQualifiedName() );
			} else if( f2 != null ) {
				results.put( queryName, f2.getQualifiedName() );
			} else if( value.length() > 0 ) {
				results.put( queryName, value );
			}
		}
		return results.size() > 0 ? results : null;
	}

	//Appends the SQL expression fields of the query file to the given fields.
	final SqlField[] appendFields( SqlField[] fields ) {
		// Named fields come out in HashMap iteration order, not file order; given fields stay
		// first and are returned unchanged when there are no named fields.
		SqlField[] arr0 = new SqlField[namedFields.size()];
		Collection c = namedFields.values();
		SqlField[] arr2 = (SqlField[])c.toArray( arr0 );
		if( fields != null && fields.length != 0 ) {
			if( arr2 == null || arr2.length == 0 ) {
				return fields;
			}

			SqlField[] tmp = new SqlField[fields.length + arr2.length];
			System.arraycopy( fields, 0, tmp, 0, fields.length );
			System.arraycopy( arr2, 0, tmp, fields.length, arr2.length );
			return tmp;

		}

		return arr2;

	}

	/**
	 * Each result column whose block is a summary with a type other than NONE gets a DbField for
	 * its table column and a SummaryField computed on the database, registered as "#"+name. Then
	 * sf1 followed by all formula map entries is returned. Each call appends to summaryColumns
	 * again.
	 */
	final SummaryField[] buildSummaryFields( SummaryField[] sf1 ) {
		for( int i = 0; i < columns.size(); i++ ) {
			ResultColumn rc = (ResultColumn)columns.elementAt( i );
			if( rc.block instanceof SummaryColumn ) {
				SummaryColumn sc = (SummaryColumn)rc.block;
				if( sc.summaryType == NONE ) {

					continue;
				}

				DbField dbf2 = new DbField( definition.getOwner() );
				dbf2.name = sc.column.tableAlias + "." + sc.column.columnName;
				dbf2.shortName = sc.column.columnName;
				summaryColumns = (DbField[])appendToArray( summaryColumns, dbf2 );

				dbf2.valueType = ReportXmlUtil.normalizeType( sc.column.type );

				SummaryField s2 = new SummaryField( definition.getOwner() );
				// toValueType converts the code, so SUM_TYPE 1 becomes operation 0.
				s2.operation = toValueType( sc.summaryType );
				s2.name = rc.name;
				s2.setParent( dbf2 );
				s2.setGroupNumberType( 0 );
				s2.executeOnDb = true;

				definition.getFormulaMap().put( "#" + s2.name, s2 );
			}

		}
		SummaryField[] arr0 = new SummaryField[definition.getFormulaMap() == null ? 0 : definition.getFormulaMap().size()];
		if( definition.getFormulaMap() == null ) {
			return arr0;
		}
		Collection c = definition.getFormulaMap().values();
		SummaryField[] arr2 = (SummaryField[])c.toArray( arr0 );
		if( sf1 != null && sf1.length != 0 ) {
			if( arr2 == null || arr2.length == 0 ) {
				return sf1;
			}

			SummaryField[] tmp = new SummaryField[arr2.length + sf1.length];
			System.arraycopy( sf1, 0, tmp, 0, sf1.length );
			System.arraycopy( arr2, 0, tmp, sf1.length, arr2.length );
			return tmp;
		}

		return arr2;
	}

	/**
	 * Without summaries the list is returned as is; a null or empty list is replaced by an empty
	 * one without summaries; otherwise summaries are appended in place.
	 */
	final ElementList applySummaries( ElementList l ) {
		if( summaryColumns == null || summaryColumns.length == 0 ) {
			return l;
		}
		if( l == null || l.size() == 0 ) {
			return new ElementList( 0 );
		}
		l.addAll( summaryColumns );
		return l;
	}

	final void addSelection( SelectCondition sc ) {
		selections.add( sc );
	}

	final String getWhereClause() {
		String tmp = "";
		// " AND " goes between neighbours only, so two conditions give "a AND b" and none give "".
		for( int i = 0; i < selections.size(); i++ ) {
			if( i != 0 && i != selections.size() ) {
				tmp += " AND ";
			}
			tmp += selections.elementAt( i ).toString();
		}
		return tmp;
	}

	/**
	 * Summary codes as read in record 38, converted by toValueType and named by getSummaryName.
	 */
	static final int NONE = 0;
	static final int SUM_TYPE = 1;
	static final int AVG_TYPE = 2;
	static final int MAX = 3;
	static final int MIN = 4;
	static final int COUNT_TYPE = 5;
	static final String NO_SUMMARY_LABEL = "NO SUMMARY";
	static final String SUM_LABEL = "SUM";
	static final String AVG_LABEL = "AVG";
	static final String MAX_LABEL = "MAX";
	static final String MIN_LABEL = "MIN";
	static final String COUNT_LABEL = "COUNT";

	/**
	 * Do really read the File now
	 *
	 * @throws ReportException2
	 */
	private final void readQueryFile() throws ReportException2 {
		InputStream is = null;
		try {
			is = url.openStream();
		} catch( IOException ioex ) {
			is = null;
		}
		// Fallback: the URL's file name in the directory of the base URL, taken from the owner
		// when its id is 0, else from the parent report. Base /r/main.rpt and URL /old/q.qry give
		// file:/r/q.qry.
		if( is == null ) {
			try {
				URL base;
				if( definition.getOwner().id == 0 ) {
					base = definition.getOwner().baseUrl;
				} else {
					base = definition.getOwner().getParentReport2().baseUrl;
				}
				File f1 = new File( base.getFile() );
				String query = f1.getParent();
				f1 = new File( url.getFile() );
				String file = f1.getName();
				is = new URL( "file", "", query + "/" + file ).openStream();
			} catch( IOException ioex ) {
				is = null;
			}
		}

		// A missing file throws nothing: it is registered as a resource, the legacy flag is set
		// and the error is recorded. Parameters stay as they were, since only parseQueryBytes sets
		// them.
		if( is == null ) {
			if( ReportHelper.isInfoEnabled() ) {
				ReportHelper.info( "Query file not found: " + url );
			}
			definition.getOwner().getDocument().addResource( url, 0 );
			definition.setLegacyFlag( true );
			definition.getOwner().recordError( new RuntimeException( "Query file not found: " + url ) );
			return;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream( 32767 );
		byte[] buf = new byte[512];
		int br;
		try {
			// Reads until end of stream; an I/O error becomes a RuntimeException, and the stream
			// is closed either way.
			while( (br = is.read( buf )) >= 0 ) {
				os.write( buf, 0, br );
			}
		} catch( IOException ioex ) {
			ReportHelper.printStackTrace( ioex );
			throw new RuntimeException( "Could not read query file. Error is: " + ioex.toString() );
		} finally {
			try {
				is.close();
			} catch( Throwable t ) {
				//ignore
			}
		}
		// The read helpers work on buffer, so it must be set before parsing.
		buffer = os.toByteArray();
		parseQueryBytes();
	}

	/**
	 * Each record has a tag byte, a sub tag byte and an unsigned short length s. After a case, idx
	 * jumps to i + s + 4, so cases may read part of a record or seek with i + offset. Any
	 * Throwable, including the deliberate ones below, stops parsing and is printed, but finally
	 * still publishes the parameters collected so far.
	 */
	private final void parseQueryBytes() {
		int i = 0, numFields = 0;
		String columnName, fieldName = null;
		int columnIdx, blockId, tableId, recordTag;

		int blockCounter = -1, sumCounter = 0, summaryType, type, fieldType, shortTag;
		String[] colNames = null;
		int[] colTypes = null;
		// Both maps are reset per parse; later records and buildSummaryFields fill them.
		definition.setSourceFieldMap( new HashMap() );
		definition.setFormulaMap( new HashMap() );

		int dbgospellos1 = 0;
		int dbgospellos2 = 0;
		int groupNumber;
		String sqlText;
		SqlField db2 = null;
		boolean inSummary = false;
		TableColumn2 tc2 = null;
		SummaryColumn sc = null;
		TableRef tr = null;
		SelectCondition sc2 = null;
		NamedList nl = new NamedList();
		int cnt1;
		long l1;

		TableSource ts = null;
		Datasource datasource = definition.getConnection( 0 );

		try {
			idx = 0;
			// Stops when no more than five bytes remain.
			while( idx < buffer.length - 5 ) {
				i = idx;
				recordTag = buffer[idx++];
				shortTag = buffer[idx++];

				int s = readShort() & 0xffff; //unsigned short

				switch( recordTag ) {

				// numFields counts down: each record 18 decrements it and stores the type at that
				// index, and record 19 stores the name there. With 3 fields the slots fill 2, 1,
				// 0, and the third name adds all columns to ts.
				case 6: // query header with the number of fields
					idx = i + 4;
					idx += 8;
					numFields = buffer[idx++];
					colNames = new String[numFields];
					colTypes = new int[numFields];
					break;

				// Entry types other than 0x50 and 0x60 abort parsing after a hex dump; the table
				// becomes ts for the following columns.
				case 7: // table of the data source
					String tmp1 = readString( s - 1 );
					idx++; //0
					int blockId2 = buffer[idx++];
					int entryType = buffer[idx++];
					if( entryType != 0x50 && entryType != 0x60 ) {
						ReportFormulaUtil.hexDump( buffer, i, s + 32 );
						throw new Throwable( "Error reading query file. Selector:" + entryType );
					}
					String tmp2 = readString( readShort() - 1 );
					idx++; //0
					ts = datasource.getOrAddTable( tmp2, tmp1 );
					break;

				case 12: // database dll
					datasource.setDriverName( readString( s - 1 ).toLowerCase() );
					break;
				// Up to four zero-terminated strings within s bytes; they are applied only when
				// all four terminators were found, the second to fourth as host, catalog and user.
				case 13: // connection info: four 0 terminated strings
					cnt1 = 0;
					String[] arr5 = new String[] {
						"", "", "", ""
					};
					for( int i2 = idx; i2 < s + idx && cnt1 < 4; i2++ ) {

						if( buffer[i2] != 0 ) {
							arr5[cnt1] += (char)buffer[i2];
						} else {
							cnt1++;
						}
					}
					if( cnt1 == 4 ) {
						if( arr5[0] != "" ) {

						}
						if( arr5[1] != "" ) {
							datasource.setHost( arr5[1] );
						}
						if( arr5[2] != "" ) {
							datasource.putCatalog( arr5[2] );
						}

						if( arr5[3] != "" ) {
							datasource.setUsername( arr5[3] );
						}
					}
					break;
				case 45: // columns
					idx += 20;
					// The distinct flag is read only when the record is at least 20 bytes long.
					if( s >= 20 ) {
						definition.getOwner().getDataContext().setDistinct( readShort() == 1 ); //read the distinct value!
					}

					break;
				case 18: // table column with its type
					idx = i + 4;
					tableId = readShort();
					idx += 2;
					fieldType = ReportXmlUtil.normalizeType( readShort() );
					tc2 = new TableColumn2();
					tc2.type = fieldType;
					columnIdx = --numFields;
					colTypes[columnIdx] = fieldType;
					putTable( tableId, tc2 );
					break;

				// Relies on tc2 and numFields from the preceding record 18.
				case 19: // name of the table column
					columnName = readString( s - 1 );
					tc2.columnName = columnName;
					colNames[numFields] = columnName;
					if( numFields == 0 ) {
						for( int k = 0; k < colNames.length; k++ ) {
							ts.addColumn( colNames[k], ReportXmlUtil.normalizeType( colTypes[k] ) );
						}
					}

					break;

				case 20: // table name of the column
					tc2.tableAlias = readString( s - 1 );
					break;
				// Offset 4 holds the block number, offset 8 the table id; that table column must
				// already exist from record 18.
				case 22: // links a block number to a table column
					idx = i + 4;
					tableId = readShort();
					idx += 2;
					TableColumn2 right = getTable( readShort() );
					right.blockNr = tableId;
					break;
				// The link count is at offset 96. Right table ids are ints from offset 16 and left
				// block numbers ints from offset 56, 4 bytes apart, so link 1 reads i+20 and i+60.
				// The join type is at offset 104. Left columns resolve only through record 22
				// links.
				case 43: // join between two tables
					idx = i + 96;
					int joinCount = readShort();
					idx = i + 56;
					int leftBlockNr = readInt();
					idx = i + 16;
					int blockNr = readShort();
					Join join = new Join( definition.getOwner(), 21, getTable( blockNr ).tableAlias, findTableByBlockNr(
							leftBlockNr ).tableAlias );

					for( int j = 0; j < joinCount; j++ ) {
						idx = i + 16 + j * 4;
						blockNr = readInt();
						TableColumn2 rightColumn2 = getTable( blockNr );
						idx = i + 56 + j * 4;
						leftBlockNr = readInt();
						TableColumn2 leftColumn = findTableByBlockNr( leftBlockNr );
						join.addLink( rightColumn2.columnName, leftColumn.columnName, 1 );
					}
					idx = i + 104;
					join.setJoinType( readShort() );
					definition.getJoins().add( join );
					break;
				// The n-th result column, counted from 0, links to the block whose id is n, so the
				// third looks for id 2 and the first never gets a block.
				case 31: // result column with its type
					fieldType = ReportXmlUtil.normalizeType( readShort() );
					ResultColumn rc = new ResultColumn();
					rc.type = fieldType;
					int columnCount = columns.size();
					columns.add( rc );
					rc.block = findBlockById( columnCount );
					break;
				case 32: // name of the last result column
					// Only sub tag 96 names the column, always the last one added by record 31.
					if( shortTag != 96 ) {
						break;
					}
					String resultName = readString( s - 1 );
					((ResultColumn)columns.get( columns.size() - 1 )).name = resultName;
					break;
				case 33:
					title = readString( s - 1 );
					break;
				case 35: // table block
					blockId = readInt();
					tr = new TableRef();
					putBlock( blockId, tr );
					break;
				case 36: // alias of the table block
					tr.tableAlias = readString( s - 1 );
					// Alias "Query" restarts block numbering at 1; otherwise blockCounter keeps
					// its value, which starts at -1.
					if( tr.tableAlias.equals( "Query" ) ) {
						blockCounter = 1;
					}
					break;
				case 38: // summary column: block id, table column, summary type
					idx = i + 4;
					blockId = readInt();
					tableId = readInt();
					summaryType = readInt();
					// Marks that following record 41 names belong to summary blocks; sc takes the
					// alias of the current table block tr.
					inSummary = true;

					sc = new SummaryColumn();
					putBlock( blockId, sc );
					linkSummary( (TableColumn2)tables.get( tableId ), sc );
					sc.summaryType = summaryType;
					sc.tableAlias = tr.tableAlias;
					break;

				case 41: // name of a result field
					fieldName = readString( s - 1 );
					// Inside a summary, sc gets the counter, which advances only when
					// non-negative; outside, it always advances. After a "Query" alias two summary
					// fields get ids 1 and 2.
					if( inSummary ) {
						sc.id = blockCounter;
						if( blockCounter >= 0 ) {
							blockCounter++;
						}
					} else {
						blockCounter++;
					}
					break;
				case 42:
					// Ends the summary section, so later record 41 entries only advance the
					// counter.
					inSummary = false;
					groupNumber = 1;
					break;
				case 47: // group field
					// Operation is at offset 12 and the summary block id at offset 8; that block
					// must be a SummaryColumn with a linked column.
					idx = i + 12;
					summaryType = readInt();
					idx = i + 8;
					int summaryblock = readInt();
					SortField gf = new SortField( definition.getOwner() );
					gf.operation = summaryType;
					SummaryColumn groupColumn = (SummaryColumn)getBlock( summaryblock );
					gf.name = groupColumn.column.tableAlias + "." + groupColumn.column.columnName;
					definition.getOwner().crosstabs = (SortField[])appendToArray( definition.getOwner().crosstabs, gf );
					break;

				case 49: // start of a selection condition
					// Block id and type start at offset 8. NONE conditions are built but not
					// added, though record 50 values still attach to them.
					idx += 4;
					blockId = readInt();
					sc2 = new SelectCondition();

					int mod = readShort();
					sc2.column = (SummaryColumn)getBlock( blockId );
					sc2.selectType = mod;
					if( mod != SelectCondition.NONE ) {
						addSelection( sc2 );
					}
					break;
				case 50: // value of the selection condition
					String lit = readString( s - 1 );
					// Values attach to the most recent condition from record 49.
					sc2.values.add( lit );
					break;

				// Forces a single "Query" table source: created when missing, or all tables and
				// joins cleared and recreated when others exist or the alias differs. hasSql tells
				// the constructor that SQL was found.
				case 54: // SQL statement of the query
					datasource.setDriverName( "pdsodbc.dll" );
					sqlText = readString( s - 1 );
					if( ts == null ) {
						try {
							ts = definition.getTableSourceByAlias( "Query" );

						} catch( ReportException2 r ) {
							//we have no table
						}
					}

					if( ts == null ) {
						ts = datasource.getOrAddTable( "Query", "Query" );
					} else if( definition.getTableSourceCount() > 1 || !"Query".equals( ts.getAlias() ) ) {
						datasource.clearTables();
						ts = datasource.getOrAddTable( "Query", "Query" );
						if( definition.getJoins() != null ) {
							definition.getJoins().clear();
						}
					}
					ts.setSql( sqlText );
					hasSql = true;
					break;

				case 55: // SQL expression field with its type
					// Type is at offset 4, then six bytes are skipped; db2 waits for record 56.
					fieldType = readShort();
					idx += 4;
					readShort();
					db2 = new SqlField( definition.getOwner() );
					db2.valueType = ReportXmlUtil.normalizeType( fieldType );
					break;
				case 56: // SQL expression of the field
					String expression = readString( s - 1 );
					// Named by the last record 41 and registered both in namedFields and under
					// "%"+name for getResultValues.
					db2.name = fieldName;
					namedFields.put( fieldName, db2 );
					db2.sqlText = expression;
					definition.getSourceFieldMap().put( "%" + fieldName, db2 );
					break;
				case 58: //comment
					comment = readString( s - 1 );
					break;
				case 60: //desc
					description = readString( s - 1 );
					break;

				// Prompt records are fixed-size: a 256-byte name field, a 512-byte prompt text
				// field, then a value chosen by type. Type 8 gives true when the short read is 0;
				// types 6 and 7 divide the double by 100, so a stored 1234.0 becomes 12.34. Other
				// types abort parsing.
				case 66: // prompt field
					PromptField pe = new PromptField( definition.getOwner() );
					nl.add( pe );

					idx += 4;

					type = readShort();
					pe.valueType = type;

					pe.name = readNullTerminated( buffer, idx );
					idx += 256;

					pe.promptText = readNullTerminated( buffer, idx );
					idx += 512;

					Object value;
					switch( type ) {
					case 8:
						idx += 2;
						cnt1 = readShort();
						value = cnt1 == 0;
						break;

					case 9:
						l1 = readInt();
						value = new Date( (l1 - 2440587) * 86400000L );
						break;

					case 6:
						l1 = readLong();
						value = new Double( Double.longBitsToDouble( l1 ) / 100.0 );
						break;

					case 7:
						l1 = readLong();
						value = new Double( Double.longBitsToDouble( l1 ) / 100.0 );
						break;

					case 11:
						value = readNullTerminated( buffer, idx );
						break;
					default:
						throw new Throwable( "unsupported value type: " + type );
					}
					pe.value = value;
					// Fixed record size, so continue skips the generic advance below.
					idx = i + 1034;
					continue;
				default:
					break;
				}
				// Moves to the next record header.
				idx = i + s + 4;
			}
		} catch( Throwable t ) {
			ReportHelper.printStackTrace( t );
		} finally {
			// Runs even after a parse error; each parameter gets type 16.
			definition.setParameters( new PromptField[nl.size()] );
			for( int k = 0; k < nl.size(); k++ ) {
				definition.getParameters()[k] = (PromptField)nl.get( k );
				definition.getParameters()[k].type = 16;
			}
		}

	}

	/**
	 * Converts the Crystal code of a summary type into the internal code of the summary operation
	 *
	 * @param summaryType the Crystal code of the summary type
	 * @return the internal code of the summary operation
	 */

	static final int toValueType( int summaryType ) {
		// Codes 1 to 5 map to 0, 1, 4, 5, 6; any other code, NONE included, gives 20.
		int value = 20;

		switch( summaryType ) {
		case 1:
			value = 0;
			break;
		case 2:
			value = 1;
			break;
		case 3:
			value = 4;
			break;
		case 4:
			value = 5;
			break;
		case 5:
			value = 6;
			break;
		}
		return value;
	}

	/**
	 * Returns a copy of an array with one element appended.
	 *
	 * @param array the array, null for an empty one
	 * @param element the element to append
	 * @return the new array of the same component type
	 */
	private static Object[] appendToArray( Object[] array, Object element ) {
		// For a null array the component type comes from the element's runtime class, so null plus
		// a DbField gives a DbField[1] and the callers' casts hold; copyOf keeps the component
		// type of an existing array.
		if( array == null ) {
			array = (Object[])java.lang.reflect.Array.newInstance( element.getClass(), 0 );
		}
		Object[] result = java.util.Arrays.copyOf( array, array.length + 1 );
		result[array.length] = element;
		return result;
	}
}
