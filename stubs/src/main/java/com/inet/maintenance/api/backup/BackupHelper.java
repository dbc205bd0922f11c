// Stand-in for the platform's class com.inet.maintenance.api.backup.BackupHelper (the maker's platform is not served by any registry).
package com.inet.maintenance.api.backup;

import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes the values of a persistence folder into a zip file and reads them back.
 */
public class BackupHelper {

    /**
     * Writes the values below a folder into a zip file, by their path relative to the folder.
     *
     * @param folder the folder of the persistence
     * @param zipFile the zip file to write
     * @param progress receives the progress
     * @throws IOException if reading or writing fails
     */
    public void createZipFromFolderContent( PersistenceEntry folder, Path zipFile, FileProgress progress ) throws IOException {
        List<PersistenceEntry> values = new ArrayList<>();
        collect( folder, values );
        String root = folder.getPath().endsWith( "/" ) ? folder.getPath() : folder.getPath() + '/';
        try( ZipOutputStream zip = new ZipOutputStream( Files.newOutputStream( zipFile ) ) ) {
            for( int i = 0; i < values.size(); i++ ) {
                PersistenceEntry value = values.get( i );
                zip.putNextEntry( new ZipEntry( value.getPath().substring( root.length() ) ) );
                try( InputStream in = value.getInputStream() ) {
                    in.transferTo( zip );
                }
                zip.closeEntry();
                progress.progressUpdate( (i + 1) * 100 / values.size(), i + 1 );
            }
        }
    }

    private static void collect( PersistenceEntry entry, List<PersistenceEntry> values ) {
        for( PersistenceEntry child : entry.getChildren() ) {
            if( hasValue( child ) ) {
                values.add( child );
            }
            collect( child, values );
        }
    }

    /**
     * Writes the files of a zip file into a folder of the persistence.
     *
     * @param zipFile the zip file
     * @param folder the folder of the persistence
     * @param clearFolder true to remove the content of the folder first
     * @param progress receives the progress
     * @throws IOException if reading or writing fails
     */
    public void extractZipIntoFolder( Path zipFile, PersistenceEntry folder, boolean clearFolder, FileProgress progress ) throws IOException {
        if( clearFolder ) {
            folder.deleteTree();
        }
        try( ZipFile zip = new ZipFile( zipFile.toFile() ) ) {
            List<? extends ZipEntry> entries = zip.stream().filter( e -> !e.isDirectory() ).collect( java.util.stream.Collectors.toList() );
            for( int i = 0; i < entries.size(); i++ ) {
                try( InputStream in = zip.getInputStream( entries.get( i ) ); OutputStream out = folder.resolve( entries.get( i ).getName() ).getOutputStream() ) {
                    in.transferTo( out );
                }
                progress.progressUpdate( (i + 1) * 100 / entries.size(), i + 1 );
            }
        }
    }

    /**
     * @return true if the entry has a value; exists() is also true for an entry with children only
     */
    private static boolean hasValue( PersistenceEntry entry ) {
        try( InputStream in = entry.getInputStream() ) {
            return in != null;
        } catch( IOException ex ) {
            return false;
        }
    }
}
