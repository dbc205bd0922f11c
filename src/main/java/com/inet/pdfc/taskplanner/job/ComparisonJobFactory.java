/*
 * Base for the comparison job factories: it holds the property keys a comparison job definition
 * uses, builds the shared form fields, and routes validation and summaries through a job instance
 * made from the definition. Subclasses supply createInstanceFrom and assemble their own field list
 * from the protected builders here. getResultFlavors combines the job's flavors with PRINT for
 * rendered exports, and updateValues keeps the two collapse-pages properties in step as the form
 * is edited. EXPORT names are stored as property values, so renaming a constant changes what saved
 * definitions and ComparisonJobBuilder accept.
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.taskplanner.result.DifferencesTextResult;
import com.inet.pdfc.taskplanner.result.GuidResult;
import com.inet.pdfc.taskplanner.utils.ComparisonMessages;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provide a summary and binding for {@link ComparisonJob2}.
 * 
 */
public abstract class ComparisonJobFactory extends JobFactory<ComparisonJob2> {
    /**
     * The possible export to files
     */
    @PublicApi
    public enum EXPORT {
                        /** PDF will contain the direct rendering of this comparison */
                        pdf,
                        /** PDF will contain the image outcome of this comparison */
                        images,
                        /**
                         * Export a report of this comparison.
                         */
                        report,
                        /**
                         * Export the full text result of this comparison.
                         */
                        text,
    }

    /**
     * The default result flavors of the comparison jobs.
     */
    static final List<ResultFlavor> defaultResultFlavors = new ArrayList<ResultFlavor>(

                                                                                      ) {
        {
            // add all result flavors from all comparison types.
            add(ResultFlavor.FILE);
            // The list is filled by the instance initializer of an anonymous ArrayList subclass.
            // It gathers the file flavor with the text and GUID flavors and serves as the fallback
            // whenever no job instance describes its own flavors.
            addAll(DifferencesTextResult.TEXT_FLAVORS);
            addAll(GuidResult.RESULT_FLAVORS);
        }
    };

    /**
     * The profile to use for the comparison
     */
    public static final String KEY_PROFILE = "comparison.profile";

    /**
     * The export format
     */
    public static final String KEY_EXPORT_FORMAT = "comparison.exportformat";

    /**
     * collapse pages if they are identical
     */
    public static final String KEY_COLLAPSE_PAGES = "comparison.collapse";

    /**
     * Export the pdf even if there are no differences
     */
    public static final String KEY_PDF_FOR_NO_DIFFS = "comparison.pdffornodiffs";

    /**
     * Write the detailed report with all differences
     */
    public static final String KEY_DETAILED_REPORT = "comparison.detailed";

    /**
     * The placeholder for all differences as text
     */
    public static final String PLACEHOLDER_DIFFERENCES = "comparison.differences";

    /**
     * The condition for differences
     */
    public static final String CONDITION_DIFFERENCES = "comparison.differences";

    /**
     * The page format of the export.
     */
    public static final String KEY_EXPORT_PAGEFORMAT = "comparison.export.pageformat";

    /**
     * The page orientation of the export
     */
    public static final String KEY_EXPORT_ORIENTATION = "comparison.export.orientation";

    /**
     * Which document to export
     */
    public static final String KEY_EXPORT_DOCUMENTS = "comparison.export.documents";

    /**
     * Set the scaletofit
     */
    public static final String KEY_EXPORT_SCALETOFIT = "comparison.export.scaletofit";

    /**
     * Set the header and footer
     */
    public static final String KEY_EXPORT_HEADERFOOTER = "comparison.export.headerfooter";

    /**
     * Set the comments
     */
    public static final String KEY_EXPORT_COMMENTS = "comparison.export.comments";

    /**
     * Set the markup
     */
    public static final String KEY_EXPORT_MARKUP = "comparison.export.markup";

    /**
     * The format to save the report.
     */
    public static final String KEY_EXPORT_REPORT_FORMAT = "comparison.export.report.format";

    /**
     * Create the factory with the given name.
     * 
     * @param extensionName the name of the extension
     */
    ComparisonJobFactory( @Nonnull String extensionName ) {
        // The extension name given here is the one JobDefinition and the plugin manager refer to,
        // e.g. job.pdfc.batch.
        super(extensionName);
    }

