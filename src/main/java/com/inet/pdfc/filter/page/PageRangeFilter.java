package com.inet.pdfc.filter.page;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.message.HighlightData.Highlight.Appearance;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.FilterUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filter implementation.
 * 
 * 
 */
public class PageRangeFilter implements ISortFilter, IResultFilter
{

    /**
     * The color to render diffs when the filter is active.
     */
    public final static Color HIGHLIGHT_COLOR = new Color(75, 0, 130);

    /**
     * Stays false until setProfile finds PAGERANGE in the profile's filter list. While false,
     * sortOrFilterPage passes every page through.
     */
    private boolean enabled = false;

    /**
     * Set in setProfile. Each entry holds one-based inclusive bounds, and (0, -1) stands for all
     * pages.
     */
    private List<PageRange> firstRanges;
    private List<PageRange> secondRanges;

    /**
     * The number of trailing pages of each document that are dropped, and the page counts they
     * are counted from.
     */
    private int firstEnd, secondEnd, firstTotal, secondTotal;

    /**
     * Keyed by zero-based page index and filled by analyze. A page that was never analyzed has no
     * entry and gets no "ignored" highlight.
     */
    private Map<Integer, Dimension> firstSizes = new HashMap<>();
    private Map<Integer, Dimension> secondSizes = new HashMap<>();

    /**
     * Entry i is the summed height of pages 0..i, which is the bottom of page i when the pages are
     * stacked. Example: heights 800, 800, 600 give [800, 1600, 2200].
     */
    private List<Integer> firstOffsets = new ArrayList<>();
    private List<Integer> secondOffsets = new ArrayList<>();

    private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl(FilterPageRangePlugin.EXTENSION_NAME);

    /**
     * {@inheritDoc}
     */
    @Override
    public ISortFilter setProfile(IProfile profile)
    {
        // Substring match, ignoring case, on the comma-free raw filter list string.
        enabled = profile.getString(PDFCProperty.FILTERS).toLowerCase().contains(FilterPageRangePlugin.EXTENSION_NAME.toLowerCase());
        firstRanges = toPageRanges(FilterUtils.getPageRange(profile.getString(FilterPageRangePlugin.PAGERANGE1).trim()));
        secondRanges = toPageRanges(FilterUtils.getPageRange(profile.getString(FilterPageRangePlugin.PAGERANGE2).trim()));
        firstEnd = toEndLimit(profile.getString(FilterPageRangePlugin.PAGERANGEEND1));
        secondEnd = toEndLimit(profile.getString(FilterPageRangePlugin.PAGERANGEEND2));
        return this;


    }

