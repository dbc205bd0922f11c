/*
 * Decorator over a java.util.prefs.Preferences node that forwards every call to the wrapped node
 * while holding one static LOCK. Because that lock is shared by all wrapper instances, calls
 * through any wrappers run one at a time, even across different nodes. node() wraps each child it
 * returns, so descendants reached that way stay serialized, while parent() hands back the
 * unwrapped parent. sync() swallows BackingStoreException; the other methods pass exceptions
 * through.
 */
package com.inet.lib.prefs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.NodeChangeListener;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

public class PreferencesWrapper extends Preferences {
	/**
	 * Public and static, so callers can synchronize on it themselves to make several wrapper
	 * calls, such as keys() followed by get(), run as one unit.
	 */
	public static final Object LOCK = new Object();
	
	private final Preferences delegate;
	
	public PreferencesWrapper(Preferences prefs) {
		// The delegate is used as given; every method dereferences it.
		this.delegate = prefs;		
	}

	public String absolutePath() {
		// The lock is one object for all nodes, not one per wrapper, so calls on unrelated nodes
		// also wait for each other.
		synchronized(PreferencesWrapper.LOCK) {  		
			return delegate.absolutePath();
		}
	}

	public void addNodeChangeListener(NodeChangeListener ncl) {
		synchronized(PreferencesWrapper.LOCK) {  		
			// The listener is registered on the delegate, so events report the delegate node, not
			// this wrapper, as their source.
			delegate.addNodeChangeListener(ncl);
		}		
	}

	public void addPreferenceChangeListener(PreferenceChangeListener pcl) {
		synchronized(PreferencesWrapper.LOCK) {  		
			delegate.addPreferenceChangeListener(pcl);
		}
	}

	public String[] childrenNames() throws BackingStoreException {
		synchronized(PreferencesWrapper.LOCK) {  		
			// The lock is held only for this single call; the list can change before a later call
			// uses it unless the caller holds LOCK across both.
			return delegate.childrenNames();
		}
	}

	public void clear() throws BackingStoreException {
		synchronized(PreferencesWrapper.LOCK) {  		
			delegate.clear();
		}
	}

	public void exportNode(OutputStream os) throws IOException, BackingStoreException {
		synchronized(PreferencesWrapper.LOCK) {  		
			// Writing to the stream happens inside the lock, so a slow OutputStream blocks every
			// other wrapper call until it finishes.
			delegate.exportNode(os);
		}
	}

	public void exportSubtree(OutputStream os) throws IOException,	BackingStoreException {
		synchronized(PreferencesWrapper.LOCK) {  		
			delegate.exportSubtree(os);
		}
	}

	public void flush() throws BackingStoreException {
		synchronized(PreferencesWrapper.LOCK) {  		
			// Writing to the backing store also holds the shared lock for its whole duration.
			delegate.flush();
		}
	}

	public String get(String key, String def) {
		synchronized(PreferencesWrapper.LOCK) {  		
			// def is returned when the key has no value.
			return delegate.get(key, def);
		}
	}

	public boolean getBoolean(String key, boolean def) {
		synchronized(PreferencesWrapper.LOCK) {  		
			return delegate.getBoolean(key, def);
		}
	}

	public byte[] getByteArray(String key, byte[] def) {
		synchronized(PreferencesWrapper.LOCK) {  		
			// Values are stored as Base64 text; def is returned when the key is missing or the
			// stored text is not valid Base64.
			return delegate.getByteArray(key, def);
		}
	}

	public double getDouble(String key, double def) {
		synchronized(PreferencesWrapper.LOCK) {  		
			// The numeric getters return def when the stored string cannot be parsed as that type.
			return delegate.getDouble(key, def);
		}
	}

	public float getFloat(String key, float def) {
		synchronized(PreferencesWrapper.LOCK) {  		
			return delegate.getFloat(key, def);
		}
	}

	public int getInt(String key, int def) {
		synchronized(PreferencesWrapper.LOCK) {  		
			return delegate.getInt(key, def);
		}
	}

	public long getLong(String key, long def) {
		synchronized(PreferencesWrapper.LOCK) {  		
			return delegate.getLong(key, def);
		}
	}

	public boolean isUserNode() {
		synchronized(PreferencesWrapper.LOCK) {  		
			return delegate.isUserNode();
		}
	}

	public String[] keys() throws BackingStoreException {
		synchronized(PreferencesWrapper.LOCK) {  		
			return delegate.keys();
		}
	}

	public String name() {
		synchronized(PreferencesWrapper.LOCK) {  		
			return delegate.name();
		}
	}

	public Preferences node(String pathName) {
		synchronized(PreferencesWrapper.LOCK) {  		
			// The child is wrapped so calls made through it also take LOCK; each call creates a
			// new wrapper object.
			return new PreferencesWrapper(delegate.node(pathName));
		}
	}

	public boolean nodeExists(String pathName) throws BackingStoreException {
		synchronized(PreferencesWrapper.LOCK) {
			return delegate.nodeExists(pathName);
		}
	}

	public Preferences parent() {
		synchronized(PreferencesWrapper.LOCK) {
			// Unlike node(), the parent comes back unwrapped, so calls on it do not take LOCK.
			return delegate.parent();
		}
	}

	public void put(String key, String value) {
		synchronized(PreferencesWrapper.LOCK) {
			delegate.put(key, value);			
		}
	}

	public void putBoolean(String key, boolean value) {
		synchronized(PreferencesWrapper.LOCK) {
			delegate.putBoolean(key, value);			
		}		
	}

	public void putByteArray(String key, byte[] value) {
		synchronized(PreferencesWrapper.LOCK) {
			delegate.putByteArray(key, value);			
		}				
	}

	public void putDouble(String key, double value) {
		synchronized(PreferencesWrapper.LOCK) {
			delegate.putDouble(key, value);			
		}						
	}

	public void putFloat(String key, float value) {
		synchronized(PreferencesWrapper.LOCK) {
			delegate.putFloat(key, value);			
		}								
	}

	public void putInt(String key, int value) {
		synchronized(PreferencesWrapper.LOCK) {
			delegate.putInt(key, value);			
		}										
	}

	public void putLong(String key, long value) {		
		synchronized(PreferencesWrapper.LOCK) {
			delegate.putLong(key, value);			
		}
	}

	public void remove(String key) {
		synchronized(PreferencesWrapper.LOCK) {
			delegate.remove(key);			
		}		
	}

	public void removeNode() throws BackingStoreException {
		synchronized(PreferencesWrapper.LOCK) {
			// After removal, most further calls on this wrapper make the delegate throw
			// IllegalStateException, as Preferences specifies for removed nodes.
			delegate.removeNode();
		}
	}

	public void removeNodeChangeListener(NodeChangeListener ncl) {
		synchronized(PreferencesWrapper.LOCK) {
			delegate.removeNodeChangeListener(ncl);
		}
	}

	public void removePreferenceChangeListener(PreferenceChangeListener pcl) {
		synchronized(PreferencesWrapper.LOCK) {
			delegate.removePreferenceChangeListener(pcl);
		}
	}

	public void sync() throws BackingStoreException {
		synchronized(PreferencesWrapper.LOCK) {
			try {
				// BackingStoreException is caught here, so this method never throws it despite its
				// signature, and callers cannot tell that a sync failed.
				delegate.sync();
			} catch (BackingStoreException e) {
				// sync failures are ignored
			}			
		}
	}
	
	public String toString() {
		synchronized(PreferencesWrapper.LOCK) {
			// The text describes the delegate node.
			return delegate.toString();
		}
	}
}
