package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Messages;

import java.io.Serializable;

/**
 * Base of all attribute differences; holds an old and a new value and turns them into a localized
 * message.
 */
public abstract class AttributeDifference<T> implements Serializable, Comparable<AttributeDifference<?>>
{

    private final T oldValue;

    private final T newValue;

    /**
     * @param oldValue old value
     * @param newValue new value
     */
    public AttributeDifference( T oldValue, T newValue )
    {
        super();
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    protected abstract String getMessageKey();

    public String getMessage()
    {
        return Messages.getMsg( getMessageKey(), oldValue, newValue );
    }

    /**
     * {@inheritDoc}
     *
     * Subclasses may need to overwrite this method, if the content of the values need to be compared.
     */
    @Override
    public boolean equals( Object obj )
    {
        // Requires an exact class match, so a subclass instance never equals its parent or a
        // sibling.
        if( obj == null || this.getClass() != obj.getClass() )
        {
            return false;
        }
        AttributeDifference<?> diff = (AttributeDifference<?>)obj;
        return isEqual( diff.getOldValue(), getOldValue() ) && isEqual( diff.getNewValue(), getNewValue() );
    }

    /**
     * Two nulls are equal; null and non-null are not.
     */
    private boolean isEqual( Object obj1, Object obj2 )
    {
        if( obj1 == null )
        {
            return obj2 == null;
        }
        return obj1.equals( obj2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( AttributeDifference<?> ad )
    {
        // Orders by class name only; two instances of the same class compare as 0 whatever their
        // values.
        if( this.getClass() != ad.getClass() )
        {
            return this.getClass().getName().compareTo( ad.getClass().getName() );
        }
        return 0;
    }

    /**
     * The old value
     * @return The old value
     */
    public T getOldValue()
    {
        return oldValue;
    }

    /**
     * The new value
     * @return The new value
     */
    public T getNewValue()
    {
        return newValue;
    }
}
