package com.inet.pdfc.gui.textselection.search;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.gui.ResultProvider;
import com.inet.pdfc.gui.persistence.GuiPersistenceFactory;
import com.inet.pdfc.gui.textselection.SelectableTextInfo;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.textselection.TextInfoImpl;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * A class for coordinating the text search.
 */
public class TextSearchController {

    private ResultProvider layoutSource;
    private SearchResultListener resultView;
    /**
     * Results of the most recent search in display order; cleared at the start of every search and
     * when an interrupt is detected while sorting.
     */
    private List<SearchResultList> selections = new ArrayList<SearchResultList>(20);

    /**
     * Creates a new TextSearchController with the given source and view
     *
     * @param layoutSource the result provider
     * @param resultView   the view for the search results
     */
    public TextSearchController(ResultProvider layoutSource, SearchResultListener resultView) {
        this.layoutSource = layoutSource;
        this.resultView = resultView;
    }

    /**
     * Searches for the given string and shows the results.
     *
     * @param search     the term to search for
     * @param position   the vertical position in the document close to where the results should be
     * @param top        {@code true} to select the first result below position, {@code false} the last result above it
     * @param side       the side to search on: 1 limits the search to the left side, 3 does not limit the search,
     *                   any other value limits it to the right side
     * @param updateOnly {@code true} if the result list should be updated only
     */
    public void search(String search, int position, boolean top, short side, boolean updateOnly) {
        // A blank term clears the previous results and returns without notifying the view.
        String trimmedSearch = search.trim();
        selections.clear();
        if (trimmedSearch.isEmpty()) {
            return;
        }

        // Sorted and de-duplicated by ChunkComparator, which looks only at the first entry of each
        // list; of two lists that compare equal only the first added is kept.
        TreeSet<SearchResultList> resultsSorted = new TreeSet<SearchResultList>(new ChunkComparator());

        ComparePersistence persistence = null;
        try {
            persistence = ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class).getPersistence(GuiPersistenceFactory.comparisonID);
        } catch (AccessDeniedException | IllegalStateException | IOException e) {
            PDFCCore.LOGGER_CORE.error(e);
        }

        CompletableFuture<List<ComparePersistence.SearchResultChunk>> searchFuture = new CompletableFuture<>();

        // Stays 1 when reading the result fails, so the progress maximum is never zero.
        int count = 1;
        try {
            ResultModel result = persistence.getResult();
            // Progress maximum is the difference count plus the page count.
            count = result.getDifferencesCount(true) + result.getPageCount(false);
        } catch (IOException e) {
            PDFCCore.LOGGER_CORE.error(e);
        }
        persistence.searchText(trimmedSearch, searchFuture);
        resultView.showProgress(true, count, count);
        try {
            // Blocks until the persistence completes the future.
            List<ComparePersistence.SearchResultChunk> chunks = searchFuture.get();
            int progressCounter = 1;
            TextInfoCursor findByTextInfoIndex = new TextInfoCursor();
            chunkLoop:
            for (ComparePersistence.SearchResultChunk chunk : chunks) {
                findByTextInfoIndex.setChunk(chunk);
                List<SelectableTextInfo> currentSelection = new ArrayList<SelectableTextInfo>();
                Rectangle2D area = null;
                TextInfo first = null;
                CompositeTextSelection composite = null;
                for (int i = 0; i < chunk.getChunkLength(); i++) {
                    TextInfo info = findByTextInfoIndex.nextTextInfo();

                    // Runs once per chunk, on its first text info, so progress advances per chunk
                    // and the side is judged by that first info alone.
                    if (first == null) {
                        resultView.showProgress(false, progressCounter++, chunks.size());
                        // if we expect infos from one side and the info not on the expected side, skip chunk
                        if (side != 3 && (side == 1) != info.isLeft()) {
                            continue chunkLoop;
                        }
                    }

                    // The gap is measured from the end of the previous info's last area to the
                    // start of this info's first area.
                    Rectangle2D infoArea = info.getAreas().get(0);
                    // Half the whitespace width is the widest gap that still joins; the flag
                    // passed to append is true when the gap also exceeds a twentieth of it.
                    if (area != null) {
                        // Results must be on one line and close
                        if (TextModuleUtils.canJoinOnOneWord(info.getWhiteSpaceWidth() / 2, new Point2D.Double(area.getMaxX(), area.getY()), new Point2D.Double(infoArea.getX(), infoArea.getY()))) {
                            if (composite == null) { // Replace the last single selection with a composite
                                composite = new CompositeTextSelection(toSelection(first));
                                currentSelection.set(currentSelection.size() - 1, composite);
                            }
                            // Append new info to the composite
                            composite.append(toSelection(info), !TextModuleUtils.canJoinOnOneWord(info.getWhiteSpaceWidth() / 20, new Point2D.Double(area.getMaxX(), area.getY()), new Point2D.Double(infoArea.getX(), infoArea.getY())));
                            area = info.getAreas().get(info.getAreas().size() - 1); // Set the current area to the last area in the info
                            continue; // Continue with next text info
                        } else {
                            // A wider gap ends the composite; this info starts a new entry and may
                            // begin another composite.
                            composite = null;
                        }
                    }
                    // The latest standalone info becomes the base of a composite if the next info
                    // joins it.
                    first = info;
                    area = info.getAreas().get(info.getAreas().size() - 1); // Set the current area to the last area in the info
                    currentSelection.add(toSelection(info));
                }
                // Skipped chunks add nothing; every other chunk yields exactly one list.
                resultsSorted.add(new SearchResultList(currentSelection, chunk.isFirst(), chunk.getPageIndex()));
            }
        } catch (InterruptedException | ExecutionException e) {
            PDFCCore.LOGGER_CORE.error(e);
        }
        // After an interruption or a failed future, whatever was collected so far is still
        // published.
        selections.addAll(resultsSorted);

