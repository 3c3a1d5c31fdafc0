/*
 * Shows a modal form for editing one day break and hands the outcome to the caller's callback.
 * show loads the stored break for the person and date through DayBreakService, falling back to the
 * given default, then binds a BreakFormViewModel and BreakFormController to the inflated layout.
 * The confirm button is enabled only while the network is connected and the break is not locked.
 * Confirm saves through the same service only when the form is dirty, then passes the saved break
 * or null to the callback; back passes null. The dialog field lets a second show call return early
 * while a dialog is still visible.
 */
package cc.diffusion.progression.android.dialog;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.controller.breakform.BreakFormController;
import cc.diffusion.progression.android.service.connectivity.NetworkState;
import cc.diffusion.progression.android.service.connectivity.NetworkStateService;
import cc.diffusion.progression.android.service.connectivity.NetworkStateServiceImpl;
import cc.diffusion.progression.android.service.dayBreak.DayBreakService;
import cc.diffusion.progression.android.utils.MergedLiveData;
import cc.diffusion.progression.android.viewmodel.BreakFormViewModel;
import cc.diffusion.progression.ws.mobile.daybreak.DayBreak;

import java.util.function.Consumer;

public class BreakFormDialogHelper {
    private final DayBreakService dayBreakService;
    private final MutableLiveData<Exception> errorLiveData = new MutableLiveData<>();
    private AlertDialog dialog;

    public BreakFormDialogHelper(DayBreakService dayBreakService) {
        this.dayBreakService = dayBreakService;
    }

    public void show(AppCompatActivity activity, DayBreak defaultDayBreak, Consumer<DayBreak> callback) {
        // Returns early so a second call while the dialog is on screen does not stack another
        // dialog, and the callback of the first call stays the only one wired.
        if (this.dialog != null && this.dialog.isShowing()) {
            return;
        }

        // No unit is passed. When the service returns empty, for example because the module is not
        // installed, the caller's default break is edited instead.
        DayBreak dayBreak = dayBreakService.fetchDayBreak( defaultDayBreak.getHumanResourceId(), defaultDayBreak.getDate(),  null).orElse(defaultDayBreak);

        final DirtyAware dirtyAware = new DirtyAwareImpl();
        // A break with no positive id has never been saved, so it starts dirty; confirming an
        // untouched new break therefore still creates it on the server.
        if (dayBreak.getId() == null || dayBreak.getId() <= 0) {
            dirtyAware.setDirty(true);
        }
        var inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.break_form_dialog, null);
        var dayBreakViewModel = new BreakFormViewModel(dayBreakService, dayBreak);
        NetworkStateService networkService = new NetworkStateServiceImpl(activity);
        BreakFormController controller = new BreakFormController(activity, dirtyAware);
        controller.initBreakForm(view, dayBreakViewModel);

        Button btnBack = view.findViewById(R.id.btn_back);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);

        // Observed with the activity as lifecycle owner, so updates stop with it. Example:
        // connected but locked gives false, so confirm is disabled and drawn at half opacity.
        getButtonConfirmEnabledLiveData(networkService.getNetworkStateLiveData(), dayBreakViewModel.getIsLocked())
                .observe(
                        activity,
                        enabled -> {
                            btnConfirm.setEnabled(enabled);
                            btnConfirm.setAlpha(enabled ? 1f : 0.5f);
                        });

        // Back reports null, the same value a confirm without changes or a failed save reports, so
        // the callback cannot tell these cases apart.
        btnBack.setOnClickListener(clickedView -> {
            callback.accept(null);
            this.dismissDialog();
        });
        btnConfirm.setOnClickListener(clickedView -> {
            DayBreak db = null;
            // Only a dirty form is saved; an empty result from the service, such as a failed or
            // skipped save, becomes null for the callback.
            if (dirtyAware.isDirty()) {
                db = dayBreakService.saveDayBreak(dayBreakViewModel.getDayBreak(), null).orElse(null);

            }
            callback.accept(db);
            dismissDialog();
        });

        var builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // No cancel listener is set, so closing the dialog by tapping outside or pressing back
        // never calls the callback.
        builder.setCancelable(true);
        this.dialog = builder.create();
        this.dialog.show();
    }

    public void dismissDialog() {

        if (this.dialog != null && this.dialog.isShowing()) this.dialog.dismiss();
    }

    private LiveData<Boolean> getButtonConfirmEnabledLiveData(LiveData<NetworkState> networkStateLiveData, LiveData<Boolean> isLockedLiveData) {
        return new MergedLiveData<>(
                networkStateLiveData,
                isLockedLiveData,
                (network, isLocked) -> network.isConnected() && !Boolean.TRUE.equals(isLocked)
        );
    }

    /**
     * Plain flag handed to the controller, which can mark the form dirty; the confirm listener
     * reads it to decide whether to save.
     */
    private static class DirtyAwareImpl implements DirtyAware {

        private boolean isDirty = false;

        @Override
        public boolean isDirty() {
            return isDirty;
        }

        @Override
        public void setDirty() {
            isDirty = true;
        }

        @Override
        public void setDirty(boolean dirty) {
            isDirty = dirty;
        }
    }

}
