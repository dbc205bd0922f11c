package com.inet.pdfc.taskplanner.job;

import com.inet.pdfc.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each first document from one folder is paired with each second document from the other folder.
 */
public class CrossProductPairing extends FileMatcher
{
    /**
     * Creates a new instance. See constructor in {@link FileMatcher#FileMatcher(boolean)}
     * @param sameFolderNeeded
     * @see FileMatcher#FileMatcher(boolean) 
     */
    public CrossProductPairing( boolean sameFolderNeeded )
    {
        super( sameFolderNeeded );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<Pair<File>> matchGroup( List<File> firstFolderFiles, List<File> secondFolderFiles )
    {
        List<Pair<File>> foundComparisons = new ArrayList<>();

        // Every first file is paired with every second file, so 3 and 4 files give 12 pairs. If
        // either list is empty there are no pairs, and no unpaired entries are added.
        for( File firstFile : firstFolderFiles )
        {
            for( File secondFile : secondFolderFiles )
            {
                Pair<File> comparison = new Pair<>( firstFile, secondFile );
                foundComparisons.add( comparison );
            }
        }

        return foundComparisons;
    }
}
