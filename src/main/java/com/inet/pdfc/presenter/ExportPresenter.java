package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.print.ColorProvider;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.results.painter.DifferenceImageCache;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.ScrollController;

import java.awt.Color;

/**
 *
 * The base class for presenters that render differences.
 *
 */
@PublicApi
public abstract class ExportPresenter extends BasePresenter implements Cloneable {
    /**
     * Bit flags: PAINT_BOTH = 1 | 2 = 3.
     */
    public static final byte PAINT_LEFT = 1;
    public static final byte PAINT_RIGHT = 2;
    public static final byte PAINT_BOTH = PAINT_LEFT | PAINT_RIGHT;

    /**
     * null unless setBackgroundColor is called; DifferencesPDFPresenter sets white.
     */
    private Color backgroundColor;
    private float overlapAlpha = 0.5f;
    private boolean paintOverlap;
    private byte paintSides = PAINT_BOTH;

    /**
     * Create all the needed (common) components for Presenter that are printing.
     * @return PrintPainter
     */
    protected PrintPainter createAndSetupPrintPainter() {
        MarkerManager markerManager = new MarkerManager( getModel() );
        // Markers and layers are updated from the model before the painter is built from them.
        markerManager.update();
        ScrollController layerManager = new LayerManager( getModel() );
        layerManager.updateLayers( false, true );
        DifferenceImageCache differenceImageCache = new DifferenceImageCache( getModel() );

        PrintPainter printer = new PrintPainter( markerManager, layerManager, getModel(), differenceImageCache );
        // The presenter's current settings are copied onto each new painter, so a setter affects
        // only exports that start after it is called.
        printer.setBackgroundColor( backgroundColor);
        printer.setOverlapAlpha( overlapAlpha);
        printer.setPaintOverlap( paintOverlap);
        printer.setPaintSides( paintSides );
        return printer;
    }

    /**
     * Set the custom colors used by this presenter.
     * @param colorProvider {@link ColorProvider}
     */
     @Deprecated
    public void setColorprovider( ColorProvider colorProvider ) {
        // Writes the outline and marker colors for every group type into the model settings, so a
        // model must already be set.
        for(DiffGroup.GroupType type: DiffGroup.GroupType.values()) {
            getModel().getSettings().setColor( colorProvider.getOutlineColor( type ), type );
            getModel().getSettings().setMarkerColor( colorProvider.getMarkerColor( type ), type );
        }
    }

    /**
     * Set if the exported file should contain the header and footer content.
     * @param addHeaderFooter boolean
     */
    @Deprecated
    public void setAddHeaderFooter(boolean addHeaderFooter) {
        // Without a model this call has no effect.
        if( getModel() != null )
            getModel().getSettings().setEnabled(addHeaderFooter, Settings.EXPORT.FOOTER, Settings.EXPORT.HEADER);
    }

    /**
     * Set if the exported file should be scaled to fit the page height.
     * @param flag boolean
     */
    @Deprecated
    public void setScaleToFitPageHeight(  boolean flag ) {
        if( getModel() != null )
            getModel().getSettings().setEnabled(flag, Settings.EXPORT.SCALETOPAGEHEIGHT);
    }

    /**
     * Sets the background color for the printer.
     *
     * @param backgroundColor the background color
     */
    public void setBackgroundColor( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Sets the flag if the left and/or right page should be painted
     *
     * @param paintSides the sides that should be painted, can be one of:
     *        {@link #PAINT_LEFT}, to paint only the left page
     *        {@link #PAINT_RIGHT}, to paint only the right page
     *        {@link #PAINT_BOTH}, to paint both pages
     */
    public void setPaintSides( byte paintSides ) {
        // Not validated; the value goes to the painter as is.
        this.paintSides = paintSides;
    }

    /**
     * Sets the flag if page overlaps should be painted.
     *
     * @param paintOverlap The flag if page overlaps should be painted
     */
    public void setPaintOverlap( boolean paintOverlap ) {
        this.paintOverlap = paintOverlap;
    }

    /**
     * Sets the overlap alpha that is only used for
     * {@link #setPaintOverlap(boolean)} for true.
     *
     * @param overlapAlpha the alpha value for page overlaps, in the range from
     *        0.0 (completely transparent) to 1.0 (completely opaque). The
     *        default value is 0.5
     * @throws IllegalArgumentException if the parameter is not in the range 0.0
     *         to 1.0
     */
    public void setOverlapAlpha( float overlapAlpha ) {
        // Both bounds are inclusive, so 0.0 and 1.0 are accepted.
        if( overlapAlpha > 1.0f || overlapAlpha < 0.0f ) {
            throw new IllegalArgumentException( "OverlapAlpha must be between 0.0 and 1.0 but was " + overlapAlpha );
        }
        this.overlapAlpha = overlapAlpha;
    }
}
