package com.inet.report.config.model;

import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.PropertyMarker;
import com.inet.report.config.properties.NullSafeStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A category with a unique key.
 *
 */
public class Category implements PropertyContainer, Serializable, Cloneable {

	private String icon;

	/**
	 * Private no-argument constructor, reachable only through reflection. The field initializers
	 * still run here, so properties is an empty list and visibility is 3, never null or 0.
	 */
	@SuppressWarnings("unused")
	private Category()
	{
		// Empty private constructor
	}

	/**
	 * Default visibility level; copy() carries it over unchanged.
	 */
	private int visibility = 3;

	private String description;

	private List<Property<?>> properties = new ArrayList<Property<?>>();

	private String key;

	@SuppressWarnings("unused")
	private String label;

	@SuppressWarnings("unused")
	private String hint;

	@SuppressWarnings("unused")
	private boolean visible;

	@SuppressWarnings("unused")
	private boolean readonly;

	/** Subtitle as displayed on the configuration panels sidebar */
	private String subtitle;

	/** Tooltip for category */
	private String tooltip;

	/**
	 * @param key an unique key for this category
	 * @param icon the icon of the category
	 */
	public Category( String key, String icon )
	{
		this.key = key;
		this.icon = icon;
	}

	/**
	 * @param key an unique key for this category
	 * @param icon the icon of the category
	 * @param subtitle the subtitle of the category
	 */
	public Category( String key, String icon, String subtitle )
	{
		this( key, icon );
		this.subtitle = subtitle;
	}

	/**
	 * Return the label of the category. This is message that is displayed in
	 * the GUI.
	 *
	 * @return The label of the category.
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Set the label of this category.
	 *
	 * @param label The new label
	 */
	public void setLabel( String label )
	{
		this.label = label;
	}

	/**
	 * Make a copy of this category with key, icon, description and visibility, but without its properties.
	 *
	 * @return a copy of <code>this</code>.
	 */
	public Category copy()
	{
		// Only key, icon, description and visibility reach the copy. Label, subtitle, tooltip,
		// hint, visible and readonly stay unset. Because equals compares label, the copy of a
		// labelled category is not equal to its source.
		Category copy = new Category( key, icon );
		copy.description = description;
		copy.visibility = visibility;
		return copy;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

    public String getKey()
    {
        return key;
    }

	/**
	 * Hash and equality use only icon, key and label. Changing key or label through the setters
	 * while the category sits in a hash-based collection makes it unfindable there.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( icon == null ) ? 0 : icon.hashCode() );
		result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
		result = prime * result + ( ( label == null ) ? 0 : label.hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( obj == null )
		{
			return false;
		}
		if( getClass() != obj.getClass() )
		{
			return false;
		}
		Category other = (Category) obj;
		if( icon == null )
		{
			if( other.icon != null )
			{
				return false;
			}
		}
		else if( !icon.equals( other.icon ) )
		{
			return false;
		}
		if( key == null )
		{
			if( other.key != null )
			{
				return false;
			}
		}
		else if( !key.equals( other.key ) )
		{
			return false;
		}
		if( label == null )
		{
			if( other.label != null )
			{
				return false;
			}
		}
		else if( !label.equals( other.label ) )
		{
			return false;
		}
		return true;
	}

    /**
     * Return a list of all properties of this category. The list may be empty but it is never
     * a null value.
     *
     * @return A list of {@link Property Properties}.
     * @see com.inet.report.config.model.PropertyContainer#getProperties()
     */
    @Override
	@Nonnull
    public List<Property<?>> getProperties()
    {
    	// Returns the live list. Adding to it directly bypasses addProperty, so neither the key
    	// check nor setParent happens.
    	return properties;
    }

	/**
	 * Add a {@link Property} to this category.
	 *
	 * @param property The new property.
	 */
	public void addProperty( Property<?> property )
	{
	    // The key check runs only for properties that have a key and no tertiary validator.
	    // Properties without a key, or with a validator, are added without it.
	    if(property.getKey() != null && property.getTertiaryValidator() == null) {
            NullSafeStrings.validateUniqueKeys( property, this );
	    }
		// If checkKey throws, control never gets here, so a rejected property is neither
		// reparented nor added.
		property.setContext( this );
		properties.add( property );
	}

	/**
	 * Returns a description of what this category represents
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets a description of what this category represents
	 * @param description the description
	 */
	public void setDescription( String description )
	{
		this.description = description;
	}

	/**
	 * @param visibility the visibility level of this category
	 */
	public void setVisibility( int visibility )
	{
		this.visibility = visibility;
	}

	/**
	 * @return the visibility level of this category
	 */
	public int getVisibility()
	{
		return visibility;
	}

	/**
	 * @param visible flag for gui client properties
	 */
	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	/**
	 * @return flag for gui client properties
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * @param readonly flag for gui client properties
	 */
	public void setReadonly( boolean readonly )
	{
		this.readonly = readonly;
	}

	/**
	 * @return flag for gui client properties
	 */
	public boolean isReadonly()
	{
		return readonly;
	}

	/**
	 * Check if this category has some {@link Property} of {@link Property#getClass()} equals
	 * <code>type</code>.
	 *
	 * @param type Type to check for.
	 * @return <code>true</code> if matching Property was found.
	 */
	public boolean hasPropertyOfType( Class<? extends Property<?>> type )
	{
		for( Property<?> property : properties )
		{
			// This is an exact class match. Instances of subclasses of type do not count.
			if( property.getClass() == type )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * @return <code>true</code> if this category contains any required {@link Property}, a {@link PropertyMarker}
	 *         or a property with a required child.
	 */
	public boolean containsInput()
	{
		for( Property<?> property : properties )
		{
			// Only top-level properties are tested; nested required children count only through
			// hasRequiredChild. An empty category returns false.
			if( !property.isRequired() && !( property instanceof PropertyMarker ) && !property.hasRequiredChild() )
			{
				continue;
			}

			return true;
		}
		return false;
	}

	/**
     * Find a property by its key.
     *
     * @param string The key of the property
     * @return the property. May be <code>null</code>.
     */
    public Property<?> findProperty( String string )
    {
        for( Property<?> property : properties )
        {
            // Only top-level properties are searched, and the first match wins. Properties without
            // a key never match, so findProperty(null) returns null.
            if( property.getKey() != null && property.getKey().equals( string ) )
            {
                return property;
            }
        }
        return null;
    }

    /**
     * @return Subtitle as displayed on the configuration panels sidebar.
     */
    public String getSubtitle()
    {
    	return subtitle;
    }

	/**
	 * @param hint The hint of this category
	 */
	public void setHint( String hint )
	{
		this.hint = hint;
	}

	/**
	 * @return Hint for this category
	 */
	public String getHint()
	{
		return hint;
	}

	/**
	 * Set the tooltip for this category.
	 *
	 * @param tooltip The tooltip for this category.
	 */
	public void setTooltip( String tooltip )
	{
		this.tooltip = tooltip;
	}

	/**
	 * Returns the tooltip for this category.
	 *
	 * @return The tooltip for the category.
	 */
	public String getTooltip()
	{
		return tooltip;
	}
}
