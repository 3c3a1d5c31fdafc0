/*
 * Creates or edits one time entry for a task and hands the outcome back to the calling screen as a
 * command in the result intent, instead of saving anything itself. onCreate reads the entry and
 * task from the intent extras; a missing entry means CREATE mode, filled with defaults from the
 * current profile. The resource search, start and end pickers, activity spinner and comment field
 * each write straight into the shared timeEntry field and call setDirty, and the dirty flag
 * decides whether onBackPressed asks about saving. Existing entries become read-only when the
 * profile lacks update permission on TimeEntry. Saving returns a Create or Update record command
 * with RESULT_OK, and deleting returns a DeleteRecordCommand with result code 4.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.DateTimePickerDialog;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.validator.GenericValidator;

public class TimeEntryEditActivity extends BaseTaskActivity implements DirtyAware,
        ActionMenuActivity {

    /**
     * Formats the boundary time quoted in the toast when a picked start or end is rejected.
     * Minutes are enough because every stored time has its seconds and milliseconds zeroed.
     */
    private DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * True once the entry differs from what was loaded; onBackPressed reads it to decide whether
     * to offer saving.
     */
    private boolean dirty;
    /**
     * The record being edited; every listener mutates this object in place, and the same object is
     * put into the result extras.
     */
    private TimeEntry timeEntry;
    /**
     * CREATE when no entry came in the intent, otherwise UPDATE; it picks the command type, the
     * visibility of delete and whether read-only applies.
     */
    private EditMode mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_entry_edit);

        timeEntry = (TimeEntry) getIntent().getSerializableExtra("timeEntry");
        // The task from the same intent is used later for the title, for the task reference of new
        // entries, and for the UID given to each CommandEntry.
        task = (Task) getIntent().getSerializableExtra("task");

        if (timeEntry == null) {
            mode = EditMode.CREATE;

            // A new entry starts dirty, so backing out of an untouched new entry still offers to
            // save it.
            setDirty();

            timeEntry = new TimeEntry();
            timeEntry.setUID(Utils.createUID());
            timeEntry.setHumanResourceRef(RecordsUtils.createRecordRef(dao.getProfile(false)
                                                                          .getHumanResource()));
            // The default start is now, truncated to the minute like the pickers do, so durations
            // come out in whole minutes; 09:41:37.250 becomes 09:41:00.000.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            timeEntry.setStart(start.getTime());
            timeEntry.setTaskRef(RecordsUtils.createRecordRef(task));
            timeEntry.setCreatorRef(dao.getProfile(false).getUserRef());
        } else {
            mode = EditMode.UPDATE;
        }

        // Request code 14 links this search to the only case handled in onActivityResult.
        ImageButton imageButton = (ImageButton) findViewById(R.id.searchHR);
        imageButton.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24)
                                                                                       .color(getResources().getColor(R.color.defaultText)));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openSearchHR = new Intent(TimeEntryEditActivity.this, HumanResourceSearchActivity.class);
                openSearchHR.putExtra("task", task);
                startActivityForResult(openSearchHR, 14);
            }
        });

        // Appends a colon to each label's layout text, so this must run only once per view; a
        // second pass would give "Start::".
        int[] ids = {R.id.lblHR, R.id.lblActivity, R.id.lblStart, R.id.lblEnd, R.id.lblDuration, R.id.lblComment, R.id.lblBilled, R.id.lblActivityReadOnly};
        for (int id : ids) {
            TextView tv = (TextView) findViewById(id);
            tv.setText(tv.getText() + ":");
        }

        // The title shows the task's list number rather than anything from the time entry.
        setTitle(Utils.getTaskTxListNumber(dao, task));

        // The spinner must be filled before initView, because selectActivity inside initView
        // searches the spinner's adapter.
        initActivitySpinner();
        initView();

        // Existing entries are reset to clean after setup. A new entry takes its activity from the
        // spinner's current item (the first one after setAdapter), because the selection listener
        // ignores its first callback; with activities [A, B] the new entry gets A.
        if (mode == EditMode.UPDATE) {
            setDirty(false);
        } else {
            Spinner spinner = (Spinner) findViewById(R.id.activity);
            timeEntry.setActivityRef(RecordsUtils.createRecordRef((Activity) spinner.getSelectedItem()));
        }
    }

    @Override
    public int getMenuId() {
        return R.menu.time_entry_edit;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 14 is handled; any other result is ignored.
        switch (requestCode) {
            case 14:
                if (resultCode == RESULT_OK) {
                    // A non-OK result or a missing hrRef extra leaves the current resource and its
                    // label unchanged.
                    RecordRef hrRef = (RecordRef) data.getSerializableExtra("hrRef");
                    if (hrRef != null) {
                        // Any different resource marks the entry dirty, including a first
                        // assignment onto a null reference.
                        if (!hrRef.equals(timeEntry.getHumanResourceRef())) {
                            setDirty();
                        }
                        timeEntry.setHumanResourceRef(hrRef);
                        ((TextView) findViewById(R.id.hr)).setText(hrRef.getLabel());
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem deleteMenuItem = menu.findItem(R.id.delete);
        deleteMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash).actionBarSize()
                                                                                .color(Color.WHITE));
        // Delete is offered only for existing entries, and only when the profile grants delete
        // permission on TimeEntry.
        deleteMenuItem.setVisible(mode == EditMode.UPDATE && dao.hasEntityPermission("TimeEntry", CRUDPermission.delete));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.delete:
                // Yes returns result code 4, not RESULT_OK, with the entry, a DeleteRecordCommand
                // built from its reference and the edit mode, so the caller receives deletion
                // under its own code.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent results = new Intent();
                                ICommand command = new DeleteRecordCommand(RecordsUtils.createRecordRef(timeEntry));
                                results.putExtra("timeEntry", timeEntry);
                                results.putExtra("command", new CommandEntry(command, task.getUID()));
                                results.putExtra("editMode", mode);
                                setResult(4, results);
                                finish();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Non-cancelable, so the dialog ends only through yes or no; no just closes it and
                // keeps the screen open.
                builder.setCancelable(false);
                builder.setMessage(R.string.deleteTimeEntry);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogClickListener);
                builder.show();

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Fills every widget from timeEntry and installs the listeners that write changes back. It
     * ends with setReadOnly, which locks the widgets after they are filled.
     */
    protected void initView() {
        if (timeEntry.getHumanResourceRef() != null) {
            ((TextView) findViewById(R.id.hr)).setText(timeEntry.getHumanResourceRef().getLabel());
        }

        // Set up start value
        final Button buttonStart = (Button) findViewById(R.id.start);
        final Button buttonEnd = (Button) findViewById(R.id.end);

        // With no stored start, the button shows the current time, but the entry's start stays
        // null until a time is picked; the Calendar is kept on the button under the datetime_value
        // tag.
        Calendar start = Calendar.getInstance();
        if (timeEntry.getStart() != null) {
            start.setTime(timeEntry.getStart());
        }
        buttonStart.setText(Utils.DATETIME_FORMAT.format(start.getTimeInMillis()));
        buttonStart.setTag(R.integer.datetime_value, start);
        // Each click builds a fresh picker bound to this button, with a change listener and a
        // validator.
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DateTimePickerDialog dialog = new DateTimePickerDialog(TimeEntryEditActivity.this, buttonStart,
                        new DateTimePickerDialog.OnDateTimeChangeListener() {
                            @Override
                            public void onDateTimeChange(DateTimePickerDialog dateTimePickerDialog, Calendar changeValue) {
                                // The picked time is truncated to the minute before it is stored;
                                // updateDuration then recomputes the duration and marks the entry
                                // dirty.
                                changeValue.set(Calendar.SECOND, 0);
                                changeValue.set(Calendar.MILLISECOND, 0);
                                timeEntry.setStart(changeValue.getTime());
                                updateDuration();
                            }
                        },
                        new DateTimePickerDialog.DateValidator() {
                            @Override
                            public boolean isValid(Calendar newValue) {
                                // A start is accepted only if strictly before an existing end;
                                // with the end at 10:00, a start of 10:00 or later is refused and
                                // the toast names the end time. With no end, any start passes.
                                boolean isValid = true;
                                if (timeEntry.getEnd() != null && newValue != null) {
                                    isValid = newValue.getTime()
                                                      .before(timeEntry.getEnd());
                                    if (!isValid) {
                                        Toast.makeText(TimeEntryEditActivity.this,
                                                MessageFormat.format(TimeEntryEditActivity.this.getString(R.string.startDateInvalid),
                                                        DF.format(timeEntry.getEnd())),
                                                Toast.LENGTH_LONG)
                                             .show();
                                    }
                                }
                                return isValid;
                            }
                        });
                // The open dialog is stored in the button's picker tag and passed to
                // setPickerButton both before showing and again on show; dismissing clears both.
                v.setTag(R.integer.picker, dialog);
                setPickerButton((Button) v);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        v.setTag(R.integer.picker, dialog);
                        setPickerButton((Button) v);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        v.setTag(R.integer.picker, null);
                        setPickerButton(null);
                    }
                });
                dialog.show();
            }
        });

        // With no stored end, the Calendar stays null, the button keeps its layout text, and the
        // null is still stored in the tag.
        Calendar end = null;
        if (timeEntry.getEnd() != null) {
            end = Calendar.getInstance();
            end.setTime(timeEntry.getEnd());
            buttonEnd.setText(Utils.DATETIME_FORMAT.format(end.getTimeInMillis()));
        }

        buttonEnd.setTag(R.integer.datetime_value, end);
        buttonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DateTimePickerDialog dialog = new DateTimePickerDialog(TimeEntryEditActivity.this, buttonEnd,
                        new DateTimePickerDialog.OnDateTimeChangeListener() {
                            @Override
                            public void onDateTimeChange(DateTimePickerDialog dateTimePickerDialog, Calendar end) {
                                end.set(Calendar.SECOND, 0);
                                end.set(Calendar.MILLISECOND, 0);
                                timeEntry.setEnd(end.getTime());
                                updateDuration();
                            }
                        },
                        new DateTimePickerDialog.DateValidator() {
                            @Override
                            public boolean isValid(Calendar newValue) {
                                // An end is accepted only if strictly after the start, so an end
                                // equal to the start is refused; the toast quotes the start time.
                                boolean isValid = true;
                                if (timeEntry.getStart() != null) {
                                    isValid = newValue.getTime()
                                                      .after(timeEntry.getStart());
                                }
                                if (!isValid) {
                                    Toast.makeText(TimeEntryEditActivity.this,
                                            MessageFormat.format(TimeEntryEditActivity.this.getString(R.string.endDateInvalid),
                                                    DF.format(timeEntry.getStart())),
                                            Toast.LENGTH_LONG)
                                         .show();
                                }
                                return isValid;
                            }
                        });
                // Same picker tag and setPickerButton bookkeeping as for the start button.
                v.setTag(R.integer.picker, dialog);
                setPickerButton((Button) v);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        v.setTag(R.integer.picker, dialog);
                        setPickerButton((Button) v);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        v.setTag(R.integer.picker, null);
                        setPickerButton(null);
                    }
                });
                dialog.show();
            }
        });

        // Selects the stored activity by id; the skip flag set in initActivitySpinner makes the
        // first selection callback only clear the flag instead of marking the entry dirty.
        if (timeEntry.getActivityRef() != null) {
            selectActivity(timeEntry.getActivityRef());
        }

        // The stored duration is shown as loaded, without recomputing it from start and end; with
        // no end, the field keeps its layout text.
        if (timeEntry.getEnd() != null) {
            ((TextView) findViewById(R.id.duration)).setText(Utils.formatDuration(timeEntry.getDuration()));
        }

        showBilled();

        EditText etComment = (EditText) findViewById(R.id.comment);
        // The comment is filled before the watcher is attached, so loading it does not mark the
        // entry dirty.
        if (!GenericValidator.isBlankOrNull(timeEntry.getComment())) {
            etComment.setText(timeEntry.getComment());
        }

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the field's full text, so clearing the field leaves an empty
                // string, not null.
                EditText et = (EditText) findViewById(R.id.comment);
                String newVal = String.valueOf(et.getText());
                // Typing marks the entry dirty whenever the comment changes, including the first
                // text typed into a null comment.
                if (!newVal.equals(timeEntry.getComment())) {
                    setDirty();
                }
                timeEntry.setComment(newVal);
            }
        });

        setReadOnly();
    }

    /**
     * Duration is end minus start in milliseconds, or 0 when either is missing; 09:00 to 10:30
     * gives 5,400,000. Every call marks the entry dirty, since it runs only after a picker change.
     */
    private void updateDuration() {
        timeEntry.setDuration(0L);
        if (timeEntry.getEnd() != null && timeEntry.getStart() != null) {
            timeEntry.setDuration(timeEntry.getEnd()
                                           .getTime() - timeEntry.getStart()
                                                                 .getTime());
        }
        TextView tvDuration = (TextView) findViewById(R.id.duration);
        tvDuration.setText(Utils.formatDuration(timeEntry.getDuration()));
        setDirty();
    }

    /**
     * Shows "X" when the entry has an item reference. Otherwise the field is blank, or "N/A" when
     * the activity loaded from dao has no product reference.
     */
    protected void showBilled() {
        TextView tvBilled = (TextView) findViewById(R.id.billed);
        if (timeEntry.getItemRef() != null) {
            tvBilled.setText("X");
        } else {
            Activity activity = null;
            tvBilled.setText("");
            if (timeEntry.getActivityRef() != null) {
                activity = (Activity) dao.get(timeEntry.getActivityRef());
            }
            if (activity != null && activity.getProductRef() == null) {
                tvBilled.setText("N/A");
            }
        }
    }

    protected void initActivitySpinner() {
        // If the entry's activity is absent from the list (contains compares against an Activity
        // built from the id alone), it is loaded from dao and inserted at position 0 so the
        // spinner can still show it.
        List<Activity> activities = dao.getActivities(true);

        if (timeEntry.getActivityRef() != null && !activities.contains(new Activity(timeEntry.getActivityRef()
                                                                                              .getId()))) {
            activities.add(0, (Activity) dao.get(timeEntry.getActivityRef()));
        }

        final Spinner spinner = (Spinner) findViewById(R.id.activity);

        ArrayAdapter<Activity> adapter = new ArrayAdapter<>(this, android.R.layout
                .simple_spinner_item, activities);
        spinner.setAdapter(adapter);

        // When setting the initial value, don't mark it dirty
        spinner.setTag(R.integer.skip_listener, true);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                if (spinner.getTag(R.integer.skip_listener) != null &&
                        (boolean) spinner.getTag(R.integer.skip_listener)) {
                    // Remove skip marker
                    spinner.setTag(R.integer.skip_listener, false);
                } else {
                    // After the skipped first callback, every selection writes the activity
                    // reference back, marks the entry dirty and refreshes the billed field.
                    timeEntry.setActivityRef(RecordsUtils.createRecordRef((Activity) spinner.getSelectedItem()));
                    setDirty();
                    showBilled();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Selects the first adapter item whose id matches; with no match, the selection is left as it
     * is. A null reference selects the first item.
     */
    private void selectActivity(RecordRef activityRef) {
        final Spinner spinner = (Spinner) findViewById(R.id.activity);
        if (activityRef != null) {
            ArrayAdapter<Activity> adapter = (ArrayAdapter<Activity>) spinner.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Activity activity = adapter.getItem(i);
                if (activityRef.getId() == activity.getId()) {
                    spinner.setSelection(i);
                    return;
                }
            }
        } else {
            spinner.setSelection(0);
        }
    }

    @Override
    protected void setupActionButton() {
        // Create the action button (Floating Action Button)
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // A single-state tint list gives the button the plive color in every state.
        fab.setBackgroundTintList(new ColorStateList(
                        new int[][]{ new int[]{0}},
                        new int[]{
                                getResources().getColor(R.color.plive)
                        }
                )
        );
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));

        // In read-only mode the button is hidden with INVISIBLE, which keeps its layout space, and
        // gets no click listener.
        if (isReadOnly()) {
            fab.setVisibility(View.INVISIBLE);
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
    }

    /**
     * Persists nothing here; it returns RESULT_OK with the entry and a command. CREATE yields a
     * CreateRecordCommand carrying the task reference, any other mode an UpdateRecordCommand, each
     * wrapped in a CommandEntry keyed by the task UID.
     */
    protected void save() {
        // Return to caller for saving
        final Runnable innerSave = new Runnable() {
            @Override
            public void run() {
                Intent results = new Intent();
                ICommand command;
                if (mode == EditMode.CREATE)
                    command = new CreateRecordCommand(timeEntry, RecordsUtils.createRecordRef(task));
                else
                    command = new UpdateRecordCommand(timeEntry);
                results.putExtra("command", new CommandEntry(command, task.getUID()));
                results.putExtra("timeEntry", timeEntry);
                setResult(RESULT_OK, results);
                finish();
            }
        };

        // Cancel or tapping outside closes the dialog without saving and leaves the screen open.
        if (timeEntry.getItemRef() != null) {
            // Confirm changes with user if an item reference is set.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.confirmChangeTimeEntryBilled);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    innerSave.run();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            innerSave.run();
        }
    }

    /**
     * Only existing entries can be read-only, when update permission on TimeEntry is missing; new
     * entries are always editable.
     */
    private boolean isReadOnly() {
        return mode != EditMode.CREATE && !dao.hasEntityPermission("TimeEntry", CRUDPermission.update);
    }

    /**
     * Swaps the activity spinner row for a read-only label and disables the resource search,
     * pickers and comment, restoring the default text color on each disabled field.
     */
    private void setReadOnly() {
        if (isReadOnly()) {
            findViewById(R.id.searchHR).setVisibility(View.GONE);
            findViewById(R.id.activityRow).setVisibility(View.GONE);
            findViewById(R.id.activityReadOnlyRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.activityReadOnly)).setText(timeEntry.getActivityRef().getLabel());
            findViewById(R.id.start).setEnabled(false);
            ((Button) findViewById(R.id.start)).setTextColor(getResources().getColor(R.color.defaultText));
            findViewById(R.id.end).setEnabled(false);
            ((Button) findViewById(R.id.end)).setTextColor(getResources().getColor(R.color.defaultText));
            findViewById(R.id.comment).setEnabled(false);
            ((EditText) findViewById(R.id.comment)).setTextColor(getResources().getColor(R.color.defaultText));
        }
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setDirty() {
        setDirty(true);
    }

    @Override
    public void setDirty(boolean b) {
        dirty = b;
    }

    @Override
    public void onBackPressed() {
        // The prompt appears only for an editable, dirty entry; otherwise the screen closes at
        // once with RESULT_CANCELED.
        if (!isReadOnly() && isDirty()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes
                            save();
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            // No - leave activity
                            setResult(RESULT_CANCELED);
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel - stay on activity
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Non-cancelable, so leaving needs an explicit yes, no or cancel.
            builder.setCancelable(false);
            builder.setMessage(R.string.saveChanges);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNeutralButton(R.string.no, dialogClickListener);
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
            builder.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
