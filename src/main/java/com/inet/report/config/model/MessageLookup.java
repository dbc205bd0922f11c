package com.inet.report.config.model;

/**
 * Interface for lookup for message codes. The implementation is responsible for selecting the
 * correct locale.
 *
 */
public interface MessageLookup
{

    /**
     * Translates the code
     *
     * @param key {@link String}, e.g. a message code
     * @param options objects inserted at certain positions when resolving the codes
     * @return the message as {@link String}
     */
    String getMessage( String key, Object... options );
}
