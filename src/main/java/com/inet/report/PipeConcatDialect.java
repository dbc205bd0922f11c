/*
 * Produces SQL for databases that join strings with "||", use AS before aliases, and take up to
 * 200 characters per identifier. Dotted names are quoted one part at a time, leaving the first
 * part bare. Dates, times and timestamps are built by joining their parts with || and then casting
 * or parsing the string. Conversion to double or decimal is refused with an exception instead of
 * producing SQL.
 */
package com.inet.report;

/**
 * A {@link SqlDialect} that concatenates values with <code>||</code>.
 */
public class PipeConcatDialect extends SqlDialect
{

    /**
     * Serial version.
     */
    private static final long serialVersionUID = -7321909556334306435L;

    /**
     * Creates a new instance of <code>PipeConcatDialect</code>.
     */
    public PipeConcatDialect()
    {
        // Aliases are written with the AS keyword.
        getCapabilities().setAliasToken( "AS",
                 false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatName( DatabaseTables tables,
                        String s )
    {
        // A missing, empty or single-space quote string means names are returned exactly as given.
        String quote = getCapabilities().getIdentifierQuoteString();
        if( quote == null || quote.length() == 0 || quote.equals( " " ) )
        {
            return s;
        }

        int firstIndex = 0;
        int lastIndex;
        boolean firstPass = true;
        int len = s.length();
        // Room for twice the input length, which leaves space for the quote marks added around
        // each part.
        StringBuilder buffer = new StringBuilder( len << 1 );

        // Splits at each dot. The first part stays unquoted and each later part is wrapped in
        // quotes. With a quote of ", "db.sch.tab" becomes db."sch"."tab".
        do
        {
            lastIndex = s.indexOf( '.',
                                   firstIndex );

            // Opening quote for every part after the first; the first part is never quoted.
            if( !firstPass )
            {
                buffer.append( quote );
            }
            if( lastIndex != -1 )
            {
                buffer.append( s.substring( firstIndex,
                                            lastIndex ) );
                if( !firstPass )
                {
                    buffer.append( quote );
                }
                else
                {
                    firstPass = false;
                }
                // Two dots in a row (an empty middle part) are copied as "..", and the scan jumps
                // past both. For example "db..tab" becomes db.."tab". The continue skips the index
                // update below, because firstIndex has already been moved.
                if( len > lastIndex + 1 && s.charAt( lastIndex + 1 ) == '.' )
                {
                    buffer.append( "..", 0, 2 );
                    firstIndex = lastIndex + 2;
                    continue;
                }
                else
                {
                    buffer.append( '.' );
                }
            }
            else
            {
                buffer.append( s.substring( firstIndex ) );
                if( !firstPass )
                {
                    buffer.append( quote );
                }
            }
            // Moves the search past the single dot just handled; when no dot was found, lastIndex
            // is -1 and the loop ends.
            firstIndex = lastIndex + 1;

        } while( lastIndex != -1 );

        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxIdentifierLength()
    {
        // Identifiers may be up to 200 characters long.
        return 200;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConcatOperator()
    {
        return "||";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String combineSql( Object num1,
                        Object num2 )
    {
        // If either operand is a String, both are joined with || using their string forms, so "a"
        // and 1 give a||1; all other pairs go to the base class.
        if( num1 instanceof String || num2 instanceof String )
        {
            // concatenate the values as strings
            return num1 + "||" + num2;
        }
        return super.combineSql( num1,
                           num2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String buildDate( String year,
                        String month,
                        String day )
    {
        // The parts are joined with '/' separators and cast; the arguments y, m, d give
        // cast(y||'/'||m||'/'||d as date) with a trailing space.
        return "cast(" + year + "||'/'||" + month + "||'/'||" + day + " as date) ";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String buildTime( String hour,
                        String minute,
                        String second )
    {
        // Same pattern as buildDate, with ':' separators and a cast to time.
        return "cast(" + hour + "||':'||" + minute + "||':'||" + second + " as time) ";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String timestampFunction( String year,
                        String month,
                        String day,
                        String hour,
                        String minute,
                        String second )
    {
        // Time parts are also separated by '/', with one space between the date and the time,
        // matching the format mask 'YYYY/mm/dd HH24/MI/SS' given to to_timestamp.
        return "to_timestamp(" + year + "||'/'||" + month + "||'/'||" + day + "|| ' ' || " + hour + "||'/'||" + minute + "||'/'||"
                + second + ",'YYYY/mm/dd HH24/MI/SS')";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toChar( String col ) throws ReportException2
    {
        // Converts the column through a named character-set conversion instead of a plain cast.
        return "convert(" + col + " using iso_8859_1_to_utf_8)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toDouble( String col ) throws ReportException2
    {
        // No SQL is produced; the caller gets a ReportException2 with code 150.
        throw new ReportException2( "Not Executable on Database.", 150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toDecimal( String col ) throws ReportException2
    {
        // This always throws, like toDouble.
        throw new ReportException2( "Not Executable on Database.", 150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String booleanLiteral( boolean b )
    {
        // Booleans are written as the bare keywords true and false.
        if( b )
        {
            return "true";
        }
        return "false";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatPattern( String select,
                        boolean not )
    {
        if( not )
        {
            // The parentheses make NOT apply to the whole expression, so "a like 'x%'" becomes NOT
            // (a like 'x%').
            return "NOT (" + select + ')' ;
        }
        return select;
    }

}
