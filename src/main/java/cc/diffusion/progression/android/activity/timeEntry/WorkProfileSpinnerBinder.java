/*
 * Binds the activity's work-profile spinner to a list of work profiles. The constructor prepends a
 * placeholder profile with id 0, installs a label adapter that hides removed profiles in the
 * drop-down, and registers the selection listener. It then selects the initial profile by id. The
 * listener stores the chosen profile, mapping the placeholder at position 0 to null, and forwards
 * it to the registered consumer, except for the first callback after construction.
 */
package cc.diffusion.progression.android.activity.timeEntry;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.SimpleLabelAdapter;
import cc.diffusion.progression.ws.mobile.workProfile.WorkProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public class WorkProfileSpinnerBinder implements SpinnerBinder<WorkProfile> {
        private final List<WorkProfile> workProfiles;

        private final Activity activity;
        /**
         * Null means the placeholder row is selected, so no profile is chosen.
         */
        private WorkProfile selectedWorkProfile;

        private final Spinner spinner;

        /**
         * When true, the next onItemSelected call updates selectedWorkProfile but does not notify
         * the consumer, then clears the flag.
         */
        private boolean suppressInitialSelection = false;
        private Consumer<WorkProfile> onItemSelectConsumer = (a) -> {};
        private Runnable onNothingSelectedRunnable = () -> {};

        public WorkProfileSpinnerBinder(Activity activity, List<WorkProfile> workProfiles, WorkProfile selectedWorkProfile){
            this.activity = activity;
            this.selectedWorkProfile = selectedWorkProfile;

            if(workProfiles == null){
                workProfiles = new ArrayList<>();
            }
            this.workProfiles = workProfiles;
            WorkProfile emptyWorkProfile = new WorkProfile();
            emptyWorkProfile.setId(0L);
            // The placeholder is inserted into the given list itself, so position 0 is never a
            // real profile and every real profile shifts by one; for example, profiles A and B end
            // up at positions 1 and 2.
            workProfiles.add(0, emptyWorkProfile);

            spinner = activity.findViewById(R.id.WorkProfile);
            if(spinner == null)throw new IllegalStateException("Spinner with id R.id.WorkProfile not found in the provided activity");

            setLabelAdapter();
            setOnItemSelectListener();
            // Set after the listener is installed and just before doSelection, so the callback
            // triggered by that selection is the one swallowed.
            suppressInitialSelection = true;
            doSelection(selectedWorkProfile);
        }

        public void setOnItemSelect(Consumer<WorkProfile> consumer){
            // A null consumer is replaced with a no-op so that onItemSelected can call it
            // unconditionally.
            this.onItemSelectConsumer = consumer != null ? consumer : (a) -> {};
        }

        public void setOnNothingSelected(Runnable consumer){
            this.onNothingSelectedRunnable = consumer;
        }

        public Optional<WorkProfile> getSelectedItem(){
            return Optional.ofNullable(selectedWorkProfile);
        }

        private void setLabelAdapter(){
            spinner.setAdapter(new SimpleLabelAdapter<WorkProfile>(activity, this.workProfiles, "name") {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent){
                    // Passing null instead of convertView makes the adapter build a fresh view, so
                    // a row hidden for a removed profile is not recycled for a visible one.
                    View view = super.getDropDownView(position, null, parent);

                    WorkProfile wp = getItem(position);
                    // A non-null removed value marks a deleted profile. Its row is disabled,
                    // collapsed to zero height and set GONE so it cannot be picked from the list.
                    if(wp != null && wp.getRemoved() != null) {
                        // Hide View
                        TextView tv = (TextView) view;
                        tv.setEnabled(false);
                        tv.setMaxHeight(0);
                        view.setVisibility(View.GONE);

                        return tv;
                    }
                    else {
                        return view;
                    }
                }
            });
        }

        private void setOnItemSelectListener(){
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the placeholder, so it yields null rather than the empty
                    // profile.
                    selectedWorkProfile = position > 0 ? (WorkProfile) parent.getItemAtPosition(position) : null;

                    if(suppressInitialSelection){
                        suppressInitialSelection = false;
                        return;
                    }

                    onItemSelectConsumer.accept(selectedWorkProfile);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    onNothingSelectedRunnable.run();
                }
            });
        }

        /**
         * A null profile selects the placeholder. Otherwise the first row whose id equals the
         * profile's id is selected, and an id not in the list leaves the spinner as it was.
         */
        private void doSelection(WorkProfile workProfile){
            if(workProfile == null){
                spinner.setSelection(0);
                return;
            }

            SimpleLabelAdapter<WorkProfile> adapter = (SimpleLabelAdapter<WorkProfile>)spinner.getAdapter();

            for(int i = 0; i < adapter.getCount(); i++){
                WorkProfile item = adapter.getItem(i);
                if(item == null){
                    continue;
                }

                if(Objects.equals(item.getId(), workProfile.getId())){
                    spinner.setSelection(i);
                    return;
                }
            }
        }
    }
