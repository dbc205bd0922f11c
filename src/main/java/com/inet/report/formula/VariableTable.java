package com.inet.report.formula;

import com.inet.report.ReportException2;
import com.inet.report.formula.node.Variable;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hash table of variables.
 */
public class VariableTable implements Serializable {

    private static final long serialVersionUID = 803151875858009895L;

    /**
     * A bucket entry of the chained hash table.
     */
    private static class Entry implements Serializable {

        private static final long serialVersionUID = 989413836311631254L;

        private final int hash;

        private Variable value;

        private Entry next;

        private Entry( final int hash, final Variable value, final Entry next ) {
            this.value = value;
            this.next = next;
            this.hash = hash;
        }
    }

    private class ValueIterator extends HashIterator {
        private static final long serialVersionUID = 186335720840237090L;

        /*
         * (non-Javadoc)
         * @see java.util.Iterator#next()
         */
        @Override
        public Variable next() {

            return this.nextValue();
        }

        public Variable nextValue() {

            return this.nextEntry().value;
        }
    }

    private class ValueCollection extends AbstractCollection<Variable> implements Serializable {
        private static final long serialVersionUID = 7814074170553963966L;

        @Override
        public Iterator<Variable> iterator() {

            return new ValueIterator();
        }

        @Override
        public int size() {

            return VariableTable.this.size;
        }

        @Override
        public void clear() {

            VariableTable.this.clear();
        }
    }

    private abstract class HashIterator implements Serializable, Iterator<Variable> {
        private Entry nextEntry;
        private int index;
        private Entry lastReturned;

        private HashIterator() {
            Entry[] t = VariableTable.this.buckets;
            int i = t.length;
            Entry n = null;
            // Iteration runs from the last bucket down to index 0. On an empty table nextEntry
            // stays null, so hasNext is false at once.
            if( VariableTable.this.size != 0 ) { // advance to first entry
                while( i > 0 && ( n = t[--i] ) == null ) {
                }
            }
            this.nextEntry = n;
            this.index = i;
        }

        @Override
        public boolean hasNext() {
            return this.nextEntry != null;
        }

        Entry nextEntry() {
            Entry e = this.nextEntry;
            if( e == null ) {
                throw new NoSuchElementException();
            }

            // The iterator moves past e before returning it, so removing e through remove() leaves
            // the walk intact.
            Entry n = e.next;
            Entry[] t = VariableTable.this.buckets;
            int i = this.index;
            while( n == null && i > 0 ) {
                n = t[--i];
            }
            this.index = i;
            this.nextEntry = n;
            return this.lastReturned = e;
        }

        @Override
        public void remove() {
            if( this.lastReturned == null ) {
                throw new IllegalStateException();
            }
            // Removal goes through the table by name. Clearing lastReturned makes a second
            // remove() without next() throw.
            String k = this.lastReturned.value.getName();
            this.lastReturned = null;
            VariableTable.this.remove( k );
        }
    }

    /**
     * Starts with 15 buckets; with threshold 11 the first resize happens when the 12th distinct
     * name is added.
     */
    private Entry[] buckets = new Entry[15];

    /**
     * The number of mappings for this table.
     */
    private int size;

    /**
     * The table is rehashed when its size exceeds this threshold.
     */
    private int threshold = 11;

    /**
     * View for values.
     */
    private ValueCollection valuesView;

    /**
     * Creates a new hash table with the default number of buckets.
     */
    public VariableTable() {
    }

    /**
     * Removes all entries from this table.
     */
    public void clear() {
        // The bucket array keeps its length and the threshold is unchanged; only entries and size
        // are dropped.
        Entry[] t = this.buckets;
        for( int i = 0; i < t.length; i++ ) {
            t[i] = null;
        }
        this.size = 0;
    }

    /**
     * Function find the variable with the given name, if there is one in this list
     * @param name to be looked for
     * @return The found variable, or null if not
     */
    public Variable findByName( final String name ) {
        int hashCode = name.hashCode();
        // Only the low 15 bits of the hash pick the bucket, and the mask also keeps the index
        // non-negative for negative hash codes. The full hash is still compared below. A null name
        // throws NullPointerException; an absent name yields null.
        int index = ( hashCode & 0x7fff ) % this.buckets.length;
        Entry entry = this.buckets[index];
        while( true ) {
            if( entry == null ) {
                return null;
            }
            if( entry.hash == hashCode && name.equals( entry.value.getName() ) ) {
                return entry.value;
            }
            entry = entry.next;
        }
    }

    public Object putVariable( final Variable variable ) {
        String key = variable.getName();
        int hashCode = variable.getName().hashCode();
        int index = ( hashCode & 0x7fff ) % this.buckets.length;
        for( Entry entry = this.buckets[index]; entry != null; entry = entry.next ) {
            if( entry.hash == hashCode && key.equals( entry.value.getName() ) ) {
                // An existing name is replaced in place: size stays the same and the previous
                // variable is returned.
                Object old = entry.value;
                entry.value = variable;
                return old;
            }
        }

        this.buckets[index] = new Entry( hashCode, variable, this.buckets[index] );
        // Post-increment compares the size before this insert. With threshold 11, the 12th entry
        // grows 15 buckets to 30 and sets threshold 22.
        if( this.size++ >= this.threshold ) { // exceeding threshold
            resize( 2 * this.buckets.length ); // then double the # of buckets
        }
        return null;
    }

