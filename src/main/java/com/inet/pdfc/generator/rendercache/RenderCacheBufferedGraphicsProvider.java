package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.ImageSerializer;
import com.inet.cache.image.SerializableImage;
import com.inet.graphics.buffered.BufferedGraphicsCommand;
import com.inet.graphics.buffered.BufferedGraphicsProvider;
import com.inet.graphics.buffered.GraphicsObjectID;
import com.inet.pdfc.PDFCCore;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A provider for Graphics which stores images, fonts and masks in the render cache instead of serializing them
 * where possible.
 *
 */
@InternalApi
public class RenderCacheBufferedGraphicsProvider extends BufferedGraphicsProvider
{
    /**
     * Shared with every command, persistent image and stored mask built here; replacing the map
     * inside the holder, not the holder itself, keeps those objects pointing at the current cache.
     */
    private StoreMapHolder storeMapHolder;

    public RenderCacheBufferedGraphicsProvider( @Nullable PdfcRenderCache storeMap )
    {
        this.storeMapHolder = new StoreMapHolder( storeMap );
    }

    public void setStoreMap( @Nonnull PdfcRenderCache storeMap )
    {
        this.storeMapHolder.setStoreMap( storeMap );
    }

    /**
     * A command that references images, fonts and masks by their keys in the render cache.
     */
    static class RenderCacheCommand extends BufferedGraphicsCommand
    {
        /**
         * Loaded once per class and shared by all commands; see getMissingImageIcon.
         */
        private static Icon missingImageIcon;

        private StoreMapHolder storeMapHolder;

        /**
         * Create a command.
         *
         * @param graphicsID the ID of the {@link LayerGraphics2D} for which the command was issued.
         * @param name the method name
         * @param params the parameters for the call
         * @param storeMapHolder the storeMapHolder for storing the image.
         */
        protected RenderCacheCommand( int graphicsID, MethodNames name, Object[] params, StoreMapHolder storeMapHolder )
        {
            // The holder is kept so parameters are written to, and resolved from, whatever cache
            // is current when the command is serialized or replayed, not when it was created.
            super( graphicsID, name, params );
            this.storeMapHolder = storeMapHolder;
        }

        /**
         * An int tag goes ahead of the image data, and readImage dispatches on the same tag: 0 is
         * a cache key with width and height, 1 is Java serialization of a SerializableImage, and 2
         * leaves the layout to the base class.
         */
        @Override
        protected void writeImage( DataOutput output, Image image ) throws IOException
        {
            if( image instanceof PersistentImage )
            {
                // helper image already references the cache => just write its key
                output.writeInt( 0 );
                ((PersistentImage)image).writeTo( output );
            }
            else if( image instanceof SerializableImage && ((SerializableImage)image).getPersistenceKey() != null )
            {
                // real image found, which can be easily persisted within the cache
                output.writeInt( 0 );
                // Wrapping reuses the image's existing persistence key, so nothing new is put into
                // the cache here.
                new PersistentImage( (SerializableImage)image, storeMapHolder ).writeTo( output );
            }
            else if( image instanceof SerializableImage )
            {
                // real image found, which cannot be easily persisted within the cache
                // => use java serialization
                output.writeInt( 1 );
                // The adapter lets the object stream write straight into the DataOutput; on read,
                // tag 1 is decoded with ImageSerializer.
                ObjectOutputStream objectOutputStream = new ObjectOutputStream( new DataOutputStreamAdapter( output ) );
                objectOutputStream.writeObject( image );
            }
            else
            {
                // unknown image => use default serialization
                output.writeInt( 2 );
                super.writeImage( output, image );
            }
        }

        /**
         * Writes the font as a length-prefixed UTF-8 key string, the layout PersistentFont's
         * reading constructor expects. A plain font is first put into the cache to obtain that
         * key. A null font fails at once instead of writing an empty record.
         */
        protected void writeFont( DataOutput output, Font font ) throws IOException
        {
            if( font == null )
            {
                throw new NullPointerException();
            }
            if( font instanceof PersistentFont )
            {
                ((PersistentFont)font).writeKey( output );
            }
            else
            {
                // export font as PersistentKey into store
                byte[] bytes =
                    storeMapHolder.getStoreMap().putFont( font ).keyValue().getBytes( StandardCharsets.UTF_8 );
                output.writeInt( bytes.length );
                output.write( bytes );
            }
        }

