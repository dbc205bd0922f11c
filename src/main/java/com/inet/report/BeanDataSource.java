/*
 * Exposes JavaBeans as report tables: bean class names come from a remote access object built from
 * the datasource configuration, columns come from introspecting the bean class locally, and rows
 * come from beans fetched through that access object. getColumns and loadRows walk the same
 * property tree with collectProperties and collectValues, both bounded by the nesting depth from
 * getSubBeanCount, so each value lands at the index of its column. Names carrying PREFIX are
 * treated as stored procs that pass their first prompt value as a parameter and get one extra
 * parameter column after the bean columns. UsedColumnTracker lets loadRows read only the columns
 * the report references.
 */
package com.inet.report;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.database.TableResult;
import com.inet.report.database.TableName;
import com.inet.report.database.beandatasource.BeanDataSourceException;
import com.inet.report.error.ErrorCode;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the access manager for the BeanDataSource.
 */
public final class BeanDataSource extends com.inet.report.database.DataFactory {

    /**
     * Configuration key whose value sets how many levels of nested beans are expanded into
     * columns; read by getSubBeanCount.
     */
    private static final String SUB_BEANS_COUNT_KEY = "countOfSubBeans";

    // bean fields are prefixed if they're used as StoredProcs
    private static final String PREFIX = "SP_";

    /**
     * Property types that become columns directly; isSupportedType accepts these and their
     * subclasses, and any other property type is expanded as a nested bean while depth allows, or
     * dropped otherwise.
     */
    private static Class[] SUPPORTED_TYPES = {
        String.class,
        Boolean.class,
        Byte.class,
        Character.class,
        Short.class,
        Integer.class,
        Long.class,
        Float.class,
        Double.class,
        BigInteger.class,
        BigDecimal.class,
        boolean.class,
        byte.class,
        char.class,
        short.class,
        int.class,
        long.class,
        float.class,
        double.class,
        Date.class,
        java.sql.Date.class,
        Time.class,
        Timestamp.class,
        byte[].class
    };

    /**
     * Each bean gets two entries: the plain name and the PREFIX name of kind 20. The PREFIX entry
     * is treated as a stored proc in getColumns and loadRows. A duplicate bean name
     * overwrites the earlier entries.
     */
    @Override
    public Map<String, TableName> getTableNames(Datasource source, String identifier) throws ReportException2 {
        Map<String, TableName> fields = new HashMap<String, TableName>();
        String[] beanNames = fetchBeanNames(source);
        for (String name : beanNames) {
            fields.put(name, new TableName(identifier, (String) null, name, 0));
            fields.put(PREFIX + name, new TableName(identifier, (String) null, PREFIX + name, 20));
        }
        return fields;
    }

    @Override
    public List<com.inet.report.database.ColumnInfo> getColumns(Datasource source, String identifier, String path, String sql, int kind) throws ReportException2 {
        // dbId is the table name; for a stored proc it still carries PREFIX, and findParameterName
        // matches table identifiers against it in that form.
        String dbId = new TableName(identifier, path, sql, kind).getName();
        String beanName = dbId;
        boolean sproc = false;
        // The text after the first PREFIX is taken as the bean class, e.g. "SP_my.pkg.Order" gives
        // bean "my.pkg.Order".
        int idx = dbId.indexOf(PREFIX);
        if (idx != -1) {
            // it's a stored proc
            beanName = dbId.substring(idx + PREFIX.length());
            sproc = true;
        }
        // Columns come from the locally loaded class, not from the remote access object.
        ColumnInfo info = getBeanColumns(beanName, getSubBeanCount(source));
        String[] names = info.names;
        int[] types = info.types;
        List<com.inet.report.database.ColumnInfo> ret = new ArrayList<com.inet.report.database.ColumnInfo>();
        for (int i = 0; i < names.length; i++) {
            ret.add(new com.inet.report.database.ColumnInfo(names[i], types[i]));
        }
        if (sproc) {
            // add the parameter field
            String paramName = findParameterName(source, dbId);
            // The parameter column goes after all bean columns, so bean column indexes still start
            // at 0 and stay in step with the tracker positions used in loadRows.
            ret.add(new com.inet.report.database.ColumnInfo(paramName, 11, 1, 12, 0));
        }
        return ret;
    }

