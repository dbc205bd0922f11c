/*
 * Base for a named control panel whose content is built lazily. Subclasses implement init and call
 * setInit to mark the work done, and isInit reports whether that has happened. The panel also
 * offers its own components to the search and keeps the objects that activate it.
 */
package com.inet.swing.control;

import com.inet.swing.search.SearchEntry;
import com.inet.swing.search.SearchUtils;
import com.inet.swing.search.Searchable;

import java.awt.Container;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A control panel whose content is built on the first {@link #init()}.
 */
public abstract class InitializableControlPanel extends JPanel implements Searchable {

    /**
     * Set only by setInit and never reset.
     */
    private boolean init;

    private Object[] activateObjects;

    /**
     * @param name the name of the control
     */
    public InitializableControlPanel( String name ) {
        setName( name );
    }

    /**
     * Builds the content if not done yet.
     */
    public abstract void init();

    /**
     * @return true once the content is being built
     */
    public boolean isInit() {
        return init;
    }

    /**
     * Marks the content as built.
     */
    public void setInit() {
        init = true;
    }

    /**
     * @return the description of the control
     */
    public abstract String getDescription();

    /**
     * @return the icon of the control
     */
    public abstract Icon getIcon();

    /**
     * @return the help key of the control
     */
    public abstract String help();

    @Override
    public List<SearchEntry> getSearchEntries( SearchUtils search ) {
        // The panel passes itself as the container, so the search entries come from its own
        // component tree.
        return search.getSearchEntries( (Container)this );
    }

    @Override
    public void setActivateObjects( Object... activateObjects ) {
        // The given array itself is kept and returned by getActivJateObjects.
        this.activateObjects = activateObjects;
    }

    /**
     * @return the objects that show this control: a toggle button, or a list and its entry
     */
    public Object[] getActivJateObjects() {
        return activateObjects;
    }
}
