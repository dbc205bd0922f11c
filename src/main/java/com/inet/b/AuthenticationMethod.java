package com.inet.b;

import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import com.inet.a.PluginApi;

/**
 * AuthenticationMethod is responsible to identify the current user or to force the browser to authenticate.
 *
 */
@PluginApi
public interface AuthenticationMethod {

    /**
     * Configuration value for the login url.
     */
    public static final ConfigValue<String> loginUrl = new ConfigValue<>(ConfigProperty.permissionLoginUrl);

    /**
     * Configuration value whether to trust all certificates for the {@link #loginUrl}.
     */
    public static final ConfigValue<Boolean> loginUrlTrustAll =
        new ConfigValue<>(ConfigProperty.permissionLoginUrlTrustAll);

    /**
     * Name of the authentication method, used as key to select the configured method.
     *
     * @return name as single word
     */
    @Nonnull
    public String name();

    /**
     * Priority of this method. Methods with a lower priority are tried first for the automatic authentication.
     *
     * @return the priority
     */
    public int getPriority();

    /**
     * Authenticate the current session based on the HTTP information.
     *
     * @param request http request object
     * @param automatic if true, then the automatic detection is called. The authentication method can return NULL and
     *            then the next {@link AuthenticationMethod} is called. If it is false a real authentication is forced.
     * @return user, can be NULL
     * @throws Exception occurs during authentication
     */
    @Nullable
    public User authenticate(HttpServletRequest request, boolean automatic) throws Exception;

    /**
     * The display name of this authentication method.
     *
     * @param locale for localisation
     * @return name
     */
    @Nonnull
    public String getDisplayName(Locale locale);

    /**
     * True if this provider is enabled.
     *
     * @return enabled
     */
    public boolean isEnabled();

    /**
     * Validates a value of the login URL setting for this method.
     *
     * @param value the value to check
     * @param locale for localisation
     * @return null if valid, else the error message
     */
    public String validate(String value, Locale locale);

    /**
     * localize message by message id with placeholders.
     *
     * @param message string
     * @param locale for localisation
     * @return value
     */
    public String localize(String message, Locale locale);

    /**
     * If this is not NULL this {@link GroupProvider} will be returned by
     * AuthenticationUtils#getGroupProvider(), even if it is not registered as service. If NULL the default is
     * used.
     *
     * @return group provider
     */
    @Nullable
    public GroupProvider getGroupProvider();

}
