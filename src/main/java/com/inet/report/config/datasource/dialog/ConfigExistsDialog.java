/*
 * Shows a modal three-option question about a data source configuration whose name is already
 * taken, and keeps the answer and the remember flag in final fields for the caller. The
 * constructor blocks until the user answers, so getResult and getRememberDecision are read only
 * after it has returned.
 */
package com.inet.report.config.datasource.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Asks the user what to do with a data source configuration whose name exists already in the target scope:
 * skip it (0), overwrite the existing one (1) or save it under a new name (2). The modal question is shown by the
 * constructor.
 */
class ConfigExistsDialog
{
    /**
     * Index of the chosen option in the options array: 0 skip, 1 overwrite, 2 rename; a closed
     * window is stored as 0.
     */
    private final int result;

    private final boolean rememberDecision;

    /**
     * Shows the question.
     * 
     * @param parent the parent component
     * @param name the name of the configuration
     * @param multiple true if more configurations follow, then the decision can be remembered for them
     */
    ConfigExistsDialog( Component parent, String name, boolean multiple )
    {
        DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );
        JPanel panel = new JPanel( new BorderLayout( 0, 10 ) );
        panel.add( new JLabel( messages.getMsg( "dsc.exists", name ) ), BorderLayout.CENTER );
        JCheckBox remember = new JCheckBox( messages.getMsg( "dsc.remember" ) );
        // The checkbox is always created but is only added for several configurations, so with a
        // single one it can't be ticked.
        if( multiple )
        {
            panel.add( remember, BorderLayout.SOUTH );
        }
        Object[] options = { messages.getMsg( "dsc.skip" ), messages.getMsg( "dsc.overwrite" ), messages.getMsg( "dsc.rename" ) };
        // The returned index follows the order of the options array, and options[1] (overwrite) is
        // the preselected button; closing the window returns JOptionPane.CLOSED_OPTION, which is
        // -1.
        int choice = JOptionPane.showOptionDialog( parent, panel, messages.getMsg( "dsm.title" ), JOptionPane.DEFAULT_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE, null, options, options[1] );
        // closing the question skips the configuration
        result = choice < 0 ? 0 : choice;
        // A ticked box counts only when multiple is true.
        rememberDecision = multiple && remember.isSelected();
    }

    /**
     * @return 0 to skip, 1 to overwrite, 2 to rename
     */
    int getResult()
    {
        return result;
    }

    /**
     * @return true if the decision should be used for the following configurations too
     */
    boolean getRememberDecision()
    {
        return rememberDecision;
    }
}
