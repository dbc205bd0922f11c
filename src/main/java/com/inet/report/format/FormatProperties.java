package com.inet.report.format;

import com.inet.report.formula.ValueComparator;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains all properties to allow a localization of a date format.<br>
 *
 */
public class FormatProperties implements Serializable, Cloneable {

    /**
     * The time zone setting to display the date in the time zone of an other county. It
     * is only a converting and not changing of a data.
     *
     * @serial include
     */
    private TimeZone timeZoneSetting;

    /**
     * The locale settings, the default locale if none is given.
     *
     * @serial include
     */
    private Locale locale;

    /**
     * The day of week setting, -1 if not set.
     *
     * @serial include
     */
    private int dayOfWeekSetting = -1;

    /**
     * Creates a new instance with default formatting values.
     */
    public FormatProperties() {
        this( null, null, -1 );
    }

    /**
     * Creates a new instance with custom settings.
     * 
     * @param timeZoneSetting time zone setting
     * @param locale from user's computer
     * @param dayOfWeekSetting the day of the week setting
     */
    public FormatProperties( TimeZone timeZoneSetting, Locale locale, int dayOfWeekSetting ) {
        // Nulls are replaced by the JVM defaults at construction, so getTimeZone and getLocale
        // never return null. Later changes to the defaults do not affect an existing instance.
        if( timeZoneSetting == null ) {
            timeZoneSetting = TimeZone.getDefault();
        }
        this.timeZoneSetting = timeZoneSetting;
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        this.locale = locale;
        this.dayOfWeekSetting = dayOfWeekSetting;
    }

    /**
     * Returns the time zone setting.
     * 
     * @return time zone setting
     */
    public TimeZone getTimeZone() {
        return timeZoneSetting;
    }

    /**
     * Returns the locale with the localized date settings.
     * 
     * @return locale with the localized date settings
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the first day of week.
     * 
     * @return First day of week (a Calendar constant)
     */
    public int getFirstDayOfWeek() {
        // The value comes from ValueComparator and does not depend on this instance's
        // dayOfWeekSetting.
        return ValueComparator.getFirstDayOfWeek();
    }

    /**
     * Returns the day of the week setting, <code>-1</code> as default setting.
     * 
     * @return the dayOfWeek
     */
    public int getDayOfWeekSetting() {
        return dayOfWeekSetting;
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy: the clone shares the same TimeZone and Locale objects.
            return super.clone();
        } catch( CloneNotSupportedException e ) {
            /* should never happen. */
        }
        // Not reached in practice, since the class implements Cloneable.
        return null;
    }
}
