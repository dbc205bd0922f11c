// Stand-in for the platform's class com.inet.classloader.translations.TranslationKey (the maker's platform is not served by any registry).
package com.inet.classloader.translations;

/**
 * Names a text of a plugin: its resource bundle, language and key.
 */
public class TranslationKey {

    private final String pluginId;

    private final String bundleName;

    private final String language;

    private final String key;

    /**
     * @param pluginId the ID of the plugin
     * @param bundleName the base name of the resource bundle
     * @param language the language, null for the language of the client
     * @param key the key of the text
     */
    public TranslationKey( String pluginId, String bundleName, String language, String key ) {
        this.pluginId = pluginId;
        this.bundleName = bundleName;
        this.language = language;
        this.key = key;
    }

    /**
     * @param pluginId the ID of the plugin
     * @param bundleName the base name of the resource bundle
     * @param key the key of the text
     * @return the key of the text in the language of the client
     */
    public static TranslationKey withoutLanguage( String pluginId, String bundleName, String key ) {
        return new TranslationKey( pluginId, bundleName, null, key );
    }
}
