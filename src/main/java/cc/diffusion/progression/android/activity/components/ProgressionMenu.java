package cc.diffusion.progression.android.activity.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.ProgressionListActivity;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.Utils;

import org.apache.log4j.Logger;

/**
 * A utility class containing this application's menu configuration and callbacks.
 */
public class ProgressionMenu {
	
	private static final Logger log = Logger.getLogger(ProgressionMenu.class);
	
	/**
	 * Item ids checked in onOptionsItemSelected. They must not clash with other items in the same
	 * menu.
	 */
	public static final int MENU_SYNC = 100;
	public static final int MENU_STATUS = 101;
	public static final int MENU_ABOUT = 102;
	public static final int MENU_LOG = 103;
	public static final int MENU_LOGOUT = 104;

	/**
	 * Adds menu options to an activity menu
	 * @param menu menu object to add options to
	 */
	public static void onCreateOptionsMenu(Menu menu) {
		onCreateOptionsMenu(menu, true);
	}
	
	/**
	 * Adds menu options to an activity menu
	 * @param menu menu object to add options to
	 * @param logoutOption if true, the logout menu option will be added
	 */
	public static void onCreateOptionsMenu(Menu menu, boolean logoutOption) {
		// All items share order 0, so they appear in the order they are added.
		menu.add(0, MENU_STATUS, 0, R.string.status);
		menu.add(0, MENU_ABOUT, 0, R.string.about);
		menu.add(0, MENU_LOG, 0, R.string.log);
		if (logoutOption) {
			menu.add(0, MENU_LOGOUT, 0, R.string.logout);
		}
	}
	
	/**
	 * Returns true when the item was handled here, and false so the activity can handle other ids.
	 */
	public static boolean onOptionsItemSelected(Activity activity, MenuItem item, ProgressionServiceConnection progressionServiceConnection) {
		switch (item.getItemId()) {
			case MENU_STATUS:
				showStatusDialog(activity, progressionServiceConnection);
				return true;
			case MENU_ABOUT:
				showAboutDialog(activity);
				return true;
			case MENU_LOG:
				Utils.sendLog(activity);
				return true;
			case MENU_LOGOUT:
				// Only these two activity types can log out. For any other type the event is still
				// consumed.
				if (activity instanceof ProgressionActivity) {
					((ProgressionActivity)activity).logout();
				} else if (activity instanceof ProgressionListActivity) {
					((ProgressionListActivity)activity).logout();
				}
				return true;
			default:
				return false;
		}
	}
	
	private static void showAboutDialog(Activity activity) {
		// If the package info cannot be found, the error is logged and no dialog is shown.
		try {
			AlertDialog d = AboutDialogBuilder.create(activity);
			d.show();
		} catch (PackageManager.NameNotFoundException e) {
			log.error("Error", e); //$NON-NLS-1$
		}
	}

	private static void showStatusDialog(Activity activity, ProgressionServiceConnection progressionServiceConnection) {
		AlertDialog d = StatusDialogBuilder.create(activity, progressionServiceConnection);
		d.show();
	}
}
