package com.inet.report.font;

import com.inet.report.config.font.FontDescriptor2;

/**
 * Dynamically scaled font.
 */
public class ScaledFont extends BaseFont2 implements FontDescriptor2
{

    private Object data;
    private CMapFont font;
    /**
     *
     * Scaled Ascent
     */
    int ascent;
    /**
     *
     * scaled Descent
     */
    int descent;
    /**
     *
     * scaled Leading Space between lines
     */
    int leading;

    /**
     * @param parentFont the internal font model to be scaled
     * @param size the size in point.
     */
    public ScaledFont( CMapFont parentFont, int size )
    {
        super( parentFont.getName(), parentFont.getStyle(), size );
        this.font = parentFont;
        // Must run after super and the font field are set, because it reads both getSize() and
        // font.
        initParams();
    }

    /**
     * @return the italic angle of the font
     */
    public int getItalicAngle()
    {
        return font.getMetrics().getItalicAngle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCapHeight()
    {
        return font.getMetrics().getCapHeight();
    }

    /**
     * @return the x-height of the font
     */
    public int getXHeight()
    {
        return font.getMetrics().getXHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStemV()
    {
        return font.getMetrics().getStemV();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBBoxLeft()
    {
        return font.getMetrics().getBboxLeft();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBBoxBottom()
    {
        return font.getMetrics().getBboxBottom();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBBoxRight()
    {
        return font.getMetrics().getBboxRight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBBoxTop()
    {
        return font.getMetrics().getBboxTop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFlags()
    {
        return font.getMetrics().getFlags();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public int measureComplex( String s )
    {
        // no special handling needed
        return 0;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public int charWidth( char ch )
    {
        // Metrics are in units per 1000; adding 500 rounds to the nearest value. Example: width
        // 556 at size 12 gives (6672 + 500) / 1000 = 7.
        return (font.getCharWidth( ch ) * getSize() + 500) / 1000;
    }

    @Override
    public int getAscent()
    {
        return ascent;
    }

    @Override
    public int getDescent()
    {
        return descent;
    }

    @Override
    public int getLeading()
    {
        return leading;
    }

    private void initParams()
    {
        // Unlike charWidth these truncate toward zero: ascent 905 at size 12 gives 10860 / 1000 =
        // 10. They are computed once, from the size passed to the constructor.
        ascent = (font.getMetrics().getAscent() * getSize()) / 1000;
        descent = (font.getMetrics().getDescent() * getSize()) / 1000;
        leading = (font.getMetrics().getLeading() * getSize()) / 1000;
    }

    /**
     * Set Font data (<code>Object</code>).
     * @param data a font data
     */
    public void setData( Object data )
    {
        this.data = data;
    }

    /**
     * Get used Font data (<code>Object</code>).
     * @return a font data.
     */
    public Object getData()
    {
        return data;
    }

}
