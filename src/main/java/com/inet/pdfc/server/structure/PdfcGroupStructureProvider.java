/*
 * Adds a security property group and an export property group to the "category.dataprotection"
 * category, and validates and saves their values. The security group holds the comparison-delete
 * setting and a disconnect timer stored in minutes and shown in minutes or hours. The export group
 * holds a footer and a disclaimer PDF chosen as a file. Validation checks the timer range and the
 * imprint logo location, and checks that a changed disclaimer resolves to an existing, readable
 * document in storage. Saving returns RELOAD for the two security keys and passes every other key
 * to the base class.
 */
package com.inet.pdfc.server.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.structure.PdfcStructureProvider;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.StorageEntry;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Structure provider for the PDF comparison's security and export settings in the data protection category.
 */
public class PdfcGroupStructureProvider extends AbstractStructureProvider
{

  /**
   * Contributes no groups, categories or icons; it only extends "category.dataprotection", which
   * comes from another provider.
   */
  @Override
  public void addGroupsTo( Set<ConfigGroup> target, boolean advanced, ConfigStructureSettings settings )
  {
  }

  @Override
  public void addCategoriesTo( Set<ConfigCategory> target, String group, boolean advanced, ConfigStructureSettings settings )
  {
  }

  @Override
  public URL getCategoryIcon( String categoryid )
  {
    return null;
  }

  @Override
  public void addPropertyGroupsTo( Set<ConfigPropertyGroup> target, String category, boolean advanced, ConfigStructureSettings settings )
  {
    if( "category.dataprotection".equals( category ) )
    {
      // Orders 101 and 102 keep the security group ahead of the export group.
      target.add( new ConfigPropertyGroup( 101, "pdfcsecurity.group", translate( settings, "pdfcsecurity.group" ) ) );
      target.add( new ConfigPropertyGroup( 102, "pdfcexport.group", translate( settings, "pdfcexport.group" ) ) );
    }
  }

