/*
 * Turns a flat set of named text settings into typed public fields for the mobile client. Callers
 * store raw name/value pairs with setMobileSetting and then call parse. For each MobileSetting
 * key, parse reads the shared values map through getAsString, getAsBool or getAsLong, and falls
 * back to that setting's default when the key is absent. Barcode formats go through an extra
 * renaming step, and the native-print flag also depends on the Android version. The fields hold
 * only what the last parse saw, so values stored afterwards have no effect until parse runs again.
 */
package cc.diffusion.progression.ws.mobile.conf;

import android.os.Build;

import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * A Record of type MOBILECONF. Besides the parsed settings it carries a property array and a label
 * through plain getters and setters, and parse does not read either of them.
 */
public class MobileConf extends Record {

	private static final Logger LOG = Logger.getLogger(MobileConf.class);

	public boolean printOnlyWhenCompleted;
	public boolean signOnlyWhenCompleted;
	public boolean showDuration;
	public boolean internalImageViewer;
	public boolean stayInTaskWhenCompleted;
	public boolean txsIcon;
	public boolean gpsOff;
	public boolean gpsOffWhenInactive;
	public boolean mySignature;
	public boolean showProductImage;
	public boolean calendarMode;
	public boolean qtyConfirmationByScanOnly;
	public boolean filterClientsByHr;
	public boolean forceMandatoryProgress;
	public boolean createNoTypeItem;
	public boolean allowBatchProgress;
	public boolean onlyAllowScanBatchProgress;
	public boolean useAndroidNativePrint;

	public boolean popupEnabled;

	public boolean autoCollapseClient;
	public boolean gpsLocationsOnly;

	/**
	 * After parse these strings are never null, because every MobileSetting default is a non-null
	 * string and a blank stored value falls back to it; some defaults are empty, so the result can
	 * still be empty.
	 */
	public String txGroupBy;
	public String txListNumber;
	public String txListLine2;
	public String txListLine3;
	public String txSort;
	public boolean useFused;

	public String timeEntryMode;

	/**
	 * Filled by getAsLong, where a stored value that is not a valid long gives 0 rather than the
	 * setting's default.
	 */
	public long syncActiveInterval;
	public long syncQuietInterval;
	public String syncActiveRangeStart;
	public String syncActiveRangeEnd;
	public boolean syncTaskHelpers;
	public long gpsActiveInterval;
	public long gpsQuietInterval;
	public String gpsActiveRangeStart;
	public String gpsActiveRangeEnd;

	public boolean showItemDescription;
	public long searchRadiusInMetres;

	public long maxAccuracyTolerance;
	public boolean showPrintPreviewOnSign;
	public boolean showPrintPreviewInSignatureScreen;

	public boolean showWorkflowStepColor;

	public String altEntryScreen;

	// barcode configuration
	public boolean barcodeActive;
	public String barcodeFormat;

	protected ArrayOfProperty mobileSettings;

	protected String label;

	/**
	 * Raw setting text keyed by MobileSetting name. Either setMobileSetting or parse creates it
	 * lazily, so it exists before any getAs lookup runs; storing a name twice keeps only the last
	 * value.
	 */
	private Map<String, String> values;

	/**
	 * Renames comma-separated barcode format tokens from the compact spelling used in settings to
	 * the underscored spelling; lookups are case-sensitive.
	 */
	private static final Map<String, String> CONVERT_MOBILE_CONF_FORMAT = new HashMap<String, String>();

	static {
		CONVERT_MOBILE_CONF_FORMAT.put("EAN13", "EAN_13");
		CONVERT_MOBILE_CONF_FORMAT.put("EAN8", "EAN_8");
		CONVERT_MOBILE_CONF_FORMAT.put("UPCA", "UPC_A");
		CONVERT_MOBILE_CONF_FORMAT.put("UPCE", "UPC_E");
		CONVERT_MOBILE_CONF_FORMAT.put("CODE128", "CODE_128");
		CONVERT_MOBILE_CONF_FORMAT.put("CODE39", "CODE_39");
		CONVERT_MOBILE_CONF_FORMAT.put("DATAMATRIX", "DATA_MATRIX");
		CONVERT_MOBILE_CONF_FORMAT.put("QR", "QR_CODE");
	}

