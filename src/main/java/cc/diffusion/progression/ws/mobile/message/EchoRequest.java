package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;

/**
 * Round trip that checks the session and carries the device's registration token.
 */
public class EchoRequest {
    protected Credentials credentials;
    protected String inputString;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setInputString(String inputString) {
        this.inputString = inputString;
    }
}
