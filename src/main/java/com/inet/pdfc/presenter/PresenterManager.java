package com.inet.pdfc.presenter;

import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.presenter.BasePresenter.ERROR_SOURCE;

/**
 * This class allows to use action on Presenter interface.
 */
public class PresenterManager
{
    /**
     * Invoke {@link BasePresenter#onFinish()} for the presenter. It is not ensured that the presenter was called with
     * {@link BasePresenter#onInit()} first.
     * 
     * @param presenter to trigger.
     */
    public static void finish( BasePresenter presenter )
    {
        // There is no null check. A presenter's onFinish must cope with onInit never having run,
        // as JsonSummaryPresenter does with startTimestamp 0.
        presenter.onFinish();
    }

    /**
     * Error hook for the presenter. Currently does nothing; the error is not forwarded to
     * {@link BasePresenter#onError(ExceptionData, boolean, com.inet.pdfc.presenter.BasePresenter.ERROR_SOURCE)}.
     *
     * @param presenter the presenter
     * @param error the error we got from the model
     * @param attachedtoModel flag
     * @param errorSource flag
     */
    public static void error( BasePresenter presenter, ExceptionData error, boolean attachedtoModel,
                              ERROR_SOURCE errorSource )
    {
    }
}
