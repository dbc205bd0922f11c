package com.inet.report.odf.style;

import com.inet.report.ReportException2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * META-INF/manifest.xml
 * <p/>
 * This file contains all files of the ODS package. If you provide a new file for the ODS package, you
 * must write an additional entry to this file.
 */
class ManifestPart extends AbstractXmlDocument {

    /**
     * Pre-incremented in addPicture, so the first picture is numbered 1.
     */
    private int counter = 0;

    private final List<String> files = new ArrayList<String>();

    private boolean hasThumbnail = false;

    private final List<String> pictureFiles = new ArrayList<String>();

    /**
     * The manifest references all files in the OpenDocument.
     *
     * @param archive the archive creating this manifest
     */
    ManifestPart( OdsArchive archive ) {
        super( archive, "META-INF/manifest.xml", "manifest:manifest" );
        putAttribute( "xmlns:manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0" );
    }

    @Override
    void writeContent() throws ReportException2 {
        OdsArchive writer = getWriter();
        // Root attributes must be written before the first child element is started.
        for( Map.Entry<String, String> attribute : getAttributes().entrySet() ) {
            writer.writeAttribute( attribute.getKey(), attribute.getValue() );
        }

        // The type of this archive is spreadsheet
        writer.writeEmptyElement( "manifest:file-entry" );
        // These attributes belong to the empty element just started, so each must follow its
        // writeEmptyElement before the next one.
        writer.writeAttribute( "manifest:media-type", "application/vnd.oasis.opendocument.spreadsheet" );
        writer.writeAttribute( "manifest:version", "1.2" );
        // The root directory of the package is written as "/".
        writer.writeAttribute( "manifest:full-path", "/" );

        // Write file list that was set by the archive
        for( String file : files ) {
            writer.writeEmptyElement( "manifest:file-entry" );
            writer.writeAttribute( "manifest:media-type", getMediaType( file ) );
            writer.writeAttribute( "manifest:full-path", file );
        }
        // The thumbnail directory gets its own entry before the file inside it, both with an empty
        // media type.
        if( hasThumbnail ) {
            writer.writeEmptyElement( "manifest:file-entry" );
            writer.writeAttribute( "manifest:media-type", "" );
            writer.writeAttribute( "manifest:full-path", "Thumbnails/" );
            writer.writeEmptyElement( "manifest:file-entry" );
            writer.writeAttribute( "manifest:media-type", "" );
            writer.writeAttribute( "manifest:full-path", "Thumbnails/thumbnail.png" );
        }

        // The Pictures/ directory entry is written only when at least one picture was added.
        if( pictureFiles.size() > 0 ) {
            writer.writeEmptyElement( "manifest:file-entry" );
            writer.writeAttribute( "manifest:media-type", "" );
            writer.writeAttribute( "manifest:full-path", "Pictures/" );
            for( String file : pictureFiles ) {
                writer.writeEmptyElement( "manifest:file-entry" );
                writer.writeAttribute( "manifest:media-type", getMediaType( file ) );
                writer.writeAttribute( "manifest:full-path", file );
            }
        }
    }

    /**
     * Determines the media type of a file by examining its file extension.
     *
     * @param file name of the file
     * @return MIME type
     */
    String getMediaType( String file ) {
        // Matching is case-sensitive on the file name ending; any other extension returns null.
        String mediaType = null;
        if( file.endsWith( ".xml" ) ) {
            mediaType = "text/xml";
        } else if( file.endsWith( ".png" ) ) {
            mediaType = "text/png";
        } else if( file.endsWith( ".gif" ) ) {
            mediaType = "text/gif";
        } else if( file.endsWith( ".jpg" ) ) {
            mediaType = "text/jpg";
        }
        return mediaType;
    }

    /**
     * Determines a file extension from the media type (MIME type). Supported MIME types
     * include text/xml, text/png, text/gif and text/jpg.
     *
     * @param mediaType the media type
     * @return file extension with leading dot, for example ".xml"
     */
    String getExtension( String mediaType ) {
        // Only these four exact strings are recognized; any other media type returns null, and a
        // null media type throws.
        String extension = null;
        if( mediaType.equals( "text/xml" ) ) {
            extension = ".xml";
        } else if( mediaType.equals( "text/png" ) ) {
            extension = ".png";
        } else if( mediaType.equals( "text/gif" ) ) {
            extension = ".gif";
        } else if( mediaType.equals( "text/jpg" ) ) {
            extension = ".jpg";
        }
        return extension;
    }

    /**
     * Add an additional file to the manifest.
     *
     * @param file the file relative to the root directory
     */
    void addFile( String file ) {
        // Files are listed in insertion order; duplicates are not filtered and are written twice.
        files.add( file );
    }

    /**
     * Add a picture to the manifest. The picture file name is generated with an automatic
     * counter.
     * @param mediaType type of the picture
     *
     * @return picture relative path
     */
    String addPicture( String mediaType ) {
        // For example, the first call with "text/png" returns "Picture/Picture_1.png". Each call
        // yields a new number, even for the same media type.
        String fileName = "Picture/Picture_" + ( ++counter ) + getExtension( mediaType );
        pictureFiles.add( fileName );
        return fileName;
    }

    /**
     * Set the flag if a thumbnail is written.
     * @param hasThumbnail the thumbnail written flag
     */
    void setHasThumbnail( boolean hasThumbnail ) {
        this.hasThumbnail = hasThumbnail;
    }
}
