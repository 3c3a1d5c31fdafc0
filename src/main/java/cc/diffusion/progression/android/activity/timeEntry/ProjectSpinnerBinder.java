/*
 * Shows a list of projects in the activity's Spinner with id Project and tracks which one is
 * chosen. A blank entry at position 0 stands for no project. The constructor builds the adapter,
 * then installs the selection listener, and only then applies the initial selection, so the
 * listener already exists when that selection arrives. Each selection updates selectedProject,
 * which is null for the blank entry. Apart from the first selection after construction, each one
 * is also passed to the consumer set through setOnItemSelect.
 */
package cc.diffusion.progression.android.activity.timeEntry;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.ws.mobile.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public class ProjectSpinnerBinder implements SpinnerBinder<Project> {

    private final Activity activity;
    private final List<Project> projects;
    private final Spinner spinner;

    /**
     * Null while the blank entry is chosen; until the spinner reports a selection, it holds the
     * constructor's initialSelected.
     */
    private Project selectedProject;

    /**
     * The constructor sets this so the listener swallows its first onItemSelected callback, the
     * one caused by the initial selection. The listener then clears the flag.
     */
    private boolean suppressInitialSelection = false;
    /**
     * Defaults to a no-op so the listener can call it without a null check; the setters also turn
     * null back into a no-op.
     */
    private Consumer<Project> onItemSelectConsumer = new Consumer<>() {
        @Override
        public void accept(Project project) {
            // No-op
        }
    };
    private Runnable onNothingSelectedRunnable = new Runnable() {
        @Override
        public void run() {
            // No-op
        }
    };


    public ProjectSpinnerBinder(Activity activity, List<Project> projects, Project initialSelected) {
        this.activity = activity;
        this.selectedProject = initialSelected;

        // A null list becomes an empty one, so the spinner still shows the blank entry. Otherwise
        // the caller's own list is kept and gets the blank entry inserted at index 0, which shifts
        // each of its projects up by one.
        if (projects == null) {
            projects = new ArrayList<>();
        }
        this.projects = projects;

        Project nullProject = new Project(); // The null project (id = 0) is used to represent "No Project" in the spinner. 
        nullProject.setId(0L);
        projects.add(0, nullProject);

        this.spinner = activity.findViewById(R.id.Project);
        if (this.spinner == null) {
            throw new IllegalStateException("Spinner with id R.id.Project not found in the provided activity");
        }

        // The adapter must be set before doSelection runs, because doSelection reads it to find
        // the position of initialSelected.
        setLabelAdapter();
        setOnItemSelectListener();

        suppressInitialSelection = true; // Don't fire the item selected event during init, while the spinner
                                         // is getting its initial selection
        doSelection(initialSelected);
    }

    public void setOnItemSelect(Consumer<Project> cb) {
        this.onItemSelectConsumer = cb == null
                ? project -> {} // No-op
                : cb;
    }

    public void setOnNothingSelected(Runnable cb) {
        this.onNothingSelectedRunnable = cb == null
                ? () -> {} // No-op
                : cb;
    }

    /**
     * Empty both when the blank entry is selected and when no initial project was given.
     */
    public Optional<Project> getSelectedItem() {
        return Optional.ofNullable(this.selectedProject);
    }

    private void setLabelAdapter() {
        ArrayAdapter<Project> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, this.projects) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Both views start from the stock layouts and only replace the text, so the blank
                // entry shows an empty row.
                TextView v = (TextView) super.getView(position, convertView, parent);
                Project item = getItem(position);
                if (item != null) {
                    v.setText(formatProjectLabel(item));
                }

                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, null, parent);
                Project item = getItem(position);
                if (item != null) {
                    v.setText(formatProjectLabel(item));
                }
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner.setAdapter(adapter);
    }

    private void setOnItemSelectListener() {
        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: with projects A and B the list is [blank, A, B], so position 2 gives B
                // and position 0 gives null.
                selectedProject = position > 0
                        ? (Project) parent.getItemAtPosition(position) // Position 0 is the "None" option
                        : null;

                if (suppressInitialSelection) {
                    suppressInitialSelection = false; // Don't fire the item selected event while the
                                                                    // spinner is getting its initial selection
                } else {
                    onItemSelectConsumer.accept(selectedProject);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (onNothingSelectedRunnable != null) {
                    onNothingSelectedRunnable.run();
                }
            }
        });
    }

    /**
     * Null selects the blank entry. Otherwise projects are matched by id rather than by identity,
     * so a Project instance loaded elsewhere still finds its row. If no id matches, the spinner's
     * selection is left as it is.
     */
    private void doSelection(Project project) {
        if (project == null) {
            this.spinner.setSelection(0);
        } else {
            ArrayAdapter<Project> adapter = (ArrayAdapter<Project>) this.spinner.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Project item = adapter.getItem(i);
                if (item != null && Objects.equals(item.getId(), project.getId())) {
                    this.spinner.setSelection(i);
                    return;
                }
            }
        }
    }

    private String formatProjectLabel(Project project) {
        return (project == null || project.getId() == 0)
                ? "" // Blank for the "None"/empty option (id = 0)
                : project.getDisplayLabel();
    }

    public void setEnabled(boolean enabled) {
        if (this.spinner != null) {
            this.spinner.setEnabled(enabled);
        }
    }

}
