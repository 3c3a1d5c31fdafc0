package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

public class ChangePasswordRequest {
    protected Credentials credentials;
    protected String oldPassword;
    protected String newPassword;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
