/*
 * Edits a multi-value parameter by collecting single values and ranges into a list. Depending on
 * isSingle and isRange the constructor adds a single-value editor, a RangeValuePanel, or both
 * separated by a line, each with an add button that checks the input against the parameter and
 * appends it to the list model. The list starts from the parameter's current value, and entries
 * can be removed by button or Delete key. commit checks every entry and stores them together as
 * one ArrayValue.
 */
package com.inet.viewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.inet.viewer.messages.Messages;
import com.inet.ui.controls.TitledSeparator;

public class ValueListPanel extends JPanel implements ParameterEditor {    
  	private Parameter parameter;
  	private JList valueList = new JList();
  	private JScrollPane listScroll = new JScrollPane(valueList);
  	private JButton removeButton, addSingleButton, addRangeButton;
  	private ValueProvider singleInput;
  	private IntervalProvider rangeInput;    
  	private JPanel inputPanel = new JPanel();
  	private ViewerAction removeAction = new ViewerAction("prompt.remove_value", "delete.gif"){public void actionPerformed(ActionEvent e){removeSelected();}};
  	
  	public ValueListPanel(JDialog dialog, Parameter param){
//    	Constructor of the class
	    valueList.setPrototypeCellValue("Blablablabalbalbalbalbalbalbalbalbla");
	  	parameter = param;
  		setLayout(new GridBagLayout());
  		ViewerAction addSingleAction = new ViewerAction("prompt.add_single_value", "next.gif"){public void actionPerformed(ActionEvent e){addSingleValue();}};
  		ViewerAction addRangeAction = new ViewerAction("prompt.add_range_value", "next.gif"){public void actionPerformed(ActionEvent e){addRangeValue();}};
  		removeButton = SwingUtil.createToolButton(removeAction);
  		addSingleButton = SwingUtil.createToolButton(addSingleAction);
  		addSingleButton.setName("btnAddSingleValue");
  		addRangeButton  = SwingUtil.createToolButton(addRangeAction);
  		addRangeButton.setName("btnAddRangeValue");
  		inputPanel.setLayout(new GridBagLayout());
  		int row = 0;
  		if (parameter.isSingle()){
  			// The editor is given true when the parameter has predefined items.
  			singleInput = SwingUtil.createEditor(dialog, parameter, parameter.getItems().size() > 0);
  			InputPanel input = (InputPanel) singleInput;
  			inputPanel.add(input, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 5), 0, 0));
  			inputPanel.add(addSingleButton, new GridBagConstraints(1, row++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  			if (input.getEditor().hasInputField())
  				input.getEditor().getInputField().addKeyListener(new KeyAdapter(){
  					public void keyReleased(KeyEvent e){
  						// Enter without modifier keys adds the typed value, unless the field sits
  						// in a multiple-selection combo whose popup is open, in which case Enter
  						// is left to the popup. The cast expects the input field's parent to be a
  						// MultiSelectComboBox.
  						if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0){
  							MultiSelectComboBox source = (MultiSelectComboBox) e.getComponent().getParent();
  							if (!source.isMultiple() || !source.getPopupMenu().isVisible())
  								addSingleValue();
  						}
  					}
  				});
  			// The separator appears only when both a single editor and a range editor are shown.
  			if (parameter.isRange())
  	  			inputPanel.add(new TitledSeparator(), new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
	  	}
  		if (parameter.isRange()){
  			rangeInput = new RangeValuePanel(dialog, parameter);
  			inputPanel.add((RangeValuePanel)rangeInput, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
  			inputPanel.add(addRangeButton, new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
  		}
  		removeAction.setEnabled(false);
  		valueList.addListSelectionListener(new ListSelectionListener(){
  		  public void valueChanged(ListSelectionEvent e){
  			// The remove action can be used only while something is selected.
  			removeAction.setEnabled(valueList.getSelectedIndex() >= 0);
  		  }
  		});
  		JPanel labelPanel = new JPanel(new GridBagLayout());
  		labelPanel.add(new JLabel(Messages.getMsg("prompt.values")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  		// The empty panel takes all spare width, pushing the remove button to the right edge.
  		labelPanel.add(new JPanel(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  		labelPanel.add(removeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  		add(inputPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
  		add(labelPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  		// Only the list has vertical weight, so it absorbs any extra height.
  		add(listScroll, new GridBagConstraints(0, 2, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
  		DefaultListModel model = new DefaultListModel();
  		ParamValue currentValue = parameter.getCurrentValue();
  		// An ArrayValue current value contributes each of its elements, with typed values swapped
  		// for the matching predefined item through findMatch; any other non-null value becomes a
  		// single entry.
  		if (currentValue instanceof ArrayValue)
  			for (Object obj: ((ArrayValue)currentValue).getValues()){
  				if (obj instanceof TypedValue)
				  	obj = InputPanel.findMatch(parameter.getItems(), (TypedValue)obj, this.parameter.isFromDefault());
  				model.addElement(obj);
  			}
  		else if (currentValue != null)
  			model.addElement(currentValue);
  		valueList.setModel(model);

	  	// The Delete key removes the selection just like the remove button.
	  	valueList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
	  	valueList.getActionMap().put("delete", new AbstractAction(){
	  		public void actionPerformed(ActionEvent e){
	  			removeSelected();
	  		}
	  	});
	    repaint();
  	}
  
  	public Vector getValues(){
//	    Returns the vector containing the values in the list-component.
	    Vector vector = new Vector();
	    // Copies the model's entries in display order into a new vector on each call.
	    int listSize=valueList.getModel().getSize();
	    for (int i=0; i<listSize; i++)
	      vector.add(valueList.getModel().getElementAt(i));
	    return vector;
	}
  
  	public String commit(){
//    	Sets the values held by the data-parameter-object to those of this
//  	    panel.
		for (ParamValue value: (Vector<ParamValue>)getValues()){
			// Checking stops at the first entry the parameter rejects, and the parameter is then
			// left unchanged.
			if (!parameter.accepts(value)){
				String msg = Messages.getMsg("prompt.isnt_within_limits");
		        return msg + parameter.describeRange();
			}
		}
	    // All entries are stored together, so an empty list stores an empty ArrayValue; null
	    // reports success.
	    parameter.setValue(new ArrayValue(getValues(), "", parameter.getType()));
	    return null;
  	}

  	public JPanel getPanel(){
    	return this;
  	}
  	
  	private void removeSelected(){
  		DefaultListModel model = (DefaultListModel)valueList.getModel();
  		int[] selectedIdx = valueList.getSelectedIndices();
  		if (selectedIdx.length == 0)
  			return;
	  	// Indices are removed from highest to lowest so that earlier removals don't shift the ones
	  	// still to go. For a selection of [1, 3] in five entries, 3 and then 1 are removed, and
	  	// index min(2, 1) = 1 is selected next.
	  	for (int i = selectedIdx.length - 1; i >= 0; i--)
	  		model.removeElementAt(selectedIdx[i]);
	  	valueList.setSelectedIndex(Math.min(model.getSize() - 1, selectedIdx[0]));
	  	listScroll.repaint();
  	}

  	private void addRangeValue(){
//	    Adds a new range-value.
	  try{
	  	// add value
	    Interval interval = rangeInput.getInterval();
	    // The interval is checked with its own type; a range error, a rejected interval or a
	    // failure in getInterval all end in the error dialog, and nothing is added.
	    String error = Log2.validateRange(interval.getFrom().getValue(), interval.getTo().getValue(), interval.getType());
	    if (error != null)throw new Exception(error);
	    if (!parameter.accepts(interval)){
			String msg = Messages.getMsg("prompt.isnt_within_limits");
		    throw new Exception(msg + "\n" + Messages.getMsg("min") + ": " + ParamValue.describe(parameter.minValue) + "  " + Messages.getMsg("max") + ": " + ParamValue.describe(parameter.maxValue));
	    }
	    addValue(interval);
    } catch (Exception e){
    	JOptionPane.showMessageDialog(this, e.getMessage(), Messages.getMsg("prompt.invalid_value"), JOptionPane.ERROR_MESSAGE);
    }
  }


	private void addSingleValue() {
		try {
			// add value
			ParamValue obj = singleInput.getCurrentValue();
			if (!parameter.accepts(obj)){
				String msg = Messages.getMsg("prompt.isnt_within_limits");
				throw new Exception(msg + "\n" + Messages.getMsg("min") + ": " + ParamValue.describe(parameter.minValue) + "  " + Messages.getMsg("max") + ": " + ParamValue.describe(parameter.maxValue));
			}
			// The editor may yield one TypedValue or an ArrayValue from a multiple selection,
			// whose elements are appended one by one; values of other kinds are not added. Values
			// are appended without checking for duplicates.
			if (obj instanceof TypedValue)
				addValue(obj);
			else if (obj instanceof ArrayValue)
				addAll((ArrayValue) obj);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), Messages.getMsg("prompt.invalid_value"), JOptionPane.ERROR_MESSAGE);
		}
  	}

	/**
	 * Adds the value to the list.
	 * @param obj The value
	 */
	private void addValue(Object obj) {
		((DefaultListModel) valueList.getModel()).addElement(obj);
	}
  
	/**
	 * Appends each element of the array in order through addValue.
	 */
	private void addAll(ArrayValue array) {
		for (Object param : array.getValues())
			addValue(param);
	}
	
}
