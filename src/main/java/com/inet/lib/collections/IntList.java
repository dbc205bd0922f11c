package com.inet.lib.collections;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Eine Liste optimiert für den Einsatz mit primitiven Datentypen.
 * 
 */
public final class IntList implements Externalizable, Cloneable {

	/**
	 * data[0..count) holds the values. Slots beyond count are spare capacity.
	 */
	private static final long serialVersionUID = -5936565573903823106L;

	/**
	 * No method here synchronizes on this object. Callers that share an instance must synchronize
	 * on getLock() themselves.
	 */
	private final Object lock = new Object();

	/**
	 * Die Liste der Elemente
	 */
	private int[] data;

	/**
	 * Anzahl der Elemente in der Liste
	 */
	private int count;

	/**
	 * Die Kapazität die hinzugefügt wird, wenn die Daten die maximale Kapazität
	 * erreichen.
	 */
	private int capacityIncrement;

	/**
	 * @see #IntList(int, int)
	 */
	public IntList() {
		this( 10 );
	}

	/**
	 * @see #IntList(int, int)
	 */
	public IntList( Vector vector ) {
		this( vector.size() );
		for (int i = 0; i < vector.size(); i++) {
			// Every element must be an Integer. Any other type throws ClassCastException, and a
			// null element throws NullPointerException when unboxed.
			data[i] = ((Integer)vector.elementAt( i )).intValue();
		}
		count = vector.size();
	}

	/**
	 * @see #IntList(int, int)
	 */
	public IntList( IntList list ) {
		this( list.size() );
		// Capacity is exactly list.size(), so the first add afterwards has to grow the array.
		System.arraycopy( list.data, 0, this.data, 0, list.count );
		count = list.count;
	}

	/**
	 * @see #IntList(int, int)
	 */
	public IntList( int size ) {
		// A capacityIncrement of 0 is passed to ObjectList.newCapacity, which decides the growth
		// step.
		this( size, 0 );
	}

	/**
	 * Ein Konstruktor für die Liste.
	 * 
	 * @param size
	 *            Anzahl der Elemente, die die Tabelle am Anfang haben soll.
	 * @param capacityIncrement
	 *            Die Größe der Liste, wenn vergrößert wird.
	 */
	public IntList( int size, int capacityIncrement ) {
		// A size of 0 is allowed. A negative size throws NegativeArraySizeException.
		data = new int[size];
		this.capacityIncrement = capacityIncrement;
	}

	/**
	 * @param index
	 *            Der Index des Wertes.
	 * @return Der Wert an einem Index.
	 */
	public final int elementAt( int index ) {
		// Only the upper bound is checked here. A negative index still fails, at the array access.
		if (index < count) {
			return data[index];
		}
		throw new ArrayIndexOutOfBoundsException( index );
	}

	/**
	 * Wenn die neue Kapazität kleiner ist, als die aktuelle Kapazität wird die
	 * Anzahl gekürzt.
	 * 
	 * @param newCapacity
	 *            Die neue Größe.
	 */
	public final void setCapacity( int newCapacity ) {
		// Shrinking below count drops the tail values. count is cut before the copy so that
		// arraycopy copies only what fits. Example: count 8 and setCapacity(5) keep values 0 to 4.
		if (newCapacity < count) {
			count = newCapacity;
		}
		if (newCapacity != data.length) {
			var newData = new int[newCapacity];
			System.arraycopy( data, 0, newData, 0, count );
			data = newData;
		}
	}

	/**
	 * Prüft ob die aktuelle Liste der neuen Größe genügt.
	 * 
	 * @param newCount
	 *            Die gewünschte Größe.
	 */
	private final void ensureCapacity( int newCount ) {
		// The new length comes from ObjectList.newCapacity. The array is replaced only when that
		// length differs.
		int newSize = ObjectList.newCapacity( newCount, data.length, capacityIncrement );
		if (newSize != data.length) {
			setCapacity( newSize );
		}
	}

