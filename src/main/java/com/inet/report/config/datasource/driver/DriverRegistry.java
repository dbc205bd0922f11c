/*
 * Builds and caches, per language, the list of JDBC driver descriptors defined by XML style sheets
 * found on the class loader, and answers lookups against it. loadDrivers reads every
 * StyleSheetIndex.txt resource, and loadDriver parses each listed XML file into a
 * DriverDescriptor, applying the shared inetproperties.xml parameter group first and then the
 * driver's own groups. loadParams and getText fill in parameters and localized texts. The drivers
 * array is set at the end of loadDrivers even after errors, so the lookup methods reload only
 * while it is still null.
 */
package com.inet.report.config.datasource.driver;

import com.inet.classloader.ClassLoaderManager;
import com.inet.lib.io.StreamUtils;
import com.inet.report.ReportHelper;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.XmlElement;
import com.inet.report.config.datasource.XmlElementList;
import com.inet.report.config.datasource.XmlReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

 // loads the driver descriptions from the data source style sheets, one registry per language
public class DriverRegistry {
    /**
     * Parameter type codes returned by DriverParam.getType, assigned from the style sheet type
     * attribute.
     */
    public final static int TYPE_TEXT           =1;
    public final static int TYPE_INTEGER        =2;
    public final static int TYPE_BOOLEAN        =3;
    public final static int TYPE_FILE           =4;
    public final static int TYPE_JAR_FILE       =5;
    public final static int TYPE_SEARCH_CATALOG =6;
    public final static int TYPE_PASSWORD       =7;
    public final static int TYPE_FOLDER         =8;
    public final static int TYPE_HIDDEN         =9;
    
    /**
     * Display name that getDefaultDriver looks for.
     */
    private static final String DEFAULT_DRIVER="DefaultDriver";
    private DriverDescriptor[] drivers = null;
    private final String     language;
    /**
     * Registries keyed by Locale.getLanguage(); access is guarded by synchronizing on this map in
     * getInstance.
     */
    private static Map instances=new HashMap();
    
    /**
     * Keeps only the part of the language before any underscore as the element name getText looks
     * for, then loads the drivers eagerly.
     */
    private DriverRegistry ( Locale locale ) {
        String l=locale.getLanguage();
        if(l.contains("_"))
            l=l.substring(0, l.indexOf('_'));
        this.language=l;
        loadDrivers();
    }

    /**
     * The lookup and insert both happen under the lock, so at most one registry is created per
     * language code even when first calls run in parallel.
     */
    public static DriverRegistry getInstance(Locale locale){
        synchronized (instances) {
            DriverRegistry instance=(DriverRegistry)instances.get(locale.getLanguage());
            if(instance==null){
                instance=new DriverRegistry(locale);
                instances.put(locale.getLanguage(), instance);
            }
            return instance;
        }
    }
    
    public DriverDescriptor[] getDrivers(){
        if(drivers==null)
            loadDrivers();
        return drivers;
    }

    /**
     * Only descriptors whose driver class name and default URL both equal the configuration's are
     * considered; among those the highest matchScore wins and ties keep the earlier driver. A
     * score of -1 never exceeds the initial bestHits, so a databaseClassName mismatch excludes the
     * driver, and null is returned when nothing qualifies.
     */
    public DriverDescriptor findDriver(DataSourceConfig dataSourceConfig) {
        if(drivers==null)
            loadDrivers();
        DriverDescriptor best = null;        
        int bestHits = -1;
        for(int i = 0; i < drivers.length; i++ ) {
            DriverDescriptor dd=drivers[i];
            if(!dd.getDriverClassName().equals(dataSourceConfig.getDriverClassName()))
                continue;
            if(!dd.getUrl().equals(dataSourceConfig.getUrl()))
                continue;
            int hits = matchScore(dd, dataSourceConfig);
            if(hits>bestHits) {
                best = dd;
                bestHits = hits;
            }
        }
        return best;
    }
    
    /**
     * Scores how well the configuration's property names are covered by the descriptor's parameter
     * names, as a percentage from 0 to 100, or -1 when the descriptor fixes a different
     * databaseClassName. Example: with keys url, user, password and timeout, three of which are
     * parameter names, the score is 3*100/4 = 75; a configuration without properties scores 0.
     */
    private int matchScore(DriverDescriptor dd, DataSourceConfig dsc){
        String className=null;
        for(int i=0; i<dd.getParamCount(); i++){
            DriverParam param=dd.getParam(i);
            if(param.getName().equals("databaseClassName")){
                className=param.getDefaultValue();
                break;
            }
        }
        
        // The databaseClassName in the driver config must be the same as in the datasource
        // configuration or the driver will be skipped.
        if(className!=null && className.trim().length()!=0 && !className.equals(dsc.getDatabaseClassName()))
            return -1;

        // Try to match all configuration keys to config parameters
        int hits=0;
        String[] keys=dsc.getPropertyNames();
        String[] pars=new String[dd.getParamCount()];
        for(int j=0; j<pars.length; j++){
            pars[j]=dd.getParam(j).getName();
        }
        for(int i=0; i<keys.length; i++){
            String key=keys[i];
            for(int j=0; j<pars.length; j++){
                String par=pars[j];
                if(key.equals(par)) {
                    hits++;
                    break;
                }
            }
        }
        // normalize to percent
        hits=keys.length==0 ? 0 : hits*100/keys.length;
        return hits;
    }
    
