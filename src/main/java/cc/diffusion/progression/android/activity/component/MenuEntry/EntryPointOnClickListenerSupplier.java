/*
 * Maps each menu entry point to the click handler it runs. Static entries resolve through a map
 * from StaticMenuEntryType to a listener, and that map is filled once in the constructor. Dynamic
 * entries get a new listener that opens their URL either in an external viewer or in
 * EntryPointActivity. Several listeners are wrapped in guards: the human-resource guard is decided
 * when the supplier is built, while the network guard is checked on every click.
 */
package cc.diffusion.progression.android.activity.component.MenuEntry;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ConfigActivity;
import cc.diffusion.progression.android.activity.DisponibilityActivity;
import cc.diffusion.progression.android.activity.EntryPointActivity;
import cc.diffusion.progression.android.activity.HumanResourceSignatureActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.ReportActivity;
import cc.diffusion.progression.android.activity.SettingsActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksGroupByActivity;
import cc.diffusion.progression.android.activity.timeSheet.TimeSheetActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.conf.EntryPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EntryPointOnClickListenerSupplier {
    private static final Logger LOG = Logger.getLogger(EntryPointOnClickListenerSupplier.class);

    private final ProgressionDao dao;
    private final ProgressionActivity context;
    /**
     * One listener per static type; ABOUT has none, so asking for it fails in
     * getListenerFromStaticId.
     */
    private final Map<StaticMenuEntryType, View.OnClickListener> suppliers;

    /**
     * Every listener is built here, so state read during construction, such as the current human
     * resource and the refer URL, stays fixed for the life of this supplier.
     */
    public EntryPointOnClickListenerSupplier(ProgressionActivity context) {
        this.dao = ProgressionDao.getInstance(context);
        this.context = context;
        this.suppliers = new HashMap<>();

        suppliers.put(StaticMenuEntryType.TASKS, taskClickListener());
        suppliers.put(StaticMenuEntryType.TASKS_WITHOUT_APPOINTMENT, taskNoRvClickListener());
        suppliers.put(StaticMenuEntryType.TASKS_COMPLETED, taskCompletedClickListener());
        suppliers.put(StaticMenuEntryType.DISPONIBILITY, disponibilityClickListener());
        suppliers.put(StaticMenuEntryType.TIMESHEET, timeSheetClickListener());
        suppliers.put(StaticMenuEntryType.REPORTS, reportsClickListener());
        suppliers.put(StaticMenuEntryType.DISPATCH, dispatchClickListener());
        suppliers.put(StaticMenuEntryType.SIGNATURE, signatureClickListener());
        suppliers.put(StaticMenuEntryType.SUPPORT, supportClickListener());
        suppliers.put(StaticMenuEntryType.SETTINGS, settingsClickListener());
        suppliers.put(StaticMenuEntryType.MANAGE, manageClickListener());
        suppliers.put(StaticMenuEntryType.COPY_DATABASE, copyDatabaseClickListener());
        suppliers.put(StaticMenuEntryType.REFER, referClickListener());
        suppliers.put(StaticMenuEntryType.DISCONNECT, disconnectClickListener());
    }

    public View.OnClickListener getOnClickHandler(EntryPoint entryPoint) {
        return entryPoint.isStatic() ? getListenerFromStaticId(entryPoint.getId()) : getListenerFromTarget(entryPoint.getUrl(), entryPoint.getTarget());
    }

    private View.OnClickListener getListenerFromStaticId(String id) {
        StaticMenuEntryType menuEntryType = StaticMenuEntryType.fromId(id);

        // An unknown id makes fromId return null, and HashMap.get(null) finds nothing here, so
        // unknown ids and unmapped types both reach the exception.
        View.OnClickListener listener = suppliers.get(menuEntryType);
        if (listener == null) {
            throw new IllegalArgumentException("No handler for menu entry type: " + menuEntryType);
        }
        return listener;
    }

    private View.OnClickListener getListenerFromTarget(String url, String target) {
        // Only a target of "_blank", in any letter case, opens an external ACTION_VIEW intent; any
        // other target, including null, loads the URL inside EntryPointActivity under the "url"
        // extra.
        return "_blank".equalsIgnoreCase(target) ? v -> {
            Intent browserIntent = new Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse(url)
            );
            context.startActivity(browserIntent);
        } : v -> {
            Intent intent = new Intent(context, EntryPointActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        };
    }

    /**
     * The network check runs first on each click, then the human-resource guard or the time sheet
     * activity.
     */
    private View.OnClickListener timeSheetClickListener() {
        return networkRequiredClickListener(
                humanResourceRequiredClickListener( v -> startActivity(TimeSheetActivity.class))
        );
    }

    private View.OnClickListener reportsClickListener() {
        return v -> startActivity(ReportActivity.class);
    }

    private View.OnClickListener taskClickListener() {
        // The tasks and no-appointment entries differ only in the second flag passed to
        // openTasksList.
        return humanResourceRequiredClickListener(v -> context.openTasksList(false, false));
    }

    private View.OnClickListener taskNoRvClickListener() {
        return humanResourceRequiredClickListener(v -> context.openTasksList(false, true));
    }

    private View.OnClickListener taskCompletedClickListener() {
        return humanResourceRequiredClickListener(v -> {
            Intent intent = new Intent(context, TasksActivity.class);
            // A non-empty group-by setting replaces the plain TasksActivity intent with
            // TasksGroupByActivity carrying that setting; closedTasks is added after the choice so
            // both intents get it.
            String txGroupBy = context.mobileConf.txGroupBy;
            if (StringUtils.isNotEmpty(txGroupBy)) {
                intent = new Intent(context, TasksGroupByActivity.class);
                intent.putExtra("groupBy", txGroupBy);
            }
            intent.putExtra("closedTasks", true);
            context.startActivity(intent);
        });
    }

    private View.OnClickListener disponibilityClickListener() {
        return humanResourceRequiredClickListener(v -> startActivity(DisponibilityActivity.class));
    }

    private View.OnClickListener dispatchClickListener() {
        return v -> context.displayBrowser("dashboard", "");
    }

    private View.OnClickListener signatureClickListener() {
        return v -> startActivity(HumanResourceSignatureActivity.class);
    }

    private View.OnClickListener supportClickListener() {
        return v -> Utils.sendLog(context);
    }

    private View.OnClickListener settingsClickListener() {
        return v -> startActivity(SettingsActivity.class);
    }

    private View.OnClickListener manageClickListener() {
        return v -> startActivity(ConfigActivity.class);
    }

    private View.OnClickListener copyDatabaseClickListener() {
        return v -> {
            try {
                String dbFilename = dao.getDbFilename();

                // The copy always goes to progression.db in the public temp directory, and
                // FileOutputStream overwrites any earlier copy.
                File target = new File(Utils.getPublicTempDirectory(context), "progression.db");
                LOG.debug("Copy db : " + dbFilename + " ==> " + target.getAbsolutePath());

                // Vacuum runs before the copy so the file that is read is the compacted database.
                dao.vacuum();

                try (FileInputStream in = new FileInputStream(dbFilename);
                     FileOutputStream out = new FileOutputStream(target)) {
                    Utils.copy(in, out);
                    Toast.makeText(context, "Copie effectuée avec succès : " + target.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }
            } catch (IOException e) {
                Toast.makeText(context, "Error copying database: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
    }

    private View.OnClickListener referClickListener() {
        // The intent is built once, when the supplier is constructed, and reused on every click.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.referFriendUrl)));
        return v -> context.startActivity(intent);
    }

    private View.OnClickListener disconnectClickListener() {
        return v -> context.logout();
    }

    private View.OnClickListener humanResourceRequiredClickListener(View.OnClickListener listener) {
        // The current human resource is read only here, at construction. If there is none, the
        // real listener is replaced by one that only shows a toast, and a value set later is not
        // seen by this supplier.
        return dao.getCurrentHumanResource() == null ? v -> Toast.makeText(context, R.string.noHumanResourceGeneric, Toast.LENGTH_LONG).show() : listener;
    }

    private View.OnClickListener networkRequiredClickListener(View.OnClickListener listener) {
        return v -> {
            // Availability is tested on every click; the toast below is shown only when the check
            // returns false.
            if (ProgressionActivity.isNetworkAvailable(context, true, R.string.noNetwork, null)) {
                listener.onClick(v);
            } else {
                Toast.makeText(context, R.string.noNetwork, Toast.LENGTH_LONG).show();
            }
        };
    }


    /**
     * Launches an activity with an explicit intent and no extras.
     */
    private void startActivity(Class<?> clazz) {
        context.startActivity(new Intent(context, clazz));
    }
}
