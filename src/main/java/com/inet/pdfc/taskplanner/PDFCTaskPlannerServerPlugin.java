/*
 * Plugs the PDF comparison jobs and the permanent result action into the task planner, and hides
 * their help pages when the matching extension is unavailable. registerExtension puts two
 * JobFactory instances and one ResultActionFactory into the plugin manager. The help provider
 * later looks these up by extension name, so its name strings must stay equal to the names those
 * factories register under.
 */
package com.inet.pdfc.taskplanner;

import com.inet.pdfc.taskplanner.job.BatchComparisonJobFactory;
import com.inet.pdfc.taskplanner.job.SingleComparisonJobFactory;
import com.inet.pdfc.taskplanner.resultaction.PermanentResultActionFactory;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobFactory;

/**
 * Plugin
 */
@PluginInfo(id = "taskplanner.pdfc", dependencies = "pdfc;taskplanner",
             optionalDependencies = "remotegui;theme",
             packages = "com.inet.pdfc.taskplanner", group = "taskplanner", flags = "optional",
             version = "20.10", icon = "com/inet/pdfc/taskplanner/structure/taskplanner_pdfc_48.png"
)
public class PDFCTaskPlannerServerPlugin implements ServerPlugin {

    @Override
    public void registerHelp( final HelpProviderContainer helpProviderContainer ) {
        // Help pages are attached under the taskplanner help provider and guarded by the task
        // planner permission, and the override below refines visibility page by page.
        helpProviderContainer.add(new HelpProviderImpl("taskplanner", 9140, TaskPlanner.PERMISSION_TASKPLANNER){

            @Override
            public boolean isVisible( HelpPage helppage )
            {
                // The base check comes first, so a page hidden by the provider's own rules stays
                // hidden whatever the extension reports.
                if (!super.isVisible(helppage)) {
                    return false;
                }

                try {
                    ServerPluginManager taskPlannerServerPluginManager = ServerPluginManager.getInstance();
                    // Each of the three page keys maps to one registered extension name, and the
                    // page is shown only if that extension reports itself available. For example,
                    // the batch page follows BatchComparisonJobFactory.isAvailable, which needs
                    // the configuration permission.
                    if ("taskplanner.action.store".equals(helppage.getKey())) {
                        final String extensionName = "result.pdfc.permanently";
                        ResultActionFactory action =
                                taskPlannerServerPluginManager.getSingleInstanceByName(ResultActionFactory.class, extensionName, false);
                        return action.isAvailable();
                    } else if ("taskplanner.job.comparesingle".equals(helppage.getKey())) {
                        JobFactory j = taskPlannerServerPluginManager.getSingleInstanceByName(JobFactory.class, "job.pdfc.comparison", false);
                        return j.isAvailable();
                    } else if ("taskplanner.job.comparebatch".equals(helppage.getKey())) {
                        JobFactory j = taskPlannerServerPluginManager.getSingleInstanceByName(JobFactory.class, "job.pdfc.batch", false);
                        return j.isAvailable();
                    }
                } catch (IllegalStateException ise) {
                    // If the plugin manager raises IllegalStateException during a lookup, the page
                    // is hidden instead of the check failing.
                    return false;
                }

                // Pages with any other key are not tied to an extension and stay visible.
                return true;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager pluginManager ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {

    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager ) {
        // Each factory registered here is the one isVisible later retrieves by name; for example,
        // the batch factory registers under job.pdfc.batch.
        serverPluginManager.register(JobFactory.class, new SingleComparisonJobFactory());
        serverPluginManager.register(JobFactory.class, new BatchComparisonJobFactory());
        serverPluginManager.register(ResultActionFactory.class, new PermanentResultActionFactory());
    }

}
