/*
 * Implements a picture element whose image lives in the owner's symbol table under the key
 * "embedding " plus embeddingIndex, and moves that image through XML. Writing emits a Reference
 * naming index.png and stores the bytes in the report's resource store. While copy runs (state 1),
 * it instead writes the bytes inline as hex, tagged with the report context's identity hash.
 * Reading reverses this: parseReference loads the picture from the zip reader, or sets state 2 so
 * handleText decodes inline hex. endElement puts an ErrorImage under the key if nothing arrived.
 */
package com.inet.report;

import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ErrorImage;
import com.inet.report.image.ImageData;
import com.inet.report.image.ImageSource;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.ResourceStore;
import com.inet.report.export.XmlElementException;
import com.inet.report.export.ZipReportFile;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A picture element whose image is embedded in the report.
 */
public class EmbeddedPictureElement extends PictureElement {

    private static final long serialVersionUID = 6362042482151955724L;

    static final String EMBEDDING_PREFIX = "embedding ";
    private static final double DEFAULT_SCALE = 7.50;

    /**
     * The number part of the symbol table key and of the index.png resource name; when a key is
     * already taken, the readers allocate a fresh index rather than overwrite it.
     */
    int embeddingIndex;

    // data for embedding
    private int state = 0;
    /**
     * do not serialize the picture bytes
     */
    transient byte[] pictureBytes;

