package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.AcknowledgeRequest;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;

/**
 * Tells the server that one record, such as a task comment, was received or read.
 */
public class AcknowledgeCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private RecordRef recordRef;
	private AcknowledgeType acknowledgeType;

	public AcknowledgeCommand(Record record, AcknowledgeType acknowledgeType) {
		this.recordRef = RecordsUtils.createRecordRef(record);
		this.acknowledgeType = acknowledgeType;
	}

	public RecordRef getRecordRef() {
		return recordRef;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		AcknowledgeRequest request = new AcknowledgeRequest();
		request.setCredentials(credentials);
		request.setRecordRef(recordRef);
		request.setAcknowledgeType(acknowledgeType);
		port.acknowledge(request);
		return null;
	}

}
