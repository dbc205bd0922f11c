// Stand-in for the platform's class com.inet.taskplanner.server.api.result.ResultFlavor (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.result;

/**
 * The kind of a result of a job, by which the result actions select the results they handle.
 */
public class ResultFlavor {

    /** A file. */
    public static final ResultFlavor FILE = new ResultFlavor( "file" );

    /** A text. */
    public static final ResultFlavor TEXT = new ResultFlavor( "text" );

    /** Pages to print. */
    public static final ResultFlavor PRINT = new ResultFlavor( "print" );

    /** No result: the action needs none. */
    public static final ResultFlavor NONE = new ResultFlavor( "none" );

    private final String name;

    /**
     * @param name the unique name
     */
    public ResultFlavor( String name ) {
        this.name = name;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof ResultFlavor && ((ResultFlavor)obj).name.equals( name );
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
