package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Generic base class for ISortFilterFactory. Can be used for almost all ISortFilterFactory
 * instances.
 */
@InternalApi
public class SortFilterFactoryBase<T extends ISortFilter> implements ISortFilterFactory {

  /**
   * Lookups are exact and case-sensitive. Names listed here skip the character-based calculation
   * in getPrioFromName. The values are spaced 1000 apart.
   */
  private static final Map<String, Integer> PRIORITY_BY_NAME = new HashMap<>();

  static {
    // fixed priorities for the known filters
    PRIORITY_BY_NAME.put("CMAPPATCH", 1000);
    PRIORITY_BY_NAME.put("PAGERANGE", 2000);
    PRIORITY_BY_NAME.put("OCR", 3000);
    PRIORITY_BY_NAME.put("HEADERFOOTER", 4000);
    PRIORITY_BY_NAME.put("MARGIN", 5000);
    PRIORITY_BY_NAME.put("HIDEROTATEDTEXT", 6000);
    PRIORITY_BY_NAME.put("TEXTTRANSFORM", 7000);
    PRIORITY_BY_NAME.put("BASELINETABLE", 8000);
    PRIORITY_BY_NAME.put("MULTICOLUMN", 9000);
    PRIORITY_BY_NAME.put("BIDI", 10000);
    PRIORITY_BY_NAME.put("REGEXP", 11000);
    PRIORITY_BY_NAME.put("INVISIBLEELEMENTS", 12000);
  }

  private String filterName;
  private Class<T> filterClass;
  private List<PDFCProperty<?>> filterProperties;
  private I18nMessages configMessages;
  private I18nMessages languageMessages;
  private String keyPrefix = "pdfc.filter.";
  private int priority;
  private int analyzePriority;
  private HashMap<PDFCProperty<?>, String> placeholders = new HashMap<>();
  private List<IFilterFactory.FLAG> flags;

  /**
   * Create a new SortFilterFactoryBase. Calculates the priority based on the filterName.
   *
   * @param filterName        name of the filter
   * @param filterClass       to use to create instances of the ISortFilter
   * @param filterProperties to be used to configure the filter
   */
  public SortFilterFactoryBase( String filterName, Class<T> filterClass, PDFCProperty<?>... filterProperties ) {
    this( filterName, filterClass, getPrioFromName( filterName ), filterProperties );
  }

  /**
   * Create a new SortFilterFactoryBase.
   *
   * @param filterName        name of the filter
   * @param filterClass       to use to create instances of the ISortFilter
   * @param priority          the priority of the filter
   * @param filterProperties to be used to configure the filter
   */
  public SortFilterFactoryBase( String filterName,
                                Class<T> filterClass,
                                int priority,
                                PDFCProperty<?>... filterProperties ) {
    this( filterName, filterClass, priority, null, filterProperties );
  }

  /**
   * Create a new SortFilterFactoryBase. Calculates the priority based on the filterName.
   *
   * @param filterName        name of the filter
   * @param filterClass       to use to create instances of the ISortFilter
   * @param flags             the flags of the filter, can be null
   * @param filterProperties to be used to configure the filter
   */
  public SortFilterFactoryBase( String filterName,
                                Class<T> filterClass,
                                List<IFilterFactory.FLAG> flags,
                                PDFCProperty<?>... filterProperties ) {
    this( filterName, filterClass, getPrioFromName( filterName ), flags, filterProperties );
  }

  /**
   * Create a new SortFilterFactoryBase.
   *
   * @param filterName        name of the filter
   * @param filterClass       to use to create instances of the ISortFilter
   * @param priority          the priority of the filter
   * @param flags             the flags of the filter, can be null
   * @param filterProperties to be used to configure the filter
   */
  public SortFilterFactoryBase( String filterName,
                                Class<T> filterClass,
                                int priority,
                                List<IFilterFactory.FLAG> flags,
                                PDFCProperty<?>... filterProperties ) {
    this.filterName = filterName;
    this.filterClass = filterClass;
    this.priority = priority;
    // The analyze priority starts equal to the filter priority and only differs after
    // setFilterAnalyzePriority is called.
    this.analyzePriority = priority;
    this.flags = flags;

    // A null varargs array becomes an empty list, so getFilterProperties never returns null.
    // Arrays.asList gives a fixed-size list, so callers cannot add or remove properties through
    // it.
    this.filterProperties = filterProperties != null ? Arrays.asList( filterProperties ) : new ArrayList<>();
    // Both bundles are looked up in the structure.i18n subpackage of the filter class's own
    // package, with the filter class as the loader context.
    configMessages = new I18nMessages( filterClass.getPackage().getName() + ".structure.i18n.ConfigStructure", filterClass );
    languageMessages = new I18nMessages( filterClass.getPackage().getName() + ".structure.i18n.LanguageResources", filterClass );

    // check if can be found
    try {
      // A missing bundle is detected once here. The field is then set to null so that translate
      // skips that bundle.
      configMessages.getBundle();
    } catch( MissingResourceException e ) {
      configMessages = null;
    }
    try {
      languageMessages.getBundle();
    } catch( MissingResourceException e ) {
      languageMessages = null;
    }
    // Without either bundle, every translate call returns the key wrapped in '$'.
    if( configMessages == null && languageMessages == null ) {
      PDFCCore.LOGGER_CORE.debug( "No translations found for filter '" + filterName + "', implementation class " + filterClass.getName() );

    }
  }

