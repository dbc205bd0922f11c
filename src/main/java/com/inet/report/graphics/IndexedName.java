package com.inet.report.graphics;

/**
 * An index with a related name. This class is immutable.
 *
 */
public class IndexedName {

    /**
     * the index
     */
    private final int index;

    /**
     * the name
     */
    private final String name;

    /**
     * Create new IndexedName.
     *
     * @param index
     *            which identifies the name.
     * @param name
     *            related name.
     */
    public IndexedName(int index, String name) {
        // The name may be null; equals and hashCode both treat a null name explicitly.
        super();
        this.index = index;
        this.name = name;
    }

    /**
     * Returns the index.
     *
     * @return Returns the index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns the name.
     *
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + index;
        // A null name contributes 0, so two instances with the same index and null names hash
        // alike.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes are compared exactly, so an instance of a subclass never equals an IndexedName.
        if (getClass() != obj.getClass()) {
            return false;
        }
        IndexedName other = (IndexedName) obj;
        if (index != other.index) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

}