	/**
	 * Hängt ein Element hinten an.
	 * 
	 * @param data
	 *            Das hinzuzufügende Element.
	 */
	public final void addElement( int data ) {
		if (count >= this.data.length) {
			ensureCapacity( count + 1 ); // grow the array if it is full
		}
		this.data[count] = data; // set the data
		count++;
	}

	/**
	 * Fügt ein Objekt an einem Index ein. Danach sind die Indexe aller
	 * nachfolgender Elemente um 1 größer.
	 * 
	 * @param data
	 *            Das hinzuzufügende Element.
	 * @param index
	 *            Der Index wo das Element hinzugefügrt wird.
	 */
	public final void insertElementAt( int data, int index ) {
		// index == count appends. A negative index fails inside arraycopy.
		if (index > count) {
			throw new ArrayIndexOutOfBoundsException( index );
		}
		// Grow before shifting, because arraycopy moves count - index values one slot to the
		// right.
		ensureCapacity( count + 1 );
		System.arraycopy( this.data, index, this.data, index + 1, count - index );
		this.data[index] = data;
		count++;
	}

	/**
	 * Löscht ein Element aus einem bestimmten Index.
	 * 
	 * @param index
	 *            Der Index des zu löschenden Elements.
	 * @return Das gelöschte Element.
	 */
	public final int removeElementAt( int index ) {
		if (index >= count) {
			throw new ArrayIndexOutOfBoundsException( index );
		}
		// Read the value first, because the compaction overwrites slot index.
		int data = this.data[index];
		if (index < count - 1) { // if we removed an data from before the end of the array
			System.arraycopy( this.data, index + 1, this.data, index, count - index - 1 ); // then compact
		}
		// Zeroing the vacated slot keeps the spare area at 0.
		this.data[--count] = 0; // and clear the old slot
		return data;
	}

	/**
	 * Gibt die Anzahl der Elemente zurück.
	 * 
	 * @return Die Anzahl der Elemente in dieser Liste.
	 */
	public final int size() {
		return count;
	}

	/**
	 * Setzt die Größe der Liste neu.
	 * 
	 * @param newSize
	 *            Die neue Größe der Liste.
	 */
	public final void setSize( int newSize ) {
		// Slots being cut off are zeroed, so growing again later exposes 0 rather than old values.
		for (int i = newSize; i < count; i++) {
			data[i] = 0; // clear any excess slots
		}
		ensureCapacity( newSize ); // adjust the array to the new size
		count = newSize;
	}

	/**
	 * Leert die Liste. Nach diesem Befehl ist size() 0.
	 */
	public final void clear() {
		setSize( 0 );
	}

	@Override
	public final void writeExternal( ObjectOutput out ) throws IOException {
		// Stream format is count, then count ints. readExternal reads the same order.
		out.writeInt( count );
		for (int i = 0; i < count; i++) {
			out.writeInt( data[i] );
		}
	}

	@Override
	public final void readExternal( ObjectInput in ) throws IOException {
		count = in.readInt();
		// The array is replaced only when it is too small for count.
		if (data.length < count) {
			data = new int[count];
		}
		for (int i = 0; i < count; i++) {
			data[i] = in.readInt();
		}
	}