    /**
     * Exact, case-sensitive match on the display name; the first match is returned, and loadDriver
     * already skips duplicate names.
     */
    public DriverDescriptor findDriverByName(String name){
        if(drivers==null)
            loadDrivers();
        for(int i=0; i<drivers.length; i++)
            if(drivers[i].getDisplayName().equals(name)) return drivers[i];
        
        return null;
    }
    
    /**
     * Reads one paramgroup element. A first pass finds the group's displayname child so it is
     * known before any param is created, whatever the child order. Each param then either becomes
     * a new DriverParam or, when the same group and name were already loaded, for example from
     * inetproperties.xml, updates the existing one: its default is replaced and its type changes
     * only if the new type is Hidden.
     */
    private void loadParams(XmlElement group, DriverDescriptor desc) {
        String groupName=group.getAttributeValue("name");
        XmlElementList props = group.getChildren();
        String groupDisplayName=null;
        for (Iterator i = props.iterator (); i.hasNext ();) {
            XmlElement prop = (XmlElement)i.next ();
            if(prop.getName().equals("displayname")){
                groupDisplayName=getText(prop);
                break;
            }
        }
        for(int i=0; i<props.size(); i++){
            XmlElement prop=props.get(i);
            if(prop.getName().equals("param")){
                String sName=prop.getAttributeValue("name");
                String sType=prop.getAttributeValue("type");
                String sDefaultValue=prop.getAttributeValue("default");
                DriverParam dp=desc.findParam(groupName, sName);
                if(dp==null){
                    dp=new DriverParam(sName, groupName, groupDisplayName, sType, sDefaultValue);
                    desc.addParam(dp);
                }else{
                    dp.setDefaultValue(sDefaultValue);
                    if("Hidden".equals(sType))
                        dp.setType(sType);
                }
                // Child elements set the display name, the help text and the selectable values;
                // each value element's key is labelled by its displayname text, and a later
                // displayname or help overrides an earlier one.
                XmlElementList values = prop.getChildren();
                for(int j=0; j<values.size(); j++)
                {
                    XmlElement el=values.get(j);
                    if(el.getName().equals("displayname"))
                        dp.setDisplayName(getText(el));
                    else if(el.getName().equals("value")) {
                        String key=el.getAttributeValue("key");
                        XmlElementList items = el.getChildren();
                        for(int k=0; k<items.size(); k++){
                            XmlElement item=items.get(k);
                            if (item.getName().equals ("displayname"))
                                dp.putChoice ( key, getText ( item ) );
                        }
                    }else if(el.getName().equals("help"))
                        dp.setHelp(getText(el));
                }
            }
        }
    }
    
    /**
     * Returns the text of the child element named after this registry's language, the last one if
     * several match, otherwise the element's own value, otherwise an empty string.
     */
    private String getText(XmlElement el){
        String rc=null;
        XmlElementList l=el.getChildren();
        for(int i=0; i<l.size(); i++){
            XmlElement tx=l.get(i);
            if(tx.getName().equals(language))
                rc=tx.getValue();
        }
        if(rc==null)
            rc=el.getValue();
        return rc==null?"":rc;
    }

    /**
     * Enumerates every StyleSheetIndex.txt on the class loader and passes each line to loadDriver,
     * which collects descriptors in tmp in resource order. A failing index file is logged and the
     * next one is still read; the last such exception is logged again at the end.
     */
    private void loadDrivers(){
        List tmp = new ArrayList();
        try {
            // Get a list of the stylsheetindex.txt files
            Enumeration en = ClassLoaderManager.getClassLoader().getResources("com/inet/report/config/datasource/widget/StyleSheetIndex.txt");
            if(!en.hasMoreElements()){
                if(ReportHelper.isWarning())
                        ReportHelper.warn("Can't find 'StyleSheetIndex.txt'");
                // The finally block still runs here, leaving an empty drivers array rather than
                // null.
                return;
            }
            Exception exc=null;
            // Search each StylesheetIndex.txt file
            while(en.hasMoreElements()){
                URL url = (URL)en.nextElement();
                try{
                    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    String line;
                    while((line=reader.readLine())!=null){
                        loadDriver(line, tmp);
                    }
                    reader.close();
                } catch (Exception ex) {
                    exc=ex;
                    ReportHelper.error(url + " - " + ex);
                }
            }
            if(exc != null)
                ReportHelper.error(exc);
        } catch (Exception ex) {
            ReportHelper.error(ex);
        } finally {
            // Always keep the drivers loaded so far, also after an error.
            drivers=new DriverDescriptor[tmp.size()];
            tmp.toArray(drivers);
        }
    }
    
