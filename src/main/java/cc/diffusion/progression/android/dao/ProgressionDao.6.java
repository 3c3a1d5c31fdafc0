package cc.diffusion.progression.android.dao;
import android.database.Cursor;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOption;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Reads and queries the local SQLite store through ProgressionDbWrapper. Public methods lock on
 * this instance so their queries never interleave, and the private query helpers expect the caller
 * to hold that lock.
 */
public class ProgressionDao {

  private static final Logger log = Logger.getLogger(ProgressionDao.class);

  /**
   * Commands linked to one task, oldest first. The WHERE on task_uid drops commands with no
   * COMMAND_TASKS row, even though the join is a LEFT JOIN.
   */
  private static final String CMD_TASK_QUERY = String.format(
      "SELECT c.* FROM %s as c LEFT JOIN %s as ct ON c._id = ct.cmd_id where task_uid = ? order by c.timestamp ",
      "COMMAND", "COMMAND_TASKS");
  /**
   * Every command, oldest first. task_uid is null when a command has no task link, and a command
   * linked to two tasks comes back as two rows.
   */
  private static final String CMD_TASKS_QUERY = String
      .format("SELECT c.*, task_uid FROM %s as c LEFT JOIN %s as ct ON c._id = ct.cmd_id order by c.timestamp ",
          "COMMAND", "COMMAND_TASKS");

  private ProgressionDbWrapper db;

