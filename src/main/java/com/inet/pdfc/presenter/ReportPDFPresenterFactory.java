package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;

import javax.annotation.Nullable;

/**
 * Internal interface to connect the different plugins
 */
@InternalApi
public interface ReportPDFPresenterFactory
{

    /**
     * Creates a new Presenter which generates a report using the provided stream provider.
     *
     * @param isDetailed include thumbnail and document text
     * @param appendSettings append comparison options at the end of the report
     * @param streamProvider provides a stream that will be used for writing the report
     * @param format the format of the report file
     * @param password the password to be used by the report, "null" for no password, see also
     *            {@link ReportPresenter#setPassword(String)}
     * @return a BasePresenter which generates the report on calling its finish method
     * @throws IllegalStateException if any argument is illegal
     */
    public BasePresenter createPresenter( boolean isDetailed, boolean appendSettings,
                                          OutputStreamProvider streamProvider, String format,
                                          @Nullable String password )
        throws IllegalStateException;

}
