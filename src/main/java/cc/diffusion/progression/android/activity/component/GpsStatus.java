/*
 * Six plain constants with no fields or behaviour of their own.
 */
package cc.diffusion.progression.android.activity.component;

public enum GpsStatus {
	MODULE_DISABLE, DISABLE, DISABLE_QUIET_HOURS, QUIET_HOURS, ACTIVE_HOURS, UNAVAILABLE
}
