package com.inet.report.config.condition;

import com.inet.report.config.d.b.property.Property;

/**
 * {@link Condition} checks if at least one rule is true.
 * The rules are separated by '|' and the value of a rule follows its last ';'.
 *
 */
public class TrueValueCondition implements Condition
    {

    /**
     * Any property type works, because only its string form is examined.
     */
    private Property<?> property;

    /**
     * Only for serialization.
     */
    private TrueValueCondition()
        {
        // don't use for construction
        }

    /**
     * Create a new {@link TrueValueCondition} with a property.
     *
     * @param property the condition property
     */
    public TrueValueCondition( Property<?> property )
        {
        this.property = property;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean check()
        {
        String value = property.getValueAsString();
        if( value != null && value.length() > 0 )
            {
            // The pipe is escaped because split() takes a regular expression. An unescaped | is
            // alternation and would split between every character.
            String[] definitions = value.split( "\\|" );
            for( String string : definitions )
                {
                // A rule without ';' makes lastIndexOf return -1, so +1 takes the whole rule.
                // Example: "a;b;false|c; TRUE " gives two rules, and the second yields "true".
                String result = string.substring( string.lastIndexOf( ';' ) + 1 ).trim().toLowerCase();
                // Must match exactly after trim and lowercase, so "yes" or "1" do not count.
                if( result.equals( "true" ) )
                    {
                    return true;
                    }
                }
            }
        // Null, an empty string, or no rule ending in true all give false.
        return false;
        }
    }
