package com.inet.pdfc.filter.ocr.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.lib.json.Bon;
import com.inet.pdfc.ocr.OcrWord;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This is an OCR-Page with the persistent data-object {@link OcrWordPersistent}.
 */
@JsonData
public class OcrPageData implements InetSerializable<OcrPageData, OcrPageData.OcrPageDataSerializer>, Serializable
{
    /**
     * Indexed by font ID: each word's font ID is a position in this list, so entries must never be
     * reordered or removed.
     */
    private List<FontData> fonts;

    private List<OcrWordPersistent> words;

    /**
     * Creates an empty OcrPage.
     */
    public OcrPageData()
    {
        fonts = new ArrayList<>();
        words = new ArrayList<>();
    }

    /**
     * Creates an OcrPageData from a list of {@link OcrWord}.
     *
     * @param words objects which should be represented by this OcrPageData
     */
    public OcrPageData( @Nonnull List<OcrWord> words )
    {
        this();
        // Deliberately shadows the field; maps each distinct Font to its ID so equal fonts are
        // stored once. Example: words in fonts A, B, A give fonts [A, B] and IDs 0, 1, 0.
        Map<Font, Integer> fonts = new HashMap<>();
        for( OcrWord word : words )
        {
            Font font = word.getFont();
            Integer id = fonts.get( font );
            if( id == null )
            {
                FontData fontData = new FontData( font );
                // Taken before the add, so the ID equals the index the new entry will occupy.
                id = this.fonts.size();
                this.fonts.add( fontData );
                fonts.put( font, id );
            }
            this.words.add( new OcrWordPersistent( word, id ) );
        }
    }

    /**
     * @return a List of {@link OcrWord} which are representing this OcrPage.
     */
    public List<OcrWord> toWords()
    {
        List<OcrWord> wordList = new ArrayList<>();
        Map<Integer, Font> fontMap = new HashMap<>();
        for( OcrWordPersistent persistence : words )
        {
            // Caches rebuilt fonts so all words sharing an ID share one Font instance.
            Font font = fontMap.get( persistence.getFontID() );
            if( font == null )
            {
                // The ID must be a valid index into fonts, or get throws
                // IndexOutOfBoundsException.
                FontData fontData = fonts.get( persistence.getFontID() );
                // The Font constructor only takes an integer size, so deriveFont restores the
                // fractional size. Example: 10.5 is created as 10 and then derived back to 10.5.
                font = new Font( fontData.name, fontData.style, (int)fontData.size ).deriveFont( fontData.size );
                fontMap.put( persistence.getFontID(), font );
            }
            wordList.add( new OcrWord( persistence.getArea(), font, persistence.getText(), persistence.getConfidence() ) );
        }
        return wordList;
    }

    /**
     * @return a new instance of {@link com.inet.pdfc.filter.ocr.persistence.OcrPageData.OcrPageDataSerializer}
     * {@inheritDoc}
     */
    @Override
    public OcrPageDataSerializer getSerializer()
    {
        return new OcrPageDataSerializer();
    }

    /**
     * Serializer implementation for OcrPageData.
     * Use {@link com.inet.lib.json.Bon} as base.
     */
    @InternalApi
    public static final class OcrPageDataSerializer implements InetSerializer<OcrPageData, OcrPageDataSerializer>
    {
        @Override
        public void write( OutputStream output, OcrPageData data ) throws IOException
        {
            // A leading format byte of 1 precedes the Bon payload; read must consume exactly one
            // byte before decoding.
            output.write( 1 ); // version
            new Bon().toBinary( data, output );
        }

        @Override
        public OcrPageData read( InputStream input ) throws IOException
        {
            // Skips the format byte so Bon starts at the payload; its value is not compared.
            input.read(); // version
            return new Bon().fromBinary( input, OcrPageData.class );
        }
    }

    /**
     * Model of a font we need to save.
     */
    @JsonData
    public static class FontData
    {

        @Nonnull
        private String name;

        private int style;

        private float size;

        private FontData( @Nonnull String name, int style, float size )
        {
            this.name = name;
            this.style = style;
            this.size = size;
        }

        /**
         * Creates fontData from font.
         *
         * @param font font from which all valuable information should be saved.
         */
        public FontData( @Nonnull Font font )
        {
            // Only name, style and size are kept; other font attributes are lost on a round trip.
            this( font.getName(), font.getStyle(), font.getSize2D() );
        }

        /**
         * Creates a default fontData.
         */
        public FontData()
        {
            this( "", 0, 0 );
        }
    }
}
