/*
 * Checks a string property against a regular expression. Null or blank values count as valid, and
 * the value is trimmed before matching. When neither the value nor its lowercase form matches, an
 * error message naming the pattern is returned.
 */
package com.inet.report.config.validation.rules;

import com.inet.report.config.d.b.property.Property;

/**
 * Validates a value using a provided regular expression pattern.
 * 
 */
public class RegexValidator implements Validator<String>
{

    private String pattern;

    /**
     * avoid default constructor
     */
    private RegexValidator()
    {
    }

    /**
     * New instance
     * 
     * @param pattern the regular expression
     */
    public RegexValidator( String pattern )
    {
        super();
        this.pattern = pattern;
    }

    @Override
    public ValidationMessage validate( Property<String> property )
    {
        String value = property.getValue();
        if ( value != null )
        {
            value = value.trim();
            if ( value.length() > 0 )
            {
                // String.matches needs the whole value to match. The lowercase retry lets a
                // pattern such as [a-z]+ accept "ABC", because "abc" matches it.
                if ( !value.matches( pattern ) && !value.toLowerCase().matches( pattern ) )
                {
                    return new ValidationMessage( "error.validator.regex.nomatch", pattern );
                }
            }
        }
        return null;
    }

}
