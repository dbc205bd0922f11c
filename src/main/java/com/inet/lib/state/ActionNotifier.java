package com.inet.lib.state;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Ein Hilfsobjekt, welches ActionEvents an die eingetragenen Listener weitergibt.
 */
public class ActionNotifier {
	
	private Vector listeners;
	
	public ActionNotifier() {
		listeners = new Vector();
	}
	
	/**
	 * Fügt einen neuen Listener hinzu, falls dieser nicht bereits eingetragen ist.
	 *
	 * @param listener neuer Listener, der über Änderungen informiert werden soll
	 */
	public void addActionListener(ActionListener listener) {
		// Null listeners and duplicates are ignored.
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
	public void removeActionListener(ActionListener listener) {
		if (listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Informiert alle Listener über eine neue Aktion.
	 */
	public void fireActionEvent(final ActionEvent event) {
		// The listener list is copied now, so listeners added or removed afterwards do not change
		// this delivery. Delivery always happens later on the event dispatch thread, even when
		// called from it.
		final Object[] snapshot = listeners.toArray();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; i < snapshot.length; i++) {
					((ActionListener)snapshot[i]).actionPerformed(event);
				}
			}
		});
	}
}
