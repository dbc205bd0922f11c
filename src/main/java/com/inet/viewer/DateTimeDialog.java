/*
 * Adds a calendar button to the input panel that opens a date picker just below the button,
 * starting at the editor's current value or at the present moment. A picked date is turned back
 * into a TypedValue of the parameter's type, selected in the editor and committed. The button is
 * only added when the specification comes from defaults.
 */
package com.inet.viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Editor for Date, Time and DateTime fields
 * 
 */
public class DateTimeDialog extends InputPanel {

  private JButton calendarButton;
  private DatePickerDialog calendarDialog;

  public DateTimeDialog(final JDialog owner, Parameter spec, boolean isEditable) {
    super(owner, spec, isEditable);

    // data types: 9 date, 10 time, 15 date time
    final int type = spec.type;
    calendarButton = SwingUtil.createToolButton(new ViewerAction("prompt.open_calendar", "date.gif") {
      @Override
      public void actionPerformed(ActionEvent e) {

        Calendar init = Calendar.getInstance();
        TypedValue val = new TypedValue(init, "", type);

        // If reading the current value throws, val keeps the present moment built above. A result
        // that is not a TypedValue, such as an Interval, is replaced by a new TypedValue of type
        // 15.
        try {
          ParamValue pVal = getCurrentValue();
          if (pVal instanceof TypedValue) {
            val = (TypedValue) pVal;
          }
          else {
            val = new TypedValue(15);
          }
        }
        catch (Exception ex) {
        }

        // An empty value is replaced by the current moment. For Parameter.TIME it is stored as a
        // Date, not a Calendar.
        if (val.getValue() == null) {
          if (type != Parameter.TIME) {
            val.setValue(init);
          }
          else {
            // use the current time
            val.setValue(init.getTime());
          }
        }

        // Moves init to the stored value so the picker opens on it.
        if (val.getValue() instanceof Calendar) {
          init.setTime(((Calendar) val.getValue()).getTime());
        }
        else if (val.getValue() instanceof Date) {
          init.setTime((Date) val.getValue());
        }

        // open the picker without look and feel decoration
        boolean isDecorated = JDialog.isDefaultLookAndFeelDecorated();
        if (isDecorated) {
          JDialog.setDefaultLookAndFeelDecorated(false);
        }

        calendarDialog = new DatePickerDialog(owner, //
            calendarButton.getLocationOnScreen().x, //
            calendarButton.getLocationOnScreen().y + calendarButton.getHeight(), //
            init.getTime(), type != Parameter.TIME, type != Parameter.DATE);

        if (isDecorated) {
          JDialog.setDefaultLookAndFeelDecorated(true);
        }

        // get the date from the dialog
        Date dateResult = calendarDialog.getSelectedDate();

        // A null selection leaves the editor untouched and commits nothing.
        if (dateResult != null) {
          if (type != Parameter.TIME) {
            init.setTime(dateResult);
            val = new TypedValue(init, "", type);
            val.setValue(init);
          }
          else {
            // For a time, only hours, minutes and seconds are kept. The deprecated Time
            // constructor places them on the epoch day.
            val = new TypedValue(new Time(dateResult.getHours(), dateResult.getMinutes(), dateResult.getSeconds()), "", type);
          }

          getEditor().setSelectedValue(val);
          commit();
        }
      }

    }
    );

    calendarButton.setName("prompt.btnDateChooser");

    if (spec.isFromDefault()) {
      add(calendarButton, BorderLayout.WEST);
    }
  }
}
