package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;

/**
 * A class to encapsulate the state of the rendering process (page number, document, position) etc
 */
public interface RenderContext
{

  /**
   * Tells layout code whether content placed in this context may flow onto a following page.
   */
  public enum CONTEXT_TYPE
  {
    /**
     * page(canBreakPage=true)
     */
    page( true ),

    /**
     * Table cell(canBreakPage=false)
     */
    tableCell( false ),

    /**
     * TextBox(canBreakPage=false)
     */
    textBox( false ),

    /**
     * Header/Footer(canBreakPage=false)
     */
    headerFooter( false ),

    /**
     * Page keep together check(canBreakPage=true)
     */
    keepTogetherCheck( true );

    private boolean canBreakPage;

    private CONTEXT_TYPE( boolean canBreakPage )
    {
      this.canBreakPage = canBreakPage;
    }

    /**
     * If true the context can break the page, e.g. a page; a table cell can not break the page.
     *
     * @return true if the context can break the page
     */
    public boolean canBreakPage()
    {
      // Only page and keepTogetherCheck return true; cells, text boxes and headers or footers must
      // fit where they are.
      return canBreakPage;
    }
  }

  public DocumentProperties getDocumentProperties();

  public PageProperties getPageLayout();

  public int getDisplayPageNumber();

  public int getInSectionPageNumber();

  public int getTotalPageNumber();

  public CONTEXT_TYPE getContextType();
}
