/*
 * Holds one configurable connection parameter of a driver as read from a data source style sheet:
 * its group, name, type code, display name, default value, help text and optional value choices.
 * DriverRegistry creates instances while parsing and may later update the default value, type,
 * display name, help and choices as more XML for the same group and name is read. The getters turn
 * null strings into empty strings, except for the two group fields.
 */
package com.inet.report.config.datasource.driver;

import java.util.LinkedHashMap;
import java.util.Map;

public class DriverParam {
    private final String            group;
    private final String            groupDisplayName;
    private final String            name;
    private int                     type;
    private String                  displayName;
    private String                  defaultValue;
    private Map                     choices;
    private String                  help;
    
    DriverParam (String name, String group, String groupDisplayName, String sType, String defaultValue){
        this.name=name;
        this.group=group;
        this.groupDisplayName=groupDisplayName;
        setType ( sType );
        this.defaultValue = defaultValue;
    }

    /**
     * Maps the style sheet's type attribute to a DriverRegistry TYPE_ constant by exact,
     * case-sensitive match; null or any unknown string becomes TYPE_TEXT, so for example "integer"
     * yields TYPE_TEXT.
     */
    void setType ( String sType ) {
        if ( "Integer".equals ( sType ) ) {
            type = DriverRegistry.TYPE_INTEGER;
        } else if ( "Boolean".equals ( sType ) ) {
            type = DriverRegistry.TYPE_BOOLEAN;
        } else if ("File(jar,zip)".equals(sType)){
            type = DriverRegistry.TYPE_JAR_FILE;
        } else if ("File".equals(sType)){
            type = DriverRegistry.TYPE_FILE;
        } else if ( "SearchCatalog".equals ( sType ) ) {
            type = DriverRegistry.TYPE_SEARCH_CATALOG;
        } else if ( "Password".equals ( sType ) ) {
            type = DriverRegistry.TYPE_PASSWORD;
        }else if ( "Folder".equals ( sType ) ) {
            type = DriverRegistry.TYPE_FOLDER;
        }else if ( "Hidden".equals ( sType ) ) {
            type = DriverRegistry.TYPE_HIDDEN;
        } else {
            type = DriverRegistry.TYPE_TEXT;
        }
    }
    
    /**
     * @return the group
     */
    public String getGroup() {
        // Unlike the name getters, this may return null.
        return group;
    }
    
    /**
     * @return the group name
     */
    public String getGroupDisplayName() {
        return groupDisplayName;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name == null ? "" : name;
    }
    
    /**
     * @param name the display name to set
     */
    void setDisplayName(String name) {
        this.displayName = name;
    }
    
    /**
     * @return the display name
     */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    void setHelp(String help) {
        this.help = help;
    }
    public String getHelp(){
        return help != null ? help : "";
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }
    
    /**
     * @param defaultValue the defaultValue to set
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    /**
     * @return the defaultValue
     */
    public String getDefaultValue() {
        return (defaultValue == null) ? "" : defaultValue;
    }
    
    /**
     * The map is created on the first choice; LinkedHashMap keeps the choices in the order the XML
     * lists them, and a repeated key replaces the earlier label but keeps its position.
     */
    void putChoice(String key, String choice) {
        if(choices == null) {
            choices = new LinkedHashMap();
        }
        choices.put(key, choice);
    }
    
    /**
     * Returns null until putChoice has been called, so callers should check hasChoices first.
     */
    public Map getChoices() {
        return choices;
    }
    
    public boolean hasChoices() {
        return choices != null  &&  choices.size() > 0;
    }
    
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer(100);
        sb.append(name)
          .append(" ")
          .append(displayName)
          .append(" type:")
          .append(type);
        return sb.toString();
    }
}
