package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

/**
 * Credentials of the new session (session id, user name, device id).
 */
public class LoginResponse {
    protected Credentials credentials;
    protected boolean debugMode;
    protected boolean passwordExpired;

    public Credentials getCredentials() {
        return credentials;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }
}
