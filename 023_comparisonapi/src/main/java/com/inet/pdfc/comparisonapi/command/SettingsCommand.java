/*
 * Updates the current user's comparison display settings from request parameters, then redirects
 * to the info command. updateSettings loads a UserSettingsImpl for the signed-in account and
 * optionally resets it. It rejects unknown parameter names through validateParameters and applies
 * the comma-separated visible and invisible lists through applyVisibility. It then parses one hex
 * color per known color setting or diff group, saves and sends a redirect. Group names fan out to
 * every modification type of that group, for visibility and for colors. Malformed input raises a
 * ClientMessageException before save() is reached.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonApi;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.ResultFormat;
import com.inet.pdfc.comparisonapi.server.RequestParameters;
import com.inet.pdfc.comparisonapi.server.data.SettingsCommandBase;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Command to handle the call for comparison-api/settings
 */
@Tag( name = "PDF Comparison", description = "Operations for managing comparison settings" )
public class SettingsCommand extends SettingsCommandBase
{
    /**
     * Creates a new command.
     */
    public SettingsCommand()
    {
        // The base class receives the command name "settings"; the help key returned at the end is
        // a separate string.
        super( "settings" );
    }

    /**
     * Returns null on every path, because the outcome reaches the client as a forbidden response,
     * a thrown ClientMessageException or the redirect, never as an OutputElement to render.
     */
    @Override
    @Operation( summary = "Update comparison settings", description = "Updates user-specific comparison settings including visibility options and color settings. "
                                                                      + "GET and POST requests with query/form parameters are supported. "
                                                                      + "Settings control how differences are displayed in comparison results. "
                                                                      + "Settings can be reset to defaults or modified individually. "
                                                                      + "Visibility settings control which types of changes are shown (e.g., additions, deletions). "
                                                                      + "Color settings define how different types of changes are highlighted. "
                                                                      + "After successful update, redirects to the info endpoint.", responses = {
                                                                                                                                                 @ApiResponse( responseCode = "200", description = "Settings updated successfully. Response will be empty due to redirect." ),
                                                                                                                                                 @ApiResponse( responseCode = "302", description = "Settings updated successfully, redirecting to info endpoint to view current settings" ),
                                                                                                                                                 @ApiResponse( responseCode = "400", description = "Invalid settings format. Common causes: invalid color format (must be 6 or 8 hex digits), unknown visibility setting, malformed request parameters" ),
                                                                                                                                                 @ApiResponse( responseCode = "401", description = "User not authenticated" ),
                                                                                                                                                 @ApiResponse( responseCode = "403", description = "User does not have permission to modify settings" )
                                                                      } )
    @Parameters( {
                   @Parameter( name = "reset", description = "If present, resets all settings to system defaults before applying other changes", in = ParameterIn.QUERY ),
                   @Parameter( name = "visible", description = "Comma-separated list of visibility settings to enable (e.g., 'ADDED,DELETED,CHANGED')", in = ParameterIn.QUERY ),
                   @Parameter( name = "invisible", description = "Comma-separated list of visibility settings to disable (e.g., 'MOVED,STYLE')", in = ParameterIn.QUERY ),
                   @Parameter( name = "{colorSetting}", description = "Hex color value for specific color setting (e.g., 'ADDED=#FF0000'). ", in = ParameterIn.QUERY )
    } )
    @SuppressFBWarnings( value = "UNVALIDATED_REDIRECT", justification = "The redirect URL is created from internally known parameters without user interaction." )
    public OutputElement updateSettings( @Parameter( description = "HTTP request containing settings parameters" )
    @Nonnull HttpServletRequest request,
                                         @Parameter( description = "HTTP response for redirect" )
                                         @Nonnull HttpServletResponse response,
                                         @Parameter( description = "Optional path parameters" )
                                         @Nullable List<String> pathTokens,
                                         @Parameter( description = "Whether to run in preview mode" )
                                         boolean previewModeEnabled ) throws IOException
    {
        RequestParameters params = new RequestParameters( request );

        GUID uuid = UserManager.getInstance().getCurrentUserAccountID();
        // Without a current account there are no user settings to write, so the request is
        // answered as forbidden and nothing else runs.
        if( uuid == null )
        {
            ResponseWriter.forbidden( response );
            return null;
        }
        UserSettingsImpl settings = new UserSettingsImpl( uuid );
        // Reset runs before the other parameters so that the visible, invisible and color values
        // of the same request are layered on top of the defaults instead of being wiped out.
        if( params.getParameter( "reset" ) != null )
        {
            settings.reset();
        }
        // check for unknown parameters
        validateParameters( params );

        // Visible is applied before invisible, so a name that appears in both lists ends disabled:
        // visible=ADDED&invisible=ADDED leaves ADDED off.
        applyVisibility( params.getParameter( "visible" ), settings, true );
        applyVisibility( params.getParameter( "invisible" ), settings, false );

        // The available settings are copied into a new local list because the group types are
        // appended next. Together they are the color names that validateParameters also accepts.
        List<ColorSetting> colorSettings = new ArrayList<>( SettingUtil.getAvailableColorSetting() );

        // Add color settings for all groups to the list
        colorSettings.addAll( Arrays.stream( DiffGroup.GroupType.values() ).toList() );

        for( ColorSetting colorSetting : colorSettings )
        {
            // Each setting is read from a parameter named after it in lower case. An absent or
            // empty value leaves that color untouched.
            String value = params.getParameter( colorSetting.name().toLowerCase() );
            if( value != null && !value.isEmpty() )
            {
                // Every '#' is stripped, so '#FF0000' becomes the six digits FF0000 before the
                // length checks; the digits themselves are checked only later by hexToColor.
                String color = value.replace( "#", "" );
                // Fewer than six digits are rejected with the too-short message: '#FFF' leaves
                // FFF, length 3, and a bare '#' leaves length 0.
                if( color.length() < 7 && color.length() != 6 )
                {
                    String colorToShort = ComparisonAPIPlugin.MSG.getMsg( "error.setting.colortoshort", colorSetting.name() );
                    throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.setting.wrongcolorformat", colorToShort ) );
                }
                // More than eight digits are rejected as too long, for example '#FF00FF001' with
                // nine.
                if( color.length() > 8 )
                {
                    String colorToLong = ComparisonAPIPlugin.MSG.getMsg( "error.setting.colortolong", colorSetting.name() );
                    throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.setting.wrongcolorformat", colorToLong ) );
                }
                Color parsedColor = SettingUtil.hexToColor( color );
                // A null from hexToColor means the characters could not be parsed. The setting
                // name goes into every error message so the client knows which parameter failed.
                if( parsedColor == null )
                {
                    String colorInvalid = ComparisonAPIPlugin.MSG.getMsg( "error.setting.colorinvalidcharacters", colorSetting.name() );
                    throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.setting.wrongcolorformat", colorInvalid ) );
                }

                // The ALLOUTLINEMARKER meta option is not a single color slot of its own; the
                // parsed color is handed to setAllOutlineMarkerSetting together with the settings
                // object.
                if( colorSetting == Settings.METAOPTION.ALLOUTLINEMARKER )
                {
                    // We set all the outline marker colors
                    SettingUtil.setAllOutlineMarkerSetting( parsedColor, settings );
                }
                else if( colorSetting instanceof DiffGroup.GroupType groupType )
                {
                    // Get all modification types for the group type
                    Modification.ModificationType[] modificationTypes = DiffConstants.getModificationType( groupType );

                    // Store each modification type with the color
                    for( Modification.ModificationType type : modificationTypes )
                    {
                        // A group color is therefore stored once per modification type of the
                        // group, not under the group itself.
                        settings.setColor( parsedColor, type );
                    }
                }
                else
                {
                    // Any other available setting stores the color directly under itself.
                    settings.setColor( parsedColor, colorSetting );
                }
            }
        }

        // Reached only after every parameter passed its checks; an exception above skips this
        // call.
        settings.save();

        String infoPath = ComparisonApi.getCommandUrl( request, "info" );
        ResultFormat resultFormat = ResultFormat.fromRequest( request );
        // JSON needs no query string. Any other format is appended as ?format=<format>, so the
        // info page can answer in the format the caller asked for.
        String redirectPath = ResultFormat.JSON.equals( resultFormat ) ? infoPath : infoPath + "?format=" + resultFormat;
        response.sendRedirect( redirectPath );
        return null;
    }

