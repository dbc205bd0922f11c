package com.inet.pdfc.webgui.server.events.data;

import static com.inet.pdfc.webgui.PDFCWebGuiServerPlugin.MSG_SERVER;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence.UserOrGroup;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * A data structure for one profile. Mostly used in a list to display a list of profiles.
 */
@JsonData
public class CompareProfile
{

  /**
   * The group name of the predefined profiles
   */
  static final String GROUP_PROVIDED = "provided";

  /**
   * The group name of a published profile by another user.
   */
  static final String GROUP_SHARED = "shared";

  /**
   * The group name of own profiles
   */
  static final String GROUP_OWN = "own";

  private int scope; // 1=public, 2=user, 4=other scopes

  private String id;

  private String name;

  private String sourceDefaultProfileId;

  private String profileGroup;

  private boolean centrallyManaged;

  private String description;

  private GUID userID;

  private boolean editable;

  private boolean global;

  private String publishingLabel;

  private boolean hasProblems;

  /**
   * @param id The persistence id of the profile
   * @param name The name of the profile
   * @param description A description about the content of the profile
   * @param userID The user who owns that profile
   * @param global {@code true} if the profile is visible by all other users. Otherwise only the by {@link #userID} defined user can see this profile.
   */
  public CompareProfile( int scope, String id, String name, String description, GUID userID, boolean editable, boolean global, String publishingLabel,
                         boolean hasProblems )
  {
    this.scope = scope;
    this.id = id;
    this.name = name;
    this.description = description;
    this.userID = userID;
    this.editable = editable;
    this.global = global;
    this.publishingLabel = publishingLabel;
    this.hasProblems = hasProblems;
  }

  /**
   * @return the id, see {@link #CompareProfile(int, String, String, String, GUID, boolean, boolean, String, boolean)}
   */
  public String getId()
  {
    return id;
  }

  /**
   * @return the name, see {@link #CompareProfile(int, String, String, String, GUID, boolean, boolean, String, boolean)}
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the global, see {@link #CompareProfile(int, String, String, String, GUID, boolean, boolean, String, boolean)}
   */
  public boolean isGlobal()
  {
    return global;
  }

  /**
   * @return the scope, see {@link #CompareProfile(int, String, String, String, GUID, boolean, boolean, String, boolean)}
   */
  public int getScope()
  {
    return scope;
  }

  /**
   * @return the publishingLabel, see {@link #CompareProfile(int, String, String, String, GUID, boolean, boolean, String, boolean)}
   */
  public String getPublishingLabel()
  {
    return publishingLabel;
  }

