package com.inet.report;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * The DocumentInfo contains the SummaryInfo of a pdf file. A document info contains the title, author, subject and thumbnail of a Pdf.
 */
public class DocumentInfo implements Serializable
{

    private static final int THUMBNAIL_WIDTH = 96;

    private static final int THUMBNAIL_HEIGHT = 96;

    private String title;

    private String author;

    private String keywords;

    private String subject;

    private String template;

    private String comments;

    private Date modified;

    private Date created;

    /**
     * Transient, so only thumbnailData survives serialization. getThumbnail rebuilds this image
     * from those bytes on first access after deserializing.
     */
    private transient java.awt.image.BufferedImage thumbnailImage;

    private byte[] thumbnailData;

    /**
     * Package private constructor.
     */
    DocumentInfo()
    {
    }

    /**
     * Gets the Author field of the Summary info of a document.
     * 
     * @return String
     */
    public String getAuthor()
    {
        return author;
    }

    /**
     * Sets the Author field of the Summary info of a document.
     * 
     * @param author The author of the document as string.
     */
    public void setAuthor(String author)
    {
        this.author = author;
    }

    /**
     * Gets the Keywords field of the Summary info of a document.
     * 
     * @return String
     */
    public String getKeywords()
    {
        return keywords;
    }

    /**
     * Sets the Keywords field of the Summary info of a document.
     * 
     * @param keywords The keywords of the document as string.
     */
    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    /**
     * Gets the Comments field of the Summary info of a word document.
     * 
     * @return String
     */
    public String getComments()
    {
        return comments;
    }

    /**
     * Sets the Comments field of the Summary info of a word document.
     * 
     * @param comments The comments field of the document as string.
     */
    public void setComments(String comments)
    {
        this.comments = comments;
    }

    /**
     * Gets the Title of the report.
     * 
     * @return the title of the report.
     */
    public String getReportTitle()
    {
        return title;
    }

    /**
     * Sets the Title of the report.
     * 
     * @param title The title of the document as string.
     */
    public void setReportTitle(String title)
    {
        this.title = title;
    }

    /**
     * Get the subject of a report. The subject is set in the Summary info of a pdf.
     * 
     * @return String
     */
    public String getSubject()
    {
        return subject;
    }

    /**
     * Sets the subject of a report. The subject is set in the Summary info of a pdf.
     * 
     * @param subject the subject of the document to set.
     */
    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    /**
     * Gets the template used for the document.
     * 
     * @return String
     */
    public String getTemplate()
    {
        return template;
    }

    /**
     * Sets the template for the report.
     * 
     * @param template The template value as string.
     */
    public void setTemplate(String template)
    {
        this.template = template;
    }

    /**
     * Gets the date when the report was created.
     * 
     * @return java.util.Date
     */
    public Date getCreated()
    {
        return created;
    }

    /**
     * Sets the time when document was created.
     * 
     * @param created A java.util.Date object represents the creation time of the document.
     */
    public void setCreated(Date created)
    {
        this.created = created;
    }

    /**
     * Gets The time when the report was modified.
     * 
     * @return java.util.Date
     */
    public Date getModified()
    {
        return modified;
    }

    /**
     * Sets the time when report was last modified.
     * 
     * @param modified A java.util.Date object represents the last modification time.
     */
    public void setModified(Date modified)
    {
        this.modified = modified;
    }

    /**
     * Sets the Thumbnail for the report. The image is scaled down to fit into 96x96 pixels.
     * 
     * @param image An Image which is used as thumbnail, or null to remove the thumbnail.
     */
    public void setThumbnail(java.awt.Image image)
    {
        // Drop the cached PNG bytes first, so that getThumbnailData re-encodes the new image
        // instead of returning bytes from the old one.
        thumbnailData = null;
        if( image == null )
        {
            thumbnailImage = null;
            return;
        }
        int realWidth = image.getWidth( null );
        int realHeight = image.getHeight( null );
        int thumbWidth, thumbHeight;
        // The longer side becomes 96 and the other side is scaled by the same factor, truncated.
        // For example, 400x200 gives factor 4.1667 and a 96x48 thumbnail, and 200x400 gives 48x96.
        // Square images use the height branch. Images smaller than 96 are scaled up, so 48x24
        // becomes 96x48.
        if( realWidth > realHeight )
        {
            double factor = (double)realWidth / (double)THUMBNAIL_WIDTH;
            thumbWidth = THUMBNAIL_WIDTH;
            thumbHeight = (int)( (double)realHeight / factor );
        }
        else
        {
            double factor = (double)realHeight / (double)THUMBNAIL_HEIGHT;
            thumbWidth = (int)( (double)realWidth / factor );
            thumbHeight = THUMBNAIL_HEIGHT;
        }
        Image scaledImage = image.getScaledInstance( thumbWidth, thumbHeight, Image.SCALE_SMOOTH );
        BufferedImage outputImage = new BufferedImage( thumbWidth, thumbHeight, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics graphics = outputImage.getGraphics();
        // The white background colour fills transparent pixels, so the ABGR thumbnail has no
        // see-through areas.
        graphics.drawImage( scaledImage, 0, 0, Color.WHITE, null );
        graphics.dispose();
        thumbnailImage = outputImage;
        // Encodes the PNG right away, so thumbnailData is filled before serialization. The return
        // value is not needed here.
        getThumbnailData();
    }

    /**
     * Gets the Thumbnail of the report.
     * 
     * @return Image
     */
    public java.awt.Image getThumbnail()
    {
        // Decodes lazily from the stored bytes. If decoding fails, the bytes are discarded, so
        // later calls return null without trying again.
        if( thumbnailImage == null && thumbnailData != null )
        {
            try
            {
                thumbnailImage = ImageIO.read( new ByteArrayInputStream( thumbnailData ) );
            }
            catch( IOException e )
            {
                ReportHelper.printStackTrace( e );
                thumbnailData = null;
            }
        }
        return thumbnailImage;
    }

    /**
     * Sets the thumbnail as binary data.
     * 
     * @param thumbnailData the thumbnailData
     */
    public void setThumbnailData( byte[] thumbnailData )
    {
        // Discards the decoded image, so the next getThumbnail decodes these bytes. The bytes are
        // not checked here.
        thumbnailImage = null;
        this.thumbnailData = thumbnailData;
    }

    /**
     * Gets the thumbnail as byte array.
     * 
     * @return the thumbnail
     */
    public byte[] getThumbnailData()
    {
        // Encodes lazily as PNG. If encoding fails, null is returned and the next call tries
        // again.
        if( thumbnailData == null && thumbnailImage != null )
        {
            try
            {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ImageIO.write( thumbnailImage, "png", outputStream );
                thumbnailData = outputStream.toByteArray();
            }
            catch( IOException e )
            {
                ReportHelper.printStackTrace( e );
            }
        }
        return thumbnailData;
    }
}
