/*
 * Base for named object settings that convert values to and from strings. Constructing any
 * instance registers it in DefaultSetting's static list, which is how DefaultSetting.getSetting
 * and setSetting find it by name.
 */
package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;

/**
 * Easy handling of objects of type {@link ObjectSetting}.
 * <p>
 * Extend this class to expand ObjectSettings with custom logic.
 *
 * @param <T> the return type.
 */
@InternalApi
public abstract class DefaultObjectSetting<T> implements ObjectSetting<T> {

    private String settingName;

    /**
     * @param name The name of this {@link ObjectSetting}
     */
    public DefaultObjectSetting(String name) {
        this.settingName = name;
        DefaultSetting.addObjectSetting( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract T getObject(String json);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String getAsString(T content);

    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        return settingName;
    }

    /**
     * {@inheritDoc}<br>
     * The default return is "SETTING"
     */
    @Override
    public String getTyp() {
        return "SETTING";
    }

    /**
     * Returns the property key, built from the type and the name.
     *
     * @return the property key
     */
    public String getPropertyKey() {
        // For the default type and a name of "foo" this gives "SETTINGfoo", the same form
        // DefaultSetting reads as the legacy key of type plus name.
        return getTyp() + name();
    }
}
