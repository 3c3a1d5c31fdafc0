package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.UpdateMyLocationCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.gson.ws.mobile.PropertyAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordFieldAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.UpdateRecordFieldCommandAdapter;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Data access over ProgressionDbWrapper. Every method locks on this instance, so reads and writes
 * are serialized. ctx and db start null: every method uses db, and saveTaskAttachment also uses
 * ctx, so both must be set before any call.
 */
public class ProgressionDao {
	private static final Logger log = Logger.getLogger(ProgressionDao.class);

	private Context ctx = null;
	private ProgressionDbWrapper db = null;

	public void saveTaskAttachment(String taskUid, TaskAttachment taskAttachment) {
		synchronized (this) {
			try {
				ContentValues values = new ContentValues();
				values.put("uid", taskAttachment.getUID());
				if (taskAttachment.getId() != null)
					values.put("id", taskAttachment.getId());
				else
					values.put("id", 0);
				if (taskUid != null)
					values.put("task_uid", taskUid);
				values.put("name", taskAttachment.getName());
				// The bytes go to a file only when data is present and no filename is set yet. The
				// row then stores the file path, not the bytes.
				if (taskAttachment.getData() != null && taskAttachment.getFilename() == null) {
					// getExternalFilesDir(null) can return null when external storage is
					// unavailable. The resulting exception is caught below, and the attachment row
					// is not written.
					File dir = new File(ctx.getExternalFilesDir(null).getAbsolutePath() + "/taskAttachments/");
					if (!dir.exists()) {
						// The mkdirs result is not checked. If the directory is still missing,
						// opening the stream throws and is caught below.
						dir.mkdirs();
					}
					// A null attachment UID or id counts as 0, and '/' in the name becomes '_' so
					// the name stays one path segment. For example, name "a/b.pdf" gives a
					// filename ending in "-a_b.pdf".
					String filename = String.format("%d-%d-%d-%s",
							Utils.hashcode64(taskUid),
							(taskAttachment.getUID() != null ? Utils.hashcode64(taskAttachment.getUID()) : 0L),
							(taskAttachment.getId() != null ? taskAttachment.getId().longValue() : 0L),
							taskAttachment.getName().replaceAll("/", "_")
					);
					taskAttachment.setFilename(String.format("%s/%s", dir.getAbsolutePath(), filename));
					File file = new File(dir, filename);
					FileOutputStream outputStream = new FileOutputStream(file);
					outputStream.write(taskAttachment.getData());
					outputStream.close();
					// Clearing data after writing means a later save of the same object sees the
					// filename and skips the write.
					taskAttachment.setData(null);
				}
				if (taskAttachment.getFilename() != null)
					values.put("filename", taskAttachment.getFilename());
				else
					values.putNull("filename");
				values.put("size", taskAttachment.getSize());
				values.put("content_type", taskAttachment.getContentType());
				// This lookup decides insert versus update. If the UID is null and the id is null
				// or not positive, it returns null, so the row is always inserted. The nested lock
				// on this is reentrant and does not block.
				TaskAttachment dbTaskAttachment = getTaskAttachment(taskUid, taskAttachment.getUID(), taskAttachment.getId());
				if (dbTaskAttachment == null) {
					db.insert(ProgressionDbHelper.TASK_ATTACHMENT, null, values);
				} else {
					if (taskAttachment.getUID() != null) {
						db.update(ProgressionDbHelper.TASK_ATTACHMENT, values,
								"uid=?",
								new String[]{taskAttachment.getUID()});
					} else if (taskAttachment.getId() != null && taskAttachment.getId() > 0) {
						db.update(ProgressionDbHelper.TASK_ATTACHMENT, values,
								"id=?",
								new String[]{String.valueOf(taskAttachment.getId())});
					}
				}
			} catch (Exception e) {
				// Failures, including file errors, are only logged. The caller gets no signal.
				log.error("An error occured saving TaskAttachment", e);
			}
		}
	}

