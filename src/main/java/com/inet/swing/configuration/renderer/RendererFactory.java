package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.FileConfigProperty;
import com.inet.swing.configuration.renderer.license.LicenseRenderer;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.GUIUtils;
import com.inet.swing.configuration.view.ConfigurationFilter;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Choose the right renderer for the property.
 *
 */
public abstract class RendererFactory {

  /**
   * Static registry shared by all callers, keyed by property type. Registering a type again
   * replaces the earlier factory.
   */
  private static HashMap<String, RendererFactory> productSpecificRenderer = new HashMap<String, RendererFactory>();

  /**
   * Create a renderer for the given property.
   *
   * @param propertyKey the key of the property
   * @param dataFactory the factory for the data elements
   * @param noLabel true, remove the label
   * @return the renderer
   */
  public abstract Renderer createRenderer( @Nonnull String propertyKey, DataFactory dataFactory, boolean noLabel );

  /**
   * Create a product specific renderer for a given type.
   *
   * @param type the type to show with this factory
   * @param renderer the factory for this type
   */
  static public void addRenderer( String type, RendererFactory renderer ) {
    productSpecificRenderer.put( type, renderer );
  }

  /**
   * Create a renderer for the given property.
   *
   * @param filter the current filter of the configuration panel.
   * @param property the ConfigProperty which we want to have the renderer for
   * @param dataFactory the factory for the data elements
   * @return the renderer
   */
  public static Renderer get( ConfigurationFilter filter, ConfigProperty property, DataFactory dataFactory ) {
    boolean noLabel = false;
    // By default all "Table" types hide the label. The switch below overrides this rule, so the
    // three listed Table types keep their label.
    if( property.getType().startsWith( "Table" ) ) {
      noLabel = true;
    }
    switch( property.getType() ) {
      case "Hidden":
      case "Label":
      case "Button":
      case "ItemListlicensekey":
        noLabel = true;
        break;
      case "KeyLabel":
      case "Boolean":
        // These types show a label only when the display name is non-empty.
        noLabel = property.getDisplayName() == null || property.getDisplayName().isEmpty();
        break;
      case "TableDirectory":
      case "TableClass":
      case "TableSimpleText":
        noLabel = false;
        break;
      default:
        break;
    }
    return getRenderer( filter, property, dataFactory, noLabel );
  }

  public static Renderer getInlineRenderer( ConfigProperty property, DataFactory dataFactory ) {
    // Inline renderers never have a label and use a fresh default filter.
    return getRenderer( new ConfigurationFilter(), property, dataFactory, true );
  }

  /**
   * Create a renderer for the given property.
   *
   * @param filter the current filter of the configuration panel.
   * @param property the ConfigProperty which we want to have the renderer for
   * @param dataFactory the factory for the data elements
   * @param noLabel true, remove the label
   * @return the renderer
   */
  @SuppressWarnings("rawtypes")
  private static Renderer getRenderer( ConfigurationFilter filter, ConfigProperty property, DataFactory dataFactory, boolean noLabel ) {
    String propertyKey = property.getKey();
    // Checked before the product-specific lookup, so registered factories for "Table" types are
    // never used.
    if( property.getType().startsWith( "Table" ) ) {
      return new TableRenderer( propertyKey, dataFactory, noLabel );
    }
    // Registered factories take precedence over all built-in types below, so they can replace a
    // built-in renderer for a type.
    RendererFactory renderFactory = productSpecificRenderer.get( property.getType() );
    if( renderFactory != null ) {
      return renderFactory.createRenderer( propertyKey, dataFactory, noLabel );
    }
    if( "Treeplugins.activated".equals( property.getType() ) ) {
      return new TreePluginRenderer( filter, propertyKey, dataFactory );
    }
    if( "Hidden".equals( property.getType() ) ) {
      return new HiddenRenderer( propertyKey, dataFactory );
    }
    if( "KeyLabel".equals( property.getType() ) ) {
      return new KeyLabelRenderer( propertyKey, dataFactory );
    }
    if( "Label".equals( property.getType() ) ) {
      return new LabelRenderer( propertyKey, dataFactory );
    }
    if( "Password".equals( property.getType() ) ) {
      return new PasswordRenderer( propertyKey, dataFactory );
    }
    if( "Boolean".equals( property.getType() ) ) {
      return new CheckBoxRenderer( propertyKey, dataFactory );
    }
    if( "SimpleText".equals( property.getType() ) ) {
      return new TextBoxRenderer( propertyKey, dataFactory, noLabel );
    }
    // A FileConfigProperty supplies the directory flag from its type plus its filters. Other
    // properties of these types fall through to the plain constructors.
    if( ( "File".equals( property.getType() ) || "Directory".equals( property.getType() ) ) && property instanceof FileConfigProperty ) {
      return new FileAndDirectoryRenderer( propertyKey, dataFactory, (FileConfigProperty)property, noLabel );
    }
    if( "File".equals( property.getType() ) ) {
      return new FileAndDirectoryRenderer( propertyKey, dataFactory, false, noLabel );
    }
    if( "Directory".equals( property.getType() ) ) {
      return new FileAndDirectoryRenderer( propertyKey, dataFactory, true, noLabel );
    }
    // Only Unit types containing FixNumber or FloatNumber get a unit renderer. Other Unit types
    // fall through to the checks below.
    if( property.getType().startsWith( "Unit" ) ) {
      if( property.getType().contains( "FixNumber" ) ) {
        return new UnitNumberRenderer( propertyKey, dataFactory, noLabel );
      }
      if( property.getType().contains( "FloatNumber" ) ) {
        return new UnitNumberRenderer( propertyKey, dataFactory, noLabel );
      }

    }
    if( "FixNumber".equals( property.getType() ) ) {
      return new FixNumberRenderer( propertyKey, dataFactory, noLabel );
    }
    if( "FloatNumber".equals( property.getType() ) ) {
      return new FloatNumberRenderer( propertyKey, dataFactory, noLabel );
    }
    // Select types containing "SimpleText" or "FixNumber" get a SelectRenderer, which ignores
    // noLabel. Only the exact type "SelectEdit" gets the editable one.
    if( property.getType().startsWith( "Select" ) ) {
      if( property.getType().contains( "SimpleText" ) ) {
        return new SelectRenderer( propertyKey, dataFactory );
      }
      if( property.getType().contains( "FixNumber" ) ) {
        return new SelectRenderer( propertyKey, dataFactory );
      }
      if( "SelectEdit".equals( property.getType() ) ) {
        return new SelectEditRenderer( propertyKey, dataFactory, noLabel );
      }
    }
    if( "ItemListlicensekey".equals( property.getType() ) ) {
      return new LicenseRenderer( propertyKey, dataFactory );
    }
    // Unknown types get a plain text box rather than an error. The fallback is logged only at
    // debug level.
    if (GUIUtils.logger.isDebug())
    {
      GUIUtils.logger.debug( "No renderer found for: "+property.getKey()+": "+property.getClass().getName() );
    }
    //return a default render, no exception
    return new TextBoxRenderer( propertyKey, dataFactory, noLabel );
  }
}
