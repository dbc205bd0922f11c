package com.inet.pdfc.gui.settings;

import com.inet.pdfc.results.ResultModel;

/**
 * 
 * host for the general settings panel
 *
 */
public interface SettingsHost {
    
    /**
     * adds a panel for the given type to the settings
     * @param c the settings panel
     */
    public void addPanel(Class<? extends SettingsPanel> c);
    
    /**
     * removes a panel for the given type from the settings
     * @param c the settings panel
     */
    public void removePanel(Class<? extends SettingsPanel> c);
    
    /**
     * 
     * @return the current model
     */
    public ResultModel getModel();
    
    /**
     * @return the currently active panel
     */
    public Class<? extends SettingsPanel> getPanelType();

}
