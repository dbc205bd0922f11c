package com.inet.report.config.d.b.property;

import java.io.Serializable;

/**
 * This is a property that combines a list of properties.
 */
public abstract class CompositeProperty extends Property {

	/**
	 * Create a new CompositeProperty
	 *
	 * @param properties the properties that should be combined
	 */
	public CompositeProperty(final Property<?>... properties) {
		// There is no option and no context, so children get no context until setContext is
		// called.
		super(null);
		for (final Property p : properties) {
			// super.addChild is needed because the override below throws. Passing two equal
			// properties still fails with IllegalArgumentException.
			super.addChild(p);
		}
	}

	@Override
	public void addChild(final Property child) {
		// Children are fixed once the constructor has run.
		throw new IllegalStateException("Cannot add child-properties to a combined property!");
	}

	@Override
	public void setValueAsString(final String value) throws PropertyException {
		// can not be set;
	}

	@Override
	public String getValueAsString() {
		// there is no value
		return null;
	}

	public String getDefaultValue() {
		// this is a composite
		return null;
	}

	@Override
	public Serializable computeDefault() {
		return getDefaultValue();
	}
}
