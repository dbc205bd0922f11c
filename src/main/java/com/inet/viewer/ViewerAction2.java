/*
 * An action that is always active and, when performed, calls fireAction on its DialogContent's
 * event listener, ignoring the event itself.
 */
package com.inet.viewer;

import java.awt.event.ActionEvent;

class ViewerAction2 extends ViewerAction
{
	DialogContent viewer2;

	ViewerAction2(DialogContent viewer2, String name, String description, int mnemonic, 
			int accKey, int accModifier, ShapeUtil menuShape) {
		super(viewer2,name,description,mnemonic,accKey,accModifier,menuShape);
		this.viewer2 = viewer2;
		// Because updateEnabledState does nothing, this active state is never changed by enable
		// updates.
		setActive(true);
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		// The ActionEvent is not passed on; only fireAction is called.
		viewer2.getViewerEventListener().fireAction();
	}
	
	/**
	 * Does nothing, so the state set in the constructor is kept.
	 */
	 @Override
	 void updateEnabledState() {
		 
	 }
}
