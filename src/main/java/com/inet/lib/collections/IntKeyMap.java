package com.inet.lib.collections;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Eine einfache Implementation von einer int-keyed Map ohne Synchronisation.
 */
public class IntKeyMap<T> implements Externalizable {

	/**
	 * Open addressing with linear probing. A slot is empty when its value is null. TOMBSTONE marks
	 * a removed entry so that probe chains continue past it.
	 */
	private static final long serialVersionUID = 8881288025391913849L;

	/**
	 * Markiert einen gelöschten Eintrag
	 */
	private final static Object TOMBSTONE = new Object();

	/** Keys */
	int[] keys;

	/** The values */
	Object[] values;

	/** Number of entries in the map. */
	int size;

	/**
	 * This is the share of slots filled before put rehashes. The constructor accepts values from
	 * 0.01 to 1.
	 */
	float loadFactor;

	/**
	 * These bound the stored keys and let get, remove and containsKey reject a key early. Both
	 * start at 0 and put only widens them, so 0 stays inside the range until updateRange
	 * recomputes it.
	 */
	int highKey, lowKey;

	/**
	 * @see IntKeyMap#IntKeyMap(int, float)
	 */
	public IntKeyMap() {
		this( 15, 0.75f );
	}

	/**
	 * Constructs an IntKeyMap with the specified initial capacity and load factor.
	 * 
	 * @param size
	 *            the initial capacity.
	 * @param loadFactor
	 *            the load factor.
	 */
	public IntKeyMap( final int size, final float loadFactor ) {
		if ((loadFactor < 0.01f || (loadFactor > 1f))) {
			throw new IllegalArgumentException( "maxLoad out of range" );
		}
		if (size < 1) {
			throw new IllegalArgumentException( "initial size out of range" );
		}
		// Setting the low four bits makes the length at least 15. Examples: 15 stays 15, while 16
		// and 20 both become 31.
		final int s = (size | 0x0F);
		keys = new int[s];
		values = new Object[s];
		this.loadFactor = loadFactor;
	}

