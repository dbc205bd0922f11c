/*
 * Compares the state of two form controls of exactly the same class. Checkboxes are compared by
 * their checked flag and give a Modified result; text fields are compared by their trimmed value
 * and give a Replaced result. Controls of any other type, and equal states, give null.
 */
package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.generator.model.diff.CheckedDiff;
import com.inet.pdfc.generator.model.diff.TextControlContentDiff;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.controls.ControlCheckBox;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.model.controls.ControlText;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares the states of form controls.
 */
public class ControlPostComparator implements IPostComparator {

    /**
     * Performs a comparison between the passed controls.
     * 
     * @param first  first element to compare
     * @param second second element to compare
     * @return collection of differences found between the two elements. Should be
     *         <code>null</code> if no differences are found.
     */
    @SuppressWarnings( "unchecked" )
    public PostCompareResult compareControls( ControlElement first, ControlElement second, boolean markAsModified ) {
        // first; check type
        if( first.getClass() != second.getClass() ) {
            // Classes must match exactly, so a subclass compared with its superclass is also
            // rejected.
            throw new IllegalStateException( "Cannot compare the states of " + first.getClass().getSimpleName() + " and " + second.getClass().getSimpleName() );
        }
        // second: compare by type
        if( first instanceof ControlCheckBox ) {

            ControlCheckBox checkFirst = (ControlCheckBox)first;
            ControlCheckBox checkSecond = (ControlCheckBox)second;
            // Only the checked flag is compared; no other checkbox property is looked at.
            if( checkFirst.isChecked() != checkSecond.isChecked() ) {
                List<AttributeDifference<?>> changes = new ArrayList<>();
                changes.add( new CheckedDiff( checkFirst.isChecked(), checkSecond.isChecked() ) );
                return new PostCompareResult( changes, DiffGroup.GroupType.Modified );
            }
        }
        if( first instanceof ControlText ) {

            ControlText textFirst = (ControlText)first;
            ControlText textSecond = (ControlText)second;
            // String.valueOf turns a null field value into the string "null" before trimming.
            String first_original = String.valueOf( textFirst.getFieldValue() );
            String second_original = String.valueOf( textSecond.getFieldValue() );
            // Values that differ only in leading or trailing whitespace, e.g. "a" and " a ", count
            // as equal.
            String first_trimmed = first_original.trim();
            String second_trimmed = second_original.trim();
            if( !first_trimmed.equals( second_trimmed ) ) {
                List<AttributeDifference<?>> changes = new ArrayList<>();
                // The difference records the untrimmed field values, not the trimmed strings.
                changes.add( new TextControlContentDiff( textFirst.getFieldValue(), textSecond.getFieldValue() ));
                DiffGroup.GroupType type = DiffGroup.GroupType.Replaced;
                return new PostCompareResult( changes, type );
            }
        }
        // Also reached for control classes that are neither checkbox nor text.
        return null;
    }

    @Override
    public PostCompareResult compareElements( PagedElement first, PagedElement second, boolean markAsModified ) {
        // The casts throw ClassCastException if either element is not a ControlElement.
        return compareControls( (ControlElement)first, (ControlElement)second, markAsModified );
    }
}
