/*
 * Holds one module's name and an on/off flag as a Record of type MODULECONFIG. It also groups
 * related string keys under nested holder classes for timesheet, courier and payment options.
 */
package cc.diffusion.progression.ws.mobile.conf;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class ModuleConfig extends Record {

	private String moduleName;
	private boolean enabled;

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the same field as isEnabled; both accessors read one flag, so neither can disagree
	 * with the other.
	 */
	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.MODULECONFIG;
	}

	/**
	 * Holds string keys only, with no state or behaviour; the values are the literal names matched
	 * elsewhere.
	 */
	public static class Timesheet {

		public static final String ENABLE_GROUPING = "enableGrouping";
		public static final String GROUP_BY_ACTIVITY = "groupByActivity";
		public static final String GROUP_BY_HR = "groupByHR";
		public static final String GROUP_BY_DATE = "groupByDate";
		public static final String ENABLE_APPROVAL = "enableApproval";
		public static final String ROUND_OPTION = "roundOption";
		public static final String ROUND_PERIOD = "roundPeriod";
		public static final String FIRST_DAY_OF_WEEK = "firstDayOfWeek";
		public static final String ADD_HELPER_AUTO = "addHelpersAuto";
		public static final String DISABLE_AUTOMATIC_BILLING = "disableAutomaticBilling";

	}
	
	public static class CourrierPro {
		
		public static final String NOT_DELIVERED_JUSTIFICATION = "justificationEnabled";
		
	}

	/**
	 * The same pattern as Timesheet: constant keys, here for payment options such as receipts and
	 * currencies.
	 */
	public static class Payment {

		public static final String PAYMENT_MODE = "paymentMode";
		public static final String CURRENCY = "currencies";
		public static final String SMS_RECEIPT = "smsPaymentReceipt";
		public static final String EMAIL_RECEIPT = "emailPaymentReceipt";
		public static final String DEFAULT_SMS_FIELD = "receiptSMSField";
		public static final String DEFAULT_EMAIL_FIELD = "receiptEmailField";
		public static final String USER_OVERRIDE = "userOverride";

	}

}
