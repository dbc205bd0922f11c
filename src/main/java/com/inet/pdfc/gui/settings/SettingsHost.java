package com.inet.pdfc.gui.settings;

import com.inet.pdfc.plugin.persistence.ComparePersistence;

/**
 * Host of the settings panels.
 */
public interface SettingsHost
{
  /**
   * Selects which settings panel the host shows; getPanelClass returns it.
   */
  public void setPanelClass( Class<? extends SettingsComponent> panelClass );

  /**
   * @return the persistence
   */
  public ComparePersistence getPersistence();

  /**
   * @return the current panel class
   */
  Class<? extends SettingsComponent> getPanelClass();
}
