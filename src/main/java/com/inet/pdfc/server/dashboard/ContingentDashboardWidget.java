package com.inet.pdfc.server.dashboard;

import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserObserver;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Single-value widget showing the current user's comparison count or used storage against that
 * user's quota. One user observer is kept per account for as long as at least one widget of that
 * account is registered.
 */
public class ContingentDashboardWidget extends AbstractSingleValueDashboardWidget implements UserObserver {

  /**
   * The account is captured at registration because refreshes run on a pool thread without the
   * requesting user. A null account makes the widget show "not available".
   */
  private record WidgetState(GUID accountID, DashboardWidgetDefinition definition) {
  }

  @Nonnull
  private final Map<ClientWidgetKey, WidgetState> widgets = new HashMap<>();

  @Nonnull
  private final Object refreshLock = new Object();

  /**
   * True while a drain task is queued or running. Guarded by refreshLock, together with
   * refreshPending.
   */
  private boolean refreshScheduled;

  /**
   * True when another refresh pass was requested after the last pass took its snapshot.
   */
  private boolean refreshPending;

  /**
   * Creates a new instance of the contingent dashboard widget.
   */
  public ContingentDashboardWidget() {
    super("pdfc.dashboard.widget.contingent", WidgetsUtils.MSG, "pdfc.dashboard.widget.contingent.");
  }

  @Nonnull
  @Override
  public String getCategory() {
    return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.category");
  }

  @Nonnull
  @Override
  public String getDisplayName() {
    return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.contingent.title");
  }

  @Nonnull
  @Override
  public String getDescription() {
    return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.contingent.description");
  }

  @Override
  public URL getIcon() {
    return getClass().getResource("pdfc_kontingent.svg");
  }

  @Nonnull
  @Override
  protected String getDefaultLabel(@Nonnull Map<String, Object> settings) {
    return "storage".equals(getQuotaType(settings))
        ? PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.contingent.quotaType.storage")
        : PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.contingent.quotaType.comparisons");
  }

