package com.inet.viewer;

import java.awt.Component;

/**
 * Interface to get the component from a base class.
 * 
 */
public interface HasComponent
{
    /**
     * @return the reference component to client application
     */
    public Component getComponent();
}
