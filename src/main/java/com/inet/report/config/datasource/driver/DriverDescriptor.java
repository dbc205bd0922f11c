package com.inet.report.config.datasource.driver;

import java.util.ArrayList;

public class DriverDescriptor {
    private final String       displayName;
    private final String       className;
    private final String       url;
    private String       help=null;
    private String       description=null;
    private final ArrayList    params=new ArrayList();
    private final ArrayList    inetParams=new ArrayList();
    private String       company;


    DriverDescriptor(String displayName, String className, String company, String url) {
        this.displayName=displayName;
        this.className=className;
        this.company=company;
        this.url=url;
    }

    /**
     * @return A display name presentable to the user.
     */
    public String getDisplayName() {
        return displayName==null?"":displayName;
    }

    /**
     * @return the name of the JDBC driver class
     */
    public String getDriverClassName() {
        return className==null?"":className;
    }
    /**
     * @return the default URL
     */
    public String getUrl() {
        return url==null?"":url;
    }

    /**
     * @param help The help page asigned to this driver as text.
     */
    public void setHelp(String help) {
        this.help=help;
    }
    
    /**
     * @return The help page assigned to this driver.
     */
    public String getHelp() {
        return help==null?"":help;
    }
    /**
     * @return The description.
     */
    public String getDescription() {
        return description==null?"":description;
    }
    void setDescription(String description) {
        this.description = description;
    }
    /**
     * Parameters of the group "driver.group.inetproperties" are kept apart, so they always come
     * after all other parameters in index order.
     */
    void addParam(DriverParam dp){
        if("driver.group.inetproperties".equals(dp.getGroup()))
            inetParams.add(dp);
        else
            params.add(dp);
    }
    
    /**
     * Looks only in the list that addParam would use for this group. The group check is still
     * needed because the other list holds every other group, and equal names in different groups
     * are distinct. Returns null when not found.
     */
    DriverParam findParam(String g, String name){
        ArrayList ary;
        if("driver.group.inetproperties".equals(g))
            ary=inetParams;
        else
            ary=params;
        for(int i=0; i<ary.size(); i++){
            DriverParam param=(DriverParam)ary.get(i);
            if(param.getName().equals(name))
                if(param.getGroup().equals(g))
                    return param;
        }
        return null;
    }

    /**
     * @return the number of Parameters
     */
    public int getParamCount() {
        return params.size()+inetParams.size();
    }

    /**
     * Get the Parameter specified by the index 
     * @param i the index for the parameter
     * @return The corresponding Parameter
     */
    public DriverParam getParam(int i){
        // Indexes 0 to params.size()-1 are ordinary parameters and the rest are inet parameters.
        // With 3 ordinary and 2 inet parameters, index 4 gives the second inet parameter.
        int l=params.size();
        if(i<l)
            return (DriverParam)params.get(i);
        else
            return (DriverParam)inetParams.get(i-l);
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(100);
        sb.append(displayName)
            .append(" ")
            .append(className)
            .append(" ")
            .append(url);
        return sb.toString();
    }

    public String getCompany() {
        return company;
    }
}
