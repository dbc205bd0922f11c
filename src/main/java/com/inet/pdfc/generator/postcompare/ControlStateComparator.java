/*
 * Compares the form-field state of two controls of the same class: the checked flag of checkboxes
 * and the value of text controls. Any mismatch yields a single difference in a Modified result,
 * and no difference yields null. The strict flag does not affect the outcome.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.CheckedDiff;
import com.inet.pdfc.generator.model.diff.TextControlContentDiff;

import inet.elements.controls.PDFCheckBox;
import inet.elements.controls.PDFControl;
import inet.elements.controls.PDFTxtControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Compare the state of widgets
 * 
 */
public class ControlStateComparator implements ElementComparator<PDFControl> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ComparisonResult compare( PDFControl expected, PDFControl actual, boolean strict ) {
        // Mismatched control classes throw instead of producing a difference, so callers must only
        // pair controls of the same class.
        if( expected.getClass() != actual.getClass() ) {
            throw new IllegalStateException( "Cannot compare the states of " + expected.getClass().getSimpleName()
                                             + " and " + actual.getClass().getSimpleName() );
        }

        // A checkbox only differs here if its checked flag differs; other checkbox properties are
        // not looked at.
        if( expected instanceof PDFCheckBox ) {
            PDFCheckBox expectedCheck = (PDFCheckBox)expected;
            PDFCheckBox actualCheck = (PDFCheckBox)actual;
            if( expectedCheck.isChecked() != actualCheck.isChecked() ) {
                List<AttributeDifference<?>> diffs = new ArrayList<AttributeDifference<?>>();
                CheckedDiff diff = new CheckedDiff( expectedCheck.isChecked(), actualCheck.isChecked() );
                diffs.add( diff );
                return new ComparisonResult( diffs, GroupType.Modified );
            }
        }

        if( expected instanceof PDFTxtControl ) {
            PDFTxtControl expectedCheck = (PDFTxtControl)expected;
            PDFTxtControl actualCheck = (PDFTxtControl)actual;
            // Objects.equals treats two null values as equal.
            if( !Objects.equals( expectedCheck.getValue(), actualCheck.getValue() ) ) {
                List<AttributeDifference<?>> diffs = new ArrayList<AttributeDifference<?>>();
                TextControlContentDiff diff = new TextControlContentDiff( expectedCheck.getValue(), actualCheck.getValue() );
                diffs.add( diff );
                return new ComparisonResult( diffs, GroupType.Modified );
            }
        }
        // Also reached for control classes that are neither checkboxes nor text controls, so their
        // state is always reported as unchanged.
        return null;
    }

}
