package com.inet.report;

/**
 * To set quotes before columnnames
 * eg.: select "XXX" FROM "YYY" .
 *
 */
public class QuotedMetadataSource extends SqlDialect
{
    private static final long serialVersionUID = -8848457970887703322L;

    /**
     * Quote an identifier using the quote character available by getMetaData().getIdentifierQuoteString
     * Every dot separated part is quoted on its own; a double dot is kept between the quoted parts.
     * @param driverData for String.
     * @param ident the simple column name
     * @param assumeSimple if true, the whole identifier is quoted as one part.
     * @return Quoted identifier compatible with SQL92
     */
    @Override
    protected String quoteName(DatabaseTables driverData, String ident, boolean assumeSimple)
    {
        String quote = getIdentifierQuoteString().getIdentifierQuoteString();
        // A null, empty or single-space quote string means the driver does not quote identifiers,
        // so the name is returned unchanged.
        if (quote == null || quote.length() == 0 || quote.equals(" "))
            return ident; // Identifier quoting not supported.
        // With assumeSimple the dots stay inside one quoted part, so a.b gives "a.b".
        if (assumeSimple)
            return quote + ident + quote;
        // Make sure, . is double-quoted
        int len = ident.length();
        final StringBuilder buffer = new StringBuilder(len * 2);
        int start = 0;
        int nextdot;
        // Example with the quote ": a.b gives "a"."b", and a..b gives "a".."b" because the second
        // dot is consumed together with the first.
        do
        {
            nextdot = ident.indexOf('.', start);
            buffer.append(quote);
            if (nextdot != -1)
            {
                buffer.append(ident.substring(start, nextdot));
                buffer.append(quote);
                if (len <= nextdot + 1 || ident.charAt(nextdot + 1) != '.')
                    buffer.append('.');
                else
                {
                    buffer.append("..");
                    nextdot++;
                }
            }
            else
            {
                buffer.append(ident.substring(start));
                buffer.append(quote);
            }
            // After a double dot, nextdot points at the second dot, so the next part starts after
            // both dots.
            start = nextdot+1;
        }
        while (nextdot != -1);
        return buffer.toString();
    }

    /**
     * Quote an identifier using the quote character available by getMetaData().getIdentifierQuoteString
     * In case the (qualified) identifier already includes access paths like table names,
     * they are also quoted, just like for SQL Server.
     * For example with MSSQL server you would get:
     *
     *     [mytable].[mycolumn]
     *
     * @param driverData for String.
     * @param ident The simple column name.
     * @return Well formed, quoted identifier.
     */
    @Override
    public String quoteIdentifier(DatabaseTables driverData, String ident)
    {
        return quoteName(driverData, ident, false);
    }
    

}
