package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.error.ErrorCode;
import com.inet.report.input.ParameterField;

import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Tools to refresh reports.
 */
public class ReportRefresher {

    /**
     * Parses to true only when the configured text equals "NEVER_PROMPT" exactly; any other value
     * gives false. True makes promptIfNeeded return without any checks.
     */
    private static ConfigValue<Boolean> promptSetting =
        new ConfigValue<Boolean>(ConfigProperty.promptBehavior) {
            protected Boolean parseBoolean(@Nonnull String val) throws IllegalArgumentException {
                return val.equals("NEVER_PROMPT");
            }

            @Override
            protected Object parseValue(String val) throws IllegalArgumentException {
                return parseBoolean(val);
            }
        };

    /**
     * When false, an unanswered prompt raises a DisabledPrompts error instead of a prompt request.
     */
    private static ConfigValue<Boolean> disabledPromptsFlag = new ConfigValue<Boolean>(ConfigProperty.allowParamPrompt);

    /**
     * Evaluate if prompts are needed on refresh and throw a {@link PromptRequestException} exception in this case.
     *
     * @param pEngine   report engine to prompt
     * @param properties properties to get 'promptonrefresh' parameter.
     * @param createLink true to attach the parameter fields of the report to the thrown exception.
     * @throws ReportException2 standard exceptions
     * @throws PromptRequestException if a prompt is needed.
     */
    public static void promptIfNeeded(ReportEngine2 pEngine, Properties properties, boolean createLink)
            throws ReportException2,
                PromptRequestException {

        if (promptSetting.get().booleanValue()) {
            // return if prompts are disabled completely
            return;
        }

        String promptStr = "false";
        if (properties != null) {
            // Is prompting on every refresh needed?
            promptStr = properties.getProperty("promptonrefresh", promptStr);
        }

        // Only the exact strings "true" or "1" enable this. Null properties or a missing key mean
        // false.
        boolean promptEveryRefresh = promptStr.equals("true") || promptStr.equals("1");

        // The main engine is checked first, then its subreports. The first unanswered prompt ends
        // the whole check, so an engine's range checks run only if none of its prompts needed an
        // answer.
        ArrayList reportsToCheck = new ArrayList();
        reportsToCheck.add(pEngine);
        if (pEngine.subReports != null) {
            reportsToCheck.addAll(pEngine.subReports);
        }

        for (int j = 0; j < reportsToCheck.size(); j++) {
            ReportEngine2 engine = (ReportEngine2)reportsToCheck.get(j);

            // if engine is suppressed, no need to prompt these subreports
            if (engine.isSuppressed()) {
                continue;
            }
            PromptField[] prompts = engine.getFormulaDefinitions();
            if (prompts == null) {
                continue;
            }
            for (int i = 0; i < prompts.length; i++) {
                PromptField field = prompts[i];
                if ((!field.isUsed() && !field.hasSourceBinding()) || field.isLinked()) {
                    continue; // no linked or unused prompts
                }

                // create a prompt request
                if ((field.valueSet || (field.getValue() != null)) && !promptEveryRefresh) {
                    // the prompt is answered -> use the provided value
                    continue;
                }

                if (!disabledPromptsFlag.get().booleanValue()) {
                    throw ReportExceptions.create(ErrorCode.DisabledPrompts);
                }

                // not answered: request the prompts
                throw new PromptRequestException("NeedPrompts", -601, createLink ? ReportEngine
                        .buildReportFields(pEngine) : new ParameterField[0]);
            }
            // perform range checks
            for (int i = 0; i < prompts.length; i++) {
                PromptField field = prompts[i];
                // Same filter as above, plus valueSet and useRange. A value present only through
                // getValue without valueSet is not range checked.
                if ((field.isUsed() || field.hasSourceBinding()) && !field.isLinked() && field.valueSet
                        && field.useRange) {
                    // check the value against the allowed range
                    field.checkRange(field.getValue());
                }
            }
        }
    }

}
