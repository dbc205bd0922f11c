package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;

import java.util.Properties;

/**
 * GUI representation of a {@link ComparisonLoader.ComparisonRecord}
 *
 */
@JsonData
public class Comparison {

    private GUID guid;

    private GUID owner;

    private String publishing;

    private String publishingLabel;

    private Properties metaData;

    private String firstDocumentName;

    private String secondDocumentName;

    private String previewID;

    private long size;

    private long differences;

    private String configuration;

    private State state;

    /**
     * These are caches filled on first use, and -1 means not computed yet. A negative value parsed
     * from the metadata is not kept, so it is parsed again on every call.
     */
    private transient long created = -1, modified = -1;

    private transient String title = null;

    /**
     * Creates a new {@link Comparison}
     *
     * @param guid the guid of the comparison
     * @param owner the owner of the comparison
     * @param state the state of the comparison
     * @param publishing the {@link ComparePersistence.PUBLICATION_MODE}
     * @param publishingLabel the label that describes the state
     * @param metaData properties that should be transmitted to the client
     * @param firstDocumentName the documents name
     * @param secondDocumentName the second documents name
     * @param previewID the id of the preview
     * @param configuration the name of the profile
     * @param size the comparisons size
     * @param differences the count of differences
     */
    public Comparison( GUID guid, GUID owner, State state, ComparePersistence.PUBLICATION_MODE publishing, String publishingLabel,
            Properties metaData, String firstDocumentName, String secondDocumentName, String previewID,
            String configuration, long size, long differences ) {
        this.guid = guid;
        this.owner = owner;
        this.state = state;
        // Maps the persistence mode to the key the client uses. persistent_public becomes
        // "custom", persistent_hidden becomes "public", and every other mode, including none and
        // onetime, becomes "private".
        switch( publishing ) {
            case persistent_public:
                this.publishing = "custom";
                break;
            case persistent_hidden:
                this.publishing = "public";
                break;
            default:
                this.publishing = "private";
        }
        this.publishingLabel = publishingLabel;
        this.metaData = metaData;
        this.firstDocumentName = firstDocumentName;
        this.secondDocumentName = secondDocumentName;
        this.previewID = previewID;
        this.configuration = configuration;
        this.size = size;
        this.differences = differences;
    }

    /**
     * @return the id of the comparison
     */
    public GUID getID() {
        return guid;
    }

    /**
     * @return the first documents name
     */
    public String getFirstDocumentName() {
        return firstDocumentName;
    }

    /**
     * @return the second documents name
     */
    public String getSecondDocumentName() {
        return secondDocumentName;
    }

    /**
     * @return the comparison's files size
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the count of differences
     */
    public long getDifferences() {
        return differences;
    }

    /**
     * @return the name of the profile
     */
    public String getProfile() {
        return configuration;
    }

    /**
     * @return the comparisons current state
     */
    public State getState() {
        return state;
    }

    /**
     * @return the creation time
     */
    public long getCreated() {
        // A missing or unparsable "created" property yields 0, which is cached like any other
        // non-negative value.
        if( created >= 0 ) {
            return created;
        }
        created = 0;
        if( metaData != null ) {
            try {
                created = Long.parseLong( metaData.getProperty( "created", "0" ) );
            } catch( Exception ex ) {
                // ignore
            }
        }
        return created;
    }

    /**
     * @return the last change time
     */
    public long getModified() {
        if( modified >= 0 ) {
            return modified;
        }
        // A missing or unparsable "modified" property yields 0, which is then cached.
        modified = 0;
        if( metaData != null ) {
            try {
                modified = Long.parseLong( metaData.getProperty( "modified", "0" ) );
            } catch( Exception ex ) {
                // ignore
            }
        }
        return modified != -1 ? modified : getCreated();
    }

    /**
     * @return the title of the comparison
     */
    public String getTitle() {
        // The title is cached after the first lookup, and a missing title becomes the empty
        // string.
        if( title != null ) {
            return title;
        }
        title = metaData != null ? metaData.getProperty( "title", "" ) : "";
        return title;
    }
}
