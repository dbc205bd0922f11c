/*
 * A toggle check-box field. draw places a 16x16 annotation and attaches two appearance-state sets
 * to it. Each set holds an on form (state "", check-mark renderer, ZapfDingbats requested for it)
 * and an off form (state "Off"). The first pair is cached in a CheckBoxStates holder and reused on
 * later draws of the same field, while the second pair is built fresh on every draw. The
 * annotation's bounds are then reset to a wider rectangle, and writeEntries appends parent,
 * structure-parent and name entries after the inherited ones.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.w.h.b.appearance.CheckMarkRenderer;
import com.inet.report.pdf.objects.CheckBoxAnnotation;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;

import java.awt.geom.Rectangle2D;

public class CheckBoxField extends FieldWidget {

    /**
     * Shared counter for generated names such as checkbox0 and checkbox1; advanced only when no
     * name is given.
     */
    private static int count = 0;

    /**
     * Per-field cache, so repeated draws reuse the first pair of on and off forms.
     */
    private CheckBoxStates stateHolder = new CheckBoxStates();

    private static final int CHECK_SIZE = 16;

    private static final int CHECKBOX_KIND = 2;

    public CheckBoxField(PdfDocumentContext ctx, String[] valueNames, FieldGroup parent, String fieldName) {
        super(ctx, valueNames, FieldType.CHECKBOX, fieldName != null?fieldName:(FieldType.CHECKBOX.getFieldName() + count++),
            FieldFlags.getFlagsFor(FieldType.CHECKBOX), parent);
    }

    @Override
    public void draw(double x, double y, double width, double height, Adornment ads, FontKey fontKey) {
        double checkWidth = CHECK_SIZE;
        double checkHeight = CHECK_SIZE;
        // DEFAULT_FLAGS (18) acts as a horizontal offset here, and the 16-wide box is centred on
        // x+18, e.g. x=100 gives 100+18-8 = 110.
        double checkX = x + DEFAULT_FLAGS - checkWidth/2;
        // Centres the box vertically in a row whose top is y, e.g. y=700 and height=30 give
        // 700-15-8 = 677.
        double checkY = y - height/2 - checkHeight/2;
        PdfAnnotation pa = getDocument().getResourcePool().createAnnotation(checkX, checkY, checkWidth, checkHeight,
            ads, fontKey);
        String[] values = getValues();
        // The first value name becomes the on-state name; it is the empty string when there are no
        // values.
        String mainState = values != null && values.length != 0?values[0]:"";
        AppearanceStates as = getDocument().getResourcePool().createAppearanceStates(mainState, CHECKBOX_KIND, "");
        CheckBoxAnnotation onState = stateHolder.getOnState();
        // Only the first draw creates the on form; later draws take it from the holder.
        if (onState == null) {
            onState = getDocument().getResourcePool().createCheckBoxAnnotation("", checkWidth, checkHeight,
                ads, fontKey);
            stateHolder.setOnState(onState);
        }
        // Called on every draw, including when the on form came from the cache.
        getDocument().getObjectFactory().getFont("ZapfDingbats", 0, 240, "", onState);
        onState.setRenderer(new CheckMarkRenderer());
        CheckBoxAnnotation offState = stateHolder.getOffState();
        if (offState == null) {
            offState = getDocument().getResourcePool().createCheckBoxAnnotation("Off", checkWidth, checkHeight,
                ads, fontKey);
            stateHolder.setOffState(offState);
        }
        offState.setRenderer(new CheckMarkRenderer());
        // The on form goes first and the off form second; AppearanceStates writes them in list
        // order.
        as.addForm(onState);
        as.addForm(offState);
        pa.addAppearance(as);
        // A second state set with fresh, uncached forms, attached to the same annotation.
        AppearanceStates as2 = getDocument().getResourcePool().createAppearanceStates(mainState, CHECKBOX_KIND, "");
        CheckBoxAnnotation onState2 = getDocument().getResourcePool().createCheckBoxAnnotation("", checkWidth, checkHeight,
            ads, fontKey);
        getDocument().getObjectFactory().getFont("ZapfDingbats", 0, 240, "", onState2);
        onState2.setRenderer(new CheckMarkRenderer());
        CheckBoxAnnotation offState2 = getDocument().getResourcePool().createCheckBoxAnnotation("Off", checkWidth, checkHeight,
            ads, fontKey);
        offState2.setRenderer(new CheckMarkRenderer());
        as2.addForm(onState2);
        as2.addForm(offState2);
        pa.addAppearance(as2);
        // Replaces the 16x16 rectangle: it starts 36 (2*18) right of x, at y, is 64 narrower than
        // the row and has full height, e.g. x=100 and width=200 give x=136 and width=136.
        pa.setBounds(new Rectangle2D.Double(x + 2 * DEFAULT_FLAGS, y, width - 64,
            height));
        setAppearance(pa);
    }

    @Override
    protected void writeEntries(OutputBuffer out) {
        super.writeEntries(out);
        FieldGroup group = getParentGroup();
        if (group != null && group.getFieldType() != FieldType.ACROFORM) {
            out.writeString("/Parent ");
            out.writeIntAsString(group.getObjectNumber());
            out.writeString("");
        }

        int parent = getStructParent();
        if (parent != UNSET) {
            out.writeString("/StructParent ");
            out.writeIntAsString(parent);
            out.write('\n');
            out.writeString("" + getFieldName() + ")");
            out.write('\n');
        }
    }

    @Override
    public boolean isToggle() {
        return true;
    }

}
