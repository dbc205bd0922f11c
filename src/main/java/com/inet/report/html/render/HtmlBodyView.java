/*
 * Presents the HTML root view as a Swing view with a fixed preferred width and hands painting to
 * it. After a paint pass, computeBreakY walks the view tree and returns the smallest pending break
 * reported by the leaf views' ClipPainters. HtmlSection turns that value into the offset where the
 * next section resumes.
 */
package com.inet.report.html.render;

import com.inet.html.views.BoxView;
import com.inet.html.views.HtmlRootView;
import com.inet.html.views.layouts.ILayouted;
import com.inet.html.views.layouts.Layout;
import com.inet.report.ReportHelper;

import java.awt.Graphics;
import java.awt.Shape;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class HtmlBodyView extends View
{

    private final int width;

    private final ViewFactory factory;

    private final HtmlRootView rootView;

    public HtmlBodyView( ViewFactory viewFactory, HtmlRootView rootView, Element root, int width )
    {
        super( root );
        factory = viewFactory;
        this.rootView = rootView;
        this.width = width;
    }

    @Override
    public float getPreferredSpan( int axis )
    {
        // Only the width is fixed here; HtmlSection measures the height from the root view.
        if( axis == X_AXIS )
        {
            return width;
        }
        return 0;
    }

    @Override
    public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException
    {

        return null;
    }

    @Override
    public void paint( Graphics g, Shape allocation )
    {
        rootView.paint( g, allocation );
    }

    @Override
    public int viewToModel( float x, float y, Shape a, Position.Bias[] biasReturn )
    {

        return 0;
    }

    @Override
    public ViewFactory getViewFactory()
    {
        return factory;
    }

    /**
     * Meaningful only after paint has run, since it reads state the painters set while painting.
     */
    int computeBreakY()
    {
        return findBreakY( rootView );
    }

    /**
     * A leaf reports its painter's break, or Integer.MAX_VALUE when it was fully painted. An inner
     * view takes the minimum over its layout children, then over Swing children not already seen
     * among them, e.g. leaves cut at 120 and 80 give 80.
     */
    int findBreakY( View view )
    {
        ClipPainter painter = null;
        if( view instanceof BoxView )
        {
            // Assumes every BoxView painter is a ClipPainter, as HtmlPainterFactory creates.
            painter = (ClipPainter)( (BoxView)view ).getPainter();
        }
        int viewCount = view.getViewCount();
        if( viewCount == 0 )
        {
            if( painter != null )
            {
                if( painter.isPainted() )
                {
                    return Integer.MAX_VALUE;
                }
                return painter.getPendingBreak();
            }
            // A leaf without a painter is logged and counts as having no break.
            ReportHelper.error( "painter was null: " + view.getClass().getName() ); //$NON-NLS-1$

            return Integer.MAX_VALUE;
        }
        int breakY = Integer.MAX_VALUE;
        Set<View> visitedLayout = new HashSet<View>();
        if( view instanceof ILayouted )
        {
            List<Layout.PositionInfo> list = ( (ILayouted)view ).getLayout().getChildren();
            if( list != null )
            {
                for( Layout.PositionInfo pos : list )
                {
                    if( pos.view == null )
                    {
                        continue;
                    }
                    visitedLayout.add( pos.view );
                    breakY = Math.min( breakY, findBreakY( pos.view ) );
                }
            }
        }
        for( int i = 0; i < viewCount; i++ )
        {
            View child = view.getView( i );
            if( child != null && !visitedLayout.contains( child ) )
            {
                if( child instanceof BoxView )
                {
                    breakY = Math.min( breakY, findBreakY( child ) );
                }
                else
                {
                    // Children that are not BoxViews are logged and do not affect the result.
                    ReportHelper.error( "Not BoxView: " + child.getClass().getName() ); //$NON-NLS-1$
                }
            }
        }
        return breakY;
    }

}
