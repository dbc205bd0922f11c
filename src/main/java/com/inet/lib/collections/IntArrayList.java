package com.inet.lib.collections;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * An optimized "list" of rows.<br>
 * A row contains its columns in a int[].
 * 
 */
public final class IntArrayList implements Externalizable, Cloneable {

	/**
	 * Each entry of rows below count is a live row held by reference, never copied. Slots from
	 * count up to rows.length are spare capacity.
	 */
	private static final long serialVersionUID = -1609708610121579826L;

	/**
	 * No method here synchronizes on this object. Callers that share an instance must synchronize
	 * on getLock() themselves.
	 */
	private final Object lock = new Object();

	/**
	 * Die Liste der Zeilen
	 */
	private int[][] rows;

	/**
	 * Anzahl der Elemente in der Liste
	 */
	private int count;

	/**
	 * Die Kapazität die hinzugefügt wird, wenn die Reihen die maximale Kapazität
	 * erreichen.
	 */
	private int capacityIncrement;

	/**
	 * @see #IntArrayList(int, int)
	 */
	public IntArrayList() {
		this( 10 );
	}

	/**
	 * @see #IntArrayList(int, int)
	 */
	public IntArrayList( Vector vector ) {
		this( vector.size() );
		// Vector.copyInto throws ArrayStoreException unless every element is an int[]. The
		// Vector's row arrays are shared, not copied.
		vector.copyInto( rows );
		count = vector.size();
	}

	/**
	 * @see #IntArrayList(int, int)
	 */
	public IntArrayList( IntArrayList list ) {
		this( list.size() );
		// Capacity is exactly list.size(), so the first add afterwards has to grow the array. Rows
		// are shared with the source list.
		System.arraycopy( list.rows, 0, this.rows, 0, list.count );
		count = list.count;
	}

	/**
	 * @see #IntArrayList(int, int)
	 */
	public IntArrayList( int size ) {
		// A capacityIncrement of 0 is passed to ObjectList.newCapacity, which decides the growth
		// step.
		this( size, 0 );
	}

	/**
	 * Ein Konstruktor für die Liste.
	 * 
	 * @param size
	 *            Anzahl der Zeilen, die die Tabelle am Anfang haben soll.
	 * @param capacityIncrement
	 *            Die Größe der Zeile, wenn vergrößert wird.
	 */
	public IntArrayList( int size, int capacityIncrement ) {
		// A size of 0 is allowed. A negative size throws NegativeArraySizeException.
		rows = new int[size][];
		this.capacityIncrement = capacityIncrement;
	}

	/**
	 * @param row
	 *            Die Zeilennummer.
	 * @return Die Zeile.
	 */
	public final int[] getRow( int row ) {
		// Only the upper bound is checked here. A negative row still fails, at the array access.
		if (row < count) {
			return rows[row];
		}

		throw new ArrayIndexOutOfBoundsException( row );
	}

