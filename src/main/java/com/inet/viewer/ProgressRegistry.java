package com.inet.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The progress instance must be registered within the registry. The registry holds all registered progresses.
 */
public class ProgressRegistry
{
	/**
	 * the progresses of the type TYPE_QUATERNARY
	 */
	private ArrayList quaternaryList = new ArrayList();
	/**
	 * the progresses of the type TYPE_SECONDARY
	 */
	private ArrayList secondaryList = new ArrayList();
	/**
	 * the progresses of the type TYPE_PRIMARY
	 */
	private ArrayList primaryList = new ArrayList();
	/**
	 * the progresses of the type TYPE_TERTIARY
	 */
	private ArrayList tertiaryList = new ArrayList();
	/**
	 * all others progresses.
	 */
	private ArrayList otherList = new ArrayList();

	/**
	 * adds the given progress to the registry.
	 * @param progress the progress.
	 */
	void add( Progress progress )
	{
		// Types outside the four known ones go to otherList.
		getList( progress.getType() ).add( progress );
		// The StatusListener is added before the registry-wide listeners. It is notified first, so
		// its LastRunning events come before their status event.
		progress.addPropertyChangeListener( new StatusListener() );
		// Copies listeners that were registered on the registry earlier, so they also hear
		// progresses added later.
		PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
		for( int i = 0; i < listeners.length; i++ ) {
			progress.addPropertyChangeListener( listeners[i] );
		}
	}

	/**
	 * returns the internal list for the given type
	 * @param type the progress type
	 * @return the internal list for the given type
	 * @see Progress#TYPE_QUATERNARY
	 * @see Progress#TYPE_SECONDARY
	 * @see Progress#TYPE_PRIMARY
	 * @see Progress#TYPE_TERTIARY
	 */
	private ArrayList getList( int type )
	{
		switch( type ) {
			case Progress.TYPE_PRIMARY:
				return primaryList;
			case Progress.TYPE_SECONDARY:
				return secondaryList;
			case Progress.TYPE_TERTIARY:
				return tertiaryList;
			case Progress.TYPE_QUATERNARY:
				return quaternaryList;
			default:
				return otherList;
		}
	}

	private ArrayList getAll()
	{
		// Returns a new list, so callers iterate a snapshot in the order primary, secondary,
		// tertiary, quaternary, other.
		ArrayList list = new ArrayList();
		list.addAll( primaryList );
		list.addAll( secondaryList );
		list.addAll( tertiaryList );
		list.addAll( quaternaryList );
		list.addAll( otherList );
		return list;
	}

	/**
	 * returns the last registered progress of the given progress type that has a total value greater than zero.
	 * @param type the progress type
	 * @return the last progress of the given type with a total value, or null
	 */
	private Progress findActiveProgress( int type )
	{
		ArrayList list = getList( type );
		synchronized( list ) {
			// Walks from the end: for size 3, i = 1..3 reads indexes 2, 1, 0, so the most recently
			// added match wins. A waiting progress has total 0 and is skipped.
			for( int i = 1; i < list.size() + 1; i++ ) {
				Progress progress = (Progress)list.get( list.size() - i );
				if( progress.getTotal() > 0 ) {
					return progress;
				}
			}
		}
		return null;
	}

	/**
	 * Adds a PropertyChangeListener to the registry and to all registered progresses.
	 * A listener that is already added is ignored.
	 *
	 * @param listener  the PropertyChangeListener to be added
	 * @throws IllegalArgumentException if the listener is null
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if( listener == null ) {
			throw new IllegalArgumentException();
		}
		// The identity check keeps one registration per listener, so each progress gets it at most
		// once from here.
		PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
		for( int i = 0; i < listeners.length; i++) {
			if( listener == listeners[i] ) {
				return;
			}
		}
		changeSupport.addPropertyChangeListener(listener);
		ArrayList all = getAll();
		for( Iterator it = all.iterator(); it.hasNext(); ) {
			Progress progress = (Progress)it.next();
			progress.addPropertyChangeListener( listener );
		}
	}

	/**
	 * Removes a PropertyChangeListener from the registry and from all registered progresses.
	 *
	 * @param listener  the PropertyChangeListener to be removed
	 * @throws IllegalArgumentException if the listener is null
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if( listener == null ) {
			throw new IllegalArgumentException();
		}
		// Removes one registration from each progress. A listener that was also added directly to
		// a progress stays there once.
		changeSupport.removePropertyChangeListener(listener);
		ArrayList all = getAll();
		for( Iterator it = all.iterator(); it.hasNext(); ) {
			Progress progress = (Progress)it.next();
			progress.removePropertyChangeListener( listener );
		}
	}

	/**
	 * manages all PropertyChangeListeners.
	 */
	protected PropertyChangeSupport changeSupport = new PropertyChangeSupport( this );

	/**
	 * called as callback after changing the state of a registered progress. If the progress is finished
	 * then it is removed from its type list ({@link #getList(int)}) and a 'LastRunning' event with the
	 * progress as old value is fired. A running progress fires a 'LastRunning' event with the progress as
	 * new value. A waiting progress fires a 'LastRunning' event with the last active progress of its type as new value.
	 */
	class StatusListener implements PropertyChangeListener
	{
		/**
		 * Fires PropertyChangeEvent with name 'LastRunning'.
		 */
		public void propertyChange( PropertyChangeEvent evt )
		{
			// Only status events matter here; total and step events are ignored.
			if( evt.getPropertyName().equals( Progress.PROP_STATUS ) ) {
				Progress progress = (Progress)evt.getSource();
				if( progress.isFinished() ) {
					ArrayList list = getList( progress.getType() );
					synchronized (list) {
						// The listener also detaches itself, so a progress restarted after
						// finishing gets no more LastRunning events. The registry-wide listeners
						// stay attached.
						list.remove( progress );
						progress.removePropertyChangeListener( this );
						// announce that this progress is no longer running
						PropertyChangeEvent action = new PropertyChangeEvent( progress, "LastRunning", progress, null );
						changeSupport.firePropertyChange( action );
					}
				}
				if( progress.getStatus() == Progress.STATUS_RUNNING ) {
					// This also fires when setTotal moves a progress from WAITING back to RUNNING.
					PropertyChangeEvent action = new PropertyChangeEvent( progress, "LastRunning", null, progress );
					changeSupport.firePropertyChange( action );
				}
				if( progress.getStatus() == Progress.STATUS_WAITING ) {
					// If no other progress of this type is active, no event fires. The old value
					// is the waiting progress and the new value is its replacement.
					Progress result = findActiveProgress( progress.getType() );
					if( result != null ) {
						PropertyChangeEvent action = new PropertyChangeEvent( progress, "LastRunning", progress, result );
						changeSupport.firePropertyChange( action );
					}
				}
			}
		}

	}

}
