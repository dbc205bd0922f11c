package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultPage;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the segments for the drawing-areas. Has synchronous and asynchronous sections. Each section defines the start and end for the first and second column.
 */
@InternalApi
public class LayerManager implements ScrollController {

    /**
     * Represents a part of the containers. Typically maps the different independent areas.
     */
    @com.inet.annotations.InternalApi
    public static class Layer implements Comparable<LayerKey> {

        private int firstStart;

        private int firstEnd;

        private int secondStart;

        private int secondEnd;

        private int infoStart;

        private int infoEnd;

        private int scrollOffset;

        /**
         * Create a layer that ends at the specified positions. Starts are taken from the previous layer.
         *
         * @param prev previous layer to grab the starts
         * @param end offset per Column
         */
        public Layer(Layer prev, int... end) {
            this.firstStart = prev != null ? prev.firstStart : 0;
            this.secondStart = prev != null ? prev.secondStart : 0;
            this.infoStart = prev != null ? prev.infoStart : 0;

            // end holds one value per Column, indexed by ordinal.
            this.firstEnd = end[Column.first.ordinal()];
            this.secondEnd = end[Column.second.ordinal()];
            this.infoEnd = end[Column.info.ordinal()];

            this.scrollOffset = (prev != null ? prev.scrollOffset : 0) + getMaxHeight();
        }

        /**
         * Create a layer that starts from and ends at the specified positions.
         *
         * @param firstStart first column start position
         * @param firstEnd first column end position
         * @param secondStart second column start position
         * @param secondEnd second column end position
         * @param infoStart info column start position
         * @param infoEnd info column end position
         * @param scrollOffset the scroll offset of this layer
         */
        public Layer(int firstStart, int firstEnd, int secondStart, int secondEnd, int infoStart, int infoEnd, int scrollOffset) {
            // Start and end are swapped if needed, so every column has start <= end.
            this.firstStart = Math.min(firstStart, firstEnd);
            this.firstEnd = Math.max(firstStart, firstEnd);
            this.secondStart = Math.min(secondStart, secondEnd);
            this.secondEnd = Math.max(secondStart, secondEnd);
            this.infoStart = Math.min(infoStart, infoEnd);
            this.infoEnd = Math.max(infoStart, infoEnd);
            this.scrollOffset = scrollOffset;
        }

        /**
         * Tries to extend the current layer thus merging the two layers, depending on the current size in the columns.
         *
         * @param firstEnd end value of the first column
         * @param secondEnd end value of the second column
         * @param infoEnd end value of the info column
         * @return if the merge was possible
         */
        public boolean tryMerge(int firstEnd, int secondEnd, int infoEnd) {
            // A merge keeps the layer only if every column grows in the same proportion as it
            // already has. Otherwise the linear mapping between the columns would no longer hold
            // across the whole layer.
            int[] sizes = new int[] { this.firstEnd - firstStart, this.secondEnd - secondStart, this.infoEnd - infoStart };
            int[] additions = new int[] { firstEnd - this.firstEnd, secondEnd - this.secondEnd, infoEnd - this.infoEnd };
            double maxSize = Math.max(Math.max(sizes[0], sizes[1]), sizes[2]);
            double maxAddition = Math.max(Math.max(additions[0], additions[1]), additions[2]);
            // An empty layer, or an addition that does not grow any column, reports success
            // without moving the ends.
            if (maxSize == 0) {
                return true;
            }
            if (maxAddition == 0) {
                return true;
            }
            for (int i = 0; i < sizes.length; i++) {
                if (sizes[i] != 0 && additions[i] != 0) {
                    // percentage for 1 pixel added (if 100% is used for the maximum per column)
                    double sizePxInPercent = 1 + Math.max(1 / (double)sizes[i], 1 / (double)additions[i]);
                    double sizePercent = sizes[i] / maxSize;
                    double additionPercent = additions[i] / maxAddition;
                    if (Math.max(sizePercent, additionPercent) / Math.min(sizePercent, additionPercent) > sizePxInPercent) {
                        // addition percentage is off by more than one row/span compared to maxHeight:
                        // not ok for this layer
                        return false;
                    }
                } else if (sizes[i] != 0 || additions[i] != 0) {
                    // one number is 0 and the other not
                    return false;
                }
            }
            // allow merge, change layer end values
            this.firstEnd = firstEnd;
            this.secondEnd = secondEnd;
            this.infoEnd = infoEnd;
            return true;
        }

        /**
         * True if the first, second and info column are synchronous.
         *
         * @return true if all columns have the same height
         */
        public boolean isSynchron() {
            int firstHeight = firstEnd - firstStart;
            return firstHeight == (secondEnd - secondStart) && firstHeight == (infoEnd - infoStart);
        }

        /**
         * Get the height of the specified column.
         *
         * @return height of the specified column,
         */
        public int getHeight(Column column) {
            switch (column) {
                case first:
                    return Math.abs(firstEnd - firstStart);
                case second:
                    return Math.abs(secondEnd - secondStart);
                case info:
                    return Math.abs(infoEnd - infoStart);
                default:
                    return 0;
            }
        }

        /**
         * Get the maximum height of all drawing column areas.
         *
         * @return maximum height of all areas, not just the current height.
         */
        public int getMaxHeight() {
            return Math.max(Math.max(getHeight(Column.first), getHeight(Column.second)), getHeight(Column.info));
        }

