package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Info for plugins.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginInfo
{
    /**
     * @return id
     */
    String id();

    /**
     * @return dependencies, each entry may hold several separated by ;
     */
    String[] dependencies() default {};

    /**
     * @return optional dependencies, each entry may hold several separated by ;
     */
    String[] optionalDependencies() default {};

    /**
     * @return if root access is needed
     */
    boolean rootAccess() default false;

    /**
     * @return those plugins that should be initialized before this plugin
     */
    String initAfter() default "";

    /**
     * @return the packages for the classloader, each entry may hold several separated by ;
     */
    String[] packages() default {};

    /**
     * Internal jars for the classloader. The jars must be located in the plugin archive.
     *
     * @return the names of the internal jars separated by semicolon
     */
    String internal() default "";

    /**
     * Externaljars for the classloader. The jars must be physically available for the plugin.
     *
     * @return one or more jar files with absolute path and separated by semicolon
     */
    String external() default "";

    /**
     * @return version
     */
    String version();

    /**
     * @return required server version
     */
    int requiredServerVersion() default -1;

    /**
     * @return description
     */
    String description() default "";

    /**
     * @return display name
     */
    String label() default "";

    /**
     * @return German description
     */
    String description_de() default "";

    /**
     * @return the groups of the plugin separated by ;
     */
    String group() default "";

    /**
     * @return flags like "core" or "optional"
     */
    String[] flags() default {};

    /**
     * @return the resource path of the icon
     */
    String icon() default "";
}
