package cc.diffusion.progression.android.service;

import android.location.Location;

/**
 * Receives the one-shot answer of GpsService.getCurrentLocation: a fix, or null when none can be
 * had.
 */
public abstract class CurrentLocationGetter {

    public abstract void gotLocation(Location location);

}
