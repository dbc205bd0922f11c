package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.results.ResultModel;

import java.awt.image.BufferedImage;

/**
 * initEngine may throw if the render engine cannot start. It should be called before getPreview
 * when an error image needs static information.
 */
@InternalApi
public interface Preview
{
    /**
     * Provide an image of the color differences for the specified {@link ResultModel}
     * 
     * @param model to get the differences from
     * @param didLoadDataForModel indicates if the model has been newly initialized.
     * @return An {@link BufferedImage} with visualized color differences for each page
     * @throws Exception on errors
     */
    BufferedImage getPreview( ResultModel model, boolean didLoadDataForModel ) throws Exception;

    /**
     * Initializes dependencies if the preview produces an error image this should be called before
     * {@link #getPreview(ResultModel, boolean)} to be able to add static info in addition to the result image. This
     * might also cause an error if the render engine cannot be started.
     * 
     * @throws Exception if the render engine cannot be started.
     */
    void initEngine() throws Exception;
}
