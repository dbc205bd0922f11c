package com.inet.report.config.core.model.holder;

import com.inet.report.config.d.b.property.StringListItem;

import java.io.Serializable;

/**
 * Serializable holder for a single state value.
 */
public final class ConfigHolder implements Serializable
    {

    //*******************************************************************************************
    // Members
    private StringListItem state;

    }
