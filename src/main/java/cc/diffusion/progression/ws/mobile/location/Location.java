package cc.diffusion.progression.ws.mobile.location;

import java.io.Serializable;
import java.util.Date;

/**
 * Position of the device sent to the server: coordinates, when the fix was taken and the
 * provider that gave it.
 */
public class Location implements Serializable {
    protected double latitude;
    protected double longitude;
    protected Date datetime;
    protected String source;

    public Location(android.location.Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.datetime = new Date(location.getTime());
        this.source = location.getProvider();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getDatetime() {
        return datetime;
    }

    public String getSource() {
        return source;
    }

    /**
     * Also compares with an android.location.Location, so a new fix at the same place and time
     * as this one counts as the same.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof android.location.Location) {
            obj = new Location((android.location.Location) obj);
        }
        if (!(obj instanceof Location)) {
            return false;
        }
        Location other = (Location) obj;
        return latitude == other.latitude && longitude == other.longitude
                && (datetime == null ? other.datetime == null : datetime.equals(other.datetime));
    }

    @Override
    public int hashCode() {
        return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
    }
}
