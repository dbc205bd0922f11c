/*
 * Shows a dashboard table of the most recent comparisons of the user who registered each widget.
 * register stores that user's GUID in the widget settings under "userId" and subscribes this
 * object as a UserObserver for that user. Observer callbacks for contingent changes and modified
 * comparisons go through refreshForUser, which either drops the subscription when no widget of
 * that user is left or rebuilds every widget's table. Each rebuild runs on the common
 * ForkJoinPool: it reads the widget's row limit and column checkboxes, sorts the user's
 * comparisons newest first, formats date, status and size, and sends the rows with sendValues.
 */
package com.inet.pdfc.server.dashboard;

import com.inet.dashboard.api.AbstractMultiValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.MultiValue;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserObserver;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.GuidEntryStore;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

public class LastComparisonsDashboardWidget extends AbstractMultiValueDashboardWidget implements UserObserver
{

    /**
     * Registered widgets keyed by client and widget id; the map is its own lock and is copied
     * under it before a refresh walks it.
     */
    private final @Nonnull Map<ClientWidgetKey, DashboardWidgetDefinition> widgetDefinitions =
            new HashMap<>();
    /**
     * One DateFormat per client locale, shared by concurrent refresh tasks; callers clone the
     * cached instance before use because DateFormat is not synchronized.
     */
    private final Map<Locale, DateFormat> dateFormats = new ConcurrentHashMap<>();

    public LastComparisonsDashboardWidget()
    {
        super("pdfc.dashboard.widget.lastComparisons", PDFCServerPlugin.MSG, "pdfc.dashboard.widget.lastComparisons.");
    }

    @Override
    public @Nonnull String getCategory()
    {
        return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.category");
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.title");
    }

    @Override
    public @Nonnull String getDescription()
    {
        return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.description");
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource("pdfc_last_comp.svg");
    }

    @Override
    public @Nonnull String getRenderer(@Nonnull Map<String, Object> settings)
    {
        // The same table renderer is used whatever the settings, matching the single "table"
        // representation.
        return "dashboard-widget-table";
    }