	/**
	 * Each live entry is put again so it lands at its slot for the current length. Empty and
	 * tombstoned slots are skipped.
	 */
	private final void reinsertAll( int[] keys, Object[] values ) {
		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
			Object value = values[i];
			if ((value != null) && (value != TOMBSTONE)) {
				put( key, (T)value );
			}
		}
	}

	/**
	 * Löscht alle Einträge.
	 */
	public final void clear() {
		// Keys are left in place. Null values alone mark every slot empty. The table does not
		// shrink.
		Arrays.fill( values, null );
		lowKey = 0;
		highKey = 0;
		size = 0;
	}

	/**
	 * Liest ein Element aus dieser Liste.
	 * 
	 * @param key
	 *            Der Key des Objekt welches gesucht wird.
	 * 
	 * @return Das gespeicherte Objekt, wenn kein Objekt für den key gespeichert ist
	 *         ist das Resultat <code>null</code>.
	 */
	public final T get( int key ) {
		if ((key < lowKey) || (key > highKey)) {
			return null;
		}

		final int length = keys.length;

		int index = Math.floorMod(key, length);

		int entries = 0;
		int i = index;

		// Probing stops after length steps, so a table with no null slot still ends.
		while (entries < length) {

			final int stored = keys[i];
			final Object s = values[i];

			// A null slot ends the chain, because a put for this key would have stopped here.
			if (s == null) {
				return null;
			}

			if (stored == key) {
				// A matching key in a tombstoned slot means that entry was removed.
				if (s == TOMBSTONE) {
					return null;
				}
				return (T)s;
			}

			i = (i + 1) % length;
			entries++;
		}
		return null;
	}

	/**
	 * Füllt ein neues Array mit den gespeicherten Werten ab dem Key 0.
	 * 
	 * @param componentType
	 *            Der Typ der Elemente des Arrays.
	 * 
	 * @return Das gefüllta Array.
	 */
	public final Object[] toArray( Class<?> componentType ) {
		return toArray( componentType, 0 );
	}

	/**
	 * Füllt ein neues Array mit den gespeicherten Werten.
	 * 
	 * @param startKey
	 *            enthält den Key des ersten abzufragenden Wertes. Wenn der Key nicht
	 *            vorhanden ist wird <code>null</code> gefüllt.
	 * 
	 * @return Das gefüllta Array.
	 */
	public final Object[] toArray( Class<?> componentType, int startKey ) {
		return toArray( componentType, startKey, maxKey() );
	}

	/**
	 * Füllt ein neues Array mit den gespeicherten Werten.
	 * 
	 * @param startKey
	 *            enthält den Key des ersten abzufragenden Wertes. Wenn der Key nicht
	 *            vorhanden ist wird <code>null</code> gefüllt.
	 */
	public final Object[] toArray( Class<?> componentType, int startKey, int endKey ) {
		if (startKey > endKey) {
			throw new IllegalArgumentException( startKey + " > " + endKey );
		}
		// An empty map returns null, not an empty array.
		if (isEmpty()) {
			return null;
		}
		// There is one element per key in startKey..endKey inclusive, for example 3..7 gives 5.
		// Missing keys stay null. A primitive componentType makes this cast throw
		// ClassCastException.
		Object[] array = (Object[])Array.newInstance( componentType, endKey - startKey + 1 );

		int i = 0;
		for (int key = startKey; key <= endKey; key++) {
			array[i++] = get( key );
		}
		return array;
	}

	/**
	 * @return <code>true</code> wenn diese Liste leer ist.
	 */
	public final boolean isEmpty() {
		return size == 0;
	}

	/**
	 * @return Der größte Key in dieser Liste.
	 */
	public final int maxKey() {
		return highKey;
	}

	/**
	 * @return Der kleinste Key in dieser Liste.
	 */
	public final int minKey() {
		return lowKey;
	}

	/**
	 * Stores a value for the key.
	 * 
	 * @param setVal
	 *            the new value to store in the Map
	 * @param key
	 *            key of the entry to access
	 * 
	 * @return the PREVIOUS value stored for this key, or <code>null</code>.
	 */
	public final T put( int key, T setVal ) {
		// null is rejected because a null value marks an empty slot.
		if (setVal == null) {
			throw new IllegalArgumentException( "null not allowed, use remove" );
		}
		// The load check runs before every put, replacements included. With 15 slots and 0.75 the
		// limit is 11, so a put while size is 11 first rehashes to 31 slots.
		if (size >= (int)(loadFactor * keys.length)) {
			rehash();
		}
		final int length = keys.length;
		int index = Math.floorMod(key, length);
		if (key < lowKey) {
			lowKey = key;
		}
		if (key > highKey) {
			highKey = key;
		}

		int i = index;
		int entries = 0;
		int free = -1;
		while (entries < length) {
			Object prev = values[i];
			if ((prev == null) || (prev == TOMBSTONE)) {
				if (free < 0) {
					free = i;
				}
				if (prev == null) {
					break;
				}
			} else if (keys[i] == key) {
				values[i] = setVal;
				return (T)prev;
			}
			i = (i + 1) % length;
			entries++;
		}
		if (free >= 0) {
			keys[free] = key;
			values[free] = setVal;
			// size grows only when a new slot is taken, not when an existing value is
			// replaced.
			size++;
			return null;
		}
		throw new IllegalStateException();
	}

	/**
	 * @param other
	 *            die hinzuzufügende Map.
	 */
	public void putAll( IntKeyMap other ) {
		reinsertAll( other.keys, other.values );
	}

	/**
	 * A full table scan recomputes the exact minimum and maximum of the live keys, in time
	 * proportional to capacity.
	 */
	private final void updateRange() {
		if (size == 0) {
			lowKey = 0;
			highKey = 0;
		} else {
			boolean first = true;
			for (int j = 0; j < keys.length; j++) {
				int key = keys[j];
				Object o = values[j];
				if ((o != null) && (o != TOMBSTONE)) {
					if (first) {
						first = false;
						lowKey = key;
						highKey = key;
					} else {
						if (key < lowKey) {
							lowKey = key;
						} else if (key > highKey) {
							highKey = key;
						}
					}
				}
			}
		}
	}

	private final void rehash() {
		int[] oldKeys = keys;
		Object[] oldValues = values;
		// The length doubles and keeps the low four bits set: 15, 31, 63, and so on.
		final int s = (keys.length * 2) | 0x0F;
		// size is reset because reinsertAll counts every entry again through put.
		size = 0;

		keys = new int[s];
		values = new Object[s];

		reinsertAll( oldKeys, oldValues );
	}

	/**
	 * Löscht ein Element.
	 * 
	 * @param key
	 *            the element to remove
	 * 
	 * @return <code>null</code> wenn nicht vorhanden.
	 */
	public final T remove( int key ) {

		if ((key < lowKey) || (key > highKey)) {
			return null;
		}
		final int length = keys.length;
		int i = Math.floorMod(key, length);
		int entries = 0;
		while (entries < length) {
			Object prev = values[i];
			if (prev == null) {
				return null;
			}

			if ((keys[i] == key) && (prev != TOMBSTONE)) {
				int next = (i + 1) % length;
				// If the next slot is empty, no chain continues past this slot, so it can become
				// empty instead of a tombstone.
				values[i] = values[next] == null ? null : TOMBSTONE;
				size--;
				// The key range is rescanned only when the removed key was one of the bounds.
				if (key == lowKey || key == highKey) {
					updateRange();
				}
				return (T)prev == TOMBSTONE ? null : (T)prev;
			}

			i = (i + 1) % length;
			entries++;
		}
		return null;
	}

	/**
	 * Gibt alle Einträge als String zurück
	 */
	@Override
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( "[" );

		boolean first = true;
		for (int i = 0; i < keys.length; i++) {

			Object o = values[i];
			if ((o == null) || (o == TOMBSTONE)) {
				continue;
			}
			if (first) {
				first = false;
			} else {
				buffer.append( ",\n" );
			}
			buffer.append( keys[i] );
			buffer.append( '=' );
			buffer.append( o );
		}
		buffer.append( "]" );
		return buffer.toString();
	}

	@Override
	public final void writeExternal( final ObjectOutput out ) throws IOException {
		// Stream format is loadFactor, size, then a key and value pair for each live slot.
		out.writeFloat( loadFactor );
		out.writeInt( size );
		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
			Object o = values[i];
			if ((o == null) || (o == TOMBSTONE)) {
				continue;
			}
			out.writeInt( key );
			out.writeObject( o );
		}
	}

	@Override
	public final void readExternal( final ObjectInput in ) throws IOException, ClassNotFoundException {
		loadFactor = in.readFloat();
		final int r = in.readInt();
		// The table is sized so that r entries stay below the load limit. Example: r 30 at 0.75
		// gives 40 | 15 = 47.
		final int s = (int)(r / loadFactor) | 0x0F;
		keys = new int[s];
		values = new Object[s];

		for (int i = 0; i < r; i++) {
			put( in.readInt(), (T)in.readObject() );
		}
	}

	/**
	 * @return Die Anzahl der in dieser Liste gespeicherten Elemente.
	 */
	public final int size() {
		return size;
	}

	/**
	 * This returns the internal array, including keys of empty and tombstoned slots. Writing to it
	 * changes the map.
	 */
	public final int[] getKeys() {
		return keys;
	}

	/**
	 * @param key
	 * @return <code>true</code> wenn der Key gespeichert ist
	 */
	public boolean containsKey( int key ) {
		if ((key < lowKey) || (key > highKey)) {
			return false;
		}

		final int length = keys.length;

		int index = Math.floorMod(key, length);

		int entries = 0;
		int i = index;

		while (entries < length) {

			final Object s = values[i];

			// A null slot ends the chain, so the key is absent.
			if (s == null) {
				return false;
			}

			if ((keys[i] == key) && (s != TOMBSTONE)) {
				return true;
			}

			i = (i + 1) % length;
			entries++;
		}
		return false;
	}
}
