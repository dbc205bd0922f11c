/*
 * Replaces the Arabic letters of a run by their contextual forms using ICU's ArabicShaping,
 * rewriting the run's own text buffer. shape treats the chars as logical order and shapeReordered
 * as visual left-to-right order. Both go through apply, which keeps the text length fixed so that
 * char positions within the run stay valid.
 */
package com.inet.report.font;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;

/**
 * A run of Arabic text whose letters are replaced by their contextual forms.
 */
class ShapedRun extends BidiRun {

    /**
     * @param text the chars of the run
     * @param level the bidirectional level
     */
    ShapedRun( StringBuffer text, int level ) {
        super( text, level );
    }

    /**
     * Shapes the run in logical order.
     *
     * @param debugBuf if not null, the shaped text is appended
     */
    void shape( StringBuffer debugBuf ) {
        apply( ArabicShaping.TEXT_DIRECTION_LOGICAL, debugBuf );
    }

    /**
     * Shapes the run whose chars are already in visual order.
     *
     * @param debugBuf if not null, the shaped text is appended
     */
    void shapeReordered( StringBuffer debugBuf ) {
        apply( ArabicShaping.TEXT_DIRECTION_VISUAL_LTR, debugBuf );
    }

    private void apply( int direction, StringBuffer debugBuf ) {
        try {
            // LENGTH_FIXED_SPACES_NEAR keeps the output as long as the input, filling with spaces
            // where letters merge.
            ArabicShaping shaping = new ArabicShaping( ArabicShaping.LETTERS_SHAPE | ArabicShaping.LENGTH_FIXED_SPACES_NEAR | direction );
            String shaped = shaping.shape( text.toString() );
            // The buffer is replaced only after shaping succeeded, so an exception leaves the text
            // unchanged.
            text.setLength( 0 );
            text.append( shaped );
        } catch( ArabicShapingException e ) {
            // the run keeps its unshaped letters
        }
        // The debug text receives the run as it ends up, shaped or not.
        if( debugBuf != null ) {
            debugBuf.append( text );
        }
    }
}