    /**
     * Builds the set of accepted names: reset, visible, invisible and format, plus each available
     * color setting and each diff group type. Request names are lower-cased in the same way, so
     * RESET and reset both pass. Any other name aborts the request before visibility or colors are
     * applied.
     */
    private void validateParameters( @Nonnull RequestParameters params )
    {
        Set<String> validParameters = new HashSet<>();
        validParameters.add( "reset" );
        validParameters.add( "visible" );
        validParameters.add( "invisible" );
        // format is not used by the loops of updateSettings, but it must pass this check; the
        // redirect built at the end carries a parameter of the same name.
        validParameters.add( "format" );

        for( ColorSetting colorSetting : SettingUtil.getAvailableColorSetting() )
        {
            // Locale.ROOT keeps the lower-casing independent of the server's default locale, for
            // example the Turkish dotted-I rule.
            validParameters.add( colorSetting.name().toLowerCase( Locale.ROOT ) );
        }

        for( DiffGroup.GroupType groupType : DiffGroup.GroupType.values() )
        {
            validParameters.add( groupType.name().toLowerCase( Locale.ROOT ) );
        }

        for( String parameterName : params.getParameterMap().keySet() )
        {
            if( !validParameters.contains( parameterName.toLowerCase( Locale.ROOT ) ) )
            {
                throw new ClientMessageException( "Unknown settings parameter '" + parameterName + "'." );
            }
        }
    }

