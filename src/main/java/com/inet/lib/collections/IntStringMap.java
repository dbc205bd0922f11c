package com.inet.lib.collections;

import java.io.Serializable;

/**
 * Wrapper for a Map {@code <Integer,String>}
 */
public final class IntStringMap implements Serializable {

	private static final long serialVersionUID = 4314174342483041915L;

	/**
	 * IntKeyMap is Externalizable, so it writes this field through its own writeExternal.
	 */
	private IntKeyMap<String> map;

	/**
	 * Konstruktor.
	 */
	public IntStringMap() {
		map = new IntKeyMap<>();
	}

	/**
	 * @param key
	 *            Der Key
	 * @param val
	 *            Der Wert
	 * @return der vorherige Wert
	 */
	public final String put( int key, String val ) {
		// A null val makes IntKeyMap.put throw IllegalArgumentException.
		return map.put( key, val );
	}

	/**
	 * Lies einen Wert.
	 * 
	 * @param key
	 *            Der Key
	 * @return der Wert
	 */
	public final String get( int key ) {
		String s = map.get( key );
		if (s == null) {
			return null;
		}
		return s;
	}

	/**
	 * Der Eintrag mit definierten key wird gelöscht.
	 * 
	 * @param key
	 *            Der Key
	 * @return der gelöschte Wert
	 */
	public final String remove( int key ) {
		String s = map.remove( key );
		if (s == null) {
			return null;
		} else {
			return s;
		}
	}
}
