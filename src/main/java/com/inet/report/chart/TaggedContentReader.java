/*
 * Reads characters from a stream up to and including the first closing tag of a given name, and
 * returns them, with the opening tag put in front, as a StringReader. The constructor fixes the
 * opening and closing tag text. readWrapped reads one character at a time and stops at that
 * closing tag or at end of stream, leaving the rest of the stream for later reads.
 */
package com.inet.report.chart;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class TaggedContentReader {

    private final String openTag;

    private final String closeTag;

    public TaggedContentReader( String tagName ) {
        this.openTag = '<' + tagName + '>';
        this.closeTag = "</" + tagName + '>';
    }

    public StringReader readWrapped( BufferedReader reader ) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append( openTag );
        char nextChar;
        do {
            nextChar = (char)reader.read();
            stringBuilder.append( nextChar );
            // end of stream is read as -1, which becomes '\uffff' after the cast
        } while( ( nextChar != '\uffff' ) && isNotClosed( stringBuilder ) );

        return new StringReader( stringBuilder.toString() );
    }

    private boolean isNotClosed( StringBuilder stringBuilder ) {
        // The tail is compared with closeTag only when the last character is '>'. For tag "a", the
        // buffer "<a>x</a>" ends with "</a>", so reading stops.
        if( stringBuilder.length() < closeTag.length() || stringBuilder.charAt( stringBuilder.length() - 1 ) != '>' ) {
            return true;
        } else if( stringBuilder.substring( stringBuilder.length() - closeTag.length(), stringBuilder.length() ).equals( closeTag ) ) {
            return false;
        }
        return true;
    }
}
