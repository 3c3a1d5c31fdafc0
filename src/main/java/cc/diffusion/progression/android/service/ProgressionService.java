/*
 * Runs as a bound, sticky Android Service that talks to the remote web service over a Hessian
 * proxy and mirrors its data into the local store reached through getDAO(). login stores a session
 * UID, and loadInitialData fills the reference tables. After that, a single SyncThread repeats a
 * pass: it first sends queued outbox commands, then runs doSync to pull the user's tasks and their
 * dependencies, remove tasks no longer assigned, and post notifications. The thread sleeps on its
 * own monitor between passes. It is woken by the minute time-tick receiver, by wakeUpSync, or by
 * stopSyncThread. The flags running, canceled and syncRequested, together with the syncThread
 * field, coordinate that thread with the UI-facing methods. The one-off loaders call
 * stopSyncThread before their work and startSyncThread when done.
 */
package cc.diffusion.progression.android.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import cc.diffusion.progression.android.Progression;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksGroupByActivity;
import cc.diffusion.progression.android.command.mobile.AcknowledgeTasksCommand;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.LoginCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.dao.ProgressionDbHelper;
import cc.diffusion.progression.android.firebase.CrashlyticsUtils;
import cc.diffusion.progression.android.gson.ws.mobile.PropertyAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordFieldAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.UpdateRecordFieldCommandAdapter;
import cc.diffusion.progression.android.utils.IPAddressValidator;
import cc.diffusion.progression.android.utils.LineProcessor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionPortType;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.message.EchoRequest;
import cc.diffusion.progression.ws.mobile.message.FaultType;
import cc.diffusion.progression.ws.mobile.message.GetMyProfileRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyProfileResponse;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksCommentsRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksRequest;
import cc.diffusion.progression.ws.mobile.message.GetMyTasksResponse;
import cc.diffusion.progression.ws.mobile.message.GetProductPricesRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.GetRecordsResponse;
import cc.diffusion.progression.ws.mobile.message.LoginRequest;
import cc.diffusion.progression.ws.mobile.message.LoginResponse;
import cc.diffusion.progression.ws.mobile.message.LogoutRequest;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchProductsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsRequest;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.client.HessianRuntimeException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;


