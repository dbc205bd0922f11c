/*
 * Describes to the task planner the batch comparison job, which compares the documents of two
 * folders. getInformation assembles the form: a profile select, two folder pickers and a
 * file-matching select, then export fields whose visibility is tied to the chosen export format,
 * plus a differences condition and the result-name placeholders. Most field builders come from
 * ComparisonJobFactory. createInstanceFrom turns a saved JobDefinition into a ComparisonJob, which
 * the inherited validation, summary and flavor methods then work on.
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.pdfc.taskplanner.utils.ComparisonMessages;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * @see ComparisonJob
 *
 */
@PublicApi
public class BatchComparisonJobFactory extends ComparisonJobFactory {

    /**
     * The name of the extension
     */
    public static final String EXTENSION_NAME = "job.pdfc.batch";

    /**
     * The folder to read the first source
     */
    public static final String KEY_FOLDER1 = "comparison.folder1";

    /**
     * The folder to read the second source
     */
    public static final String KEY_FOLDER2 = "comparison.folder2";

    /**
     * Approach to match file pairs
     */
    public static final String KEY_MATCH = "files.match";

    /**
     * Registers under job.pdfc.batch, the same name that ComparisonJobBuilder.batchComparison
     * writes and that the plugin's help check looks up.
     */
    public BatchComparisonJobFactory() {
        super(EXTENSION_NAME);
    }

    /**
     * Show only to admins
     */
    @Override
    public boolean isAvailable() {
        // Availability needs the configuration permission, and the help page for this job follows
        // the same result.
        return SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("configuration"));
    }

    @Override
    public JobInfo getInformation( GUID id ) {
        // The icon is resolved relative to this class's package, so the image must sit beside the
        // class; getResource yields null if it is absent.
        URL iconURL = getClass().getResource("batch_32.png");

        // build input
        List<Field> input = new ArrayList<>();

        // the first section with profile selection
        createSelectProfile(input);

        // Both folder keys are also passed to createPlaceholders below, so their values can appear
        // in result names.
        input.add(createFolderField(KEY_FOLDER1, "folder1"));
        input.add(createFolderField(KEY_FOLDER2, "folder2"));
        input.add(createFileMatchField());

        // the export section
        SelectField selectExport = createExportField();
        input.add(createExportField());
        // Adds the hint label and the PDF page options directly into the list, each conditioned on
        // the export select.
        createPDFExportOptions(selectExport, input);
        input.add(createSelectReportFormat(selectExport));
        input.add(createBtnCollapsePages(selectExport, false));
        input.add(createPdfForNoDiffsField(selectExport));
        input.add(createBtnDetailedReport(selectExport));

        List<Field> conditionInfos = new ArrayList<>();
        // The only condition offered is a text field under CONDITION_DIFFERENCES.
        conditionInfos.add(new TextField(CONDITION_DIFFERENCES,
                                         ComparisonMessages.getMsg("condition.differences")));

        // gather the list of placeholders to replace within names of the result
        List<String> placeholders = createPlaceholders(KEY_FOLDER1,
                                                       KEY_FOLDER2);

        // The help key passed here is the one PDFCTaskPlannerServerPlugin checks to decide whether
        // the batch help page is visible.
        return new JobInfo(getExtensionName(), ComparisonMessages.getMsg("job.batch.displayname"),
                           ComparisonMessages.getMsg("job.batch.description"), iconURL, "taskplanner.job.comparebatch",
                           new ConditionInfo(conditionInfos), input, placeholders);
    }

    @Nonnull
    protected SelectField createFileMatchField() {
        List<LocalizedKey> matches = new ArrayList<>();

        // Adds one option per MatchType, keyed by the constant name; the label key is built from
        // the constant's string form, e.g. match.pattern for pattern.
        for (FileMatcher.MatchType t : FileMatcher.MatchType.values()) {
            matches.add(new LocalizedKey(t.name(), ComparisonMessages.getMsg("match." + t)));
        }

        SelectField select = new SelectField(KEY_MATCH, ComparisonMessages.getMsg("export.match"), matches);
        // pattern is preselected, so a new job matches files by pattern until the user picks
        // another type.
        select.setValue(FileMatcher.MatchType.pattern.name());

        return select;
    }

    /**
     * The field gets one visible condition for pdf and one for images, the same two formats that
     * make getResultFlavors add PRINT; the label is empty and the caption sits in the text.
     */
    private BooleanField createPdfForNoDiffsField( SelectField selectReport ) {
        BooleanField btnExport = new BooleanField(KEY_PDF_FOR_NO_DIFFS, "", ComparisonMessages.getMsg("export.pdfForNoDiffs"));
        List<FieldCondition> conds = new ArrayList<>();
        conds.add(FieldCondition.visible(selectReport, FieldCondition.OP.equals, EXPORT.pdf.name()));
        conds.add(FieldCondition.visible(selectReport, FieldCondition.OP.equals, EXPORT.images.name()));
        btnExport.setConditions(conds);

        return btnExport;
    }

    private FolderField createFolderField( String id, String text ) {
        FolderField ff = new FolderField(id, ComparisonMessages.getMsg(text));
        // Offers every protocol FileField reports as available for choosing the folder.
        ff.setProtocols(FileField.getAllAvailableProtocols());
        ff.setPlaceholder(ComparisonMessages.getMsg("placeholder.folder"));
        return ff;
    }

    @Override
    protected ComparisonJob createInstanceFrom( JobDefinition jobDefinition ) {
        // Each call builds a new job from the definition; the inherited validate, getSummary and
        // validateCondition all call this.
        return new ComparisonJob(jobDefinition);
    }
}
