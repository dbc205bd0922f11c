package com.inet.report.config.model;

import com.inet.report.config.d.b.property.Property;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An object containing a number of properties.
 *
 */
public interface PropertyContainer {

	/**
	 * @return a list of {@link Property} objects
	 */
	@Nonnull
	List<Property<?>> getProperties();
}
