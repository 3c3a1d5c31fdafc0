package cc.diffusion.progression.android.service;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.EchoCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.Utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.apache.log4j.Logger;

public class ProgressionFirebaseMessagingService extends FirebaseMessagingService {

	private static final Logger LOG = Logger.getLogger(ProgressionFirebaseMessagingService.class);

    private ProgressionServiceConnection progressionServiceConnection;

    @Override
    public void onNewToken(String token) {
        LOG.info("Refreshed token");

        // The token is stored even when no user is logged in.
        ProgressionDao.getInstance(this).savePreference(ProgressionPreference.FIREBASE_REGISTRATION_TOKEN, token);

        // ask the webservice to test if the token is correctly received ...
        this.runInService(new Runnable() {
            @Override
            public void run() {
                try {
                    // Echo is sent only for a logged-in user. Failures are logged, not rethrown.
                    if (Utils.isLoggedIn(ProgressionFirebaseMessagingService.this)) {
                        ProgressionFirebaseMessagingService.this.progressionServiceConnection.getProgressionService().runCommand(new EchoCommand());
                    }
                } catch (Exception e) {
                    LOG.error("Unable to call echo on web service", e);
                }
            }
        });
    }

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		LOG.info("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			LOG.info("Message data payload: " + remoteMessage.getData());
		}

		// This catch covers only scheduling. A Runnable run later from onServiceConnected is
		// outside it.
		try {
            // run sync in service now!
            this.runInService(new Runnable() {
                @Override
                public void run() {
                    ProgressionFirebaseMessagingService.this.progressionServiceConnection.getProgressionService().fireSyncTasks(false);
                }
            });
		} catch (Exception e) {
			LOG.error("Problem firing sync");
		}
	}

    /**
     * Runs the task now if the service is connected. Otherwise it binds and runs the task from
     * onServiceConnected.
     */
    private void runInService(Runnable onConnect) {
        if (progressionServiceConnection == null) {
            this.progressionServiceConnection = new ProgressionServiceConnection();
        }
        if (progressionServiceConnection.isBinded() && progressionServiceConnection.getProgressionService() != null) {
            onConnect.run();
        } else {
            // Replaces any pending handler, so of several calls before connection only the last
            // task runs.
            this.progressionServiceConnection.bindToContext(this, onConnect, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.info(this.getClass().getSimpleName() + " shutting down");
    }
}
