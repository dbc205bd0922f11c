/*
 * A button form field. Its constructor takes the given name or generates one from a shared
 * counter, and when value names exist it asks the resource pool for an action-flags object built
 * from the first value name. draw creates an annotation over the given rectangle with one "Off"
 * appearance form rendered by SubmitButtonRenderer and stores it as the widget's appearance.
 * writeEntries then appends the action flags and the field name after the inherited entries.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.w.h.b.appearance.SubmitButtonRenderer;
import com.inet.report.pdf.objects.CheckBoxAnnotation;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;

public class ButtonField extends FieldWidget {

    private ActionFlags flagsAction;

    /**
     * Shared by all instances and advanced only when no name is given, so generated names run
     * btnfield0, btnfield1 and so on.
     */
    private static int buttonCounter = 0;

    private int flags = FieldFlags.getDefaultFlags();

    private static final int PUSH_BUTTON_KIND = 1;

    public ButtonField(PdfDocumentContext ctx, String[] valueNames, FieldGroup parent, String fieldName) {
        super(ctx, valueNames, FieldType.BUTTON, fieldName != null ? fieldName :(FieldType.BUTTON.getFieldName() + buttonCounter++), FieldFlags.getFlagsFor(FieldType.BUTTON),
            parent);
        if (valueNames != null && valueNames.length != 0) {
            this.flagsAction = getDocument().getResourcePool().createActionFlags(flags, valueNames[0]);
        }
    }

    @Override
    public void draw(double x, double y, double width, double height, Adornment ads, FontKey fontKey) {
        double buttonWidth = width;
        double buttonHeight = height;
        double buttonX = x;
        // y is the top edge, so the origin moves down by the height, e.g. y=700 and height=20 give
        // 680.
        double buttonY = y - buttonHeight;
        PdfAnnotation pa = getDocument().getResourcePool().createAnnotation(buttonX, buttonY, buttonWidth, buttonHeight, ads,
            fontKey);
        // With only one form added, the states object writes a single reference rather than a
        // state dictionary.
        AppearanceStates as = getDocument().getResourcePool().createAppearanceStates(null, PUSH_BUTTON_KIND, "");
        CheckBoxAnnotation normalAppearance = getDocument().getResourcePool().createCheckBoxAnnotation("Off", buttonWidth,
            buttonHeight, ads, fontKey);
        normalAppearance.setRenderer(new SubmitButtonRenderer());
        as.addForm(normalAppearance);
        pa.addAppearance(as);
        setAppearance(pa);
    }

    @Override
    protected void writeEntries(OutputBuffer out) {
        super.writeEntries(out);
        if (flagsAction != null) {
            flagsAction.writeTo(out);
        }
        // Skipped only when the structure parent equals UNSET (-1).
        if (getStructParent() != UNSET) {
            out.writeString("" + getFieldName() + ")");
            out.write('\n');
        }
    }

}
