package com.inet.logging;

/**
 * Provides thread related id's for the logging messages.
 *
 */
public class LogId {

    /**
     * Each thread has its own id, so concurrent requests are told apart in the log.
     */
    private static final ThreadLocal<IdEntry> currentId = new ThreadLocal<IdEntry>();

    private transient static int counter;

    private final static char[] ZERO_PADDING = new char[]{'0', '0', '0', '0', '0', '0'};

    /**
     * Return the current id or an unique number if no current id is used.
     *
     * @return a Session id or a unique number (starting with #)
     */
    public static String getID() {
        IdEntry entry = currentId.get();
        if (entry == null) {
            // The generated id is stored on the thread, so later calls return the same id until
            // reset().
            return createId("#", ++counter).id;
        } else {
            return entry.id;
        }
    }

    /**
     * Add this id to the thread.
     *
     * @param prefix the prefix for the thread id
     * @param idNumber the ID number of the id
     */
    public static void begin(String prefix, int idNumber) {
        createId(prefix, idNumber);
    }

    private static IdEntry createId(String prefix, int idNumber) {
        StringBuilder idStr = new StringBuilder();
        idStr.append(prefix);
        idStr.append(idNumber);
        // The id is padded or trimmed to six characters. For example, "#" and 42 give "#00042",
        // while "#" and 1234567 drop the leading digits and give "#34567". A prefix of six or more
        // characters leaves no digits.
        int padding = 6 - idStr.length();
        if (padding >= 0) {
            idStr.insert(prefix.length(), ZERO_PADDING, 0, padding);
        } else {
            idStr.delete(prefix.length(), prefix.length() - padding);
        }
        String id = idStr.toString();
        IdEntry entry = new IdEntry(id);
        currentId.set(entry);
        return entry;
    }

    /**
     * Add the ID to the thread the given string.
     *
     * @param id the ID to add to the thread
     */
    public static void setID(String id) {
        currentId.set(new IdEntry(id));
    }

    /**
     * Reset the current id or use again the previous used id.
     */
    public static void reset() {
        IdEntry entry = currentId.get();
        if (entry != null) {
            // A pinned id survives exactly one reset().
            if (entry.keepNext) {
                entry.keepNext = false;
            } else {
                currentId.set(null);
            }
        }
    }

    /**
     * Keep the current id on the next reset call of this thread.
     */
    public static void pin() {
        IdEntry entry = currentId.get();
        if (entry == null) {
            // Pinning without an id creates one, so the next reset() keeps it.
            createId("#", ++counter);
            entry = currentId.get();
        }
        entry.keepNext = true;
    }

    private static class IdEntry {

        private final String id;

        private boolean keepNext;

        public IdEntry(String id) {
            this.id = id;
        }

    }
}
