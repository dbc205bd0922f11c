/*
 * Pushes one group type's checkbox state into the comparison view's model off the Swing event
 * thread. Afterwards, back on the event thread, it re-enables every control in the owner's groups
 * panel and removes the owner's blocker overlay.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.gui.ComparisonView;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.SwingWorker;

/**
 * Applies the visibility of a group type in the background and re-enables the groups panel afterwards.
 */
class ApplyVisibilityWorker extends SwingWorker {

    final SettingsGroupsPanel owner;

    final DiffGroup.GroupType groupType;

    final JCheckBox checkBox;

    ApplyVisibilityWorker(final SettingsGroupsPanel owner, final DiffGroup.GroupType groupType, final JCheckBox checkBox)
    {
        super();
        this.owner = owner;
        this.groupType = groupType;
        this.checkBox = checkBox;
    }


    /**
     * Runs on the worker thread through doInBackground and reads the checkbox selection when the
     * task runs, so the model gets the state the box has at that moment.
     */
    protected Void applyVisibility() throws Exception {
        Repository.get( ComparisonView.class ).getModel().setTypeVisible( groupType, checkBox.isSelected() );
        return null;
    }

    /**
     * SwingWorker calls done on the event thread even when applying threw, so the panel is
     * unlocked in both cases.
     */
    @Override
    protected void done() {
        Component[] components = owner.groupsPanel.getComponents();
        for( Component component : components ) {
            component.setEnabled( true );
        }
        owner.hideBlocker();
    }

    @Override
    protected Object doInBackground() throws Exception {
        return applyVisibility();
    }

}
