/*
 * Removes repeating header and footer areas from the element lists of two page sequences, an odd
 * and an even side, and each side has its own HeaderFooterStrategy. For each side, startPage must
 * come first, because it creates the size list and gives the detector the page count.
 * addPageElements then records each page size and feeds the page to its detector. For page 0 it
 * also compares the first pages of both sides from the bottom up to find where the footer starts.
 * The first filter call runs both detectors once, and HeaderFooterHighlights turns the recorded
 * sizes and margins into visible areas.
 */
package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.ElementComparators;
import com.inet.pdfc.generator.continuous.ElementEquivalence;
import com.inet.pdfc.generator.filter.headerfooter.HeaderFooterDetector;
import com.inet.pdfc.generator.filter.headerfooter.HeaderFooterStrategy;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroupImpl;

import inet.elements.DrawableElement;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * This {@link PageFilter} tries to find header and footers on every page in the file by
 * comparing the visible text with the next page. If an area is detected as header/footer, than all elements of this
 * area are removed on all pages.
 */
public class HeaderFooterFilter extends AbstractPageFilter {

    /**
     * Used as the priority unless both a fixed header size and a fixed footer size are configured,
     * in which case getPriority returns 0.
     */
    private static final int DEFAULT_PRIORITY = 15;

    /** Value for an invalid size of the header or footer */
    public static final int INVALID = -1;

    /**
     * Configured sizes; a negative value means no fixed size, so detection is used instead.
     */
    private final int fixedHeaderSize;
    private final int fixedFooterSize;

    /**
     * Y position where the footer begins on page 0 of the odd side, INVALID while unknown; on that
     * page only elements above it are kept.
     */
    private int oddPageOffset = INVALID;

    private int evenPageOffset = INVALID;

    private HeaderFooterStrategy oddHeaderFooter;

    private HeaderFooterStrategy evenHeaderFooter;

    private ElementEquivalence elementMatcher;

    private List<Dimension> oddPageSizes;
    private List<Dimension> evenPageSizes;

    /**
     * Holds the elements of whichever side's page 0 arrives first, until the other side's page 0
     * arrives and the two can be compared; it is reset to null afterwards.
     */
    private List<DrawableElement> pendingElements;

    /**
     * Set once both detectors have run in the first filter call; until then addPageElements does
     * not update the highlights.
     */
    private boolean initialized = false;

    private HeaderFooterHighlights highlights = new HeaderFooterHighlights();

    /**
     * Create a HeaderFooterFilter instance with optional fixed header/footer sizes.
     *
     * @param configuration the configuration to use
     */
    public HeaderFooterFilter(IConfiguration configuration) {
        fixedHeaderSize = configuration.getInt(PDFCProperty.FIXED_HEADER_SIZE);
        fixedFooterSize = configuration.getInt(PDFCProperty.FIXED_FOOTER_SIZE);
        // Both sides start from the same value; for page 0, addPageElements replaces it with the
        // page height minus the fixed footer size.
        oddPageOffset = fixedFooterSize >= 0 ? fixedFooterSize : INVALID;
        evenPageOffset = oddPageOffset;
        elementMatcher = new ElementComparators.ToleranceElementComparator(configuration);
        // Each side has its own detector, so odd and even pages keep separate margins.
        oddHeaderFooter = new HeaderFooterDetector(fixedHeaderSize, fixedFooterSize, getPriority(), elementMatcher);
        evenHeaderFooter = new HeaderFooterDetector(fixedHeaderSize, fixedFooterSize, getPriority(), elementMatcher);
    }

    @Override
    public void startPage(int totalPageAmount, boolean oddPage) {
        HeaderFooterStrategy pageDetector = oddPage ? oddHeaderFooter : this.evenHeaderFooter;
        if (oddPage) {
            // Sized for the page count; addPageElements appends one size per page to this list, so
            // this call has to come before them.
            oddPageSizes = new ArrayList<>(totalPageAmount);
        } else {
            evenPageSizes = new ArrayList<>(totalPageAmount);
        }
        pageDetector.setPageCount(totalPageAmount);
    }

