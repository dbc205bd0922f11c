/*
 * The constructor parses the stored text into a map from formula name to line numbers. The
 * DebugState checks look lines up by the formula's name, and getBreakPointData writes the same
 * format back. initialize keeps any DebugState already in the report properties.
 */
package com.inet.report.formula.debug;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.inet.report.ReportEngine;
import com.inet.report.formula.FormulaElement;

/**
 * Breakpoints kept in the properties of a report: under "BreakPointProvider" as object, stored as text under
 * "BreakPointData" in the form <code>breakOnError;name:line,line;name:line</code>.
 */
public class GenericBreakPointProvider implements DebugState {

    /**
     * A TreeSet per formula keeps the lines unique and ascending.
     */
    private final Map<String, Set<Integer>> breakpoints = new HashMap<>();

    private boolean breakOnError;

    /**
     * Creates the provider of stored breakpoints.
     * @param data the stored text, may be null
     */
    public GenericBreakPointProvider( String data ) {
        if( data == null || data.isEmpty() ) {
            return;
        }
        String[] parts = data.split( ";" );
        // parseBoolean yields true only for the text true in any case, so a malformed flag reads
        // as false.
        breakOnError = Boolean.parseBoolean( parts[0] );
        for( int i = 1; i < parts.length; i++ ) {
            // The split uses the last colon, so a name containing colons keeps them; a part with
            // no colon or an empty name is skipped.
            int colon = parts[i].lastIndexOf( ':' );
            if( colon > 0 ) {
                Set<Integer> lines = breakpoints.computeIfAbsent( parts[i].substring( 0, colon ), k -> new TreeSet<>() );
                for( String line : parts[i].substring( colon + 1 ).split( "," ) ) {
                    // Empty entries such as in f:1,,2 are skipped; a line that is not a number
                    // makes the constructor throw NumberFormatException.
                    if( !line.isEmpty() ) {
                        lines.add( Integer.valueOf( line.trim() ) );
                    }
                }
            }
        }
    }

    /**
     * Puts a provider with the stored breakpoints into the properties of a report if it has none.
     * @param engine the report
     */
    public static void initialize( ReportEngine engine ) {
        java.util.Properties properties = engine.getDefaultProperties();
        // Anything under the key that is not a DebugState is replaced; a report without properties
        // is left alone.
        if( properties != null && !(properties.get( "BreakPointProvider" ) instanceof DebugState) ) {
            properties.put( "BreakPointProvider", new GenericBreakPointProvider( properties.getProperty( "BreakPointData" ) ) );
        }
    }

    /**
     * @return the breakpoints as text
     */
    public String getBreakPointData() {
        StringBuilder sb = new StringBuilder( String.valueOf( breakOnError ) );
        for( Map.Entry<String, Set<Integer>> entry : breakpoints.entrySet() ) {
            sb.append( ';' ).append( entry.getKey() ).append( ':' );
            int n = 0;
            for( Integer line : entry.getValue() ) {
                sb.append( n++ > 0 ? "," : "" ).append( line );
            }
        }
        return sb.toString();
    }

    @Override
    public boolean hasBreakpoints( FormulaElement formula ) {
        Set<Integer> lines = formula == null ? null : breakpoints.get( formula.getName() );
        return lines != null && !lines.isEmpty();
    }

    @Override
    public boolean isBreakpoint( FormulaElement formula, int line ) {
        Set<Integer> lines = formula == null ? null : breakpoints.get( formula.getName() );
        return lines != null && lines.contains( Integer.valueOf( line ) );
    }

    @Override
    public boolean isBreakOnError() {
        return breakOnError;
    }
}
