/*
 * Turns the task planner form for comparison cleanup into a ComparisonCleanupAction.
 * getInformation describes three fields: an age in hours, a size in kilobytes and a flag for
 * published comparisons. validate checks both numeric properties before saving, getSummary renders
 * them for display, and createInstanceFrom converts them into a date range and a size range. The
 * property keys "comparison.olderThan", "comparison.largerThan" and "comparison.isPublished" tie
 * these methods together, so they must match in every one of them. The action is offered only to
 * administrators, and register adds an instance to the plugin manager.
 */
package com.inet.pdfc.plugins.maintenance.server.taskplanner.persistence;

import static com.inet.pdfc.plugins.maintenance.PDFCMaintenanceServerPlugin.MSG;

import com.inet.config.structure.model.UnitConfigProperty.Unit;
import com.inet.id.GUID;
import com.inet.pdfc.plugins.maintenance.server.comparisons.ComparisonsUtils;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory for the action that deletes comparison files from the persistence storage
 * according to the properties given in the task definition.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class ComparisonCleanupFactory extends ResultActionFactory<ComparisonCleanupAction> {

    /**
     * Constructor with the extension name
     */
    public ComparisonCleanupFactory() {
        // getInformation passes this name on through getExtensionName().
        super("pdfc.comparison.cleanup");
    }

    /**
     * Filter for the {@link ResultFlavor}
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition processIt) {
        // comparison does not have results
        return Arrays.asList(ResultFlavor.NONE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.inet.taskplanner.server.api.action.ResultActionFactory#getInformation(com.inet.id.GUID)
     */
    @Override
    public ResultActionInfo getInformation(GUID userGUID) {
        List fields = new ArrayList<>();
        List<Unit> sizeUnits = new ArrayList<>();
        // The factors are relative to kilobytes, the unit the stored value is read in by
        // createInstanceFrom. One gigabyte is 1024 * 1024 KB, so its factor is the reciprocal of
        // that.
        sizeUnits.add(new Unit(1.0 / (1024.0 * 1024.0), "GB"));
        sizeUnits.add(new Unit(1.0 / 1024.0, "MB"));
        sizeUnits.add(new Unit(1.0, "KB"));
        List<Unit> ageUnits = new ArrayList<>();
        // The age factors are relative to hours. One week is 24 * 7 = 168 hours, so its factor is
        // 1/168.
        ageUnits.add(new Unit(1.0 / (24.0 * 7.0), MSG.getMsg("taskplanner.comparison.field.olderThan.weeks")));
        ageUnits.add(new Unit(1.0 / 24.0, MSG.getMsg("taskplanner.comparison.field.olderThan.days")));
        ageUnits.add(new Unit(1.0, MSG.getMsg("taskplanner.comparison.field.olderThan.hours")));
        NumberField ageField = new NumberField("comparison.olderThan", MSG.getMsg("taskplanner.comparison.field.olderThan"), ageUnits);
        NumberField sizeField = new NumberField("comparison.largerThan", MSG.getMsg("taskplanner.comparison.field.largerThan"), sizeUnits);
        ageField.setPlaceholder(MSG.getMsg("taskplanner.comparison.field.olderThan.placeholder"));
        sizeField.setPlaceholder(MSG.getMsg("taskplanner.comparison.field.largerThan.placeholder"));
        fields.add(ageField);
        fields.add(sizeField);
        // An unchecked or absent flag makes Boolean.valueOf return false in getSummary and
        // createInstanceFrom, so published comparisons are then kept.
        fields.add(new BooleanField("comparison.isPublished", "", MSG.getMsg("taskplanner.comparison.field.isPublished")));

        // getResource resolves the icon name relative to this class's package.
        return new ResultActionInfo(getExtensionName(), MSG.getMsg("taskplanner.comparison.displayName"), MSG.getMsg("taskplanner.comparison.description"),
                getClass().getResource("delete_comparison_32.png"), "taskplanner.comparison.cleanup", fields);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.inet.taskplanner.server.api.action.ResultActionFactory#validate(com.inet.taskplanner.server.api.
     * action.ResultActionDefinition, com.inet.id.GUID)
     */
    @Override
    protected void validate(ResultActionDefinition info, GUID userGUID) throws ValidationException {
        // Both fields are checked before throwing, so the user sees every error at once.
        List<String> errorDescriptions = new ArrayList<>();
        if (!NumberField.isValidValue(info.getProperty("comparison.olderThan"))) {
            errorDescriptions.add(MSG.getMsg("taskplanner.comparison.field.olderThan.error"));
        }
        if (!NumberField.isValidValue(info.getProperty("comparison.largerThan"))) {
            errorDescriptions.add(MSG.getMsg("taskplanner.comparison.field.largerThan.error"));
        }
        if (errorDescriptions.size() > 0) {
            throw new ValidationException(errorDescriptions);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.inet.taskplanner.server.api.action.ResultActionFactory#getSummary(com.inet.taskplanner.server.api.action.
     * ResultActionDefinition)
     */
    @Override
    public SummaryInfo getSummary(ResultActionDefinition info) {
        List<SummaryEntry> entries = new ArrayList<>();
        // Relies on validate having run first: Long.valueOf throws NumberFormatException for null
        // or for text that is not a whole number.
        long age = Long.valueOf(info.getProperty("comparison.olderThan"));
        // Kilobytes are converted to bytes. For example, 2048 becomes 2,097,152 bytes, which
        // formatSize shows as "2.0MB".
        long size = Long.valueOf(info.getProperty("comparison.largerThan")) * 1024l;
        boolean published = Boolean.valueOf(info.getProperty("comparison.isPublished"));
        entries.add(new SummaryEntry(MSG.getMsg("taskplanner.comparison.field.olderThan"), formatAge(age)));
        entries.add(new SummaryEntry(MSG.getMsg("taskplanner.comparison.field.largerThan"), formatSize(size)));
        if (published) {
            // A null value gives an entry that shows only its label.
            entries.add(new SummaryEntry(MSG.getMsg("taskplanner.comparison.field.isPublished"), null));
        }
        return new SummaryInfo(entries);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.inet.taskplanner.server.api.action.ResultActionFactory#createInstanceFrom(com.inet.taskplanner.server.api.
     * action.ResultActionDefinition)
     */
    @Override
    protected ComparisonCleanupAction createInstanceFrom(ResultActionDefinition info) {
        // The minimum size in bytes becomes the lower end of a range whose upper end is
        // Long.MAX_VALUE.
        long size = Long.valueOf(info.getProperty("comparison.largerThan")) * 1024l;
        // Hours are converted to milliseconds and subtracted from the current time, measured when
        // the instance is created. For example, 48 hours subtracts 172,800,000 ms. Clamping at 0
        // keeps a very large age from producing a negative cutoff.
        long date = Math.max(0, System.currentTimeMillis() - Long.valueOf(info.getProperty("comparison.olderThan")) * 60 * 60 * 1000);
        ComparisonsUtils.Range dateRange = new ComparisonsUtils.Range(0, date);
        ComparisonsUtils.Range sizeRange = new ComparisonsUtils.Range(size, Long.MAX_VALUE);
        boolean published = Boolean.valueOf(info.getProperty("comparison.isPublished"));
        return new ComparisonCleanupAction(sizeRange, dateRange, published);
    }

    /**
     * Formats a byte size to a human readable string.
     * 
     * @param size the size as integer.
     */
    private String formatSize(long size) {
        // Each branch divides by 1024 once more. For example, 1536 bytes gives 1.5, and "%.0f"
        // rounds that half up to "2KB". Values from getSummary are multiples of 1024, so the bytes
        // branch is reached only for 0 or less.
        float readable = size;
        if (readable >= 1024) {
            // size is over 1 KB
            readable /= 1024f;
            if (readable >= 1024) {
                // size is over 1 MB
                readable /= 1024f;
                if (readable >= 1024) {
                    // size is over 1 GB
                    readable /= 1024f;
                    return String.format("%.2f", readable) + "GB";
                } else {
                    return String.format("%.1f", readable) + "MB";
                }
            } else {
                return String.format("%.0f", readable) + "KB";
            }
        } else {
            return size + " Bytes";
        }
    }

    /**
     * Formats an age in hours to a human readable string.
     * 
     * @param age the age in hours.
     */
    private String formatAge(double age) {
        // The hours are split into weeks, days and remaining hours. For example, 30 hours gives
        // days = 1.25, which adds one day, and the remainder 0.25 * 24 = 6 adds six hours. Exactly
        // 24 hours is not over 24, so it is shown as 24 hours, and 168 hours gives days = 7, which
        // is not over 7, so it is shown as 7 days.
        List<String> parts = new ArrayList<>();

        if (age > 24) {
            // age is over 1 day
            double days = age / 24.0;
            if (days > 7) {
                // age is over 7 days
                double weeks = days / 7.0;
                parts.add(MSG.getMsg("taskplanner.comparison.summary.olderThan.weeks", Math.floor(weeks)));
                // Only the fraction of a week is carried back into days, after the whole weeks are
                // emitted.
                days = (weeks - Math.floor(weeks)) * 7.0;
            }
            if (days > 0) {
                // still enough days left for a message
                parts.add(MSG.getMsg("taskplanner.comparison.summary.olderThan.days", Math.floor(days)));
            }
            // From here on, age holds only the leftover hours. When days is whole, this is 0 and
            // no hours part follows.
            age = (days - Math.floor(days)) * 24.0;
        }

        // Adding the hours part when nothing else was added makes an age of 0 still yield one
        // entry.
        if (age > 0 || parts.size() == 0) {
            parts.add(MSG.getMsg("taskplanner.comparison.summary.olderThan.hours", Math.floor(age)));
        }

        return String.join(", ", parts);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.taskplanner.server.api.action.ResultActionFactory#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        // The action is listed only when the current user is an administrator.
        return SystemPermissionChecker.isAdministrator();
    }

    /**
     * Registers this factory at the given plugin manager.
     * @param manager the plugin manager
     */
    public static void register(ServerPluginManager manager) {
        // Registers a fresh instance under the ResultActionFactory extension point.
        manager.register(ResultActionFactory.class, new ComparisonCleanupFactory());
    }
}
