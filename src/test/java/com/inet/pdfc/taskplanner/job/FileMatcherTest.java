/*
 * Checks how the file matchers pair the files of two folders. Each test writes the given names
 * into two new subfolders of a temporary folder and turns the pairs into "left~right" strings,
 * with "-" for a missing side, so one list comparison checks both order and gaps.
 */
package com.inet.pdfc.taskplanner.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.pdfc.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pairing of the files of two folders for the batch comparison ("files.match").
 */
public class FileMatcherTest {

    @TempDir
    Path folder;

    private List<String> pairs( FileMatcher matcher, String[] left, String[] right ) throws IOException {
        // Both folders are created under the per-test temporary folder, so the matcher sees only
        // the files named in the test.
        Path first = Files.createDirectories( folder.resolve( "first" ) );
        Path second = Files.createDirectories( folder.resolve( "second" ) );
        for( String name : left ) {
            // Each file holds its own name as text; only the names matter to the pairing checked
            // here.
            Files.writeString( first.resolve( name ), name );
        }
        for( String name : right ) {
            Files.writeString( second.resolve( name ), name );
        }
        // The setters return the matcher, so the folders are set and matchFiles is called in one
        // chain.
        return matcher.setFolder1( first.toFile() ).setFolder2( second.toFile() ).matchFiles().stream()
                        .map( pair -> name( pair, true ) + "~" + name( pair, false ) ).collect( Collectors.toList() );
    }

    private static String name( Pair<File> pair, boolean first ) {
        // A side without a file is null in the pair and is written as "-", as in "old.pdf~-".
        return pair.get( first ) == null ? "-" : pair.get( first ).getName();
    }

    @Test
    public void patternPairsSameNames() throws IOException {
        // Same-name pairs come first in name order, though "b.pdf" is written first; then the file
        // found only on the left, then the one only on the right.
        assertEquals( List.of( "a.pdf~a.pdf", "b.pdf~b.pdf", "old.pdf~-", "-~new.pdf" ),
                      pairs( new PatternPairing( false ), new String[] { "b.pdf", "a.pdf", "old.pdf" }, new String[] { "a.pdf", "new.pdf", "b.pdf" } ) );
    }

    @Test
    public void alphanumericSortsNumbers() throws IOException {
        // Digit runs compare by value, so v2 sorts before v10. Files are then paired by position
        // in their sorted folders, although v and r names differ.
        assertEquals( List.of( "v2.pdf~r2.pdf", "v10.pdf~r10.pdf" ),
                      pairs( new SortingBatchDataCollector( FileMatcher.MatchType.alphanumeric, false ), new String[] { "v10.pdf", "v2.pdf" }, new String[] { "r2.pdf", "r10.pdf" } ) );
    }

    @Test
    public void alphabeticalSortsText() throws IOException {
        // Plain text order puts "v10" before "v2" because '1' < '2', and the right folder sorts
        // the same way.
        assertEquals( List.of( "v10.pdf~r10.pdf", "v2.pdf~r2.pdf" ),
                      pairs( new SortingBatchDataCollector( FileMatcher.MatchType.alphabetical, false ), new String[] { "v10.pdf", "v2.pdf" }, new String[] { "r2.pdf", "r10.pdf" } ) );
    }

    @Test
    public void crossCompareEachWithEach() throws IOException {
        // Each of the 2 left files is paired with each of the 2 right files: 2 × 2 = 4 pairs.
        assertEquals( 4, pairs( new CrossProductPairing( false ), new String[] { "a.pdf", "b.pdf" }, new String[] { "c.pdf", "d.pdf" } ).size() );
    }
}
