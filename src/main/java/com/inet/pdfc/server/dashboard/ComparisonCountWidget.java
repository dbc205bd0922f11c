/*
 * Builds a dashboard chart of comparison event counts per day over a configurable number of days,
 * read from the "comparisons" event log persistence. register and unregister keep a map of client
 * widget definitions, guarded by locking on that map, which also guards observedUserIDs. The first
 * registration subscribes this widget as observer on every managed user, and removing the last one
 * detaches those observers again. Observer callbacks snapshot the map and call sendCurrentValues,
 * which recomputes values on the common ForkJoinPool and pushes them per definition through
 * sendValues. buildValues buckets events by days before the start of today in the client timezone
 * and emits one row per shown event type.
 */
package com.inet.pdfc.server.dashboard;

import com.inet.dashboard.api.AbstractMultiValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserObserver;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.ComparisonEvent;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Shows the number of comparison events per day in the last x days.
 * 
 *
 */
public class ComparisonCountWidget extends AbstractMultiValueDashboardWidget implements UserObserver {

    /**
     * Key is a combination of client-ID and widget definition ID
     */
    private final Map<ClientWidgetKey, DashboardWidgetDefinition> widgetDefinitions = new HashMap<>();
    /**
     * Contains all users we are currently listening for changes.
     */
    private final Set<GUID> observedUserIDs = new HashSet<>();

    public ComparisonCountWidget() {
        super("pdfc.dashboard.widget.comparisonCount30days", PDFCServerPlugin.MSG, "pdfc.dashboard.widget.comparisonCount30days.");
    }

    @Override
    public @Nonnull String getCategory() {
        return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.category");
    }

    @Override
    public @Nonnull String getDisplayName() {
        return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.comparisonCount30days.name");
    }

    @Override
    public @Nonnull String getDescription() {
        return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.comparisonCount30days.description");
    }

    @Override
    public URL getIcon() {
        return getClass().getResource("pdfc_usage.svg");
    }

