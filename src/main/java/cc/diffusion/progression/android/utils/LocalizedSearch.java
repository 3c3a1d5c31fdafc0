package cc.diffusion.progression.android.utils;

import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.message.SearchLocation;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Local proximity search: records whose address lies within the search radius around a position,
 * nearest first.
 */
public class LocalizedSearch {

    private static final double EARTH_RADIUS_IN_METRES = 6371000d;
    private static final double METRES_PER_DEGREE = EARTH_RADIUS_IN_METRES * Math.PI / 180d;

    private final double latitude;
    private final double longitude;
    private final int radiusInMetres;

    public LocalizedSearch(SearchLocation searchLocation) {
        Position position = searchLocation.getPosition();
        this.latitude = position.getLatitude();
        this.longitude = position.getLongitude();
        this.radiusInMetres = searchLocation.getRadiusInMetres();
    }

    /**
     * SQL condition on the latitude/longitude columns that keeps the square around the position
     * holding the search circle; formatResults then drops the corners.
     */
    public String getPositionWhereClause() {
        double latitudeDelta = radiusInMetres / METRES_PER_DEGREE;
        double longitudeDelta = latitudeDelta / Math.max(Math.cos(Math.toRadians(latitude)), 0.01d);
        return String.format(Locale.US, "latitude BETWEEN %f AND %f AND longitude BETWEEN %f AND %f",
                latitude - latitudeDelta, latitude + latitudeDelta, longitude - longitudeDelta, longitude + longitudeDelta);
    }

    /**
     * Keeps the addressed records within the radius, sorted from the nearest.
     */
    public void formatResults(List results) {
        final Map<Object, Double> distances = new IdentityHashMap<>();
        for (Iterator it = results.iterator(); it.hasNext(); ) {
            Object result = it.next();
            Position position = result instanceof AddressedRecord && ((AddressedRecord) result).getAddress() != null
                    ? ((AddressedRecord) result).getAddress().getPosition() : null;
            double distance = position == null ? Double.MAX_VALUE : distanceInMetres(position.getLatitude(), position.getLongitude());
            if (distance > radiusInMetres) {
                it.remove();
            } else {
                distances.put(result, distance);
            }
        }
        Collections.sort(results, new Comparator<Object>() {
            @Override
            public int compare(Object left, Object right) {
                return Double.compare(distances.get(left), distances.get(right));
            }
        });
    }

    /**
     * Great-circle (haversine) distance from the search position.
     */
    private double distanceInMetres(double lat, double lon) {
        double dLat = Math.toRadians(lat - latitude);
        double dLon = Math.toRadians(lon - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_IN_METRES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
