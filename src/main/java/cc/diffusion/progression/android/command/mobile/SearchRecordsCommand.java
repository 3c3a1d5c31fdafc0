package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchLocation;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one server search of a record type and hands the records found to processResponse. A null
 * limit, location or parameter list is sent as is.
 */
public abstract class SearchRecordsCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	protected RecordType recordType;
	protected String query;
	protected SearchLimit limit;
	protected SearchLocation location;
	protected ArrayOfProperty parameters;

	public SearchRecordsCommand(RecordType recordType, String query, SearchLimit limit) {
		this(recordType, query, limit, null, null);
	}

	public SearchRecordsCommand(RecordType recordType, String query, SearchLimit limit, SearchLocation location, ArrayOfProperty parameters) {
		this.recordType = recordType;
		this.query = query;
		this.limit = limit;
		this.location = location;
		this.parameters = parameters;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		SearchRecordsRequest request = new SearchRecordsRequest();
		request.setCredentials(credentials);
		request.setRecordType(recordType);
		request.setQuery(query);
		request.setLimit(limit);
		request.setLocation(location);
		request.setParameters(parameters);
		SearchRecordsResponse response = port.searchRecords(request);
		processResponse(response.getRecords() != null ? response.getRecords().getRecord() : new ArrayList<Record>());
		return null;
	}

	public abstract void processResponse(List<Record> records);

}
