package com.inet.report.formula.userfunction;

import com.inet.report.SectionItem;
import com.inet.report.formula.FormulaEngine3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This registry contains the {@link UserFunction}. It's like a collection with management functions for functions.
 */
public class UserFunctionRegistry implements FunctionCollection, Serializable, Iterable<UserFunction>
{

    /**
     * List order defines function indexes. Duplicate names are not rejected here.
     */
    private List<UserFunctionImpl> functions = new ArrayList<UserFunctionImpl>();
    
    /**
     * Not serialized: null until setExecutor is called, including after deserialization.
     */
    private transient FormulaEngine3 executor;

    /**
     * Creates a new function and adds it to this registry.
     * 
     * @param name the name of the function to add
     * @param type the function type.
     * @return the new function, never null
     */
    public UserFunctionImpl addNewFunction( String name, int type )
    {
        // The constructor uses the executor, so setExecutor must have been called first.
        UserFunctionImpl uf = new UserFunctionImpl( this, name, type );
        functions.add( uf );
        return uf;
    }

    /**
     * Adds a new function.
     * 
     * @param uf the new function, not null
     */
    public void addFunction( UserFunctionImpl uf )
    {
        // Added as is, with no name or duplicate check.
        functions.add( uf );
    }

    /**
     * Returns the number of functions currently stored in this collection. The values returned by this method are in
     * between 0 and MAX_VALUE inclusively.
     *
     * @return the number of functions currently stored in this collection.
     */
    @Override
    public int getFunctionCount()
    {
        return functions.size();
    }

    /**
     * Returns the function at the specified index. Indices start at 0. The index is always less than the value returned
     * by {@link #getFunctionCount()}.
     *
     * @param index The index to be queried
     * @return the function at the specified index.
     */
    @Override
    public UserFunction getFunction( int index )
    {
        return functions.get( index );
    }

    /**
     * Returns the function with the given name.
     * 
     * @param name the name to look for in this collection. The name is case-insensitive.
     * @return the first function with the given name or null if no function could be found.
     */
    @Override
    public UserFunction findFunction( String name )
    {
        // A null name is searched as the empty string. Matching lower-cases both sides, and the
        // first match wins.
        name = name != null ? name.toLowerCase() : "";
        for( UserFunctionImpl f : functions )
        {
            if( name.equals( f.getName().toLowerCase() ) )
            {
                return f;
            }
        }
        return null;
    }

    @Override
    public Iterator<UserFunction> iterator()
    {
        // Exposes the functions as UserFunction. remove() drops a function from the list without
        // calling exit().
        return new FunctionIterator( functions.iterator() );
    }
    
    /**
     * @param executor the executor to set
     */
    public void setExecutor( FormulaEngine3 executor )
    {
        this.executor = executor;
    }

    /**
     * Gets the exeutor for the functions.
     * 
     * @return the executor, may be null
     */
    public FormulaEngine3 getExecutor()
    {
        return executor;
    }

    public void checkName( String oldName )
    {
        // Needs an executor; a null one fails here.
        executor.removeFunction( oldName );
    }

    public void removeFunction( UserFunctionImpl function )
    {
        // Removed from the list first, then exited so its children are notified.
        functions.remove( function );
        function.exit();
    }

    public void renameFunction( String old, String name, SectionItem uf )
    {
        // Only the executor changes; the list keeps the same function object.
        executor.registerFunction( old, name, uf );
    }

    @Override
    public UserFunction createFunction( String name, int type )
    {
        return addNewFunction( name, type );
    }

    private static class FunctionIterator implements Iterator
    {
        private final Iterator<UserFunctionImpl> delegate;

        public FunctionIterator( Iterator<UserFunctionImpl> delegate )
        {
            this.delegate = delegate;
        }

        @Override
        public boolean hasNext()
        {
            return delegate.hasNext();
        }

        public UserFunction nextFunction()
        {
            return delegate.next();
        }

        @Override
        public void remove()
        {
            delegate.remove();
        }

        @Override
        public Object next()
        {
            return nextFunction();
        }
    }
}
