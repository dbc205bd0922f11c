/*
 * Collects the layout elements of a header or footer and reports their combined height.
 */
package com.inet.docx.view;

import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.layout.LayoutElement;

import java.util.ArrayList;
import java.util.List;

public class HeaderFooterView implements LayoutElement {

    private double height = 0;

    private List<LayoutElement> content = new ArrayList<>();

    @Override
    public void collectElements( List<Positionable> displayElements ) {
        for( LayoutElement element : content ) {
            element.collectElements( displayElements );
        }
    }

    public boolean isEmpty() {
        return content.isEmpty();
    }

    @Override
    public double getHeight() {
        // Height is summed on first use and cached once it is nonzero. While it stays zero, as
        // with empty content, it is recomputed on every call.
        if( height == 0 ) {
            for( LayoutElement ele : content ) {
                height += ele.getHeight();
            }
        }
        return height;
    }

    public void addLayoutElement( LayoutElement element, RenderPage renderPage ) {
        content.add( element );
    }

    @Override
    public double getMinKeepTogetherHeight() {
        // The whole block counts as one keep-together unit.
        return getHeight();
    }

}
