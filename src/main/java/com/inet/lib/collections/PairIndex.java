package com.inet.lib.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Creates a list of Pairs so that the pairs can be looked up from indexes
 */
public class PairIndex<E, F> {

    /**
     * This class stores a pair of values of type E and F
     */
    public class Pair2<E, F>  {

        private E first;
        private F second;

        private Pair2(E first, F second){
            this.first = first;
            this.second = second;
        }

        public E getFirst(){
            return first;
        }
        public F getSecond(){
            return second;
        }
    }

    /**
     * Each key and each value maps to the positions in entries where it occurs. A pair exists when
     * a key position equals a value position.
     */
    private Map<E, SortedSet<Integer>> keyIndex;
    private Map<F, SortedSet<Integer>> valueIndex;
    private List<Pair2<E, F>> entries;

    private int count;

    public PairIndex() {
        keyIndex = new HashMap<E, SortedSet<Integer>>();
        valueIndex = new HashMap<F, SortedSet<Integer>>();
        entries = new ArrayList<Pair2<E, F>>();
        count = 0;
    }

    /**
     * Adds the given key value pair to the index
     */
    public void add(E key, F value){
        // Duplicate pairs are ignored and do not advance count, so size counts distinct pairs.
        if (contains(key, value)){
            // don't add duplicates
            return;
        }
        if (keyIndex.containsKey(key)){
            // count is the position the new pair will get in entries.
            keyIndex.get(key).add(count);
        }
        else {
            SortedSet<Integer> list = new TreeSet<Integer>();
            list.add(count);

            keyIndex.put(key, list);
        }

        if (valueIndex.containsKey(value)) {
            valueIndex.get(value).add(count);
        }
        else {
            SortedSet<Integer> list = new TreeSet<Integer>();
            list.add(count);

            valueIndex.put(value, list);
        }

        entries.add(new Pair2(key, value));
        count++;
    }

    /**
     * Returns true iff the given key value pair is in the index
     */
    public boolean contains(E key, F value){
        if (!keyIndex.containsKey(key) || !valueIndex.containsKey(value)){
            return false;
        }
        SortedSet<Integer> l1 = keyIndex.get(key);
        SortedSet<Integer> l2 = valueIndex.get(value);
        
        // If a key sits at positions {0, 2} and a value at {1, 2}, they share position 2, so the
        // pair is present.
        for (int j : l1){
            if (l2.contains(j)){
                return true;
            }
        }
        
        return false;
    }

    /**
     *
     * @return the amount of indexed value pairs
     */
    public int size(){
        return count;
    }

    /**
     * Will return the key value pair entry[index]
     */
    public Pair2<E, F> getPair(int index){
        return entries.get(index);
    }
}
