package cc.diffusion.progression.android.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.BaseActivity;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Drives the activity's shared progress dialog for one load and carries its cancel, finish and
 * error state for the callback.
 */
public class AsyncJob {

    private static final Logger   LOG = Logger.getLogger(AsyncJob.class);

    private BaseActivity          activity;
    private String                message;
    private String                error;
    private boolean               finish;
    private volatile boolean      cancel;
    private boolean               cancelable;
    private AlertDialog           cancelConfirmDialog;
    private AsyncJobCallback  callback;
    private RecordType            recordType;
    private long                  startTime;
    private Map<String, Object>   extraData;

    public static NumberFormat NF  = NumberFormat.getInstance();

    private AsyncJob(BaseActivity activity, boolean cancelable, AsyncJobCallback callback) {
        super();
        this.activity = activity;
        this.callback = callback;
        this.cancelable = cancelable;
        this.extraData = new HashMap<String, Object>();
    }

    /**
     * A null callback is allowed; finalize then only closes the dialog and shows any error.
     */
    public static AsyncJob create(BaseActivity activity, boolean cancelable, AsyncJobCallback callback) {
        return new AsyncJob(activity, cancelable, callback);
    }

    /**
     * The cancel button is added only when the dialog is created, so this can only hide it
     * afterwards.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.getProgressDialog() != null) {
                    activity.getProgressDialog().getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean success) {
        this.finish = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String reason) {
        this.error = reason;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public Object getExtraData(String key) {
        return extraData.get(key);
    }

    public void putExtraData(String key, Object value) {
        extraData.put(key, value);
    }

    /**
     * A null message falls back to the generic loading text.
     */
    public void showDialog(String newMessage) {
        message = newMessage == null ? this.activity.getString(R.string.loading) : newMessage;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // noinspection ConstantConditions
                if (activity.getProgressDialog() == null) {
                    activity.setProgressDialog(new ProgressDialog(activity));
                    activity.getProgressDialog().setIndeterminate(true);
                    activity.getProgressDialog().setCancelable(false);
                    activity.getProgressDialog().setMessage(message);
                    if (AsyncJob.this.cancelable) {
                        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirm dialog is built once and reused on later cancel
                                // clicks.
                                if (cancelConfirmDialog == null) {
                                    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel only sets a flag; the loading work must poll
                                            // isCancel to stop.
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                AsyncJob.this.cancel = true;
                                                activity.dismissProgressDialog();
                                            }
                                            else if (activity.getProgressDialog() != null) {
                                                activity.getProgressDialog().show();
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setMessage(R.string.confirmCancel);
                                    builder.setPositiveButton(R.string.yes, confirmListener);
                                    builder.setNegativeButton(R.string.no, confirmListener);
                                    cancelConfirmDialog = builder.create();
                                }

                                cancelConfirmDialog.show();
                            }
                        };
                        activity.getProgressDialog().setButton(DialogInterface.BUTTON_NEGATIVE,
                            activity.getString(R.string.cancel), cancelListener);
                    }
                    try {
                        activity.getProgressDialog().show();
                    }
                    catch (Exception e) {
                        LOG.error("Unable to display progress dialog", e);
                    }
                }

                // The progress dialog is not re-shown while the cancel confirmation is open, which
                // keeps it in front.
                if (!activity.getProgressDialog().isShowing()
                    && (cancelConfirmDialog == null || !cancelConfirmDialog.isShowing())) {
                    AsyncJob.LOG.debug("activity.getProgressDialog().show();");
                    try {
                        activity.getProgressDialog().show();
                    }
                    catch (Exception e) {
                        AsyncJob.LOG.error("problem showing dialog", e);
                    }
                }

                activity.getProgressDialog().setMessage(message);
            }
        });
    }

    /**
     * Restarts the time estimate, so call this before updateProgress, which reads recordType.
     */
    public void changeRecordType(final RecordType recordType) {
        this.recordType = recordType;
        this.startTime = System.currentTimeMillis();
        updateProgress(0, 0);
    }

    public void updateProgress(final long progress, final long total) {
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.syncInProgress));
        sb.append('\n');
        sb.append(recordType.toString());
        // A progress of zero shows only the type, which also avoids dividing by zero.
        if (progress > 0) {
            long elapsed = System.currentTimeMillis() - startTime;
            // Integer division: 10000 ms elapsed at 40 of 100 gives 250 * 60 = 15000 ms, shown as
            // "0:00:15"; under 1 ms per item the estimate is 0.
            long remaining = ((elapsed / progress) * (total - progress));
            sb.append(' ').append(NF.format(progress)).append(" / ").append(NF.format(total)).append('\n');
            sb.append(DurationFormatUtils.formatDuration(remaining, "H:mm:ss"))
                .append(' ')
                .append(activity.getString(R.string.remaining));
        }

        showDialog(sb.toString());
        // log on a single line
        LOG.info(sb.toString().replaceAll("\\n", " - "));
    }

    /**
     * This has two parameters, so it overloads rather than overrides Object.finalize and is never
     * called by the garbage collector.
     */
    public void finalize(String newMessage, final String failReason) {
        // The fields are set before the UI work is queued, so isFinish is true before the callback
        // runs.
        message = newMessage;
        this.error = failReason;
        this.finish = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgressDialog();
                if (!GenericValidator.isBlankOrNull(failReason)) {
                    Toast.makeText(activity, "ERROR: " + failReason, Toast.LENGTH_LONG).show();
                }
                if (callback != null) {
                    callback.execute(AsyncJob.this, GenericValidator.isBlankOrNull(failReason));
                }
            }
        });
    }

}
