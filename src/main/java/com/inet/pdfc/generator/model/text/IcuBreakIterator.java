/*
 * Adapts an ICU4J break iterator to the java.text.BreakIterator API by forwarding each overridden
 * navigation and text call to the wrapped instance, so the text, boundaries and current position
 * live only in that instance.
 */
package com.inet.pdfc.generator.model.text;

import java.text.BreakIterator;
import java.text.CharacterIterator;

/**
 * Simple delegate for icu BreakIterator
 * That is not thread safe (based on icu functionality)! This class does NOT make it thread safe!
 */
public class IcuBreakIterator extends BreakIterator
{
    private final com.ibm.icu.text.BreakIterator icuIterator;

    public IcuBreakIterator()
    {
        // Without an argument, wraps ICU's word-boundary iterator for the default locale.
        this( com.ibm.icu.text.BreakIterator.getWordInstance() );
    }

    public IcuBreakIterator( com.ibm.icu.text.BreakIterator icuIterator )
    {
        this.icuIterator = icuIterator;
    }

    @Override
    public int first()
    {
        return icuIterator.first();
    }

    @Override
    public int last()
    {
        return icuIterator.last();
    }

    @Override
    public int next( int n )
    {
        return icuIterator.next( n );
    }

    @Override
    public int next()
    {
        return icuIterator.next();
    }

    @Override
    public int previous()
    {
        return icuIterator.previous();
    }

    @Override
    public int following( int offset )
    {
        return icuIterator.following( offset );
    }

    @Override
    public int current()
    {
        return icuIterator.current();
    }

    @Override
    public CharacterIterator getText()
    {
        return icuIterator.getText();
    }

    @Override
    public void setText( CharacterIterator newText )
    {
        // Replacing the text here also serves the inherited setText(String), which the JDK routes
        // through a CharacterIterator.
        icuIterator.setText( newText );
    }
}
