package com.inet.pdfc.filter.page;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.DrawableElement;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ISortFilter} and {@link IResultFilter} implementation to filter out pages that are NOT in the given "Page Range" range of pages
 */
public class PageRangeFilter implements ISortFilter, IResultFilter {

    /** The color for the highlight */
    public static final Color HIGHLIGHT_COLOR = new Color(75, 0, 130);

    private boolean active = false;

    private int lastPagesLimit1 = 0;

    private int lastPagesLimit2 = 0;

    /**
     * Must be set through setTotalPages before pages are filtered. While it is still 0 and a limit
     * is set, every page counts as a trailing page and is dropped.
     */
    private int totalPages1 = 0;

    private int totalPages2 = 0;

    /** Sizes of all analyzed pages */
    private Map<Integer, Dimension> pageSizes1 = new HashMap<>();

    private Map<Integer, Dimension> pageSizes2 = new HashMap<>();

    /** Bottom of each page, summed up over the heights of all pages up to it */
    private List<Integer> pageBottoms1 = new ArrayList<>();

    private List<Integer> pageBottoms2 = new ArrayList<>();

    private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl(FilterPageRangePlugin.EXTENSION_NAME);

    /**
     * Reads whether the filter is active and the number of last pages to ignore from the profile.
     */
    @Override
    public ISortFilter setProfile(IProfile profile) {
        // Case-insensitive substring match on the profile's filter list.
        active = profile.getString(PDFCProperty.FILTERS).toLowerCase().contains(FilterPageRangePlugin.EXTENSION_NAME.toLowerCase());
        try {
            // A missing or unreadable value keeps the earlier limit, which starts at 0 and leaves
            // that document unfiltered. Only the trailing-page limits are read here; the page
            // lists are not.
            lastPagesLimit1 = profile.getInt(FilterPageRangePlugin.PAGERANGEEND1);
        } catch (Exception e) {
            // ignore
        }
        try {
            lastPagesLimit2 = profile.getInt(FilterPageRangePlugin.PAGERANGEEND2);
        } catch (Exception e) {
            // ignore
        }

        return this;
    }

    @Override
    public void setTotalPages(int totalPages, boolean firstDocument) {
        if (firstDocument) {
            totalPages1 = totalPages;
        } else {
            totalPages2 = totalPages;
        }
    }

    @Override
    public void analyze(int pageCount, Dimension documentSize, List<DrawableElement> list, boolean firstDocument) {
        List<Integer> pageBottoms = firstDocument ? pageBottoms1 : pageBottoms2;
        // Each list and map is locked on itself, since pages of both documents may be analyzed
        // from several threads.
        synchronized (pageBottoms) {
            if (pageCount == 0) {
                pageBottoms.add(documentSize.height);
            } else {
                // Entries missing for earlier pages are filled using this page's height. Example:
                // an empty list, pageCount 2 and height 800 give 800 and 1600, then 2400 for this
                // page.
                while (pageBottoms.size() <= pageCount - 1) { // the page might not been analyzed yet and needs to be added before the bottom is added
                    if (pageBottoms.isEmpty()) {
                        pageBottoms.add(documentSize.height);
                    } else {
                        pageBottoms.add(pageBottoms.get(pageBottoms.size() - 1) + documentSize.height);
                    }
                }
                pageBottoms.add(pageBottoms.get(pageCount - 1) + documentSize.height);
            }
        }
        Map<Integer, Dimension> pageSizes = firstDocument ? pageSizes1 : pageSizes2;
        synchronized (pageSizes) {
            pageSizes.put(pageCount, documentSize);
        }
    }

    @Override
    public List<DrawableElement> sortOrFilterPage(int pageCount, List<DrawableElement> elementList, boolean firstDocument,
                                                  @Nullable List<CompareDiffGroup> changes) {
        if (!active) {
            return elementList;
        }
        if (!isPageInRange(pageCount, firstDocument)) {
            FilterPageRangePlugin.LOGGER.debug(FilterPageRangePlugin.MSG.getMsg("pdfc.filter.PAGERANGE.error",
                                                                                (firstDocument ? "1" : "2"), pageCount + ""));
            // Without a recorded size no highlight is drawn, but the page is still emptied.
            Map<Integer, Dimension> pageSizes = firstDocument ? pageSizes1 : pageSizes2;
            Dimension pageSize;
            synchronized (pageSizes) {
                pageSize = pageSizes.get(pageCount);
            }
            if (pageSize != null) {
                Map<Integer, List<HighlightData.Highlight>> highlightList =
                        firstDocument ? highlightData.getFirst() : highlightData.getSecond();
                List<HighlightData.Highlight> pageHighlights = new ArrayList<>();
                pageHighlights.add(new HighlightData.Highlight(0, 0, pageSize.width, pageSize.height,
                                                               FilterPageRangePlugin.MSG.getMsg("pdfc.filter.PAGERANGE.pageIgnored"),
                                                               HighlightData.Highlight.Appearance.FILLED_RECTANGLE, HIGHLIGHT_COLOR));
                // Replaces any earlier highlight for this page.
                highlightList.put(pageCount, pageHighlights);
            }
            // An empty list removes all elements of this page from the comparison. The caller's
            // list is left as is.
            return new ArrayList<>();
        }
        return elementList;
    }

    /**
     * Check if the given page is in the given range
     * @param pageCount index of the page
     * @param firstDocument if it is the first document
     * @return true if the page is not one of the ignored last pages of its document
     */
    private boolean isPageInRange(int pageCount, boolean firstDocument) {
        // Pages are counted from 0, as in analyze. With 10 pages and a limit of 2, pages 8 and 9
        // fall outside. A limit of 10 or more drops every page, and a limit of 0 or less keeps all
        // of them.
        return !(firstDocument && lastPagesLimit1 > 0 && pageCount >= totalPages1 - lastPagesLimit1)
                && !(!firstDocument && lastPagesLimit2 > 0 && pageCount >= totalPages2 - lastPagesLimit2);
    }

    @Override
    public HighlightData getHighlightProvider() {
        return highlightData;
    }

    @Override
    public int getLookAheadWindowSize() {
        return 0;
    }

    @Override
    public void setCurrentSyncOffset(int currentSyncOffset) {
        // not used
    }

    @Override
    public void reInit(IProfile iProfile) {
        // not used
    }

    @Override
    public @Nonnull String getExtensionName() {
        return FilterPageRangePlugin.EXTENSION_NAME;
    }

    @Override
    public IResultFilter setResultFilterProfile(IProfile profile) {
        return null;
    }

    @Override
    public List<CompareDiffGroup> filterResult(List<CompareDiffGroup> changes, boolean full) {
        return changes;
    }
}
