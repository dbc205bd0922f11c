package com.inet.pdfc.plugin.docxparser.layout;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentSection;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.BreakElement;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.PageLayout;
import com.inet.pdfc.plugin.docxparser.view.DefaultRenderContext;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.table.CellBreak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;

/**
 * bundle all layout code to build layout blocks
 */
public class PageBuilder {

    /**
     * Used for laying out sections. A section holds information about the
     * pageSize, margins, header/footer-height, orientation, section-type,
     * columns (and lines between columns).<br>
     * The layout algorithm does the following:<br>
     * For each section:<br>
     * Create layout-pages (see also {@link #layoutBlocks(List, LayoutContext)}
     * 
     * 
     * @param sections
     *            the sections to layout
     * @param documentContext
     *            the context to layout in
     * @return all built pages for all sections
     */
    public static List<PageLayout> layoutSections( List<DocumentSection> sections, DocumentContext documentContext ) {
        // All sections append to this one list, so continuous and next-column sections can keep
        // using the last page of the previous section.
        List<PageLayout> pages = new ArrayList<>();
        // the currently used page number
        int page = 1;
        // the actual page number in the document. may be different if a
        // section restarts its page numbering
        int absolutePage = 1;
        // Both counters always advance by the same amount. Only page is reset by a section's page
        // start. For example, after three pages, a start of 1 gives page 1 while absolutePage
        // stays at 4.
        for (DocumentSection section: sections) {
            PageProperties sectionRenderConfig = section.getView();
            // a section may restart the page numbering
            if (sectionRenderConfig.getStartPageNumber() != null) {
                page = sectionRenderConfig.getStartPageNumber();
            }

            // A fresh frame in column 1. Continuous and next-column sections replace it below when
            // an earlier page exists.
            RenderContext currentContext = new DefaultRenderContext(documentContext, sectionRenderConfig, 1, page, absolutePage,
                    RenderContext.RenderScope.page, new ElementID(absolutePage));
            // the section type rules how to begin a new layout-page
            STSectionMark.Enum sectionType = sectionRenderConfig.getSectionType();
            if (sectionType == null || sectionType == STSectionMark.NEXT_PAGE) {
                // no valid section-type specified, default is new page
                pages.add(new PageLayout(currentContext));
                page++;
                absolutePage++;
            } else if (sectionType == STSectionMark.EVEN_PAGE) {
                // new section type is even page: jump to even page for start
                // page
                do {
                    pages.add(new PageLayout(currentContext));
                    page++;
                    absolutePage++;
                } while (page % 2 != 1);
            } else if (sectionType == STSectionMark.ODD_PAGE) {
                // see above, for an odd page
                do {
                    pages.add(new PageLayout(currentContext));
                    page++;
                    absolutePage++;
                } while (page % 2 != 0);
            } else if (sectionType == STSectionMark.NEXT_COLUMN) {
                // the current page is the most recent page. move on to its
                // next column
                if (pages.size() > 0) {
                    PageLayout currentPage = pages.get(pages.size() - 1);
                    currentPage.nextColumn();
                    // Column 1 if nextColumn left the page full, otherwise column 2.
                    currentContext = new DefaultRenderContext(documentContext, sectionRenderConfig, currentPage.isPageFull() ? 1 : 2,
                            page, absolutePage, RenderContext.RenderScope.page, new ElementID(absolutePage));
                }
            } else {
                // continuous section
                if (pages.size() > 0) {
                    // the current page is the most recent page. simply apply
                    // new section properties to this page
                    PageLayout currentPage = pages.get(pages.size() - 1);
                    // No new page: the last page takes the new section's properties.
                    currentPage.addColumns(sectionRenderConfig);
                    currentContext = new DefaultRenderContext(documentContext, sectionRenderConfig, currentPage.isPageFull() ? 1 : 2,
                            page, absolutePage, RenderContext.RenderScope.page, new ElementID(absolutePage));
                }
            }

            List<DocumentElement> blocks = section.getElements();
            // An empty section only counts the pages created above.
            if (blocks.size() > 0) {
                // only the last section is flushed, which prevents empty pages
                // being appended at the end by empty paragraphs
                int sizeBefore = pages.size();
                // The last section is recognised by identity with the last list entry.
                layoutRangeInto(blocks, null, null, currentContext, section == sections.get(sections.size() - 1),
                        pages);
                // Counters advance by the pages the layout appended. For example, 5 pages before
                // and 8 after advance both counters by 3.
                page += pages.size() - sizeBefore;
                absolutePage += pages.size() - sizeBefore;
            }
        }
        return pages;
    }
    
