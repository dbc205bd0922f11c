// Stand-in for the HTML engine of the maker's platform (no registry serves it): the root view of a document, around the views of Swing.
package com.inet.html.views;

import com.inet.html.ViewPainter;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * The root of the views of a document. It lays the content out at the origin with the size it is given; the area
 * handed to {@link #paint(Graphics, Shape)} only tells which part is visible, the clip of the graphics selects it.
 */
public class HtmlRootView extends BoxView {

    private final View content;

    private final RenderContext renderContext = new RenderContext();

    private boolean publishExceptions;

    private float width;

    /**
     * @param elem the root element
     * @param content the view of the root element
     * @param painter the painter or null
     */
    public HtmlRootView( Element elem, View content, ViewPainter painter ) {
        super( elem, painter );
        this.content = content;
    }

    @Override
    public void setParent( View parent ) {
        super.setParent( parent );
        // the content loads its children with the factory of the parent
        content.setParent( parent != null ? this : null );
    }

    /**
     * @param fraction true to measure and paint with fractional font metrics
     */
    public void setFraction( boolean fraction ) {
        renderContext.setFraction( fraction );
    }

    /**
     * @param publishExceptions true if errors while painting are thrown, false if they are ignored
     */
    public void setPublishExceptions( boolean publishExceptions ) {
        this.publishExceptions = publishExceptions;
    }

    /**
     * @return the settings of the painting
     */
    public RenderContext getRenderContext() {
        return renderContext;
    }

    @Override
    public void setSize( float width, float height ) {
        this.width = width;
        content.setSize( width, height );
    }

    @Override
    public float getPreferredSpan( int axis ) {
        return content.getPreferredSpan( axis );
    }

    private Rectangle getContentBounds() {
        return new Rectangle( 0, 0, (int)Math.ceil( width ), (int)Math.ceil( content.getPreferredSpan( Y_AXIS ) ) );
    }

    @Override
    public void paint( Graphics g, Shape allocation ) {
        Rectangle bounds = getContentBounds();
        if( getPainter() != null && !getPainter().paint( g, bounds ) ) {
            return;
        }
        if( g instanceof Graphics2D ) {
            ( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, renderContext.fraction
                            ? RenderingHints.VALUE_FRACTIONALMETRICS_ON : RenderingHints.VALUE_FRACTIONALMETRICS_OFF );
        }
        try {
            content.paint( g, bounds );
        } catch( RuntimeException e ) {
            if( publishExceptions ) {
                throw e;
            }
        }
    }

    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException {
        return content.modelToView( pos, getContentBounds(), b );
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn ) {
        return content.viewToModel( x, y, getContentBounds(), biasReturn );
    }

    /**
     * The settings of the painting.
     */
    public static class RenderContext {

        private boolean fraction;

        /**
         * @param fraction true to paint with fractional font metrics
         */
        public void setFraction( boolean fraction ) {
            this.fraction = fraction;
        }
    }
}