        /**
         * Compare to a LayerKey object.
         *
         * @param key the key to compare with
         * @return comparison value (0 -> equal, -1 -> object is before given object, 1 -> object after given object
         */
        public int compareTo(LayerKey key) {
            // This returns 1 when the key lies before this layer and -1 when it lies after it,
            // both bounds inclusive. The scroll kind spans scrollOffset to scrollOffset +
            // getMaxHeight().
            switch (key.kind) {
                case firstView:
                    if (key.position < firstStart) {
                        return 1;
                    } else if (key.position > firstEnd) {
                        return -1;
                    }
                    return 0;
                case secondView:
                    if (key.position < secondStart) {
                        return 1;
                    } else if (key.position > secondEnd) {
                        return -1;
                    }
                    return 0;
                case infoColumn:
                    if (key.position < infoStart) {
                        return 1;
                    } else if (key.position > infoEnd) {
                        return -1;
                    }
                    return 0;
                case scroll:
                    if (key.position < scrollOffset) {
                        return 1;
                    } else if (key.position > scrollOffset + getMaxHeight()) {
                        return -1;
                    }
                    return 0;
            }
            return 0;
        }

        /**
         * Start position of this layer in the (virtual) scroll area.
         *
         * @return start y value.
         */
        public int getScrollOffset() {
            return scrollOffset;
        }

        /**
         * Get the starting draw Y-value for the specified column.
         *
         * @param column Column to get the start-y value.
         * @return y value.
         */
        public int getStartY(Column column) {
            switch (column) {
                case first:
                    return firstStart;
                case second:
                    return secondStart;
                case info:
                    return infoStart;
                default:
                    return 0;
            }
        }

        @Override
        public String toString() {
            return "Layer " + firstStart + "-" + firstEnd + " | " + secondStart + "-" + secondEnd + " | " + infoStart + "-" + infoEnd + " || " + scrollOffset;
        }

    }

    /**
     * Interface that is responsible for the <strong>additional</strong> info column entries. The end of the layer cannot be controlled to not "cut" out draw areas.
     */
    @com.inet.annotations.InternalApi
    public interface InfoColumnGenerator {

        /**
         * Get the height used by this segment.
         *
         * @param diffGroup diff group the height is asked for
         * @param firstDrawHeight first draw height
         * @param secondDrawHeight second draw height
         * @return info height for this segment
         */
        default int getInfoColumnSize(@Nullable DiffGroup diffGroup, int firstDrawHeight, int secondDrawHeight) {
            // By default the info column takes the first column's height, so it scrolls in step
            // with the first view.
            return firstDrawHeight;
        }

        /**
         * Get the starting offset for the info-elements. This is used to get newly added info-elements completely drawn in it's area: e.g. make sure changes are not
         * drawn over previous areas using wrapping.
         * 
         * @param model the model to check
         * @param recentDiffGroupIndex the most recently processed diff group index. Can be -1 if all should be drawn (e.g. for the first started painter)
         * @return the starting offset (page-wise) for info element painting.
         */
        default int getIncrementalStart(@Nonnull ResultModel model, int recentDiffGroupIndex) {
            if (recentDiffGroupIndex < 0) {
                return 0;
            }
            // The index refers to getDifferences(true, true, model) and must be within that list.
            // Only the first column's bounds are used; a group without them yields 0.
            CompareDiffGroup prevGroup = (CompareDiffGroup)ResultModelData.getDifferences(true, true, model).get(recentDiffGroupIndex);
            Rectangle bounds = prevGroup.getBounds(true);
            return bounds != null ? bounds.y : 0;
        }
    }

    /**
     * The model to use for the drawn element.
     */
    private ResultModel model;

    private List<Layer> layers = new ArrayList<>();

    private List<ScrollRange> scrollRanges = null;

    private int totalFirstHeight;

    private int totalSecondHeight;

    private int totalInfoHeight;

    /**
     * Maps the scroll-offset to the groups.
     */
    private Map<Integer, List<DiffGroup>> diffGroupsByScrollPosition = new HashMap<>();

    private int processedDiffCount;

    /**
     * The info column generator. This is responsible for the info column of this Layer manager. If set by {@link #setInfoColumnGenerator(InfoColumnGenerator)} a new
     * update of the layers will be started immediately.
     */
    private InfoColumnGenerator infoColumnGenerator;

    /**
     * Create a LayerManager for the given model.
     * 
     * @param model the model to use
     */
    public LayerManager(@Nonnull ResultModel model) {
        // This uses the default generator and registers no listener, so the caller must invoke
        // updateLayers itself.
        this(model, new InfoColumnGenerator() {
        }, false);
    }

    /**
     * Create a LayerManager for the given model.
     * 
     * @param model the model to use
     * @param infoColumnGenerator the generator for the info column
     * @param startLayerManager true to register a listener on the provided model that updates the layers on changes.
     */
    public LayerManager(@Nonnull ResultModel model, @Nonnull InfoColumnGenerator infoColumnGenerator, boolean startLayerManager) {
        this.model = model;
        this.infoColumnGenerator = infoColumnGenerator;
        if (startLayerManager) {
            // update layers on model changes:
            model.addChangeListener(new ResultModel.ResultModelChangeListener() {

                @Override
                public void modelChanged(ResultModel.ChangeInfo changeInfo) {
                    // Clearing the model or toggling the pages-with-differences option changes
                    // every page position, so the layers are rebuilt from scratch. Completion
                    // additionally fills the layers up to the full column heights.
                    if (changeInfo.getType() == ResultModel.STATE_CHANGE_TYPE.CLEARED || changeInfo.getChangedSettings().containsValue(Settings.OPTION.ONLYPAGESWITHDIFFS)) {
                        updateLayers(true, false);
                    }
                    if (changeInfo.getType() == ResultModel.STATE_CHANGE_TYPE.PROGRESS_UPDATE && changeInfo.getProgress() == 1) {
                        updateLayers(true, true); // complete: fill up to the end
                    }
                }

                @Override
                public boolean errorOcurred(ExceptionData data, boolean critical, BasePresenter.ERROR_SOURCE errorSource) {
                    return false;
                }
            });

        }
    }

