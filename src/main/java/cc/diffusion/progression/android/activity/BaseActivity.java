/*
 * Base activity holding what its subclasses share: onCreate gets the ProgressionDao singleton and
 * its mobile configuration. The activity also keeps a progress dialog that worker code can close
 * through dismissProgressDialog. It opens the chosen task list, runs the change-password dialog
 * through the progression service, and offers reflection-based string lookup and error dialogs.
 * changePassword reads progressionServiceConnection, which this class never assigns, so it must be
 * set before that call.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.tasks.TasksActivity;
import cc.diffusion.progression.android.activity.tasks.TasksCalendarActivity;
import cc.diffusion.progression.android.activity.tasks.TasksGroupByActivity;
import cc.diffusion.progression.android.command.mobile.ChangePasswordCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.IProgressionService;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BaseActivity extends AppCompatActivity {
	private static final Logger LOG = Logger.getLogger(BaseActivity.class);

	/**
	 * Set in onCreate; null before that.
	 */
	protected ProgressionDao dao;
	/**
	 * Read once at creation; openTasksList asks the dao for the configuration again instead of
	 * using this copy.
	 */
	public MobileConf mobileConf;
	protected ProgressionServiceConnection progressionServiceConnection;

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	/**
	 * Shared with worker code: set through setProgressDialog, then cleared by
	 * dismissProgressDialog.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.dao = ProgressionDao.getInstance(BaseActivity.this);
		this.mobileConf = this.dao.getMobileConf();

	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
	/**
	 * Returns null instead of throwing when no R.string field has this name or reading it fails.
	 */
	public String getString(String id) {
		try {
			return getStringOrThrow(id);
		} catch (Exception e) {
			return null;
		}
	}
	
	// Looks up a string resource by the name of its R.string field
	protected String getStringOrThrow(String id) throws NoSuchFieldException, IllegalAccessException {
		// R.string fields are static, so getInt takes no instance; an unknown name throws
		// NoSuchFieldException.
		int constantId = R.string.class.getField(id).getInt(null);
		return getString(constantId);
	}

	/**
	 * Can be called from a worker thread because the dismissal is posted to the UI thread. The
	 * field is nulled afterwards, so a second call does nothing.
	 */
	public void dismissProgressDialog() {
		LOG.debug("dismissProgressDialog");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (BaseActivity.this.progressDialog != null) {
						BaseActivity.this.progressDialog.dismiss();
						BaseActivity.this.progressDialog = null;
					}
				} catch (Exception e) {
					LOG.warn("Problem dismissing progress dialog", e);
				}
			}
		});
	}

	/**
	 * With keepOldActivity, the last saved task-list class is reused; a blank or unloadable name
	 * falls back to the rules below. In calendar mode, noResult gives TasksActivity, otherwise
	 * TasksCalendarActivity. Outside calendar mode, a configured group-by gives
	 * TasksGroupByActivity, else TasksActivity. The chosen class is saved every time, for later
	 * reuse.
	 */
	protected void openTasksList(boolean keepOldActivity, boolean noResult) {
		String groupByStr = this.dao.getMobileConf().txGroupBy;
		Class clazz = null;
		if(keepOldActivity) {
			String lastClassUsed = ProgressionDao.getInstance(this).getPreference(ProgressionPreference.LAST_TASK_LIST_CLASS_USED, null);
			if(StringUtils.isNotBlank(lastClassUsed)) {
				try {
					clazz = Class.forName(lastClassUsed);
				} catch (ClassNotFoundException e) {
					LOG.error("Unable to find class : "+lastClassUsed);
				}
			}
		}
		if (clazz == null) {
			if(RecordsUtils.isTasksCalendarMode(this)) {
				if(noResult) {
					clazz = TasksActivity.class;
				} else {
					clazz = TasksCalendarActivity.class;
				}
			} else if (StringUtils.isNotEmpty(groupByStr)) {
				clazz = TasksGroupByActivity.class;
			} else {
				clazz = TasksActivity.class;
			}
		}
		Intent intent = new Intent(this, clazz);
		intent.putExtra("groupBy", groupByStr);
		intent.putExtra("noRv", noResult);
		// CLEAR_TOP removes any activities above an existing instance of the target instead of
		// stacking a new copy on top.
		if(keepOldActivity) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		intent.putExtra("closedTasks", false);
		ProgressionDao.getInstance(this).savePreference(ProgressionPreference.LAST_TASK_LIST_CLASS_USED, clazz.getName());
		startActivity(intent);
	}

	/**
	 * Returns without a dialog when there is no network. From LoginActivity the dialog cannot be
	 * cancelled by back press, and the cancel button logs out.
	 */
	public void changePassword(Runnable callback) {
		final IProgressionService progressionService = this.progressionServiceConnection.getProgressionService();
		if(!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
			return;
		}
		final boolean isLoginActivity = this instanceof LoginActivity;
		final Dialog inputDialog = new Dialog(this, R.style.dialogWithTitle);
		inputDialog.setTitle(R.string.changePassword);
		inputDialog.setContentView(R.layout.change_password_box);
		inputDialog.setCancelable(!isLoginActivity);
		inputDialog.show();
		// declare views
		final EditText actualPassword = inputDialog.findViewById(R.id.actualPassword);
		final EditText newPassword = inputDialog.findViewById(R.id.newPassword);
		final EditText confirmPassword = inputDialog.findViewById(R.id.confirmPassword);
		final TextView actualPasswordErrorLabel = inputDialog.findViewById(R.id.actualPasswordError);
		final TextView newPasswordErrorLabel = inputDialog.findViewById(R.id.newPasswordError);
		final TextView confirmPasswordErrorLabel = inputDialog.findViewById(R.id.confirmPasswordError);
		// set listeners
		Button cancelButton = inputDialog.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputDialog.dismiss();
				if (isLoginActivity) {
					progressionService.logout();
				}
			}
		});
		Button saveButton = inputDialog.findViewById(R.id.saveButton);
		saveButton.setText(R.string.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickBt) {
				// Built from the confirm field before validation, but sent only when the new and
				// confirm fields match, so it carries the new password.
				final ChangePasswordCommand cmd = new ChangePasswordCommand(confirmPassword.getText().toString(), actualPassword.getText().toString());
				actualPasswordErrorLabel.setVisibility(View.GONE);
				newPasswordErrorLabel.setVisibility(View.GONE);
				confirmPasswordErrorLabel.setVisibility(View.GONE);
				// Checks every field rather than stopping at the first empty one, so all empty
				// fields are flagged together.
				boolean allFieldAreFilled = validateEmptyFields(Arrays.asList(actualPassword, newPassword, confirmPassword), Arrays.asList(actualPasswordErrorLabel, newPasswordErrorLabel,confirmPasswordErrorLabel));
				if(allFieldAreFilled) {
					if(!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
						confirmPasswordErrorLabel.setVisibility(View.VISIBLE);
						confirmPasswordErrorLabel.setText(R.string.matchPassword);
					} else {
						// Stored with setProgressDialog so that dismissProgressDialog can close it
						// from the worker.
						final ProgressDialog dialog = ProgressDialog.show(BaseActivity.this, "", getString(R.string.changingPasswordInProgress), true, true);
						setProgressDialog(dialog);
						Utils.run(new Runnable() {
							@Override
							public void run() {
								try {
									progressionService.runCommand(cmd);
									dismissProgressDialog();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											inputDialog.dismiss();
											Toast.makeText(BaseActivity.this, R.string.successPassword, Toast.LENGTH_LONG).show();
											if (callback != null) {
												callback.run();
											}
										}
									});
								} catch (final Exception ex) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The text before the first ':' names the error. For
											// example, "InvalidNewPasswordException: too short"
											// shows " too short", with its leading space, under
											// the new password. InvalidPasswordException and
											// unknown types are looked up as string resources of
											// that name. If no message results, a generic error
											// dialog is shown instead.
											String errorMessage = null;
											if (StringUtils.isNotEmpty(ex.getMessage())) {
												String[] string = StringUtils.split(ex.getMessage(), ':');
												String type = string[0].trim();
												TextView labelError = null;
												switch (type) {
													case "InvalidPasswordException":
														labelError = actualPasswordErrorLabel;
														errorMessage = getString(type);
														break;
													case "InvalidNewPasswordException":
														labelError = newPasswordErrorLabel;
														errorMessage = string.length > 1 ? string[1] : null;
														break;
													default:
														errorMessage = getString(type);
														labelError = newPasswordErrorLabel;
														break;
												}
												if (errorMessage != null) {
													labelError.setVisibility(View.VISIBLE);
													labelError.setText(errorMessage);
												}
											}
											dismissProgressDialog();
											LOG.error("Error changing password", ex);
											if (errorMessage == null) {
												showErrorDialog(R.string.errorWebService);
											}
										}
									});
								}
							}
						});

					}
				}
			}
		});
	}

	protected void showErrorDialog(int message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
		alert.setCancelable(true);
		alert.setMessage(message);
		alert.show();
	}

	/**
	 * The two lists are matched by index, so errorLabels must be at least as long as textViews.
	 */
	private boolean validateEmptyFields(List<EditText> textViews, List<TextView> errorLabels) {
		boolean validationOk = true;
		for (int i = 0; i < textViews.size(); i++) {
			EditText editText = textViews.get(i);
			if (editText.getText().toString().isEmpty()) {
				TextView errorLabel = errorLabels.get(i);
				errorLabel.setVisibility(View.VISIBLE);
				errorLabel.setText(R.string.emptyFieldWarning);
				validationOk = false;
			}
		}
		return validationOk;
	}

	/**
	 * True when at least one installed activity can handle the intent.
	 */
	protected boolean isIntentSupported(Intent pSampleIntent) {
		PackageManager manager = getPackageManager();

		List<ResolveInfo> infos = manager.queryIntentActivities(pSampleIntent, 0);

		if (infos == null || infos.size() <= 0) {
			return false;
		} else {
			return true;
		}
	}
}
