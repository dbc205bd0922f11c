/*
 * Parses the settings part once in the constructor and keeps the values later layout needs:
 * default tab stop, list separator, three page flags, the embedded font flag and the theme font
 * language. The no-argument constructor keeps all defaults. If parsing fails, the error is logged,
 * and any field not yet assigned keeps its default.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.utilities.Util;

import java.io.InputStream;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSettings;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTwipsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.SettingsDocument;

/**
 * Represents internal document Word settings.
 */
public class XWPFSettings
{
  /**
   * Default tab stop in twips; at 1440 twips per inch, 720 is half an inch.
   */
  private static final int DEFAULTVALUE_TABSTOP = 720;

  private int tabStop = DEFAULTVALUE_TABSTOP;

  private String listSeparator = ";";

  /**
   * default false
   */
  private boolean gutterAtTop = false;

  /**
   * default false
   */
  private boolean printTwoOnOne = false;

  /**
   * default false
   */
  private boolean mirrorMargins = false;

  /**
   * whether TrueType fonts are embedded in the document
   */
  private boolean hasEmbeddedTrueFont = false;

  private CTLanguage themeFontLang;

  public XWPFSettings()
  {
    themeFontLang = null;
  }

  public XWPFSettings(PackagePart part)
  {
    CTSettings settings;
    try (InputStream is = part.getInputStream())
    {
      SettingsDocument doc = SettingsDocument.Factory.parse(is, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
      settings = doc.getSettings();
      CTTwipsMeasure twips = settings.getDefaultTabStop();
      // These flags are true whenever the element is present; its val attribute is not read.
      gutterAtTop = settings.isSetGutterAtTop();
      printTwoOnOne = settings.isSetPrintTwoOnOne();
      mirrorMargins = settings.isSetMirrorMargins();
      themeFontLang = settings.getThemeFontLang();
      // A missing defaultTabStop falls back to 720; otherwise the twips value is converted with
      // Util.getInt.
      tabStop = twips == null ? DEFAULTVALUE_TABSTOP : Util.getInt(twips.getVal());
      // A missing list separator keeps ";".
      listSeparator = settings.getListSeparator() != null ? settings.getListSeparator().getVal() : ";";
      // Assigned last, so an exception in an earlier step leaves this flag false.
      hasEmbeddedTrueFont = settings.isSetEmbedTrueTypeFonts();
    }
    catch (Exception ex)
    {
      Util.LOGGER.error(ex);
    }
  }

  public int getDefaultTabStop()
  {
    return tabStop;
  }

  /**
   * @return the listSeparator
   */
  public String getListSeparator()
  {
    return listSeparator;
  }

  /**
   * @return the gutterAtTop
   */
  public boolean isGutterAtTop()
  {
    return gutterAtTop;
  }

  /**
   * @return the printTwoOnOne
   */
  public boolean isPrintTwoOnOne()
  {
    return printTwoOnOne;
  }

  /**
   * @return the mirrorMargins
   */
  public boolean isMirrorMargins()
  {
    return mirrorMargins;
  }

  /**
   * @return the hasEmbeddedTrueFont
   */
  public boolean hasEmbeddedTrueFont()
  {
    return hasEmbeddedTrueFont;
  }

  /**
   * @return the themeFontLang
   */
  public CTLanguage getThemeFontLang()
  {
    return themeFontLang;
  }
}
