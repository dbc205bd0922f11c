package com.inet.docx.view.drawing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to save all values needed to draw a picture as background of a drawing into the view.
 */
public class PictureFillData
{

    /**
     * All fields are final and there are no setters, so an instance never changes after
     * construction.
     */
    private final String referenceID;

    private final TileData tileData;

    /**
     * @param referenceID
     * @param tileData
     */
    public PictureFillData( @Nonnull String referenceID, @Nullable TileData tileData )
    {
        // The annotations are not checked at runtime; the values are stored as given.
        this.referenceID = referenceID;
        this.tileData = tileData;
    }

    /**
     * @return the referenceID
     */
    @Nonnull
    public String getReferenceID()
    {
        return referenceID;
    }

    /**
     * @return the tileData
     */
    @Nullable
    public TileData getTileData()
    {
        return tileData;
    }

    /**
     * Defines all necessary values to generate the picture as background
     */
    public static class TileData
    {

        /**
         * These values are stored as given, with no range checks.
         */
        private final double tx, ty, sx, sy;

        /**
         * @param tx
         * @param ty
         * @param sx
         * @param sy
         */
        public TileData( double tx, double ty, double sx, double sy )
        {
            this.tx = tx;
            this.ty = ty;
            this.sx = sx;
            this.sy = sy;
        }

        /**
         * @return the tx
         */
        public double getTx()
        {
            return tx;
        }

        /**
         * @return the ty
         */
        public double getTy()
        {
            return ty;
        }

        /**
         * @return the sx
         */
        public double getSx()
        {
            return sx;
        }

        /**
         * @return the sy
         */
        public double getSy()
        {
            return sy;
        }

    }
}
