package com.inet.pdfc.presenter;

import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.results.painter.DiffBlockModel;
import com.inet.pdfc.results.painter.DiffLayoutMapper;
import com.inet.pdfc.results.painter.PagePainter;

import java.awt.Color;

/**
 * Abstract base class with basic setting for all exporting presenter
 */
public abstract class ExportPresenter extends BasePresenter {
    
    /**
     * Paint only the left side.
     */
    public static final byte PAINT_LEFT = 1;

    /**
     * Paint only the right side.
     */
    public static final byte PAINT_RIGHT = 1 << 1;

    /**
     * Paint both sides.
     */
    public static final byte PAINT_BOTH = PAINT_LEFT | PAINT_RIGHT;

    /**
     * Defaults: header and footer on, overlap alpha 0.5, both sides painted.
     */
    private boolean addHeaderFooter = true;

    private Color backgroundColor;

    private float overlapAlpha = 0.5f;

    private boolean paintOverlap;

    private byte paintSides = PAINT_BOTH;

    private boolean scaleToFitPageHeight;

    /**
     * Builds a new painter on each call from the current setter values. The block model and the
     * layout mapper are updated before they are handed to the painter, and the layout uses the
     * fixed value 425.
     */
    protected PrintPainter createAndSetupPrintPainter() {
        DiffBlockModel blockModel = new DiffBlockModel( getModel() );
        blockModel.update();

        DiffLayoutMapper layoutMapper = new DiffLayoutMapper( getModel() );
        layoutMapper.update( 425 );

        PagePainter pagePainter = new PagePainter( getModel() );

        PrintPainter printPainter = new PrintPainter( blockModel, layoutMapper, getModel(), pagePainter );
        printPainter.setAddHeaderFooter( addHeaderFooter );
        printPainter.setBackgroundColor( backgroundColor );
        printPainter.setOverlapAlpha( overlapAlpha );
        printPainter.setPaintOverlap( paintOverlap );
        printPainter.setPaintSides( paintSides );
        printPainter.setScaleToFitPageHeight( scaleToFitPageHeight );
        return printPainter;
    }

    /**
     * Set if a header and footer shall be painted. Default is <code>true</code>
     * 
     * @param addHeaderFooter
     */
    public void setAddHeaderFooter( boolean addHeaderFooter ) {
        this.addHeaderFooter = addHeaderFooter;
    }

    /**
     * Set if each page shall be scaled to page height.
     * 
     * @param scaleToFitPageHeight
     */
    public void setScaleToFitPageHeight( boolean scaleToFitPageHeight ) {
        this.scaleToFitPageHeight = scaleToFitPageHeight;
    }

    /**
     * Set the background color for not covered areas.
     * 
     * @param backgroundColor the background color
     */
    public void setBackgroundColor( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Set which sides shall be painted. Default is both sides.
     * 
     * @param paintSides set it to {@link #PAINT_LEFT}, {@link #PAINT_RIGHT} or {@link #PAINT_BOTH}
     */
    public void setPaintSides( byte paintSides ) {
        // The value is not checked against the PAINT_ flags, which are 1, 2 and 3.
        this.paintSides = paintSides;
    }

    /**
     * Set if the overlap of left and right side shall be painted.
     * 
     * @param paintOverlap
     */
    public void setPaintOverlap( boolean paintOverlap ) {
        this.paintOverlap = paintOverlap;
    }

    /**
     * Set the alpha value used for paint overlap.
     * 
     * @param overlapAlpha a value, between 0 and 1
     */
    public void setOverlapAlpha( float overlapAlpha ) {
        // 0 and 1 are both accepted.
        if( overlapAlpha > 1.0 || overlapAlpha < 0 ) {
            throw new IllegalArgumentException( "OverlapAlpha must be between 0.0 and 1.0 but was " + overlapAlpha );
        }
        this.overlapAlpha = overlapAlpha;
    }

}
