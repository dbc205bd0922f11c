package com.inet.report.config.d.b.property;

import java.io.Serializable;

/**
 * Property for Database, KeyStore and other connections.
 */
public class ConnectionProperty extends Property {

    /**
     * Type of this connection-property.
     */
    public static enum ConnectionType {
        DATABASE,
        KEYSTORE,
        EMAIL;
    }

    /**
     * Null only when the protected constructor is used.
     */
    private ConnectionType type;

    @SuppressWarnings("unused")
    protected ConnectionProperty() {
        // empty
    }

    /**
     * Create new connection-property with given type.
     * 
     * @param type for this connection.
     */
    public ConnectionProperty(ConnectionType type) {
        // There is no option, so getKey is null and addChild skips the condition setup for this
        // property.
        super();
        this.type = type;
    }

    /**
     * @return the type
     */
    public ConnectionType getType() {
        return type;
    }

    /**
     * No value.
     */
    @Override
    public void setValueAsString(String value) {
        // no value
    }

    /**
     * No value.
     */
    @Override
    public String getValueAsString() {
        // Always null, because setValueAsString ignores its input.
        return null;
    }

    public String getDefaultValue() {
        return null;
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultValue();
    }

}
