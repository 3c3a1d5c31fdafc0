package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.base.RecordRef;

import java.util.Date;

/**
 * Puts the human resource of the session in the given availability from the given time.
 */
public class ChangeDisponibilityRequest {
    protected Credentials credentials;
    protected RecordRef disponibilityRef;
    protected Date datetime;

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setDisponibilityRef(RecordRef disponibilityRef) {
        this.disponibilityRef = disponibilityRef;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }
}