    /**
     * Creates an empty picture element.
     * 
     * @param dataDocument the document
     * @param parentRow the parent row.
     */
    EmbeddedPictureElement( ReportEngine2 dataDocument, ReportContainer parentRow ) {
        super( 46, dataDocument, parentRow );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Object copy() throws ReportException2 {
        // Returns the element serialized as UTF-8 XML bytes, not an element object. state is 1
        // only while writeXml runs, so the picture goes inline as hex with the context hash.
        // synchronized keeps concurrent copies from sharing that flag, and finally resets it even
        // when writing fails.
        try {
            state = 1;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStreamWriter w = new OutputStreamWriter( bytes, "UTF8" );
            PrintWriter writer = new PrintWriter( w );
            writeXml( writer, 0 );
            writer.flush();
            return bytes.toByteArray();
        } catch( IOException e ) {
            throw new ReportIOException( e );
        } finally {
            state = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getScaledWidth() {
        // The decoder's resolution scale applies only when an image is present and the owner has
        // custom margins; otherwise the base width is returned unchanged. Example: base 1440 with
        // scale 0.5 gives 720.
        double scale = 1.0;
        if( PictureHelper.getEmbeddingDecoder( this ) != null && owner.hasCustomMargins() ) {
            scale = PictureHelper.getEmbeddingDecoder( this ).getResolutionScaleX();
        }
        return getBaseWidth() * scale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getScaledHeight() {
        // Same rule as getScaledWidth, using the vertical scale.
        double scale = 1.0;
        if( PictureHelper.getEmbeddingDecoder( this ) != null && owner.hasCustomMargins() ) {
            scale = PictureHelper.getEmbeddingDecoder( this ).getResolutionScaleY();
        }
        return getBaseHeight() * scale;
    }

    /**
     * Sets the property formula for the image location (url). This property calculates the URL to an image. Set to null
     * to disable the property.
     * 
     * @param formula the PropertyFormula computes the path to the image.
     */
    public void setImageLocation( PropertyFormula formula ) {
        // The previously attached formula is cleared before the new one is attached.
        PropertyFormula.clearField( imageLocation );
        imageLocation = attachFormula( formula, 1810, "image location" );
    }

    /**
     * Returns the current property formula for the image location (url).This property calculates the URL to an image.
     * Null
     * if the property is disabled.
     * 
     * @return the image location formula
     */
    public PropertyFormula getImageLocation() {
        return imageLocation;
    }

    public Image getImage() {
        // Returns null both when no image is registered and when rendering throws; the exception
        // is only logged.
        ImageData img = PictureHelper.getEmbeddingDecoder( this );

        if( img != null ) {
            try {
                return renderImage( img );
            } catch( Throwable ex ) {
                ReportHelper.printStackTrace( ex );
            }
        }

        return null;
    }

    @Override
    void writeXml( PrintWriter writer, int indent ) {
        // The picture data is written after all property sections, so in copy mode the hex text
        // sits inside the Element tag.
        String in = ReportHelper.getIndent( indent );
        writer.print( in
                + "<"
                + ReportTag.Element.name()
                + ReportXmlWriter.buildAttribute( "type", getTypeName() )
                + getPositionAttributes()
                + ">\n" );

        indent++;
        writeCommonProperties( writer, indent, defaultProperties );
        writeBorderProperties( writer, indent, defaultProperties );
        writeProperties( writer, indent );
        writeHyperlinkProperties( writer, indent );
        writePictureData( writer );
        writer.print( in + "</" + ReportTag.Element.name() + ">\n" );
    }

    @Override
    void appendProperties( StringBuilder w, int indent ) {
        // write embedding file
        String embeddedFile = embeddingIndex + ".png";
        // The reference always names index.png, whatever format the stored bytes have;
        // writePictureData and parseReference use the same name. The type attribute appears only
        // during copy, holding the identity hash that parseReference compares with its own
        // context.
        String tag = ReportHelper.getIndent( indent );
        w.append( tag + "<" );
        w.append( ReportTag.Reference.name() );
        ReportXmlWriter.appendAttribute( w, "value", embeddedFile );
        if( state == 1 ) {
            ReportXmlWriter.appendAttribute( w, "type", String.valueOf( System.identityHashCode( getReportContext() ) ) );
        }
        w.append( "/>\n" );
    }

    private void writePictureData( PrintWriter out ) {
        try {
            ImageData image = PictureHelper.getEmbeddingDecoder( this );
            // A missing image is written as an ErrorImage's bytes, so the reference never points
            // at nothing.
            if( image == null ) {
                image = new ErrorImage( "Picture not found" );
            }
            byte[] imageBytes = image.getBuffer();
            String embeddedFile = embeddingIndex + ".png";

            // In copy mode the bytes go inline. Otherwise they are added to the resource store
            // once per name, either for the main report (owner id 0) or per subreport id, so
            // repeated writes do not add duplicates.
            if( state == 1 ) {
                out.write( "<" + ReportTag.TextData.name() + ">" );
                out.write( toHex( imageBytes ) );
                out.write( "</" + ReportTag.TextData.name() + ">" );

            } else {
                if( owner.id == 0 ) {
                    if( !ResourceStore.hasPicture( owner.getDocument(), embeddedFile ) ) {
                        ByteArrayInputStream data = new ByteArrayInputStream( imageBytes );
                        ResourceStore.addPicture( owner.getDocument(), embeddedFile, data );
                    }
                } else {
                    if( !ResourceStore.hasSubPicture( owner.getDocument(), owner.id, embeddedFile ) ) {
                        ByteArrayInputStream data = new ByteArrayInputStream( imageBytes );
                        ResourceStore.addSubPicture( owner.getDocument(), owner.id, embeddedFile, data );
                    }
                }
            }

        } catch( Exception ex ) {
            ReportHelper.printStackTrace( ex );
            // Any failure is logged and rethrown unchecked, so a failed picture aborts the whole
            // write.
            throw new IllegalStateException( ex );
        }
    }

    private String toHex( byte[] bytes ) {
        StringBuilder sb = new StringBuilder( bytes.length * 2 );
        for( int i = 0; i < bytes.length; i++ ) {
            // Shifting each byte by 128 maps -128..127 onto 0..255, so every byte becomes at most
            // two hex digits, and one-digit results get a leading zero. Example: -1 becomes 127,
            // written 7f; 0 becomes 128, written 80; -128 becomes 0, written 00.
            String hex = Integer.toHexString( bytes[i] + 128 ); // avoids negative values
            if( hex.length() == 1 ) {
                sb.append( '0' );
            }
            sb.append( hex );
        }
        return sb.toString();
    }

    private byte[] fromHex( String hex ) {
        // Reverses toHex: each pair is parsed and shifted back by 128, so 7f gives 127-128 = -1.
        // An odd-length string makes the last substring throw StringIndexOutOfBoundsException.
        byte[] ba = new byte[hex.length() / 2];
        for( int i = 0; i < hex.length(); i = i + 2 ) {
            String s = hex.substring( i, i + 2 );
            byte b = (byte)(Integer.parseInt( s, 16 ) - 128); // avoids negative values
            ba[i / 2] = b;
        }
        return ba;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void applyProperty( int id, String value ) {
        switch( id ) {
            case 214:
                // This property carries the embedding index; -1 asks the owner for the next free
                // index.
                embeddingIndex = Integer.parseInt( value );
                if( embeddingIndex == -1 ) {
                    embeddingIndex = ReportContainer.nextEmbeddingIndex( owner );
                }
                break;
            default:
                super.applyProperty( id, value );
                break;
        }
    }

    @Override
    public ElementHandler beginElement( ReportTag parentTag, String tag, Attributes attributes, Map<String, Object> environment )
            throws XmlElementException {
        ElementHandler action = null;
        // Only the common, border, hyperlink and picture property sections are handled. Any other
        // parent tag, or a null parent, returns null, so that content is ignored.
        if( parentTag != null ) {
            switch( parentTag ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    action = super.beginElement( parentTag, tag, attributes, environment );
                    break;
                case PictureProperties:
                    action = parseReference( parentTag, tag, attributes, environment );
                    break;
                default:
                    break;
            }
        }
        return action;
    }

    private ElementHandler parseReference( ReportTag parentTag, String tag, Attributes attributes, Map<String, Object> environment )
            throws XmlElementException {
        if( ReportTag.Reference.name().equals( tag ) ) {
            String value = attributes.getValue( "value" );
            String type = attributes.getValue( "type" );
            // A type from a different report context means copy wrote the picture inline, so
            // handleText will decode the hex that follows. A missing or matching type loads the
            // bytes from the zip file.
            if( type != null && !type.equals( String.valueOf( System.identityHashCode( this.getReportContext() ) ) ) ) {
                state = 2;
            } else {
                // The index is the name up to the first dot, so 3.png gives 3; a name without a
                // dot makes substring throw.
                embeddingIndex = Integer.parseInt( value.substring( 0, value.indexOf( '.' ) ) );
                String embeddedKey = EMBEDDING_PREFIX + embeddingIndex;

                ZipReportFile zipReader = (ZipReportFile)environment.get( "KEY_RF_READER" );
                if( zipReader == null ) {
                    // Without a zip reader the bytes cannot be fetched, so state 2 falls back to
                    // inline hex text.
                    state = 2;
                    return null;
                }
                byte[] imageBytes;
                // Main report pictures (owner id 0) are looked up by name alone. Subreport
                // pictures are looked up by name and subreport id, preferring KEY_COPY_SUB_ID when
                // the environment provides it.
                if( owner.id == 0 ) {
                    imageBytes = zipReader.getPicture( value );
                } else {
                    Integer copySubId = (Integer)environment.get( "KEY_COPY_SUB_ID" );
                    if( copySubId != null ) {
                        imageBytes = zipReader.getSubPicture( value, copySubId );
                    } else {
                        imageBytes = zipReader.getSubPicture( value, owner.id );
                    }
                }
                // Missing bytes leave img null; endElement later replaces that null entry with an
                // ErrorImage.
                ImageData img = imageBytes == null ? null : DecoderFactory.decodeBytes( imageBytes, 0, imageBytes.length );

                // create a new entry by getting a new index to be sure to not replace a current embedded picture in the symboltable
                if( owner.getSymbolTable().containsKey( embeddedKey ) ) {
                    embeddingIndex = ReportContainer.nextEmbeddingIndex( owner );
                    embeddedKey = EMBEDDING_PREFIX + embeddingIndex;
                }
                owner.getSymbolTable().put( embeddedKey, img );
            }
        } else if( ReportTag.PropertyFormula.name().equals( tag ) ) {
            // Property formulas are parsed by the superclass without the environment and attached
            // by property. Other tags are applied as attributes from their value.
            PropertyFormula action = (PropertyFormula)super.beginElement( parentTag, tag, attributes, null );
            if( action != null ) {
                setFormulaByProperty( action );
                return action;
            }
        } else if( tag != null ) {
            String tagValue = attributes.getValue( "value" );
            applyAttribute( tag, tagValue );
        }
        return null;
    }

    /*
     * Reads the picture bytes written as hex text.
     */
    @Override
    public void handleText( String chars, Map<String, Object> environment ) {
        // Runs only after parseReference chose inline data. A new index is always allocated, and
        // finally returns state to 0 so later text is ignored even if decoding throws.
        if( state == 2 ) {
            try {
                byte[] imageBytes = fromHex( chars );
                ImageData img = DecoderFactory.decodeBytes( imageBytes, 0, imageBytes.length );
                embeddingIndex = ReportContainer.nextEmbeddingIndex( owner );
                String embeddedKey = EMBEDDING_PREFIX + embeddingIndex;
                owner.getSymbolTable().put( embeddedKey, img );
            } finally {
                state = 0;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement( ReportTag parentTag, String tag, Map<String, Object> environment ) throws XmlElementException {
        if( ReportTag.Element.name().equals( tag ) ) {
            // When the element closes, a missing or null entry under its key is replaced by an
            // ErrorImage, so the key always holds a non-null value afterwards.
            String embeddedKey = EMBEDDING_PREFIX + embeddingIndex;
            ImageData img = owner.getSymbolTable().get( embeddedKey );
            if( img == null ) {
                owner.getSymbolTable().put( embeddedKey, new ErrorImage( "Picture not found" ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageSource getImageSource() {
        return PictureHelper.getEmbeddingDecoder( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportElement2> getChildren2() {
        // This element has no child elements; callers get null rather than an empty list.
        return null;
    }

}
