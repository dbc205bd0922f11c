package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Bon;
import com.inet.lib.util.IOFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyze;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyzeFactory;
import com.inet.pdfc.generator.analysis.ProfileRecommendationAnalyzer;
import com.inet.pdfc.generator.analysis.ProfileRecommendationData;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.message.AnnotationHighlight;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory.PasswordException;
import com.inet.pdfc.plugin.persistence.ComparePersistence.PREVIEW_SIZE;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.PreviewData;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.results.painter.HighlightPainter;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.Pair;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadPool;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Manages the preview images of the two documents of a comparison.
 */
public class PreviewManager implements Closeable {
    /**
     * Key under which the page-0 annotations are kept in each document cache.
     */
    private static final PersistenceKey annotationsKey = PersistenceKey.create("annotations");
    /**
     * Contains {@code true} if a preview is currently being rendered for a given
     * {@link PREVIEW_SIZE} and {@code false} if not. Indexed by {@link #getPreviewIndex}.
     */
    private boolean[] generationPending = new boolean[PREVIEW_SIZE.values().length * 2];

    /**
     * The nanosecond timestamp for which generationPending[i] was set to {@code true}.
     * Allows clearing generationPending only if the preview generation hasn't restarted in the
     * meantime.
     */
    private long[] generationStarted = new long[PREVIEW_SIZE.values().length * 2];

    /**
     * Each field in this list is a lock that needs to be synchronized upon to modify the
     * corresponding entry in {@code generationPending}.
     */
    private Object[] sizeLocks = new Object[PREVIEW_SIZE.values().length * 2];

    /**
     * Tracks whether a preview file has been written or not.
     */
    private PreviewState[] previewStates = new PreviewState[PREVIEW_SIZE.values().length * 2];

    /**
     * Timestamps of previously generated preview files,
     * stored here to reduce unnecessary disk access.
     */
    private long[] previewTimestamps = new long[PREVIEW_SIZE.values().length * 2];

    private CoreComparePersistence persistence;

    private PersistenceEntry rootFolder;

    /**
     * While set for a side, getPreviewImage never starts local rendering for it and returns null
     * for missing previews.
     */
    private Pair<Boolean> localRenderingBlocked = new Pair<>(Boolean.FALSE, Boolean.FALSE);

    /**
     * Once set, it is never cleared here. Finished tasks then skip the password-flag update.
     */
    private boolean closed;

    /**
     * Indicates that the preview generation is being canceled because the persistence
     * entry is being closed / removed. Rendering threads should early-out when this is
     * {@code true}.
     */
    private volatile boolean closing;

    /**
     * Guarded by its own monitor. cancelGeneration waits on it until the set is empty.
     */
    private Set<Object> activeTasks = new HashSet<>();

    /**
     * Locks for the first and second document. Used to block the storing of all previews and
     * dependent content to prevent writing incomplete data.
     */
    private Pair<Object> syncLocks = new Pair<>(new Object(), new Object());

    /** Per-document render locks to allow parallel rendering of both documents. */
    private final Pair<ReentrantLock> renderLocks = new Pair<>(new ReentrantLock(true), new ReentrantLock(true));

    /**
     * Per-document pending lock counters to track how many rendering requests are waiting.
     * Index 0 = first document, 1 = second document.
     */
    private final Object counterLock = new Object();
    /**
     * Guarded by counterLock. Index 0 is the first document and index 1 the second.
     */
    private final int[] lockCounts = new int[2];

    /**
     * Lock to coordinate page caching. Only one task can cache a page at a time.
     */
    private final Object pageLock = new Object();
    /**
     * Guarded by pageLock.
     */
    private boolean pageCachingPaused;

    /**
     * Initiates the {@link PreviewManager}
     * 
     * @param persistence {@link CoreComparePersistence} on which it works
     * @param rootFolder {@link PersistenceEntry} to the Directory that stores the previews
     */
    public PreviewManager(CoreComparePersistence persistence, PersistenceEntry rootFolder) {
        this.persistence = persistence;
        this.rootFolder = rootFolder;
        // All states start as UNKNOWN with timestamp -1, so the first query checks storage.
        for (int i = 0; i < sizeLocks.length; i++) {
            sizeLocks[i] = new Object();
            previewStates[i] = PreviewState.UNKNOWN;
            previewTimestamps[i] = -1;
        }
    }

    /**
     * Increments the pending lock counter for the specified document and acquires the render lock.
     * This informs background preview generation tasks that they should yield.
     *
     * @param firstDocument true for the first document, false for the second
     */
    void lockRendering(boolean firstDocument) {
        int idx = firstDocument ? 0 : 1;
        synchronized (counterLock) {
            // The counter is raised before blocking on the render lock, so background tasks see
            // the request while it is still waiting. They can then give up the lock sooner.
            lockCounts[idx]++;
        }
        renderLocks.get(firstDocument).lock();
    }

    /**
     * Decrements the pending lock counter for the specified document and releases the render lock.
     *
     * @param firstDocument true for the first document, false for the second
     */
    void unlockRendering(boolean firstDocument) {
        int idx = firstDocument ? 0 : 1;
        synchronized (counterLock) {
            // The counter is lowered before the unlock, so a background task that gets the lock
            // next does not see this request as still pending.
            lockCounts[idx]--;
        }
        renderLocks.get(firstDocument).unlock();
    }

    /**
     * Checks whether there are rendering requests pending (waiting for or holding the render lock)
     * for the specified document. Used by background tasks to yield when other rendering work is
     * waiting.
     *
     * @param firstDocument true for the first document, false for the second
     * @return true if there are pending lock holders or waiters
     */
    private boolean hasPendingLocks(boolean firstDocument) {
        synchronized (counterLock) {
            // This counts both holders and waiters. Any interactive render request makes
            // background generation back off.
            return lockCounts[firstDocument ? 0 : 1] > 0;
        }
    }

