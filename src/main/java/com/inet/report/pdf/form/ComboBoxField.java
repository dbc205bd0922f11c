/*
 * A combo-box field. draw stores the font key and creates an annotation over the given rectangle,
 * with y as the top edge, as the widget appearance. writeEntries writes the inherited entries,
 * then the selected value if it matches a value name, then an /Opt array of the value names in
 * parentheses. Next comes the field name when a structure parent is set, and finally a /DR font
 * resource naming the font without spaces and holding the bytes the object factory caches for it.
 * draw must run before writeEntries, because the font comes from the key stored by draw.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.FontKey;
import com.inet.report.graphics.Adornment;
import com.inet.report.pdf.objects.PdfAnnotation;
import com.inet.report.pdf.objects.PdfDocumentContext;

public class ComboBoxField extends FieldWidget {

    private static int comboCounter= 0;

    /**
     * Written only when it equals one of the value names, as checked by isSelectedInValues.
     */
    private String selectedValue;

    /**
     * Font key from the latest draw, and null before any draw; writeEntries reads its font
     * unconditionally.
     */
    private FontKey pdfStream;

    public ComboBoxField(PdfDocumentContext ctx, String[] valueNames, FieldGroup parent, String fieldName) {
        super(ctx, valueNames, FieldType.COMBOBOX, fieldName != null ? fieldName:(FieldType.COMBOBOX.getFieldName() + comboCounter++),
            FieldFlags.getFlagsFor(FieldType.COMBOBOX), parent);
    }

    @Override
    public void draw(double x, double y, double width, double height, Adornment ads, FontKey fontKey) {
        this.pdfStream = fontKey;
        double comboWidth = width;
        double comboHeight = height;
        double comboX = x;
        double comboY = y - comboHeight;
        PdfAnnotation pa = getDocument().getResourcePool().createAnnotation(comboX, comboY, comboWidth, comboHeight, ads, fontKey);
        setAppearance(pa);
    }

    @Override
    protected void writeEntries(OutputBuffer out) {
        super.writeEntries(out);
        if (isSelectedInValues()) {
            out.writeString("" + selectedValue);
            out.write('\n');
        }
        final String[] values = getValues();
        if (values != null) {
            out.writeString("/Opt[");
            out.write('\n');
            for (int i = 0; i < values.length; i++) {
                out.write('(');
                // Each name is written as-is, e.g. values {"A","B"} give /Opt[ then (A) and (B) on
                // their own lines, then ].
                out.writeString(values[i]);
                out.write(')');
                out.write('\n');
            }
            out.write(']');
            out.write('\n');
        }
        if (getStructParent() != UNSET) {
            out.writeString("" + getFieldName() + ")");
            out.write('\n');
        }

        String fontName = pdfStream.getFont().getName();

        String pdfName = fontName + "";
        byte[] ref = getDocument().getObjectFactory().getFont(pdfName, 0, 240, "", null).getCachedBytes();
        // Spaces are stripped only after the factory lookup, so the lookup uses the full name
        // while the resource key does not, e.g. "Times New Roman" becomes TimesNewRoman.
        fontName = fontName.replace(" ", "");
        out.writeString(("" + fontName + ""));
        out.writeString(("/DR<</Font<</" + fontName + " "));
        out.write(ref);
        out.writeString(">>>>");
    }

    /**
     * Linear search; returns false when either the selection or the value array is null.
     */
    private boolean isSelectedInValues() {
        final String[] values = getValues();
        if (selectedValue != null && values != null) {
            for (int i = 0; i < values.length; i++) {
                if (selectedValue.equals(values[i])) {
                    return true;
                }
            }
        }
        return false;
    }

}
