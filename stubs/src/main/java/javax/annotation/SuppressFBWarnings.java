// Stand-in for the SpotBugs annotation SuppressFBWarnings in the package javax.annotation, where the callers import it.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tells static analysis to suppress the named warnings.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {

    /**
     * @return the names of the suppressed warnings
     */
    String[] value() default {};

    /**
     * @return the reason for the suppression
     */
    String justification() default "";
}
