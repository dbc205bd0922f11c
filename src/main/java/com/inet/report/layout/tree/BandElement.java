package com.inet.report.layout.tree;

import com.inet.report.html.render2.Band;
import com.inet.report.export.grid.layout.Element2;

/**
 * An {@link Element2} that represents a Band.
 */
public class BandElement extends Element2
{

    private final Band band;
    private final int bandOffset;

    /**
     * @param parent {@link Element2}
     * @param band {@link Band}
     * @param bandOffset y offset of the band
     */
    public BandElement( Element2 parent, Band band, int bandOffset )
    {
        super( parent, false, false );
        this.band = band;
        this.bandOffset = bandOffset;
    }

    @Override
    public int getLeft()
    {
        return band.getX();
    }

    @Override
    public int getTop()
    {
        // Top and bottom are shifted up by bandOffset. A band at y 500 with offset 480 gets top 20
        // and bottom 20 plus its height.
        return band.getY() - bandOffset;
    }

    @Override
    public int getRight()
    {
        return band.getX() + band.getWidth();
    }

    @Override
    public int getBottom()
    {
        return band.getY() - bandOffset + band.getHeight();
    }

}
