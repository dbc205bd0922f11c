package com.inet.lib.state;

import com.inet.lib.log.ValidationError;
import com.inet.lib.g.events.ChangeListenerSource;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Überwacht alle hinzugefügten Objekte und notifiziert bei Änderungen am Status.
 */
public class HistoryModel {

  /**
   * This forwards change events from the registered steps into onStepChanged.
   */
  private class HistoryListener implements StateChangeListener {

    public void stateChanged(StateChangeEvent e) {
      onStepChanged(e);
    }
	}
  
  private Vector listeners;
  /**
   * history and values are parallel lists. Index 0 holds the root and its own value, and the root
   * is never registered with the forwarder.
   */
  private Vector history;
  private Vector values;
  
  private ChangeListenerSource root;
  private HistoryListener forwarder;
  private boolean updating;
  private boolean valid;
  

  public HistoryModel(ChangeListenerSource root) {
    this(root, true);
  }
  
  public HistoryModel(ChangeListenerSource root, boolean startState) {
    this.root = root;
    
    // updating is true except while updateState fires the combined state.
    updating = true;
    valid = startState;
    
  	forwarder = new HistoryListener();
  	listeners = new Vector();
  	history = new Vector();
    values = new Vector();
  	
  	history.add(root);
    values.add(null);
  }
  
  /**
	 * Fügt ein weiteres Objekt zum Entscheidungsbaum hinzu.
	 *
	 * @param step Zu überwachender Schritt
	 */
  public void addStep(ChangeListenerSource step) {
    history.add(step);
    values.add(null);
    
    step.addChangeListener(forwarder);
    updateState();
  }
  
  /**
	 * Entfernt ein Objekt aus dem Entscheidungsbaum.
	 *
	 * @param step Zu entfernender Schritt
	 */
  public void removeStep(ChangeListenerSource step) {
    // The step must have been added earlier. Otherwise indexOf returns -1 and the remove call
    // throws.
    step.removeChangeListener(forwarder);
    
    int index = history.indexOf(step);
    history.remove(index);
    values.remove(index);
    
    updateState();
  }
  
  /**
	 * Fügt einen neuen Listener hinzu, falls dieser nicht bereits eingetragen ist.
	 *
	 * @param listener neuer Listener, der über Änderungen informiert werden soll
	 */
  public void addStateChangeListener(StateChangeListener listener) {
  	if (listener != null && !listeners.contains(listener)) {
  		listeners.add(listener);
  	}
  }
  
  /**
	 * Entfernt einen Listener aus der Liste. Falls der Listener nicht in der Liste enthalten ist,
	 * bleibt die Liste unverändert.
	 *
	 * @param listener Zu entfernender Listener
	 */
  public void removeStateChangeListener(StateChangeListener listener) {
  	if (listener != null && listeners.contains(listener)) {
  		listeners.remove(listener);
  	}
  }
  
  /**
	 * Meldet eine Änderung in einem der Elemente im Entscheidungsbaum.
	 * 
	 * @param evt Änderungsereignis
	 */
  private void onStepChanged(StateChangeEvent evt) {
    Object source = evt.getSource();
    
    // The reporting step moves to the end with its new value, so the latest report takes priority.
    // For example, [root, A, B] becomes [root, B, A] when A reports.
    int index = history.indexOf(source);
    ChangeListenerSource step = (ChangeListenerSource)history.remove(index);
    values.remove(index);
    
    
    history.add(step);
    values.add(evt.getValue());
		updateState();
  }
  
  /**
	 * Sucht in den im Entscheidungsbaum hinzugefügten Objekten das Objekt mit der Nummer, 
	 * welches als letztes eine Änderung gemeldet hat.
	 * 
	 * @return Index des zuletzt geänderten Objekts
	 */
  private int findLastValueIndex() {
    // This scans back from the newest entry for a non-null value and stops at index 0. The result
    // is the most recently reported error, or else the root's slot. An OK report stores null, so
    // an older error still shows.
    int index = values.size() - 1;
    
    while (index > 0 && values.get(index) == null) {
      index--;
    }
    
    return index;
  }
  
  private void updateState() {
    // This keeps fireStateChange from writing the combined result into the root's slot. Only
    // external calls record a value at index 0.
    updating = false;
    
    int index = findLastValueIndex();
    ValidationError error = (ValidationError)values.get(index);
    
  	fireStateChange(StateChangeEvent.create(root, error));
  	
  	updating = true;
  }
  
  /**
	 * Überprüft, ob das Eingabeobjekt gültige Eingaben enthält.
	 * 
	 * @return <code>true</code>, falls alle Eingaben gültig sind
	 */
  public boolean isValid() {
    return valid;
  }
  
  /**
	 * Informiert alle Listener über eine Statusänderung.
	 * 
	 * @param event Änderungsereignis
	 */
  public void fireStateChange(StateChangeEvent event) {
  	if (updating) {
  		values.set(0, event.getValue());
  	}
  	
  	// valid follows the last fired event and is set before listeners run.
  	valid = (event.getValue() == null);
  	
  	final StateChangeEvent value = event;
  	final Object[] snapshot = listeners.toArray();
  	
  	SwingUtilities.invokeLater(new Runnable() {
  		public void run() {
  			for (int i = 0; i < snapshot.length; i++) {
  				((StateChangeListener)snapshot[i]).stateChanged(value);
  			}
  		}
  	});
  }
}
