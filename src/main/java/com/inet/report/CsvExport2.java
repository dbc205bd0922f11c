/*
 * Exports a report as delimited text, or as fixed-width text when column widths are configured.
 * initLayout reads the document properties, sets up the encoder and column layout, and writes the
 * optional header. During rendering, beforeElement and measureNativeField load field values into
 * GroupField columns, and a finished row is written to a row buffer and then to the output.
 * finishData writes the last row and hands the whole output to writePageBuffer. Only the engine
 * with id 0 writes the file; instances made by newInstance write to throwaway buffers.
 */
package com.inet.report;

import com.inet.lib.collections.CharBytesCache;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.Chunk2;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.StateBase;
import com.inet.report.grouping.GroupField;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class is used to export a {@link ReportEngine} to a CSV (Comma Separated
 * Values) byte array.
 * 
 */
public class CsvExport2 extends ReportEngine2
{

    private static final boolean enabled = true;

    static final long serialVersionUID = 271649612102L;

    private static final String defaultCodePage = "Cp1252";
    private static final char blankChar = ' '; //$NON-NLS-1$

    /**
     * Marks a width as unset: such a field is not padded or truncated, and mergeWidths replaces it
     * with the collector's default.
     */
    private static final int noWidth = -1;

    private static final String columnNamesKey = "columnnames";
    private static final String lineSeparator = "\r\n";//system independent to end line
    private byte[] lineSeparatorBytes=lineSeparator.getBytes();

    /**
     * Non-null only when the "colswidth" property is set, which switches every write path to
     * fixed-width mode: no quotes and no delimiters.
     */
    private List<Integer> columnWidths;

    private List<Integer> defaultWidths;

    private List<GroupField> columns=new ArrayList<GroupField>();

    /**
     * The data-cursor value that identifies the row being collected; a GroupField whose row equals
     * it already holds this row's value.
     */
    private int lastRow;

    private boolean inRow;

    /**
     * Column index of the previous element; a new element at the same or a lower index means a new
     * row started.
     */
    private int lastColumnIndex = -1;

    /**
     * Set by onPageBuffer; initLayout then writes the edition name as a single row before the
     * header.
     */
    private boolean pendingFlush =false;

    private char quoteChar='"'; //$NON-NLS-1$

    private boolean quoteEnabled=true;

    private char delimiter=','; //$NON-NLS-1$

    private OutputBuffer output = new OutputBuffer();

    private OutputBuffer rowBuffer = new OutputBuffer();

    /**
     * Set only when a non-empty field is written; flushRow drops rows that hold nothing but
     * delimiters or blanks.
     */
    private boolean rowHasData;

    private boolean writeHeader=true;

    private transient CharBytesCache encoder;

    private List<ReportContainer> columnList;

	private com.inet.report.grouping.GroupCollector layout;

    private int currentColumn;

    private ReportContainer currentCell;

	private CsvExport2(ReportEngine2 parentEngine)
    {
    	super(parentEngine);
    }

	public CsvExport2(ReportEngine document)
    {
        setDocument(document);
    }


	private void prepareLayout()
	{
		// A non-null defaultWidths list makes the collector record its default widths, which
		// mergeWidths uses to fill the gaps in the user's widths.
		if(columnWidths!=null)
		{
			defaultWidths=new ArrayList<Integer>();
		}
		layout=new com.inet.report.grouping.GroupCollector(this, columns, getGroups(), defaultWidths);
		layout.collectItems();
		columnList=layout.getVisibleItems();
		if(columnWidths!=null)
		{
			mergeWidths(columnWidths, defaultWidths);
		}
	}

	@Override
	protected void beforeElement(SectionLayout l, int index)
	{
		// Elements outside every group item return -1 and clear inRow, so measureNativeField
		// ignores their fields.
		super.beforeElement(l, index);
		ReportContainer section = l.getReportElement();
		int column = columnIndex(section);
		if (column==-1)
		{
			//do nothing. The element is not in a group item.
			inRow=false;
			return;
		}
		int rowIndex = getDataCursor().getColumnCount();
		int lastCol=currentRowIndex();
		// A new row is detected only when the cursor value has grown and the column index has
		// wrapped, e.g. from column 3 back to 0. In that case the buffered row is written before
		// lastRow moves on.
		if (rowIndex>lastRow)
		{
			if(lastRow!=0&&column<=lastColumnIndex)
			{
				//new row
				writeRows(lastCol);
			}
			lastRow=rowIndex;
			rowBuffer.reset();
		}
		inRow=true;
	    lastColumnIndex=column;
		currentCell=section;
	    currentColumn=0;
	}

