/*
 * Converts a parsed PDF form field into the matching model control: text fields, choice lists,
 * plain check boxes and signature fields become ControlText, ControlList, ControlCheckBox and
 * ControlSignature, while rich text fields, push buttons, radio buttons and unknown types yield
 * null. The field type string and the flag bits from ControlData pick the branch. The create
 * helpers only build the element, except createList, which also reads the /Opt array of the
 * annotation to build the options and the selected index.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.controls.ControlCheckBox;
import com.inet.pdfc.model.controls.ControlElement;
import com.inet.pdfc.model.controls.ControlList;
import com.inet.pdfc.model.controls.ControlSignature;
import com.inet.pdfc.model.controls.ControlText;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFParser;
import com.sun.pdfview.control.ControlData;
import com.sun.pdfview.error.PDFParseException;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates control elements of the model from PDF form field data.
 */
public class ControlFactory
{

    /**
     * Returns null for every field it does not model, so callers need a null check on the result.
     */
    static public ControlElement create(ControlData cd, ElementID id)
    {
        PDFObject annot = cd.getAnnot();
        String type = cd.getFieldType();
        Rectangle2D bounds = cd.getBounds();
        String fieldName = cd.getFieldName();
        String value = cd.getFieldValue();
        int page = cd.getPageNumber();

        if ("Tx".equals(type))
        {
            // rich text flag
            if ((cd.getFlags() & 0x2000000) != 0)
            {
                PDFParser.LOGGER.warn("Rich text fields in text box is not supported currently");
                return null;
            }
            return createText(annot, fieldName, value, page, bounds, id);
        }

        if ("Ch".equals(type))
        {
            PDFParser.LOGGER.warn("choice controls are currently not supported");
            // Despite the warning, a list control is still built and returned.
            return createList(annot, fieldName, value, page, bounds, id);
        }

        if ("Btn".equals(type))
        {
            // push button and radio flags
            boolean pushButton = (cd.getFlags() & 0x10000) != 0;
            // Push button is tested first, so a field with both flag bits set is treated as a push
            // button.
            boolean radio = (cd.getFlags() & 0x8000) != 0;

            if (pushButton)
            {
                PDFParser.LOGGER.warn("Push button controls are currently not supported");
                return null;
            }
            else if (radio)
            {
                PDFParser.LOGGER.warn("radio controls are currently not supported");
                return null;
            }
            else
            {
                ControlCheckBox checkBox = createCheckBox(fieldName, value, page, bounds, id);

                ControlData.CBSTATE state = cd.getState();

                // A state of on gives state ID 2 and off gives 1; undefined leaves the check box
                // at whatever its constructor set.
                if (state != ControlData.CBSTATE.undefined)
                {
                    checkBox.setStateID(state == ControlData.CBSTATE.on ? 2 /* checked */ : 1 /* unchecked */);
                }

                return checkBox;
            }
        }

        if (type.equals("Sig"))
        {
            // Only name, value, page and bounds are kept; no signature data is read here.
            return createSignature(fieldName, value, page, bounds, id);
        }

        return null;
    }

    public static ControlSignature createSignature(String fieldName, String value, int page, Rectangle2D bounds, ElementID id)
    {
        return new ControlSignature(fieldName, value, page, bounds, id);
    }

    public static ControlText createText(PDFObject annot, String fieldName, String value, int page, Rectangle2D bounds, ElementID id)
    {
        ControlText text = new ControlText(fieldName, value, page, bounds, id);

        return text;
    }

    public static ControlList createList(PDFObject annot, String fieldName, String value, int page, Rectangle2D bounds, ElementID id)
    {

        // One-based index into the options; 0 means no option matched the field value.
        int sel = 0;

        // Stays null when /Opt is missing or not an array; the ControlList is then built with a
        // null option list and sel 0.
        List<ControlList.Option> list = null;

        try
        {
            PDFObject option = annot.getDictRef("Opt");
            if (option != null && option.getType() == PDFObject.ARRAY)
            {
                list = new ArrayList<>();
                PDFObject[] op = option.getArray();
                int len = op.length;
                for (int i = 0; i < len; i++)
                {
                    PDFObject opo = op[i];
                    String evalue = null;
                    // Placeholder display text built from the index, e.g. "value#2" for the third
                    // entry; it remains when no text string is found for that entry.
                    String tvalue = "value#" + i;

                    try
                    {
                        // For an array entry, a string at position 0 becomes the export value and
                        // the last string after it becomes the text; non-string elements are
                        // skipped. A plain string entry sets only the text and leaves the export
                        // value null.
                        if (opo.getType() == PDFObject.ARRAY)
                        {
                            PDFObject[] tef = opo.getArray();

                            for (int j = 0; j < tef.length; j++)
                            {
                                if (tef[j].getType() == PDFObject.STRING)
                                {
                                    if (j == 0)
                                    {
                                        evalue = tef[j].getStringValue();
                                    }
                                    else
                                    {
                                        tvalue = tef[j].getStringValue();
                                    }

                                }
                            }
                        }
                        else if (opo.getType() == PDFObject.STRING)
                        {
                            tvalue = opo.getStringValue();
                        }
                    }
                    catch (PDFParseException e)
                    {
                        // A broken entry is logged and still added with whatever values were read
                        // before the failure.
                        PDFParser.LOGGER.error("can't read list values " + e);
                    }

                    ControlList.Option e = new ControlList.Option(evalue, tvalue);

                    // Only the first match counts: once sel is set, later options with the same
                    // export value are ignored. Example: value "b" with export values a, b, b
                    // gives sel 2.
                    if (value != null && sel == 0 && value.equals(e.getExportValue()))
                    {
                        sel = i + 1;
                    }

                    list.add(e);
                }
            }
        }
        catch (PDFParseException e)
        {
            // The control is still created below, using the options added before the failure, or
            // null if none were started.
            PDFParser.LOGGER.error("instantiation of list control failed: " + e.getMessage());
        }

        ControlList control = new ControlList(list, sel, fieldName, value, page, bounds, id);

        return control;
    }

    public static ControlCheckBox createCheckBox(String fieldName, String value, int page, Rectangle2D bounds, ElementID id)
    {

        return new ControlCheckBox(fieldName, value, page, bounds, id);

    }
}
