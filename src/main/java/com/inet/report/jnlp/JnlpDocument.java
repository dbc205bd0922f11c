/*
 * Collects the parts of a JNLP descriptor and serializes them into one XML string with render.
 * Callers set the codebase, icons, security entries, resources, properties and an optional
 * application description, then call render with a session suffix that each resource may append to
 * its href. render consumes the properties and sets them to null afterwards, so they must be set
 * again before every render. All other settings persist on the object between renders.
 */
package com.inet.report.jnlp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JnlpDocument {

    /**
     * Default vendor text written into every information block. No method here changes it.
     */
    private String vendor = "Acme Corporation";

    private final String title;

    private String codebase;

    private List<JnlpResource> resources = new ArrayList<JnlpResource>();

    /**
     * May be null. render treats null and empty the same way.
     */
    private List<PropertyResource> properties;

    private List<String> securityEntries = new ArrayList<String>();

    private ApplicationDesc applicationDesc;

    /**
     * Created on the first addIcon call. A null or empty map means a single information block
     * without an os attribute. Keys are OS names, so adding the same OS again replaces the earlier
     * href.
     */
    private Map<String, String> icons;

    public JnlpDocument(String title) {
        this.title = title;
    }

    public void setCodebase( String codebase ) {
        this.codebase = codebase;
    }

    public void addIcon(String os, String href) {
        if (icons == null) {
            icons = new HashMap<String, String>();
        }
        icons.put(os, href);
    }

    /**
     * Each entry is a raw XML fragment written verbatim on its own line inside the security
     * element.
     */
    public void addSecurityEntry( String entry ) {
        securityEntries.add(entry);
    }

    public void addResource( JnlpResource resource ) {
        this.resources.add(resource);
    }

    public void setProperties( List<PropertyResource> properties ) {
        this.properties = properties;
    }

    public void setApplicationDesc( ApplicationDesc desc ) {
        this.applicationDesc = desc;
    }

    public ApplicationDesc getApplicationDesc() {
        return applicationDesc;
    }

    /**
     * Output order is fixed: information, then security, then resources, then application-desc or
     * component-desc. A null codebase yields an empty codebase attribute.
     */
    public String render(String sessionSuffix) {
        StringBuilder result = new StringBuilder();
        result.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        result.append("<jnlp codebase=\"");
        if (codebase != null) {
            result.append(codebase);
        }
        result.append("\">\n");

        // Without icons, one plain information block is written. Otherwise one block is written
        // per map entry, each repeating title and vendor and adding os and icon. Because the map
        // is a HashMap, the order of these blocks is not fixed.
        if (icons == null || icons.size() == 0) {
            result.append("\t<information>\n");
            if (title != null) {
                result.append("\t\t<title>").append(title).append("</title>\n");
            }
            if (vendor != null) {
                result.append("\t\t<vendor>").append(vendor).append("</vendor>\n");
            }
            result.append("\t</information>\n");
        } else {
            for (Map.Entry<String, String> icon : icons.entrySet()) {
                result.append("\t<information");
                if (icon.getKey() != null) {
                    result.append(" os=\"");
                    result.append(icon.getKey());
                    result.append("\"");
                }
                result.append(">\n");
                if (title != null) {
                    result.append("\t\t<title>").append(title).append("</title>\n");
                }
                if (vendor != null) {
                    result.append("\t\t<vendor>").append(vendor).append("</vendor>\n");
                }
                if (icon.getValue() != null) {
                    result.append("\t\t<icon ").append("href=\"").append(icon.getValue()).append("\" ").append("/>\n");
                }
                result.append("\t</information>\n");
            }
        }

        if (securityEntries.size() > 0) {
            result.append("\t<security>\n");
            for (String securityEntry : securityEntries) {
                result.append("\t\t").append(securityEntry).append("\n");
            }
            result.append("\t</security>\n");
        }

        // The resources element appears only if there is at least one resource or property. Added
        // resources are written before properties.
        if (resources.size() > 0 || (properties != null && properties.size() > 0)) {
            result.append("\t<resources>\n");
            if (resources.size() > 0) {
                for (JnlpResource res : resources) {
                    result.append("\t\t").append(res.toXml(sessionSuffix)).append("\n");
                }
            }
            if (properties != null && properties.size() > 0) {
                for (JnlpResource res : properties) {
                    result.append("\t\t").append(res.toXml(sessionSuffix)).append("\n");
                }
            }
            result.append("\t</resources>\n");

        }

        if (applicationDesc != null) {
            result.append("\t<application-desc main-class=\"").append(applicationDesc.getMainClass()).append("\">\n");
            List<String> arguments = applicationDesc.getArguments();
            if (arguments.size() > 0) {
                for (String arg : arguments) {
                    // Arguments pass through escapeXml, so a&b becomes a&amp;b.
                    result.append("\t\t<argument>").append(escapeXml(arg)).append("</argument>\n");
                }
            }
            result.append("\t</application-desc>\n");
        } else {
            // Without an application description, the document is rendered as a component
            // descriptor.
            result.append("\t<component-desc/>\n");
        }

        result.append("</jnlp>\n");

        // forget properties
        properties = null;

        return result.toString();
    }

    /**
     * Escapes the XML special characters of a text value.
     *
     * @param text the text, may be null
     * @return the escaped text or null
     */
    private static String escapeXml( String text ) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so that the entities produced by the later replacements
        // are not escaped again; for example, < becomes &lt; and not &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