    @Override
    public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition dashboardWidgetDefinition)
    {
        GUID id = dashboardWidgetDefinition.getID();
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        ClientWidgetKey key = new ClientWidgetKey(clientID, id);
        // Writing the user id into the settings lets refreshValues know whose comparisons to load,
        // and lets unregister and refreshForUser tell which users still have widgets.
        dashboardWidgetDefinition.getSettings().put("userId", currentUserAccountID);
        synchronized (widgetDefinitions) {
            widgetDefinitions.put(key, dashboardWidgetDefinition);
            UserPersistenceManager userPersistenceManager = ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
            // Subscribes this object to changes for the registering user; contingentChanged and
            // comparisonModified turn those notifications into refreshes.
            userPersistenceManager.addObserver(currentUserAccountID, this);
        }
        // Pushes the first table right away instead of waiting for a change notification.
        refreshValues();
    }

    @Override
    public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition dashboardWidgetDefinition)
    {
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        // Stays false unless a remaining widget carries the same userId; only then is the observer
        // subscription kept.
        boolean otherWithThisUser = false;
        synchronized (widgetDefinitions) {
            widgetDefinitions.remove(new ClientWidgetKey(clientID, dashboardWidgetDefinition.getID()));
            if (currentUserAccountID != null) {
                for (DashboardWidgetDefinition definition : widgetDefinitions.values()) {
                    otherWithThisUser = currentUserAccountID.equals(definition.getSettings().get("userId"));
                    if (otherWithThisUser) {
                        break;
                    }
                }
            }
        }
        // No other widget for this user remains, so this object stops observing the user.
        if (!otherWithThisUser) {
            UserPersistenceManager userPersistenceManager = ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
            userPersistenceManager.removeObserver(currentUserAccountID, this);

        }
    }

    @Override
    protected @Nonnull List<String> getRepresentations()
    {
        return List.of("table");
    }

    @Override
    protected void appendSetting(@Nonnull UIBuilder builder)
    {
        var limitInput = builder.group("limit.group")
                .input();
        // Ten rows by default; refreshValues applies the same default when the setting is missing,
        // not a number, or not positive.
        builder.defaultValue(limitInput.fixedNumber("limit"), 10);

        UIGroup columnsGroup = builder.group("columns.group");
        var dateColumn = columnsGroup.checkbox().create("column.date");
        builder.defaultValue(dateColumn, Boolean.TRUE);
        var comparisonColumn = columnsGroup.checkbox().create("column.comparison");
        builder.defaultValue(comparisonColumn, Boolean.TRUE);
        var titleColumn = columnsGroup.checkbox().create("column.title");
        builder.defaultValue(titleColumn, Boolean.TRUE);
        var statusColumn = columnsGroup.checkbox().create("column.status");
        builder.defaultValue(statusColumn, Boolean.TRUE);
        var differencesColumn = columnsGroup.checkbox().create("column.differences");
        builder.defaultValue(differencesColumn, Boolean.TRUE);
        var sizeColumn = columnsGroup.checkbox().create("column.size");
        // Size is the only column off by default; the defaults passed to getBooleanSetting in
        // refreshValues match these.
        builder.defaultValue(sizeColumn, Boolean.FALSE);
    }

    private void refreshValues()
    {
        // Work runs on the common pool against a copy of the map, so registration can continue
        // while tables are built.
        ForkJoinPool.commonPool().execute(() -> {
            Map<ClientWidgetKey, DashboardWidgetDefinition> entries;
            synchronized (widgetDefinitions) {
                entries = new HashMap<>(widgetDefinitions);
            }
            if (entries.isEmpty()) {
                return;
            }

            UserPersistenceManager userPersistenceManager = ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);

            // Column and status texts are looked up once per refresh task and shared by all
            // widgets in this pass.
            String labelDate = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.column.date");
            String labelComparison = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.column.comparison");
            String labelTitle = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.column.title");
            String labelStatus = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.column.status");
            String labelDifferences = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.column.differences");
            String labelSize = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.column.size");
            String statusCompleted = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.status.completed");
            String statusNotRun = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.status.notRun");
            String statusRunning = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.status.running");
            String statusCanceled = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.status.canceled");

            String noData = PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.lastComparisons.nodata");

            for (Map.Entry<ClientWidgetKey, DashboardWidgetDefinition> entry : entries.entrySet()) {
                ClientWidgetKey key = entry.getKey();
                DashboardWidgetDefinition definition = entry.getValue();
                Map<String, Object> settings = definition.getSettings();

                int limit;
                // Example: a limit of 5 stays 5; a missing value, a string, or 0 or -3 all become
                // 10.
                if (settings.get("limit") instanceof Number number) {
                    limit = number.intValue();
                } else {
                    limit = 10;
                }

                if (limit <= 0) {
                    limit = 10;
                }

                boolean showDate = getBooleanSetting(settings, "column.date", true);
                boolean showComparison = getBooleanSetting(settings, "column.comparison", true);
                boolean showTitle = getBooleanSetting(settings, "column.title", true);
                boolean showStatus = getBooleanSetting(settings, "column.status", true);
                boolean showDifferences = getBooleanSetting(settings, "column.differences", true);
                boolean showSize = getBooleanSetting(settings, "column.size", false);
                // If every column is switched off, the comparison id column is forced on so each
                // row still has one cell.
                if (!showDate && !showComparison && !showTitle && !showStatus && !showDifferences && !showSize) {
                    showComparison = true;
                }

                // Set by register; if it is null, the user's comparisons are replaced by an empty
                // map, which leads to the no-data row.
                GUID userId = (GUID)settings.get("userId");

                List<String> rowData = new ArrayList<>();
                if (showDate) {
                    rowData.add(labelDate);
                }
                if (showComparison) {
                    rowData.add(labelComparison);
                }
                if (showTitle) {
                    rowData.add(labelTitle);
                }
                if (showStatus) {
                    rowData.add(labelStatus);
                }
                if (showDifferences) {
                    rowData.add(labelDifferences);
                }
                if (showSize) {
                    rowData.add(labelSize);
                }
                if (rowData.isEmpty()) {
                    rowData.add(labelComparison);
                }

                Map<GUID, ComparePersistence.ComparePersistenceMetaData> allUserComparisons;
                if (userId == null) {
                    allUserComparisons = Map.of();
                } else {
                    allUserComparisons = userPersistenceManager.getComparisonsForUser(userId);
                }

                List<Map.Entry<GUID, ComparePersistence.ComparePersistenceMetaData>> comparisons = new ArrayList<>(allUserComparisons.entrySet());
                // Newest first, using the last modification time for comparisons never run (last
                // comparison 0). Example: A compared at 300, B never compared but modified at 500,
                // C compared at 100 gives order B, A, C.
                comparisons.sort((a, b) -> {
                    long timestampA = a.getValue().getLastComparison() == 0 ? a.getValue().getLastModified() : a.getValue().getLastComparison();
                    long timestampB = b.getValue().getLastComparison() == 0 ? b.getValue().getLastModified() : b.getValue().getLastComparison();
                    return Long.compare(timestampB, timestampA);
                });

                // Example: limit 10 with 3 comparisons shows 3 rows; with none, actualLimit is 0
                // and the placeholder row is sent.
                int actualLimit = Math.min(limit, comparisons.size());
                MultiValue multiValue = new MultiValue(rowData);
                // The placeholder row matches the header width: the no-data text in the first
                // column and empty strings in the rest, with no id or link.
                if (actualLimit == 0) {
                    List<Object> emptyRow = new ArrayList<>();
                    for (int i = 0; i < rowData.size(); i++) {
                        if (i == 0) {
                            emptyRow.add(noData);
                        } else {
                            emptyRow.add("");
                        }
                    }
                    multiValue.addRow(null, null, emptyRow);
                } else {
                    // Title and status lookups run inside a scope created for the widget's user;
                    // when userId is null the resource is null, which try-with-resources allows
                    // and does not close.
                    try (UserAccountScope scope = userId != null ? UserAccountScope.create(userId) : null) {
                        // The cached format is medium date plus short time for the thread's client
                        // locale; the clone gives this task its own instance.
                        DateFormat dateFormat = (DateFormat)dateFormats.computeIfAbsent(ClientLocale.getThreadLocale(), locale -> DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)).clone();
                        for (int i = 0; i < actualLimit; i++) {
                            Map.Entry<GUID, ComparePersistence.ComparePersistenceMetaData> compEntry = comparisons.get(i);
                            GUID comparisonId = compEntry.getKey();
                            ComparePersistence.ComparePersistenceMetaData metaData = compEntry.getValue();

                            // An empty title, which getComparisonTitle returns for a missing
                            // entry, missing property or read error, is shown as the "unnamed"
                            // text.
                            String title = getComparisonTitle(comparisonId);
                            if (title.isEmpty()) {
                                title = PDFCServerPlugin.MSG.getMsg("pdfc.takeout.unnamed");
                            }

                            String status = getComparisonStatus(comparisonId, metaData, statusCompleted, statusNotRun, statusRunning, statusCanceled);

                            // Uses the same fallback as the sort, so the shown date is the one the
                            // rows are ordered by.
                            long displayTimestamp = metaData.getLastComparison() != 0 ? metaData.getLastComparison() : metaData.getLastModified();
                            String formattedDate = dateFormat.format(displayTimestamp);

                            // Cells are added in the same order as the header labels in rowData,
                            // so each value lands under its column.
                            List<Object> rowValues = new ArrayList<>();
                            if (showDate) {
                                rowValues.add(formattedDate);
                            }
                            if (showComparison) {
                                rowValues.add(comparisonId.toString());
                            }
                            if (showTitle) {
                                rowValues.add(title);
                            }
                            if (showStatus) {
                                rowValues.add(status);
                            }
                            if (showDifferences) {
                                rowValues.add(metaData.getDifferences());
                            }
                            if (showSize) {
                                rowValues.add(formatSize(metaData.getSize()));
                            }
                            if (rowValues.isEmpty()) {
                                rowValues.add(comparisonId.toString());
                            }

                            // Each row links to "comparison/<id>", relative to the dashboard page.
                            multiValue.addRow("", URI.create("comparison/" + comparisonId.toString()), rowValues);
                        }
                    }
                }

                // final for lambda
                MultiValue finalValue = multiValue;
                // The table is passed as a supplier together with the widget's settings.
                sendValues(key, () -> finalValue, settings);
            }
        });
    }

    @Override
    public void contingentChanged(UserContingent userContingent)
    {
        // Contingent changes are reported per user; they are handled like a comparison change for
        // that user.
        refreshForUser(userContingent.getUserID());
    }

    @Override
    public void configurationChanged(GUID profileID)
    {
        // nothing of interest
    }

    @Override
    public void configurationPublished(GUID profileID)
    {
        // nothing of interest
    }

    @Override
    public void comparisonModified(ComparePersistence comparePersistence)
    {
        // The owner of the changed comparison decides whether a refresh is needed.
        refreshForUser(comparePersistence.getOwnerID());
    }

    /**
     * Checks whether any registered widget still belongs to the given user. If none does, the
     * observer for that user is removed so no further notifications arrive; otherwise
     * refreshValues rebuilds the tables of all registered widgets, not only that user's.
     */
    private void refreshForUser(GUID userId)
    {
        boolean userPresent = false;
        synchronized (widgetDefinitions) {
            for (DashboardWidgetDefinition definition : widgetDefinitions.values()) {
                userPresent = userId.equals(definition.getSettings().get("userId"));
                if (userPresent) {
                    break;
                }
            }
        }
        if (!userPresent) {
            UserPersistenceManager userPersistenceManager = ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
            userPersistenceManager.removeObserver(userId, this);
        } else {
            refreshValues();
        }
    }

    /**
     * Formats a byte count with a unit chosen by repeated division by 1024. Example: 1536 bytes
     * gives shift 1, divisor 1024 and "1.5 KB"; 512 bytes stays at shift 0 and gives "512 Byte";
     * 600 bytes gives shift 1 and about "0.59 KB".
     */
    private String formatSize(long bytes)
    {
        int shift = 0;
        long temp = bytes;
        // The threshold is 512, not 1024, so values just above 512 move to the next unit and
        // display as a fraction below 1.
        while (temp > 512) {
            temp = temp >> 10;
            shift++;
        }

        String unit;
        switch (shift) {
            case 0:
                unit = "Byte";
                break;
            case 1:
                unit = "KB";
                break;
            case 2:
                unit = "MB";
                break;
            case 3:
                unit = "GB";
                break;
            default:
                // A shift of 4 or more is labelled TB.
                unit = "TB";
                break;
        }

        // The divisor is 1024 to the power of shift: 1, 1024, 1048576, and so on.
        double divisor = 1L << (shift * 10);
        double value = bytes / divisor;

        NumberFormat numberFormat = DecimalFormat.getInstance(ClientLocale.getThreadLocale());
        // Plain bytes are shown without decimals; larger units show up to two fraction digits,
        // with trailing zeros dropped and no grouping separators, in the client locale.
        numberFormat.setMaximumFractionDigits(divisor == (double)1 ? 0 : 2);
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(value) + " " + unit;
    }

    /**
     * Returns the stored value only when it is an actual Boolean; a missing key or any other type,
     * such as the string "false", yields the given default.
     */
    private static boolean getBooleanSetting(Map<String, Object> settings, String key, boolean defaultValue)
    {
        if (settings.get(key) instanceof Boolean value) {
            return value;
        } else {
            return defaultValue;
        }
    }

    /**
     * Reads the "title" property from the metadata of the comparison's persistence entry. A
     * missing or non-existing entry, a missing property, or an IOException all give an empty
     * string, never null.
     */
    private String getComparisonTitle(GUID comparisonId)
    {
        try {
            PersistenceEntry entry = GuidEntryStore.instance().entryFor(comparisonId);
            if (entry == null || !entry.exists()) {
                return "";
            }

            com.inet.pdfc.server.persistence.impl.file.ComparisonMetadata metadata =
                new com.inet.pdfc.server.persistence.impl.file.ComparisonMetadata(entry, null);
            String title = metadata.getProperty("title");
            return title != null ? title : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Maps the live compare state to one of four display texts. Comparing, start, paused and
     * cloud-compare count as running; canceled, canceling and error as canceled; finished as
     * completed. Any other state, no persistence, no compare state or an exception (which is
     * logged) falls through to the fallback below.
     */
    private String getComparisonStatus(GUID comparisonId, ComparePersistence.ComparePersistenceMetaData metaData, String completed, String notRun, String running, String canceled)
    {
        try {
            ComparePersistence persistence = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class).getPersistence(comparisonId);

            if (persistence != null) {
                CompareState compareState = persistence.getCompareState();
                if (compareState != null) {
                    State state = compareState.getState();

                    if (state == State.COMPARING || state == State.START || state == State.PAUSED || state == State.CLOUDCOMPARE) {
                        return running;
                    }
                    if (state == State.CANCELED || state == State.CANCELING || state == State.ERROR) {
                        return canceled;
                    }
                    if (state == State.FINISHED) {
                        return completed;
                    }
                }
            }
        } catch (Exception e) {
            PDFCCore.LOGGER_CORE.warn("Failed to get status for comparison: " + comparisonId, e);
        }

        // The fallback uses the metadata: any recorded last comparison time means completed, 0
        // means it was never run.
        return metaData.getLastComparison() != 0 ? completed : notRun;
    }

}
