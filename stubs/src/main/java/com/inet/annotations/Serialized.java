// Stand-in for the platform's annotation com.inet.annotations.Serialized (the maker's platform is not served by any registry).
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose instances are written in serialized form.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface Serialized {
}
