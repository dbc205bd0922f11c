/*
 * Reads the font table part and its relationships part to find, for each font that has an embedded
 * file, the package path of that file and the GUID key needed to restore its bytes. It then turns
 * the supplied font bytes into an AWT font. readFontInformations is the entry point and returns a
 * map from font name to an instance. A caller reads the part named by getTargetFileName and passes
 * its bytes to setFontData, after which getFont returns the created font; before that, getFont
 * returns null.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.utilities.Util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFont;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.FontsDocument;
import org.openxmlformats.schemas.xpackage.x2006.relationships.CTRelationship;
import org.openxmlformats.schemas.xpackage.x2006.relationships.RelationshipsDocument;

/**
 * The font information used for simple font de-embedding.
 */
public class XWPFFontInformation
{

  /**
   * Relationship targets in the font table relationships are relative to the word folder, so this
   * prefix turns them into package part names.
   */
  private static final String WORD_PREFIX = "/word/";

  private String fontName;

  private String fontKey;

  private String targetFile;

  private Font font;

  private XWPFFontInformation(String fontName, String fontKey, String targetFile)
  {
    this.fontName = fontName;
    // Drops the first and last characters, the braces around the GUID key, so guid_to_reverse_hex
    // gets the 36-character hyphenated form it indexes into.
    this.fontKey = fontKey.substring(1, fontKey.length() - 1);
    this.targetFile = targetFile;
  }

  /**
   * @return the fontName
   */
  public String getFontName()
  {
    return fontName;
  }

  /**
   * @return the targetFile
   */
  public String getTargetFileName()
  {
    return targetFile;
  }

  public Font getFont()
  {
    return font;
  }

  /**
   * Deobfuscates the embedded font data by XORing the first 32 bytes with the reversed font key and creates the font.
   *
   * @param fontData the obfuscated font data
   */
  public void setFontData(byte[] fontData) throws IOException, FontFormatException
  {
    // The 16 key bytes come back in reverse order. Bytes 0 to 15 and then 16 to 31 of fontData are
    // each XORed with key byte n mod 16, changing the caller's array in place, so fontData must
    // hold at least 32 bytes.
    char guidByteArray[] = guid_to_reverse_hex(fontKey);
    for (int n = 0; n <= 15; n++)
    {
      fontData[n] = (byte)(guidByteArray[n] ^ fontData[n]);
    }
    for (int n = 16; n <= 31; n++)
    {
      fontData[n] = (byte)(guidByteArray[n - 16] ^ fontData[n]);
    }

    // Bytes after position 31 are used unchanged. An IOException or FontFormatException from
    // createFont reaches the caller, and the font field keeps its previous value.
    font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(fontData));
  }

  public static Map<String, XWPFFontInformation> readFontInformations(PackagePart fontTable, PackagePart fontTableRelations)
  {
    HashMap<String, XWPFFontInformation> result = new HashMap<>();
    // Without either part there is nothing to resolve, so an empty map is returned.
    if (fontTable == null || fontTableRelations == null)
    {
      return result;
    }
    try (InputStream isFont = fontTable.getInputStream();
         InputStream isRel = fontTableRelations.getInputStream())
    {
      FontsDocument fontsDocument = FontsDocument.Factory.parse(isFont, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
      RelationshipsDocument relationsDocument = RelationshipsDocument.Factory.parse(isRel, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
      List<CTRelationship> relations = relationsDocument.getRelationships().getRelationshipList();
      List<CTFont> fontsList = fontsDocument.getFonts().getFontList();
      for (CTFont font : fontsList)
      {
        String id;
        String fontKey = null;
        CTRelationship value = null;
        // Only one embedding per font is used, checked in the order regular, bold, bold italic,
        // italic, so a font with several embedded styles is recorded with the first one found.
        if (font.isSetEmbedRegular())
        {
          id = font.getEmbedRegular().getId();
          fontKey = font.getEmbedRegular().getFontKey();
        }
        else if (font.isSetEmbedBold())
        {
          id = font.getEmbedBold().getId();
          fontKey = font.getEmbedBold().getFontKey();
        }
        else if (font.isSetEmbedBoldItalic())
        {
          id = font.getEmbedBoldItalic().getId();
          fontKey = font.getEmbedBoldItalic().getFontKey();
        }
        else if (font.isSetEmbedItalic())
        {
          id = font.getEmbedItalic().getId();
          fontKey = font.getEmbedItalic().getFontKey();
        }
        else
        {
          id = null;
        }
        // Fonts without any embedding are skipped and do not appear in the map.
        if (id != null)
        {
          // The first relationship whose id matches the embedding id supplies the target file
          // name.
          value = relations.stream().filter(f -> f.getId().equals(id)).findFirst().orElse(null);
          XWPFFontInformation fontInfo = new XWPFFontInformation(font.getName(), fontKey, WORD_PREFIX + value.getTarget());
          // Entries are keyed by font name, so a later font with the same name replaces an earlier
          // entry.
          result.put(fontInfo.getFontName(), fontInfo);
        }
      }
    }
    catch (Throwable ex)
    {
      // Any failure, including a parse error, is logged, and the entries collected so far are
      // still returned.
      Util.LOGGER.error(ex);
    }
    return result;
  }

  /**
   * Converts the 36-character key laid out as 8-4-4-4-12 hex digits into 16 values read from the
   * end backwards. Entry 0 is the hex pair at characters 34 and 35, and entry 15 is the pair at
   * characters 0 and 1. The indices jump over the hyphens at positions 8, 13, 18 and 23. For
   * example, a key ending in "AB" gives entry 0 = 0xAB = 171.
   */
  private static char[] guid_to_reverse_hex(String guidstring)
  {
    char guid_hex[] = new char[16];

    guid_hex[0] = (char)Integer.parseInt(guidstring.substring(34, 36), 16);
    guid_hex[1] = (char)Integer.parseInt(guidstring.substring(32, 34), 16);
    guid_hex[2] = (char)Integer.parseInt(guidstring.substring(30, 32), 16);
    guid_hex[3] = (char)Integer.parseInt(guidstring.substring(28, 30), 16);

    guid_hex[4] = (char)Integer.parseInt(guidstring.substring(26, 28), 16);
    guid_hex[5] = (char)Integer.parseInt(guidstring.substring(24, 26), 16);

    guid_hex[6] = (char)Integer.parseInt(guidstring.substring(21, 23), 16);
    guid_hex[7] = (char)Integer.parseInt(guidstring.substring(19, 21), 16);

    guid_hex[8] = (char)Integer.parseInt(guidstring.substring(16, 18), 16);
    guid_hex[9] = (char)Integer.parseInt(guidstring.substring(14, 16), 16);

    guid_hex[10] = (char)Integer.parseInt(guidstring.substring(11, 13), 16);
    guid_hex[11] = (char)Integer.parseInt(guidstring.substring(9, 11), 16);

    guid_hex[12] = (char)Integer.parseInt(guidstring.substring(6, 8), 16);
    guid_hex[13] = (char)Integer.parseInt(guidstring.substring(4, 6), 16);
    guid_hex[14] = (char)Integer.parseInt(guidstring.substring(2, 4), 16);
    guid_hex[15] = (char)Integer.parseInt(guidstring.substring(0, 2), 16);
    return guid_hex;
  }
}