    /**
     * Sets the block on rendering
     * 
     * @param firstDocument If {@code true} the first document will block, else the second
     * @param blocked if {@code true} local rendering of missing previews will be blocked
     */
    void setLocalRenderingBlocked(boolean firstDocument, boolean blocked) {
        localRenderingBlocked.set(firstDocument, blocked);
    }

    /**
     * Deletes all previews for the {@link Document} represented by {@code firstDocument}
     * 
     * @param firstDocument If {@code true} the first document will lose its previews, else
     *            Document two.
     */
    public void deletePreviews(boolean firstDocument) {
        // Only the S and XL files and states are removed. Other sizes keep their files and state.
        getPreviewEntry(firstDocument, PREVIEW_SIZE.S).deleteValue();
        getPreviewEntry(firstDocument, PREVIEW_SIZE.XL).deleteValue();
        setPreviewMissing(firstDocument, PREVIEW_SIZE.S);
        setPreviewMissing(firstDocument, PREVIEW_SIZE.XL);
    }

    /**
     * Checks whether a preview for the {@link Document} represented by {@code firstDocument} exists
     * 
     * @param firstDocument If {@code true} the first document will be checked for a preview, else
     *            Document two.
     * @param previewSize The {@link PREVIEW_SIZE} to check
     * @return {@code true} if the preview exists, else {@code false}
     */
    public boolean isPreviewAvailable(boolean firstDocument, PREVIEW_SIZE previewSize) {
        return resolvePreviewState(firstDocument, previewSize);
    }

    /**
     * Gets the {@link PersistenceEntry} to the preview of the {@link Document} represented by
     * {@code firstDocument} sized in {@link PREVIEW_SIZE} {@code size}
     * 
     * @param firstDocument If {@code true} the {@link PersistenceEntry} for the first document will
     *            be returned, else for Document two.
     * @param size determines the desired size
     * @return {@link PersistenceEntry} to the preview
     */
    private PersistenceEntry getPreviewEntry(boolean firstDocument, PREVIEW_SIZE size) {
        // The file name joins the side prefix, the size's name part and "preview.jpg", so each
        // side and size has its own file.
        return rootFolder.resolve((firstDocument ? "first_" : "second_") + size.getNamePart() + "preview.jpg");
    }

    /**
     * Gets the preview of the Document represented by {@code firstDocument} sized in
     * {@link PREVIEW_SIZE} {@code size} as an {@link InputStream} that contains the image data.
     * 
     * @param firstDocument If {@code true} the preview of the first document will be returned, else
     *            of Document two.
     * @param size determines the desired size
     * @return {@link InputStream} that contains the image data, or {@code null} if not available yet
     * @throws IOException file or folder doesn't exist or has been deleted
     */
    public InputStream getPreviewImage(boolean firstDocument, PREVIEW_SIZE size) throws IOException {
        // A pending render request for this side makes the method return null at once, without
        // reading or scheduling anything. Callers must treat null as "not yet available".
        if (hasPendingLocks(firstDocument)) {
            return null;
        }
        PersistenceEntry encryptedPreview = getEncryptedEntry(getPreviewEntry(firstDocument, size), firstDocument);
        if (isGenerationPending(firstDocument, size)) {
            waitForPreview(firstDocument, size);
        }
        InputStream result;
        synchronized (sizeLocks[getPreviewIndex(firstDocument, size)]) {
            // A stream is opened when the state is UNKNOWN or AVAILABLE, or while a generation for
            // this size is still pending. Only a MISSING state with no generation running yields
            // null.
            result = hasPreviewData(firstDocument, size) ? encryptedPreview.getInputStream() : null;
            if (result != null) {
                // -1 marks the timestamp as unknown. getPreviewId then reads the file's
                // last-modified time on demand.
                setPreviewAvailable(firstDocument, size, -1);
            } else {
                setPreviewMissing(firstDocument, size);
            }
        }
        if (result != null) {
            return result;
        }
        if (localRenderingBlocked.get(firstDocument)) {
            return null;
        }
        // no preview for this side and size: start preview creation for this side,
        // S and XL are generated together
        PREVIEW_SIZE[] generatedSizes;
        // S and XL are always requested together, so a request for either one renders both from a
        // single document read.
        if (size == PREVIEW_SIZE.S || size == PREVIEW_SIZE.XL) {
            generatedSizes = new PREVIEW_SIZE[] {
                PREVIEW_SIZE.S, PREVIEW_SIZE.XL
            };
        } else {
            generatedSizes = new PREVIEW_SIZE[] {
                size
            };
        }
        // This only schedules background work. The caller gets null now and should poll again, or
        // listen for PREVIEW_GENERATED.
        generatePreviews(firstDocument, true, generatedSizes);
        return null;
    }

    /**
     * Helper that synchronizes on the lock of a {@code sizeLock} and returns the value of
     * {@code generationPending} for the corresponding field in {@code sizeLocks}
     * 
     * @param firstDocument is the preview for the {@link Document} representing the first document
     * @param size the {@link PREVIEW_SIZE} that will be checked
     * @return {@code true} if a rendering for a Page is still in progress for the given
     *         {@code size}
     */
    private boolean isGenerationPending(boolean firstDocument, PREVIEW_SIZE size) {
        int idx = getPreviewIndex(firstDocument, size);
        synchronized (sizeLocks[idx]) {
            return generationPending[idx];
        }
    }

