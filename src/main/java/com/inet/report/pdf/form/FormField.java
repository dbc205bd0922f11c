/*
 * Abstract base of all form fields, each written as an indirect PDF object. It holds the field
 * type, name, flag bits, value names, parent group and a structure-parent number. writeEntries
 * emits the type prefix, flags and name, and subclasses call it first before adding their own
 * entries. draw, setAppearance, getAppearance and getFields are defaults that do nothing or return
 * null until widgets and groups override them. FieldType pairs each kind with a type prefix and a
 * base name that subclasses use to generate field names.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfBlockObject;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;

import java.util.List;

public abstract class FormField extends PdfBlockObject {

    public static final int NO_FLAGS = 0;

    private FieldGroup parent;

    private FieldType fieldType;

    private String fieldName;

    private int valueFlags;

    private String[] values;

    public static final int UNSET = -1;

    /**
     * Starts at 0, Java's int default, until setStructParent runs; writers compare it with UNSET.
     */
    private int structParent;

    public enum FieldType {
        /**
         * The second argument is the base for generated names, e.g. BUTTON gives btnfield0, and it
         * is empty for kinds that generate none.
         */
        SUBFIELD("", ""), ACROFORM("", ""), TEXT("", "textfield"), CHECKBOX("Btn", "checkbox"), BUTTON("Btn", "btnfield"), SIGNATURE(" ", ""),
        LIST("","list"), COMBOBOX("","cbox"), RADIOBUTTONS("Btn", "radiobut");

        private String typePrefix;

        private String fieldName;

        FieldType(String prefix, String name) {
            typePrefix = prefix;
            this.fieldName = name;
        }

        public String getTypePrefix() {
            return typePrefix;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    protected FormField(PdfDocumentContext ctx, String[] valueNames, FieldType fieldType, String fieldName,
            int fieldFlags, FieldGroup parent) {
        super(ctx, PdfObject.WriteMode.INDIRECT);
        // Stores the caller's array reference, so later changes to that array show through
        // getValues.
        this.values = valueNames;
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        this.valueFlags = fieldFlags;
        this.parent = parent;
    }

    @Override
    protected void writeEntries(OutputBuffer out) {
        // Subfields and the AcroForm root get no type prefix, but the newline below is written in
        // every case.
        if (fieldType != FieldType.SUBFIELD && fieldType != FieldType.ACROFORM) {
            out.writeString("" + fieldType.getTypePrefix());
        }
        out.write('\n');
        // Zero flags are omitted, e.g. CHECKBOX passes 0, so no flags are written for it.
        if (valueFlags != FormField.NO_FLAGS) {
            out.writeString("" + valueFlags);
            out.write('\n');
        }
        if (fieldName != null) {
            out.writeString("" + fieldName + ")");
            out.write('\n');
        }
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public PdfAnnotation getAppearance() {
        return null;
    }

    public List<FormField> getFields() {
        return null;
    }

    public void draw(double x, double y, double width, double height, Adornment ads, FontKey fontKey) {
        // draw nothing
    }

    public void setAppearance(PdfAnnotation pa) {
        // no appearance by default
    }

    public FieldGroup getParentGroup() {
        return parent;
    }

    public boolean isToggle() {
        return false;
    }

    public String[] getValues() {
        return values;
    }

    public void setStructParent(int parent) {
        this.structParent = parent;
    }

    int getStructParent() {
        return structParent;
    }

    String getFieldName() {
        return fieldName;
    }
}
