/*
 * A form field that owns child fields in insertion order. After the inherited entries it writes
 * the children's object numbers between the key from getFieldsKey and a closing bracket.
 * Subclasses can override getFieldsKey to write under KIDS_KEY instead.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfDocumentContext;

import java.util.ArrayList;
import java.util.List;

public class FieldGroup extends FormField {

    private List<FormField> fields = new ArrayList<FormField>();

    public static final String FIELDS_KEY = "/Fields[";

    public static final String KIDS_KEY = "/Kids[";

    public FieldGroup(PdfDocumentContext ctx, String[] valueNames, FieldType fieldType, String fieldName, int fieldFlags, FieldGroup parent) {
        super(ctx, valueNames, fieldType, fieldName, fieldFlags, parent);
    }

    @Override
    public List<FormField> getFields() {
        return fields;
    }

    public void addField(FormField ff) {
        fields.add(ff);
    }

    @Override
    protected void writeEntries(OutputBuffer out) {
        super.writeEntries(out);
        out.writeString(getFieldsKey());
        // Numbers follow the order of addField calls; an empty list still writes the key and the
        // closing bracket.
        for (int i = 0; i < fields.size(); i++) {
            out.writeIntAsString(fields.get(i).getObjectNumber());
            out.writeString("");
        }
        out.write(']');
        out.write('\n');
    }

    protected String getFieldsKey() {
        return FIELDS_KEY;
    }

}