    /**
     * @return the number of trailing pages to drop, 0 for an empty or invalid value
     */
    private static int toEndLimit(String value)
    {
        try
        {
            return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static List<PageRange> toPageRanges(List<Pair<Integer>> convert)
    {
        // pair.get(true) is taken as the start page and pair.get(false) as the end page.
        return convert.stream().map(pair -> new PageRange(pair.get(true), pair.get(false))).collect(Collectors.toList());
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setTotalPages(int count, boolean isFirst)
    {
        if (isFirst)
            firstTotal = count;
        else
            secondTotal = count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void analyze(int pageNr, Dimension size, List<DrawableElement> elements, boolean isFirst) //NOSONAR pageNr is needed
    {
        // The list is also locked by filterResult, so lookups never see a half-built offset list.
        List<Integer> offsets = isFirst ? firstOffsets : secondOffsets;
        synchronized (offsets)
        {
            // Requires pages of one document to arrive in order starting at 0. A page arriving
            // early makes get(pageNr - 1) fail or store its offset at the wrong index.
            if (pageNr == 0)
                offsets.add(size.height);
            else
                offsets.add(offsets.get(pageNr - 1) + size.height);
        }
        Map<Integer, Dimension> sizes = isFirst ? firstSizes : secondSizes;
        synchronized (sizes)
        {
            sizes.put(pageNr, size);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DrawableElement> sortOrFilterPage(int pageNr, List<DrawableElement> pageElements, boolean isFirst,
                                        @Nullable List<CompareDiffGroup> pageDiffs)
    {
        // An excluded page is dropped by returning null instead of its elements, and a filled
        // rectangle over the whole page marks it as ignored.
        if (enabled && !isInRange(pageNr, isFirst))
        {
            FilterPageRangePlugin.LOGGER.debug(FilterPageRangePlugin.MSG.getMsg("pdfc.filter.PAGERANGE.error", isFirst ? "1" : "2", pageNr + ""));
            Map<Integer, Dimension> sizes = isFirst ? firstSizes : secondSizes;
            Dimension imageSize;
            synchronized (sizes)
            {
                imageSize = sizes.get(pageNr);
            }
            if (imageSize != null)
            {
                Map<Integer, List<Highlight>> highlight = isFirst ? highlightData.getFirst() : highlightData.getSecond();
                List<Highlight> pageHints = new ArrayList<>();
                pageHints.add(new Highlight(0, 0, imageSize.width, imageSize.height,
                                            FilterPageRangePlugin.MSG.getMsg("pdfc.filter.PAGERANGE.pageIgnored"), Appearance.FILLED_RECTANGLE,
                                            HIGHLIGHT_COLOR));
                // Replaces any highlight already stored for this page.
                highlight.put(pageNr, pageHints);
            }
            return null;
        }
        return pageElements;
    }

    /**
     * @return true if the page number should be analyzed
     */
    private boolean isInRange(int pageNr, boolean isFirst)
    {
        int end = isFirst ? firstEnd : secondEnd;
        if (end > 0 && pageNr >= (isFirst ? firstTotal : secondTotal) - end)
            return false;
        List<PageRange> ranges = isFirst ? firstRanges : secondRanges;
        // With an empty range list no page is in range.
        for (PageRange range : ranges)
        {
            if (range.contains(pageNr))
                return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HighlightData getHighlightProvider()
    {
        return highlightData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLookAheadWindowSize()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentSyncOffset(int currentSyncOffset)
    {
        // not needed to implement
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reInit(IProfile profile)
    {
        // not needed to implement
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        return FilterPageRangePlugin.EXTENSION_NAME;
    }

    @Override
    public IResultFilter setResultFilterProfile(IProfile profile)
    {
        return null;
    }

    @Override
    public List<CompareDiffGroup> filterResult(List<CompareDiffGroup> modifications, boolean isFinal)
    {
        // newDiffs aliases the input until the first difference has to be replaced. While aliased,
        // every difference handled so far is already in the list unchanged, so only a copied list
        // needs explicit adds.
        List<CompareDiffGroup> newDiffs = modifications;
        if (modifications == null)
            return null;
        int elementNr = 0;
        for (CompareDiffGroup mod : modifications)
        {
            elementNr++;
            if (mod.getType() != DiffGroup.GroupType.AddedOrRemoved)
            {
                // if no new list was created the original list already contains the element
                if (newDiffs != modifications)
                    newDiffs.add(mod);
                continue;
            }
            // A non-empty added list puts the difference on the first document's side, otherwise
            // on the second.
            boolean isFirst = mod.getAddedElements().size() > 0 ? true : false;
            PagedElement elementBefore = isFirst ? mod.getBeforeFirst() : mod.getBeforeSecond();
            PagedElement elementAfter = isFirst ? mod.getAfterFirst() : mod.getAfterSecond();
            if (elementBefore != null && elementAfter != null)
            {
                int pageStart = elementBefore.getPageIndex();
                int pageEnd = elementAfter.getPageIndex();
                // a difference on at most two adjacent pages can not contain a skipped page
                if (pageStart > pageEnd - 2)
                {
                    // if no new list was created the original list already contains the element
                    if (newDiffs != modifications)
                        newDiffs.add(mod);
                    continue;
                }
                int offset = 0;
                int searchPage = pageStart;
                List<Integer> offsets = isFirst ? firstOffsets : secondOffsets;
                synchronized (offsets)
                {
                    // Converts the page-local y of both neighbours to stacked-document y and takes
                    // their midpoint. Example: offsets [800, 1600, 2400, 3200], before at y 700 on
                    // page 0, after at y 100 on page 3. That gives 700 + (2500 - 700) / 2 = 1600.
                    int pageBefore = (pageStart > 0) ? offsets.get(pageStart - 1) : 0;
                    /**  offset between document start and start diff element**/
                    int offsetStart = pageBefore + (int) elementBefore.getBounds().getY();
                    offset = offsetStart + ((pageEnd > 0 ? offsets.get(pageEnd - 1) : 0) + (int) elementAfter.getBounds().getY() - offsetStart) / 2;
                    // Finds the first page whose bottom lies past the midpoint. The example above
                    // ends on page 2, because 1600 is not below 1600.
                    while (searchPage <= pageEnd && offset >= offsets.get(searchPage))
                    {
                        searchPage++;
                    }
                }
                // A midpoint on a neighbour's own page leaves the difference where it is.
                if (searchPage == pageStart || searchPage == pageEnd)
                {
                    // if no new list was created the original list already contains the element
                    if (newDiffs != modifications)
                        newDiffs.add(mod);
                    continue;
                }
                else if (!isInRange(searchPage, isFirst))
                {
                    // we need a real list so copy all the previous elements
                    if (newDiffs == modifications)
                        newDiffs = new ArrayList<CompareDiffGroup>(modifications.subList(0, elementNr - 1));
                    // Moves back to the nearest earlier page that is inside a range.
                    while (searchPage >= 0 && !isInRange(searchPage, isFirst))
                    {
                        searchPage--;
                    }
                    int addedOffset = 0;
                    synchronized (offsets)
                    {
                        // Height of that page minus 1, a page-local y just above its bottom.
                        // Example: height 800 gives dummies at y 798 and 799.
                        int pageBefore = (searchPage > 0) ? offsets.get(searchPage - 1) : 0;
                        addedOffset = offsets.get(searchPage) - pageBefore;
                        addedOffset -= 1; // make an offset inside the page instead of the boundary
                    }
                    // some dummy elements on the boundary 
                    DummyElement dummy1 = new DummyElement(100, addedOffset - 1, searchPage);
                    DummyElement dummy2 = new DummyElement(150, addedOffset, searchPage);

                    // Only the document holding the added elements gets the dummy anchors. The
                    // other side keeps its original neighbours.
                    PagedElement newBeforeFirst = isFirst ? dummy1 : mod.getBeforeFirst();
                    PagedElement newBeforeSecond = isFirst ? mod.getBeforeSecond() : dummy1;
                    PagedElement newAfterFirst = isFirst ? dummy2 : mod.getAfterFirst();
                    PagedElement newAfterSecond = isFirst ? mod.getAfterSecond() : dummy2;

                    CompareDiffGroup newMod = new CompareDiffGroup(mod.getModifications(), newBeforeFirst, newBeforeSecond,
                                              newAfterFirst, newAfterSecond, mod.getType());
                    newDiffs.add(newMod);
                }
                else if (newDiffs != modifications)
                {
                    // if no new list was created the original list already contains the element
                    newDiffs.add(mod);
                }
            }
            else
            {
                // if no new list was created the original list already contains the element
                if (newDiffs != modifications)
                    newDiffs.add(mod);
            }
        }
        return newDiffs;
    }

    /**
     * A simple pair of (start, end) page numbers, one-based.
     */
    private static class PageRange
    {
        private int start;
        private int end;

        /**
         * Creates a new PageRange
         *
         * @param start The start page.
         * @param end The end page.
         */
        public PageRange(int start, int end)
        {
            this.start = start;
            this.end = end;
        }

        public boolean contains(int i)
        {
            // pageNr is zero-based and the bounds are one-based. Example: range (2, 4) contains
            // indices 1, 2 and 3. (0, -1) contains every page.
            return start == 0 && end == -1 ? true : i + 1 >= start && end >= i + 1;
        }
    }
  
    /**
     * Dummy representation of a element at a page boundary.
     *
     */
    public static class DummyElement extends DrawableElementXY
    {

        /**
         * Create new DrawableElement
         *
         * @param xPosition The x-coordinate
         * @param yPosition The y-coordinate
         * @param pageIndex The index of the page on which this object is located.
         */
        public DummyElement(double xPosition, double yPosition, int pageIndex)
        {
            super(pageIndex);
            setX(xPosition);
            setY(yPosition);
        }

        /**
         * @return Rectangle2D
         * @see com.inet.pdfc.model.DrawableElement#getBounds()
         */
        @Override
        public Rectangle2D getBounds()
        {
            // A zero-size rectangle, so the dummy occupies only its anchor point.
            return new Rectangle2D.Double(getX(), getY(), 0, 0);
        }

        /**
         * @return int
         * @see com.inet.pdfc.model.DrawableElement#getCompareHash()
         */
        @Override
        public int getCompareHash()
        {
            // Every dummy returns the same compare hash.
            return 10;
        }

        /**
         * return the {@link ElementType#Text} type
         * 
         * @see com.inet.pdfc.model.DrawableElement#getType()
         */
        @Override
        public ElementType getType()
        {
            return ElementType.Text;
        }

        /**
         * @return "Dummy"
         * @see com.inet.pdfc.model.DrawableElement#getLabel()
         */
        @Override
        public String getLabel()
        {
            return "Dummy";
        }//NOSONAR not needed to override the methods of super abstract class
    }
}
