// Stand-in for the platform's class com.inet.dashboard.api.AbstractDashboardWidget (the maker's platform is not served by any registry).
// The values that a widget sends are kept per client widget, where the dashboard of the host reads them.
package com.inet.dashboard.api;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.field.SelectOption;
import com.inet.lib.ui.UIBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * The base of the widgets: the settings of the representation and the sending of values.
 */
public abstract class AbstractDashboardWidget implements DashboardWidget {

    private static final List<String> SINGLE = List.of( "value", "gauge", "line" );

    private static final List<String> MULTI = List.of( "bar", "doughnut", "pie", "table" );

    private static final Map<ClientWidgetKey, Map<String, Object>> VALUES = new ConcurrentHashMap<>();

    private final String extensionName;

    private final I18nMessages msg;

    private final String prefix;

    /**
     * @param extensionName the name of the widget type
     * @param msg the texts of the widget
     * @param prefix the prefix of the keys of the texts of the settings
     */
    protected AbstractDashboardWidget( String extensionName, I18nMessages msg, String prefix ) {
        this.extensionName = extensionName;
        this.msg = msg;
        this.prefix = prefix;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getRenderer( Map<String, Object> settings ) {
        Object representation = settings.get( "representation" );
        return "dashboard-widget-" + (representation != null ? representation : getRepresentations().get( 0 ));
    }

    @Override
    public UIBuilder getSettingsUI() {
        UIBuilder builder = new UIBuilder();
        builder.group( "settings.label", msg.getMsg( prefix + "label" ) );
        appendRepresentation( builder, getUnits() );
        appendSetting( builder );
        return builder;
    }

    /**
     * Adds the settings of the representation and of the units.
     *
     * @param builder the user interface of the settings
     * @param units the units of the values, null for none
     */
    protected void appendRepresentation( UIBuilder builder, @Nullable List<UnitConfigProperty.Unit> units ) {
        List<SelectOption> options = new ArrayList<>();
        for( String representation : getRepresentations() ) {
            options.add( new SelectOption( representation, msg.getMsg( prefix + "representation." + representation ) ) );
        }
        builder.defaultValue( builder.group( "settings.representation" ).select().options( "representation", msg.getMsg( prefix + "representation" ), null, options ),
                        getRepresentations().get( 0 ) );
        if( units != null && !units.isEmpty() ) {
            List<SelectOption> unitOptions = new ArrayList<>();
            for( UnitConfigProperty.Unit unit : units ) {
                unitOptions.add( new SelectOption( unit.getName(), unit.getName() ) );
            }
            builder.defaultValue( builder.group( "settings.representation.units" ).select().options( "unit", msg.getMsg( prefix + "unit" ), null, unitOptions ),
                            units.get( 0 ).getName() );
        }
    }

    /**
     * Adds the settings of the widget type.
     *
     * @param builder the user interface of the settings
     */
    protected abstract void appendSetting( UIBuilder builder );

    /**
     * @param settings the settings of the widget
     * @return the label of the widget if the user has set none
     */
    protected String getDefaultLabel( Map<String, Object> settings ) {
        return getDisplayName();
    }

    /**
     * @return the units of the values, null for none
     */
    @Nullable
    protected List<UnitConfigProperty.Unit> getUnits() {
        return null;
    }

    /**
     * @return the representations the widget offers, the first is the default; a new list that can be changed
     */
    protected List<String> getRepresentations() {
        List<String> list = new ArrayList<>( SINGLE );
        list.addAll( MULTI );
        return list;
    }

    /**
     * @param representation a representation
     * @return true if it shows several values, see {@link #sendValues(ClientWidgetKey, Supplier, Map)}
     */
    protected boolean isMultiValueRepresentation( String representation ) {
        return MULTI.contains( representation );
    }

    /**
     * Sends a single value to a client widget.
     *
     * @param key the client widget
     * @param value the value
     * @param settings the settings of the widget
     */
    protected void sendValue( ClientWidgetKey key, Number value, Map<String, Object> settings ) {
        sendValue( key, value.doubleValue(), () -> null, settings );
    }

    /**
     * Sends a single value to a client widget.
     *
     * @param key the client widget
     * @param value the value
     * @param format creates the text of the value: a format such as "%.2f MB", or the text itself
     * @param settings the settings of the widget
     */
    protected void sendValue( ClientWidgetKey key, double value, Supplier<String> format, Map<String, Object> settings ) {
        String pattern = format.get();
        Map<String, Object> data = data( settings );
        data.put( "value", value );
        data.put( "text", pattern == null ? String.valueOf( value ) : pattern.contains( "%" ) ? String.format( pattern, value ) : pattern );
        VALUES.put( key, data );
    }

    /**
     * Sends several values to a client widget.
     *
     * @param key the client widget
     * @param values creates the values
     * @param settings the settings of the widget
     */
    protected void sendValues( ClientWidgetKey key, Supplier<MultiValue> values, Map<String, Object> settings ) {
        Map<String, Object> data = data( settings );
        data.put( "values", values.get() );
        VALUES.put( key, data );
    }

    /**
     * Sends an error to a client widget instead of a value.
     *
     * @param key the client widget
     * @param message the message
     */
    protected void sendError( ClientWidgetKey key, String message ) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put( "error", message );
        VALUES.put( key, data );
    }

    private Map<String, Object> data( Map<String, Object> settings ) {
        Map<String, Object> data = new LinkedHashMap<>();
        Object label = settings.get( "label" );
        data.put( "label", label != null ? label : getDefaultLabel( settings ) );
        data.put( "renderer", getRenderer( settings ) );
        return data;
    }

    /**
     * @param key a client widget
     * @return the last data sent to it: label, renderer and value or values or error; null if none was sent
     */
    @Nullable
    public static Map<String, Object> getSentData( ClientWidgetKey key ) {
        return VALUES.get( key );
    }

    /**
     * Forgets the data sent to a client widget, when the client no longer shows it.
     *
     * @param key a client widget
     */
    public static void removeSentData( ClientWidgetKey key ) {
        VALUES.remove( key );
    }
}
