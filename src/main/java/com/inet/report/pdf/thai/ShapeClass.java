/*
 * Drives Thai shaping as a small state machine. For each char the caller takes its ShapeUtil class
 * and the current state, lookup gives the action for that char and the next state, and that state
 * goes into the lookup for the following char.
 */
package com.inet.report.pdf.thai;

/**
 * A step of the Thai shaping: what to do with a char in a state and the state that follows. The states are 0 (no
 * base char), 1 to 3 (after a consonant, one with an ascender, one with a descender) and 4 (after a mark on a
 * consonant). Fonts without the glyph forms of the older Thai fonts need no glyph replacement, so the actions are
 * append the char (A), insert a dotted circle for a mark without a base (R) and for a SARA AM without a base (S).
 */
public class ShapeClass {

    /**
     * The shaping actions.
     */
    public enum Action {
        /** append the char */
        A,
        /** append the char after a consonant */
        C,
        /** use the lowered form of an above vowel */
        D,
        /** use the form of a tone mark on a consonant */
        E,
        /** use the form of a tone mark shifted left */
        F,
        /** use the form of a tone mark lowered and shifted left */
        G,
        /** use the form without descender of the base, or the lowered below vowel */
        H,
        /** insert a dotted circle before the mark */
        R,
        /** insert a dotted circle before SARA AM */
        S
    }

    private final Action action;

    private final byte nextState;

    private ShapeClass( Action action, int nextState ) {
        this.action = action;
        this.nextState = (byte)nextState;
    }

    /**
     * @return the action for the char
     */
    public Action getAction() {
        return action;
    }

    /**
     * @return the state after the char
     */
    public byte getNextState() {
        return nextState;
    }

    /**
     * @param state the current state
     * @param charClass the class of the char
     * @return the step
     */
    public static ShapeClass lookup( byte state, ShapeUtil charClass ) {
        switch( charClass ) {
            case CON:
            case COA:
            case COD:
                // The ordinals of CON, COA and COD are 1, 2 and 3, so a consonant sets the state
                // that names its own kind.
                return new ShapeClass( Action.A, charClass.getValue() );
            case NON:
            case LVO:
            case FV2:
            case FV3:
                return new ShapeClass( Action.A, 0 );
            case FV1:
                // SARA AM and the other FV1 vowels get a dotted circle only when no consonant came
                // before (state 0).
                return new ShapeClass( state == 0 ? Action.S : Action.A, 0 );
            default:
                // All marks end here and lead to state 4. A tone mark after a consonant gives C
                // and then state 4, a second mark in state 4 gives A, and a mark at the start
                // gives R.
                return new ShapeClass( state == 0 ? Action.R : state == 4 ? Action.A : Action.C, 4 );
        }
    }
}
