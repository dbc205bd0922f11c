/*
 * Flattens a block-level content control into a plain list of paragraphs. The constructor wraps
 * each direct paragraph of the content as a POI paragraph of the given body. It then builds a
 * nested instance for each inner control and appends its flattened paragraphs, so direct
 * paragraphs come first and nested ones follow in order. Only paragraphs and nested controls are
 * collected; other content is not added. It also records the doc-part gallery name and logs any
 * gallery outside its known list.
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

/**
 * Helper to parse content control elements.
 */
public class SdtBlockElement extends XWPFSDT implements IBodyElement, IRunBody {

    /**
     * Gallery names accepted without logging; the match is exact and case-sensitive.
     */
    private static final String[] knownGalleries = new String[]{"Table of Contents"};

    private ArrayList<IBodyElement> elements = new ArrayList<>();

    /**
     * Null when the control has no doc part object or no gallery value.
     */
    private String partGallery;

    public SdtBlockElement(CTSdtBlock block, IBody part) {
        super(block, part);
        CTSdtPr sdtPr = block.getSdtPr();

        if (sdtPr != null) {
            if (sdtPr.isSetDocPartObj()) {
                CTString partGallery = sdtPr.getDocPartObj().getDocPartGallery();
                if (partGallery != null) {
                    setPartGallery(partGallery.getVal());
                }
            }
        }
        // Direct paragraphs are added before any nested control's paragraphs, even where they
        // alternate in the source.
        CTSdtContentBlock content = block.getSdtContent();
        List<CTP> paragraphs = content.getPList();
        for (int i = 0; i < paragraphs.size(); i++) {
            CTP paragraph = paragraphs.get(i);
            XWPFParagraph p = new XWPFParagraph(paragraph, part);
            elements.add(p);
        }
        List<CTSdtBlock> sdtBlocks = content.getSdtList();
        for (CTSdtBlock object : sdtBlocks) {
            // Recursion goes as deep as the controls are nested; only the nested control's
            // elements are kept, not the control itself.
            SdtBlockElement sdtBlockElement = new SdtBlockElement(object, part);
            elements.addAll(sdtBlockElement.getElements());
        }
    }

    /**
     * Stores the name first, so even an unrecognised gallery is kept.
     */
    private void setPartGallery(String partGallery) {
        this.partGallery = partGallery;

        boolean found = false;
        for (String testValue : knownGalleries) {
            if (testValue.equals(partGallery)) {
                found = true;
                break;
            }
        }
        if (!found) {
            // An unknown gallery is only logged at info level and does not change how the content
            // is read.
            DocXParserPlugin.LOGGER.info("Unknown Part Gallery "+partGallery);
        }
    }

    public List<IBodyElement> getElements() {
        return elements;
    }

    /**
     * Always returns null; the flattened content is available through getElements.
     */
    @Override
    public ISDTContent getContent() {
        return null;
    }
}
