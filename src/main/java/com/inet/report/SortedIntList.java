/*
 * Keeps int values in the first count slots of a growable array, which doubles in size, or grows
 * to count+1 if that is larger, when full. addWithTolerance and addOrSnap insert at the sorted
 * position or return an existing value within the tolerance. indexOf and floorIndex scan from the
 * front and depend on that ascending order.
 */
package com.inet.report;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Sorted list of int values. Provides methods for rounding and adding of values
 */
public class SortedIntList implements Serializable {
	
	private static final long	serialVersionUID	= -2483760155508190440L;
	
	private int[] values;
    private int   count = 0;

    public int size() {
        return count;
    }

    /**
     * Shrinking keeps the array and its old slots. Growing zero-fills the new positions, e.g.
     * count 2 and setSize(4) set slots 2 and 3 to 0.
     */
    public void setSize( int size ) {
        if( size <= 0 ) {
            count = 0;
            return;
        }
        if( values == null || size > values.length ) {
            values = values == null ? new int[size] : Arrays.copyOf( values, size );
        }
        if( size > count ) {
            for( int i = count; i < size; i++ ) {
                values[i] = 0;
            }
        }
        count = size;
    }

    // no dupes: returns an existing value within the tolerance instead of adding
    public int addWithTolerance( int y, int tolerance ) {
        if( values == null ) {
            values = new int[2];
            values[0] = y;
            count = 1;
            return y;
        }
        int i;
        for( i = 0; i < count; i++ ) {
            int value = values[i];
            // Example with values [100, 200] and tolerance 5: y=203 skips 100, falls within
            // 195..205 and returns 200; y=150 stops at 200 and is inserted at index 1.
            if( y > value + tolerance) continue;
            if( y >= value - tolerance) {
                return value;
            }
            break;
        }
        int sz = count + 1;
        if( sz > values.length ) {
            int[] newValues = new int[Math.max( values.length << 1, sz )];
            System.arraycopy( values, 0, newValues, 0, i );
            if( i < count ) {
                System.arraycopy( values, i, newValues, i + 1, count - i );
            }
            values = newValues;
        } else if( i < count ) {
            System.arraycopy( values, i, values, i + 1, count - i );
        }
        values[i] = y;
        count++;
        return y;
    }

    /**
     * Shifts the tail one place right to open slot i; i must lie in 0..count.
     */
    private void insertAt( int i, int y ) {
        if( values == null ) {
            values = new int[2];
        }
        int sz = count + 1;
        if( sz > values.length ) {
            int[] newValues = new int[Math.max( values.length << 1, sz )];
            System.arraycopy( values, 0, newValues, 0, i );
            if( i < count ) {
                System.arraycopy( values, i, newValues, i + 1, count - i );
            }
            values = newValues;
        } else if( i < count ) {
            System.arraycopy( values, i, values, i + 1, count - i );
        }
        values[i] = y;
        count++;
    }

    /**
     * The new end is the larger of start and p1+p2. The search starts just after p1, or at 0 when
     * p1 is absent. Example with values [0, 100, 300], start 50, p1 100, p2 150 and tolerance 10:
     * the end is 250, nothing lies within 10 of it, so it is inserted at index 2 and returned.
     */
    int addOrSnap( int start, int p1, int p2, int tolerance ) {
        int idx = indexOf( p1 );
        int end = start;
        if( end < p1 + p2 ) end = p1 + p2;
        int i;
        for( i = idx+1; i < count; i++ ) {
            int value = values[i];
            if( end > value + tolerance) continue;
            if( end >= value - tolerance) {
                return value;
            }
            break;
        }
        insertAt( i, end );
        return end;
    }

    int indexOf( int y ) {
        if( values != null ) {
            int value;
            for( int i = 0; i < count; i++ ) {
                value = values[i];
                if( y == value ) return i;
                // Stops early once a larger value is seen, which is only correct while the values
                // are ascending.
                if( y < value ) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Appends at the end without searching, so the order holds only if y is not below the last
     * value.
     */
    public void addValue( int y ) {
        if( values == null ) {
            values = new int[2];
            values[0] = y;
            count = 1;
            return;
        }

        int sz = count + 1;
        if( sz > values.length ) {
            int[] newValues = new int[Math.max( values.length << 1, sz )];
            System.arraycopy( values, 0, newValues, 0, count );
            values = newValues;
        }
        values[count] = y;
        count++;
    }

    void copyTo( SortedIntList toList ) {
        if( count == 0 ) {
            toList.setSize( 0 );
            return;
        }
        // Reuses the target array when it is large enough; slots past count keep their old
        // contents.
        if( toList.values == null || toList.values.length < count ) {
            toList.values = new int[count];
        }
        System.arraycopy( values, 0, toList.values, 0, count );
        toList.count = count;
    }

    public int elementAt( int p ) {
        if( p < 0 || p >= count ) {
            throw new RuntimeException( "index out the bounds: " + p );
        }
        return values[p];
    }

    /**
     * Returns the index of the last value not greater than p, e.g. p=25 in [10, 20, 30] gives 1;
     * returns -1 when p is below every value or nothing was ever stored.
     */
    int floorIndex( int p ) {
        int pos = -1;
        if( values != null ) {
            int i;
            for( i = 0; i < count; i++ ) {
                if( p < values[i] ) {
                    break;
                }
            }
            pos = i - 1;
        }
        return pos; 
    }

    int getLast() {
        // An empty list returns 0, which looks the same as a stored 0.
        if( count > 0 ) return values[count - 1];
        return 0;
    }

    /**
     * removes the value at position idx and returns the found value.
     *
     * @param idx the position
     * @return the found value on this position.
     */
    int removeAt( int idx ) {
        if( idx < 0 || idx >= count ) {
            throw new ArrayIndexOutOfBoundsException( "index out the bounds: " + idx );
        }
        int result = values[idx]; 
        for( int i = idx+1; i < count; i++ ) {
            values[i-1] = values[i];
        }
        // Clears the freed last slot after the left shift.
        values[--count] = 0;
        return result;
    }
}
