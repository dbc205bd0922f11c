package com.inet.report.odf.style;

/**
 * Base class for styles without a style family.
 *
 */
abstract class GenericStyle extends Style {
    /**
     * The null family makes Style leave out the style:family attribute.
     */
    GenericStyle( OdsArchive source ) {
        super( source, null );
    }
}
