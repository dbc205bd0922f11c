package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.validation.rules.Validator;

public class UnitProperty extends NumberItem {

	/**
	 * This key defines the unit of the property as seconds.
	 */
	public static final String UNIT_SECONDS = "config.unit.seconds";

	/**
	 * This key defines the unit of the property as minutes.
	 */
	public static final String UNIT_MINUTES = "config.unit.minutes";

	/**
	 * This key defines the unit of the property as MB.
	 */
	public static final String UNIT_MB = "config.unit.mb";

	/**
	 * Holds the unit passed to the constructor. It is transient, so getUnitKey returns null after
	 * Java deserialization, while unit survives.
	 */
	private final transient String key;

	/**
	 * Set only through setUnit; the constructors leave it null.
	 */
	private String unit;

	/**
	 * Create a property without option and unit.
	 */
	public UnitProperty() {
		// No option, so getKey returns null.
		super(null);
		this.key = null;
	}

	/**
	 * Create a new instance of this property.
	 *
	 * @param key   the option of the property.
	 * @param unit  the unit of the property
	 */
	public UnitProperty(final ConfigProperty key, final String unit) {
		super(key);
		this.key = unit;
	}

	/**
	 * Create a new instance of this property.
	 *
	 * @param key       the option of the property.
	 * @param unit      the unit of the property
	 * @param validator the range of the number property
	 */
	public UnitProperty(final ConfigProperty key, final String unit, final Validator<Number> validator) {
		super(key, validator);
		this.key = unit;
	}

	/**
	 * @return the unit-key.
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * Set the unit-key.
	 * 
	 * @param theUnit key
	 */
	public void setUnit(final String theUnit) {
		unit = theUnit;
	}

	/**
	 * @return the unit given at construction.
	 */
	public String getUnitKey() {
		return key;
	}
}
