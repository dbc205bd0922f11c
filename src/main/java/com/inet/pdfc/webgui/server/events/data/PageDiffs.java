package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DifferencePages;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * All group of differences
 */
@JsonData
public class PageDiffs
{

  private ArrayList<DiffGroup> pageDiffGroups;

  private ArrayList<ScrollWindow> scrollWindows;

  /**
   * Stays -1 only when the object is built by the JSON constructor. The main constructor always
   * overwrites it.
   */
  private int croppedDifferences = -1;

  private boolean hasMore = false;

  private boolean hasDiffsInCollapsedPagesF = false;

  private boolean hasDiffsInCollapsedPagesS = false;

  /**
   * Constructor for JSON
   */
  private PageDiffs()
  {
    // for json
  }

  /**
   * @param pageDiffs a list of difference groups
   * @param scrollWindows windows between difference groups
   * @param result the underlying result model
   * @param hasMore a flag, to show if there are more difference groups to compute. {@code true} if there are more difference groups, otherwise
   *          {@code false}.
   */
  public PageDiffs( ArrayList<DiffGroup> pageDiffs, ArrayList<ScrollWindow> scrollWindows, @Nonnull ResultModel result, boolean hasMore )
  {
    this.pageDiffGroups = pageDiffs;
    this.scrollWindows = scrollWindows;

    ResultModelData modelData = new ResultModelUpdater( result ).getModelData();
    // Counts are taken from the uncollapsed data, so collapsing pages does not hide differences
    // from these totals.
    if( modelData instanceof CollapsePagesModelData )
    {
      modelData = ((CollapsePagesModelData)modelData).getOriginalData();
    }
    List<com.inet.pdfc.generator.model.DiffGroup> visibleDiffs = modelData.getDiffs( true, false );
    List<com.inet.pdfc.generator.model.DiffGroup> allDiffs = modelData.getDiffs( false, false );
    // This starts as a group count. When groups are cropped, it is replaced by a difference count:
    // for example, 40 differences in all with 31 visible gives 9.
    this.croppedDifferences = allDiffs.size() - visibleDiffs.size();
    if( croppedDifferences > 0 )
    {
      // All groups count their own differences, while visible groups are counted through the model
      // data.
      int allCount = allDiffs.stream().mapToInt( dg -> dg.getDifferencesCount() ).sum();
      int visibleCount = 0;
      for( com.inet.pdfc.generator.model.DiffGroup dg : visibleDiffs )
      {
        visibleCount += modelData.getDifferencesCount( dg );
      }
      this.croppedDifferences = allCount - visibleCount;

      // Test if any difference lies on a page after the last page of the visible differences.
      com.inet.pdfc.generator.model.DiffGroup visibleDgLast = visibleDiffs.size() > 0 ? visibleDiffs.get( visibleDiffs.size() - 1 ) : null;
      com.inet.pdfc.generator.model.DiffGroup allDgLast = allDiffs.size() > 0 ? allDiffs.get( allDiffs.size() - 1 ) : null;
      int[] visibleDgLastPages = getLastPage( visibleDgLast );
      int[] allDgLastPages = getLastPage( allDgLast );

      // Index 0 is the first document and 1 the second. A later last page means there are
      // differences beyond the visible ones.
      if( allDgLastPages[0] > visibleDgLastPages[0] )
      {
        this.hasDiffsInCollapsedPagesF = true;
      }
      if( allDgLastPages[1] > visibleDgLastPages[1] )
      {
        this.hasDiffsInCollapsedPagesS = true;
      }
    }

    this.hasMore = hasMore;

  }

  /**
   * Retrieve the list of the last pages of any document.
   * 
   * @param dg Difference group.
   * @return Array with the last pages of document one and document two.
   */
  private int[] getLastPage( com.inet.pdfc.generator.model.DiffGroup dg )
  {
    // A null group gives page 0 for both documents, so with no visible groups any later page
    // counts as beyond.
    if( dg == null )
      return new int[]{ 0, 0 };

    DifferencePages differencesFirst = dg.getDifferencePages( true );
    DifferencePages differencesSecond = dg.getDifferencePages( false );

    int pageF;
    int pageS;
    // Page ranges are used only when both sides have them. Otherwise the page of the last removed
    // element is used for both sides, or the page of the last added element if none were removed.
    if( differencesFirst != null && differencesSecond != null )
    {
      // use the page ranges of the group if available
      pageF = differencesFirst.getEndPage();
      pageS = differencesSecond.getEndPage();
    }
    else
    {
      // retrieve page informations from the elements
      List<? extends PagedElement> list = dg.getRemovedElements();
      if( list == null || list.isEmpty() )
      {
        list = dg.getAddedElements();
        pageS = list.get( list.size() - 1 ).getPageIndex();
        pageF = pageS;
      }
      else
      {
        pageF = list.get( list.size() - 1 ).getPageIndex();
        pageS = pageF;
      }
    }

    return new int[]{ pageF, pageS };
  }

  /**
   * @return the scrollWindows
   */
  public ArrayList<ScrollWindow> getScrollWindows()
  {
    return scrollWindows;
  }

  /**
   * @return the pageDiffs
   */
  public ArrayList<DiffGroup> getPageDiffGroups()
  {
    return pageDiffGroups;
  }

  /**
   * @return number of differences that are not loaded in client because they are not in the loaded page range.
   */
  public int getCroppedDifferences()
  {
    return croppedDifferences;
  }

  /**
   * @return a flag, to show if there are more difference groups to compute. {@code true} if there are more difference groups, otherwise {@code false}.
   */
  public boolean hasMore()
  {
    return hasMore;
  }

}
