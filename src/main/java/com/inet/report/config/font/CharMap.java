package com.inet.report.config.font;

import com.inet.lib.collections.CharCharMap;

/**
 * A char to char map.
 *
 */
public class CharMap {

    /**
     * if char not found or no conversion<br>
     * this char is a non character and not used as font char
     */
    public final static char UNMAPPED_CHAR = 0xFFFF;

    /**
     * if char not found or invalid<br>
     * this char is a non character and not used as font char
     */
    public final static char INVALID_CHAR = 0xFFFF;

    /**
     * Only compatible for char index functions
     */
    public static final int NOT_FOUND = -1;

    private CharCharMap map = new CharCharMap();

    /**
     * Map char to char
     * 
     * @param from the key source
     * @param to the value target
     */
    public void put(int from, int to) {
        // Both values are cut to 16 bits, e.g. 0x1F600 is stored as 0xF600.
        map.put((char)from, (char)to);
    }

    /**
     * do convert the key to an value
     * 
     * @param key the key source
     * @return the value target
     */
    public char get(char key) {
        return map.get(key);
    }

    /**
     * do convert the key to an value
     * 
     * @param key the key source
     * @return the value target
     */
    public char get(int key) {
        // The key is cut to 16 bits the same way put does.
        return map.get((char)key);
    }

    /**
     * Get all keys
     * 
     * @return the keys
     */
    public char[] getKeys() {
        return map.getKeys();
    }

}