    @Override
    public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition) {
        // The key joins client ID and definition ID, so one definition shown on two clients makes
        // two entries, while registering the same pair again replaces the entry.
        ClientWidgetKey key = new ClientWidgetKey(clientID, definition.getID());
        synchronized (widgetDefinitions) {
            widgetDefinitions.put(key, definition);
            // A size of one right after the put means the map was empty before, so observers are
            // attached only when the first widget appears.
            if (widgetDefinitions.size() == 1) {
                // start observing changes
                UserPersistenceManager persistenceManager =
                    ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
                for (GUID accountId : persistenceManager.getManagedUserIDs()) {
                    persistenceManager.addObserver(accountId, this);
                    observedUserIDs.add(accountId);
                }
            }
        }
        // Only the newly registered widget receives values here; the computation itself runs
        // asynchronously outside the lock.
        sendCurrentValues(Collections.singletonMap(key, definition));
    }

    @Override
    public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition definition) {
        synchronized (widgetDefinitions) {
            ClientWidgetKey key = new ClientWidgetKey(clientID, definition.getID());
            widgetDefinitions.remove(key);
            // Once no widget is left, every observer tracked in observedUserIDs is removed and the
            // set cleared, so the next first registration starts from scratch.
            if (widgetDefinitions.isEmpty()) {
                // stop observing changes
                UserPersistenceManager persistenceManager =
                    ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
                for (GUID accountId : observedUserIDs) {
                    persistenceManager.removeObserver(accountId, this);
                }
                observedUserIDs.clear();
            }
        }
    }

    @Override
    protected void appendSetting(@Nonnull UIBuilder ui) {
        // The input defaults to 30 days; readNumberOfDays falls back to 30 for values outside 1 to
        // 365.
        ui.group("days", "").input()
                .fixedNumber("numberOfDays", PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.comparisonCount30days.numberOfDays"), null, String.valueOf(30));
        ui.defaultValue("numberOfDays", 30);

        UIGroup eventGroup = ui.group("eventTypes");
        for (ComparisonEvent eventType : ComparisonEvent.values()) {
            String key = "eventType." + eventType.name();
            eventGroup.checkbox().create(key, PDFCServerPlugin.MSG.getMsg("eventlog.type." + eventType.name()));
            // Only the created, deleted and finished events are checked by default; the other
            // event types start unchecked.
            ui.defaultValue(key, eventType == ComparisonEvent.ComparisonCreated || eventType == ComparisonEvent.ComparisonDeleted
                                        || eventType == ComparisonEvent.ComparisonFinished);
        }
    }

    @Override
    public @Nonnull UIBuilder getSettingsUI() {
        UIBuilder settingsUI = super.getSettingsUI();
        settingsUI.defaultValue("representation", "bar"); // bar by default at UI
        return settingsUI;
    }

    protected void sendCurrentValues(Map<ClientWidgetKey, DashboardWidgetDefinition> map) {
        // Work runs on the common pool so callers such as observer callbacks are not blocked by
        // reading the whole event log.
        ForkJoinPool.commonPool().execute(() -> {
            Map<ClientWidgetKey, DashboardWidgetDefinition> mapCopy;
            synchronized (widgetDefinitions) {
                mapCopy = new HashMap<>(map);
                // maybe a new user has been added;
                UserPersistenceManager persistenceManager =
                    ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
                // Users added after the first registration are picked up here; Set.add returns
                // true only for IDs not yet observed, so no user gets a second observer from this
                // loop.
                for (GUID accountId : persistenceManager.getManagedUserIDs()) {
                    if (observedUserIDs.add(accountId)) {
                        persistenceManager.addObserver(accountId, this);
                    }
                }
            }
            for (Map.Entry<ClientWidgetKey, DashboardWidgetDefinition> entry : mapCopy.entrySet()) {
                // Each entry is built with its own definition's settings, so widgets with
                // different day counts or event filters get different values.
                sendValues(entry.getKey(),
                        () -> buildValues(entry.getValue().getSettings()),
                        entry.getValue().getSettings());
            }
        });
    }

    private MultiValue buildValues(@Nonnull Map<String, Object> settings) {
        final int numberOfDays = readNumberOfDays(settings);

        // Holders of the configuration permission see events of all users; for them userGUID stays
        // null and no user filter applies.
        boolean isAdminOrAuditor = SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
        GUID userGUID = isAdminOrAuditor ? null : UserManager.getInstance().getCurrentUserAccountID();

        Map<Integer, Map<String, Integer>> countsPerEventTypesPerDay = new TreeMap<>();

        for (int day = 0; day < numberOfDays; day++) {
            // Pre-filling keys 0 to numberOfDays-1 gives each day in the window a map, even days
            // without events.
            countsPerEventTypesPerDay.put(Integer.valueOf(day), new HashMap<>());
        }
        Iterator<String[]> events = Persistence.getRecoveryEnabledInstance().getEventLogPersistence("comparisons").getEvents();
        Calendar today = startOfToday();

        while (events.hasNext()) {
            String[] vals = events.next();
            // Each event row is expected as timestamp, user, one unused field, event type; shorter
            // rows are skipped.
            if (vals != null && vals.length >= 4) {
                long eventInstant;
                try {
                    // Timestamps must be ISO-8601 instants; rows whose timestamp fails to parse
                    // are skipped rather than aborting the whole chart.
                    eventInstant = Instant.parse(vals[0]).toEpochMilli();
                } catch (Exception ex) {
                    continue;
                }
                String user = vals[1];
                String eventType = vals[3];

                if (!isAdminOrAuditor) {
                    if (userGUID != null) {
                        if (!userGUID.toString().equals(user)) {
                            continue;
                        }
                    }
                }
                // The distance from midnight today in 24-hour units, rounded up;
                // e.g. 49 hours before midnight gives 3.
                long daysAgo = -Math.floorDiv(eventInstant - today.getTimeInMillis(), 24l * 3600l * 1000l);
                // An event at 10:00 today gives floorDiv 0 and daysAgo 0; one at 23:00 yesterday
                // gives floorDiv -1 and daysAgo 1. Events a full day or more after today's
                // midnight give a negative value and, like those at or beyond numberOfDays, are
                // dropped.
                if (daysAgo < 0 || daysAgo >= numberOfDays) {
                    continue;
                }
                Map<String, Integer> eventsOfTheDay = countsPerEventTypesPerDay.get((int)daysAgo);
                if (eventsOfTheDay == null) {
                    continue;
                }
                // merge stores 1 for the first event of a type on that day and adds 1 for each
                // further one.
                eventsOfTheDay.merge(eventType, Integer.valueOf(1), (a, b) -> Integer.valueOf(a.intValue() + b.intValue()));
            }
        }

        Set<String> eventTypesShown = readEnabledEventTypes(settings);
        // collect all enabled event types that occurred and create a series for each
        Set<String> allEventTypeKeys = new TreeSet<>();
        // Only types that actually occurred in the window get a row; the TreeSet orders rows by
        // event type name.
        for (Map<String, Integer> countsPerEventTypes : countsPerEventTypesPerDay.values()) {
            for (String eventType : countsPerEventTypes.keySet()) {
                // If no event type checkbox is true the set is empty, and then every event type
                // that occurred is shown.
                if (eventTypesShown.isEmpty() || eventTypesShown.contains(eventType)) {
                    allEventTypeKeys.add(eventType);
                }
            }
        }
        MultiValue result = new MultiValue();
        // table header grouped by day
        DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.MEDIUM, ClientLocale.getThreadLocale());
        // Columns run from oldest to newest: with 30 days the first label is 29 days before
        // today's midnight and the last is today.
        for (int day = numberOfDays - 1; day >= 0; day--) {
            long millis = today.getTimeInMillis() - (day * 1000l * 3600l * 24l);
            result.addName(dateInstance.format(new Date(millis)));
        }
        for (String eventType : allEventTypeKeys) {
            result.addRow(PDFCServerPlugin.MSG.getMsg("eventlog.type." + eventType), null);
            // Values are added in the same oldest-to-newest order as the column names so each
            // count lines up with its date.
            for (int day = numberOfDays - 1; day >= 0; day--) {
                Map<String, Integer> countsPerEventTypes = countsPerEventTypesPerDay.get(day);
                int count = 0;
                if (countsPerEventTypes != null && countsPerEventTypes.containsKey(eventType)) {
                    count = countsPerEventTypes.get(eventType).intValue();
                }
                result.addValue(count);
            }
        }
        // The default "bar" matches the representation preset in getSettingsUI.
        if ("table".equals(settings.getOrDefault("representation", "bar"))) {
            // the table shows the newest day first
            Collections.reverse(result.getCategory());
            for (MultiValue.Row row : result.getRows()) {
                Collections.reverse(row.getValues());
            }
        }
        return result;
    }

    private static int readNumberOfDays(Map<String, Object> settings) {
        Object daysSetting = settings.get("numberOfDays");
        if (daysSetting instanceof Number) {
            // For example 400 or 0 fall back to 30, as does any setting that is not a Number.
            int value = ((Number)daysSetting).intValue();
            if (value >= 1 && value <= 365) {
                return value;
            }
        }
        return 30;
    }

    private static Set<String> readEnabledEventTypes(Map<String, Object> settings) {
        Set<String> eventTypesShown = new HashSet<>();
        for (ComparisonEvent eventType : ComparisonEvent.values()) {
            Object value = settings.get("eventType." + eventType.name());
            // Only a Boolean TRUE enables a type; a missing key or any other value leaves it out.
            if (Boolean.TRUE.equals(value)) {
                eventTypesShown.add(eventType.name());
            }
        }
        return eventTypesShown;
    }

    private static Calendar startOfToday() {
        // Zeroing hour, minute, second and millisecond gives midnight in the client's timezone,
        // the reference point for daysAgo and the column dates.
        Calendar instance = Calendar.getInstance(ClientTimezone.getTimeZone());
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance;
    }

    @Override
    public void contingentChanged(UserContingent userContingent) {
        Map<ClientWidgetKey, DashboardWidgetDefinition> map;
        synchronized (widgetDefinitions) {
            // The map is copied under the lock so the recomputation works on a stable snapshot
            // while widgets may register or unregister concurrently.
            map = new HashMap<>(widgetDefinitions);
        }
        // Without any registered widget nothing is recomputed, since no client would receive the
        // result.
        if (!map.isEmpty()) { // only if any widget is registered
            sendCurrentValues(map);
        }
    }

    /**
     * Profile configuration changes do not alter event counts, so they trigger no refresh.
     */
    @Override
    public void configurationChanged(GUID profileID) {
        // ignore
    }

    /**
     * Publishing a profile does not alter event counts either, so it is also ignored.
     */
    @Override
    public void configurationPublished(GUID profileID) {
        // ignore
    }

    @Override
    public void comparisonModified(ComparePersistence comparePersistence) {
        Map<ClientWidgetKey, DashboardWidgetDefinition> map;
        synchronized (widgetDefinitions) {
            map = new HashMap<>(widgetDefinitions);
        }
        if (!map.isEmpty()) { // only if any widget is registered
            sendCurrentValues(map);
        }
    }
}
