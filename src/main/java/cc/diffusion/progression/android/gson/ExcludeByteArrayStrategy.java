/*
 * Gson exclusion strategy that skips every field whose declared type is byte[] wherever it is
 * registered, while never skipping whole classes.
 */
package cc.diffusion.progression.android.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class ExcludeByteArrayStrategy implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // Compares the declared type exactly, so Byte[] fields or Object fields holding a byte
        // array are kept.
        return f.getDeclaredClass() == byte[].class;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
