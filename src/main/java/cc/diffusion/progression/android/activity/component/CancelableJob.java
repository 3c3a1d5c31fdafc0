/*
 * Runs a Job off the UI thread behind an indeterminate progress dialog. The dialog's Cancel button
 * only sets a volatile flag, which the job sees by calling isCancel. start shows the dialog on the
 * UI thread and hands the job to Utils.run. On success the activity's progress dialog is dismissed
 * and the Callback is posted to the UI thread, even if the job was cancelled. If the job throws,
 * the activity reports the exception and the callback is skipped. The data map lets the job hand
 * values to the callback through the same instance.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CancelableJob {

	private final static Logger LOG = Logger.getLogger(CancelableJob.class);
	private ProgressionActivity activity;
	private CancelableJob.Job job;
	private CancelableJob.Callback callback;
	/**
	 * volatile so that a cancel set from the dialog button on the UI thread is seen by the worker
	 * thread running the job.
	 */
	private volatile boolean cancel;
	private Map<String, Object> data;

	public static abstract class Job {
		public abstract void run(CancelableJob cancel) throws Exception;
	}

	public static abstract class Callback {
		public abstract void run(CancelableJob cancel);
	}

	private CancelableJob(ProgressionActivity activity, CancelableJob.Job job,
			CancelableJob.Callback callback) {
		this.activity = activity;
		this.job = job;
		this.callback = callback;
		this.data = new HashMap<String, Object>();
	}

	public static CancelableJob create(ProgressionActivity activity,
			CancelableJob.Job job, CancelableJob.Callback callback) {
		return new CancelableJob(activity, job, callback);
	}

	public void cancel() {
		cancel = true;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void putData(String key, Object data) {
		this.data.put(key, data);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public void start() {
		// The dialog is shown through runOnUiThread and the job is started right after, so the job
		// may begin before the dialog is visible.
		showDialog();
		Utils.run(new Runnable() {
			public void run() {
				try {
					job.run(CancelableJob.this);
					activity.dismissProgressDialog();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							callback.run(CancelableJob.this);
						}
					});
				} catch (Exception e) {
					// On failure the callback is skipped, and this path does not dismiss the
					// progress dialog itself.
					activity.displayRemoteSearchException(e);
				}
			}
		});
	}

	private void showDialog() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Any dialog the activity already holds is dismissed and replaced, so the activity
				// tracks only the newest job's dialog.
				if (activity.getProgressDialog() != null) {
					activity.dismissProgressDialog();
				}

				final ProgressDialog progressDialog = new ProgressDialog(
						activity);
				activity.setProgressDialog(progressDialog);
				progressDialog.setIndeterminate(true);
				// Back presses and outside taps cannot close the dialog; only the negative button
				// cancels, by setting the flag and dismissing.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(activity
						.getString(R.string.pleaseWait));
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancel();
						dialog.dismiss();
					}
				};
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						activity.getString(R.string.cancel), listener);
				try {
					progressDialog.show();
				} catch (Exception e) {
					LOG.error("Unable to show dialog", e);
				}
			}
		});
	}

}