    /**
     * Depending on the given definition, this method return the result flavors for the corresponding job factory.
     * 
     * @param definition the job definition
     * @return a list of flavors
     */
    public List<ResultFlavor> getResultFlavors( JobDefinition definition ) {
        // A set drops flavors that occur both in the job's list and in the defaults or PRINT, so
        // each is reported once; the order of the returned list is not fixed.
        Set<ResultFlavor> flavors = new HashSet<>();

        // Without a definition there is no format to inspect, so only the defaults are returned.
        if (definition == null) {
            flavors.addAll(defaultResultFlavors);
        } else {
            // The two-argument createInstanceFrom may yield null, and the defaults then stand in
            // for the job's own flavors.
            ComparisonJob2 comp = createInstanceFrom(definition, null);
            if (comp != null) {
                flavors.addAll(comp.getResultFlavors());
            } else {
                flavors.addAll(defaultResultFlavors);
            }
            try {
                // valueOf throws for a missing property (null) or an unknown name, and the catch
                // leaves the flavors unchanged; names match exactly, so an upper-case PDF is
                // ignored too.
                EXPORT selectedFormat = EXPORT.valueOf(definition.getProperty(KEY_EXPORT_FORMAT));
                switch (selectedFormat) {
                    case report:
                        break;
                    case pdf:
                    case images:
                        // Only rendered exports add PRINT: a definition with format images gets
                        // the job's flavors plus PRINT, while report and text add nothing.
                        flavors.add(ResultFlavor.PRINT);
                        break;
                    case text:
                    default:
                        break;
                }
            } catch (Exception e) {
                // no or unknown export format
            }
        }

        // A new list is returned on each call, so callers can change it without touching the set
        // or the defaults.
        return new ArrayList<>(flavors);
    }

    /**
     * Builds a fresh job from the definition and lets verify throw ValidationException when the
     * condition setup is invalid.
     */
    protected void validateCondition( JobDefinition jobDefinition ) throws ValidationException {
        ComparisonJob2 job = createInstanceFrom(jobDefinition);
        job.verify();
    }

    /**
     * Validation is delegated to a job built from the definition, and the task ID is not used
     * here.
     */
    @Override
    protected void validate( JobDefinition jobDefinition, GUID taskID ) throws ValidationException {
        ComparisonJob2 job = createInstanceFrom(jobDefinition);
        job.validate();
    }

    /**
     * The summary comes from a fresh job instance, so it reflects the definition's current
     * properties.
     */
    @Override
    public JobSummaryInfo getSummary( JobDefinition jobDefinition ) {
        ComparisonJob2 comp = createInstanceFrom(jobDefinition);
        return comp.getSummaryInfo();
    }

    /**
     * Returns the property changes the form should apply, or null when none are needed.
     */
    @Override
    public Map<String, String> updateValues( JobDefinition actual, JobDefinition previous, SeriesDefinition serie, GUID id ) {
        // we want to differ the collapse pages property between the print export (pdf or images) and other
        String actualCollapse = actual.getProperty(KEY_COLLAPSE_PAGES);
        // The print variant uses the same key with .print appended, i.e.
        // comparison.collapse.print.
        String actualPrintCollapse = actual.getProperty(KEY_COLLAPSE_PAGES + ".print");
        // so update the collapse pages property if it is changed by the user since the last call
        if (actualCollapse == null ? actualPrintCollapse != null : !actualCollapse.equals(actualPrintCollapse)) {
            // get the selected export type
            String type = actual.getProperty(KEY_EXPORT_FORMAT);
            // pdf is the fallback when the format property is missing or unknown, because valueOf
            // throws and the catch keeps this value.
            EXPORT selectedType = EXPORT.pdf;
            try {
                selectedType = EXPORT.valueOf(type);
            } catch (Exception e) {
                // ignore
            }

            // update only one of the collapse value to avoid a loop
            Map<String, String> updates = new HashMap<>();
            // Only the field that belongs to the selected format is treated as the user's input
            // and copied to the other key. Example: format pdf, collapse true and print false give
            // {comparison.collapse.print: true}; the next call then sees equal values and returns
            // null.
            switch (selectedType) {
                case pdf:
                case images:
                    updates.put(KEY_COLLAPSE_PAGES + ".print", actualCollapse);
                    break;
                case report:
                default:
                    // For report, text and any other value, the print value overwrites the plain
                    // key; this writes null when the print property is unset.
                    updates.put(KEY_COLLAPSE_PAGES, actualPrintCollapse);
                    break;
            }

            return updates;
        }
        // Equal values, including both being null, mean nothing changed.
        return null;
    }

    @Nonnull
    protected SelectField createExportField() {
        List<LocalizedKey> exports = new ArrayList<>();
        // Adds one option per EXPORT constant in declaration order, labelled from format. plus the
        // name; the stored value is the constant name that EXPORT.valueOf reads back.
        for (EXPORT n : EXPORT.values()) {
            exports.add(new LocalizedKey(n.name(), ComparisonMessages.getMsg("format." + n)));
        }
        SelectField selectExport = new SelectField(KEY_EXPORT_FORMAT, ComparisonMessages.getMsg("export.format"), exports);
        // pdf is the default, matching the fallback in updateValues.
        selectExport.setValue(EXPORT.pdf.name());
        return selectExport;
    }