  /**
   * Convert a {@link ProfilePersistence} object into a {@link CompareProfile} object.
   *
   * @param profile the profile to convert
   * @param hasPublishAccess true if current session has permission to publish settings
   * @param locale language-specific locale
   * @return the converted object
   */
  public static CompareProfile convert( ProfilePersistence profile, boolean hasPublishAccess, Locale locale )
  {
    // Set when the current user is the publisher. Such a profile is then reported with user scope
    // and is editable.
    boolean isPublishedToSelf = false;
    String publishingLabel = "";
    ProfilePersistence.SCOPE scope = profile.getScope();
    if( scope == ProfilePersistence.SCOPE.PUBLIC )
    {
      UserManager um = UserManager.getInstance();
      GUID publisherId = profile.getOwnerID();
      Set<UserOrGroup> publishing = profile.getPublishing();
      // The owner ID must be non-null for public profiles, because equals is called on it.
      if( !publisherId.equals( um.getCurrentUserAccountID() ) )
      {
        // For another user's profile, the label is built unless the profile is published only to
        // the all-users group and the session lacks publish access. An empty label later marks the
        // profile as centrally managed.
        if( publishing.size() > 1 || !publishing.contains( new UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) ) || hasPublishAccess )
        {
          // published not only to all users, or the current user has publish access
          UserAccount userAccount = um.getUserAccount( publisherId );
          String publisher;
          if( userAccount != null )
          {
            publisher = userAccount.getDisplayName();
          }
          else
          {
            // Fallback when the publisher's account no longer exists.
            publisher = MSG_SERVER.getMsg( "pdfc.published.by.unknown" );
          }
          publishingLabel = MSG_SERVER.getMsg( "pdfc.published.by", publisher );
        }
      }
      else
      {
        // publisher is current user
        isPublishedToSelf = true;
        Iterator<UserOrGroup> it = publishing.iterator();
        // An empty publishing set leaves the label empty, but the profile still counts as
        // published to self.
        if( it.hasNext() )
        {
          if( publishing.size() == 1 )
          {
            // convert: 'Published to "publishee"
            UserOrGroup publishedUserOrGroup = publishing.iterator().next();
            String displayName;
            if( publishedUserOrGroup.getType() == Type.user )
            {
              UserAccount userAccount = um.getUserAccount( publishedUserOrGroup.getId() );
              if( userAccount != null )
              {
                displayName = userAccount.getDisplayName();
              }
              else
              {
                // user was deleted
                displayName = MSG_SERVER.getMsg( "pdfc.published.custom.deleted.user" );
              }
            }
            else
            {
              UserGroupInfo group = UserGroupManager.getInstance().getGroup( publishedUserOrGroup.getId() );
              if( group != null )
              {
                displayName = group.getDisplayName();
              }
              else
              {
                // group was deleted
                displayName = MSG_SERVER.getMsg( "pdfc.published.custom.deleted.group" );
              }
            }
            publishingLabel = MSG_SERVER.getMsg( "pdfc.published.custom", displayName );
          }
          else
          {
            // convert: 'Published to 3 groups and 1 user'
            long users = 0;
            long groups = 0;
            while( it.hasNext() )
            {
              if( it.next().getType() == Type.group )
              {
                groups++;
              }
              else
              {
                users++;
              }
            }
            // Key selection example: 1 user and 3 groups gives
            // "pdfc.published.custom.single.multi" with the arguments "1" and "3".
            String usersText = users == 0 ? "none" : users == 1 ? "single" : "multi";
            String groupsText = groups == 0 ? "none" : groups == 1 ? "single" : "multi";
            publishingLabel = MSG_SERVER.getMsg( "pdfc.published.custom." + usersText + "." + groupsText, Long.toString( users ), Long.toString( groups ) );
          }
        }
      }
    }
    String id = profile.getGUID().toString();
    String name = profile.getName( locale );
    String description = profile.getDescription( locale, true );
    GUID userID = profile.getOwnerID();

    // Only the reported scope changes. The group decision below still uses the original scope.
    ProfilePersistence.SCOPE curScope = scope;
    if( isPublishedToSelf )
    {
      curScope = ProfilePersistence.SCOPE.USER;
    }

    boolean hasProblems = profile.hasProblems();

    CompareProfile result;
    // Scope codes are 1 public, 2 user and 4 any other. Public profiles are editable only with
    // publish access or when published by the current user. Other scopes drop the label.
    switch( curScope )
    {
      case USER:
        result = new CompareProfile( 2, id, name, description, userID, true, false, publishingLabel, hasProblems );
        break;
      case PUBLIC:
        result = new CompareProfile( 1, id, name, description, userID, hasPublishAccess || isPublishedToSelf, true, publishingLabel, hasProblems );
        break;
      default:
        // all other scopes
        result = new CompareProfile( 4, id, name, description, userID, true, true, "", hasProblems );
        break;
    }

    // The source default profile id is read only for user-scope profiles. A non-null value puts
    // the profile into the provided group.
    if( scope == ProfilePersistence.SCOPE.USER )
    {
      result.sourceDefaultProfileId = profile.getMetaValue( "sourceDefaultProfileId" );
    }

    // fill profile group information
    if( scope == ProfilePersistence.SCOPE.DEFAULT || result.sourceDefaultProfileId != null )
    {
      result.profileGroup = CompareProfile.GROUP_PROVIDED;
    }
    else
    {
      // Order matters. Provided wins first. Then a public profile of another user without a label
      // is centrally managed, and one with a label is shared. Everything else, including
      // self-published profiles, is own.
      if( scope == ProfilePersistence.SCOPE.PUBLIC && !isPublishedToSelf && publishingLabel.isEmpty() )
      {
        result.profileGroup = CompareProfile.GROUP_PROVIDED;
        result.centrallyManaged = true;
      }
      else if( scope == ProfilePersistence.SCOPE.PUBLIC && !isPublishedToSelf )
      {
        result.profileGroup = CompareProfile.GROUP_SHARED;
      }
      else
      {
        result.profileGroup = CompareProfile.GROUP_OWN;
      }
    }

    return result;
  }
}
