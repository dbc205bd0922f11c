package com.inet.report.database.beandatasource;

/**
 * Request parameter names and values used between BeanDataSource and TransferServlet.
 */
public interface BeanDataSourceParams
{

    /**
     * This parameter shows the class name of the BeanDataSourceManager class.
     */
    public static final String MANAGER_CLASSNAME = "manager_classname";
    /**
     * This parameter shows the name of the method to invoke on the manager.
     */
    public static final String METHOD_NAME = "method_name";

    /**
     * method_name parameter sent to TransferServlet to invoke getClassNames() on the manager
     */
    public static final String ALL_CLASSNAMES = "all_classnames";
    /**
     * method_name parameter sent to TransferServlet to invoke getBeanData() on the manager
     */
    public static final String BEAN_DATA = "bean_data";

    /**
     * This parameter shows the name of the Java Bean class.
     */
    public static final String BEAN_CLASSNAME = "bean_classname";
    /**
     * This parameter tranfers a parameter string (mostly SQL) to the Java Bean 
     * method
     */
    public static final String BEAN_PARAMETER = "bean_parameter";
    /**
     * Request parameter for user name
     */
    public static final String BEAN_USER = "bean_user";
    /**
     * Request parameter for password
     */
    public static final String BEAN_PASSWORD = "bean_password";
}
