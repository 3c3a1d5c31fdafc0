package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldsRequest;

/**
 * Sends the new values of several fields of one record. The caller has already stored them
 * locally.
 */
public class UpdateRecordFieldsCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private RecordRef recordRef;
	private ArrayOfRecordField recordFields;

	public UpdateRecordFieldsCommand(RecordRef recordRef, ArrayOfRecordField recordFields) {
		this.recordRef = recordRef;
		this.recordFields = recordFields;
	}

	public RecordRef getRecordRef() {
		return recordRef;
	}

	public ArrayOfRecordField getRecordFields() {
		return recordFields;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		UpdateRecordFieldsRequest request = new UpdateRecordFieldsRequest();
		request.setCredentials(credentials);
		request.setRecordRef(recordRef);
		request.setRecordFields(recordFields);
		port.updateRecordFields(request);
		return null;
	}

}
