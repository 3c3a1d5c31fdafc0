/*
 * Lets the user pick a human resource for the task passed in the "task" intent extra, and returns
 * the chosen RecordRef to the caller as the "hrRef" extra with RESULT_OK. The unfiltered rows in
 * results start with the task's assigned resource and its helpers. Checking the toggle runs a
 * remote search on a background thread and merges its records after those rows, while unchecking
 * rebuilds the task-only list. Every rebuild and every change to the search box goes through
 * showList, which filters by the typed text, sorts, and installs a fresh HRArrayAdapter. A
 * progress dialog covers the remote search, and cancelling it or destroying the activity
 * interrupts the search thread.
 */
package cc.diffusion.progression.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.FaultType;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class HumanResourceSearchActivity extends BaseTaskActivity implements DirtyAware {

	private static final Logger LOG = Logger.getLogger(HumanResourceSearchActivity.class);

	/**
	 * UI
	 */
	private ToggleButton searchButton;
	private EditText editTextSearch;
	private ListView resultsList;
	/**
	 * Shown only while a remote search runs; kept so the search's finally step can dismiss it and
	 * onBackPressed can cancel it.
	 */
	private ProgressDialog progressDialog;
	
	private final int SEARCH_LIMIT = 100;
	/**
	 * Unfiltered rows behind the list; initHumanResourceRefs rebuilds them and showList narrows
	 * them on every display.
	 */
	private ArrayList<Result> results;
	/**
	 * Kept so a cancelled progress dialog or onDestroy can interrupt the running search.
	 */
	private Thread searchThread;
	
	/**
	 * When the activity start
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.human_resource_search);
		
		searchButton = (ToggleButton) findViewById(R.id.searchButton);
		editTextSearch = (EditText) findViewById(R.id.search);
		
		// The task must be present, because initHumanResourceRefs and the row ordering both
		// dereference it.
		task = (Task) getIntent().getSerializableExtra("task");
		initHumanResourceRefs();
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Fetch remote HumanResourceRefs
				if (((ToggleButton) v).isChecked()) {
					fetchRemoteHumanResourceRefs();
				} else {
					// Unchecking drops the remote rows by rebuilding the task-only list.
					initHumanResourceRefs();
				}
				
				// Runs right away, so the current rows stay visible while a remote search is
				// pending; the search redraws the list again when it ends.
				showList();
			}
		});
		
		editTextSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Each text change refilters the current rows with the new query; results itself
				// is not rebuilt.
				showList(searchButton.isChecked(), s.toString());

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		resultsList = (ListView) findViewById(R.id.results);
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap returns the row at once, with no confirmation.
				save((Result) resultsList.getItemAtPosition(position));
			}
		});
		
		showList();
	}
	
	/**
	 * Always starts a fresh list: the assigned resource, then each helper, all flagged inTask so
	 * they keep their place and styling. When the task has no helpers container, only the assigned
	 * resource is listed.
	 */
	private void initHumanResourceRefs() {
		results = new ArrayList<Result>();
		results.add(new Result(task.getHumanResourceRef(), true));

		if (task.getHelpersRefs() != null) {
			for (RecordRef helperRef : task.getHelpersRefs().getRecordRef()) {
				results.add(new Result(helperRef, true));
			}
		}
	}
	
	private void fetchRemoteHumanResourceRefs() {

		// No search starts without network or a bound service connection; the toggle then stays
		// checked and the list keeps the task rows.
		if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
			return;
		}
		
		if (!progressionServiceConnection.isBinded()) {
			return;
		}
		
		searchThread = new Thread() {
			
			public void run() {
				
				try {
					
					// Queries human resource records with the filter "removed IS NULL"; matching
					// records arrive in processResponse below.
					progressionServiceConnection.getProgressionService().runCommand(
							new SearchRecordsCommand(RecordType.HUMAN_RESOURCE, "removed IS NULL", null, null, null) {
								
								@Override
								public void processResponse(final List<Record> records) {
									
									// The list and views are shared with the UI thread, so the work is posted there.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Empty then regenerate the list of HumanResource (need to keep
											// the assigned HRs)
											initHumanResourceRefs();
											
											// Add the list of HumanResource
											for (Record r : records) {
												Result result = new Result(RecordsUtils.createRecordRef(r), false);
												// Result equality compares only the RecordRef, so a
												// remote record that is already the assigned
												// resource or a helper is skipped and keeps its
												// inTask flag; e.g. helpers [A] plus remote [A, B]
												// gives rows A (in task) and B.
												if (!results.contains(result)) {
													results.add(result);
												}
											}
											showList();
										}
									});
								}
							});
					
				} catch (ProgressionWebServiceFault e) {
					
					// An invalid session closes the dialog and hands over to the service's session
					// handling without a toast; other faults show their message and are logged.
					if (e.getFaultInfo().getType() == FaultType.INVALID_SESSION) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// Invalid session
						progressionServiceConnection.getProgressionService().manageInvalidSession();
						
					} else {
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(HumanResourceSearchActivity.this, String.format("%s %s", HumanResourceSearchActivity.this.getText(R.string.error), e.getMessage()), Toast.LENGTH_LONG).show();						
							}
						});
						
						LOG.error("Error", e);
					}
				} catch (final Exception e) {
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(HumanResourceSearchActivity.this, String.format("%s %s", HumanResourceSearchActivity.this.getText(R.string.error), e.getMessage()), Toast.LENGTH_LONG).show();						
						}
					});
					
					LOG.error("Error", e);
					
				} finally {
					
					// Whatever the outcome, the list is redrawn and the dialog dismissed on the UI
					// thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showList();
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					});					
				}
			}
		};
		
		// The dialog is cancelable, so the back key can fire the cancel listener below, which
		// interrupts the search thread.
		progressDialog = ProgressDialog.show(HumanResourceSearchActivity.this, "", getText(R.string.pleaseWait), true, true);
		
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				searchThread.interrupt();				
			}
		});
		
		// Started only after the dialog exists, so the finally step finds progressDialog set
		// unless onBackPressed cleared it first.
		searchThread.start();		
	}
	
	private void showList() {
		
		showList(searchButton.isChecked(), editTextSearch.getText().toString());
	}
	
	private void showList(boolean searchInLocal, String search) {
		
		// With nothing to show, the current adapter is emptied rather than replaced.
		if (results == null || results.isEmpty()) {
			
			if (resultsList.getAdapter() != null) {
				((ArrayAdapter) resultsList.getAdapter()).clear();
			}
			
			return;
		}
		
		List<Result> filteredResults = new ArrayList<Result>(results.size());
		
		for (Result result : results) {
			
			// A row is kept when the query is blank or null, or when its label, lowercased with
			// the French locale and passed through Utils.replaceAccents, contains the query
			// treated the same way; e.g. query "DUP" keeps "Marie Dupont" because "marie dupont"
			// contains "dup".
			if (!GenericValidator.isBlankOrNull(search) &&
					!Utils.replaceAccents(result.toString().toLowerCase(Locale.FRENCH)).contains(
							Utils.replaceAccents(search.toLowerCase(Locale.FRENCH)))) {
				continue;
			}
			
			filteredResults.add(result);
		}
		
		// Sort records by label
		Collections.sort(filteredResults, new Comparator<Result>() {
			
			@Override
			public int compare(Result resultA, Result resultB) {
				
				// The assigned human resource always first
				if (resultA.getRecordRef().equals(task.getHumanResourceRef())) {
					return -1;
				}
				
				if (resultB.getRecordRef().equals(task.getHumanResourceRef())) {
					return 1;
				}
				
				// The assigned helpers always first
				if (resultA.isInTask() && !resultB.isInTask()) {
					return -1;
				}
				
				if (!resultA.isInTask() && resultB.isInTask()) {
					return 1;
				}
				
				return (resultA.getRecordRef().getLabel().compareTo(resultB.getRecordRef().getLabel()));
			}
		});
		
		
		// A new adapter is built on every call instead of updating the old one.
		ArrayAdapter<Result> adapter = new HRArrayAdapter(filteredResults);
		
		resultsList.setAdapter(adapter);
	}
	
	@Override
	public void onBackPressed() {
		
		// Cancelling fires the dialog's cancel listener, which interrupts the search; clearing the
		// field stops the finally step from dismissing it again.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		
		// Dirty here means a list row is selected (see isDirty); with no selection the screen
		// closes as cancelled.
		if (!isDirty()) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// Yes returns the selected row, No closes without setting a result, and Cancel
					// leaves the screen open.
					save();
					break;
					
				case DialogInterface.BUTTON_NEUTRAL:
					finish();
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
					// dismiss
					break;
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.saveChanges);
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNeutralButton(R.string.no, dialogClickListener);
		builder.setNegativeButton(R.string.cancel, dialogClickListener);
		builder.show();
	}
	
	private void save() {
		
		// Uses the list's selection, not a tap, so it returns something only when a row is
		// selected; otherwise the screen stays open.
		Result result = (Result) resultsList.getSelectedItem();
		
		if (result == null) {
			return;
		}
		
		save(result);
	}
	
	private void save(Result result) {
		
		Intent intent = new Intent();
		intent.putExtra("hrRef", result.getRecordRef());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		
		// Interrupt the search thread
		if (searchThread != null) {
			searchThread.interrupt();
		}
		
		super.onDestroy();
	}
	
	private class HRArrayAdapter extends ArrayAdapter<Result> {
		
		public HRArrayAdapter(List<Result> objects) {
			super(HumanResourceSearchActivity.this, R.layout.entity_item, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row view is inflated on every call and convertView is ignored; the layout
			// given to the super constructor is not used for drawing rows.
			View view = getLayoutInflater().inflate(R.layout.hr_search_line, null, true);

			TextView label = (TextView) view.findViewById(R.id.label);
			Result result = getItem(position);

			label.setText(result.toString());
			
			// Assigned resource shows bold italic, helpers italic, all others normal.
			if (result.isInTask()) {
				label.setTypeface(label.getTypeface(), Typeface.ITALIC);
				if (task.getHumanResourceRef().equals(result.getRecordRef())) {
					label.setTypeface(label.getTypeface(), Typeface.BOLD_ITALIC);
				}
			} else {
				label.setTypeface(label.getTypeface(), Typeface.NORMAL);
			}

			return view;

		}
	}
	
	/**
	 * Pairs a RecordRef with whether it belongs to the task. equals compares only the RecordRef so
	 * contains can find duplicates, and toString supplies the label that is shown, filtered and
	 * sorted on.
	 */
	private class Result {
		
		private RecordRef recordRef;
		private boolean inTask;
		
		public Result(RecordRef recordRef, boolean inTask) {
			this.recordRef = recordRef;
			this.inTask = inTask;
		}
		
		public RecordRef getRecordRef() {
			return recordRef;
		}
		
		public boolean isInTask() {
			return inTask;
		}
		
		public String toString() {
			if (getRecordRef() == null) {
				return "";
			}
			
			return recordRef.getLabel();
		}
		
		public int hashCode() {
			if (getRecordRef() != null) {
				return getRecordRef().hashCode();
			}
			
			return super.hashCode();
		}
		
		public boolean equals(Object o) {
			if (!(o instanceof Result)) {
				return false;
			}
			
			// Two rows without a RecordRef are equal; a row without one never equals a row with
			// one.
			if (getRecordRef() == null && ((Result) o).getRecordRef() == null) {
				return true;
			}
			
			if (((Result) o).getRecordRef() == null) {
				return false;
			}
			
			if (getRecordRef() == null) {
				return false;
			}
			
			return getRecordRef().equals(((Result) o).getRecordRef());
		}
    }

	@Override
	public boolean isDirty() {
		// The list's selected position decides dirtiness; -1 means nothing is selected.
		return resultsList.getSelectedItemPosition() != -1;
	}

	/**
	 * Dirty state cannot be set from outside; both setters do nothing.
	 */
	@Override
	public void setDirty() {}

	@Override
	public void setDirty(boolean dirty) {}
}