    /**
     * Lays out all blocks with flushing into a new list.
     */
    public static List<PageLayout> layoutBlocks( List<DocumentElement> blocks, RenderContext context ) {
        return layoutRange(blocks, null, null, context, true);
    }
    
    public static List<PageLayout> layoutRange( List<DocumentElement> blocks, CellBreak start, CellBreak end, RenderContext context,
            boolean flush ) {
        // A fresh list lets callers such as distributeBlocks simulate a layout without touching
        // their real pages.
        return layoutRangeInto(blocks, start, end, context, flush, new ArrayList<PageLayout>());
    }
    /**
     * Lays out the given blocks onto pages. If a start or end table range is
     * given, only the blocks from the start range's element up to the end
     * range's element are laid out.
     * 
     * @param blocks
     *            the DocumentElements that need to get positioned and flushed
     *            on new pages
     * @param startRange
     *            the start table range, may be <code>null</code>
     * @param endRange
     *            the end table range, may be <code>null</code>
     * @param lastSection
     *            <code>true</code> if those blocks belong to the last section,
     *            <code>false</code> otherwise
     * @param context
     *            the context to be used to layout the given blocks
     * @param pagesToAddTo
     *            the list of pages to be added to
     * @return the pages created by layout of the given blocks
     */
    public static List<PageLayout> layoutRangeInto( List<DocumentElement> blocks, CellBreak startRange, CellBreak endRange,
            RenderContext context, boolean lastSection, List<PageLayout> pagesToAddTo ) {
        if (startRange != null || endRange != null) {
            // indexOf gives -1 for an element not in blocks. A missing start is clamped to 0, and
            // a missing end gives an empty sublist, so nothing is laid out.
            int startIndex = startRange != null ? blocks.indexOf(startRange.getElement()) : 0;
            int endIndex = endRange != null ? blocks.indexOf(endRange.getElement()) : blocks.size() - 1;
            blocks = blocks.subList(Math.max(startIndex, 0), endIndex + 1);
        }
        // With no blocks, the list is returned unchanged.
        if (!blocks.isEmpty()) {
            distributeBlocks(pagesToAddTo, blocks, blocks.get(0), blocks.get(blocks.size() - 1), startRange, endRange,
                    context, lastSection);
        }
        return pagesToAddTo;
    }

