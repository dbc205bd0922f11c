/*
 * Holds a fixed array of words and gives its length and contents; the array is not copied, so
 * changes by the caller show through.
 */
package com.inet.report;

/**
 * The words that the generated names of fields are built from, for example the names of the summary operations in
 * "Sum Amount,Region", in the order they are looked for in a name.
 */
public class NameTokenList
{
    private final String[] tokens;

    /**
     * Creates the list.
     * @param tokens the words
     */
    public NameTokenList( String[] tokens )
    {
        // Stored as given; a null array makes getCount throw NullPointerException.
        this.tokens = tokens;
    }

    /**
     * Returns the count of words.
     * @return the count
     */
    public int getCount()
    {
        return tokens.length;
    }

    /**
     * Returns the words.
     * @return the words
     */
    public String[] getTokens()
    {
        return tokens;
    }
}