    @Override
    public void addPageElements(int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean oddPage) {
        HeaderFooterStrategy headerFooterDetector = oddPage ? oddHeaderFooter : evenHeaderFooter;
        // Page 0 of both sides passes through here; the lock makes sure the second arrival sees
        // the elements stored by the first.
        if (pageIndex == 0) {
            synchronized (this) {
                if (pendingElements == null) {
                    pendingElements = elements;
                } else {
                    if (fixedFooterSize < 0) {
                        // findFooterOffset returns the pending side's value first, so the current
                        // page's own value is offset[1]. Example: the current page is odd with its
                        // footer at 701 and the pending even page has 705, which gives odd 701 and
                        // even 705.
                        int[] offset = findFooterOffset(pendingElements, elements);
                        if (offset != null) {
                            oddPageOffset = oddPage ? offset[1] : offset[0];
                            evenPageOffset = oddPage ? offset[0] : offset[1];
                        }
                    } else {
                        oddPageOffset = pageSize.height - fixedFooterSize;
                        evenPageOffset = pageSize.height - fixedFooterSize;
                    }

                    pendingElements = null;
                }
            }
        }
        if (oddPage) {
            oddPageSizes.add(pageSize);
        } else {
            evenPageSizes.add(pageSize);
        }
        headerFooterDetector.processPage(pageIndex, pageSize, elements);
        // Highlights are only refreshed once the first filter call has run both detectors and both
        // of them can detect.
        if (initialized && oddHeaderFooter.canDetect() && evenHeaderFooter.canDetect()) {
            highlights.updateHighlights(this);
        }
    }

