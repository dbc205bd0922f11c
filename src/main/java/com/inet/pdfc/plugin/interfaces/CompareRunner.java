package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Runs comparisons with a profile, settings and presenters. Created by a {@link CompareRunnerFactory}.
 */
@InternalApi
public interface CompareRunner
{
    /**
     * Sets the settings of the results.
     * @param settings the settings
     */
    public void setSettings( Settings settings );

    /**
     * Sets the profile of the comparisons.
     * @param profile the profile
     */
    public void setProfile( IProfile profile );

    /**
     * Sets the presenters that present the results.
     * @param presenters the presenters
     */
    public void setPresenters( List<BasePresenter> presenters );

    /**
     * Sets a property of the comparisons.
     * @param property the property
     * @param value the value
     */
    public void setComparerProperty( ComparatorProperty property, String value );

    /**
     * Sends the data of the comparison to this listener instead of a result model.
     * @param listener the listener
     */
    public void overrideDataGeneratorListener( DataGeneratorListener listener );

    /**
     * Starts the comparison of two documents.
     * @param first the first document
     * @param second the second document
     * @return the result, which completes when the comparison is finished
     */
    public CompletableFuture<ResultModel> compare( PdfSource first, PdfSource second );

    /**
     * Compares the documents of two folders that have the same name, one pair after the other, and waits until all are
     * compared.
     * @param left the first folder
     * @param right the second folder
     */
    public void batchCompare( DirectoryPdfSource left, DirectoryPdfSource right );

    /**
     * Stops the running comparison.
     */
    public void cancel();
}