    /**
     * Checks if a preview for the {@link Document} designated by {@code firstPage} may exist in
     * {@link PREVIEW_SIZE} {@code size}.
     *
     * @param firstPage Whether the preview for the first document shall be checked. If {@code false}
     *            the preview for the second document will be checked.
     * @param size The {@link PREVIEW_SIZE} of the saved preview
     * @return {@code true} if the preview is not known to be missing or currently is in the process
     *         of being generated.
     */
    private boolean hasPreviewData(boolean firstPage, PREVIEW_SIZE size) {
        int idx = getPreviewIndex(firstPage, size);
        synchronized (sizeLocks[idx]) {
            // UNKNOWN counts as "may exist". Only a state known to be MISSING, with no generation
            // running, returns false.
            return previewStates[idx] != PreviewState.MISSING || generationPending[idx];
        }
    }

    /**
     * Marks the preview as available. This call also saves the last modified timestamp of the
     * created preview in {@link #previewTimestamps} so the correct caching id can be returned at a
     * later time.
     * 
     * @param firstPage if {@code true} the first document is meant, if {@code false} the second
     *            document.
     * @param size {@link PREVIEW_SIZE} to set
     * @param previewTimestamp for storing the last modified time of the current preview, or -1 if unknown.
     */
    void setPreviewAvailable(boolean firstPage, PREVIEW_SIZE size, long previewTimestamp) {
        int idx = getPreviewIndex(firstPage, size);
        synchronized (sizeLocks[idx]) {
            previewStates[idx] = PreviewState.AVAILABLE;
            previewTimestamps[idx] = previewTimestamp;
        }
    }

    /**
     * Marks all previews for this document (in all sizes) as missing, forcing them to be
     * regenerated on next access.
     *
     * @param firstPage Whether to mark previews for the first document. If {@code false} marks
     *            previews for the second document.
     */
    void markPreviewsMissing(boolean firstPage) {
        for (PREVIEW_SIZE size : PREVIEW_SIZE.values()) {
            setPreviewMissing(firstPage, size);
        }
    }

    /**
     * Resets all preview states to unknown. This forces a check of the preview files on the next
     * {@link #resolvePreviewState} call so that newly generated preview files become
     * visible.
     */
    void resetPreviewStates() {
        for (PREVIEW_SIZE size : PREVIEW_SIZE.values()) {
            // Both sides are reset, so files written elsewhere are found on the next check.
            setPreviewUnknown(true, size);
            setPreviewUnknown(false, size);
        }
    }

    private void setPreviewMissing(boolean firstPage, PREVIEW_SIZE size) {
        int idx = getPreviewIndex(firstPage, size);
        synchronized (sizeLocks[idx]) {
            previewStates[idx] = PreviewState.MISSING;
            previewTimestamps[idx] = -1;
        }
    }

    private void setPreviewUnknown(boolean firstPage, PREVIEW_SIZE size) {
        int idx = getPreviewIndex(firstPage, size);
        synchronized (sizeLocks[idx]) {
            previewStates[idx] = PreviewState.UNKNOWN;
            previewTimestamps[idx] = -1;
        }
    }

    private long getPreviewTimestamp(boolean firstPage, PREVIEW_SIZE size) {
        int idx = getPreviewIndex(firstPage, size);
        synchronized (sizeLocks[idx]) {
            return previewTimestamps[idx];
        }
    }

    private boolean resolvePreviewState(boolean firstPage, PREVIEW_SIZE size) {
        int idx = getPreviewIndex(firstPage, size);
        synchronized (sizeLocks[idx]) {
            switch (previewStates[idx]) {
                case AVAILABLE:
                    return true;
                case MISSING:
                    return false;
                default:
                    // UNKNOWN is settled by checking the preview file once. The result is kept, so
                    // later calls do not touch storage.
                    if (getPreviewEntry(firstPage, size).exists()) {
                        setPreviewAvailable(firstPage, size, -1);
                        return true;
                    }
                    setPreviewMissing(firstPage, size);
                    return false;
            }
        }
    }

    /**
     * Blocking wait until a preview for a given size and side has been created. Gives up after a
     * timeout to prevent indefinite deadlock (e.g. if the background generation thread has died
     * without clearing {@code generationPending}).
     * 
     * @param firstPage if {@code true} the preview of the first document is meant, else of Document
     *            two.
     * @param size {@link PREVIEW_SIZE} that needs to finish before this thread can continue
     */
    public void waitForPreview(boolean firstPage, PREVIEW_SIZE size) {
        int idx = getPreviewIndex(firstPage, size);
        Object sizeLock = sizeLocks[idx];
        int maxWaitSeconds = 60;
        synchronized (sizeLock) {
            int retryCount = maxWaitSeconds;
            // The wait gives up after about 60 one-second slices, even if the flag is still set.
            // An interrupt ends the current slice early and still counts as one slice, and the
            // interrupt status is not restored.
            while (generationPending[idx] && retryCount > 0) {
                try {
                    sizeLock.wait(1000L);
                } catch (InterruptedException e) {
                    // ignore
                }
                retryCount--;
            }
        }
    }