    @Override
    public int getDrawOffsetForScrollPositon(int scrollPosition, Column column, double scale) {
        // Scroll positions arrive in scaled pixels. Layers are kept unscaled, so divide here and
        // multiply the result back at the end.
        scrollPosition = (int)Math.round(scrollPosition / scale);
        Layer foundLayer;
        // Layer implements Comparable<LayerKey>, so this search calls compareTo on each probed
        // layer. That only works while the layers are sorted and contiguous in every column and in
        // scroll space. Bounds are inclusive, so a position exactly on a shared boundary may match
        // either neighbour. A negative result encodes -(insertion point) - 1.
        int layerIndex = Collections.binarySearch(layers, new LayerKey(scrollPosition, ViewKind.scroll));
        if (layerIndex < 0) {
            // An insertion point inside the list means the position lies before or between layers,
            // and maps to 0. With an empty list the search returns -1, which fails the first test,
            // so the size check is what catches that case. Only -size - 1 (past the last layer)
            // continues.
            if (layerIndex >= -layers.size() || layers.size() <= 0) {
                return 0;
            } else {
                // not found by key: check if we're below the currently visible stuff
                Layer lastLayer = layers.get(layers.size() - 1);
                // This builds the trailing dead-space layer that fillToTotal would append, from
                // the last layer's ends up to the column totals. Scrolling beyond the last layer
                // then still maps proportionally into the remaining pages.
                int infoEnd = lastLayer.infoEnd + infoColumnGenerator.getInfoColumnSize(null, totalFirstHeight - lastLayer.firstEnd, totalSecondHeight - lastLayer.secondEnd);
                foundLayer = new Layer(lastLayer.firstEnd, totalFirstHeight, lastLayer.secondEnd, totalSecondHeight, lastLayer.infoEnd, infoEnd, lastLayer.scrollOffset + lastLayer.getMaxHeight());
            }
        } else {
            foundLayer = layers.get(layerIndex);
        }
        long toScroll = scrollPosition - foundLayer.scrollOffset;
        long combinedHeight = foundLayer.getHeight(column);
        // Within a layer the column position moves linearly with the scroll position. Example:
        // scrollOffset 100, maxHeight 200, first column start 50 and height 100, scroll 200 gives
        // 50 + 100 * 100 / 200 = 100. The long product keeps toScroll * height from overflowing
        // int.
        double drawPositionInLayer = foundLayer.getStartY(column) + (combinedHeight != 0 ? toScroll * combinedHeight / foundLayer.getMaxHeight() : 0);
        // The result is the distance between draw and scroll position, scaled back. In the example
        // above |100 - 200| = 100, times scale.
        return Math.abs((int)Math.round((drawPositionInLayer - scrollPosition) * scale));
    }

    /**
     * Update the layers after a list of elements was added to the model. This will add a new layer-range from startIndex for addCount elements.
     *
     * @param startIndex index to start new Layers
     * @param addCount number of elements after startIndex to add.
     * @param totalHeight scroll height of the layers before startIndex. (The layer manager does not know the total height and will fill up with dead space)
     * @param fillToTotal if the last element should end at the total height according to {@link #totalFirstHeight} and {@link #totalSecondHeight}. The layer-manager
     *            will determine the infoHeight, {@link #totalInfoHeight} won't be filled up.
     */
    public synchronized void updateLayers(int startIndex, int addCount, int totalHeight, boolean fillToTotal) {
        if (addCount != 0 || fillToTotal) {
            List<DiffGroup> compareDiffGroups = new ArrayList<>(ResultModelData.getDifferences(true, true, model));

            // "Layer" to add
            Layer layerStart = null;
            boolean addInfo = false;
            // The count is clamped to the groups that exist after startIndex. Example: 10 groups,
            // startIndex 8, addCount 5 gives 2. A startIndex beyond the list gives 0.
            addCount = Math.max(0, Math.min(addCount, compareDiffGroups.size() - startIndex));

            // A prefix is needed only when appending a sub-range. When the range covers the whole
            // list from index 0, layerStart stays null and the groups are appended from 0.
            if (startIndex > 0 || (addCount + startIndex) < compareDiffGroups.size()) {
                int startY1stView = 0;
                int startY2ndView = 0;
                int startYinfoColumn = 0;
                // add the virtual space add a prefix to the table if there is data
                if (startIndex > 0) {
                    // add the "first" layer segment with correct end Values according to the start-diffgroup
                    CompareDiffGroup group = (CompareDiffGroup)compareDiffGroups.get(startIndex - 1);
                    Rectangle bounds1st = group.getBounds(true); // it is possible that both can be null (e.g. pdf-comparison with differences from start
                    Rectangle bounds2nd = group.getBounds(false); // of file)
                    // The new range starts where the preceding group's after-page begins. If that
                    // cannot be resolved, it starts at the bottom of the group's bounds, or 0 when
                    // the group has no bounds in that column.
                    startY1stView = pageBoundaryOffset(group.getAfterFirst(), model, true, bounds1st != null ? bounds1st.y + bounds1st.height : 0);
                    startY2ndView = pageBoundaryOffset(group.getAfterSecond(), model, false, bounds2nd != null ? bounds2nd.y + bounds2nd.height : 0);
                    startYinfoColumn = infoColumnGenerator.getIncrementalStart(model, startIndex - 1);
                }

                compareDiffGroups = compareDiffGroups.subList(startIndex, startIndex + addCount);

                layerStart = new Layer(0, startY1stView, 0, startY2ndView, 0, startYinfoColumn, totalHeight);
                if (layers.size() == 0) {
                    addInfo = true;
                    // temporary layer that ends at the start values, removed again after the update
                    Layer fillLayer = new Layer(0, startY1stView, 0, startY2ndView, 0, startYinfoColumn, totalHeight) {
                        @Override
                        public boolean tryMerge(int firstEnd, int secondEnd, int infoEnd) {
                            return false;
                        }
                    };
                    fillLayer.scrollOffset = totalHeight - fillLayer.getMaxHeight();
                    layers.add(fillLayer);
                }
            }

            applyGroups(compareDiffGroups, layerStart);

            // add the "end" of the add-section. does only work if startIndex = 0 or there is already at least
            // one element on the layer.
            if (fillToTotal) {
                fillToTotal();
            }

            // This drops the temporary fill layer added above, which was always at index 0.
            if (addInfo) {
                layers.remove(0);
            }
            scrollRanges = null;
        }
    }