	@Override
	protected void drawElement(SectionLayout l, int x, int y)
	{
	}

	@Override
	protected void afterElement(SectionLayout l, int index)
	{
	}

	private int columnIndex(SectionContainer section)
    {
	    if (columnList == null)
	    {
	        return -1;
	    }
	    return columnList.indexOf(section);
    }

	@Override
	protected void initLayout() throws ReportException2
	{
		setInitialized(true);
		setPageOffset(1);
		disableRowLimits();
		// Sub-engines never write text, so only the main engine needs an encoder; it must exist
		// before any header is escaped.
		if (id==0)//the engine writing the file? get the code page
		{
			initEncoder();
		}
		try
		{
			if (getDocument().getProperties()!=null)
			{
				String s=getDocument().getProperties().getProperty("delimiter");
				if (s!=null)
				{
					// An empty "delimiter" value means a blank delimiter, while an empty
					// "quotechar" turns quoting off entirely.
					if (s.length() !=0)
					{
						setDelimiter(s.charAt(0));
					}else
					{
						setDelimiter(blankChar);
					}
				}
				s=getDocument().getProperties().getProperty("quotechar");
				if (s!=null)
				{
					if (s.length() !=0)
					{
						setQuoteChar(s.charAt(0));
					}else
					{
						quoteEnabled=false;
					}
				}
				lineSeparatorBytes=getDocument().getProperties().getProperty("line.separator",lineSeparator).getBytes();
				if("false".equals(getDocument().getProperties().getProperty(columnNamesKey)))
				{
					writeHeader=false;
				}
				// Example: "5,,x,-3" gives [5, -1, -1, -1], because blank entries, unparsable
				// entries and negative entries all become noWidth.
				s = getDocument().getProperties().getProperty("colswidth");
				if (s!= null)
				{
					String[] widths = s.split(",");
					int count = widths.length;
					columnWidths = new ArrayList<>(count);
					for (int i = 0; i < count; i++)
					{
						s = widths[i].trim();
						if (s.length() == 0)
							columnWidths.add(Integer.valueOf(noWidth));
						else
						{
							try
							{
								int w = Integer.parseInt(s);
								if (w < 0 && ReportHelper.isError())
									ReportHelper.error("data export: default width can not be negative: " + w);
								if (w < 0)
									w = noWidth;
								columnWidths.add(Integer.valueOf(w));
							}
							catch (NumberFormatException nfe)
							{
								if (ReportHelper.isError())
									ReportHelper.error("csv export: default width can not be determined: " + nfe.getMessage());
								columnWidths.add(Integer.valueOf(noWidth));
							}
						}
					}
				}
			}
			else
				ReportHelper.warn("data export: user properties has not been set");
		}
		catch (Throwable e)
		{
			ReportHelper.warn("data export properties could not set");
			ReportHelper.printStackTrace(e);
		}
		if (columnWidths != null)
		{
			int[] defaultWidths = new int[columnWidths.size()];
			for (int i=0;i<columnWidths.size();i++)
			{
				defaultWidths[i] = columnWidths.get(i);
			}
			CsvExport.checkTotalWidth(defaultWidths);
		}
		// The properties must be parsed first, because prepareLayout checks columnWidths. The
		// header must come after, because it iterates the columns list handed to the collector.
		if (id==0)
		{
			prepareLayout();
		}
		if (pendingFlush)
		{
			writeField(rowBuffer, LicenseManager.getInstance().getEditionName(),-1);
			flushRow();
		}
		if (writeHeader)
		{
			writeHeaderRow();
		}

	}

	@Override
	protected void initData() throws ReportException2
	{
	}

	private void disableRowLimits() throws ReportException2
    {
	    getDataContext().setPageHeight(Integer.MAX_VALUE);
	    getDataContext().setPageWidth(Integer.MAX_VALUE);

    }

	@Override
	protected boolean allowsOverflow()
	{
		return true;
	}

	@Override
	public boolean isDataMode()
	{
		return false;
	}

	@Override
	protected boolean isPrintable(FormatProperties fp)
	{
		return true;
	}

	@Override
	protected void renderWatermark(OutputBuffer os)
	{
	}

	@Override
	protected int measureTable(DisplayCell section, int baseline)
	{
		return 0;
	}


