package cc.diffusion.progression.android.utils.mandatory;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import cc.diffusion.progression.android.dialog.OkayDialogListener;
import cc.diffusion.progression.android.dialog.RequestLocationDialog;
import cc.diffusion.progression.android.dialog.ResultDialogListener;
import cc.diffusion.progression.android.dialog.WaitForGeolocationPointDialog;
import cc.diffusion.progression.android.utils.LocationPermission;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Process-wide singleton that holds workflow progress until a recent geolocation point exists. The
 * last point and the cancellation reason live in LiveData shared by every caller.
 */
public class MandatoryGeoPointHandler {

	// Certifies that the Geopoint will be valid for 20 seconds
	private static final long EXPIRATION = 20 * 1000;

	private static MandatoryGeoPointHandler instance;

	private final MutableLiveData<Location> preciseLocation = new MutableLiveData<>();
	private final MutableLiveData<String> cancellationReason = new MutableLiveData<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private MandatoryGeoPointHandler() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MandatoryGeoPointHandler getInstance() {
		if (instance == null) {
			instance = new MandatoryGeoPointHandler();
		}
		return instance;
	}


	/**
	 * If the location is mandatory for the following steps it shows the dialogs to get the coordinates
	 *
	 * @param activity         context
	 * @param nextWorkflowStep next step
	 * @param nextTaskType     next task type
	 * @param locationListener observer for location (we must be registered to lifecycleOwner so that AppCompatActivity->onStop can unsubscribe from LiveData)
	 * @param cancelListener   observer for cancellation (we must be registered to lifecycleOwner so that AppCompatActivity->onStop can unsubscribe from LiveData)
	 * @return true if we need to continue the progress
	 *
	 *
	 * @see MandatoryGeoPointHandler#shouldContinueProgress(AppCompatActivity, WorkflowStep, List, Map, Observer, Observer)
	 */
	public boolean shouldContinueProgress(@NonNull final AppCompatActivity activity,
									  @NonNull final WorkflowStep nextWorkflowStep,
									  @NonNull final TaskType nextTaskType,
									  @NonNull final Observer<Location> locationListener,
									  @NonNull final Observer<String> cancelListener) {
		// Dialogs are shown only when the next step requires a point for this task type.
		return !isMandatoryForStep(nextWorkflowStep, nextTaskType)
				|| internalShouldContinueProgress(activity, locationListener, cancelListener);
	}

	/**
	 * If the location is mandatory for the following steps it shows the dialogs to get the coordinates
	 *
	 * @param activity         context
	 * @param nextWorkflowStep next step
	 * @param currentTasks	   the current tasks
	 * @param taskTypes        a map of {@link TaskType}s for the current tasks
	 * @param locationListener observer for location (we must be registered to lifecycleOwner so that AppCompatActivity->onStop can unsubscribe from LiveData)
	 * @param cancelListener   observer for cancellation (we must be registered to lifecycleOwner so that AppCompatActivity->onStop can unsubscribe from LiveData)
	 * @return true if we can continue the progress
	 *
	 *
	 * @see MandatoryGeoPointHandler#shouldContinueProgress(AppCompatActivity, WorkflowStep, TaskType, Observer, Observer)
	 */
	public boolean shouldContinueProgress(@NonNull final AppCompatActivity activity,
									  @NonNull final WorkflowStep nextWorkflowStep,
									  @NonNull final List<Task> currentTasks,
									  @NonNull final Map<RecordRef, TaskType> taskTypes,
									  @NonNull final Observer<Location> locationListener,
									  @NonNull final Observer<String> cancelListener) {
		// One task whose type requires a point is enough to prompt.
		return !isMandatoryForAtLeastOneStep(nextWorkflowStep, currentTasks, taskTypes)
				|| internalShouldContinueProgress(activity, locationListener, cancelListener);
	}


	private boolean internalShouldContinueProgress(@NonNull final AppCompatActivity activity,
											   @NonNull final Observer<Location> locationListener,
											   @NonNull final Observer<String> cancelListener) {
		// Nothing in this class clears this value. Once the user continues without location, every
		// later check passes for the life of the singleton.
		boolean isUserFinished = Objects.equals(cancellationReason.getValue(), CancellationReason.USER_CONTINUE_WITHOUT_LOCATION);

		// A point younger than 20 s, or that earlier choice, lets progress continue immediately.
		// Otherwise this returns false and the outcome arrives later through the observers.
		if (isLocationExpired() && !isUserFinished) {
			// Subscribing and showing the dialog are both posted to the main looper, which runs
			// them in order. The observers are therefore attached before the dialog can deliver a
			// result.
			subscribeToLiveData(activity, locationListener, cancelListener);
			if (LocationPermission.hasLocationPermission(activity)){
				//show the GPS acquestion dialog
				showWaitForGeolocationPointActivity(activity);
			}else {
				//show the Dialog to ask for location permission
				showRequestLocationDialog(activity);
			}

			return false;
		}
		return true;
	}