        /**
         * Stored masks use rule byte 2, which readComposite sends to its last branch. The int 0
         * fills the slot the other rules use for a numeric rule, so every record shares the same
         * byte, int, float header; the mode id and the length-prefixed UTF-8 key follow. All other
         * composites keep the base layout.
         */
        @Override
        protected void writeComposite( DataOutput output, Composite composite ) throws IOException
        {
            if( composite instanceof StoredMaskComposite )
            {
                StoredMaskComposite mask = (StoredMaskComposite)composite;
                byte[] bytes = mask.maskKey.toString().getBytes( StandardCharsets.UTF_8 );
                output.writeByte( 2 );
                output.writeInt( 0 );
                output.writeFloat( mask.getAlpha() );
                output.writeByte( mask.getMode().getId() );
                output.writeInt( bytes.length );
                output.write( bytes );
            }
            else
            {
                super.writeComposite( output, composite );
            }
        }

        /**
         * Look and feel image for broken images.
         *
         * @return the image icon.
         */
        private static Icon getMissingImageIcon()
        {
            // Lazily initialised without synchronisation. If the look-and-feel lookup throws, a
            // transparent 1x1 image icon is used. If the lookup finds no entry, null is returned
            // and the lookup runs again on the next call.
            if( missingImageIcon == null )
            {
                try
                {
                    missingImageIcon = (Icon)UIManager.getLookAndFeelDefaults().get( "html.missingImage" );
                }
                catch( Throwable ex )
                {
                    missingImageIcon = new ImageIcon( new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ) );
                }
            }
            return missingImageIcon;
        }

        /**
         * Returns parameters with cache references resolved: a PersistentImage in slot 0 of a
         * draw-image command becomes the cached image, and a PersistentFont in slot 0 of SET_FONT
         * becomes the cached font. The array is copied before it is changed, so the stored
         * parameters keep their keys and can still be serialized.
         */
        @Override
        public Object[] getParameters()
        {
            Object[] parameters = super.getParameters();
            switch( getName() )
            {
                case DRAW_IMAGE_WITH_BG:
                case DRAW_IMAGE_WITH_BUFF_IMG:
                case DRAW_IMAGE_WITH_CORNER:
                case DRAW_IMAGE_WITH_CORNER_AND_BG:
                case DRAW_IMAGE_WITH_OBS:
                case DRAW_IMAGE_WITH_SIZE:
                case DRAW_IMAGE_WITH_SIZE_AND_BG:
                case DRAW_IMAGE_WITH_XFORM:
                    if( parameters[0] instanceof PersistentImage )
                    {
                        PersistentImage persistentImage = (PersistentImage)parameters[0];
                        Image image;
                        try
                        {
                            image = storeMapHolder.getStoreMap().getImage( persistentImage.getKey() );
                        }
                        catch( final RuntimeException e )
                        {
                            // Only a RuntimeException from the lookup is caught; it is logged and
                            // a placeholder of the recorded size is drawn, so one missing entry
                            // does not stop the replay.
                            PDFCCore.LOGGER_CORE.error( e );
                            image = createPlaceholderImage( persistentImage.getWidth( null ),
                                                            persistentImage.getHeight( null ) );
                        }
                        parameters = Arrays.copyOf( parameters, parameters.length );
                        parameters[0] = image;
                    }
                    break;
                case SET_FONT:
                    Object font = parameters[0];
                    if( font instanceof PersistentFont )
                    {
                        parameters = Arrays.copyOf( parameters, parameters.length );
                        parameters[0] = storeMapHolder.getStoreMap().getFont( ((PersistentFont)font).getKey() );
                    }
                    break;
                default:
                    break;
            }
            return parameters;
        }

