/*
 * Builds per-page search results for HTML report output. createSearchTask gives each block's
 * buffer to a TokenMatcher, which adds its hits to a match list shared through IndexState.
 * createPageData writes that state, tagged with the page index, as UTF-8 JSON bytes and then
 * empties the list. Matches found between two createPageData calls therefore all land in the data
 * of the later call. A TokenMatcher either runs the first token as a regular expression over the
 * plain text or compares runs of consecutive words against all the tokens.
 */
package com.inet.report.html2;

import com.inet.editor.HtmlConverter;
import com.inet.lib.json.Json;
import com.inet.lib.layout2.TextUtils;
import com.inet.report.ReportHelper;
import com.inet.report.biff.ErrorResponder;
import com.inet.viewer.ReportDocument;
import com.inet.viewer.data.search.SearchBase;
import com.inet.viewer.data.search.SearchTask;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that provides implementation specific methods for html search index creation.
 */
public class HtmlSearchIndex extends SearchBase {

    /**
     * One instance is shared by every task this index creates, so matches pile up here until
     * createPageData clears them.
     */
    private final IndexState indexState = new IndexState();

    public HtmlSearchIndex( ReportDocument reportDocument ) {
        super(reportDocument);
    }

    @Override
    protected SearchTask createSearchTask( byte[] buffer, String[] tokens, int block, int options ) {
        return new TokenMatcher(buffer, tokens, block, options, indexState.matches);
    }

    @Override
    protected byte[] createPageData( int pageIndex, long pageRevision ) {
        StringBuilder sb = new StringBuilder();
        indexState.page = pageIndex;
        Json gson = new Json();
        // Serializing before the clear means the JSON holds every match collected since the
        // previous createPageData call.
        sb.append(gson.toJson(indexState));
        indexState.matches.clear();
        return sb.toString().getBytes(TextUtils.UTF8);
    }

    /**
     * Searches for term(s) in the HTML text.
     */
    static class TokenMatcher extends SearchTask {

        private final String[] tokens;

        private final ArrayList<MatchEntry> matches;

        private final String text;

        private int options;

        private final int block;

        /**
         * The list is shared with other tasks, so its size at construction is recorded and
         * getMatchCount reports only the entries this task adds.
         */
        private final int initialMatchCount;

        public TokenMatcher( byte[] buffer, String[] tokens, int block, int options,
                ArrayList<HtmlSearchIndex.MatchEntry> matches ) {
            super(buffer, tokens, block, options, null);
            this.options = options;
            // The section key is the block number plus ".html" (block 3 looks up "3.html"), and
            // its HTML is reduced to plain text; a missing section yields empty text and so no
            // matches.
            text = HtmlConverter.html2text(findSectionText(buffer, block + ".html"));
            this.tokens = tokens;
            this.block = block;
            this.matches = matches;
            initialMatchCount = matches.size();
        }

        /**
         * Retrieves the HTML text for given name.
         *
         * @param buffer
         *            The data to parse.
         * @param name
         *            The name to search.
         * @return The text (html code) that contains text represented by given {@code name}, or empty String if no
         *         section found.
         */
        private static String findSectionText( byte[] buffer, String name ) {
            int pos = 0;
            while (buffer.length > pos) {
                // Each entry is a 4-byte key length, the key bytes, a 4-byte value length and the
                // UTF-8 value bytes; a key length of -1 ends the list, and a negative or overlong
                // length stops the scan with "".
                int size = ErrorResponder.readInt(buffer, pos);
                pos += 4;
                if (size == -1) {
                    break;
                } else if (size < 0 || pos + size > buffer.length) {
                    break; // invalid index header
                }
                String key = ReportHelper.bytesToStringRange(buffer, pos, size);
                pos += size;
                size = ErrorResponder.readInt(buffer, pos);
                pos += 4;
                if (size < 0 || pos + size > buffer.length) {
                    break; // invalid index header
                }
                if (key.equals(name)) {
                    return new String(buffer, pos, size, TextUtils.UTF8);
                }
                pos += size;
            }
            return "";
        }

        @Override
        protected int getMatchCount() {
            return matches.size() - initialMatchCount;
        }

        @Override
        protected void runSearch() {
            // option flag 4 requests a regular expression search
            if ((options & 4) == 4) {
                addRegexMatches();
            } else {
                Tokenizer tokenizer = new Tokenizer(text);
                ArrayList<String> words = new ArrayList<String>();
                String word;
                while ((word = tokenizer.nextToken()) != null) {
                    words.add(word.trim());
                }
                StringBuilder surroundingText = new StringBuilder();
                // The bound keeps i + j inside the word list: 5 words and 2 tokens give start
                // positions 0 to 3, and fewer words than tokens give no iterations at all.
                for (int i = 0, end = words.size() - tokens.length + 1; i < end; i++) {
                    surroundingText.setLength(0);
                    int j = 0;
                    for (; j < tokens.length; j++) {
                        word = words.get(i + j);
                        if (!match(word, tokens[j])) {
                            break;
                        }
                        // Each word is prefixed with a space, and substring(1) below drops the
                        // first one, so the result is the matched words joined by single spaces.
                        surroundingText.append(' ').append(word);
                    }
                    if (j == tokens.length) {
                        // The context is one neighbouring word on each side, or an empty string at
                        // the start or end of the text.
                        String start = i == 0 ? "" : words.get(i - 1);
                        String end2 = i + tokens.length >= words.size() ? "" : words.get(i + tokens.length);
                        matches.add(new MatchEntry(start, surroundingText.substring(1), end2, block));
                    }
                }
            }

        }

        private void addRegexMatches() {
            // Only the first token is used as the pattern, and an invalid expression makes
            // Pattern.compile throw a PatternSyntaxException.
            Pattern pattern = Pattern.compile(tokens[0]);
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                int startIndex = m.start();
                int endIndex = m.end();
                String matched = m.group();
                // Context is up to 10 characters on each side, clamped to the text bounds: a match
                // at 4..9 in a 15-character text gets before = text[0,4) and after = text[9,15).
                int start = startIndex - 10;
                if (start < 0) {
                    start = 0;
                }
                int end = endIndex + 10;
                if (end > text.length()) {
                    end = text.length();
                }
                matches.add(new MatchEntry(text.substring(start, startIndex), matched,
                        text.substring(endIndex, end), block));
            }
        }

    }

    /**
     * Data for a single match.
     */
    static class MatchEntry {

        private String before;

        private String result;

        private String after;

        /**
         * Holds the block number of the section the match came from.
         */
        private int index;

        MatchEntry( String before, String result, String after, int index ) {
            this.before = before;
            this.result = result;
            this.after = after;
            this.index = index;
        }

    }

    /**
     * Search result data of a page, serialized as JSON.
     */
    static class IndexState {

        private ArrayList<MatchEntry> matches = new ArrayList<MatchEntry>();

        /**
         * Set by createPageData just before serialization, so it names the page whose data is
         * being built.
         */
        private int page;

    }

}
