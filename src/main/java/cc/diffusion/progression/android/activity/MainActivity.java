/*
 * Shows the app's main menu as a list of icon, label and click-action entries, and starts
 * background services. onCreate starts the services, binds a GPS connection, builds the menu and
 * registers a receiver that closes this activity on a close-login broadcast. The menu is rebuilt
 * on every focus change and every resume, so its entries follow the current permissions, company
 * modules, preferences and mobile configuration. onResume also restarts services and, once the
 * session validates, may reload static data through the bound ProgressionService. After that
 * reload it starts GPS tracking on success, or offers a retry and stops tracking on failure.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.Toast;

import cc.diffusion.progression.android.Progression;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.MainMenuArrayAdapter;
import cc.diffusion.progression.android.activity.component.MenuEntry;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksGroupByActivity;
import cc.diffusion.progression.android.activity.timeSheet.TimeSheetActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.firebase.CrashlyticsUtils;
import cc.diffusion.progression.android.payment.CardTransaction;
import cc.diffusion.progression.android.payment.PaymentTerminalManager;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.GpsServiceConnection;
import cc.diffusion.progression.android.service.ProgressionFirebaseMessagingService;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.IPAddressValidator;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MainActivity extends ProgressionActivity {

	private static final Logger LOG = Logger.getLogger(MainActivity.class);

	/**
	 * Created and bound in onCreate. reloadStaticData recreates it if null and rebinds it if its
	 * service is missing or unbound, before starting or stopping tracking.
	 */
	private GpsServiceConnection gpsServiceConnection;

	/**
	 * Set after the first ProgressionService start attempt, even a failed one, so later onResume
	 * calls never call startService for it again on this instance.
	 */
	private boolean serviceStarted;
	/**
	 * Refreshed at the top of every buildMainMenu. getTaskListIcon and the extra list entry read
	 * it, so it must be set before any entry is created.
	 */
	private boolean isTasksCalendarMode;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus changes when dialogs or other activities close. Rebuilding the menu here picks up
		// preferences or permissions they may have changed.
		super.onWindowFocusChanged(hasFocus);

		buildMainMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setTitle(R.string.appName);
		Progression progression = (Progression) getApplication();
		progression.reconfigureLog();

		// The ProgressionService start is attempted whatever the session state. The GPS and
		// Firebase services start only when the session validates.
		startProgressionService();
		startGpsService();
		startFirebaseService();
		gpsServiceConnection = new GpsServiceConnection();
		gpsServiceConnection.bindToContext(this);
		buildMainMenu();

		// The receiver matches only this action together with this category, and it simply
		// finishes the menu activity.
		IntentFilter filter = new IntentFilter("cc.diffusion.progression.android.ACTION_CLOSE_LOGIN");
		filter.addCategory("cc.diffusion.progression.android.CLOSE_LOGIN");
		registerManagedReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				MainActivity.this.finish();
			}
		}, filter);

		CrashlyticsUtils.getInstance().onAppStart(this);

		requestGpsPermission(null);
	}

	private void buildMainMenu() {

		isTasksCalendarMode = RecordsUtils.isTasksCalendarMode(this);
		// mobileConf is refreshed on every rebuild. The completed-tasks handler reads txGroupBy
		// from it at click time, not at build time.
		mobileConf = dao.getMobileConf();

		List<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
		// Like the other task entries, this checks for a current human resource when clicked, not
		// when the menu is built. It shows a toast instead of opening when there is none.
		menuEntries.add(new MenuEntry(getTaskListIcon(), R.string.tasks, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dao.getCurrentHumanResource() != null) {
					openTasksList(false, false);
				} else {
					Toast.makeText(MainActivity.this, R.string.noHumanResourceTaskList, Toast.LENGTH_LONG).show();
				}
			}
		}));

		// In calendar mode a second list entry is added, with openTasksList's second flag set. The
		// first entry then uses the time-sheet icon.
		if (isTasksCalendarMode) {
			menuEntries.add(new MenuEntry(R.drawable.main_menu__list_256, R.string.tasksNoRv, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dao.getCurrentHumanResource() != null) {
						openTasksList(false, true);
					} else {
						Toast.makeText(MainActivity.this, R.string.noHumanResourceTaskList, Toast.LENGTH_LONG).show();
					}

				}
			}));
		}

		menuEntries.add(new MenuEntry(R.drawable.main_menu__notebook_ok_256, R.string.completedTasks, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dao.getCurrentHumanResource() != null) {
					Intent intent = new Intent(MainActivity.this, TasksActivity.class);
					// With an empty or null txGroupBy, TasksActivity opens. Otherwise
					// TasksGroupByActivity opens with a groupBy extra. Both receive
					// closedTasks=true.
					String txGroupBy = mobileConf.txGroupBy;
					if (StringUtils.isNotEmpty(txGroupBy)) {
						intent = new Intent(MainActivity.this, TasksGroupByActivity.class);
						intent.putExtra("groupBy", txGroupBy);
					}
					intent.putExtra("closedTasks", true);
					startActivity(intent);
				} else {
					Toast.makeText(MainActivity.this, R.string.noHumanResourceTaskList, Toast.LENGTH_LONG).show();
				}
			}
		}));

		if (dao.isCieHasModule("disponibility")) {
			menuEntries.add(new MenuEntry(R.drawable.main_menu__caution_256, R.string.availability, new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (dao.getCurrentHumanResource() != null) {

						startActivity(new Intent(MainActivity.this, DisponibilityActivity.class));
					} else {
						Toast.makeText(MainActivity.this, R.string.noHumanResourceAvailability, Toast.LENGTH_LONG).show();
					}
				}
			}));
		}

		// Three conditions must all hold: the timesheet module is active, timeEntry read
		// permission is granted, and web_timesheet permission is granted. On click, the network
		// check runs before the human-resource check.
		if (isTimesheetModuleActive() && dao.hasEntityPermission("timeEntry", CRUDPermission.read) && dao.hasPermission(Permission.web_timesheet)) {
			menuEntries.add(new MenuEntry(R.drawable.main_menu__clock_256, R.string.timesheet, new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isNetworkAvailable(MainActivity.this, true, R.string.noNetwork, null)) {
						if (dao.getCurrentHumanResource() != null) {
							startActivity(new Intent(MainActivity.this, TimeSheetActivity.class));
						} else {
							Toast.makeText(MainActivity.this, R.string.noHumanResourceGeneric, Toast.LENGTH_LONG).show();
						}
					}
				}
			}));
		}

		if (dao.hasPermission(Permission.web_reports)) {
			menuEntries.add(new MenuEntry(R.drawable.main_menu__pie_chart2_256, R.string.reports, new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, ReportActivity.class));
				}
			}));
		}

		if (dao.hasPermission(Permission.web_dispatch)) {
			menuEntries.add(new MenuEntry(R.drawable.main_menu__notebook_back_256, R.string.dispatch, new OnClickListener() {

				@Override
				public void onClick(View v) {
					displayBrowser("dashboard", "");
				}
			}));
		}

		// The preference must equal the exact string "true". Null or any other value leaves the
		// settlement entry out.
		if ("true".equals(Utils.getPreference(this, ProgressionPreference.SETTLEMENT_AVAILABLE))) {
			menuEntries.add(new MenuEntry(R.drawable.main_menu__credit_cards_ok_256, R.string.settlement, new OnClickListener() {

				@Override
				public void onClick(View v) {
					performSettlement();
				}
			}));
		}

		// The signature entry needs a current human resource, a loaded mobileConf and its
		// mySignature flag, all checked at build time.
		if (dao.getCurrentHumanResource() != null && mobileConf != null && mobileConf.mySignature) {
			menuEntries.add(new MenuEntry(R.drawable.main_menu__user_write_256, R.string.mySignature, new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, HumanResourceSignatureActivity.class));
				}
			}));
		}

		menuEntries.add(new MenuEntry(R.drawable.main_menu__warning_icon, R.string.contactSupport, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.sendLog(MainActivity.this);
			}
		}));

		// Settings appear only below API level 26.
		if (Build.VERSION.SDK_INT < 26) {
			menuEntries.add(new MenuEntry(R.drawable.main_menu__gear_256, R.string.settings, new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, SettingsActivity.class));
				}
			}));
		}

		menuEntries.add(new MenuEntry(R.drawable.main_menu__database_config_256, R.string.manage, new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, ConfigActivity.class));
			}
		}));

		// The copy-database entry appears only when the configured server preference is an IP
		// address.
		if (IPAddressValidator.isIPAddress(Utils.getPreference(this, ProgressionPreference.SERVER))) {
			menuEntries.add(new MenuEntry(R.drawable.main_menu__database_down_256, R.string.copyDatabase, new OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						File destDbFile = new File(Utils.getPublicTempDirectory(MainActivity.this), "progression.db");
						ProgressionDao dao1 = ProgressionDao.getInstance(MainActivity.this);
						LOG.debug("Copy db : " + dao1.getDbFilename() + " ==> " + destDbFile.getAbsolutePath());
						// The database is vacuumed before its file is copied byte for byte. The
						// copy overwrites any earlier progression.db in the public temp directory.
						dao1.vacuum();
						try (FileInputStream in = new FileInputStream(dao1.getDbFilename());
							 FileOutputStream out = new FileOutputStream(destDbFile)) {
							Utils.copy(in, out);
						}
						Toast.makeText(MainActivity.this, "Copie effectuée avec succès : " + destDbFile.getAbsolutePath(), Toast.LENGTH_LONG).show();

					} catch (Exception e) {
						Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
					}

				}
			}));
		}

		// This entry appears only when some installed activity can handle VIEW for the configured
		// URL. The intent is final because the listener captures it.
		final Intent referAFriendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.referFriendUrl)));
		if (isIntentSupported(referAFriendIntent)) {
			menuEntries.add(new MenuEntry(R.drawable.progression_live_icone_vert, R.string.refer_a_friend, new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(referAFriendIntent);
				}
			}));
		}

		menuEntries.add(new MenuEntry(R.drawable.main_menu__close_1_256, R.string.logout, new OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
			}
		}));

		// A fresh adapter replaces the previous one on every rebuild, so entries are never
		// appended twice.
		MainMenuArrayAdapter mainMenuAdapter = new MainMenuArrayAdapter(this, menuEntries);
		ListView menuList = (ListView) findViewById(R.id.menuList);
		menuList.setAdapter(mainMenuAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The menu and the services are refreshed before the session check. An invalid session
		// then skips only the static-data reload and the Crashlytics resume hook.
		buildMainMenu();
		startProgressionService();
		startGpsService();
		startFirebaseService();

		if (!Utils.validateCurrentSession(this)) {
			return;
		}

		reloadStaticData(false);

		CrashlyticsUtils.getInstance().onAppResume();
	}

	private void startProgressionService() {

		if (serviceStarted) {
			// We do already have started the service for this activity.
			return;
		}

		try {
			LOG.info("startProgressionService");
			Intent intent = new Intent(this, ProgressionService.class);
			// startForeground carries whether the session validates at start time.
			intent.putExtra("startForeground", Utils.validateCurrentSession(this, false));
			startService(intent);
			serviceStarted = true;
		} catch (Exception e) {
			LOG.error("Unable to start progressionService", e);
			serviceStarted = true; // Set it to true. Not required to retry.
		}
	}

	/**
	 * Unlike ProgressionService, no flag guards this, so every onResume with a valid session calls
	 * startService again. Failures are only logged.
	 */
	private void startGpsService() {

		if (Utils.validateCurrentSession(this, false)) {
			LOG.info("startGpsService");
			try {
				startService(new Intent(this, GpsService.class));
			} catch (Exception e) {
				LOG.error("Unable to start GpsService", e);
			}
		}
	}

	private void startFirebaseService() {
		if (Utils.validateCurrentSession(this, false)) {
			LOG.info("startFirebaseService");
			try {
				startService(new Intent(this, ProgressionFirebaseMessagingService.class));
			} catch (Exception e) {
				LOG.error("Unable to start FirebaseService", e);
			}
		}
	}

	/**
	 * Decides whether static data must be reloaded. With force, or when the dao's reload flag is
	 * set, it always reloads. Otherwise it reloads only when the app versionCode differs from the
	 * stored one. Example: stored "41", current 42 stores "42" and reloads. On a first run the
	 * missing preference defaults to the current code, so nothing reloads.
	 */
	private void reloadStaticData(boolean force) {

		try {
			boolean reload = true;

			// Without force or reload flag, only reload when the app version changed
			if (!force) {
				if (!dao.getReloadStaticDataFlag()) {

					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
					int versionCode = packageInfo.versionCode;

					String lastVersionCodeUsed = dao.getPreference(ProgressionPreference.VERSION_CODE, String.valueOf(versionCode));
					// The new version is saved before the comparison, so the next call with the
					// same version returns no reload.
					dao.savePreference(ProgressionPreference.VERSION_CODE, String.valueOf(versionCode));

					reload = !(lastVersionCodeUsed.equals(String.valueOf(versionCode)));
				}
			}

			if (reload) {
				// This task needs a bound ProgressionService. It runs immediately when the service
				// is already bound, or after binding completes. It does nothing while the UID
				// preference is empty.
				Runnable taskToExecuteAfterBind = new Runnable() {

					@Override
					public void run() {
						if (!"".equals(Utils.getPreference(MainActivity.this, ProgressionPreference.UID, ""))) {
							progressionServiceConnection.getProgressionService().reloadDatabase(AsyncJob.create(MainActivity.this, false, new AsyncJobCallback() {
								@Override
								public void execute(AsyncJob asyncJob, boolean result) {
									// On success, GPS tracking starts, after binding first if
									// needed. On failure, the user is offered a retry with
									// force=true, which skips the version check, and tracking
									// stops if the GPS service is bound.
									if (result) {
										if (gpsServiceConnection == null) {
											gpsServiceConnection = new GpsServiceConnection();
										}
										if (gpsServiceConnection.getGpsService() == null || !gpsServiceConnection.isBinded()) {
											gpsServiceConnection.bindToContext(MainActivity.this, new Runnable() {
												@Override
												public void run() {
													gpsServiceConnection.getGpsService().startTracking();
												}
											}, null);
										} else {
											gpsServiceConnection.getGpsService().startTracking();
										}
									} else {
										askForRetryLoadingStaticData(new Runnable() {
											@Override
											public void run() {
												reloadStaticData(true);
											}
										});
										if (gpsServiceConnection != null && gpsServiceConnection.getGpsService() != null && gpsServiceConnection.isBinded()) {
											gpsServiceConnection.getGpsService().stopTracking();
										}
									}
								}
							}));
						}
					}
				};
				// Created lazily here and reused on later resumes.
				if (progressionServiceConnection == null) {
					progressionServiceConnection = new ProgressionServiceConnection();
				}
				if (progressionServiceConnection.getProgressionService() == null || !progressionServiceConnection.isBinded()) {
					progressionServiceConnection.bindToContext(this, taskToExecuteAfterBind, null);
				} else {
					taskToExecuteAfterBind.run();
				}
			}
		} catch (Exception e) {
			LOG.warn("Unable to reload static data", e);
		}
	}

	/**
	 * Only after Yes, and only when Bluetooth and the network are both available, is a SETTLEMENT
	 * CardTransaction sent to the payment terminal manager. Otherwise it returns after the
	 * corresponding message.
	 */
	private void performSettlement() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.performSettlementPrompt)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!ProgressionActivity.isBluetoothEnabled()) {
							Toast.makeText(MainActivity.this, R.string.title_bluetooth_disabled, Toast.LENGTH_LONG).show();
							return;
						}

						if (!isNetworkAvailable(MainActivity.this, true, R.string.noNetwork, null)) {
							return;
						}

						PaymentTerminalManager.getInstance(MainActivity.this).doTransaction(new CardTransaction(null, null, null, null, null, CardTransaction.Type.SETTLEMENT, null));
					}
				}).show();
	}

	private int getTaskListIcon() {
		if (isTasksCalendarMode) {
			return R.drawable.main_menu__time_sheet_256;
		} else {
			return R.drawable.main_menu__list_256;
		}
	}
}
