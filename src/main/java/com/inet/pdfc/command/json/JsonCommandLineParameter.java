package com.inet.pdfc.command.json;

import com.inet.classloader.LoaderUtils;
import com.inet.pdfc.PDFC;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.presenter.JsonSummaryPresenter;

import java.util.Locale;

/**
 * CommandLineParameter that adds the {@link JsonSummaryPresenter} to a comparison
 */
public class JsonCommandLineParameter implements CommandLineParameter {

    /**
     * @see CommandLineParameter#getKey()
     */
    @Override
    public String getKey() {
        return "json";
    }

    /**
     * @see CommandLineParameter#getShortcut()
     */
    @Override
    public char getShortcut() {
        return 'j';
    }

    /**
     * @see CommandLineParameter#hasValue()
     */
    @Override
    public boolean hasValue() {
        // This is a plain switch with no value after it, which is why getMissingArgMsg returns
        // null.
        return false;
    }

    /**
     * @see CommandLineParameter#getMissingArgMsg()
     */
    @Override
    public String getMissingArgMsg() {
        return null;
    }

    /**
     * Adds the JsonSummaryPresenter
     *
     * @param parameters         the PDFC.ComparisonParameters
     * @param optionalParameters the optional parameter
     * @see JsonSummaryPresenter
     */
    @Override
    public void execute(PDFC.ComparisonParameters parameters, String optionalParameters) {
        // Each call adds a new presenter. optionalParameters is never read, and the root folder is
        // taken from the parameters when this runs.
        parameters.addPresenter(new JsonSummaryPresenter(parameters.getRootFolder()));
    }

    /**
     * Returns a description of this command line parameter
     *
     * @return a description
     * @see CommandLineParameter
     */
    @Override
    public String getHelpMessage() {
        // The help text follows the JVM default locale and is read under the key help.
        return LoaderUtils.getBundle( "com.inet.pdfc.command.json.i18n.language", Locale.getDefault(), this).getString( "help" );
    }
}
