/*
 * Declares how a PrintToX printer is obtained for a painter whose output goes through an
 * OutputStreamProvider.
 */
package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToX;

@InternalApi
public interface PrintToPDFFactory
{

    /**
     * Takes separate page and paper sizes, horizontal and vertical resolution, an optional
     * password and a text-visibility flag.
     */
    public PrintToX createPrinter( int widthMM, int heightMM, int paperWidthMM, int paperHeightMM, int dpiX, int dpiY,
                                       PrintPainter painter, OutputStreamProvider streamProvider, String password,
                                       boolean invisibleText );

}