import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionService extends Service implements IProgressionService {

    private static final Logger LOG = Logger.getLogger(ProgressionService.class);
    private static final String URL = "/server/hessian/mobile/ProgressionWebService";

    /**
     * Page size for syncEntities: each searchRecords call asks for 200 rows, and a page shorter
     * than 200 ends the paging loop.
     */
    public static final int BATCH_SIZE = 200;
    /**
     * Number of refs sent per getRecords call and tasks requested per getMyTasks page; for
     * example, 120 refs become three requests of 50, 50 and 20.
     */
    public static final int TX_BATCH_SIZE = 50;

    /**
     * Read timeout in milliseconds for every call made through the Hessian proxy, that is 60
     * seconds.
     */
    private static final long DEFAULT_TIMEOUT = 60000;

    /**
     * Created and configured in onCreate and set to null in onDestroy; getWebService(server,
     * protocol) uses it to build each proxy.
     */
    private HessianProxyFactory proxyFactory;
    /**
     * Cached proxy, replaced by login and logout for the server they target and otherwise created
     * lazily by getWebService().
     */
    private ProgressionPortType webService;
    private final IBinder binder = new ProgressionServiceBinder();
    /**
     * The sync thread currently in charge; stopSyncThread sets it to null, and a running
     * SyncThread compares its own name with this field's to decide whether it should keep looping.
     */
    private SyncThread syncThread;
    /**
     * Wall-clock time in milliseconds of the last time-tick wake-up (or of the last explicit sync
     * request); stopSyncThread resets it to 0, so the first tick after a restart wakes the thread
     * at once.
     */
    private long lastSync;
    /**
     * Time in milliseconds of the last vacuum done by doSync; it starts at 0, so the first doSync
     * in a process run always vacuums.
     */
    private long lastVacuum;
    /**
     * True from startSyncThread until stopSyncThread; a second startSyncThread returns early while
     * it is set, and cancelSync only raises canceled while it is set.
     */
    private volatile boolean running;
    /**
     * Checked between the steps of doSync and before each outbox command; a check that sees it set
     * stops the pass early. It is cleared by fireSyncTasks, wakeUpSync, startSyncThread and just
     * before the sync thread goes to sleep.
     */
    private volatile boolean canceled;
    /** Set by wakeUpSync, so a wake-up that comes while a pass runs is not lost. */
    private volatile boolean syncRequested;
    /**
     * Registered by setupTimeTickReceiver and unregistered and set to null by stopSyncThread;
     * startSyncThread registers a new one whenever it is null.
     */
    private BroadcastReceiver receiverTimeTick;

    /**
     * Posting a notification reuses one of these two IDs, so a new-task notification replaces the
     * previous new-task one and a deletion notification replaces the previous deletion one.
     */
    private static final int NOTIFICATION_ID_NEW_TASK = 1;
    private static final int NOTIFICATION_ID_DELETE_TASK = 2;
    /**
     * ID of the persistent notification passed to startForeground; notify never uses it.
     */
    private static final int NOTIFICATION_FOREGROUND = 3;

    /**
     * Last notification built by notify; its legacy vibrate, sound and LED fields are filled in
     * after it is built.
     */
    private Notification notification;

    // the interval between attempts to sync with the server
    private long waitTime;

    // count and task used for notification
    private int newTasksNotificationCount = 0;
    /**
     * UID of the last task counted for a notification; notify opens that task directly when the
     * count is 1 and sets this to null when the count is higher.
     */
    private String notificationTxUid;

    /**
     * Number of local tasks removed by doSync since the last reset; it is reset by a forced pass,
     * by cancelNotification(OTHER) and by logout.
     */
    private int tasksDeletedNotificationCount = 0;

    /**
     * Callback used by getRecord(Activity, ...) to hand a failed fetch's exception back on the
     * activity's UI thread.
     */
    public interface ExceptionRunnable {
        void run(Exception exception);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Clients get the ProgressionServiceBinder and call getService() on it to reach this
        // instance through IProgressionService.
        return binder;
    }

    /**
     * Promotes the service to the foreground with a low-importance notification whose tap rebuilds
     * the back stack for MainActivity. It is called from onStartCommand when the start intent asks
     * for it, after a successful login, and at the end of loadInitialData.
     */
    public void startForeground() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT lets a repeated call with request code 0 refresh the existing
        // PendingIntent rather than keep stale extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from API 26; the channel ID is the class's simple name,
        // which must match the ID given to the builder below or the notification has no channel to
        // post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(getClass().getSimpleName(), NotificationManager.IMPORTANCE_LOW);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getClass().getSimpleName())
                .setSmallIcon(getNotificationIcon(NotificationMode.OTHER))
                .setColor(getResources().getColor(R.color.plive))
                .setContentTitle(getString(R.string.appName))
                .setContentText(getString(R.string.syncService));

        builder.setContentIntent(pendingIntent);

        startForeground(NOTIFICATION_FOREGROUND, builder.build());
    }

    /**
     * Builds a channel whose ID, name and description are all channelUid, with lights enabled and
     * no badge. It is only reached on API 26 or later. If the system returns no
     * NotificationManager, it logs and returns without creating anything. Vibration and custom
     * sound are configured here because on API 26 and later the channel, not the Notification
     * object, decides them.
     */
    private void createChannel(String channelUid, int importance) {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager == null) {
            LOG.error("NotificationManager ==> null !! ");
            return;
        }

        NotificationChannel mChannel = new NotificationChannel(channelUid, channelUid, importance);
        mChannel.setDescription(channelUid);
        mChannel.enableLights(true);

        mChannel.setLightColor(this.getColor(R.color.plive));

        mChannel.setShowBadge(false);

        // Only IMPORTANCE_MAX is above IMPORTANCE_HIGH, and notify passes MAX only for alert
        // notifications; the foreground channel (LOW) and the ordinary notify channel (HIGH)
        // therefore never get a vibration pattern.
        if(importance > NotificationManager.IMPORTANCE_HIGH) {
            if (Utils.getSharedPreferenceBoolean(this, ProgressionPreference.NOTIFICATION_VIBRATE, true)) {
                // Android vibration patterns alternate off and on durations in milliseconds: wait
                // 100, vibrate 200, wait 100, vibrate 500.
                long[] vibrationPattern = {100, 200, 100, 500};
                mChannel.setVibrationPattern(vibrationPattern);
            }
        }

        // getSound returns null when no sound preference is stored, and then the channel keeps the
        // system default sound.
        Uri sound = getSound();
        if (sound != null) {
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            attrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            mChannel.setSound(sound, attrBuilder.build());
        }

        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Configures the shared Hessian factory before any proxy is built: Hessian 1 requests and
     * replies, no chunked POST, a 60-second read timeout, and serialization allowed for classes
     * that are not Serializable. The receiver and sync thread are started only when a session UID
     * is already stored, which is the case after a login that succeeded and was not followed by
     * logout or an invalid-session wipe.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        proxyFactory = new HessianProxyFactory();
        proxyFactory.getSerializerFactory().setAllowNonSerializable(true);
        proxyFactory.setHessian2Request(false);
        proxyFactory.setHessian2Reply(false);
        proxyFactory.setChunkedPost(false);
        proxyFactory.setReadTimeout(DEFAULT_TIMEOUT);
        canceled = false;

        if (StringUtils.isNotEmpty(getCurrentUid())) {
            setupTimeTickReceiver();

            // Resumes background syncing after the system recreates the service, for example after
            // a START_STICKY restart.
            startSyncThread(false/*forced*/);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service, so the extra is read
        // only on explicit starts.
        if (intent != null && intent.getBooleanExtra("startForeground", false)) {
            startForeground();
        }
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // resumes syncing if a UID is stored.
        return START_STICKY;
    }

    /**
     * Registers a receiver for ACTION_TIME_TICK, which the system broadcasts once a minute; each
     * tick checks whether waitTime has passed since lastSync and, if so, wakes the sync thread by
     * notifying its monitor.
     */
    private void setupTimeTickReceiver() {
        final IntentFilter tickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);

        this.registerReceiver(receiverTimeTick = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // waitTime is still 0 until the first tick, so it is computed here on demand.
                if (waitTime == 0) {
                    waitTime = getWaitTime();
                }

                // sync automatically once the wait time has elapsed
                if (lastSync + waitTime < System.currentTimeMillis()) {
                    LOG.info("timeTick syncThread.notify");
                    // lastSync is advanced before the notify, so even a tick that finds no thread
                    // starts a new waiting period.
                    lastSync = System.currentTimeMillis();
                    if (syncThread != null) {
                        // notifyAll must be called while holding the thread object's monitor,
                        // which is the same monitor SyncThread waits on between passes.
                        synchronized (syncThread) {
                            try {
                                LOG.info("timeTick syncThread.notify in synchronize");
                                syncThread.notifyAll();
                                LOG.info("timeTick syncThread notified");
                            } catch (Exception e) {
                                LOG.error("syncThread.notify " + e.toString());
                            }
                        }

                        // The interval is recomputed after each wake-up because getWaitTime
                        // depends on whether the current time is inside the active range.
                        waitTime = getWaitTime();
                    }
                }
            }
        }, tickFilter);
    }

    @Override
    public void onDestroy() {
        LOG.info("progressionService destroy!");
        // Detaches the sync thread and unregisters the time-tick receiver before the service goes
        // away.
        stopSyncThread();
        // wait to be sure the Thread is stopped !!
        while (running) {
            try {
                this.wait(1);
            } catch (Exception e) {
                // do nothing
            }
        }

        super.onDestroy();
        proxyFactory = null;
        webService = null;
    }

    @Override
    public void login(final LoginCommand command, final AsyncJob asyncJob) {
        LOG.info("** Starting login ..");
        SyncStatus.getInstance(this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_UNKNOWN);
        final String protocol = getProtocol(command.getServer());
        webService = getWebService(command.getServer(), protocol);

        if (webService == null) {
            // A proxy that could not be built is reported at once, with no thread started and no
            // data wiped.
            asyncJob.finalize(null, getString(R.string.errorWebService));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                asyncJob.showDialog("Cleaning up");

                // Runs before anything of the new session is stored, so no data from a previous
                // account remains when the new session's preferences are written.
                resetDatabase();

                Utils.savePreference(ProgressionService.this, ProgressionPreference.PROTOCOL, protocol);

                Credentials credentials = getCredentialsFromLoginCommand(command);
                LoginRequest request = new LoginRequest();
                request.setCredentials(credentials);

                try {
                    LoginResponse response;
                    asyncJob.showDialog("Sending login request");

                    response = webService.login(request);
                    // The server's debug flag is applied before the session check, so even a
                    // failed login can switch the log level.
                    reconfigureLogLevel(response.isDebugMode());

                    // The raw response is handed to the job before the session check, so the
                    // caller can inspect it even when login then fails.
                    asyncJob.putExtraData("response", response);

                    // A reply without a session ID is treated as a failure; the exception lands in
                    // the generic catch below and its message, loginFailed, becomes the job's
                    // error.
                    if (response.getCredentials().getSessionID() == null) {
                        throw new RuntimeException(getString(R.string.loginFailed));
                    }

                    credentials.setSessionID(response.getCredentials().getSessionID());

                    Utils.savePreference(ProgressionService.this, ProgressionPreference.SERVER, command
                            .getServer());

                    // Debug logging is stored as enabled whenever the app is not pointed at the
                    // production server, and the logger is reconfigured from that preference right
                    // after.
                    Utils.savePreference(ProgressionService.this, ProgressionPreference.LOG_DEBUG,
                            String.valueOf(!((Progression) getApplication()).isProductionServer()));

                    ((Progression) getApplication()).reconfigureLog();

                    // The session ID becomes the stored UID; getCurrentCredentials reads it back
                    // for every later request, and onCreate uses its presence to resume syncing.
                    Utils.savePreference(ProgressionService.this, ProgressionPreference.UID, response.getCredentials()
                            .getSessionID());

                    Utils.savePreference(ProgressionService.this, ProgressionPreference.USERNAME, response
                            .getCredentials().getUsername());

                    Utils.savePreference(ProgressionService.this, ProgressionPreference.DEVICE_ID, response
                            .getCredentials().getDeviceID());

                    ((Progression) getApplication()).generateFirebaseRegistrationToken();

                    startForeground();

                    // Save in Preference the last version code.
                    getDAO().savePreference(ProgressionPreference.VERSION_CODE,
                            String.valueOf(Utils.getVersionCode(ProgressionService.this)));

                    asyncJob.finalize(null, null);

                } catch (HessianRuntimeException e) {
                    // HessianRuntimeException covers transport and protocol failures, which are
                    // all reported with the generic web-service error text.
                    LOG.error("An error occured calling WEB service", e);
                    asyncJob.finalize(null, getString(R.string.errorWebService));
                    Utils.savePreference(ProgressionService.this, ProgressionPreference.UID, "");
                } catch (ProgressionWebServiceFault e) {
                    LOG.error("An error occured calling WEB service", e);
                    String message = getString(R.string.loginFailed);

                    if (StringUtils.isNotEmpty(e.getMessage())) {
                        // The fault message is split at the first ':' and trimmed;
                        // "UserLockedException: details" gives "UserLockedException" and the
                        // matching localized text, while any name not listed keeps loginFailed.
                        String exceptionCode = StringUtils.split(e.getMessage(), ':')[0].trim();
                        switch (exceptionCode) {
                            case "CieAccountExpiredException":
                                message = getString(R.string.loginCieAccountExpiredException);
                                break;
                            case "PermissionException":
                                message = getString(R.string.loginPermissionException);
                                break;
                            case "UserLockedException":
                                message = getString(R.string.loginUserLockedException);
                                break;
                            default:
                                break;
                        }
                    }

                    asyncJob.finalize(null, message);
                    Utils.savePreference(ProgressionService.this, ProgressionPreference.UID, "");
                } catch (Exception e) {
                    LOG.error("An error occured calling WEB service", e);
                    // Any other failure, including the missing-session case above, reports the
                    // exception's own message.
                    asyncJob.finalize(null, e.getMessage());
                    Utils.savePreference(ProgressionService.this, ProgressionPreference.UID, "");
                }
            }
        }).start();
    }

    public static String getProtocol(String server) {
        String protocol;
        // do not use protocol https, if we are in IP
        if (IPAddressValidator.isIPAddress(server)) {
            protocol = "http";
        } else {
            protocol = "https";
        }
        return protocol;
    }

    @Override
    public void reloadPrintOfflineTemplate(final AsyncJob asyncJob) {
        stopSyncThread();

        try {
            loadInitialData(asyncJob, false, true);
        } catch (Exception e) {
            LOG.error("Exception while reloading static data " + e.toString());
            startSyncThread(false/*forced*/);
        }
    }

    /**
     * Loads the profile and the reference tables in a fixed order, most of them as FULL syncs that
     * clear the table and then page through the server. When printOfflineTemplate is true, only
     * the profile, task types and print files are loaded. On failure the job is finalized with the
     * error and the exception is rethrown with the sync thread still stopped. On success the job
     * gets the UID and a clean finish, the service goes to the foreground, the sync thread starts,
     * and lastSync is set to now so the time tick waits a full interval.
     */
    private void loadInitialData(final AsyncJob asyncJob, boolean forceSyncThread, boolean printOfflineTemplate) throws Exception {
        try {
            Profile profile = syncProfile();

            syncEntities(asyncJob, RecordType.TASK_TYPE, SyncMode.FULL, "removed IS NULL", null);

            // Offline print files are fetched only when the profile enables offline printing; the
            // check needs the profile returned by syncProfile just above.
            if (Utils.isOfflinePrint(profile)) {
                getStaticOfflinePrintFiles(asyncJob);
            }

            if (!printOfflineTemplate) {

                // Each optional block runs only when the local store reports the named module as
                // active.
                if (getDAO().isCieHasModule("disponibility")) {
                    syncEntities(asyncJob, RecordType.DISPONIBILITY, SyncMode.FULL, "removed IS NULL", null);
                }
                syncEntities(asyncJob, RecordType.CLIENT_TYPE, SyncMode.FULL, "", null);
                syncEntities(asyncJob, RecordType.NODE_TYPE, SyncMode.FULL, "", null);
                syncEntities(asyncJob, RecordType.HUMAN_RESOURCE_TYPE, SyncMode.FULL, "", null);
                syncEntities(asyncJob, RecordType.PROPERTY_OPTIONS_LIST, SyncMode.FULL, "", null);
                syncEntities(asyncJob, RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, SyncMode.FULL, "", null);

                if (getDAO().isCieHasModule("product")) {
                    // This timestamp is stored before the product tables are reloaded; doSync's
                    // background product pass later uses it as the lower bound when asking for
                    // removed products.
                    Date dateLastSyncThread = new Date();
                    getDAO().savePreference(ProgressionPreference.LAST_PRODUCT_SYNC_IN_SYNC_THREAD, String.valueOf(dateLastSyncThread.getTime()));

                    syncEntities(asyncJob, RecordType.TASK_ITEM_TYPE, SyncMode.FULL, "", null);
                    syncEntities(asyncJob, RecordType.TAX_CONFIG, SyncMode.FULL, "removed IS NULL", null);
                    syncEntities(asyncJob, RecordType.PRODUCT_TYPE, SyncMode.FULL, "", null);
                    syncEntities(asyncJob, RecordType.PRODUCT_PRICE_LIST, SyncMode.FULL, "removed IS NULL", null);
                    syncEntities(asyncJob, RecordType.PRODUCT_CATEGORY, SyncMode.FULL, "removed IS NULL", null);
                }

                if (getDAO().isCieHasModule("material")) {
                    syncEntities(asyncJob, RecordType.RESOURCE_TYPE, SyncMode.FULL, "", null);
                }
                syncEntities(asyncJob, RecordType.WORKFLOW, SyncMode.FULL, "", null);

                // On vide les modules config avant de les recharger.
                getDAO().removeAll(RecordType.MODULECONFIG);

                if (getDAO().isCieHasModule("timesheet")) {
                    getRecord(new RecordRef(RecordType.MODULECONFIG, null, 0, "timesheet"));
                    syncEntities(asyncJob, RecordType.ACTIVITY, SyncMode.FULL, "removed IS NULL", null);
                    // Activities can point to products that are not stored locally; those refs are
                    // fetched with the unbatched getRecords, which logs failures instead of
                    // throwing.
                    ArrayOfRecordRef activityMissingProducts = new ArrayOfRecordRef();
                    activityMissingProducts.getRecordRef().addAll(getDAO().getMissingProductsForActivities());
                    if (!activityMissingProducts.getRecordRef().isEmpty()) {
                        getRecords(activityMissingProducts);
                    }
                }

                if (getDAO().isCieHasModule("payment")) {
                    getRecord(new RecordRef(RecordType.MODULECONFIG, null, 0, "payment"));
                    syncEntities(asyncJob, RecordType.PAYMENT_MODE, SyncMode.FULL, "", null);
                    // Called only after the payment modes have been stored, since it works on the
                    // modes just loaded.
                    getDAO().flagActivePaymentMode();
                }
                // Each of these configs is fetched only when its module is active; see
                // getModuleConfig.
                getModuleConfig("courrierPro");
                getModuleConfig("acomba");
                getModuleConfig("acombax");
                getModuleConfig("acombaAsync");
                getModuleConfig("ccq");

                CrashlyticsUtils.getInstance().onLoadStaticData(this, profile);
            }
        } catch (Exception e) {
            LOG.error("An error occured calling WEB service", e);
            asyncJob.finalize(null, e.toString());
            throw e;
        }

        // The stored session UID is handed back to the caller as the "uid" extra before the job
        // completes.
        asyncJob.putExtraData("uid", getCurrentCredentials().getSessionID());
        asyncJob.finalize(null, null);

        startForeground();

        // forceSyncThread is applied only when no sync is already running, because startSyncThread
        // returns early while running is true.
        startSyncThread(forceSyncThread);
        lastSync = System.currentTimeMillis();
    }

    /**
     * Fetches and saves the module-config record for key, but only when the local store reports
     * that module as active; faults propagate to the caller.
     */
    private void getModuleConfig(String key) throws ProgressionWebServiceFault {
        if (getDAO().isCieHasModule(key)) {
            getRecord(new RecordRef(RecordType.MODULECONFIG, null, 0, key));
        }
    }

    @Override
    public void logout() {
        LOG.info("logout invoked with " + getDAO().getCommandEntriesCount(null) + " commands left in outbox");

        // Rebuilds the proxy from the stored server and protocol, with "http" as the default
        // protocol, and replaces the cached one.
        webService = getWebService(Utils.getPreference(this, ProgressionPreference.SERVER),
                Utils.getPreference(ProgressionService.this, ProgressionPreference.PROTOCOL, "http"));

        // reset new task notification variables
        newTasksNotificationCount = 0;
        notificationTxUid = null;
        tasksDeletedNotificationCount = 0;

        Utils.deleteTempFiles(ProgressionService.this, false, null);
        final List<String> filenames = getDAO().getTaskAttachmentsFilename();
        // The DAO may return null or null entries; both are skipped, and a delete that fails is
        // ignored so the other files are still removed.
        if (filenames != null) {
            for (String filename : filenames) {
                if (filename != null) {
                    try {
                        File imgFile = new File(filename);
                        LOG.info("delete file " + filename);
                        imgFile.delete();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }

        deleteProductImages();

        final List<String> filenameRecus = getDAO().getPaymentReceiptsFilenames();
        if (filenameRecus != null) {
            for (String filename : filenameRecus) {
                if (filename != null) {
                    try {
                        File imgFile = new File(filename);
                        LOG.info("delete file " + filename);
                        imgFile.delete();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }

        // remove notification
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // avoid NPE
        if (webService == null) {
            return;
        }
        stopAllServices();

        // logout
        Credentials credentials = getCurrentCredentials();
        // A server logout is sent only when a session ID is stored; its failure is only logged,
        // and the local logout continues.
        if (StringUtils.isNotEmpty(credentials.getSessionID())) {
            LogoutRequest logoutRequest = new LogoutRequest();
            logoutRequest.setCredentials(credentials);

            try {
                webService.logout(logoutRequest);
            } catch (Exception e) {
                LOG.warn("Unable to logout properly from server: " + e.getMessage(), e);
            }
        }

        // Once UID is cleared, onCreate no longer restarts syncing and getCurrentCredentials sends
        // a null session ID.
        Utils.savePreference(this, ProgressionPreference.UID, null);

        // stop location tracking (if service is running)
        stopService(new Intent(this, GpsService.class));

        // Passing true also removes the foreground notification posted by startForeground.
        stopForeground(true);

        // Crashlytics Trace
        CrashlyticsUtils.getInstance().onLogout(this);
    }

    /**
     * Currently stopping everything means stopping the sync thread, which also unregisters the
     * time-tick receiver.
     */
    private void stopAllServices() {
        stopSyncThread();
    }

    private void deleteProductImages() {
        // On supprime les fichiers photo des produits.
        final List<String> filenames = getDAO().getProductImagesFilename();
        if (filenames != null) {
            for (String filename : filenames) {
                if (filename != null) {
                    try {
                        File imgFile = new File(filename);
                        LOG.info("delete file " + filename);
                        imgFile.delete();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        }
    }

    @Override
    public String getCurrentUid() {
        // Returns null when no session has been stored, and an empty string after a failed login.
        return Utils.getPreference(this, ProgressionPreference.UID, null);
    }

    /**
     * Fetches the user's profile, replaces the local profile and human-resource-type rows with it,
     * and then loads the records it points to: its human-resource type, attachments and, when
     * signatures are needed, the signature. When signatures are needed but the profile has none,
     * the local signature file is removed instead. A fault on the profile request is wrapped in a
     * RuntimeException, so loadInitialData treats it like any other failure.
     */
    private Profile syncProfile() {
        ProgressionPortType webService = getWebService();

        GetMyProfileRequest request = new GetMyProfileRequest();
        request.setCredentials(getCurrentCredentials());

        Profile profile = null;
        try {
            GetMyProfileResponse response = webService.getMyProfile(request);

            // update profile and records
            getDAO().removeAll(RecordType.HUMAN_RESOURCE_TYPE);
            getDAO().removeAll(RecordType.PROFILE);

            getDAO().saveRecord(response.getProfile());
            profile = response.getProfile();

            if (profile != null && profile.getHumanResource() != null) {
                getRecord(profile.getHumanResource().getTypeRef());

                if (profile.getHumanResource().getAttachmentRefs() != null) {
                    getRecords(profile.getHumanResource().getAttachmentRefs());
                }

                // The signature matters either when the mobile config's mySignature flag is set or
                // when offline printing is enabled.
                if (getDAO().getMobileConf().mySignature || Utils.isOfflinePrint(profile)) {
                    if (profile.getHumanResource().getSignatureRef() != null) {
                        getRecord(profile.getHumanResource().getSignatureRef());
                    } else {
                        getDAO().removeHumanResourceSignatureFile();
                    }
                }
            }

            // Reads the profile back through the DAO after all its related records are stored.
            getDAO().getProfile(true);
        } catch (ProgressionWebServiceFault e) {
            throw new RuntimeException(e);
        }

        return profile;
    }

    @Override
    public void loadProductInfo(final AsyncJob asyncJob) {
        asyncJob.showDialog(null);
        stopSyncThread();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (ProgressionService.this) {
                        Date lastSync = getLastSyncFromPreference(ProgressionPreference.LAST_PRODUCT_SYNC);
                        String query = "removed IS NULL";
                        SyncMode mode = SyncMode.FULL;
                        ArrayOfProperty parameters = null;

                        // With a stored time T, getLastSyncFromPreference returns T minus 5
                        // minutes, and the QUICK query asks only for rows removed or updated since
                        // then without clearing the table first.
                        if (lastSync != null) {
                            query = "removed > :lastSync" + " OR " + "updated > :lastSync";
                            mode = SyncMode.QUICK;
                            parameters = new ArrayOfProperty();
                            parameters.getProperty().add(new Property("lastSync", lastSync));
                        }

                        // The timestamp is taken before the fetch and stored only at the end, so a
                        // failed or cancelled run keeps the previous value and the next run covers
                        // the same period again.
                        long dateActualisationProduct = System.currentTimeMillis();
                        syncEntities(asyncJob, RecordType.PRODUCT, mode, query, parameters);
                        // syncEntities returns right after saving the page during which cancel was
                        // noticed, so the products stored so far are kept.
                        if (asyncJob.isCancel()) {
                            asyncJob.finalize(null, null);
                            startSyncThread(false/*forced*/);
                            return;
                        }
                        long secondes = (System.currentTimeMillis() - dateActualisationProduct) / 1000;
                        LOG.debug("Product sync completed in " + secondes + " seconds");

                        asyncJob.setCancelable(false);
                        syncEntities(asyncJob, RecordType.PRODUCT_PRICE_LIST, mode, query, parameters);
                        syncEntities(asyncJob, RecordType.PRODUCT_CATEGORY, mode, query, parameters);
                        getMissingRelatedData(RecordType.PRODUCT);

                        // dernière synchronisation
                        getDAO().savePreference(ProgressionPreference.LAST_PRODUCT_SYNC, String.valueOf(dateActualisationProduct));
                    }
                } catch (Exception ex) {
                    LOG.error("An error occured calling WEB service", ex);
                    asyncJob.finalize(null, ex.getMessage());
                    startSyncThread(false/*forced*/);
                    return;
                }

                asyncJob.finalize(getString(R.string.loadCompleted), null);
                startSyncThread(false/*forced*/);
            }
        }).start();
    }

    /**
     * Fetches and saves the given refs in batches of TX_BATCH_SIZE; an empty list sends no
     * request.
     */
    protected void getMissingRecords(List<RecordRef> recordRefs) throws ProgressionWebServiceFault {
        if (!recordRefs.isEmpty()) {
            ArrayOfRecordRef productsMissing = new ArrayOfRecordRef(recordRefs);
            getRecords(getWebService(), getCurrentCredentials(), getDAO(), productsMissing, true);
        }
    }

    @Override
    public void loadProductPriceList(final RecordRef recordRef, final AsyncJob asyncJob) {
        asyncJob.showDialog(null);

        stopSyncThread();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    synchronized (ProgressionService.this) {
                        getProductPriceList(getWebService(), getCurrentCredentials(), getDAO(), recordRef);
                    }
                } catch (Exception e) {
                    asyncJob.finalize(null, e.getMessage());
                    startSyncThread(false/*forced*/);
                    return;
                }
                asyncJob.finalize(getString(R.string.loadCompleted), null);
                startSyncThread(false/*forced*/);
            }
        }).start();
    }

    @Override
    public void loadProductPriceList(final RecordRef recordRef) {
        stopSyncThread();

        new Thread(() -> {
            try {
                synchronized (ProgressionService.this) {
                    getProductPriceList(getWebService(), getCurrentCredentials(), getDAO(), recordRef);
                }
            } catch (Exception e) {
                LOG.error("An error occured calling WEB service", e);
            }
            Intent intent = new Intent("cc.diffusion.progression.android.ACTION_LOAD_PRODUCT_PRICE_LIST");
            intent.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
            intent.putExtra("productPriceList", getDAO().get(recordRef));
            sendBroadcast(intent);
            startSyncThread(false/*forced*/);
        }).start();
    }

    /**
     * Load the products of the price list in local database with prices.
     *
     * @param webService
     * @param credentials
     * @param dao
     * @param recordRef
     * @throws ProgressionWebServiceFault
     */
    private static void getProductPriceList(ProgressionPortType webService, Credentials credentials, ProgressionDao dao, RecordRef recordRef)
            throws ProgressionWebServiceFault {
        // The price-list record itself is fetched and saved first, through the batched getRecords.
        getRecords(webService, credentials, dao, new ArrayOfRecordRef(Collections.singletonList(recordRef)), true);

        GetProductPricesRequest request = new GetProductPricesRequest();
        request.setCredentials(credentials);
        request.setProductPriceListRef(recordRef);

        // Price requests send local product IDs 100 at a time; offset advances by the number of
        // records the server returned, and a reply with fewer than 100 records ends the loop. With
        // 250 local products and a full reply each time, the pages return 100, 100 and 50 records,
        // and the third ends it.
        int offset = 0;
        ArrayOfRecord result;
        do {
            LOG.info("getRecords : " + request.toString());
            request.setProductIds(dao.listProductIds(new SearchLimit(offset, 100)));
            GetRecordsResponse response = webService.getProductPrices(request);
            // A null response or null record list ends the loop without saving anything for that
            // page.
            if (response != null && response.getRecords() != null) {
                result = response.getRecords();

                dao.saveRecords(response.getRecords().getRecord());

                offset += result.getRecord().size();
            } else {
                result = null;
            }
        } while (result != null && result.getRecord().size() >= 100 && !result.getRecord().isEmpty());
    }

    @Override
    public void loadEntity(final RecordType type, final AsyncJob asyncJob) {
        if (type == RecordType.PRODUCT) {
            loadProductInfo(asyncJob);
            return;
        }

        asyncJob.showDialog(null);

        stopSyncThread();

        asyncJob.changeRecordType(type);

        if (type == RecordType.CLIENT || type == RecordType.NODE || type == RecordType.RESOURCE) {
            getDAO().setAllRemoved(type);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    synchronized (ProgressionService.this) {
                        syncEntities(asyncJob, type, SyncMode.FULL, "removed IS NULL", null);
                    }
                } catch (Exception e) {
                    LOG.error("An error occured calling WEB service", e);
                    asyncJob.finalize(null, e.getMessage());
                    startSyncThread(false/*forced*/);
                    return;
                }

                asyncJob.finalize(getString(R.string.loadCompleted), null);
                startSyncThread(false/*forced*/);
            }
        }).start();
    }

    @Override
    public String echo(String string) {
        EchoRequest echo = new EchoRequest();
        echo.setCredentials(getCurrentCredentials());
        echo.setInputString(string);

        try {
            return getWebService().echo(echo).getOutputString();
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    @Override
    public void resetDatabase() {
        stopSyncThread();

        getDAO().reset();

        SharedPreferences.Editor pref = getSharedPreferences("Progression", MODE_PRIVATE).edit();
        pref.clear();
        pref.commit();
    }

    @Override
    public void reloadDatabase(final AsyncJob asyncJob) {
        asyncJob.showDialog(getString(R.string.loading));
        stopSyncThread();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadInitialData(asyncJob, true, false);

                    getDAO().savePreference(ProgressionPreference.RELOAD_STATIC, "");

                    startSyncThread(true/*forced*/);
                } catch (Exception e) {
                    LOG.error("error " + e.toString());
                    startSyncThread(false/*forced*/);
                }
            }
        }).start();
    }

    @Override
    public void fireSyncTasks(boolean force) {
        if (syncThread == null) {
            startSyncThread(force);
        } else {
            canceled = false;
            syncThread.force = force;
            lastSync = System.currentTimeMillis();
            wakeUpSync();
        }
    }

    /**
     * Cancel the synchronization thread.
     */
    @Override
    public void cancelSync() {
        if (syncThread == null) {
            return;
        }

        if (running) {
            synchronized (this) {
                canceled = true;
            }
        }
    }

    /**
     * Serializes a command for the log with Gson, using the project's adapters for properties,
     * record fields, records and field-update commands. The result looks like "ClassName: {json}".
     */
    private String commandToJsonForLogging(ICommand iCommand) {
        GsonBuilder builder;
        builder = new GsonBuilder();
        builder.registerTypeAdapter(Property.class, new PropertyAdapter());

        builder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
        builder.registerTypeAdapter(Record.class, new RecordAdapter());
        builder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());

        // byte arrays are logged by their size only
        builder.registerTypeAdapter(byte[].class, new JsonSerializer<byte[]>() {
            @Override
            public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive("size : " + (src != null ? src.length : "null"));
            }
        });

        Gson gson = builder.create();

        return iCommand.getClass().getSimpleName() + ": " + gson.toJson(iCommand);
    }

    @Override
    public void runCommand(ICommand command) throws Exception {
        Credentials credentials = getCurrentCredentials();

        LOG.info("Execute : " + commandToJsonForLogging(command));
        Intent[] intents = command.execute(getDAO(), getWebService(), credentials);

        if (intents != null) {
            for (Intent intent : intents) {
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void runCommands(List<ICommand> commands) throws Exception {
        Credentials credentials = getCurrentCredentials();

        for (ICommand iCommand : commands) {
            LOG.info("Execute : " + commandToJsonForLogging(iCommand));
            Intent[] intents = iCommand.execute(getDAO(), getWebService(), credentials);

            if (intents != null) {
                for (Intent intent : intents) {
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Builds new credentials on each call from the stored UID. The outbox is set to the current
     * number of queued commands, so the server sees the pending count with every request. Client
     * version and Firebase registration token are added too.
     */
    private Credentials getCurrentCredentials() {
        String uid = getCurrentUid();

        Credentials credentials = new Credentials();
        credentials.setSessionID(uid);
        credentials.setOutbox(getDAO().getCommandEntriesCount(null));
        credentials.setClientVersion(Utils.getClientVersion(this));
        credentials.setFirebaseRegistrationToken(getDAO().getPreference(ProgressionPreference.FIREBASE_REGISTRATION_TOKEN, null));

        return credentials;
    }

    @Override
    public ArrayOfRecord getRecords(ArrayOfRecordRef refs, boolean saveRecords) throws ProgressionWebServiceFault {
        return getRecords(getWebService(), getCurrentCredentials(), getDAO(), refs, saveRecords);
    }

    /**
     * Load datas from the serveur
     *
     * @param webService
     * @param credentials
     * @param dao
     * @param refs        is the array of index to load. It's batched in operation
     *                    of TX_BATCH_SIZE to avoid size problem.
     * @param saveRecords true, if you want to save records directly in the database
     * @return
     * @throws ProgressionWebServiceFault
     */
    public static ArrayOfRecord getRecords(ProgressionPortType webService, Credentials credentials, ProgressionDao dao, ArrayOfRecordRef refs,
                                           boolean saveRecords) throws ProgressionWebServiceFault {
        // A null or empty ref list returns an empty array without contacting the server.
        if (refs == null || refs.getRecordRef().isEmpty()) {
            return new ArrayOfRecord();
        }
        List<Record> list = new ArrayList<Record>();

        // Splits the refs into consecutive requests of at most TX_BATCH_SIZE; with 120 refs the
        // sublists are [0,50), [50,100) and [100,120).
        for (int off = 0; off < refs.getRecordRef().size(); off += TX_BATCH_SIZE) {
            int max = off + TX_BATCH_SIZE;
            if (max > refs.getRecordRef().size()) {
                max = refs.getRecordRef().size();
            }
            ArrayOfRecordRef sublist = new ArrayOfRecordRef(refs.getRecordRef().subList(off, max));
            GetRecordsRequest getRecords = new GetRecordsRequest();
            getRecords.setCredentials(credentials);
            getRecords.setRecordRefs(sublist);
            LOG.info("getRecords : " + getRecords.toString());

            ArrayOfRecord result = webService.getRecords(getRecords).getRecords();

            // When saving, typed records go through saveTypedRecord so their type and option lists
            // are stored first; other records are saved directly.
            if (saveRecords) {
                for (Record record : result.getRecord()) {
                    if (record instanceof TypedRecord) {
                        saveTypedRecord(dao, webService, credentials, (TypedRecord) record);
                    } else {
                        dao.saveRecord(record);
                    }
                }
            }

            // Every fetched record is returned, whether or not it was saved.
            list.addAll(result.getRecord());
        }
        return new ArrayOfRecord(list);
    }

    @Override
    public void getRecord(final Activity activity, final RecordRef recordRef, final Runnable callback, final ExceptionRunnable exceptionCallback) {
        Utils.run(new Runnable() {

            @Override
            public void run() {

                try {
                    getRecord(recordRef);
                    if (callback != null) {
                        activity.runOnUiThread(callback);
                    }
                } catch (final Exception e) {
                    if (exceptionCallback != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                exceptionCallback.run(e);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Fetches one record, saves it locally and returns it; faults propagate to the caller.
     */
    private Record getRecord(RecordRef recordRef) throws ProgressionWebServiceFault {
        GetRecordRequest request = new GetRecordRequest();
        request.setCredentials(getCurrentCredentials());
        request.setRecordRef(recordRef);

        ProgressionPortType webService = getWebService();

        Record record = webService.getRecord(request).getRecord();
        getDAO().saveRecord(record);
        return record;
    }

    /**
     * Fetches all refs in a single request with no batching and saves them; any failure is only
     * logged, and the method then returns null.
     */
    private ArrayOfRecord getRecords(ArrayOfRecordRef arrayOfRecordRef) {
        GetRecordsRequest request = new GetRecordsRequest();
        request.setCredentials(getCurrentCredentials());
        request.setRecordRefs(arrayOfRecordRef);

        ProgressionPortType webService = getWebService();

        ArrayOfRecord records = null;
        try {
            records = webService.getRecords(request).getRecords();
            getDAO().saveRecords(records.getRecord());
        } catch (Exception e) {
            LOG.error("Problem getting records", e);
        }

        return records;
    }

    /**
     * Pages through searchRecords for one type and saves each page in the given mode. A FULL sync
     * removes the local rows first, with the true flag for the six types listed and false for the
     * rest. Paging stops at the first page shorter than BATCH_SIZE: 450 rows take pages of 200,
     * 200 and 50, and exactly 400 rows take a third request that returns 0.
     */
    private void syncEntities(AsyncJob asyncJob, RecordType type, SyncMode syncMode, String query,
                              ArrayOfProperty parameters) throws ProgressionWebServiceFault {

        if (asyncJob != null) {
            asyncJob.changeRecordType(type);
        }


        if (syncMode == SyncMode.FULL) {
            if (type == RecordType.PRODUCT || type == RecordType.PRODUCT_PRICE_LIST
                    || type == RecordType.TASK_TYPE || type == RecordType.CLIENT
                    || type == RecordType.NODE || type == RecordType.RESOURCE) {
                getDAO().removeAll(type, true);
            } else {
                getDAO().removeAll(type, false);
            }
        }

        int offset = 0;

        SearchRecordsRequest request = new SearchRecordsRequest();
        // The total is requested so progress can be reported; only the first response's total is
        // kept.
        request.setFetchTotal(true);
        request.setCredentials(getCurrentCredentials());
        SearchLimit limit = new SearchLimit();
        limit.setCount(BATCH_SIZE);
        limit.setOffset(offset);
        request.setLimit(limit);
        request.setRecordType(type);
        request.setQuery(query);
        request.setParameters(parameters);

        Long total = null;

        List<Record> records;
        int loadedCount = 0;
        do {
            SearchRecordsResponse response = getWebService().searchRecords(request);

            records = response.getRecords().getRecord();

            if (total == null) {
                total = response.getTotal();
            }

            getDAO().saveRecords(type, syncMode, records);

            // Cancel is checked after the page is saved, so the page in hand is kept and the loop
            // stops before the next request.
            if (asyncJob != null && asyncJob.isCancel()) {
                return;
            }

            request.getLimit().setOffset(request.getLimit().getOffset() + BATCH_SIZE);
            loadedCount += records.size();
            // Progress is reported only while fewer rows than the total have been loaded, so the
            // last page sends no 100% update.
            if (loadedCount < total && asyncJob != null) {
                asyncJob.updateProgress(loadedCount, total);
            }
        } while (records.size() == BATCH_SIZE);
    }

    private ProgressionPortType getWebService(String server, String protocol) {
        String url = String.format("%s://%s%s", protocol, server, URL);

        LOG.info("webServiceUrl = " + url);

        try {
            return (ProgressionPortType) proxyFactory.create(ProgressionPortType.class, url, getClassLoader());
        } catch (Exception e) {
            LOG.error("Unable to create Hessian Proxy", e);
            return null;
        }
    }

    @Override
    public ProgressionPortType getWebService() {
        // Returns the cached proxy, or builds one from the stored server and protocol, with "http"
        // as the default, and caches it.
        if (webService != null) {
            return webService;
        } else {
            String preference = Utils.getPreference(this, ProgressionPreference.PROTOCOL, "http");
            return webService = getWebService(Utils.getPreference(this, ProgressionPreference.SERVER), preference);
        }
    }

    /**
     * wake up the thread in order to sync.
     */
    @Override
    public void wakeUpSync() {
        if (syncThread == null) {
            return;
        }

        LOG.info("wakeUpSync starts ....");
        // The current thread is captured first, because stopSyncThread may set syncThread to null
        // before the job runs.
        final Thread wakeUpThread = syncThread;
        // The notify is done through Utils.run, so the caller does not block while the sync thread
        // holds its own monitor.
        Utils.run(() -> {
            if (wakeUpThread == null) {
                return;
            }
            synchronized (wakeUpThread) {
                LOG.info("wakeUpSync notify");
                // syncRequested is set under the thread's monitor, so a wake-up that arrives while
                // a pass runs makes the thread skip its next wait.
                syncRequested = true;
                wakeUpThread.notifyAll();
                canceled = false;
                LOG.info("wakeUpSync notified");
            }
        });
    }

    /**
     * Registers the time-tick receiver if needed and marks syncing as running. A new SyncThread is
     * created only when none exists, and the force value is applied only to that new thread. While
     * running is already true, the call changes nothing but the receiver.
     */
    private void startSyncThread(boolean force) {
        if (receiverTimeTick == null) {
            setupTimeTickReceiver();
        }

        if (running) {
            return;
        }

        running = true;
        if (syncThread == null) {
            (syncThread = new SyncThread()).force = force;
            canceled = false;
            syncThread.start();
        } else {
            canceled = false;
        }
    }

    /**
     * Clears running, unregisters the time-tick receiver, and resets lastSync to 0. It then
     * detaches the thread and notifies it, so a waiting thread wakes, finds syncThread null at the
     * top of its loop, and exits. A pass already in progress is not interrupted; it only sees the
     * change when its loop checks again.
     */
    private void stopSyncThread() {
        LOG.warn("stopSyncThread");
        if (running) {
            synchronized (this) {
                running = false;
            }
        }

        if (receiverTimeTick != null) {
            try {
                this.unregisterReceiver(receiverTimeTick);
            } catch (Exception e) {
                LOG.error("Problem unregistering broadcast receiver", e);
            }
        }

        // The receiver is set to null even if unregistering failed, so the next startSyncThread
        // registers a new one.
        receiverTimeTick = null;
        lastSync = 0;
        SyncThread oldThread = syncThread;
        syncThread = null;
        if (oldThread != null) {
            synchronized (oldThread) {
                oldThread.notifyAll();
            }
        }
    }

    /**
     * Runs one task sync with the server. It pages through new tasks, fetches the full list of
     * task refs, and saves the new tasks with their dependencies and acknowledges them. It then
     * removes local tasks the server no longer lists, loads listed tasks that are missing locally,
     * and loads the clients, nodes, contacts and comments they need. A background product-deletion
     * pass and an hourly vacuum follow. Each canceled check returns early, and then no
     * notification is posted for that pass.
     */
    private void doSync(boolean force, ArrayList<String> uidError) throws ProgressionWebServiceFault {
        ProgressionPortType webService = getWebService();
        ArrayOfRecordRef refs = new ArrayOfRecordRef();
        int offset = 0;
        GetMyTasksRequest request = new GetMyTasksRequest();
        request.setCredentials(getCurrentCredentials());
        // On a forced pass the server also returns tasks it has already sent, so every task
        // assigned to the user is refreshed.
        request.setIncludeAlreadySentTasks(force);
        SearchLimit limit = new SearchLimit();
        limit.setCount(TX_BATCH_SIZE);
        request.setLimit(limit);
        // Whether helper tasks are included comes from the mobile config stored locally.
        request.setIncludeHelperTasks(getDAO().getMobileConf().syncTaskHelpers);

        List<Record> tasks = new ArrayList<>();
        while (true) {
            if (canceled) {
                LOG.info("sync canceled");
                return;
            }
            LOG.info("getMyTasks");
            GetMyTasksResponse response = webService.getMyTasks(request);
            reconfigureLogLevel(response.isDebugMode());

            List<Record> r = response.getTasks().getRecord();
            if (r != null) {
                // The offset grows by the page size received, and any page not exactly
                // TX_BATCH_SIZE long ends paging; 120 tasks arrive as 50, 50 and 20.
                offset += r.size();
                limit.setOffset(offset);

                for (Record task : r) {
                    // Tasks whose outbox commands failed earlier in this cycle are not saved over
                    // during this pass.
                    if (!uidError.contains(task.getUID())) {
                        tasks.add(task);
                    }
                }
            }
            if (r == null || r.size() != TX_BATCH_SIZE) {
                break;
            }
        }
        // The same request, now with already-sent tasks included and no limit, asks for the refs
        // of every task assigned to the user; that list decides both deletions and missing-task
        // loads below.
        request.setIncludeAlreadySentTasks(true);
        request.setLimit(null);

        LOG.info("getMyTaskRefs");
        if (canceled) {
            LOG.info("sync canceled");
            return;
        }

        List<RecordRef> tasksRef = webService.getMyTaskRefs(request).getTaskRefs().getRecordRef();

        boolean alert = false;

        boolean popupAlert = getDAO().getMobileConf().popupEnabled;

        // backup tracking values before manipulating so we can check for
        // differences
        // to see if we have to post a notification or not
        int oldNewTasksNotificationCount = newTasksNotificationCount;
        int oldTasksDeletedNotificationCount = tasksDeletedNotificationCount;

        // A forced pass starts the counts from zero, so its notifications reflect only what this
        // pass found.
        if (force) {
            newTasksNotificationCount = 0;
            tasksDeletedNotificationCount = 0;
        }

        if (!tasks.isEmpty()) {
            for (Record record : tasks) {
                Task task = (Task) record;
                if (canceled) {
                    LOG.info("sync canceled");
                    return;
                }
                LOG.info("Saving task: " + task.getCode());
                innerSaveTask(webService, getCurrentCredentials(), getDAO(), task);

                if (task.getClientRef() != null) {
                    // Clients and nodes are queued when absent, or always on a forced pass to
                    // refresh them; each ref is queued once.
                    if (force || !getDAO().isRecordExists(task.getClientRef())) {
                        if (!refs.getRecordRef().contains(task.getClientRef())) {
                            refs.getRecordRef().add(task.getClientRef());
                        }
                    }
                }

                if (task.getNodeRef() != null) {
                    if (force || !getDAO().isRecordExists(task.getNodeRef())) {
                        if (!refs.getRecordRef().contains(task.getNodeRef())) {
                            refs.getRecordRef().add(task.getNodeRef());
                        }
                    }
                }

                // When specific fields are not in use, the task and the refs list are handed to
                // the DAO together.
                if (!getDAO().isCieUseSpecificField()) {
                    getDAO().getMissingEntityPropGroup(refs, task);
                }

                // Each unopened task raises the new-task count and becomes the notification
                // target; it makes the notification an alert only when popups are enabled and the
                // task's priority has its alert flag set.
                if (isTaskNeedNotify(task)) {
                    newTasksNotificationCount++;
                    notificationTxUid = task.getUID();
                    TaskPriority priority = (TaskPriority) getDAO().get(task.getPriorityRef());
                    if (popupAlert && priority.isAlert()) {
                        alert = true;
                    }
                }
            }

            ArrayOfRecordRef taskRefs = new ArrayOfRecordRef();
            ArrayList<String> uidTasks = new ArrayList<>();
            for (Record record : tasks) {
                taskRefs.getRecordRef().add(RecordsUtils.createRecordRef(record));
                uidTasks.add(record.getUID());
            }

            if (canceled) {
                LOG.info("sync canceled");
                return;
            }

            // set the tasks as received

            AcknowledgeTasksCommand command = new AcknowledgeTasksCommand(taskRefs, AcknowledgeType.RECEIVED);
            try {
                runCommand(command);

                LOG.info("Acknowledged " + taskRefs.getRecordRef().size() + " tasks");
            } catch (Exception e) {
                LOG.warn("AcknowledgeTasksCommand failed: " + e.toString());
                getDAO().queueCommand(this, null, command, uidTasks, true);
            }

        }

        if (canceled) {
            LOG.info("sync canceled");
            return;
        }
        // On supprime les tâches supprimées.
        for (String uid : getDAO().getAllTaskUids()) {
            boolean notFound = true;
            for (RecordRef recordRef : tasksRef) {
                if (recordRef.getUID().equals(uid)) {
                    notFound = false;
                    break;
                }
            }

            if (notFound) {
                Task task = getDAO().getTaskByUID(uid);
                if (task.getId() != null && task.getId() > 0) {
                    if (task.getCurrentState() != null) {
                        WorkflowStep workflowStepRef = (WorkflowStep) getDAO().get(task.getCurrentState().getWorkflowStepRef());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(task.getCurrentState().getDatetime().getTime());
                        calendar.add(Calendar.DATE, 1);

                        if (workflowStepRef != null && (workflowStepRef.getLogicId() < 600 || !Calendar.getInstance().before(calendar))) {
                            if (workflowStepRef.getLogicId() < 600) {
                                tasksDeletedNotificationCount++;
                            }
                            getDAO().removeTask(task);

                            // On envoie un broadcast pour signaler la suppression
                            Intent updateIntent = new Intent();
                            // The deletion is broadcast with the task UID so open screens can
                            // react to it.
                            updateIntent.setAction("cc.diffusion.progression.android.ACTION_DELETE");
                            updateIntent.addCategory("cc.diffusion.progression.android.OTHER");
                            updateIntent.putExtra("txUID", uid);
                            sendBroadcast(updateIntent);
                        }
                    } else {
                        tasksDeletedNotificationCount++;
                        getDAO().removeTask(task);

                        // On envoie un broadcast pour signaler la suppression
                        Intent updateIntent = new Intent();
                        updateIntent.setAction("cc.diffusion.progression.android.ACTION_DELETE");
                        updateIntent.addCategory("cc.diffusion.progression.android.OTHER");
                        updateIntent.putExtra("txUID", uid);
                        sendBroadcast(updateIntent);
                    }
                }
            }
        }

        List<RecordRef> refsToBeLoaded = new ArrayList<>();

        // Assigned tasks that are not stored locally are fetched below, which also covers tasks
        // already marked as sent.
        for (RecordRef recordRef : tasksRef) {
            if (!getDAO().isRecordExists(recordRef)) {
                refsToBeLoaded.add(recordRef);
            }
        }

        // Ajout des tâches manquante.
        if (!refsToBeLoaded.isEmpty()) {
            LOG.info("getRecords " + refsToBeLoaded.size() + " missingTasks");
            if (canceled) {
                LOG.info("sync canceled");
                return;
            }
            // These tasks are fetched without saving; innerSaveTask stores each one after its
            // dependencies.
            ArrayOfRecord missingTasks = getRecords(webService, getCurrentCredentials(), getDAO(), new ArrayOfRecordRef(refsToBeLoaded), false);

            // One timestamp for the whole batch is used as the "sent" value of every task marked
            // below.
            Date lastSyncStartedTime = new Date();
            // Puis on insere rellement
            for (Record record : missingTasks.getRecord()) {
                Task task = (Task) record;
                if (canceled) {
                    LOG.info("sync canceled");
                    return;
                }
                LOG.info("Saving task: " + task.getCode());
                innerSaveTask(webService, getCurrentCredentials(), getDAO(), task);

                if (task.getClientRef() != null) {
                    if (force || !getDAO().isRecordExists(task.getClientRef())) {
                        if (!refs.getRecordRef().contains(task.getClientRef())) {
                            refs.getRecordRef().add(task.getClientRef());
                        }
                    }
                }

                if (task.getNodeRef() != null) {
                    if (force || !getDAO().isRecordExists(task.getNodeRef())) {
                        if (!refs.getRecordRef().contains(task.getNodeRef())) {
                            refs.getRecordRef().add(task.getNodeRef());
                        }
                    }
                }

                if (!getDAO().isCieUseSpecificField()) {
                    getDAO().getMissingEntityPropGroup(refs, task);
                }

                if (isTaskNeedNotify(task)) {
                    newTasksNotificationCount++;
                    notificationTxUid = task.getUID();
                    TaskPriority priority = (TaskPriority) getDAO().get(task.getPriorityRef());
                    if (popupAlert && priority.isAlert()) {
                        alert = true;
                    }
                }

                // Each task loaded here is acknowledged on its own; a failed acknowledgement is
                // queued in the outbox with that task's UID.
                AcknowledgeTasksCommand command = new AcknowledgeTasksCommand(task, AcknowledgeType.RECEIVED);
                try {
                    runCommand(command);
                } catch (Exception e) {
                    getDAO().queueCommand(this, null, command, task.getUID(), true);
                }

                // marque la tache comme reçu (sent)
                if (task.getSent() == null) {
                    UpdateRecordFieldCommand updateRecordfieldCommand = new UpdateRecordFieldCommand("sent", RecordFieldType.FIELD, RecordsUtils
                            .createRecordRef(task), lastSyncStartedTime);
                    try {
                        runCommand(updateRecordfieldCommand);
                    } catch (Exception e) {
                        getDAO().queueCommand(this, null, updateRecordfieldCommand, task.getUID(), true);
                    }
                }
            }
        }
        // Clients and nodes are fetched and saved. The list is then reused: on a forced pass it
        // receives the primary contact of each addressed record fetched.
        if (!refs.getRecordRef().isEmpty()) {
            ArrayOfRecord ref = getRecords(webService, getCurrentCredentials(), getDAO(), refs, true);
            refs.getRecordRef().clear();
            if (force) {
                for (Record record : ref.getRecord()) {
                    if (record instanceof AddressedRecord) {
                        AddressedRecord cOrN = (AddressedRecord) record;
                        if (cOrN.getPrimaryContactRef() != null) {
                            refs.getRecordRef().add(cOrN.getPrimaryContactRef());
                        }
                    }
                }
            }
        }
        // Charge les contacts manquant
        refs.getRecordRef().addAll(getDAO().getMissingContacts());
        // Together with the contacts the DAO reports as missing, these are fetched and saved; an
        // empty list sends no request.
        getRecords(webService, getCurrentCredentials(), getDAO(), refs, true);

        // on supprime et télécharge les TXComment uniquement si on a les droits de lecture
        if (getDAO().hasEntityPermission("TXComment", CRUDPermission.read)) {
            // Deletes every comment whose task is not in a step with logic ID between 600 and 999
            // and then downloads the user's task comments again; a comment on a task in step 650
            // is kept, and one on a task in step 300 is deleted and fetched again.
            final String whereClause = "task_uid NOT IN (SELECT t.uid FROM task AS t LEFT JOIN workflow_step AS s ON t.current_state_step_id = s._id WHERE (s.logic_id between ? and ? ))";

            final String[] SELECTION_ARGS = {"600", "999"};
            getDAO().getDb().delete(ProgressionDbHelper.TASK_COMMENT, whereClause, SELECTION_ARGS);

            GetMyTasksCommentsRequest getMyTasksCommentsRequest = new GetMyTasksCommentsRequest();
            getMyTasksCommentsRequest.setCredentials(getCurrentCredentials());
            ArrayOfRecord myTasksComments = webService.getMyTasksComments(getMyTasksCommentsRequest).getRecords();

            if (myTasksComments != null) {
                getDAO().saveRecords(myTasksComments.getRecord());
            }
        }

        // Efface les produits supprimés, dans un thread à part.
        Utils.run(new Runnable() {

            @Override
            public void run() {
                Date lastSyncStartedTime = new Date();
                Date lastSync = getLastSyncFromPreference(ProgressionPreference.LAST_PRODUCT_SYNC_IN_SYNC_THREAD);

                // On flag 2 minutes de moins ... bon c'est laid et pas sur à
                // 100% mais je veux supprimer mes produits !!
                lastSyncStartedTime.setMinutes(lastSyncStartedTime.getMinutes() - 2);
                try {
                    if (lastSync != null) {
                        if (!getDAO().isTableEmpty(ProgressionDbHelper.PRODUCT)) {
                            // QUICK mode applies the changes on top of the existing rows instead
                            // of clearing the table.
                            syncEntities(null, RecordType.PRODUCT, SyncMode.QUICK, "removed >= :lastSync", new ArrayOfProperty(Collections.singletonList(new Property(
                                    "lastSync", lastSync))));
                        }
                        if (!getDAO().isTableEmpty(ProgressionDbHelper.PRODUCT_PRICE_LIST)) {
                            syncEntities(null, RecordType.PRODUCT_PRICE_LIST, SyncMode.QUICK, "removed >= :lastSync", new ArrayOfProperty(Collections
                                    .singletonList(new Property("lastSync", lastSync))));
                        }
                        if (!getDAO().isTableEmpty(ProgressionDbHelper.PRODUCT_CATEGORY)) {
                            syncEntities(null, RecordType.PRODUCT_CATEGORY, SyncMode.QUICK, "removed >= :lastSync or updated >= :lastSync",
                                    new ArrayOfProperty(Collections.singletonList(new Property("lastSync", lastSync))));
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Problem with synchronization updated product !!!", e);
                }
                // flag les dernieres synchronisation ...
                getDAO().savePreference(ProgressionPreference.LAST_PRODUCT_SYNC_IN_SYNC_THREAD, String.valueOf(lastSyncStartedTime.getTime()));
            }
        });

        // vacuum database at most once an hour, so that the disk space of
        // removed data is reclaimed
        if (lastVacuum + 60 * 60 * 1000 < System.currentTimeMillis()) {
            LOG.debug("START Vacuum");
            getDAO().vacuum();
            lastVacuum = System.currentTimeMillis();
            LOG.debug("END Vacuum");
        }

        // if the new task count has changed we post a notification

        if (newTasksNotificationCount > 0 && newTasksNotificationCount != oldNewTasksNotificationCount) {
            notify(NotificationMode.NEW_TASK, newTasksNotificationCount, notificationTxUid, alert);
        }

        if (tasksDeletedNotificationCount > 0 && tasksDeletedNotificationCount != oldTasksDeletedNotificationCount) {
            notify(NotificationMode.OTHER, tasksDeletedNotificationCount, alert);
        }
    }

    /**
     * A task counts for the new-task notification when it has never been opened.
     */
    private boolean isTaskNeedNotify(Task task) {
        return task.getOpened() == null;
    }

    /**
     * Fetches the task's client, node and attachments, then any contacts the DAO reports as
     * missing, and then stores the task through innerSaveTask. It returns whether the DAO reported
     * the task as changed.
     */
    public static boolean saveTask(ProgressionPortType webService, Credentials credentials, ProgressionDao dao, Task task) throws ProgressionWebServiceFault {
        // On s'assure que les records importants ne sont pas manquant pour
        // afficher les tâches.
        ArrayOfRecordRef refs = new ArrayOfRecordRef();
        if (task.getClientRef() != null) {
            refs.getRecordRef().add(task.getClientRef());
        }
        if (task.getNodeRef() != null) {
            refs.getRecordRef().add(task.getNodeRef());
        }

        if (task.getAttachmentRefs() != null) {
            refs.getRecordRef().addAll(task.getAttachmentRefs().getRecordRef());
        }

        getRecords(webService, credentials, dao, refs, true);
        refs.getRecordRef().clear();
        refs.getRecordRef().addAll(dao.getMissingContacts());
        getRecords(webService, credentials, dao, refs, true);

        // Après les récupérations des records, on peut sauver la tâche !
        return innerSaveTask(webService, credentials, dao, task);
    }

    /**
     * Stores one task after loading, in order, everything it needs. That covers its price list
     * with prices, item products, its type and option lists, resources, activities and payment
     * modes. Then the task itself is saved and its state updated when newer. Products, categories
     * up to the root, taxes, the workflow of an unknown step and, last, product images follow.
     * Faults from any fetch propagate, and a fault before the save leaves the task unsaved.
     */
    private static boolean innerSaveTask(ProgressionPortType webService, Credentials credentials, ProgressionDao dao, Task task) throws ProgressionWebServiceFault {
        ArrayOfRecordRef refs = new ArrayOfRecordRef();
        if (task.getProductPriceListRef() != null) {
            if (!dao.isRecordExists(task.getProductPriceListRef())) {
                // An unknown price list is loaded together with the prices of all local products,
                // not just the list record.
                getProductPriceList(webService, credentials, dao, task.getProductPriceListRef());
            }
        }

        if (task.getTaskItemList() != null) {
            if (task.getTaskItemList().getTaskItems() != null ) {
                List<Record> list = task.getTaskItemList().getTaskItems().getRecord();
                if (!list.isEmpty()) {
                    for (Record record : list) {
                        final TaskItem taskItem = (TaskItem) record;
                        if (taskItem != null && taskItem.getProductRef() != null) {
                            if (!dao.isRecordExists(taskItem.getProductRef())) {
                                // Each missing product ref is added once, even when several items
                                // use the same product.
                                if (!refs.getRecordRef().contains(taskItem.getProductRef())) {
                                    refs.getRecordRef().add(taskItem.getProductRef());
                                }
                            }
                        }
                    }
                }
            }
        }

        boolean newType = false;
        // A missing type is fetched and marked as new; when the type exists but the priority does
        // not, the type ref is requested again.
        if (!dao.isRecordExists(task.getTypeRef())) {
            newType = true;
            refs.getRecordRef().add(task.getTypeRef());
        } else if (!dao.isRecordExists(task.getPriorityRef())) {
            refs.getRecordRef().add(task.getTypeRef());
        }

        if (!refs.getRecordRef().isEmpty()) {
            getRecords(webService, credentials, dao, refs, true);
        }

        // Option lists are needed only for a type that was just loaded; a known type's lists were
        // loaded with it earlier.
        if (newType) {
            // Si on a un nouveau type (une nouvelle config de tâche !!),
            // on charge les listes d'options manquantes.
            final TaskType recordType = (TaskType) dao.get(task.getTypeRef());

            ArrayOfRecordRef typeRefs = new ArrayOfRecordRef();

            if (recordType.getPropertyGroups() != null) {
                for (Record propertyGroup : recordType.getPropertyGroups().getRecord()) {

                    PropertyGroup pg = (PropertyGroup) propertyGroup;

                    if (pg.getPropertyDefinitions() != null) {
                        for (Record propertyDefinition : pg.getPropertyDefinitions().getRecord()) {

                            PropertyDefinition pd = (PropertyDefinition) propertyDefinition;

                            if (pd.getOptionsListRef() != null) {
                                if (!dao.isRecordExists(pd.getOptionsListRef())) {
                                    typeRefs.getRecordRef().add(pd.getOptionsListRef());
                                }
                            }
                            if (pd.getLocalizableOptionsListRef() != null) {
                                if (!dao.isRecordExists(pd.getLocalizableOptionsListRef())) {
                                    typeRefs.getRecordRef().add(pd.getLocalizableOptionsListRef());
                                }
                            }
                        }
                    }
                }
            }

            if (!typeRefs.getRecordRef().isEmpty()) {
                getRecords(webService, credentials, dao, typeRefs, true);
            }
        }

        ArrayOfRecordRef refsTask = new ArrayOfRecordRef();

        // associated resources
        if (task.getResourceRefs() != null && !task.getResourceRefs().getRecordRef().isEmpty()) {
            // The task's resources are fetched and saved every time, even those already stored.
            getRecords(webService, credentials, dao, task.getResourceRefs(), true);
        }

        // si on avait pas le produit :
        refsTask.getRecordRef().addAll(dao.getMissingRelatedProducts());

        // Les activités de la tâche aussi.
        if (task.getTimeEntries() != null) {
            for (Record record : task.getTimeEntries().getRecord()) {
                final TimeEntry timeEntry = (TimeEntry) record;
                if (dao.get(timeEntry.getActivityRef()) == null) {
                    refsTask.getRecordRef().add(timeEntry.getActivityRef());
                }
            }
        }

        getRecords(webService, credentials, dao, refsTask, true);

        refsTask.getRecordRef().clear();

        // Les payments aussi.
        if (task.getTaskItemList() != null && task.getTaskItemList().getPayments() != null) {
            for (Record recordPayment : task.getTaskItemList().getPayments().getRecord()) {
                final Payment payment = (Payment) recordPayment;
                // Each payment mode is requested once, and flagActivePaymentMode runs only after
                // they are stored.
                if (!refsTask.getRecordRef().contains(payment.getPaymentModeRef())) {
                    refsTask.getRecordRef().add(payment.getPaymentModeRef());
                }
            }
            getRecords(webService, credentials, dao, refsTask, true);
            dao.flagActivePaymentMode();
            refsTask.getRecordRef().clear();
        }

        // On traite en premier le WorkflowStep
        final TaskState currentTaskState = dao.getTaskCurrentState(task.getUID());
        boolean changed = dao.saveTask(task, true);

        long laststepid = 0;
        if (currentTaskState != null && currentTaskState.getId() != null) {
            laststepid = currentTaskState.getId();
        }

        // The state is updated when the save changed something or when the incoming state ID is at
        // least the stored one; stored 40 and incoming 42 updates, while stored 40 and incoming 39
        // with no change keeps 40.
        if (changed || (task.getCurrentState().getId() != null && laststepid <= task.getCurrentState().getId())) {
            dao.updateTaskState(task);
        }

        // On cherche le produit manquant
        refsTask.getRecordRef().addAll(dao.getMissingProductsForActivities());
        getRecords(webService, credentials, dao, refsTask, true);
        refsTask.getRecordRef().clear();

        // On charge les liés du produit si besoin.
        refsTask.getRecordRef().addAll(dao.getMissingRelatedProducts());
        getRecords(webService, credentials, dao, refsTask, true);
        refsTask.getRecordRef().clear();

        // On charge toutes les catégories des produits manquant.
        refsTask.getRecordRef().addAll(dao.getMissingProductCategoriesInProducts());
        getRecords(webService, credentials, dao, refsTask, true);
        refsTask.getRecordRef().clear();

        // puis les catégories parentes, jusqu'à ce qu'il n'en manque plus
        while (true) {
            refsTask.getRecordRef().addAll(dao.getMissingProductCategoriesInProductCategories());
            if (refsTask.getRecordRef().isEmpty()) {
                break;
            }
            getRecords(webService, credentials, dao, refsTask, true);
            refsTask.getRecordRef().clear();
        }

        // Les taxes ...
        refsTask.getRecordRef().addAll(dao.getMissingTaxConfig());
        getRecords(webService, credentials, dao, refsTask, true);
        refsTask.getRecordRef().clear();

        refsTask.getRecordRef().addAll(dao.getMissingTaxes());
        getRecords(webService, credentials, dao, refsTask, true);
        refsTask.getRecordRef().clear();

        // Le workflow si besoin
        if (task.getCurrentState() != null && task.getCurrentState().getWorkflowStepRef() != null) {
            // The workflow is fetched only for a positive step ID that is not known locally, using
            // the workflow ref of the task's type.
            if (task.getCurrentState().getWorkflowStepRef().getId() > 0) {
                if (task.getTypeRef() != null) {
                    if (dao.getWorkflowStep(task.getCurrentState().getWorkflowStepRef().getId()) == null) {
                        TaskType type = dao.getTaskType(task.getTypeRef().getId());
                        if (type != null) {
                            refsTask.getRecordRef().add(type.getWorkflowRef());
                            getRecords(webService, credentials, dao, refsTask, true);
                        }
                    }
                }

            }
        }

        // reste les photos produit si besoin (celle la doit vraiment etre la
        // derniere charge !
        if (isShowProductImage(dao)) {
            // Gated by the showProductImage flag of the mobile config.
            ArrayOfRecordRef refsProductImages = new ArrayOfRecordRef(dao.getMissingProductImages());
            if (!refsProductImages.getRecordRef().isEmpty()) {
                getRecords(webService, credentials, dao, refsProductImages, true);
            }
        }

        return changed;
    }

    private static boolean isShowProductImage(ProgressionDao dao) {
        return dao.getMobileConf().showProductImage;
    }

    /**
     * Stores the record's type and the type's dependencies before the record itself, so the saved
     * record never points to a type that is missing locally.
     */
    public static void saveTypedRecord(ProgressionDao dao, ProgressionPortType webService, Credentials credentials, TypedRecord typedRecord)
            throws ProgressionWebServiceFault {
        // On sauvegarde les types si besoin.
        saveType(dao, webService, credentials, typedRecord);

        dao.saveRecord(typedRecord);
    }

    /**
     * Does anything only when the record has a type ref whose record type is stored locally. A
     * type that is not stored yet is fetched, and then its missing option lists. For a Client, a
     * missing tax config and price list are fetched too; the price list arrives through
     * getRecords, so its prices are not loaded here.
     */
    public static void saveType(ProgressionDao dao, ProgressionPortType webService, Credentials credentials, TypedRecord typedRecord)
            throws ProgressionWebServiceFault {
        // On sauvegarde les types si besoin.
        if (typedRecord.getTypeRef() != null && dao.isRecordTypePersisted(typedRecord.getTypeRef().getType())) {
            ArrayOfRecordRef arrayRef = new ArrayOfRecordRef();

            boolean newType = false;
            if (!dao.isRecordExists(typedRecord.getTypeRef())) {
                newType = true;
                arrayRef.getRecordRef().add(typedRecord.getTypeRef());
            }
            if (!arrayRef.getRecordRef().isEmpty()) {
                getRecords(webService, credentials, dao, arrayRef, true);
            }

            arrayRef = new ArrayOfRecordRef();

            if (newType) {
                // Si on a un nouveau type, on charge les listes d'options manquantes.
                final cc.diffusion.progression.ws.mobile.base.Type recordType = (cc.diffusion.progression.ws.mobile.base.Type) dao.get(typedRecord.getTypeRef());

                if (recordType.getPropertyGroups() != null) {
                    for (Record propertyGroup : recordType.getPropertyGroups().getRecord()) {

                        PropertyGroup pg = (PropertyGroup) propertyGroup;

                        if (pg.getPropertyDefinitions() != null) {
                            for (Record propertyDefinition : pg.getPropertyDefinitions().getRecord()) {

                                PropertyDefinition pd = (PropertyDefinition) propertyDefinition;

                                if (pd.getOptionsListRef() != null) {
                                    if (!dao.isRecordExists(pd.getOptionsListRef())) {
                                        arrayRef.getRecordRef().add(pd.getOptionsListRef());
                                    }
                                }
                                if (pd.getLocalizableOptionsListRef() != null) {
                                    if (!dao.isRecordExists(pd.getLocalizableOptionsListRef())) {
                                        arrayRef.getRecordRef().add(pd.getLocalizableOptionsListRef());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (typedRecord instanceof Client) {
                final Client client = (Client) typedRecord;
                if (client.getTaxConfigRef() != null) {
                    if (dao.get(client.getTaxConfigRef()) == null) {
                        arrayRef.getRecordRef().add(client.getTaxConfigRef());
                    }
                }
                if (client.getProductPriceListRef() != null) {
                    if (dao.get(client.getProductPriceListRef()) == null) {
                        arrayRef.getRecordRef().add(client.getProductPriceListRef());
                    }
                }
            }

            if (!arrayRef.getRecordRef().isEmpty()) {
                getRecords(webService, credentials, dao, arrayRef, true);
            }
        }
    }

    private ProgressionDao getDAO() {
        // Every call goes through ProgressionDao.getInstance with this service as context.
        return ProgressionDao.getInstance(this);
    }

    @Override
    public void cancelNotification(NotificationMode notificationMode) {
        if (notificationMode == NotificationMode.OTHER) {
            tasksDeletedNotificationCount = 0;
        } else {
            newTasksNotificationCount = 0;
            notificationTxUid = null;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationMode == NotificationMode.NEW_TASK ? NOTIFICATION_ID_NEW_TASK : NOTIFICATION_ID_DELETE_TASK);
    }

    /**
     * Display a notification in the status bar, according to the type of the msg
     * (delete, insert)
     *
     * @param notificationMode notification mode
     */
    @Override
    public void notify(NotificationMode notificationMode, int count, boolean alert) {
        // Same as the four-argument notify with no task UID, which is only used when mode is
        // NEW_TASK and count is 1.
        notify(notificationMode, count, null, alert);
    }

    @Override
    public void notify(NotificationMode notificationMode, int count, final String txUid, boolean alert) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.appName);

        String idResource;

        // Create the message for the status bar notifications
        // Create the intent corresponding to a click on the notification
        Intent notificationIntent = null;
        String txGroupBy = getDAO().getMobileConf().txGroupBy;

        if (notificationMode == NotificationMode.NEW_TASK) {
            idResource = getString(R.string.notificationNewTask);
            // The localized template receives the count, so three new tasks produce the text with
            // 3 in it.
            idResource = String.format(idResource, count);
            if (count == 1) {
                notificationIntent = new Intent(this, TaskActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("txUID", txUid);
            } else {
                // The single-task target no longer applies once several tasks are waiting.
                notificationTxUid = null;
                notificationIntent = getNotificationIntent(txGroupBy);
            }
        } else {
            if (notificationMode != NotificationMode.OTHER) {
                return;
            }

            // Create the message for the status bar notifications
            idResource = String.format(getString(R.string.notificationDeleteTask), count);

            // Create the intent corresponding to a click on the notification
            notificationIntent = getNotificationIntent(txGroupBy);
        }

        // Restricts the intent to the app's own package.
        notificationIntent.setPackage("cc.diffusion.progression.android");

        String newChannelId = getClass().getSimpleName() + "-notify";

        if (alert) {
            newChannelId += "-alert";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(newChannelId, alert ? NotificationManager.IMPORTANCE_MAX : NotificationManager.IMPORTANCE_HIGH);
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for an equivalent
        // intent and replaces its extras, so tapping always opens the latest target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Create a corresponding notification
        notification = createNotification(title, idResource, pendingIntent, notificationMode, newChannelId);

        boolean isVibrateEnabled = Utils.getSharedPreferenceBoolean(this, ProgressionPreference.NOTIFICATION_VIBRATE, true);

        if (alert && isVibrateEnabled) {
            long[] vibrate = {100, 200, 100, 500};
            notification.vibrate = vibrate;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Notification sound = " + Utils.getSharedPreference(this, ProgressionPreference.NOTIFICATION_SOUND, null));
        }
        String notificationSound = Utils.getSharedPreference(this, ProgressionPreference.NOTIFICATION_SOUND, null);

        // A stored sound URI is used when present; otherwise the system default notification
        // sound.
        if (StringUtils.isNotEmpty(notificationSound)) {
            notification.sound = Uri.parse(notificationSound);
        } else {
            notification.defaults = Notification.DEFAULT_SOUND;
        }

        notification.ledARGB = 0xFF00853F;
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        // LED blinks 500 ms on and 500 ms off; the color is the fixed ARGB value set above.
        notification.ledOnMS = 500;
        notification.ledOffMS = 500;

        if (LOG.isDebugEnabled()) {
            LOG.debug("createNotification : " + notificationMode.toString() + " " + count);
        }

        try {
            // NEW_TASK uses ID 1 and OTHER uses ID 2, replacing any earlier notification of the
            // same kind; a failure to post is only logged.
            notificationManager.notify((notificationMode == NotificationMode.NEW_TASK) ? NOTIFICATION_ID_NEW_TASK : NOTIFICATION_ID_DELETE_TASK, notification);
        } catch (Exception e) {
            LOG.error("Unable to send notification", e);
        }
    }

    /**
     * Returns the stored notification sound as a URI, or null when none is set, in which case
     * createChannel leaves the default sound.
     */
    private Uri getSound() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Notification sound = " + Utils.getSharedPreference(this, ProgressionPreference.NOTIFICATION_SOUND, null));
        }

        String notificationSound = Utils.getSharedPreference(this, ProgressionPreference.NOTIFICATION_SOUND, null);

        if (StringUtils.isNotEmpty(notificationSound)) {
            return  Uri.parse(notificationSound);
        } else {
            return null;
        }
    }

    /**
     * In calendar mode, opens MainActivity. With a group-by setting, opens the grouped task list
     * with that key. Otherwise, opens the task list with closedTasks set to false.
     */
    protected Intent getNotificationIntent(String txGroupBy) {
        Intent notificationIntent;
        if (RecordsUtils.isTasksCalendarMode(this)) {
            notificationIntent = new Intent(this, MainActivity.class);
        } else {
            if (StringUtils.isNotEmpty(txGroupBy)) {
                notificationIntent = new Intent(this, TasksGroupByActivity.class);
                notificationIntent.putExtra("groupBy", txGroupBy);
            } else {
                notificationIntent = new Intent(this, TasksActivity.class);
                notificationIntent.putExtra("closedTasks", false);
            }
        }
        return notificationIntent;
    }

    private long getWaitTime() {
        // We make sure that the profile is loaded
        if (getDAO().getProfile(true) == null) {
            return 900000L;
        }

        // Get the parameters that define the interval (Active time, quiet time)
        Calendar calendarFrom = Utils.parseTime(getDAO().getMobileConf().syncActiveRangeStart,
                MobileSetting.SYNC_ACTIVE_RANGE_START.getDefaultValue());
        Calendar calendarTo = Utils.parseTime(getDAO().getMobileConf().syncActiveRangeEnd,
                MobileSetting.SYNC_ACTIVE_RANGE_END.getDefaultValue());

        // A range that crosses midnight, such as 22:00 to 06:00, has its end moved to the next day
        // so the range check still works.
        if (calendarFrom.compareTo(calendarTo) > 0) {
            calendarTo.add(Calendar.DATE, 1);
        }

        // Config values are in minutes: 5 gives 300000 ms; the active interval applies inside the
        // range and the quiet one outside it.
        long activeInterval = getDAO().getMobileConf().syncActiveInterval * 60000L;//ms
        long quietInterval = getDAO().getMobileConf().syncQuietInterval * 60000L;//ms

        if (Utils.isDateInRange(calendarFrom, calendarTo)) {
            // L'interval est actif
            return activeInterval;
        }
        // L'interval est inactif
        return quietInterval;
    }

    /**
     * True when any task UID attached to the command is in the error list; a command without task
     * UIDs never counts as related.
     */
    private boolean isRelatedTasksInError(CommandEntry commandEntry, List<String> tasksUidError) {
        if (commandEntry.getTasksUid() == null) {
            return false;
        }
        for (String uid : commandEntry.getTasksUid()) {
            if (tasksUidError.contains(uid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A sync thread that must be notified after being created
     */
    private final class SyncThread extends Thread {
        /**
         * Read at the start of each pass and set to false only after a pass that succeeds, so a
         * forced request survives a failed attempt.
         */
        public boolean force = false;
        /**
         * Once set, the loop exits at its next check; it is set when the thread finds it is no
         * longer the current sync thread or after a request-limit fault on a thread that is not
         * current.
         */
        public volatile boolean stopped = false;

        @Override
        public void run() {

            final ProgressionService service = ProgressionService.this;

            // make sure that the current user is logged in (this is the first check we make)
            Credentials credentials = getCurrentCredentials();
            // A missing session is only logged; the loop still runs and requests then go out with
            // a null session ID.
            if (credentials == null || GenericValidator.isBlankOrNull(credentials.getSessionID())) {
                LOG.warn("User not logged in, cannot start SyncThread.");
            }

            ArrayList<String> tasksUidError = new ArrayList<String>();

            LOG.info("SyncThread started !!");

            while (!stopped) {
                // A thread detached by stopSyncThread, or one replaced by a newer SyncThread, ends
                // here.
                if (syncThread == null || !getName().equals(syncThread.getName())) {
                    stopped = true;
                    LOG.warn("Stopping the sync thread: " + getName());
                    return;
                }

                boolean isNetwork = ProgressionActivity.isNetworkAvailable(service, false, R.string.noNetwork, null);
                if (isNetwork) {
                    sync(service, credentials, tasksUidError);
                } else {
                    SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);
                }

                // After a pass with network and no cancel, the thread skips waiting and loops at
                // once if stopped, if more commands for tasks not in error are queued, or if it
                // was detached; the check at the loop's top then exits the thread in the detached
                // cases.
                if (!canceled && isNetwork && (stopped || getDAO().hasNextCommandEntry(tasksUidError) || syncThread == null)) {
                    continue;
                }

                canceled = false;

                // The error list is emptied before sleeping, so the next pass retries the commands
                // of those tasks.
                tasksUidError.clear();

                SyncThread thread = syncThread;
                if (thread != null) {
                    synchronized (thread) {
                        try {
                            LOG.info("SyncThread wait!");
                            // The wait is skipped when wakeUpSync asked for a sync during the
                            // pass; the flag is cleared on both paths. Time-tick notifies do not
                            // set it and only wake a thread that is already waiting.
                            if (syncThread != null && !syncRequested) {
                                thread.wait();
                            }
                            syncRequested = false;
                            LOG.info("SyncThread wait! completed .. ");
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
            }

            LOG.info("SyncThread terminated: " + getName());
        }

        /**
         * Sends the outbox first, repeating while the DAO reports commands not tied to tasks in
         * error, and then runs doSync. It finally sets the connection status and broadcasts the
         * sync result. Invalid-session and request-limit faults end the pass here and are handled
         * at the bottom, as are other errors from doSync.
         */
        private void sync(ProgressionService service, Credentials credentials, ArrayList<String> tasksUidError) {
            try {
                // On va envoyé toutes les commandes automatiquement.
                while (getDAO().hasNextCommandEntry(tasksUidError)) {
                    List<CommandEntry> commands = getDAO().getCommandEntries(null, tasksUidError);
                    for (CommandEntry commandEntry : commands) {
                        if (stopped) {
                            break;
                        }

                        LOG.info("Processing command " + commandToJsonForLogging(commandEntry.getCommand()));

                        // Once a command for a task fails, later commands for the same task are
                        // skipped for the rest of this cycle, so they do not run after the one
                        // that failed.
                        if (isRelatedTasksInError(commandEntry, tasksUidError)) {
                            LOG.warn("Skipping command related tasksUidError");
                            continue;
                        }

                        try {
                            // A cancel seen here broadcasts a canceled sync with the error UIDs
                            // and returns before doSync.
                            if (canceled) {
                                LOG.info("sync canceled");
                                Intent i = new Intent();
                                i.setAction("android.intent.action.SYNC");
                                i.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
                                i.putExtra("canceled", true);
                                i.putExtra("errorsUid", tasksUidError);
                                sendBroadcast(i);
                                return;
                            }
                            credentials.setOutbox(getDAO().getCommandEntriesCount(null));
                            Intent[] intents = commandEntry.getCommand().execute(getDAO(), getWebService(), credentials);
                            LOG.info("Execute success : " + commandEntry.getCommand().getClass().getSimpleName());
                            if (intents != null) {
                                for (int i = 0; i < intents.length; i++) {
                                    sendBroadcast(intents[i]);
                                }
                            }
                            // The entry is removed only after it ran and its intents were
                            // broadcast.
                            getDAO().removeCommandEntry(commandEntry.getId());

                        } catch (ProgressionWebServiceFault e1) {
                            // Invalid-session and request-limit faults are rethrown to the outer
                            // handler; any other fault drops the command from the outbox after
                            // logging it.
                            if (e1.getFaultInfo().getType() == FaultType.INVALID_SESSION) {
                                SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_INVALID_SESSION);
                                throw e1;
                            } else if (e1.getFaultInfo().getType() == FaultType.REQUEST_LIMIT) {
                                throw e1;
                            } else {
                                SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_UNKNOWN);
                                LOG.warn("An unknown error occured running command " + commandEntry.getCommand().toString() + ": " + e1.getMessage(), e1);
                                getDAO().removeCommandEntry(commandEntry.getId());
                            }

                        } catch (Exception e2) {
                            // Other exceptions keep the command in the outbox with its error text,
                            // and put its task UIDs in the error list so the rest of this cycle
                            // skips them.
                            if (commandEntry.getTasksUid() != null) {
                                tasksUidError.addAll(commandEntry.getTasksUid());
                            }
                            commandEntry.setError(e2.toString() + " : " + e2.getMessage());
                            getDAO().saveCommandEntry(commandEntry);
                            String message = "An error occured during communication with the server " + e2.toString() + " : " + e2.getMessage() + " retry in "
                                    + (getWaitTime() / 1000) + " seconds";

                            SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_TASK_ERROR);

                            LOG.error(message, e2);
                        }
                    }
                }

                LOG.info("******  Starting " + (force ? "force " : "") + "synchronisation ...");

                doSync(force, tasksUidError);

                // The status is OK only when no task's commands failed during this pass.
                int connectionStatusId = tasksUidError.isEmpty() ? SyncStatus.CONNECTION_STATUS_OK : SyncStatus.CONNECTION_STATUS_TASK_ERROR;

                SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(connectionStatusId);

                Intent intentSync = new Intent("android.intent.action.SYNC");
                intentSync.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
                intentSync.putExtra("force", force);
                intentSync.putExtra("errorsUid", tasksUidError);
                if (canceled) {
                    LOG.info("sync canceled");
                    intentSync.putExtra("canceled", true);
                }

                // envoi le broadcast qu'une fois la synchronisation finie afin de
                // notifier la gui
                sendBroadcast(intentSync);

                if (force) {
                    LOG.info("******  forced sync completed");
                } else {
                    LOG.info("******  not forced sync completed");
                }

                // Cleared only here, so after a failed pass the next one is still forced.
                force = false;
            } catch (ProgressionWebServiceFault e) {
                if (e.getFaultInfo().getType() == FaultType.INVALID_SESSION) {
                    SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_INVALID_SESSION);
                    // Clears the session and logs out, which also stops this thread.
                    manageInvalidSession();
                } else if (e.getFaultInfo().getType() == FaultType.REQUEST_LIMIT) {
                    // si ce thread est toujours le thread de synchronisation courant
                    if (syncThread != null && getName().equals(syncThread.getName())) {
                        LOG.warn("A REQUEST_LIMIT error occured on the main thread " + getName() + ". The application should be restarted ...");
                        // on attend qu je sois notifié mais seulement x
                        // millisecondes
                        SyncThread thread = syncThread;
                        if (thread != null) {
                            synchronized (thread) {
                                try {
                                    LOG.info("SyncThread wait!");
                                    if (syncThread != null) {
                                        thread.wait(10000);
                                    }
                                } catch (InterruptedException e1) {
                                    // ignore
                                }
                            }
                        }
                    } else {
                        stopped = true;
                        LOG.warn("A REQUEST_LIMIT error occured. Stopping the current thread: " + getName());
                    }
                } else {
                    String message = "An unknown error occured during sync: " + e.getMessage() + " retry in " + (getWaitTime() / 1000) + " seconds";
                    LOG.error(message, e);
                    SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);

                    // Only forced passes broadcast the error text, so a sync the user started can
                    // show it.
                    if (force) {
                        Intent intentSync = new Intent("android.intent.action.SYNC");
                        intentSync.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
                        intentSync.putExtra("error", message);
                        intentSync.putExtra("errorsUid", tasksUidError);
                        sendBroadcast(intentSync);
                    }
                }
            } catch (Exception e) {
                String message = "An error occured during communication with the server " + (e) + " retry in " + (getWaitTime() / 1000) + " seconds";
                SyncStatus.getInstance(ProgressionService.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);

                LOG.error(message, e);

                if (force) {
                    Intent intentSync = new Intent("android.intent.action.SYNC");
                    intentSync.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
                    intentSync.putExtra("error", message);
                    intentSync.putExtra("errorsUid", tasksUidError);
                    sendBroadcast(intentSync);
                }

                // After an unexpected error the current thread waits up to 10 seconds before the
                // loop retries, unless notified earlier; with no current thread it stops.
                SyncThread thread = syncThread;
                if (thread != null) {
                    synchronized (thread) {
                        // on attend qu je sois notifié mais seulement x
                        // millisecondes
                        try {
                            LOG.info("SyncThread wait!");
                            thread.wait(10000);
                        } catch (InterruptedException e1) {
                            // ignore
                        }
                    }
                } else {
                    stopped = true;
                }
            }
        }
    }

    @Override
    public void manageInvalidSession() {
        LOG.warn("Invalid session exception caught. Clearing database !");
        // wipe out UID
        Utils.savePreference(this, ProgressionPreference.UID, null);

        // show error on login window
        Intent updateIntent = new Intent();
        updateIntent.setAction("cc.diffusion.progression.android.ACTION_LOGOUT");
        updateIntent.addCategory("cc.diffusion.progression.android.INVALID_SESSION");
        sendBroadcast(updateIntent);

        logout();
    }

    public class ProgressionServiceBinder extends Binder {
        /**
         * Returns the service as IProgressionService for clients bound through onBind.
         */
        IProgressionService getService() {
            return ProgressionService.this;
        }
    }

    @Override
    public String getNotificationTxUid() {
        // UID of the last task counted for the new-task notification, or null when several tasks
        // are waiting or after a reset.
        return notificationTxUid;
    }

    /**
     * Downloads print.html into the local static directory while StaticLineProcessor rewrites its
     * script paths and collects the script file names, then downloads each of those files into the
     * same directory.
     */
    private void getStaticOfflinePrintFiles(AsyncJob asyncJob) {
        asyncJob.showDialog("Init: Offline print files");
        List<String> filesToFetch = new ArrayList<>();
        StaticLineProcessor staticLineProcessor = new StaticLineProcessor(filesToFetch);

        Utils.getTextFileFromWeb(this, "print.html", "static/offlinePrint", Utils.getStaticDirectory(this), staticLineProcessor);

        if (!filesToFetch.isEmpty()) {
            for (String file : filesToFetch) {
                Utils.getTextFileFromWeb(this, file, "static/offlinePrint", Utils.getStaticDirectory(this), null);
            }
        }
    }

    private class StaticLineProcessor implements LineProcessor {

        List<String> filesToFetch;

        public StaticLineProcessor(List<String> filesToFetch) {
            this.filesToFetch = filesToFetch;
        }

        @Override
        public String processLine(String line) {
            if (line.indexOf("script") > -1) {
                if (line.indexOf("static/") > -1) {
                    line = line.replace("/static/offlinePrint/", "file://" + Utils.getStaticDirectoryName(ProgressionService.this));

                    if (line.indexOf("\"") > -1) {
                        String fileName = line.split("\"")[1];
                        if (fileName.indexOf('/') > -1) {
                            filesToFetch.add(fileName.substring(fileName.lastIndexOf('/') + 1));
                        } else {
                            filesToFetch.add(fileName);
                        }
                    }
                }
            }
            return line;
        }
    }

    /**
     * Icône différente si Android 5+ Mais pas le même effet si notification "NEW_TASK".
     */
    private int getNotificationIcon(NotificationMode notificationMode) {
        // From API 21 the silhouette icon is used for every mode; before that NEW_TASK uses its
        // own icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_silhouette : (notificationMode == NotificationMode.NEW_TASK ? R.drawable.icon_new : R.drawable.icon);
    }

    private Notification createNotification(String title, String content, PendingIntent pendingIntent, NotificationMode notificationMode, String channelId) {
        // From API 21 every posted notification of the app is cancelled first, with failures
        // ignored, so a new-task notification also clears a deletion one; the compat builder uses
        // the given channel. Before API 21 the platform builder is used without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LOG.info("createNotification : " +  channelId);

            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            } catch (Exception e) {
                // ignore error
            }

            return new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(getNotificationIcon(notificationMode))
                    .setColor(getResources().getColor(R.color.plive))
                    .setColor(getResources().getColor(R.color.plive))
                    .build();
        } else {
            return new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(getNotificationIcon(notificationMode))
                    .build();
        }
    }

    @Override
    public SearchRecordsResponse searchProducts(String searchText, ProductCategory category, RecordRef priceList, boolean barcodeScanning, SearchLimit limit)
            throws ProgressionWebServiceFault {
        SearchProductsRequest request = new SearchProductsRequest();
        request.setCredentials(getCurrentCredentials());
        request.setSearchText(searchText);

        if (category != null) {
            request.setProductCategoryId(category.getId());
        }
        if (priceList != null) {
            request.setProductPriceListId(priceList.getId());
        }

        request.setBarcodeScanning(barcodeScanning);
        request.setLimit(limit);
        request.setTimestamp(System.currentTimeMillis());

        ProgressionPortType webService = getWebService();
        SearchRecordsResponse response = webService.searchProducts(request);

        // save into local database
        getDAO().saveRecords(RecordType.PRODUCT, SyncMode.QUICK, response.getRecords().getRecord());

        // get missing products
        getMissingRelatedData(RecordType.PRODUCT);

        // done
        return response;
    }

    /**
     * Returns null when the stored value is absent or not a whole number; otherwise it returns the
     * stored millisecond time minus 5 minutes, so a stored 600000 gives 300000.
     */
    private Date getLastSyncFromPreference(ProgressionPreference key) {
        String lastSync = getDAO().getPreference(key, null);

        if (!GenericValidator.isLong(lastSync)) {
            return null;
        }

        long dateLastProductSync = Long.parseLong(lastSync);
        Calendar dateSave = Calendar.getInstance();
        dateSave.setTimeInMillis(dateLastProductSync);

        // To avoid some problems with the date, we remove minutes to the date.
        dateSave.add(Calendar.MINUTE, -5);
        return dateSave.getTime();
    }

    /**
     * Only PRODUCT does anything. It fetches missing products, related products, product types,
     * price lists, categories and tax configs, in that order. An empty list sends no request.
     */
    private void getMissingRelatedData(RecordType recordType) throws ProgressionWebServiceFault {
        switch (recordType) {
            case PRODUCT:
                getMissingRecords(getDAO().getMissingProducts());
                getMissingRecords(getDAO().getMissingRelatedProducts());
                getMissingRecords(getDAO().getMissingProductTypes());
                getMissingRecords(getDAO().getMissingProductPriceLists());
                getMissingRecords(getDAO().getMissingProductCategoriesInProducts());
                getMissingRecords(getDAO().getMissingTaxConfig());
                break;
            default:
                break;
        }
    }

    /**
     * Debug logging is wanted when the server is not the production one or the server reports
     * debug mode. When that matches the stored LOG_DEBUG value nothing changes. A missing
     * preference parses as false, so on production with no server flag nothing is reconfigured.
     */
    private void reconfigureLogLevel(boolean isDebugModeActive) {
        boolean isLogDebug = Boolean.parseBoolean(Utils.getPreference(this, ProgressionPreference.LOG_DEBUG));

        if (!((Progression) getApplication()).isProductionServer() || isDebugModeActive) {
            isDebugModeActive = true;
        } else {
            isDebugModeActive = false;
        }

        // Negating both sides does not change the comparison; it is true exactly when the stored
        // and wanted levels agree.
        if (!isLogDebug == !isDebugModeActive) {
            // no change, keep going
            return;
        }

        LOG.info("New log level : " + (isDebugModeActive ? "DEBUG" : "INFO"));

        Utils.savePreference(ProgressionService.this, ProgressionPreference.LOG_DEBUG, String.valueOf(isDebugModeActive));

        ((Progression) getApplication()).reconfigureLog();
    }

    /**
     * Builds login credentials from the command's username and password, the device ID "Android",
     * the client version and the stored Firebase registration token; no session ID is set.
     */
    private Credentials getCredentialsFromLoginCommand(LoginCommand command) {
        Credentials credentials = new Credentials();
        credentials.setUsername(command.getUsername());
        credentials.setPassword(command.getPassword());
        credentials.setDeviceID("Android");
        credentials.setClientVersion(Utils.getClientVersion(ProgressionService.this));
        credentials.setFirebaseRegistrationToken(getDAO().getPreference(ProgressionPreference.FIREBASE_REGISTRATION_TOKEN, null));

        if (LOG.isDebugEnabled()) {
            LOG.debug(credentials.getClientVersion());
        }

        return credentials;
    }

}
