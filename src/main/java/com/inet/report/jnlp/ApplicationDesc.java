/*
 * Holds the main class and the argument list for an application-desc element. setArguments
 * replaces the list's contents in place, so getArguments keeps returning the same list object.
 */
package com.inet.report.jnlp;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDesc {

    private final String mainClass;

    private List<String> arguments = new ArrayList<String>();

    public ApplicationDesc(String mainClass) {
        this.mainClass = mainClass;
    }

    public void setArguments( List<String> arguments ) {
        this.arguments.clear();
        this.arguments.addAll(arguments);
    }

    public String getMainClass() {
        return mainClass;
    }

    public List<String> getArguments() {
        return arguments;
    }
}
