package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.table.TableData;
import com.inet.docx.layout.LayoutArea;
import com.inet.docx.layout.LayouterResult;
import com.inet.docx.layout.TableLayouter;
import com.inet.docx.view.DefaultRenderContext;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.drawing.AbstractDrawingElement;
import com.inet.docx.view.drawing.BorderLineExternalWidths;
import com.inet.docx.view.drawing.DrawingElement;
import com.inet.docx.view.table.TableView;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds a table that can be placed anywhere in the layout.
 */
public class TablePanel extends AbstractDrawingElement
{
    private TableData data;

    private TableView tableView;

    /**
     * Creates a TablePanel.
     *
     * @param data the {@link TableData}
     * @param boundsShape the bounds
     * @param rot the rotation
     * @param scaleX the horizontal scale
     * @param scaleY the vertical scale
     */
    public TablePanel( TableData data, Rectangle2D boundsShape, double rot, double scaleX, double scaleY )
    {
        super( boundsShape, rot, scaleX, scaleY );
        this.data = data;
    }

    /**
     * @param context the render context
     * @return the table view that represents this table
     */
    public TableView getView( RenderContext context )
    {
        // Layout runs once, on the first call. Later calls return the cached view and ignore the
        // context they pass.
        if( tableView == null )
        {
            TableLayouter tableLayouter = new TableLayouter( data );
            double x = getPosition().getX();
            double y = getPosition().getY();
            // The layout area starts at the panel's position and takes the width and height of the
            // bounds shape's bounding box.
            LayoutArea bounds = new LayoutArea( x, y, getBoundsShape().getBounds2D().getWidth(),
                                                getBoundsShape().getBounds2D().getHeight(), true );

            // The table is laid out in a text box context built from the caller's context, its
            // document properties and its page layout.
            context = new DefaultRenderContext( context.getDocumentProperties(), context.getPageLayout(), context,
                                                 RenderContext.CONTEXT_TYPE.textBox );

            LayouterResult<TableView> result = tableLayouter.doLayouter( null, null, bounds, context, null, true );

            tableView = result.getPageView();
        }

        return tableView;
    }

    /**
     * There are no internal elements.
     */
    @Override
    @Nonnull
    public List<DrawingElement> getElements()
    {
        // Returns a new empty list on each call, so callers may modify it without affecting this
        // panel.
        return new ArrayList<DrawingElement>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BorderLineExternalWidths getBorderLineExternalWidths()
    {
        return data.getBorderLineExternalWidths();
    }
}