  /**
   * Returns null when no row matches. If several rows match, the last one read wins, and a row
   * that fails to load is logged rather than thrown.
   */
  public HumanResourceSignature getHumanResourceSignature(long id) {
    HumanResourceSignature sign = null;
    synchronized (this) {
      Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, "id=?", new String[]{String.valueOf(id)},
          null, null, null);
      while (c.moveToNext()) {
        try {
          sign = new HumanResourceSignature();
          sign.setId(id);
          // The signature column holds a Java-serialized byte[], so it must be read back with
          // ObjectInputStream and cast to that exact type.
          ObjectInputStream in = new ObjectInputStream(
              new ByteArrayInputStream(c.getBlob(c.getColumnIndex("signature"))));
          sign.setData((byte[]) in.readObject());
          sign.setUID(c.getString(c.getColumnIndex("uid")));
          sign.setFilename(c.getString(c.getColumnIndex("filename")));
        } catch (Exception e) {
          log.error("Unable to load hrSignature from DB with id ", e);
        }
      }
      c.close();
    }
    return sign;
  }

  /**
   * Same as the id lookup, but the uid on the result is the argument rather than the column value.
   */
  public HumanResourceSignature getHumanResourceSignature(String uid) {
    HumanResourceSignature sign = null;
    synchronized (this) {
      Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, "uid=?", new String[]{uid}, null, null,
          null);
      while (c.moveToNext()) {
        try {
          sign = new HumanResourceSignature();
          sign.setUID(uid);
          ObjectInputStream in = new ObjectInputStream(
              new ByteArrayInputStream(c.getBlob(c.getColumnIndex("signature"))));
          sign.setData((byte[]) in.readObject());
          sign.setId(c.getLong(c.getColumnIndex("id")));
          sign.setFilename(c.getString(c.getColumnIndex("filename")));
        } catch (Exception e) {
          log.error("Unable to load hrSignature from DB with uid", e);
        }
      }
      c.close();
    }
    return sign;
  }

  public HumanResourceAttachment getHumanResourceAttachment(long id) {
    synchronized (this) {
      Cursor c = db
          .query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, "id=?", new String[]{String.valueOf(id)}, null,
              null, null);
      c.moveToFirst();
      HumanResourceAttachment attachment = transformCursorToHumanResourceAttachment(c);
      c.close();
      return attachment;
    }
  }

  /**
   * Returns null when no attachment has this uid.
   */
  public HumanResourceAttachment getHumanResourceAttachment(String uid) {
    synchronized (this) {
      Cursor c = db
          .query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, "uid=?", new String[]{uid}, null, null, null);
      HumanResourceAttachment attachment = null;
      if (c.moveToNext()) {
        attachment = transformCursorToHumanResourceAttachment(c);
      }
      c.close();
      return attachment;
    }
  }

  /**
   * Reads the row the cursor is on without moving it, so the caller must position the cursor
   * first.
   */
  private HumanResourceAttachment transformCursorToHumanResourceAttachment(Cursor c) {
    HumanResourceAttachment attachment = null;
    try {
      attachment = new HumanResourceAttachment();
      attachment.setId(c.getLong(c.getColumnIndex("id")));
      attachment.setUID(c.getString(c.getColumnIndex("uid")));
      attachment.setSize(c.getLong(c.getColumnIndex("size")));
      attachment.setFilename(c.getString(c.getColumnIndex("filename")));
      attachment.setName(c.getString(c.getColumnIndex("name")));
      attachment.setContentType(c.getString(c.getColumnIndex("content_type")));
    } catch (Exception e) {
      log.error("Unable to load hrAttachment from DB with id ", e);
    }
    return attachment;
  }

  /**
   * True when at least one command with no error lies outside the excluded tasks. Under SQL NULL
   * rules, task_uid NOT IN (...) is never true for a command without a task link, so such commands
   * only count when the exclusion list is null or empty.
   */
  public boolean hasNextCommandEntry(List<String> excludedTaskUidList) {
    synchronized (this) {
      StringBuilder sqlb = new StringBuilder();
      sqlb.append("SELECT ").append("COMMAND").append("._id").append(" FROM ")
          .append("COMMAND").append(" LEFT JOIN ").append("COMMAND_TASKS")
          .append(" ON ").append("COMMAND").append("._id = ")
          .append("COMMAND_TASKS").append(".cmd_id").append(" WHERE error IS NULL");
      // makePlaceholders gets the list size so that each bound uid has its own placeholder.
      if (excludedTaskUidList != null && !excludedTaskUidList.isEmpty()) {
        sqlb.append(" AND task_uid NOT IN (").append(makePlaceholders(excludedTaskUidList.size())).append(")");
      }
      String sql = sqlb.toString();
      log.debug("sql = " + sql);

      Cursor c;
      // This repeats the condition above so the bound arguments always match the placeholders in
      // the SQL.
      if (excludedTaskUidList != null && !excludedTaskUidList.isEmpty()) {
        String[] args = excludedTaskUidList.toArray(new String[excludedTaskUidList.size()]);
        c = db.rawQuery(sql, args);
      } else {
        c = db.rawQuery(sql, null);
      }

      boolean result = c.getCount() > 0;
      c.close();

      return result;
    }
  }

  public boolean hasCommandEntry(String taskUid) {
    return getCommandEntriesCount(taskUid) > 0;
  }

  /**
   * A null or blank uid counts every command. Otherwise it counts the linked rows for that task.
   */
  public int getCommandEntriesCount(String taskUid) {
    int count = 0;
    synchronized (this) {
      Cursor c;
      if (GenericValidator.isBlankOrNull(taskUid)) {
        c = db.query("COMMAND", new String[]{"_id"}, null, null, null, null, null);
      } else {
        c = db.rawQuery(CMD_TASK_QUERY, new String[]{taskUid});
      }

      count = c.getCount();
      c.close();
    }
    return count;
  }

  public boolean isTableEmpty(String tableName) {
    boolean result = true;
    synchronized (this) {
      // The limit of "1" stops the read after one row. tableName goes into the SQL unbound, so it
      // must be a real table name.
      Cursor c = db.query(tableName, new String[]{"_id"}, null, null, null, null, null, "1");
      while (c.moveToNext()) {
        result = false;
      }
      c.close();
    }
    return result;
  }

  /**
   * Looks for a table whose name equals the record type's toString() value.
   */
  public boolean isRecordTypePersisted(RecordType t) {
    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name = ?";
    Cursor c = db.rawQuery(sql, new String[]{t.toString()});
    boolean result = false;
    if (c.moveToNext()) {
      result = true;
    }
    c.close();
    return result;
  }

  public List<CommandEntry> getCommandEntries(String taskUid, List<String> excludedTaskUidList) {
    synchronized (this) {
      List<CommandEntry> commands = new ArrayList<>();

      // Reads command entries from the database, skipping those of excluded tasks,
      // and returns at most 10 entries.
      Cursor c = null;
      try {
        c = StringUtils.isNotEmpty(taskUid) ?
            db.rawQuery(CMD_TASK_QUERY, new String[]{taskUid}) :
            db.rawQuery(CMD_TASKS_QUERY, null);

        log.info("getCommandEntries: " + c.getCount() + " commands read.");

        while (c.moveToNext()) {
          try {
            if (excludedTaskUidList != null && excludedTaskUidList
                .contains(c.getString(c.getColumnIndex("task_uid")))) {
              // Ignore excluded tasks
              continue;
            }

            CommandEntry entry = transformCursorToCommandEntry(c);
            if (entry == null) {
              continue;
            }

            commands.add(entry);
            // The finally block below still closes the cursor on this early return. Rows skipped
            // as excluded, null or failing do not count toward the 10.
            if (commands.size() == 10) {
              return commands;
            }
          } catch (Exception e) {
            log.error("Unable to load CommandEntry from DB", e);
          }
        }
      } finally {
        // A failure while closing is swallowed so it cannot replace the list being returned or an
        // exception already in flight.
        if (c != null) {
          try {
            c.close();
          } catch (Exception ignored) {
          }
        }
      }

      return commands;
    }
  }

  /**
   * A null id is bound as the text "null", which matches no row, so the result is null.
   */
  public TaskPriority getTaskPriority(Long id) {
    synchronized (this) {
      TaskPriority taskPriority = null;
      List<TaskPriority> list = getTaskPriorityQuery("_id=?", new String[]{String.valueOf(id)}, 1);
      if (!list.isEmpty()) {
        taskPriority = list.get(0);
      }
      return taskPriority;
    }
  }

  private List<TaskPriority> getTaskPriorityQuery(String selection, String[] selectionArgs) {
    return getTaskPriorityQuery(selection, selectionArgs, 0);
  }

  /**
   * A maxRecord of zero or less means no limit. Rows come in idx order, and alert is true only
   * when the stored value is exactly 1.
   */
  private List<TaskPriority> getTaskPriorityQuery(String selection, String[] selectionArgs, int maxRecord) {
    List<TaskPriority> taskPriorityList = new ArrayList<>();
    Cursor c = db.query(ProgressionDbHelper.TASK_PRIORITY, null, selection, selectionArgs, null, null, "idx");
    int count = 0;
    while (c.moveToNext()) {
      count++;
      TaskPriority taskPriority = new TaskPriority();
      taskPriority.setId(c.getLong(c.getColumnIndex("_id")));
      taskPriority.setColor(c.getString(c.getColumnIndex("color")));
      taskPriority.setLabel(c.getString(c.getColumnIndex("label")));
      taskPriority.setIndex(c.getInt(c.getColumnIndex("idx")));
      taskPriority.setAlert(c.getInt(c.getColumnIndex("alert")) == 1);
      taskPriorityList.add(taskPriority);
      if (maxRecord > 0 && count == maxRecord) {
        break;
      }
    }
    c.close();
    return taskPriorityList;
  }

  public List<TaskType> getTaskTypes() {
    return getTaskTypeQuery(null, null, true, false);
  }

  /**
   * Example selections: createTaskOnly alone gives "mobile_allow_create=? and removed is null".
   * includeRemoved alone gives null, which selects all rows.
   */
  public List<TaskType> getTaskTypes(boolean createTaskOnly, boolean includeRemoved, boolean orderByName) {
    synchronized (this) {
      String selection = null;
      String[] selectionArgs = null;
      if (createTaskOnly) {
        selection = "mobile_allow_create=?";
        selectionArgs = new String[]{"1"};
      }

      if (!includeRemoved) {
        if (createTaskOnly) {
          selection += " and removed is null";
        } else {
          selection = "removed is null";
        }
      }

      List<TaskType> taskTypeListFromDb = getTaskTypeQuery(selection, selectionArgs, true, orderByName);
      List<TaskType> taskTypeList = new ArrayList<>();
      if (taskTypeListFromDb != null && !taskTypeListFromDb.isEmpty()) {
        for (TaskType tt : taskTypeListFromDb) {
          // Validate workflow link
          Workflow wf = (Workflow) get(tt.getWorkflowRef());

          // Make sure the transitions from step 0 to 100 and from step 100 to 200 are permitted
          if (!isTransitionPermitted(wf, 0, 100) || !isTransitionPermitted(wf, 100, 200)) {
            // A task type is dropped when its workflow is missing or the user cannot take either
            // the 0→100 or the 100→200 transition.
            continue;
          }

          taskTypeList.add(tt);
        }
      }
      return taskTypeList;
    }
  }

  /**
   * Step ids here are workflow logic ids, not row ids. Returns false when wf is null, either step
   * is missing, or no transition leads to the target. Otherwise it returns the user flag of the
   * first transition that does.
   */
  public boolean isTransitionPermitted(Workflow wf, int fromStepId, int toStepId) {
    synchronized (this) {
      if (wf != null) {
        WorkflowStep currentStep = getWorkflowStepByLogicId(wf.getId().longValue(), fromStepId);
        if (currentStep == null) {
          return false;
        }

        RecordRef toStepRef = RecordsUtils.createRecordRef(getWorkflowStepByLogicId(wf.getId().longValue(), toStepId));
        if (toStepRef == null) {
          return false;
        }

        for (Record r : currentStep.getTransitions().getRecord()) {
          WorkflowTransition workflowTransition = (WorkflowTransition) r;
          if (workflowTransition.getToStepRef().equals(toStepRef)) {
            return workflowTransition.isUserCanTransition();
          }
        }
      }
      return false;
    }
  }

  /**
   * Steps at or after the current logic id come before steps that loop back, and each group is
   * sorted by logic id. Example: current 100 with targets 50, 100 and 200 gives 100, 200, 50.
   */
  public List<WorkflowStep> getAutoProgressOnScanSteps(String taskUid) {
    synchronized (this) {
      List<WorkflowStep> autoProgressOnScanSteps = new ArrayList<>();

      Cursor cursor = db.rawQuery("select "
          + "case when ws1.logic_id <= ws2.logic_id then 0 else 1 end as orderBy, ws2.* "
          + "from task as t "
          + "join workflow_step as ws1 on ws1._id = t.current_state_step_id "
          + "join workflow_transition as t on ws1._id = t.from_step_id "
          + "join workflow_step as ws2 on t.to_step_id = ws2._id "
          + "where t.uid = ? and ws2.auto_progress_on_scan = 1 "
          + "order by orderBy, ws2.logic_id", new String[]{taskUid});

      if (cursor.getCount() > 0) {
        while (!cursor.isLast()) {
          autoProgressOnScanSteps.add(transformCursorToWorkflowStep(cursor));
        }
      }
      cursor.close();
      return autoProgressOnScanSteps;
    }
  }

  public List<TaskType> getTaskTypes(boolean includeChildType) {
    return getTaskTypeQuery(null, null, includeChildType, false);
  }

  public PropertyOptionsList getPropertyOptionsList(long id) {
    synchronized (this) {
      PropertyOptionsList list = new PropertyOptionsList();
      list.setId(id);
      list.setOptions(new ArrayOfString());

      Cursor c = db.query(ProgressionDbHelper.PROP_OPTIONS, null, "property_options_list_id=?",
          new String[]{String.valueOf(id)}, null, null, null);
      while (c.moveToNext()) {
        try {
          list.getOptions().getValue().add(c.getString(c.getColumnIndex("option")));
        } catch (Exception e) {
          log.error("Unable to load " + ProgressionDbHelper.PROP_OPTIONS + " from DB", e);
        }
      }
      c.close();

      return list;
    }
  }

  /**
   * Returns an empty option list, never null, when the list has no rows.
   */
  public LocalizablePropertyOptionsList getLocalizablePropertyOptionsList(long listId) {
    synchronized (this) {
      LocalizablePropertyOptionsList list = new LocalizablePropertyOptionsList();
      list.setId(listId);
      list.setOptions(new ArrayOfRecord());

      Cursor c = db.query(ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS, null, "localizable_property_options_list_id=?",
          new String[]{String.valueOf(listId)}, null, null, null);
      while (c.moveToNext()) {
        try {
          LocalizablePropertyOption localizablePropertyOption = new LocalizablePropertyOption();
          localizablePropertyOption.setValue(c.getString(c.getColumnIndex("value")));
          localizablePropertyOption.setLabel(c.getString(c.getColumnIndex("label")));
          list.getOptions().getRecord().add(localizablePropertyOption);
        } catch (Exception e) {
          log.error("Unable to load " + ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS + " from DB", e);
        }
      }
      c.close();

      return list;
    }
  }

  private List<TaskType> getTaskTypeQuery(String selection, String[] selectionArgs, boolean includeChildType,
      boolean orderByLabel) {
    return getTaskTypeQuery(selection, selectionArgs, includeChildType, orderByLabel, 0);
  }

  /**
   * maxRecord counts the rows read, including those for which transformCursorToTaskType returned
   * null, and zero means no limit.
   */
  private List<TaskType> getTaskTypeQuery(String selection, String[] selectionArgs, boolean includeChildType,
      boolean orderByLabel, int maxRecord) {
    List<TaskType> taskTypeList = new ArrayList<>();

    Cursor c = db
        .query(ProgressionDbHelper.TASK_TYPE, null, selection, selectionArgs, null, null, orderByLabel ? "label" : null);
    if (c.getCount() == 0) {
      c.close();
      return taskTypeList;
    }
    int count = 0;
    while (!c.isLast()) {
      count++;
      TaskType taskType = transformCursorToTaskType(c, includeChildType);
      if (taskType != null) {
        taskTypeList.add(taskType);
      }
      if (maxRecord > 0 && count == maxRecord) {
        break;
      }
    }
    c.close();
    return taskTypeList;
  }

  /**
   * True when any item of these tasks, whose type requires quantity confirmation, has a confirmed
   * quantity that differs from its quantity. taskUidList must not be null.
   */
  public boolean isBatchItemQuantityConfirmedNeeded(List<String> taskUidList) {
    synchronized (this) {
      StringBuilder sqlb = new StringBuilder();
      sqlb.append("SELECT t.task_id, i.* from TASK as t ")
          .append("JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id ")
          .append("JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id ")
          .append("JOIN TASK_TYPE as tt ON tt._id = t.task_type_id ").append("WHERE tt.quantity_confirm = 1 ")
          .append("AND i.quantity <> i.quantity_confirmed ").append("AND t.uid IN (")
          .append(makePlaceholders(taskUidList.size())).append(")");

      String sql = sqlb.toString();
      log.debug("sql = " + sql);

      String[] args = taskUidList.toArray(new String[taskUidList.size()]);
      Cursor c = db.rawQuery(sql, args);

      boolean result = c.getCount() > 0;
      c.close();

      return result;
    }
  }

  /**
   * Items still to confirm come first and already-matching items follow, each group ordered by
   * task id and then item id. An item whose quantity or confirmed quantity is NULL matches neither
   * comparison, so it is not returned.
   */
  public ArrayList<TaskItem> getTaskItemsForQuantityConfirmed(List<String> taskUidList) {
    synchronized (this) {
      StringBuilder sqlb = new StringBuilder();
      sqlb.append("SELECT t.task_id, i.* from TASK as t ")
          .append("JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id ")
          .append("JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id ")
          .append("JOIN TASK_TYPE as tt ON tt._id = t.task_type_id ").append("WHERE tt.quantity_confirm =  1 ")
          .append("AND i.quantity <> i.quantity_confirmed ").append("AND t.uid IN (")
          .append(makePlaceholders(taskUidList.size())).append(") ").append("ORDER BY t.task_id, i._id ");

      String sql = sqlb.toString();
      log.debug("sql = " + sql);

      String[] args = taskUidList.toArray(new String[taskUidList.size()]);
      Cursor c = db.rawQuery(sql, args);
      ArrayList<TaskItem> list = new ArrayList<>();
      while (c.moveToNext()) {
        list.add(transformCursorToTaskItem(c));
      }
      c.close();

      sqlb = new StringBuilder();
      sqlb.append("SELECT t.task_id, i.* from TASK as t ")
          .append("JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id ")
          .append("JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id ")
          .append("JOIN TASK_TYPE as tt ON tt._id = t.task_type_id ").append("WHERE tt.quantity_confirm =  1 ")
          .append("AND i.quantity = i.quantity_confirmed ").append("AND t.uid IN (")
          .append(makePlaceholders(taskUidList.size())).append(") ").append("ORDER BY t.task_id, i._id ");

      sql = sqlb.toString();
      log.debug("sql = " + sql);

      // The same arguments are reused because this query has the same placeholders as the first
      // one.
      c = db.rawQuery(sql, args);
      while (c.moveToNext()) {
        list.add(transformCursorToTaskItem(c));
      }
      c.close();

      return list;
    }
  }

  public Task getTaskFromItem(TaskItem item) {
    synchronized (this) {
      Cursor c;
      // A null, zero or negative id falls back to a lookup by item uid.
      if (item.getId() != null && item.getId() > 0) {
        String sql =
            "SELECT t.* from TASK as t " + "JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id "
                + "JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id " + "WHERE task_item_id = ?";

        c = db.rawQuery(sql, new String[]{String.valueOf(item.getId())});
      } else {
        String sql =
            "SELECT t.* from TASK as t " + "JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id "
                + "JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id " + "WHERE i.uid = ?";
        c = db.rawQuery(sql, new String[]{item.getUID()});
      }

      // Returns null when the item belongs to no stored task.
      if (c.getCount() == 0) {
        c.close();
        return null;
      }

      Task task = transformCursorToTask(c);
      c.close();

      return task;
    }
  }

  /**
   * Returns the first type that getTypes finds with a limit of 1, or null when there is none.
   */
  public Type getType(RecordType recordType, long id) {
    synchronized (this) {
      Type type = null;
      List<Type> list = getTypes(recordType, id, 1);
      if (!list.isEmpty()) {
        type = list.get(0);
      }
      return type;
    }
  }

}