  /**
   * Get the priority value for the given filter name.
   * <p>
   * Known filter names have fixed values:
   * <p>
   * value                              name
   * 1000                               'CMAPPATCH'
   * 2000                               'PAGERANGE'
   * 3000                               'OCR'
   * 4000                               'HEADERFOOTER'
   * 5000                               'MARGIN'
   * 6000                               'HIDEROTATEDTEXT'
   * 7000                               'TEXTTRANSFORM'
   * 8000                               'BASELINETABLE'
   * 9000                               'MULTICOLUMN'
   * 10000                              'BIDI'
   * 11000                              'REGEXP'
   * 12000                              'INVISIBLEELEMENTS'
   * <p>
   * Other names:
   * <p>
   * name                                     value
   * ""                                     0
   * one character                          the character value
   * more characters                        (first - 0x20) * 100 + (second - 0x20)
   *
   * @param filterName the name of the filter
   * @return the priority value from the given name
   */
  public static int getPrioFromName( String filterName ) {
    // The fixed table takes precedence over the calculation. A null name throws
    // NullPointerException at the length check, because HashMap.get(null) simply returns null.
    Integer prio2 = PRIORITY_BY_NAME.get( filterName );
    if( prio2 != null ) {
      return prio2;
    }
    // For two or more characters, "AB" gives (0x41-0x20)*100 + (0x42-0x20) = 33*100 + 34 = 3334.
    // Characters after the second are ignored.
    if( filterName.length() == 0 ) {
      return 0;
    }
    if( filterName.length() == 1 ) {
      // A single character gives its raw char value, not offset by 0x20, so "A" yields 65.
      return filterName.charAt( 0 );
    }
    // derived from the first two characters, relative to the space character
    return (filterName.charAt( 0 ) - 0x20) * 100 + (filterName.charAt( 1 ) - 0x20);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtensionName() {
    return filterName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public T createInstance( IProfile configuration ) {
    try {
      // The filter class needs an accessible no-argument constructor. Any reflection failure is
      // reported as IllegalStateException.
      T t = filterClass.getConstructor().newInstance();
      t.setProfile( configuration );
      return t;
    } catch( InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
        | NoSuchMethodException | SecurityException e ) {
      throw new IllegalStateException( "The filter '" + getExtensionName() + "' is invalid an cannot be used." );
    }
  }

  @Override
  public List<PDFCProperty<?>> getFilterProperties() {
    return filterProperties;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFilterName() {
    // The key is the prefix plus the name exactly as passed in, so MARGIN reads pdfc.filter.MARGIN
    // and pdfc.filter.MARGIN.tooltip.
    return translate( keyPrefix + filterName );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFilterTooltip() {
    return translate( keyPrefix + filterName + ".tooltip" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPropertyName( PDFCProperty<?> property ) {
    return translate( keyPrefix + property.name() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPropertyTooltip( PDFCProperty<?> property ) {
    return translate( keyPrefix + property.name() + ".tooltip" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFilterPriority() {
    return priority;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFilterAnalyzePriority() {
    return analyzePriority;
  }

  /**
   * Set the priority for calling the analyze function on the filter
   *
   * @param prio the analyze priority
   * @return this
   */
  public SortFilterFactoryBase<T> setFilterAnalyzePriority( int prio ) {
    // This returns this so the call can be chained after the constructor. getFilterPriority is not
    // affected.
    this.analyzePriority = prio;
    return this;
  }

  /**
   * Translate the key to the corresponding message.
   *
   * @param key the key to translate
   * @return the translated message, if not found the key enclosed in '$'
   */
  private String translate( String key ) {
    // This is the result when no bundle has the key, so a missing translation shows up as $key$
    // instead of failing.
    String msg = "$" + key + "$";
    if( configMessages != null && configMessages.getBundle().containsKey( key ) ) {
      msg = configMessages.getMsg( key );
    }
    // This is checked after the config bundle, so a key present in both returns the
    // LanguageResources text.
    if( languageMessages != null && languageMessages.getBundle().containsKey( key ) ) {
      msg = languageMessages.getMsg( key );
    }
    if( msg.contains( "$" ) ) {
      PDFCCore.LOGGER_CORE.debug( "Class " + filterClass + " doesn't found translate for key => " + key );
    }
    return msg;
  }

  /**
   * Add a placeholder for the given property
   *
   * @param property    which will be changed
   * @param placeholder the placeholder text
   */
  public void addPlaceholder( PDFCProperty<?> property, String placeholder ) {
    // A second call for the same property replaces the earlier placeholder.
    this.placeholders.put( property, placeholder );
  }

  @Override
  public String getPlaceholderForProperty( PDFCProperty<?> property ) {
    // This returns null when no placeholder was added for the property.
    return placeholders.get( property );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasFlag( IFilterFactory.FLAG flag ) {
    // Null flags, which the constructors allow, mean that no flag is set.
    return flags != null ? flags.contains( flag ) : false;
  }
}
