package com.inet.report.config.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A section with a unique key.
 *
 */
public class Section implements Serializable {

	/**
	 * Reachable only through reflection. The categories list is still initialized by its field
	 * initializer.
	 */
	@SuppressWarnings("unused")
	private Section()
	{
		// Empty private constructor
	}

	private List<Category> categories = new ArrayList<Category>();
	private String key;
	@SuppressWarnings("unused")
	private String label;

	/**
	 * @param key an unique key for this section
	 */
	public Section( String key )
	{
		this.key = key;
	}

	/**
	 * Add a category to this section.
	 *
	 * @param category The category to add.
	 */
	public void addCategory( Category category )
	{
		categories.add( category );
	}

	/**
	 * Return a list of all contained categories.
	 *
	 * @return The list.
	 */
	public List<Category> getCategories()
	{
		// Returns the live list. copy() appends to the new section through it.
		return categories;
	}

	/**
	 * Find a category in this section.
	 *
	 * @param categoryKey the category key to find
	 * @return Category or <code>null</code>
	 */
	public Category findCategory( String categoryKey )
	{
		if( categoryKey == null )
		{
			return null;
		}

		for( Category category : categories )
		{
			// The first category with an equal key wins. Categories whose key is null never match.
			if( categoryKey.equals( category.getKey() ) )
			{
				return category;
			}
		}
		return null;
	}

	/**
	 * Return the label of the section.
	 *
	 * @return The label of the section.
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Set the label of this section.
	 *
	 * @param label The new label.
	 */
	public void setLabel( String label )
	{
		this.label = label;
	}

	/**
	 * Categories are copied without their properties and without labels, and the section label is
	 * not copied. A labelled section, or one with labelled categories, is therefore not equal to
	 * its copy.
	 */
	public Section copy()
	{
		Section copy = new Section( key );
		for( Category category : getCategories() )
		{
			copy.getCategories().add( category.copy() );
		}
		return copy;
	}

	/**
	 * @return the key
	 */
	public String getKey()
	{
		return key;
	}

	/**
	 * The key takes no part in hash or equality: two sections with different keys but equal
	 * categories and label are equal. The hash also changes whenever the categories list is
	 * modified.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((categories == null) ? 0 : categories.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( getClass() != obj.getClass() )
			return false;
		Section other = (Section) obj;
		if( categories == null )
		{
			if( other.categories != null )
				return false;
		}
		else if( !categories.equals( other.categories ) )
			return false;
		if( label == null )
		{
			if( other.label != null )
				return false;
		}
		else if( !label.equals( other.label ) )
			return false;
		return true;
	}
}