	/**
	 * The UID takes precedence, and the id is used only when positive. Both are scoped to taskUid.
	 * Returns the first matching row, or null when there is none.
	 */
	public TaskAttachment getTaskAttachment(String taskUid, String uid, Long id) {
		TaskAttachment taskAttachment = null;
		Cursor c;
		synchronized (this) {
			if (uid != null) {
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
						null,
						"task_uid=? and uid=?",
						new String[]{taskUid, uid},
						null,
						null,
						null);
			} else if (id != null && id > 0) {
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
						null,
						"task_uid=? and id=?",
						new String[]{taskUid, String.valueOf(id)},
						null,
						null,
						null);
			} else {
				return null;
			}
			if (c.moveToNext()) {
				taskAttachment = transformCursorToTaskAttachment(c);
			}
			c.close();
		}
		return taskAttachment;
	}

	/**
	 * Returns null, not an empty list, when no rows exist. The other list getters here do the
	 * same.
	 */
	public List<String> getTaskAttachmentsFilename() {
		List<String> attachmentsFilenameDb = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
					new String[]{"filename"},
					null,
					null,
					null,
					null,
					null);
			while (c.moveToNext()) {
				if (attachmentsFilenameDb == null) {
					attachmentsFilenameDb = new ArrayList<String>();
				}
				attachmentsFilenameDb.add(c.getString(c.getColumnIndex("filename")));
			}
			c.close();
			return attachmentsFilenameDb;
		}
	}

	public List<String> getProductImagesFilename() {
		List<String> imagesFilenameDb = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.PRODUCT_IMAGE,
					new String[]{"filename"},
					null,
					null,
					null,
					null,
					null);
			while (c.moveToNext()) {
				if (imagesFilenameDb == null) {
					imagesFilenameDb = new ArrayList<String>();
				}
				imagesFilenameDb.add(c.getString(c.getColumnIndex("filename")));
			}
			c.close();
			return imagesFilenameDb;
		}
	}

	public List<TaskAttachment> getTaskAttachments(String taskUid) {
		List<TaskAttachment> attachments = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
					null,
					"task_uid=?",
					new String[]{taskUid},
					null,
					null,
					"name");
			while (c.moveToNext()) {
				if (attachments == null) {
					attachments = new ArrayList<TaskAttachment>();
				}
				attachments.add(transformCursorToTaskAttachment(c));
			}
			c.close();
		}
		return attachments;
	}

	public List<TaskComment> getTaskComments(String taskUid) {
		List<TaskComment> comments = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_COMMENT,
					null,
					"task_uid=?",
					new String[]{taskUid},
					null,
					null,
					"created DESC");
			while (c.moveToNext()) {
				if (comments == null) {
					comments = new ArrayList<TaskComment>();
				}
				comments.add(transformCursorToTaskComment(c));
			}
			c.close();
		}
		return comments;
	}

	/**
	 * Ordered oldest first, unlike getTaskComments, which is newest first.
	 */
	public List<TaskComment> getUnreadHighPriorityTaskComments(String taskUid) {
		List<TaskComment> comments = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_COMMENT,
					null,
					"task_uid=? AND "
							+ "read_time IS NULL AND "
							+ "high_priority=1",
					new String[]{taskUid},
					null,
					null,
					"created");
			while (c.moveToNext()) {
				if (comments == null) {
					comments = new ArrayList<TaskComment>();
				}
				comments.add(transformCursorToTaskComment(c));
			}
			c.close();
		}
		return comments;
	}

	public List<String> getTaskAttachmentsName(String taskUid) {
		List<String> attachmentsNameDb = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
					new String[]{"name"},
					"task_uid=?",
					new String[]{taskUid},
					null,
					null,
					"name");
			while (c.moveToNext()) {
				if (attachmentsNameDb == null) {
					attachmentsNameDb = new ArrayList<String>();
				}
				attachmentsNameDb.add(c.getString(c.getColumnIndex("name")));
			}
			c.close();
		}
		return attachmentsNameDb;
	}

	/**
	 * Task Command Entry
	 */

	public void saveCommandEntry(CommandEntry commandEntry) {
		// Stores a command and its task links. The transaction makes both commit together.
		synchronized (this) {
			if (commandEntry.getCommand() instanceof UpdateMyLocationCommand) {
				if (log.isDebugEnabled()) log.debug("UpdateLocation save in dao");
			}
			try {
				// If anything throws before setTransactionSuccessful, endTransaction in the
				// finally block rolls back the command row and its links.
				db.beginTransaction();

				GsonBuilder builder = new GsonBuilder();
				builder.registerTypeAdapter(Property.class, new PropertyAdapter());
				builder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
				builder.registerTypeAdapter(Record.class, new RecordAdapter<Record>());
				builder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());
				Gson gson = builder.create();
				ContentValues values = new ContentValues();
				values.put("timestamp", commandEntry.getTimestamp().getTime());
				values.put("command_json", gson.toJson(commandEntry.getCommand()));
				// The simple class name of the command is stored as its name.
				values.put("name", commandEntry.getCommand().getClass().getSimpleName());
				String error = commandEntry.getError();
				// Errors are capped at 255 characters. A 300-character message is stored as its
				// first 255.
				if (StringUtils.isNotEmpty(error) && error.length() > 255) {
					error = error.substring(0, 255);
				}
				values.put("error", error);
				// A null or 0 id marks a new entry. The inserted row id is set on the entry before
				// the link rows, which need it as cmd_id.
				if (commandEntry.getId() == null || commandEntry.getId() == 0) {
					commandEntry.setId(db.insert("COMMAND", null, values));
				} else {
					db.update("COMMAND", values, "_id = ?",
							new String[]{String.valueOf(commandEntry.getId())});
				}
				// Links are rebuilt from scratch, so task UIDs dropped from the entry disappear.
				// Blank UIDs are skipped.
				db.delete("COMMAND_TASKS", "cmd_id = ?", new String[]{String.valueOf(commandEntry.getId())});
				if (commandEntry.getTasksUid() != null && !commandEntry.getTasksUid().isEmpty()) {
					for (String taskUid : commandEntry.getTasksUid()) {
						if (GenericValidator.isBlankOrNull(taskUid))
							continue;
						values = new ContentValues();
						values.put("task_uid", taskUid);
						values.put("cmd_id", commandEntry.getId());
						db.insert("COMMAND_TASKS", null, values);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Deletes the command row and its task links, outside any transaction.
	 */
	public void removeCommandEntry(Long commandId) {
		synchronized (this) {
			String[] whereArgs = {String.valueOf(commandId)};
			db.delete("COMMAND", "_id=?", whereArgs);
			db.delete("COMMAND_TASKS", "cmd_id=?", whereArgs);
		}
	}

	/**
	 * Resolution order is UID, then id, then label. Each step runs only if the previous one found
	 * nothing. A non-blank UID whose type the UID switch does not handle throws
	 * UnsupportedOperationException before the id is tried. A label resolves only
	 * PRODUCT_PRICE_LIST.
	 */
	public Record get(RecordRef recordRef) {
		Record record = null;
		synchronized (this) {
			if (recordRef != null) {
				if (StringUtils.isNotBlank(recordRef.getUID())) {
					record = get(recordRef.getType(), recordRef.getUID());
				}
				if (record == null) {
					record = get(recordRef.getType(), recordRef.getId());
				}
				if (record == null) {
					record = getByLabel(recordRef.getType(), recordRef.getLabel());
				}
			}
		}
		return record;
	}

	public Record get(RecordType recordType, Long id) {
		// A null or 0 id returns null without a lookup. A negative id is still looked up.
		if (id == null || id == 0L) {
			return null;
		}

		Record record;
		synchronized (this) {
			// A null recordType throws NullPointerException here.
			switch (recordType) {
				case TASK_ITEM_TYPE:
					record = getType(recordType, id);
					break;
				case TAX_CONFIG:
					record = getTaxConfig(id);
					break;
				case TASK:
					record = getTask(id);
					break;
				case TASK_TYPE:
					record = getTaskType(id);
					break;
				case WORKFLOW:
					record = getWorkflow(id);
					break;
				case PRODUCT:
					record = getProduct(id);
					break;
				case PRODUCT_IMAGE:
					record = getProductImage(id);
					break;
				case PRODUCT_PRICE_LIST:
					record = getProductPriceList(id);
					break;
				case RESOURCE_TYPE:
				case CLIENT_TYPE:
				case NODE_TYPE:
				case PRODUCT_TYPE:
				case HUMAN_RESOURCE_TYPE:
					record = getType(recordType, id);
					break;
				case TAX:
					record = getTax(id);
					break;
				case TASK_SIGNATURE:
					record = getTaskSignature(id);
					break;
				case TASK_ATTACHMENT:
					record = new TaskAttachment();
					break;
				case RESOURCE:
					record = getResourceById(id);
					break;
				case CLIENT:
					record = getClientById(id);
					break;
				case NODE:
					record = getNodeById(id);
					break;
				case PAYMENT_MODE:
					record = getPaymentMode(id);
					break;
				case ACTIVITY:
					record = getActivity(id);
					break;
				case PRODUCT_CATEGORY:
					record = getProductCategory(id);
					break;
				case CONTACT:
					record = getContact(id);
					break;
				case HUMAN_RESOURCE_SIGNATURE:
					record = getHumanResourceSignature(id);
					break;
				case HUMAN_RESOURCE_ATTACHMENT:
					record = getHumanResourceAttachment(id);
					break;
				case TASK_PRIORITY:
					record = getTaskPriority(id);
					break;
				case WORKFLOW_STEP:
					record = getWorkflowStep(id);
					break;
				case WORKFLOW_TRANSITION:
					record = getWorkflowTransition(id);
					break;
				default:
					// Types not listed throw.
					throw new UnsupportedOperationException("Unsupported RecordType: " + recordType);
			}
		}
		return record;
	}

	public Record getByLabel(RecordType recordType, String label) {
		if (GenericValidator.isBlankOrNull(label)) {
			return null;
		}

		Record record = null;
		synchronized (this) {
			// Only PRODUCT_PRICE_LIST supports label lookup. Other types return null.
			switch (recordType) {
				case PRODUCT_PRICE_LIST:
					record = getProductPriceList(label, false);
					break;
			}
		}
		return record;
	}

	public Record get(RecordType recordType, String uid) {
		if (GenericValidator.isBlankOrNull(uid)) {
			return null;
		}

		Record record;
		synchronized (this) {
			switch (recordType) {
				case TASK:
					record = getTaskByUID(uid);
					break;
				case TASK_ITEM:
					record = getTaskItemByUid(uid);
					break;
				case TASK_ATTACHMENT:
					record = new TaskAttachment();
					break;
				case RESOURCE:
					record = getResourceByUid(uid);
					break;
				case CLIENT:
					record = getClientByUid(uid);
					break;
				case NODE:
					record = getNodeByUid(uid);
					break;
				case CONTACT:
					record = getContact(uid);
					break;
				case TASK_SIGNATURE:
					record = getTaskSignature(uid);
					break;
				case HUMAN_RESOURCE_SIGNATURE:
					record = getHumanResourceSignature(uid);
					break;
				case HUMAN_RESOURCE_ATTACHMENT:
					record = getHumanResourceAttachment(uid);
					break;
				case TIME_ENTRY:
					record = getTimeEntry(uid);
					break;
				case PAYMENT:
					record = getPayment(uid);
					break;
				default:
					throw new UnsupportedOperationException("Unsupported RecordType: " + recordType.toString());
			}
		}
		return record;
	}

	/**
	 * Same key preference as getTaskAttachment, but not scoped to a task. Returns the task_uid of
	 * the first matching row.
	 */
	public String getParentTaskUIDForTaskAttachment(Record record) {
		String taskUID = null;
		synchronized (this) {
			Cursor c;
			if (record.getUID() != null) {
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
						null,
						"uid=?",
						new String[]{record.getUID()},
						null,
						null,
						null);
			} else if (record.getId() != null && record.getId() > 0) {
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
						null,
						"id=?",
						new String[]{String.valueOf(record.getId())},
						null,
						null,
						null);
			} else {
				return null;
			}
			if (c.moveToNext()) {
				taskUID = c.getString(c.getColumnIndex("task_uid"));
			}
			c.close();
		}
		return taskUID;
	}

	public Map<Long, RecordRef> getTaskResourcesRefs(Task task) {
		long internalTaskId = getInternalId(task);
		return getTaskResourcesRefs(internalTaskId);
	}

	/**
	 * Keys are internal resource row ids (_id). The map is never null and is empty when there are
	 * no links. A link whose resource row is missing is skipped.
	 */
	public Map<Long, RecordRef> getTaskResourcesRefs(long internalTaskId) {
		Map<Long, RecordRef> resources = null;
		synchronized (this) {
			resources = new HashMap<Long, RecordRef>();
			Cursor c = db.query("TASK_RESOURCES",
					null,
					"internal_task_id=?",
					new String[]{String.valueOf(internalTaskId)},
					null,
					null,
					null);
			long internalId;
			while (c.moveToNext()) {
				internalId = c.getLong(c.getColumnIndex("internal_resource_id"));

				Cursor cursor = db.query(RecordType.RESOURCE.toString(),
						null,
						"_id=?",
						new String[]{String.valueOf(internalId)},
						null,
						null,
						null);
				if (cursor.moveToNext()) {
					String label = cursor.getString(cursor.getColumnIndex("label"));
					String uid = cursor.getString(cursor.getColumnIndex("uid"));
					Long id = cursor.getLong(cursor.getColumnIndex("resource_id"));

					RecordRef ref = RecordsUtils.createRecordRef(RecordType.RESOURCE, id, uid, label);
					resources.put(internalId, ref);
				}
				cursor.close();
			}
			c.close();
		}
		return resources;
	}


	/**
	 * A row with the same label conflicts if both UIDs are non-empty and differ, or both ids are
	 * positive and differ. For example, resourceUid "u1" against a row with uid "u2" makes the
	 * label not unique. A row matching neither rule does not conflict.
	 */
	public boolean isResourceLabelUnique(String resourceLabel, Long resourceId, String resourceUid) {
		synchronized (this) {
			boolean labelFound = false;
			Cursor cursor = db.query(RecordType.RESOURCE.toString(), null, "label = ?",
					new String[]{resourceLabel}, null, null, null);
			while (cursor.moveToNext()) {
				String uidDb = cursor.getString(cursor.getColumnIndex("uid"));
				long resourceIdDb = cursor.getLong(cursor.getColumnIndex("resource_id"));
				if ((StringUtils.isNotEmpty(resourceUid) && StringUtils.isNotEmpty(uidDb)
						&& !uidDb.equals(resourceUid))
						|| (resourceId != null && resourceId > 0 && resourceIdDb > 0 && resourceIdDb != resourceId)) {
					labelFound = true;
					break;
				}
			}
			cursor.close();
			return !labelFound;
		}
	}

	/**
	 * Looks up by internal _id, unlike getResourceById, which uses the resource_id column.
	 */
	public Resource getResource(long resourceId) {
		Resource resource = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.RESOURCE.toString(),
					null,
					"_id=?",
					new String[]{String.valueOf(resourceId)},
					null,
					null,
					null);
			if (c.moveToNext()) {
				resource = transformCursorToResource(c);
			}
			c.close();
		}
		return resource;
	}

	public Resource getResourceById(long resourceId) {
		Resource resource = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.RESOURCE.toString(),
					null,
					"resource_id=?",
					new String[]{String.valueOf(resourceId)},
					null,
					null,
					null);
			if (c.moveToNext()) {
				resource = transformCursorToResource(c);
			}
			c.close();
		}
		return resource;
	}

	public Resource getResourceByUid(String uid) {
		Resource resource = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.RESOURCE.toString(),
					null,
					"uid=?",
					new String[]{uid},
					null,
					null,
					null);
			if (c.moveToNext()) {
				resource = transformCursorToResource(c);
			}
			c.close();
		}
		return resource;
	}

	/**
	 * Matches the client_id column, not the internal _id.
	 */
	public Client getClientById(long clientId) {
		Client client = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.CLIENT.toString(),
					null,
					"client_id=?",
					new String[]{String.valueOf(clientId)},
					null,
					null,
					null);
			if (c.moveToNext()) {
				client = transformCursorToClient(c);
			}
			c.close();
		}
		return client;
	}

	/**
	 * Matches the node_id column, not the internal _id.
	 */
	public Node getNodeById(long nodeId) {
		Node node = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.NODE.toString(),
					null,
					"node_id=?",
					new String[]{String.valueOf(nodeId)},
					null,
					null,
					null);
			if (c.moveToNext()) {
				node = transformCursorToNode(c);
			}
			c.close();
		}
		return node;
	}

	public Client getClientByUid(String uid) {
		Client client = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.CLIENT.toString(),
					null,
					"uid=?",
					new String[]{uid},
					null,
					null,
					null);
			if (c.moveToNext()) {
				client = transformCursorToClient(c);
			}
			c.close();
		}
		return client;
	}

	public Node getNodeByUid(String uid) {
		Node node = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.NODE.toString(),
					null,
					"uid=?",
					new String[]{uid},
					null,
					null,
					null);
			if (c.moveToNext()) {
				node = transformCursorToNode(c);
			}
			c.close();
		}
		return node;
	}

	/**
	 * Returns an open cursor ordered by label. The caller must close it.
	 */
	public Cursor getDisponibilities() {
		Cursor disponibilities;
		synchronized (this) {
			disponibilities = db.query(RecordType.DISPONIBILITY.toString(),
					null, null, null, null, null, "label");
		}
		return disponibilities;
	}

}
