/*
 * Maps four view-mode command ids of a ViewerAction to values for viewer.setViewMode and sets
 * whether each is active. actionPerformed only switches the mode. updateEnabledState decides from
 * the ReportPanel's group level and the total page count, so it has to be called again whenever
 * either changes.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

/**
 * An action used to switch the layout mode.
 */
class ViewModeAction extends ViewerAction {

    /**
     * Constructs a new action
     *
     * @param viewer the viewerContainer
     * @param entry
     * @param img
     * @param keyCode
     * @param type
     * @param commandId
     * @param actions the Actioncontainer
     */
    ViewModeAction(ViewerContainer viewer, String entry, String img,
        int keyCode, int type, int commandId, ViewerActions actions) {
        super(viewer, entry, img, keyCode, type, commandId, actions);
    }

    /**
     * Switches the view mode according to the command id
     *
     * @param event the event caused by this actions
     */
    public void actionPerformed(ActionEvent event) {
        // viewer comes from the ViewerAction base class; without one, the action does nothing.
        if (viewer == null)
            return ;
        // Commands 9, 10, 11 and 12 select view modes 1, 4, 2 and 8. Any other id does nothing.
        switch (getCommandId()) {
        case ViewerActions.ACTION_SINGLE_PAGE:
            viewer.setViewMode(1);
            break;
        case ViewerActions.ACTION_SINGLE_CONTINUOUS:
            viewer.setViewMode(4);
            break;
        case ViewerActions.ACTION_DOUBLE_PAGE:
            viewer.setViewMode(2);
            break;
        case ViewerActions.ACTION_DOUBLE_CONTINUOUS:
            viewer.setViewMode(8);
            break;
        }
    }

    /**
     * Sets the active state from the viewer's current group level and page count.
     */
    public void updateEnabledState() {
        if (viewer == null)
            return ;
        // For example, a 5 page report with a nonzero group level activates all four commands,
        // while a 1 page report activates only the single page command.
        int totalPages = viewer.getTotalPages();
        // The viewer must be a ReportPanel or the cast throws. A group level of 0 disables every
        // command.
        if (((ReportPanel)viewer).getGroupLevel() == 0) {
            setActive(false);
        } else
        switch (getCommandId()) {
        // Single page mode works with any page count, so the count is not checked here.
        case ViewerActions.ACTION_SINGLE_PAGE:
            setActive(true);
            break;
        case ViewerActions.ACTION_SINGLE_CONTINUOUS:
        case ViewerActions.ACTION_DOUBLE_PAGE:
        case ViewerActions.ACTION_DOUBLE_CONTINUOUS:
            // A total of Integer.MAX_VALUE, or of one page or fewer, disables commands 10 to 12,
            // while 9 stays active.
            setActive(totalPages != Integer.MAX_VALUE && totalPages > 1);
            break;
        }
    }

}