    /**
     * Generates the previews of the {@link Document} represented by {@code firstDocument} sized in
     * {@link PREVIEW_SIZE} {@code sizes}. If {@code generate} is true, there is no blocking, and
     * the generation of the preview is done inside of a separate thread. Otherwise, this call
     * only fires a {@link EventType#PREVIEW_GENERATED} event in a separate thread.
     * 
     * @param firstDocument if {@code true} the preview of the first document will be generated, else
     *            of Document two.
     * @param generate generate or only fire the event
     * @param sizes the sizes of the preview.
     * @throws IOException No data for the file accessed
     */
    public synchronized void generatePreviews(boolean firstDocument, boolean generate, PREVIEW_SIZE... sizes) throws IOException {
        if (MaintenanceMode.getState() == MaintenanceMode.IN_PROGRESS) {
            return;  // no server side operation while in maintenance mode
        }
        // Background generation backs off completely while an interactive render request is
        // pending for this document.
        if (hasPendingLocks(firstDocument)) {
            return;
        }

        // When generate is false, only a PREVIEW_GENERATED event for XL is fired, whatever sizes
        // were passed. Nothing is rendered and no flag is set.
        if (!generate) {
            ThreadPool.DEFAULT.startSubThread(() -> {
                persistence.fireEvent(EventType.PREVIEW_GENERATED, new PreviewData(firstDocument, PREVIEW_SIZE.XL));
            }, PdfcSession.createSession((Supplier<PdfcRenderCache>) () -> new PdfcRenderCache(true)));
            return;
        }

        // One stamp is shared by all sizes claimed in this call. clearGenerating later compares
        // against it, so the stamp identifies this generation run.
        long startNanos = System.nanoTime();
        List<PREVIEW_SIZE> pendingSizes = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            // Mark the size as pending unless a generation is already running for it
            int index = getPreviewIndex(firstDocument, sizes[i]);
            synchronized (sizeLocks[index]) {
                // Sizes that already have a generation running are skipped, so two runs never
                // render the same size at once. If every requested size is taken, nothing is
                // started.
                if (!generationPending[index]) {
                    generationPending[index] = true;
                    generationStarted[index] = startNanos;
                    pendingSizes.add(sizes[i]);
                }
            }
        }
        if (pendingSizes.isEmpty()) {
            return;
        }
        // Reset so that a manager cancelled earlier can generate again. A task started after
        // cancelGeneration would otherwise treat every error as an interruption.
        closing = false;
        ThreadPool.DEFAULT.startSubThread(() -> {
            // Acquire per-document render lock to allow parallel rendering of both documents
            ReentrantLock renderLock = renderLocks.get(firstDocument);
            // The render lock is fair, so lockRendering callers and background tasks get it in
            // arrival order. Each document has its own lock, so both sides can render in parallel.
            renderLock.lock();
            // This per-task identity lets cancelGeneration wait until every running task has left
            // the finally block.
            Object taskKey = new Object();
            try {
                try (UserAccountScope userAccountScope = UserAccountScope.create(persistence.getOwnerID())) {
                    try (PdfcSession.DocumentScope scope = PdfcSession.getSession().createScope(firstDocument)) {
                        // Check for pending rendering requests before starting expensive work
                        if (hasPendingLocks(firstDocument)) {
                            clearGenerating(pendingSizes, firstDocument, startNanos);
                            return;
                        }
                        synchronized (activeTasks) {
                            activeTasks.add(taskKey);
                        }
                        PdfSource document = persistence.getDocument(firstDocument);
                        if (document == null) {
                            clearGenerating(pendingSizes, firstDocument, startNanos);
                            return;
                        }
                        {
                            char[] password = persistence.getPassword(firstDocument);
                            if (password != null) {
                                document.setPassword(String.valueOf(password));
                            }
                        }

                        DocumentCache documentCache = PdfcSession.getSession().getDocumentCache();
                        CompareState state = persistence.getCompareState();
                        {
                            // While the compare is running, wait until it provides the first page.
                            // Yield if a rendering request has arrived.
                            int retry = 600;
                            boolean yieldToInteraction = false;
                            while (retry > 0) {
                                if (hasPendingLocks(firstDocument)) {
                                    yieldToInteraction = true;
                                    break;
                                }
                                switch (state.getState()) {
                                    case START:
                                    case COMPARING:
                                    case CANCELING:
                                        // This break only leaves the switch. The break after the
                                        // switch then ends the loop.
                                        if (documentCache.getPageSize(0) != null) {
                                            break;
                                        }
                                        Thread.sleep(100);
                                        retry--;
                                        continue;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (yieldToInteraction) {
                                clearGenerating(pendingSizes, firstDocument, startNanos);
                                return;
                            }
                        }

                        boolean finishedRecommendations = documentCache.getFilterContent("profileRecommendations", ProfileRecommendationData.KEY_VALUES) != null;
                        // Check again if a rendering request has come in
                        if (hasPendingLocks(firstDocument)) {
                            clearGenerating(pendingSizes, firstDocument, startNanos);
                            return;
                        }
                        // The compare might have finished in the meantime and the expected data
                        // might now be available.
                        if (documentCache.getPageSize(0) != null && finishedRecommendations) {
                            pendingSizes.forEach(size -> writePreview(firstDocument, size, getPreviewEntry(firstDocument, size), documentCache));
                            for (PREVIEW_SIZE size : pendingSizes) {
                                clearGenerating(List.of(size), firstDocument, startNanos);
                                persistence.fireEvent(EventType.PREVIEW_GENERATED, new PreviewData(firstDocument, size));
                            }
                            return;
                        }
                        boolean previewWritten = false;
                        // This per-document lock makes reading the document, caching pages, and
                        // writing previews and recommendations run one task at a time. Readers of
                        // this content never see a half-written state.
                        synchronized (syncLocks.get(firstDocument)) {
                            // Re-checked inside the lock because another task may have cached page
                            // 0 and stored the recommendations while this one was waiting.
                            finishedRecommendations = documentCache.getFilterContent("profileRecommendations", ProfileRecommendationData.KEY_VALUES) != null;
                            if (documentCache.getPageSize(0) == null || !finishedRecommendations) {
                                DefaultProfile configuration = persistence.getProfile();
                                if (configuration == null) {
                                    String profileGuid = persistence.getMetaProperty("configuration.guid");
                                    if (profileGuid != null) {
                                        ProfilePersistence prof = ServerPluginManager.getInstance().getSingleInstance(ProfilePersistenceManager.class)
                                                .getProfile(UserManager.getInstance().getCurrentUserAccountID(), GUID.valueOf(profileGuid));
                                        if (prof != null) {
                                            configuration = prof.getProfile();
                                        }
                                    }
                                }
                                if (configuration == null) {
                                    configuration = new DefaultProfile();
                                }
                                List<DocumentPreAnalyze> preAnalyzers = createPreAnalyzers(configuration);
                                ProfileRecommendationAnalyzer recommendationAnalyzer = new ProfileRecommendationAnalyzer(configuration);
                                // An analyzer without filters has nothing to recommend, so
                                // recommendations count as finished from the start.
                                finishedRecommendations = !recommendationAnalyzer.hasFilters();
                                boolean keepPages = true;
                                if (hasPendingLocks(firstDocument)) {
                                    // Returning here still runs the outer finally block, which
                                    // clears the pending flags, releases the render lock and
                                    // removes the task key.
                                    return;
                                }
                                try (Document doc = DocumentReader.getInstance().readDocument(document)) {
                                    EnumerationProgress<Page> pages = doc.getPages(null, 0, -1);
                                    while (pages.hasMoreElements()) {
                                        if (Thread.currentThread().isInterrupted() || hasPendingLocks(firstDocument)) {
                                            return;
                                        }
                                        Page page = pages.nextElement();
                                        if (page == null) {
                                            continue;
                                        }
                                        int pageIndex = page.getPageIndex();
                                        // Once cachePage reports that caching is paused, this task
                                        // stops caching for the rest of its pages, even if caching
                                        // is resumed later.
                                        if (keepPages) {
                                            keepPages = cachePage(documentCache, page, firstDocument);
                                        }
                                        // The preview is written as soon as page 0 is in the
                                        // cache. Reading continues afterwards only to feed the
                                        // pre-analyzers and the recommendation analyzer.
                                        if (pageIndex == 0 && documentCache.getPageSize(0) != null) {
                                            storePreviews(pendingSizes, firstDocument, documentCache, false, startNanos);
                                            previewWritten = true;
                                        }
                                        if (Thread.currentThread().isInterrupted() || hasPendingLocks(firstDocument)) {
                                            return;
                                        }
                                        // Analyzers that report themselves finished are removed,
                                        // so they are not given further pages.
                                        for (Iterator<DocumentPreAnalyze> iterator = preAnalyzers.iterator(); iterator.hasNext();) {
                                            DocumentPreAnalyze analyze = iterator.next();
                                            analyze.analyze(page, firstDocument, pages.hasMoreElements());
                                            if (analyze.isFinished()) {
                                                iterator.remove();
                                            }
                                        }
                                        Map<PDFCProperty<?>, String> recommendations = recommendationAnalyzer.analyze(page, firstDocument);
                                        // Only the first non-null result is stored, and
                                        // RECOMMENDATION_READY is fired once.
                                        if (!finishedRecommendations && recommendations != null) {
                                            storeRecommendations(firstDocument, recommendations);
                                            finishedRecommendations = true;
                                            persistence.fireEvent(EventType.RECOMMENDATION_READY, firstDocument);
                                        }
                                        if (Thread.currentThread().isInterrupted() || hasPendingLocks(firstDocument)) {
                                            return;
                                        }
                                    }
                                    // If no page produced recommendations, the analyzer's final
                                    // result is stored after the last page, so recommendations are
                                    // always stored once reading ends normally.
                                    if (!finishedRecommendations) {
                                        Map<PDFCProperty<?>, String> finish = recommendationAnalyzer.finish(firstDocument);
                                        storeRecommendations(firstDocument, finish);
                                        finishedRecommendations = true;
                                        persistence.fireEvent(EventType.RECOMMENDATION_READY, firstDocument);
                                    }
                                } catch (Throwable e) { // NOSONAR code error may thrown even if cancelled
                                    // A PasswordException is rethrown so the outer handler can
                                    // mark the document as password-protected, instead of writing
                                    // a fallback image.
                                    if (e instanceof PasswordException) {
                                        throw (PasswordException) e;
                                    }
                                    // Errors are only logged and answered with a fallback preview
                                    // when the task is neither being cancelled nor yielding. The
                                    // broken-image fallback is used only when page 0 has no size
                                    // in the cache.
                                    if (!isInterruption(e) && !hasPendingLocks(firstDocument)) {
                                        PDFCCore.LOGGER_CORE.error(e);
                                        if (!previewWritten) {
                                            boolean hasPageSize = false;
                                            try {
                                                hasPageSize = documentCache.getPageSize(0) != null;
                                            } catch (IOException ex) {
                                                // no page size available, write the fallback image
                                            }
                                            storePreviews(pendingSizes, firstDocument, documentCache, !hasPageSize, startNanos);
                                            previewWritten = true;
                                        }
                                    }
                                }
                            }
                        }
                        // Reached when the lock-protected branch was skipped or wrote nothing. If
                        // page 0 is cached by now, the preview is written from the cache.
                        // Otherwise the pending flags are dropped so waiters are released.
                        if (documentCache.getPageSize(0) != null && !previewWritten) {
                            storePreviews(pendingSizes, firstDocument, documentCache, false, startNanos);
                        } else if (!previewWritten) {
                            clearGenerating(pendingSizes, firstDocument, startNanos);
                        }
                    }
                }
            } catch (PasswordException e) {
                // Password errors are not reported once the manager is closed or cancelled, or
                // while a rendering request is waiting for this document.
                if (!closed && !isInterruption(e) && !hasPendingLocks(firstDocument)) {
                    try {
                        persistence.markPasswordRequired(firstDocument);
                        persistence.fireEvent(EventType.DOCUMENT_CHANGED, firstDocument);
                    } catch (Exception ex) {
                        if (!isInterruption(ex)) {
                            PDFCCore.LOGGER_CORE.error(ex);
                        }
                    }
                }
            } catch (Throwable e) { // NOSONAR code error may thrown even if cancelled
                if (!isInterruption(e) && !hasPendingLocks(firstDocument)) {
                    PDFCCore.LOGGER_CORE.error(e);
                }
            } finally {
                clearGenerating(pendingSizes, firstDocument, startNanos);
                renderLock.unlock();
                synchronized (activeTasks) {
                    activeTasks.remove(taskKey);
                    activeTasks.notifyAll();
                }
                // The password flag is reset to "false" after every run unless it already reads
                // "true". A required password set by markPasswordRequired survives.
                if (!closed) {
                    try {
                        String propertyName = firstDocument ? "first.passwordrequired" : "second.passwordrequired";
                        if (!"true".equals(persistence.getMetaProperty(propertyName))) {
                            // Reset the flag unless a password is required
                            persistence.setMetaProperty(propertyName, Boolean.FALSE.toString());
                        }
                    } catch (IOException e) {
                        if (!isInterruption(e)) {
                            PDFCCore.LOGGER_CORE.error(e);
                        }
                    }
                }
            }
        }, persistence.getSession());
    }

    /**
     * Pauses page caching. While paused, {@link #cachePage} caches nothing and returns
     * {@code false}.
     */
    void pausePageCaching() {
        synchronized (pageLock) {
            pageCachingPaused = true;
        }
    }

    /**
     * Re-enables page caching.
     */
    void resumePageCaching() {
        synchronized (pageLock) {
            pageCachingPaused = false;
        }
    }

    /**
     * Caches a {@link Page} if it is not already cached for this document. Uses {@link #pageLock}
     * to ensure only one task caches pages at a time. Also stores annotations for the first page.
     *
     * @param documentCache the document cache (already in the correct session context)
     * @param page the page to cache
     * @param firstDocument {@code true} for the first document
     * @return {@code true} if page caching is still active, {@code false} if it was paused
     */
    private boolean cachePage(@Nonnull DocumentCache documentCache, @Nonnull Page page, boolean firstDocument) {
        synchronized (pageLock) {
            // While paused, nothing is cached, and false tells the caller to stop caching for the
            // rest of its run.
            if (pageCachingPaused) {
                return false;
            }
            int pageIndex = page.getPageIndex();
            // Pages that are already cached are left as they are. Annotations are stored only when
            // page 0 is cached here for the first time.
            if (!documentCache.hasPage(pageIndex, false)) {
                documentCache.putPage(page, false);
                if (pageIndex == 0) {
                    storeAnnotations(page, PdfcSession.getSession().getStoreMap(), firstDocument);
                }
            }
            return true;
        }
    }

    private void storePreviews(@Nonnull List<PREVIEW_SIZE> sizes, boolean firstDocument, @Nonnull DocumentCache previewCache, boolean isFallbacked, long generationStamp) {
        // With a null argument, isInterruption only checks the closing and closed flags and the
        // thread's interrupt status.
        if (isInterruption(null) || hasPendingLocks(firstDocument)) {
            clearGenerating(sizes, firstDocument, generationStamp);
            return;
        }
        for (PREVIEW_SIZE size : sizes) {
            if (isFallbacked) {
                writeFallbackPreview(firstDocument, size, getPreviewEntry(firstDocument, size));
            } else {
                writePreview(firstDocument, size, getPreviewEntry(firstDocument, size), previewCache);
            }
            // Each size is cleared and announced as soon as it is written. Waiters for S can
            // proceed before XL is finished.
            clearGenerating(List.of(size), firstDocument, generationStamp);
            persistence.fireEvent(EventType.PREVIEW_GENERATED, new PreviewData(firstDocument, size));
        }
    }

    /**
     * Stores the profile recommendations in the document cache.
     *
     * @param firstDocument {@code true} for the first document
     * @param recommendations the recommended profile values
     */
    private void storeRecommendations(boolean firstDocument, @Nonnull Map<PDFCProperty<?>, String> recommendations) {
        DocumentCache documentCache = PdfcSession.getSession().getDocumentCache(firstDocument);
        documentCache.putFilterData("profileRecommendations", ProfileRecommendationData.KEY_VALUES, ProfileRecommendationData.fromProfileValues(recommendations));
    }

    private void storeAnnotations(Page page, PdfcRenderCache cache, boolean firstDocument) {
        IProfile profile = new DefaultProfile();
        // This profile carries an empty COMPARE_TYPES value. The filter is used here only to
        // collect the highlights of page 0.
        profile.putValue(PDFCProperty.COMPARE_TYPES, "");
        ConvertFilter filter = new ConvertFilter(profile, cache);
        filter.sortOrFilterPage(0, page.getElementList().getListOfVisibleElements(), true, null);
        List<AnnotationHighlight> highlights = filter.getHighlightProvider().getPageHighlights(0, firstDocument);
        Annotations annotations = new Annotations(highlights);
        DocumentCache documentCache = cache.get(firstDocument);
        documentCache.putData(annotationsKey, annotations);
    }

    /**
     * Writes an error image in {@link PREVIEW_SIZE} {@code size} and saves it under the path
     * specified by the {@link PersistenceEntry} {@code target}
     * 
     * @param firstDocument if {@code true} use the first document, else Document two.
     * @param size error image will be sized in this {@link PREVIEW_SIZE}
     * @param target {@link PersistenceEntry} that points the preview's location
     */
    private void writeFallbackPreview(boolean firstDocument, PREVIEW_SIZE size, PersistenceEntry target) {
        if (isInterruption(null)) {
            return;
        }
        // The broken image is only written when no preview is known to exist, or the target is
        // empty. Existing preview content is never replaced by it.
        if (!isPreviewAvailable(firstDocument, size) || target.size() == 0) { // never overwrite content with another content
            try (InputStream broken = getClass().getResourceAsStream("sadbroken.png");
                    OutputStream out = getEncryptedEntry(target, firstDocument).getOutputStream()) {
                IOFunctions.copyData(broken, out);
                setPreviewAvailable(firstDocument, size, System.currentTimeMillis());
            } catch (IOException e) {
                if (!isInterruption(e)) {
                    PDFCCore.LOGGER_CORE.error(e);
                }
            }
        }
    }

    /**
     * Clears the pending generation flag for the given sizes, but only if the current generation
     * timestamp matches the expected one. This prevents a canceled background task from clearing
     * flags set by a new generation that was started concurrently.
     *
     * @param sizes the preview sizes to clear
     * @param firstDocument If {@code true} the first document, else Document two
     * @param expectedStartNanos the nanosecond timestamp of the generation to clear
     */
    private void clearGenerating(@Nonnull List<PREVIEW_SIZE> sizes, boolean firstDocument, long expectedStartNanos) {
        for (PREVIEW_SIZE size : sizes) {
            int index = getPreviewIndex(firstDocument, size);
            synchronized (sizeLocks[index]) {
                // Only the task whose start stamp is still recorded may clear the flag. A newer
                // generatePreviews call overwrites the stamp, so an older task finishing late
                // leaves the newer pending flag alone. notifyAll wakes threads blocked in
                // waitForPreview on this size.
                if (generationStarted[index] == expectedStartNanos) {
                    generationPending[index] = false;
                    generationStarted[index] = 0;
                    sizeLocks[index].notifyAll();
                }
            }
        }
    }

    /**
     * Renders the first page in {@link PREVIEW_SIZE} {@code size} and writes it as JPEG at a
     * location given by {@link PersistenceEntry} {@code target}
     * 
     * @param firstDocument If {@code true} use the first document, else Document two.
     * @param size the {@link PREVIEW_SIZE} that will be produced
     * @param target {@link PersistenceEntry} that points to the designated location of the preview
     * @param documentCache the preview data to create the preview from
     */
    private void writePreview(boolean firstDocument, PREVIEW_SIZE size, PersistenceEntry target, DocumentCache documentCache) {
        BufferedImage toWrite = documentCache.getPageImage(0, size.getScale(), size.getScale(), (GraphicsFilter) null, false);
        Settings settings = persistence.getSettings();
        // Annotations are painted onto the page image only when the ANNOTATION filter is enabled
        // and page 0 has at least one annotation stored.
        if (settings.isEnabled(Settings.FILTER.forKey("ANNOTATION"))) {
            Annotations annotations = (Annotations) documentCache.getCacheContent(annotationsKey);
            if (annotations != null && annotations.getAnnotations() != null && !annotations.getAnnotations().isEmpty()) {
                Graphics2D g = (Graphics2D) toWrite.getGraphics();
                PdfcRenderCache cache = PdfcSession.getSession().getStoreMap();

                Dimension pageSize;
                try {
                    pageSize = documentCache.getPageSize(0);
                } catch (IOException e) { // should not happen
                    // With no page size, the highlights are painted against an empty rectangle.
                    pageSize = new Dimension();
                }
                HighlightPainter highlightPainter = new HighlightPainter(settings);
                highlightPainter.drawHighlights(g, size.getScale(), 0, new Rectangle(pageSize), annotations.getAnnotations(), cache, true, firstDocument);
            }
        }
        // The JPEG is encoded fully in memory first, so a failing encode leaves no partial file
        // behind. The target is only written if the root folder still exists.
        FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        MemoryCacheImageOutputStream imageOut = new MemoryCacheImageOutputStream(buffer);
        writer.setOutput(imageOut);
        JPEGImageWriteParam jpegParam = new JPEGImageWriteParam(null);
        if (jpegParam.canWriteCompressed()) {
            jpegParam.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT); // configure compression
            // Explicit JPEG quality of 0.85, applied only if the writer supports compression.
            jpegParam.setCompressionQuality(0.85f);
        }
        if (jpegParam.canWriteProgressive()) {
            jpegParam.setProgressiveMode(JPEGImageWriteParam.MODE_COPY_FROM_METADATA);
        }
        try {
            try {
                writer.write(null, new IIOImage(toWrite, null, null), jpegParam);
            } finally {
                writer.dispose();
                imageOut.close();
            }
            // only write if the folder still exists
            boolean saved = false;
            if (rootFolder.exists()) {
                try (OutputStream out = getEncryptedEntry(target, firstDocument).getOutputStream()) {
                    buffer.writeTo(out);
                    out.flush();
                    saved = true;
                }
            }
            // The state changes only after a successful write. A vanished folder leaves the state
            // untouched.
            if (saved) {
                setPreviewAvailable(firstDocument, size, System.currentTimeMillis());
            }
        } catch (IOException e) {
            // Image can't be written -> Fallback Image
            writeFallbackPreview(firstDocument, size, target);
        }
    }

