package com.inet.report.database.beandatasource;

import java.util.List;

/**
 * This interface must be implemented to communicate with a JavaBean data source.
 *
 * @see com.inet.report.database.beandatasource.BeanDataSource
 */
public interface BeanDataSourceManager
{

    /**
     * Name of property passed by the activator for the name of the implementing class.
     */
    public static final String DATABASE_CLASS_NAME = "databaseClassName";

    /**
     * SERVLET_PATH is the path for launching the Transfer Servlet
     */
    public static final String SERVLET_PATH = "servletPath";

    /**
     * This property used by clients when specifying the class to instantiate for this manager
     * interface.
     */
    public static final String BEAN_DATA_SOURCE_MANAGER = "beanDataSourceManager";

    /**
     *  Plugins implementing this interface must have a default constructor.
     */

    /**
     * Return an array of all class names, available in this Bean Data Mananger.
     *
     * @param user name if the current user
     * @param password password of the current user
     * @return Array of all class names, available in this Bean Data Mananger.
     * @throws BeanDataSourceException if a problem occurred
     */
    public String[] getClassNames( String user, String password ) throws BeanDataSourceException;

    /**
     * Retrun a List object containing all Java Beans for the given class.
     *
     * @param beanClassName Java Bean Class name
     * @param user name if the current user
     * @param password password of the current user
     * @return List with all Java Beans.
     * @throws BeanDataSourceException if a problem occurred
     */
    public List getBeanData( String beanClassName, String user, String password ) throws BeanDataSourceException;

    /**
     * Return a List object containing all Java Beans for the given class. The parameter string
     * in this case can be SQL Query!
     *
     * @param beanClassName Java Bean Class name
     * @param beanParameter Parameter for the query
     * @param user name if the current user
     * @param password password of the current user
     * @return List with all Java Beans.
     * @throws BeanDataSourceException if a problem occurred
     */
    public List getBeanDataWithParameter( String beanClassName, String beanParameter, String user, String password )
            throws BeanDataSourceException;

    /**
     * Destroy this manager instance.
     */
    public void destroy();
}
