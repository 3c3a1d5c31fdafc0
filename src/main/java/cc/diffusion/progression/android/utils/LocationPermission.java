/*
 * Reports whether location can be used, which requires both the fine and coarse permissions to be
 * granted and at least one of the GPS or network providers to be switched on.
 */
package cc.diffusion.progression.android.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public final class LocationPermission {
	private LocationPermission() {
	}

	public static boolean hasLocationPermission(@NonNull final Context context) {
		final int fineLocationResult =  ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		final int coarseLocationResult =  ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

		// Short-circuits, so the provider check runs only when both permissions are granted; a
		// denied coarse permission alone returns false.
		return fineLocationResult == PackageManager.PERMISSION_GRANTED
				&& coarseLocationResult == PackageManager.PERMISSION_GRANTED
				&& isLocationEnabled(context);
	}

	public static boolean isLocationEnabled(@NonNull final Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Either provider is enough, e.g. GPS off but network on returns true.
		return gpsEnabled || networkEnabled;
	}
}
