package com.inet.report;

import com.inet.b.User;
import com.inet.b.a.RequestFilter;
import com.inet.lib.layout2.IoUtils;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.Time;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wrapper class for special fields which cannot be instantiated by the user. Only the owner report is permitted to
 * instantiate these fields.
 */
public class SpecialField extends ReportField
{

    /**
     * Date the report is printed.
     */
    public final static int   PRINT_DATE                = 0;

    /**
     * Time the report is printed.
     */
    public final static int   PRINT_TIME                = 1;

    /**
     * Date the report was saved.
     */
    public final static int   MODIFICATION_DATE         = 2;

    /**
     * Time the report was saved.
     */
    public final static int   MODIFICATION_TIME         = 3;

    /**
     * The date of the data.
     */
    public final static int   DATA_DATE                 = 4;

    /**
     * The time of the data.
     */
    public final static int   DATA_TIME                 = 5;

    /**
     * Number of the current record.
     */
    public final static int   RECORD_NUMBER             = 6;

    /**
     * Number of the page the report is on.
     */
    public final static int   PAGE_NUMBER               = 7;

    /**
     * Number of the group the report is on.
     */
    public final static int   GROUP_NUMBER              = 8;

    /**
     * Number of total pages the report has.
     */
    public final static int   TOTAL_PAGE_COUNT          = 9;

    /**
     * Title of the report.
     */
    public final static int   REPORT_TITLE              = 10;

    /**
     * Comment field of the report.
     */
    public final static int   REPORT_COMMENTS           = 11;

    /**
     * Entire record selection statement for the report.
     */
    public final static int   RECORD_SELECTION          = 12;

    /**
     * Entire group selection statement for the report.
     */
    public final static int   GROUP_SELECTION           = 13;

    /**
     * Name of the report file.
     */
    public final static int   FILENAME                  = 14;

    /**
     * Author field of the report.
     */
    public final static int   FILE_AUTHOR               = 15;

    /**
     * Date the report file was created.
     */
    public final static int   FILE_CREATION_DATE        = 16;

    /**
     * Page number and total number of pages the report has (for example: Page 1 of 3).
     */
    public final static int   PAGE_N_OF_M               = 17;

    /**
     * Number of database records selected for the report.
     */
    public final static int   RECORD_COUNT              = 18;

    /**
     * Horizontal page number.
     */
    public final static int   HORIZONTAL_PAGE_NUMBER    = 19;

    /**
     * If the User is logged in, the user login name. If not, an empty string.
     */
    public final static int   CURRENT_USER_NAME         = 20;

    /**
     * Reserved; has no operation name and no value here.
     */
    public final static int   RESERVED                  = 21;

    /**
     * User time zone
     */
    public final static int   CURRENT_USER_TIME_ZONE    = 22;
    
    /**
     * the time zone used to print this report (name, abbreviation, time zone id)
     */
    public final static int   PRINT_TIME_ZONE           = 23;

    /**
     * the time zone of the data for this report (name, abbreviation, time zone id)
     */
    public final static int   DATA_TIME_ZONE            = 24;

    /**
     * the Locale of the report content
     */
    public final static int   CONTENT_LOCALE            = 25;
    
    /**
     * the Locale used to print the SelectionText
     */
    public final static int   SELECTION_LOCALE          = 26;

    int                       operation;

    SpecialField( ReportEngine2 reportDef )
    {
        this.type = 10;
        this.reportDef = reportDef;
    }

    /**
     * @param name
     * @see com.inet.report.SectionItem#setName(String)
     */
    @Override
    public void setName( String name )
    {
        // Every call throws, because the name always comes from the operation.
        throw new IllegalStateException( "A special field does not have a name." );
    }

