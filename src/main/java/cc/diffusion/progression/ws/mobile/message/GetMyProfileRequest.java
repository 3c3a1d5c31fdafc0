package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

public class GetMyProfileRequest {
    protected Credentials credentials;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
}
