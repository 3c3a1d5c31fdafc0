package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchRecordRefsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordRefsResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the server for references to entities of a named kind whose label matches a LIKE
 * pattern, and hands them to processResponse.
 */
public abstract class SearchRecordRefsCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	protected String entityName;
	protected SearchLimit limit;
	protected String searchText;

	public SearchRecordRefsCommand(String entityName, SearchLimit limit, String searchText) {
		this.entityName = entityName;
		this.limit = limit;
		this.searchText = searchText;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		SearchRecordRefsRequest request = new SearchRecordRefsRequest();
		request.setCredentials(credentials);
		request.setEntityName(entityName);
		request.setLimit(limit);
		request.setSearchText(searchText);
		SearchRecordRefsResponse response = port.searchRecordRefs(request);
		processResponse(response.getRecordRefs() != null ? response.getRecordRefs().getRecordRef() : new ArrayList<RecordRef>());
		return null;
	}

	public abstract void processResponse(List<RecordRef> recordRefs);

}
