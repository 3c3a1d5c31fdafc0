package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.DeleteRecordRequest;

/**
 * Deletes a record on the server. The caller has already removed it locally.
 */
public class DeleteRecordCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private RecordRef recordRef;

	public DeleteRecordCommand(RecordRef recordRef) {
		this.recordRef = recordRef;
	}

	public RecordRef getRecordRef() {
		return recordRef;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		DeleteRecordRequest request = new DeleteRecordRequest();
		request.setCredentials(credentials);
		request.setRecordRef(recordRef);
		port.deleteRecord(request);
		return null;
	}

}
