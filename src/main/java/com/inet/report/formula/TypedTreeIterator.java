package com.inet.report.formula;

import com.inet.report.formula.node.FormulaTreeNode;

import java.util.Iterator;

/**
 * Iterates over a {@link FormulaTreeNode} tree and returns elements with a certain type.
 *
 * @param <T> the type found by the iterator
 */
public class TypedTreeIterator<T extends FormulaTreeNode> implements Iterable<T>, Iterator {

    /** The type found. This instance will return {@code true} for : {@code type.isAssignableFrom(searchedElement.getClass())} */
    private final Class<T>             type;

    /**
     * Null once the walk is exhausted, or from the start when the start element is not a
     * FormulaTreeNode; every public method treats null as meaning there are no more elements.
     */
    private TreeCursor                 currentCursor;

    /**
     * True when the cursor already rests on a matching node or is null, so repeated hasNext calls
     * do not step past a match that has not been returned.
     */
    private boolean                    prefetched = false;

    /**
     * Create a new iterator.
     *
     * @param start the start element
     * @param type the type to search for
     */
    public TypedTreeIterator( FormulaNode start, Class<T> type ) {
        this.type = type;
        if( start instanceof FormulaTreeNode ) {
            currentCursor = new TreeCursor( (FormulaTreeNode)start, null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        if( currentCursor == null ) {
            return false;
        }
        if( !prefetched ) {
            prefetchElement();
        }
        return currentCursor != null;
    }

    /**
     * Get the next element of the searched type.
     *
     * @return the next element or null if there is none
     */
    public T nextElement() {
        if( currentCursor == null ) {
            return null;
        }
        if( !prefetched ) {
            prefetchElement();
        }
        // Cleared so the next call searches again from the position after the returned node.
        prefetched = false;
        if( currentCursor == null || !currentCursor.isType() ) {
            return null;
        }
        FormulaTreeNode result = currentCursor.getElement();
        // Advancing from the match itself visits its own children next, so the walk is depth-first
        // pre-order and a match nested inside a match is also returned.
        currentCursor = currentCursor.advance();
        return (T)result;
    }

    private void prefetchElement() {
        prefetched = true;
        while( currentCursor != null && !currentCursor.isType() ) {
            currentCursor = currentCursor.advance();
        }
    }

    /**
     * Remove is not supported and does nothing.
     */
    @Override
    public void remove() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<T> iterator() {
        // Returns this same object, so the tree can be iterated only once; a second for-each loop
        // sees the exhausted state.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object next() {
        return nextElement();
    }

    /**
     * One frame of a depth-first walk: a node plus the index of its next unvisited child. An
     * exhausted frame hands control back to its parent frame.
     */
    private class TreeCursor {

        private FormulaTreeNode[]    children;

        private FormulaTreeNode      element;

        private TreeCursor      parent;

        private int             position;

        /**
         * Create a new instance.
         *
         * @param element the current element
         * @param parent the parent
         */
        public TreeCursor( FormulaTreeNode element, TreeCursor parent ) {
            this.element = element;
            this.parent = parent;
            // A null array marks a leaf; advance then goes straight to the parent.
            children = element.getChildren();
        }

        private boolean hasChildren() {
            return children != null;
        }

        private TreeCursor advance() {
            if( hasChildren() && position < children.length ) {
                // The post-increment marks the child as taken, so when that child's subtree is
                // done and parent.advance() runs again, the next sibling follows.
                return new TreeCursor( children[position++], this );
            } else if( parent != null ) {
                return parent.advance();
            } else {
                return null;
            }
        }

        private boolean isType() {
            // Subclasses of the searched type match as well.
            return type.isAssignableFrom( element.getClass() );
        }

        private T getElement() {
            return type.cast( element );
        }

    }

}