    @Override
    public void close() throws IOException {
        // Setting both flags first makes running tasks treat any error as an interruption. Each
        // wait can take up to about 60 s, once per size and side.
        closed = true;
        closing = true;
        for (PREVIEW_SIZE size : PREVIEW_SIZE.values()) {
            waitForPreview(true, size);
            waitForPreview(false, size);
        }
    }

    /**
     * Returns an id for caching the preview: the timestamp of the preview if it is available,
     * otherwise the id property of the document.
     * 
     * @param firstDocument if {@code true} the first document is meant, otherwise the second
     * @param size size of the preview to get id of
     * @return the preview timestamp, the document id or {@code null}
     */
    public @Nullable String getPreviewId(boolean firstDocument, PREVIEW_SIZE size) {
        if (resolvePreviewState(firstDocument, size)) {
            long lastModified = getPreviewTimestamp(firstDocument, size);
            // A negative timestamp means unknown. The file's last-modified time is read once and
            // cached for later calls.
            if (lastModified < 0) {
                lastModified = getPreviewEntry(firstDocument, size).lastModified();
                setPreviewAvailable(firstDocument, size, lastModified);
            }
            return Long.toString(lastModified);
        }
        // Without an available preview, the document's id property is used, which may be null.
        return persistence.getMetaProperty(firstDocument ? "first.id" : "second.id");
    }

