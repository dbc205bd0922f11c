package com.inet.pdfc.gui.export;

import com.inet.pdfc.gui.settings.SettingsComponent;

/**
 * Abstract base for settings components that act as an {@link ExportHost}.
 */
public abstract class ExportPanelBase extends SettingsComponent implements ExportHost {

}