  @Override
  public void addPropertiesTo( Set<ConfigProperty> target, String propertyGroup, boolean advanced, ConfigStructureSettings settings )
  {
    if( "pdfcsecurity.group".equals( propertyGroup ) )
    {
      addTo( target, PDFCServerPlugin.COMPARISON_DELETE, settings );

      String minutes = translate( settings, "Minutes" );

      //noinspection serial
      ArrayList<UnitConfigProperty.Unit> units = new ArrayList<UnitConfigProperty.Unit>()
      {
        {
          // Minutes have factor 1 and hours have factor 1/60, so a stored 120 is shown as 2 hours.
          add( new UnitConfigProperty.Unit( 1, minutes ) );
          add( new UnitConfigProperty.Unit( 1 / 60.0, translate( settings, "Hours" ) ) );
        }
      };
      // The stored timer value must be a decimal number, because it is parsed here before being
      // passed back as a string.
      Long actualMinutes = Long.valueOf( settings.getValue( PDFCServerPlugin.USER_DISCONNECT_TIME ) );
      // The last argument joins the parsed job timeout default with the translated minutes label.
      addUnitTo( target, PDFCServerPlugin.USER_DISCONNECT_TIME.getKey(), String.valueOf( actualMinutes ), "FixNumber",
                 settings, units, Long.parseLong( ConfigKey.JOB_TIMEOUT.getDefault() ) + " " + minutes );
    }
    if( "pdfcexport.group".equals( propertyGroup ) )
    {
      addTo( target, PdfcStructureProvider.KEY_EXPORT_FOOTER, settings );
      // Both directory arguments are the server process's working directory, and only *.pdf files
      // are offered.
      addFileTo( target, PdfcStructureProvider.KEY_EXPORT_DISCLAIMER, settings, System.getProperty( "user.dir" ),
                 System.getProperty( "user.dir" ), "*.pdf" );
    }
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The path to the disclaimer file is set in the configuration and thus requires administrative permissions")
  @Override
  public void validate( String group, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions,
                        ConfigStructureSettings settings )
  {
    ConfigValidator validator = new ConfigValidator( messages, settings );
    if( group == null || group.equals( "category.dataprotection" ) )
    {
      if( settings.isValidatable( PDFCServerPlugin.USER_DISCONNECT_TIME, conditions ) )
      {
        // The value checked is the pending one if set, otherwise the stored original; a blank
        // pending value is replaced by the key's default.
        String value = settings.getChangedValue( PDFCServerPlugin.USER_DISCONNECT_TIME.getKey() );
        if( value == null )
        {
          int oldValue = Integer.parseInt( settings.getOriginalValue( PDFCServerPlugin.USER_DISCONNECT_TIME ) );
          value = String.valueOf( oldValue );
        }
        else if( value.trim().isEmpty() )
        {
          int newValue = Integer.parseInt( PDFCServerPlugin.USER_DISCONNECT_TIME.getDefault() );
          value = String.valueOf( newValue );
        }
        // The upper bound is 2147483647 / 60 = 35791394, so the value times 60 (2147483640) still
        // fits in an int.
        validator.validateNumberRange( PDFCServerPlugin.USER_DISCONNECT_TIME.getKey(), value, 1, 0x7fffffff / 60 );
      }

      validator.validateFileOrURL( ConfigKey.IMPRINT_LOGO_URL );

      if( settings.isValidatable( PdfcStructureProvider.KEY_EXPORT_DISCLAIMER, conditions ) )
      {

        // Only a pending change is checked; an unchanged stored disclaimer is not validated again
        // here.
        String disclaimerUri = settings.getChangedValue( PdfcStructureProvider.KEY_EXPORT_DISCLAIMER.getKey() );
        if( disclaimerUri != null && !disclaimerUri.isBlank() )
        {
          // check if uri syntax is valid
          URL disclaimerUrl = null;
          try
          {
            // A plain path such as "/data/disclaimer.pdf" has no protocol, so it throws here and
            // is retried below as a file path.
            disclaimerUrl = new URL( disclaimerUri );
          }
          catch( MalformedURLException e )
          {
            try
            {
              disclaimerUrl = new File( disclaimerUri ).toURI().toURL();
            }
            catch( MalformedURLException e1 )
            {
              messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                     translate( settings, "pdfc.export.disclaimer.urisyntax", disclaimerUri ),
                                                     PdfcStructureProvider.KEY_EXPORT_DISCLAIMER ) );
              return;
            }
          }

          // Resolving and reading the entry run inside a privileged account scope, which
          // try-with-resources closes at the end.
          try (UserAccountScope accountScope = UserAccountScope.createPrivileged())
          {
            StorageEntry storageEntry = StorageEntry.resolve( disclaimerUrl );
            // A null result means the URL does not map to any storage entry, and no further checks
            // run.
            if( storageEntry == null )
            {
              messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                     translate( settings, "pdfc.export.disclaimer.notlocal", disclaimerUri ),
                                                     PdfcStructureProvider.KEY_EXPORT_DISCLAIMER ) );
              return;
            }
            else
            {
              if( !storageEntry.exists() )
              {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       translate( settings, "pdfc.export.disclaimer.missing", disclaimerUri ),
                                                       PdfcStructureProvider.KEY_EXPORT_DISCLAIMER ) );
                return;
              }
              else
              {
                // The stream is closed by try-with-resources whether or not the document can be
                // read.
                try (RandomAccessRead read = storageEntry.getRandomAccessRead())
                {
                  // A fixed file name is passed with the opened stream; a negative answer adds one
                  // Invalid message.
                  if( !DocumentReader.getInstance().canRead( "disclaimer.pdf", read ) )
                  {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( settings, "pdfc.export.disclaimer.invalid", disclaimerUri ),
                                                           PdfcStructureProvider.KEY_EXPORT_DISCLAIMER ) );
                  }
                }
                catch( IOException e )
                {
                  // A read failure is reported with the exception's own message on the disclaimer
                  // key.
                  messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, e.getMessage(),
                                                         PdfcStructureProvider.KEY_EXPORT_DISCLAIMER ) );
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void addConditionsTo( List<ConfigConditionAction> target, String group, boolean advanced, ConfigStructureSettings settings )
  {
  }

  @Override
  public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings )
  {
    switch( key )
    {
      case "pdfc.security.comparisondelete":
        // The value is saved as given, and RELOAD is returned.
        settings.save( key, value );
        return ConfigStructure.SaveState.RELOAD;
      case "pdfc.security.disconnecttimer":
        if( value.isEmpty() )
        {
          // reset
          settings.save( key, null );
        }
        else
        {
          // Parsing and printing the value again normalizes it, e.g. "007" is saved as "7"; a
          // non-numeric value makes Integer.parseInt throw NumberFormatException.
          settings.save( key, String.valueOf( Integer.parseInt( value ) ) );
        }
        return ConfigStructure.SaveState.RELOAD;
      default:
        // Every other key uses the base class's save handling.
        return super.save( key, value, settings );
    }

  }
}
