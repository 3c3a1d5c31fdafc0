/*
 * Migrates stored settings and data between app versions each time this receiver fires, by
 * comparing the installed version code with the one last stored in the dao preferences. onReceive
 * saves the new code and flags static data for reload when the code changed. It then calls each
 * private step whose version window the old and new codes span, stopping the GPS and main services
 * before the database rewrites and starting them again afterwards. Every step reads or writes
 * through the dao field, which onReceive sets first, so the helpers cannot run on their own. A
 * missing saved code counts as 0, so a first run takes every step bounded by the old code.
 */
package cc.diffusion.progression.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.CreateTaskCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.ProgressTaskCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldsCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordsFieldsCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.payment.PaymentTerminal;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsRequest;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class OnUpgradeReceiver extends BroadcastReceiver {
    private static final Logger log = Logger.getLogger(OnUpgradeReceiver.class);

    /**
     * Set from ProgressionDao.getInstance at the start of every onReceive; the upgrade helpers
     * read it and rely on that assignment having happened.
     */
    protected ProgressionDao dao;

    @Override
    public void onReceive(Context context, Intent intent) {

        log.info("Upgrade receiver starts");

        dao = ProgressionDao.getInstance(context);
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int versionCode = pInfo.versionCode;

            // Defaults to "0" when no code was stored, so a first run compares unequal to the
            // installed code.
            String savedVersionCode = dao.getPreference(ProgressionPreference.VERSION_CODE, "0");
            // Any change of code, including the first run or a downgrade, marks static data for
            // reload; an identical code leaves RELOAD_STATIC untouched.
            if (!savedVersionCode.equals(String.valueOf(versionCode))) {
                dao.savePreference(ProgressionPreference.RELOAD_STATIC, "1");
            }
            // The new code is saved before any step runs, so on the next broadcast the old code
            // equals the new one and the steps gated by a strict "<" do not run again.
            dao.savePreference(ProgressionPreference.VERSION_CODE, String.valueOf(versionCode));
            int oldVersionCode = 0;
            try {
                // A stored value that is not an integer leaves oldVersionCode at 0, so the device
                // is treated like a fresh install.
                oldVersionCode = Integer.parseInt(savedVersionCode);
            } catch (Exception e) {

            }

            // Runs only when the installed code is exactly 67, not on an upgrade that jumps past
            // it.
            if (versionCode == 67)
                onUpgrade67(context);

            // The 130 and 330 steps run when the old code is below the threshold and the new one
            // has reached it; e.g. old 120 and new 673 runs both, while old 200 runs only the 330
            // step. Both run before the services are stopped.
            if (oldVersionCode < 130) {
                if (versionCode >= 130)
                    onUpgrade130(context);
            }
            if (oldVersionCode < 330) {
                if (versionCode >= 330)
                    onUpgrade330(context);
            }
            log.info("Version " + versionCode + " of Progression installed");
            log.info("oldVersionCode = " + oldVersionCode);

            log.info("stopService GpsService");
            // The two services are stopped before the database steps for 137, 139 and 574, and are
            // started again only after those steps finish.
            context.stopService(new Intent(context, GpsService.class));

            log.info("stopService ProgressionService");
            context.stopService(new Intent(context, ProgressionService.class));

            // These windows use "<=", so unlike the 130 and 330 checks they also fire when the old
            // and new codes are both exactly 137, 139 or 574.
            if (oldVersionCode <= 137 && versionCode >= 137) {
                onUpgrade137(context);
            }

            if (oldVersionCode <= 139 && versionCode >= 139) {
                onUpgrade139(context);
            }

            // Depends only on the old code: any upgrade from 480 or below checks the printer
            // preferences, whatever the new code is.
            if (oldVersionCode <= 480) {
                updateEpsonDriver(context);
            }

            if (oldVersionCode <= 574 && versionCode >= 574) {
                onUpgrade574(context);
            }

            log.info("startService ProgressionService");
            Intent startServiceIntent = new Intent(context, ProgressionService.class);
            // The startForeground extra carries the session check result; the service is started
            // either way, and a failed start is only logged.
            startServiceIntent.putExtra("startForeground", Utils.validateCurrentSession(context, false));
            try {
                context.startService(startServiceIntent);
            } catch (Exception e) {
                log.error("Unable to start progression service .. ", e);
            }

            // GPS tracking restarts only when the current session validates; otherwise it stays
            // stopped after the upgrade.
            if (Utils.validateCurrentSession(context, false)) {
                log.info("startService GpsService");
                try {
                    context.startService(new Intent(context, GpsService.class));
                } catch (Exception e) {
                    log.error("Unable to start gps service .. ", e);
                }
            }

            log.info("Upgrade receiver ends");

        } catch (PackageManager.NameNotFoundException e) {}
    }

    /**
     * On upgrade to version 67
     *
     * @param context Application context
     */
    private void onUpgrade67(Context context) {
        // Renames the old preference keys listed in map inside the "Progression" SharedPreferences
        // file, moving each value to its new key and removing the old one; keys that are absent
        // from the file are skipped.
        log.info("Convert preferences key");
        // OLD_KEY => NEW_KEY
        String[][] map = new String[][]{
                new String[]{ "uid", "UID" },
                new String[]{ "invalidSort.alert", "INVALID_SORT_ALERT"},
                new String[]{ "deviceID",  "DEVICE_ID"},
                new String[]{ "searchType", "SEARCH_TYPE"},
                new String[]{ "username", "USERNAME"},
                new String[]{ "server", "SERVER"},
                new String[]{ "syncStatus", "SYNC_STATUS"},
                new String[]{ "locationTracker", "LOCATION_TRACKER"}
        };

        SharedPreferences sharedPreferences = context.getSharedPreferences("Progression", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (int i = 0; i < map.length; i++) {

            String key = map[i][0];
            String newKey = map[i][1];

            if (sharedPreferences.contains(key)) {
                log.info("convert " + key + " ==> " + newKey);
                // syncStatus is the one entry read and written as an int; every other listed key
                // is copied as a string.
                if (!"syncStatus".equals(key)) { // syncStatus is not a string
                    String value = sharedPreferences.getString(key, null);
                    editor.putString(newKey, value);
                    editor.remove(key);
                }
                else {
                    int syncStatus = sharedPreferences.getInt(key, 0);
                    editor.putInt(newKey, syncStatus);
                    editor.remove(key);
                }
            }
        }
        // All renames go through one editor and are written by this single commit at the end.
        editor.commit();

    }

    private void onUpgrade130(Context context) {
        log.debug("onUpgrade130");

        // Copies every entry of the "Progression" SharedPreferences into the dao preference store
        // as a string, so String.valueOf turns an int 2 into "2" and a null into "null"; the
        // original entries stay in the file.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Progression", Context.MODE_PRIVATE);
        Map<String, ?> values = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());
            dao.savePreference(key, value);
        }
    }

    private void onUpgrade137(Context context) {

        log.info("onUpgrade137");

        try {
            // All command entries are rewritten in one transaction; it commits only if the loop
            // completes, and endTransaction in the finally block rolls it back when
            // getCommandEntries or a transaction call throws.
            dao.getDb().beginTransaction();

            // For each queued command, works out the UIDs of the tasks it concerns and stores them
            // on the entry before saving it.
            for (CommandEntry cmdEntry : dao.getCommandEntries(null, null)) {

                try {
                    ICommand cmd = cmdEntry.getCommand();
                    log.debug("cmd = " + cmd.getClass().getSimpleName());
                    if (cmd instanceof CreateRecordCommand) {

                        CreateRecordCommand c = (CreateRecordCommand) cmd;

                        // A record created under a parent is tied to the parent's UID alone; a
                        // parentless Resource is tied to every task linked to it through
                        // task_resources; any other parentless record gets no task list.
                        if (c.getParentRecordRef() != null) {

                            cmdEntry.setTasksUid(Arrays.asList(c.getParentRecordRef().getUID()));
                        }
                        else if (c.getRecord() instanceof Resource) {

                            List<String> resourceTasks = new ArrayList<>();

                            // Joins task_resources to task and resource by their internal ids and
                            // selects the task UIDs for the resource whose uid matches the created
                            // record.
                            Cursor taskCursor = dao.getDb().rawQuery(
                    "select task.uid as task_uid" +
                    " from task_resources" +
                    " join task" +
                    " on task._id = task_resources.internal_task_id" +
                    " join resource" +
                    " on task_resources.internal_resource_id = resource._id" +
                    " where resource.uid = ?", new String[] {c.getRecord().getUID()});

                            while (taskCursor.moveToNext()) {

                                resourceTasks.add(taskCursor.getString(taskCursor.getColumnIndex("task_uid")));
                            }

                            taskCursor.close();
                            cmdEntry.setTasksUid(resourceTasks);

                        }
                    }
                    else if(cmd instanceof CreateTaskCommand) {

                        cmdEntry.setTasksUid(Arrays.asList(((CreateTaskCommand) cmd).getTask().getUID()));
                    }
                    else if(cmd instanceof DeleteRecordCommand) {
                        //nothing to do
                    }
                    else if(cmd instanceof ProgressTaskCommand) {

                        cmdEntry.setTasksUid(Arrays.asList(((ProgressTaskCommand) cmd).getTaskRef().getUID()));
                    }
                    else if(cmd instanceof UpdateRecordCommand) {
                        // Updates use the same order: the parent reference first, then the record
                        // itself if it is a Task, then dao.findRelatedTasksUid for any other
                        // record.
                        if (((UpdateRecordCommand) cmd).getParentRecordRef() != null) {

                            cmdEntry.setTasksUid(Arrays.asList(((UpdateRecordCommand) cmd).getParentRecordRef().getUID()));
                        }
                        else if (((UpdateRecordCommand) cmd).getRecord() instanceof Task) {

                            cmdEntry.setTasksUid(Arrays.asList(((UpdateRecordCommand) cmd).getRecord().getUID()));
                        }
                        else {
                            cmdEntry.setTasksUid(dao.findRelatedTasksUid(((UpdateRecordCommand) cmd).getRecord()));
                        }
                    }
                    else if(cmd instanceof UpdateRecordFieldCommand) {

                        // Field updates depend on the referenced record type: a TASK reference is
                        // its own task, and anything else is resolved through findRelatedTasksUid.
                        if (((UpdateRecordFieldCommand) cmd).getRecordRef().getType() == RecordType.TASK) {

                            cmdEntry.setTasksUid(Arrays.asList(((UpdateRecordFieldCommand) cmd).getRecordRef().getUID()));
                        }
                        else {

                            cmdEntry.setTasksUid(dao.findRelatedTasksUid(((UpdateRecordFieldCommand) cmd).getRecordRef()));
                        }
                    }
                    else if(cmd instanceof UpdateRecordFieldsCommand) {

                        if (((UpdateRecordFieldsCommand) cmd).getRecordRef().getType() == RecordType.TASK) {

                            cmdEntry.setTasksUid(Arrays.asList(((UpdateRecordFieldsCommand) cmd).getRecordRef().getUID()));
                        }
                        else {

                            cmdEntry.setTasksUid(dao.findRelatedTasksUid(((UpdateRecordFieldsCommand) cmd).getRecordRef()));
                        }
                    }
                    else if(cmd instanceof UpdateRecordsFieldsCommand) {

                        // Merges the task UIDs of every record in the batch into one list; a task
                        // reached from several records appears once per record.
                        List<String> tasksUid = new ArrayList<>();

                        for(UpdateRecordsFieldsRequest.RecordFields recordsField : ((UpdateRecordsFieldsCommand) cmd).getRecordsFields()) {

                            if (recordsField.getRecordRef().getType() == RecordType.TASK) {

                                tasksUid.add(recordsField.getRecordRef().getUID());
                            }
                            else {
                                tasksUid.addAll(dao.findRelatedTasksUid(recordsField.getRecordRef()));
                            }
                        }

                        cmdEntry.setTasksUid(tasksUid);
                    }

                    // Entries of types without a branch, such as DeleteRecordCommand, are saved
                    // back unchanged.
                    dao.saveCommandEntry(cmdEntry);
                }
                catch (Exception e) {
                    // A failure on one entry is logged and only that entry is skipped; the others
                    // are still processed and committed.
                    log.error("Unable to add taskUid", e);
                }
            }

            dao.getDb().setTransactionSuccessful();
        }
        finally {
            dao.getDb().endTransaction();
        }

    }

    /**
     * Remove duplicate product related
     *
     * @param context
     */
    private void onUpgrade139(Context context) {

        log.info("onUpgrade139");

        List<String> uidToDelete = new ArrayList<>();
        // Hold the product_id and parent_product_id of the previous row; ordering the query by
        // both columns puts duplicate pairs next to each other.
        long previousProductId = 0l;
        long previousParentProductId = 0l;

        Cursor productRelatedCursor = dao.getDb().query(ProgressionDbHelper.PRODUCT_RELATED, null, null, null, null, null, "product_id, parent_product_id");
        while (productRelatedCursor.moveToNext()) {
            long productId = productRelatedCursor.getLong(productRelatedCursor.getColumnIndex("product_id"));
            long parentProductId = productRelatedCursor.getLong(productRelatedCursor.getColumnIndex("parent_product_id"));

            // Each row that repeats the previous pair is marked by its _id, so the first row of
            // each group is kept; e.g. rows (5,2,_id 10), (5,2,_id 11), (5,2,_id 14), (6,2,_id 12)
            // mark 11 and 14.
            if (productId == previousProductId && parentProductId == previousParentProductId) {
                uidToDelete.add(String.valueOf(productRelatedCursor.getLong(productRelatedCursor.getColumnIndex("_id"))));
            }

            previousProductId = productId;
            previousParentProductId = parentProductId;
        }

        productRelatedCursor.close();

        // Skipped when nothing is marked, so no empty in-list is built.
        if (!uidToDelete.isEmpty()) {
            String[] args = new String[uidToDelete.size()];
            uidToDelete.toArray(args);

            // dao.makePlaceholders is given the count of marked ids to build the in-list, and the
            // ids themselves are bound as string arguments.
            dao.getDb().delete(ProgressionDbHelper.PRODUCT_RELATED, "_id in (" + dao.makePlaceholders(uidToDelete.size()) + ")", args);
        }


    }

    private void onUpgrade330(Context context) {
        log.debug("onUpgrade330");

        // Replaces one specific stored payment terminal adapter name, compared case-insensitively,
        // with the GLOBAL_PAYMENT adapter's name; any other value is left untouched.
        String paymentTerminalAdapter = Utils.getPreference(context, ProgressionPreference.PAYMENT_TERMINAL_ADAPTER);
        if ("INGENICO".equalsIgnoreCase(paymentTerminalAdapter)) {
            Utils.savePreference(context, ProgressionPreference.PAYMENT_TERMINAL_ADAPTER, PaymentTerminal.ADAPTER.GLOBAL_PAYMENT.toString());
        }
    }

    /** 
    *  Switch TM-P80 printers from the IPC-DPP driver to the TM-P80 driver
    */
    private void updateEpsonDriver(Context context) {
        log.info("UpdateEpsonDriver");
        String printerDriver = dao.getPreference(ProgressionPreference.PRINTER_DRIVER, null);
        String printerName = dao.getPreference(ProgressionPreference.PRINTER_NAME, null);
        // Only a driver of IPC-DPP in any case together with a printer name starting with TM-P80,
        // matched case-sensitively, is switched; a missing driver or name leaves both preferences
        // as they are.
        if (printerDriver != null && printerName != null && "IPC-DPP".equalsIgnoreCase(printerDriver) && printerName.startsWith("TM-P80")) {
            log.info("UpdateEpsonDriver save Printer driver ==> TM-P80");
            dao.savePreference(ProgressionPreference.PRINTER_DRIVER, "TM-P80");
        }
    }

    private void onUpgrade574(Context context) {
        try {
            // Deletes a single COMMAND row that must match both a fixed _id and a fixed timestamp;
            // any SQL error is logged without stopping the upgrade.
            ProgressionDao.getInstance(context).getDb().execSQL("delete from COMMAND where _id = 23576 and timestamp = 1572465718465");
        } catch (Exception e) {
            log.error("Unable to delete problematic command", e);
        }
    }
}
