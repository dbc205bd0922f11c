/*
 * Edits a range (interval) parameter value with a lower and an upper input, an include-limit
 * checkbox for each, and a combo of the parameter's predefined intervals. The constructor calls
 * fillCombo before anything touches rangeCombo, then seeds the controls from the current value or
 * else from the first listed interval, and buildLayout wires the listeners. Picking a combo entry
 * copies its bounds and flags into the inputs. Any edit to the inputs or checkboxes rewrites the
 * combo's displayed text through updateComboText. commit validates the inputs and stores the
 * resulting Interval on the parameter, returning an error message or null.
 */
package com.inet.viewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.inet.viewer.messages.Messages;

/**
 * Provides both the editor contract (commit, getPanel) and getInterval, so a caller can build
 * intervals from it without committing them to the parameter.
 */
public class RangeValuePanel extends JPanel implements ParameterEditor, IntervalProvider{
  private Parameter parameter;
  private InputPanel lowerInput, upperInput;
  private JComboBox rangeCombo;
  private JCheckBox lowerInclusiveBox = new JCheckBox(Messages.getMsg("prompt.include_value"));
  private JCheckBox upperInclusiveBox = new JCheckBox(Messages.getMsg("prompt.include_value"));
  private ItemListener comboListener;
    
  public RangeValuePanel(JDialog parent, Parameter param){
    super();
    parameter = param;
    fillCombo(parameter.getItems());
    lowerInput = SwingUtil.createEditor(parent, parameter, false);
    upperInput = SwingUtil.createEditor(parent, parameter, false);
    lowerInput.getEditor().setToolTipText(Messages.getMsg("prompt.enter_lower_limit"));
    upperInput.getEditor().setToolTipText(Messages.getMsg("prompt.enter_upper_limit"));
    lowerInclusiveBox.setToolTipText(Messages.getMsg("prompt.include_limit"));
    upperInclusiveBox.setToolTipText(Messages.getMsg("prompt.include_limit"));
    lowerInclusiveBox.setSelected(true);
    upperInclusiveBox.setSelected(true);    
    Object fromValue = null;
    // A current Interval value takes precedence over the listed intervals; its flags and bounds
    // are copied into the controls.
    if (parameter.currentValue != null && parameter.currentValue instanceof Interval){
    	Interval currentInterval = (Interval) parameter.currentValue;
    	lowerInclusiveBox.setSelected(currentInterval.isFromInclusive());
    	upperInclusiveBox.setSelected(currentInterval.isToInclusive());
    	lowerInput.getEditor().setValue(currentInterval.getFrom());
    	upperInput.getEditor().setValue(currentInterval.getTo());
		// The combo is briefly made editable because a non-editable JComboBox ignores
		// setSelectedItem for an object not in its list, and the current interval need not be one
		// of the listed ones.
		rangeCombo.setEditable(true);
    	rangeCombo.setSelectedItem(currentInterval);
		rangeCombo.setEditable(false);
    }
	else if (parameter.getItems() != null && parameter.getItems().size() > 0){
	    // Otherwise the first Interval among the items is preselected; items of other kinds are
	    // skipped.
	    for (ParamValue value: (Vector<ParamValue>) parameter.getItems()){
	    	if (value instanceof Interval){
	    		Interval interval = (Interval) value;
	    		rangeCombo.setSelectedItem(interval);
	    		rangeCombo.setEditable(false);
	    		break;
	    	}
	    }	
	}
    buildLayout();
    updateComboText();
    }
    
	/**
	 * Builds rangeCombo from only the Interval entries of values, keeping their order. With a
	 * null, empty or interval-free vector it still creates a combo, empty and hidden, so
	 * buildLayout and updateComboText can use the field without a null check.
	 */
	void fillCombo(Vector values){
    Vector items = new Vector();
    boolean rangeFound = false;
    if (values != null && !values.isEmpty()){
      for (Iterator i = values.iterator(); i.hasNext();){
        ParamValue value = (ParamValue)i.next();
        if (value instanceof Interval){
          items.add(value);
          rangeFound = true;
          }
        }
      }
    if (rangeFound)
      rangeCombo = new JComboBox(items);
    else{
      rangeCombo = new JComboBox();
      rangeCombo.setVisible(false);
      }
		}
    
