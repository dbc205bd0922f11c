package com.inet.lib.state;

import com.inet.lib.log.ValidationError;
import com.inet.lib.g.events.ChangeListenerSource;

import java.util.EventObject;

/**
 * Diese Klasse speichert alle Informationen über ein Änderungsereignis.
 */
public class StateChangeEvent extends EventObject {

	/**
	 * A null value means the OK state.
	 */
	private ValidationError value;

	/**
	 * Konstruktor
	 * @param source Model auf welchem die Änderung stattfand
	 */
	private StateChangeEvent(ChangeListenerSource source) {
		// Instances are built only through create, which sets the value once.
		super(source);
	}

	/**
	 * Liefert das ValidationError-Objekt, das den Zustand des Models beschreibt.
	 * @return Zustandsobjekt der Änderung (Error oder null == OK)
	 */
	public ValidationError getValue() {
		return value;
	}

	/**
	 * Ermittelt, ob die Änderung zu einem reinen OK-Zustand geführt hat.
	 * 
	 * @return <code>true</code>, falls wir in einem OK-Zustand sind
	 */
	public boolean isValid() {
		return value == null;
	}

	/**
	 * Ermittelt das Model, an dem die Änderung stattgefunden hat.
	 * @return Model, auf welchem die Änderung stattfand
	 */
	public ChangeListenerSource getModel() {
		// This cast always holds, because the only constructor accepts a ChangeListenerSource.
		return (ChangeListenerSource)getSource();
	}

	/**
	 * Erzeugt ein neues {@link StateChangeEvent}.
	 * @param source Model auf welchem die Änderung stattfand
	 * @param value Neuer Zustand als {@link ValidationError}-Objekt oder null (OK)
	 * @return Neue {@link StateChangeEvent}-Instanz
	 */
	public static final StateChangeEvent create(ChangeListenerSource source, ValidationError value) {
		StateChangeEvent change = new StateChangeEvent(source);
		change.value = value;
		
		return change;
	}

}
