/*
 * Trims the shapes of every clip on both pages of a pair to that clip's bounds and drops from the
 * clip each shape whose clipToSize call returns false. Clips without bounds are skipped, and the
 * result step does nothing.
 */
package com.inet.pdfc.normalizers.clip;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.normalizers.Normalizer2;
import com.inet.pdfc.results.IPageResult;
import com.sun.pdfview.PDFPage;

import inet.PDFObjectList;
import inet.elements.DrawableElement;
import inet.elements.IPDFClip;
import inet.elements.PDFShape;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Iterator;

/**
 * Normalizer for PDF pages that clips shapes to the bounds of their {@link inet.elements.IPDFClip}
 */
public class ClipNormalizer implements Normalizer2 {

  @Override
  public void normalizeResult( IPageResult result, IConfiguration config ) {

  }

  @Override
  public void normalizePages( PDFPage page1, PDFPage page2, IConfiguration config ) {
    removeClippedElements( page1.getAttachedList() );
    removeClippedElements( page2.getAttachedList() );
  }

  private void removeClippedElements( PDFObjectList list ) {
    Collection<IPDFClip> clips = list.getClips();
    for( IPDFClip clip : clips ) {

      Rectangle2D clipRegion = clip.getBounds();
      // A clip with no bounds keeps all of its elements, because there is no region to trim them
      // to.
      if( clipRegion == null ) {
        continue;
      }

      // The explicit iterator lets rejected shapes be removed during the walk; removing through
      // the collection inside a for-each loop would break the iteration. Elements that are not
      // shapes are never trimmed or removed.
      Iterator<DrawableElement> eleIter = clip.getElements().iterator();
      while( eleIter.hasNext() ) {
        DrawableElement ele = eleIter.next();
        if( ele instanceof PDFShape ) {
          /* shapes that clipToSize rejects are removed from the clip */
          if( !((PDFShape)ele).clipToSize( clipRegion ) ) {
            eleIter.remove();
          }
        }
      }
    }
  }
}
