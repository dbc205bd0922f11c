/*
 * Shows a picture whose image bytes come either from the value of a field reference or, for a
 * database field, from the first non-null value of that column, read by a direct query.
 * getImageSource drives loading through loadImageBytes and decodes the bytes, turning failures
 * into ErrorImage objects. loadImage and the static loadImageLegacy decode given bytes and can
 * return a placeholder text image instead of null. writeXml and beginElement write and read the
 * element's XML form, including the field reference held in the shared section field that the
 * loaders also read. Scaled size equals base size, and the element reports no children.
 */
package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.error.Messages;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ErrorImage;
import com.inet.report.image.ImageData;
import com.inet.report.image.ImageSource;

import java.awt.Image;
import java.io.PrintWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * This class represents a Picture of the Report.
 *
 */
public class SubreportRef extends PictureElement {

    /**
     * @param engine
     */
    SubreportRef( ReportEngine2 engine, ReportContainer parent ) {
        super( 48, engine, parent );

    }

    /**
     * Load an BLOB image
     *
     * @param bytes the binary image data
     * @param makeImage true to make an image from the BLOB that indicates the failure
     * @return The binary image data as a Image
     */
    public Image loadImage( byte[] bytes, boolean makeImage ) {
        // Without explicit bytes the section value is used; any failure there, including a value
        // that is not a byte array, is ignored and leaves bytes null.
        if( bytes == null ) {
            try {
                bytes = (byte[])section.getValue();
            } catch( Throwable t ) { // ignore it
            }
        }
        Image imageData = null;
        if( bytes != null ) {
            // A null decode result or an exception while rendering falls through to the
            // placeholder path.
            ImageData id = DecoderFactory.decodeBytes( bytes, 0, bytes.length );
            if( id != null ) {
                try {
                    return renderImage( id );
                } catch( Exception e ) {
                    ReportHelper.printStackTrace( e );
                }
            }
        }
        // The placeholder has empty text and one fifteenth of the element's width and height, e.g.
        // 1500 by 750 gives 100 by 50; without makeImage the result is null.
        if( makeImage ) {
            // we get here if the image could not be loaded or the bytes are not an image
            imageData = DecoderFactory.createWrappedTextImage( "", getWidth() / 15, getHeight() / 15 );
        }
        return imageData;
    }