        if (updateOnly) {
            resultView.updateResults(selections);
        } else {
            int selected = -1;
            if (top) {
                // Picks the first list with any entry at or below position.
                for (int i = 0; i < selections.size() && selected == -1; i++) {
                    for (SelectableTextInfo p : selections.get(i)) {
                        if (p.getY() >= position) { // select first page from top, close to scrolleareas position
                            resultView.showResult(i, selections, true);
                            selected = i;
                            break;
                        }
                    }
                }
            } else {
                // Picks the last list with any entry at or above position.
                for (int i = selections.size() - 1; i >= 0 && selected == -1; i--) {
                    for (SelectableTextInfo p : selections.get(i)) {
                        if (p.getY() <= position) { // select first page from bottom, close to scrolleareas position
                            resultView.showResult(i, selections, true);
                            selected = i;
                            break;
                        }
                    }
                }
            }

            // With no match near position, falls back to the first or last result.
            if (selected == -1 && !selections.isEmpty()) {
                selected = top ? 0 : selections.size() - 1;
                resultView.showResult(selected, selections, true);
            }

            if (selected == -1) {
                resultView.showNoResults();
            }
        }
    }

    /**
     * Wraps the info with the page offset of its own page and side.
     */
    private SelectableTextInfo toSelection(TextInfo info) {
        return new SelectableTextInfo((TextInfoImpl) info, layoutSource.getResultPage(info.getPageIndex(), info.isLeft()).getPageOffset());
    }

    /**
     * Called from the comparator, so an interrupt aborts the sort with an unchecked exception that
     * search does not catch; the interrupt flag stays set.
     */
    private void checkInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            selections.clear();
            throw new RuntimeException("interrupted");
        }
    }

    /**
     * Orders by page index, then left side before right, then y, then x, then text.
     */
    private class ChunkComparator implements Comparator<SearchResultList> {

        public int compare(SearchResultList c1, SearchResultList c2) {
            checkInterrupted();
            SelectableTextInfo info1 = c1.get(0);
            SelectableTextInfo info2 = c2.get(0);
            int pageDiff = info1.getPageIndex() - info2.getPageIndex();
            if (pageDiff != 0) {
                return pageDiff;
            }
            if (info1.isLeft() != info2.isLeft()) {
                return info1.isLeft() ? -1 : 1;
            }
            double y1 = info1.getY();
            double y2 = info2.getY();
            int signum = Double.compare(y1, y2);
            if (signum != 0) {
                return signum;
            }
            if (!TextModuleUtils.canJoinToOneLineForCopyText(y1, info1.getHeight(), y2, info2.getHeight())) { // no join possible, return result from y positions
                return y1 - y2 > 0 ? 1 : -1;
            }
            // join possible, compare by x positions
            if (Math.abs(info2.getX() - info1.getX()) >= Double.MIN_VALUE) {
                return info1.getX() - info2.getX() > 0 ? 1 : -1;
            }
            signum = Double.compare(info1.getX(), info2.getX());
            if (signum == 0) {
                return info1.getText().compareTo(info2.getText());
            }
            return signum;
        }
    }

    /**
     * Reads a chunk's text infos in sequence, continuing onto following pages of the same side
     * when the index passes the end of the current page.
     */
    private class TextInfoCursor {
        private int pageIndex = -1;
        private boolean first = true;
        private int startIndex;
        private int offset;
        private List<TextInfo> infos = null;

        public void setChunk(ComparePersistence.SearchResultChunk chunk) {
            // Reloads only when the page or side changes, so consecutive chunks on one page share
            // the list.
            if (chunk.getPageIndex() != pageIndex || chunk.isFirst() != first || infos == null) {
                first = chunk.isFirst();
                pageIndex = chunk.getPageIndex();
                infos = TextSelectionUtil.getTextInfos(layoutSource.getResultPage(pageIndex, first));
            }
            startIndex = chunk.getTextInfoStartIndex();
            // startIndex is relative to the chunk's own page, so no offset from earlier pages
            // applies yet.
            offset = 0;
        }

        public TextInfo nextTextInfo() {
            if (infos == null) {
                return null;
            }

            // offset is the index of the first info of the loaded page. Example: 10 infos on the
            // page and startIndex 10 give offset 10 and index 0 on the next page; empty pages are
            // passed over by looping.
            while (startIndex - offset >= infos.size()) {
                offset = startIndex;
                ++pageIndex;
                infos = TextSelectionUtil.getTextInfos(layoutSource.getResultPage(pageIndex, first));
                // Returns null once no further page can be loaded.
                if (infos == null) {
                    return null;
                }
            }
            TextInfo info = infos.get(startIndex - offset);
            ++startIndex;
            return info;
        }
    }
}
