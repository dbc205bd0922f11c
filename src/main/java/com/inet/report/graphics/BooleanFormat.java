/*
 * Holds a boolean display pattern and compares formats by that pattern alone.
 */
package com.inet.report.graphics;

/**
 * The format of a boolean value: the pattern of the texts shown for true and false.
 */
public final class BooleanFormat {

    private final String pattern;

    /**
     * @param pattern the pattern, the text for true and the text for false separated by a semicolon
     */
    public BooleanFormat( String pattern ) {
        this.pattern = pattern;
    }

    @Override
    public int hashCode() {
        // A null pattern hashes to 0, which matches equals treating two null patterns as equal.
        return pattern == null ? 0 : pattern.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        // Also false for null, since instanceof fails on null.
        if( !(obj instanceof BooleanFormat) ) {
            return false;
        }
        String other = ((BooleanFormat)obj).pattern;
        return pattern == null ? other == null : pattern.equals( other );
    }
}
