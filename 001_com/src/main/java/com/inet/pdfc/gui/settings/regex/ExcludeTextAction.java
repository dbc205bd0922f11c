/*
 * Context-menu action that turns the comparison view's current text selection into a regular
 * expression to exclude. Like ExcludeDiffAction, it activates the REGEXP continuous filter and
 * normalizer in the DefaultConfiguration and calls removePanel for RegexSettingsPanel. The
 * difference is that it reads the text from the ComparisonView selection when it fires.
 */
package com.inet.pdfc.gui.settings.regex;

import com.inet.pdfc.config.ConfigModel;
import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.settings.SettingsBar;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.normalizers.NormalizerType;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action to exclude the selected text in a regular expression mode
 */
public class ExcludeTextAction extends AbstractAction
{

    /**
     * Create a new {@link ExcludeTextAction}
     */
    public ExcludeTextAction()
    {
        // The label is fixed here and never shows the selected text.
        super( Messages.getMsg( "Contextmenu.excludeText" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        DefaultConfiguration model = Repository.get( DefaultConfiguration.class );
        ConfigModel.setActive( model, PDFCProperty.CONTINUOUS_FILTERS, FilterType.REGEXP, true );
        ConfigModel.setActive( model, PDFCProperty.NORMALIZERS, NormalizerType.REGEXP, true );
        Repository.get( SettingsBar.class ).removePanel( RegexSettingsPanel.class );

        ComparisonView view = Repository.get( ComparisonView.class );
        // Read when the action fires, so it is the selection at click time; whatever
        // getSelectedText returns goes straight to selectExpression.
        String selected = view.getTextSelection().getSelectedText();
        Repository.get( RegexSettingsPanel.class ).selectExpression( selected );
    }
}