	public void parse() {
		// Creating the map here lets parse run with nothing stored, in which case every field
		// takes its MobileSetting default.
		if (values == null) {
			values = new HashMap<String, String>();
		}
		altEntryScreen = getAsString(MobileSetting.ALT_ENTRY_SCREEN);
		txGroupBy = getAsString(MobileSetting.TX_GROUP_BY);
		txSort = getAsString(MobileSetting.TX_SORT);
		popupEnabled = getAsBool(MobileSetting.POPUP_ENABLED);
		txListNumber = getAsString(MobileSetting.TX_LIST_NUMBER);
		txListLine2 = getAsString(MobileSetting.TX_LIST_LINE_2);
		txListLine3 = getAsString(MobileSetting.TX_LIST_LINE_3);
		stayInTaskWhenCompleted = getAsBool(MobileSetting.STAY_IN_TASK_WHEN_COMPLETED);
		printOnlyWhenCompleted = getAsBool(MobileSetting.PRINT_ONLY_WHEN_COMPLETED);
		forceMandatoryProgress = getAsBool(MobileSetting.FORCE_MANDATORY_PROGRESS);
		signOnlyWhenCompleted = getAsBool(MobileSetting.SIGN_ONLY_WHEN_COMPLETED);
		showPrintPreviewOnSign = getAsBool(MobileSetting.SHOW_PRINT_PREVIEW_ON_SIGN);
		showPrintPreviewInSignatureScreen = getAsBool(MobileSetting.SHOW_PRINT_PREVIEW_IN_SIGNATURE_SCREEN);
		showWorkflowStepColor = getAsBool(MobileSetting.SHOW_WORKFLOW_STEP_COLOR);
		internalImageViewer = getAsBool(MobileSetting.INTERNAL_IMAGE_VIEWER);
		createNoTypeItem = getAsBool(MobileSetting.CREATE_NO_TYPE_ITEM);
		mySignature = getAsBool(MobileSetting.MY_SIGNATURE);
		calendarMode = getAsBool(MobileSetting.CALENDAR_MODE);
		txsIcon = getAsBool(MobileSetting.TXS_ICON);
		showItemDescription = getAsBool(MobileSetting.SHOW_ITEM_DESCRIPTION);
		timeEntryMode = getAsString(MobileSetting.TIME_ENTRY_MODE);
		autoCollapseClient = getAsBool(MobileSetting.AUTO_COLLAPSE_CLIENT);
		showDuration = getAsBool(MobileSetting.SHOW_DURATION);
		showProductImage = getAsBool(MobileSetting.SHOW_PRODUCT_IMAGE);
		qtyConfirmationByScanOnly = getAsBool(MobileSetting.QTY_CONFIRMATION_BY_SCAN_ONLY);
		syncActiveInterval = getAsLong(MobileSetting.SYNC_ACTIVE_INTERVAL);
		syncQuietInterval = getAsLong(MobileSetting.SYNC_QUIET_INTERVAL);
		syncActiveRangeStart = getAsString(MobileSetting.SYNC_ACTIVE_RANGE_START);
		syncActiveRangeEnd = getAsString(MobileSetting.SYNC_ACTIVE_RANGE_END);
		syncTaskHelpers = getAsBool(MobileSetting.SYNC_TASK_HELPERS);
		gpsActiveInterval = getAsLong(MobileSetting.GPS_ACTIVE_INTERVAL);
		gpsQuietInterval = getAsLong(MobileSetting.GPS_QUIET_INTERVAL);
		gpsActiveRangeStart = getAsString(MobileSetting.GPS_ACTIVE_RANGE_START);
		gpsActiveRangeEnd = getAsString(MobileSetting.GPS_ACTIVE_RANGE_END);
		gpsOff = getAsBool(MobileSetting.GPS_OFF);
		gpsOffWhenInactive = getAsBool(MobileSetting.GPS_OFF_WHEN_INACTIVE);
		searchRadiusInMetres = getAsLong(MobileSetting.SEARCH_RADIUS_IN_METRES);
		gpsLocationsOnly = getAsBool(MobileSetting.GPS_LOCATIONS_ONLY);
		maxAccuracyTolerance = getAsLong(MobileSetting.MAX_ACCURACY_TOLERANCE);
		useFused = getAsBool(MobileSetting.USE_FUSED);
		filterClientsByHr = getAsBool(MobileSetting.FILTER_CLIENTS_BY_HR);
		barcodeActive = getAsBool(MobileSetting.BARCODE_ACTIVE);
		// With nothing stored, the default CODE128,EAN13,CODE39 becomes CODE_128,EAN_13,CODE_39.
		barcodeFormat = convertBarcodeFormats(getAsString(MobileSetting.BARCODE_FORMAT));
		allowBatchProgress = getAsBool(MobileSetting.ALLOW_BATCH_PROGRESS);
		onlyAllowScanBatchProgress = getAsBool(MobileSetting.ONLY_ALLOW_SCAN_BATCH_PROGRESS);
		// LOLLIPOP is API level 21, so a stored true still gives false on older devices.
		useAndroidNativePrint = getAsBool(MobileSetting.ANDROID_NATIVE_PRINT) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * A missing key uses Boolean.parseBoolean on the default, which ignores case. A stored value
	 * counts only when it is exactly the lowercase text true, so TRUE, yes or null all give false.
	 */
	private boolean getAsBool(MobileSetting setting) {
		if (!values.containsKey(setting.getName())) {
			return Boolean.parseBoolean(setting.getDefaultValue());
		} else {
			return "true".equals(values.get(setting.getName()));
		}
	}

	/**
	 * Every path returns a number without throwing, because GenericValidator.isLong is checked
	 * before Long.parseLong; text outside the long range also fails that check. For example,
	 * SYNC_ACTIVE_INTERVAL gives 15 when absent, 90 for a stored 90, and 0 for a stored abc.
	 */
	private long getAsLong(MobileSetting setting) {
		if (!values.containsKey(setting.getName())) {
			if (GenericValidator.isLong(setting.getDefaultValue())) {
				return Long.parseLong(setting.getDefaultValue());
			} else {
				return 0L;
			}
		} else {
			if (GenericValidator.isLong(values.get(setting.getName()))) {
				return Long.parseLong(values.get(setting.getName()));
			} else {
				return 0L;
			}
		}
	}

	/**
	 * A key that is missing, null, empty or only whitespace returns the default unchanged. For
	 * example, a stored TX_SORT of three spaces yields rv+, while any non-blank text is returned
	 * as stored, untrimmed.
	 */
	private String getAsString(MobileSetting setting) {
		if (!values.containsKey(setting.getName()) || StringUtils.isBlank(values.get(setting.getName()))) {
			return setting.getDefaultValue();
		} else {
			return values.get(setting.getName());
		}
	}

	/**
	 * @return the mobileSettings
	 */
	public ArrayOfProperty getMobileSettings() {
		return mobileSettings;
	}

	/**
	 * @param mobileSettings the mobileSettings to set
	 */
	public void setMobileSettings(ArrayOfProperty mobileSettings) {
		this.mobileSettings = mobileSettings;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.MOBILECONF;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Only records the raw text; the typed fields stay as they were until parse is called.
	 */
	public void setMobileSetting(String name, String value) {
		if (values == null) {
			values = new HashMap<String, String>();
		}
		values.put(name, value);
	}

	/**
	 * Null or blank input is returned as is. Otherwise each token is swapped for its mapped name
	 * when one exists, unknown tokens such as PDF417 are kept, and the result is joined with
	 * commas in the original order.
	 */
	private String convertBarcodeFormats(String barcodeFormats) {
		if (GenericValidator.isBlankOrNull(barcodeFormats)) {
			return barcodeFormats;
		} else {
			// StringUtils.split drops empty tokens, so EAN13,,QR yields two tokens, but it does
			// not trim them, so a token with a leading space misses the map and is kept unchanged.
			String[] tokens = StringUtils.split(barcodeFormats, ",");
			List<String> ret = new ArrayList<String>(tokens.length);
			for (String token : tokens) {
				if (CONVERT_MOBILE_CONF_FORMAT.containsKey(token)) {
					ret.add(CONVERT_MOBILE_CONF_FORMAT.get(token));
				} else {
					ret.add(token);
				}
			}
			return StringUtils.join(ret.iterator(), ",");
		}
	}

}
