package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.message.CreateTaskRequest;
import cc.diffusion.progression.ws.mobile.message.CreateTaskResponse;
import cc.diffusion.progression.ws.mobile.task.Task;

/**
 * Creates a task made on the device. The server id, code and item list id are written back to
 * the local task and broadcast so an open task screen can show them.
 */
public class CreateTaskCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private Task task;
	private boolean generateCode;
	private String codePrefix;
	private Location location;

	public CreateTaskCommand(Task task, boolean generateCode, String codePrefix, Location location) {
		this.task = task;
		this.generateCode = generateCode;
		this.codePrefix = codePrefix;
		this.location = location;
	}

	public Task getTask() {
		return task;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		CreateTaskRequest request = new CreateTaskRequest();
		request.setCredentials(credentials);
		request.setTask(task);
		request.setGenerateCode(generateCode);
		request.setCodePrefix(codePrefix);
		request.setLocation(location);
		CreateTaskResponse response = port.createTask(request);

		RecordRef taskRef = RecordsUtils.createRecordRef(task);
		long taskId = response.getTaskRef().getId();
		dao.updateFieldValue(taskRef, new RecordField(RecordFieldType.FIELD, "id", taskId));
		dao.updateFieldValue(taskRef, new RecordField(RecordFieldType.FIELD, "code", response.getCode()));
		long taskItemListId = 0;
		if (response.getTaskItemListRef() != null) {
			taskItemListId = response.getTaskItemListRef().getId();
			dao.updateTaskItemListId(taskRef, taskItemListId);
		}

		Intent intent = new Intent();
		intent.setAction("cc.diffusion.progression.android.ACTION_CREATE_TASK");
		intent.addCategory("cc.diffusion.progression.android.NEW_TASK_ID");
		intent.putExtra("uid", task.getUID());
		intent.putExtra("task_id", taskId);
		intent.putExtra("code", response.getCode());
		intent.putExtra("task_item_list_id", taskItemListId);
		return new Intent[]{intent};
	}

}
