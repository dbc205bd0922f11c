/*
 * Represents one path inside an open ZipFile as a Resource, including directories that exist only
 * because deeper entries share their prefix. open builds an instance from a file system path, and
 * resolve and listResources derive new entry paths from an existing one; all instances derived
 * this way share the same ZipFile. Path lookups scan every archive entry in turn, and equality and
 * hashing use the entry path alone.
 */
package com.inet.i.resource;

import com.inet.lib.layout2.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Resource} handling for entries of ZIP files.
 */
public class ZipResource implements Resource {

    private ZipFile  zipFile;

    private ZipEntry entry;

    /**
     * Create a {@link Resource} for a {@link ZipEntry}.
     * 
     * @param zipFile the zip
     * @param entry the zip entry
     */
    public ZipResource( ZipFile zipFile, String entry ) {
        // findEntry never returns null, so the entry field is set even for paths that are not in
        // the archive.
        this( zipFile, findEntry( zipFile, entry ) );
    }

    private ZipResource( ZipFile zipFile, ZipEntry entry ) {
        this.zipFile = zipFile;
        this.entry = entry;
    }

    @Nonnull
    private static ZipEntry findEntry( ZipFile zipFile, String name ) {
        // Scans entries in archive order and stops at the first hit: an exact name returns the
        // stored entry, while an entry below name + "/" yields a synthetic entry ending in "/",
        // which ZipEntry treats as a directory. For "a" with entries "a/b.txt" then "a", the
        // result is the directory "a/". A miss gives a new non-directory entry with the plain
        // name.
        String listName = name;
        if( !listName.endsWith( "/" ) ) {
            listName += '/';
        }
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        while( zipEntries.hasMoreElements() ) {
            ZipEntry zipEntry = zipEntries.nextElement();
            String zipName = zipEntry.getName();
            if( zipName.equals( name ) ) {
                return zipEntry;
            }
            if( zipName.startsWith( listName ) ) {
                return new ZipEntry( listName );
            }
        }
        return new ZipEntry( name );
    }

    /**
     * Return the resource if this is a zip resource.
     * 
     * @param absolutePath the absolute path for the resource
     * @return the resource or null
     */
    @Nullable
    public static ZipResource open( String absolutePath ) {
        File file;
        try {
            file = new File( absolutePath ).getCanonicalFile();
            String fullPath = file.getPath();

            // walk up to the first existing file, which is opened as the zip archive
            while( true ) {
                if( file.exists() ) {
                    if( fullPath.length() <= file.getPath().length() ) {
                        // the path names no entry inside an archive
                        return null;
                    }
                    ZipFile zipFile = new ZipFile( file );
                    // The archive path plus one separator is cut off and backslashes become
                    // slashes; for "/data/lib.jar/com/x.class" the archive is "/data/lib.jar" and
                    // the entry "com/x.class".
                    String entryName = fullPath.substring( file.getPath().length() + 1 ).replace( '\\', '/' );
                    return new ZipResource( zipFile, entryName );
                }
                file = file.getParentFile();
                if( file == null ) {
                    return null;
                }
            }
        } catch( IOException e ) {
            // could not open the file to read in zip, return null
        }
        return null;
    }

    @Override
    public Resource resolve( String child ) {
        // combine our path with this
        String childPath = entry.getName();
        // A non-empty parent path gets a trailing slash; an empty one leaves the child relative to
        // the archive root.
        if( !childPath.endsWith( "/" ) && childPath.length() > 0 ) {
            childPath += '/';
        }
        childPath += child;

        // remove ../ entries
        while( true ) {
            // Each pass removes one "/../" together with the segment before it: "a/b/../c.txt" has
            // up 3 and startDir 1, giving "a/c.txt". A "/../" at index 0 is left as it is.
            int up = childPath.indexOf( "/../" );
            if( up <= 0 ) {
                break;
            }
            int startDir = childPath.lastIndexOf( '/', up - 1 );
            childPath = childPath.substring( 0, startDir + 1 ) + childPath.substring( up + 4, childPath.length() );
        }
        // A trailing "/.." drops the last segment but keeps its slash, so "a/b/.." becomes the
        // directory path "a/".
        if( childPath.endsWith( "/.." ) ) {
            int parentPos = childPath.lastIndexOf( '/', childPath.length() - 3 - 1 );
            childPath = childPath.substring( 0, parentPos + 1 );
        }
        return new ZipResource( zipFile, childPath );
    }

