/*
 * Plugs the Python table transformer into table detection. buildTableModels sends the bounds of a
 * page's elements to a TableTransformerProcess and waits for the detected table rectangles. It
 * then turns each rectangle into a TableModel by detecting rows, columns and ruling lines among
 * the page elements. Detected rectangles are cached per page in the session's document cache, so a
 * page whose element bounds are unchanged is rebuilt from the cache without calling the process
 * again. checkLibraries runs a PythonDependencyChecker whose callback updates available,
 * errorMessage and libsMissing; isActive uses available to decide whether to (re)start the
 * process, so a failed check or start disables the builder.
 */
package com.inet.pdfc.filter.baselinetable.tatr;

import com.inet.cache.PersistenceKey;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModel;
import com.inet.pdfc.filter.baselinetable.model.scan.TableRegistry;
import com.inet.pdfc.filter.baselinetable.model.scan.score.RulingLineScore;
import com.inet.pdfc.filter.baselinetable.tatr.TableTransformerProcess.TableData;
import com.inet.pdfc.filter.baselinetable.tatr.TableTransformerProcess.TableDataContainer;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TableModelBuilder} implementation that uses the table transformer (TATR) running in a Python process to
 * detect tables.
 */
public class TatrTableModelBuilder implements TableModelBuilder {

  /**
   * The status if currently a check or installation is running.
   */
  public enum BuilderStatus {
    /**
     * No check is currently running
     */
    none,
    /**
     * A check is currently running
     */
    checking,
    /**
     * An installation of libraries is currently running
     */
    installing
  }

  /**
   * The configuration key to activate this builder.
   */
  @Nonnull
  public static final ConfigKey CONFIG_KEY = new ConfigKey("builder.table.tatr", "false", Boolean.class);

  @Nonnull
  private TableTransformerProcess process;

  /**
   * Starts true so the builder is tried before any check; it is cleared by a failed library check
   * or process start and set again only by a successful check.
   */
  private boolean available = true;

  /**
   * The value -1 lets the first status query run a check at once.
   */
  private long lastCheckTime = -1;

  @Nonnull
  private BuilderStatus status = BuilderStatus.none;

  private String errorMessage = null;

  /** The status of the last check */
  private boolean libsMissing;

  /**
   * @param process the table transformer process
   */
  public TatrTableModelBuilder(@Nonnull TableTransformerProcess process) {
    this.process = process;
  }

  @Override
  public @Nonnull String getExtensionName() {
    return "tatr";
  }

  @Override
  public @Nullable String getStatus() {
    return checkLibraries(true);
  }

  @SuppressWarnings("null")
  @Nonnull
  public BuilderStatus getBuilderStatus() {
    return status;
  }

  @SuppressWarnings("null")
  public @Nullable String checkLibraries(boolean runningCheck) {
    if (process.isRunning()) {
      return null;
    }
    if (status != BuilderStatus.none) {
      return BaselineTablePlugin.MSG.getMsg("tatr.check." + status);
    }
    if (!runningCheck || lastCheckTime + 10_000 < System.currentTimeMillis()) {
      status = runningCheck ? BuilderStatus.checking : BuilderStatus.installing;
      PythonDependencyChecker runner = new PythonDependencyChecker();
      // The lambda parameter shadows the process field; it is the checker.
      runner.setCallback(process -> {
        available = process.getLibsReady() == Boolean.TRUE;
        errorMessage = process.getMessage();
        libsMissing = process.getLibsMissing() == Boolean.TRUE;
      });

      try {
        lastCheckTime = System.currentTimeMillis();
        runner.runCheck(runningCheck);
      } catch (Exception e) {
        lastCheckTime = System.currentTimeMillis();
        available = false;
        errorMessage = StringFunctions.getUserFriendlyErrorMessage(e);
      } finally {
        status = BuilderStatus.none;
      }
    }
    return errorMessage;
  }

  /**
   * @return {@code true} if libraries were missing on the last check.
   */
  public boolean getLibsMissing() {
    return libsMissing;
  }

  @SuppressWarnings("null")
  @Override
  public ConfigKey getConfigKey() {
    return CONFIG_KEY;
  }

  @Override
  public boolean isActive(@Nonnull IProfile profile) {
    // use active in config
    if (!isActiveInConfig()) {
      return false;
    }
    // check config
    boolean active = profile.getBool(BaselineTablePlugin.TABLE_USE_TATR) && available;
    // A new process is created whenever the old one is not running, so a stopped process is
    // replaced on the next activity query.
    if (active && !process.isRunning() && available) {
      // (re-)start the process
      process = new TableTransformerProcess();
      try {
        process.start2();
      } catch (Exception e) {
        PDFCCore.LOGGER_CORE.error(e);
        available = false;
        active = false;
        errorMessage = StringFunctions.getUserFriendlyErrorMessage(e);
      }
    }
    return active;
  }

  @SuppressWarnings("null")
  @Override
  public boolean isActiveInConfig() {
    return Boolean.parseBoolean(ConfigurationManager.getInstance().getCurrent().get(getConfigKey()));
  }