    /**
     * Set the info column generator responsible for the info column of this Layer manager. This will lead to an immediate update of the layers.
     * 
     * @param infoColumnGenerator the info column generator or null for the default.
     */
    public void setInfoColumnGenerator(InfoColumnGenerator infoColumnGenerator) {
        // A null argument falls back to the default generator. The layers are then rebuilt, since
        // all info heights depend on the generator.
        this.infoColumnGenerator = infoColumnGenerator != null ? infoColumnGenerator : new InfoColumnGenerator() {
        };
        updateLayers(true, false);
    }

    private void applyGroups(List<DiffGroup> compareDiffGroups, Layer layerStart) {
        int lastYFirst = 0;
        int lastYSecond = 0;
        // With the strict continuous-compare profile both columns advance by the taller page of
        // each pair, so they stay aligned page by page. Example: pages 800 and 600 add 800 to both
        // columns instead of 800 and 600. A missing page adds nothing to its column.
        final boolean fixedSize = "STRICT".equalsIgnoreCase(model.getComparisonParameters().getProfile().getString(PDFCProperty.CONTINUOUS_COMPARE));
        // strict continuous compare: fixed size, otherwise virtual size

        int lastPage = Math.max(model.getPageCount(true), model.getPageCount(false));
        if (lastPage > 0) {
            for (int pageCount = 0; pageCount < lastPage; pageCount++) {
                ResultPage firstPage = model.getPage(pageCount, true);
                ResultPage secondPage = model.getPage(pageCount, false);
                float firstHeight = firstPage != null ? (firstPage.getHeight()) : 0;
                float secondHeight = secondPage != null ? (secondPage.getHeight()) : 0;
                if (fixedSize) {
                    float maxHeight = Math.max(firstHeight, secondHeight);
                    // fixed size: add the max-size to both
                    if (firstHeight > 0) {
                        lastYFirst = (int)(lastYFirst + maxHeight);
                    }
                    if (secondHeight > 0) {
                        lastYSecond = (int)(lastYSecond + maxHeight);
                    }
                } else {
                    // virtual size: add the actual heights
                    lastYFirst = (int)(lastYFirst + firstHeight);
                    lastYSecond = (int)(lastYSecond + secondHeight);
                }
            }

            // The totals are recomputed from every page on each call, not accumulated. Only the
            // info total depends on appended groups.
            totalFirstHeight = lastYFirst;
            totalSecondHeight = lastYSecond;
        } else {
            totalFirstHeight = 0;
            totalSecondHeight = 0;
        }

        if (compareDiffGroups.size() > 0) {
            // add the update
            if (layerStart != null) {
                appendGroupsAt(layers, layerStart.firstEnd, layerStart.secondEnd, layerStart.infoEnd, compareDiffGroups, model, layerStart.scrollOffset);
            } else {
                appendGroupsAt(layers, 0, 0, 0, compareDiffGroups, model, 0);
            }
            if (layers.size() > 0) {
                totalInfoHeight = layers.get(layers.size() - 1).infoEnd;
            }
        }
    }

