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
 * All OCR data for a single page.
 */
@JsonData
public class OcrPageData implements InetSerializable<OcrPageData, OcrPageData.OcrPageDataSerializer>, Serializable
{
  /**
   * Words refer to entries here by list index, so the order must not change once words are added.
   */
  private List<FontData> fonts = new ArrayList<>();

  private List<OcrWordPersistent> words = new ArrayList<>();

  /**
   * Empty constructor
   */
  public OcrPageData()
  {
    super();
  }

  /**
   * Convert the words to the persistent counterpart.
   *
   * @param words the words to convert
   */
  public OcrPageData( @Nonnull List<@Nonnull OcrWord> words )
  {
    // Each distinct Font is stored only once. For example, words with fonts A, B, A give fonts [A,
    // B] and font IDs 0, 1, 0.
    Map<Font, Integer> fontMapping = new HashMap<>();
    for (OcrWord word : words) {
      Font font = word.getFont();
      Integer id = fontMapping.get(font);
      if (id == null) {
        FontData data = new FontData(font);
        id = fonts.size();
        fonts.add(data);
        fontMapping.put(font, id);
      }
      this.words.add(new OcrWordPersistent(word, id));
    }
  }

  /**
   * Convert the persistent data back to words.
   * 
   * @return the words
   */
  public List<OcrWord> toWords()
  {
    List<OcrWord> words = new ArrayList<>();
    // This cache makes words with the same font ID share one Font instance instead of rebuilding
    // it per word.
    Map<Integer, Font> fontMapping = new HashMap<>();
    for (OcrWordPersistent wordData : this.words) {
      Font font = fontMapping.get(wordData.getFontID());
      if (font == null) {
        // The font ID must be a valid index into fonts, or get throws IndexOutOfBoundsException.
        FontData fontData = fonts.get(wordData.getFontID());
        // The Font constructor takes only an int size, so deriveFont restores the fractional size.
        // For example, 10.5 is built at 10, then derived to 10.5.
        font = new Font(fontData.name, fontData.style, (int)fontData.size).deriveFont(fontData.size);
        fontMapping.put(wordData.getFontID(), font);
      }
      words.add(new OcrWord(wordData.getArea(), font, wordData.getText(), wordData.getConfidence()));
    }
    return words;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OcrPageDataSerializer getSerializer()
  {
    return new OcrPageDataSerializer();
  }

  /**
   * Serializer for use with bon.
   */
  @JsonData
  @InternalApi
  public final static class OcrPageDataSerializer implements InetSerializer<OcrPageData, OcrPageDataSerializer>
  {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream os, OcrPageData dataObject ) throws IOException
    {
      // One leading byte goes before the Bon data. read skips exactly one byte without checking
      // it, so both sides must change together.
      os.write(1);
      new Bon().toBinary(dataObject, os);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OcrPageData read( InputStream is ) throws IOException
    {
      is.read();
      return new Bon().fromBinary(is, OcrPageData.class);
    }
  }

  /**
   * The font information.
   */
  @JsonData
  public static class FontData
  {
    /**
     * the name of the font
     */
    @Nonnull
    private String name;

    /**
     * the style of the font 
     */
    private int style;

    /**
     * the size of the font in points.
     */
    private float size;

    private FontData( @Nonnull String name, int style, float size )
    {
      super();
      this.name = name;
      this.style = style;
      this.size = size;
    }

    /**
     * Create the font data out of the java font.
     *
     * @param font the font to persist
     */
    public FontData( @Nonnull Font font )
    {
      this(font.getName(), font.getStyle(), font.getSize2D());
    }

    /**
     * Empty constructor for Bon.
     */
    public FontData()
    {
      this("", 0, 0);
    }
  }
}
