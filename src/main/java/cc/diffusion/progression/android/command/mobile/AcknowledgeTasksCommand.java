package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.message.AcknowledgeTasksRequest;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.Collections;

/**
 * Tells the server that tasks were received by the device or opened by the user.
 */
public class AcknowledgeTasksCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private ArrayOfRecordRef taskRefs;
	private AcknowledgeType acknowledgeType;

	public AcknowledgeTasksCommand(ArrayOfRecordRef taskRefs, AcknowledgeType acknowledgeType) {
		this.taskRefs = taskRefs;
		this.acknowledgeType = acknowledgeType;
	}

	public AcknowledgeTasksCommand(Task task, AcknowledgeType acknowledgeType) {
		this(new ArrayOfRecordRef(Collections.singletonList(RecordsUtils.createRecordRef(task))), acknowledgeType);
	}

	public ArrayOfRecordRef getTaskRefs() {
		return taskRefs;
	}

	public AcknowledgeType getAcknowledgeType() {
		return acknowledgeType;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		AcknowledgeTasksRequest request = new AcknowledgeTasksRequest();
		request.setCredentials(credentials);
		request.setTaskRefs(taskRefs);
		request.setAcknowledgeType(acknowledgeType);
		port.acknowledgeTasks(request);
		return null;
	}

}
