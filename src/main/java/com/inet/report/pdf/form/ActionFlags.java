/*
 * Holds an integer flag set and, when it is nonzero, writes it into the enclosing output as the
 * text /A<</Flags followed by the number and a newline; zero flags write nothing.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfObject;

public class ActionFlags extends PdfObject {

    private int flags;

    public ActionFlags(PdfDocumentContext ctx, int flags) {
        super(ctx, PdfObject.WriteMode.DIRECT);
        this.flags = flags;
    }

    @Override
    protected void writeObject(OutputBuffer out) {
        if (flags != 0) {
            out.writeString("/A<</Flags " + flags);
            out.write('\n');
        }
    }

}
