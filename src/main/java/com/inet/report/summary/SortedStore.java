/*
 * Maps integer keys to values in a list sorted by key and answers each lookup with the value of
 * the greatest key not above the requested one, so a value stays in effect until the next key. A
 * cursor kept between getValue calls lets ascending lookups skip the binary search.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedStore extends SummaryStore
{
    /**
     * holds the entries of this store, sorted by key; the keys may have gaps
     */
    private List<SortedEntry> entries = new ArrayList<SortedEntry>();

    /**
     * Largest key appended so far; a key above it is appended without searching, which keeps the
     * list sorted.
     */
    private int lastKey = -1;

    /**
     * Index of the entry returned by the last lookup, or -1 when there is none.
     */
    private int cursor = -1;

    private static final KeyComparator KEY_COMPARATOR = new KeyComparator();

    private class SortedEntry
    {
        private final int key;

        private final Object value;

        private SortedEntry( int key, Object value )
        {
            this.key = key;
            this.value = value;
        }
    }

    private static class KeyComparator implements Comparator
    {

        public int compareKeys( SortedEntry a, SortedEntry b )
        {
            return a.key > b.key ? +1 : a.key == b.key ? 0 : -1;
        }

        public int compare( Object o1, Object o2 )
        {
            return compareKeys( ( SortedEntry )o1, ( SortedEntry )o2 );
        }

    }

    public void setValue( Object result, int groupNumber )
    {
        SortedEntry newEntry = new SortedEntry( groupNumber, result );
        if( groupNumber > lastKey )
        {
            entries.add( newEntry );
            lastKey = groupNumber;
        }
        else
        {
            // binarySearch returns the index of an equal key, which is replaced, or -(insertion
            // point)-1, where the new entry is inserted to keep the order.
            int index = Collections.binarySearch( entries, newEntry, KEY_COMPARATOR );
            if( index >= 0 )
            {
                entries.set( index, newEntry );
            }
            else
            {
                entries.add( -( index + 1 ), newEntry );
            }
        }
    }

    public Object getValue( int groupNumber )
    {
        int index = cursor;
        if( index < 0 )
        {
            // A miss gives -(insertion point)-1, and -index-2 turns it into the entry just below:
            // keys 0, 5, 10 and group 7 give -3, then 1, the entry with key 5; a group below all
            // keys gives -1 and null.
            index = Collections.binarySearch( entries, new SortedEntry( groupNumber, null ), KEY_COMPARATOR );
            if( index < 0 )
                index = -index - 2;
            if( index < 0 )
            {
                return null;
            }
            cursor = index;
            return entries.get( index ).value;
        }
        else
        {
            SortedEntry oldKey = entries.get( index );
            // While the cursor's key is not above the request, its value holds until the next key,
            // and an exact hit on the next key moves the cursor forward by one.
            if( oldKey.key <= groupNumber )
            {
                if( index >= entries.size() - 1 )
                {
                    return oldKey.value;
                }

                SortedEntry nextKey = entries.get( index + 1 );

                if( nextKey.key > groupNumber )
                {
                    return oldKey.value;
                }
                else if( nextKey.key == groupNumber )
                {
                    cursor = index + 1;
                    return nextKey.value;
                }
            }
            // too far
            index = Collections.binarySearch( entries, new SortedEntry( groupNumber, null ), KEY_COMPARATOR );
            if( index < 0 )
                index = -index - 2;
            if( index < 0 )
            {
                cursor = -1;
                return null;
            }
            cursor = index;
            return entries.get( index ).value;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.report.summary.SummaryStore#reset()
     */
    public void reset()
    {
        entries.clear();
        lastKey = -1;
        cursor = -1;
    }

}