	private void writeHeaderRow()
	{
		if (!writeHeader)
		{
			return;
		}
    	int cn;
        // Header cells use columnWidth with 11, so an unset width falls back to
        // defaultWidthFor(11), which is 8.
        cn=columns.size();
        for(int i=0;i<cn;i++)
        {
        	GroupField gf = columns.get(i);
        	int cw=-1;
        	if (columnWidths != null)
        		cw = columnWidth(i, 11);
        	writeColumn(gf, true, cw);
        }
        flushRow();
	}
	void writeColumn(GroupField gf, boolean header, int maxLength)
	{
		String s = null;
		if (header)
		{
			s =gf.getFieldName();
			if (s == null)
				s = ""; //$NON-NLS-1$
			else
				rowHasData=true;
			// Dots in field names become underscores, e.g. "Orders.Id" is written as "Orders_Id".
			s = s.replace('.', '_');
		}
		else
			s = gf.getValue();
		writeField(rowBuffer, s, maxLength);
	}

	private void writeField(OutputBuffer os, String s, int maxLength)
	{
        // In fixed-width mode every field, even null, is padded to its width, so columns stay
        // aligned; an empty result writes nothing.
        if (columnWidths != null && maxLength != noWidth)
        	s = padOrTruncate(s, maxLength);
		if (s!=null&&s.length() !=0)
		{
			if (quoteEnabled && columnWidths == null)
				os.write(quoteChar);
			writeEscaped(os, s);
			if (quoteEnabled && columnWidths == null)
				os.write(quoteChar);
			rowHasData=true;
		}
        if (columnWidths == null)
        	os.write(delimiter);
	}