    /**
     * Returns the first prompt's stored-proc parameter name from the first table whose database
     * identifier equals the prefixed dbId and that has prompts; falls back to "parameter" when no
     * such table exists.
     */
    private String findParameterName(Datasource source, String dbId) throws ReportException2 {
        // find the parameter field name
        for (int x = 0; x < source.getTableCount(); x++) {
            if (dbId.equals(source.getTable(x).getDatabaseIdentifier())) {
                List<PromptField> params = source.getTable(x).getParamFields();
                if (params.size() > 0) {
                    return params.get(0).sprocParameterName;
                }
            }
        }
        return "parameter";
    }

    /**
     * Builds the access object from the servlet path, manager name and credentials, and asks it
     * for the available bean class names.
     */
    private String[] fetchBeanNames(Datasource source) throws ReportException2 {
        DataSourceConfig config = source.getConfiguration();
        String servletPath = config.getProperty("servletPath");
        String servletName = config.getProperty("beanDataSourceManager");
        String username = config.getUser();
        String password = source.getPassword();
        com.inet.report.database.beandatasource.BeanDataSource access = new com.inet.report.database.beandatasource.BeanDataSource(servletPath, servletName, username, password);
        // Stays empty when the access object raises ClassNotFoundException, so that case yields no
        // tables rather than an error.
        String[] ret = new String[]{};
        try {
            ret = access.getBeanClassNames();
        } catch (IOException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_IOException, e.getMessage());
        } catch (ClassNotFoundException e) {
            // keep the empty list of bean names
        } catch (BeanDataSourceException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_servletError, e.getMessage());
        }
        return ret;
    }

    @Override
    public TableResult getTableData(TableSource source) throws ReportException2 {
        // Rows come back in the column order built by getColumns; the column names are taken from
        // the table source.
        Object[][] data = loadRows(source);
        String[] columnNames = source.getColumnNames();
        return new TableResult(columnNames, data);
    }

    private Object[][] loadRows(TableSource table) throws ReportException2 {
        Datasource source = table.getSource();
        DataSourceConfig config = source.getConfiguration();
        String servletPath = config.getProperty("servletPath");
        String servletName = config.getProperty("beanDataSourceManager");
        String username = config.getUser();
        String password = config.getPassword();
        com.inet.report.database.beandatasource.BeanDataSource access = new com.inet.report.database.beandatasource.BeanDataSource(servletPath, servletName, username, password);
        String dbId = table.getDatabaseIdentifier();
        // Strips the stored-proc prefix the same way getColumns does, so both resolve the
        // same bean class.
        int idx = dbId.indexOf(PREFIX);
        if (idx != -1) {
            // it's a stored proc
            dbId = dbId.substring(idx + PREFIX.length());
        }
        // A column counts as used when it has at least one parent; unused columns are still
        // filled, with null, so every row keeps the same width.
        List<Integer> usedColumns = new ArrayList<Integer>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumn(i).getParentCount() > 0) {
                usedColumns.add(i);
            }
        }
        Object[][] ret;
        List<PromptField> params = table.getParamFields();
        List<?> beans;
        try {
            // Only the first prompt is passed, as the string form of its value, or null when it
            // has no value.
            if (params != null && params.size() != 0) {
                PromptField param = params.get(0);
                beans = access.getBeanDataWithParameter(dbId, param.getValue() != null ? param.getValue().toString() : null);
            } else {
                beans = access.getBeanData(dbId);
            }
        } catch (IOException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_IOException, e.getMessage());
        } catch (ClassNotFoundException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_beanNotFound, e.getMessage());
        } catch (BeanDataSourceException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_servletError, e.getMessage());
        }
        // One row per fetched bean, in the order the access object returned them.
        ret = new Object[beans.size()][];
        try {
            for (int i = 0; i < beans.size(); i++) {
                // A fresh tracker per row restarts the column pointer at 0; each row gets one
                // entry per supported leaf property, and reflection failures from getters map to
                // one error code below.
                ret[i] = collectValues(dbId, beans.get(i), getSubBeanCount(source), new UsedColumnTracker(usedColumns)).toArray();
            }
        } catch (IllegalArgumentException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_invalidBeanMethod, e.getMessage());
        } catch (IllegalAccessException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_invalidBeanMethod, e.getMessage());
        } catch (InvocationTargetException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_invalidBeanMethod, e.getMessage());
        }
        return ret;
    }

    /**
     * Keeps only properties whose own type is supported, dropping the unsupported ones that
     * collectProperties keeps as leaves when depth reaches 0.
     */
    private static PropertyPath[] filterSupportedProperties(PropertyPath[] properties) {
        ArrayList<PropertyPath> list = new ArrayList<PropertyPath>();
        for (int i = 0; i < properties.length; i++) {
            if (isSupportedType(properties[i].descriptor.getPropertyType())) {
                list.add(properties[i]);
            }
        }
        return list.toArray(new PropertyPath[list.size()]);
    }

    /**
     * Uses isAssignableFrom, so a subclass of a listed type also counts as supported.
     */
    private static boolean isSupportedType(Class clazz) {
        for (int i = 0; i < SUPPORTED_TYPES.length; i++) {
            if (SUPPORTED_TYPES[i].isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds column names and type codes as parallel arrays: names[i] and types[i] describe the
     * same column.
     */
    static class ColumnInfo {
        private String[] names;
        private int[] types;
    }

    /**
     * Each surviving property gives one column, named by getDisplayName and typed by getValueType.
     */
    private ColumnInfo getBeanColumns(String identifier, int depth) throws ReportException2 {
        ArrayList<PropertyPath> properties = collectProperties(identifier, depth);
        PropertyPath[] dirtyProperties = properties.toArray(new PropertyPath[properties.size()]);
        PropertyPath[] supportedProperties = filterSupportedProperties(dirtyProperties);
        ColumnInfo info = new ColumnInfo();
        info.names = new String[supportedProperties.length];
        info.types = new int[supportedProperties.length];
        for (int x = 0; x < supportedProperties.length; x++) {
            info.names[x] = supportedProperties[x].getDisplayName();
            info.types[x] = getValueType(supportedProperties[x].descriptor.getPropertyType());
        }
        return info;
    }

    /**
     * Recurses into non-supported property types while depth is above 0, each level lowering depth
     * by one; at depth 0 such a property is kept as a leaf so filterSupportedProperties can drop
     * it. Properties of type Class, such as the one Introspector reports for getClass, are
     * skipped. Example with depth 1: bean A has address of type Addr and Addr has city; the nested
     * call returns a path for city and address is appended to it.
     */
    private ArrayList<PropertyPath> collectProperties(String identifier, int depth) throws ReportException2 {
        ArrayList<PropertyPath> collected = new ArrayList<PropertyPath>();
        Class clazz = null;
        try {
            clazz = ClassLoaderManager.classForName(identifier);
        } catch (ClassNotFoundException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_beanNotFound, e.getMessage());
        }
        BeanInfo info = null;
        try {
            info = Introspector.getBeanInfo(clazz);
        } catch (IntrospectionException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_beanInfoNotFound, e.getMessage());
        }
        PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            PropertyDescriptor descriptor = descriptors[i];
            Class propertyClass = descriptor.getPropertyType();
            if (!propertyClass.equals(Class.class)) {
                if (!isSupportedType(propertyClass) && depth != 0) {
                    ArrayList<PropertyPath> newProperties = collectProperties(propertyClass.getCanonicalName(), depth - 1);
                    for (PropertyPath path : newProperties) {
                        // Each outer level appends its own descriptor, so path runs from innermost
                        // parent to outermost: for A.b.c.name it ends as [c, b].
                        path.path.add(descriptor);
                        collected.add(path);
                    }
                } else {
                    PropertyPath path = new PropertyPath();
                    path.descriptor = descriptor;
                    collected.add(path);
                }
            }
        }
        return collected;
    }

    /**
     * a PropertyPath describes a indefinite bean property path.
     */
    private class PropertyPath {
        /**
         * Parent descriptors from the innermost to the outermost bean; empty for a property of the
         * top-level bean.
         */
        private List<PropertyDescriptor> path = new ArrayList<PropertyDescriptor>();
        private PropertyDescriptor descriptor;

        /**
         * return the display name of the bean property that this PropertyPath represents.
         * @return the property name
         */
        private String getDisplayName() {
            StringBuilder builder = new StringBuilder();
            // Walks path backwards so the name reads outermost first, joined by spaces: path [c,
            // b] with leaf name gives "b c name".
            for (int i = path.size() - 1; i >= 0; i--) {
                builder.append(path.get(i).getName()).append(" ");
            }
            builder.append(descriptor.getName());
            return builder.toString();
        }
    }

    /**
     * Must visit properties in the same order and under the same depth rules as collectProperties
     * so values align with columns: supported leaves yield one entry each, nested beans are
     * expanded while depth is above 0, and unsupported types at depth 0 yield nothing, matching
     * their removal by filterSupportedProperties.
     */
    private ArrayList<Object> collectValues(String identifier, Object obj, int depth, UsedColumnTracker tracker) throws ReportException2, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        ArrayList<Object> collected = new ArrayList<Object>();
        Class clazz = null;
        try {
            clazz = ClassLoaderManager.classForName(identifier);
        } catch (ClassNotFoundException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_beanNotFound, e.getMessage());
        }
        BeanInfo info = null;
        try {
            info = Introspector.getBeanInfo(clazz);
        } catch (IntrospectionException e) {
            throw ReportExceptions.wrapWith(e, ErrorCode.BeanDataSource_beanInfoNotFound, e.getMessage());
        }
        PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            PropertyDescriptor descriptor = descriptors[i];
            Class propertyClass = descriptor.getPropertyType();
            if (!propertyClass.equals(Class.class)) {
                if (isSupportedType(propertyClass)) {
                    // The current position is read before the pointer advances, so the leaf at
                    // position n is checked against column n.
                    boolean isUsed = tracker.isUsed();
                    tracker.next();
                    if (isUsed) {
                        Object value = null;
                        // A null bean, which occurs below a null sub-bean, gives null without
                        // invoking the getter.
                        if (obj != null) {
                            value = descriptor.getReadMethod().invoke(obj);
                        }
                        collected.add(value);
                    } else {
                        // Unused columns get a placeholder null so later values keep their column
                        // index.
                        collected.add(null);
                    }
                } else if (depth != 0) {
                    // The sub-bean is read even when it turns out null, and the recursion still
                    // runs so its leaves take their slots and advance the tracker.
                    Object value = null;
                    if (obj != null) {
                        value = descriptor.getReadMethod().invoke(obj);
                    }
                    collected.addAll(collectValues(propertyClass.getCanonicalName(), value, depth - 1, tracker));
                }
            }
        }
        return collected;
    }

    /**
     * Maps a supported property class to an integer value-type code by exact class match; any
     * class not listed gives -1.
     */
    private static int getValueType(Class propertyClass) {
        if (String.class.equals(propertyClass) || Character.class.equals(propertyClass) || char.class.equals(propertyClass)) {
            return 11;
        } else if (Boolean.class.equals(propertyClass) || boolean.class.equals(propertyClass)) {
            return 8;
        } else if (Byte.class.equals(propertyClass) || Short.class.equals(propertyClass) || Integer.class.equals(propertyClass)
                        || Long.class.equals(propertyClass) || Float.class.equals(propertyClass) || Double.class.equals(propertyClass)
                        || BigInteger.class.equals(propertyClass) || BigDecimal.class.equals(propertyClass) || byte.class.equals(propertyClass)
                        || short.class.equals(propertyClass) || int.class.equals(propertyClass) || long.class.equals(propertyClass)
                        || float.class.equals(propertyClass) || double.class.equals(propertyClass)) {
            return 6;
        } else if (java.sql.Date.class.equals(propertyClass)) {
            return 9;
        } else if (Time.class.equals(propertyClass)) {
            return 10;
        } else if (Timestamp.class.equals(propertyClass) || java.util.Date.class.equals(propertyClass)) {
            return 15;
        } else if (byte[].class.equals(propertyClass)) {
            return 14;
        } else {
            return -1;
        }
    }

    /**
     * Reads the nesting depth from the configuration: "2" gives 2, a negative value such as "-3"
     * gives 0, and an empty value gives 0; text that is not an integer makes Integer.parseInt
     * throw NumberFormatException.
     */
    private static int getSubBeanCount(Datasource source) {
        DataSourceConfig config = source.getConfiguration();
        String subBeansText = config.getProperty(SUB_BEANS_COUNT_KEY);
        int count = 0;
        if (subBeansText.length() > 0) {
            count = Integer.parseInt(subBeansText);
            if (count < 0) {
                count = 0;
            }
        }
        return count;
    }

    /**
     * tracks used columns to filter non-values.
     */
    private class UsedColumnTracker {
        /**
         * Indexes of the table columns the report references, as built by loadRows.
         */
        private List<Integer> usedColumns;
        /**
         * Position of the next supported leaf property; starts at 0 and grows by one per leaf,
         * used or not.
         */
        private int pointer;

        private UsedColumnTracker(List<Integer> usedColumns) {
            if (usedColumns == null) {
                throw new IllegalArgumentException("Parameter 'usedColumns' is null");
            }
            this.usedColumns = usedColumns;
        }

        private void next() {
            pointer++;
        }

        private boolean isUsed() {
            return usedColumns.contains(pointer);
        }
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
