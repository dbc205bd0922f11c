// Stand-in for the platform's class com.inet.remote.gui.angular.ModuleMetaData (the maker's platform is not served by any registry).
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * What the page of a module is made of: its HTML template, its title and its scripts.
 */
public class ModuleMetaData {

    private final String path;

    private final URL template;

    private final List<String> jsPaths = new ArrayList<>();

    private String name;

    private boolean pwaEnabled;

    private boolean showPwaPrompt;

    /**
     * @param path the path of the module below the web server, for example "/comparison"
     * @param template the HTML template of the page
     */
    public ModuleMetaData( String path, URL template ) {
        this.path = path;
        this.template = template;
    }

    /**
     * @param name the title of the page
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @param enabled if the page can be installed as an app
     */
    public void setPWAEnabled( boolean enabled ) {
        this.pwaEnabled = enabled;
    }

    /**
     * @param show if the browser offers to install the page as an app
     */
    public void setShowPwaPrompt( boolean show ) {
        this.showPwaPrompt = show;
    }

    /**
     * @param jsPath the name of a combined script of the web interface, for example "pdfc.app.js"
     */
    public void addJsPath( String jsPath ) {
        jsPaths.add( jsPath );
    }

    /**
     * @return the title of the page
     */
    public String getName() {
        return name;
    }

    /**
     * @return the HTML template of the page
     */
    public URL getTemplate() {
        return template;
    }

    /**
     * @return the names of the combined scripts of the page
     */
    public List<String> getJsPaths() {
        return jsPaths;
    }
}
