package com.inet.lib.collections;

/**
 * Ermöglicht einen Ring Buffer von Objekten. Dazu wird ein Array für die Daten
 * bereit gestellt sowie der erste und letzte Index.
 */
public class RowRingBuffer {

	/**
	 * Der Ring Buffer der Daten.
	 */
	private final Object[][] rows;

	/**
	 * Die Größe des Buffer
	 */
	private final int SIZE;

	/**
	 * Der erste Index
	 */
	private int firstRow;

	/**
	 * Der letzte Index
	 */
	private int lastRow = -1;

	/**
	 * Erstellt eine neue Instanz
	 * 
	 * @param defaultSize
	 *            Die nötige Größe
	 */
	public RowRingBuffer( final int defaultSize ) {
		// defaultSize must be positive. A value of 0 makes getIndex divide by zero, and a negative
		// value throws NegativeArraySizeException.
		this.SIZE = defaultSize;
		rows = new Object[defaultSize][];
	}

	/**
	 * @return Gibt an, ob diese Liste leer ist.
	 */
	public final boolean isEmpty() {
		return lastRow < firstRow;
	}

	/**
	 * Wandelt die Liste in einen String um.
	 */
	@Override
	public final String toString() {
		var toString = new StringBuffer();
		toString.append( '(' );
		for (int i = firstRow; i < lastRow; i++) {
			if (i > 0) {
				toString.append( ',' ).append( ' ' );
			}
			toString.append( rows[getIndex( i )] );
		}
		toString.append( ')' );
		return toString.toString();
	}

	/**
	 * Gibt ein row zurück.
	 * 
	 * @param row
	 *            Der Index.
	 * @return Das Row.
	 */
	public final Object[] getRow( int row ) {
		// Valid row numbers run from firstRow to lastRow inclusive. They keep growing and are
		// never reset.
		if ((row < firstRow) || (row > lastRow)) {
			throw new ArrayIndexOutOfBoundsException( row );
		}
		return rows[getIndex( row )];
	}

	/**
	 * Bestimmt den Index im internen Array.
	 * 
	 * @param index
	 *            Der tatsächliche Index.
	 * @return Der Index im internen Array.
	 */
	private final int getIndex( int index ) {
		// For a non-negative index this equals index % SIZE. Example: SIZE 4 and index 9 give slot
		// 1.
		return index - (index / SIZE) * SIZE;
	}

	/**
	 * Fügt ein Objekt hinzu. Es wird dabei auf die tatsächliche Ring Buffer Size
	 * geachtet.
	 * 
	 * @param obj
	 *            Das hinzuzufügende Objekt.
	 */
	public void addRow( final Object[] obj ) {
		// lastRow starts at -1, so the first row goes into slot 0.
		rows[getIndex( ++lastRow )] = obj;
		// When the new row lands on the oldest row's slot, that row is overwritten and firstRow
		// moves on. lastRow 0 is excluded because the first row shares its own slot. Example: with
		// SIZE 3, row 3 lands in slot 0 and firstRow becomes 1.
		if ((getIndex( firstRow ) == getIndex( lastRow )) && (lastRow != 0)) {
			firstRow++;
		}
	}

	/**
	 * Gibt den ersten Index zurück
	 * 
	 * @return Der erste Index.
	 */
	public final int getFirstRow() {
		return firstRow;
	}

	/**
	 * Gibt den letzten Index zurück
	 * 
	 * @return Der letzte Index.
	 */
	public final int getLastRow() {
		return lastRow;
	}

	/**
	 * @return Die Anzahl der Objekte in dieser Liste.
	 */
	public final int size() {
		return lastRow - firstRow + 1;
	}

	/**
	 * @return Die maximale Anzahl an Elemente.
	 */
	public final int getCapacity() {
		return SIZE;
	}

}
