/*
 * Applies visibility and color changes from request parameters to the current user's stored
 * settings, saves them, and answers with a redirect to the info command instead of an output
 * element. Parameters are handled in a fixed order: reset, then visible, then invisible, then one
 * parameter per color setting named after that setting in lowercase. A color that fails validation
 * throws a ClientMessageException before save is reached.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.http.ClientMessageException;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Changes the visibility and color settings of the current user as requested and redirects to '/info'.
 */
public class SettingsCommand extends com.inet.pdfc.comparisonapi.server.data.ComparisonBaseHandler
{

    /**
     * Create new settings command.
     */
    public SettingsCommand()
    {
        super( "settings" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT",
        justification = "The redirect URL is created from internally known parameters without user interaction."
    )
    public OutputElement buildOutput( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                            @Nullable List<String> pathToken, boolean previewMode )
                                                                                    throws IOException
    {
        com.inet.pdfc.comparisonapi.server.RequestParameterParser extRequest = new com.inet.pdfc.comparisonapi.server.RequestParameterParser( req );
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        UserSettingsImpl userSettings = new UserSettingsImpl( user.getID() );

        // The reset runs before the visibility and color changes, so one request can restore
        // defaults and then apply new values. Only a null result from getParameter skips the reset.
        if( extRequest.getParameter( "reset" ) != null )
        {
            userSettings.reset();
        }

        // Matching is by substring on the lowercased parameter, so names can be separated by any
        // characters. A value whose lowercase name occurs inside another word is also matched.
        String f = extRequest.getParameter( "visible" );
        if( f != null && !f.isEmpty() )
        {
            f = f.toLowerCase();
            for( VisibilitySetting value : SettingUtil.getAvailableVisibilitySetting() )
            {
                if( f.contains( value.name().toLowerCase() ) )
                {
                    userSettings.setEnabled( true, value );
                }
            }
        }

        // Invisible runs after visible, so a setting named in both parameters ends up disabled.
        f = extRequest.getParameter( "invisible" );
        if( f != null && !f.isEmpty() )
        {
            f = f.toLowerCase();
            for( VisibilitySetting value : SettingUtil.getAvailableVisibilitySetting() )
            {
                if( f.contains( value.name().toLowerCase() ) )
                {
                    userSettings.setEnabled( false, value );
                }
            }
        }

        for( ColorSetting colorSetting : SettingUtil.getAvailableColorSetting() )
        {
            f = extRequest.getParameter( colorSetting.name().toLowerCase() );
            // Color settings without a matching parameter, or with an empty one, are left
            // unchanged.
            if( f == null || f.isEmpty() )
            {
                continue;
            }
            // Every hash sign is removed, so both "#ff0000" and "ff0000" become the six-character
            // text "ff0000".
            f = f.replace( "#", "" );
            // Together with the next check this lets only lengths 6, 7 and 8 through to
            // hexToColor. For example, "fff" with length 3 is rejected as too short, and a value
            // that held only a hash becomes empty and is rejected as well.
            if( f.length() < 7 && f.length() != 6 )
            {
                String msg = ComparisonAPIPlugin.MSG.getMsg( "error.setting.colortoshort", colorSetting.name() );
                throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.setting.wrongcolorformat",
                                                                                  msg ) );
            }
            if( f.length() > 8 )
            {
                String msg = ComparisonAPIPlugin.MSG.getMsg( "error.setting.colortolong", colorSetting.name() );
                throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.setting.wrongcolorformat",
                                                                                  msg ) );
            }
            // SettingUtil.hexToColor signals text it cannot parse with null, which is reported as
            // an error naming the setting.
            Color hexColor = SettingUtil.hexToColor( f );
            if( hexColor == null )
            {
                String msg = ComparisonAPIPlugin.MSG.getMsg( "error.setting.colorinvalidcharacters",
                                                                  colorSetting.name() );
                throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.setting.wrongcolorformat",
                                                                                  msg ) );
            }
            // The all-outline-marker option is not stored with setColor;
            // SettingUtil.setAllOutlineMarkerSetting receives the color and the settings object
            // instead.
            if( colorSetting == Settings.METAOPTION.ALLOUTLINEMARKER )
            {
                SettingUtil.setAllOutlineMarkerSetting( hexColor, userSettings );
            }
            else
            {
                userSettings.setColor( hexColor, colorSetting );
            }
        }

        // Saving happens once, after all parameters have been applied.
        userSettings.save();
        String path = com.inet.pdfc.comparisonapi.ComparisonAPIHelper.createRedirectUrl( req, "info" );

        com.inet.pdfc.comparisonapi.model.OutputFormat format = com.inet.pdfc.comparisonapi.model.OutputFormat.fromRequest( req );
        // For any format other than JSON, the redirect URL gets a format query parameter with that
        // format; for JSON the URL is left without it.
        if( !com.inet.pdfc.comparisonapi.model.OutputFormat.JSON.equals( format ) )
        {
            path += ( "?format=" + format );
        }
        // The redirect is the whole response, so null is returned.
        resp.sendRedirect( path );
        return null;
    }

    /**
     * Returns the key of the help page for this command.
     *
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "comparisonapi-setting";
    }
}
