package com.inet.report.pagewriter.fonts;

import com.inet.report.config.font.CharWidthProvider;
import com.inet.report.config.font.FontDescriptor2;

/**
 * Size independent font data: metrics and char widths in 1/1000 of the font size.
 */
public interface FontData extends FontDescriptor2, CharWidthProvider {
}
