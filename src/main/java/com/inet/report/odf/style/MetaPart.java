/*
 * Writes the meta.xml part of an OpenDocument spreadsheet package. The constructor records
 * namespace declarations as root attributes. writeContent then emits them, adds the version and
 * transformation attributes, and writes one office:meta element. That element holds optional
 * keyword, description, title, subject and creator children, followed by the creation date,
 * document statistics and generator, which are always present. Setters only store values, so they
 * must be called before writeContent for their values to appear.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;

import java.util.Date;
import java.util.Map;

/**
 * meta.xml
 * <p/>
 * OpenDocument meta data (keywords, title, author, creation date, document statistics etc.)
 */
class MetaPart extends AbstractXmlDocument {

    private int tableCount = 0;

    private int cellCount = 0;

    private int objectCount = 0;

    private Date creationDate;

    private String author;

    private String keywords;

    private String comments;

    private String subject;

    /**
     * Creates the ODS metadata part.
     *
     * @param archive the archive creating this part
     */
    MetaPart( OdsArchive archive ) {
        // The base class receives the part's file name and root element name; the namespace pairs
        // stored below are written out by writeContent as root attributes.
        super( archive, "meta.xml", "office:document-meta" );
        putAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        putAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        putAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        putAttribute( "xmlns:meta", "urn:oasis:names:tc:opendocument:xmlns:meta:1.0" );
        putAttribute( "xmlns:ooo", "http://openoffice.org/2004/office" );
        putAttribute( "xmlns:grddl", "http://www.w3.org/2003/g/data-view#" );
    }

    @Override
    void writeContent() throws ReportException2 {
        OdsArchive writer = getWriter();
        for( Map.Entry<String, String> attribute : getAttributes().entrySet() ) {
            writer.writeAttribute( attribute.getKey(), attribute.getValue() );
        }
        // These attributes are written before office:meta is started, so they attach to the
        // enclosing root element together with the namespace declarations.
        writer.writeAttribute( "office:version", "1.2" );
        writer.writeAttribute( "grddl:transformation", "http://docs.oasis-open.org/office/1.2/xslt/odf2rdf.xsl" );

        writer.writeStartElement( "office:meta" );

        // Keywords, if set
        if( keywords != null ) {
            writer.writeStartElement( "meta:keyword" );
            writer.writeCharacters( keywords );
            writer.writeEndElement();
        }
        // Comments, if set
        if( comments != null ) {
            writer.writeStartElement( "dc:description" );
            writer.writeCharacters( comments );
            writer.writeEndElement();
        }
        // Title, if set
        if( writer.getTitle() != null ) {
            writer.writeStartElement( "dc:title" );
            writer.writeCharacters( writer.getTitle() );
            writer.writeEndElement();
        }
        // Subject, if set
        if( subject != null ) {
            writer.writeStartElement( "dc:subject" );
            writer.writeCharacters( subject );
            writer.writeEndElement();
        }
        // Author, if set
        if( author != null ) {
            writer.writeStartElement( "meta:initial-creator" );
            writer.writeCharacters( author );
            writer.writeEndElement();
        }
        // Creation time
        Date creation = this.creationDate;
        // With no date set, the time of writing is used, so writing an unconfigured part twice can
        // produce two different creation dates.
        if( creation == null ) {
            creation = new Date();
        }
        String date = FormatUtils.formatDateTime( creation );
        writer.writeStartElement( "meta:creation-date" );
        writer.writeCharacters( date );
        writer.writeEndElement();

        // Statistics
        writer.writeStartElement( "meta:document-statistic" );
        // The three counts default to 0, so the statistics element is written with zeros if the
        // setters were never called.
        writer.writeAttribute( "meta:table-count", String.valueOf( tableCount ) );
        writer.writeAttribute( "meta:cell-count", String.valueOf( cellCount ) );
        writer.writeAttribute( "meta:object-count", String.valueOf( objectCount ) );
        writer.writeEndElement(); // meta:document-statistic

        // Generator
        String generator = "Acme Document Engine" + ReportHelper.getVersion();
        writer.writeStartElement( "meta:generator" );
        writer.writeCharacters( generator );
        writer.writeEndElement(); // meta:generator
        // This closes office:meta only; the root element is not closed in this method.
        writer.writeEndElement(); // office:meta
    }

    /**
     * @return cells count in the document
     */
    int getCellCount() {
        return cellCount;
    }

    /**
     * @param cellCount cells count in document
     */
    void setCellCount( int cellCount ) {
        this.cellCount = cellCount;
    }

    /**
     * @return spreadsheets (tables) count in the document
     */
    int getTableCount() {
        return tableCount;
    }

    /**
     * @param count the spreadsheets (tables) count in the document
     */
    void setTableCount( int count ) {
        tableCount = count;
    }

    /**
     * Set the count of objects in the spreadsheet document.
     * @param count object count
     */
    void setObjectCount( int count ) {
        objectCount = count;
    }

    int getObjectCount() {
        return objectCount;
    }

    /**
     * A null date makes writeContent fall back to the current time.
     */
    void setCreationDate( Date date ) {
        creationDate = date;
    }

    /**
     * A null value leaves out meta:initial-creator; keywords, comments and subject likewise omit
     * their elements when null.
     */
    void setAuthor( String author ) {
        this.author = author;
    }

    void setKeywords( String keywords ) {
        this.keywords = keywords;
    }

    void setComments( String comments ) {
        this.comments = comments;
    }

    void setSubject( String subject ) {
        this.subject = subject;
    }
}
