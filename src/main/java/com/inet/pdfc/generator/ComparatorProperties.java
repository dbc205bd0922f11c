package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A class for sending properties to the generator. See Comaparerproperty and classes that implement
 * ProfileDataGenerator.
 */
@JsonData
@InternalApi
public class ComparatorProperties implements Serializable {
  /**
   * Only explicitly set values are stored. A missing key falls back to the default of its enum
   * constant.
   */
  private Map<ComparatorProperty, String> properties = new HashMap<ComparatorProperty, String>();

  /**
   * Set a property for comparer.
   *
   * @param key is required.
   * @param value optional.
   *
   * @throws IllegalArgumentException key is missing or value doesn't match.
   */
  public void setComparerProperty(@Nonnull ComparatorProperty key, @Nonnull String value)
      throws IllegalArgumentException {
    if (key == null) {
      throw new IllegalArgumentException("The property key must not be null");
    }
    // The three flag properties accept only "true" or "false", ignoring case. Other keys accept
    // any value.
    switch (key) {
      case createHighlightData:
      case createImages:
      case createTextSelectionData:
        // The check is case-insensitive but the value is stored as given, e.g. "TRUE".
        // Boolean.valueOf also reads that as true.
        if (value == null || !(Boolean.TRUE.toString().equals(value.toLowerCase())
            || Boolean.FALSE.toString().equals(value.toLowerCase()))) {
          throw new IllegalArgumentException("A boolean value is required for property " + key.name());
        }
        break;
      default:
        break;
    }

    // A null value removes the key and restores the default. This is reachable only for keys not
    // checked above.
    if (value != null) {
      properties.put(key, value);
    } else {
      properties.remove(key);
    }
  }

  /**
   * Get the property for the key.
   *
   * @param key to request.
   * @return the property value or the default value if there is no set value.
   */
  @Nonnull
  public String getProperty(@Nonnull ComparatorProperty key) {
    String val = properties.get(key);
    // Never null, because every ComparatorProperty has a non-null default.
    return val != null ? val : key.getDefault();
  }

  /**
   * Get the property createImages as boolean.
   *
   * @return the boolean value of the property.
   */
  public boolean isCreateImages() {
    // Boolean.valueOf ignores case, so "TRUE" and "true" both give true.
    return Boolean.valueOf(getProperty(ComparatorProperty.createImages));
  }

  /**
   * Get the property createTextSelectionData as boolean.
   *
   * @return the boolean value of the property.
   */
  public boolean isCreateTextSelectionData() {
    return Boolean.valueOf(getProperty(ComparatorProperty.createTextSelectionData));
  }

  /**
   * Get the property createHighlightData as boolean.
   *
   * @return the boolean value of the property.
   */
  public boolean isCreateHighlightData() {
    return Boolean.valueOf(getProperty(ComparatorProperty.createHighlightData));
  }

}
