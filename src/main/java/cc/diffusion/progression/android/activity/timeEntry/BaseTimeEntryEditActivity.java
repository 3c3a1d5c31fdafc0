/*
 * Drives the screen that creates, shows, edits or deletes one time entry of a task. onCreate reads
 * the entry and task from the intent; a missing entry switches to CREATE mode and builds a new
 * one, and an existing one uses UPDATE mode. It then fills the activity spinner and the widgets.
 * Every later edit (spinner, date/time or duration pickers, comment) writes straight into
 * timeEntry and marks the screen dirty. Saving wraps the entry in a create or update command and
 * passes it through updateHelper to the abstract sendCommand. Subclasses supply deletion, command
 * sending and the task reference, and can override the small hooks. The layout has two forms:
 * Standard, with start and end buttons, and NET, with a date and a duration from which the end is
 * derived.
 */
package cc.diffusion.progression.android.activity.timeEntry;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.DateTimePickerDialog;
import cc.diffusion.progression.android.activity.component.DurationPickerDialog;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.DeleteRecordCommand;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TimesheetUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

/**
 * This activity allows to view, update time entry informations or delete it
 */
public abstract class BaseTimeEntryEditActivity extends BaseTaskActivity
        implements DirtyAware, ActionMenuActivity {

    /**
     * Mode of the edit view
     */
    protected EditMode mode;

    /**
     * Time entry associated to this ui
     */
    protected TimeEntry timeEntry;

    /**
     * Both formatters use the device's default locale and time zone. This one, with minutes, is
     * only used for the approval text and the invalid-date toasts; the Standard start/end buttons
     * use Utils.DATETIME_FORMAT instead.
     */
    private DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Formats the date button in NET mode, which shows the day of the start without its time.
     */
    private DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Chooses between the Standard layout (start/end pickers) and the NET layout (date plus
     * duration). It is read once in onCreate, before initStartTime needs it.
     */
    protected TimeEntryEditMode timeEntryEditMode;

    /**
     * Set by every edit and read by onBackPressed to decide whether to offer saving. onCreate
     * clears it at the end for existing entries, so filling the widgets does not count as a
     * change.
     */
    private boolean dirty;
    /**
     * Read once in onCreate from TimesheetUtils; initView shows the approval row only when it is
     * true.
     */
    private boolean enableApproval;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_entry_edit);
        timeEntry = (TimeEntry) getIntent().getSerializableExtra("timeEntry");
        // Must be resolved before the CREATE branch below, because initStartTime reads it to
        // decide whether to apply the configured start hour.
        timeEntryEditMode = getTimeEntryEditMode();
        enableApproval = TimesheetUtils.getInstance().isApprovalEnabled(this);
        // The task is resolved in order: a serialized "task" extra, then a "taskUid" extra looked
        // up through dao, then the UID in the entry's own task reference.
        task = (Task) getIntent().getSerializableExtra("task");

        if (task == null) {
            String uid = getIntent().getStringExtra("taskUid");
            if (uid == null && timeEntry != null && timeEntry.getTaskRef() != null) {
                uid = timeEntry.getTaskRef().getUID();
            }

            if (uid != null) {
                task = dao.getTaskByUID(uid);
            }
        }

        // No "timeEntry" extra means a new entry is being created.
        if (timeEntry == null) {
            mode = EditMode.CREATE;
            // A new entry starts dirty, so backing out of an untouched creation screen still asks
            // whether to save.
            setDirty();
            timeEntry = new TimeEntry();
            timeEntry.setUID(Utils.createUID());
            timeEntry.setHumanResourceRef(RecordsUtils.createRecordRef(humanResource));
            // An optional "calendar" extra lets the caller choose the start; without it the
            // current time is used.
            Calendar cal = (Calendar) getIntent().getSerializableExtra("calendar");
            if (cal == null) {
                cal = Calendar.getInstance();
            }
            // In NET mode this replaces the hour and minute with the configured start time but
            // keeps the day. It runs before seconds and milliseconds are zeroed.
            initStartTime(cal);
            // The start is truncated to the minute, in line with the pickers, which also zero
            // these fields.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            timeEntry.setStart(cal.getTime());
            // Subclass hook that links the new entry to its task. It is only called on this CREATE
            // path.
            setTaskRef();
            // The creator stays null when the dao has no profile.
            timeEntry.setCreatorRef(
                    dao.getProfile(false) == null ? null : dao.getProfile(false).getUserRef());
        } else {
            mode = EditMode.UPDATE;
        }
        showSearchHR();

        // Each id must exist in time_entry_edit as a TextView, including rows hidden later,
        // because each label gets a colon appended.
        int[] rowIds = new int[] {
                R.id.lblHR, R.id.lblActivity, R.id.lblStart, R.id.lblEnd, R.id.lblDate,
                R.id.lblDuration, R.id.lblDurationPicker, R.id.lblComment,
                R.id.lblBilled, R.id.lblActivityReadOnly
        };
        for (int row : rowIds) {
            TextView tv = (TextView) findViewById(row);
            tv.setText(tv.getText() + ":");
        }
        setTitle();
        showAdditionalRow();
        // Must run before initView, because selectActivity reads the adapter set here.
        initActivitySpinner();
        initView();

        if (mode == EditMode.UPDATE) {
            // Undoes any dirty marking made while the widgets were populated, so an unchanged
            // existing entry can be left without a prompt.
            setDirty(false);
        } else {
            // For a new entry the activity comes from the spinner's default selection. The spinner
            // listener skips its first call, so it would not record this value.
            Spinner spinner = (Spinner) findViewById(R.id.activity);
            timeEntry.setActivityRef(RecordsUtils.createRecordRef((Activity) spinner.getSelectedItem()));
        }
    }

    /**
     * Applies the timesheet module's "startTime" property, a string of epoch milliseconds, to cal
     * in NET mode. The value is read in the device time zone and only its hour and minute are
     * copied. A property whose local time is 08:30 therefore gives a start at 08:30 on cal's day.
     * A missing config, or a value that does not parse as a long, leaves cal unchanged.
     */
    private void initStartTime(Calendar cal) {
        if (timeEntryEditMode == TimeEntryEditMode.NET) {
            ModuleConfig timesheetConfig = dao.getModuleConfig("timesheet");
            if (timesheetConfig != null) {
                String startHour = (String) RecordsUtils.getPropertyValue(timesheetConfig, "startTime");
                if (GenericValidator.isLong(startHour)) {
                    Calendar start = Calendar.getInstance();
                    start.setTimeInMillis(Long.parseLong(startHour));
                    cal.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
                }
            }
        }
    }

    /**
     * Hide the human resource search button
     */
    protected void showSearchHR() {
        ((ImageButton) findViewById(R.id.searchHR)).setVisibility(View.GONE);
    }

    /**
     * Hide the additional task code row
     */
    protected void showAdditionalRow() {
        findViewById(R.id.rowTaskCode).setVisibility(View.GONE);
    }

    /**
     * Default title; subclasses override this no-argument variant to change it. It delegates to
     * the Activity overload that takes a resource id.
     */
    protected void setTitle() {
        setTitle(R.string.timeEntry);
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code HR_SEARCH carries the chosen human resource back as "hrRef". The entry is marked
        // dirty when a different reference replaces the current one, including a missing one.
        if (requestCode == HR_SEARCH && resultCode == RESULT_OK) {
            RecordRef hr = (RecordRef) data.getSerializableExtra("hrRef");
            if (hr != null) {
                if (!hr.equals(timeEntry.getHumanResourceRef())) {
                    setDirty();
                }
                // The reference and label are refreshed even when the returned reference equals
                // the current one.
                timeEntry.setHumanResourceRef(hr);
                ((TextView) findViewById(R.id.hr)).setText(hr.getLabel());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu resource from getMenuId must contain R.id.delete, or the next line fails.
        MenuItem deleteItem = menu.findItem(R.id.delete);
        deleteItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_trash)
                .actionBarSize()
                .color(Color.WHITE)
        );
        // Deletion is offered only for a stored entry that is not approved and when the user has
        // delete permission. This is the same approval rule that makes an entry read-only.
        deleteItem.setVisible(mode == EditMode.UPDATE
                && dao.hasEntityPermission("TimeEntry", CRUDPermission.delete)
                && timeEntry.getApprovalDate() == null);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // One listener serves both buttons; only the positive button acts, and "no" just
            // closes the dialog.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Order: the id is zeroed, the delete command is built from the entry, the
                        // local copy is removed by UID, and then the subclass handles the command.
                        timeEntry.setId(0L);
                        DeleteRecordCommand command = new DeleteRecordCommand(RecordsUtils.createRecordRef(timeEntry));
                        dao.removeTimeEntry(timeEntry.getUID());
                        delete(command);
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must answer yes or no.
            builder.setCancelable(false);
            builder.setMessage(R.string.deleteTimeEntry);
            builder.setPositiveButton(R.string.yes, listener);
            builder.setNegativeButton(R.string.no, listener);
            builder.show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the delete command after the entry has already been removed locally.
     */
    protected abstract void delete(ICommand command);

    /** {@inheritDoc} */
    @Override
    public int getMenuId() {
        // Menu resource for the ActionMenuActivity contract; it supplies the delete item used
        // above.
        return R.menu.time_entry_edit;
    }

    /**
     * Copies the entry into the widgets once, from onCreate, after the spinner has been filled.
     * Listeners are attached after the values are set, so populating the screen does not mark it
     * dirty.
     */
    protected void initView() {
        if (timeEntry.getHumanResourceRef() != null) {
            ((TextView) findViewById(R.id.hr)).setText(timeEntry.getHumanResourceRef().getLabel());
        }

        if (timeEntry.getActivityRef() != null) {
            // Moves the spinner to the entry's activity, which initActivitySpinner made sure is in
            // the list.
            selectActivity(timeEntry.getActivityRef());
        }

        // In Standard mode the duration text is shown only once an end exists; NET mode swaps in
        // its own rows and pickers.
        if (timeEntryEditMode == TimeEntryEditMode.Standard) {
            initCalendarButtons();
            if (timeEntry.getEnd() != null) {
                ((TextView) findViewById(R.id.duration))
                        .setText(Utils.formatDuration(timeEntry.getDuration()));
            }
        } else {
            initTimeEntryEditModeNet();
        }

        showBilled();

        EditText comment = (EditText) findViewById(R.id.comment);
        if (StringUtils.isNotEmpty(timeEntry.getComment())) {
            comment.setText(timeEntry.getComment());
        }
        // The approval status appears only when approval is enabled, the entry already exists and
        // it records some time (a positive duration or an end); otherwise the whole wrapper is
        // hidden.
        if (enableApproval && mode == EditMode.UPDATE
                && (timeEntry.getDuration() > 0 || timeEntry.getEnd() != null)) {
            TextView approvedTxt = (TextView) findViewById(R.id.approvedTxt);
            ImageView approvalIcon = (ImageView) findViewById(R.id.approvalIconTask);
            if (timeEntry.getApprovalDate() != null) {
                // The approved string takes the formatted approval date and time as its argument.
                approvedTxt.setText(getString(R.string.approved, DATETIME_FORMAT.format(timeEntry.getApprovalDate())));
                approvalIcon.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_check_circle)
                        .color(getResources().getColor(R.color.plive))
                );
            } else {
                approvedTxt.setText(R.string.awaitingApproval);
                approvalIcon.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_clock_o)
                        .color(getResources().getColor(R.color.awaiting_approval))
                        .actionBarSize()
                );
            }
        } else {
            findViewById(R.id.approvalWrapper).setVisibility(View.GONE);
        }
        // Attached after the initial setText, so loading the stored comment never fires it.
        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null comment is compared as "" so that a field left empty is not seen as a
                // change. After any edit the entry holds the text, possibly "", rather than null.
                String newComment = String.valueOf(((EditText) findViewById(R.id.comment)).getText());
                if (!newComment.equals(StringUtils.defaultString(timeEntry.getComment()))) {
                    setDirty();
                }
                timeEntry.setComment(newComment);
            }
        });
        // Runs last because it disables widgets wired above and reads the entry's activity label.
        setReadOnly();
    }

    /**
     * Sets up the Standard start and end buttons. Each button keeps its Calendar under the
     * datetime_value tag, and a DateTimePickerDialog is opened on click. Changes that pass the
     * validator are truncated to the minute and written to the entry, and the duration is then
     * recomputed.
     */
    private void initCalendarButtons() {
        final Button buttonStart = (Button) findViewById(R.id.start);
        final Button buttonEnd = (Button) findViewById(R.id.end);
        Calendar startCal = Calendar.getInstance();
        // Without a stored start, the button shows the current time; the entry's start itself is
        // not changed.
        if (timeEntry.getStart() != null) {
            startCal.setTime(timeEntry.getStart());
        }

        buttonStart.setText(Utils.DATETIME_FORMAT.format(startCal.getTimeInMillis()));
        buttonStart.setTag(R.integer.datetime_value, startCal);

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DateTimePickerDialog dialog = new DateTimePickerDialog(BaseTimeEntryEditActivity.this, buttonStart,
                        new DateTimePickerDialog.OnDateTimeChangeListener() {
                            @Override
                            public void onDateTimeChange(DateTimePickerDialog dialog, Calendar dateTime) {
                                dateTime.set(Calendar.SECOND, 0);
                                dateTime.set(Calendar.MILLISECOND, 0);
                                timeEntry.setStart(dateTime.getTime());
                                // Recomputes the duration from start and end and marks the screen
                                // dirty.
                                updateDuration();
                            }
                        },
                        new DateTimePickerDialog.DateValidator() {
                            @Override
                            public boolean isValid(Calendar dateTime) {
                                // Start must be strictly before end. For example, with an end at
                                // 10:00, picking 10:00 is rejected and a toast names the end time.
                                // Without an end, or without a picked value, anything passes.
                                if (timeEntry.getEnd() == null) {
                                    // no end date : start date is always valid
                                    return true;
                                }
                                if (dateTime == null) {
                                    // no date to check
                                    return true;
                                }
                                boolean valid = dateTime.getTime().before(timeEntry.getEnd());
                                if (!valid) {
                                    String message = MessageFormat.format(getString(R.string.startDateInvalid),
                                            DATETIME_FORMAT.format(timeEntry.getEnd()));
                                    Toast.makeText(BaseTimeEntryEditActivity.this, message, Toast.LENGTH_LONG)
                                            .show();
                                }
                                return valid;
                            }
                        });

                // While a picker is open, it is kept in the button's picker tag and reported
                // through setPickerButton. It is set again on show and both are cleared on
                // dismiss.
                v.setTag(R.integer.picker, dialog);
                setPickerButton((Button) v);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        v.setTag(R.integer.picker, dialogInterface);
                        setPickerButton((Button) v);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        v.setTag(R.integer.picker, null);
                        setPickerButton(null);
                    }
                });
                dialog.show();
            }
        });

        // A null tag marks "no end yet"; the click handler below tests for it.
        Calendar endCal = null;
        if (timeEntry.getEnd() != null) {
            endCal = Calendar.getInstance();
            endCal.setTime(timeEntry.getEnd());
            buttonEnd.setText(Utils.DATETIME_FORMAT.format(endCal.getTimeInMillis()));
        }
        buttonEnd.setTag(R.integer.datetime_value, endCal);
        buttonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // when no end date is set and the start is not today, initialize it to the start date
                if (v.getTag(R.integer.datetime_value) == null) {
                    // If the start is today, the tag stays null. If the start is on another day
                    // (say yesterday at 09:00), the tag is set to that start, so the end picker
                    // begins on the start's day.
                    Calendar currentCal = Calendar.getInstance();
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(timeEntry.getStart());
                    if (!CalendarUtils.isSameDay(currentCal, startCal)) {
                        currentCal.setTime(timeEntry.getStart());
                        v.setTag(R.integer.datetime_value, currentCal);
                    }
                }

                final DateTimePickerDialog dialog = new DateTimePickerDialog(BaseTimeEntryEditActivity.this, buttonEnd,
                        new DateTimePickerDialog.OnDateTimeChangeListener() {
                            @Override
                            public void onDateTimeChange(DateTimePickerDialog dialog, Calendar dateTime) {
                                dateTime.set(Calendar.SECOND, 0);
                                dateTime.set(Calendar.MILLISECOND, 0);
                                timeEntry.setEnd(dateTime.getTime());
                                updateDuration();
                            }
                        },
                        new DateTimePickerDialog.DateValidator() {
                            @Override
                            public boolean isValid(Calendar dateTime) {
                                boolean valid;
                                if (timeEntry.getStart() == null) {
                                    // no start date : end date is always valid
                                    valid = true;
                                } else {
                                    // End must be strictly after start. For example, with a start
                                    // at 09:00, picking 08:30 or 09:00 is rejected with a toast
                                    // showing the start.
                                    valid = dateTime.getTime().after(timeEntry.getStart());
                                }
                                if (!valid) {
                                    String message = MessageFormat.format(getString(R.string.endDateInvalid),
                                            DATETIME_FORMAT.format(timeEntry.getStart()));
                                    Toast.makeText(BaseTimeEntryEditActivity.this, message, Toast.LENGTH_LONG)
                                            .show();
                                }
                                return valid;
                            }
                        }
                );

                v.setTag(R.integer.picker, dialog);
                setPickerButton((Button) v);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        v.setTag(R.integer.picker, dialogInterface);
                        setPickerButton((Button) v);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        v.setTag(R.integer.picker, null);
                        setPickerButton(null);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * NET layout: the start and end rows are replaced by a date row and a duration picker. Here
     * the duration is the value the user enters, and the end is derived from it by updateEnd
     * instead of being picked.
     */
    private void initTimeEntryEditModeNet() {
        findViewById(R.id.rowStart).setVisibility(View.GONE);
        findViewById(R.id.rowEnd).setVisibility(View.GONE);
        findViewById(R.id.rowDate).setVisibility(View.VISIBLE);

        findViewById(R.id.rowDuration).setVisibility(View.GONE);
        findViewById(R.id.rowDurationPicker).setVisibility(View.VISIBLE);
        final Button durationPickerButton = (Button) findViewById(R.id.durationPicker);
        durationPickerButton.setText(Utils.formatDuration(timeEntry.getDuration()));
        durationPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current duration and uses the rounding period from the
                // timesheet config.
                DurationPickerDialog dialog = new DurationPickerDialog(BaseTimeEntryEditActivity.this, timeEntry.getDuration(), getRoundPeriod(),
                        new DurationPickerDialog.Callback() {
                            @Override
                            public void onDurationChanged(long duration) {
                                timeEntry.setDuration(duration);
                                // Marked dirty on every confirmed choice, even if the duration is
                                // the same as before.
                                setDirty();
                                durationPickerButton.setText(Utils.formatDuration(timeEntry.getDuration()));
                                // Keeps the end equal to start plus the new duration.
                                updateEnd();
                            }
                        }
                );
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        // Seeded with the full start, including its time. The date callback sets only year, month
        // and day, so a start at 08:30 stays at 08:30 on the newly chosen day.
        final Calendar dateCalendar = Calendar.getInstance();
        final Button dateButton = (Button) findViewById(R.id.date);
        // timeEntry.getStart() must be non-null here. New entries always get a start in onCreate.
        dateButton.setText(DATE_FORMAT.format(timeEntry.getStart()));
        dateCalendar.setTimeInMillis(timeEntry.getStart().getTime());

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DatePickerDialog dialog = new DatePickerDialog(BaseTimeEntryEditActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        setDirty();
                        dateCalendar.set(year, month, dayOfMonth);
                        // Moving the date moves the end too, through updateEnd, so the duration is
                        // preserved.
                        timeEntry.setStart(dateCalendar.getTime());
                        dateButton.setText(DATE_FORMAT.format(timeEntry.getStart()));
                        updateEnd();
                    }
                },
                dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DATE));

                v.setTag(R.integer.picker, dialog);
                setPickerButton((Button) v);
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        v.setTag(R.integer.picker, dialogInterface);
                        setPickerButton((Button) v);
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        v.setTag(R.integer.picker, null);
                        setPickerButton(null);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * End is start plus duration in milliseconds. For example, a start at 08:00 with a duration of
     * 7,200,000 ms gives an end at 10:00. The start must be set.
     */
    private void updateEnd() {
        timeEntry.setEnd(new Date(timeEntry.getStart().getTime() + timeEntry.getDuration()));
    }

    /**
     * Reads the timesheet module config on each call and lets TimesheetUtils derive the rounding
     * period from it.
     */
    private int getRoundPeriod() {
        ModuleConfig config = dao.getModuleConfig("timesheet");
        return TimesheetUtils.getInstance().getRoundTime(config);
    }

    /**
     * Standard-mode counterpart of updateEnd. The duration is end minus start, or 0 while either
     * is missing. For example, 09:00 to 10:30 gives 5,400,000 ms. The pickers' validators keep it
     * from going negative.
     */
    private void updateDuration() {
        timeEntry.setDuration(0L);
        if (timeEntry.getEnd() != null && timeEntry.getStart() != null) {
            timeEntry.setDuration(timeEntry.getEnd().getTime() - timeEntry.getStart().getTime());
        }
        ((TextView) findViewById(R.id.duration)).setText(Utils.formatDuration(timeEntry.getDuration()));
        setDirty();
    }

    /**
     * The billed cell shows "X" when the entry is linked to an item. Otherwise it shows "N/A" when
     * the activity is found and has no product, and blank in every other case, including an
     * activity the dao cannot find. It is refreshed whenever the activity changes.
     */
    protected void showBilled() {
        TextView billed = (TextView) findViewById(R.id.billed);

        if (timeEntry.getItemRef() != null) {
            billed.setText("X");
        } else {
            Activity activity = null;
            billed.setText("");
            if (timeEntry.getActivityRef() != null) {
                activity = (Activity) dao.get(timeEntry.getActivityRef());
            }
            if (activity != null && activity.getProductRef() == null) {
                billed.setText("N/A");
            }
        }
    }

    /**
     * Fill the activity spinner. If an activity is associated with the timeEntry,
     * make sure this activity is in the list
     */
    protected void initActivitySpinner() {
        List<Activity> activityList = dao.getActivities(true);
        // make sure activity is in the list
        if (timeEntry.getActivityRef() != null) {
            if (activityList == null) {
                activityList = new ArrayList<Activity>();
            }
            // The membership test uses a new Activity holding only the referenced id. A missing
            // activity is fetched and put at the top of the list.
            if (!activityList.contains(new Activity(timeEntry.getActivityRef().getId()))) {
                Activity activity = (Activity) dao.get(timeEntry.getActivityRef());
                activityList.add(0, activity);
            }
        }

        final Spinner spinner = (Spinner) findViewById(R.id.activity);
        spinner.setAdapter(new ArrayAdapter<Activity>(this,
                android.R.layout.simple_spinner_item, activityList));
        // The spinner fires onItemSelected once after its adapter is set. This flag swallows that
        // first call, so setting up the spinner does not mark the entry dirty or change its
        // activity.
        spinner.setTag(R.integer.skip_listener, true);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // make sure listener is not called during spinner creation
                if (spinner.getTag(R.integer.skip_listener) != null
                        && (Boolean) spinner.getTag(R.integer.skip_listener)) {
                    spinner.setTag(R.integer.skip_listener, false);
                    return;
                }

                // Real user choices update the entry's activity, mark it dirty and refresh the
                // billed cell.
                timeEntry.setActivityRef(RecordsUtils.createRecordRef((Activity) spinner.getSelectedItem()));
                setDirty();
                showBilled();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Select the proper activity
     *
     * @param activity associated to this entry
     */
    private void selectActivity(RecordRef activity) {
        // Finds the adapter row whose id matches the reference. A null reference selects the first
        // row, and no match leaves the current selection unchanged.
        Spinner spinner = (Spinner) findViewById(R.id.activity);
        if (activity == null) {
            spinner.setSelection(0);
            return;
        }

        @SuppressWarnings("unchecked")
        ArrayAdapter<Activity> adapter = (ArrayAdapter<Activity>) spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Activity item = adapter.getItem(i);
            if (item != null && activity.getId() == item.getId().longValue()) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Set up the floating action button to save the time entry.
     */
    @Override
    protected void setupActionButton() {
        // The floating button is the only save trigger on screen besides the back-press prompt. It
        // is hidden rather than disabled when the entry is read-only.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(new ColorStateList(
                new int[][]{{0}},
                new int[]{getResources().getColor(R.color.plive)}
        ));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save)
                .color(Color.WHITE));

        if (isReadOnly()) {
            fab.hide();
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    save();
                }
            });
        }
    }

    /**
     * Save current time entry
     */
    protected void save() {
        // checkNetwork is a hook that returns true here; subclasses can make it stop the save.
        if (!checkNetwork()) {
            return;
        }
        // An entry already tied to an item needs confirmation first. Cancel leaves the entry
        // unsaved and still dirty.
        if (timeEntry.getItemRef() != null) {
            // warn the user its timeEntry will change
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.confirmChangeTimeEntryBilled);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    doSave();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            doSave();
        }
    }

    protected boolean checkNetwork() {
        return true;
    }


    /**
     * Builds one create command (with the task reference) or one update command, tagged with the
     * task UID. Both values come from hooks that return null by default. The entry is stored
     * locally before the commands go to updateHelper.
     */
    protected void doSave() {
        List<CommandEntry> entries = new ArrayList<CommandEntry>();
        String pUid = getTaskUID();
        RecordRef taskRef = getTaskRef();
        if (mode == EditMode.CREATE) {
            entries.add(new CommandEntry(new CreateRecordCommand(timeEntry, taskRef), pUid));
        } else {
            entries.add(new CommandEntry(new UpdateRecordCommand(timeEntry), pUid));
        }

        if (isLocalSaveRequired()) {
            dao.saveRecord(timeEntry);
        }
        updateHelper(entries);
    }

    /**
     * Hook: subclasses return false to skip the local dao save in doSave.
     */
    protected boolean isLocalSaveRequired() {
        return true;
    }

    /**
     * Hook that supplies the task reference for CreateRecordCommand; it returns null unless
     * overridden.
     */
    protected RecordRef getTaskRef() {
        return null;
    }

    /**
     * Hook that supplies the UID attached to each CommandEntry; it returns null unless overridden.
     */
    protected String getTaskUID() {
        return null;
    }

    /**
     * Default path sends the commands with isRemoteSaveRequired false; subclasses can override it
     * to change how they are sent.
     */
    protected void updateHelper(List<CommandEntry> entries) {
        sendCommand(entries, false);
    }

    protected abstract void sendCommand(List<CommandEntry> commands, boolean isRemoteSaveRequired);

    /**
     * A new entry is always editable. An existing one is read-only without update permission, or
     * once it has an approval date.
     */
    private boolean isReadOnly() {
        if (mode == EditMode.CREATE) {
            return false;
        }
        if (!dao.hasEntityPermission("TimeEntry", CRUDPermission.update)) {
            return true;
        }
        return (timeEntry.getApprovalDate() != null);

    }

    /**
     * When read-only, the spinner is swapped for a label, which needs a non-null activity
     * reference. The widgets of both layouts are disabled whichever mode is active, because all of
     * them exist in the layout.
     */
    private void setReadOnly() {
        if (!isReadOnly()) {
            return;
        }
        findViewById(R.id.searchHR).setVisibility(View.GONE);
        findViewById(R.id.activityRow).setVisibility(View.GONE);
        findViewById(R.id.activityReadOnlyRow).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.activityReadOnly)).setText(
                    timeEntry.getActivityRef().getLabel());
        findViewById(R.id.start).setEnabled(false);
        ((Button) findViewById(R.id.start)).setTextColor(getResources().getColor(R.color.defaultText));
        findViewById(R.id.end).setEnabled(false);
        ((Button) findViewById(R.id.end)).setTextColor(getResources().getColor(R.color.defaultText));
        findViewById(R.id.comment).setEnabled(false);
        ((EditText) findViewById(R.id.comment)).setTextColor(getResources().getColor(R.color.defaultText));
        findViewById(R.id.date).setEnabled(false);
        findViewById(R.id.durationPicker).setEnabled(false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /** {@inheritDoc} */
    @Override
    public void setDirty() {
        setDirty(true);
    }

    /** {@inheritDoc} */
    @Override
    public void setDirty(boolean dirty) {
        // Plain setter with no side effects; the no-argument form above is the one edits use.
        this.dirty = dirty;
    }

    /**
     * Called only while creating a new entry in onCreate, after its start has been set.
     */
    protected abstract void setTaskRef();

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // Prompts only when there are unsaved edits on an editable screen. "Yes" runs save, "No"
        // finishes with RESULT_CANCELED, and "Cancel" (the negative button) stays on the screen.
        // The dialog cannot be dismissed without a choice.
        if (!isReadOnly() && isDirty()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // save does not finish the activity itself; what follows depends on
                            // the subclass's sendCommand.
                            save();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            setResult(RESULT_CANCELED);
                            finish();
                            break;
                        default:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.saveChanges);
            builder.setPositiveButton(R.string.yes, listener);
            builder.setNeutralButton(R.string.no, listener);
            builder.setNegativeButton(R.string.cancel, listener);
            builder.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    protected TimeEntryEditMode getTimeEntryEditMode() {
        // timeEntryMode must exactly match an enum constant name. valueOf throws
        // IllegalArgumentException for other strings and NullPointerException for null.
        return TimeEntryEditMode.valueOf(mobileConf.timeEntryMode);
    }
}
