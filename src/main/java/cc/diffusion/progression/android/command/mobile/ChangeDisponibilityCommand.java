package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.ChangeDisponibilityRequest;

import java.util.Date;

/**
 * Sends the user's new disponibility and when it was chosen. The caller has already stored it
 * locally.
 */
public class ChangeDisponibilityCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private Date datetime;
	private long disponibilityId;

	public ChangeDisponibilityCommand(Date datetime, long disponibilityId) {
		this.datetime = datetime;
		this.disponibilityId = disponibilityId;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		ChangeDisponibilityRequest request = new ChangeDisponibilityRequest();
		request.setCredentials(credentials);
		request.setDisponibilityRef(new RecordRef(RecordType.DISPONIBILITY, null, disponibilityId));
		request.setDatetime(datetime);
		port.changeDisponibility(request);
		return null;
	}

}