    /**
     * Returns the name of the operation.
     * 
     * @return string representation of operation.
     */
    public String getOperationName()
    {
        // RESERVED and any unlisted operation fall through to the empty string, so getName also
        // returns "" for them.
        switch( operation ) {
            case PRINT_DATE:
                return "PrintDate";

            case PRINT_TIME:
                return "PrintTime";

            case MODIFICATION_DATE:
                return "ModificationDate";

            case MODIFICATION_TIME:
                return "ModificationTime";

            case DATA_DATE:
                return "DataDate";

            case DATA_TIME:
                return "DataTime";

            case RECORD_NUMBER:
                return "RecordNumber";

            case PAGE_NUMBER:
                return "PageNumber";

            case GROUP_NUMBER:
                return "GroupNumber";

            case TOTAL_PAGE_COUNT:
                return "TotalPageCount";

            case REPORT_TITLE:
                return "ReportTitle";

            case REPORT_COMMENTS:
                return "ReportComments";

            case RECORD_SELECTION:
                return "RecordSelection";

            case GROUP_SELECTION:
                return "GroupSelection";

            case FILENAME:
                return "Filename";

            case FILE_AUTHOR:
                return "FileAuthor";

            case FILE_CREATION_DATE:
                return "FileCreationDate";

            case PAGE_N_OF_M:
                return "PageNOfM";

            case RECORD_COUNT:
                return "RecordCount";

            case HORIZONTAL_PAGE_NUMBER:
                return "HorizontalPageNumber";

            case CURRENT_USER_NAME:
                return "CurrentUserName";

            case CURRENT_USER_TIME_ZONE:
                return "CurrentUserTimeZone";

            case PRINT_TIME_ZONE:
                return "PrintTimeZone";

            case DATA_TIME_ZONE:
                return "DataTimeZone";

            case CONTENT_LOCALE:
                return "ContentLocale";

            case SELECTION_LOCALE:
                return "SelectionLocale";

        }
        // Reached for RESERVED (21) and any value outside 0 to 26.
        return "";
    }

    /**
     * Defines what operation to perform.
     */
    public enum SpecialFieldType{

        /**
         * Date the report is printed.
         */
        PrintDate( PRINT_DATE ),

        /**
         * Time the report is printed.
         */
        PrintTime( PRINT_TIME ),

        /**
         * Date the report was saved.
         */
        ModificationDate( MODIFICATION_DATE ),

        /**
         * Time the report was saved.
         */
        ModificationTime( MODIFICATION_TIME ),

        /**
         * The date of the data.
         */
        DataDate( DATA_DATE ),

        /**
         * The time of the data.
         */
        DataTime( DATA_TIME ),

        /**
         * Number of the current record.
         */
        RecordNumber( RECORD_NUMBER ),

        /**
         * Number of the page the report is on.
         */
        PageNumber( PAGE_NUMBER ),

        /**
         * Number of the group the report is on.
         */
        GroupNumber( GROUP_NUMBER ),

        /**
         * Number of total pages the report has.
         */
        TotalPageCount( TOTAL_PAGE_COUNT ),

        /**
         * Title of the report.
         */
        ReportTitle( REPORT_TITLE ),

        /**
         * Comment field of the report.
         */
        ReportComments( REPORT_COMMENTS ),

        /**
         * Entire record selection statement for the report.
         */
        RecordSelection( RECORD_SELECTION ),

        /**
         * Entire group selection statement for the report.
         */
        GroupSelection( GROUP_SELECTION ),

        /**
         * Name of the report file.
         */
        FileName( FILENAME ),

        /**
         * Author field of the report.
         */
        FileAuthor( FILE_AUTHOR ),

        /**
         * Date the report file was created.
         */
        FileCreationDate( FILE_CREATION_DATE ),

        /**
         * Page number and total number of pages the report has (for example: Page 1 of 3).
         */
        PageNOfM( PAGE_N_OF_M ),
        
        /**
        * Page number and total number of pages the report has (for example: Page 1 of 3).
        */
       PageNofM( PAGE_N_OF_M ),

        /**
         * Number of database records selected for the report.
         */
        RecordCount( RECORD_COUNT ),
        
        /**
         * Horizontal page number.
         */
        HorizontalPageNumber( HORIZONTAL_PAGE_NUMBER ),
        
        /**
         * If the User is logged in, the user login name. If not, an empty string.
         */
        CurrentUserName( CURRENT_USER_NAME ),        

