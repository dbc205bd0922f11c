package com.inet.report.config.model;

import com.inet.report.config.d.b.property.Property;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of properties identified by a code.
 *
 */
public class PropertySet implements PropertyContainer, Serializable {

	private ArrayList<Property<?>> propertyList = new ArrayList<Property<?>>();
	private String code;
	private String label;
	private String description;
    private String descriptionKey;
    private String subtitle;

	/**
	 * Reachable only through reflection. The property list is still initialized by its field
	 * initializer.
	 */
	@SuppressWarnings("unused")
	private PropertySet()
	{
		// Empty private constructor
	}

	/**
	 * Constructor for new property set.
	 *
	 * @param propertySetCode
	 */
	public PropertySet( String propertySetCode )
	{
		// This constructor leaves descriptionKey and subtitle null.
		this.code = propertySetCode;
	}

    /**
     * Constructor for new property set.
     *
     * @param propertySetCode
     *            Code of the property set
     * @param descriptionKey
     *            key for a Description key
     * @param subtitle
     *            {@link Category#getSubtitle()}
     */
    public PropertySet( String propertySetCode, String descriptionKey, String subtitle )
    {
        this.code = propertySetCode;
        this.descriptionKey = descriptionKey;
        this.subtitle = subtitle;
    }

	/**
	 * Return the label of the property set. This is message that is displayed in
	 * the GUI.
	 *
	 * @return The label of the property set.
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Set the label of this property set.
	 *
	 * @param label The new label
	 */
	public void setLabel( String label )
	{
		this.label = label;
	}

	/**
	 * Return the internal code of this property set.
	 *
	 * @return The internal code of this property set.
	 */
	public String getCode()
	{
		return code;
	}

    public String getSubtitle()
    {
        return subtitle;
    }


	/**
	 * Sets the subtitle for this property set.
	 *
	 * @param subtitle for the property panel
	 */
	public void setSubtitle( String subtitle )
	{
		this.subtitle = subtitle;
	}

	/**
	 * Return a list of all contained properties.
	 *
	 * @return A list of {@link Property Properties}. The list may be empty but it is never
	 * a null value.
	 */
	public ArrayList<Property<?>> getPropertyList()
	{
		// Returns the live list, which is never null. getProperties returns the same instance, so
		// changes made through either are visible in both.
		return propertyList;
	}

	/**
	 * Add a {@link Property} to this property set.
	 *
	 * @param property The new property.
	 */
	public void addProperty( Property<?> property )
	{
		// Unlike Category.addProperty, this runs no key check, does not set the parent, and
		// accepts the same property more than once.
		propertyList.add( property );
	}

	/**
	 * Returns a description of what this property set represents
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets a description of what this property set represents
	 * @param description the description
	 */
	public void setDescription( String description )
	{
		this.description = description;
	}

    /**
     * @return the descriptionKey
     */
    public String getDescriptionKey()
    {
        return descriptionKey;
    }

    /**
     * @param descriptionKey the descriptionKey to set
     */
    public void setDescriptionKey( String descriptionKey )
    {
        this.descriptionKey = descriptionKey;
    }

    /**
     * Raw List return type. It is the same list as getPropertyList, handed out unchecked to
     * satisfy the PropertyContainer signature.
     */
    @Override
    public List getProperties()
    {
        return getPropertyList();
    }
}
