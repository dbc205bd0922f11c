/*
 * Lazily creates one process-wide registry that maps short application names to prebuilt
 * JnlpDocument objects. getInstance is synchronized, so initialize runs exactly once. getEntry
 * returns the same document object on every call, so any changes a caller makes to it remain
 * visible to later callers. Only the entry designer is registered.
 */
package com.inet.report.jnlp;

import java.util.HashMap;
import java.util.Map;

public class JnlpRegistry {

    private static JnlpRegistry instance;

    private Map<String, JnlpDocument> entries = new HashMap<String, JnlpDocument>();

    /**
     * private constructor
     */
    private JnlpRegistry() {

    }

    public static synchronized JnlpRegistry getInstance() {
        if (instance == null) {
            instance = new JnlpRegistry();
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {
        JnlpDocument designer = new JnlpDocument("Acme Studio");
        designer.addSecurityEntry("<all-permissions/>");
        designer.addResource(new J2seResource("1.7+", "64m", "256m"));
        designer.addResource(new JarResource("../core/JnlpDesigner.jar", true, false));
        designer.setApplicationDesc(new ApplicationDesc("com.inet.designer.jnlp.JnlpDesigner"));
        entries.put("designer", designer);
    }

    public JnlpDocument getEntry( String entryName ) {
        return entries.get(entryName);
    }
}
