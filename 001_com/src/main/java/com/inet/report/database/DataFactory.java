package com.inet.report.database;

import java.io.Serializable;

/**
 * Base of all data sources of a report.
 */
public abstract class DataFactory implements Serializable {
}
