package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;

/**
 * "(De)-Serializable" Event that be send between cloud nodes.
 */
@JsonData
public class PersistenceCloudEvent
{

    /**
     * All fields are plain values, so the JSON serializer can handle the event whatever the event
     * type's T is.
     */
    private GUID persistenceID;

    private GUID owner;

    private String eventType;

    private String jsonEventData;

    /**
     * @param persistenceID the id of the persistence
     * @param owner the owner of the persistence
     * @param eventType the type of the event
     * @param eventData the data of the event
     */
    public <T> PersistenceCloudEvent( GUID persistenceID, GUID owner, PersistenceObserver.EventType<T> eventType, T eventData )
    {
        this.persistenceID = persistenceID;
        this.owner = owner;
        // The type is stored as its JSON key and the data as a JSON string. getEventType maps the
        // key back on every call.
        this.eventType = eventType.getJSONKey();
        this.jsonEventData = eventType.toJson( eventData );
    }

    /**
     * Default constructor for serializer.
     */
    @SuppressWarnings("unused")
    private PersistenceCloudEvent()
    {
        // used by json
    }

    public GUID getPersistenceID()
    {
        return persistenceID;
    }

    /**
     * @return the owner of the persistence
     */
    public GUID getOwner()
    {
        return owner;
    }

    public PersistenceObserver.EventType<?> getEventType()
    {
        return PersistenceObserver.EventType.getTypeForKey( eventType );
    }

    public String getJsonEventData()
    {
        return jsonEventData;
    }

    @Override
    public String toString()
    {
        return "Type:" + this.eventType + " for persistence " + this.persistenceID;
    }

}
