package com.inet.pdfc.taskplanner.job;

import com.inet.logging.LogManager;
import com.inet.pdfc.util.Pair;
import com.inet.persistence.StorageEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class that collects files from two given paths ({@link StorageEntry}) and matches these files.
 */
public abstract class FileMatcher {

    /**
     * A type of algorithm to use for matching the files from the two paths.
     */
    public static enum MatchMode {
        /**
         * BatchComparisonJob reads these names from the "files.match" property through valueOf, so
         * renaming a constant breaks stored job definitions.
         */
        alphabetical,
        alphanumeric,
        chronological,
        pattern,
        crossCompare
    }

    private StorageEntry firstEntry;

    private StorageEntry secondEntry;

    private boolean recursive;

    /**
     * If recursive is true, all files of a side are grouped under one key regardless of
     * sub-folder.
     */
    public FileMatcher(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * @param entry the left StorageEntry that contains all files to merge to the second entry
     * @return this object instance
     * @see #setSecondEntry(StorageEntry)
     */
    public FileMatcher setFirstEntry(StorageEntry entry) {
        this.firstEntry = entry;
        return this;
    }

    /**
     * @param entry the right StorageEntry that contains all files to merge to the first entry
     * @return this object instance
     * @see #setFirstEntry(StorageEntry)
     */
    public FileMatcher setSecondEntry(StorageEntry entry) {
        this.secondEntry = entry;
        return this;
    }

    /**
     * Collects and matches {@link StorageEntry objects}.
     *
     * @return the list of file combinations. Each {@link Pair} entry always contains an (optionally {@code null}) entry of the left and another entry from the right StorageEntry.
     *         {@link Pair#get(boolean) Pair.get(true)} is always the left StorageEntry and {@link Pair#get(boolean) Pair.get(false)} is always the right StorageEntry.
     * @throws IOException when reading from the StorageEntry objects fails
     * @see #setFirstEntry(StorageEntry)
     * @see #setSecondEntry(StorageEntry)
     */
    public List<Pair<StorageEntry>> collectPairs() throws IOException {
        // Both sides start with an empty prefix, so group keys are relative sub-folder paths that
        // can be compared across the two roots.
        Map<String, List<StorageEntry>> leftFiles = collectFiles( firstEntry, recursive, "", new HashMap<>() );
        Map<String, List<StorageEntry>> rightFiles = collectFiles( secondEntry, recursive, "", new HashMap<>() );
        // The keys are copied because matched groups are removed from leftFiles inside the loop.
        List<String> mapKeys = new ArrayList<>( leftFiles.keySet() );

        List<Pair<StorageEntry>> pairs = new ArrayList<>();
        for( String key : mapKeys ) {
            final List<StorageEntry> leftStorageEntries = leftFiles.get( key );
            final List<StorageEntry> rightStorageEntries = rightFiles.get( key );

            // A group present on only one side stays in its map and becomes one-sided pairs below.
            if( leftStorageEntries == null || rightStorageEntries == null ) {
                continue;
            }

            pairs.addAll( matchEntries( leftStorageEntries, rightStorageEntries ) );
            leftFiles.remove( key );
            rightFiles.remove( key );
        }

        // The resulting order is all matched pairs, then left-only files, then right-only files.
        for( List<StorageEntry> entries : leftFiles.values() ) {
            entries.forEach( ( entry ) -> {
                pairs.add( new Pair<>( entry, null ) );
            } );
        }

        for( List<StorageEntry> entries : rightFiles.values() ) {
            entries.forEach( ( entry ) -> {
                pairs.add( new Pair<>( null, entry ) );
            } );
        }
        return pairs;
    }

    /**
     * Matches the two lists of {@link StorageEntry}
     *
     * @param left the list of files on the left comparison side
     * @param right the list of files to compare on the right comparison side
     * @return the list of file combinations. Each {@link Pair} entry always contains an (optionally {@code null}) entry of the left and another entry from the right StorageEntry.
     *         {@link Pair#get(boolean) Pair.get(true)} is always the left StorageEntry and {@link Pair#get(boolean) Pair.get(false)} is always the right StorageEntry.
     */
    protected abstract @Nonnull List<Pair<StorageEntry>> matchEntries( @Nonnull List<? extends StorageEntry> left, @Nonnull List<? extends StorageEntry> right );

    /**
     * Collects all files below {@code root} into the given map. Entries whose name starts with "." are skipped.
     * <p>
     * The files are grouped by the path of their sub-folder relative to {@code root}. If the parameter {@code recursive} is set,
     * all files are grouped under the empty key.
     *
     * @param root The StorageEntry where the File should be collected.
     * @param recursive if {@code true} all files are collected under the empty key.
     * @param pattern the path of the current sub-folder relative to the root folder
     * @param map the map which stores all sub-folders as key names and all collected files of this sub-folder as value
     * @return the given map
     * @throws IOException if reading from the path fails
     * @see Pair
     */
    private @Nonnull Map<String, List<StorageEntry>> collectFiles( @Nullable StorageEntry root, boolean recursive, String pattern,
                                                                   Map<String, List<StorageEntry>> map ) throws IOException {
        // A null root yields an empty map, so every file of the other side becomes one-sided.
        if( root == null ) {
            return map;
        }
        List<? extends StorageEntry> list = root.getChildren();
        for( StorageEntry file : list ) {
            try {
                final String name = file.getName();
                // skip hidden files
                if( name.startsWith( "." ) ) {
                    continue;
                }
                // Non-recursive example: a file in root/sub gets the key "/sub" and a file
                // directly in root gets "".
                String groupName = recursive ? "" : pattern;
                boolean isFile = false;
                // An entry counts as a file only if it exists and has no children. An empty folder
                // therefore counts as a file, and an entry that does not exist is descended into.
                if( file.exists() ) {
                    List<? extends StorageEntry> subElements = file.getChildren();
                    if( subElements.isEmpty() ) {
                        isFile = true;
                    }
                }

                if( isFile ) {
                    List<StorageEntry> paths = map.get( groupName );
                    if( paths == null ) {
                        paths = new ArrayList<>();
                        map.put( groupName, paths );
                    }
                    paths.add( file );
                } else {
                    // descend into the sub-folder
                    collectFiles( file, recursive, pattern + "/" + name, map );
                }
            } catch( Exception e ) {
                // An error on one child is logged and skips only that child.
                LogManager.getLogger( "Task Planner" ).warn( "Error while collecting files for batch comparison. Path: " + root.getPath() + " Error: ", e );
            }
        }
        return map;
    }

}
