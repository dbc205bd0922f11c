// Stand-in for the platform's class com.inet.drive.api.feature.MetaData (the maker's platform is not served by any registry).
package com.inet.drive.api.feature;

/**
 * The keys of the meta data that the entries of the drive have.
 */
public class MetaData {

    /** The type of the file, for example "pdf". */
    public static final MetaKey<String> FILETYPE = new MetaKey<>( "filetype", true, false );

    /** The title of the document. */
    public static final MetaKey<String> TITLE = new MetaKey<>( "title", true, true );

    /** The author of the document. */
    public static final MetaKey<String> AUTHOR = new MetaKey<>( "author", true, true );

    /** The program that wrote the document. */
    public static final MetaKey<String> PRODUCER = new MetaKey<>( "producer", true, true );

    /** The time the document was created, in milliseconds. */
    public static final MetaKey<Long> CREATE = new MetaKey<>( "create", false, true );

    /** The time the document was changed, in milliseconds. */
    public static final MetaKey<Long> MODIFIED = new MetaKey<>( "modified", false, true );
}