    /**
     * Rehashes the contents of this HashTable into a new HashTable with a large
     * capacity. This method is called automatically when the number of keys in
     * this HashTable exceeds its capacity and load factor.
     *
     * @param newCapacity the new size of this HashTable.
     */
    private final void resize( final int newCapacity ) {
        Entry[] newBuckets = new Entry[newCapacity];
        rehash( newBuckets );
        this.buckets = newBuckets;
        // Load factor 0.75, e.g. 30 buckets give threshold 22 and 60 give 45.
        this.threshold = (int)( newCapacity * 0.75 );
    }

    /**
     * Moves all entries of the current buckets into the given bucket array
     * and clears the current buckets.
     *
     * @param newBuckets the bucket array to fill.
     */
    private final void rehash( final Entry[] newBuckets ) {
        Entry src[] = this.buckets;
        int newCapacity = newBuckets.length;

        for( int j = 0; j < src.length; j++ ) {
            Entry entry = src[j];
            if( entry != null ) {
                src[j] = null;

                do {
                    Entry next = entry.next;
                    // The bucket is recomputed from the stored hash, so names are not hashed
                    // again. Prepending reverses the order within each chain.
                    int i = ( entry.hash & 0x7fff ) % newCapacity;
                    entry.next = newBuckets[i];
                    newBuckets[i] = entry;
                    entry = next;
                } while( entry != null );
            }
        }
    }

    public Object remove( final String key ) {
        int hashCode = key.hashCode();
        int index = ( hashCode & 0x7fff ) % this.buckets.length;

        // prevEntry equals entry only at the chain head; then the bucket slot is updated instead
        // of a predecessor's link.
        for( Entry prevEntry = this.buckets[index], entry = prevEntry; entry != null; prevEntry = entry, entry = entry.next ) {
            Entry nextEntry = entry.next;
            if( entry.hash == hashCode && key.equals( entry.value.getName() ) ) {
                this.size--;
                if( prevEntry == entry ) {
                    this.buckets[index] = nextEntry;
                } else {
                    prevEntry.next = nextEntry;
                }
                return entry.value;
            }
        }
        return null;
    }

    /**
     * Returns a collection view of the values contained in this map.
     *
     * @return Collection
     */
    public Collection<Variable> values() {

        ValueCollection vs = this.valuesView;
        // Created lazily and cached. The view reads the table live, so later changes show through
        // it.
        return ( vs != null ) ? vs : ( this.valuesView = new ValueCollection() );
    }

    // copies all variables into the record chain starting at p
    final void copyInto( final VarRecord p ) {
        // Walks buckets in ascending order and fills one record per variable. Records already in
        // the chain are reused; new ones are appended only when the chain is too short.
        int index = 0;
        VarRecord next;
        VarRecord pnext = p;
        Entry n;
        while( index < this.buckets.length ) {
            n = this.buckets[index];
            while( n != null ) {
                Variable var = n.value;
                pnext.setName( var.getName() );
                pnext.setValueType( var.getResultType( (EvalContext)null ) );
                if( var.isArray() && var.getValue(null) != null ) {
                    // Array values are cloned, so replacing elements in the variable's array later
                    // does not reach the record. The clone is shallow.
                    pnext.setValue( ( (Object[])var.getValue(null) ).clone() );
                } else {
                    pnext.setValue( var.getValue(null) );
                }
                n = n.next;
                next = pnext.getNext();
                if( next == null ) {
                    next = new VarRecord();
                    pnext.setNext( next );
                }
                pnext = next;
            }
            index++;
        }
        // pnext is the record after the last filled one. Clearing its name marks the end of the
        // chain, and cutting its link drops records left over from an earlier, longer copy.
        pnext.setName( null );
        pnext.setNext( null );
    }

    // restores the variables from the record chain starting at p
    final void loadFrom( final VarRecord p ) {
        VarRecord pnext = p;
        // The chain ends at the first record with a null name. Each recorded name must still be in
        // the table, because findByName returns null otherwise.
        while( pnext.getName() != null ) {
            Variable var = findByName( pnext.getName() );
            var.assignType( pnext.getValueType(), null );
            var.assignValue( pnext.getValue(), null );
            pnext = pnext.getNext();
        }
    }

    /**
     * Reset variables with the given scope.
     * @param context The context for the variables
     * @param scope The value for scope to accept
     * @throws ReportException2 Thrown, if a variable could not be initialized
     */
    final void refreshScope(final EvalContext context, final int scope ) throws ReportException2 {
        if( size > 0 ) {
            for( int index = 0; index < this.buckets.length; index++ ) {
                for( Entry entry = this.buckets[index]; entry != null; entry = entry.next ) {
                    Variable v = entry.value;
                    // Only variables of the given scope are reinitialised, and only when their
                    // value type is not -1.
                    if( v.getScope() == scope && v.getResultType( context ) != -1 ) {
                        v.init( context );
                    }
                }
            }
        }
    }
}
