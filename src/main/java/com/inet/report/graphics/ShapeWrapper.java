/*
 * Pairs a Shape with a layer number so that shapes can carry their drawing layer while still being
 * passed around as a plain Shape. Every geometry query is forwarded to the wrapped shape. Equality
 * and hashing also use only the wrapped shape, so the layer plays no part in them.
 */
package com.inet.report.graphics;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Wraps a shape and attaches a layer to it.
 * The {@link #equals(Object)}, {@link #hashCode} and all {@link Shape} methods
 * are mapped to the underlying {@link Shape} object.
 */
public class ShapeWrapper implements Shape
{

    private Shape shape;

    private Integer layer;

    public ShapeWrapper( Shape shape, Integer layer )
    {
        this.shape = shape;
        // A null shape stands for no bound at all. It is replaced by a rectangle spanning from
        // -MAX_VALUE/2 to +MAX_VALUE/2 on both axes, so contains and intersects succeed for
        // practically any coordinates.
        if( shape == null )
        {
            // create infinite rectangle
            this.shape = new Rectangle2D.Double( -Double.MAX_VALUE / 2, -Double.MAX_VALUE / 2, Double.MAX_VALUE, Double.MAX_VALUE );
        }
        // The layer is kept as given and may be null.
        this.layer = layer;
    }

    @Override
    public Rectangle getBounds()
    {
        return shape.getBounds();
    }

    @Override
    public Rectangle2D getBounds2D()
    {
        return shape.getBounds2D();
    }

    @Override
    public boolean contains( double x, double y )
    {
        return shape.contains( x, y );
    }

    @Override
    public boolean contains( Point2D p )
    {
        return shape.contains( p );
    }

    @Override
    public boolean intersects( double x, double y, double w, double h )
    {
        return shape.intersects( x, y, w, h );
    }

    @Override
    public boolean intersects( Rectangle2D r )
    {
        return shape.intersects( r );
    }

    @Override
    public boolean contains( double x, double y, double w, double h )
    {
        return shape.contains( x, y, w, h );
    }

    @Override
    public boolean contains( Rectangle2D r )
    {
        return shape.contains( r );
    }

    @Override
    public PathIterator getPathIterator( AffineTransform at )
    {
        return shape.getPathIterator( at );
    }

    @Override
    public PathIterator getPathIterator( AffineTransform at, double flatness )
    {
        return shape.getPathIterator( at, flatness );
    }

    public Integer getLayer()
    {
        return layer;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof ShapeWrapper )
        {
            // A wrapper argument is unwrapped first, so two wrappers around equal shapes are equal
            // even when their layers differ.
            obj = ((ShapeWrapper)obj).shape;
        }
        return shape.equals( obj );
    }

    @Override
    public int hashCode()
    {
        // Matches equals: the layer is left out, so wrappers that compare equal get the same hash.
        return shape.hashCode();
    }

}
