package com.inet.lib.state;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * This tracks whether the last fired event was valid and delivers events to listeners later on the
 * event dispatch thread.
 */
public class StateNotifier {
	
	private Vector listeners;
	private boolean valid;

	public StateNotifier() {
		this(true);
	}
	
	/**
	 * startState is the validity reported before any event has been fired.
	 */
	public StateNotifier(boolean startState) {
		listeners = new Vector();
		valid = startState;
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
		// valid is updated immediately, before the deferred listener calls run.
		valid = (event.getValue() == null);
		
		final StateChangeEvent value = event;
		// The listener list is copied now, so later add or remove calls do not affect this
		// delivery.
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
