/*
 * Produces the icon Drawable for a menu entry point. Static entries map their id to a
 * StaticMenuEntryType and use its bundled drawable, while dynamic entries load a PNG from the
 * app's private icons directory. getResource catches any exception from either path, logs it and
 * returns the help drawable, so callers get an icon even for an unknown id, a missing file or an
 * undecodable image.
 */
package cc.diffusion.progression.android.activity.component.MenuEntry;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.conf.EntryPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class EntryPointIconResourceSupplier {
    private static final Logger LOG = Logger.getLogger(EntryPointIconResourceSupplier.class);

    /**
     * Serves as the Context for drawables and resources, and for the calendar-mode check on the
     * tasks entry.
     */
    private final ProgressionActivity context;

    public EntryPointIconResourceSupplier(ProgressionActivity context) {
        this.context = context;
    }
    public Drawable getResource(EntryPoint entryPoint) {
        try {
            return entryPoint.isStatic() ? getIconFromStaticId(entryPoint.getId()) : getIconFromFile(entryPoint.getId());
        } catch (Exception e) {
            LOG.warn("Failed to load icon for entry point ", e);
            return getIcon(R.drawable.attachment_preview__help_256);
        }
    }

    private Drawable getIconFromFile(String id) throws IOException {
        Context contextWrapper = new ContextWrapper(context.getApplicationContext());
        File icons = contextWrapper.getDir("icons", Context.MODE_PRIVATE);
        // For id "42" this opens entry_point_42.png; a missing file makes FileInputStream throw,
        // which getResource turns into the help icon.
        File icon = new File(icons, String.format("entry_point_%s.png", id));
        try (FileInputStream is = new FileInputStream(icon)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // decodeStream returns null instead of throwing on unreadable data, so the null is
            // turned into an IOException to reach the same fallback.
            if (bitmap == null) {
                throw new IOException("Unable to decode icon file: " + icon.getName());
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    }

    private Drawable getIconFromStaticId(String id) {
        StaticMenuEntryType menuEntryType = StaticMenuEntryType.fromId(id);
        if (menuEntryType == null) {
            throw new IllegalArgumentException("Unknown static menu entry type: " + id);
        }

        // In tasks calendar mode the tasks entry shows the time sheet drawable instead of its enum
        // icon.
        if (menuEntryType == StaticMenuEntryType.TASKS && RecordsUtils.isTasksCalendarMode(context)) {
            return getIcon(R.drawable.main_menu__time_sheet_256);
        }

        return getIcon(menuEntryType.getIconResource());
    }

    private Drawable getIcon(int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }
}
