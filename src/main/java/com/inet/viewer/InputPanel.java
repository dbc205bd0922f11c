package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

import com.inet.viewer.messages.Messages;

/**
 * Input panel for more complex inputs
 */
public class InputPanel extends JPanel implements ParameterEditor, ValueProvider {

    /**
     * The parameter specified
     */
    protected Parameter spec;

    /**
     * The input field
     */
    protected FieldEditor editor;

    private final boolean readOnly;

    /**
     * Constructs a new panel used to input a value.
     * 
     * @param owner the parent dialog for this panel, not used
     */
    public InputPanel(JDialog owner, Parameter parameter, boolean readOnly) {
        this.spec = parameter;
        this.readOnly = readOnly;
        layoutComponents();
    }

    /**
     * Adds all components to the panel
     */
    void layoutComponents() {
        this.setLayout(new BorderLayout(5, 5));
        // init from spec
        boolean showList = (spec.getItems() != null && spec.getItems().size() > 0) || spec.type == Parameter.BOOLEAN;
        boolean allowStrings = spec.minValue == null
            && !spec.range
            && !spec.isNoValue()
            && spec.isFromDefault()
            && spec.getType() == Parameter.STRING;
        // getBag() must not be null; it is compared case-insensitively with "password".
        editor = new FieldEditor(showList, spec.getBag().equalsIgnoreCase("password"), spec.getType(), allowStrings, readOnly);
        // Suggestions are loaded before setSelectedValue below, so the selection can use the
        // instance held in the list.
        addValues(spec.getItems());
        editor.setColumns(15);
        editor.setToolTipText(Messages.getMsg("prompt.enter_prompt"));
        this.add(editor, BorderLayout.CENTER);
        editor.setEditable(spec.isFromDefault());
        editor.getInputComponent().setFocusable(true);
        // Focus is requested now and again after pending events, because this runs from the
        // constructor, before the panel is showing.
        editor.getInputComponent().requestFocusInWindow();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                editor.requestFocusInWindow();
            }
        });
        if (spec.currentValue != null) {
            if (spec.currentValue instanceof TypedValue) {
                // use null here if editing list is not allowed
                TypedValue me = findMatch(spec.getItems(), (TypedValue) spec.getCurrentValue(), spec.isFromDefault());
                if (me != null || (spec.getType() == Parameter.STRING && spec.minValue == null)) {
                    // this must implicitly allow users to enter other values
                    editor.setSelectedValue(me);
                }
            } else if (spec.currentValue instanceof Interval) {
                // intervals are not shown in the editor
            } else if (spec.currentValue instanceof ArrayValue) {
                // An ArrayValue is not put into the editor; a TypedValue built from the parameter
                // type alone is selected instead.
                TypedValue tv = new TypedValue(spec.type);
                editor.setSelectedValue(tv);
            }
        } else if (spec.noValue) {
            TypedValue tv = new TypedValue(spec.type);
            editor.setSelectedValue(tv);
        } else
            editor.setSelectedValue(null);
    }

    /**
     * Computes the preferred size to hold the text fields and combobox
     * 
     * @return the size to use
     */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Keeps the computed width but fixes the height at 26, so the single-line editor never
        // grows taller.
        d = new Dimension(d.width, 26);
        return d;
    }

    /**
     * Finds the first occurrence of the given value in the list
     * 
     * @param list the list
     * @param val the value to find
     * @return the matching value in the list or the specified val
     */
    static TypedValue findMatch(Vector list, TypedValue val, boolean betweenList) {
        // Matches on equals of getValue(), and the first hit wins. Interval bounds count only when
        // betweenList is true, and from is tested before to. Entries with a null value are
        // skipped. Without a match, or with a null val, val itself is returned. The list must not
        // be null.
        if (val != null && list.size() > 0) {
            int s = list.size();
            for (int i = 0; i < s; i++) {
                Object o = list.get(i);
                if (o instanceof Interval) {
                    if (betweenList) {
                        TypedValue from = ((Interval) o).getFrom();
                        TypedValue to = ((Interval) o).getTo();
                        if (from != null && from.getValue() != null && from.getValue().equals(val.getValue()))
                            return from;
                        if (to != null && to.getValue() != null && to.getValue().equals(val.getValue()))
                            return to;
                    }
                } else if (o instanceof TypedValue) {
                    TypedValue e = (TypedValue) o;
                    if (e.getValue() == null)
                        ;
                    else if (e.getValue().equals(val.getValue()))
                        return e;
                }
            }
        }
        return val;
    }

    /**
     * Loads the editor with suggested values
     * 
     * @param suggestions the suggestions to load as non-null Vector with TypedValue and
     *            Interval objects
     */
    void addValues(Vector suggestions) {
        // add to list
        for (int i = 0; i < suggestions.size(); i++) {
            // An interval adds both of its bounds as separate suggestions, but only when defaults
            // are editable; otherwise it is dropped. Every other element must be a TypedValue or
            // the cast throws.
            if (suggestions.get(i) instanceof Interval) {
                if (spec.isFromDefault()) {
                    TypedValue from = ((Interval) suggestions.get(i)).getFrom();
                    TypedValue to = ((Interval) suggestions.get(i)).getTo();
                    editor.addSuggestion(from);
                    editor.addSuggestion(to);
                }
            } else
                editor.addSuggestion((TypedValue) suggestions.get(i));
        }
    }

    /**
     * Validates the input
     * 
     * @return an errortext if not valid, null in the other case
     */
    public String commit() {
        // retrieve current value
        try {
            // Parse errors from getCurrentValue, and any other exception here, come back as their
            // message instead of propagating.
            TypedValue value = (TypedValue) getCurrentValue();
            if (!spec.accepts(value)) {
                // A null value means nothing was entered; the range description is appended in
                // both cases.
                String msg = value == null ? Messages.getMsg("prompt.enter_prompt")
                    : Messages.getMsg("prompt.isnt_within_limits");
                String limits = spec.describeRange();
                return msg + limits;
            }
            // The parameter is updated only after accepts passes, so a rejected value leaves it
            // unchanged.
            spec.setValue(value);
        } catch (Exception e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Returns the component use as caller. It will use this component as parent of the
     * dialog to show for editing.
     * 
     * @return a component
     */
    public JPanel getPanel() {
        return this;
    }

    /**
     * Retrieve the current value of the editor
     * 
     * @return the value
     * @exception Exception on un-parsable input
     */
    public ParamValue getCurrentValue() throws Exception {
        TypedValue tv;
        // Objects that are neither TypedValue nor ArrayValue are parsed from their text with the
        // parameter type, which may throw.
        Object obj = editor.getValue();
        if (obj instanceof TypedValue)
            tv = (TypedValue) obj;
        else if (obj instanceof ArrayValue)
            return (ParamValue) obj;
        else if (editor.getValue() == null)
            return null;
        else
            tv = new TypedValue(spec.getType(), editor.getValue().toString());
        return tv;
    }

    /**
     * @return the current text as typed in the input field
     */
    String getText() {
        return editor.getText();
    }

    /**
     * @param listener to notify on any change in value
     */
    public void addDocumentListener(DocumentListener listener) {
        editor.addDocumentListener(listener);
    }
    
    FieldEditor getEditor() {
        return editor;
    }
}
