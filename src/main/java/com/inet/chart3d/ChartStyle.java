/*
 * Defines a fixed set of named chart styles as constants of a class with a private constructor, so
 * no other instances exist, and equality and hashing go by the name string. rendererFor maps each
 * style to the RenderStyle that draws it, and values lists the twelve distinct styles.
 */
package com.inet.chart3d;

import com.inet.chart3d.geom.RenderStyle;

/**
 * This class defines the style used to map data values to 3D shapes.
 */
public final class ChartStyle {

    public static final ChartStyle BAR = new ChartStyle( "BAR_STYLE" );

    public static final ChartStyle PYRAMID = new ChartStyle( "PYRAMID_STYLE" );

    public static final ChartStyle CONE = new ChartStyle( "CONE_STYLE" );

    public static final ChartStyle CYLINDER = new ChartStyle( "CYLINDER_STYLE" );

    public static final ChartStyle OCTAGON = new ChartStyle( "OCTAGON_STYLE" );

    public static final ChartStyle CUTCORNER = new ChartStyle( "CUTCORNER_STYLE" );

    /**
     * All three surface variants map to RenderStyle.SURFACE in rendererFor.
     */
    public static final ChartStyle SURFACE = new ChartStyle( "SURFACE_STYLE" );
    public static final ChartStyle SURFACE_SOLID = new ChartStyle( "SURFACE_SOLID_STYLE" );
    public static final ChartStyle SURFACE_HONEYCOMB = new ChartStyle( "SURFACE_HONEYCOMB_STYLE" );

    public static final ChartStyle CONNECT_SERIES = new ChartStyle( "CONNECT_SERIES_STYLE" );

    public static final ChartStyle CONNECT_GROUP = new ChartStyle( "CONNECT_GROUP_STYLE" );

    public static final ChartStyle FLOATING_CUBES = new ChartStyle( "FLOATING_CUBES_STYLE" );

    /**
     * Refers to the same instance as BAR rather than being a separate style, so values does not
     * list it and rendererFor returns CUBE for it.
     */
    public static final ChartStyle DEFAULT = ChartStyle.BAR;

    /**
     * The name is both the toString result and the only basis of equals and hashCode.
     */
    private String name;


    private ChartStyle( String name ) {
        this.name = name;
    }

    /**
     * Gets the render style to use for this style.
     * @param style the drawing style to use, see constants like ChartStyle.CYLINDER
     * @return RenderStyle the enumeration identifying the renderer
     */
    public static RenderStyle rendererFor( ChartStyle style ) {
        // Each branch compares names through equals. Seven styles (the six solid shapes and
        // FLOATING_CUBES) map to CUBE, the three surface styles map to SURFACE, and the two
        // connect styles map to SERIES and GROUP respectively.
        if( style.equals( ChartStyle.BAR ) ) {
            return RenderStyle.CUBE;
        } else if( style.equals( ChartStyle.PYRAMID ) ) {
            return RenderStyle.CUBE;
        } else if( style.equals( ChartStyle.CONE ) ) {
            return RenderStyle.CUBE;
        } else if( style.equals( ChartStyle.CYLINDER ) ) {
            return RenderStyle.CUBE;
        } else if( style.equals( ChartStyle.OCTAGON ) ) {
            return RenderStyle.CUBE;
        } else if( style.equals( ChartStyle.CUTCORNER ) ) {
            return RenderStyle.CUBE;
        } else if( style.equals( ChartStyle.SURFACE ) ) {
            return RenderStyle.SURFACE;
        } else if( style.equals( ChartStyle.SURFACE_SOLID ) ) {
            return RenderStyle.SURFACE;
        } else if( style.equals( ChartStyle.SURFACE_HONEYCOMB ) ) {
            return RenderStyle.SURFACE;
        } else if( style.equals( ChartStyle.CONNECT_SERIES ) ) {
            return RenderStyle.SERIES;
        } else if( style.equals( ChartStyle.CONNECT_GROUP ) ) {
            return RenderStyle.GROUP;
        } else if( style.equals( ChartStyle.FLOATING_CUBES ) ) {
            return RenderStyle.CUBE;
        }
        // fall-back with no renderer.
        return RenderStyle.NONE;
    }

    /**
     * @return list of all chart styles.
     */
    public static final ChartStyle[] values() {
        // Each call builds a new array, so a caller that modifies it does not affect other
        // callers.
        return new ChartStyle[]{
            BAR, PYRAMID, CONE, CYLINDER, OCTAGON, 
            CUTCORNER, SURFACE, SURFACE_SOLID, SURFACE_HONEYCOMB, 
            CONNECT_SERIES, CONNECT_GROUP, FLOATING_CUBES };
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals( Object obj ) {
        // A null or non-ChartStyle argument gives false through the instanceof test.
        return obj instanceof ChartStyle && ((ChartStyle)obj).name.equals( name );
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }
}
