package com.inet.pdfc.normalizers.chart;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.normalizers.Normalizer2;
import com.inet.pdfc.results.IPageResult;
import com.sun.pdfview.PDFPage;

import inet.elements.DrawableElement;
import inet.elements.IPDFClip;
import inet.elements.PDFShape;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Removes charts from pdf pages.
 * <p>
 * This Normalizer works on a PDF page and identifies charts made of shapes on it. It works in various stages:
 * <ol>
 *   <li>It identifies the PDFClip regions whose shape density reaches a threshold</li>
 *   <li>It marks all elements within the vertical range of such a region as part of a chart</li>
 *   <li>It removes all marked elements and all clip shapes from the page</li>
 * </ol>
 */
public class ChartNormalizer implements Normalizer2 {

  /**
   * This logger's name does not follow the class name.
   */
  private final static Logger LOG = Logger.getLogger( "ChartDetector" );

  private IConfiguration config;

  public ChartNormalizer() {
  }

  @Override
  public void normalizePages( PDFPage page1, PDFPage page2, IConfiguration config ) {
    // The config is kept in a field because collectChart reads the removal margin from it, so this
    // assignment must come before removeChartElements.
    this.config = config;
    ArrayList<DrawableElement> page1Elements = page1.getAttachedList().getListOfVisibleElements();
    ArrayList<DrawableElement> page2Elements = page2.getAttachedList().getListOfVisibleElements();

    double threshold = config.getDouble( PDFCProperty.CHART_DENSITY_THRESHOLD );

    removeChartElements( page1Elements, page1.getAttachedList().getClips(), threshold );
    removeChartElements( page2Elements, page2.getAttachedList().getClips(), threshold );

  }

  @Override
  public void normalizeResult( IPageResult result, IConfiguration config ) {

  }

  /**
   * Mutates both inputs. Chart elements leave the page list and every clip's list, and clip shapes
   * leave the page list even when no chart is found.
   */
  private void removeChartElements( ArrayList<DrawableElement> allElements, List<IPDFClip> allClips, double threshold ) {
    final List<DrawableElement> chartElements = new ArrayList<DrawableElement>();
    final List<Rectangle> areasToClear = new ArrayList<Rectangle>();

    for( IPDFClip clip : allClips ) {
      double density = computeDensity( clip );
      if( density >= threshold ) {
        collectChart( chartElements, areasToClear, clip );
        Logger.getLogger( getClass().getName() ).info( "Removing chart area: " + clip );
      }
    }
    /* collect all elements that are within chart and clip regions */
    for( DrawableElement curElement : allElements ) {

      for( Rectangle curArea : areasToClear ) {
        // only elements within the vertical range of an area are collected
        if( curArea.contains( curArea.getX() + curArea.getWidth() / 2, curElement.getY() ) ) {
          // Elements of a detected clip are already in the list, so this check keeps each element
          // in it at most once.
          if( !chartElements.contains( curElement ) ) {
            chartElements.add( curElement );
          }
          // One matching area is enough; the remaining areas are not tested for this element.
          break;
        }
      }
    }

    // Removes chart elements from every clip, not only the detected one, so no clip keeps a
    // reference to a removed element.
    for( IPDFClip clip : allClips ) {
      for( DrawableElement chartElement : chartElements ) {
        if( clip.getElements().contains( chartElement ) ) {
          clip.getElements().remove( chartElement );
        }
      }
    }

    // Walks backwards so that removing an entry never moves an unvisited entry into an index
    // already passed.
    for( int i = (allElements.size() - 1); i >= 0; i-- ) {
      DrawableElement curElement = allElements.get( i );
      if( chartElements.contains( curElement ) || ((curElement instanceof PDFShape) && ((PDFShape)curElement).getIsClip() )) {
        allElements.remove( curElement );
      }
    }
  }

  /**
   * Returns 0 for a clip without bounds, which only passes a threshold of 0 or below.
   */
  private double computeDensity( IPDFClip clip ) {
    Rectangle2D clipRegion = clip.getBounds();
    if( clipRegion == null ) {
      return 0;
    }

    double shapeCount = 0;
    for( DrawableElement ele : clip.getElements() ) {
      if( ele instanceof PDFShape ) {
        shapeCount += ((PDFShape)ele).getShapeSegments().size();
      }
    }

    // The result is the segment count cubed over the clip area. For example, 20 segments in a 100
    // x 40 region give 8000 / 4000 = 2.0. A zero-area region yields Infinity, which passes any
    // threshold; with no segments it yields NaN, which passes none.
    return shapeCount * shapeCount / (clipRegion.getWidth() * clipRegion.getHeight()) * shapeCount;
  }

  /**
   * Collects a chart for removal.
   * @param elements Elements that should be removed
   * @param areas areas that should be cleared from elements
   * @param clip the clip area that contains the chart
   */
  private void collectChart(List<DrawableElement> elements, List<Rectangle> areas, IPDFClip clip) {
    elements.addAll( clip.getElements() );
    Rectangle2D clipRegion = clip.getBounds();
    if( clipRegion == null ) {
      return;
    }
    // The integer rectangle fully enclosing the clip region.
    Rectangle aabb = clipRegion.getBounds();
    // Grows the top and bottom each by margin times height; the x extent is unchanged. For
    // example, height 100 and margin 0.1 grow 10 on each side, giving height 120. The cast
    // truncates.
    aabb.grow( 0, (int) (config.getDouble( PDFCProperty.CHART_REMOVAL_MARGIN ) * aabb.getHeight()) );
    areas.add( aabb );
    LOG.debug( "Chart detected at " + clipRegion.getBounds() + ". Removing " + elements.size() + " shapes." );

  }

  /**
   * Utility method to check that the current thread is not running within a swing background task
   * @return true if no InetSwingWorker.doInBackground frame is on the current stack
   */
  public static boolean notInBackgroundTask() {
    // The pattern is matched against the whole toString() of each stack frame.
    StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
    char[] pattern = new char[] {'.', '*', 'I', 'n', 'e', 't', 'S', 'w', 'i', 'n', 'g','W','o','r','k','e','r','\\','.','d','o','I','n','B','a','c','k','g','r','o','u','n','d','.','*' };
    for( StackTraceElement element : stackElements ) {
      if( element.toString().matches( new String( pattern ) ) ) {
        return false;
      }
    }
    return true;
  }

}
