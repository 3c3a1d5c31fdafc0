/*
 * Base screen for the app's activities, handling the shared lifecycle work, dialogs, menus and
 * helpers that subclasses reuse. onCreate sets the profile language, checks the session, binds the
 * Progression service and registers broadcast receivers, and onDestroy unbinds and unregisters
 * them all. Between onResume and onPause it keeps an invalid-session receiver and, for
 * BarcodeAwareActivity subclasses, a Datalogic scan listener, and records its class name as the
 * active activity so that Sonim barcode broadcasts reach only the screen in front. A single
 * progressDialog field is shared by the show, dismiss and logout paths. displayDynamicProperties
 * renders a record's typed property groups and collects address parts for a map button.
 */
package cc.diffusion.progression.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import cc.diffusion.progression.android.Progression;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.AboutDialog;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.InvalidSessionHandler;
import cc.diffusion.progression.android.activity.component.MapButtonListener;
import cc.diffusion.progression.android.activity.component.ProgressionLinkify;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.component.PropertiesOrderDisplay;
import cc.diffusion.progression.android.activity.component.StatusDialog;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.firebase.CrashlyticsUtils;
import cc.diffusion.progression.android.service.GpsServiceConnection;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.android.utils.Version;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeException;
import com.datalogic.decode.ReadListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Subclasses get hooks they may override: onServiceBound, onSyncCompleted, setupActionButton and
 * onGpsPermissionGranted. Barcode and action-menu behaviour is switched on by also implementing
 * BarcodeAwareActivity or ActionMenuActivity.
 */
public abstract class ProgressionActivity extends BaseActivity {

	/**
	 * Font icons built once in onCreate and reused for every property group's map and details
	 * buttons in displayDynamicProperties.
	 */
	private IconDrawable mapIcon;
	private IconDrawable openIcon;
	/**
	 * Set in onResume and cleared in onPause or onStop, so it is registered only while the
	 * activity is in the foreground.
	 */
	private BroadcastReceiver invalidSessionReceiver;
	/**
	 * Shared by runLogout, showProgressDialog and dismissProgressDialog; a null value means no
	 * dialog is owned, and runLogout navigates away only if it is still non-null when logout
	 * finishes.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Button whose tag under R.integer.picker holds an open picker Dialog; onConfigurationChanged
	 * uses it to reopen the picker after rotation.
	 */
	protected Button pickerButton;
	/**
	 * Datalogic scanner manager and its listener, created in setupDatalogicBarcodeScanner on
	 * resume and dropped in removeListener on pause.
	 */
	private BarcodeManager decoder;
	private ReadListener listener;
	
	// OPTIONS MENU
	public static final int MENU_SYNC 				= 100;
	/**
	 * Ids of the fixed options-menu items added in onCreateOptionsMenu and handled in
	 * onOptionsItemSelected.
	 */
	public static final int MENU_STATUS 			= 101;
	public static final int MENU_ABOUT 				= 102;
	public static final int MENU_LOG 				= 103;
	public static final int MENU_CHANGE_PASSWORD 	= 104;
	public static final int MENU_LOGOUT				= 105;
	public static final int MENU_TASKS_NO_RV 				= 106;
	
	// RESULT CODES
	public static final int RESULT_ERROR            = 1000;
	/**
	 * Request and result codes shared by subclasses. Several names share a value (SAVE and
	 * PREVIEW_PHOTO are both 3, EMAIL and BATCH_PROGRESS are both 9), so a result handler cannot
	 * tell those pairs apart by value alone.
	 */
	public static final int UPDATE                	= 2;

	// MENU STACK
	public static final int CANCEL                 	= 0;
	public static final int INSERT                  = 1;
	public static final int SAVE                  	= 3;
	public static final int DELETE                 	= 4;
	public static final int PREVIEW_PHOTO        	= 3;
	public static final int ATTACHMENT				= 4;
	public static final int PRODUCT_SEARCH 			= 8;
	public static final int DETAILS            		= 7;
	public static final int TAKE_PHOTO              = 2;
	public static final int BTPICKER            	= 6;
	public static final int SEARCH              	= 5;
	public static final int MANDATORY_FIELDS       	= 7;
	public static final int HR_SEARCH				= 14;
	public static final int EMAIL					= 9;
	public static final int BATCH_PROGRESS			= 9;
	public static final int PRINT_PREVIEW			= 8;
	public static final int DETAIL					= 10;
	public static final int PAYMENTS				= 11;
	public static final int PAYMENT_TERMINAL		= 15;
	public static final int PAYMENT_MANUAL			= 18;
	public static final int TIMESHEET	 			= 12;
	public static final int TIME_ENTRY	 			= 13;
	public static final int SELECT_PHOTO            = 19;
	public static final int COMMENT   	            = 20;
	public static final int BLUETOOTH     			= 17;
	public static final int TASK_ITEM       		= 16;
	public static final int TASK_RESOURCES   		= 5;
	public static final int TASK_SIGNATURE        	= 6;	
	public static final int TASK_EDIT        		= 0;
	public static final int TASK_ITEM_LIST        		= 1;
	
	/**
	 * Request code used by startActivityForResult from a property group's details button.
	 */
	private static final Logger LOG = Logger.getLogger(ProgressionActivity.class);

	/**
	 * Generated once per process when the class loads, so every spacer added by addWhiteSpace
	 * carries the same id.
	 */
	protected static int WHITESPACE_ID = ViewCompat.generateViewId();
	
	/**
	 * Receivers registered through registerManagedReceiver; onDestroy unregisters each of them.
	 */
	protected List<BroadcastReceiver> receivers = new ArrayList<>(4);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Language is applied before super.onCreate so that views inflated during creation use the
		// profile locale.
		LOG.debug("onCreate: " + getClass().getSimpleName());
		
		Utils.setLanguageFromProfile(this);
		
		super.onCreate(savedInstanceState);
		
		SyncStatus.getInstance(this).setActionBarColor();
		// Keeps the soft keyboard hidden when the screen opens, even if an input field takes
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mapIcon = new IconDrawable(this, FontAwesomeIcons.fa_map_marker)
				.sizeDp(24).colorRes(R.color.defaultText);
		openIcon = new IconDrawable(this, FontAwesomeIcons.fa_folder_open).sizeDp(24).colorRes(R.color.defaultText);
		
		// MainActivity is the login entry point, so it is exempt; every other screen sends the
		// user to login when the stored session is not valid.
		if (!(this instanceof MainActivity)) {
			if (!Utils.validateCurrentSession(this, false)) {
				InvalidSessionHandler.popLoginScreen(this);
			}
		}
		
		// onServiceBound runs once the service connection completes; before that,
		// progressionServiceConnection.getProgressionService() is not ready, and displayBrowser or
		// runLogout depend on it.
		progressionServiceConnection = new ProgressionServiceConnection();
		progressionServiceConnection.bindToContext(this, this::onServiceBound, null);

