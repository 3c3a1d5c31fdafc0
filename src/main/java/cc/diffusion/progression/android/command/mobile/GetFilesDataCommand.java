package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.GetFilesDataRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordsResponse;

import java.util.Collections;

/**
 * Downloads file records (attachments) with their data, the server leaving out the data of files
 * larger than maxSize bytes, and stores them locally when asked to.
 */
public class GetFilesDataCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private ArrayOfRecordRef recordRefs;
	private boolean saveRecords;
	private long maxSize;

	public GetFilesDataCommand(ArrayOfRecordRef recordRefs, boolean saveRecords, long maxSize) {
		this.recordRefs = recordRefs;
		this.saveRecords = saveRecords;
		this.maxSize = maxSize;
	}

	public GetFilesDataCommand(RecordRef recordRef, boolean saveRecords, long maxSize) {
		this(new ArrayOfRecordRef(Collections.singletonList(recordRef)), saveRecords, maxSize);
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		GetFilesDataRequest request = new GetFilesDataRequest();
		request.setCredentials(credentials);
		request.setRecordRefs(recordRefs);
		request.setMaxSize(maxSize);
		GetRecordsResponse response = port.getFilesData(request);
		if (saveRecords && response.getRecords() != null) {
			for (Record record : response.getRecords().getRecord()) {
				dao.saveRecord(record);
			}
		}
		return null;
	}

}