    protected BooleanField createBtnCollapsePages( SelectField selectExport, boolean print ) {
        // print selects the .print key and label, so a form can carry both collapse fields under
        // separate keys.
        BooleanField btnCollapse = new BooleanField(print ? KEY_COLLAPSE_PAGES + ".print" : KEY_COLLAPSE_PAGES, "",
                                                    ComparisonMessages.getMsg("export.collapsePages" + (print ? ".print" : "")));
        // The field is flagged to update values on change, so an edit leads to updateValues, which
        // syncs the two collapse keys.
        btnCollapse.setUpdateValuesOnChange(true);
        List<FieldCondition> conds = new ArrayList<>();
        // Only the plain field gets conditions, one for pdf and one for images; the print variant
        // gets an empty condition list.
        if (!print) {
            conds.add(FieldCondition.visible(selectExport, FieldCondition.OP.equals, EXPORT.pdf.name()));
            conds.add(FieldCondition.visible(selectExport, FieldCondition.OP.equals, EXPORT.images.name()));
        }
        btnCollapse.setConditions(conds);

        return btnCollapse;
    }

    /**
     * Lists the current user's profiles as GUID and name pairs and preselects the first. On
     * IOException the error is logged and no profile field is added.
     */
    protected void createSelectProfile( List<Field> input ) {
        List<LocalizedKey> profiles = new ArrayList<>();
        ProfilePersistenceManager p =
                ServerPluginManager.getInstance().getSingleInstance(ProfilePersistenceManager.class);
        try {
            List<ProfilePersistence> allProfiles = p.getAllProfiles(UserManager.getInstance().getCurrentUserAccountID());
            for (ProfilePersistence prof : allProfiles) {
                profiles.add(new LocalizedKey(prof.getGUID().toString(), prof.getName()));
            }
            SelectField sp = new SelectField(KEY_PROFILE, ComparisonMessages.getMsg("profile"), profiles);
            sp.setValue(allProfiles.get(0).getGUID().toString());

            input.add(sp);
        } catch (IOException e) {
            TaskPlannerServerPlugin.LOGGER.error(e);
        }
    }

