package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordFieldRequest;

import java.io.Serializable;

/**
 * Sends the new value of one field (plain field, property, meta or signature) of a record. The
 * caller has already stored it locally.
 */
public class UpdateRecordFieldCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private RecordRef recordRef;
	private RecordField recordField;

	public UpdateRecordFieldCommand(RecordRef recordRef, RecordField recordField) {
		this.recordRef = recordRef;
		this.recordField = recordField;
	}

	public UpdateRecordFieldCommand(String name, RecordFieldType type, RecordRef recordRef, Serializable value) {
		this(recordRef, new RecordField(type, name, value));
	}

	public RecordRef getRecordRef() {
		return recordRef;
	}

	public RecordField getRecordField() {
		return recordField;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		UpdateRecordFieldRequest request = new UpdateRecordFieldRequest();
		request.setCredentials(credentials);
		request.setRecordRef(recordRef);
		request.setRecordField(recordField);
		port.updateRecordField(request);
		return null;
	}

}