  @Override
  public void setActiveInConfig(boolean active) {
    ConfigurationManager.getInstance().getCurrent().put(CONFIG_KEY, Boolean.toString(active));
  }

  @SuppressWarnings({ "hiding", "null" })
  @Override
  public @Nullable List<@Nonnull TableModel> buildTableModels(int pageIndex, boolean first,
      @Nonnull List<@Nonnull DrawableElement> elements, @Nonnull Dimension pageDimension, @Nonnull TableRegistry tableRegistry) {
    String id = "tatr" + pageIndex;
    PersistenceKey key = PersistenceKey.create(id);
    DocumentCache documentcache = PdfcSession.getSession().getDocumentCache();
    // Cached data counts only if the joined element bounds equal the bounds stored with it; for
    // example, a page whose elements moved or changed falls through to a fresh detection.
    if (documentcache.getFilterContent("tatr", key) instanceof TableTransformerProcess.TableDataContainer container) {
      Rectangle rect = LocationUtils.getJoinedBounds(elements).getBounds();
      if (rect.equals(container.getBounds())) {
        return toTableModels(container.getTables(), elements, rect);
      }
      // A mismatch on the first page drops all cached TATR data of the document, not just this
      // page's entry.
      if (pageIndex == 0) {
        documentcache.clearFilterData("tatr");
      }
    }
    if (process != null && !elements.isEmpty()) {
      try {
        AtomicReference<List<TableData>> result = new AtomicReference<>();
        Object wait = new Object();

        Rectangle region = LocationUtils.getJoinedBounds(elements).getBounds();
        if (region == null) {
          return null;
        }
        // Clips the region to the page, writing the result back into region.
        Rectangle.intersect(region, new Rectangle(pageDimension), region);

        TableResultCallback callback = new TableResultCallback() {
          @Override
          public void onTablesDetected(int pageIndex, boolean first, List<TableData> tables) {
            result.set(tables);
            synchronized (wait) {
              wait.notifyAll();
            }
          }
        };
        process.requestTableDetection(pageIndex, first, region, callback);
        // The result is checked again under the lock so a notify between the first check and
        // wait() is not lost; the wait gives up after 10 minutes and leaves result null.
        if (result.get() == null) {
          synchronized (wait) {
            if (result.get() == null) {
              wait.wait(10 * 60 * 1000);
            }
          }
        }
        List<TableData> tables = result.get();
        // A null result is cached as well, so a later call through the cache path also returns
        // null for that page.
        documentcache.putFilterData("tatr", key, new TableDataContainer(tables, region));
        if (tables == null) {
          return null;
        }
        // keeps the callback reachable while waiting, it is only weakly referenced by the process
        callback.hashCode();
        @SuppressWarnings("resource")
        ElementSearch search = new ElementSearch(region);
        search.addAll(elements);
        List<TableModel> models = new ArrayList<>();
        for (TableData table : tables) {
          // TATR coordinates are relative to the region's origin; for example, a table at x 10 in
          // a region starting at x 50 lands at x 60 on the page.
          Rectangle2D.Double tableRegion =
              new Rectangle2D.Double(table.getX() + region.getX(), table.getY() + region.getY(), table.getWidth(), table.getHeight());
          TablePropertiesDetector.DetectionResult result2 = new TablePropertiesDetector().detectRowsAndColumns(tableRegion, search);
          @SuppressWarnings("resource")
          RulingLineScore feature = new RulingLineScore(result2.getRulingLines(), table.getScore());
          TableModel model = new TableModel(result2.getRows(), result2.getColumns(), search, feature);
          tableRegistry.register(null, model);
          models.add(model);
        }
        return models;
      } catch (IOException e) {
        PDFCCore.LOGGER_CORE.error(e);
      } catch (InterruptedException e) {
        // ignore
      }
    }
    return null;
  }

  /**
   * Creates the table models from cached table data.
   *
   * @param tables the cached tables
   * @param elements the elements of the page
   * @param region the region the tables were detected in
   * @return the table models or {@code null} if there are no tables
   */
  @SuppressWarnings("hiding")
  private @Nullable List<@Nonnull TableModel> toTableModels(List<TableData> tables,
      @Nonnull List<@Nonnull DrawableElement> elements, @Nonnull Rectangle region) {
    // An empty cached list yields null here, whereas a fresh detection with no tables returns an
    // empty list.
    if (tables == null || tables.isEmpty()) {
      return null;
    }
    ElementSearch search = new ElementSearch(region);
    search.addAll(elements);
    List<TableModel> models = new ArrayList<>();
    for (TableData table : tables) {
      Rectangle2D.Double tableRegion =
          new Rectangle2D.Double(table.getX() + region.getX(), table.getY() + region.getY(), table.getWidth(), table.getHeight());
      TablePropertiesDetector.DetectionResult result2 = new TablePropertiesDetector().detectRowsAndColumns(tableRegion, search);
      @SuppressWarnings("resource")
      RulingLineScore feature = new RulingLineScore(result2.getRulingLines(), table.getScore());
      TableModel model = new TableModel(result2.getRows(), result2.getColumns(), search, feature);
      // Unlike the fresh detection path, these models are not registered with a table registry.
      models.add(model);
    }
    return models;
  }

}
