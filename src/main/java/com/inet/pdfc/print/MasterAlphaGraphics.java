/*
 * Wraps a destination graphics and scales the alpha of each composite set on it by a master alpha
 * before the base class uses it. The composite the caller set is kept unscaled. getComposite
 * returns it and setMasterAlpha applies it again, so a caller that saves and restores the
 * composite never compounds the scaling. create passes the master alpha on to the child graphics.
 */
package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Graphics that draws to a destination graphics with a master alpha: the alpha of every source-over composite set
 * on it is multiplied by the master alpha. It is used to paint the pages of both sides over each other.
 */
@InternalApi
public class MasterAlphaGraphics extends LayerGraphics2D
{
    private final Graphics2D destination;

    /**
     * Must stay from 0 to 1, because AlphaComposite.getInstance rejects a product above 1 with an
     * IllegalArgumentException.
     */
    private float masterAlpha = 1;

    private Composite composite;

    /**
     * @param destination the graphics to draw to
     */
    public MasterAlphaGraphics( Graphics2D destination )
    {
        this.destination = destination;
        setGraphics( destination );
        composite = destination.getComposite();
    }

    /**
     * @return the graphics this graphics draws to
     */
    public Graphics2D getDestination()
    {
        return destination;
    }

    /**
     * Set the alpha that the alpha of each composite is multiplied with.
     *
     * @param masterAlpha the alpha from 0 to 1
     */
    public void setMasterAlpha( float masterAlpha )
    {
        this.masterAlpha = masterAlpha;
        setComposite( composite );
    }

    @Override
    public void setComposite( Composite comp )
    {
        composite = comp;
        if( comp instanceof AlphaComposite && ((AlphaComposite)comp).getRule() == AlphaComposite.SRC_OVER )
        {
            // Example: a source-over composite with alpha 0.8 and a master alpha of 0.5 draws with
            // alpha 0.4; other AlphaComposite rules pass through unchanged.
            super.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ((AlphaComposite)comp).getAlpha() * masterAlpha ) );
        }
        else if( comp instanceof BlendComposite )
        {
            BlendComposite blend = (BlendComposite)comp;
            super.setComposite( new BlendComposite( blend.getMode(), blend.getAlpha() * masterAlpha, blend.getMask() ) );
        }
        else
        {
            super.setComposite( comp );
        }
    }

    @Override
    public Composite getComposite()
    {
        return composite;
    }

    @Override
    public Graphics create()
    {
        MasterAlphaGraphics child = new MasterAlphaGraphics( (Graphics2D)destination.create() );
        // Set before setComposite, so the child scales the parent's composite by the parent's
        // master alpha and not by 1.
        child.masterAlpha = masterAlpha;
        child.setComposite( composite );
        return child;
    }
}
