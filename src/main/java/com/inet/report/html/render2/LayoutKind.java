package com.inet.report.html.render2;

/**
 * Kind of a layout element. The {@link DefaultLayoutDispatcher} uses it to select the layout interface that an
 * element is applied to.
 */
enum LayoutKind {

    DocumentWriter,

    Layout,

    FixedLayout,

    StyledLayout,

    /**
     * PaintedLayout and Marker have no case in DefaultLayoutDispatcher, so dispatching them
     * throws.
     */
    PaintedLayout,

    EditableLayout,

    ValueLayout,

    HtmlLayout,

    TableLayout,

    Marker;

}