    /**
     * All page options share these conditions, which are tied to the pdf format, so images gets
     * the hint but none of these options.
     */
    protected void createPDFExportOptions( SelectField selectReport, List<Field> input ) {
        List<FieldCondition> conds = new ArrayList<>();
        conds.add(FieldCondition.visible(selectReport, FieldCondition.OP.equals, EXPORT.pdf.name()));

        // The hint is visible for every format except text, and its text starts with a line break.
        LabelField hint = new LabelField("comparison.export.label", "", "\n" + ComparisonMessages.getMsg("export.hint"));
        List<FieldCondition> hintConds = new ArrayList<>();
        hintConds.add(FieldCondition.visible(selectReport, FieldCondition.OP.notequal, EXPORT.text.name()));
        hint.setConditions(hintConds);
        input.add(hint);

        // pageformat, orientation, all documents, left, right

        List<LocalizedKey> formats = new ArrayList<>();
        // Keys are the stored values, and the labels are fixed strings that are not looked up
        // through ComparisonMessages.
        formats.add(new LocalizedKey("a3", "A3 (ISO/DIN & JIS)"));
        formats.add(new LocalizedKey("a4", "A4 (ISO/DIN & JIS)"));
        formats.add(new LocalizedKey("a5", "A5 (ISO/DIN & JIS)"));
        formats.add(new LocalizedKey("b4", "B4 (JIS)"));
        formats.add(new LocalizedKey("b5", "B5 (JIS)"));
        formats.add(new LocalizedKey("legal", "Legal"));
        formats.add(new LocalizedKey("letter", "Letter"));

        SelectField pageFormat =
                new SelectField(KEY_EXPORT_PAGEFORMAT, ComparisonMessages.getMsg("export.pageFormat"), formats);
        // a4 is the default page format, and landscape is the default orientation below.
        pageFormat.setValue("a4");
        pageFormat.setConditions(conds);
        input.add(pageFormat);

        // -- orientation --
        // only landscape and portrait are available
        List<LocalizedKey> orientations = new ArrayList<>();
        orientations.add(new LocalizedKey("landscape", ComparisonMessages.getMsg("export.orientation.landscape")));
        orientations.add(new LocalizedKey("portrait", ComparisonMessages.getMsg("export.orientation.portrait")));

        SelectField orientation =
                new SelectField(KEY_EXPORT_ORIENTATION, ComparisonMessages.getMsg("export.orientation"), orientations);
        orientation.setConditions(conds);
        orientation.setValue("landscape");
        input.add(orientation);

        List<LocalizedKey> documentOptions = new ArrayList<>();
        SelectField selectDocuments =
                new SelectField(KEY_EXPORT_DOCUMENTS, ComparisonMessages.getMsg("export.documents"), documentOptions);
        documentOptions.add(new LocalizedKey("both", ComparisonMessages.getMsg("export.documents.both")));
        documentOptions.add(new LocalizedKey("left", ComparisonMessages.getMsg("export.documents.left")));
        documentOptions.add(new LocalizedKey("right", ComparisonMessages.getMsg("export.documents.right")));
        selectDocuments.setConditions(conds);
        // Documents defaults to both, which is the value the markup checkbox below depends on.
        selectDocuments.setValue("both");
        input.add(selectDocuments);

        // Header and footer, scale to fit and comments all default to true and share the pdf
        // condition.
        BooleanField showHeaderFooter =
                new BooleanField(KEY_EXPORT_HEADERFOOTER, "", ComparisonMessages.getMsg("export.headerFooter"));
        showHeaderFooter.setValue("true");
        showHeaderFooter.setConditions(conds);
        input.add(showHeaderFooter);

        BooleanField scaleToFit =
                new BooleanField(KEY_EXPORT_SCALETOFIT, "", ComparisonMessages.getMsg("export.scaleToFit"));
        scaleToFit.setValue("true");
        scaleToFit.setConditions(conds);
        input.add(scaleToFit);

        BooleanField comments =
                new BooleanField(KEY_EXPORT_COMMENTS, "", ComparisonMessages.getMsg("export.comments"));
        comments.setValue("true");
        comments.setConditions(conds);
        input.add(comments);

        BooleanField markup =
                new BooleanField(KEY_EXPORT_MARKUP, "", ComparisonMessages.getMsg("export.markup"));
        markup.setValue("true");
        List<FieldCondition> docCond = new ArrayList<>();
        // Markup is visible whenever the documents select is both; it does not carry the pdf
        // condition the other options use.
        docCond.add(FieldCondition.visible(selectDocuments, FieldCondition.OP.equals, "both"));
        markup.setConditions(docCond);
        input.add(markup);
    }

    /**
     * Visible only for report exports, with no default value set here.
     */
    protected BooleanField createBtnDetailedReport( SelectField selectReport ) {
        BooleanField detailled = new BooleanField(KEY_DETAILED_REPORT, "", ComparisonMessages.getMsg("export.appendDetails"));
        List<FieldCondition> conds = new ArrayList<>();
        conds.add(FieldCondition.visible(selectReport, FieldCondition.OP.equals, EXPORT.report.name()));
        detailled.setConditions(conds);

        return detailled;
    }

    protected SelectField createSelectReportFormat( SelectField selectReport ) {
        List<LocalizedKey> reports = new ArrayList<>();
        // Stored keys are upper case, PDF is preselected, and the field shows only for report
        // exports.
        reports.add(new LocalizedKey("PDF", "PDF - Portable Document Format"));
        reports.add(new LocalizedKey("XLS", "XLS - Microsoft Excel (97 - 2003)"));
        reports.add(new LocalizedKey("XLSX", "XLSX - Microsoft Excel (2007 - )"));
        reports.add(new LocalizedKey("ODS", "ODS - Open Document Spreadsheet"));
        reports.add(new LocalizedKey("RTF", "RTF - Rich Text Format"));

        SelectField selectFormat = new SelectField(KEY_EXPORT_REPORT_FORMAT, ComparisonMessages.getMsg("export.reportFormat"),
                                                   reports);
        selectFormat.setValue("PDF");

        List<FieldCondition> conds = new ArrayList<>();
        conds.add(FieldCondition.visible(selectReport, FieldCondition.OP.equals, EXPORT.report.name()));
        selectFormat.setConditions(conds);

        return selectFormat;
    }

    /**
     * Result names can use the export format and profile placeholders plus any extra keys; the
     * batch factory passes its two folder keys, which gives four placeholders.
     */
    protected List<String> createPlaceholders( String... more ) {
        // gather the list of placeholders to replace within names of the result
        List<String> placeholders = new ArrayList<>();
        placeholders.add(KEY_EXPORT_FORMAT);
        placeholders.add(KEY_PROFILE);
        placeholders.addAll(Arrays.asList(more));
        return placeholders;
    }
}
