package com.inet.i.module;

import com.inet.i.action.BaseAction;
import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Object that contains all needed information of one module.
 */
public class ModuleInfo {

    /**
     * One action entry of the module, stored as JSON and created on demand.
     */
    public static class Entry {

        /**
         * Fully qualified class name, kept beside the JSON because the JSON text alone does not
         * say which concrete action type to rebuild.
         */
        private String            className;

        private String            json;

        /**
         * Transient, so only className and json are serialized; the action object is rebuilt on
         * the first getInstance call.
         */
        private transient BaseAction instance;

        @SuppressWarnings("unused")
        private Entry() {
            // for serialisation
        }

        /**
         * Create a module info entry for an action
         * 
         * @param action the action used by this module
         */
        public Entry(BaseAction action) {
            this.className = action.getClass().getName();
            // Captures the action's state at construction time; later changes to the action are
            // not in the stored JSON.
            json = new Json().toJson(action);
        }

        /**
         * Get the action from the module
         * 
         * @return the action or null if its class can not be found
         */
        public synchronized BaseAction getInstance() {
            // Lazy creation; synchronized so that concurrent callers get one shared instance.
            if (instance == null) {
                try {
                    // Uses the thread's context class loader, so module classes that only that
                    // loader can see can still be found.
                    Class<?> actionClass =
                        Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                    instance = (BaseAction) new Json().fromJson(json, actionClass);
                } catch (ClassNotFoundException e) {
                    // the class is not available, no instance can be created
                    return instance;
                }
                // Dropped once the instance exists; from here on the instance is the only copy of
                // the action's state.
                json = null;
            }
            return instance;
        }
    }

    private String                 id;

    private String                 mainClass;

    private String                 jarFile;

    private ArrayList<Entry>       entries;

    @SuppressWarnings("unused")
    private ModuleInfo() {
        // for serialisation
    }

    /**
     * Create a module info object
     * 
     * @param id the module id
     * @param mainClass the main class for starting the module
     * @param jarFileLocation the module jar path
     * @param entries the actions of the module
     */
    public ModuleInfo(String id, String mainClass, String jarFileLocation, ArrayList<BaseAction> entries) {
        this.id = id;
        this.mainClass = mainClass;
        this.jarFile = jarFileLocation;
        this.entries = new ArrayList<>();
        // A null list gives a module with no entries.
        if (entries != null) {
            for (BaseAction action : entries) {
                this.entries.add(new Entry(action));
            }
        }
    }

    /**
     * Get the id of this module
     * 
     * @return the module id
     */
    public String getID() {
        return id;
    }

    /**
     * Get the main class that implements the module
     * 
     * @return the absolute main class name
     */
    public String getMainClass() {
        return mainClass;
    }

    /**
     * Get the jar path of this module
     * 
     * @return the jar path
     */
    public String getJarFile() {
        return jarFile;
    }

    /**
     * Get the action entries of this module.
     * 
     * @return a copy of the entries as list
     */
    public ArrayList<Entry> getEntries() {
        ArrayList<Entry> copy = new ArrayList<>();
        // Can be null after deserialization.
        if (entries != null) {
            for (Entry entry : entries) {
                // Shallow copy: the list is new, but the Entry objects and their cached instances
                // are shared.
                copy.add(entry);
            }
        }
        return copy;
    }

}
