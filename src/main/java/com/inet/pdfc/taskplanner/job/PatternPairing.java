package com.inet.pdfc.taskplanner.job;

import com.inet.pdfc.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Pairing based on file name pattern.
 */
public class PatternPairing extends FileMatcher
{
    /**
     * Matches a group reference such as "$2" in the replacement, capturing its digits.
     */
    private static final Pattern NUMBER_GROUP_PATTERN = Pattern.compile( "\\$(\\d+)" );

    /**
     * With these defaults, expandPattern quotes the whole first name, so only a second file with
     * exactly the same name matches.
     */
    private String namePattern = "(.*)";

    private String replacement = "$1";

    /**
     * Creates a new instance. See constructor in {@link FileMatcher#FileMatcher(boolean)}
     * @param sameFolderNeeded
     * @see FileMatcher#FileMatcher(boolean) 
     */
    public PatternPairing( boolean sameFolderNeeded )
    {
        super( sameFolderNeeded );
    }

    /**
     * Pairs two files with each other when they satisfy the file name pattern. If multiple files of the second folder satisfy the pattern, the file with the smallest file name distance is chosen.
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    protected List<Pair<File>> matchGroup( @Nonnull List<File> firstFolderFiles, @Nonnull List<File> secondFolderFiles )
    {
        // Get setup for comparison search
        firstFolderFiles = new ArrayList<>( firstFolderFiles );
        // The lists are copied because they are sorted and shrunk here, which leaves the caller's
        // lists unchanged.
        secondFolderFiles = new ArrayList<>( secondFolderFiles );
        Collections.sort( firstFolderFiles );
        // Sorting fixes the order in which first files claim second files, so the result does not
        // depend on input order.
        Collections.sort( secondFolderFiles );

        // The pattern must match the whole file name. An invalid expression throws when it is
        // compiled.
        Pattern pattern = Pattern.compile( namePattern );
        List<Pair<File>> comparisons = new ArrayList<>();
        List<File> unmatchedFiles = new ArrayList<>();
        
        // For each file in the first folder look for a corresponding file in the second folder
        for( File file : firstFolderFiles )
        {
            String name = file.getName();

            Matcher matcher = pattern.matcher( name );

            if( !matcher.matches() )
            {
                unmatchedFiles.add( file );
                continue;
            }

            Pattern replacePattern = Pattern.compile( expandPattern( matcher, replacement ) );

            // If the name of the file satisfies the name pattern we get all files that also satisfy the name pattern for the comparison folder
            // From all those files we want to find the one with the smallest distance to the compare document.
            List<File> matchingFiles = new ArrayList<>();
            for( File compareFile : secondFolderFiles )
            {
                String compareName = compareFile.getName();
                if( replacePattern.matcher( compareName ).matches() )
                {
                    matchingFiles.add( compareFile );
                }
            }

            // If no file satisfies the name pattern we stop because there can not be a corresponding file
            if( matchingFiles.size() == 0 )
            {
                unmatchedFiles.add( file );
                continue;
            }

            // Otherwise we now get the file with the minimum distance
            else if( matchingFiles.size() == 1 )
            {
                File compareFile = matchingFiles.get( 0 );
                comparisons.add( new Pair<>( file, compareFile ) );
                // A paired second file is removed so that it is used at most once. An earlier
                // first file in sorted order takes precedence.
                secondFolderFiles.remove( compareFile );
            }
            else
            {
                int resultDistance = Integer.MAX_VALUE;
                File result = null;
                for( File compareFile : matchingFiles )
                {
                    int distance = distance( name, compareFile.getName() );
                    // Only a strictly smaller distance replaces the current choice, so on a tie
                    // the first file in sorted order wins.
                    if( distance < resultDistance )
                    {
                        resultDistance = distance;
                        result = compareFile;
                    }
                }
                comparisons.add( new Pair<>( file, result ) );
                secondFolderFiles.remove( result );
            }
        }
        
        // All remaining files have no corresponding file
        unmatchedFiles.forEach(unmatchedFile -> comparisons.add(new Pair<>(unmatchedFile, null)));
        // The output lists the pairs first, then first files with no partner (null second), then
        // second files never claimed (null first).
        secondFolderFiles.forEach(unmatchedFile -> comparisons.add(new Pair<>(null, unmatchedFile)));

        return comparisons;
    }

    /**
     * Computes the distance between two strings. The distance is the number of characters that are different
     * plus the difference of the lengths.
     *
     * @param value1 the first value.
     * @param value2 the second value.
     * @return the computed distance.
     */
    private int distance( @Nonnull String value1, @Nonnull String value2 )
    {
        // If length is different each character after the shortest string length counts as one difference.
        int result = Math.abs( value1.length() - value2.length() );

        // Characters are compared by position, not by edit distance. For example, "a1.pdf" and
        // "a12.pdf" differ at 4 of the first 6 positions, plus 1 for the length, giving 5.
        int minLength = Math.min( value1.length(), value2.length() );
        for( int i = 0; i < minLength; i++ )
        {
            if( value1.charAt( i ) != value2.charAt( i ) )
            {
                result++;
            }
        }
        return result;
    }

    /**
     * This is check and replace the range in the replacement pattern with the values from the matcher group that is returned for a file name.
     *
     * @param matcher the file name matcher
     * @param pattern the replacement
     * @return the generated replacement expression
     */
    @Nonnull
    private String expandPattern( @Nonnull Matcher matcher, @Nonnull String pattern )
    {
        // Without capture groups the replacement is taken literally.
        if( matcher.groupCount() <= 0 )
        {
            return Pattern.quote( pattern );
        }
        // For the default "$1" the captured text is quoted as a whole.
        if( pattern.equals( "$1" ) )
        {
            return Pattern.quote( matcher.group( 1 ) );
        }
        Matcher replacementMatcher = NUMBER_GROUP_PATTERN.matcher( pattern );
        StringBuffer sb = new StringBuffer();
        while( replacementMatcher.find() )
        {
            int nr = -1;
            try
            {
                nr = Integer.parseInt( replacementMatcher.group( 1 ) );
            }
            catch( Exception e )
            {
                // ignore this
            }
            // The captured text is escaped so that it matches literally. The text of the
            // replacement outside the "$n" references stays a regular expression.
            String text = nr >= 0 && nr <= matcher.groupCount() ? matcher.group( nr ) : replacementMatcher.group();
            if( text == null )
            {
                text = "";
            }
            text = text.replace( ".", "\\." );
            text = text.replace( "$", "\\$" );
            text = text.replace( "*", "\\*" );
            text = text.replace( "?", "\\?" );
            text = text.replace( "(", "\\(" );
            text = text.replace( "[", "\\[" );
            text = text.replace( "]", "\\]" );
            text = text.replace( ")", "\\)" );
            text = text.replace( "{", "\\{" );
            text = text.replace( "}", "\\}" );
            replacementMatcher.appendReplacement( sb, Matcher.quoteReplacement( text ) );
        }
        replacementMatcher.appendTail( sb );

        return sb.toString();
    }
}
