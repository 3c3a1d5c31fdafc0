/*
 * Defines the fixed catalogue of mobile settings, each pairing the key looked up in MobileConf's
 * values map with a default string. The default is used when the key is absent, and for string
 * settings also when the stored text is blank. MobileConf.parse converts a default in the same way
 * as a stored value: booleans through Boolean.parseBoolean, numbers through
 * GenericValidator.isLong with 0 on failure, and strings as they are. Because the constructor is
 * private, the constants below are the only instances, and each is immutable.
 */
package cc.diffusion.progression.ws.mobile.conf;

public final class MobileSetting {

	/**
	 * These two settings default to an empty string, so the matching MobileConf fields are empty
	 * rather than null when nothing usable is stored.
	 */
	public static final MobileSetting ALT_ENTRY_SCREEN = new MobileSetting("progression.module.gui.GUI.CONFIG_ALT_ENTRY_SCREEN", "");
	public static final MobileSetting TX_GROUP_BY = new MobileSetting("progression.module.gui.GUI.CONFIG_TX_GROUP_BY", "");
	/**
	 * Returned verbatim by getAsString when no non-blank sort value is stored.
	 */
	public static final MobileSetting TX_SORT = new MobileSetting("progression.module.gui.GUI.CONFIG_TX_SORT", "rv+");
	/**
	 * One of the few boolean settings that default to true, so the popup flag is on unless a value
	 * other than exactly true is stored.
	 */
	public static final MobileSetting POPUP_ENABLED = new MobileSetting("progression.module.popup.Popup.CONFIG_POPUP_ENABLED", "true");
	public static final MobileSetting TX_LIST_NUMBER = new MobileSetting("progression.module.gui.GUI.TX_LIST_NUMBER", "code");
	public static final MobileSetting TX_LIST_LINE_2 = new MobileSetting("progression.module.gui.GUI.TX_LIST_LINE_2", "summary");
	public static final MobileSetting TX_LIST_LINE_3 = new MobileSetting("progression.module.gui.GUI.TX_LIST_LINE_3", "description");
	public static final MobileSetting STAY_IN_TASK_WHEN_COMPLETED = new MobileSetting("progression.module.gui.GUI.STAY_IN_TASK_WHEN_COMPLETED", "false");
	public static final MobileSetting PRINT_ONLY_WHEN_COMPLETED = new MobileSetting("progression.module.gui.GUI.PRINT_ONLY_WHEN_COMPLETED", "false");
	public static final MobileSetting FORCE_MANDATORY_PROGRESS = new MobileSetting("progression.module.gui.GUI.FORCE_MANDATORY_PROGRESS", "false");
	public static final MobileSetting SIGN_ONLY_WHEN_COMPLETED = new MobileSetting("progression.module.gui.GUI.SIGN_ONLY_WHEN_COMPLETED", "false");
	public static final MobileSetting SHOW_PRINT_PREVIEW_ON_SIGN = new MobileSetting("progression.module.gui.GUI.SHOW_PRINT_PREVIEW_ON_SIGN", "false");
	public static final MobileSetting SHOW_PRINT_PREVIEW_IN_SIGNATURE_SCREEN = new MobileSetting("progression.module.gui.GUI.SHOW_PRINT_PREVIEW_IN_SIGNATURE_SCREEN", "false");
	/**
	 * The key ends in WORKFLOW_STEP_COLOR, without the SHOW_ prefix of the constant, so stored
	 * values must use the key as written here.
	 */
	public static final MobileSetting SHOW_WORKFLOW_STEP_COLOR = new MobileSetting("progression.module.gui.GUI.WORKFLOW_STEP_COLOR", "false");
	public static final MobileSetting INTERNAL_IMAGE_VIEWER = new MobileSetting("progression.module.digitalPhoto.INTERNAL_IMAGE_VIEWER", "false");
	/**
	 * Defaults to true, so the matching MobileConf flag is on when the key is absent.
	 */
	public static final MobileSetting CREATE_NO_TYPE_ITEM = new MobileSetting("progression.module.gui.GUI.CREATE_NO_TYPE_ITEM", "true");

	public static final MobileSetting MY_SIGNATURE = new MobileSetting("progression.module.gui.GUI.MY_SIGNATURE", "false");
	public static final MobileSetting CALENDAR_MODE = new MobileSetting("progression.module.gui.GUI.CALENDAR_MODE", "false");

	public static final MobileSetting TXS_ICON = new MobileSetting("progression.module.gui.GUI.TXS_ICON", "false");
	public static final MobileSetting SHOW_ITEM_DESCRIPTION = new MobileSetting("progression.module.gui.GUI.SHOW_ITEM_DESCRIPTION", "false");

	/**
	 * A free-text mode read through getAsString, so its default Standard applies whenever the
	 * stored text is missing or blank.
	 */
	public static final MobileSetting TIME_ENTRY_MODE = new MobileSetting("progression.module.timesheet.Timesheet.ENTRY_MODE", "Standard");

	public static final MobileSetting AUTO_COLLAPSE_CLIENT = new MobileSetting("progression.module.gui.GUI.AUTO_COLLAPSE_CLIENT", "false");

	public static final MobileSetting SHOW_DURATION = new MobileSetting("progression.module.gui.GUI.SHOW_DURATION", "false");
	public static final MobileSetting SHOW_PRODUCT_IMAGE = new MobileSetting("progression.module.gui.GUI.SHOW_PRODUCT_IMAGE", "false");
	public static final MobileSetting QTY_CONFIRMATION_BY_SCAN_ONLY = new MobileSetting("progression.module.gui.GUI.QTY_CONFIRMATION_BY_SCAN_ONLY", "false");

