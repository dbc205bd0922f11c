/*
 * Pairs files from the two sides of a comparison by equal file name. findMatches takes either a
 * single file or a directory on each side and lists only direct children that GuiUtils.isPdfFile
 * accepts. toString shows the shared name when both names match, and the default Object text
 * otherwise.
 */
package com.inet.pdfc.model;

import com.inet.pdfc.gui.GuiUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FilePair {
    
    private File first;
    private File second;
    
    public FilePair( File a, File b) {
        first = a;
        second = b;
    }
    
    public File getFirst() {
        return first;
    }
    
    public File getSecond() {
        return second;
    }
    
    @Override
    public String toString() {
        String name1 = first.getName();
        String name2 = second.getName();
        // Names are compared exactly and case-sensitively; paths are ignored.
        if (name1.equals( name2 )) {
            return name1;
        } else {
            return super.toString();
        }
    }
    
    public static List<FilePair> findMatches(File first, File second) {

        List<FilePair> result = new ArrayList<FilePair>();
        FileFilter filter = new FileFilter(){
            @Override
            public boolean accept( File pathname ) {
                return GuiUtils.isPdfFile(pathname);
            }};

        // A plain file is used on its own. A directory contributes only its direct PDF children,
        // without recursion.
        File[] children1 = first.isFile() ? new File[]{first} : first.listFiles(filter);
        File[] children2 = second.isFile() ? new File[]{second} : second.listFiles(filter);
        for(File child1 : children1) {
            for(File child2 : children2) {
                // Every pair of children is checked, so each equal name found in both lists adds
                // one FilePair in the order of the first list.
                if (child1.getName().equals( child2.getName() )) {
                    result.add( new FilePair(child1, child2) );
                    // When either side has just one entry, the first name match ends the search. A
                    // single file compared against a directory therefore yields at most one pair.
                    if (children1.length == 1 || children2.length == 1) { // if one side contains only one file, just match the first file and return
                        return result;
                    }
                }
            }
        }
        return result;
    }
    
}
