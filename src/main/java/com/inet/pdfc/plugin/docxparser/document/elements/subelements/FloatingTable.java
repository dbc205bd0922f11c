package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import com.inet.pdfc.plugin.docxparser.document.table.TableElement;
import com.inet.pdfc.plugin.docxparser.layout.PageRect;
import com.inet.pdfc.plugin.docxparser.layout.TableLayoutFactory;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.DefaultRenderContext;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.drawing.AbstractDrawingElement;
import com.inet.pdfc.plugin.docxparser.view.table.TableLayout;

/**
 * A floating table, its view is laid out on first use.
 */
public class FloatingTable extends AbstractDrawingElement {

  private TableElement table;

  private TableLayout tableView;

  /**
   * Constructor for {@link FloatingTable}
   * 
   * @param table the table of the {@link FloatingTable}
   * @param position the position of the table
   * @param angle the angle or rotation
   * @param ascent the ascent of the flow of the text
   * @param baseLine the flow of the text
   */
  public FloatingTable(TableElement table, Rectangle2D position, double angle, double ascent, double baseLine) {
    super(position, angle, ascent, baseLine);
    this.table = table;
  }

  /**
   * Get the table view for this table, layouting it on first call.
   * 
   * @param c
   * @return the table view.
   */
  public TableLayout getTableView(RenderContext c) {
    // Laid out once and cached. Later calls ignore the context they are given, so a different page
    // or renderer has no effect after the first call.
    if (tableView == null) {
      TableLayoutFactory factory = new TableLayoutFactory(table);
      double xpos = getPosition().getX();
      double ypos = getPosition().getY();
      // The page rectangle is the element's location combined with the width and height of its
      // shape's bounds.
      PageRect rect = new PageRect(xpos, ypos, getShape().getBounds2D().getWidth(), getShape()
              .getBounds2D().getHeight(), true);
      // Laid out in a text-box frame on the context's page. The resulting view is cast to
      // TableView.
      tableView = (TableLayout)factory.layout(null, null, rect, new DefaultRenderContext(c.getDocument(), c.getPageProperties(), c, RenderContext.RenderScope.textBox, c.nextElementId()), null,
              true).getBlock();
    }
    return tableView;
  }

  @Override
  public void render(DrawableLayers c, AffineTransform pat, RenderContext lc, long chId) {
    tableView = getTableView(lc);
    tableView.paint(c, pat, lc, chId);
  }

}
