/*
 * Context-menu action that switches comparison to regular-expression filtering and preselects a
 * given text as the expression. setText stores the text and rebuilds the menu label.
 * actionPerformed activates the REGEXP continuous filter and normalizer in the shared
 * DefaultConfiguration, calls removePanel for RegexSettingsPanel and passes the stored text to
 * selectExpression.
 */
package com.inet.pdfc.gui.settings.regex;

import com.inet.pdfc.config.ConfigModel;
import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.settings.SettingsBar;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.normalizers.NormalizerType;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action to exclude the difference in a regular expression mode
 */
public class ExcludeDiffAction extends AbstractAction
{

    /**
     * Full, unshortened text: only the menu label is shortened, and selectExpression gets this
     * value.
     */
    private String text;

    public ExcludeDiffAction()
    {
        // Starts with no text, so the label shows the disabled message.
        setText( null );
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        DefaultConfiguration model = Repository.get( DefaultConfiguration.class );
        ConfigModel.setActive( model, PDFCProperty.CONTINUOUS_FILTERS, FilterType.REGEXP, true );
        ConfigModel.setActive( model, PDFCProperty.NORMALIZERS, NormalizerType.REGEXP, true );
        Repository.get( SettingsBar.class ).removePanel( RegexSettingsPanel.class );
        Repository.get( RegexSettingsPanel.class ).selectExpression( text );

    }

    public void setText( String text )
    {
        this.text = text;
        // shorten text 
        final boolean textIsUnknown = ( text == null || text.isEmpty() );
        if( !textIsUnknown )
        {
            // Long text is cut for the label only: a 100-character text shows its first 78
            // characters plus "...", 81 in all.
            if( text.length() > 80 )
            {
                text = text.substring( 0, 78 ) + "...";
            }

            putValue( Action.NAME, Messages.getMsg( "Contextmenu.excludeDiff.msg", text ) );
        }
        else
        {
            // Null or empty text changes only the label; nothing here calls setEnabled.
            putValue( Action.NAME, Messages.getMsg( "Contextmenu.excludeDiff.disabled" ) );
        }
    }
}
