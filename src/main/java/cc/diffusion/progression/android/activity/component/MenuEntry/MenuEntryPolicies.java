/*
 * Collects checks for a menu entry and reports whether all of them pass. Builders chain from
 * create, and each one appends a Policy whose DAO query runs only when isAllowed is called. The
 * answer therefore reflects the DAO's state at that moment.
 */
package cc.diffusion.progression.android.activity.component.MenuEntry;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;

import java.util.ArrayList;
import java.util.List;

public class MenuEntryPolicies {
    /**
     * The order of addition is the order of evaluation.
     */
    private final List<Policy> policies = new ArrayList<>();
    private final ProgressionDao dao;

    private MenuEntryPolicies(ProgressionActivity context) {
        this.dao = ProgressionDao.getInstance(context);
    }

    public static MenuEntryPolicies create(ProgressionActivity context) {
        return new MenuEntryPolicies(context);
    }

    public MenuEntryPolicies addRequiredPermission(Permission permission) {
        policies.add(() -> dao.hasPermission(permission));
        return this;
    }

    public MenuEntryPolicies addRequiredEntityPermission(String entityName, CRUDPermission permission) {
        policies.add(() -> dao.hasEntityPermission(entityName, permission));
        return this;
    }

    public MenuEntryPolicies addRequiredModule(String module) {
        policies.add(() -> dao.isCieHasModule(module));
        return this;
    }

    public MenuEntryPolicies addPolicy(Policy policy) {
        policies.add(policy);
        return this;
    }

    /**
     * Checks run in the order added and stop at the first refusal; with no checks the result is
     * true.
     */
    public boolean isAllowed() {
        for (Policy policy : policies) {
            if (!policy.isAllowed()) {
                return false;
            }
        }
        return true;
    }
}