  @Override
  public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition dashboardWidgetDefinition) {
    GUID widgetID = dashboardWidgetDefinition.getID();
    GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
    ClientWidgetKey key = new ClientWidgetKey(clientID, widgetID);
    WidgetState state = new WidgetState(accountID, dashboardWidgetDefinition);
    boolean addObserver;
    synchronized (widgets) {
      // The check runs before the put and under the same lock, so only the first widget of an
      // account adds the observer.
      addObserver = accountID != null && !hasWidgetForUser(accountID);
      widgets.put(key, state);
    }
    if (addObserver) {
      // Called outside the widgets lock, so the persistence manager is never called while that
      // lock is held.
      addUserObserver(accountID, key);
    }
    // Refreshes every registered widget, not only the new one. Bursts of registrations are merged
    // into few passes.
    scheduleRefresh();
  }

  @Override
  public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition dashboardWidgetDefinition) {
    WidgetState state;
    boolean removeObserver;
    synchronized (widgets) {
      state = widgets.remove(new ClientWidgetKey(clientID, dashboardWidgetDefinition.getID()));
      // The observer is removed only when the last widget of that account is gone. An unknown key
      // leaves state null and changes nothing.
      removeObserver = state != null && state.accountID() != null && !hasWidgetForUser(state.accountID());
    }
    if (removeObserver) {
      removeUserObserver(state.accountID());
    }
  }

  /**
   * Appends the quota type setting used by the contingent widget.
   */
  @Override
  protected void appendSetting(@Nonnull UIBuilder builder) {
    // This key must match the one read in getQuotaType and used in the visibleWhen conditions of
    // getSettingsUI.
    String QUOTA_TYPE = "pdfc.dashboard.widget.contingent.quotaType";
    // The default "comparisons" matches the fallback in getQuotaType, so an unset widget shows the
    // same type in UI and value.
    builder.defaultValue(builder
        .group(".quotaType.group", PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.contingent.quotaType.label"))
        .select()
        .options(QUOTA_TYPE, PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.contingent.quotaType.label"), null,
            List.of(
                new SelectOption("comparisons", PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.contingent.quotaType.comparisons")),
                new SelectOption("storage", PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.contingent.quotaType.storage"))
            )),
        "comparisons");
  }

  @Nonnull
  @Override
  public UIBuilder getSettingsUI() {
    UIBuilder result = super.getSettingsUI();
    List<UnitConfigProperty.Unit> units = new ArrayList<>();
    // Factors convert the MB value sent by sendSizeValue. For example, 2048 MB × 0.0009765625 = 2
    // GB, and 1048576 MB × 9.5367431640625E-7 = 1 TB.
    units.add(new UnitConfigProperty.Unit(1.0D, "MB")); // values are sent in MB
    units.add(new UnitConfigProperty.Unit(0.0009765625, "GB")); // 1/1024
    units.add(new UnitConfigProperty.Unit(9.5367431640625E-7D, "TB")); // 1/1024/1024
    appendRepresentation(result, units);
    result.defaultValue("max_value", 100);
    // Representation settings apply only to counts and unit settings only to storage, so each
    // group is shown for one quota type only.
    result.group("settings.representation").visibleWhen("pdfc.dashboard.widget.contingent.quotaType", UIConditionOperator.EQ, "comparisons");
    result.group("settings.representation.units").visibleWhen("pdfc.dashboard.widget.contingent.quotaType", UIConditionOperator.EQ, "storage");
    return result;
  }

  /**
   * Returns the configured quota type.
   *
   * @param settings current widget settings
   * @return quota type, either {@code comparisons} or {@code storage}
   */
  private static String getQuotaType(Map<String, Object> settings) {
    // A missing, non-string or unknown value falls back to "comparisons", so label, settings and
    // value always agree on one of the two types.
    if (settings.get("pdfc.dashboard.widget.contingent.quotaType") instanceof String quotaType
        && ("comparisons".equals(quotaType) || "storage".equals(quotaType))) {
      return quotaType;
    }
    return "comparisons";
  }

  /**
   * Schedules a widget refresh from one common pool worker.
   */
  private void scheduleRefresh() {
    // At most one drain task exists at a time. A call during a running pass only sets
    // refreshPending, which causes one more pass instead of a second task.
    synchronized (refreshLock) {
      refreshPending = true;
      if (refreshScheduled) {
        return;
      }
      refreshScheduled = true;
    }
    ForkJoinPool.commonPool().execute(this::drainRefreshQueue);
  }

  /**
   * Drains scheduled widget refreshes.
   */
  private void drainRefreshQueue() {
    // Pending is cleared before the pass, so a request made during refreshAllWidgets is served by
    // the next loop turn. Scheduled is reset only under the lock with nothing pending, so no
    // request is lost.
    while (true) {
      synchronized (refreshLock) {
        if (!refreshPending) {
          refreshScheduled = false;
          return;
        }
        refreshPending = false;
      }
      refreshAllWidgets();
    }
  }

  /**
   * Reads contingent data and sends current values to registered widgets.
   */
  private void refreshAllWidgets() {
    Map<ClientWidgetKey, WidgetState> currentWidgets;
    synchronized (widgets) {
      // Works on a copy so values are sent without holding the lock. Widgets registered later
      // schedule their own refresh.
      currentWidgets = new HashMap<>(widgets);
    }
    if (currentWidgets.isEmpty()) {
      return;
    }
    ContingentManager contingentManager;
    try {
      // If the manager cannot be obtained, every widget in the snapshot shows "not available" for
      // this pass.
      contingentManager = ServerPluginManager.getInstance().getSingleInstance(ContingentManager.class);
    } catch (Exception e) {
      PDFCCore.LOGGER_CORE.warn("Unable to update PDFC contingent dashboard widget:", e);
      currentWidgets.keySet().forEach(this::sendUnavailable);
      return;
    }
    currentWidgets.forEach((clientWidgetKey, widgetState) -> updateWidget(contingentManager, clientWidgetKey, widgetState));
  }

  /**
   * Reads contingent data and sends the current value to one widget.
   *
   * @param contingentManager contingent manager
   * @param clientWidgetKey client widget reference
   * @param widgetState widget state
   */
  private void updateWidget(@Nonnull ContingentManager contingentManager, @Nonnull ClientWidgetKey clientWidgetKey,
                            @Nonnull WidgetState widgetState) {
    Map<String, Object> settings = widgetState.definition().getSettings();
    if (widgetState.accountID() == null) {
      sendUnavailable(clientWidgetKey);
      return;
    }

    // Reads run in the widget owner's account scope, which the try block closes even on failure.
    // An exception affects only this widget, and the remaining widgets are still updated.
    try (UserAccountScope userAccountScope = UserAccountScope.create(widgetState.accountID())) {
      UserContingent userContingent = contingentManager.getUserContingent(widgetState.accountID());
      String representation = getRepresentation(settings);
      if ("storage".equals(getQuotaType(settings))) {
        sendSizeValue(clientWidgetKey, settings, representation, userContingent.getUsedHardDiskSpace(),
            contingentManager.getQuotaValue(ContingentManager.QUOTA_TYPE.hdd, widgetState.accountID()));
      } else {
        sendCountValue(clientWidgetKey, settings, representation, userContingent.getUsedComparison(),
            contingentManager.getQuotaValue(ContingentManager.QUOTA_TYPE.comparisons, widgetState.accountID()));
      }
    } catch (Exception e) {
      PDFCCore.LOGGER_CORE.warn("Unexpected exception:", e);
      sendUnavailable(clientWidgetKey);
    }

  }

  /**
   * Sends a size based contingent value.
   */
  private void sendSizeValue(@Nonnull ClientWidgetKey clientWidgetKey, @Nonnull Map<String, Object> settings,
                             @Nonnull String representation, long usedBytes, long quota) {
    // Bytes to MB, e.g. 5242880 bytes → 5.0. The quota is also in bytes and integer-divided, so
    // 1610612736 gives "%.2f / 1536 MB". The quota is omitted when it is not positive or the
    // representation is a gauge.
    double value = usedBytes / 1024.0 / 1024.0;
    // the format string sets the number of fraction digits to show, e.g. "%.2f ..."
    sendValue(clientWidgetKey, value,
        () -> quota > 0 && !"gauge".equals(representation) ? "%.2f / " + quota / 1024 / 1024 + " MB" : "%.2f MB", settings);
  }

  /**
   * Sends a count based contingent value.
   */
  private void sendCountValue(@Nonnull ClientWidgetKey clientWidgetKey, @Nonnull Map<String, Object> settings,
                              @Nonnull String representation, long usedComparisons, long quota) {
    // a count is shown without fraction digits
    sendValue(clientWidgetKey, (double)usedComparisons,
        () -> quota > 0 && !"gauge".equals(representation) ? "%.0f / " + quota : "%.0f", settings);
  }

  /**
   * Sends an unavailable state for one widget.
   *
   * @param clientWidgetKey client widget reference
   */
  private void sendUnavailable(@Nonnull ClientWidgetKey clientWidgetKey) {
    // Exceptions are logged, not thrown, so one failing client does not stop the loops that call
    // this.
    try {
      sendError(clientWidgetKey, PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.contingent.notAvailable"));
    } catch (Exception e) {
      PDFCCore.LOGGER_CORE.warn("Unable to send PDFC contingent dashboard widget error:", e);
    }
  }

  /**
   * Adds a user observer for the owner of a newly registered widget.
   *
   * @param accountID user account id
   * @param clientWidgetKey client widget reference
   */
  private void addUserObserver(@Nonnull GUID accountID, @Nonnull ClientWidgetKey clientWidgetKey) {
    try {
      ServerPluginManager.getInstance()
          .getSingleInstance(UserPersistenceManager.class)
          .addObserver(accountID, this);
    } catch (Exception e) {
      PDFCCore.LOGGER_CORE.warn("Unable to register PDFC contingent dashboard observer:", e);
      // The widget stays registered, so later refreshes can still overwrite this error with a
      // value.
      sendUnavailable(clientWidgetKey);
    }
  }

  /**
   * Removes a user observer for an owner without remaining widget registrations.
   *
   * @param accountID user account id
   */
  private void removeUserObserver(@Nonnull GUID accountID) {
    try {
      ServerPluginManager.getInstance()
          .getSingleInstance(UserPersistenceManager.class)
          .removeObserver(accountID, this);
    } catch (Exception e) {
      PDFCCore.LOGGER_CORE.warn("Unable to unregister PDFC contingent dashboard observer:", e);
    }
  }

  /**
   * Checks whether one user still has registered widgets.
   *
   * @param accountID user account id
   * @return true when the user is used in at least one registered widget
   */
  private boolean hasWidgetForUser(@Nonnull GUID accountID) {
    // Callers hold the widgets lock. This is a linear scan over all registered widgets.
    for (WidgetState widgetState : widgets.values()) {
      if (accountID.equals(widgetState.accountID())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the representation configured for this widget.
   *
   * @param dashboardWidgetSettings widget settings
   * @return one of the numeric representations
   */
  private String getRepresentation(@Nonnull Map<String, Object> dashboardWidgetSettings) {
    if (dashboardWidgetSettings.get("representation") instanceof String representation
        && getRepresentations().contains(representation)) {
      return representation;
    }
    // An unset or unknown representation falls back to the first offered one.
    return getRepresentations().get(0);
  }

  /**
   * Called if the contingent changes.
   *
   * @param contingent changed contingent
   */
  @Override
  public void contingentChanged(UserContingent contingent) {
    GUID accountID = contingent.getUserID();
    boolean refresh;
    synchronized (widgets) {
      // Null account IDs are ignored. A change for an account without widgets removes that
      // leftover observer lazily.
      refresh = accountID != null && hasWidgetForUser(accountID);
    }
    if (refresh) {
      // Refreshes all widgets, not only those of the changed account.
      scheduleRefresh();
    } else if (accountID != null) {
      removeUserObserver(accountID);
    }
  }

  /**
   * Called if the configuration changes.
   *
   * @param guid changed configuration
   */
  @Override
  public void configurationChanged(GUID guid) {
    // Not required.
  }

  /**
   * Called if the configuration is published.
   *
   * @param guid changed configuration
   */
  @Override
  public void configurationPublished(GUID guid) {
    // Not required.
  }

  /**
   * Called if the comparison changes in his parameter or result files for other changes.
   *
   * @param comparePersistence changed configuration
   */
  @Override
  public void comparisonModified(ComparePersistence comparePersistence) {
    // Not required.
  }
}
