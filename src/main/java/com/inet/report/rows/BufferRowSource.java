package com.inet.report.rows;

import com.inet.lib.collections.RowRingBuffer;
import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.cache3.ElementList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Row source for SQL result sets with its own data buffer.
 * <p>
 * A separate reader thread reads the result set and hands over batches of rows to this row source.
 *
 */
public class BufferRowSource implements RowSource {

	/** Current row position in the buffer */
	private int currentRow = -1;

	/** Needed for rowFilter */
	private ReportDataTable dataTable;

	private final int columnCount;

	/** Whether fetched rows are filtered before they are added to the buffer. */
	private final boolean filterDiscarded;

	/** Read thread that fetches the data */
	private ResultSetReader fetcher;

	private RowRingBuffer buffer;

	private int discardedCount = 0;

	private int fetchedCount = 0;

	/**
	 * Create a BufferRowSource to handle large ResultSets in general.
	 * <p>
	 * Only a limited number of rows is retained in the buffer.
	 *
	 * @param resultSet the SQL result set
	 * @param statement the SQL statement
	 * @param dataTable the data table interface
	 * @throws SQLException by any error in the result set
	 */
	public BufferRowSource( ResultSet resultSet, Statement statement, ReportDataTable dataTable ) throws SQLException {
		this.dataTable = dataTable;
		filterDiscarded = dataTable.isFiltered();
		int maxBuffer = 0;

		try {
			maxBuffer = dataTable.getDataSet().getSettings().getRowbuffer();
		} catch( ReportException2 ex ) {
		}
		// The reader batch size is a third of the buffer, so at least 3 gives batches of at least
		// 1 row. For example, 300 gives batches of 100.
		if(maxBuffer < 3) {
			maxBuffer = 3;
		}
		fetcher = new ResultSetReader( maxBuffer / 3, dataTable, statement, resultSet);
		columnCount = fetcher.getColumnCount();

		//Start read thread
		dataTable.getEngine().start( fetcher );

		//Data buffer
		buffer = new RowRingBuffer( maxBuffer );
		if(ReportHelper.isDebug()) {
			ReportHelper.debug("BufferRowSource size: "+maxBuffer);
        }
	}

	@Override
	public boolean isFirst() {
		return currentRow == 0;
	}

	@Override
	public boolean isLast() {
		return currentRow == buffer.getLastRow();
	}

	@Override
	public boolean next() {
		//Fetch more rows in the buffer
		if( currentRow > buffer.getFirstRow() + 2 * buffer.size() / 3 || currentRow == buffer.getLastRow()) {
			fetchMore();
            if(ReportHelper.isDebug()) {
         	    ReportHelper.debug("Fetch data. Current row: "+currentRow);
            }
		}

		return currentRow++ < buffer.getLastRow();
	}

	@Override
	public boolean previous() {
		if( currentRow -1 < buffer.getFirstRow() ) {
			ReportHelper.warn("This row is not in buffer");
		}

		// Only rows still in the ring buffer can be reached again.
		return buffer.getFirstRow() < currentRow--;
	}

	@Override
	public void reset() {
		// reset moves to the position before the first row.
		currentRow = -1;
	}

	@Override
	public void setCurrentRow( int rowIndex ) {
		// -1 is accepted without a warning as the position before the first row.
		if((rowIndex < buffer.getFirstRow()||rowIndex > buffer.getLastRow()) && rowIndex != -1) {
			ReportHelper.warn("Row: "+rowIndex+" is not in buffer. Buffer first row: "+buffer.getFirstRow()+", last row: "+buffer.getLastRow());
		}
		this.currentRow = rowIndex;
	}

	@Override
	public int getCurrentRow() {
		return currentRow;
	}

	@Override
	public int getRowCount() {
		return buffer.getLastRow() + 1;
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public Object getValue( final int index, final boolean textmode ) {
		return getObject( index );
	}

	@Override
	public Object getObject( int col ) {
		if( buffer.isEmpty() || currentRow < buffer.getFirstRow() || currentRow > buffer.getLastRow()) {
			return null;
		}
		if( col < 0 || col >= columnCount ) {
			return null;
		}
		Object[] row = buffer.getRow( currentRow );
		return row[col];
	}

	@Override
	public boolean sort() throws ReportException2 {
		return false;
	}

	@Override
	public void removeRows( final int[] delIndex ) {
		//Rows cannot be removed
	}

	@Override
	public byte getFlag( final int dataPos ) {
		// No group breaks are reported, because rows arrive unsorted and unsorted rows are never
		// grouped.
		if( dataPos == 0 ) {
			return 1;
		}
		return 0;
	}

	@Override
	public int getFieldCount() {
		return buffer.getLastRow() + 1;
	}

	@Override
	public void prepareData() throws ReportException2 {
		// do nothing
	}

	/**
	 * Blocks until at least one new row is in the buffer or the end of the data is reached.
	 */
	private void fetchMore() {
		if(fetcher == null) {
			return; //is already closed
		}

		int before = buffer.getLastRow();
		//Fetch batches until an new line is available
		while (buffer.getLastRow() == before) { //hasn't added a row?
			Object[][] batch = null;
			try {
				batch = fetcher.takeBatch();
			} catch( InterruptedException e ) {
                ReportHelper.printStackTrace( e );
			}
			//Test for end of the data
			if(batch == null || batch.length == 0) {
				ReportHelper.info("Data fetched with BufferRowSource. Records:"+fetchedCount+" Discarded:"+discardedCount);
				close();
				return;
			}
			fetchedCount += batch.length;

			ArrayRowSource arrayRowSource = new ArrayRowSource(batch, dataTable);
			// The table is pointed at the batch so the filter is evaluated on batch rows. It is
			// pointed back at this source afterwards.
			dataTable.setSortSpec(arrayRowSource);
			for(int i=0;i<batch.length;i++) {
				if(filterDiscarded) {
					dataTable.selectRow(i+1);
					if(!dataTable.isEmptyData()) {
						buffer.addRow(batch[i]);
					} else {
						discardedCount++;
					}
				} else {
					buffer.addRow(batch[i]);
				}
			}
			dataTable.setSortSpec(this);
		}
	}

	public void close() {
		if(fetcher != null) {
			fetcher.shutdown();
		}
		// After close, fetchMore returns at once and close can be called again.
		fetcher = null;
	}

	@Override
    public ElementList getFields() {
        return null;
    }
}
