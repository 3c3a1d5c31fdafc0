package cc.diffusion.progression.android.activity.component;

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
	RELOAD_STATIC, VERSION_CODE, PAYMENT_TERMINAL_ADAPTER, PAYMENT_TERMINAL_ADDRESS,
	PAYMENT_TERMINAL_NAME, FIREBASE_REGISTRATION_TOKEN, LAST_TASK_LIST_CLASS_USED,
	SETTLEMENT_AVAILABLE, LAST_VERSION_CHECK, LANGUAGE, LAST_PRODUCT_SYNC,
	LAST_PRODUCT_SYNC_IN_SYNC_THREAD;

	/**
	 * Device settings that survive a logout or a new login: the rest of the stored preferences
	 * belong to the session or to the user's data and are cleared with it.
	 */
	private static final ProgressionPreference[] KEEP_ON_LOGOUT = { USERNAME, SERVER, PROTOCOL,
			PRINTER_NAME, PRINTER_ADDRESS, PRINTER_DRIVER, PRINTER_COLOR, PRINTER_PAGE_SIZE,
			PAYMENT_TERMINAL_ADAPTER, PAYMENT_TERMINAL_ADDRESS, PAYMENT_TERMINAL_NAME,
			FIREBASE_REGISTRATION_TOKEN, LANGUAGE, VERSION_CODE, LAST_VERSION_CHECK };

	public static String[] getKeysToKeepOnLogout() {
		String[] keys = new String[KEEP_ON_LOGOUT.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = KEEP_ON_LOGOUT[i].toString();
		}
		return keys;
	}
}