    /**
     * Processes one index line; lines not ending in .xml are ignored, and any exception is logged
     * without stopping the remaining lines.
     */
    private void loadDriver(String line, List list) {
        try {
            // Load only the xml files
            if (line.endsWith(".xml")) {
                URL url = ClassLoaderManager.getClassLoader().getResource("com/inet/report/config/datasource/stylesheets/"+line);
                if (url == null) {
                    if(ReportHelper.isWarning())
                        ReportHelper.warn("Can't find "+line);
                    return;
                }
                XmlReader xmlReader = new XmlReader();
                XmlElement xmlElement = xmlReader.parse(url.openStream());
                // Only the start of the root element's text form is checked, so the tag must be
                // exactly Driver followed by a space.
                if (!xmlElement.toString().startsWith("<Driver ")) {
                    // the style sheet is not a datasource style sheet
                    return;
                }
                String displayName = xmlElement.getAttributeValue("name");
                String className = xmlElement.getAttributeValue("class");
                String defaultUrl = xmlElement.getAttributeValue("url");
                String company = xmlElement.getAttributeValue("company");
                // The first style sheet seen for a display name wins; later ones with the same
                // name are skipped entirely.
                for (int i = 0; i < list.size(); i++) {
                    if (((DriverDescriptor) list.get(i)).getDisplayName().equals(displayName)) {
                        // there can be only one driver for this display name
                        return;
                    }
                }
                DriverDescriptor desc = new DriverDescriptor(displayName, className, company, defaultUrl);
                list.add(desc);
                String helpName = xmlElement.getAttributeValue("help");
                // load driver specific help.
                if (helpName != null && helpName.length() > 0) {
                    InputStream in = null;
                    // Help uses the JVM default locale rather than the registry language. Example:
                    // help name drv.html with language de and country DE tries drv_de_DE.html,
                    // then drv_de.html, then drv.html.
                    String lang = Locale.getDefault().getLanguage();
                    String country = Locale.getDefault().getCountry();
                    in = getFileStream(replaceLast(helpName, ".", "_" + lang + "_" + country + "."));
                    if (in == null) {//try locale with language only
                        in = getFileStream(replaceLast(helpName, ".", "_" + lang + "."));
                    }
                    if (in == null) { // use default locale
                        in = getFileStream(helpName);
                    }
                    if(in!=null) {
                        desc.setHelp(StreamUtils.readString(in));
                    }
                }
                // The shared parameter group is loaded before the driver's own groups, so driver
                // style sheets can override its defaults through loadParams.
                URL includeUrl = ClassLoaderManager.getClassLoader().getResource("com/inet/report/config/datasource/stylesheets/inetproperties.xml");
                if (includeUrl == null) {
                    if(ReportHelper.isWarning())
                        ReportHelper.warn("Can't find inetproperties.xml");
                } else {
                    XmlElement includeElement = xmlReader.parse(includeUrl.openStream());
                    if (includeElement.getName().equals("paramgroup"))
                        loadParams ( includeElement, desc );
                }
                
                // load Driver specific params
                XmlElementList props = xmlElement.getChildren();
                for (int i = 0; i < props.size(); i++) {
                    XmlElement prop = props.get(i);
                    if (prop.getName().equals("description")) desc.setDescription(getText(prop));
                    if (prop.getName().equals("paramgroup")) loadParams ( prop, desc );
                }

            }
        } catch (Exception ex) {
            ReportHelper.error("Error Loading Driver Style:" + line);
            ReportHelper.error ( ex );
        }        
    }

    /**
     * Resolves the name as a resource relative to this class; if that returns null or fails, the
     * resulting exception leads to opening it as a file path, and null is returned when both fail.
     */
    private final InputStream getFileStream(String fileName) {
        InputStream decl = null;
        try {
            decl = this.getClass().getResource(fileName).openStream();
        } catch (Throwable e) {
            try {
                decl = new FileInputStream(fileName);
            } catch (Throwable ex) {
            }
        }
        return decl;
    }

    // replaces the last case-insensitive occurrence of what with replace
    private final String replaceLast(String where, String what, String replace) {
        // Upper-casing both strings makes the search case-insensitive. Example:
        // replaceLast("help.html", ".", "_de.") finds index 4 and gives "help_de.html"; without
        // any occurrence the input is returned unchanged.
        int i = where.toUpperCase().lastIndexOf(what.toUpperCase(), where
                .toUpperCase().length());

        if (i != -1) {
            where = where.substring(0, i).concat(replace).concat(
                    where.substring(i + what.length(), where.length()));
        }

        return where;
    }

    /**
     * Returns the descriptor whose display name is exactly DefaultDriver, or null if none was
     * loaded.
     */
    public DriverDescriptor getDefaultDriver() {
        if(drivers==null)
            loadDrivers();
        for(int i=0; i<drivers.length; i++)
            if(drivers[i].getDisplayName().equals(DEFAULT_DRIVER)) return drivers[i];
        
        return null;
    }
}