	/**
	 * Numeric defaults parsed by getAsLong; a stored value that is not a whole number becomes 0,
	 * not the default shown here.
	 */
	public static final MobileSetting SYNC_ACTIVE_INTERVAL = new MobileSetting("progression.module.http_msg.HttpMsgModule.CONFIG_ACTIVE_INTERVAL", "15");
	public static final MobileSetting SYNC_QUIET_INTERVAL = new MobileSetting("progression.module.http_msg.HttpMsgModule.CONFIG_QUIET_INTERVAL", "60");
	/**
	 * Kept as plain strings in HH:mm form; nothing in MobileConf parses or checks them as times.
	 */
	public static final MobileSetting SYNC_ACTIVE_RANGE_START = new MobileSetting("progression.module.http_msg.HttpMsgModule.CONFIG_ACTIVE_RANGE_START", "08:10");
	public static final MobileSetting SYNC_ACTIVE_RANGE_END = new MobileSetting("progression.module.http_msg.HttpMsgModule.CONFIG_ACTIVE_RANGE_END", "21:10");
	public static final MobileSetting SYNC_TASK_HELPERS = new MobileSetting("progression.module.http_msg.HttpMsgModule.SYNC_TASK_HELPERS", "true");
	public static final MobileSetting GPS_ACTIVE_INTERVAL = new MobileSetting("progression.module.location.Location.CONFIG_ACTIVE_INTERVAL", "15");
	public static final MobileSetting GPS_QUIET_INTERVAL = new MobileSetting("progression.module.location.Location.CONFIG_QUIET_INTERVAL", "45");
	public static final MobileSetting GPS_ACTIVE_RANGE_START = new MobileSetting("progression.module.location.Location.CONFIG_ACTIVE_RANGE_START", "08:00");
	public static final MobileSetting GPS_ACTIVE_RANGE_END = new MobileSetting("progression.module.location.Location.CONFIG_ACTIVE_RANGE_END", "22:00");
	/**
	 * Both location-off flags default to true, unlike most other location settings, which default
	 * to false.
	 */
	public static final MobileSetting GPS_OFF = new MobileSetting("progression.module.location.Location.CONFIG_GPS_OFF", "true");
	public static final MobileSetting GPS_OFF_WHEN_INACTIVE = new MobileSetting("progression.module.location.Location.CONFIG_OFF_WHEN_INACTIVE", "true");
	public static final MobileSetting GPS_PDE_ADDRESS = new MobileSetting("progression.module.location.Location.CONFIG_PDE_ADDRESS", "203.0.113.10:8889");

	/**
	 * Read by getAsLong, so with nothing stored searchRadiusInMetres becomes 1000.
	 */
	public static final MobileSetting SEARCH_RADIUS_IN_METRES = new MobileSetting("progression.module.location.Location.SEARCH_RADIUS_IN_METRES", "1000");
	public static final MobileSetting GPS_LOCATIONS_ONLY = new MobileSetting("progression.module.location.Location.GPS_LOCATIONS_ONLY", "false");
	public static final MobileSetting MAX_ACCURACY_TOLERANCE = new MobileSetting("progression.module.location.Location.MAX_ACCURACY_TOLERANCE", "0");
	/**
	 * Fills MobileConf.useFused even though its key ends in ANDROID_FUSED.
	 */
	public static final MobileSetting USE_FUSED = new MobileSetting("progression.module.location.Location.ANDROID_FUSED", "false");

	public static final MobileSetting FILTER_CLIENTS_BY_HR = new MobileSetting("progression.module.search.FILTER_CLIENTS_BY_HR", "false");

	/**
	 * The default is already in the compact comma-separated spelling that
	 * MobileConf.convertBarcodeFormats maps token by token.
	 */
	public static final MobileSetting BARCODE_FORMAT = new MobileSetting("progression.module.rovbt.RovBTScanner.BARCODE_FORMAT", "CODE128,EAN13,CODE39");
	/**
	 * Fills MobileConf.barcodeActive even though its key ends in CONFIG_BEEP.
	 */
	public static final MobileSetting BARCODE_ACTIVE = new MobileSetting("progression.module.rovbt.RovBTScanner.CONFIG_BEEP", "true");
	public static final MobileSetting ALLOW_BATCH_PROGRESS = new MobileSetting("progression.module.gui.GUI.ALLOW_BATCH_PROGRESS", "false");
	public static final MobileSetting ONLY_ALLOW_SCAN_BATCH_PROGRESS = new MobileSetting("progression.module.gui.GUI.ONLY_ALLOW_SCAN_BATCH_PROGRESS", "false");
	/**
	 * Even when this is true, MobileConf enables native printing only on API level 21 or higher.
	 */
	public static final MobileSetting ANDROID_NATIVE_PRINT = new MobileSetting("progression.module.print.Print.ANDROID_NATIVE_PRINT", "false");

	/**
	 * Never null for any constant here, which lets MobileConf return it directly as a fallback.
	 */
	private final String defaultValue;
	private final String name;

	private MobileSetting(String name, String defaultValue) {
		this.defaultValue = defaultValue;
		this.name = name;
	}

	/**
	 * The lookup key in MobileConf's values map, matched exactly and case-sensitively by HashMap.
	 */
	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

}
