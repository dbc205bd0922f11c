package com.inet.report.config.datasource;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.biff.ClassFinder;
import com.inet.report.config.datasource.dialog.DialogMessages;
import com.inet.report.config.datasource.driver.DriverDescriptor;
import com.inet.report.config.datasource.driver.DriverParam;
import com.inet.report.config.datasource.driver.DriverRegistry;

import java.sql.Driver;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class - builds the JDBC driver list.
 */
public class DriverListBuilder {

	private final Locale locale;
	/**
	 * Keyed by language only, so locales that differ only in country share the instance created
	 * first.
	 */
	private static final Map<String, DriverListBuilder> cache = new HashMap<String, DriverListBuilder>(); // language => instance

	/**
	 * Return a DriverListBuilder object for the given locale.
	 * 
	 * @param locale default or given by a request parameter
	 * @return DriverListBuilder
	 */
	public static DriverListBuilder getInstance(Locale locale) {
		if (cache.get(locale.getLanguage()) == null) {
			cache.put(locale.getLanguage(), new DriverListBuilder(locale));
		}
		return cache.get(locale.getLanguage());
	}

	private DriverListBuilder(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Add drivers to the lists, with modifications if necessary.
	 * 
	 * @param drivers list of driver descriptions, each an array of 4 values: display name, class name, company, version
	 * @param reverseList map of driver name to class name
	 */
	public void collectDrivers(List<Object[]> drivers, Map<String, String> reverseList) {

		// 1. add all installed drivers
		addInstalledDrivers(drivers, reverseList);

		// 2. add the service drivers
		addDriverClasses(drivers, reverseList, ClassFinder.loadServiceDrivers());

		//3. Walk through the found JDBC-Drivers
		addDriverClasses(drivers, reverseList, ClassFinder.getFoundDrivers());
	}

	// Add all installed drivers
	private void addInstalledDrivers(List<Object[]> drivers, Map<String, String> reverseList) {
		DriverRegistry driverRegistry = DriverRegistry.getInstance(locale);
		DriverDescriptor[] installedDrivers = driverRegistry.getDrivers();
		for (int i = 0; i < installedDrivers.length; i++) {
			DriverDescriptor descriptor = installedDrivers[i];
			String driverClassname = descriptor.getDriverClassName();
			String builderClassname = descriptor.getCompany();
			Driver driver = DataSourceConfig.findDriverByName(driverClassname);
			// A descriptor with no loadable JDBC driver can still be listed through a DataFactory
			// class named in its parameters.
			if (driver == null) { // no JDBC driver: use the DataFactory class of the descriptor, if any
				try {
					String s = null;
					for (int j = 0; j < descriptor.getParamCount(); j++) {
						DriverParam driverParam = descriptor.getParam(j);
						// The first databaseClassName parameter with a non-empty default wins. A
						// descriptor without one is skipped entirely and gets no reverseList
						// entry.
						if (driverParam.getName().equals("databaseClassName") && driverParam.getDefaultValue().length() != 0) {
							s = driverParam.getDefaultValue();
							break;
						}
					}
					if (s == null) {
						continue;
					}
					@SuppressWarnings("rawtypes")
					Class c = ClassLoaderManager.classForName(s);
					// Only DataFactory subclasses get a row, and their version is always ""
					// because driver is null here. A class that loads but is not a DataFactory
					// still reaches the reverseList entry below.
					if (ClassLoaderManager.classForName("com.inet.report.database.DataFactory").isAssignableFrom(c)) {
						drivers.add(new Object[] {descriptor.getDisplayName(), s, builderClassname, versionString(driver)});
					}
				} catch (ClassNotFoundException e) {
					// If the class cannot be loaded, the descriptor is skipped, including its
					// reverseList entry.
					continue;
				}
			} else { // JDBC driver available; the MS Access driver is only offered on Windows
				if (!System.getProperty("os.name").toLowerCase().contains("windows")
						&& "File MS Access (*.mdb)".equals(descriptor.getDisplayName())) {
					continue;
				}
				drivers.add(new Object[] {descriptor.getDisplayName(), driverClassname, builderClassname, versionString(driver)});
			}
			// Maps the display name to the descriptor's driver class, even when the row lists the
			// DataFactory class.
			reverseList.put(descriptor.getDisplayName(), descriptor.getDriverClassName());
		}
		// The user-defined entry comes after the installed drivers and has an empty class name,
		// company and version.
		drivers.add(new Object[] {DialogMessages.getInstance(locale).getMsg("dl.userDefinedDriver"), "", "", ""});

	}

	// Adds a row for every given class that yields a driver
	private void addDriverClasses(List<Object[]> drivers, Map<String, String> reverseList, Class<?>[] driverClasses) {
		for (int i = 0; i < driverClasses.length; i++) {
			Driver driver = DataSourceConfig.findDriver(driverClasses[i]);
			if (driver != null) {
				String className = driver.getClass().getName();
				// The display name equals the class name. DriverSelectDialog uses this equality to
				// drop duplicates and shorten the shown name.
				drivers.add(new Object[] {className, className, "", versionString(driver)});
				reverseList.put(className, className);
			}
		}
	}

	private String versionString(Driver driver) {
		// For example, major version 4 and minor version 2 give "4.2". A null driver gives "".
		return driver == null ? "" : driver.getMajorVersion() + "." + driver.getMinorVersion();
	}
}