    /**
     * Splits the value on commas and compares each token case-insensitively with the available
     * visibility settings and with the diff group types. A token matching in both loops is applied
     * through both. Tokens are not trimmed, so 'ADDED, DELETED' fails on ' DELETED', and the empty
     * token in 'A,,B' also throws.
     */
    private void applyVisibility( @Nullable String parameterValue, @Nonnull UserSettingsImpl settings, boolean visible )
    {
        // Null or empty means the parameter was absent, which leaves all visibility settings
        // unchanged.
        if( parameterValue == null || parameterValue.isEmpty() )
        {
            return;
        }
        String[] strings = parameterValue.split( "," );
        for( String string : strings )
        {
            boolean foundSetting = false;
            for( VisibilitySetting visibilitySetting : SettingUtil.getAvailableVisibilitySetting() )
            {
                if( string.equalsIgnoreCase( visibilitySetting.name() ) )
                {
                    settings.setEnabled( visible, visibilitySetting );
                    foundSetting = true;
                }
            }
            for( DiffGroup.GroupType groupType : DiffGroup.GroupType.values() )
            {
                // A group name switches every modification type of that group rather than one
                // setting.
                if( string.equalsIgnoreCase( groupType.name() ) )
                {
                    DiffConstants.getModificationType( groupType );
                    Modification.ModificationType[] modificationTypes = DiffConstants.getModificationType( groupType );
                    for( Modification.ModificationType type : modificationTypes )
                    {
                        settings.setEnabled( visible, type );
                    }

                    foundSetting = true;
                }
            }
            // Tokens earlier in the list have already been set on settings, but the exception
            // propagates out of updateSettings before save() is called.
            if( !foundSetting )
            {
                throw new ClientMessageException( "Unknown visibility setting '" + string + "'." );
            }
        }
    }

    /**
     * Key of the help page entry for this command.
     */
    public String getHelpPageKey()
    {
        return "comparisonapi-setting";
    }

}
