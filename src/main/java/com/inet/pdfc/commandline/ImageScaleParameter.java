/*
 * Handles the value-taking "imagescale" command line option: a non-negative decimal value is
 * written into the comparison settings, handed to a registered differences-image presenter if
 * there is one, and the profile's own image scale property is then dropped so that only the
 * settings value remains. A value that fails the check only prints a localized error to standard
 * error and changes nothing.
 */
package com.inet.pdfc.commandline;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.presenter.DifferencesImagePresenter;

/**
 * Command line parameter to set an image scaling factor.
 *
 */
public class ImageScaleParameter implements CommandLineParameter {
    @Override
    public String getKey() {
        return "imagescale";
    }

    @Override
    public char getShortcut() {
        return (char)0;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    public String getMissingArgMsg() {
        return "ConsoleTool.MissingImageScale";
    }

    @Override
    public void execute(final PDFC.ComparisonParameters parameters, final String optionalParameter) {
        // Accepts digits with an optional fractional part, such as "2" or "1.5", and rejects "-1",
        // ".5" or "1e2", so the parse below gets only well-formed plain decimals.
        if( optionalParameter.matches( "\\d+(\\.\\d+)?" ) ) { //$NON-NLS-1$
            final double imageScaleFactor = Double.parseDouble( optionalParameter );
            parameters.getSettings().setSetting(imageScaleFactor, Settings.IMAGE_SCALE_FACTOR.name());
            final DifferencesImagePresenter presenter = parameters
                    .getPresenter( DifferencesImagePresenter.class );
            // No differences-image presenter may be registered, in which case only the settings
            // carry the factor.
            if( presenter != null ) {
                presenter.setImageScaleFactor( imageScaleFactor );
            }
            ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.IMAGE_SCALE_FACTOR.name());
        } else {
            System.err.println( Msg.getMsg( "ConsoleTool.Error.InvalidImageScale", getKey(), optionalParameter ) ); //$NON-NLS-1$
        }
    }

    @Override
    public String getHelpMessage() {
        return "  " + Msg.getMsg( "ConsoleTool.Help.ImageScale" );
    }
}
