package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.task.Task;

/**
 * Fetches one record from the server and stores it locally, with the records it refers to
 * (client, node, type, products...) when loadRelated is set.
 */
public class GetRecordCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private RecordRef recordRef;
	private boolean saveRecord;
	private boolean loadRelated;

	public GetRecordCommand(RecordRef recordRef, boolean saveRecord, boolean loadRelated) {
		this.recordRef = recordRef;
		this.saveRecord = saveRecord;
		this.loadRelated = loadRelated;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		GetRecordRequest request = new GetRecordRequest();
		request.setCredentials(credentials);
		request.setRecordRef(recordRef);
		Record record = port.getRecord(request).getRecord();
		if (record == null || !saveRecord) {
			return null;
		}
		if (loadRelated && record instanceof Task) {
			ProgressionService.saveTask(port, credentials, dao, (Task) record);
		} else if (loadRelated && record instanceof TypedRecord) {
			ProgressionService.saveTypedRecord(dao, port, credentials, (TypedRecord) record);
		} else {
			dao.saveRecord(record);
		}
		return null;
	}

}
