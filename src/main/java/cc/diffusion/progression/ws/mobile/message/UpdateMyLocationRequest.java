package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.location.Location;

/**
 * Sends the position of the device.
 */
public class UpdateMyLocationRequest {
    protected Credentials credentials;
    protected Location location;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
