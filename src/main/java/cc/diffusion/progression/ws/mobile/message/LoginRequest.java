package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

/**
 * Opens a session for the user name and password of the credentials.
 */
public class LoginRequest {
    protected Credentials credentials;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
}