        /**
         * User time zone
         */
        CurrentUserTimeZone( CURRENT_USER_TIME_ZONE ),
        
        /**
         * the time zone used to print this report
         */
        PrintTimeZone( PRINT_TIME_ZONE ),
        
        /**
         * the time zone of the data for this report
         */
        DataTimeZone( DATA_TIME_ZONE ),
        
        /**
         * the Locale of the report content
         */
        ContentLocale( CONTENT_LOCALE ),
        
        /**
         * the Locale used to print the SelectionText
         */
        SelectionLocale( SELECTION_LOCALE );

        /**
         * The id is the matching int constant, not the ordinal. Both PageNOfM and PageNofM carry
         * id 17, so every later ordinal is shifted by one. For example, RecordCount has ordinal 18
         * but id 18 only by coincidence of the shift, and SelectionLocale has ordinal 26 with id
         * 26 because RESERVED (21) has no constant. Map between the two through getID, never
         * through ordinal().
         */
        private int id;

        private SpecialFieldType( int id )
        {
            this.id = id;
        }

        /**
         * @return the id
         */
        int getID()
        {
            return id;
        }

    }

    /**
     * Set the operation.
     * 
     * @param op the operation. See SpecialFieldType.
     * @see SpecialField.SpecialFieldType
     */
    public void setOperation( int op )
    {
        // Stored as given; an unknown value gives an empty name and the "Unknown SpecialField"
        // value.
        operation = op;
    }

    /**
     * Returns the operation.
     * 
     * @return the operation.
     * @see SpecialField.SpecialFieldType
     */
    public int getOperation()
    {
        return operation;
    }

    /**
     * @param i
     * @return ReportField[]
     * @see com.inet.report.ReportField#getChildren(int)
     */
    @Override
    ReportField[] getChildren( int i )
    {
        return new SpecialField[i];
    }

    /**
     * Writes the field data bound ReportField attributes.
     * 
     * @param writer the PrintWriter
     * @param dom the output mode
     * 
     * @see com.inet.report.ReportField#writeContent(PrintWriter, int)
     */
    @Override
    protected void writeContent( PrintWriter writer, int dom )
    {
        StringBuilder builder = new StringBuilder();
        // Only the operation is persisted; a special field carries no other state.
        ReportXmlWriter.appendValueElement( builder, dom, "Operation", ReportXmlWriter.intToString( operation ) );
        if( builder.length() > 0 )
            writer.print( builder );
    }

    /**
     * Reads field attributes from xml reference
     * 
     * @param emlCode the kind of attribute
     * @param s The String with attribute value
     * @param col The current ReportTable
     * @see com.inet.report.ReportField#applyAttribute(int, String, ReportXmlReader)
     */
    @Override
    final void applyAttribute( int emlCode, String s, ReportXmlReader col )
    {
        switch( emlCode ) {
            case 176:
                // Non-numeric text throws NumberFormatException.
                operation = Integer.parseInt( s );
                break;

            default:
                super.applyAttribute( emlCode, s, col );
                break;
        }
    }

