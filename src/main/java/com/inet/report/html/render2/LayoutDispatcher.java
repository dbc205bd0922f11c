package com.inet.report.html.render2;

import com.inet.report.ReportException2;

import java.util.List;

/**
 * Plays a list of layout elements to a target layout.
 */
interface LayoutDispatcher {

    /**
     * Apply every operation of the given list against the target layout.
     */
    void dispatch(List<LayoutElement> operations) throws ReportException2;

    /**
     * @return true if the target layout is a value layout
     */
    boolean isValueLayout();

    /**
     * @param clazz test for the layout class or superclass
     * @return true if the layout class of the target is compatible with clazz parameter
     */
    boolean isLayoutOf(Class<?> clazz);

}
