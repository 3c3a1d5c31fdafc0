package cc.diffusion.progression.android.controller.breakform;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.viewmodel.BreakFormViewModel;

/**
 * This class represents the controller for the break form UI component.
 * It manages the UI interactions and bindings for the break form view.
 *
 * The break form interacts with the `BreakFormViewModel` to perform the following:
 *    - Get and display the visibility of the break form
 *    - Get and display all the break information
 *    - Update the view model when the user interacts with the break form
 */
public class BreakFormController {
    public static final String BREAK_FORM_LAYOUT_NOT_FOUND_ERROR = "Break form layout not found. Ensure R.id.breakFormLayout exists in the provided rootView.";
    private final LifecycleOwner lifecycleOwner;
    /**
     * Layout and view model stay null until initBreakForm runs, and the other methods rely on
     * them.
     */
    private View breakFormLayout;
    private BreakFormViewModel breakFormViewModel;
    private final BreakSectionMapper breakSectionMapper;
    private final BreakStatusMapper breakStatusMapper;
    private final DirtyAware dirtyAware;
    private boolean updatingFromModel;

    /**
     * Constructs a BreakFormController with the specified LifecycleOwner.
     *
     * @param lifecycleOwner the LifecycleOwner that this BreakFormController is associated with;
     *                       typically the Activity or Fragment.
     */
    public BreakFormController(LifecycleOwner lifecycleOwner, DirtyAware dirtyAware) {
        this.lifecycleOwner = lifecycleOwner;
        // May be null, in which case radio changes mark nothing dirty.
        this.dirtyAware = dirtyAware;
        this.breakSectionMapper = new BreakSectionMapper();
        this.breakStatusMapper = new BreakStatusMapper();
    }

    /**
     * Initializes the break form with the given root view and a BreakFormViewModel.
     * Sets up visibility handling, component bindings, and initializes break values.
     *
     * @param rootView The root view containing the break form layout.
     * @param viewModel The BreakFormViewModel responsible for managing break form data.
     */
    public void initBreakForm(
            @NonNull final View rootView,
            @NonNull final BreakFormViewModel viewModel
    ) {
        this.breakFormLayout = rootView.findViewById(R.id.breakFormLayout);
        if (breakFormLayout == null) {
            throw new IllegalStateException(BREAK_FORM_LAYOUT_NOT_FOUND_ERROR);
        }

        this.breakFormViewModel = viewModel;

        // Observers and radio listeners are all attached before loadDefaultBreakValues runs at the
        // end.
        handleBreakFormVisibility();

        handleTimeAndDurationVisibility(BreakFormViewModel.BreakType.AM_BREAK);
        handleTimeAndDurationVisibility(BreakFormViewModel.BreakType.LUNCH_BREAK);
        handleTimeAndDurationVisibility(BreakFormViewModel.BreakType.PM_BREAK);

        setupBreakFormComponents();

        viewModel.loadDefaultBreakValues();
    }

    /**
     * Observes the break form visibility and updates the UI accordingly.
     */
    private void handleBreakFormVisibility() {
        this.breakFormViewModel.getBreakFormVisible().observe(lifecycleOwner, visible -> {
            breakFormLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Observes changes in break data and shows or hides the time and duration sections accordingly.
     *
     * @param type The type of break (e.g., AM_BREAK, LUNCH_BREAK, PM_BREAK).
     */
      private void handleTimeAndDurationVisibility(BreakFormViewModel.BreakType type) {
        // getSectionId throws for an unmapped type. The section, timeSection and durationSection
        // must exist, since they are not null-checked here.
        final int sectionId = this.breakSectionMapper.getSectionId(type);
        final View sectionLayout = breakFormLayout.findViewById(sectionId);

        final View timeSectionLayout = sectionLayout.findViewById(R.id.timeSection);
        final View durationSectionLayout = sectionLayout.findViewById(R.id.durationSection);

        breakFormViewModel.getBreakData(type).observe(lifecycleOwner, data -> {
            // NOT_APPLICABLE hides both time and duration; YES and NO show them.
            final int visibility = data.getStatus().equals(BreakFormViewModel.BreakStatus.NOT_APPLICABLE)
                    ? View.GONE
                    : View.VISIBLE;

            timeSectionLayout.setVisibility(visibility);
            durationSectionLayout.setVisibility(visibility);
        });
    }

    /**
     * Initializes all break form sections by setting up their respective components and bindings.
     */
    private void setupBreakFormComponents() {
        // Every BreakType value is set up, so each needs an entry in BreakSectionMapper, or this
        // throws IllegalArgumentException.
        for (final BreakFormViewModel.BreakType type : BreakFormViewModel.BreakType.values()) {
            final int sectionId = this.breakSectionMapper.getSectionId(type);

            setupBreakSection(sectionId, type);
        }
    }

    /**
     * Sets up a specific break section by initializing its UI components and adding listeners.
     *
     * @param sectionId The resource ID of the break section layout.
     * @param type The type of break (e.g., AM_BREAK, LUNCH_BREAK, PM_BREAK).
     */
    private void setupBreakSection(final int sectionId, BreakFormViewModel.BreakType type) {
        View breakSectionLayout = breakFormLayout.findViewById(sectionId);
        // A missing section is skipped without error.
        if (breakSectionLayout == null) {
            return;
        }

        RadioGroup radioGroup = breakSectionLayout.findViewById(R.id.breakTakenRadioGroup);
        TextView breakTime = breakSectionLayout.findViewById(R.id.breakTime);
        TextView breakDuration = breakSectionLayout.findViewById(R.id.breakDuration);

        // radioGroup.check in observeBreakData also fires this listener; such changes come from
        // the view model and are ignored here. A cleared group reports -1,
        // which has no mapping and makes getBreakStatus throw.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (updatingFromModel) {
                return;
            }
            final BreakFormViewModel.BreakStatus status = breakStatusMapper.getBreakStatus(checkedId);

            breakFormViewModel.updateBreakStatus(type, status);
            if(dirtyAware != null){
                dirtyAware.setDirty();
            }
        });

        observeBreakData(type, radioGroup, breakTime, breakDuration);
    }

    /**
     * Observes changes in break data for a specific break type and updates the UI components accordingly.
     *
     * @param type The type of break (e.g., AM_BREAK, LUNCH_BREAK, PM_BREAK).
     * @param radioGroup The RadioGroup representing break status options.
     * @param breakTime The TextView displaying the break time.
     * @param breakDuration The TextView displaying the break duration.
     */
    private void observeBreakData(
            BreakFormViewModel.BreakType type,
            @Nullable final RadioGroup radioGroup,
            @Nullable final TextView breakTime,
            @Nullable final TextView breakDuration
    ) {
        breakFormViewModel.getBreakData(type).observe(lifecycleOwner, data -> {
            // Null data leaves the views unchanged. A status without a radio id makes getRadioId
            // throw.
            if (data != null) {
                if (radioGroup != null) {
                    final int radioId = breakStatusMapper.getRadioId(data.getStatus());
                    updatingFromModel = true;
                    try {
                        radioGroup.check(radioId);
                    } finally {
                        updatingFromModel = false;
                    }
                }

                if (breakTime != null) {
                    breakTime.setText(data.getTime());
                }

                if (breakDuration != null) {
                    breakDuration.setText(data.getDuration());
                }
            }
        });
    }
}
