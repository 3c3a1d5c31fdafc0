package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsRequest;

import java.util.List;

/**
 * Sends, in one request, the new field values of several records. The caller has already stored
 * them locally.
 */
public class UpdateRecordsFieldsCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private List<UpdateRecordsFieldsRequest.RecordFields> recordsFields;

	public UpdateRecordsFieldsCommand(List<UpdateRecordsFieldsRequest.RecordFields> recordsFields) {
		this.recordsFields = recordsFields;
	}

	public List<UpdateRecordsFieldsRequest.RecordFields> getRecordsFields() {
		return recordsFields;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		UpdateRecordsFieldsRequest request = new UpdateRecordsFieldsRequest();
		request.setCredentials(credentials);
		request.setRecordsFields(recordsFields);
		port.updateRecordsFields(request);
		return null;
	}

}