    /**
     * Create a unique name for this field.
     * 
     * @return the qualified name
     */
    @Override
    public String getQualifiedName()
    {
        // The name depends only on the operation, so all special fields of one kind share it. For
        // example, PAGE_NUMBER gives "Specialfield:7".
        return "Specialfield:" + operation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof SpecialField ) {
            // Two special fields are equal only if the base comparison matches and they have the
            // same operation.
            if( super.equals( obj ) && operation == ( (SpecialField)obj ).operation ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see com.inet.report.ReportField#getName()
     */
    @Override
    public String getName()
    {
        // very special case, the name of it is the same as the operation type
        return getOperationName();
    }

    /**
     * @see com.inet.report.ReportField#getValue()
     */
    @Override
    /*package-private*/Object getValue() throws ReportException2
    {
        // The data cursor is fetched up front for every operation, including those that do not use
        // it.
        SortedReportData rrh = reportDef.getDataCursor();
        switch( operation ) {
            case PRINT_DATE:
                // Print date and data date both come from the report's creation time and are
                // returned as java.sql.Date.
                return new Date( reportDef.getCreationDate().getTime() );
            case DATA_DATE:
                return new Date( reportDef.getCreationDate().getTime() );
            case DATA_TIME:
                return new Time( reportDef.getCreationDate().getTime() );
            case MODIFICATION_DATE:
                return new Date( reportDef.getVariableStore().getModified().getTime() );
            case MODIFICATION_TIME:
                return new Time( reportDef.getVariableStore().getModified().getTime() );
            case PRINT_TIME:
                return new Time( reportDef.getCreationDate().getTime() );
            case RECORD_NUMBER:
                return new Integer( rrh.getColumnCount() );
            case PAGE_NUMBER:
                return new Integer( reportDef.pageWidth - reportDef.pageHeight );
            case GROUP_NUMBER:
                return new Integer( rrh.getPageCount() );
            case TOTAL_PAGE_COUNT:
                // The total page count can only be read after initialization; before that
                // TotalPageCountException is thrown.
                if( !reportDef.isInitialized() )
                    throw new TotalPageCountException( reportDef );
                return new Integer( reportDef.getPageOffset() );
            case REPORT_TITLE:
                return reportDef.getVariableStore().getReportTitle();
            case REPORT_COMMENTS:
                return reportDef.getVariableStore().getComments();
            case RECORD_SELECTION:
                return reportDef.getReportHeaderSection() != null ? reportDef.getReportHeaderSection().getIdentifier()
                                                                  : null;
            case GROUP_SELECTION:
                return reportDef.getReportFooterSection() != null ? reportDef.getReportFooterSection().getIdentifier()
                                                                  : null;
            case FILENAME:
                try {
                    // If the base URL cannot be turned into a file name, the raw file part of the
                    // URL is returned instead.
                    return IoUtils.getFileName( reportDef.baseUrl );
                } catch( IllegalArgumentException e ) {
                    return reportDef.baseUrl.getFile();
                }
            case FILE_AUTHOR:
                return reportDef.getVariableStore().getAuthor();
            case FILE_CREATION_DATE:
                return new Date( reportDef.getVariableStore().getCreated().getTime() );
            case PAGE_N_OF_M:
                // needs the total page count too, so it waits for it like TOTAL_PAGE_COUNT
                if( !reportDef.isInitialized() )
                    throw new TotalPageCountException( reportDef );
                return reportDef.getPageOfText();
            case RECORD_COUNT:
                return new Integer( rrh.getRowCount() );
            case HORIZONTAL_PAGE_NUMBER:
                return new Integer( 1 );    // always the first horizontal page
            case CURRENT_USER_NAME:
                User user = RequestFilter.getCurrentUser();
                // Without a logged-in user this yields an empty string, never null.
                return ( user != null ? user.getName() : "" );
            case CURRENT_USER_TIME_ZONE:
                // Always an empty string.
                return "";
            case PRINT_TIME_ZONE:
            case DATA_TIME_ZONE:
                // Uses the JVM default time zone, with daylight time taken at the report's
                // creation date. For example, with the default zone UTC and an English locale the
                // result is "UTC, Coordinated Universal Time, UTC". Print and data time zone give
                // the same text.
                TimeZone tz = TimeZone.getDefault();
                boolean inDST = tz.inDaylightTime( reportDef.getCreationDate() );
                StringBuilder buf = new StringBuilder( tz.getDisplayName( inDST, TimeZone.SHORT, reportDef.locale ) );
                buf.append( ", " ).append( tz.getDisplayName( inDST, TimeZone.LONG, reportDef.locale ) );
                buf.append( ", " ).append( tz.getID() );
                return buf.toString();
            case CONTENT_LOCALE:
                return reportDef.locale;
            case SELECTION_LOCALE:
                // Falls back to the JVM default locale when the report has no default locale of
                // its own.
                return reportDef.defaultLocale == null ? Locale.getDefault() : reportDef.defaultLocale;
        }
        // Unknown operations, including RESERVED, yield a text rather than an exception. For
        // example, operation 21 gives "Unknown SpecialField: 21".
        return "Unknown SpecialField: " + operation;
    }

}
