/*
 * Writes search hits in the same framing the renderer uses: the magic first, length-prefixed
 * records, and a checksum at the end. search() builds one Pattern from the flags, reads each
 * page's text records through a fresh TextReader and writes a hit record per nonempty match. It
 * stops at a page boundary once a time budget is spent, and the page number in the closing record
 * shows where a later call may start.
 */
package com.inet.viewer.search.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.report.ReportRendererJava2;
import com.inet.report.biff.OutputBuffer;
import com.inet.viewer.BinaryResponse;
import com.inet.viewer.ReportDocument;

/**
 * Searches the text of the pages of a report document. The answer holds a record 50 for each hit with its page,
 * the text before, the match and the text after, and its position, and a closing record 51 with the last searched
 * page, or -1 if the search reached the end of the document.
 */
public class DocumentSearch {

    /** Time after which the search stops at the end of the current page, in milliseconds. */
    private static final long TIME_LIMIT = 3000;

    /** Count of characters shown before and after a match. */
    private static final int CONTEXT = 30;

    private final ReportDocument document;

    /**
     * @param document the document to search in
     */
    public DocumentSearch( ReportDocument document ) {
        this.document = document;
    }

    /**
     * Searches the pages from a start page on.
     * @param phrase the text to search
     * @param startPage the first page to search, starting with 1
     * @param flags 1 for whole words, 2 for a regular expression, 4 for a case sensitive search
     * @return the answer with the hits
     */
    public byte[] search( String phrase, int startPage, int flags ) {
        // Without flag 2 the phrase is quoted, so "a.b" matches only those three literal
        // characters.
        String regex = ( flags & 2 ) != 0 ? phrase : Pattern.quote( phrase );
        if( ( flags & 1 ) != 0 ) {
            regex = "\\b" + regex + "\\b";
        }
        // Without flag 4 the match ignores case, and UNICODE_CASE makes non-ASCII letters fold as
        // well. For example, flags 5 means whole words, case sensitive.
        Pattern pattern = Pattern.compile( regex, ( flags & 4 ) != 0 ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
        OutputBuffer out = new OutputBuffer();
        ReportRendererJava2.writeMagic( out );
        // The deadline is fixed once, when the search starts.
        long end = System.currentTimeMillis() + TIME_LIMIT;
        int pageCount = document.getPageCount();
        // A start page below 1 is raised to 1.
        int page = Math.max( 1, startPage );
        int lastPage = -1;
        for( ; page <= pageCount; page++ ) {
            // The page > startPage check makes sure at least the start page is searched. For
            // example, starting at 4, if time runs out while page 7 is searched, the check at page
            // 8 sets lastPage to 7.
            if( page > startPage && System.currentTimeMillis() > end ) {
                lastPage = page - 1;
                break;
            }
            // A new reader per page keeps positions and texts limited to the current page.
            TextReader reader = new TextReader();
            reader.read( document.getPageData( page ) );
            for( int[] position : reader.positions ) {
                // position[2] is the index into texts, and position[0] and position[1] are the x
                // and y of that text record.
                String text = reader.texts.get( position[2] );
                Matcher matcher = pattern.matcher( text );
                while( matcher.find() ) {
                    // An empty match, for example from "a*", yields no hit; find() moves past it
                    // by itself, so the loop does not stall.
                    if( matcher.end() == matcher.start() ) {
                        continue;
                    }
                    out.writeNumber( 50 );
                    // start marks the payload after the tag, and out.size() - start, its size, is
                    // inserted there once the payload is written.
                    int start = out.size();
                    out.writeNumber( page );
                    // Up to 30 characters before the match, clamped at 0; a match at index 10
                    // gives characters 0 to 10.
                    out.writeUTF( text.substring( Math.max( 0, matcher.start() - CONTEXT ), matcher.start() ) );
                    out.writeUTF( matcher.group() );
                    // Up to 30 characters after the match, clamped at the text length.
                    out.writeUTF( text.substring( matcher.end(), Math.min( text.length(), matcher.end() + CONTEXT ) ) );
                    out.writeNumber( 1 );
                    // Start and end are offsets within this text record, not within the page.
                    out.writeNumber( matcher.start() );
                    out.writeNumber( matcher.end() );
                    out.writeNumber( position[0] );
                    out.writeNumber( position[1] );
                    out.insertLength( start, out.size() - start );
                }
            }
        }
        out.writeNumber( 51 );
        int start = out.size();
        // lastPage stays -1 when the loop ran past the last page.
        out.writeNumber( lastPage );
        out.writeLong( 0 );
        out.insertLength( start, out.size() - start );
        ReportRendererJava2.appendChecksum( out );
        return out.toByteArray();
    }

    /**
     * Reads the text records 31 of a page: their position and text.
     */
    private static class TextReader extends BinaryResponse {

        /**
         * Each entry holds x, y and the index of its text; because only nonempty texts are added,
         * the indexes always match.
         */
        private final List<int[]> positions = new ArrayList<int[]>();

        private final List<String> texts = new ArrayList<String>();

        /**
         * Reads the page data.
         * @param pageData the page data
         */
        void read( byte[] pageData ) {
            // The inherited data buffer must be set before parse(), which reads from it.
            data = pageData;
            parse();
        }

        @Override
        protected boolean readTag( int tag ) {
            // Other tags go to the base class handling.
            if( tag != 31 ) {
                return super.readTag( tag );
            }
            int x = readInt();
            int y = readInt();
            // These four values are not used for searching, but they must be read to reach the
            // string that follows.
            for( int i = 0; i < 4; i++ ) {
                readInt();
            }
            String text = readString();
            // A null or empty text is skipped, yet the tag still counts as handled.
            if( text != null && text.length() > 0 ) {
                positions.add( new int[] { x, y, texts.size() } );
                texts.add( text );
            }
            return true;
        }
    }
}
