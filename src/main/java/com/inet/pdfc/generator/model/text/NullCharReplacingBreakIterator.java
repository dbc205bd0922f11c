/*
 * Forwards every BreakIterator call to a wrapped iterator; instances from wrap differ only in that
 * setText(String) first swaps each NUL character for replacementChar, so the delegate never sees
 * NUL in text given as a String.
 */
package com.inet.pdfc.generator.model.text;

import java.text.BreakIterator;
import java.text.CharacterIterator;

import javax.annotation.Nonnull;

/**
 * A delegate for {@link java.text.BreakIterator}. The instance created by {@link #wrap(BreakIterator)} replaces
 * null characters in the text by another character.
 */
public class NullCharReplacingBreakIterator extends BreakIterator
{
    BreakIterator delegate;

    /**
     * Shared by all wrapped instances; changing it affects later setText calls on every one of
     * them.
     */
    static char replacementChar = 'a';

    public static NullCharReplacingBreakIterator wrap( BreakIterator it )
    {
        return new NullCharReplacingBreakIterator( it )
        {
            @Override
            public void setText( @Nonnull String newText )
            {
                // replace null characters before passing the text to the delegate
                String replacedText = newText.replace( '\0', replacementChar );
                // The one-for-one swap keeps the length, so boundary offsets the delegate returns
                // still index the original string, while getText then yields the replaced text.
                delegate.setText( replacedText );
            }
        };
    }

    NullCharReplacingBreakIterator( BreakIterator delegate )
    {
        this.delegate = delegate;
    }

    @Override
    public int next()
    {
        return delegate.next();
    }

    @Override
    public int following( int offset )
    {
        return delegate.following( offset );
    }

    @Override
    public int first()
    {
        return delegate.first();
    }

    @Override
    public int last()
    {
        return delegate.last();
    }

    @Override
    public int next( int i )
    {
        return delegate.next( i );
    }

    @Override
    public int previous()
    {
        return delegate.previous();
    }

    @Override
    public int current()
    {
        return delegate.current();
    }

    @Override
    public CharacterIterator getText()
    {
        return delegate.getText();
    }

    @Override
    public void setText( CharacterIterator newText )
    {
        // Text passed as a CharacterIterator reaches the delegate unchanged, NULs included.
        delegate.setText( newText );
    }

    @Override
    public void setText( @Nonnull String newText )
    {
        delegate.setText( newText );
    }
}
