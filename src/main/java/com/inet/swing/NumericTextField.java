package com.inet.swing;

import com.inet.swing.widgets.TristateComponent;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.NumberFormatter;

/**
 * <code>NumericTextField</code> is a JFormattedTextField which can handle Double- and Long-Values
 * <code>
 *      <pre>
 *          NumericTextField tfMax = new NumericTextField(10, doubleFormat);
 *          tfMax.setValue(1.2);    //set a double in the textfield
 *          tfMax.setValue((long)1);    //set a long in the textfield
 *          tfMax.getDoubleValue(); //return the value as double
 *          tfMax.getNumberValue(); //return the value as number
 *      </pre>
 * </code>
 * it comes with an own background color and support for tristate
 */
public class NumericTextField extends JFormattedTextField implements TristateComponent {

    private boolean tristate = false;

    private boolean activateTristate = false;

    private Color background;

    private boolean onlyPositivNumbers;

    public static final String SILENT = "SILENT";

    public NumericTextField() {
        this(null, 0, null);
    }

    public NumericTextField(String text, int columns, DecimalFormat format) {
        super(new NumberFormatter(format));
        // The default background is captured from a fresh field so that setTristate(false) can
        // restore it after the tristate color.
        background = new JFormattedTextField().getBackground();
        setText(text);
        setColumns(columns);

        if (format == null)
        {
            // A null format is replaced by a default DecimalFormat, which also applies the minimum
            // rule.
            setFormat(new DecimalFormat());
        }

        Document numericDoc = getDocument();
        numericDoc.addDocumentListener(new LocalBehaviour());
    }

    public NumericTextField(int columns, DecimalFormat format) {
        this(null, columns, format);
    }

    public NumericTextField(String text) {
        this(text, 0, null);
    }

    public NumericTextField(String text, int columns) {
        this(text, columns, null);
    }

    public void setFormat(DecimalFormat format) {
        ((NumberFormatter) super.getFormatter()).setFormat(format);
        // The minimum is 0.0 when only positive numbers are allowed; otherwise any finite negative
        // double is accepted.
        if(onlyPositivNumbers){
            ((NumberFormatter) super.getFormatter()).setMinimum(0.0);
        } else {
            ((NumberFormatter) super.getFormatter()).setMinimum(-Double.MAX_VALUE);               //Negative Numbers allowed by default
        }
        // The current value is set again so the text is reformatted with the new format and
        // bounds.
        setValue(getValue());
    }

    public DecimalFormat getFormat() {
        return (DecimalFormat) ((NumberFormatter) super.getFormatter()).getFormat();
    }
    
    /**
     * @return der Wert als <code>Double</code>
     * @throws ParseException
     */
    public Double getDoubleValue() throws ParseException {
    	// In tristate mode the result is null instead of an exception.
    	if(isTristate()) return null;
        Number result = getNumberValue();
        // Only Long and Double are accepted. A null value also fails here and throws
        // ParseException.
        if (!(result instanceof Long) && !(result instanceof Double)) {
            throw new ParseException("Not a valid double", 0);
        }
        if (result instanceof Long) {
            result = new Double(result.doubleValue());
        }

        return (Double) result;
    }
    
    /**
     * @return der Wert als <code>Number</code>
     * @throws ParseException
     */
    public Number getNumberValue() throws ParseException {
    	if(isTristate()) return null;
    	Object value = getValue();
    
    	return (Number) value;
		
	}

    protected void processFocusEvent(FocusEvent ev) {
        super.processFocusEvent(ev);
        if (ev.getID() == FocusEvent.FOCUS_GAINED) {
            // All text is selected on focus gain so typing replaces the whole value.
            selectAll();
        }
    }

    /**
     * Setzt das Ergebniss
     * @param l
     */
    public void setValue(long l) {
        setValue(new Long(l));
    }

    /**
     * Setzt das Ergebniss
     * @param d
     */
    public void setValue(double d) {
        setValue(new Double(d));
    }

    /**
     * Setzt das Ergebnis mit gesetzter Client-Property SILENT
     * @param l
     */
    public void setValueSilent(long l) {
        // SILENT is true only during this setValue, so listeners can tell programmatic changes
        // apart. It is reset to FALSE afterwards.
        putClientProperty("SILENT", Boolean.TRUE);
        setValue(new Long(l));
        putClientProperty("SILENT", Boolean.FALSE);
    }

    /**
     * Setzt das Ergebnis mit gesetzter Client-Property SILENT
     * @param d
     */
    public void setValueSilent(double d) {
        putClientProperty("SILENT", Boolean.TRUE);
        setValue(new Double(d));
        putClientProperty("SILENT", Boolean.FALSE);
    }

    public String toString() {
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    class LocalBehaviour implements DocumentListener {

        public void changedUpdate(DocumentEvent e) {
        }

        public void insertUpdate(DocumentEvent e) {
        	// activateTristate stays false until the first setTristate call, so edits before then
        	// never change the tristate.
        	if(activateTristate) {
                setTristate(false);
            }
        }

        public void removeUpdate(DocumentEvent e) {
        	if(activateTristate) {
                setTristate(false);
            }
        }
    }

    public boolean isTristate() {
        return tristate;
    }

    public void setTristate(boolean tristate) {
        // After this call, any text insert or remove ends tristate mode through LocalBehaviour.
        activateTristate = false;
        this.tristate = tristate;

        if (tristate) {
            setValue(null);
            setBackground(LaF.CLR_GRADIENT);
        } else if (background != null) {
            setBackground(background);
        }
        activateTristate = true;
    }

    /** Method setOnlyPositivNumbersAllowed<br>
     *
     * Default: false, Negative Number allowed
     * TRUE: only Positive Numbers allowed
     */
    public void setOnlyPositivNumbersAllowed(boolean b){
        // The flag is stored before setFormat because setFormat reads it to choose the minimum.
        onlyPositivNumbers = b;
        setFormat(getFormat());
    }
}