  void buildLayout(){
    // Selecting a listed interval copies its bounds and inclusive flags into the inputs;
    // deselection events are ignored. The cast relies on only Interval objects reaching this
    // listener, which is why updateComboText detaches it while it sets a String.
    comboListener = new ItemListener(){
      public void itemStateChanged(ItemEvent e){
        if (e.getStateChange() == ItemEvent.SELECTED){
          Interval selInterval = (Interval)e.getItem();
          lowerInput.getEditor().setValue(selInterval.getFrom());
          upperInput.getEditor().setValue(selInterval.getTo());
          lowerInclusiveBox.setSelected(selInterval.isFromInclusive());
          upperInclusiveBox.setSelected(selInterval.isToInclusive());
          }                    
        }
      };
    rangeCombo.addItemListener(comboListener);
    setLayout(new GridBagLayout());
    JLabel fromLabel = new JLabel(Messages.getMsg("prompt.from")+": ");
    JLabel toLabel = new JLabel(Messages.getMsg("prompt.to")+": ");
    // Rows 0 and 1 each hold a label, an input and a checkbox, and only the input takes extra
    // width (weightx 1.0); the combo goes on row 2 across all three columns.
    add(fromLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    add(lowerInput, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    add(lowerInclusiveBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
    add(toLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    add(upperInput, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    add(upperInclusiveBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
    // Any text insertion or removal in either input refreshes the combo text; changedUpdate
    // reports only attribute changes, which leave the text unchanged.
    lowerInput.addDocumentListener(
      new DocumentListener(){
        public void changedUpdate(DocumentEvent e){}
        public void insertUpdate(DocumentEvent e){
          updateComboText();              
          }
        public void removeUpdate(DocumentEvent e){
          updateComboText();              
          }
        }
    );
    upperInput.addDocumentListener(
      new DocumentListener(){
        public void changedUpdate(DocumentEvent e){}
        public void insertUpdate(DocumentEvent e){
          updateComboText();              
          }
        public void removeUpdate(DocumentEvent e){
          updateComboText();              
          }
        }
    );                  
    upperInclusiveBox.addActionListener(
      new ActionListener(){
        public void actionPerformed(ActionEvent e){
          updateComboText();
          }
        }
    );
    lowerInclusiveBox.addActionListener(
      new ActionListener(){
        public void actionPerformed(ActionEvent e){
          updateComboText();
          }
        }
    );
    if (rangeCombo != null) add(rangeCombo, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    
  /**
   * Builds the interval from the two editors' current values and checkbox states, taking its type
   * from the lower value; errors from reading the editors propagate as exceptions.
   */
  public Interval getInterval() throws Exception{
    TypedValue from = (TypedValue) lowerInput.getCurrentValue();
    TypedValue to   = (TypedValue) upperInput.getCurrentValue();
    return new Interval(from, to, lowerInclusiveBox.isSelected(), upperInclusiveBox.isSelected(), from.getType());
    }
    
  /**
   * Returns the message from Log2.validateRange for the two bounds, null when it reports no
   * problem, or the message of any exception raised while reading the inputs. The parameter type
   * is passed reduced modulo 128.
   */
  public String checkRange(){
    try{
      TypedValue from = (TypedValue) lowerInput.getCurrentValue();
      TypedValue to   = (TypedValue) upperInput.getCurrentValue();
      int theType = parameter.getType() % 128;
      return Log2.validateRange(from.getValue(), to.getValue(), theType);
      }
    catch (Exception e){
      return e.getMessage();
      }
	}  
        
  public String commit(){
//  	Sets the values held by the data-parameter-object to those of this
//  	panel.
    
    try{
      // getInterval runs first so unreadable input ends in the catch block; both bounds are then
      // checked against the parameter's limits before the range error is reported, so a limit
      // message wins when both apply.
      Interval range = getInterval();
      String error = checkRange();
      if (!parameter.accepts(lowerInput.getCurrentValue()))
          return Messages.getMsg("prompt.isnt_within_limits")+parameter.describeRange();
      if (!parameter.accepts(upperInput.getCurrentValue()))
    		  return Messages.getMsg("prompt.isnt_within_limits")+parameter.describeRange();
      if (error != null)
        return error;
      // The parameter is changed only after every check has passed; null tells the caller the
      // commit succeeded.
      parameter.setValue(range);
      return null;
      }
    catch(Exception e){
      return e.getMessage();
    	}
  	}
  	    
  /**
   * Shows the current inputs as text in the combo, with an underscore beside "to" on each excluded
   * side. For example, lower "1" excluded and upper "5" included gives "1 _to 5"; both included
   * gives "1 to 5".
   */
  void updateComboText(){
    String comboText = lowerInput.getText() + " ";
    if (!lowerInclusiveBox.isSelected()) comboText += "_";
    comboText += "to";
    if (!upperInclusiveBox.isSelected()) comboText += "_";
    comboText += " ";
    comboText += upperInput.getText();
    // The listener is removed around the update because it would cast this String to Interval, and
    // editing is enabled only for the call so that text not in the list is accepted as the
    // selection.
    rangeCombo.removeItemListener(comboListener);
	rangeCombo.setEditable(true);
    rangeCombo.setSelectedItem(comboText);
	rangeCombo.setEditable(false);
    rangeCombo.addItemListener(comboListener);    
  }
  
  public JPanel getPanel(){
    return this;
    }

  }