    /**
     * Returns a buffered image created from binary data passed in parameter
     *
     * @param buffer byte[] in raw format (EMF, BMP, GIF, ...)
     * @param makeImage true to make an image from the BLOB that indicates the failure
     * @return Image object found
     */
    @Deprecated
    public static Image loadImageLegacy( byte[] buffer, boolean makeImage ) {
        // Unlike loadImage, this never reads the section and renders a successful decode at 100 by
        // 100; every failure uses the UnknownBlobData message in a 200 by 100 placeholder.
        String reason = null;
        Image imageData;
        if( buffer == null ) { // we get here if the image could not be loaded
            reason = Messages.getMsg( "UnknownBlobData" );
        } else {
            ImageData id = DecoderFactory.decodeBytes( buffer, 0, buffer.length );
            if( id != null ) {
                try {
                    return id.getImage( 100, 100 );
                } catch( Exception e ) {
                    ReportHelper.printStackTrace( e );
                    reason = Messages.getMsg( "UnknownBlobData" );
                }
            } else {
                reason = Messages.getMsg( "UnknownBlobData" );
            }
        }
        if( makeImage ) {
            // we get here if the image could not be loaded or the bytes are not an image
            imageData = DecoderFactory.createWrappedTextImage( reason, 200, 100 );
        } else {
            imageData = null;
        }
        return imageData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getScaledWidth() {
        // No scaling is applied; the scaled width and height always equal the base size.
        return getBaseWidth();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getScaledHeight() {
        return getBaseHeight();
    }

    @Override
    void writeXml( PrintWriter print, int indent ) {
        String ind = ReportHelper.getIndent( indent );
        indent++;
        print.print( ind + '<' + "Element" + ReportXmlWriter.buildAttribute( "type", getTypeName() ) + getPositionAttributes() + ">\n" );

        // Clears the referenced field's hidden flag before writing; the change stays on the shared
        // field object afterwards.
        if( section != null ) {
            section.hidden = false;
        }

        // Properties are written in this order: common, border, picture-specific, hyperlink, then
        // the field reference as a "field" element.
        writeCommonProperties( print, indent, ReportElement.defaultProperties );
        writeBorderProperties( print, indent, ReportElement.defaultProperties );
        writeProperties( print, indent );
        writeHyperlinkProperties( print, indent );

        if( section != null ) {
            StringBuilder strBuff = new StringBuilder();
            ReportXmlWriter.appendFieldReference( strBuff, indent, section, "field" );
            print.print( strBuff );
        }
        print.print( ind + "</" + "Element" + ">\n" );
    }

    @Override
    public ElementHandler beginElement( ReportTag scope, String name, Attributes attrs, Map<String, Object> values ) throws XmlElementException {
        // Inside a property scope, common, border and hyperlink properties go to the superclass.
        // In picture properties, an element with a value attribute is applied directly, while a
        // PropertyFormula without one is built by the superclass and attached through
        // setFormulaByProperty.
        if( scope != null ) {
            switch( scope ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.beginElement( scope, name, attrs, values );
                case PictureProperties:
                    String value = attrs.getValue( "value" );
                    if( value != null ) {
                        applyAttribute( name, value );
                    } else if( ReportTag.PropertyFormula.name().equals( name ) ) {
                        PropertyFormula pf = (PropertyFormula)super.beginElement( scope, name, attrs, null );
                        if( pf != null ) {
                            setFormulaByProperty( pf );
                            return pf;
                        }
                    }
                    return null;
            }
        }

        // Outside a property scope only Reference tags are handled: for type codes 13, 14 and 17 a
        // value attribute is required, and the parsed reference replaces section. Parse errors are
        // logged, not thrown, and keep the previous section.
        ReportTag tagName = ReportTag.ofName( name );
        switch( tagName ) {
            case Reference:
                String type = attrs.getValue( "type" );
                switch( ReportXmlWriter.CODE_TABLE.get( type ) ) {
                    case 13:
                    case 14:
                    case 17:
                        if( attrs.getValue( "value" ) == null ) {
                            throw new XmlElementException( name, attrs, "Reference: value is empty ", 0 );
                        }
                        try {
                            // create a reference
                            ReportField rf = ReportDatabase.readFieldReference( attrs, owner );
                            if( rf != null ) {
                                section = rf;
                            }
                        } catch( Exception e ) {
                            ReportHelper.error( e );
                        }
                        break;
                }
            default:
                // nothing to do
        }
        return null;
    }

    /**
     * Read the first not null image of the column from the database and return the image bytes
     *
     * @return the image bytes
     * @throws Exception if something went wrong.
     */
    @Nullable
    private byte[] loadImageBytes() throws Exception {
        ReportEngine engine = getReportContext();
        Connection con = null;
        ResultSet rst = null;
        byte[] buffer = null;

        ReportField rf = getSection();
        // A field that is not a DbField supplies its bytes from its own value; a value that is not
        // a byte array makes the cast throw, which getImageSource reports as an ErrorImage.
        if( !( rf instanceof DbField ) ) {
            return (byte[])section.getValue();
        }

        try {
            DatabaseTables ds = engine.getDataSources();
            // Only the first data source connection is used.
            Datasource dataSource = ds.getConnection( 0 );

            dataSource.getAwFactory();

            con = dataSource.getConnection();
            if( con == null ) {
                return null;
            }
            String regField = rf.getName();

            // The field name is split at its first '.', so "PICS.DATA" gives table PICS and column
            // DATA. A name without '.' makes substring throw, which getImageSource turns into an
            // ErrorImage.
            int pos = regField.indexOf( '.' );
            String tName = regField.substring( 0, pos );
            String cName = regField.substring( pos + 1 );

            String quote = con.getMetaData().getIdentifierQuoteString();

            // Both names are wrapped in the driver's quote string, and only rows with a non-null
            // value in the column are selected.
            String query = "SELECT " + quote + cName + quote + " FROM " + quote + tName + quote + " WHERE " + quote + cName + quote + " IS NOT NULL";

            Statement stmt = con.createStatement();
            try {
                // Fetch size 1 is only a hint; if the driver rejects it, a warning is logged and
                // the query still runs.
                stmt.setFetchSize( 1 );
            } catch( SQLException e ) {
                ReportHelper.warn( e );
            }
            rst = stmt.executeQuery( query );

            ResultSetMetaData meta = rst.getMetaData();

            // Rows are scanned until one yields bytes. For BLOB columns a null Blob moves on to
            // the next row, and a failing Blob read falls back to getBytes. Other column types
            // return a byte array value directly, or the raw bytes when the value is null and the
            // type is Types.OTHER.
            while( rst.next() ) {
                switch( meta.getColumnType( 1 ) ) {
                    case Types.BLOB:
                        try {
                            Blob blob = rst.getBlob( 1 );
                            if( blob != null ) {
                                return blob.getBytes( 1, (int)blob.length() );
                            }
                        } catch( Throwable t ) {
                            // some drivers return a byte[] from Blob fields
                            buffer = rst.getBytes( 1 );
                            if( buffer != null ) {
                                return buffer;
                            }
                        }
                        break;
                    default:
                        Object obj = rst.getObject( 1 );
                        if( obj != null && obj instanceof byte[] ) {
                            return (byte[])obj;
                        }
                        if( obj == null && meta.getColumnType( 1 ) == Types.OTHER ) {
                            return rst.getBytes( 1 );
                        }
                }
            }
            // When no row yields bytes the result is null, which getImageSource reports as
            // "Picture not found".
            return null;
        } finally {
            // The result set and the connection are closed in every case, and close failures are
            // ignored so they never replace the method's result or exception.
            if( rst != null ) {
                try {
                    rst.close();
                } catch( Exception e ) {
                    // ignore
                }
            }
            if( con != null ) {
                try {
                    con.close();
                } catch( Throwable t ) {
                    // ignore it
                }
            }
        }
    }

    @Override
    public ImageSource getImageSource() {
        byte[] bytes = null;
        try {
            bytes = loadImageBytes();
        } catch( Exception e ) {
            // Any loading exception becomes an ErrorImage carrying its message.
            return new ErrorImage( e.getMessage() );
        }
        if( bytes == null ) {
            return new ErrorImage( "Picture not found" );
        }
        // The decoded result is returned as it is, with no null check here.
        return DecoderFactory.decodeBytes( bytes, 0, bytes.length );
    }

    @Override
    public List<? extends ReportElement2> getChildren2() {
        // The element has no child elements, so null is returned instead of a list.
        return null;
    }
}
