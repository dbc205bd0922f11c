/*
 * Creates report presenters after setting the engine's creator string, passing every argument
 * straight to the presenter.
 */
package com.inet.pdfc.presenter.impl;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.OutputStreamProvider;
import com.inet.pdfc.presenter.ReportPDFPresenterFactory;
import com.inet.report.Engine;

/**
 * Default implementation of the ReportPDFPresenterFactory
 */
public class ReportPDFPresenterFactoryImpl implements ReportPDFPresenterFactory
{

    /**
     * {@inheritDoc}
     */
    @Override
    public BasePresenter createPresenter( boolean withDifferences, boolean addSettings, OutputStreamProvider provider, String fileFormat, String pass )
                    throws IllegalStateException
    {
        Engine.setCreator( "i-net PDFC " + PDFC.getVersion( true, false ) );
        // The withDifferences argument becomes the presenter's detailed flag, which decides
        // whether the page differences are included.
        return new ReportPDFPresenterImpl( withDifferences, addSettings, provider, fileFormat, pass );
    }
}
