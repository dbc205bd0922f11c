/*
 * Wraps a table that floats on the page as a drawing element. On first render, getTableView lays
 * the table out into a TableView, using the element's position and shape size. It caches that
 * view, and render paints it on every call.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements;

import com.inet.pdfc.plugin.docxparser.layout.LayoutArea;
import com.inet.pdfc.plugin.docxparser.layout.TableLayouter;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.RenderLayers;
import com.inet.pdfc.plugin.docxparser.view.drawing.DrawingElement;
import com.inet.pdfc.plugin.docxparser.view.table.TableView;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class FloatingTable extends DrawingElement {

    private com.inet.pdfc.plugin.docxparser.document.table.Table table;
    private TableView tableView;

    public FloatingTable(com.inet.pdfc.plugin.docxparser.document.table.Table table, Rectangle2D shape, double xAnchor, double yAnchor, double rotation) {
        super(shape, xAnchor, yAnchor, rotation);
        this.table = table;
    }

    /**
     * Builds the view lazily. The first call decides the result, so later calls with a different
     * RenderContext reuse the cached view without laying it out again.
     */
    public TableView getTableView(RenderContext context) {
        if (tableView == null) {
            TableLayouter layouter = new TableLayouter(table);
            
            double x1 = getPosition().getX();
            double y1 = getPosition().getY();
            // x2 and y2 hold the width and height of the shape's bounds, not a second corner
            // point. Example: a shape at (100, 50) sized 300 by 200 gives LayoutArea(100, 50, 300,
            // 200, true).
            double x2 = getShape().getBounds2D().getWidth();
            double y2 = getShape().getBounds2D().getHeight();
            
            boolean autofit = true; 
            
            // Lays the table out in the textBox render scope with a fresh element id from the
            // context. The layout result is cast to TableView and kept.
            tableView = (TableView)layouter.layout(null, null, new LayoutArea(x1,y1,x2,y2,autofit),
                    new com.inet.pdfc.plugin.docxparser.view.ViewContext(context.getDocument(), context.getPageProperties(), context, RenderContext.RenderScope.textBox, context.nextElementId()), null, true).getView();
        }
        return tableView;
    }

    @Override
    public void render(RenderLayers layers, AffineTransform pageTransform, RenderContext context, long startTime) {
        // Rendering delegates entirely to the cached table view, which it creates on first use.
        getTableView(context).paint(layers, pageTransform, context, startTime);
    }
}
