package com.inet.report.formula.userfunction;

import java.util.Iterator;

/**
 * A class that can contain {@link UserFunction} instances, one of more or zero.
 * 
 *
 */
public interface FunctionCollection
{
    /**
     * Creates a new function with the given name. The new function is added to the collection.
     * 
     * @param name The name of the function.
     * @param type the function type.
     * @return a new and unique function with this name. Never null.
     */
    public UserFunction createFunction( String name, int type );

    /**
     * Returns the number of functions currently stored in this collection. The values returned by this method are
     * between 0 and MAX_VALUE, inclusive.
     * 
     * @return the number of functions currently stored in this collection.
     */
    public int getFunctionCount();

    /**
     * Returns the function at the specified index. Indices start at 0. The index is always less than the value returned
     * by {@link #getFunctionCount()}.
     * 
     * @param index The index to be queried
     * @return the function at the specified index.
     */
    public UserFunction getFunction( int index );

    /**
     * Returns the function with the given name.
     * 
     * @param name the name to look for in this collection. The name is case-insensitive.
     * @return the first function with the given name or null if no function could be found.
     */
    public UserFunction findFunction( String name );
    
    /**
     * Iterates over all functions of this collection.
     * @return an iterator that can return all function in this collection.
     */
    public Iterator<UserFunction> iterator();
}
