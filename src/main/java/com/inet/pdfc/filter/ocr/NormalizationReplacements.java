/*
 * Loads three tables of string replacements once, when the class is initialized, and hands them to
 * the comparison according to the profile's normalization level. Each table comes from a text
 * resource in which every line holds hex-coded source and target characters separated by a
 * semicolon. readReplacements parses the lines and uses decodeHex to turn each hex value into a
 * char. getReplacements returns nothing unless the OCR filter is enabled in the profile and the
 * level is not 0. A higher level also includes every lower level's table.
 */
package com.inet.pdfc.filter.ocr;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.comparator.ReplacementProvider;
import com.inet.pdfc.util.EnumParser;
import com.inet.pdfc.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the OCR normalization replacements for the level set in the profile.
 */
public class NormalizationReplacements implements ReplacementProvider
{
    /**
     * Pairs from level_1.txt, used at every level from 1 to 3.
     */
    private final static List<Pair<String>> level1;

    /**
     * Pairs from level_2.txt, used at levels 2 and 3.
     */
    private final static List<Pair<String>> level2;

    /**
     * Pairs from level_3.txt, used only at level 3.
     */
    private final static List<Pair<String>> level3;

    /**
     * All three tables are read once when the class loads and are then shared by every instance.
     */
    static
    {
        level1 = readReplacements( NormalizationReplacements.class.getResourceAsStream( "normalization/level_1.txt" ) );
        level2 = readReplacements( NormalizationReplacements.class.getResourceAsStream( "normalization/level_2.txt" ) );
        level3 = readReplacements( NormalizationReplacements.class.getResourceAsStream( "normalization/level_3.txt" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Pair<String>> getReplacements( IProfile profile )
    {
        // A new list is built on each call, so callers never receive the static tables themselves.
        List<Pair<String>> result = new ArrayList<>();
        if( !EnumParser.isInList( OCRPlugin.EXTENSION_NAME, profile.getString( PDFCProperty.FILTERS ) ) )
        {
            return result;
        }
        // Only the levels 0 to 3 are offered by the property; any other value matches no case
        // below and yields an empty list.
        int level = profile.getInt( OCRFilter.NORMALIZATION_LEVEL );
        if( level == 0 )
        {
            return result;
        }

        // The cases fall through on purpose: level 3 adds level3, level2 and level1 in that order,
        // and level 2 adds level2 and then level1.
        switch( level )
        {
            case 3:
                result.addAll( level3 );
            case 2:
                result.addAll( level2 );
            case 1:
                result.addAll( level1 );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaximumReplacementsPerMatch( IProfile profile )
    {
        // The cap is 5 replacements per match, whatever the profile says.
        return 5;
    }

    /**
     * Read a list of replacements from an txt resource, all Characters are hexadecimal encoded in UNICODE
     * Format: string to replace;replacement
     * 
     * @param stream data
     * @return list of replacements
     */
    private static List<Pair<String>> readReplacements( InputStream stream )
    {
        // The reader uses the platform's default charset.
        BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
        String line = null;
        List<Pair<String>> result = new ArrayList<>();
        try
        {
            while( ( line = reader.readLine() ) != null )
            {
                // Comment and empty lines are skipped here and again after trimming, so indented
                // comments are skipped as well.
                if( line.startsWith( "#" ) || line.length() == 0 )
                {
                    // ignore empty and commented lines
                    continue;
                }
                line = line.trim();
                if( line.startsWith( "#" ) || line.length() == 0 )
                {
                    // ignore empty and commented lines
                    continue;
                }
                // The semicolon and the whitespace around it separate the parts: "41 42 ; 43"
                // yields "41 42" and "43". Any parts after the second are ignored.
                String[] parts = line.split( "\\s*;\\s*" );
                // A line without a semicolon is dropped without a log entry.
                if( parts.length < 2 )
                {
                    continue;
                }
                String from = decodeHex( parts[0] );
                String to = decodeHex( parts[1] );
                // A pair with an undecodable side is dropped, and reading continues with the next
                // line.
                if( from == null || to == null )
                {
                    continue;
                }
                result.add( new Pair<>( from, to ) );
            }
        }
        catch( IOException e )
        {
            // On a read error, the pairs gathered so far are kept and returned.
            PDFCCore.LOGGER_CORE.error( e );
        }
        return result;
    }

    /**
     * decode a list of UNICODE hex values and returns an UCS2 string
     * 
     * @param hexValues the whitespace separated hex values
     * @return UCS2 string
     */
    private static String decodeHex( String hexValues )
    {
        // Each whitespace-separated token is parsed in base 16 and cast to char, and the cast
        // keeps only the low 16 bits of the value.
        String[] parts = hexValues.split( "\\s+" );
        try
        {
            StringBuilder decodedText = new StringBuilder( parts.length );
            for( int i = 0; i < parts.length; i++ )
            {
                // build unicode value
                int value = Integer.parseInt( parts[i], 16 );
                decodedText.append( (char)value );
            }
            return decodedText.toString();
        }
        catch( NumberFormatException e )
        {
            // A token that is not valid hex logs a warning, and the null return makes
            // readReplacements skip that line.
            PDFCCore.LOGGER_CORE.warn( e );
            return null;
        }

    }
}
