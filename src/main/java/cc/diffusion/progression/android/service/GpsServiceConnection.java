package cc.diffusion.progression.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.apache.log4j.Logger;

/**
 * Binds a screen to the GpsService, the way ProgressionServiceConnection binds the sync service.
 */
public class GpsServiceConnection implements ServiceConnection {

    private static final Logger log = Logger.getLogger(GpsServiceConnection.class);

    private Runnable onConnectHandler;
    private GpsService gpsService;
    private boolean binded;

    public GpsService getGpsService() {
        return gpsService;
    }

    public boolean isBinded() {
        return binded && gpsService != null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        gpsService = ((GpsService.GpsServiceBinder) service).getService();
        binded = true;
        if (this.onConnectHandler != null) {
            this.onConnectHandler.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        log.warn("onServiceDisconnected");
        gpsService = null;
        binded = false;
    }

    /**
     * A null target binds on the source context itself.
     */
    public boolean bindToContext(Context from, Context to) {
        if (to == null) {
            to = from;
        }
        log.info("Binding " + from.getClass().getSimpleName() + " to GpsService");
        return to.bindService(new Intent(from, GpsService.class), this, Context.BIND_AUTO_CREATE);
    }

    public boolean bindToContext(Context context) {
        return bindToContext(context, null);
    }

    public boolean bindToContext(Context context, Runnable onConnect, Context to) {
        this.onConnectHandler = onConnect;
        return bindToContext(context, to);
    }
}
