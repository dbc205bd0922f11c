/*
 * Serves rows held in an in-memory Object[][] and reorders them in place for grouping, sorting and
 * distinct filtering. prepareData walks the rows once, drops empty or duplicate rows, records a
 * group-change flag for each kept row and compacts the array through finishRows. buildSortIndex
 * files rows into a nested map tree keyed by group values, and applySort prunes, sorts and
 * flattens that tree, or sorts a flat list, back into rows, again through finishRows. The cursor
 * rowIndex is shared state: methods set it before calling data table evaluation and reset it to
 * zero afterward. Rows are nulled in the source array once copied into a list.
 */
package com.inet.report.rows;

import com.inet.lib.collections.IntList;
import com.inet.report.GroupNode;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.cache3.ElementList;
import com.inet.report.error.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * RowSource for data source type ArrayData.
 *
 */
public class ArrayRowSource extends AbstractRowSource {

	private static final long serialVersionUID = -97104863091042513L;

	/**
	 * Row data, one Object[] per row; slots are nulled as rows move into working lists, and the
	 * array is replaced by a compacted copy in finishRows and removeRows.
	 */
	private Object[][] rows;

	/** number of removed rows */
	private int removedCount;

	/** number of rows skipped as filtered or duplicate, a part of the removed rows */
	private int filteredCount;

	/** whether rows were dropped for a null group value, so that empty groups must be pruned */
	private boolean nullGroup;

	/**
	 * Read once in the constructor; when true, getObject replaces null cells by a per-column-type
	 * default.
	 */
	private boolean fillNulls;

	public ArrayRowSource( Object[][] rows, ReportDataTable dataTable ) {
		super();
		// A null or empty array, or one whose first row is null, becomes an empty array, so
		// lastRow starts at -1 and next() returns false at once.
		if( rows != null && rows.length > 0 && rows[0] != null ) {
			this.rows = rows;
		} else {
			this.rows = new Object[0][0];
		}
		lastRow = this.rows.length - 1;
		this.dataTable = dataTable;
		rowIndex = 0;
		rowFlags = new byte[0];
		this.grouped = dataTable.isGrouped();
		this.useCache = dataTable.getDistinct();
		try {
			fillNulls = dataTable.getDataSet().getSettings().isConvertNullValuesToDefault();
		} catch( ReportException2 e ) {
			//ignore
		}
	}

	@Override
	public boolean next() {
		// Compares before incrementing: with 3 rows lastRow is 2, so rowIndex goes 0→1 (true), 1→2
		// (true), 2→3 (false) and is left one past the end.
		return rowIndex++ < lastRow;
	}

	@Override
	public boolean previous() {
		return 0 < rowIndex--;
	}

	@Override
	public void setCurrentRow( int rowIndex ) {
		// No bounds check here; getObject returns null for any index outside the rows.
		this.rowIndex = rowIndex;
	}

