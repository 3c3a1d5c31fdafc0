package cc.diffusion.progression.ws.mobile.auth;

import android.content.Context;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;

import java.io.Serializable;

/**
 * Identifies the device and its session in every request: the session id once logged in, the
 * user name and password only at login.
 */
public class Credentials implements Serializable {
    protected String sessionID;
    protected String username;
    protected String password;
    protected String deviceID;
    protected String clientVersion;
    protected int outbox;
    protected String firebaseRegistrationToken;

    public Credentials() {
        super();
    }

    public Credentials(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Credentials of the current session, whose id is kept in the UID preference.
     */
    public Credentials(Context context) {
        this(Utils.getPreference(context, ProgressionPreference.UID));
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * Number of commands still waiting in the device's outbox.
     */
    public void setOutbox(int outbox) {
        this.outbox = outbox;
    }

    public void setFirebaseRegistrationToken(String firebaseRegistrationToken) {
        this.firebaseRegistrationToken = firebaseRegistrationToken;
    }
}
