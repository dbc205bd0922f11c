/*
 * Gathers what a client needs when it opens one comparison, keyed by the GUID handed to
 * AbstractData. A caller creates it with the GUID constructor and fills it through setters. Each
 * setter replaces its field with the given reference, so a field that is never set stays null.
 * Permissions are the exception: addPermission appends, and it filters each key through
 * SystemPermissionChecker, so the list holds only keys the current user passes. pageDiffs is the
 * only field with a getter.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

@JsonData
public class InitialData extends AbstractData {

  private List<UserSession> viewers;

  private Properties metaData;

  private boolean published;

  private OwnerData ownerData;

  private DocumentData firstDocument;

  private DocumentData secondDocument;

  private ArrayList<Page> firstPages;

  private ArrayList<Page> secondPages;

  private Progress progress;

  private String error;

  private String configurationid;

  private PageDiffs pageDiffs;

  private ViewOptionsData viewOptions;

  private ArrayList<CompareProfile> compareProfiles;

  private Set<String> supportedExtensions;

  private Contingent contingent;

  private ArrayList<VisibilitySetting> differenceVisibilities;

  /**
   * Starts as an empty list rather than null, so addPermission can append at once and a result
   * with no granted permission still carries an empty list.
   */
  private ArrayList<String> grantedPermissions = new ArrayList<>();

  private boolean configurationDefined;

  private TotalSize totalSize;

  private Properties settings;

  /**
   * Passes a null GUID to the superclass; because it is private, it can be reached only from this
   * class or by reflection.
   */
  private InitialData() {
    super( null );
  }

  public InitialData( GUID guid ) {
    super( guid );
  }

  public void setViewers( List<UserSession> viewers ) {
    this.viewers = viewers;
  }

  public void setMetaData( Properties metaData ) {
    this.metaData = metaData;
  }

  public void setPublished( boolean published ) {
    this.published = published;
  }

  public void setOwner( OwnerData ownerData ) {
    this.ownerData = ownerData;
  }

  public void setFirstDocument( DocumentData firstDocument ) {
    this.firstDocument = firstDocument;
  }

  public void setSecondDocument( DocumentData secondDocument ) {
    this.secondDocument = secondDocument;
  }

  /**
   * Stores the caller's list itself, so later changes the caller makes to it show up here; the
   * same holds for every collection setter.
   */
  public void setFirstPages( ArrayList<Page> firstPages ) {
    this.firstPages = firstPages;
  }

  public void setSecondPages( ArrayList<Page> secondPages ) {
    this.secondPages = secondPages;
  }

  public void setProgress( Progress progress ) {
    this.progress = progress;
  }

  public void setError( String error ) {
    this.error = error;
  }

  public void setPageDiffs( PageDiffs pageDiffs ) {
    this.pageDiffs = pageDiffs;
  }

  public void setCompareProfiles( ArrayList<CompareProfile> compareProfiles ) {
    this.compareProfiles = compareProfiles;
  }

  /**
   * @param viewOptions the viewOptions to set
   */
  public void setViewOptions( ViewOptionsData viewOptions )
  {
    this.viewOptions = viewOptions;
  }

  /**
   * @param supportedExtensions the supportedExtensions to set
   */
  public void setSupportedExtensions( Set<String> supportedExtensions )
  {
    this.supportedExtensions = supportedExtensions;
  }

  /**
   * @param contingent the contingent to set
   */
  public void setContingent( Contingent contingent )
  {
    this.contingent = contingent;
  }

  /**
   * @param configurationid the configurationid to set
   */
  public void setConfigurationid( String configurationid )
  {
    this.configurationid = configurationid;
  }

  /**
   * adds the key of the permission if the current user has access to it
   * @param permission the permission
   */
  public void addPermission( Permission permission )
  {
    // A denied permission adds nothing. A granted one added twice appears twice, because the list
    // does no duplicate check.
    if ( SystemPermissionChecker.checkAccess( permission ) )
    {
      grantedPermissions.add( permission.getKey() );
    }
  }

  /**
   * @param configurationDefined the configurationDefined to set
   */
  public void setConfigurationDefined( boolean configurationDefined )
  {
    this.configurationDefined = configurationDefined;
  }

  /**
   * @param totalSize the totalSize to set
   */
  public void setTotalSize( TotalSize totalSize ) {
    this.totalSize = totalSize;
  }

  /**
   * @param settings the settings to set
   */
  public void setSettings( Properties settings )
  {
    this.settings = settings;
  }

  /**
   * @param differenceVisibilities the differenceVisibilities to set
   */
  public void setDifferenceVisibilities( ArrayList<VisibilitySetting> differenceVisibilities )
  {
    this.differenceVisibilities = differenceVisibilities;
  }

  /**
   * @return the pageDiffs
   */
  public PageDiffs getPageDiffs()
  {
    // The only read access; it returns null until setPageDiffs has been called.
    return pageDiffs;
  }
}
