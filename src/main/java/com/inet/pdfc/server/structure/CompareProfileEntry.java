package com.inet.pdfc.server.structure;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * The compare profile entry used as transport object.
 */
@InternalApi
@JsonData
public class CompareProfileEntry
{

  private String name;

  private String description;

  private String guid;

  private boolean active;

  /**
   * Fields are not final so JSON deserialization can fill them after this constructor. With no
   * setters, Java code cannot change an entry once built.
   */
  @SuppressWarnings("unused")
  private CompareProfileEntry()
  {
    // for JSON deserialization
  }

  /**
   * @param name the name of the profile
   * @param description the description of the profile
   * @param guid the guid of the profile as string
   * @param active true if the profile is actually active
   */
  public CompareProfileEntry( String name, String description, String guid, boolean active )
  {
    // No argument is checked; a null name, description or guid is stored as given.
    this.name = name;
    this.description = description;
    this.guid = guid;
    this.active = active;
  }

  /**
   * @return the name of the profile
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the description of the profile
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @return the guid of the profile as string
   */
  public String getGuid()
  {
    return guid;
  }

  /**
   * @return true if the profile is actually active
   */
  public boolean isActive()
  {
    return active;
  }

}
