package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.annotations.JsonData;

import java.util.Calendar;

/**
 * Dto for a comparison that will be sent to the client.
 */
@JsonData
public class Comparison
{

    /**
     * One Calendar shared by all instances. It uses the default time zone, so day starts are
     * computed in that zone.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();

    /**
     * Compute the size in MB
     */
    private static long getAsMB( long size )
    {
        long mbComb = (int)Math.ceil( size / 1024.0 / 1024.0 );
        return mbComb;
    }

    /**
     * Return the timestamp of the start of the day defined by the timestamp
     */
    private static long getDayStart( long time )
    {
        CALENDAR.setTimeInMillis( time );
        CALENDAR.set( Calendar.HOUR_OF_DAY, 0 );
        CALENDAR.set( Calendar.MINUTE, 0 );
        CALENDAR.set( Calendar.SECOND, 0 );
        CALENDAR.set( Calendar.MILLISECOND, 0 );
        return CALENDAR.getTimeInMillis();
    }

    private String guid;

    private String title;

    private String owner;

    private String firstDocumentName;

    private String secondDocumentName;

    private long size;

    /**
     * sizeRounded and lastmodifiedRounded have no getters. They are derived once in the
     * constructor and reach the client only with the serialized fields.
     */
    private long sizeRounded;

    private long lastmodified;

    private long lastmodifiedRounded;

    private boolean published;

    /**
     * New comparison
     *
     * @param guid
     * @param title
     * @param username
     * @param firstDocumentName
     * @param secondDocumentName
     * @param size
     * @param lastModified
     * @param published
     */
    public Comparison( String guid, String title, String username, String firstDocumentName, String secondDocumentName, long size, long lastModified, boolean published )
    {
        this.guid = guid;
        this.title = title;
        this.owner = username;
        this.firstDocumentName = firstDocumentName;
        this.secondDocumentName = secondDocumentName;
        this.size = size;
        this.sizeRounded = getAsMB( size );
        this.lastmodified = lastModified;
        this.lastmodifiedRounded = getDayStart( lastModified );
        this.published = published;
    }

    /**
     * @return the lastModified
     */
    public long getLastModified()
    {
        return lastmodified;
    }

    /**
     * @return the size
     */
    public long getSize()
    {
        return size;
    }

    /**
     * @return the username
     */
    public String getOwner()
    {
        return owner;
    }

    /**
     * @return the guid
     */
    public String getGuid()
    {
        return guid;
    }
}
