/*
 * Collects CheckBoxAnnotation appearance forms and writes them as one dictionary entry under
 * keyName. A single form yields a bare reference to its object number. Several forms yield a
 * nested dictionary that maps a state name to each form's object number. A form whose state is the
 * empty string gets the value name with whitespace stripped ("Yes" when blank), and any other
 * state gets "Off". Forms must be added with addForm before writing, and writeTo2 writes just
 * these entries.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.CheckBoxAnnotation;
import com.inet.report.pdf.objects.PdfBlockObject;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;

import java.util.ArrayList;
import java.util.List;

public class AppearanceStates extends PdfBlockObject {

    public static final String DEFAULT_PREFIX = "";

    public static final String DEFAULT_SUFFIX = "";

    /**
     * Created lazily by addForm and null until the first form arrives, so getForms can return
     * null.
     */
    private List<CheckBoxAnnotation> forms;

    private String valueName;

    private String keyName = "";

    public AppearanceStates(PdfDocumentContext ctx, String valueName, String keyName) {
        super(ctx, PdfObject.WriteMode.DIRECT);
        this.valueName = valueName;
        this.keyName = keyName;
    }

    @Override
    protected void writeEntries(OutputBuffer out) {
        // With no forms the key itself is omitted as well.
        if(forms == null || forms.size() == 0) {
            return;
        }
        out.writeString("/" + keyName);
        if (forms.size() == 1) {
            out.write(' ');
            out.writeIntAsString(forms.get(0).getObjectNumber());
            out.writeString("");
        } else {
            out.writeString("<<");
            for (int i = 0; i < forms.size(); i++) {
                out.write('/');
                // For example, valueName "Check Me" gives /CheckMe for a form with state "" and
                // /Off for a form with state "Off".
                if (forms.get(i).getState().equals("")) {
                    out.writeString(normalize(valueName));
                } else {
                    out.writeString("Off");
                }
                out.write(' ');
                out.writeIntAsString(forms.get(i).getObjectNumber());
                out.writeString("");
            }
            out.writeString(">>");
        }
    }

    public void addForm(CheckBoxAnnotation form) {
        if (forms == null) {
            forms = new ArrayList<CheckBoxAnnotation>();
        }
        forms.add(form);
    }

    public List<CheckBoxAnnotation> getForms() {
        return forms;
    }

    /**
     * Gives outside callers the bare entries, since writeEntries is protected.
     */
    public void writeTo2(OutputBuffer out) {
        writeEntries(out);
    }

    public String getValueName() {
        return valueName;
    }

    /**
     * Returns "Yes" for null or whitespace-only input, otherwise the input with every whitespace
     * character removed, e.g. " a b " becomes "ab".
     */
    private String normalize(String string) {

        if (string == null || string.trim().length() == 0) {
            return "Yes";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char x = string.charAt(i);
            if (Character.isWhitespace(x)) {
                continue;
            }
            out.append(x);
        }
        return out.toString();
    }

}
