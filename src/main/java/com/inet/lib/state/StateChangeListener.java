package com.inet.lib.state;

import java.util.EventListener;

/**
 * Klassen, die an Statusänderungen interessiert sind, müssen dieses Interface implementieren.
 */
public interface StateChangeListener extends EventListener {

	/**
	 * The notifiers in this package call this through invokeLater on the event dispatch thread.
	 */
	public void stateChanged(StateChangeEvent evt);

}
