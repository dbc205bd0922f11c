/*
 * Wraps a block-level content control as a body element whose content is a flat list of
 * paragraphs. The constructor records the docPartGallery value of the first docPartObj, logging
 * any value outside the known list, and then collects the control's paragraphs followed by those
 * of nested controls, found recursively. Only paragraphs are gathered; tables inside the control
 * are not.
 */
package com.inet.pdfc.plugin.docxparser.xwpf.usermodel;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunBody;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtContentBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtDocPart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;

public class DocPartSdt extends XWPFSDT implements IBodyElement, IRunBody {
  /**
   * Gallery names that setPartGallery accepts without logging.
   */
  private static final String[] tableOfContentsGalleries = new String[] { "Table of Contents" };

  private ArrayList<IBodyElement> bodyElements;
  private String partGallery;

  public DocPartSdt(final CTSdtBlock ctSdtBlock, final IBody _part ) {
    super( ctSdtBlock, _part );
    bodyElements = new ArrayList<>();

    CTSdtPr sdtPr = ctSdtBlock.getSdtPr();
    if( sdtPr != null ) {
      List<CTSdtDocPart> docPartObjList = sdtPr.getDocPartObjList();
      // Only the first docPartObj entry is looked at.
      if( docPartObjList.size() > 0 ) {
        CTSdtDocPart part = docPartObjList.get(0);
        CTString docPartGallery = part.getDocPartGallery();
        if( docPartGallery != null )
          setPartGallery(docPartGallery.getVal());
      }
    }

    // Direct paragraphs all come before those of nested controls, so their order may differ from
    // the document when the two are mixed.
    CTSdtContentBlock sdtContentBlock = ctSdtBlock.getSdtContent();
    List<CTP> paragraphList = sdtContentBlock.getPList();
    for( int i = 0; i < paragraphList.size(); i++ ) {
      CTP ctParagraph = paragraphList.get( i );
      // Paragraphs get the enclosing body, not this control, as their body.
      XWPFParagraph newParagraph = new XWPFParagraph( ctParagraph, _part );
      bodyElements.add( newParagraph );
    }
    List<CTSdtBlock> sdtBlockList= sdtContentBlock.getSdtList();
    for (CTSdtBlock block : sdtBlockList) {
      // Each nested control also reads its own gallery and may log too; only its body elements are
      // kept.
      DocPartSdt sdtBlock = new DocPartSdt(block, _part);
      bodyElements.addAll(sdtBlock.getBodyElements());
    }
  }

  private void setPartGallery(String partGallery) {
    this.partGallery = partGallery;
    for (String galleryType : tableOfContentsGalleries) {
      if (galleryType.equals(partGallery)) {
        return;
      }
    }
    DocXParserPlugin.LOGGER.info("Unknown Part Gallery " + partGallery);
  }

  public List<IBodyElement> getBodyElements() {
    return bodyElements;
  }

  @Override
  public ISDTContent getContent() {
    // This class offers no ISDTContent; its content is reached through getBodyElements.
    return null;
  }


}
