/*
 * Converts the FILTER_PATTERNS profile property to pattern definitions and back, with one pattern
 * per line. Line breaks inside a pattern are written as a token, so each pattern still fits on a
 * single line. Text that already contains a token or begins with the marker prefix is instead
 * stored whole as URL-safe Base64 inside a marker. Decoding reverses this and passes each line to
 * the PatternDefinition constructor, which strips the trailing type and state suffixes.
 */
package com.inet.pdfc.filter.regex;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public final class RegexPatternCodec {

    public static final String LINEBREAK_TOKEN = "[[CR]]";

    private RegexPatternCodec() {
    }

    public static @Nonnull List<RegexFilter.PatternDefinition> decode( @Nonnull IProfile config ) {
        List<RegexFilter.PatternDefinition> patterns = new ArrayList<>();

        String configEntry = config.getString( PDFCProperty.FILTER_PATTERNS );
        if( configEntry != null ) {
            String[] regexpsAsStrings = configEntry.split( "\n" );

            for( String regExpRaw : regexpsAsStrings ) {
                // Blank lines are skipped, so an empty property yields an empty list, never null.
                if( !regExpRaw.trim().isEmpty() ) {
                    patterns.add( decode( regExpRaw ) );
                }
            }
        }

        return patterns;
    }

    public static RegexFilter.PatternDefinition decode( @Nonnull String regExpRaw ) {
        // Text decoding runs before suffix parsing, so the trailing "|text" or "|active" parts
        // reach the constructor unchanged.
        return new RegexFilter.PatternDefinition( decodeText( regExpRaw ) );
    }

    public static @Nonnull String encode( @Nonnull List<RegexFilter.PatternDefinition> patterns ) {
        StringJoiner joiner = new StringJoiner( "\n" );
        for( RegexFilter.PatternDefinition p : patterns ) {
            joiner.add( p.toString() );
        }
        return joiner.toString();
    }

    public static @Nonnull String encode( boolean active, RegexFilter.PATTERNTYPE type, @Nonnull String pattern ) {
        // Uses the same order as PatternDefinition.toString: text, then type, then state, which
        // the constructor strips from the end.
        return encodeText( pattern )
            + "|" + type.name()
            + "|" + (active ? "active" : "inactive");
    }

    static @Nullable String encodeText( @Nullable String text ) {
        if( text == null ) {
            return null;
        }

        // CRLF is replaced before a lone CR, so "a\r\nb" gives "a[[CR]]b" with one token, not two.
        String normalized = text.replace( "\r\n", "\n" ).replace( "\r", "\n" );

        // Text that already contains one of the tokens would be misinterpreted by the decoder.
        // Store such a value as a whole Base64 encoded marker.
        if( normalized.contains( LINEBREAK_TOKEN ) || normalized.contains( "[[BR]]" ) || normalized.startsWith( "[[PDFC-REGEX-V1:" ) ) {
            // The URL alphabet has no "]" character, so the first "]]" after the prefix in
            // decodeText is always the marker's end.
            String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString( normalized.getBytes( StandardCharsets.UTF_8 ) );
            return "[[PDFC-REGEX-V1:" + encoded + "]]";
        }

        return normalized.replace( "\n", LINEBREAK_TOKEN );
    }

    static @Nonnull String decodeText( @Nonnull String text ) {
        if( text.startsWith( "[[PDFC-REGEX-V1:" ) ) {
            int end = text.indexOf( "]]", "[[PDFC-REGEX-V1:".length() );
            if( end >= 0 ) {
                String encoded = text.substring( "[[PDFC-REGEX-V1:".length(), end );
                try {
                    // Text after the marker, such as the type and state suffixes, is appended
                    // unchanged.
                    return new String( Base64.getUrlDecoder().decode( encoded ), StandardCharsets.UTF_8 ) + text.substring( end + "]]".length() );
                } catch( IllegalArgumentException ignored ) {
                    // keep old delimiter-based behavior for malformed values
                }
            }
        }

        // Malformed Base64 also ends up here, so the whole line is treated as token text.
        return text
            .replace( LINEBREAK_TOKEN, "\n" )
            .replace( "[[BR]]", "\n" );
    }

}
