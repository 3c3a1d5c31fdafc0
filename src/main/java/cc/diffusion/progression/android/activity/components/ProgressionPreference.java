package cc.diffusion.progression.android.activity.components;

/**
 * Identifiers only; no default values or types are attached to these constants.
 */
public enum ProgressionPreference {

	// Main Preferences
	ACTIVE_ACTIVITY, PRINTER_NAME, PRINTER_ADDRESS, PRINTER_DRIVER, PRINTER_COLOR,
	PRINTER_PAGE_SIZE, INVALID_SORT_ALERT, INVALID_GROUP_BY_ALERT,
	SEARCH_TYPE, USERNAME, SERVER, PROTOCOL, DEVICE_ID, UID,
	LOCATION_TRACKER, SYNC_STATUS, DEBUG, KEEP_ORIGINAL_ATTACHMENT,
	LOG_DEBUG, NOTIFICATION_SOUND, NOTIFICATION_VIBRATE,
	RELOAD_STATIC, VERSION_CODE
	
}
