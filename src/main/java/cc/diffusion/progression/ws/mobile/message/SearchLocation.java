package cc.diffusion.progression.ws.mobile.message;

import cc.diffusion.progression.ws.mobile.base.Position;

import java.io.Serializable;

/**
 * Restricts a search to the records within a radius around a position.
 */
public class SearchLocation implements Serializable {
    protected Position position;
    protected int radiusInMetres;

    public Position getPosition() {
        return position;
    }

    public void setPositionFromLocation(android.location.Location location) {
        this.position = new Position(location.getLatitude(), location.getLongitude());
    }

    public int getRadiusInMetres() {
        return radiusInMetres;
    }

    public void setRadiusInMetres(int radiusInMetres) {
        this.radiusInMetres = radiusInMetres;
    }
}
