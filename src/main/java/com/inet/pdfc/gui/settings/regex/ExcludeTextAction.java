/*
 * Turns text into a regex filter pattern of the current profile, either from the compare panel's
 * selection or through applyExclude, which ExcludeDiffAction also calls. If the profile belongs to
 * another user, the user is asked to confirm. After confirmation a renamed profile is created for
 * the current user and becomes the active persistence. The profile then gets its FILTERS list
 * setting updated for REGEXP, the regex settings panel is opened, and the pattern is selected or
 * added there.
 */
package com.inet.pdfc.gui.settings.regex;

import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.Startup;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.config.SettingsModel;
import com.inet.pdfc.gui.settings.SettingsSidebar;
import com.inet.pdfc.gui.util.ConfirmDialog;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.plugin.ServerPluginManager;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * An action to disable highlights.
 */
public class ExcludeTextAction extends AbstractAction {

    private ComparePanel view;

    /**
     * @param view the compare panel
     */
    public ExcludeTextAction( ComparePanel view ) {
        super( Msg.getMsg( "Contextmenu.excludeText" ) );
        this.view = view;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // The selected text is passed as the pattern unchanged.
        applyExclude( view.getTextSelection().getSelectedText(), view );
    }

    /**
     * Adds the pattern to the regex filter of the current profile. If the profile is not owned by the
     * current user, a copy of it is created first after confirmation.
     */
    static void applyExclude( String pattern, ComparePanel panel ) {
        SettingsSidebar sidebar = panel.getSidebar();
        DefaultProfile profile = ProfileManager.getProfile();
        // Objects.equals lets a null owner ID be compared without an exception.
        if( !Objects.equals( ProfileManager.getOwnerID(), GUIUtils.getUser().getID() ) ) {
            if( !ConfirmDialog.confirm( panel, Msg.getMsg( "Settings.Regex.DuplicateConfig.Title" ),
                                        Msg.getMsg( "Settings.Regex.DuplicateConfig.Message" ) ) ) {
                // Declining leaves the profile untouched and adds no pattern.
                return;
            }
            ProfilePersistenceManager pm = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
            String lastName = ProfileManager.getProfileName();
            // The new DefaultProfile built from the current one is the profile that gets renamed,
            // created and then filtered.
            profile = new DefaultProfile( profile );
            try {
                ProfilePersistence persi;
                int r = 1;
                // The base name is the old name plus a space and a localized suffix.
                lastName += " " + Msg.getMsg( "Settings.Regex.DuplicateConfig.Suffix" );
                persi = null;
                // The loop tries the bare name first and then appends " (2)", " (3)" and so on. An
                // IllegalArgumentException from create moves on to the next number.
                while (r < 100) {
                    try {
                        profile.putValue( "PROFIL_NAME", lastName + (r > 1 ? " (" + r + ")" : "") );
                        persi = pm.create( GUIUtils.getUserID(), profile );
                        break;
                    } catch( IllegalArgumentException e ) {
                        if( r < 100 ) {
                            r++;
                            continue;
                        }
                        ErrorDialog.showError( e, panel );
                        throw e;
                    }
                }

                ProfileManager.setPersistence( persi );
                // Reloading makes the regex panel show the patterns of the newly active profile.
                sidebar.getRegexPanel().reloadPatterns();
            } catch( IOException e ) {
                // On an IOException the error is shown and logged, and the method returns without
                // adding the pattern.
                new ErrorDialog( SwingUtilities.getWindowAncestor( panel ), Msg.getMsg( "Error.Title.Error" ),
                                 StringFunctions.getUserFriendlyErrorMessage( e ),
                                 ExceptionDataFactory.createExceptionData( e ), 0 ).setVisible( true );
                Startup.LOGGER_GUI.error( e );
                return;
            }
        }

        // The REGEXP entry of FILTERS is set on the profile being edited, which is the new one if
        // one was just created.
        SettingsModel.setListValue( profile, PDFCProperty.FILTERS, "REGEXP", true, null );
        sidebar.openPanel( RegexSettingsPanel.class );
        // The settings panel is opened first, so the pattern is selected or added in the regex
        // panel that is now shown.
        sidebar.getRegexPanel().selectOrAddPattern( pattern );
    }
}
