/*
 * Counts comparison jobs known to the JobManager and pushes that number to each registered
 * dashboard widget, either for all users or only for the user who registered the widget. register
 * records the widget's settings and user in a shared map and, for the first widget, subscribes one
 * JobDoneListener; unregister removes the entry and drops the listener once the map is empty.
 * Every finished job, and every registration, triggers refreshValues, which recomputes and sends
 * the values for all registered widgets on the common ForkJoinPool.
 */
package com.inet.pdfc.server.dashboard;

import com.inet.dashboard.api.AbstractSingleValueDashboardWidget;
import com.inet.dashboard.api.ClientWidgetKey;
import com.inet.dashboard.api.WidgetsUtils;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.id.GUID;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIGroup;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.thread.job.JobDoneListener;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.manager.JobManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * A widget showing the number of comparison jobs.
 */
public class JobDashboardWidget extends AbstractSingleValueDashboardWidget {

    /**
     * Per-widget state fixed at registration: whether to count every user's comparisons, the key
     * that sendValue targets, and the account whose jobs are counted otherwise.
     */
    private record JobWidgetEntry(
            boolean showAll,
            ClientWidgetKey widgetKey,
            GUID userId)
    {

    }

    /**
     * Shared listener that is non-null exactly while at least one widget is registered; read and
     * written only while holding the widgetEntries lock.
     */
    private JobDoneListener jobDoneListener;

    /**
     * Registered widgets keyed by client and widget id; the map also serves as the lock guarding
     * itself and jobDoneListener.
     */
    private final @Nonnull Map<ClientWidgetKey, JobWidgetEntry> widgetEntries = new HashMap<>();

    public JobDashboardWidget()
    {
        super("pdfc.dashboard.widget.job", WidgetsUtils.MSG, "pdfc.dashboard.widget.job.");
    }

    @Override
    public @Nonnull String getCategory()
    {
        return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.category");
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.job.title");
    }

    @Override
    public @Nonnull String getDescription()
    {
        return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.job.description");
    }

    @Override
    public URL getIcon()
    {
        return getClass().getResource("pdfc_last_comp.svg");
    }

    @Override
    public void register(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition dashboardWidgetDefinition)
    {
        GUID id = dashboardWidgetDefinition.getID();
        // Only a Boolean TRUE enables the all-users count; a missing setting or any other value,
        // such as the string "true", counts just the registering user's jobs.
        Object showAll = dashboardWidgetDefinition.getSettings().get("pdfc.dashboard.widget.job.all");
        boolean show = Boolean.TRUE.equals(showAll);

        ClientWidgetKey key = new ClientWidgetKey(clientID, id);
        // The account current at registration time is stored and later compared with each job's
        // user id, so the count follows that user even when refreshes run on pool threads.
        JobWidgetEntry widgetEntry =
                new JobWidgetEntry(show, key, UserManager.getInstance().getCurrentUserAccountID());

        synchronized (widgetEntries) {
            widgetEntries.put(key, widgetEntry);
            // The listener is subscribed only for the first widget, so one finished job triggers
            // one refresh no matter how many widgets are open.
            if (jobDoneListener == null) {
                jobDoneListener = (jobInfo) -> refreshValues();
                JobManager.instance().addJobDoneListener(jobDoneListener);
            }
        }
        // Sends an initial value right away instead of waiting for the next job to finish.
        refreshValues();
    }

    @Override
    public void unregister(@Nonnull String clientID, @Nonnull DashboardWidgetDefinition dashboardWidgetDefinition)
    {
        synchronized (widgetEntries) {
            widgetEntries.remove(new ClientWidgetKey(clientID, dashboardWidgetDefinition.getID()));

            // When the last widget leaves, the listener is unsubscribed and cleared so a later
            // register subscribes a fresh one.
            if (widgetEntries.isEmpty() && jobDoneListener != null) {
                JobManager.instance().removeJobDoneListener(jobDoneListener);
                jobDoneListener = null;
            }
        }
    }

    private void refreshValues()
    {
        // Runs off the caller's thread; entries are copied under the lock so the JobManager query
        // and sendValue calls happen without holding it.
        ForkJoinPool.commonPool().execute(() -> {
            List<JobWidgetEntry> widgetEntriesValues;
            synchronized (widgetEntries) {
                widgetEntriesValues = new ArrayList<>(widgetEntries.values());
            }
            if (widgetEntriesValues.isEmpty()) {
                return;
            }

            List<JobInfo> allJobs = JobManager.instance().informationAboutJobs();

            // The all-users total is computed once and reused for every showAll widget. Example: 5
            // jobs, 3 of type "Comparison", 1 of those by user U: a showAll widget gets 3, a
            // widget registered by U gets 1.
            int allJobsCount = 0;
            for (JobInfo job : allJobs) {
                if ("Comparison".equals(job.getType())) {
                    allJobsCount++;
                }
            }

            for (JobWidgetEntry widgetEntry : widgetEntriesValues) {
                // if we do not show all comparisons, only count those that belong to the current user
                if (widgetEntry.showAll) {
                    // we show all comparisons of all users
                    sendValue(widgetEntry.widgetKey, allJobsCount, new HashMap<>());
                } else {
                    // we only show comparisons that belong to the current user
                    int currentUserJobs = 0;
                    // The job list is scanned again for each per-user widget, counting only
                    // comparison jobs whose user id equals the stored one.
                    for (JobInfo job : allJobs) {
                        if ("Comparison".equals(job.getType())) {
                            // only show comparisons that belong to the current user
                            if (job.getUserId().equals(widgetEntry.userId)) {
                                currentUserJobs++;
                            }
                        }
                    }

                    sendValue(widgetEntry.widgetKey, currentUserJobs, new HashMap<>());
                }
            }
        });
    }

    @Override
    protected void appendSetting(@Nonnull UIBuilder builder)
    {
        UIGroup group =
                builder.group("pdfc.dashboard.widget.job.groupLabel", PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.job.groupLabel"));
        // The checkbox key is the same settings key read by register and getDefaultLabel.
        group.checkbox().create("pdfc.dashboard.widget.job.all", PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.job.all"));
    }

    /**
     * Chooses the label with the same Boolean TRUE test as register, so the label and the counted
     * value agree.
     */
    protected @Nonnull String getDefaultLabel(@Nonnull Map<String, Object> settings)
    {
        Object allComparison = settings.get("pdfc.dashboard.widget.job.all");
        if (Boolean.TRUE.equals(allComparison)) {
            return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.job.labelAll");
        } else {
            return PDFCServerPlugin.MSG.getMsg("pdfc.dashboard.widget.job.label");
        }
    }

}
