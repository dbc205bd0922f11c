package com.inet.pdfc.gui;

import java.awt.Color;

/**
 * Palette of used colors within PDFC GUI.
 */
public interface Palette
{
    /**
     * A light grey.
     */
    Color lightGrey = new Color( 184, 184, 184 );

    /**
     * A dark grey.
     */
    Color darkGrey = new Color( 77, 77, 77 );

    /**
     * A deep grey.
     */
    Color deepGrey = new Color( 41, 41, 41 );

    /**
     * Near black.
     */
    Color nearBlack = new Color( 31, 31, 31 );

    /**
     * Coal grey.
     */
    Color coalGrey = new Color( 61, 61, 61 );

    /**
     * Graphite color.
     */
    Color graphite = new Color( 51, 51, 51 );

    /**
     * Silver grey.
     */
    Color silverGrey = new Color( 167, 167, 167 );

    /**
     * Steel grey.
     */
    Color steelGrey = new Color( 117, 117, 117 );

    /**
     * Dim grey.
     */
    Color dimGrey = Color.decode( "#696969" );

    /**
     * Pale grey.
     */
    Color paleGrey = Color.decode( "#dadada" );

    /**
     * Azure blue.
     */
    Color azureBlue = Color.decode( "#3ba0fe" );

    /**
     * Royal blue.
     */
    Color royalBlue = Color.decode( "#0C3CAA" );

    /**
     * Slate grey.
     */
    Color slateGrey = Color.decode( "#777777" );

    /**
     * Charcoal color.
     */
    Color charcoal = Color.decode( "#3c3c3c" );

    /**
     * Success green.
     */
    Color successGreen = Color.decode( "#46b33b" );

    /**
     * Warning orange.
     */
    Color warningOrange = Color.decode( "#fc883a" );

    /**
     * Transparent Black 80 %
     */
    Color translucentBlack = new Color( 0, 0, 0, 204 );

    /**
     * RGB 196, 196, 196, between paleGrey (218) and silverGrey (167). Like every field here, it is
     * implicitly public static final and visible unqualified in implementing classes.
     */
    Color softGrey = Color.decode( "#c4c4c4" );

    /**
     * RGB 136, 136, 136, between slateGrey (119) and silverGrey (167).
     */
    Color midGrey = Color.decode( "#888888" );

    /**
     * An ARGB value of 0 with alpha enabled is black with alpha 0, which is fully transparent.
     */
    Color transparent = new Color( 0, true );
}
