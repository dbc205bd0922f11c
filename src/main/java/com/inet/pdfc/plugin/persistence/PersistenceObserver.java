package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An observer that is registered to a Persistence.
 */
@InternalApi
public interface PersistenceObserver
{
    /**
     * The event type of a change within a persistence.
     * The types use {@link Json} as data representation.
     *
     * @param <T> the related data type of an event type
     */
    @InternalApi
    public static class EventType<T>
    {
        /**
         * Container to store all known event types by the json key of there own
         */
        private static final Map<String, EventType<?>> typesByKey = new HashMap<>();

        /**
         * A general error occurred.
         */
        public static final EventType<ErrorData> ERROR = new EventType<>( "ERROR", false, null );

        /**
         * The fingerprint of the comparison is set
         */
        public static final EventType<InfoData> COMPARISON_INFO = new EventType<>( "COMPARISON_INFO", true, null );

        /**
         * The page is parsed from the pdf-document.
         */
        public static final EventType<PageDataImpl> PAGE_PARSED = new EventType<>( "PAGE_PARSED", true, null );
    
        /**
         * The text info changed its content.
         */
        public static final EventType<PageDataImpl> TEXTINFO_UPDATE = new EventType<>( "TEXTINFO_UPDATE", true, null );

        /**
         * The page is analyzed.
         */
        public static final EventType<PageReadDone> PAGE_ANALYZED = new EventType<>( "PAGE_ANALYZED", true, null );

        /**
         * one page of the comparison is done
         */
        public static final EventType<PageFilterDone> PAGE_FILTERED = new EventType<>( "PAGE_FILTERED", true, null );

        /**
         * a unknown number of pages of the comparison is done
         */
        public static final EventType<PartialDiffs> PARTIAL_DIFFS = new EventType<>( "PARTIAL_DIFFS", true, null );

        /**
         * progress of a comparison
         */
        public static final EventType<ProgressState> PROGRESS = new EventType<>( "PROGRESS", true, ProgressState.class );

        /**
         * highlight info
         */
        public static final EventType<HighlightData> HIGHLIGHT = new EventType<>( "HIGHLIGHT", true, null );

        /**
         * all data are reset because a comparision starts or is canceled
         */
        public static final EventType<Boolean> COMPARISON_RESET = new EventType<>( "COMPARISON_RESET", false, Boolean.class );

        /**
         * the result of a comparison is stored to disk
         */
        public static final EventType<Boolean> COMPARISON_SERIALIZED = new EventType<>( "COMPARISON_SERIALIZED", false, Boolean.class );

        /**
         * a client accessed this ComparePersistence and wants/can receive data
         */
        public static final EventType<List<UserSession>> VIEWERS_CHANGED = new EventType<>( "VIEWERS_CHANGED", false, null );

        /**
         * the meta data have changed.
         */
        public static final EventType<Map> META_CHANGED = new EventType<>( "META_CHANGED", false, Map.class );

        /**
         * a document is changed or deleted
         */
        public static final EventType<Boolean> DOCUMENT_CHANGED = new EventType<>( "DOCUMENT_CHANGED", false, Boolean.class );

        /**
         * a document is public or not
         */
        public static final EventType<ComparePersistence.PUBLICATION_MODE> PUBLISHING_CHANGED = new EventType<>( "PUBLISHING_CHANGED", false, ComparePersistence.PUBLICATION_MODE.class );

        /**
         * a preview is generated and is available.
         */
        public static final EventType<PreviewData> PREVIEW_GENERATED = new EventType<>( "PREVIEW_GENERATED", false, PreviewData.class );

        /**
         * the profile recommendations of a document are available. The data is true for the first document.
         */
        public static final EventType<Boolean> RECOMMENDATION_READY = new EventType<>( "RECOMMENDATION_READY", false, Boolean.class );

        /**
         * remove the all data represented by this persistence and the persistence itself.
         */
        public static final EventType<GUID> REMOVED = new EventType<>( "REMOVED", false, null );

        /**
         * add a compare. This data is only used with global Observer
         */
        public static final EventType<GUID> CREATED = new EventType<>( "CREATED", false, null );

        /**
         * the total size of all data have changed
         */
        public static final EventType<Long> TOTAL_SIZE_CHANGED = new EventType<>( "TOTAL_SIZE_CHANGED", false, Long.class );

        /**
         * the settings are changed. Event if this contains all data, the consumers should read the current data from the
         * source.
         */
        public static final EventType<Map<String, VisibilitySetting>> SETTINGS_CHANGED = new EventType<>( "SETTINGS_CHANGED", false, null );
        /**
         * change the visibility of one or more diffs
         */
        public static final EventType<List<VisiblityUpdate>> VISIBILITY_CHANGED = new EventType<>( "VISIBILITY_CHANGED", false, null );

        private String jsonKey;

        /**
         * Gates both directions. Without a deserializer, toJson and fromJSON both return null for
         * this type.
         */
        private Class<T> deserializer;

        private boolean runtimeEvent;

