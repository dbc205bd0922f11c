package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Data with the list of profiles and the ID of the modified profile
 */
@JsonData
public class CompareProfileData
{

  /**
   * List of profiles
   */
  private ArrayList<CompareProfile> compareProfiles;

  /**
   * ID of the modified profile
   */
  private String modifiedProfileID;

  /**
   * Used only for JSON deserialization. Both fields stay null until filled.
   */
  private CompareProfileData()
  {
    // for json
  }

  /**
   * @param compareProfiles the list of profiles
   * @param modifiedProfileID the ID of the modified profile
   */
  public CompareProfileData( ArrayList<CompareProfile> compareProfiles, String modifiedProfileID )
  {
    // The list is kept by reference, so later changes to it show up here.
    this.compareProfiles = compareProfiles;
    this.modifiedProfileID = modifiedProfileID;
  }

  /**
   * @return the compareProfiles
   */
  public ArrayList<CompareProfile> getCompareProfiles()
  {
    return compareProfiles;
  }
}
