package cc.diffusion.progression.android.activity;

import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;

/**
 * Notification settings kept in the default SharedPreferences, where ProgressionService reads them:
 * NOTIFICATION_SOUND (ringtone uri, empty means the default sound) and NOTIFICATION_VIBRATE.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		RingtonePreference sound = new RingtonePreference(this);
		sound.setKey(ProgressionPreference.NOTIFICATION_SOUND.toString());
		sound.setTitle(R.string.notificationSound);
		sound.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
		sound.setShowDefault(true);
		sound.setShowSilent(false);
		screen.addPreference(sound);

		// Same default as ProgressionService: vibrate unless turned off.
		CheckBoxPreference vibrate = new CheckBoxPreference(this);
		vibrate.setKey(ProgressionPreference.NOTIFICATION_VIBRATE.toString());
		vibrate.setTitle(R.string.notificationVibrate);
		vibrate.setDefaultValue(true);
		screen.addPreference(vibrate);

		setPreferenceScreen(screen);
	}
}
