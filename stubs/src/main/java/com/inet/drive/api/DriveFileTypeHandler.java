// Stand-in for the platform's interface com.inet.drive.api.DriveFileTypeHandler (the maker's platform is not served by any registry).
package com.inet.drive.api;

import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.image.PreviewGenerator;

import java.io.IOException;
import java.util.Map;

/**
 * Gives the files of a type in the drive their type name, search text, meta data and thumbnail.
 */
public interface DriveFileTypeHandler extends NamedExtension {

    /**
     * What a handler supplies for a file.
     */
    enum FEATURE {
        /** the name of the file type */
        filetype,
        /** the meta data */
        metaData,
        /** the text for the search */
        search,
        /** the thumbnail */
        thumbnail
    }

    /**
     * The search text and meta data of one file.
     */
    interface FileTypeDriveEntryHandler {

        /**
         * @return the text for the search, null for none
         */
        String getTextForSearch();

        /**
         * @return the meta data, null for none
         */
        Map<MetaKey<?>, Object> getMetaData();
    }

    /**
     * @param entry an entry of the drive
     * @return the suffix of the name in lower case, empty for none
     */
    static String getSuffix( DriveEntry entry ) {
        String name = entry.getName();
        int index = name.lastIndexOf( '.' );
        return index < 0 ? "" : name.substring( index + 1 ).toLowerCase();
    }

    /**
     * @param entry an entry of the drive
     * @return true if the handler is for the file
     */
    boolean acceptFileTyp( DriveEntry entry );

    /**
     * @param entry an entry of the drive that the handler accepts
     * @param feature what is asked for
     * @return true if the handler supplies it
     */
    default boolean acceptFileTyp( DriveEntry entry, FEATURE feature ) {
        return true;
    }

    /**
     * @param entry an entry of the drive
     * @return the name of the file type, null for none
     */
    String getFileTypeName( DriveEntry entry );

    /**
     * @param contentEntry the stored content of the file
     * @param entry the entry of the drive
     * @return the handler of the search text and the meta data of the file
     */
    FileTypeDriveEntryHandler getFileTypeHandler( PersistenceEntry contentEntry, DriveEntry entry );

    /**
     * @param entry an entry of the drive
     * @param size the size of the thumbnail
     * @param requireExactSize true if the image must have the size
     * @return the thumbnail, null for none
     * @throws IOException if the file can not be read
     */
    PreviewGenerator.ImagePreview getThumbnail( DriveEntry entry, Thumbnail.Size size, boolean requireExactSize ) throws IOException;

    /**
     * @param older the older version of a file
     * @param newer the newer version of the file
     * @return the differences, null for none
     */
    Object getFileSpecificDiff( DriveEntry older, DriveEntry newer );
}
