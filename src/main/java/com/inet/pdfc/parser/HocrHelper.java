/*
 * Reduces the words read by HocrReader to those with visible text.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for the results of the {@link HocrReader}.
 */
@InternalApi
public class HocrHelper {

    /**
     * Returns the words that hold text; words that are empty or only white space are dropped.
     *
     * @param words the words of a hOCR file
     * @return the words with text
     */
    public static List<HocrWord> getOcrWords( List<HocrWord> words ) {
        List<HocrWord> result = new ArrayList<>();
        for( HocrWord word : words ) {
            // A null text, which HocrReader gives for empty words, and a text of only white space
            // are both dropped. The kept words stay in input order in a new list, and the input
            // list is left unchanged.
            if( word.getText() != null && !word.getText().trim().isEmpty() ) {
                result.add( word );
            }
        }
        return result;
    }
}
