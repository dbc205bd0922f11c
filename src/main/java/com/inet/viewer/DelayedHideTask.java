package com.inet.viewer;

/**
 * Resets the loading state of a page view, unless loading was canceled.
 */
public class DelayedHideTask implements Runnable
{
	PageView target;

	ReportScrollPane state;

	/**
	 * @param state the scroll pane whose loading state is checked
	 * @param target the page view to update
	 */
	DelayedHideTask( ReportScrollPane state, PageView target )
	{
		this.state = state;
		this.target = target;
	}

	@Override
	public void run()
	{
        // If loading was canceled, the loading indicator is left unchanged.
        if (!state.isLoadingCanceled()) {
            target.setLoadingVisible(false);
        }
    }

}