	private void writeEscaped(OutputBuffer os, String s)
	{
		if (s == null) return;
		int cn=s.length();
		for(int i=0;i<cn;i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '\n':
				case '\r':
					os.write(' ');
					break;
				// The case falls through to default: the raw quote written here plus the encoded
				// one from default give a doubled quote. For a custom quoteChar, the check in
				// default doubles it instead.
				case '"':
					// a quote is doubled: raw quote here, the encoded one follows
					os.write('"');
				default:
				{
					if (quoteEnabled && columnWidths == null && ch == quoteChar && ch != '"')
						os.write(quoteChar);
					// A zero char is dropped; every other char goes through the code-page encoder.
					if (ch > 0) // do not encode \0
					{
						os.write(encoder.encode(ch));
					}
				}
			}
		}
	}
	private void initEncoder()
	{
		if (encoder != null)
			return;
		// Tries the "encoding" property, then file.encoding, then Cp1252, and throws
		// IllegalArgumentException only if all three fail.
		Properties p = getDocument().getProperties();
		String defCP = System.getProperty("file.encoding"); //$NON-NLS-1$
		String cpName = defCP;
		if (p != null)
			cpName = p.getProperty("encoding", defCP); //$NON-NLS-1$
		try
		{
			encoder = new CharBytesCache(cpName);
		}catch(UnsupportedEncodingException uee)
		{
			ReportHelper.error("csv export: code page is not supported: "+cpName);
			try
			{
				encoder = new CharBytesCache(defCP);
			}catch(UnsupportedEncodingException uee2)
			{
				ReportHelper.error("csv export: code page is not supported: "+defCP);
				try
				{
					encoder = new CharBytesCache(defaultCodePage);
				}catch(UnsupportedEncodingException uee3)
				{
					throw new IllegalArgumentException("default code page "+defaultCodePage+" id not supported");
				}
			}
		}
		if (ReportHelper.isInfoEnabled())
			ReportHelper.info("csv export: code page = "+cpName);
	}

	@Override
	protected void drawShape(int xPos, int yPos, int width, int height, LineElement shape, boolean vertical)
	{
	}

	void writeRows(int lastCol2)
	{
        int cn;
        // Any partial content in the row buffer is discarded; the row is rebuilt from the
        // GroupField values.
        rowBuffer.reset();
        SortedReportData cursor = getDataCursor();
		if (cursor.getRowCount()!=0)
        {
			int cc = cursor.getColumnCount();
			// Points the cursor at the collected row so the columns not yet loaded (from lastCol2
			// on) are read from it. Afterwards the cursor is set back to the value read before.
			cursor.selectRow(lastRow);
			inRow=true;
	        cn=columns.size();
	        for(int i=lastCol2;i<cn;i++)
	        {
	        	GroupField gf = columns.get(i);
	        	loadCell(gf);
	        }
	        for(int i=0;i<cn;i++)
	        {
	        	GroupField gf = columns.get(i);
	        	int cw=-1;
	        	if (columnWidths != null)
	        		cw = columnWidths.get(i).intValue();
	        	writeColumn(gf, false, cw);
	        }
			cursor.selectRow(cc);
        }
		// The separator is written even when the cursor has no rows, unlike flushRow, which skips
		// rows without data.
		trimTrailingDelimiter(rowBuffer);
		rowBuffer.writeTo(output);
		output.write(lineSeparatorBytes);
	}

	/**
	 * Removes a delimiter at the end of the buffer content.
	 *
	 * @param buf the buffer to trim
	 */
	private void trimTrailingDelimiter(OutputBuffer buf)
	{
		if(buf == null) return;
		if(buf.size() == 0) return;
		byte[] bytes = buf.getBuffer();
		int len = buf.size();
		// Only one trailing delimiter byte is removed, e.g. "a","b", becomes "a","b".
		if(bytes[len - 1] == delimiter)
			buf.setLength(len - 1);
	}


	@Override
	protected int measureLabel(TextElement2 element, int width)
	{
		return 0;
	}

	@Override
	protected int measureNativeField(TextElement te,int y)
	{
		if (id>0)
		{
			return 0;
		}
		if (!inRow)
		{
			return 0;
		}
		// Each native field carries a ColumnRef that names its GroupField index; a field already
		// loaded for lastRow is not evaluated again.
		com.inet.report.grouping.ColumnRef ref = (com.inet.report.grouping.ColumnRef)te.getUserObject();
		if(ref.isSkip())
		{
			return 0;
		}
		int index = ref.getGroupIndex();
		GroupField gf = columns.get(index);
		if(gf.getRow()==lastRow)
		{
			return 0;
		}
		loadCell(gf);
		this.currentColumn=index;
		return 0;
	}


	private void fillValue(TextElement te, GroupField gf)
	{
		Object value;
		String text;
		try
		{
			ReportField rf = te.getSection();
			// An element that was already measured reuses its stored text; otherwise the group
			// value is read, passed through the manual format formula and formatted unless it is
			// already a String.
			if(!te.measured)
			{
				value = getDataCursor().getGroupValue(false, rf);
				value = FormulaValueHelper.getFormObjectIfEnabled(te.getManualFormatFormula(), value, te.getSection());
				if(value==null)
				{
					text=null;
				}else if(value instanceof String)
				{
					text = (String) value;
				}else
				{
					text=te.formatValue(this, value);
				}
			}
			else
			{
				value = text=te.text;
			}
		}
		catch(Throwable t)
		{
			ReportHelper.printStackTrace(t);
			// On failure the exception message becomes the cell value, so the export goes on with
			// that text in the cell.
			value=text=String.valueOf(t.getMessage());
			getDocument().setFileKey(text);
		}
		gf.setValue(text, value);
		gf.setRow(lastRow);
	}

	@Override
	protected int measureNoteRow(RowSource table, int y)
	{
		return 0;
	}

	@Override
	protected int measureTableRow(RowSource table, int y)
	{
		return 0;
	}

	@Override
	protected int measureChart(JFreeChartElement chart)
	{
		return 0;
	}
	@Override
	public ReportEngine2 newInstance()
	{
		return new CsvExport2(this);
	}

	@Override
	protected void writePage(boolean filterOnly) throws ReportException2
	{
		// The main engine collects everything in output and writes it once in finishData.
		if (id == 0)
		{
			//write at the end
		} else
		{
			//write it to a bytearray
			writePageBuffer(new OutputBuffer(), getYPosition());

		}
	}

	@Override
	protected void finishData() throws ReportException2
	{
		if (id != 0)
			return;
		int cc = currentRowIndex();
		writeRows(cc);
		// An export with no content still produces one line separator, so the written buffer is
		// never empty.
		if(output.size()==0)
		{
			output.write(lineSeparatorBytes);
		}
		writePageBuffer(output,0);
		// output is cleared after the final write, so any later write to it would fail.
		output = null;
	}

	@Override
	protected void renderSubreport(ReportEngine2 group, ChartGroup chart, int xPos, boolean clearBackground, byte[] bgColor)
	{
	}

	@Override
	protected void drawTextRect(int x, int y, int pxWidth, int pxHeight, AbstractSection field, boolean clearBackground)
	{
	}

	@Override
	protected StateBase createState()
	{
		return new CsvExportState();
	}

	@Override
	protected void onStateSaved(StateBase s)
	{
		CsvExportState st = (CsvExportState) s;
		st.bufferLength = footerElements.size();
	}

	@Override
	protected void onStateRestored(StateBase s)
	{
		CsvExportState st = (CsvExportState) s;
		// The saved length may only shrink the footer buffer; a saved length larger than the
		// current size cannot be restored.
		if (st.bufferLength > footerElements.size()) {
			throw new RuntimeException("restore impossible, data lost");
		}
		footerElements.setLength(st.bufferLength);
	}

	@Override
	protected boolean canRestore()
	{
		return false;
	}

	static class CsvExportState extends StateBase
	{
		static final long serialVersionUID = 271649332102L;

		private int bufferLength;
	}

	private void setDelimiter(char a_delimiter)
	{
		delimiter = a_delimiter;
	}
	private void setQuoteChar(char a_c)
	{
		quoteChar=a_c;
	}

	@Override
	protected void onPageBuffer(OutputBuffer pageBuffer)
	{
		pendingFlush=true;
	}

	@Override
	public void drawBackground(Chunk2 chunk, int xPos, int baseLine, int x2Pos)
	{
	}

	private void mergeWidths(List<Integer> opt, List<Integer> def)
	{
		// Example: opt [5, -1] and def [8, 10, 6] become [5, 10, 6]. Unset entries take the
		// default, and extra defaults are appended.
		int position = Math.min(opt.size(), def.size());
		for (int i = 0; i < position; i++) 
		{
			Integer defWidth = def.get(i);
			if(opt.get(i) == null || opt.get(i) == noWidth)
				opt.set(i, defWidth);
		}
		for (int i = position; i < def.size(); i++) 
		{
			opt.add(def.get(i));
		}
	}

	private int columnWidth(int i, int defWidth)
	{
		// An index past the configured list or an unset width falls back to defaultWidthFor.
		if (i < columnWidths.size())
		{
			int w = columnWidths.get(i).intValue();
			if (w != noWidth)
				return w;
		}
		return defaultWidthFor(defWidth);
	}

	private String padOrTruncate(String str, int maxLen)
	{
		int len = str != null?str.length():0;
		// Example: "abc" with width 5 becomes "abc" plus two blanks, "abcdef" with width 4 becomes
		// "abcd", and null pads to all blanks.
		if (maxLen > len)
		{
			StringBuilder sb;
			if (str != null)
				sb = new StringBuilder(str);
			else
				sb = new StringBuilder();
			for (int i = 0; i < maxLen-len; i++) {
				sb.append(blankChar);
			}
			return sb.toString();
		}
		else if (maxLen < len)
		{
			return str.substring(0, maxLen);
		}
		else
			return str;
	}

	private void flushRow()
	{
		// The buffer is cleared only when the row is written; rowHasData is reset in every case.
		if (rowBuffer != null && rowBuffer.size()>0&&rowHasData)
		{
			trimTrailingDelimiter(rowBuffer);
			rowBuffer.writeTo(output);
			rowBuffer.setLength(0);
			output.write(lineSeparatorBytes);
		}
		rowHasData=false;
	}

	/**
	 * Returns the default column width for the given value type.
	 */
	public static int defaultWidthFor(int defWidth)
	{
		// Any value not listed below gives 8, e.g. 11 gives 8 and 15 gives 21.
		int w = 8;
		switch (defWidth)
		{
			case 6:
				w = 10;
				break;
			case 7:
				w = 11;
				break;
			case 8:
				w = 6;
				break;
			case 9:
				w = 11;
				break;
			case 10:
				w = 9;
				break;
			case 15:
				w = 21;
				break;
			default:
				break;
		}
		return w;
	}


	private void loadCell(GroupField gf)
	{
		if (gf.getRow() == lastRow)
			return;
        List items = gf.getItems();
        String value=null;
        if(items.size()>0)
        {
        	// only the first item of the column is evaluated
        	TextElement te=(TextElement)items.get(0);
        	fillValue(te, gf);
        	value = gf.getValue();
        }
        // A null or empty value is stored as "", so writeField emits only the delimiter for it.
        if (value == null || value.length()==0)
        {
			gf.setRow(lastRow);
			gf.setValue("", value);
        }
        gf.setRow(lastRow);
	}

	@Override
	protected boolean usesVisitors()
	{
		return false;
	}
	private int currentRowIndex()
	{
		int counter=0;
		// Returns one past the current column, capped by the end of the current cell's item group.
		// It returns 0 when no cell has been seen yet.
		int lastCol=currentColumn+1;
		if(currentCell!=null)
		{
			counter=layout.getItemGroupEnd(currentCell);
		}
		lastCol=Math.min(counter, lastCol);
		return lastCol;
	}
}
