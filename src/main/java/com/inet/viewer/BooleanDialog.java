/*
 * Shows a read-only chooser for a boolean parameter, filled from the parameter's default values.
 * It keeps at most one true and one false entry and selects the first default. When the
 * specification comes from defaults, any missing truth value is appended so that both choices
 * exist.
 */
package com.inet.viewer;

import java.util.Vector;

import javax.swing.JDialog;

/**
 * A dialog to edit a boolean value
 * 
 */
public class BooleanDialog extends InputPanel {

  /**
   * Opens a simple boolean editor
   * @param owner the owner
   * @param spec the specification of the parameter
   */
  public BooleanDialog(JDialog owner, Parameter spec) {
    super(owner, spec, false);
    getEditor().setEditable(false);
  }

  @Override
  void addValues(Vector defaults) {
    boolean hasTrue = false;
    boolean hasFalse = false;
    for (int i = 0; i < defaults.size(); i++) {
      TypedValue v;
      if (defaults.get(i) instanceof Interval) {
        v = ((Interval) defaults.get(i)).getFrom();
      }
      else {
        v = (TypedValue) defaults.get(i);
      }
      // Null defaults are skipped and a repeated true or false is ignored, so defaults true, true,
      // false yield two entries.
      if (v.getValue() != null) {
        if (((Boolean) v.getValue()).booleanValue() && !hasTrue) {
          hasTrue = true;
          editor.addValue(v);
        }
        if (!((Boolean) v.getValue()).booleanValue() && !hasFalse) {
          hasFalse = true;
          editor.addValue(v);
        }
      }
      if (defaults.size() > 0) {
        if (defaults.get(i) instanceof Interval) {
          v = ((Interval) defaults.get(0)).getFrom();
        }
        else {
          v = (TypedValue) defaults.get(0);
        }
        editor.setSelectedValue(v);
      }
    }

    // boolean type is 8
    if (!hasFalse && spec.isFromDefault()) {
      // False is appended before true, so with no defaults the list reads false, true.
      editor.addValue(new TypedValue(Boolean.FALSE, "", 8));
    }
    if (!hasTrue && spec.isFromDefault()) {
      editor.addValue(new TypedValue(Boolean.TRUE, "", 8));
    }
  }

}