		// Sonim scanners deliver scans as a broadcast with the text in the "data" extra. Because
		// the receiver lives from onCreate to onDestroy, it also fires for screens in the
		// background, so it ignores scans unless this class is the one recorded as active in
		// onResume.
		if (this instanceof BarcodeAwareActivity) {
			registerManagedReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (!isActiveActivity()) {
						return;
					}
					String barcode = intent.getStringExtra("data");
					LOG.info("sonim processing barcode : [" + barcode + "]");
					if (barcode != null) {
						barcode = barcode.trim();
					}
					((BarcodeAwareActivity) ProgressionActivity.this).processBarcode(barcode);
				}
			}, new IntentFilter("com.sonim.barcode_read"));
		}

		// Subclasses can override setupBroadcastReceivers to add their own receivers, but they
		// should call super to keep the sync-status colour update.
		setupBroadcastReceivers();
	}

	protected void onServiceBound() {
	}

	public ProgressionServiceConnection getProgressionServiceConnection() {
		return progressionServiceConnection;
	}

	/**
	 * Compares simple class names only, so two live instances of the same activity class both
	 * count as active.
	 */
	protected boolean isActiveActivity() {
		String activeActivity = Utils.getPreference(this, ProgressionPreference.ACTIVE_ACTIVITY);
		return getClass().getSimpleName().equals(activeActivity);
	}

	protected void setupBroadcastReceivers() {
		// The receiver matches only sync-status broadcasts that carry the STATUS category. It
		// refreshes the action bar colour and then lets the subclass react.
		IntentFilter intentFilter = new IntentFilter("cc.diffusion.progression.android.ACTION_SYNC_STATUS");
		intentFilter.addCategory("cc.diffusion.progression.android.STATUS");
		registerManagedReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SyncStatus.getInstance(ProgressionActivity.this).setActionBarColor();
				onSyncCompleted(intent);
			}
		}, intentFilter);
	}

	protected void onSyncCompleted(Intent intent) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// A dialog left showing while the window goes away would leak it, so it is dismissed here.
		// The field is not nulled, which differs from dismissProgressDialog.
		if (progressDialog != null && progressDialog.isShowing()) 
			progressDialog.dismiss();

		// Unregistering can throw if the receiver was already removed, for example by onStop; the
		// exception is logged so the rest of onPause still runs.
		if (invalidSessionReceiver != null) {
			try {
				unregisterReceiver(invalidSessionReceiver);
			} catch (Exception e) {
				LOG.warn("Problem unregistering invalidSessionReceiver", e);
			}
		}
		invalidSessionReceiver = null;
		
		// Detaches the Datalogic listener so scans are not delivered to a paused screen;
		// setupDatalogicBarcodeScanner re-creates it on resume.
		removeListener();
	}
	
	@Override
	protected void onResume() {
		Utils.setLanguageFromProfile(this);
		super.onResume();
		try {
			// A failure in the version check must not block resuming, so any exception is only
			// logged.
			alertOutOfDate();
		} catch (Exception e) {
			LOG.error("Unable to alert out of date", e);
		}

		// Marks this class as the foreground screen for isActiveActivity and the Sonim barcode
		// receiver.
		Utils.savePreference(this, ProgressionPreference.ACTIVE_ACTIVITY, getClass().getSimpleName());
		
		if (invalidSessionReceiver == null) {
			invalidSessionReceiver = InvalidSessionHandler.setupReceiver(this);
		}
		
		// The session is checked again on each resume because it may have expired while the screen
		// was in the background.
		if (!(this instanceof MainActivity)) {
			if (!Utils.validateCurrentSession(this, false)) {
				InvalidSessionHandler.popLoginScreen(this);
			}
		}

		setupActionButton();

		setupDatalogicBarcodeScanner();
	}

	protected void setupActionButton() {
	}
	
	@Override
	protected void onStop() {
		// Usually already null because onPause cleared it. This covers the case where onPause did
		// not unregister it.
		if (invalidSessionReceiver != null) {
			unregisterReceiver(invalidSessionReceiver);
			invalidSessionReceiver = null;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		// Unbinding and unregistering swallow exceptions so that one failure does not stop the
		// remaining receivers from being removed.
		if (progressionServiceConnection != null) {

			try {
				unbindService(progressionServiceConnection);
			} catch (Exception e) {
			}
			progressionServiceConnection = null;
		}
		for (BroadcastReceiver receiver : receivers) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
			}			
		}

		LOG.debug("onDestroy: " + getClass().getSimpleName());
		super.onDestroy();
	}

	/**
	 * Use this instead of registerReceiver so the receiver is also unregistered automatically in
	 * onDestroy.
	 */
	public Intent registerManagedReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		receivers.add(receiver);
		return super.registerReceiver(receiver, intentFilter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first so that repeated calls, such as after invalidateOptionsMenu, do not add
		// the fixed items twice.
		menu.clear();
		
		if(this instanceof ActionMenuActivity) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(((ActionMenuActivity) this).getMenuId(), menu);
		}
		
		// Order values 1000 to 1004 place these shared items after any items from the subclass's
		// inflated menu resource.
		menu.add(Menu.NONE, MENU_LOG, 1000, R.string.contactSupport);
		menu.add(Menu.NONE, MENU_STATUS, 1001, R.string.status);
		menu.add(Menu.NONE, MENU_ABOUT, 1002, R.string.about);
		menu.add(Menu.NONE, MENU_CHANGE_PASSWORD, 1003, R.string.changePassword);
		menu.add(Menu.NONE, MENU_LOGOUT, 1004, R.string.logout);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * If item is selected in Options Menu. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		StatusDialog statusDialog;
		AboutDialog aboutDialog;
		
		// Items not handled here fall through to super so that subclass and system items still
		// work.
		switch (item.getItemId()) {
			case MENU_STATUS:
				statusDialog = new StatusDialog(this);
				statusDialog.setTitle(R.string.status);
				statusDialog.show();
				return true;
			case MENU_ABOUT:
				aboutDialog = new AboutDialog(this);
				aboutDialog.setTitle(String.format("%s\n%s", getString(R.string.about), getString(R.string.appName)));
				aboutDialog.show();
				return true;
			case MENU_LOG:
				Utils.sendLog(this);
				return true;
			case MENU_CHANGE_PASSWORD:
				changePassword(null);
				return true;
			case MENU_LOGOUT:
				logout();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	protected void showMessageDialog(int messageId, boolean finishOnOk) {
        showMessageDialog(getString(messageId), finishOnOk);
    }

    /**
     * The dialog can be cancelled with back, and in that case the listener does not run, so
     * finishOnOk finishes the activity only when OK is pressed.
     */
    protected void showMessageDialog(String message, boolean finishOnOk) {

    	DialogInterface.OnClickListener ocl = (dialog, whichButton) -> {
			if (finishOnOk) {
				finish();
			}
		};

        try {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setCancelable(true);
    		builder.setMessage(message);
    		builder.setPositiveButton(android.R.string.ok, ocl);
    		builder.show();
		} catch (WindowManager.BadTokenException e) {
			LOG.error("Problem showing message dialog", e);
		}

    }

	/**
	 * For callers off the UI thread. It posts to the given activity's UI thread, but the dialog
	 * itself is built on this activity.
	 */
	protected void showMessageDialog(String message, boolean finishOnOk, final ProgressionActivity progressionActivity) {
		progressionActivity.runOnUiThread(() -> showMessageDialog(message, finishOnOk));
	}
	
	public void showMessageDialog(int messageId, DialogInterface.OnClickListener ocl) {
		showMessageDialog(getString(messageId), ocl);
	}
	
    /**
     * Not cancelable, so the user must press OK, which guarantees ocl runs when a listener is
     * given.
     */
    protected void showMessageDialog(String message, DialogInterface.OnClickListener ocl) {

        try {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setCancelable(false);
    		builder.setMessage(message);
    		builder.setPositiveButton(android.R.string.ok, ocl);
    		builder.show();
		} catch (WindowManager.BadTokenException e) {
			LOG.error("Problem showing message dialog", e);
		}

    }
    
    /**
     * Builds the logout confirmation. When commands are still queued (hasCommandEntry(null)), the
     * message first warns that they are waiting.
     */
    public void logout() {

    	boolean hasCommandEntry = dao.hasCommandEntry(null);    	
    	String message;
    	if(!hasCommandEntry)
    		message = getString(R.string.confirmLogout);
    	else
    		message = String.format("%s\n%s", getString(R.string.commandsWaiting), getString(R.string.confirmLogout));

		// The same listener serves both buttons and only logs out on the positive one.
		DialogInterface.OnClickListener ocl = (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				runLogout();
			}
		};
		
		String settlementMessage = String.format("%s\n%s",
				getString(R.string.settlementAvailableAtLogout), getString(R.string.confirmLogout));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// When a settlement is available, a first dialog asks about it. On yes, it either shows
		// the regular confirmation again by reusing the same builder (when commands are pending)
		// or logs out straight away.
		if ("true".equals(Utils.getPreference(this, ProgressionPreference.SETTLEMENT_AVAILABLE))) {
			builder.setMessage(settlementMessage).setPositiveButton(R.string.yes, (dlgInterface, which) -> {
				if(hasCommandEntry){					
						builder.setMessage(message);
						builder.setPositiveButton(R.string.yes, ocl);
						builder.setNegativeButton(R.string.no, ocl);
						builder.show();
				}
				else{
					runLogout();
				}
		    }).setNegativeButton(R.string.no, null).show();
		} else {
			builder.setMessage(message);
			builder.setPositiveButton(R.string.yes, ocl);
			builder.setNegativeButton(R.string.no, ocl);
			builder.show();
		}
    }
    
    /**
     * Logout runs on a background thread through Utils.run because the service call may be slow.
     * The UI part then dismisses the progress dialog and restarts at MainActivity with CLEAR_TOP,
     * finishing this screen.
     */
    private void runLogout(){
    	progressDialog = ProgressDialog.show(this, "", getString(R.string.logoutProgress), true);
    	Utils.run(() -> {
			progressionServiceConnection.getProgressionService().logout();
			runOnUiThread(new Runnable() {
				public void run() {
					// If dismissProgressDialog nulled the field in the meantime, the user stays on
					// this screen.
					if (progressDialog != null) {
						progressDialog.dismiss();
						Intent intent = new Intent(ProgressionActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						finish();
						startActivity(intent);
					}
				}
			});
		});
    }
    
    /**
     * True only for the LARGE size bucket, while isLargeLayout also accepts XLARGE.
     */
    public boolean isLargeDevice() {
    	return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * Returns true if the large layouts (large, xlarge, etc) should be used or 
     * false if the normal layouts (small, normal) should be loaded.
     */
    public boolean isLargeLayout() {
    	// Size buckets are ordered small < normal < large < xlarge, so anything above NORMAL
    	// counts as large.
    	return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }
    
    public boolean isXlargeLayout() {
    	return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    protected boolean isLandscapeLayout(){
   	 return  getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
   }
    
	/**
	 * @param textView	TextView to change to underlined string
	 */
	public void underlineText(TextView textView) {
		// Null or empty text is normalised to an empty string and left without a span.
		if(textView.getText() == null || textView.getText().length() == 0){
			textView.setText("");
			return;
		}
		SpannableString content = new SpannableString(textView.getText());
		// The span covers the whole text, from 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, textView.getText().length(), 0);
		textView.setText(content, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Builds an unsaved task item for one unit of the product. It gets a fresh UID and id 0, the
	 * price from the task's product price list, and the client rebate for the task.
	 */
	protected TaskItem createTaskItemFromProduct(Product product, Task task){
		TaskItem taskItem = new TaskItem();
		taskItem.setCreatorRef(dao.getCurrentUserRef());
		taskItem.setLabel(product.getLabel());
		taskItem.setDescription(product.getDescription());
		taskItem.setTaxable(product.isTaxable());
		taskItem.setQuantity(1);
		taskItem.setQuantityConfirmed(0);
		//Price set depending on pricelist
		taskItem.setPrice(dao.getProductPrice(product, task.getProductPriceListRef()));
		taskItem.setProductRef(RecordsUtils.createRecordRef(product));
		taskItem.setTaskItemTypeRef(product.getTaskItemTypeRef());
		taskItem.setUID(Utils.createUID());
		taskItem.setId(0L);
		taskItem.setRebate(dao.getClientRebate(task));
		
		// The product's own tax config wins; otherwise the item inherits the tax config of the
		// product's category, and it stays null when the product has neither.
		if(product.getTaxConfigRef() != null)
			taskItem.setTaxConfigRef(product.getTaxConfigRef());
		else{
			if(taskItem.getTaxConfigRef() == null && product.getProductCategoryRef() != null){
				ProductCategory pc = (ProductCategory) dao.get(product.getProductCategoryRef());
 				taskItem.setTaxConfigRef(pc.getTaxConfigRef());
			}
		}
		
		// Totals are computed last, after price, quantity, rebate and tax config are all set.
		taskItem.computeTotal(dao);
		return taskItem;
	}
	
	public void displayBrowser(String uri, String params){
		String url = String.format("%s://%s/web/mobile/%s?uid=%s&%s", 
				Utils.getPreference(this, ProgressionPreference.PROTOCOL, "http"),
				Utils.getPreference(this, ProgressionPreference.SERVER),
				uri,
				progressionServiceConnection.getProgressionService().getCurrentUid(),
				params);
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl); 
		startActivity(launchBrowser);
	}
	
	/**
	 * Renders each visible property group of the type as a card of label/value rows under
	 * propGroupView. While doing so it gathers address and coordinate values into an Address for
	 * the group's map button. On large layouts the rows are spread over two columns.
	 */
	protected void displayDynamicProperties(Type type, Record record, final Task task) {
		ViewGroup propGroup = (ViewGroup) findViewById(R.id.propGroupView);

		// With no type, the whole section is hidden. A type with no groups returns before
		// removeAllViews, so any earlier content stays in place.
		if (type == null) {
			propGroup.setVisibility(View.GONE);
			return;
		}

		if (type.getPropertyGroups() == null) {
			return;
		}

		// Cleared so that calling this again to refresh does not stack duplicate groups.
		propGroup.removeAllViews();
		
		for (Record _propertyGroup : type.getPropertyGroups().getRecord()) {
			PropertyGroup propertyGroup = (PropertyGroup) _propertyGroup;
			// A group is skipped when it has no linked entity and no property definitions, or when
			// it is marked invisible.
			if (GenericValidator.isBlankOrNull(propertyGroup.getEntityName())
					&& (propertyGroup.getPropertyDefinitions() == null || propertyGroup.getPropertyDefinitions().getRecord().isEmpty())) {
				continue;
			}
			if (propertyGroup.getVisibility().equals(Visibility.NONE)) {
				continue;
			}
			
			ViewGroup propGroupLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group, null);
			
			// On large layouts, rows are collected here and placed into the two columns after the
			// group is complete; on other layouts they go straight into the properties container.
			List<ViewGroup> columnProperties = null;
			if (isLargeLayout()) {
				columnProperties = new ArrayList<>();
			}
			
			TextView txtPropLabel = (TextView) propGroupLayout.findViewById(R.id.txtPropGroupLabel);
			txtPropLabel.setText(propertyGroup.getLabel());
			ViewGroup properties = (ViewGroup) propGroupLayout.findViewById(R.id.properties);
			// Counts the rows shown for this group, including the entity name row. It decides
			// whether to add rulers and whether the group is shown at all.
			int i = 0;

			Address address = null;
			ViewGroup propLayout;
			
			ImageButton details = (ImageButton) propGroupLayout.findViewById(R.id.details);
			
			if (GenericValidator.isBlankOrNull(propertyGroup.getEntityName())) {
				details.setVisibility(View.GONE);
			} else {
				
				// The entity's name, id and uid are read from the record at the group name and at
				// group name + ".id" / ".uid".
				final String entityName = (String) RecordsUtils.getPropertyValue(record, propertyGroup.getName());
				final String entityIdStr = ObjectUtils.toString(RecordsUtils.getPropertyValue(record, propertyGroup.getName() + ".id"), null);
				final String entityUid = (String) RecordsUtils.getPropertyValue(record, propertyGroup.getName() + ".uid");
				
				// The details button is offered only for CLIENT or NODE entities that have an id
				// or a uid.
				if ((StringUtils.isNotEmpty(entityIdStr) || StringUtils.isNotEmpty(entityUid))
						&& ("CLIENT".equalsIgnoreCase(propertyGroup.getEntityName()) || "NODE".equalsIgnoreCase(propertyGroup.getEntityName()))) {
					
					details.setVisibility(View.VISIBLE);
					
					details.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// An id that is missing or cannot be parsed becomes 0; the click does
							// nothing when there is also no uid.
							long entityId = 0;
							try {
								entityId = Long.parseLong(entityIdStr);
							} catch (NumberFormatException ex) {
							}
							if (entityId == 0 && GenericValidator.isBlankOrNull(entityUid)) {
								return;
							}
							Intent detailIntent = new Intent(ProgressionActivity.this, AddressedRecordActivity.class);
							detailIntent.putExtra("task", task);
							detailIntent.putExtra("recordRef", 
									RecordsUtils.createRecordRef(RecordType.valueOf(propertyGroup.getEntityName().toUpperCase()), entityId, entityUid));
							// The enclosing check already restricts this to CLIENT or NODE, so the
							// request code here is always DETAIL.
							startActivityForResult(detailIntent, "CLIENT".equalsIgnoreCase(propertyGroup.getEntityName()) || "NODE".equalsIgnoreCase(propertyGroup.getEntityName()) ? DETAIL : CANCEL);
						}
					});
				} else {
					details.setVisibility(View.GONE);
				}
				
				if (StringUtils.isNotEmpty(entityName)) {
					propLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.prop, null);
					
					TextView txtLabel = (TextView) propLayout.findViewById(R.id.txtPropLabel);
					txtLabel.setText(getText(R.string.name) + ":");
					
					TextView txtValue = (TextView) propLayout.findViewById(R.id.txtPropValue);
					txtValue.setText(FieldFactory.formatProperty((PropertyDefinition) null, entityName, ProgressionActivity.this));
					
					// This is always the group's first row, so no ruler goes before it.
					if (!isLargeLayout()) {
						properties.addView(propLayout);
					} else {
						columnProperties.add(propLayout);
					}
					i++;
				}
			}
			
			for (Record _propertyDefinition : propertyGroup.getPropertyDefinitions() == null ? new ArrayList<Record>() : propertyGroup.getPropertyDefinitions().getRecord()) {
				PropertyDefinition propertyDefinition = (PropertyDefinition) _propertyDefinition;
				
				// Coordinates are read before the visibility check below, so a hidden latitude or
				// longitude definition still places the map marker. A value that cannot be parsed
				// is logged and ignored.
				if (propertyDefinition.getName().endsWith(".lon") || propertyDefinition.getName().endsWith(".longitude")) {
					String lon = (String) RecordsUtils.getPropertyValue(record, propertyDefinition.getName());
					try {
						if (StringUtils.isNotEmpty(lon)) {
							if (address == null) {
								address = new Address();
							}
							if (address.getPosition() == null) {
								address.setPosition(new Position());
							}
							address.getPosition().setLongitude(Double.parseDouble(lon));
						}
					} catch (NumberFormatException nfe) {
						LOG.warn("Problem converting " + lon + " into a double.");
					}
				}

				if (propertyDefinition.getName().endsWith(".lat") || propertyDefinition.getName().endsWith(".latitude")) {
					String lat = (String) RecordsUtils.getPropertyValue(record, propertyDefinition.getName());
					try {
						if (StringUtils.isNotEmpty(lat)) {
							if (address == null) {
								address = new Address();
							}
							if (address.getPosition() == null) {
								address.setPosition(new Position());
							}
							address.getPosition().setLatitude(Double.parseDouble(lat));
						}
					} catch (NumberFormatException nfe) {
						LOG.warn("Problem converting " + lat + " into a double.");
					}
				}
				
				propLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.prop, null);
				
				// Hidden definitions are skipped after the inflate and after the coordinate
				// handling above, and their values are never shown.
				if (propertyDefinition.getVisibility().equals(Visibility.NONE)) {
					continue;
				}
				
				TextView txtLabel = (TextView) propLayout.findViewById(R.id.txtPropLabel);
				txtLabel.setText(propertyDefinition.getLabel() + ":");
	
				TextView txtValue = (TextView) propLayout.findViewById(R.id.txtPropValue);
				String value = "";
				// Looks for the record property with the same name as the definition; only the
				// first match is used, because of the break.
				if (record.getProperties() != null) {
					for (Property property : record.getProperties().getProperty()) {
						if (property.getName().equals(propertyDefinition.getName()))  {
							value = (String) property.getValue();
							if (StringUtils.isNotEmpty(value)) {
								// Address parts are recognised by name suffix, in English or
								// French, lower-cased with the French locale. A civic number sets
								// the address and a street is appended to it: ".civic"=123 then
								// ".street"=Main gives "123 Main". A street read before the civic
								// number is overwritten by it, and ".address" replaces whatever
								// was there.
								String propName = propertyDefinition.getName().toLowerCase(Locale.FRENCH);
								if (propName.endsWith(".civic") || propName.endsWith(".civique") || propName.endsWith(".no")) {
									if (address == null) {
										address = new Address();
									}
									address.setAddress(value);
								} else if (propName.endsWith(".street") || propName.endsWith(".rue")) {
									if (address == null) {
										address = new Address();
									}
									String street = address.getAddress() == null ? "" : address.getAddress();
									address.setAddress(street + " " + value);
								} else if (propName.endsWith(".address") || propName.endsWith(".adresse")) {
									if (address == null) {
										address = new Address();
									}
									address.setAddress(value);
								} else if (propName.endsWith(".city") || propName.endsWith(".ville")) {
									if (address == null) {
										address = new Address();
									}
									address.setCity(value);
								} else if (propName.endsWith(".country") || propName.endsWith(".pays")) {
									if (address == null) {
										address = new Address();
									}
									address.setCountry(value);
								} else if (propName.endsWith(".state") || propName.endsWith(".province")) {
									if (address == null) {
										address = new Address();
									}
									address.setProvince(value);
								} else if (propName.endsWith(".postal_code") || propName.endsWith(".code_postal") || propName.endsWith(".codepostal") || propName.endsWith(".zip")
										|| propName.endsWith(".zipcode") || propName.endsWith("postalcode")) {
									if (address == null) {
										address = new Address();
									}
									address.setPostalCode(value);
								}
							}


							String formattedValue = FieldFactory.formatProperty(propertyDefinition, value, ProgressionActivity.this);
							txtValue.setText(formattedValue);

							// Link widgets show a "show" label that opens a confirmation dialog.
							// Date and time widgets are left as plain text. Any other value has
							// its web, email, phone and map patterns linked, and phone widgets
							// also get the custom phone pattern.
							if ("link".equalsIgnoreCase(propertyDefinition.getWidget())) {
								displayWidgetLink(txtValue, formattedValue);
							} else if ("date".equalsIgnoreCase(propertyDefinition.getWidget()) || "datetime".equalsIgnoreCase(propertyDefinition.getWidget())
									|| "time".equalsIgnoreCase(propertyDefinition.getWidget())) {
								// do nothing
							} else {
								try {
									Linkify.addLinks(txtValue, Linkify.ALL);
									if ("phone".equalsIgnoreCase(propertyDefinition.getWidget())) {
										linkifyPhone(txtValue);
									}
								} catch (Exception ex) {
									LOG.warn("Unable to linkify");
								}
							}

							// Links take the label's colour instead of the theme's link colour.
							txtValue.setLinkTextColor(txtLabel.getCurrentTextColor());
							break;
						}
					}
				}
				
				// Empty values produce no row. On small layouts each row after the first is
				// preceded by a ruler.
				if (StringUtils.isNotEmpty(value)) {
					if (!isLargeLayout()) {
						if (i > 0) {
							addRuler(properties);
						}
						properties.addView(propLayout);
					} else {
						columnProperties.add(propLayout);
					}

					i++;
				}
			}
			
			// Groups with no rows are dropped entirely.
			if (i > 0) {
				ImageButton map = (ImageButton) propGroupLayout.findViewById(R.id.map);
				
				// R.id.details is the same button used for entity details above; here it only gets
				// its icon.
				ImageButton open = (ImageButton) propGroupLayout.findViewById(R.id.details);
				open.setImageDrawable(openIcon);
				map.setImageDrawable(mapIcon);
				// Without an address, the map button is hidden when details is hidden too, and
				// otherwise only disabled so the two buttons stay aligned.
				if (address != null) {
					map.setEnabled(true);
					map.setOnClickListener(new MapButtonListener(this, address));
				} else {
					if (propGroupLayout.findViewById(R.id.details).getVisibility() == View.GONE) {
						map.setVisibility(View.GONE);
					} else {
						map.setEnabled(false);
					}
				}

				if (isLargeLayout()) {
					ViewGroup[] cols = new ViewGroup[] {(ViewGroup) properties.findViewById(R.id.leftCol), (ViewGroup) properties.findViewById(R.id.rightCol)};
					PropertiesOrderDisplay displayOrder = PropertiesOrderDisplay.VERTICAL;
					if (type instanceof TaskType) {
						// The task type's display-order string must match a PropertiesOrderDisplay
						// name once upper-cased; valueOf throws for any other value.
						displayOrder = PropertiesOrderDisplay.valueOf(((TaskType) type).getPropertiesDisplayOrder().toUpperCase());
					}
					
					// For VERTICAL order the left column takes the rounded-up half of the rows.
					// With i=5, middleColumn=round(2.5)=3: rows 0 to 2 go left, and at row 3
					// currentColumn equals 3, so col becomes 1 and rows 3 and 4 go right. With i=4
					// the split is 2 and 2. HORIZONTAL order alternates left, right, left, and so
					// on.
					long middleColumn = Math.round(i / 2d);
					int currentColumn = 0;
					int col = 0;
					for (int j = 0; j < columnProperties.size(); j++) {
						
						switch (displayOrder) {
						case HORIZONTAL:
							col = currentColumn % 2;
							currentColumn += 1;
							break;
						case VERTICAL:
							if (currentColumn == middleColumn) {
								currentColumn = 0;
								col += 1;
							} else {
								currentColumn = currentColumn + 1;
							}
							break;
						}
						
						// Each column gets a ruler before every row except its first.
						if (cols[col].getChildCount() > 0) {
							addRuler(cols[col]);
						}
						cols[col].addView(columnProperties.get(j));
					}
				}
				
				propGroup.addView(propGroupLayout);
			}
		}
		
		// Extra space beneath the groups is added only when at least one group was shown.
		if (propGroup.getChildCount() > 0) {
			addWhiteSpace(propGroup);
		}
	}
	
	/**
	 * Replaces the URL text with a "show" label; tapping it shows the URL and asks before opening
	 * it.
	 */
	private void displayWidgetLink(final TextView txtPropValue, final String url) {
		txtPropValue.setText(R.string.show);
		txtPropValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLinkDialog(url);
			}
		});
	}

	private void showLinkDialog(final String url) {
		
		final String formattedUrl = !url.startsWith("http://") && !url.startsWith("https://") ? "http://" + url : url;
		
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedUrl));
					startActivity(linkIntent);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(ProgressionActivity.this);
		builder.setCancelable(true);
		LinearLayout linkDialog = (LinearLayout) getLayoutInflater().inflate(R.layout.link_dialog, null);
		TextView linkUrl = (TextView) linkDialog.findViewById(R.id.link);
		linkUrl.setText(url);
		
		builder.setView(linkDialog);
		
		builder.setPositiveButton(R.string.open, onClickListener);
		builder.setNegativeButton(R.string.cancel, onClickListener);
		builder.show();
	}

	/**
	 * False when the device has no Bluetooth adapter, or when querying it throws.
	 */
	public static boolean isBluetoothEnabled() {
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
		} catch(Exception ex){
			return false;
		}
	}
	
	// =====================================================================
	// <<permissions>>
	// =====================================================================
	protected boolean isPaymentModuleActive() {
		
		if (!dao.hasPermission(Permission.payment)) {
			return false;
		}
		if (!dao.isCieHasModule("payment")) {
			return false;
		}
		ModuleConfig moduleConfig = dao.getModuleConfig("payment");
		if (moduleConfig == null || !moduleConfig.isEnabled()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only Wi-Fi and mobile connections count; other network types report false. A missing
	 * connection sets the shared SyncStatus to error and can alert the user. A restored connection
	 * resets the status to OK only if it was in error, so other statuses are left alone.
	 */
	public static boolean isNetworkAvailable(Context context, boolean alertMissingNetwork, int nbMsg, Runnable onClickListener) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = false;
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				isConnected = activeNetwork.isConnected();
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				isConnected = activeNetwork.isConnected();
			}
		}
		
		if (!isConnected) {
			SyncStatus.getInstance(context).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);
			// The alert needs an Activity to show a dialog, so other contexts only get the status
			// update.
			if (alertMissingNetwork && context instanceof Activity) {
				alertMissingNetwork((Activity) context, nbMsg, onClickListener);
			}
		} else {
			if (SyncStatus.getInstance(context).getConnectionStatusId() == SyncStatus.CONNECTION_STATUS_ERROR) {
				SyncStatus.getInstance(context).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_OK);
			}
		}
		return isConnected;
	}
	
	/**
	 * Alerts the user that there is no network. The given callback, if any,
	 * runs when the user presses ok.
	 */
	public static final void alertMissingNetwork(final Activity activity, int messageId, final Runnable onClickListener) {

		// Cancelling with back closes the dialog without running the callback; it runs only from
		// OK.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setMessage(messageId);
		builder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (onClickListener != null) {
						onClickListener.run();
					}
				}
			}
		);
		builder.show();
	}
	
	/**
	 * Not cancelable, so the user must choose between retrying with the runnable or logging out.
	 */
	protected void askForRetryLoadingStaticData(final Runnable runnable) {
		try {
			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						runnable.run();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						logout();
						break;
					}

				}
			};
	
			AlertDialog.Builder builder = new AlertDialog.Builder(ProgressionActivity.this);
			builder.setCancelable(false);
			String errorMsg = getString(R.string.errorLoad);
			
			builder.setMessage(errorMsg);
			builder.setPositiveButton(getText(R.string.retry), ocl);
			builder.setNegativeButton(getText(R.string.logout), ocl);
			builder.show();
		} catch (Exception ex) {
			LOG.error("Unable to show dialog", ex);
			runnable.run();
		}
	}
	
	protected void addRuler(ViewGroup viewGroup) {
		addRuler(viewGroup, true);
	}
	
	/**
	 * Adds a 10-pixel spacer, a 2-pixel line, and another 10-pixel spacer. When visible is false
	 * the line is invisible but still takes its space, so spacing stays the same either way.
	 */
	protected void addRuler(ViewGroup viewGroup, boolean visible) {
		viewGroup.addView(new View(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
		View ruler = new View(this);
		ruler.setBackgroundColor(Color.parseColor("#7d000000"));
		if (!visible) {
			ruler.setVisibility(View.INVISIBLE);
		}
		viewGroup.addView(ruler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		viewGroup.addView(new View(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
	}

	protected boolean isOfflinePrint() {
		return Utils.isOfflinePrint(ProgressionDao.getInstance(this).getProfile(false));
	}

	/**
	 * Checks for the Play Store package. A store app whose label is "Market" is treated as not
	 * installed.
	 */
	public boolean isGooglePlayInstalled() {
		PackageManager pm = getPackageManager();
		try {
			PackageInfo	packageInfo = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
			String label = (String) packageInfo.applicationInfo.loadLabel(pm);
			return label != null && !label.equals("Market");
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	public boolean isAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Runs off the UI thread through Utils.run. It records the installed version, then at most
	 * every six hours reads the version shown on the app's Play Store page and offers an update
	 * when that version is newer. Both versions are stored on the Progression application object.
	 */
	protected void alertOutOfDate() {
		if (!isGooglePlayInstalled()) {
			return; // Not running on the google play store => exit
		}
		
		final Progression app = (Progression) getApplication();
		
		Utils.run(new Runnable() {
			
			@Override
			public void run() {
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
					app.setActualVersion(pInfo.versionName);
				} catch (Exception e) {
					LOG.error("Unable to fetch version: " + e.toString());
					return;
				}
				
				if (isNetworkAvailable(ProgressionActivity.this, false, R.string.noNetwork, null)) {
					String lastUpdateCheck = Utils.getPreference(ProgressionActivity.this, ProgressionPreference.LAST_VERSION_CHECK);
					// The current time is saved before the interval check, so the six-hour window
					// is measured from the previous call that found a network, not from the last
					// page fetch.
					Utils.savePreference(ProgressionActivity.this, ProgressionPreference.LAST_VERSION_CHECK, String.valueOf(System.currentTimeMillis()));
					long lastUpdateLongValue = 0;
					if (GenericValidator.isLong(lastUpdateCheck)) {
						lastUpdateLongValue = Long.parseLong(lastUpdateCheck);
					}
					// Check at most every six hours
					if (lastUpdateLongValue > 0 && (System.currentTimeMillis() - lastUpdateLongValue < 21600000L)) {
						return;
					}
					try {
						Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=cc.diffusion.progression.android").get();
						Elements elements = doc.select("div [itemProp=\"softwareVersion\"]");
						// The version is used only when exactly one matching element is found;
						// otherwise the previously stored store version is compared.
						if (elements.size() == 1) {
							Element element = elements.get(0);
							app.setPlayStoreVersion(element.html());
						}
					} catch (Exception e) {
						LOG.error("Unable to fetch version: " + e.toString());
						return;
					}
					
					Version latestVersion = new Version(app.getPlayStoreVersion());
					boolean compare = latestVersion.compareTo(app.getActualVersion()) > 0 ? true : false;
					if (compare) {
						DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									String appPackageName = getPackageName(); // package name of the app
									openPlaystore(appPackageName);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;
								}
							}
						};
						final AlertDialog.Builder builder = new AlertDialog.Builder(ProgressionActivity.this);
						builder.setCancelable(true);
						builder.setMessage(R.string.outOfDate);
						builder.setPositiveButton(android.R.string.ok, ocl);
						builder.setNegativeButton(android.R.string.cancel, ocl);
						// The dialog is built on the background thread but must be shown on the UI
						// thread. It may fail if the activity has gone away in the meantime.
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									builder.show();
								} catch (Exception e) {
									LOG.warn("Unable to show out of date dialog", e);
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Tries the store app through a market: URI and falls back to the web page when no activity
	 * handles it. A toast is shown if neither can be opened.
	 */
	protected void openPlaystore(String appPackageName) {
		try {
			final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

			startActivity(rateIntent);
		} catch(ActivityNotFoundException anfe){
			try {
				final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
				startActivity(webIntent);
			} catch (Exception e) {
				LOG.error("Unable to open play store", e);
				Toast.makeText(this, R.string.errorOpeningGooglePlay, Toast.LENGTH_LONG).show();
			}
		}
	}

	public Button getPickerButton() {
		return pickerButton;
	}

	public void setPickerButton(Button pickerButton) {
		this.pickerButton = pickerButton;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Utils.setLanguageFromProfile(this);
		super.onConfigurationChanged(newConfig);
		if (pickerButton != null) {
			// A picker dialog is dismissed on configuration change and reopened by clicking its
			// button again, so it is rebuilt for the new layout.
			Dialog picker = (Dialog) pickerButton.getTag(R.integer.picker);
			if (picker != null) {
				try {
					picker.dismiss();
				} catch (Exception e) {
					// Do nothing.
				}
				pickerButton.performClick();
			}
		}
	}

	/**
	 * Only on screens with a floating action button, it appends an invisible layout with an 80dp
	 * top margin, so the end of the content gets extra space beneath it. Returns whether the
	 * spacer was added.
	 */
	protected boolean addWhiteSpace(ViewGroup scrollView) {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setId(WHITESPACE_ID);
			linearLayout.setVisibility(View.INVISIBLE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.topMargin = Utils.dipToPixels(this, 80);
			linearLayout.setLayoutParams(layoutParams);
			scrollView.addView(linearLayout);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Both the company timesheet module and the web_timesheet permission are required.
	 */
	protected boolean isTimesheetModuleActive() {
		if (!dao.isCieHasModule("timesheet")) {
			return false;
		}
		if (!dao.hasPermission(Permission.web_timesheet)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Both temp-file helpers always return the same fixed image.jpg path, creating the folder if
	 * needed, so each new capture replaces the previous file.
	 */
	protected File getExternalTempFile() {
		
		File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/progression/taskAttachments/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		return new File(dir, "image.jpg");
	}
	
	protected File getTempFile(Context context){
		
		File dir = new File(getExternalFilesDir(null).getAbsolutePath() + "/taskAttachments/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		return new File(dir, "image.jpg");
	}
	/**
	 * Returns the file-path column of the first row of the content query.
	 */
	protected String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Searches the tree recursively and returns the newest file whose name contains ".jpg" or
	 * ".JPG" after its first character: "a.jpg" qualifies but ".jpg" does not. Returns null when
	 * nothing matches or the directory is null or unreadable.
	 */
	protected File getLastModified(File directory) {
		   File choice = null;
		   if (directory != null) {
			   File[] files = directory.listFiles();
			   if (files != null) {
				   for (File file : files) {
					   if (file.isDirectory()) {
						   file = getLastModified(file);
						   // A subdirectory's newest match replaces the current choice only if it
						   // is strictly newer.
						   if (file == null || (choice != null && file.lastModified() <= choice.lastModified())) {
							   continue;
						   }
						   choice = file;
					   } else {
						   if (file.getName().indexOf(".jpg") <= 0 && file.getName().indexOf(".JPG") <= 0) {
							   continue;
						   }
			
						   if (choice == null || file.lastModified() > choice.lastModified()) {
							   choice = file;
						   }
					   }
				   }
			   }
		   }
		  
		  return choice;
		}
	
    /**
     * Removes the item from the task, with totals recomputed under the task's tax config. It then
     * unlinks any time entry tied to the item's UID, both in the local store (field "itemRef") and
     * through a queued server command (field "item") keyed by the task UID.
     */
    protected void deleteItem(Task task, TaskItem taskItem) {
		TaxConfig taxConfig = (TaxConfig) dao.get(task.getTaxConfigRef());
        task.getTaskItemList().removeTaskItem(dao, taskItem, taxConfig);

        TimeEntry timeEntry = dao.getTimeEntryForItem(taskItem.getUID());
        if (timeEntry != null) {
        	dao.updateFieldValue(RecordsUtils.createRecordRef(timeEntry), new RecordField(RecordFieldType.FIELD, "itemRef", null));
        	dao.queueCommand(this, progressionServiceConnection,
        			new UpdateRecordFieldCommand(RecordsUtils.createRecordRef(timeEntry), new RecordField(RecordFieldType.FIELD, "item", null)),
        			task.getUID(), true);
        }
	}
    
	/**
	 * A property is mandatory for a workflow step when its configuration lists that step's logic
	 * id. The type comes from the record's typeRef, read by reflection; a record without typeRef,
	 * or any missing configuration, yields false.
	 */
	protected boolean isPropMandatoryForProgress(String propertyName, Record oldRecord, WorkflowStep step) {
		boolean isMandatory = false;
		Type type = null;
		try {
			RecordRef typeRef = (RecordRef) PropertyUtils.getProperty(oldRecord, "typeRef");
			type = (Type) dao.get(typeRef);

		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			return isMandatory;
		}
		
		PropertyConfigurations configs = RecordsUtils.getPropertyConfigurations(type);
		if (configs == null) {
			return false;
		}
		
		PropertyConfiguration propConfig = RecordsUtils.getPropertyConfiguration(configs, propertyName);
		if (propConfig == null) {
			return false;
		}
		
		if (propConfig.getMandatoryInLogicIds() != null) {
			List<Integer> mandatoryInLogic = propConfig.getMandatoryInLogicIds().getValue();
			if(mandatoryInLogic != null){
				isMandatory = mandatoryInLogic.contains(step.getLogicId());
			}
		}

		return isMandatory;
	}
	
	/**
	 * The override is checked on the task first, then its client, then its node; the first one set
	 * wins.
	 */
	protected boolean isOverrideMandatorySignature(Task task) {
		if (task.isOverrideMandatorySignature()) {
			return true;
		}
		
		Client client = (Client) dao.get(task.getClientRef());
		if (client != null && client.isOverrideMandatorySignature()) {
			return true;
		}
		
		Node node = (Node) dao.get(task.getNodeRef());
		if (node != null && node.isOverrideMandatorySignature()) {
			return true;
		}
		
		return false;
	}

	/**
	 * True when the server preference matches one of the listed hosts or contains a "192.168."
	 * private address.
	 */
	public boolean isDevelopment() {
		String server = Utils.getPreference(this, ProgressionPreference.SERVER);
		if (server.equals("qa.vendor.example") || server.equals("support.vendor.example") || server.contains("192.168.")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Measures the web view with unspecified specs so it takes its full content size, then lays it
	 * out and draws it into an RGB_565 bitmap, which has no alpha. Returns null when the content
	 * measures zero in either dimension.
	 */
	public Bitmap captureBitmap(WebView webView) {
		webView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec
				.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED));
		webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
		webView.setDrawingCacheEnabled(true);
		webView.buildDrawingCache();
		if (webView.getMeasuredWidth() == 0 || webView.getMeasuredHeight() == 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.RGB_565);
		Canvas bigcanvas = new Canvas(bitmap);
		Paint paint = new Paint();
		bigcanvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
		webView.draw(bigcanvas);
		
		return bitmap;
	}
	
	/**
	 * Safe to call from any thread, because the dialog is always built on the UI thread.
	 */
	public void showMsgDialog(final int resourceId) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(ProgressionActivity.this);
					builder.setMessage(resourceId).setPositiveButton(android.R.string.ok, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				} catch (Exception e) {
					LOG.error("Problem showing msg dialog", e);
				}
			}
		});
	}

	public void showMsgDialog(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Runs on the UI thread, where runOnUiThread inside dismissProgressDialog
					// executes immediately, so the progress dialog is gone before the message
					// appears.
					dismissProgressDialog();
					AlertDialog.Builder builder = new AlertDialog.Builder(ProgressionActivity.this);
					builder.setMessage(msg).setPositiveButton(android.R.string.ok, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				} catch (Exception e) {
					LOG.error("unable to show dialog", e);
				}
			}
		});
	}

	/**
	 * Reuses an existing progress dialog and only changes its message, so repeated calls do not
	 * stack dialogs. A new dialog uses the payment-terminal title, is indeterminate and cannot be
	 * cancelled.
	 */
	public void showProgressDialog(final int resourceId) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog == null) {
						progressDialog = ProgressDialog.show(ProgressionActivity.this, getString(R.string.paymentTerminal),
							getString(resourceId), true, false, null);
					} else {
						progressDialog.setMessage(getString(resourceId));
					}
				} catch (Exception e) {
					LOG.error("Problem showing dialog", e);
		
				}
			}
		});
	}
		
	@Override
	public ProgressDialog getProgressDialog(){
		return progressDialog;	
	}
	
	@Override
	public void setProgressDialog(ProgressDialog progressDialog){
		this.progressDialog = progressDialog;
	}

	@Override
	public void dismissProgressDialog() {
		LOG.debug("dismissProgressDialog");
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception e) {
					LOG.warn("Problem dismissing progress dialog", e);
				}
			}
		});
	}

	public void showToast(final int message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ProgressionActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Logs the exception and shows its text, after the load-error message, as a long toast on the
	 * UI thread.
	 */
	public void displayRemoteSearchException(Exception e) {
		final String error = getString(R.string.errorLoad) + " " + e.toString();
    	LOG.error(error, e);
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ProgressionActivity.this, error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The keyboard is hidden using the focused view's window token; nothing happens when no view
	 * has focus.
	 */
	protected void hideSoftKeyboard() {
	    try {
	        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

	        View focus = getCurrentFocus();
	        if (inputManager != null && focus != null) {
                inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	        }
	    } catch (Exception e) {
	    	LOG.error("Unable to hide soft keyboard", e);
	    }
	}

	public boolean isShowProductImage() {
		return mobileConf.showProductImage;
	}
	
	/**
	 * Adds tel: links using the custom phone pattern and filters, on top of the default linking.
	 */
	protected void linkifyPhone(TextView textView) {
		try {
			Linkify.addLinks(textView, ProgressionLinkify.PHONE, "tel:", ProgressionLinkify.phoneNumberMatchFilter, ProgressionLinkify.phoneNumberTransformFilter);
		} catch (Exception ex) {
			LOG.warn("Unable to linkify");
		}
	}

	/**
	 * Any code that calls getFilesDir on this activity gets the app's external files directory
	 * instead of internal storage.
	 */
	@Override
	public File getFilesDir() {
		return getExternalFilesDir(null);
	}
	
	/**
	 * Creates the Datalogic manager and listener only when none exist, so repeated resumes do not
	 * add duplicate listeners. A non-blank scan has control characters stripped and is trimmed
	 * before being passed to the screen. Devices where the manager fails raise DecodeException,
	 * which shows a generic error toast.
	 */
	private void setupDatalogicBarcodeScanner() {
		if (this instanceof BarcodeAwareActivity) {
			try {
				if (decoder == null) {
					decoder = new BarcodeManager();
					listener = readerData -> {
						String barcode = readerData.getText();
						if (StringUtils.isNotBlank(barcode)) {
							barcode = Utils.stripControlChars(barcode).trim();
						}
						((BarcodeAwareActivity) ProgressionActivity.this).processBarcode(barcode);
					};
					decoder.addReadListener(listener);
				}
            } catch (DecodeException e) {
                Toast.makeText(this, R.string.problemGeneric, Toast.LENGTH_LONG).show();
                LOG.error("Problem reading barcode", e);
			}
		}
	}

	/**
	 * decoder is nulled only when removal succeeds; after a failure the next resume keeps the old
	 * manager.
	 */
	private void removeListener() {
		if (decoder != null) {
			try {
				decoder.removeReadListener(listener);
				decoder = null;
			} catch (Exception e) {
				LOG.error("Problem unregister barcode listeners");
			}
		}
	}

    /**
     * Each permission in the request is handled independently by index. Storage access
     * reconfigures logging, and either location permission starts GPS handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions == null) {
            return;
        }
        if (grantResults == null) {
            return;
        }
        if (requestCode == Progression.PERMISSION_REQUEST) {
            for (int i = 0; i < permissions.length; i++){
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    LOG.info("Permission granted : " + permissions[i]);

                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            ((Progression) getApplication()).reconfigureLog();
                            break;
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                        case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                            onGpsPermissionGranted(permissions[i]);
                            break;
                    }

                }
            }
        }
    }

    /**
     * With no permission given, background location is requested on Android 10 and later when fine
     * location is already granted and the system suggests showing a rationale; otherwise fine
     * location is requested. Nothing is requested if the chosen permission is already granted.
     */
    protected void requestGpsPermission(String permission) {
        if (permission == null) {
            // Check if background permission should be requested
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
            } else {
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
            }
        }
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ permission }, Progression.PERMISSION_REQUEST);
        }
    }

    /**
     * Granting fine location on Android 10 or later immediately asks for background location as
     * well. The GPS service is then bound, and tracking starts once the binding reports the
     * service.
     */
    protected void onGpsPermissionGranted(String permissionName) {
        CrashlyticsUtils.getInstance().updateGpsPermission(this);
        if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestGpsPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        GpsServiceConnection gpsServiceConnection = new GpsServiceConnection();
        gpsServiceConnection.bindToContext(this, () -> {
            if (gpsServiceConnection.getGpsService() != null && gpsServiceConnection.isBinded()) {
                gpsServiceConnection.getGpsService().startTracking();
            }
        }, null);
    }
}
