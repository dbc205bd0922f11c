/*
 * Derives, for a stored comparison, the page ranges of its first and second documents and holds
 * them as JSON data. The constructor reads the comparison's own profile. If that is missing or
 * fails to load, it looks up the current user's stored profile named by the "configuration.guid"
 * meta property. Both arrays are then built by getRanges from that one profile, and load errors
 * are logged at debug level and never thrown.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.util.FilterUtils;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

@JsonData
public class PageRangeData
{
  private int[][] pageRangeFirst = null;

  private int[][] pageRangeSecond = null;

  private PageRangeData(){
  }

  /**
   * A null persistence leaves both arrays null.
   */
  public PageRangeData( ComparePersistence p){
    if (p != null) {
      DefaultProfile profile = null;
      try {
        profile = p.getProfile();
      } catch (IOException e) {
        PDFCCore.LOGGER_CORE.debug(e);
      }

      // Also reached when getProfile threw, since the caught exception only leaves profile null.
      if (profile == null) {
        String guid = p.getMetaProperty("configuration.guid");
        if (guid != null && !guid.isEmpty()) {
          GUID ownerID = UserManager.getInstance().getCurrentUserAccountID();
          try {
            ProfilePersistence profilePersistence = ServerPluginManager.getInstance()
                .getSingleInstance(ProfilePersistenceManager.class)
                .getProfile(ownerID, GUID.valueOf(guid));
            if (profilePersistence != null) {
              profile = profilePersistence.getProfile();
            }
          } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            PDFCCore.LOGGER_CORE.debug(e);
          }
        }
      }

      pageRangeFirst = getRanges(profile, true);
      pageRangeSecond = getRanges(profile, false);
    }
  }

  @Nullable
  private int[][] getRanges(IProfile profile, boolean first) {
    List<Pair<Integer>> range = FilterUtils.getPageRange(profile, first);
    // The single pair (0, -1) yields null instead of an array.
    if (range.size() == 1 && range.get(0).get(true) == 0 && range.get(0).get(false) == -1) {
      return null;
    } else {
      // Each pair becomes {get(true), get(false)}, so pairs (1,3) and (5,5) give {{1,3},{5,5}}.
      List<int[]> collect = range.stream()
          .map((s) -> new int[] { s.get(true), s.get(false) })
          .collect(Collectors.toList());
      return collect.toArray(new int[range.size()][]);
    }

  }
}
