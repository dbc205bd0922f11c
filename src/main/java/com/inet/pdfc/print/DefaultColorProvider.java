/*
 * Answers both color lookups by passing the group type straight to the static methods of
 * DiffConstants, so the colors always match those constants.
 */
package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.results.painter.DiffConstants;

import java.awt.Color;

/**
 * The default colors of the differences, as defined by {@link DiffConstants}.
 */
@InternalApi
public class DefaultColorProvider implements ColorProvider
{
    @Override
    public Color getMarkerColor( DiffGroup.GroupType type )
    {
        return DiffConstants.getMarkerColor( type );
    }

    @Override
    public Color getOutlineColor( DiffGroup.GroupType type )
    {
        return DiffConstants.getOutlineColor( type );
    }
}
