/*
 * Marks Boolean values that Moshi converts through adapter methods carrying this same qualifier,
 * such as BreakStatusAdapter.
 */
package cc.diffusion.progression.android.api.jsonQualifier;

import com.squareup.moshi.JsonQualifier;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@JsonQualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface BreakStatus {
}
