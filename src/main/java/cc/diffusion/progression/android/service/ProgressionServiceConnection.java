package cc.diffusion.progression.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.apache.log4j.Logger;

public class ProgressionServiceConnection implements ServiceConnection {

	private static final Logger log = Logger.getLogger(ProgressionServiceConnection.class);

	private Runnable onConnectHandler;
	private IProgressionService progressionService;
	private boolean binded;
	/**
	 * One-shot flag: wakeUpSync runs on the next connection, then the flag is cleared.
	 */
	private boolean onConnectWakeUpSync;

	public IProgressionService getProgressionService() {
		return progressionService;
	}

	public boolean isBinded() {
		return binded && progressionService != null;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		progressionService = ((ProgressionService.ProgressionServiceBinder)service).getService();
        binded = true;
        // The handler is not cleared, so it runs again on every reconnection.
        if (this.onConnectHandler != null) {
            this.onConnectHandler.run();
        }
        if (onConnectWakeUpSync) {
            progressionService.wakeUpSync();
            this.onConnectWakeUpSync = false;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        log.warn("onServiceDisconnected");
        // The pending handler is kept for the next connection.
        progressionService = null;
        binded = false;
    }

    /**
     * A null target binds on the source context itself.
     */
    public boolean bindToContext(Context from, Context to) {
        if (to == null) {
            to = from;
        }
        log.info("Binding " + from.getClass().getSimpleName() + " to ProgressionService");
        Intent serviceIntent = new Intent(from, ProgressionService.class);
        return to.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public boolean bindToContext(Context context) {
        return bindToContext(context, null);
    }

    public boolean bindToContext(Context context, Runnable onConnect, Context to) {
        this.onConnectHandler = onConnect;
        return bindToContext(context, to);
    }

    public void wakeUpSync(Context context) {
        log.debug("wakeUpSync");
        if (this.progressionService == null) {
            this.onConnectWakeUpSync = true;
            this.bindToContext(context);
        } else {
            this.progressionService.wakeUpSync();
        }
    }

    /**
     * When not connected this only stores a handler, replacing any previous one, and does not
     * bind. The sync runs on the next onServiceConnected.
     */
    public void fireSyncTasks(final boolean mandatory) {
        if (progressionService == null || !this.isBinded()) {
            this.onConnectHandler = new Runnable() {
                @Override
                public void run() {
                    progressionService.fireSyncTasks(mandatory);
                }
            };
        } else {
            this.progressionService.fireSyncTasks(mandatory);
        }
    }
}
