package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;
import java.util.Date;

public class Position implements Serializable {
    protected double latitude;
    protected double longitude;
    protected Date timestamp;

    public Position() {
        super();
    }

    public Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * When the position was taken, if known.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
