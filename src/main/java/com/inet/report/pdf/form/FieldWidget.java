/*
 * Base for fields that carry a visible annotation, which subclasses' draw methods store through
 * setAppearance. writeEntries adds, after the FormField entries, a /Parent reference, a
 * /StructParent number unless it is UNSET, and then the annotation's own entries. The /Parent
 * reference is skipped when the parent is missing or is the AcroForm root. writeStream delegates
 * to writeTo, so a widget can be written wherever a StreamWritable is expected.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.StreamWritable;

public class FieldWidget extends FormField implements StreamWritable {

    private PdfAnnotation appearance;

    /**
     * CheckBoxField uses this as a horizontal offset when placing its box.
     */
    protected static final int DEFAULT_FLAGS = 18;

    public FieldWidget(PdfDocumentContext ctx, String[] valueNames, FieldType fieldType, String fieldName, int fieldFlags,
            FieldGroup parent) {
        super(ctx, valueNames, fieldType, fieldName, fieldFlags, parent);
    }

    @Override
    protected void writeEntries(OutputBuffer out) {
        super.writeEntries(out);
        FieldGroup group = getParentGroup();
        // Fields that sit directly under the AcroForm group get no /Parent entry.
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
        }
        // Without a prior draw there is no annotation, and only the field entries are written.
        if (appearance != null) {
            appearance.writeTo3(out);
        }
    }

    @Override
    public PdfAnnotation getAppearance() {
        return appearance;
    }

    @Override
    public void setAppearance(PdfAnnotation appearance) {
        this.appearance = appearance;
    }

    @Override
    public void writeStream(OutputBuffer out) {
        writeTo(out);
    }

}
