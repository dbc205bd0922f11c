/*
 * A synchronized chained hash table of CacheKey values, bucketed by each value's hashCode. put
 * stores a value and stacks equal values onto one entry through CacheKey.next, growing the table
 * first once count reaches threshold. remove finds values by ReportCacheKey, taking one match for
 * a given mode or, with mode 0, every entry whose key equals it. The private rehash and removeAll
 * run only from the synchronized put and remove.
 */
package com.inet.report.cache;

class ChainedHashTable {
    private static class Entry {
        int hash;
        CacheKey value;
        Entry next;

        Entry(int hash, CacheKey value, Entry next) {
            this.hash = hash;
            this.value = value;
            this.next = next;
        }
    }

    private transient Entry[] table;

    private transient int count;

    private int threshold;

    private float loadFactor = 0.75f;

    ChainedHashTable() {
        int initialCapacity = 11;

        table = new Entry[initialCapacity];
        // With capacity 11 the threshold is (int) 8.25 = 8, so the ninth distinct entry triggers a
        // rehash.
        threshold = (int) (initialCapacity * loadFactor);
    }

    private void rehash() {
        int oldCapacity = table.length;
        Entry[] oldTable = table;

        // Capacity grows 11, 23, 47 and so on, always staying odd.
        int newCapacity = oldCapacity * 2 + 1;
        Entry[] newTable = new Entry[newCapacity];

        threshold = (int) (newCapacity * loadFactor);
        table = newTable;

        for (int i = oldCapacity; i-- > 0;) {
            for (Entry old = oldTable[i]; old != null;) {
                Entry e = old;
                old = old.next;

                // Masking the sign bit keeps the index non-negative, because % of a negative hash
                // gives a negative result; prepending also reverses each chain's order.
                int index = (e.hash & 0x7FFFFFFF) % newCapacity;
                e.next = newTable[index];
                newTable[index] = e;
            }
        }
    }

    synchronized void put(CacheKey value) {
        // An equal value that is already stored gets chained behind the new value.
        Entry tab[] = table;
        int hash = value.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;
        Entry e;
        for (e = tab[index]; e != null; e = e.next) {
            if ((e.hash == hash) && e.value != null && e.value.equals(value)) {
                // The new value heads the stack and earlier equal values stay reachable through
                // next; count is unchanged because no entry is added.
                value.next = e.value;
                e.value = value;
                return;
            }
        }

        if (count >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();

            // rehash replaced table, so the index must be recomputed against the new length.
            tab = table;
            index = (hash & 0x7FFFFFFF) % tab.length;
        }

        // Creates the new entry.
        e = new Entry(hash, value, tab[index]);
        tab[index] = e;
        count++;
    }

    synchronized CacheKey remove(ReportCacheKey key, int mode) {
        if (mode == 0) {
            return removeAll(key);
        }
        Entry tab[] = table;
        // An entry is found only if keyHash yields the same hash that put stored from the value's
        // hashCode.
        int hash = CacheKey.keyHash(key);
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (Entry e = tab[index], prev = null; e != null; prev = e, e = e.next) {
            if ((e.hash == hash) && e.value != null && e.value.matches(key, mode)) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                count--;
                CacheKey oldValue = e.value;
                e.value = null;
                return oldValue;
            }
        }
        return null;
    }

    private CacheKey removeAll(ReportCacheKey key) {
        CacheKey first = null;
        Entry tab[] = table;
        int hash = CacheKey.keyHash(key);
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (Entry e = tab[index], prev = null; e != null; prev = e, e = e.next) {
            if ((e.hash == hash) && e.value != null && e.value.getKey() != null && e.value.getKey().equals(key)) {
                if (prev != null) {
                    prev.next = e.next;
                } else {
                    tab[index] = e.next;
                }
                count--;
                CacheKey oldValue = e.value;
                e.value = null;
                if (first == null) {
                    first = oldValue;
                } else {
                    // Removed values are joined into one list, each appended after the current
                    // last one.
                    findLast(first).next = oldValue;
                }
            }
        }
        return first;
    }

    /**
     * Finds the last value in the linked list.
     * 
     * @param value the value.
     * @return the last value.
     */
    private CacheKey findLast(CacheKey value) {
        CacheKey last = value;
        while (last.next != null) {
            last = last.next;
        }
        return last;
    }

    synchronized void clear() {
        Entry tab[] = table;
        // Only the buckets are emptied; capacity and threshold stay as grown.
        for (int index = tab.length; --index >= 0;) {
            tab[index] = null;
        }
        count = 0;
    }
}