    @Override
    public List<DrawableElement> filter(int pageIndex, List<DrawableElement> elements, boolean oddPage, List<DiffGroupImpl> ignoredDiffs) {
        // Double-checked, so the detectors run exactly once even when several pages are filtered
        // at the same time, and they work on the pages added before that first call.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    oddHeaderFooter.runDetector2();
                    evenHeaderFooter.runDetector2();
                    initialized = true;
                    if (oddHeaderFooter.canDetect() && evenHeaderFooter.canDetect()) {
                        highlights.updateHighlights(this);
                    }
                }
            }
        }
        HeaderFooterStrategy pageDetector = oddPage ? oddHeaderFooter : this.evenHeaderFooter;
        // With no fixed sizes and no detection result there is nothing to remove, so the list is
        // returned unchanged.
        if (fixedHeaderSize < 0 && fixedFooterSize < 0 && !pageDetector.canDetect()) {
            return elements;
        }
        // Page 0 uses the offset found by comparing the first pages of both sides, not the
        // detector.
        if (pageIndex == 0) {
            int offset = oddPage ? oddPageOffset : evenPageOffset;
            // Without a positive page-0 offset the first page keeps all its elements, even though
            // getEffectiveOffset could fall back to the detector's bottom margin.
            if (offset > 0) {
                return keepAboveFooter(getEffectiveOffset(oddPage), elements);
            } else {
                return elements;
            }
        } else {
            return pageDetector.filterElements(pageIndex, elements);
        }
    }

    /**
     * Keeps the elements whose y lies above maxY and, when a fixed header size is set, not above
     * that size. Example: with maxY 780 and a fixed header of 50, y 30 is dropped, y 400 is kept
     * and y 790 is dropped.
     */
    private List<DrawableElement> keepAboveFooter(int maxY, List<DrawableElement> elements) {
        if (maxY < 0) {
            return elements;
        }
        final List<DrawableElement> newList = new ArrayList<>(elements.size());
        for (DrawableElement element : elements) {
            if (element.getY() < maxY) {
                if (fixedHeaderSize <= 0 || element.getY() >= fixedHeaderSize) {
                    newList.add(element);
                }
            }
        }
        return newList;
    }

    /**
     * Get the offset of the footer. This is the position of the first element where the current page and the next page
     * differs. For this the routine starts at the end of the page and searches element by element for equivalence.
     */
    private int[] findFooterOffset(List<DrawableElement> oddPage, List<DrawableElement> evenPage) {
        // Walks both lists backwards in step, so it relies on footer elements coming last in each
        // list; only as many pairs as the shorter list holds are compared.
        int lastMin = Math.min(oddPage.size(), evenPage.size());
        int matches = 0;
        for (int i = 0; i < lastMin; i++) {
            DrawableElement oddElement = oddPage.get(oddPage.size() - i - 1);
            DrawableElement evenElement = evenPage.get(evenPage.size() - i - 1);
            // A pair matches when its positions differ by at most 1 in x and in y and the element
            // matcher calls the two elements equal.
            if (!(Math.abs(oddElement.getY() - evenElement.getY()) > 1) && !(Math.abs(oddElement.getX() - evenElement.getX()) > 1)
                    && elementMatcher.isEqual(oddElement, evenElement)) {
                matches++;
                continue;
            }
            if (matches == 0) {
                // no equal element at the end of the pages
                return null;
            }
            // The first differing pair after at least one match marks the boundary. Adding 0.01
            // before ceil keeps that element above it: y 700.0 and y 700.5 both give 701, and
            // keepAboveFooter's test y < 701 keeps the element.
            return new int[] {(int)Math.ceil(oddElement.getY() + 0.01), (int)Math.ceil(evenElement.getY() + 0.01)};
        }
        // Also null when every compared pair matched, because no boundary was found.
        return null;
    }

    private int getEffectiveOffset(boolean odd) {
        int offset = odd ? oddPageOffset : evenPageOffset;
        // Falls back to the detector's bottom margin only when the detector reports bottom
        // alignment; otherwise it returns -1, which keepAboveFooter treats as no footer.
        return offset >= 0 ? offset : ( (odd ? oddHeaderFooter : evenHeaderFooter).isBottomAligned() ? (odd ? oddHeaderFooter : evenHeaderFooter).getBottomMargin() : -1 );
    }

    private int getHeaderSize(boolean odd) {
        HeaderFooterStrategy detector = (odd ? oddHeaderFooter : evenHeaderFooter);
        return detector.getTopMargin();
    }

    private int getFooterSize(boolean odd) {
        HeaderFooterStrategy detector = (odd ? oddHeaderFooter : evenHeaderFooter);
        return detector.getBottomMargin();
    }

    /**
     * @return an instance to display the header and footer area as highlights.
     */
    public HeaderFooterHighlights getHighlights() {
        return highlights;
    }

    @Override
    public int getPriority() {
        // With both sizes fixed nothing needs detecting, so the priority drops to 0.
        if (fixedHeaderSize >= 0 && fixedFooterSize >= 0) {
            return 0;
        }
        return DEFAULT_PRIORITY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HighlightData getHighlightData() {
        return getHighlights();
    }


    /**
     * Holds the highlights regions of header and footer of all pages of a file.
     */
    public static class HeaderFooterHighlights implements HighlightData {

        private List<List<Highlight>> oddHighlights;
        private List<List<Highlight>> evenHighlights;

        /**
         * Appends highlights only for pages recorded since the last call, so repeated calls extend
         * the lists rather than rebuild them. A list position stands for the page index, so
         * getPageHighlights depends on sizes being added in page order.
         */
        private synchronized void updateHighlights(HeaderFooterFilter filter) {
            boolean firstPage = false;
            if (oddHighlights == null) {
                oddHighlights = new ArrayList<>(filter.oddPageSizes.size());
                firstPage = true;
            }
            for (int i = oddHighlights.size(); i < filter.oddPageSizes.size(); i++) {
                Dimension pageSize = filter.oddPageSizes.get(i);
                // The first page of a side gets no header highlight and uses the page-0 offset as
                // its footer, matching how filter treats page 0; every later page uses the
                // detector margins.
                int headerSize = firstPage ? INVALID : filter.getHeaderSize(true);
                int footerOffset = firstPage ? filter.getEffectiveOffset(true) : filter.getFooterSize(true);
                oddHighlights.add(createHighlights(pageSize, headerSize, footerOffset));
                firstPage = false;
            }
            if (filter.evenPageSizes != null) {
                if (evenHighlights == null) {
                    evenHighlights = new ArrayList<>(filter.evenPageSizes.size());
                    firstPage = true;
                }
                for (int i = evenHighlights.size(); i < filter.evenPageSizes.size(); i++) {
                    Dimension pageSize = filter.evenPageSizes.get(i);
                    int headerSize = firstPage ? INVALID : filter.getHeaderSize(false);
                    int footerOffset = firstPage ? filter.getEffectiveOffset(false) : filter.getFooterSize(false);
                    evenHighlights.add(createHighlights(pageSize, headerSize, footerOffset));
                    firstPage = false;
                }
            }
        }

        @Override
        public FilterType getTypeKey() {
            return FilterType.HEADERFOOTER;
        }

        /**
         * Create a list of Highlight instances for a page
         *
         * @param pageSize the size of the page
         * @param headerSize the height of the header
         * @param footerOffset the offset of the footer.
         * @return A list of Highlights.
         */
        @SuppressWarnings("boxing")
        private static List<Highlight> createHighlights(Dimension pageSize, int headerSize, int footerOffset) {
            // Returns null when neither area is known, and getPageHighlights passes that null on.
            if (headerSize < 0 && footerOffset < 0) {
                return null;
            }
            List<Highlight> pageHighlights = new ArrayList<>((headerSize >= 0 ? 1 : 0) + (footerOffset >= 0 ? 1 : 0));
            if (headerSize != INVALID) {
                pageHighlights.add(new Highlight(0, 0, pageSize.width, headerSize, "Header", Highlight.Appearance.FILLED_RECTANGLE, Color.GRAY));
            }
            if (footerOffset != INVALID) {
                // The footer reaches from the offset to the bottom of the page; a page height of
                // 842 with an offset of 800 gives a strip 42 high.
                pageHighlights.add(new Highlight(0, footerOffset, pageSize.width, pageSize.height - footerOffset, "Footer", Highlight.Appearance.FILLED_RECTANGLE, Color.GRAY));
            }
            return pageHighlights;
        }

        @Override
        public List<Highlight> getPageHighlights(int pageIndex, boolean odd) {
            List<List<Highlight>> list = odd ? oddHighlights : this.evenHighlights;
            // Returns null for a side that has no highlights yet or for a page that has not been
            // recorded.
            return list == null || pageIndex >= list.size() ? null : list.get(pageIndex);
        }

    }

}
