/*
 * Wraps a block-level structured document tag and builds a flat list of its paragraphs and tables
 * in the order they appear in the XML. The constructor first stores the doc part gallery name,
 * then wraps every child paragraph, table and nested block. It then walks the content children
 * with a cursor to put the wrappers in document order. Nested blocks are built recursively and
 * contribute their own flattened elements rather than themselves. getBodyElements returns that
 * list.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.utilities.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunBody;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtContentBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtDocPart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;

/**
 * Structured document tag block which collects its paragraphs and tables (also of nested blocks) in document order.
 */
public class XWPFSDTimpl extends XWPFSDT implements IBodyElement, IRunBody
{
  /**
   * Gallery names that are expected; any other name is still stored but logged at info level.
   */
  private static final String[] KNOWN_SDT_TYPES = {"Table of Contents"};

  private ArrayList<IBodyElement> elements = new ArrayList<>();

  private String partGalleryName;

  /**
   * @param block the structured document tag block
   * @param part the body containing the block
   */
  public XWPFSDTimpl(CTSdtBlock block, IBody part)
  {
    super(block, part);
    CTSdtPr sp = block.getSdtPr();
    if (sp != null)
    {
      CTSdtDocPart docp = sp.getDocPartList();
      if (docp != null)
      {
        CTString sdpName = docp.getDocPartGallery();
        if (sdpName != null)
        {
          checkGalleryType(sdpName.getVal());
        }
      }
    }
    CTSdtContentBlock sdtContent = block.getSdtContent();
    // Each list keeps its element type in document order, so the cursor walk below can always take
    // the next wrapper of the matching type from the front of its list.
    List<XWPFParagraph> paragraphs = sdtContent.getPList().stream().map((ctp) -> new XWPFParagraph(ctp, part)).collect(Collectors.toList());
    List<XWPFTable> tables = sdtContent.getTblList().stream().map((tbl) -> new XWPFTable(tbl, part)).collect(Collectors.toList());
    List<XWPFSDTimpl> subBlocks = sdtContent.getSdtList().stream().map((subBlock) -> new XWPFSDTimpl(subBlock, part)).collect(Collectors.toList());
    XmlCursor cursor = sdtContent.newCursor();
    try
    {
      // Selects only the direct children of the content element; children of types other than
      // paragraph, table and block are skipped.
      cursor.selectPath("./*");
      while (cursor.toNextSelection())
      {
        XmlObject obj = cursor.getObject();
        if (obj instanceof CTP)
        {
          XWPFParagraph elem = paragraphs.remove(0);
          elements.add(elem);
        }
        else if (obj instanceof CTTbl)
        {
          XWPFTable elem = tables.remove(0);
          elements.add(elem);
        }
        else if (obj instanceof CTSdtBlock)
        {
          // A nested block is replaced by its already flattened elements, so its paragraphs and
          // tables appear directly at the nested block's position.
          XWPFSDTimpl elem = subBlocks.remove(0);
          elements.addAll(elem.getBodyElements());
        }
      }
    }
    finally
    {
      // The cursor is disposed in finally, so it is released even if the walk throws.
      cursor.dispose();
    }
  }

  /**
   * Stores the name in every case; the loop only decides whether to log it.
   */
  private void checkGalleryType(String partGalleryName)
  {
    this.partGalleryName = partGalleryName;
    for (String name : KNOWN_SDT_TYPES)
    {
      if (name.equals(partGalleryName))
      {
        return;
      }
    }
    Util.LOGGER.info("Unknown Part Gallery " + partGalleryName);
  }

  /**
   * @return the partGalleryName
   */
  public String getPartGalleryName()
  {
    return partGalleryName;
  }

  public List<IBodyElement> getBodyElements()
  {
    return elements;
  }

  @Override
  public ISDTContent getContent()
  {
    return null;
  }
}