	@Override
	public int getColumnCount() {
		if( rows.length == 0 || rows[0] == null ) {
			return 0;
		}
		return rows[0].length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowCount() {
		return rows.length;
	}

	@Override
	public Object getObject( int col ) {
		if( rowIndex >= 0 && rowIndex < rows.length ) {
			Object[] row = rows[rowIndex];
			if( col < 0 || col >= row.length ) {
				return null;
			}
			Object value = row[col];
			// Only column types 6, 7, 8, 11 and 14 get a default; a null in any other type is
			// returned as null.
			if( fillNulls && value == null ) {
				switch( dataTable.getColumnType( col ) ) {
					case 6 :
						return 0;
					case 7 :
						return 0;
					case 8 :
						return Boolean.FALSE;
					case 11 :
						return "";
					case 14 :
						return new byte[0];
					default :
				}
			}
			return value;
		}
		return null;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected HashMap<Object, Object> buildSortIndex() throws ReportException2 {
		// Without groups no tree is built, and the null return sends applySort to one of its
		// flat-list paths.
		if( groupCount == 0 ) {
			return null;
		}
		HashMap<Object, Object> groupMap = new HashMap<Object, Object>();
		rowIndex = 0;

		do {
			if( dataTable.isOpen( ) ) {
				throw new RowLimitException();
			}
			if( grouped && dataTable.isEmptyData() ) {
				skipRow( rowIndex );
				continue;
			}
			// Descends one map level per group: inner levels are HashMaps and the last level holds
			// an ArrayList of rows, so group values (A, X) give {A: {X: [row]}}.
			HashMap actualGroup = groupMap;
			for( int g = 0; g < groupCount; g++ ) {
				Object groupResult = dataTable.getValueAt( false, g );
				// A null group value under these group-start settings drops the row; any maps
				// already created for earlier levels stay empty, which is why nullGroup triggers
				// pruneGroups later.
				if( groupResult == null
					&& (dataTable.getGroupStart( g ) == 3 || (dataTable.getGroupStart( g ) == 4 && dataTable.isReadOnly())) ) {
					removedCount++;
					nullGroup = true;
					break;
				}
				Object groupObj = actualGroup.get( groupResult );
				if( groupObj != null ) {
					if( groupObj instanceof ArrayList ) {
						ArrayList rowList = (ArrayList)groupObj;
						// With distinct on, a row is tested only against rows already in the same
						// leaf list.
						if( useCache && isDuplicateOf( rowIndex, rowList ) ) {
							removedCount++;
						} else {
							rowList.add( rows[rowIndex] );
						}
						break;
					} else {
						actualGroup = (HashMap)groupObj;
					}
				} else {
					if( g == groupCount - 1 ) {
						ArrayList rowList = new ArrayList( 1 );
						actualGroup.put( groupResult, rowList );
						rowList.add( rows[rowIndex] );
						break;
					} else {
						actualGroup.put( groupResult, groupObj = new HashMap() );
						actualGroup = (HashMap)groupObj;
					}

				}
			}
			// Every visited slot is cleared, whether the row was filed, dropped or skipped.
			rows[rowIndex] = null;
		} while( next() );
		rowIndex = 0;
		return groupMap;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected void applySort( HashMap<Object, Object> groupMap ) throws ReportException2 {
		rowIndex = 0;
		if( groupMap != null ) {
			if( nullGroup ) {
				pruneGroups( groupMap );
			}
			// Leaf lists are sorted only when sort fields exist; group keys are always ordered
			// later inside fillGroups.
			if( sortLevel != 0 ) {
				sortGroups( groupMap );
			}
			ArrayList<Object[]> rowlist = new ArrayList<Object[]>( );
			fillGroups( groupMap, null, -1, null, rowlist );
			finishRows(rowlist);
			groupMap.clear();
		} else if( !grouped && sortLevel == 0 && !useCache ) {
			if( rows.length > 0 ) {
				lastRow = rows.length - 1;
			} else {
				lastRow = 0;
			}
			removedCount = 0;
			rowFlags = new byte[rows.length];
			for( int i = 0; i < rowFlags.length; i++ ) {
				rowFlags[i] = 0;
			}
			if( rowFlags.length > 0 ) {
				rowFlags[0] = 1;
			}
			sortedIndex = null;
		} else {
			// Flat path: each kept row gets flag 0 in sortedIndex, which must already be non-null
			// here.
			ArrayList<Object[]> rowlist = new ArrayList<Object[]>( lastRow + 1 );
			do {
				if( dataTable.isOpen( ) ) {
					throw new RowLimitException();
				}
				if( grouped && dataTable.isEmptyData() || (useCache && isDuplicateOf( rowIndex, rowlist )) ) {
					skipRow( rowIndex );
				} else {
					rowlist.add( rows[rowIndex] );
					sortedIndex.addElement( 0 );
					rows[rowIndex] = null;
				}
			} while( next() );

			if( rowlist.size() > 1 && sortLevel != 0 ) {
				// mergeSort algorithm
				ArrayList<Object[]> rowlist2 = (ArrayList<Object[]>)rowlist.clone();
				mergeSort( rowlist2, rowlist, 0, rowlist.size(), 0 );
			}
			finishRows( rowlist );
		}
		rowIndex = 0;
	}

	private void finishRows(ArrayList<Object[]> rowlist) throws ReportException2 {
		// copy (necessary if lines have been removed)
		int index = 0;
		// Example: 10 rows with 3 removed give lastRow 9→6 and a new array of 7 slots, which
		// rowlist must then match exactly.
		if( removedCount != 0 ) {
			if(ReportHelper.isDebug()) {
				ReportHelper.debug( "[ArrayRowSource] grouping and sorting removes " + removedCount + " of "
					+ (lastRow + 1) + " rows. Thereof by filter later " + filteredCount + " rows" );
			}
			lastRow -= removedCount;
			rows = new Object[lastRow + 1][];
		};
		// A mismatch between the row count kept after removals and the rows collected raises
		// WrongCountOfSortedRecords.
		if(rows.length != rowlist.size()) {
			Object[] args={rows.length, rowlist.size()};
			throw ReportExceptions.create( ErrorCode.WrongCountOfSortedRecords, args );
		}
		for( int i = 0; i < rowlist.size(); i++ ) {
			if( dataTable.isOpen( ) ) {
				throw new RowLimitException();
			}
			rows[index++] = rowlist.get( i );
		}
		removedCount = 0;
		// Converts the collected int flags to bytes and forces the first row's flag to 1;
		// sortedIndex is released afterward.
		rowFlags = new byte[sortedIndex.size()];
		for( int i = 0; i < sortedIndex.size(); i++ ) {
			rowFlags[i] = (byte)sortedIndex.elementAt( i );
		}
		if( rowFlags.length != 0 ) {
			rowFlags[0] = 1;
		}
		sortedIndex = null;
	}

	/**
	 * Clean grouping of Null values.
	 *
	 * @param groupMap
	 */
	@SuppressWarnings("unchecked")
	static boolean pruneGroups( HashMap<Object, Object> groupMap ) {
		Iterator<Map.Entry<Object, Object>> it = groupMap.entrySet().iterator();
		ArrayList<Object> toRemove = new ArrayList<Object>( groupMap.size() );
		while( it.hasNext() ) {
			Map.Entry<Object, Object> es = it.next();
			// Returns true only when this map ends up empty after empty sub-maps are removed. At
			// the leaf level the values are row lists, which are created holding one row, so the
			// level is never pruned and false returns at the first leaf.
			if( es.getValue() instanceof HashMap ) {
				if( pruneGroups( (HashMap<Object, Object>)es.getValue() ) ) {
					toRemove.add( es.getKey() );
				}
			} else {
				return false;
			}
		}
		for( int i = 0; i < toRemove.size(); i++ ) {
			groupMap.remove( toRemove.get( i ) );
		}
		if( groupMap.isEmpty() ) {
			return true;
		}
		return false;
	}

	/**
	 * sort level wise in the groups
	 *
	 * @param groupMap
	 * @throws ReportException2
	 */
	@SuppressWarnings("unchecked")
	private void sortGroups( HashMap<Object, Object> groupMap ) throws ReportException2 {
		Iterator<Map.Entry<Object, Object>> it = groupMap.entrySet().iterator();
		while( it.hasNext() ) {
			Map.Entry<Object, Object> es = it.next();
			if( es.getValue() instanceof HashMap ) {
				sortGroups( (HashMap<Object, Object>)es.getValue() );
			}
			if( es.getValue() instanceof ArrayList ) {
				ArrayList<?> rowList = (ArrayList<?>)es.getValue();
				if( rowList.size() > 1 ) {
					//mergeSort algorithm
					ArrayList<Object[]> rowList2 = (ArrayList<Object[]>)rowList.clone();
					mergeSort( rowList2, (ArrayList<Object[]>)rowList, 0, rowList.size(), 0 );
				}
			}
		}
	}

	/**
	 * Walks the group tree in sorted key order, collects the rows into rowlist and sets the group names and row flags.
	 */
	@SuppressWarnings("unchecked")
	private void fillGroups( HashMap<Object, Object> groupMap, StringBuilder groupString, int group,
		ArrayList<Object> groups, ArrayList<Object[]> rowlist ) throws ReportException2 {
		// sortColumn serves as the current tree depth: it is incremented before each descent and
		// decremented once at the end of every call.
		if( dataTable.isOpen( ) ) {
			throw new RowLimitException();
		}
		if( groups == null ) {
			groups = new ArrayList<Object>( dataTable.getGroupCount() );
		}
		ArrayList<Object> keys = new ArrayList<Object>( groupMap.size() );
		Iterator<Object> it = groupMap.keySet().iterator();
		while( it.hasNext() ) {
			keys.add( it.next() );
		}
		if(  keys.size() > 1 ) {
			if( dataTable.isGroupSorted( sortColumn ) ) {
				// Hierarchical group items are linked to their parents before the merge sort.
				GroupSortItem.linkParents( keys );
			}
			ArrayList<Object> keys2 = (ArrayList<Object>)keys.clone();
			mergeSort( keys2, keys, 0, keys.size(), 0 );
		}
		boolean createGroupNames = dataTable.hasGroups();
		for( int i = 0; i < keys.size(); i++ ) {
		    int startRow = rowlist.size();
			int startLevel;
			// The first key inherits the parent's level, so a row that opens several nested groups
			// at once carries the outer level; later keys use the current depth. A leaf's first
			// row gets flag startLevel + 1.
			if( i == 0 ) {
				startLevel = group;
			} else {
				startLevel = sortColumn;
			}
			StringBuilder newGroupString = new StringBuilder();
			if( createGroupNames ) {
			    // GroupNodes collect from the outer level down to the leaf and are renamed and
			    // cleared once the leaf's first row number is known.
			    groups.add(dataTable.evaluateText(keys.get(i), sortColumn, newGroupString, groupString));
			}
			Object nextGroup = groupMap.get( keys.get( i ) );
			int actRow;
			if( nextGroup instanceof HashMap ) {
				sortColumn++;
				fillGroups( (HashMap<Object, Object>)nextGroup, newGroupString, startLevel, groups, rowlist );
				// Each subtree is removed from its parent map once it has been walked.
				groupMap.remove( keys.get( i ) );
			} else {
				actRow = rowlist.size();
				ArrayList<Object[]> rowListLocal = (ArrayList<Object[]>)nextGroup;
				rowlist.addAll( rowListLocal );
				Object[] rowListArray = rowListLocal.toArray();
				// Also writes the leaf rows into rows at their final positions so the data table
				// can evaluate them when rowIndex is set to actRow.
				System.arraycopy( rowListArray, 0, rows, actRow, rowListArray.length );
				if( createGroupNames ) {
					rowIndex = actRow;
					for( int r = 0; r < groups.size(); r++ ) {
					    GroupNode g = ((GroupNode)groups.get( r ));
					    g.setRowNumber(actRow);
					    g.refreshGroupName(false);
					}
                    groups.clear();
				}
				for( int r = 0; r < rowListLocal.size(); r++ ) {
					if( r == 0 ) {
						sortedIndex.addElement( startLevel + 1 );
					} else {
						sortedIndex.addElement( 0 );
					}
				}
			}
			//HAve many special cases to handle.
			if( keys.get( i ) instanceof SummaryValue ) {
			    // Only the first key of the first group starts at row 0; that call also passes the
			    // total kept row count, lastRow - removedCount + 1.
			    if(i==0&&startRow==0) {
			        dataTable.fillCell( sortColumn, (SummaryValue)keys.get( i ), startRow, rowlist.size(),true, lastRow-removedCount+1 );
				} else {
	                dataTable.fillCell( sortColumn, (SummaryValue)keys.get( i ), startRow, rowlist.size(),false, 0 );
				}
			}
			if( keys.get( i ) instanceof GroupSortItem ) {
                GroupSortItem keyi = ((GroupSortItem)keys.get( i ));
				dataTable.setCellRange( sortColumn, keyi.getParentCount(), startRow, rowlist.size() );
			}
		}
		sortColumn--;
	}

	@Override
	protected int compare( Object obj1, Object obj2 ) throws ReportException2 {
		// Whole rows are compared by the sort fields; group keys fall through to the inherited
		// comparison.
		if( obj1 instanceof Object[] || obj2 instanceof Object[] ) {
			return compareRows( (Object[])obj1, (Object[])obj2 );
		}
		return super.compare( obj1, obj2 );
	}

	/**
	 * SortLevel compare, NONE is ignored
	 *
	 * @param obj1 row1
	 * @param obj2 row2
	 * @return -1,0,+1
	 * @throws ReportException2 by error in the engine
	 */
	private int compareRows( Object[] obj1, Object[] obj2 ) throws ReportException2 {
		// Uses slots 0 and 1 of rows as scratch and switches rowIndex between them, so the two
		// getNumber calls see different rows. The first sort level with a non-zero result decides.
		rows[0] = obj1;
		rows[1] = obj2;
		ValueComparator helper = getHelper();
		for( int level = 0; level < sortLevel; level++ ) {
			int order = dataTable.getInt( level );
			if( order != 2 ) {
				rowIndex = 0; //is the first row because next getValue is the next row
				Object v1 = dataTable.getNumber( level );
				rowIndex = 1;
				int res =helper.compareWithCache( v1 , dataTable.getNumber( level ), order );

				if( res != 0 ) {
					return res;
				}
			}
		}
		return 0;
	}

	@Override
	public void removeRows( int[] delIndex ) {
		// Deleting as many indices as there are flags clears everything; delIndex must be sorted
		// ascending for the binary searches below.
		if( rowFlags.length == delIndex.length ) {
			rows = new Object[0][];
			rowFlags = new byte[0];
			lastRow = 0;
			return;
		}
		byte[] rowFlagsNew = new byte[rowFlags.length - delIndex.length];
		int index = 0;
		// Example: 5 rows with delIndex {1, 3} keep rows 0, 2 and 4, giving lastRow 2; the first
		// kept flag is forced to 1.
		for( int i = 0; i < rowFlags.length; i++ ) {
			if( Arrays.binarySearch( delIndex, i ) < 0 ) {
				rowFlagsNew[index++] = rowFlags[i];
			}
		}
		rowFlags = rowFlagsNew;
		rowFlags[0] = 1;
		final Object[][] newRows = new Object[rows.length - delIndex.length][rows[0].length];
		index = 0;
		for( int i = 0; i < rows.length; i++ ) {
			if( Arrays.binarySearch( delIndex, i ) < 0 ) {
				newRows[index++] = rows[i];
				rows[i] = null;
			}
		}
		rows = newRows;
		lastRow = rows.length - 1;
	}

	/**
	 * Filters the rows and fills the sortedIndex IntList directly while walking over all rows.
	 *
	 * @throws RowLimitException
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
    @Override
	public void prepareData() throws ReportException2, RowLimitException {
		if( dataTable == null ) {
			ReportHelper.warn( "Renderer may not have been initialized" );
			return;
		}
		if( rows.length == 0 ) {
			ReportHelper.warn( "Object[][] data is empty" );
			return;
		}
		if( dataTable.isOpen( ) ) {
			throw new RowLimitException();
		}
		groupCount = dataTable.getGroupCount();
		sortLevel = dataTable.getEngine().getReportOptions().getSortFieldCount();
		sortedIndex = new IntList(rows.length);
		ArrayList<Object[]> rowlist = new ArrayList<Object[]>( rows.length );
		rowIndex = 0;
		boolean groupFound = false;
		// Skips leading empty rows; the first kept row gets flag 1 and has its group names built
		// from each group's value.
		while( !groupFound && rowIndex < rows.length ) {
			if( grouped && dataTable.isEmptyData() ) {
				skipRow( rowIndex );
				rowIndex++;
			} else {
				groupFound = true;
				rowlist.add( rows[rowIndex] );
				if( dataTable.hasGroups() ) {
					StringBuilder groupString = new StringBuilder();
					for( int g = 0; g < groupCount; g++ ) {
						Object groupResult = dataTable.getValueAt( false, g );
						if( groupString.length() != 0 ) {
							groupString.append( " AND " );
						}
						dataTable.appendValue( groupResult, g, groupString );
						GroupNode gn = dataTable.formatCell( g, groupString, false, null );
						gn.refreshGroupName( false );
					}
				}
			}
		}
		if( rowlist.size() != 0 ) {
			sortedIndex.addElement( 1 );
		}
		boolean remove = false;
		int index = rowIndex;
		if( useCache ) {
		    // isDuplicateOf reads cacheValues, so it must be set before any duplicate test.
		    cacheValues = dataTable.getLocale();
		}
		while( rowIndex < (rows.length - 1) ) {
			setCurrentRow( getCurrentRow() + 1 );
			// Skips empty or duplicate rows in turn; if the last row is skipped, remove ends the
			// outer loop as well.
			while( !remove
				&& ((grouped && dataTable.isEmptyData()) || (useCache && isDuplicateOf( rowIndex, rowlist ))) ) {
				skipRow( rowIndex );
				if( rowIndex < rows.length - 1 ) {
					rowIndex++;
				} else {
					remove = true;
					break;
				}
			}
			if( remove ) {
				break;
			}

			rowlist.add( rows[rowIndex] );
			// The flag is the absolute result of comparing this row with the previous kept row at
			// index, whose slot can be cleared once it is compared.
			int counter = compareGroupRows( index, rowIndex );
			sortedIndex.addElement( counter > 0 ? counter : -counter );
			rows[index] = null;
			index = rowIndex;
		}
		rowIndex = 0;
		finishRows(rowlist);
	}

	/**
	 * Linear scan: true when some row in rowlist equals this row in every column whose index
	 * cacheValues does not contain. A null row or an empty list returns false, and null or
	 * zero-length list entries are passed over.
	 */
	private boolean isDuplicateOf( int rowPos, ArrayList<Object[]> rowlist ) {
		Object[] row = rows[rowPos];

		if( row != null && rowlist != null && rowlist.size() != 0 ) {
		    boolean remove = false;
			for( int i = 0; i < rowlist.size(); i++ ) {
				Object[] distinctRow = rowlist.get( i );
				if( distinctRow != null && distinctRow.length != 0 ) {
					boolean found = true;
					for( int f = 0; f < row.length; f++ ) {
					    if(!cacheValues.contains( f ) && ValueComparator.compareValues( row[f], distinctRow[f], 0 ) != 0 ) {
					        found = false;
					        break;
					    }
					}
					if( found ) {
						remove = true;
						break;
					}
				}
			}
			return remove;
		} else {
			return false;
		}
	}

	/**
	 * Counts the row both as filtered and as removed, so finishRows shrinks the array by it.
	 */
	private void skipRow( final int index ) {
		filteredCount++;
		rows[index] = null;
		removedCount++;
	}

	@Override
    public ElementList getFields() {
        return null;
    }
}