    /**
     * distribute all blocks to pages
     * 
     * @param pages
     * @param blocks
     * @param firstBlock
     * @param lastBlock
     * @param flush
     * @param context
     */
    private static void distributeBlocks( List<PageLayout> pages, List<DocumentElement> blocks, DocumentElement firstBlock,
            DocumentElement lastBlock, CellBreak startRange, CellBreak endRange, RenderContext context,
            boolean flush ) {
        //collect for each visible element the elements following it up to the next invisible paragraph
        Map<DocumentElement, LinkedList<DocumentElement>> mustFollows = new HashMap<>();
        // Each run starts at a visible element and ends with, and includes, the next invisible
        // Paragraph. Elements outside a run get no entry. For [V1, A, P(invisible), B(invisible),
        // V2, C], V1 maps to [V1, A, P], V2 maps to [V2, C], and B has none.
        LinkedList<DocumentElement> queue = new LinkedList<>(blocks);
        DocumentElement currentSim = null;
        for (int i = 0; i < queue.size(); i++) {
            DocumentElement element = queue.get(i);
            if (currentSim == null) {
                if(element.isVisible()) {
                currentSim = element;
                LinkedList<DocumentElement> currentList = new LinkedList<>();
                currentList.add(currentSim);
                mustFollows.put(currentSim, currentList);
                }
            } else {
                if ( element instanceof Paragraph && !element.isVisible()) {
                    //now we have all the elements that need to follow the current visible element
                    mustFollows.get(currentSim).add(element);
                    currentSim = null;
                } else {
                    mustFollows.get(currentSim).add(element);
                }
            }
        }
        DocumentElement currentElement;
        // The queue is consumed from its head. removeAll below drops the rest of a run once the
        // run has been handled together.
        while ((currentElement = queue.poll()) != null) {
            boolean isFirstBlock = currentElement == firstBlock;
            boolean isLastBlock = currentElement == lastBlock;
            // The table ranges only apply to the first and last block of this call.
            CellBreak blockStart = isFirstBlock && startRange != null ? startRange : null;
            CellBreak blockEnd = isLastBlock && endRange != null ? endRange : null;
            LinkedList<DocumentElement> followList = mustFollows.get(currentElement);
            // A run spanning all blocks is placed directly. Simulating it would call
            // distributeBlocks again with the same list and never end.
            if (followList == null || followList.size() == blocks.size()) {
                placeBlock(pages, currentElement, blockStart, blockEnd, context, flush && isLastBlock);
            } else {
                // Simulates the run alone on fresh pages, with flushing.
                List<PageLayout> simulatedPages = layoutRange(followList, null, null, context, true);
                // A run that needs more than one page even on its own cannot be kept together.
                // Only this element is placed, and the rest come from the queue.
                if (simulatedPages.size() > 1) {
                    placeBlock(pages, currentElement, blockStart, blockEnd, context, flush && isLastBlock);
                } else {
                    //run the elements following this element on the last page and check if they flow onto another page
                    queue.removeAll(followList);
                    LinkedList<PageLayout> visiblePagesList = new LinkedList<>();
                    PageLayout visiblePage = null;
                    if (pages.isEmpty()) {
                        // With no pages yet, the single simulated page is taken as it is.
                        pages.addAll(simulatedPages);
                        continue;// continue because no elements have been laid out yet
                    } else {
                        visiblePage = pages.get(pages.size() - 1);
                        visiblePagesList.add(visiblePage);
                        // The run is laid out onto the real last page. Any overflow pages go only
                        // into the local list, and no end range is passed.
                        distributeBlocks(visiblePagesList, followList, firstBlock, lastBlock, startRange, null, context, flush);
                    }
                    boolean canInsert = ((Positioned)(visiblePagesList.get(visiblePagesList.size() - 1).getElements().get(0))).getBlock() == followList.get(followList.size() - 1);
                    // If the run spilled over, the last page gets the run's first element as its
                    // first element, and the simulated page is appended.
                    if (visiblePagesList.size() > 1) {
                        visiblePage.rollbackTo(followList.get(0));
                        pages.addAll(simulatedPages);
                    }
                }
            }
        }
    }

