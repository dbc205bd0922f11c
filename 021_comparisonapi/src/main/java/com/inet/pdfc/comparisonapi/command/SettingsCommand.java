/*
 * Updates the signed-in user's comparison display settings from request parameters, then redirects
 * to the info command. handle loads the user's settings and resets them if asked. It then rejects
 * any unrecognised parameter name through checkKnownParameters and applies the comma-separated
 * visibility lists through applyVisibilitySettings. Finally it reads one hex color parameter per
 * color setting and per diff group type. Every validation failure raises ClientMessageException
 * before save is called, so settings are saved only after all parameters have passed.
 */
package com.inet.pdfc.comparisonapi.command;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonHelper;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.OutputFormat;
import com.inet.pdfc.comparisonapi.server.RequestParameters;
import com.inet.pdfc.comparisonapi.server.data.ApiCommand;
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
 * API for the possibility to adjust the visibility of elements as well as the colors used.
 */
@Tag(name = "PDF Comparison", description = "Operations for managing comparison settings")
public class SettingsCommand extends ApiCommand
{

  /**
   * Creates a new instance for the api.
   */
  public SettingsCommand()
  {
    super( "settings" );
  }

  @Override
  @Operation(
      summary = "Update comparison settings",
      description = "Updates user-specific comparison settings including visibility options and color settings. " +
                    "GET and POST requests with query/form parameters are supported. " +
                    "Settings control how differences are displayed in comparison results. " +
                    "Settings can be reset to defaults or modified individually. " +
                    "Visibility settings control which types of changes are shown (e.g., additions, deletions). " +
                    "Color settings define how different types of changes are highlighted. " +
                    "After successful update, redirects to the info endpoint.",
      responses = {
                    @ApiResponse( responseCode = "200", description = "Settings updated successfully. Response will be empty due to redirect." ),
                    @ApiResponse( responseCode = "302", description = "Settings updated successfully, redirecting to info endpoint to view current settings" ),
                    @ApiResponse( responseCode = "400", description = "Invalid settings format. Common causes: invalid color format (must be 6 or 8 hex digits), unknown visibility setting, malformed request parameters" ),
                    @ApiResponse( responseCode = "401", description = "User not authenticated" ),
                    @ApiResponse( responseCode = "403", description = "User does not have permission to modify settings" )
      } )
  @Parameters({
    @Parameter(name = "reset", description = "If present, resets all settings to system defaults before applying other changes", in = ParameterIn.QUERY),
    @Parameter(name = "visible", description = "Comma-separated list of visibility settings to enable (e.g., 'ADDED,DELETED,CHANGED')", in = ParameterIn.QUERY),
    @Parameter(name = "invisible", description = "Comma-separated list of visibility settings to disable (e.g., 'MOVED,STYLE')", in = ParameterIn.QUERY),
    @Parameter(name = "{colorSetting}", description = "Hex color value for specific color setting (e.g., 'ADDED=#FF0000'). ", in = ParameterIn.QUERY)
  })
  @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "The redirect URL is created from internally known parameters without user interaction.")
  public OutputElement handle( @Parameter(description = "HTTP request containing settings parameters") @Nonnull HttpServletRequest request,
                               @Parameter(description = "HTTP response for redirect") @Nonnull HttpServletResponse response,
                               @Parameter(description = "Optional path parameters") @Nullable List<String> pathTokens,
                               @Parameter(description = "Whether to run in preview mode") boolean previewModeEnabled ) throws IOException
  {
    RequestParameters requestParameters = new RequestParameters( request );

    // Without a signed-in account there are no user settings to change, so the request is answered
    // with forbidden and nothing is read or written.
    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    if( currentUserAccountID == null )
    {
      ResponseWriter.forbidden( response );
      return null;
    }

    // Settings are keyed by the account id, and the changes below stay in this object until save
    // is called near the end.
    UserSettingsImpl settings = new UserSettingsImpl( currentUserAccountID );

    // Only the presence of reset counts, not its value. Resetting first means the visibility and
    // color parameters of the same request are applied on top of the defaults.
    if( requestParameters.getParameter( "reset" ) != null )
    {
      settings.reset();
    }

    // Parameter names are checked before any visibility or color change is applied, so one
    // misspelled name rejects the whole request.
    checkKnownParameters( requestParameters );
    applyVisibilitySettings( requestParameters.getParameter( "visible" ), settings, true );
    // The invisible list runs after the visible list, so a name given in both ends up disabled.
    applyVisibilitySettings( requestParameters.getParameter( "invisible" ), settings, false );

    // A raw list is used because it mixes ColorSetting entries with DiffGroup.GroupType constants;
    // the loop below tells them apart with instanceof.
    List colorAndGroupNames = new ArrayList( SettingUtil.getAvailableColorSetting() );
    colorAndGroupNames.addAll( Arrays.stream( DiffGroup.GroupType.values() ).toList() );

    for( Object setting : colorAndGroupNames )
    {
      String name = setting instanceof DiffGroup.GroupType groupName ? groupName.name() : ((ColorSetting)setting).name();
      // Each entry is read from the parameter with its lower-cased name, e.g. a setting named
      // ADDED from "added". A missing or empty parameter leaves that entry unchanged.
      String value = requestParameters.getParameter( name.toLowerCase() );
      if( value != null && !value.isEmpty() )
      {
        // The leading '#' is optional: "#FF0000" becomes "FF0000", six digits, which passes both
        // length checks below.
        String hex = value.replace( "#", "" );
        // Values shorter than six digits are rejected as too short, with the setting name placed
        // in the message.
        if( hex.length() < 7 && hex.length() != 6 )
        {
          String msg = ComparisonAPIPlugin.MSG.getMsg( "error.setting.colortoshort", name );
          throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.setting.wrongcolorformat", msg ) );
        }
        // More than eight digits, e.g. "FF0000FFAA" with ten, is rejected as too long.
        if( hex.length() > 8 )
        {
          String msg = ComparisonAPIPlugin.MSG.getMsg( "error.setting.colortolong", name );
          throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.setting.wrongcolorformat", msg ) );
        }
        // A null result from hexToColor is reported as a value containing non-hex characters.
        Color color = SettingUtil.hexToColor( hex );
        if( color == null )
        {
          String msg = ComparisonAPIPlugin.MSG.getMsg( "error.setting.colorinvalidcharacters", name );
          throw new ClientMessageException( ComparisonAPIPlugin.MSG.getMsg( "error.setting.wrongcolorformat", msg ) );
        }
        // The all-outline-marker option is applied through SettingUtil.setAllOutlineMarkerSetting
        // instead of a single setColor call.
        if( setting == Settings.METAOPTION.ALLOUTLINEMARKER )
        {
          SettingUtil.setAllOutlineMarkerSetting( color, settings );
        }
        else if( (Object)setting instanceof DiffGroup.GroupType groupType )
        {
          // A group type stands for several modification types, and the same color is assigned to
          // each type that DiffConstants maps it to.
          Modification.ModificationType[] modificationType = DiffConstants.getModificationType( groupType );
          for( Modification.ModificationType type : modificationType )
          {
            settings.setColor( color, type );
          }
        }
        else
        {
          settings.setColor( color, (ColorSetting)setting );
        }
      }
    }

    // Reached only once every parameter has been validated and applied.
    settings.save();

    String redirectUrl = ComparisonHelper.createRedirectUrl( request, "info" );
    OutputFormat format = OutputFormat.fromRequest( request );
    // JSON needs no query parameter. Any other format is carried over as "?format=<format>" so the
    // info command answers in the same format.
    if( !OutputFormat.JSON.equals( format ) )
    {
      redirectUrl += "?format=" + format;
    }
    // Returns null because the redirect has already written the response.
    response.sendRedirect( redirectUrl );
    return null;
  }

  /**
   * Builds the set of accepted names: the four fixed options, every color setting name and every
   * diff group type name, all lower-cased with Locale.ROOT. Request names are lower-cased the same
   * way, so matching ignores case. The first unknown name throws ClientMessageException.
   */
  private void checkKnownParameters( @Nonnull RequestParameters requestParameters )
  {
    Set<String> availableParameter = new HashSet<>();
    // setting options names
    availableParameter.add( "reset" );
    availableParameter.add( "visible" );
    availableParameter.add( "invisible" );
    // "format" is accepted because OutputFormat.fromRequest reads it in handle, although this
    // method never uses its value.
    availableParameter.add( "format" );
    // color setting names
    for( ColorSetting setting : SettingUtil.getAvailableColorSetting() )
    {
      availableParameter.add( setting.name().toLowerCase( Locale.ROOT ) );
    }
    // diff group types
    for( DiffGroup.GroupType type : DiffGroup.GroupType.values() )
    {
      availableParameter.add( type.name().toLowerCase( Locale.ROOT ) );
    }
    // now check for request parameters we don't know
    for( String parameter : requestParameters.getParameters().keySet() )
    {
      if( !availableParameter.contains( parameter.toLowerCase( Locale.ROOT ) ) )
      {
        // unknown parameter found
        throw new ClientMessageException( "Unknown settings parameter '" + parameter + "'." );
      }
    }
  }

  @SuppressWarnings( {"unchecked", "java:S3358"} )
  private void applyVisibilitySettings( @Nullable String value, @Nonnull UserSettingsImpl settings, boolean visible )
  {
    if( value != null && !value.isEmpty() )
    {
      for( String visibleElement : value.split( "," ) )
      {

        boolean found = false;
        // Every match is applied because the loop does not stop at the first one. A token naming
        // both a visibility setting and a group type sets both.
        for( VisibilitySetting availableVisibilitySetting : SettingUtil.getAvailableVisibilitySetting() )
        {
          if( visibleElement.equalsIgnoreCase( availableVisibilitySetting.name() ) )
          {
            settings.setEnabled( visible, availableVisibilitySetting );
            found = true;
          }
        }

        for( DiffGroup.GroupType groupType : DiffGroup.GroupType.values() )
        {
          if( visibleElement.equalsIgnoreCase( groupType.name() ) )
          {
            DiffConstants.getModificationType( groupType );
            // A group type switches every modification type DiffConstants maps it to, using the
            // same enabled flag.
            for( Modification.ModificationType type : DiffConstants.getModificationType( groupType ) )
            {
              settings.setEnabled( visible, type );
            }
            found = true;
          }
        }

        // The token matched neither a visibility setting nor a group type.
        if( !found )
        {
          throw new ClientMessageException( "Unknown visibility setting '" + visibleElement + "'." );
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpPageKey()
  {
    return "comparisonapi-setting";
  }
}
