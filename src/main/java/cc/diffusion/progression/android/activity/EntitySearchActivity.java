/*
 * Lets the user find one record of a given entity kind, either on the server or in the local
 * database, and hands the chosen record back to the calling activity as a result. onCreate reads
 * the request from intent extras and wires the search box, the result list and the text/alternate
 * toggle buttons. Every trigger goes through searchRecords, which checks bindings, GPS and
 * network, shows a progress dialog and may wait for a GPS fix under a one-minute timer.
 * launchSearch then runs doRemoteSearch or doLocalSearch on a worker thread; both build a filter
 * string and pass results to displayResults, which updates the UI thread. Tapping a row goes
 * through save and innerSave, which may first fetch a missing contact or type before setting
 * RESULT_OK; the isSearching flag, progressDialog and searchThread are shared by the UI, worker
 * and timer threads.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.EntityArrayAdapter;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.component.SearchType;
import cc.diffusion.progression.android.activity.equipment.EquipmentSearchActivity;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.BaseCommand;
import cc.diffusion.progression.android.command.mobile.SearchRecordRefsCommand;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.service.CurrentLocationGetter;
import cc.diffusion.progression.android.service.GpsServiceConnection;
import cc.diffusion.progression.android.service.IProgressionService;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.LocalizedSearch;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.LabeledRecord;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.message.FaultType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.message.SearchLocation;
import cc.diffusion.progression.ws.mobile.report.ReportParam;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.task.Task;

import com.google.gson.GsonBuilder;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.InterruptedIOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Implements DirtyAware by treating a selected list position as unsaved state, which makes
 * onBackPressed offer to save it.
 */
public class EntitySearchActivity extends BaseTaskActivity implements DirtyAware {

	private static final Logger LOG = Logger.getLogger(EntitySearchActivity.class);

	private static final Logger log = Logger.getLogger(EntitySearchActivity.class);

	protected ListView resultsList;

	protected SearchType searchType;

	/**
	 * Property names of the form "group.prop", cast to ArrayList<String> where used; the part from
	 * the first dot on is appended to entityPropGroupName to reach the matching value on a found
	 * record.
	 */
	private ArrayList props;

	protected String entityName;

	/**
	 * Row cap sent to the server and to the local query; a result count equal to it means more
	 * matches may exist, so a search-limit message is shown.
	 */
	private final int SEARCH_LIMIT = 100;

	private RecordType recordType;

	/**
	 * Read with a default of 0; the local query only filters on it when it is above 0, while the
	 * remote query inserts it whenever propGroupName is set.
	 */
	private Long entityTypeId;

	private String entityPropGroupName;

	/**
	 * When set, the search fills a property group of the caller: the location button is hidden and
	 * innerSave returns the label, id and copied properties under this name.
	 */
	private String propGroupName;

	/**
	 * Records passed in by the caller and returned unchanged in the result; the first one is also
	 * used as the task when no task extra is given.
	 */
	private ArrayList<Record> targetRecords;

	private String targetEntityName;

	private Task task;

	private String propDefName;

	private ReportParam reportParam;

	/**
	 * Worker running the latest search; it is interrupted on dialog cancel, when an error is
	 * displayed and in onDestroy.
	 */
	private Thread searchThread;

	private String fieldKey;

	/**
	 * Local column names matched with LIKE in buildLocalQuery; REMOTE_ADDRESS_FIELDS below names
	 * the same eight address fields for the server query.
	 */
	public static String[] LOCAL_ADDRESS_FIELDS = { "address_search",
		"city_search", "province_search", "country_search",
		"postal_code_search", "phone_search", "fax_search",
		"email_search" };

	private static String[] REMOTE_ADDRESS_FIELDS = { "address", "city",
		"province", "country", "postalCode", "phone", "fax", "email" };

	/**
	 * Guards against starting a second search; set before the worker thread starts, cleared in
	 * its finally block and on back press.
	 */
	private boolean isSearching = false;

	private GpsServiceConnection gpsServiceConnection;

