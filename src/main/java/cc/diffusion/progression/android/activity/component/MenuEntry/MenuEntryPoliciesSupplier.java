/*
 * Decides which static menu entries may appear. The constructor builds one MenuEntryPolicies per
 * static type, and canCreateStaticMenuEntryWithType evaluates the matching one. Each check is a
 * lambda, so module, permission and preference values are read at the time of that call, not at
 * construction. Types given empty policies, such as SUPPORT or DISCONNECT, are always allowed.
 */
package cc.diffusion.progression.android.activity.component.MenuEntry;

import android.os.Build;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.IPAddressValidator;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MenuEntryPoliciesSupplier {
    private static final Logger LOG = Logger.getLogger(MenuEntryPoliciesSupplier.class);

    private final ProgressionActivity context;
    /**
     * Every type except ABOUT has an entry.
     */
    private final Map<StaticMenuEntryType, MenuEntryPolicies> policies;

    public MenuEntryPoliciesSupplier(ProgressionActivity context) {
        this.context = context;
        this.policies = new HashMap<>();

        this.policies.put(StaticMenuEntryType.TASKS, getEmptyPolicies());
        this.policies.put(StaticMenuEntryType.TASKS_COMPLETED, getEmptyPolicies());
        this.policies.put(StaticMenuEntryType.TASKS_WITHOUT_APPOINTMENT, getTasksWithoutAppointmentsPolicies());
        this.policies.put(StaticMenuEntryType.DISPONIBILITY, getDisponibilityPolicies());
        this.policies.put(StaticMenuEntryType.TIMESHEET, getTimeSheetPolicies());
        this.policies.put(StaticMenuEntryType.REPORTS, getReportsPolicies());
        this.policies.put(StaticMenuEntryType.DISPATCH, getDispatchPolicies());
        this.policies.put(StaticMenuEntryType.SIGNATURE, getSignaturePolicies());
        this.policies.put(StaticMenuEntryType.SUPPORT, getEmptyPolicies());
        this.policies.put(StaticMenuEntryType.SETTINGS, getSettingsPolicies());
        this.policies.put(StaticMenuEntryType.MANAGE, getEmptyPolicies());
        this.policies.put(StaticMenuEntryType.COPY_DATABASE, getCopyDatabasePolicies());
        this.policies.put(StaticMenuEntryType.REFER, getEmptyPolicies());
        this.policies.put(StaticMenuEntryType.DISCONNECT, getEmptyPolicies());
    }

    public boolean canCreateStaticMenuEntryWithType(StaticMenuEntryType type) {
        MenuEntryPolicies policies = this.policies.get(type);
        // ABOUT and a null type end up here, so they are refused instead of shown.
        if (policies == null) {
            LOG.warn("No policy supplier for type: " + type);
            return false;
        }
        return policies.isAllowed();
    }

    private MenuEntryPolicies getEmptyPolicies() {
        return MenuEntryPolicies.create(context);
    }

    /**
     * The no-appointment entry appears only in tasks calendar mode, the same mode that swaps the
     * tasks icon.
     */
    private MenuEntryPolicies getTasksWithoutAppointmentsPolicies() {
        return MenuEntryPolicies.create(context)
                .addPolicy(() -> RecordsUtils.isTasksCalendarMode(context));
    }

    /**
     * All three must pass: the company module, the user permission and read access on the
     * disponibility entity.
     */
    private MenuEntryPolicies getDisponibilityPolicies() {
        return MenuEntryPolicies.create(context)
                .addRequiredModule("disponibility")
                .addRequiredPermission(Permission.disponibility_module)
                .addRequiredEntityPermission("disponibility", CRUDPermission.read);
    }

    /**
     * The time sheet needs the module to be active on the activity, plus the web_timesheet
     * permission and read access to timeEntry.
     */
    private MenuEntryPolicies getTimeSheetPolicies() {
        return MenuEntryPolicies.create(context)
                .addPolicy(context::isTimesheetModuleActive)
                .addRequiredPermission(Permission.web_timesheet)
                .addRequiredEntityPermission("timeEntry", CRUDPermission.read);
    }

    /**
     * Reports and dispatch each need only their web permission.
     */
    private MenuEntryPolicies getReportsPolicies() {
        return MenuEntryPolicies.create(context)
                .addRequiredPermission(Permission.web_reports);
    }

    private MenuEntryPolicies getDispatchPolicies() {
        return MenuEntryPolicies.create(context)
                .addRequiredPermission(Permission.web_dispatch);
    }

    /**
     * Shown only when the activity reports signatures as active.
     */
    private MenuEntryPolicies getSignaturePolicies() {
        return MenuEntryPolicies.create(context)
                .addPolicy(context::isSignatureActive);
    }

    /**
     * Settings is listed only on devices running below Android 8.0 (API 26).
     */
    private MenuEntryPolicies getSettingsPolicies() {
        return MenuEntryPolicies.create(context)
                .addPolicy(() -> Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
    }

    /**
     * Database copy is offered only when the server preference is an IP address as judged by
     * IPAddressValidator.
     */
    private MenuEntryPolicies getCopyDatabasePolicies() {
        return MenuEntryPolicies.create(context)
                .addPolicy(() -> IPAddressValidator.isIPAddress(Utils.getPreference(context, ProgressionPreference.SERVER)));
    }
}