	/**
	 * Gibt den Index von einem bestimmten Wert zurück.
	 * 
	 * @param value
	 *            Der Wert der gesucht werden soll.
	 * @return Der Index dieses Werts. Wenn nicht vorhanden wird -1 zurückgegeben.
	 */
	public final int indexOf( int value ) {
		// The search stops at count, so spare zero slots never match a search for 0.
		for (int i = 0; i < count; i++) {
			if (value == data[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Entfernt den data element aus diese Liste, wenn diese Liste so eine Element
	 * enthält (bei mehreren wird nur die erste gelöscht).
	 * 
	 * @param data
	 *            Das zu entfernende Element.
	 */
	public final void removeElement( int data ) {
		int index = indexOf( data );
		if (index < 0) {
			return;
		}
		removeElementAt( index );
	}

	/**
	 * @return Ein Vector mit allen Elementen dieser Liste.
	 */
	public final Vector toVector() {
		var v = new Vector<Object>( count );
		for (int i = 0; i < count; i++) {
			v.addElement( new Integer( data[i] ) );
		}
		return v;
	}

	/**
	 * Prüft ob diese Liste mindestens einmal ein bestimmtes Element enthält.
	 * 
	 * @param data
	 *            Das zu prüfende Element.
	 * @return <code>true</code> wenn dieses Element mindestens einmal eingefügt
	 *         wurde.
	 */
	public final boolean contains( int data ) {
		return indexOf( data ) >= 0;
	}

	/**
	 * @see #toArray(int[])
	 */
	public final int[] toArray() {
		// The array passed in already has length count, so toArray(int[]) reuses it.
		return toArray( new int[count] );
	}

	/**
	 * Kopiert das Array in ein anderes Array. Bei einer Größe ungleich der
	 * Array-Größe wird ein neues angelegt. ansonsten wird das bestehende genutzt.
	 * 
	 * @param elements
	 *            Das Array, welches genutzt werden soll.
	 * @return Die Elemente.
	 */
	public final int[] toArray( int[] elements ) {
		// Only an array of exactly count length is reused. null or any other length gets a fresh
		// array.
		if ((elements == null) || (elements.length != count)) {
			elements = new int[count];
		}
		System.arraycopy( data, 0, elements, 0, count );
		return elements;
	}

	/**
	 * Kopiert die Elemente in ein gleichgroßes Array.
	 * 
	 * @param elements
	 *            Das Array in das kopiert wird.
	 */
	public final void copyInto( Integer[] elements ) {
		// Unlike toArray, a mismatched array is rejected here with RuntimeException.
		if ((elements == null) || (elements.length != count)) {
			throw new RuntimeException();
		}
		// int[] cannot be copied into Integer[] with System.arraycopy
		for (int i = 0; i < count; i++) {
			// Each int is autoboxed into an Integer.
			elements[i] = data[i];
		}
	}

	/**
	 * Fügt alle Elemente der Liste another an.
	 * 
	 * @param another
	 *            Die Liste die angehängt wird.
	 */
	public final void addAll( IntList another ) {
		// Grow first so the array has room for another.count more values.
		ensureCapacity( count + another.count );
		System.arraycopy( another.data, 0, this.data, count, another.count );
		count += another.count;
	}

	/**
	 * Setzt ein Element innerhalb dieser Liste auf einen anderen Wert.
	 * 
	 * @param data
	 *            Der neue Wert.
	 * @param index
	 *            Der Index dieses Wertes.
	 */
	public final void setElementAt( int data, int index ) {
		// This only replaces existing values and cannot append.
		if (index < count) {
			this.data[index] = data;
		} else {
			throw new ArrayIndexOutOfBoundsException( index );
		}
	}

	/**
	 * Gibt das letzte Element zurück.
	 * 
	 * @return Das letzte Element.
	 */
	public final int lastElement() {
		// On an empty list count - 1 is -1, which throws ArrayIndexOutOfBoundsException.
		return data[count - 1];
	}

	/*
	 * @see java.lang.Object#clone()
	 */
	@Override
	public final Object clone() {
		IntList copy = null;
		try {
			copy = (IntList)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}
		// Cloning the whole array, spare slots included, makes the copy fully independent, since
		// ints are values.
		copy.data = data.clone();
		return copy;
	}

	/**
	 * Gibt an ob diese Liste leer ist.
	 * 
	 * @return <code>true</code> wenn diese Liste leer ist.
	 */
	public final boolean isEmpty() {
		return count == 0;
	}

	/**
	 * @return Ein Lock Objekt für diese Liste.
	 */
	public final Object getLock() {
		return lock;
	}

	/**
	 * Wandelt die Liste in einen String um.
	 */
	@Override
	public final String toString() {
		var toString = new StringBuffer();
		toString.append( '(' );
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				toString.append( ',' ).append( ' ' );
			}
			toString.append( data[i] );
		}
		toString.append( ')' );
		return toString.toString();
	}

	/**
	 * @see #elementAt(int)
	 */
	public final Object getElement( int index ) {
		return new Integer( elementAt( index ) );
	}

}
