/*
 * Holds, in final fields, the icon, label and click handler of one menu item, as MenuEntryFactory
 * assembles them from the three entry point suppliers.
 */
package cc.diffusion.progression.android.activity.component.MenuEntry;

import android.graphics.drawable.Drawable;
import android.view.View;

public class MenuEntry {
    private final Drawable icon;
    private final String label;
    private final View.OnClickListener handler;

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public View.OnClickListener getHandler() {
        return handler;
    }

    public MenuEntry(Drawable icon, String label, View.OnClickListener handler) {
        this.icon = icon;
        this.label = label;
        this.handler = handler;
    }
}
