package cc.diffusion.progression.android.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation indicates that the method requires one or more
 * optional modules to be active.
 *
 * If a module is not active, the request will fail with a
 * <code>MissingModuleException</code> exception.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface RequireModules {
    // Module names, checked in order; the empty default lets the request through.
    String[] value() default {};
}
