package com.inet.report.formula.expander;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * An registry that has index by name to access the {@link FunctionInfo#invoke(Object...)}
 *
 */
public interface FunctionIndex extends Serializable {

    /**
     * Get all functions with a given name.
     * 
     * @param name is case-insensitive
     * @return null or a list of {@link FunctionInfo}
     */
    List<FunctionInfo> getFunctionsByName( String name );

    /**
     * Get a fields with a given name.
     * 
     * @param name is case-insensitive
     * @return null or a list of {@link FunctionInfo}
     */
    List<FunctionInfo> getFieldsByName( String name );

    /**
     * Returns a map with all Functions and fields grouped by the {@link Class} that contains these fields or functions.
     * 
     * @return a map with all functions and fields
     */
    Map<String, List<FunctionInfo>> getFunctionsByClass();
}
