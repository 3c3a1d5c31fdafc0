/*
 * Tracks time spent on a task's workflow steps and turns billable time into task items. When a
 * task moves to a step, onProgressProcessTimeEntries closes the entry in progress through
 * closeTimeEntry and opens a new one if the step's logic id maps to an activity; clock-in and
 * clock-out times are both snapped within the hour by roundDate, using the timesheet module's
 * roundOption and roundPeriod. billTimeEntries later groups unbilled entries of billable
 * activities into task items keyed by generateKey, builds new items with createItem, adds items
 * for related products and recomputes the task totals. The single instance is created on the first
 * getInstance call and holds no other state.
 */
package cc.diffusion.progression.android.utils;

import android.content.Context;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class TimesheetUtils {

    /** instance */
    private static TimesheetUtils instance;

    private static final Logger LOG = Logger
            .getLogger(TimesheetUtils.class);

    /** private constructor for singleton */
    private TimesheetUtils() { }

    /** @return the instance */
    public static TimesheetUtils getInstance() {
        // Created on the first call and returned unchanged on every later call.
        if (instance == null) {
            instance = new TimesheetUtils();
        }
        return instance;
    }

    /** clock out of activity and start new time entry */
    public TimeEntry onProgressProcessTimeEntries(Context ctx, ProgressionServiceConnection serviceConnection, Task task, WorkflowStep step, Date currentTime) {
        ProgressionDao dao = ProgressionDao.getInstance(ctx);
        ModuleConfig timesheet = dao.getModuleConfig("timesheet");
        // Nothing is closed or opened unless the timesheet config exists and the company has the
        // timesheet module; the caller gets null in that case.
        if (timesheet == null || !dao.isCieHasModule("timesheet")) {
            return null;
        }

        // A null activity does not stop the previous entry from being closed below; it only skips
        // creating a new one.
        Activity activity = dao.getActivityForLogicId(step.getLogicId());

        // clock out previous time entry
        TimeEntry previous = dao.getTimeEntryInProgress(task);
        // previous may be null when no entry is in progress, in which case closeTimeEntry returns
        // without saving or queuing anything.
        closeTimeEntry(ctx, serviceConnection, timesheet, task, previous, currentTime, step);

        if (activity == null) {
            // No Activity defined, do not create time entry.
            return null;
        }

        // create new time entry
        TimeEntry timeEntry = new TimeEntry(
                Utils.createUID(),
                RecordsUtils.createRecordRef(task),
                new RecordRef(RecordType.TASK_STATE, Utils.createUID(), 0l),
                RecordsUtils.createRecordRef(activity),
                RecordsUtils.createRecordRef(dao.getProfile(false).getHumanResource()),
                currentTime,
                roundDate(timesheet, currentTime),
                dao.getProfile(false).getUserRef(),
                null, null
        );

        // save
        dao.saveRecord(timeEntry);
        // After saving, the entry is also appended to the task's in-memory list, creating that
        // list if needed, so billTimeEntries can see it without a reload.
        if (task.getTimeEntries() == null) {
            task.setTimeEntries(new ArrayOfRecord());
        }
        task.getTimeEntries().getRecord().add(timeEntry);
        return timeEntry;
    }

    /** close a time entry */
    public void closeTimeEntry(Context ctx, ProgressionServiceConnection serviceConnection, ModuleConfig timesheet, Task task, TimeEntry timeEntry, Date currentTime, WorkflowStep step) {
        ProgressionDao dao = ProgressionDao.getInstance(ctx);
        // clock out time entry
        if (timeEntry == null) {
            // With no entry to close there is nothing to save and no update command is queued.
            return;
        }

        // The unrounded clock-out time is always stored, even when an end was already set; after
        // saving, an UpdateRecordCommand for the entry is queued under the task's UID.
        timeEntry.setSourceEnd(currentTime);
        // End and duration are computed only once, so an end that is already set is kept as is.
        if (timeEntry.getEnd() == null) {
            timeEntry.setEnd(roundDate(timesheet, currentTime));
            long duration = timeEntry.getEnd().getTime() - timeEntry.getStart().getTime();
            // If the rounded end falls before the start, the end is clamped to the start and the
            // duration becomes 0 instead of negative.
            if (duration < 0) {
                timeEntry.setEnd(timeEntry.getStart());
                duration = 0l;
            }
            // Duration is stored in milliseconds; billTimeEntries converts it to hours.
            timeEntry.setDuration(duration);
        }
        // save
        dao.saveTimeEntry(timeEntry);

        // queue command
        dao.queueCommand(ctx, serviceConnection, new UpdateRecordCommand(timeEntry), task.getUID(), step.getLogicId() != 1000);
    }

    /** round the minutes past the hour to a multiple of the timesheet round time */
    private Date roundDate(ModuleConfig timesheet, Date date) {

        // Defaults to 1 minute, which rounds to the nearest whole minute.
        int roundTime = getRoundTime(timesheet);
        DateTime startTime = new DateTime(date);
        // Rounding works on the minutes past the top of the hour, so the result can move into the
        // next hour.
        startTime = startTime.hourOfDay().roundFloorCopy();
        Duration d = new Duration(startTime, new DateTime(date));
        long nbMilliseconds = d.getMillis();
        int nbMinutes = 0;
        // With roundPeriod 15 at 10:37:30, 37.5 minutes / 15 = 2.5, so UP gives 3 × 15 = 45
        // (10:45), DOWN gives 2 × 15 = 30 (10:30), and DEFAULT uses Math.round(2.5) = 3, giving
        // 10:45; at 10:53 DEFAULT gives 4 × 15 = 60, so 11:00.
        switch (getRoundType(timesheet)) {
            case UP:
                nbMinutes = (int) Math.ceil((nbMilliseconds / 60000d) / roundTime) * roundTime;
                break;
            case DOWN:
                nbMinutes = (int) Math.floor((nbMilliseconds / 60000d) / roundTime) * roundTime;
                break;
            case DEFAULT:
                nbMinutes = (int) Math.round((nbMilliseconds / 60000d) / roundTime) * roundTime;
                break;
        }
        return new Date(startTime.plusMinutes(nbMinutes).getMillis());

    }

    /** @return the round type */
    private RoundType getRoundType(ModuleConfig timesheet) {

        // DEFAULT is used when there is no config or roundOption is empty.
        RoundType roundType = RoundType.DEFAULT;
        if (timesheet != null) {
            String prop = (String) RecordsUtils.getPropertyValue(
                    timesheet,
                    "roundOption"
            );
            if (StringUtils.isNotEmpty(prop)) {
                // The string must match a RoundType constant name exactly, otherwise valueOf
                // throws IllegalArgumentException.
                roundType = RoundType.valueOf(prop);
            }
        }
        return roundType;

    }

    /** @return the round time (in minutes) */
    public int getRoundTime(ModuleConfig timesheet) {
        if (timesheet != null) {
            String prop = (String) RecordsUtils.getPropertyValue(
                    timesheet,
                    "roundPeriod"
            );
            // A missing or non-integer roundPeriod falls back to 1 minute.
            if (GenericValidator.isInt(prop)) {
                return Integer.parseInt(prop);
            }
        }
        return 1;
    }

    /** bill time entries */
    public boolean billTimeEntries(Context ctx, Task task) {
        ProgressionDao dao = ProgressionDao.getInstance(ctx);
        // The task's item list is reloaded from the DAO, so items added later in this method join
        // the stored ones.
        task.setTaskItemList(dao.getTaskItemList(task));
        TaskType taskType = (TaskType) dao.get(task.getTypeRef());
        if (!taskType.isProductBilling()) {
            // product billing disabled for the task type
            return false;
        }

        // Maps each grouping key to its task item, so entries with the same key are merged into
        // one item.
        Map<String, TaskItem> productTables = new HashMap<String, TaskItem>();
        ModuleConfig module = dao.getModuleConfig("timesheet");
        if (task.getTimeEntries() == null) {
            return false;
        }
        for (Record r : task.getTimeEntries().getRecord()) {
            TimeEntry te = (TimeEntry) r;
            Activity activity = (Activity) dao.get(te.getActivityRef());
            // Only entries of billable activities that are not yet linked to an item are billed;
            // each billed entry gets its itemRef set, so running this again does not bill it
            // twice.
            if (activity.isBillable() && te.getItemRef() == null) {
                // get product id
                // create item
                if (activity.getProductRef() != null && dao.get(activity.getProductRef()) != null) {
                    Product product = (Product) dao.get(activity.getProductRef());
                    String key = generateKey(module, te, product);
                    if (productTables.containsKey(key)) {
                        TaskItem item = productTables.get(key);
                        // update quantity
                        double quantity = item.getQuantity();
                        // milliseconds to hours, rounded to 2 decimals
                        double toAdd = Math.round((te.getDuration() / 60d) / 60d / 1000d * 100d);

                        // The hours are rounded to two decimals per entry before summing; for
                        // example 5,400,000 ms gives 1.5 h, then 150 after ×100 and rounding, then
                        // 1.5 is added.
                        quantity += (toAdd / 100);
                        item.setQuantity((float) quantity);
                        LOG.info("Compute quantity for duration : " + te.getDuration() + " => quantity computed : " + item.getQuantity());
                        // A merged item gets quantityConfirmed equal to its full quantity, while
                        // an item fresh from createItem keeps 0.
                        item.setQuantityConfirmed(item.getQuantity());
                        item.computeTotal(dao);
                        // Links the entry to the item it was billed into.
                        te.setItemRef(RecordsUtils.createRecordRef(item));
                    } else {
                        // The first entry for a key creates the item; later entries with that key
                        // take the merge branch above.
                        TaskItem item = createItem(dao, module, te, product, task.getProductPriceListRef(), key);
                        productTables.put(key, item);
                        te.setItemRef(RecordsUtils.createRecordRef(item));
                    }
                }
            }
        }

        // Returns false when no entry produced an item; no toast is shown and totals are not
        // recomputed.
        if (productTables.isEmpty()) {
            return false;
        } else {
            if (task.getTaskItemList() == null) {
                task.setTaskItemList(new TaskItemList());
            }
            if (task.getTaskItemList().getTaskItems() == null) {
                task.getTaskItemList().setTaskItems(new ArrayOfRecord());
            }
            // HashMap values come in no fixed order, so the new items are appended in no
            // particular order.
            for (TaskItem item : productTables.values()) {
                task.getTaskItemList().getTaskItems().getRecord().add(item);

                Product product = (Product) dao.get(item.getProductRef());
                if (product.getRelatedProducts() != null && !product.getRelatedProducts().getRecord().isEmpty()) {
                    // for each related product, create related item
                    for (Record record : product.getRelatedProducts().getRecord()) {
                        RelatedProduct relatedProduct = (RelatedProduct) record;
                        // A related item's quantity scales with the billed hours, e.g. 1.5 h ×
                        // related quantity 2 gives 3.
                        float qty = item.getQuantity() * relatedProduct.getQuantity();
                        TaskItem relItem = new TaskItem();
                        relItem.setUID(cc.diffusion.progression.android.utils.Utils.createUID());
                        Product realRefProd = (Product) dao.get(relatedProduct.getRelatedProductRef());
                        relItem.setLabel(realRefProd.getLabel());
                        relItem.setQuantity(qty);
                        relItem.setProductRef(relatedProduct.getRelatedProductRef());
                        relItem.setPrice(dao.getProductPrice(realRefProd, task.getProductPriceListRef()));
                        task.getTaskItemList().getTaskItems().getRecord().add(relItem);
                        // getRelatedItems is never null here because createItem sets it to an
                        // empty list.
                        item.getRelatedItems().getRecordRef().add(RecordsUtils.createRecordRef(relItem));
                    }
                }
            }
        }

        // The count shown is the number of items created from time entries; related items are not
        // counted.
        Toast.makeText(ctx, ctx.getString(R.string.timeEntriesBilled, productTables.size()), Toast.LENGTH_LONG).show();
        // recompute task item list totals
        TaxConfig taxConfig = (TaxConfig) dao.get(task.getTaxConfigRef());
        // Totals are recomputed once, after all items and related items have been added.
        task.getTaskItemList().recomputeTotals(dao, taxConfig);
        return true;

    }

    /** generate key with configured group options */
    private String generateKey(ModuleConfig module, TimeEntry te, Product product) {

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // String.valueOf turns a missing property into "null", so any value other than the string
        // "true" counts as false.
        boolean enableGrouping = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(module, "enableGrouping")));
        boolean groupByHR = false;
        boolean groupByAct = false;
        boolean groupByDate = false;
        // The group flags are read only when grouping is enabled; otherwise they stay false.
        if (enableGrouping) {
            groupByHR = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(module, "groupByHR")));
            groupByAct = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(module, "groupByActivity")));
            groupByDate = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(module, "groupByDate")));
        }

        // construct key
        StringBuilder res = new StringBuilder(product.getLabel());

        if (enableGrouping) {
            if (groupByHR) {
                res.append(" (");
                res.append(te.getHumanResourceRef().getLabel());
            }
            if (groupByAct) {
                // A "(" past the first character means a group suffix was already opened, so the
                // next part is added after a comma.
                if (res.indexOf("(") > 0) {
                    res.append(", ");
                    res.append(te.getActivityRef().getLabel());
                } else {
                    res.append(" (");
                    res.append(te.getActivityRef().getLabel());
                }
            }

            if (groupByDate) {
                if (res.indexOf("(") > 0) {
                    res.append(", ");

                    res.append(formatter.format(new Date(te.getStart().getTime())));
                } else {
                    res.append(" (");
                    res.append(formatter.format(new Date(te.getStart().getTime())));
                }
            }
            // Closes the suffix only when at least one group part was added.
            if (res.indexOf("(") > 0) {
                res.append(")");
            }
        } else {
            // Without grouping, the entry UID is appended straight after the label, which makes
            // every key unique, so each entry gets its own item.
            res.append(te.getUID());
        }
        return res.toString();
    }

    /** create an item from a time-entry */
    private TaskItem createItem(ProgressionDao dao, ModuleConfig module, TimeEntry te, Product product, RecordRef productPriceList, String key) {

        TaskItem res = new TaskItem();
        boolean enableGrouping = "true".equals(String.valueOf(RecordsUtils.getPropertyValue(module, "enableGrouping")));
        // With grouping, the label shows the grouping suffix; without it, the UID-based key stays
        // hidden and only the product label is shown.
        String label = enableGrouping ? key : product.getLabel();
        res.setUID(cc.diffusion.progression.android.utils.Utils.createUID());

        // Same milliseconds-to-hours conversion as the merge branch, rounded to two decimals.
        double toAdd = Math.round((te.getDuration() / 60d) / 60d / 1000d * 100d);
        res.setQuantity((float) (toAdd / 100));
        LOG.info("Compute quantity for duration : " + te.getDuration() + " => quantity computed : " + res.getQuantity());
        res.setQuantityConfirmed(0);
        res.setLabel(label);
        res.setTaxable(product.isTaxable());
        res.setTaskItemTypeRef(product.getTaskItemTypeRef());
        // The price must be set before computeTotal so the total uses it.
        res.setPrice(dao.getProductPrice(product, productPriceList));
        res.computeTotal(dao);
        res.setProductRef(RecordsUtils.createRecordRef(product));
        res.setDescription(product.getDescription());
        res.setTaxConfigRef(product.getTaxConfigRef());
        // Falls back to the product category's tax config when the product has none.
        if (res.getTaxConfigRef() == null && product.getProductCategoryRef() != null) {
            ProductCategory category = (ProductCategory) dao.get(product.getProductCategoryRef());
            if (category != null) {
                res.setTaxConfigRef(category.getTaxConfigRef());
            }
        }

        Date created = new Date(System.currentTimeMillis());

        res.setCreated(created);
        res.setUpdated(created);
        // Starts empty so billTimeEntries can add related items to it.
        res.setRelatedItems(new ArrayOfRecordRef());

        return res;
    }

    /** @return true if approval is enabled */
    public boolean isApprovalEnabled(Context ctx) {

        ProgressionDao dao = ProgressionDao.getInstance(ctx);
        ModuleConfig timesheet = dao.getModuleConfig("timesheet");
        // Unlike generateKey, the value is not passed through String.valueOf, so the result is
        // true only when the property holds the string "true".
        return "true".equals(RecordsUtils.getPropertyValue(timesheet, "enableApproval"));
    }

}