	private LocationManager manager;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entity_search);

		final ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
		searchButton.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_search).actionBarSize().colorRes(R.color.defaultText));
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchRecords(isNetworkAvailable(EntitySearchActivity.this, false, R.string.noNetwork, null), false);
			}
		});

		EditText searchText = (EditText) findViewById(R.id.search);
		resultsList = (ListView) findViewById(R.id.results);

		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				save(parent.getItemAtPosition(pos));

			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchRecords(isNetworkAvailable(EntitySearchActivity.this, false, R.string.noNetwork, null), false);
					handled = true;
				}
				return handled;
			}
		});

		// The GPS service is bound at startup so a location search can ask for a fix right away.
		gpsServiceConnection = new GpsServiceConnection();
		// Runs once the GPS service is connected, repeating a search that may have been skipped
		// because the service wasn't bound yet.
		gpsServiceConnection.bindToContext(this, new Runnable() {

			@Override
			public void run() {
				// Si on n'était en recherche par géo de toutes façons, on
				// s'arrête là
				if (getSavedSearchType() != SearchType.LOCATION)
					return;
				searchRecords(isNetworkAvailable(EntitySearchActivity.this, false, R.string.noNetwork, null), false);
			}
		}, null);

		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		props = (ArrayList) getIntent().getSerializableExtra("props");
		// A non-blank entityName already assigned before onCreate is kept; the intent extra only
		// fills an empty one.
		if (GenericValidator.isBlankOrNull(entityName))
			entityName = getIntent().getStringExtra("entityName");
		entityPropGroupName = getIntent().getStringExtra("entityPropGroupName");
		propGroupName = getIntent().getStringExtra("propGroupName");
		entityTypeId = getIntent().getLongExtra("entityTypeId", 0);
		targetRecords = (ArrayList<Record>) getIntent().getSerializableExtra("records");
		propDefName = getIntent().getStringExtra("propDefName");
		fieldKey = getIntent().getStringExtra("fieldKey");

		task = (Task) getIntent().getSerializableExtra("task");
		// Without a task extra, the task is taken from the first target record when that record is
		// a Task.
		if (task == null && targetRecords != null) {
			Record record = targetRecords.get(0);
			if (record instanceof Task) {
				task = (Task) record;
			}
		}
		reportParam = (ReportParam) getIntent().getSerializableExtra("reportParam");
		targetEntityName = getIntent().getStringExtra("targetEntityName");

		// In record-ref mode recordType stays null; it is only used by the full-record search and
		// local paths.
		if (!isSearchRecordRefs())
			recordType = RecordType.getRecordType(entityName);

		// Want to see location button ?
		boolean withLocationSearchButton;
		boolean locationSearch = true;
		// The company setting allow_proximity_search decides whether location search is offered;
		// with no setting it stays enabled, a blank value falls back to the key default, and any
		// text other than "true" (ignoring case) turns it off.
		CieConfig configValue = RecordsUtils.getConfigKey(dao.getProfile(false), CieConfigKey._KEY.allow_proximity_search);
		if (configValue != null) {
			String s = configValue.getValue();
			s = GenericValidator.isBlankOrNull(s) ? configValue.getCieConfigKey().getDefaultValue() : s;
			locationSearch = Boolean.valueOf(s);
		}
		// The location button is hidden when the search fills a property definition or a property
		// group.
		withLocationSearchButton = locationSearch && propDefName == null && propGroupName == null;

		// For Resource the options bar is shown even without location search, and the alternate
		// toggle switches to the user's own equipment (MINE) instead of proximity.
		if (withLocationSearchButton || "Resource".equalsIgnoreCase(entityName)) {
			findViewById(R.id.searchOptions).setVisibility(View.VISIBLE);

			final ToggleButton textButton = (ToggleButton) findViewById(R.id.text);
			// Clicking an already checked toggle would uncheck it; forcing it back on keeps the
			// two toggles behaving like a radio pair.
			textButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					textButton.setChecked(true);
				}
			});
			// Choosing text search only records the type; the search runs when the user submits
			// text.
			textButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					if (checked) {
						final ToggleButton altSearchButton = (ToggleButton) findViewById(R.id.altSearch);
						altSearchButton.setChecked(false);
						saveSearchType(SearchType.TEXT);
					}
				}
			});

			final ToggleButton altSearchButton = (ToggleButton) findViewById(R.id.altSearch);
			altSearchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					altSearchButton.setChecked(true);
				}
			});
			if ("Resource".equalsIgnoreCase(entityName)) {
				altSearchButton.setTextOff(getString(R.string.myEquipments));
				altSearchButton.setTextOn(getString(R.string.myEquipments));
			}
			// Choosing the alternate mode records LOCATION or MINE and searches at once, since no
			// text entry is needed.
			altSearchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					if (checked) {
						final ToggleButton textButton = (ToggleButton) findViewById(R.id.text);
						textButton.setChecked(false);
						if (!"Resource".equalsIgnoreCase(entityName))
							saveSearchType(SearchType.LOCATION);
						else
							saveSearchType(SearchType.MINE);
						searchRecords(isNetworkAvailable(EntitySearchActivity.this, false, R.string.noNetwork, null), false);
					}
				}
			});

			// Restoring the saved type checks a toggle, which fires the listeners above; the
			// search they start returns early while the progression service is not bound yet. When
			// the options bar is hidden searchType stays null, which every check in this class
			// treats as a text search.
			searchType = getSavedSearchType();
			switch (searchType) {
			case TEXT:
				textButton.setChecked(true);
				break;
			case LOCATION:
				altSearchButton.setChecked(true);
				break;
			case MINE:
				altSearchButton.setChecked(true);
				break;
			}
		}
	}

	@Override
	protected void onServiceBound() {
		super.onServiceBound();
		// First search once the progression service is bound; silent mode avoids an error toast
		// when the GPS service isn't bound yet.
		searchRecords(isNetworkAvailable(this, false, R.string.noNetwork, null), true);
	}

	/**
	 * 
	 * @return boolean : true if GPS enable, false otherwise. If GPS is
	 *         disable, this method ask to enable it
	 */
	private boolean askForEnableGPS() {
		// Only when both the GPS and network providers are off: Yes opens the location settings,
		// No closes this screen, and either way the current search is abandoned.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.gpsDisable);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On quitte la page courante
					finish();
				}
			});
			AlertDialog alertMessage = builder.create();
			alertMessage.show();
			return false;
		}
		return true;
	}

	/**
	 * remoteSearch is the network check result and selects the server or the local database;
	 * silent suppresses the GPS-binding error. The checks run in order: busy or unbound service,
	 * GPS binding, GPS enabled, then offline support.
	 */
	private void searchRecords(final boolean remoteSearch, boolean silent) {
		LOG.debug("SearchRecords ...");
		// Returns quietly while a search is already running or before the progression service is
		// bound, so only one search is ever in flight.
		if (isSearching || progressionServiceConnection == null || !progressionServiceConnection.isBinded()) {
			LOG.warn("SearchRecords : ProgressionServiceConnection is not binded");
			return;
		}

		if (searchType == SearchType.LOCATION && !gpsServiceConnection.isBinded()) {
			if (silent) {
				// startingScreen, on ne fait rien
				return;
			}
			// On n'a pas de gpsService binded
			String title = String.format("%s: %s", getText(R.string.error), getText(R.string.getLocationFailed));
			log.error(title + " gpsServiceConnection not binded");
			Toast.makeText(this, title, Toast.LENGTH_LONG).show();
			return;
		}

		if (searchType == SearchType.LOCATION && !askForEnableGPS()) {
			return;
		}

		// Without network only CLIENT, NODE and RESOURCE can be searched locally; other entities
		// show an alert instead.
		if (!remoteSearch && !isOfflineSearchAvailable()) {
			alertMissingNetwork(this, R.string.onlineSearchOnlyAlert, null);
			return;
		}

		// Created before the dialog so the location timer can be attached to it later, letting a
		// cancel also stop the timer.
		OnCancelListener onCancelListener = new OnCancelListener();

		progressDialog = ProgressDialog.show(this, "", getText(R.string.pleaseWait), true, true, onCancelListener);

		if (searchType == SearchType.LOCATION) {
			LOG.debug("launching gpsServiceConnection.getGPSConnection");
			// If the progress dialog is still up after 60000 ms (one minute) with no fix, the
			// location request is cancelled and the failure message is shown; this runs on the
			// Timer's own thread, which displayResults handles by posting to the UI thread.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						LOG.warn("No GPS point after 1 minute");
						if (gpsServiceConnection != null && gpsServiceConnection.getGpsService() != null)
							gpsServiceConnection.getGpsService().cancelGetCurrentLocation();
						displayResults(null, getString(R.string.getLocationFailed));
					}
				}
			}, 60000);
			onCancelListener.setTimer(timer);
			gpsServiceConnection.getGpsService().getCurrentLocation(new CurrentLocationGetter() {

				@Override
				public void gotLocation(Location location) {
					// The timer is stopped first so the timeout path can't also report a failure
					// once a location has arrived.
					try {
						timer.cancel();
						timer.purge();
					}
					catch (Exception ex) {
						LOG.error("Unable to cancel timer", ex);
					}
					SearchLocation searchLocation = new SearchLocation();
					// A null location leaves the SearchLocation without a position; both search
					// paths then report the location failure.
					if (location != null) {
						log.info("gotLocation : " + location.getLatitude() + ", " + location.getLongitude());
						searchLocation.setPositionFromLocation(location);
						searchLocation.setRadiusInMetres((int) mobileConf.searchRadiusInMetres);
					}
					launchSearch(searchLocation, remoteSearch);
				}
			});
		}
		else {
			launchSearch(null, remoteSearch);
		}

	}

	/**
	 * Only called from searchRecords; the flag check guards against a second entry while a worker
	 * is still running.
	 */
	private void launchSearch(final SearchLocation searchLocation, final boolean remoteSearch) {
		if (isSearching == true) {
			LOG.warn("launchSearch isSearching true... exiting ");
			return;
		}
		// The text is read before the worker starts so the background thread never touches the
		// view.
		final String text = ((EditText) findViewById(R.id.search)).getText().toString();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideSoftKeyboard();
			}
		});
		// Set before the thread starts and cleared in its finally block, so the flag covers the
		// whole search even when it throws.
		isSearching = true;
		searchThread = new Thread() {

			@Override
			public void run() {
				try {
					if (remoteSearch) {
						doRemoteSearch(searchLocation, text);
					}
					else {
						doLocalSearch(searchLocation, text);
					}
				}
				finally {
					isSearching = false;
				}
			}
		};
		try {
			searchThread.start();
		}
		catch (Exception ex) {
			// If starting the thread fails, the flag is reset so later searches are not blocked
			// forever.
			isSearching = false;
			LOG.warn("SearchThread already running");
		}

	}

	/**
	 * Runs on the worker thread and sends either a record-ref search (report parameters or
	 * property definitions) or a full record search; each command's processResponse forwards the
	 * results to displayResults.
	 */
	private void doRemoteSearch(final SearchLocation searchLocation, final String query) {
		LOG.debug("doRemoteSearch : Start");

		SearchLimit searchLimit = new SearchLimit();
		searchLimit.setCount(SEARCH_LIMIT);

		BaseCommand searchCommand;

		if (isSearchRecordRefs()) {
			// Wraps the text for a LIKE match, e.g. "abc" becomes "%abc%".
			String txt = "%" + query + "%";
			searchCommand = new SearchRecordRefsCommand(entityName, searchLimit, txt) {

				@Override
				public void processResponse(List<RecordRef> response) {
					EntitySearchActivity.this.processResponse(response);
				}
			};
		}
		else {
			ArrayOfProperty criteria = new ArrayOfProperty();
			// The "txt" criterion supplies the value for every :txt placeholder in
			// buildRemoteQuery; a null query becomes "%%", which matches everything.
			criteria.getProperty().add(new Property("txt", "%" + (query == null ? "" : query) + "%"));
			searchCommand = new SearchRecordsCommand(recordType, buildRemoteQuery(query == null ? "" : query), searchLimit, searchLocation, criteria) {

				@Override
				public void processResponse(List<Record> records) {
					// Server results are cached locally for entities that support offline search,
					// so later offline searches can find them.
					if (isOfflineSearchAvailable())
						dao.saveRecords(records);
					// Location results keep the server's order; text results are sorted by label.
					if (searchType != SearchType.LOCATION)
						sortResult(records);
					EntitySearchActivity.this.processResponse(records);
				}
			};
		}

		try {
			if (searchType != SearchType.LOCATION) {
				// A cancel interrupts the worker, which surfaces here as an
				// UndeclaredThrowableException with no cause or an InterruptedIOException cause;
				// that case is ignored, and any other cause is rethrown to the generic handler
				// below.
				try {
					progressionServiceConnection.getProgressionService().runCommand(searchCommand);
				}
				catch (UndeclaredThrowableException e) {
					// Si l'utilisateur interrompt le thread, on est content :
					if (e.getUndeclaredThrowable() == null || e.getUndeclaredThrowable() instanceof InterruptedIOException) {
						// Rien
					}
					else
						throw e;
				}
			}
			else if (searchLocation.getPosition() == null) {
				// On n'a pas de geoposition, alors qu'on fait pourtant une recherche
				// par proximité
				String msg = getString(R.string.getLocationFailed);
				// Location search reached here without a fix (null location from the GPS
				// callback), so an error is shown instead of sending the command.
				log.error(msg + " doRemoteSearch : searchLocation.getPosition null");
				displayResults(null, String.format("%s: %s", getText(R.string.error), msg));
			}
			else {
				LOG.info("Invoking search ... " + searchCommand.getClass().getSuperclass().getSimpleName());
				progressionServiceConnection.getProgressionService().runCommand(searchCommand);
			}
		}
		catch (ProgressionWebServiceFault ex) {
			// An invalid session hides the dialog and hands control to the service's session
			// handling without showing results.
			if (ex.getFaultInfo().getType() == FaultType.INVALID_SESSION) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressionServiceConnection.getProgressionService().manageInvalidSession();
			}
			else {
				displayResults(null, String.format("%s %s", getText(R.string.error), ex.getMessage()));
				log.error("Error", ex);
			}
		}
		catch (Exception ex) {
			// Any other failure is shown as a toast and also clears the list through
			// displayResults.
			displayResults(null, String.format("%s %s", getText(R.string.error), ex.toString()));
			log.error("Error", ex);
		}
	}

	private void processResponse(List records) {
		String query = ((EditText) findViewById(R.id.search)).getText().toString();
		// The limit notice only appears for a non-blank query whose results hit the cap, e.g. 100
		// rows for "a" gives "100 " followed by the search-limit text.
		String message = records.size() == SEARCH_LIMIT && StringUtils.isNotBlank(query) ? SEARCH_LIMIT + " " + getText(R.string.searchLimit) : null;

		displayResults(records, message);
	}

	/**
	 * Sorts in place by label, read from LabeledRecord.getLabel or from the "label" property; only
	 * lhs is type-checked, so both elements are assumed to be the same kind. Labels pass through
	 * Utils.replaceAccents and are lowercased with the French locale, so "Zeta" sorts after
	 * "alpha".
	 */
	@SuppressWarnings("unchecked")
	protected void sortResult(List<Record> records) {
		Collections.sort(records, new Comparator() {

			@Override
			public int compare(Object lhs, Object rhs) {
				String leftLabel;
				String rightLabel;
				if (lhs instanceof LabeledRecord) {
					leftLabel = ((LabeledRecord) lhs).getLabel();
					rightLabel = ((LabeledRecord) rhs).getLabel();
				}
				else {
					Record recordLL = (Record) lhs;
					Record recordLR = (Record) rhs;
					leftLabel = (String) recordLL.getPropertyValue("label");
					rightLabel = (String) recordLR.getPropertyValue("label");
				}
				return Utils.replaceAccents(leftLabel).toLowerCase(Locale.FRENCH).compareTo(Utils.replaceAccents(rightLabel).toLowerCase(Locale.FRENCH));
			}
		});

	}

	/**
	 * Runs on the worker thread; location mode needs a position, otherwise the failure is shown
	 * and the database is not queried.
	 */
	private void doLocalSearch(SearchLocation searchLocation, String query) {
		LOG.debug("doLocalSearch : Start");
		LocalizedSearch localizedSearch = null;
		if (searchType == SearchType.LOCATION) {
			if (searchLocation == null || searchLocation.getPosition() == null) {
				String msg = getString(R.string.getLocationFailed);
				log.warn(msg + " doLocalSearch searchLocation null ");
				displayResults(null, String.format("%s: %s", getText(R.string.error), msg));
				return;
			}
			localizedSearch = new LocalizedSearch(searchLocation);
		}

		try {
			// Logging the search parameters is wrapped so a serialization failure cannot stop the
			// search itself.
			LOG.info("Calling dao.searchRecords : localizedSearch = " + new GsonBuilder().create().toJson(localizedSearch));
		}
		catch (Exception ex) {
			LOG.error("Error logging dao.searchRecords call");
		}
		// The raw text goes with the WHERE fragment so the DAO can bind it to each ? placeholder.
		List results = dao.searchRecords(query, buildLocalQuery(query), recordType, localizedSearch, SEARCH_LIMIT);

		if (localizedSearch != null)
			localizedSearch.formatResults(results);

		// Unlike processResponse, the local limit notice shows even for a blank query.
		String message = results.size() == SEARCH_LIMIT ? SEARCH_LIMIT + " " + getText(R.string.searchLimit) : null;

		displayResults(results, message);
	}

	/**
	 * Builds an SQL WHERE fragment with ? placeholders: one for the label, eight more for address
	 * fields unless the entity is resource, and one for property values, so 10 or 2 in total.
	 * Example: entityName "client", entityTypeId 5, query "x" gives "client_type_id = 5 AND
	 * (label_search LIKE ?  OR address_search LIKE ? ... OR prop.value_search like ? ) AND
	 * removed IS NULL".
	 */
	private String buildLocalQuery(String query) {
		StringBuilder sb = new StringBuilder();
		if (entityTypeId > 0) {
			sb.append(entityName.toLowerCase(Locale.FRENCH));
			sb.append("_type_id = ");
			sb.append(entityTypeId);
		}

		if (query.length() > 0) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append("(label_search LIKE ? ");
			if (!"resource".equalsIgnoreCase(entityName)) {
				for (String field : LOCAL_ADDRESS_FIELDS) {
					sb.append(" OR ");
					sb.append(field);
					sb.append(" LIKE ? ");
				}
			}
			sb.append("OR prop.value_search like ? )");
		}

		// A node picked for a task is limited to the task's client or to nodes with no client.
		if (propGroupName == null && entityName.equalsIgnoreCase("node") && "task".equalsIgnoreCase(targetEntityName) && task != null
				&& task.getClientRef() != null) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append("(client_id = ");
			sb.append(task.getClientRef().getId());
			sb.append(" OR client_id IS NULL)");
		}

		// Resources are limited to the task's human resource in MINE mode; the equipment subclass
		// limits them to the task's client and node, each also allowing rows without one.
		if (recordType == RecordType.RESOURCE) {
			if (searchType == SearchType.MINE && task != null && task.getHumanResourceRef() != null) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append(" hr_id = ");
				sb.append(task.getHumanResourceRef().getId());
			}
			else if (this instanceof EquipmentSearchActivity && task != null) {
				long clientId = getClientOrNodeId("client", "clientRef");
				long nodeId = getClientOrNodeId("node", "nodeRef");
				if (clientId > 0) {
					if (sb.length() > 0) {
						sb.append(" AND ");
					}
					sb.append("( client_id = ");
					sb.append(clientId);
					sb.append(" OR client_id IS NULL )");
				}
				if (nodeId > 0) {
					if (sb.length() > 0) {
						sb.append(" AND ");
					}
					sb.append("( node_id = ");
					sb.append(nodeId);
					sb.append(" OR node_id IS NULL )");
				}
			}
		}

		// The query always ends with the removed check, so it is never empty and deleted rows
		// never appear.
		if (sb.length() > 0) {
			sb.append(" AND ");
		}
		sb.append(" removed IS NULL");

		if (log.isDebugEnabled()) {
			log.debug("query = " + sb);
		}

		return sb.toString();
	}

	/**
	 * Takes the id from the task's type property groups when dao.isCieUseSpecificField is false,
	 * otherwise from the task property propName; 0 means not found, which callers treat as no
	 * filter.
	 */
	private long getClientOrNodeId(String entityName, String propName) {
		long idResult = 0;
		if (!dao.isCieUseSpecificField()) {
			idResult = getSpecificClientOrNodeId(entityName);
		}
		else {
			RecordRef ref = (RecordRef) task.getPropertyValue(propName);
			if (ref != null)
				idResult = ref.getId();
		}
		return idResult;
	}

	/**
	 * Uses the first property group of the task's type whose entity name matches, then reads the
	 * task property named "<group name>.id", ignoring case. Example: group "Site" for entity
	 * "node" and property "Site.id" = "42" give 42; if that group has no such property the result
	 * stays 0 and no later group is tried.
	 */
	private long getSpecificClientOrNodeId(String entityName) {
		long idResult = 0;

		Type taskType = (Type) dao.get(task.getTypeRef());
		for (Record r : taskType.getPropertyGroups().getRecord()) {
			PropertyGroup pg = (PropertyGroup) r;
			if ((!GenericValidator.isBlankOrNull(pg.getEntityName()) || (pg.getPropertyDefinitions() != null && !pg.getPropertyDefinitions().getRecord().isEmpty()))
					&& entityName.equalsIgnoreCase(pg.getEntityName())) {
				String name = pg.getName() + ".id";
				for (Property p : task.getProperties().getProperty()) {
					if (name.equalsIgnoreCase(p.getName())) {
						idResult = Long.parseLong((String) p.getValue());
						break;
					}
				}
				break;
			}
		}

		return idResult;
	}

	/**
	 * 
	 * Build the query used to search records on the server.
	 * 
	 * @param query
	 * @return the query string.
	 */
	private String buildRemoteQuery(String query) {
		// Uses the :txt named parameter filled by the "txt" criterion. Example: entity "client",
		// query "ab", no property group gives "(label LIKE :txt  OR address.address  LIKE :txt ...
		// OR PROP.* LIKE :txt ) AND removed IS NULL".
		StringBuilder sb = new StringBuilder();

		// Type records other than TASK_TYPE skip the removed filter, e.g. CLIENT_TYPE but not
		// TASK_TYPE.
		boolean doNotCheckRemoved = recordType.toString().endsWith("_TYPE") && recordType != RecordType.TASK_TYPE;

		// In property-group mode the type filter is always added and the text clause is added even
		// when the query is empty, where "%%" matches everything.
		if (propGroupName != null) {
			sb.append("type.id = ");
			sb.append(entityTypeId);
			sb.append(" AND (label LIKE :txt ");

			if (entityName.equalsIgnoreCase("node") || entityName.equalsIgnoreCase("client")) {
				for (String field : REMOTE_ADDRESS_FIELDS) {
					sb.append(" OR address.");
					sb.append(field);
					sb.append("  LIKE :txt ");
				}
			}
			if (StringUtils.isNotEmpty(entityPropGroupName)) {
				for (String propName : (ArrayList<String>) props) {
					// Keeps the text from the first dot, so "Client.phone" with group "address"
					// adds " OR PROP.address.phone  LIKE :txt ".
					propName = propName.substring(propName.indexOf("."));
					sb.append(" OR PROP.");
					sb.append(entityPropGroupName);
					sb.append(propName);
					sb.append("  LIKE :txt ");
				}
			}
			if ("client".equalsIgnoreCase(entityName) || "node".equalsIgnoreCase(entityName) || "resource".equalsIgnoreCase(entityName)) {
				sb.append(" OR PROP.* LIKE :txt ");
			}
			sb.append(")");
		}
		else {
			if (query.length() > 0) {
				sb.append("(label LIKE :txt ");
				if (entityName.equalsIgnoreCase("node") || entityName.equalsIgnoreCase("client")) {
					for (String field : REMOTE_ADDRESS_FIELDS) {
						sb.append(" OR address.");
						sb.append(field);
						sb.append("  LIKE :txt ");
					}
				}
				if ("client".equalsIgnoreCase(entityName) || "node".equalsIgnoreCase(entityName) || "resource".equalsIgnoreCase(entityName)) {
					sb.append(" OR PROP.* LIKE :txt ");
				}
				sb.append(")");
			}

			if (entityName.equalsIgnoreCase("node") && "task".equalsIgnoreCase(targetEntityName) && task != null && task.getClientRef() != null) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append("(client.id = ");
				sb.append(task.getClientRef().getId());
				sb.append(" OR client.id IS NULL)");
			}
		}
		if (recordType == RecordType.RESOURCE) {
			if (searchType == SearchType.MINE && task != null && task.getHumanResourceRef() != null) {
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append(" humanResource.id = ");
				sb.append(task.getHumanResourceRef().getId());
			}
			else if (this instanceof EquipmentSearchActivity && task != null) {
				long clientId = getClientOrNodeId("client", "clientRef");
				long nodeId = getClientOrNodeId("node", "nodeRef");

				if (clientId > 0) {
					if (sb.length() > 0) {
						sb.append(" AND ");
					}
					sb.append("( client.id = ");
					sb.append(clientId);
					sb.append(" OR client.id IS NULL )");
				}
				if (nodeId > 0) {
					if (sb.length() > 0) {
						sb.append(" AND ");
					}
					sb.append("( node.id = ");
					sb.append(nodeId);
					sb.append(" OR node.id IS NULL )");
				}
			}

		}

		if (!doNotCheckRemoved) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append("removed IS NULL");
		}

		// The cached profile is used first and refreshed only when missing or without a human
		// resource.
		Profile profile = dao.getProfile(false);
		if (profile == null || profile.getHumanResource() == null) {
			profile = dao.getProfile(true);
		}
		HumanResource hr = profile == null ? null : profile.getHumanResource();
		// With filterClientsByHr on, clients are limited to those linked to the user's human
		// resource.
		if (entityName.equalsIgnoreCase("client") && hr != null) {
			if (mobileConf.filterClientsByHr) {
				sb.append(" AND humanResources.id = ");
				sb.append(hr.getId());
			}
		}

		// filter by entityTypeId (entityName like DynamicEntity_2364)
		if (entityName.startsWith("DynamicEntity_")) {
			// Takes the second underscore-separated token as the type id, e.g.
			// "DynamicEntity_2364" gives "2364".
			String entityTypeIdStr = StringUtils.split(entityName, '_')[1];
			if (sb.length() > 0) {
				sb.append(" and ");
			}
			sb.append(" type.id = ");

			sb.append(entityTypeIdStr);
		}

		if (log.isDebugEnabled()) {
			log.debug("query = " + sb);
		}

		return sb.toString();
	}

	/**
	 * Callable from any thread since the work is posted to the UI thread. It closes the dialog,
	 * shows the count in the title, toasts a non-empty error and interrupts the worker, then
	 * clears the list for null or empty results or installs a new adapter.
	 */
	private void displayResults(final List records, final String error) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					if (records != null) {
						setTitle(getString(R.string.appName) + " - [" + records.size() + "]");
					}
					else {
						setTitle(getString(R.string.appName));
					}

					if (StringUtils.isNotEmpty(error)) {
						Toast.makeText(EntitySearchActivity.this, error, Toast.LENGTH_LONG).show();
						if (searchThread != null) {
							searchThread.interrupt();
						}
					}

					if (records == null || records.isEmpty()) {
						if (resultsList.getAdapter() != null) {
							((EntityArrayAdapter) resultsList.getAdapter()).clear();
						}
					}
					else {
						EntityArrayAdapter adapter = new EntityArrayAdapter(searchType, EntitySearchActivity.this, records, propGroupName, entityPropGroupName, props);
						resultsList.setAdapter(adapter);
					}
				}
				catch (Exception e) {
					LOG.error("Problem displaying results", e);
				}
			}
		});

	}

	/**
	 * Cancelling the dialog triggers OnCancelListener, which interrupts the worker; isSearching is
	 * cleared here so a new search can start even while the old thread winds down.
	 */
	@Override
	public void onBackPressed() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		isSearching = false;

		if (isDirty()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes saves the selected row, No closes the screen, and Cancel only closes the
					// dialog.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final int selectedPosition = resultsList.getSelectedItemPosition();
						if (selectedPosition != AdapterView.INVALID_POSITION) {
							final Object selectedItem = resultsList.getItemAtPosition(selectedPosition);
							save(selectedItem);
						}
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						// fermer l'activité
						finish();
						break;
					}
				}
			};

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.saveChanges);
			builder.setPositiveButton(R.string.yes, listener);
			builder.setNeutralButton(R.string.no, listener);
			builder.setNegativeButton(R.string.cancel, listener);
			builder.show();
		}
		else {
			// Nothing selected: the caller gets RESULT_CANCELED with no data.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * For an addressed record whose primary contact isn't stored locally and the network is up,
	 * the contact is fetched first and innerSave runs in the success callback; offline, the record
	 * is saved without it.
	 */
	protected void save(final Object selected) {
		if (selected instanceof AddressedRecord) {
			AddressedRecord lr = (AddressedRecord) selected;
			if (lr.getPrimaryContactRef() != null && !dao.isRecordExists(lr.getPrimaryContactRef())) {
				if (isNetworkAvailable(this, false, R.string.noNetwork, null)) {
					progressDialog = ProgressDialog.show(this, null, getString(R.string.pleaseWait), true, true);
					IProgressionService progressionService = progressionServiceConnection.getProgressionService();
					progressionService.getRecord(this, lr.getPrimaryContactRef(), new Runnable() {

						@Override
						public void run() {
							innerSave(selected);
						}
					}, new ProgressionService.ExceptionRunnable() {

						@Override
						public void run(Exception ex) {
							// On fetch failure the sync status is marked as a connection error and
							// nothing is returned to the caller.
							progressDialog.dismiss();
							SyncStatus.getInstance(EntitySearchActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);
							Toast.makeText(EntitySearchActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
							log.error("Error occured fetching primary contact", ex);
						}
					});
				}
				else {
					innerSave(selected);
				}
				return;
			}
		}
		innerSave(selected);
	}

	/**
	 * Builds the result intent; a non-Record selection (a RecordRef from a ref search) gets no
	 * property map and is returned only as recordRef.
	 */
	private void innerSave(final Object selected) {
		Record record = null;
		if (selected instanceof Record) {
			record = (Record) selected;
		}

		final Intent sendResults = new Intent();

		if (record != null) {
			if (propGroupName != null) {
				// Example: propGroupName "Site", prop "Site.city" and entityPropGroupName
				// "address" read the record path "address.city" and store it under "Site.city",
				// next to "Site" (label) and "Site.id"; empty values are skipped.
				HashMap<String, Object> props = new HashMap<String, Object>();
				props.put(propGroupName, record.getPropertyValue("label"));
				props.put(propGroupName + ".id", String.valueOf(record.getId()));
				for (String prop : (ArrayList<String>) this.props) {
					String propName = prop.substring(prop.indexOf("."));
					String propValue = (String) RecordsUtils.getPropertyValue(record, entityPropGroupName + propName);
					if (StringUtils.isNotEmpty(propValue)) {
						props.put(prop, propValue);
					}
				}
				sendResults.putExtra("propGroupName", propGroupName);
				sendResults.putExtra("props", props);
			}
		}
		sendResults.putExtra("entityName", entityName);

		final Record selectedRecord = record;
		// Echoes every piece of caller context back with the selection, so the caller can tell
		// which field or record the choice is for.
		final Runnable completeSave = new Runnable() {
			@Override
			public void run() {
				RecordRef ref = null;
				if (selectedRecord != null) {
					ref = RecordsUtils.createRecordRef(selectedRecord);
				}
				else if (selected instanceof RecordRef) {
					ref = (RecordRef) selected;
				}
				sendResults.putExtra("selectedRecord", selectedRecord);
				sendResults.putExtra("recordRef", ref);
				sendResults.putExtra("reportParam", reportParam);
				sendResults.putExtra("records", targetRecords);
				sendResults.putExtra("targetEntityName", targetEntityName);
				sendResults.putExtra("propDefName", propDefName);
				sendResults.putExtra("fieldKey", fieldKey);
				setResult(RESULT_OK, sendResults);
				finish();
			}
		};

		// If the record's type is not stored locally and the network is up, the type is fetched in
		// the background first; the finally block completes the save on the UI thread even when
		// that fetch fails.
		if (record instanceof TypedRecord && isNetworkAvailable(this, false, R.string.noNetwork, null) && ((TypedRecord) record).getTypeRef() != null
				&& !dao.isRecordExists(((TypedRecord) record).getTypeRef())) {

			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, null, getString(R.string.pleaseWait), true, true);
			}
			Utils.run(new Runnable() {

				@Override
				public void run() {
					try {
						ProgressionService.saveType(dao, progressionServiceConnection.getProgressionService().getWebService(), new Credentials(EntitySearchActivity.this),
								(TypedRecord) selectedRecord);
					}
					catch (ProgressionWebServiceFault e) {
						LOG.error("Unable to fetch type", e);
					}
					finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissProgressDialog();
								completeSave.run();

							}
						});
					}
				}
			});

		}
		else {
			dismissProgressDialog();
			completeSave.run();
		}

	}

	/**
	 * Entity names that can be searched and synced locally; contains matches ignoring case, so
	 * "Node" gives true, "Task" false and null false.
	 */
	private enum OfflineEntity {
		CLIENT, NODE, RESOURCE;

		static boolean contains(String entityName) {
			for (OfflineEntity entity : values()) {
				if (entity.name().equalsIgnoreCase(entityName))
					return true;
			}
			return false;
		}
	}

	/**
	 * Stored under a single preference key, so the chosen mode carries over to later searches of
	 * any entity kind.
	 */
	private void saveSearchType(SearchType searchType) {
		this.searchType = searchType;
		Utils.savePreference(this, ProgressionPreference.SEARCH_TYPE, searchType.name());
	}

	/**
	 * Defaults to TEXT when nothing has been saved.
	 */
	private SearchType getSavedSearchType() {
		return SearchType.valueOf(Utils.getPreference(this, ProgressionPreference.SEARCH_TYPE, SearchType.TEXT.name()));
	}

	/**
	 * Stops the worker and any pending location request before unbinding, so no callback arrives
	 * for a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if (searchThread != null) {
			searchThread.interrupt();
		}

		if (gpsServiceConnection.getGpsService() != null) {
			if (gpsServiceConnection.isBinded())
				gpsServiceConnection.getGpsService().cancelGetCurrentLocation();
		}
		unbindService(gpsServiceConnection);
		gpsServiceConnection = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The sync menu is only offered for entities that support offline search.
		if (isOfflineSearchAvailable()) {
			getMenuInflater().inflate(getMenuId(), menu);

			MenuItem item = menu.findItem(R.id.sync);
			item.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh).actionBarSize().color(Color.WHITE));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.sync)
			return super.onOptionsItemSelected(item);
		try {
			if (isNetworkAvailable(this, true, R.string.noNetwork, null)) {
				syncEntityList();
				// Re-enables the alternate toggle once a sync has been started.
				findViewById(R.id.altSearch).setEnabled(true);
			}
		}
		catch (Exception e) {
			log.error("Unable to sync " + entityName + " !! ", e);
		}
		return true;
	}

	/**
	 * After confirmation the entity list is reloaded into the local database; on success an empty
	 * table shows a toast, otherwise a local search runs on the new data.
	 */
	private void syncEntityList() {
		if (!isNetworkAvailable(this, true, R.string.noNetwork, null))
			return;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					try {
						progressionServiceConnection.getProgressionService().loadEntity(recordType, AsyncJob.create(EntitySearchActivity.this, true, new AsyncJobCallback() {

							@Override
							public void execute(AsyncJob job, boolean success) {
								if (!success)
									return;
								if (dao.isTableEmpty(recordType.toString())) {
									Toast.makeText(EntitySearchActivity.this, R.string.emptyResearchResult, Toast.LENGTH_LONG).show();
								}
								else {
									searchRecords(false, false);
								}
							}
						}));
					}
					catch (ProgressionWebServiceFault pwf) {
						Toast.makeText(EntitySearchActivity.this, R.string.error, Toast.LENGTH_LONG).show();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// rien
					break;
				}
			}
		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(R.string.reloadList);
		builder.setPositiveButton(R.string.yes, listener);
		builder.setNegativeButton(R.string.no, listener);
		builder.show();
	}

	/**
	 * Dirty only while the list reports a selected position.
	 */
	@Override
	public boolean isDirty() {
		final int selectedPosition = resultsList.getSelectedItemPosition();
		return selectedPosition != AdapterView.INVALID_POSITION;
	}

	@Override
	public void setDirty(boolean dirty) {
		// Rien
	}

	@Override
	public void setDirty() {
		// Rien
	}

	private boolean isOfflineSearchAvailable() {
		return OfflineEntity.contains(entityName);
	}

	/**
	 * Report parameters and property definitions use the lighter record-ref search, except for
	 * entities that can be searched offline.
	 */
	private boolean isSearchRecordRefs() {
		return (reportParam != null || propDefName != null) && !isOfflineSearchAvailable();
	}

	/**
	 * Menu inflated for offline entities; it must contain the sync item, whose icon is set right
	 * after inflation.
	 */
	public int getMenuId() {
		return R.menu.entity_search;
	}

	/**
	 * Stops a running search when the progress dialog is cancelled: the pending location request,
	 * the worker thread and, for location searches, the timeout timer.
	 */
	private class OnCancelListener implements DialogInterface.OnCancelListener {
		private Timer timer;

		public void setTimer(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			LOG.info("Cancel search...");
			if (gpsServiceConnection != null && gpsServiceConnection.getGpsService() != null) {
				gpsServiceConnection.getGpsService().cancelGetCurrentLocation();
			}
			if (searchThread != null) {
				searchThread.interrupt();
			}
			if (timer != null) {
				try {
					timer.cancel();
					timer.purge();
				}
				catch (Exception ex) {
					LOG.error("Unable to cancel timer ", ex);
				}
			}
		}

	}
}