	/**
	 * Wenn die neue Kapazität kleiner ist, als die aktuelle Kapazität wird die
	 * Anzahl gekürzt.
	 * 
	 * @param newCapacity
	 *            Die neue Größe.
	 */
	public final void setCapacity( int newCapacity ) {
		// Shrinking below count drops the tail rows. count is cut before the copy so that
		// arraycopy copies only what fits. Example: count 8 and setCapacity(5) keep rows 0 to 4.
		if (newCapacity < count) {
			count = newCapacity;
		}
		// An unchanged length keeps the existing array.
		if (newCapacity != rows.length) {
			var newRows = new int[newCapacity][];
			System.arraycopy( rows, 0, newRows, 0, count );
			rows = newRows;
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
		int newSize = ObjectList.newCapacity( newCount, rows.length, capacityIncrement );
		if (newSize != rows.length) {
			setCapacity( newSize );
		}
	}

	/**
	 * Hängt ein Row hinten an.
	 * 
	 * @param row
	 *            Das hinzuzufügenden Row.
	 */
	public final void add( int[] row ) {
		// On the common path the check skips the ensureCapacity call entirely.
		if (count >= rows.length) {
			ensureCapacity( count + 1 ); // grow the array if it is full
		}
		rows[count] = row; // set the row
		count++;
	}

	/**
	 * Fügt ein Row an einem Index ein. Danach sind die Indexe aller nachfolgender
	 * Elemente um 1 größer.
	 * 
	 * @param row
	 *            Das hinzuzufügende Row.
	 * @param index
	 *            Der Index wo das Element hinzugefügrt wird.
	 */
	public final void insertRow( int[] row, int index ) {
		// index == count appends. A negative index fails inside arraycopy.
		if (index > count) {
			throw new ArrayIndexOutOfBoundsException( index );
		}
		// Grow before shifting, because arraycopy moves count - index rows one slot to the right.
		// Example: count 3 and index 1 move rows 1 and 2 into slots 2 and 3.
		ensureCapacity( count + 1 );
		System.arraycopy( rows, index, rows, index + 1, count - index );
		rows[index] = row;
		count++;
	}

	/**
	 * Löscht eine Zeile aus einem bestimmten Index.
	 * 
	 * @param index
	 *            Der Index des zu löschenden Rows.
	 * @return Das gelöschte Element.
	 */
	public final int[] removeRow( int index ) {
		// Read the row first, because the compaction overwrites slot index.
		int[] row = rows[index];
		if (index < count - 1) { // if we removed an row from before the end of the array
			System.arraycopy( rows, index + 1, rows, index, count - index - 1 ); // then compact
		}
		// Nulling the vacated last slot releases the list's reference to that row.
		rows[--count] = null; // and throwaway the old reference
		return row;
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
		// Slots being cut off are nulled. When the list grows, the new slots read as null rows.
		for (int i = newSize; i < count; i++) {
			rows[i] = null; // remove any excess element references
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
		// Stream format is count, then each row as one object. readExternal reads the same order.
		out.writeInt( this.count );
		for (int i = 0; i < count; i++) {
			out.writeObject( rows[i] );
		}
	}

	@Override
	public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		count = in.readInt();
		// The array is replaced only when it is too small for count.
		if (rows.length < count) {
			rows = new int[count][];
		}
		for (int i = 0; i < count; i++) {
			rows[i] = (int[])in.readObject();
		}
	}

	/**
	 * Gibt den Index von einem bestimmten Row zurück.
	 * 
	 * @param row
	 *            Das Row das gesucht werden soll.
	 * @return Der Index dieses Rows. Wenn nicht vorhanden wird -1 zurückgegeben.
	 */
	public final int indexOfRow( int[] row ) {
		// null never matches, even when a null row was stored.
		if (row == null) {
			return -1;
		}
		for (int i = 0; i < count; i++) {
			// equals on int[] compares identity, so only the same array instance matches, not one
			// with equal contents.
			if (row.equals( rows[i] )) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Entfernt die angegebenen Reihe, wenn diese Liste so eine Reihe enthält (bei
	 * mehreren wird nur die erste gelöscht).
	 * 
	 * @param row
	 *            Die Reihe.
	 */
	public final void remove( int[] row ) {
		int index = indexOfRow( row );
		if (index < 0) {
			return;
		}
		removeRow( index );
	}

	/**
	 * @return Ein Vector mit allen Reihen dieser Liste.
	 */
	public final Vector toVector() {
		// The Vector holds the same int[] instances as this list.
		var v = new Vector<Object>( count );
		for (int i = 0; i < count; i++) {
			v.addElement( rows[i] );
		}
		return v;
	}

	/**
	 * Prüft ob diese Liste mindestens einmal ein bestimmtes Row enthält.
	 * 
	 * @param row
	 *            Das zu prüfende Row.
	 * @return <code>true</code> wenn dieses Row mindestens einmal eingefügt wurde.
	 */
	public final boolean containsRow( int[] row ) {
		return indexOfRow( row ) >= 0;
	}

	/**
	 * @see #toArray(int[][])
	 */
	public final int[][] toArray() {
		return toArray( new int[count][] );
	}

	/**
	 * Kopiert das Array in ein anderes Array. Bei einer Größe ungleich der
	 * Array-Größe wird ein neues angelegt. ansonsten wird das bestehende genutzt.
	 * 
	 * @param existingRows
	 *            Das Array, welches genutzt werden soll.
	 * @return Die kopierten Reihen.
	 */
	public final int[][] toArray( int[][] existingRows ) {
		// Only an array of exactly count length is reused. null or any other length gets a fresh
		// array.
		if ((existingRows == null) || (existingRows.length != count)) {
			existingRows = new int[count][];
		}
		System.arraycopy( rows, 0, existingRows, 0, count );
		return existingRows;
	}

	/**
	 * Kopiert die Reihen in ein gleichgroßes Array.
	 * 
	 * @param elements
	 *            Das Array in das kopiert wird.
	 */
	public final void copyRowsInto( int[][] elements ) {
		// Unlike toArray, a mismatched array is rejected here with RuntimeException.
		if ((elements == null) || (elements.length != count)) {
			throw new RuntimeException();
		}
		System.arraycopy( rows, 0, elements, 0, count );
	}

	/**
	 * Fügt alle Elemente der Liste another an.
	 * 
	 * @param another
	 *            Die Liste die angehängt wird.
	 */
	public final void addAll( IntArrayList another ) {
		// Grow first so the array has room for another.count more rows. The appended rows are
		// shared with another.
		ensureCapacity( count + another.count );
		System.arraycopy( another.rows, 0, this.rows, count, another.count );
		count += another.count;
	}

	/**
	 * Setzt ein Row innerhalb dieser Liste auf einen anderen Wert.
	 * 
	 * @param row
	 *            row.
	 * @param index
	 *            Der Index dieses Wertes.
	 */
	public final void setRow( int[] row, int index ) {
		// This only replaces existing entries and cannot append.
		if (index < count) {
			rows[index] = row;
		} else {
			throw new ArrayIndexOutOfBoundsException( index );
		}
	}

	/**
	 * Gibt das letzte Element zurück.
	 * 
	 * @return Das letzte Element.
	 */
	public final int[] last() {
		// On an empty list count - 1 is -1, which throws ArrayIndexOutOfBoundsException.
		return rows[count - 1];
	}

	/*
	 * bietet nur eine shallow Kopie
	 * 
	 * @see java.lang.Object#clone()
	 */
	@Override
	public final Object clone() {
		IntArrayList copy = null;
		try {
			// super.clone copies count, capacityIncrement and the lock reference, so the copy
			// shares the same lock object.
			copy = (IntArrayList)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException();
		}

		// A fresh outer array lets add and remove on the copy leave the original untouched. The
		// row arrays themselves stay shared.
		copy.rows = new int[rows.length][];
		System.arraycopy( rows, 0, copy.rows, 0, count );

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
			// This appends the array's identity form, not its int values.
			toString.append( rows[i] );
		}
		toString.append( ')' );
		return toString.toString();
	}

	/**
	 * @see #getRow(int)
	 */
	public final Object get( int row ) {
		return getRow( row );
	}

}
