package com.inet.lib.collections;

import java.util.EmptyStackException;

/**
 * Ein Stack für primitive Einträge vom Typ int.
 */
public final class IntStack {

	/**
	 * The top of the stack is the last element of the list.
	 */
	private final IntList stack;

	/**
	 * Erzeugt einen neuen Stack.
	 */
	public IntStack() {
		stack = new IntList();
	}

	/**
	 * This takes over the given list as its own storage. copy passes a clone so the two stacks do
	 * not share storage.
	 */
	private IntStack( IntList stack ) {
		this.stack = stack;
	}

	/**
	 * Fügt ein neues Element auf den Stack.
	 * 
	 * @param item
	 *            das hinzufügende Element.
	 */
	public final void push( final int item ) {
		stack.addElement( item );
	}

	/**
	 * Liest das äußerste Element.
	 * 
	 * @return Das äußerste Element.
	 */
	public final int pop() {

		if (stack.isEmpty()) {
			throw new EmptyStackException();
		}

		// Removing the last index shifts nothing.
		return stack.removeElementAt( stack.size() - 1 );
	}

	/**
	 * Setzt das äußere Element.
	 * 
	 * @param item
	 *            der neue Wert des äußeren Elements. Wenn der stack berits
	 *            {@link #isEmpty()} ist wird eine Exception geworfen.
	 */
	public final void setTop( final int item ) {

		if (stack.isEmpty()) {
			throw new EmptyStackException();
		}

		stack.setElementAt( item, stack.size() - 1 );
	}

	/**
	 * @return Das äußerste Element. Wenn er leer ist wird eine Exception geworfen.
	 */
	public final int peek() {

		if (stack.isEmpty()) {
			throw new EmptyStackException();
		}

		return stack.lastElement();
	}

	/**
	 * Leert den Stack. Nach diesem Befehl ist die Größe gleich null
	 */
	public final void clear() {
		stack.clear();
	}

	/**
	 * Liest ein Element an einer bestimmten Position, ohne es zu löschen.
	 * 
	 * @param position
	 *            die Position des Elements.
	 * @return Das Element an der Position.
	 */
	public final int elementAt( final int position ) {
		// Position 0 is the bottom of the stack and size() - 1 is the top.
		return stack.elementAt( position );
	}

	/**
	 * @return <code>true</code> wenn dieser Stack leer ist.
	 */
	public final boolean isEmpty() {
		return stack.isEmpty();
	}

	/**
	 * Gibt die Anzahl der Elemente zurück.
	 * 
	 * @return Die Anzahl der Elemente in dieser Liste.
	 */
	public final int size() {
		return stack.size();
	}

	/**
	 * @return Eine Kopie dieses Stacks.
	 */
	public final IntStack copy() {
		// IntList.clone copies the int array, so pushes and pops on the copy leave this stack
		// unchanged.
		return new IntStack( (IntList)stack.clone() );
	}
}
