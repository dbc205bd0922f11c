// Stand-in for the platform's annotation com.inet.annotations.PublicApi (the maker's platform is not served by any registry).
package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member as part of the public API.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
public @interface PublicApi {
}