    /**
     * Update the layers for the compare model.
     *
     * @param setToNull if the layers should be rebuilt from scratch, e.g. because of an model update.
     * @param lastCall if the end data is available this should be true to fill the LayerManagers to the end.
     */
    @Override
    public synchronized void updateLayers(boolean setToNull, boolean lastCall) {
        if (setToNull) {
            processedDiffCount = 0;
            diffGroupsByScrollPosition = new HashMap<>();
            layers.clear();
        }
        List<DiffGroup> compareDiffGroups = new ArrayList<>(ResultModelData.getDifferences(false, true, model));
        Layer layerStart = null;
        // processedDiffCount is the number of groups already turned into layers. Only the tail
        // after it is appended, continuing from the current last layer.
        boolean hasUpdate = processedDiffCount < compareDiffGroups.size();
        if (hasUpdate) {
            int newDiffCount = compareDiffGroups.size();
            if (processedDiffCount > 0) {
                // only the groups not processed yet
                compareDiffGroups = compareDiffGroups.subList(processedDiffCount, compareDiffGroups.size());
            }
            // add the "update"
            if (layers.size() > 0) {
                layerStart = layers.get(layers.size() - 1);
            }
            processedDiffCount = newDiffCount;
        }

        // With nothing processed yet this still runs, so the column totals get computed even when
        // there are no groups.
        if (hasUpdate || setToNull || processedDiffCount == 0) {
            applyGroups(compareDiffGroups, layerStart);
        }

        // add the "end" of the model if complete
        if (lastCall) {
            fillToTotal();
        }
        // This drops the cached ranges so getAllScrollRanges rebuilds them. Both update methods
        // clear the cache.
        scrollRanges = null;
    }

    /**
     * Fill the difference to the total column heights.
     */
    private void fillToTotal() {
        int firstPositionY = 0;
        int secondPositionY = 0;
        int infoPositionY = 0;
        int scrollPositionY = 0;
        if (layers.size() > 0) {
            Layer lastLayer = layers.get(layers.size() - 1);
            firstPositionY = lastLayer.firstEnd;
            secondPositionY = lastLayer.secondEnd;
            infoPositionY = lastLayer.infoEnd;
            scrollPositionY = lastLayer.scrollOffset + lastLayer.getMaxHeight();
        }
        // Dead space is appended only while a draw column is still short of its total. The info
        // column grows by the generator's size for that span.
        if (firstPositionY < totalFirstHeight || secondPositionY < totalSecondHeight) {
            appendSegment(layers, firstPositionY, secondPositionY, infoPositionY, totalFirstHeight, totalSecondHeight, infoPositionY
                    + infoColumnGenerator.getInfoColumnSize(null, totalFirstHeight - firstPositionY,
                    totalSecondHeight - secondPositionY),
                    scrollPositionY);
        }
    }

    @Override
    public Map<Integer, List<DiffGroup>> getScrollPositionToDiffGroup() {
        // This is the live map. A rebuild replaces it, and a map obtained earlier keeps its old
        // content.
        return diffGroupsByScrollPosition;
    }

    @Override
    public synchronized List<ScrollRange> getAllScrollRanges() {
        // order them and make them disjoint
        if (scrollRanges != null) {
            return scrollRanges;
        }
        // Every start and end of a non-Sync group becomes a cut point, and consecutive cut points
        // form elementary ranges. Example: A over 0..100 and B over 50..150 give 0..50 {A},
        // 50..100 {A, B}, 100..150 {B}.
        TreeSet<Integer> allPositions = new TreeSet<>();

        Map<DiffGroup, Rectangle> diffRects = new HashMap<>();

        int countDiffGroups = -1;
        for (DiffGroup diffGroup : new ArrayList<DiffGroup>(ResultModelData.getDifferences(true, true, model))) {
            countDiffGroups++;
            if (diffGroup.getType() == DiffGroup.GroupType.Sync) {
                continue;
            }
            Rectangle rect = getScrollAreaForDiffGroup(diffGroup, countDiffGroups - 1);
            diffRects.put(diffGroup, rect);
            allPositions.add(rect.y);
            allPositions.add(rect.y + rect.height);
        }
        List<ScrollRange> dividedRages = new ArrayList<>();
        Integer lastPos = null;
        for (Integer pos : allPositions) {
            if (lastPos == null) {
                lastPos = pos;
            } else {
                dividedRages.add(new ScrollRange(lastPos, pos));
                lastPos = pos;
            }
        }
        for (Map.Entry<DiffGroup, Rectangle> entry : diffRects.entrySet()) {
            Rectangle value = entry.getValue();
            int startRange = Collections.binarySearch(dividedRages, value.y);
            int endRange = Collections.binarySearch(dividedRages, value.y + value.height);
            // The start and end fall on the same cut point, meaning a zero-height group, so no
            // range is tagged with it.
            if (startRange == endRange) {
                continue;
            }
            // get the end range:
            if (endRange < 0) {
                endRange = -endRange - 1;
            }
            for (int i = startRange; i < endRange; i++) {
                dividedRages.get(i).addGroup(entry.getKey());
            }
        }

        // Adjacent ranges with equal group sets are joined. A range with no groups ends the
        // current run and is dropped.
        scrollRanges = new ArrayList<>();
        ScrollRange lastRange = null;
        for (ScrollRange curRange : dividedRages) {
            if (lastRange == null) {
                if (curRange.getGroups().size() > 0) {
                    lastRange = curRange;
                }
            } else if (curRange.getGroups().size() == 0) {
                scrollRanges.add(lastRange);
                lastRange = null;
            } else if (lastRange.getGroups().equals(curRange.getGroups())) {
                lastRange.setEndScrollPosition(curRange.getEndScrollPosition());
            } else {
                scrollRanges.add(lastRange);
                lastRange = curRange;
            }
        }
        if (lastRange != null) {
            scrollRanges.add(lastRange);
        }

        return scrollRanges;
    }

