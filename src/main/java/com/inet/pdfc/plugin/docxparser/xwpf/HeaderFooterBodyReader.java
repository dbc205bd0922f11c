/*
 * Builds the list of top-level body elements of a header or footer by walking the direct children
 * of its XML in document order. Content controls, paragraphs and tables are wrapped in their
 * element types with the header or footer as their body; any other child element is skipped.
 */
package com.inet.pdfc.plugin.docxparser.xwpf;

import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.SdtBlockElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;

public class HeaderFooterBodyReader {

  public static List<IBodyElement> readBodyElements( XWPFHeaderFooter r ) {
    List<IBodyElement> bodyElements = new ArrayList<>();

    XmlCursor cursor = r._getHdrFtr().newCursor();
    cursor.selectPath( "./*" ); //get every element of header/ footer
    while( cursor.toNextSelection() ) {
        XmlObject o = cursor.getObject();
        // The three checks test distinct XML types, so each child adds at most one element.
        if( o instanceof CTSdtBlock ){
            bodyElements.add( new SdtBlockElement( ( CTSdtBlock ) o, r ) );
        }
        if( o instanceof CTP ){
            bodyElements.add( new XWPFParagraph( ( CTP ) o, r ) );
        }
        if( o instanceof CTTbl ){
            bodyElements.add( new XWPFTable( ( CTTbl ) o, r ) );
        }
    }
    cursor.dispose();

    return bodyElements;
  }

}
