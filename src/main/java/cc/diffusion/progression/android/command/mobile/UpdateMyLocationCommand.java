package cc.diffusion.progression.android.command.mobile;

import android.content.Intent;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.message.UpdateMyLocationRequest;

/**
 * Sends the device position of the user to the server.
 */
public class UpdateMyLocationCommand extends BaseCommand {

	private static final long serialVersionUID = 1L;

	private Location location;

	public UpdateMyLocationCommand(Location location) {
		this.location = location;
	}

	public UpdateMyLocationCommand(android.location.Location location) {
		this(new Location(location));
	}

	public Location getLocation() {
		return location;
	}

	@Override
	public Intent[] execute(ProgressionDao dao, ProgressionPortType port, Credentials credentials) throws Exception {
		UpdateMyLocationRequest request = new UpdateMyLocationRequest();
		request.setCredentials(credentials);
		request.setLocation(location);
		port.updateMyLocation(request);
		return null;
	}

}