    @Override
    public int getScrollPositionForDrawPosition(int position, Column column) {
        ViewKind kind = ViewKind.firstView;
        switch (column) {
            case first:
                kind = ViewKind.firstView;
                break;
            case second:
                kind = ViewKind.secondView;
                break;
            case info:
                kind = ViewKind.infoColumn;
                break;
        }
        int layerIndex = Collections.binarySearch(layers, new LayerKey(position, kind));
        Layer foundLayer;
        if (layerIndex < 0) {
            // Only a position past the last layer is handled here. Positions before the first
            // layer, and any position when there are no layers, map to 0.
            if (layerIndex == -layers.size() - 1 && layers.size() > 0) {
                // not found by key: check if we're below the currently visible stuff
                foundLayer = layers.get(layers.size() - 1);
                int diff = position - foundLayer.getStartY(column);
                // diff is > foundlayer.getMaxHeight: special case
                diff = foundLayer.getHeight(column) - diff;
                return foundLayer.scrollOffset + foundLayer.getMaxHeight() - diff;
            }
            return 0;
        } else {
            foundLayer = layers.get(layerIndex);
        }
        int combinedHeight = foundLayer.getHeight(column);
        double diff = position - foundLayer.getStartY(column);

        // This is the inverse of getDrawOffsetForScrollPositon. Example: scrollOffset 100,
        // maxHeight 200, first column start 50 and height 100, position 100 gives 0.5 * 200 + 100
        // = 200.
        diff /= combinedHeight;
        return (int)(foundLayer.scrollOffset + Math.round(diff * foundLayer.getMaxHeight()));
    }

    @Override
    public Rectangle getScrollAreaForDiffGroup(DiffGroup diffGroup, int recentDiffGroupIndex) {
        Rectangle firstBounds = diffGroup.getBounds(true);
        Rectangle secondBounds = diffGroup.getBounds(false);
        if (firstBounds == null && secondBounds == null) {
            return null;
        }
        // note: use MAX_VALUE here: getScrollPosition may return 0
        int firstY = Integer.MAX_VALUE;
        int maxHeight = 0;

        if (firstBounds != null) {
            firstY = getScrollPositionForDrawPosition(firstBounds.y, Column.first);
            maxHeight = firstBounds.height;
        }
        if (secondBounds != null) {
            firstY = Math.max(firstY != Integer.MAX_VALUE ? firstY : 0, getScrollPositionForDrawPosition(secondBounds.y, Column.second));
            maxHeight = Math.max(maxHeight, secondBounds.height);
        }

        // The area also never starts before the point from which the info column may draw for this
        // group.
        firstY = Math.max(firstY, getScrollPositionForDrawPosition(infoColumnGenerator.getIncrementalStart(model, recentDiffGroupIndex - 1), Column.info));
        maxHeight = Math.max(maxHeight, infoColumnGenerator.getInfoColumnSize(diffGroup, maxHeight, maxHeight));

        // Only y and height carry meaning; x and width are always 0.
        return new Rectangle(0, firstY, 0, maxHeight);
    }

    @Override
    public int getTotalScrollHeight() {
        if (layers.size() > 0) {
            Layer lastLayer = layers.get(layers.size() - 1);
            int totalScrollHeight = lastLayer.scrollOffset + lastLayer.getMaxHeight();
            // Columns not yet covered by layers add their remaining dead space, using the larger
            // remainder. Without layers the taller column is the scroll height.
            if (lastLayer.firstEnd < totalFirstHeight || lastLayer.secondEnd < totalSecondHeight) {
                // add remaining dead space
                totalScrollHeight += Math.max(totalFirstHeight - lastLayer.firstEnd, totalSecondHeight - lastLayer.secondEnd);
            }
            return totalScrollHeight;
        } else {
            return Math.max(totalFirstHeight, totalSecondHeight);
        }
    }

    @Override
    public int getTotalDrawHeight(Column column) {
        switch (column) {
            case first:
                return totalFirstHeight;
            case second:
                return totalSecondHeight;
            case info:
                return totalInfoHeight;
            default:
                return 0;
        }

    }

    /**
     * Get an immutable list of the current layers in this manager.
     *
     * @return immutable list with the current layers.
     */
    public @Nonnull List<Layer> getLayers() {
        // This is a read-only view, so later updates show through it.
        return Collections.unmodifiableList(layers);
    }

    /**
     * Append a list of {@link DiffGroup}s.
     *
     * @param layerList list of the current layers
     * @param firstStartY the offset for the first column.
     * @param secondStartY the offset for the second column.
     * @param infoStartY the offset for the info column.
     * @param compareDiffGroups the list of groups. Can be null -> nothing will be done to the LayerManager.
     * @param model the model the list is created for, to receive page top and bottom without iterating.
     * @param scrollStartY the offset y which denotes the height of the previous layers.
     *
     */
    private void appendGroupsAt(List<Layer> layerList, int firstStartY, int secondStartY, int infoStartY, @Nullable List<DiffGroup> compareDiffGroups, @Nonnull ResultModel model,
            int scrollStartY) {
        if (compareDiffGroups == null) {
            return;
        }

        AtomicInteger startY_1 = new AtomicInteger(firstStartY);
        AtomicInteger startY_2 = new AtomicInteger(secondStartY);
        AtomicInteger startInfoY = new AtomicInteger(infoStartY);
        for (DiffGroup diffGroup : compareDiffGroups) {
            appendGroup(layerList, startY_1, startY_2, startInfoY, model, (CompareDiffGroup)diffGroup, scrollStartY);
        }
    }

