package com.inet.pdfc.server.dashboard;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.AbstractDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserObserver;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dashboard widget, which shows the amount of used disk space by users (overall).
 */
public class DiskSpaceUsageWidget extends AbstractDashboardWidget implements UserObserver {

  /**
   * Guarded by its own monitor. observedUserIDs is guarded by the same lock.
   */
  private final Map<ClientWidgetKey, DashboardWidgetDefinition> widgetDefinitions = new HashMap<>();

  /**
   * Users this widget is registered with as observer, so that unregister removes exactly these.
   */
  private final Set<GUID> observedUserIDs = new HashSet<>();

  /**
   * Constructor
   */
  public DiskSpaceUsageWidget() {
    super("pdfc.dashboard.widget.diskSpaceUsage", PDFCServerPlugin.MSG, "pdfc.dashboard.widget.diskSpaceUsage.");
  }

  @Nonnull
  @Override
  public String getCategory() {
    return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.category");
  }

  @Nonnull
  @Override
  public String getDisplayName() {
    return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.diskSpaceUsage.title");
  }

  @Nonnull
  @Override
  public String getDescription() {
    return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.diskSpaceUsage.description");
  }

  @Override
  public URL getIcon() {
    return getClass().getResource("pdfc_diskusage.svg");
  }

  /**
   * The widget is only available with the system permission {@code CONFIGURATION} and if the file persistence is used.
   *
   * @return <code>true</code> if the widget is available, <code>false</code> if it is not available
   */
  @Override
  public boolean isAvailable() {
    return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION) && Persistence.isFilePersistence();
  }

  /**
   * Registers a client widget. With the first registered widget, observers are added for all managed users.
   * The current values are sent to the new widget.
   *
   * @param clientID               The dashboardID and the key of the panel
   * @param dashboardWidgetDefinition Dashboard ID, key of the panel and settings of the widget
   */
  @Override
  public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition dashboardWidgetDefinition) {
    ClientWidgetKey widgetKey = new ClientWidgetKey(clientID, dashboardWidgetDefinition.getID());
    synchronized (widgetDefinitions) {
      widgetDefinitions.put(widgetKey, dashboardWidgetDefinition);
      // Observers for all managed users are added only with the first widget. Users added later
      // are picked up in refreshValues.
      if (widgetDefinitions.size() == 1) {
        UserPersistenceManager userPersistenceManager =
            ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
        for (GUID managedUserID : userPersistenceManager.getManagedUserIDs()) {
          userPersistenceManager.addObserver(managedUserID, this);
          observedUserIDs.add(managedUserID);
        }
      }
    }

    // Only the new widget receives values here. Existing widgets are refreshed by observer
    // callbacks.
    refreshValues(Collections.singletonMap(widgetKey, dashboardWidgetDefinition));
  }

  /**
   * Unregisters a client widget. When no widget remains, all user observers are removed.
   *
   * @param clientID               The dashboardID and the key of the panel
   * @param dashboardWidgetDefinition Dashboard ID, key of the panel and settings of the widget
   */
  @Override
  public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition dashboardWidgetDefinition) {
    synchronized (widgetDefinitions) {
      ClientWidgetKey clientKeys = new ClientWidgetKey(clientID, dashboardWidgetDefinition.getID());
      widgetDefinitions.remove(clientKeys);
      // When the last widget is gone, all observers are removed and the set is cleared, so the
      // next first registration starts from scratch.
      if (widgetDefinitions.isEmpty()) {
        UserPersistenceManager userPersistenceManager =
            ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
        for (GUID observedUserID : observedUserIDs) {
          userPersistenceManager.removeObserver(observedUserID, this);
        }
        observedUserIDs.clear();
      }
    }
  }

  @Nonnull
  @Override
  protected String getDefaultLabel(@Nonnull Map<String, Object> settings) {
    return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.diskSpaceUsage.title");
  }

  @Nullable
  @Override
  protected List<UnitConfigProperty.Unit> getUnits() {
    return List.of(new UnitConfigProperty.Unit(1.0D, "MB"), // values are sent in MB
                   new UnitConfigProperty.Unit(0.0009765625, "GB"), // 1/1024
                   new UnitConfigProperty.Unit(9.5367431640625E-7D, "TB")); // 1/1024/1024
  }

  @Nonnull
  @Override
  protected List<String> getRepresentations() {
    List<String> representations = super.getRepresentations();
    // The line representation is not offered for this widget.
    representations.remove("line");
    return representations;
  }

  @Override
  protected void appendSetting(@Nonnull UIBuilder arg0) {
    // no additional settings
  }

  @Nonnull
  @Override
  public UIBuilder getSettingsUI() {
    UIBuilder result = super.getSettingsUI();
    UIGroup datasets = result.group("datasets");
    // The top-x setting only matters for the multi-value charts bar, doughnut and pie, so it is
    // hidden otherwise.
    datasets
        .visibleWhen("representation", UIConditionOperator.EQ, "bar")
        .or("representation", UIConditionOperator.EQ, "doughnut")
        .or("representation", UIConditionOperator.EQ, "pie");
    datasets.input().fixedNumber("topx");
    result.defaultValue("topx", 10);
    return result;
  }

  private String displayNameOf(GUID guid) {
    UserAccount userAccount = UserManager.getRecoveryEnabledInstance().getUserAccount(guid);
    // Accounts that cannot be found are shown by their GUID.
    return userAccount != null ? userAccount.getDisplayName() : guid.toString();
  }

  /**
   * Computes the disk space usage in the common pool and sends it to the given widgets.
   * Observers are added for managed users that are not observed yet.
   *
   * @param missingValues the widgets to send the values to
   */
  protected void refreshValues(Map<ClientWidgetKey, DashboardWidgetDefinition> missingValues) {
    // register and the observer callbacks return without waiting. Each call submits its own task,
    // and tasks are not merged.
    ForkJoinPool.commonPool().execute(() -> {
      // Only file persistence is supported, so in other modes nothing is sent and widgets keep
      // their last state.
      if (!Persistence.isFilePersistence()) {
        // just nothing to show in these modes
        return;
      }

      UserPersistenceManager userPersistenceManager =
          ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
      Map<GUID, Long> usageByUser = new HashMap<>();
      for (GUID userID : userPersistenceManager.getManagedUserIDs()) {
        UserContingent userContingent = userPersistenceManager.getUserContingent(userID);
        long usedBytes = userContingent.getUsedHardDiskSpace();
        // Users with zero usage are left out, so they do not appear in charts or count toward
        // topx.
        if (usedBytes > 0) {
          usageByUser.put(userID, usedBytes);
        }
      }
      long totalUsedBytes = usageByUser.values().stream().mapToLong(Long::longValue).sum();
      Map<ClientWidgetKey, DashboardWidgetDefinition> widgetDefinitions;
      synchronized (this.widgetDefinitions) {
        widgetDefinitions = new HashMap<>(missingValues);
        // Check whether we need to add missing user observers:
        for (GUID managedUserID : userPersistenceManager.getManagedUserIDs()) {
          if (observedUserIDs.add(managedUserID)) {
            // User id was missing and is added now to observer list -> add user persistence observer
            userPersistenceManager.addObserver(managedUserID, this);
          }
        }
      }

      // Sorted by usage, largest first, which the top-x split below relies on.
      List<Map.Entry<GUID, Long>> sorted = usageByUser.entrySet()
          .stream()
          .sorted((o1, o2) -> Long.compare(o2.getValue(), o1.getValue()))
          .collect(Collectors.toList());

      for (var clientWidgetEntry : widgetDefinitions.entrySet()) {
        // compute user stuff per widget as we use different representations
        String representation =
            (String)clientWidgetEntry.getValue().getSettings().getOrDefault("representation", "value");
        if (!isMultiValueRepresentation(representation)) {
          // Total in MB rounded to two decimals, e.g. 1234567 bytes → 1.18.
          sendValue(clientWidgetEntry.getKey(), Math.round(100 * (totalUsedBytes / 1024.0 / 1024.0)) / 100.0,
                    () -> formatBytes(totalUsedBytes), clientWidgetEntry.getValue().getSettings());
        } else {
          // Falls back to 25 when unset, although the settings UI proposes 10.
          int topx = (Integer)clientWidgetEntry.getValue().getSettings().getOrDefault("topx", 25);
          List<String> userNames = new ArrayList<>();
          List<Long> usageBytes = new ArrayList<>();
          // topx rows in total: the topx - 1 largest users plus one "rest" row. For example, topx
          // 10 with 15 users gives 9 users and the sum of 6. topx ≤ 0 or fewer users lists
          // everyone.
          if (topx > 0 && sorted.size() > topx) {
            // take the topx entries and aggregate the rest
            for (int i = 0; i < topx - 1; i++) {
              Map.Entry<GUID, Long> userEntry = sorted.get(i);
              userNames.add(displayNameOf(userEntry.getKey()));
              usageBytes.add(userEntry.getValue());
            }
            long restUsage = 0;
            for (int i = topx - 1; i < sorted.size(); i++) {
              Map.Entry<GUID, Long> userEntry = sorted.get(i);
              restUsage += userEntry.getValue();
            }
            userNames.add(PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.diskSpaceUsage.rest"));
            usageBytes.add(restUsage);
          } else {
            for (var userEntry : sorted) {
              userNames.add(displayNameOf(userEntry.getKey()));
              usageBytes.add(userEntry.getValue());
            }
          }
          ArrayList<String> finalUserNames = new ArrayList<>(userNames);
          List<Long> finalValues = new ArrayList<>(usageBytes);
          // One unit for all rows, chosen from the largest value, so rows are comparable. An empty
          // list gives 0 and so "Byte".
          UnitScale unitScale = scaleFor(finalValues.stream()
              .mapToLong(Long::longValue)
              .max()
              .orElse(0));
          // Tables get the unit inside each value. Charts get bare numbers and use the value
          // format for the unit.
          boolean formatValue = "table".equals(representation);
          super.sendValues(clientWidgetEntry.getKey(), () -> {
            MultiValue multiValue = new MultiValue();
            multiValue.setValueFormat("{value} " + unitScale.suffix());
            multiValue.addRow(PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.diskSpaceUsage.title"), null);
            for (int i = 0; i < finalUserNames.size(); i++) {
              multiValue.addName(finalUserNames.get(i));
              long userUsage = finalValues.get(i);
              if (formatValue) {
                // For example, 3221225472 bytes on the GB scale gives "3.0 GB".
                multiValue.addValue(Math.round(100 * (userUsage / unitScale.divisor())) / 100.0 + " " + unitScale.suffix());
              } else {
                multiValue.addValue(Math.round(100 * (userUsage / unitScale.divisor())) / 100.0);
              }
            }
            return multiValue;
          }, clientWidgetEntry.getValue().getSettings());
        }
      }
    });
  }

  /**
   * Selects a unit such that {@code bytes} ends up at most about 512 of that unit.
   *
   * @param bytes the reference value in bytes
   * @return the unit scale for the given value
   */
  @Nonnull
  private static UnitScale scaleFor(long bytes) {
    long scaled = bytes;
    int unitIndex = 0;
    // Shifts by 10 bits while above 512. 600 bytes → KB (0.59 KB), and 1000000 bytes → MB (0.95
    // MB). Four or more shifts give TB. Zero or negative input stays "Byte".
    while (scaled > 512) {
      scaled >>= 10;
      unitIndex++;
    }
    return switch (unitIndex) {
      case 0  -> new UnitScale("Byte", 1.0);
      case 1  -> new UnitScale("KB", 1024.0);
      case 2  -> new UnitScale("MB", 1024.0 * 1024.0);
      case 3  -> new UnitScale("GB", 1024.0 * 1024.0 * 1024.0);
      default -> new UnitScale("TB", 1024.0 * 1024.0 * 1024.0 * 1024.0);
    };
  }

  /** Unit and factor used to convert a byte value into the displayed value. */
  private record UnitScale(@Nonnull String suffix, double divisor) {
  }

  /**
   * Formats a byte count with an automatically selected unit (Byte, KB, MB, GB, TB).
   *
   * @param byteSize the size in bytes
   * @return the formatted string
   */
  private String formatBytes(long byteSize) {
    UnitScale unitScale = scaleFor(byteSize);
    NumberFormat format = DecimalFormat.getInstance(ClientLocale.getThreadLocale());
    // Byte values show no fraction and other units at most two digits. For example, 1536 → "1.5
    // KB", with the separator following the client locale.
    format.setMaximumFractionDigits(unitScale.divisor() == 1.0D ? 0 : 2);
    format.setMinimumFractionDigits(0);
    // Grouping is off so large values stay a plain number, e.g. "2048 TB".
    format.setGroupingUsed(false);
    return format.format(byteSize / unitScale.divisor()) + " " + unitScale.suffix();
  }

  /**
   * This method is called, if a configuration is changed, create or deleted.
   *
   * @param guid ID of changed profile
   */
  @Override
  public void configurationChanged(GUID guid) {
    // not required
  }

  /**
   * This method is called, if a configuration is published.
   *
   * @param guid ID of changed profile
   */
  @Override
  public void configurationPublished(GUID guid) {
    // not required
  }

  /**
   * Called if the comparison changes in his parameter or result files for other changes.
   *
   * @param comparePersistence changed configuration
   */
  @Override
  public void comparisonModified(ComparePersistence comparePersistence) {
    Map<ClientWidgetKey, DashboardWidgetDefinition> dashboardWidgetDefinitions;
    synchronized (widgetDefinitions) {
      dashboardWidgetDefinitions = new HashMap<>(widgetDefinitions);
    }
    // Any comparison change recomputes usage of all managed users for every registered widget.
    if (!dashboardWidgetDefinitions.isEmpty()) {
      // we have registered clients, we should update all of them.
      refreshValues(dashboardWidgetDefinitions);
    }
  }

  /**
   * Called if the contingent changes.
   *
   * @param contingent changed contingent
   */
  @Override
  public void contingentChanged(UserContingent contingent) {
    Map<ClientWidgetKey, DashboardWidgetDefinition> dashboardWidgetDefinitions;
    synchronized (widgetDefinitions) {
      dashboardWidgetDefinitions = new HashMap<>(widgetDefinitions);
    }
    // Same full refresh as for comparison changes, regardless of which user's contingent changed.
    if (!dashboardWidgetDefinitions.isEmpty()) {
      // we have registered clients, we should update all of them.
      refreshValues(dashboardWidgetDefinitions);
    }
  }
}