    /**
     * Cancels the running preview generation and waits up to 10 seconds for the tasks to end.
     */
    public void cancelGeneration() {
        closing = true;
        // Without a session there are no tasks to cancel, so only the pending flags are dropped.
        if (!persistence.hasSession()) {
            for (int i = 0; i < generationPending.length; i++) {
                generationPending[i] = false;
            }
            return;
        }
        try {
            ThreadPool.DEFAULT.cancel(persistence.getSession());
            // Wait for all background tasks to actually finish before clearing generationPending.
            synchronized (activeTasks) {
                // The wait for running tasks is capped at 10 s in total. An interrupt ends it
                // early.
                long deadline = System.currentTimeMillis() + 10000L;
                while (!activeTasks.isEmpty()) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    try {
                        activeTasks.wait(remaining);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // The flags are cleared even if tasks are still running after the timeout.
            for (int i = 0; i < generationPending.length; i++) {
                generationPending[i] = false;
            }
        } catch (IOException ignore) {
            // ignore
        }
    }

    private boolean isInterruption(@Nullable Throwable t) {
        // While closing or closed, or on an interrupted thread, any error counts as an
        // interruption and is not logged.
        if (closing || closed || Thread.currentThread().isInterrupted()) {
            return true;
        }
        if (t instanceof InterruptedException) {
            return true;
        }
        // also treat other exception types named like an InterruptedException as interruption
        if (t != null && t.getClass().getName().endsWith("InterruptedException")) {
            return true;
        }
        // The cause chain is walked, so a wrapped InterruptedException is also recognised.
        Throwable current = t;
        while (current != null) {
            if (current instanceof InterruptedException) {
                return true;
            }
            current = current.getCause();
        }

        return false;
    }

    /**
     * @param profile the configuration
     * @return list of pre-analyzers
     */
    private @Nonnull List<DocumentPreAnalyze> createPreAnalyzers(IProfile profile) {
        // Only analyzers that run in prefetch and are not already finished take part in the page
        // loop.
        List<DocumentPreAnalyze> list = PluginManager.get(DocumentPreAnalyzeFactory.class).stream().map(factory -> factory.createAnalyzer(profile)).filter(analyze -> analyze.isRunInPrefetch() && !analyze.isFinished())
                .collect(Collectors.toList());
        return list;
    }

    /**
     * Converts Document, Size and Left/Right into an index
     *
     * @param firstPage if {@code true} referring to a {@link Document} representing the left side,
     *            if false one representing the right side
     * @param size the size representation of the preview in {@link PREVIEW_SIZE}
     * @return the corresponding key for {@link #sizeLocks} and {@link #generationPending}
     */
    private int getPreviewIndex(boolean firstPage, PREVIEW_SIZE size) {
        // The first document uses indexes 0 to n-1 and the second uses n to 2n-1, where n is the
        // number of PREVIEW_SIZE values. This is why every per-size array is sized n * 2. For
        // example, with n = 4, the second document's size of ordinal 1 maps to index 5.
        return size.ordinal() + (firstPage ? 0 : PREVIEW_SIZE.values().length);
    }

    /**
     * UNKNOWN means the preview file has not been checked yet. MISSING and AVAILABLE are cached
     * results.
     */
    private enum PreviewState {
        UNKNOWN,
        MISSING,
        AVAILABLE
    }

    /**
     * Returns the encrypted view of the given entry for the given document.
     */
    private PersistenceEntry getEncryptedEntry(PersistenceEntry resolve, boolean firstDocument) {
        // The stored preview is read and written through this crypto view, keyed by the owner and
        // the document's key.
        return resolve.getCryptoInstance(persistence.getOwnerIdChars(), persistence.getDocumentKey(firstDocument));
    }

    @JsonData
    public static class Annotations implements InetSerializable<Annotations, AnnotationsSerializer> {

        @Nullable
        private List<AnnotationHighlight> annotations;

        /**
         * @param annotations the annotations
         */
        public Annotations(List<AnnotationHighlight> annotations) {
            this.annotations = annotations;
        }

        /**
         * A no-argument constructor, alongside the list constructor, for reading the type back
         * from its binary form.
         */
        public Annotations() {
        }

        public List<AnnotationHighlight> getAnnotations() {
            return annotations;
        }

        @Override
        public AnnotationsSerializer getSerializer() {
            return new AnnotationsSerializer();
        }
    }

    @JsonData
    public static class AnnotationsSerializer implements InetSerializer<Annotations, AnnotationsSerializer> {

        @Override
        public void write(OutputStream stream, Annotations value) throws IOException {
            // Annotations are stored in the binary form produced by Bon and read back the same
            // way.
            Bon bon = new Bon();
            bon.toBinary(value, stream);
        }

        @Override
        public Annotations read(InputStream stream) throws IOException {
            Bon bon = new Bon();
            return bon.fromBinary(stream, Annotations.class);
        }

    }

}