    /**
     * Append a {@link CompareDiffGroup}.
     *
     * @param layerList list of the current layers
     * @param startY_1 the offset for the first column.
     * @param startY_2 the offset for the second column.
     * @param startInfoY the offset for the info column.
     * @param model the model for the group to receive the page-bounds
     * @param diffGroup the group to append.
     * @param scrollStartY the offset y which denotes the height of the previous layers.
     */
    private void appendGroup(List<Layer> layerList, AtomicInteger startY_1, AtomicInteger startY_2, AtomicInteger startInfoY, ResultModel model, CompareDiffGroup diffGroup,
            int scrollStartY) {
        Rectangle firstBounds = diffGroup.getBounds(true);
        Rectangle secondBounds = diffGroup.getBounds(false);

        int beforePage1stFileStartY = startY_1.get();
        // it is possible that the first part does not have a page before the difference
        int beforeBound1stStartY = Math.max(beforePage1stFileStartY, firstBounds == null ? 0 : firstBounds.y);
        // Each column is cut into four bands: start to the end of the before-page, up to the top
        // of the bounds, the bounds themselves, and up to the after-page boundary. Every value is
        // taken as a max with the previous one, so the bands never run backwards. Null bounds
        // contribute 0, which the max then ignores.
        int beforeBound1stEndY = Math.max(beforeBound1stStartY, pageBoundaryOffset(diffGroup.getBeforeFirst(), model, true, beforeBound1stStartY));
        int bound1stStartY = Math.max(beforeBound1stEndY, firstBounds == null ? 0 : firstBounds.y + firstBounds.height);
        int bound1stEndY = Math.max(bound1stStartY, pageBoundaryOffset(diffGroup.getAfterFirst(), model, true, bound1stStartY));

        int beforePage2ndFileStartY = startY_2.get();
        int beforeBound2ndStartY = Math.max(beforePage2ndFileStartY, secondBounds == null ? 0 : secondBounds.y);
        int beforeBound2ndEndY = Math.max(beforeBound2ndStartY, pageBoundaryOffset(diffGroup.getBeforeSecond(), model, false, beforeBound2ndStartY));
        int bound2ndStartY = Math.max(beforeBound2ndEndY, secondBounds == null ? 0 : secondBounds.y + secondBounds.height);
        int bound2ndEndY = Math.max(bound2ndStartY, pageBoundaryOffset(diffGroup.getAfterSecond(), model, false, bound2ndStartY));

        int beforeStartInfoRow = startInfoY.get();
        // Until first page with "real" differences
        int beforeEndInfoRow = beforeStartInfoRow + infoColumnGenerator.getInfoColumnSize(null, beforeBound1stEndY - beforePage1stFileStartY,
                beforeBound2ndEndY - beforePage2ndFileStartY);
        // From the previous page to the first visible difference
        int boundStartInfoRow = beforeEndInfoRow + infoColumnGenerator.getInfoColumnSize(null, beforeBound1stStartY - beforeBound1stEndY, beforeBound2ndStartY - beforeBound2ndEndY);
        // Size of actual difference
        int boundEndInfoRow = boundStartInfoRow + infoColumnGenerator.getInfoColumnSize(diffGroup, bound1stStartY - beforeBound1stStartY, bound2ndStartY - beforeBound2ndStartY);
        // Size from end of visible difference to the end of differences (e.g. empty space)
        int afterEndInfoRow = boundEndInfoRow + infoColumnGenerator.getInfoColumnSize(null, bound1stEndY - bound1stStartY, bound2ndEndY - bound2ndStartY);

        // These carry the ends into the next group, so consecutive groups continue seamlessly.
        startY_1.set(bound1stEndY);
        startY_2.set(bound2ndEndY);
        startInfoY.set(afterEndInfoRow);

        int scrollOffset;
        // A Sync group gets two segments: the before-page part, then everything else in one piece.
        // Other groups keep the band between the before-page and the visible difference separate,
        // so it can scale differently from the difference itself.
        if (diffGroup.getType() == DiffGroup.GroupType.Sync) {
            appendSegment(layers, beforePage1stFileStartY, beforePage2ndFileStartY, beforeStartInfoRow, beforeBound1stEndY, beforeBound2ndEndY, beforeEndInfoRow, scrollStartY);
            scrollOffset = appendSegment(layers, beforeBound1stEndY, beforeBound2ndEndY, beforeEndInfoRow, bound1stEndY, bound2ndEndY, afterEndInfoRow, scrollStartY);
        } else {
            // the before page is already "clean" and does not belong to the error
            appendSegment(layers, beforePage1stFileStartY, beforePage2ndFileStartY, beforeStartInfoRow, beforeBound1stEndY, beforeBound2ndEndY, beforeEndInfoRow, scrollStartY);
            // add extra layer which does not scale: from the end of the before-page until the first visible line
            scrollOffset = appendSegment(layers, beforeBound1stEndY, beforeBound2ndEndY, beforeEndInfoRow, beforeBound1stStartY, beforeBound2ndStartY, boundStartInfoRow,
                    scrollStartY);
            // the difference-visible part is only variable
            appendSegment(layers, beforeBound1stStartY, beforeBound2ndStartY, boundStartInfoRow, bound1stStartY, bound2ndStartY, boundEndInfoRow, scrollStartY);
            // from page summary to after-diff page
            appendSegment(layers, bound1stStartY, bound2ndStartY, afterEndInfoRow, bound1stEndY, bound2ndEndY, afterEndInfoRow, scrollStartY);
        }

        // Groups are keyed by the scroll offset of the band leading to their visible part. Sync
        // groups and groups with zero-height bounds are not registered. Several groups may share
        // one key.
        if (diffGroup.getType() != DiffGroup.GroupType.Sync
                && ((firstBounds != null && firstBounds.height != 0) || (secondBounds != null && secondBounds.height != 0))) {
            List<DiffGroup> diffGroups = diffGroupsByScrollPosition.get(scrollOffset);
            if (diffGroups == null) {
                diffGroups = new ArrayList<DiffGroup>();
                diffGroupsByScrollPosition.put(scrollOffset, diffGroups);
            }
            diffGroups.add(diffGroup);
        }
    }

