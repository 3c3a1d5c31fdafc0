/*
 * Method marker kept at runtime so SessionHeaderInterceptor can read it through Retrofit's
 * Invocation tag.
 */
package cc.diffusion.progression.android.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequireSessionHeader {
}
