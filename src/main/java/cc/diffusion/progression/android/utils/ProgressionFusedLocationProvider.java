/*
 * Requests one current location from the fused location client with a configurable priority and
 * timeout, and delivers the result to listeners set beforehand. startLocationUpdates cancels any
 * earlier request, creates a new cancellation token and posts that token's cancellation after the
 * timeout. The observed activity's onDestroy and stopLocationUpdates cancel the request early.
 */
package cc.diffusion.progression.android.utils;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class ProgressionFusedLocationProvider implements DefaultLifecycleObserver {
	final int WAIT_TIMEOUT = 60 * 1000; // 1 minute
	private final Handler timeoutHandler;
	private CancellationTokenSource cts;
	private OnSuccessListener<? super Location> successListener;
	private OnCanceledListener canceledListener;
	private OnFailureListener failureListener;
	private int priority;
	private long timeoutMilliSeconds;


	/**
	 * Listeners start as no-ops so the request chain never receives null; the default priority is
	 * high accuracy with the 60000 ms timeout. new Handler() binds to the constructing thread's
	 * Looper, so the object must be constructed on a thread that has one.
	 */
	private ProgressionFusedLocationProvider() {
		timeoutHandler = new Handler();
		successListener = location -> {
		};
		canceledListener = () -> {
		};
		failureListener = failure -> {
		};
		priority = Priority.PRIORITY_HIGH_ACCURACY;
		timeoutMilliSeconds = WAIT_TIMEOUT;
	}

	public static ProgressionFusedLocationProvider getProgressionFusedLocationProvider() {
		return new ProgressionFusedLocationProvider();
	}


	@SuppressLint("MissingPermission")
	public void startLocationUpdates(AppCompatActivity activity) {
		// add observer to get called onDestroy
		// @see onDestroy
		activity.getLifecycle().addObserver(this);

		// The observer is added before this check, so it is registered even when no request is
		// made.
		boolean hasLocationPermission = LocationPermission.hasLocationPermission(activity);

		// make the provider
		FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(activity);

		// Without permission or an enabled provider, the method returns with no listener called.
		if (!hasLocationPermission)
			return;

		// startLocationUpdates
		if (cts != null) {
			cts.cancel();
		}
		cts = new CancellationTokenSource();

		// The method reference captures this token, so the delayed cancel ends only this request
		// even if cts is replaced later.
		timeoutHandler.postDelayed(cts::cancel, timeoutMilliSeconds);


		// Listeners are attached here, so setters called after this affect only the next start.
		locationClient.getCurrentLocation(priority, cts.getToken())
				.addOnSuccessListener(successListener)
				.addOnCanceledListener(canceledListener)
				.addOnFailureListener(failureListener);

	}

	/**
	 * Remove the observer call cancel to make sure that the location is called once
	 */
	@Override
	public void onDestroy(@NonNull LifecycleOwner owner) {
		if (cts != null) cts.cancel();
		owner.getLifecycle().removeObserver(this);
	}


	public void stopLocationUpdates() {
		if (cts != null) {
			cts.cancel();
		}
	}


	public ProgressionFusedLocationProvider setOnSuccessListener(OnSuccessListener<? super Location> successListener) {
		// Removes every pending callback on the handler, including an already posted timeout, so
		// the running request then has no time limit.
		timeoutHandler.removeCallbacksAndMessages(null);
		this.successListener = successListener;
		return this;
	}

	public ProgressionFusedLocationProvider setOnCanceledListener(OnCanceledListener canceledListener) {
		this.canceledListener = canceledListener;
		return this;
	}

	public ProgressionFusedLocationProvider setOnFailureListener(OnFailureListener failureListener) {
		timeoutHandler.removeCallbacksAndMessages(null);
		this.failureListener = failureListener;
		return this;
	}

	public ProgressionFusedLocationProvider setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * This value is read only by startLocationUpdates, so it must be set before starting.
	 */
	public ProgressionFusedLocationProvider setTimeoutMilliSeconds(long timeoutMilliSeconds) {
		this.timeoutMilliSeconds = timeoutMilliSeconds;
		return this;
	}


}