        public Object[] getRawParameters()
        {
            return super.getParameters();
        }

        /**
         * White fill, a gray one-pixel border, and the missing-image icon at offset 5,5. For a 100
         * by 50 image the border is drawn from 0,0 with width 99 and height 49, so its right and
         * bottom edges fall on the last pixel column and row. Width and height must be positive,
         * because BufferedImage rejects zero or negative sizes.
         */
        private static BufferedImage createPlaceholderImage( int width, int height )
        {
            BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            Graphics2D graphics = (Graphics2D)image.getGraphics();
            graphics.setColor( Color.WHITE );
            graphics.fillRect( 0, 0, width, height );
            graphics.setColor( Color.GRAY );
            graphics.drawRect( 0, 0, width - 1, height - 1 );
            try
            {
                // The JPanel only serves as the component argument that paintIcon needs; a null
                // icon or any painting failure lands in the catch below.
                getMissingImageIcon().paintIcon( new JPanel(), graphics, 5, 5 );
            }
            catch( Throwable t )
            {
                // the placeholder is usable without the icon
            }
            return image;
        }

        /**
         * Draws first, then flushes the image used by a draw-image command so that resources it
         * holds for rendering can be released once the command has run.
         */
        @Override
        public void run( LayerGraphics2D layerGraphics2D, Map<GraphicsObjectID, AffineTransform> transformMap,
                          Map<Integer, Shape> clipShapeMap )
        {
            super.run( layerGraphics2D, transformMap, clipShapeMap );
            switch( getName() )
            {
                case DRAW_IMAGE_WITH_BG:
                case DRAW_IMAGE_WITH_BUFF_IMG:
                case DRAW_IMAGE_WITH_CORNER:
                case DRAW_IMAGE_WITH_CORNER_AND_BG:
                case DRAW_IMAGE_WITH_OBS:
                case DRAW_IMAGE_WITH_SIZE:
                case DRAW_IMAGE_WITH_SIZE_AND_BG:
                case DRAW_IMAGE_WITH_XFORM:
                    Object image = getParameters()[0];
                    if( image instanceof PersistentImage )
                    {
                        image = storeMapHolder.getStoreMap().getImage( ((PersistentImage)image).getKey() );
                    }
                    if( image instanceof Image ) //NOSONAR
                    {
                        ((Image)image).flush(); //NOSONAR
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Container to hold a store map. The store map is hold within an instance,
     * so that it can be replaced for all commands, images and composites sharing this container.
     */
    private static class StoreMapHolder
    {
        private PdfcRenderCache storeMap;

        public StoreMapHolder( @Nullable PdfcRenderCache storeMap )
        {
            this.storeMap = storeMap;
        }

        @Nullable
        public PdfcRenderCache getStoreMap()
        {
            return storeMap;
        }

        public void setStoreMap( @Nullable PdfcRenderCache storeMap )
        {
            this.storeMap = storeMap;
        }
    }

    /**
     * Adapter from {@link DataOutput} to {@link OutputStream}.
     */
    private static class DataOutputStreamAdapter extends OutputStream
    {
        /**
         * Lets an ObjectOutputStream write into a DataOutput. Only the write methods are
         * forwarded, and writeByte keeps the low eight bits of the int, as OutputStream.write
         * requires; flush and close stay the inherited no-ops.
         */
        private DataOutput out;

        public DataOutputStreamAdapter( DataOutput out )
        {
            this.out = out;
        }

        @Override
        public void write( int b ) throws IOException
        {
            out.writeByte( b );
        }

        @Override
        public void write( byte[] b ) throws IOException
        {
            out.write( b );
        }

        @Override
        public void write( byte[] b, int off, int len ) throws IOException
        {
            out.write( b, off, len );
        }
    }

    /**
     * Persistent Font, which stores only the persistence key of the Font in the cache and not the Font binary.
     */
    static class PersistentFont extends Font
    {
        /**
         * The cache key under which the real font is stored; the Font state inherited here is only
         * name, style and integer size.
         */
        private PersistenceKey key;

        /**
         * Uses name, style and getSize, so this object does not keep a fractional point size or
         * other attributes of the original. The full font is put into the cache and fetched by key
         * at replay.
         */
        public PersistentFont( @Nonnull Font font, @Nonnull PdfcRenderCache cache )
        {
            super( font.getName(), font.getStyle(), font.getSize() );
            this.key = cache.putFont( font );
        }

        /**
         * Reads the length-prefixed UTF-8 key written by writeKey or writeFont. The Dialog, plain,
         * 12-point base is only filler, since getParameters swaps this object for the cached font
         * before drawing.
         */
        public PersistentFont( @Nonnull DataInput stream ) throws IOException
        {
            super( "Dialog", Font.PLAIN, 12 );
            int length = stream.readInt();
            byte[] bytes = new byte[length];
            stream.readFully( bytes, 0, length );
            this.key = PersistenceKey.create( new String( bytes, StandardCharsets.UTF_8 ) );
        }

        public PersistenceKey getKey()
        {
            return key;
        }

        /**
         * Layout is an int byte count, then the key's UTF-8 bytes; for example, a five-character
         * ASCII key is written as the int 5 followed by 5 bytes.
         */
        private void writeKey( @Nonnull DataOutput output ) throws IOException
        {
            byte[] bytes = key.keyValue().getBytes( StandardCharsets.UTF_8 );
            output.writeInt( bytes.length );
            output.write( bytes );
        }

        /**
         * Equal only when the inherited Font attributes match and both objects reference the same
         * cache key.
         */
        @Override
        public boolean equals( final Object o )
        {
            if( this == o )
                return true;
            if( !super.equals( o ) )
                return false;
            if( !(o instanceof PersistentFont) )
                return false;
            PersistentFont that = (PersistentFont)o;
            return Objects.equals( key, that.key );
        }
    }

    /**
     * Persistent image, which stores only the cache key and the size of the image,
     * but does behave like an Image.
     */
    static class PersistentImage extends Image
    {
        /**
         * Recorded when the image was stored or read, so getWidth and getHeight answer without
         * loading anything from the cache.
         */
        private int width;

        private int height;

        /**
         * A PersistenceKey when read from a stream; when built from an image, it is whatever key
         * the image or the cache supplied.
         */
        private Object key;

        private StoreMapHolder storeMapHolder;

        /**
         * Keeps only size and key. A SerializableImage with a key reuses it; one without a key is
         * put into the cache as is; any other image is first normalised by convertForCache and
         * then wrapped in a new SerializableImage. The holder must contain a store map whenever
         * the cache has to be written.
         */
        public PersistentImage( Image image, StoreMapHolder storeMapHolder )
        {
            this.storeMapHolder = storeMapHolder;
            // Read with a null observer from the original image, before any conversion.
            this.width = image.getWidth( null );
            this.height = image.getHeight( null );
            Image cachedImage = convertForCache( image );
            if( cachedImage instanceof SerializableImage )
            {
                SerializableImage serializableImage = (SerializableImage)cachedImage;
                if( serializableImage.getPersistenceKey() != null )
                {
                    this.key = serializableImage.getPersistenceKey();
                }
                else
                {
                    this.key = storeMapHolder.getStoreMap().putImage( (SerializableImage)cachedImage );
                }
            }
            else
            {
                this.key = storeMapHolder.getStoreMap().putImage( new SerializableImage( cachedImage, null ) );
            }
        }

        /**
         * Reads the layout written by writeTo: int key length, UTF-8 key bytes, then width and
         * height. No holder is set here; replay resolves the key through the command's holder in
         * getParameters.
         */
        public PersistentImage( DataInput stream ) throws IOException
        {
            int length = stream.readInt();
            byte[] bytes = new byte[length];
            stream.readFully( bytes, 0, length );
            this.key = PersistenceKey.create( new String( bytes, StandardCharsets.UTF_8 ) );
            this.width = stream.readInt();
            this.height = stream.readInt();
        }

        /**
         * Writes the int length and the UTF-8 bytes of the key's string form, then width and
         * height, matching the reading constructor and tag 0 in readImage.
         */
        private void writeTo( DataOutput output ) throws IOException
        {
            byte[] bytes = key.toString().getBytes( StandardCharsets.UTF_8 );
            output.writeInt( bytes.length );
            output.write( bytes );
            output.writeInt( width );
            output.writeInt( height );
        }

        /**
         * Returns SerializableImages untouched. A TYPE_CUSTOM BufferedImage with a packed
         * multi-pixel sample model, such as a one-bit-per-pixel image, is redrawn into a new
         * image: TYPE_BYTE_GRAY when the colour space type matches either gray constant, otherwise
         * TYPE_INT_ARGB. Every other image comes back unchanged.
         */
        private Image convertForCache( Image image )
        {
            Image cachedImage = image;

            if( cachedImage instanceof SerializableImage )
            {
                return cachedImage; // already cacheable as is
            }

            if( cachedImage instanceof BufferedImage )
            {
                BufferedImage bufferedImage = (BufferedImage)cachedImage;
                // packed bit images are converted to an image with one or more bytes per pixel
                if( bufferedImage.getSampleModel() instanceof MultiPixelPackedSampleModel && bufferedImage.getType() == BufferedImage.TYPE_CUSTOM )
                {
                    int newType;

                    ColorSpace colorSpace = ((BufferedImage)cachedImage).getColorModel().getColorSpace();
                    if( colorSpace.getType() != ColorSpace.CS_GRAY && colorSpace.getType() != ColorSpace.TYPE_GRAY )
                    {
                        newType = BufferedImage.TYPE_INT_ARGB;
                    }
                    else
                    {
                        // handle gray images
                        newType = BufferedImage.TYPE_BYTE_GRAY;
                    }

                    cachedImage = new BufferedImage( bufferedImage.getWidth(), bufferedImage.getHeight(), newType );
                    // Draws the original at 0,0 into the new image of the same size, so the pixels
                    // are kept at the new depth.
                    cachedImage.getGraphics().drawImage( image, 0, 0, null );
                }
            }
            return cachedImage;
        }

        public Object getKey()
        {
            return key;
        }

        @Override
        public int getWidth( ImageObserver observer )
        {
            return width;
        }

        @Override
        public int getHeight( ImageObserver observer )
        {
            return height;
        }

        /**
         * Each call loads the image from the cache again; this object keeps no pixels.
         */
        @Override
        public ImageProducer getSource()
        {
            return storeMapHolder.getStoreMap().getImage( key ).getImage().getSource();
        }

        @Override
        public Graphics getGraphics()
        {
            return storeMapHolder.getStoreMap().getImage( key ).getImage().getGraphics();
        }

        /**
         * No properties are recorded, so every lookup answers null.
         */
        @Override
        public Object getProperty( String name, ImageObserver observer )
        {
            return null;
        }
    }

    public void add( int graphicsID, BufferedGraphicsCommand.MethodNames name, Object... params )
    {
        Object[] finalParams = params;
        switch( name )
        {
            case DRAW_IMAGE_WITH_BG:
            case DRAW_IMAGE_WITH_BUFF_IMG:
            case DRAW_IMAGE_WITH_CORNER:
            case DRAW_IMAGE_WITH_CORNER_AND_BG:
            case DRAW_IMAGE_WITH_OBS:
            case DRAW_IMAGE_WITH_SIZE:
            case DRAW_IMAGE_WITH_SIZE_AND_BG:
            case DRAW_IMAGE_WITH_XFORM:
                if( params != null && params.length > 0 )
                {
                    boolean cloned = false;
                    for( int i = 0; i < params.length; i++ )
                    {
                        Object param = params[i];
                        // Any Image argument, whatever its position, is stored and replaced by its
                        // key.
                        if( param instanceof Image && !(param instanceof PersistentImage) )
                        {
                            if( !cloned )
                            {
                                finalParams = Arrays.copyOf( params, params.length );
                                cloned = true;
                            }
                            finalParams[i] = new PersistentImage( (Image)param, storeMapHolder );
                        }
                    }
                }
                break;
            case SET_FONT:
                if( params != null && params.length > 0 )
                {
                    boolean cloned = false;
                    for( int i = 0; i < params.length; i++ )
                    {
                        Object param = params[i];
                        if( param instanceof Font && !(param instanceof PersistentFont) )
                        {
                            if( !cloned )
                            {
                                finalParams = Arrays.copyOf( params, params.length );
                                cloned = true;
                            }
                            finalParams[i] =
                                new PersistentFont( (Font)param, storeMapHolder.getStoreMap() );
                        }
                    }
                }
                break;
            case ADDLAYER:
            case SET_COMPOSITE:
                if( params != null && params.length > 0 )
                {
                    boolean cloned = false;
                    for( int i = 0; i < params.length; i++ )
                    {
                        // Only blend composites that carry a mask are converted; any other
                        // composite is serialized as it is.
                        if( params[i] instanceof BlendComposite && ((BlendComposite)params[i]).getMask() != null )
                        {
                            BlendComposite composite = (BlendComposite)params[i];
                            BlendComposite finalComposite = null;
                            BufferedImage bufferedImage = composite.getMask();
                            PersistenceKey persistenceKey;
                            if( (Object)bufferedImage instanceof SerializableImage )
                            {
                                SerializableImage sImage = (SerializableImage)(Object)bufferedImage;
                                // A mask image without a key is stored once and the returned key
                                // is written back to it, so later composites using the same mask
                                // reuse that key.
                                if( sImage.getPersistenceKey() == null )
                                {
                                    PersistenceKey key =
                                        (PersistenceKey)storeMapHolder.getStoreMap().putImage( sImage );
                                    if( key instanceof PersistenceKey )
                                    {
                                        sImage.setPersistenceKey( key );
                                    }
                                }
                                persistenceKey = sImage.getPersistenceKey();
                            }
                            else
                            {
                                // Any other mask is wrapped and stored; the key is then taken from
                                // the wrapper.
                                SerializableImage sImage = new SerializableImage( bufferedImage, null );
                                storeMapHolder.getStoreMap().putImage( sImage );
                                persistenceKey = sImage.getPersistenceKey();
                            }
                            if( !cloned )
                            {
                                finalParams = Arrays.copyOf( params, params.length );
                                cloned = true;
                            }
                            finalParams[i] = new StoredMaskComposite( composite.getMode(), composite.getAlpha(),
                                                                      persistenceKey, storeMapHolder );
                        }
                    }
                }
                break;
            default:
                break;
        }
        add( new RenderCacheCommand( graphicsID, name, finalParams, storeMapHolder ) );
    }

    /**
     * Mirrors writeImage's tags: 0 reads a key-only PersistentImage, 1 decodes the bytes with
     * ImageSerializer through an InputStream over the DataInput, and any other tag hands the rest
     * of the record to the base class.
     */
    @Override @SuppressFBWarnings(value = "OBJECT_DESERIALIZATION", justification = "Images in the internal cache of i-net PDFC " +
        "have a custom serialization format. So there is actually no Java object deserializaion in use.")
    protected Image readImage( DataInput stream ) throws IOException
    {
        int type = stream.readInt();
        switch( type )
        {
            case 0:
                return new PersistentImage( stream );
            case 1:
                // The read methods use readFully, so they return the full requested count or throw
                // EOFException at the end of data, never -1 or a short count. readUnsignedByte
                // yields 0 to 255, as InputStream.read requires.
                InputStream in = new InputStream()
                {
                    @Override
                    public int read() throws IOException
                    {
                        return stream.readUnsignedByte();
                    }

                    @Override
                    public int read( byte[] b ) throws IOException
                    {
                        stream.readFully( b );
                        return b.length;
                    }

                    @Override
                    public int read( byte[] b, int off, int len ) throws IOException
                    {
                        stream.readFully( b, off, len );
                        return len;
                    }
                };

                return (Image)new ImageSerializer().read( new DataInputStream( in ) );
        }
        return super.readImage( stream );
    }

    /**
     * Every record starts with a rule byte, an int and a float alpha. Rule 0 builds an
     * AlphaComposite from the int, and rule 1 reads a mode byte, a flag and optionally an image
     * mask. Any other rule reads a mode byte and a length-prefixed key, matching writeComposite's
     * rule 2; there the int is read but not used.
     */
    protected Composite readComposite( DataInput stream ) throws IOException
    {
        byte rule = stream.readByte();
        int numRule = stream.readInt();
        float alpha = stream.readFloat();
        Composite composite = null;
        if( rule == 0 )
        {
            composite = AlphaComposite.getInstance( numRule, alpha );
        }
        else if( rule == 1 )
        {
            BlendComposite.BlendingMode mode = BlendComposite.BlendingMode.getBlendingMode( stream.readByte() );
            boolean restored = stream.readBoolean();
            BufferedImage mask = null;
            if( restored )
            {
                // An embedded mask that turns out to be a cache reference is loaded now; a failed
                // load is logged and the composite is built without a mask.
                Image image = readImage( stream );
                if( image instanceof PersistentImage )
                {
                    try
                    {
                        image = storeMapHolder.getStoreMap().getImage( ((PersistentImage)image).getKey() );
                    }
                    catch( final RuntimeException e )
                    {
                        PDFCCore.LOGGER_CORE.error( e );
                        image = null;
                    }
                }
                // Masks are normalised to TYPE_INT_ARGB; any other image type is redrawn into a
                // new ARGB image of the same size.
                if( image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB )
                {
                    mask = (BufferedImage)image;
                }
                else if( image != null )
                {
                    mask = new BufferedImage( image.getWidth( null ), image.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
                    mask.getGraphics().drawImage( image, 0, 0, null );
                }
            }
            composite = new BlendComposite( mode, alpha, mask );
        }
        else
        {
            BlendComposite.BlendingMode mode = BlendComposite.BlendingMode.getBlendingMode( stream.readByte() );
            int length = stream.readInt();
            byte[] bytes = new byte[length];
            stream.readFully( bytes, 0, length );
            PersistenceKey key = PersistenceKey.create( new String( bytes, StandardCharsets.UTF_8 ) );
            composite = new StoredMaskComposite( mode, alpha, key, storeMapHolder );
        }
        return composite;
    }

    /**
     * Every font record is read as a PersistentFont key, because writeFont writes only keys.
     */
    protected Font readFont( DataInput stream ) throws IOException
    {
        return new PersistentFont( stream );
    }

    /**
     * Composite with mask storage support.
     * The mask is stored in the cache and referenced by its key.
     */
    private static class StoredMaskComposite extends BlendComposite
    {
        /**
         * Only the key is kept; the pixels stay in the cache.
         */
        private PersistenceKey maskKey;

        private StoreMapHolder storeMapHolder;

        /**
         * @param mode the blend mode
         * @param alpha the alpha value
         * @param maskKey the key in the store for the mask.
         * @param storeMapHolder the object with the store map.
         * @throws IllegalArgumentException if the parameters are not valid for the composite
         */
        public StoredMaskComposite( BlendComposite.BlendingMode mode, float alpha, PersistenceKey maskKey, StoreMapHolder storeMapHolder ) throws IllegalArgumentException
        {
            // The superclass gets a null mask, because getMask is overridden to supply it from the
            // cache.
            super( mode, alpha, null );
            this.maskKey = maskKey;
            this.storeMapHolder = storeMapHolder;
        }

        /**
         * Loads the mask from the cache on every call through the shared holder, so the result
         * follows the current store map; a missing entry yields null and a debug message.
         */
        @Override
        public BufferedImage getMask()
        {
            SerializableImage image = storeMapHolder.getStoreMap().getImage( maskKey );
            if( image == null )
            {
                if( PDFCCore.LOGGER_CORE.isDebug() )
                {
                    PDFCCore.LOGGER_CORE.debug( "Deserialization of masked image with key '" + maskKey + "' failed." );
                }
                return null;
            }
            else
            {
                return image.getBufferedImage();
            }
        }
    }
}
