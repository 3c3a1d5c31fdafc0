/*
 * Builds the list of menu items from the stored profile's entry points. Entry points are processed
 * in the order getEntryPointsSorted returns. For each static entry the policies supplier first
 * decides whether its type may be shown; dynamic entries skip that check. The icon, label and
 * click handler suppliers then combine into a MenuEntry. All four suppliers are created once per
 * factory, so listener state fixed at their construction is shared by every list this factory
 * creates.
 */
package cc.diffusion.progression.android.activity.component.MenuEntry;

import android.graphics.drawable.Drawable;
import android.view.View;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.conf.EntryPoint;

import java.util.ArrayList;
import java.util.List;

public class MenuEntryFactory {
    private final ProgressionActivity context;
    private final EntryPointOnClickListenerSupplier onClickListenerSupplier;
    private final EntryPointIconResourceSupplier iconSupplier;
    private final EntryPointLabelSupplier labelSupplier;
    private final MenuEntryPoliciesSupplier policiesSupplier;

    public MenuEntryFactory(ProgressionActivity context) {
        this.context = context;

        this.onClickListenerSupplier = new EntryPointOnClickListenerSupplier(context);
        this.iconSupplier = new EntryPointIconResourceSupplier(context);
        this.labelSupplier = new EntryPointLabelSupplier(context);
        this.policiesSupplier = new MenuEntryPoliciesSupplier(context);
    }

    public List<MenuEntry> createMenuEntries() {
        Profile profile = ProgressionDao.getInstance(context).getProfile();
        List<MenuEntry> menuEntries = new ArrayList<>();

        // Without a profile the result is an empty list, not null.
        if (profile == null) {
            return menuEntries;
        }

        for (EntryPoint entryPoint : profile.getEntryPointsSorted()) {
            if (!canCreateMenuEntry(entryPoint)) {
                continue;
            }
            menuEntries.add(createMenuEntry(entryPoint));
        }

        return menuEntries;
    }

    private MenuEntry createMenuEntry(EntryPoint entryPoint) {
        Drawable icon = iconSupplier.getResource(entryPoint);
        String label = labelSupplier.getResource(entryPoint);
        View.OnClickListener onClickListener = onClickListenerSupplier.getOnClickHandler(entryPoint);

        return new MenuEntry(icon, label, onClickListener);
    }

    private boolean canCreateMenuEntry(EntryPoint entryPoint) {
        if (entryPoint.isStatic()) {
            // An unknown id gives a null type, which has no policies and is filtered out here,
            // before the label and listener suppliers would throw on it.
            StaticMenuEntryType type = StaticMenuEntryType.fromId(entryPoint.getId());
            return policiesSupplier.canCreateStaticMenuEntryWithType(type);
        }
        return true;
    }
}