    /**
     * Add a layer-segment with the given Y value offsets. Will add to the existing layer if the segment dimensions are in bounds.
     *
     * @param layerList list of the current layers
     * @param firstStartY start y value of the first column
     * @param secondStartY start y value of the second column
     * @param infoStartY start y value of the info column
     * @param firstEndY end-Y value for the first column
     * @param secondEndY end-Y value for the second column
     * @param infoEndY end-Y value for the info column
     * @param scrollStartY the scroll offset y which denotes the height of the previous layers.
     * @return the (virtual) scroll offset representing this segment
     * @see Layer Layer about the dimensions
     */
    private int appendSegment(List<Layer> layerList, int firstStartY, int secondStartY, int infoStartY, int firstEndY, int secondEndY, int infoEndY, int scrollStartY) {
        // An empty segment adds nothing. It reports the start of the last layer, or 0 if there are
        // no layers yet.
        if (firstStartY == firstEndY && secondStartY == secondEndY && infoStartY == infoEndY) {
            return layerList.size() == 0 ? 0 : layerList.get(layerList.size() - 1).scrollOffset;
        }
        if (layerList.size() == 0) {
            layerList.add(new Layer(firstStartY, firstEndY, secondStartY, secondEndY, infoStartY, infoEndY, scrollStartY));
            return scrollStartY;
        }
        Layer layer = layerList.get(layerList.size() - 1);
        // No column reaches past the last layer, so nothing is added. The scroll position of the
        // segment start in the first column is returned instead.
        if (firstEndY <= layer.firstEnd && secondEndY <= layer.secondEnd && infoEndY <= layer.infoEnd) {
            // appending completely redundant
            return getScrollPositionForDrawPosition(Math.min(firstStartY, firstEndY), Column.first);
        }
        // Captured before tryMerge, because a successful merge grows the layer. The returned
        // offset must be where the appended part begins, which is the old end of the layer.
        int layerMaxHeight = layer.getMaxHeight();
        if (layer.tryMerge(firstEndY, secondEndY, infoEndY)) {
            return layer.scrollOffset + layerMaxHeight;
        }
        // Once a layer exists, the new one starts at the previous layer's ends, and the start
        // values passed in are ignored. Ends are clamped to at least the previous ends, so no
        // column height becomes negative.
        Layer newLayer = new Layer(layer.firstEnd, Math.max(layer.firstEnd, firstEndY), layer.secondEnd, Math.max(layer.secondEnd, secondEndY), layer.infoEnd,
                Math.max(layer.infoEnd, infoEndY), layer.scrollOffset + layer.getMaxHeight());

        layerList.add(newLayer);
        return newLayer.scrollOffset;
    }

    /**
     * Get the y start for a {@link PagedElement} element.
     *
     * @param element element to get the start for
     * @param isFirst if the element is on the first model
     * @param fallback y value to return if anything goes wrong
     * @return start of this element, or fallback if the element or its page is missing or the page is not a real page.
     */
    private static int pageBoundaryOffset(PagedElement element, ResultModel model, boolean isFirst, int fallback) {
        if (element == null) {
            return fallback;
        }
        ResultPage page = model.getPage(element.getPageIndex(), isFirst);
        if (!CollapsePagesModelData.isRealPage(page)) {
            return fallback;
        }

        // The element's y within its page is rounded up and capped at the page height, then
        // shifted by the page offset. Example: offset 2000, height 800, y 120.3 gives 2121, and y
        // 900 gives 2800. A null element or a page that is not real yields the fallback.
        return Math.min(page.getHeight(), // don't use too much space from the page, page valid area is smaller
                (int)Math.ceil(element.getBounds().getY()) // use the element offset to get the before-page != the page-offset
        ) + page.getPageOffset();
    }

    /**
     * {@link Layer} specific scroll offset.
     */
    private static class LayerKey {

        private int position;

        private ViewKind kind;

        /**
         * Create a key for the position and the kind.
         * @param position YPosition
         * @param kind the kind of the key
         */
        public LayerKey(int position, ViewKind kind) {
            this.position = position;
            this.kind = kind;
        }
    }

    /**
     * Kind of a view which is used in the scroll-algorithm to compare the scroll positions.
     */
    private static enum ViewKind {
        /**
         * The first view.
         */
        firstView,
        /**
         * The second view.
         */
        secondView,
        /**
         * The info column
         */
        infoColumn,
        /**
         * The scroll area
         */
        scroll
    }
}