    @Override
    public String getName() {
        String name = entry.getName();
        int endDir = name.lastIndexOf( '/' );
        // A directory name drops its trailing slash and any leading parent path: "a/b/" and "b/"
        // both give "b", while "a/c.txt" gives "c.txt".
        if( name.length() > 1 && endDir == name.length() - 1 ) {
            // we have a trailing / that is removed for getName()
            int startDir = name.lastIndexOf( '/', endDir - 1 );
            if( startDir >= 0 ) {
                return name.substring( startDir + 1, endDir );
            }
            return name.substring( 0, endDir );
        }
        return name.substring( endDir + 1 );
    }

    @Override
    public boolean isDirectory() {
        return entry.isDirectory();
    }

    @Override
    public boolean exists() {
        // Uses the same rule as findEntry: true for an exact entry or for any entry beneath this
        // path plus "/".
        String name = getPath();
        String listName = name;
        if( !listName.endsWith( "/" ) ) {
            listName += '/';
        }
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        while( zipEntries.hasMoreElements() ) {
            String zipName = zipEntries.nextElement().getName();
            if( zipName.equals( name ) ) {
                return true;
            }
            if( zipName.startsWith( listName ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getAbsolutePath() {
        return zipFile.getName() + '/' + entry.getName();
    }

    @Override
    public Resource[] listResources() {
        if( !isDirectory() ) {
            return null;
        }
        String dir = getPath();
        // A root path of "/" is treated as the empty prefix so that every entry matches.
        if( dir.equals( "/" ) ) {
            dir = "";
        }
        int l = dir.length();
        HashSet<Resource> list = new HashSet<Resource>();
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        while( zipEntries.hasMoreElements() ) {
            ZipEntry zipEntry = zipEntries.nextElement();
            String name = zipEntry.getName();
            // Direct children wrap their own entry, and deeper entries collapse to their first
            // subdirectory. With dir "a/" and entries "a/x.txt", "a/s/y.txt" and "a/s/z.txt", the
            // result is "a/x.txt" and a single "a/s/". The HashSet removes the duplicate through
            // the path-based equals.
            if( name.length() > l && name.startsWith( dir ) ) {
                int sepIndex = name.indexOf( '/', l + 1 );
                if( sepIndex < 0 ) {
                    list.add( new ZipResource( zipFile, zipEntry ) );
                } else {
                    // we must add the directories as resources that we have the parent structure
                    list.add( new ZipResource( zipFile, name.substring( 0, sepIndex + 1 ) ) );
                }
            }
        }
        return list.toArray( new Resource[list.size()] );
    }

    @Override
    public ZipSource openZip() throws ZipException, IOException {
        return new ZipStreamArchive( zipFile, entry );
    }

    @Override
    public String getPath() {
        return entry.getName();
    }

    @Override
    public long lastModified() {
        return entry.getTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == null ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        return getPath().equals( ( (ZipResource)obj ).getPath() );
    }

    @Override
    public URL getURL() throws MalformedURLException {
        // Builds a jar URL of the form archive URL, "!/", entry path, with the archive part
        // converted by IoUtils.toUrl.
        return new URL( "jar", null, IoUtils.toUrl( zipFile.getName() ) + "!/" + entry.getName() );
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        try {
            return zipFile.getInputStream( entry );
        } catch( IOException e ) {
            // The IOException is wrapped with its cause because the Resource signature only allows
            // FileNotFoundException.
            FileNotFoundException fe = new FileNotFoundException( e.getMessage() );
            fe.initCause( e );
            throw fe;
        }
    }
}
