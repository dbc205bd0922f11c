package com.inet.viewer;

import java.awt.event.ActionEvent;

class PageNavAction extends ViewerAction {

    PageNavAction(ViewerContainer viewer, String entry, String img, int keyCode, int type, int commandId,
            ViewerActions actions) {

        super(viewer, entry, img, keyCode, type, commandId, actions);
    }

    // ActionListener methods

    /**
     * Handles the action events.
     *
     * @param ev the event.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {

        if (viewer == null) {
            return;
        }
        // Command ids ACTION_FIRST_PAGE to ACTION_LAST_PAGE go to the first, previous, next and
        // last page. Other ids do nothing here but still refresh the enabled state.
        switch (getCommandId()) {
            case ViewerActions.ACTION_FIRST_PAGE:
                viewer.gotoPage(1);
                break;
            case ViewerActions.ACTION_PREV_PAGE:
                viewer.previousPage();
                break;
            case ViewerActions.ACTION_NEXT_PAGE:
                viewer.nextPage();
                break;
            case ViewerActions.ACTION_LAST_PAGE:
                viewer.lastPage();
                break;
        }
        updateEnabledState();
    }

    /**
     * Sets the buttons active state according to the current viewer state.
     */
    @Override
    void updateEnabledState() {

        if (viewer == null) {
            setActive(false);
            return;
        }
        int pageNo = viewer.getCurrentPage();
        // A total of Integer.MAX_VALUE counts as not paginated.
        boolean paginated = viewer.getTotalPages() != Integer.MAX_VALUE;
        // The viewer must be a ReportPanel; any other ViewerContainer throws ClassCastException
        // here.
        boolean lastPageShowing = ((ReportPanel)viewer).getPageView().updateEndOfReportState();
        int groupLevel = ((ReportPanel)viewer).getGroupLevel();
        // Group levels 0 and -1 disable every navigation button.
        if (groupLevel == 0
                || groupLevel == -1) {
            setActive(false);
            return;
        } else {
            switch (getCommandId()) {
                case ViewerActions.ACTION_FIRST_PAGE:
                case ViewerActions.ACTION_PREV_PAGE:
                    setActive(pageNo > 1);
                    break;
                case ViewerActions.ACTION_NEXT_PAGE:
                    // Next stays usable without pagination only at group level 1, while Last
                    // always needs pagination.
                    setActive(!lastPageShowing && (paginated || groupLevel == 1));
                    break;
                case ViewerActions.ACTION_LAST_PAGE:
                    setActive(!lastPageShowing && paginated);
                    break;
            }
        }
    }
}
