/*
 * Tints a drawable with one color, through DrawableCompat on API 21 and later and through an
 * SRC_IN color filter on a mutated drawable below that, ignoring any failure there.
 */
package cc.diffusion.progression.android.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

public class CompatibilityUtils {
    public static void setColor(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(drawable, color);
        } else {
            try {
                drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {}
        }
    }
}
