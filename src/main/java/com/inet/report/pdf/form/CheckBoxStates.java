/*
 * Mutable holder for a check box's on and off appearance forms, so CheckBoxField can create them
 * once and reuse them; both stay null until set.
 */
package com.inet.report.pdf.form;

import com.inet.report.pdf.objects.CheckBoxAnnotation;

public class CheckBoxStates {

    private CheckBoxAnnotation onState;

    private CheckBoxAnnotation offState;

    public CheckBoxAnnotation getOnState() {
        return onState;
    }

    public void setOnState(CheckBoxAnnotation onState) {
        this.onState = onState;
    }

    public CheckBoxAnnotation getOffState() {
        return offState;
    }

    public void setOffState(CheckBoxAnnotation offState) {
        this.offState = offState;
    }

}
