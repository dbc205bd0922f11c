package com.inet.pdfc.print;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.generator.model.DiffGroup;

import java.awt.Color;

/**
 * Provides the colors to mark the differences of each group type with.
 */
@PublicApi
public interface ColorProvider
{
    /**
     * The color that fills the marker of a difference.
     *
     * @param type the type of the difference group
     * @return the marker color
     */
    public Color getMarkerColor( DiffGroup.GroupType type );

    /**
     * The color of the outline of a difference.
     *
     * @param type the type of the difference group
     * @return the outline color
     */
    public Color getOutlineColor( DiffGroup.GroupType type );
}