	private boolean isMandatoryForAtLeastOneStep(@NonNull final WorkflowStep nextWorkflowStep,
											@NonNull final List<Task> currentTasks,
											@NonNull final Map<RecordRef, TaskType> taskTypes) {

		// If the location is mandatory only for one task tx for the next steps it needs to show the dialog
		for (Task task: currentTasks) {
			if(isMandatoryForStep(nextWorkflowStep, taskTypes.get(task.getTypeRef()))) {
				return true;
			}
		}
		return false;
	}






	/**
	 * If the geopoint is mandatory for the next workflow step return true
	 */
	private boolean isMandatoryForStep(@NonNull final WorkflowStep nextWfStep, @NonNull final TaskType taskType) {
		// Looks up the geolocation property configuration by its reserved name.
		PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(
				RecordsUtils.getPropertyConfigurations(taskType),
				"__GEOLOCATION_POINT__");

		// Mandatory only when the next step's logic id appears in mandatoryInLogicIds.
		if (propertyConfiguration != null && propertyConfiguration.getMandatoryInLogicIds() != null) {
			List<Integer> labels = propertyConfiguration.getMandatoryInLogicIds().getValue();
			return labels.contains(nextWfStep.getLogicId());
		}

		List<String> emptylabels = new ArrayList<>();
		return emptylabels.contains(nextWfStep.getLogicId());
	}


	/**
	 * return true if location is expired and we need to show the GPS dialog
	 */
	private boolean isLocationExpired() {
		// Having no point yet counts as expired.
		if(preciseLocation.getValue() == null){
			return true;
		}
		long timeOfLocation = preciseLocation.getValue().getDatetime().getTime();
		// Measured from the point's own datetime. A point taken 25 000 ms ago is expired (25 000 >
		// 20 000), while one taken 15 000 ms ago is still valid.
		return (new Date().getTime() - timeOfLocation) > EXPIRATION;
	}

	/**
	 * Shows the dialog to enable the GPS
	 */
	private void showWaitForGeolocationPointActivity(@NonNull final AppCompatActivity activity) {
		// Dialog work is posted to the main looper so this method can be called from any thread.
		mainHandler.post(() -> {
			ComponentDialog dialog = new WaitForGeolocationPointDialog(activity, new ResultDialogListener<Location>() {
				@Override
				public void onResult(@NonNull final Location location) {
					// postValue delivers on the main thread. A check made within 20 s of this
					// point then passes.
					preciseLocation.postValue(location);
				}

				@Override
				public void onCancel() {
					cancellationReason.postValue(CancellationReason.USER_CONTINUE_WITHOUT_LOCATION);
				}

				@Override
				public void onStop() {
					unsubscribeFromLiveData(activity);
				}
			});

			// handle back navigation
			dialog.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					// Back is recorded as USER_CANCELLED. Unlike continuing without location, this
					// does not stop later prompts.
					cancellationReason.postValue(CancellationReason.USER_CANCELLED);
					// Guards against dismissing a dialog that is already closed.
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		});
	}

	/**
	 * Shows the dialog to enable the location permission
	 */
	private void showRequestLocationDialog(@NonNull final AppCompatActivity activity) {
		mainHandler.post(() -> {
			new RequestLocationDialog(activity, new OkayDialogListener() {
				@Override
				public void onCancel() {
					// Refusing permission is recorded but does not stop the next prompt.
					cancellationReason.postValue(CancellationReason.USER_REFUSED_PERMISSION);
				}

				@Override
				public void onStop() {
					unsubscribeFromLiveData(activity);
				}
			}).show();
		});
	}


	/**
	 * observe must run on the main thread. Observers are bound to the activity lifecycle, and
	 * LiveData replays the latest value to each new observer. A stale point or reason can
	 * therefore be delivered right after subscribing.
	 */
	private void subscribeToLiveData(@NonNull final AppCompatActivity activity,
									 @NonNull final Observer<Location> locationObserver,
									 @NonNull final Observer<String> cancelObserver) {
		mainHandler.post(() -> {
			preciseLocation.observe(activity, locationObserver);
			cancellationReason.observe(activity, cancelObserver);
		});
	}

	/**
	 * Removes every observer owned by this activity on both LiveData objects, including ones added
	 * elsewhere with the same owner.
	 */
	private void unsubscribeFromLiveData(@NonNull final AppCompatActivity activity) {
		mainHandler.post(() -> {
			preciseLocation.removeObservers(activity);
			cancellationReason.removeObservers(activity);
		});
	}
}
