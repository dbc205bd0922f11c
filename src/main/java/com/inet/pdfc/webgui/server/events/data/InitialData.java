package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The main data container for a comparison
 */
@JsonData
public class InitialData extends AbstractData
{

  private List<UserSession> viewers;

  private Properties metaData;

  private ComparePersistence.PUBLICATION_MODE publishing;

  private String publishingLabel;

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
   * Initialized so the list is never null and addPermission can append without a check. The list
   * only grows.
   */
  private ArrayList<String> grantedPermissions = new ArrayList<>();

  private boolean configurationDefined;

  private TotalSize totalSize;

  private Properties settings;

  private PageRangeData pageRangeData;

  /**
   * Constructor for JSON
   */
  private InitialData()
  {
    // The no-argument constructor exists only for JSON deserialization and passes a null session
    // GUID.
    super( null );
  }

  /**
   * @param sessionGUID the guid of the server session
   */
  public InitialData( GUID sessionGUID )
  {
    super( sessionGUID );
  }

  /**
   * @param viewers the sessions of all viewers
   */
  public void setViewers( List<UserSession> viewers )
  {
    // Like every setter here, this stores the given reference without copying it, and null is
    // stored as given.
    this.viewers = viewers;
  }

  /**
   * @param metaData the metaData to set
   */
  public void setMetaData( Properties metaData )
  {
    this.metaData = metaData;
  }

  /**
   * @param publishing the publication mode of the configuration
   */
  public void setPublishing( ComparePersistence.PUBLICATION_MODE publishing )
  {
    this.publishing = publishing;
  }

  /**
   * @param ownerData the ownerData
   */
  public void setOwner( OwnerData ownerData )
  {
    this.ownerData = ownerData;
  }

  /**
   * @param firstDocument the first document to set
   */
  public void setFirstDocument( DocumentData firstDocument )
  {
    this.firstDocument = firstDocument;
  }

  /**
   * @param secondDocument the second document to set
   */
  public void setSecondDocument( DocumentData secondDocument )
  {
    this.secondDocument = secondDocument;
  }

  /**
   * @param firstPages the firstPages to set
   */
  public void setFirstPages( ArrayList<Page> firstPages )
  {
    this.firstPages = firstPages;
  }

  /**
   * @param secondPages the secondPages to set
   */
  public void setSecondPages( ArrayList<Page> secondPages )
  {
    this.secondPages = secondPages;
  }

  /**
   * @param progress the progress to set
   */
  public void setProgress( Progress progress )
  {
    this.progress = progress;
  }

  /**
   * @param error the error to set
   */
  public void setError( String error )
  {
    this.error = error;
  }

  /**
   * @param pageDiffs the pageDiffs to set
   */
  public void setPageDiffs( PageDiffs pageDiffs )
  {
    this.pageDiffs = pageDiffs;
  }

  /**
   * @param compareProfiles {@link ArrayList} of {@link CompareProfile CompareProfiles}
   */
  public void setCompareProfiles( ArrayList<CompareProfile> compareProfiles )
  {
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
   * Add a permission to granted permissions. If the current session does not have the granted permission, it is not added.
   * 
   * @param permission the permission to add
   */
  public void addPermission( Permission permission )
  {
    // The check runs against the calling thread's session at call time, so only permissions that
    // session holds reach the client, as keys. Adding the same permission twice adds its key
    // twice.
    if( SystemPermissionChecker.checkAccess( permission ) )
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
   * Set information about total size of the files.
   * 
   * @param totalSize the totalSize to set
   */
  public void setTotalSize( TotalSize totalSize )
  {
    this.totalSize = totalSize;
  }

  /**
   * Set information of previous settings of the diff.
   * 
   * @param settings the settings to set
   */
  public void setSettings( Properties settings )
  {
    this.settings = settings;
  }

  /**
   * @param pageRangeData the page range data to set
   */
  public void setPageRangeData( PageRangeData pageRangeData )
  {
    this.pageRangeData = pageRangeData;
  }

  /**
   * @param differenceVisibilities the difference visibilities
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
    return pageDiffs;
  }

  /**
   * Set the label to display a comprehensible description about the diff.
   *
   * @param publishingLabel the publishingLabel to set
   */
  public void setPublishingLabel( String publishingLabel )
  {
    // Set independently of the publication mode. The two values are not checked against each
    // other.
    this.publishingLabel = publishingLabel;
  }
}