        /**
         * Constructor
         *
         * @param jsonKey the key for the transmission to the client
         * @param runtimeEvent true if the event is runtime related and should not trigger a storing of the data
         * @param deserializer can be null.
         */
        private EventType( String jsonKey, boolean runtimeEvent, Class<T> deserializer )
        {
            this.jsonKey = jsonKey;
            this.runtimeEvent = runtimeEvent;
            this.deserializer = deserializer;
            // Every constant registers itself here. This relies on typesByKey being declared above
            // all constants: static fields initialise in textual order, so moving the map below
            // them would leave it null when the first constant is built. A repeated jsonKey would
            // replace the earlier type in the lookup.
            typesByKey.put( jsonKey, this );
        }

        /**
         * @return the jsonKey
         */
        public String getJSONKey()
        {
            return jsonKey;
        }

        /**
         * Serializes the object to a json-String using pdf-compare {@link Json}
         *
         * @param eventData
         * @return the string representation, null if this type has no deserializer
         */
        public String toJson( T eventData )
        {
            // Types built with a null deserializer, for example PAGE_PARSED or ERROR, return null
            // even for non-null data. PROGRESS, META_CHANGED or PUBLISHING_CHANGED serialize their
            // data.
            return deserializer == null ? null : new Json().toJson( eventData );
        }

        /**
         * Deserializes a json-string using pdf-compare {@link Json}
         *
         * @param json
         * @return the deserialized data or null
         */
        @SuppressWarnings( "unchecked" )
        public T fromJSON( String json )
        {
            // Null or empty input, or a type without a deserializer, yields null rather than an
            // exception.
            if( json == null || json.isEmpty() || deserializer == null )
            {
                return null;
            }
            // deserializer is the Class<T> passed to the constructor, so the unchecked cast
            // returns the type declared by the constant.
            return (T)new Json().fromJson( json, deserializer );
        }

        @SuppressWarnings("unchecked")
        public static EventType<?> getTypeForKey( String jsonKey )
        {
            // Calling this initialises EventType, so all constants are registered before the
            // lookup. The constructor is private, so only the keys of the constants in this class
            // can be found; any other key returns null.
            return typesByKey.get( jsonKey );
        }

        /**
         * @return true if this event should not store the persistence
         */
        public boolean isRuntimeEvent()
        {
            // True for per-run events such as PAGE_PARSED, PROGRESS and HIGHLIGHT. False for
            // ERROR, META_CHANGED, REMOVED and the other constants built with false, which per the
            // constructor documentation may trigger storing the persistence.
            return runtimeEvent;
        }
    }

    /**
     * Time to live for Observer are refreshed with each get
     *
     * @return if this Observer can timeout.
     */
    public boolean isValid();

    /**
     * Can be used to force an Observer to be deleted immediately.
     *
     * @return false Observer should be deleted.
     */
    public default boolean canTimeout(){
        return true;
    };

    /**
     * A change happen within the related ComparePersistence.
     *
     * @param eventType
     * @param eventData can be null
     * @param isRuntimeEvent true if the event is part of the runnable which simplify a filter
     * @param <T>
     */
    public <T> void changed( PersistenceObserver.EventType<T> eventType, T eventData, boolean isRuntimeEvent );

    /**
     * The data of a {@link EventType#PREVIEW_GENERATED} event.
     */
    @JsonData
    public static class PreviewData
    {
        private boolean first;

        private ComparePersistence.PREVIEW_SIZE size;

        /**
         * for json
         */
        @SuppressWarnings( "unused" )
        private PreviewData()
        {
        }

        /**
         * Constructor
         *
         * @param first true for the preview of the first document
         * @param size the size of the preview
         */
        public PreviewData( boolean first, ComparePersistence.PREVIEW_SIZE size )
        {
            this.first = first;
            this.size = size;
        }

        /**
         * @return true for the preview of the first document
         */
        public boolean isFirst()
        {
            return first;
        }

        /**
         * @return the size of the preview
         */
        public ComparePersistence.PREVIEW_SIZE getSize()
        {
            return size;
        }
    }

    /**
     * Contains the data for one diff. Used by:
     * <ul>
     * <li>{@link PersistenceObserver.EventType#VISIBILITY_CHANGED}</li>
     * </ul>
     */
    @JsonData
    public static class VisiblityUpdate
    {
        private int groupIndex;

        private int modificationIndex;

        private boolean visible;

        /**
         * Constructor
         *
         * @param groupIndex the group index
         * @param modificationIndex the modification index
         * @param visible the visibility
         */
        public VisiblityUpdate( int groupIndex, int modificationIndex, boolean visible )
        {
            this.groupIndex = groupIndex;
            this.modificationIndex = modificationIndex;
            this.visible = visible;
        }

        /**
         * @return the groupIndex
         */
        public int getGroupIndex()
        {
            return groupIndex;
        }

        /**
         * @return the modificationIndex
         */
        public int getModificationIndex()
        {
            return modificationIndex;
        }

        /**
         * @return the visible
         */
        public boolean isVisible()
        {
            return visible;
        }
    }
}
