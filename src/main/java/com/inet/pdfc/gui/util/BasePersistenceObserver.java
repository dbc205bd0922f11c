package com.inet.pdfc.gui.util;

import com.inet.pdfc.plugin.persistence.PersistenceObserver;

/**
 * A persistence observer that is always valid
 */
public abstract class BasePersistenceObserver implements PersistenceObserver {

    /**
     * Always valid; subclasses only implement the change callback.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
