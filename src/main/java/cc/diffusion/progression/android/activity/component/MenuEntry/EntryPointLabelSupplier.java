/*
 * Picks the text for a menu entry: dynamic entry points use their own label, and static ones look
 * up the string resource of their StaticMenuEntryType.
 */
package cc.diffusion.progression.android.activity.component.MenuEntry;

import android.content.Context;

import cc.diffusion.progression.ws.mobile.conf.EntryPoint;

public class EntryPointLabelSupplier {
    private final Context context;

    public EntryPointLabelSupplier(Context context) {
        this.context = context;
    }
    public String getResource(EntryPoint entryPoint) {
        return entryPoint.isStatic() ? getStaticEntryPointLabel(entryPoint) : entryPoint.getLabel();
    }

    public String getStaticEntryPointLabel(EntryPoint entryPoint) {
        StaticMenuEntryType menuEntryType = StaticMenuEntryType.fromId(entryPoint.getId());
        // Unlike the icon supplier there is no fallback, so an unknown static id throws to the
        // caller.
        if (menuEntryType == null) {
            throw new IllegalArgumentException("Unknown static entry point id: " + entryPoint.getId());
        }
        return context.getResources().getString(menuEntryType.getLabelResource());
    }
}