    /**
     * A block is placed on a LayoutPage depending on its starting Y Position.
     * The block can be devided into separate parts when laying out extends the
     * droppable area of a page. This divison continues until the content is
     * entirely laid out.
     * 
     * @param pages
     *            the reference collection of pages to create new pages into
     * @param block
     *            the block to add to those pages
     * @param startRange
     *            the start table range
     * @param endRange
     *            the end table range
     * @param context
     *            the context this block has been added to
     * @param flush
     *            <code>true</code> when to flush this block's content to the
     *            pages, <code>false</code> otherwise
     */
    private static void placeBlock( List<PageLayout> pages, DocumentElement block, CellBreak startRange, CellBreak endRange,
            RenderContext context, boolean flush ) {
        // The first block creates the page lazily.
        if (pages.isEmpty()) {
            pages.add(new PageLayout(context));
        }
        PageLayout currentPage = pages.get(pages.size() - 1);
        // On a page with another render config, a frame is built whose column, page and absolute
        // page numbers are each one lower than the context's. For example, page 5 gives 4.
        RenderContext currentContext = currentPage.getPageProperties() == context.getPageProperties() ? currentPage
                : new DefaultRenderContext(context.getDocument(), context.getPageProperties(), context.getInSectionPageNumber() - 1,
                        context.getDisplayPageNumber() - 1, context.getTotalPageNumber() - 1, context.getScope(), context.nextElementId());
        if (block.isEmpty() && flush && currentPage.getElements().size() > 0 && !currentPage.isPageFull()) {
            // to avoid to fill up pages with empty blocks which are not
            // necessary
            return;
        }
        DocXParserPlugin.LOGGER.debug("currentPage = " + pages.size());
        LayoutFactory factory = block.getLayout();
        // One pass per piece of the block. The loop continues while the layout reports a remaining
        // range.
        do {
            if (currentPage.isPageFull()) {
                // already full, simply draw to next page
                currentPage = new PageLayout(currentContext, 1);
                currentContext = currentPage;
                pages.add(currentPage);
            }
            // the start of a new layoutBlock. there might be multiple layout
            // blocks for one document element because if a block does not
            // entirely fit on the actual page the remaining content continues
            // in the next column
            PageRect rect = currentPage.reserveSpace(block.getStyle() != null ? block.getStyle().getSpacingBefore() : 0);
            // True when the rect gets all of the height still available on the page.
            boolean isBlockStart = currentPage.getAvailableHeight() == rect.getHeight();
            LayoutResult result = factory.layout(startRange, endRange, rect, currentPage, currentPage.getLayoutState(),
                    isBlockStart);
            // The recursive calls place the previous blocks and this whole block, including its
            // remaining range, so this call returns without looping.
            if (result.needsRelayout()) {
                currentPage.setEnded(true);
                // lay out the blocks already placed on this page again,
                // followed by the current block
                List<DocumentElement> previousBlocks = new ArrayList<>();
                currentPage.getElements().forEach(i -> previousBlocks.add(i.getBlock()));
                if (!previousBlocks.isEmpty()) {
                    currentPage.rollbackTo(null);
                }
                // Drops the first text-relative pending drawing before the blocks are placed
                // again.
                currentPage.getLayoutState().removeFinished();
                for (int i = 0; i < previousBlocks.size(); i++) {
                    DocumentElement e = previousBlocks.get(i);
                    // The re-placed blocks take no table range. Only the last keeps the flush
                    // flag.
                    placeBlock(pages, e, null, null,
                            currentPage, i == previousBlocks.size() - 1 && flush);
                }
                // finally write down the current content
                placeBlock(pages, block, startRange, endRange, currentPage, flush);
                return;
            }
            if (result.getBlock() != null) {
                // blocks without a layout are not added, e.g. an empty
                // paragraph
                currentPage.addElement(result.getBlock());
            }
            // the remaining range of this block, if any
            startRange = result.getNextRange();
            // Without remaining content and without flushing, no page is created. The page is
            // filled instead, so the next block starts a new one through the isPageFull check.
            if (result.getBreakKind() == BreakElement.BreakKind.page) {
                if (startRange != null || flush) {
                    currentPage = new PageLayout(currentContext, 1);
                    currentContext = currentPage;
                    pages.add(currentPage);
                } else {
                    //fill rest of page
                    while (!currentPage.isPageFull()) {
                        currentPage.nextColumn();
                    }
                }
            } else if (startRange != null || result.getBreakKind() == BreakElement.BreakKind.column) {
                // remaining content or a column break continues in the next
                // column
                currentPage.nextColumn();
            }
        } while (startRange != null);
    }
}
