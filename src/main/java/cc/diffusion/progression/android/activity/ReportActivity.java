/*
 * Screen for picking a report, filling in its parameters and opening PrintPreviewActivity with a
 * generation URL. When the network is available, onCreate calls initReportsList, which binds the
 * service and, on a new thread, runs a REPORT search for the current role; the results are
 * collected in reports, and the spinner is then filled on the UI thread. Choosing a report
 * rebuilds the parameter form. Each field carries its ReportParam as its tag, its label under
 * R.integer.label and, for entity parameters, a RecordRef and its search button under other keyed
 * tags. EntityClickListener and onActivityResult (request code 5) set or clear that RecordRef.
 * getURL reads the tags to build the query, returning null when a mandatory value is blank.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ComboBox;
import cc.diffusion.progression.android.activity.component.DateField;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.report.Report;
import cc.diffusion.progression.ws.mobile.report.ReportParam;
import cc.diffusion.progression.ws.mobile.report.ReportParamOption;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ReportActivity extends ProgressionActivity {
    private static final Logger log = Logger.getLogger(ReportActivity.class);

    /**
     * Filled by the search command's processResponse; fillReportsSpinner later puts an extra entry
     * at index 0 before handing the list to the adapter.
     */
    private final List<Report> reports = new ArrayList<Report>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);

        // Disable Ok button until report params are built
        Button b = (Button) findViewById(R.id.button);
        // OK stays disabled until displayReportParam lays out a report with a name.
        b.setEnabled(false);
        b.setText(android.R.string.ok);

        // When there is no network, testNetworkConnected shows a retry dialog instead, and the
        // list is loaded from its Retry button.
        if (testNetworkConnected()) {
            initReportsList();
        }
    }

    // Fetch the reports visible to the current role, then build the reports list.
    private void initReportsList() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWait), true);

        progressionServiceConnection = new ProgressionServiceConnection();
        // The fetch is passed as the Runnable given to bindToContext, so the service is obtained
        // from this new connection.
        progressionServiceConnection.bindToContext(this, new Runnable() {
            @Override
            public void run() {

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Profile profile = dao.getProfile(false);
                            // For role id 3, the query is "permissions.role.id = 3 AND
                            // permissions.visibility > 0"; with no stored profile, the query is
                            // empty.
                            String query = profile != null ? "permissions.role.id = " + profile.getRole().getId() + " AND permissions.visibility > 0" : "";
                            progressionServiceConnection.getProgressionService().runCommand(
                                    new SearchRecordsCommand(RecordType.REPORT, query, null) {
                                        public void processResponse(List<Record> records) {
                                            for (Record record : records) {
                                                // Every record from this REPORT search is cast to
                                                // Report and appended in the order received.
                                                reports.add((Report) record);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            // The toast is posted to the UI thread because this catch block runs
                            // on the worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ReportActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
                                }
                            });
                            log.error("Problem fetching Reports", e);
                        } finally {
                            // Runs after success or failure, so the dialog is always dismissed and
                            // the spinner is built from whatever reports were collected, possibly
                            // none.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        // Hide progressDialog message
                                        progressDialog.dismiss();
                                    }
                                    // Build the reports dropdown list.
                                    fillReportsSpinner();
                                }
                            });
                        }
                    }
                }).start();
            }
        }, null);
    }

    // Fill in the spinner with all available reports.
    private void fillReportsSpinner() {
        final Spinner spinner = (Spinner) findViewById(R.id.reports);

        // A new Report is inserted as the first entry. displayReportParam hides the parameter area
        // for any report whose name is null or blank.
        reports.add(0, new Report());
        final ArrayAdapter<Report> adapter = new ArrayAdapter<Report>(this, android.R.layout.simple_spinner_item, reports);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
                Report report = (Report) spinner.getSelectedItem();
                displayReportParam(report);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // Add the new report layout corresponding to the selected report definition. If no
    // report is selected, hide the corresponding layout.
    private void displayReportParam(final Report report) {
        ViewGroup reportParamsLayout = (ViewGroup) findViewById(R.id.reportParams);
        final List<View> paramViews = new ArrayList<View>();

        // Fields from the previously selected report are removed; paramViews is a new list for
        // each call and is captured by the OK listener below.
        reportParamsLayout.removeAllViews();

        if (report == null || GenericValidator.isBlankOrNull(report.getName())) {
            reportParamsLayout.setVisibility(View.GONE);
            return;
        }
        reportParamsLayout.setVisibility(View.VISIBLE);

        // Reports in the new format get mandatory "from" and "to" datetime parameters appended to
        // their own list; addReportParam skips a name that is already present, so selecting the
        // same report again adds nothing.
        if (!report.isOldMobileFormat()) {
            String from = getString(R.string.from);
            String widget = "datetime";
            addReportParam(report, new ReportParam(from, "from", widget, null, true));
            addReportParam(report, new ReportParam(getString(R.string.to), "to", widget, null, true));
        }

        Calendar cal = Calendar.getInstance();
        if (report.getParams() != null && report.getParams().getRecord() != null && !report.getParams().getRecord().isEmpty()) {
            for (Record recordParam : report.getParams().getRecord()) {
                ReportParam reportParam = (ReportParam) recordParam;

                ViewGroup reportParamLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.report_param, null);

                TextView label = (TextView) reportParamLayout.findViewById(R.id.label);
                label.setText(reportParam.getLabel());

                // That definition is only used to create the field matching
                // the parameter's widget.
                PropertyDefinition propDef = new PropertyDefinition();
                // "options" is mapped to the LIST widget so the factory builds a list field, which
                // fillReportParamOptionList fills below.
                if ("options".equalsIgnoreCase(reportParam.getWidget())) {
                    propDef.setWidget("LIST");
                } else {
                    propDef.setWidget(reportParam.getWidget());
                }
                propDef.setName(reportParam.getName());
                propDef.setVisibility(Visibility.READ_WRITE);

                String value = null;
                // Default values are millisecond strings: a date widget starts at the current
                // time, "from" at the start of today and "to" at the end of today.
                if ("date".equalsIgnoreCase(reportParam.getWidget())) {
                    value = String.valueOf(System.currentTimeMillis());
                } else if ("from".equals(reportParam.getName())) {
                    value = String.valueOf(CalendarUtils.startOfTheDay(cal).getTimeInMillis());
                } else if ("to".equalsIgnoreCase(reportParam.getName())) {
                    value = String.valueOf(CalendarUtils.endOfTheDay(cal).getTimeInMillis());
                }

                View field;
                // Instead of the EntityPicker component, show a plain label that
                // is filled in from the entity search activity.
                if ("entity".equalsIgnoreCase(reportParam.getWidget()) || "compactEntityPicker".equalsIgnoreCase(reportParam.getWidget())) {
                    // Entity parameters get a plain TextView whose text and RecordRef tag are set
                    // by onActivityResult.
                    field = new TextView(this);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    field.setLayoutParams(lp);
                } else {
                    field = FieldFactory.createField(ReportActivity.this, report, propDef, value, label, null, EditMode.CREATE);
                    // Change the layout parameters to have the field cover two columns in the table.
                    TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) field.getLayoutParams();
                    // Assumes the factory returned a view whose layout params are
                    // TableRow.LayoutParams.
                    layoutParams.span = 2;
                }

                // The default tag holds the ReportParam, which getURL reads and onActivityResult
                // uses to find this view; the label tag gives the text for the mandatory-field
                // message.
                field.setTag(reportParam);
                field.setTag(R.integer.label, label);
                // Fill option lists with the parameter's options.
                if (field instanceof ComboBox && "options".equalsIgnoreCase(reportParam.getWidget())) {
                    fillReportParamOptionList((ComboBox) field, reportParam);
                }
                // The order of paramViews sets the order of the parameters in the generated URL.
                paramViews.add(field);
                reportParamLayout.addView(field);

                // add the search button next to the entity label
                if ("entity".equalsIgnoreCase(reportParam.getWidget()) || "compactEntityPicker".equalsIgnoreCase(reportParam.getWidget())) {
                    ImageButton search = new ImageButton(this);
                    search.setBackground(null);
                    IconDrawable icon = new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24).color(Utils.getDefaultColor(this));
                    search.setImageDrawable(icon);
                    // The button's tag is the field, so the click listener can reach the field and
                    // its RecordRef.
                    search.setTag(field);
                    search.setOnClickListener(new EntityClickListener());
                    // Links the field to its button so onActivityResult can update the icon.
                    field.setTag(R.integer.related_view, search);
                    reportParamLayout.addView(search);
                }

                // Add this new report param layout to the global layout
                reportParamsLayout.addView(reportParamLayout);
            }
        }
        final Button ok = (Button) findViewById(R.id.button);
        ok.setEnabled(true);
        // The listener keeps this call's report and paramViews, so it always builds the URL from
        // the form currently shown.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {

                Intent intent = new Intent(ReportActivity.this, PrintPreviewActivity.class);
                String url = getURL(report, paramViews);
                // A null URL means a mandatory value was blank; getURL has already shown a toast
                // and focused the field.
                if (url == null) {
                    return;
                }

                intent.putExtra("reportUrl", url);
                startActivity(intent);
            }
        });
    }

    /**
     * Add a new report parameter to the given report definition.
     * If the parameter is already defined, ignore it.
     * @param report report definition.
     * @param reportParam report parameter to add to the report parameters list.
     */
    private void addReportParam(Report report, ReportParam reportParam) {
        // A report with no parameter list gets an empty one before the duplicate check.
        if (report.getParams() == null) {
            report.setParams(new ArrayOfRecord());
        }
        for (Record r : report.getParams().getRecord()) {
            ReportParam rp = (ReportParam) r;
            // Names are compared exactly, so a report that already defines "from" keeps its own
            // definition and the generic one is dropped.
            if (reportParam.getName().equals(rp.getName())) {
                return;
            }
        }
        report.getParams().getRecord().add(reportParam);
    }


    // Build the report URL with all provided parameters.
    private String getURL(Report report, List<View> paramViews) {
        String protocol = Utils.getPreference(this, ProgressionPreference.PROTOCOL, "http");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(protocol)
        .append("://")
        .append(Utils.getPreference(this, ProgressionPreference.SERVER))
        .append("/web/mobile/reports/generate?uid=");
        try {
            stringBuilder.append(URLEncoder.encode(Utils.getPreference(this, ProgressionPreference.UID), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 encoding throws, the raw uid is appended.
            stringBuilder.append(Utils.getPreference(this, ProgressionPreference.UID));
        }
        stringBuilder.append("&reportId=").append(report.getId().toString());
        // from and to are sent in this pattern rather than as the millisecond values held by their
        // fields.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (!paramViews.isEmpty()) {
            for (View v : paramViews) {
                ReportParam param = (ReportParam) v.getTag();
                // Views without a ReportParam tag are skipped.
                if (param == null) {
                    continue;
                }
                String value = null;
                if ("DATE".equalsIgnoreCase(param.getWidget())) {
                    DateField field = (DateField) v;
                    value = field.getText();
                } else if ("ENTITY".equalsIgnoreCase(param.getWidget()) || "compactEntityPicker".equalsIgnoreCase(param.getWidget())) {
                    RecordRef recordRef = (RecordRef) v.getTag(R.integer.record_ref);
                    // Only a selected RecordRef with a positive id gives a value; otherwise the
                    // value stays null and is treated as blank below.
                    if (recordRef != null && recordRef.getId() > 0) {
                        value = String.valueOf(recordRef.getId());
                    }
                } else if ("OPTIONS".equalsIgnoreCase(param.getWidget())) {
                    ComboBox comboBox = (ComboBox) v;
                    value = comboBox.getText();
                } else {
                    value = (String) FieldFactory.parseValue(v);
                }

                // convert the value to a date using correct format
                if (!report.isOldMobileFormat() && ("from".equalsIgnoreCase(param.getName()) || "to".equalsIgnoreCase(param.getName()))) {
                    value = df.format(new Date(Long.parseLong(value)));
                }

                // convert true to on and false to off
                if ("boolean".equalsIgnoreCase(param.getWidget())) {
                    if ("true".equalsIgnoreCase(value)) {
                        value = "on";
                    } else {
                        value = "off";
                    }
                }

                // The name is appended without encoding; only the value is URL-encoded.
                stringBuilder.append("&")
                .append(param.getName())
                .append("=");
                if (StringUtils.isNotEmpty(value)) {
                    try {
                        stringBuilder.append(URLEncoder.encode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        stringBuilder.append(value);
                    }
                } else {
                    // A blank mandatory value stops the build, shows the field's label in a toast
                    // and focuses the field. A blank optional value is sent as "name=".
                    if (param.isMandatory()) {
                        TextView tv = (TextView) v.getTag(R.integer.label);
                        String label = tv.getText().toString();
                        Toast.makeText(this, String.format(getString(R.string.fieldMandatory), label), Toast.LENGTH_SHORT).show();
                        v.requestFocus();
                        return null;
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Report url built for report " + report.getId());
        }
        return stringBuilder.toString();
    }

    /**
     * Fill the specified combo box with the report parameter's options.
     * 
     * @param comboBox combo box to fill
     * @param reportParam report parameter
     */
    private void fillReportParamOptionList(ComboBox comboBox, ReportParam reportParam) {
        // Options come either from option records or from a plain list of strings. When both are
        // present, the records are used. With neither, the combo box keeps the factory's adapter.
        boolean hasOptionsRecord = reportParam.getOptions() != null && reportParam.getOptions().getRecord() != null && !reportParam.getOptions().getRecord().isEmpty();
        boolean hasOptions = reportParam.getOptionsList() != null && reportParam.getOptionsList().getOptions() != null && !reportParam.getOptionsList().getOptions().getValue().isEmpty();
        if (!hasOptionsRecord && !hasOptions) {
            return;
        }

        List<ReportParamOption> options = new ArrayList<ReportParamOption>();
        ReportParamOption option = new ReportParamOption();
        // An optional parameter gets an empty first option so it can be left unset: options A and
        // B give [empty, A, B] when optional and [A, B] when mandatory.
        if (!reportParam.isMandatory()) {
            options.add(option);
        }

        if (hasOptionsRecord) {
            for (Record record : reportParam.getOptions().getRecord()) {
                option = (ReportParamOption) record;
                options.add(option);
            }
        } else if (hasOptions) {
            for (String value : reportParam.getOptionsList().getOptions().getValue()) {
                // Each plain string serves as both constructor arguments of its option.
                option = new ReportParamOption(value, value);
                options.add(option);
            }
        }
        comboBox.setAdapter(new ArrayAdapter<ReportParamOption>(this, android.R.layout.simple_spinner_item, options));
    }

    /**
     * Test if the activity is currently connected to the Network and display a popup alerting
     * the user that he needs to be connected prior to continue.
     * 
     * @return true if the activity is currently connected to the Network or false otherwise.
     */
    private boolean testNetworkConnected() {
        // Only when isNetworkAvailable reports no connection is the retry dialog built; otherwise
        // this returns true straight away.
        if (!isNetworkAvailable(this, false, R.string.noNetwork, null)) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Retry checks again, and with still no network it shows a new dialog, so
                        // the user loops until connected or cancels.
                        if (testNetworkConnected()) {
                            initReportsList();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel closes the screen, since the report list cannot be loaded
                        // offline.
                        ReportActivity.this.finish();
                        break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the dialog can only be closed with Retry or Cancel.
            builder.setCancelable(false);
            builder.setMessage(R.string.reportsNoNetwork);
            builder.setPositiveButton(R.string.retry, dialogClickListener);
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
            builder.show();
            return false;
        }
        return true;
    }

    // Define a listener to handle the EntityClickListener components clicked from the report parameters
    // form. The behavior is:
    // - Launch the Entity selection on a new Activity if none is already selected
    // - Remove the entity from the search query if one was already selected
    private class EntityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View searchButton) {
            // The button's tag is the entity field set in displayReportParam, and that field's
            // RecordRef tag tells which branch applies.
            View view = (View) searchButton.getTag();
            RecordRef recordRef = (RecordRef) view.getTag(R.integer.record_ref);
            // No entity selected yet: launch the search. Otherwise clear the
            // selected entity and reset the icon.
            if (recordRef == null) {
                ReportParam reportParam = (ReportParam) view.getTag();
                Intent myIntent = new Intent(ReportActivity.this, EntitySearchActivity.class);
                myIntent.putExtra("entityName", reportParam.getEntityName());
                myIntent.putExtra("reportParam", reportParam);
                // Request code 5 is the one onActivityResult handles. The ReportParam goes with
                // the intent so the result can bring it back and name the field to update.
                startActivityForResult(myIntent, 5);
            } else {
                ImageButton btn = (ImageButton) searchButton;
                IconDrawable icon = new IconDrawable(ReportActivity.this, FontAwesomeIcons.fa_search).sizeDp(24).color(Utils.getDefaultColor(ReportActivity.this));
                btn.setImageDrawable(icon);
                // The RecordRef and the label text are both cleared. getURL reads the tag.
                ((TextView) view).setText("");
                // With the tag cleared, getURL sends this parameter as blank (failing if it is
                // mandatory), and the next click starts a new search.
                view.setTag(R.integer.record_ref, null);
            }
        }
    }

    // callback receiving information from entity selection activity launched previously
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            // if cancelled, do not take any action
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            // Without extras, the field is left as it was.
            Bundle extras = data.getExtras();
            if (extras != null) {
                ReportParam reportParam = (ReportParam) data.getSerializableExtra("reportParam");
                RecordRef recordRef = (RecordRef) data.getSerializableExtra("recordRef");

                // The field is found through the ReportParam default tag set in
                // displayReportParam.
                TextView view = (TextView) findViewById(R.id.reportParams).findViewWithTag(reportParam);
                // The tag is stored even when null; in that case the label text and the icon stay
                // as they were.
                view.setTag(R.integer.record_ref, recordRef);
                if (recordRef == null) {
                    return;
                }
                view.setText(recordRef.getLabel());
                ImageButton btn = (ImageButton) view.getTag(R.integer.related_view);
                // The close icon shows that the next click on this button clears the selection
                // instead of searching.
                IconDrawable icon = new IconDrawable(this, FontAwesomeIcons.fa_times).sizeDp(24).color(Utils.getDefaultColor(this));
                btn.setImageDrawable(icon);
            }
        }
    }
}
