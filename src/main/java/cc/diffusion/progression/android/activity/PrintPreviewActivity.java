/*
 * Shows a print preview in a WebView and then prints it or confirms it. The preview comes from a
 * report URL, from receipt HTML passed in the intent, or from a TXPrintGenerator built for the
 * task. When online with pending command entries, loading waits for a sync broadcast or a
 * one-minute timer; a non-null syncProgressDialog marks that wait, so only the first of the two
 * loads the page. Printing goes either through the Android PrintManager or through a Bluetooth
 * PrinterManager kept on the Application object. When opened before a signature, the action button
 * returns the chosen step to the caller instead of printing.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Browser;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cc.diffusion.progression.android.Progression;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.component.SelectPrintTxDialog;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.payment.CardTransactionResponse;
import cc.diffusion.progression.android.print.PrinterManager;
import cc.diffusion.progression.android.print.PrinterManagerCallback;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.utils.TXPrintGenerator;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Implements ActionMenuActivity by reporting its menu resource from getMenuId; the items from that
 * menu are set up in onCreateOptionsMenu.
 */
public class PrintPreviewActivity extends BaseTaskActivity implements ActionMenuActivity {

    private static final Logger LOG = Logger.getLogger(PrintPreviewActivity.class);

    // printer driver name -> package of the print service app it needs
    public static final Map<String, String> LEGACY_PRINTER_SERVICE_BY_DRIVER_NAME = new HashMap<>();
    static {
        // Keys are values of the PRINTER_DRIVER preference. isMissingServiceRequired reads this
        // map only when native printing is on, and a driver absent from the map needs no extra
        // app.
        LEGACY_PRINTER_SERVICE_BY_DRIVER_NAME.put("IPC-DPP","com.datecs.services.printing");
        LEGACY_PRINTER_SERVICE_BY_DRIVER_NAME.put("TM-P80","com.epson.tmutility");
    }

    private WebView webView;
    /**
     * When non-empty, load shows this URL ahead of receiptHtml and the generated preview.
     */
    private String reportUrl;
    private Payment payment;
    private String receiptHtml;
    /**
     * Non-null only while the activity waits for a sync. The sync receiver and the timeout timer
     * each check it, dismiss it and set it to null before loading, so whichever runs second finds
     * null and does nothing.
     */
    private ProgressDialog syncProgressDialog;
    private CardTransactionResponse cardTransactionResponse;
    private WorkflowStep toStep;
    /**
     * Passed to PrinterManager connect and print calls. It asks whether to continue printing, and
     * only the "no" answer cancels.
     */
    private Runnable onCancel;
    /**
     * Set from dialog listeners and read by the download loop in getRawData; volatile makes a
     * write from one thread visible to a loop running on another.
     */
    private volatile boolean cancel = false;
    private boolean debug = false;
    private boolean beforeSignature;
    /**
     * Stays null until a sync wait ends, or until onCreate finds no wait is needed. load's
     * fallback branch and the openBrowser menu item both use it.
     */
    private TXPrintGenerator txPrintGenerator;
    private List<PrintJob> printJobs;
    private Task task;
    private ArrayList<Task> tasks;
    private TaskSignatureType taskSignatureType;
    /**
     * Holds the one-shot sync timeout so onDestroy can cancel it.
     */
    private Timer syncTimer;

    @Override
    protected void onServiceBound() {
        // A sync is started only when printing is not offline and the dao holds pending command
        // entries. This is the same condition under which onCreate holds back the generated
        // preview, so the preview then waits for this sync to end.
        if (!isOfflinePrint() && dao.hasCommandEntry(null)) {
            LOG.info("Trigger sync");
            progressionServiceConnection.getProgressionService().fireSyncTasks(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syncProgressDialog = ProgressDialog.show(PrintPreviewActivity.this
                            , "", getString(R.string.loading), true);
                    // timeout on sync
                    TimerTask tt = new TimerTask() {

                        // TimerTask runs on the Timer's own thread, so the load is posted back to
                        // the UI thread before it touches the dialog or the WebView.
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Same guard as the sync receiver: if the broadcast already
                                    // ended the wait, this timeout does nothing.
                                    if (syncProgressDialog != null) {
                                        syncProgressDialog.dismiss();
                                        syncProgressDialog = null;
                                        txPrintGenerator = new TXPrintGenerator(PrintPreviewActivity.this, dao, webView, task, tasks);
                                        load();
                                    }
                                }

                            });
                        }

                    };
                    syncTimer = new Timer();
                    // 10 * 1000 * 6 = 60000 ms, so the preview loads after one minute even if no
                    // sync broadcast arrives.
                    syncTimer.schedule(tt, 10 * 1000 * 6);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The platform requires enableSlowWholeDocumentDraw to be called before any WebView
        // exists, which is why it comes before setContentView inflates one. It makes the WebView
        // draw the whole page, not only the visible part, which a full-page capture or print
        // depends on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                WebView.enableSlowWholeDocumentDraw();
            } catch (Exception e) {
            }
        }

        setContentView(R.layout.print_preview);

        // Every extra is optional; a missing one leaves its field null, or false for
        // beforeSignature.
        if (getIntent().getExtras() != null) {
            task = (Task) getIntent().getSerializableExtra("task");
            tasks = (ArrayList<Task>) getIntent().getSerializableExtra("tasks");
            toStep = (WorkflowStep) getIntent().getSerializableExtra("toStep");
            beforeSignature = getIntent().getBooleanExtra("beforeSignature", false);
            reportUrl = getIntent().getStringExtra("reportUrl");
            payment = (Payment) getIntent().getSerializableExtra("payment");
            receiptHtml = getIntent().getStringExtra("receiptHtml");
            cardTransactionResponse = (CardTransactionResponse) getIntent().getSerializableExtra("cardTransactionResponse");
            taskSignatureType = (TaskSignatureType) getIntent().getSerializableExtra("taskSignatureType");
        }
        addWhiteSpace((ViewGroup) findViewById(R.id.rootView));

        // onSync event
        IntentFilter filter = new IntentFilter(Intent.ACTION_SYNC);
        // With this category, the receiver only gets ACTION_SYNC broadcasts that carry it.
        filter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
        registerManagedReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // errorsUid holds the UIDs of the tasks whose sync failed, or null.
                ArrayList<String> errorsUid = (ArrayList<String>) intent.getSerializableExtra("errorsUid");
                // Broadcasts that come when no sync wait is pending, such as after the timeout
                // fired, are ignored.
                if (syncProgressDialog != null) {
                    syncProgressDialog.dismiss();
                    syncProgressDialog = null;
                    // The failure is reported only when the current task is in the failed list;
                    // the preview is still built and loaded afterwards.
                    if (errorsUid != null && task != null && errorsUid.contains(task.getUID())) {
                        Toast.makeText(PrintPreviewActivity.this, R.string.serverSideProblem, Toast.LENGTH_LONG).show();
                        Utils.sendLog(PrintPreviewActivity.this, "** PrintPreview : sync fail", "print_sync_fail@support.example");
                    }
                    txPrintGenerator = new TXPrintGenerator(PrintPreviewActivity.this, dao, webView, task, tasks);
                    load();
                }

            }

        }, filter);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            } catch (Exception e) {
                LOG.error("Error : setMixedContentMode: " + e.toString());
            }
        }
        // Clears the memory and disk cache so a preview URL is fetched again and not served from
        // an earlier visit.
        webView.clearCache(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // show the loading dialog only for payments, reports, tx pages and local files
                if (payment != null || url.contains("/web/mobile/reports/") || url.contains("/web/exe/tx/mobile/") || url.startsWith("file://")) {
                    try {
                        // Several page starts can come in a row, such as redirects, so a new
                        // dialog is opened only when none is showing.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = ProgressDialog.show(PrintPreviewActivity.this, "", getString(R.string.loading), true);
                        }
                    } catch (Exception e) {
                        LOG.error("Unable to show dialog", e);
                    }
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // load disables the print button; it is enabled again here once the page that
                // opened the dialog finishes.
                if (progressDialog != null && progressDialog.isShowing()) {
                    ((FloatingActionButton) findViewById(R.id.fab)).setEnabled(true);
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LOG.warn("Webview error : " + errorCode + " " + description);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ((FloatingActionButton) findViewById(R.id.fab)).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any link the page tries to follow is handed to an external app rather than
                // opened in the preview.
                if (toStep != null) {
                    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                    fab.setEnabled(true);
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                try {
                    startActivity(browserIntent);
                    // Returning true keeps the WebView from loading the link. When no app can
                    // handle it, false lets the WebView load it itself.
                    return true;
                } catch (ActivityNotFoundException anfe) {
                    return false;
                }
            }

        });

        onCancel = new Runnable() {

            @Override
            public void run() {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the "no" answer acts: it sets the cancel flag, closes the printer
                        // connection and marks the manager as cancelled. "Yes" just closes the
                        // dialog and printing goes on.
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            LOG.info("Printing canceled ! ");
                            cancel = true;
                            PrinterManager printerManager = getPrinterManager();
                            if (printerManager != null) {
                                printerManager.close();
                                printerManager.setCancel(true);
                            }
                            break;
                        }
                    }

                };

                AlertDialog.Builder builder = new AlertDialog.Builder(PrintPreviewActivity.this);
                builder.setMessage(R.string.continuePrinting);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogClickListener);
                builder.show();
            }
        };

        // With neither a report URL nor a payment, the preview is generated locally. If a sync is
        // pending, onServiceBound does this later instead, when the wait ends.
        if (GenericValidator.isBlankOrNull(reportUrl) && payment == null) {
            if (isOfflinePrint() || !dao.hasCommandEntry(null)) {
                txPrintGenerator = new TXPrintGenerator(this, dao, webView, task, tasks);
                load();
            }
        } else {
            // A report URL or a payment is loaded at once, without waiting for a sync.
            load();
        }
    }

    /**
     * Picks the source in a fixed order: the report URL, then receiptHtml, then the generator. It
     * disables the button until a page finishes or fails.
     */
    private void load() {
        LOG.info("Calling load preview ... ");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setEnabled(false);
        }

        if (StringUtils.isNotEmpty(reportUrl)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("opening url  : " + reportUrl);
            }
            webView.loadUrl(reportUrl);
        } else if (StringUtils.isNotEmpty(receiptHtml)) {
            webView.loadData(receiptHtml, "text/html; charset=utf-8", "utf-8");
        } else {
            txPrintGenerator.loadPreview();
        }
    }

    @Override
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Tints the button with the plive color through a ColorStateList that has a single entry.
        fab.setBackgroundTintList(new ColorStateList(new int[][] { new int[] { 0 } }, new int[] { getResources().getColor(R.color.plive) }));
        fab.show();
        // Outside before-signature mode the button prints; in before-signature mode it confirms
        // and closes the screen.
        if (!beforeSignature) {
            fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_print).color(Color.WHITE));
            fab.setOnClickListener(v -> {
                // isPrintConfigValid may open the printer settings or an install prompt and return
                // false; the click then stops there.
                if (!isPrintConfigValid()) return;
                try {
                    doPrint();
                } catch (Exception e) {
                    showMessageDialog(e.toString(), true);
                }
            });
        } else {
            fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_check).color(Color.WHITE));
            fab.setOnClickListener(v -> {
                Intent intent = new Intent();
                intent.putExtra("beforeSignature", beforeSignature);
                intent.putExtra("toStep", toStep);
                intent.putExtra("taskSignatureType", taskSignatureType);
                // Result code 3 carries the step and the signature type back, which sets this path
                // apart from the RESULT_CANCELED that onBackPressed sends.
                setResult(3, intent);
                finish();
                });
        }
    }

    /**
     * In native mode the config is valid unless a required print service app is missing. Otherwise
     * both the printer address and the driver preferences must be set; if either is blank,
     * PrintConfigActivity opens with request code 0.
     */
    private boolean isPrintConfigValid(){
        if (mobileConf.useAndroidNativePrint ) {
            return !isMissingServiceRequired();
        } else if (GenericValidator.isBlankOrNull(Utils.getPreference(this, ProgressionPreference.PRINTER_ADDRESS))
                || GenericValidator.isBlankOrNull(Utils.getPreference(this, ProgressionPreference.PRINTER_DRIVER))) {

            Toast.makeText(this, R.string.noPrinterConfig, Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(this, PrintConfigActivity.class), 0);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the driver maps to a package in LEGACY_PRINTER_SERVICE_BY_DRIVER_NAME
     * and that package is not installed, and in that case it also shows the install prompt. A
     * blank driver or an unmapped driver gives false, so printing proceeds.
     */
    private boolean isMissingServiceRequired(){
        String printerDriver = Utils.getPreference(this,ProgressionPreference.PRINTER_DRIVER);
        if(StringUtils.isBlank(printerDriver)){
            return false;
        }
        String service = LEGACY_PRINTER_SERVICE_BY_DRIVER_NAME.get(printerDriver);
        if(StringUtils.isBlank(service)){
            return false;
        } else if(!isAppInstalled(service)){
            askForServiceInstallation(service);
            return true;
        }
        return false;
    }

    private void askForServiceInstallation(String serviceName){
            DialogInterface.OnClickListener dialogClickListener = (di, i) -> {
                if(i == DialogInterface.BUTTON_POSITIVE){
                    openPlaystore(serviceName);
                } else {
                    doPrint();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.printServiceRequired));
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.setOnCancelListener(di -> doPrint());
            builder.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem configMenuItem = menu.findItem(R.id.config);
        configMenuItem.setIcon(createActionBarIcons(FontAwesomeIcons.fa_wrench));
        // The printer settings item is hidden before a signature and in native mode, where the
        // Bluetooth address and driver settings are not used.
        configMenuItem.setVisible(!beforeSignature && !mobileConf.useAndroidNativePrint);

        MenuItem openBrowserItem = menu.findItem(R.id.openBrowser);
        openBrowserItem.setIcon(createActionBarIcons(FontAwesomeIcons.fa_external_link));
        // The open-in-browser item is shown only when online and when the preview did not come
        // from a report URL.
        openBrowserItem.setVisible(!isOfflinePrint() && GenericValidator.isBlankOrNull(reportUrl));

        final MenuItem downloadTemplate = menu.findItem(R.id.download);
        // The template download item appears only when both isDevelopment and isOfflinePrint are
        // true.
        if (isDevelopment() && isOfflinePrint()) {
            downloadTemplate.setIcon(createActionBarIcons(FontAwesomeIcons.fa_download));
            downloadTemplate.setVisible(true);
        } else {
            downloadTemplate.setVisible(false);
        }

        return true;
    }

    protected IconDrawable createActionBarIcons(FontAwesomeIcons icon) {
        return new IconDrawable(this, icon).actionBarSize().color(Color.WHITE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.config:
            startActivityForResult(new Intent(this, PrintConfigActivity.class), 0);
            return true;

        case R.id.openBrowser:
            // Passes the generator and the task code to the dialog.
            new SelectPrintTxDialog(this, txPrintGenerator, task.getCode()).show();
            return true;

        case R.id.download:
            downloadTemplate();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void downloadTemplate() {
        // Stops right away when isNetworkAvailable reports no network.
        if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            return;
        }

        updateProgressStatus(getString(R.string.loading), "", false, false);
        // Saves an empty RELOAD_STATIC preference before the template reload is requested.
        dao.savePreference(ProgressionPreference.RELOAD_STATIC, "");
        Utils.run(new Runnable() {

            @Override
            public void run() {
                progressionServiceConnection.getProgressionService().reloadPrintOfflineTemplate(AsyncJob.create(PrintPreviewActivity.this, false, new AsyncJobCallback() {

                    @Override
                    public void execute(AsyncJob job, boolean success) {
                        // The preview is reloaded only when the template job reports success.
                        if (success) {
                            load();
                        }
                    }

                }));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the window goes away and cancels the timer, so the timeout
        // cannot call load on a destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Only hides the sync dialog and leaves the field set, so a later sync broadcast or
            // timeout still sees a pending wait and loads the preview.
            if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
                syncProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The manager lives on the Application object, so a Bluetooth connection outlives this
     * activity and is reused by later ones.
     */
    private PrinterManager getPrinterManager() {
        return ((Progression) getApplication()).getPrinterManager();
    }

    private void setPrinterManager(PrinterManager printerManager) {
        ((Progression) getApplication()).setPrinterManager(printerManager);
    }

    private void doPrint() {
        // Native mode hands the WebView to the system print dialog. Otherwise Bluetooth must be
        // on, or a toast is shown and nothing prints.
        if (mobileConf.useAndroidNativePrint) {
            try {
                createWebPrintJob();
            } catch (Exception e) {
                showMessageDialog(e.toString(), true);
            }
        } else {
            if (!isBluetoothEnabled()) {
                Toast.makeText(this, R.string.title_bluetooth_disabled, Toast.LENGTH_LONG).show();
                return;
            }

            // Clears any cancel left over from the previous print.
            cancel = false;
            final String printerDriver = Utils.getPreference(this, ProgressionPreference.PRINTER_DRIVER);
            // The manager is created once. Later prints reuse it but refresh its context, address
            // and driver from the current preferences, so settings changed since the last print
            // take effect.
            if (getPrinterManager() == null) {
                setPrinterManager(new PrinterManager(Utils.getPreference(this, ProgressionPreference.PRINTER_ADDRESS), this, printerDriver));
            } else {
                getPrinterManager().setContext(this);
                getPrinterManager().setBluetoothAddress(Utils.getPreference(this, ProgressionPreference.PRINTER_ADDRESS));
                getPrinterManager().setPrinterDriver(printerDriver);
            }

            final PrinterManager printerManager = getPrinterManager();

            final Runnable printJob = new Runnable() {

                @Override
                public void run() {
                    // Drivers in LOCAL_DRIVERS print a bitmap captured from the WebView. Any other
                    // driver prints a file that the server renders and getRawData downloads.
                    if (PrinterManager.LOCAL_DRIVERS.contains(printerDriver)) {
                        printerManager.printImage(captureBitmap(webView), onCancel);
                    } else {
                        // generate on server
                        updateProgressStatus(getString(R.string.loading), null, false);
                        getRawData(new LoadCallback() {

                            @Override
                            public void doCallback(File file) {
                                printerManager.printFile(file, onCancel);
                            }

                        });
                    }
                }

            };
            // The callback is replaced on every print so it runs this call's job. After a file or
            // image prints, the connection is closed, so the next print connects again.
            getPrinterManager().setCallback(new PrinterManagerCallback() {

                @Override
                public void onConnect() {
                    printJob.run();
                }

                @Override
                public void onDisconnect() {
                }

                @Override
                public void onFilePrinted() {
                    printerManager.close();
                }

                @Override
                public void onImagePrinted() {
                    printerManager.close();
                }
            });

            // When not connected, the job runs from onConnect once the connection is made; when
            // already connected, it runs at once.
            if (!getPrinterManager().isConnected()) {
                getPrinterManager().connect(onCancel);
            } else {
                printJob.run();
            }
        }
    }

    private void createWebPrintJob() {
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        String jobName = getString(R.string.appName) + " Document";
        // A print adapter is made from the WebView only on Lollipop and later; on older versions
        // null is passed. The job name is the app name followed by " Document".
        printManager.print(jobName, android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? webView.createPrintDocumentAdapter(jobName)
                : null, new PrintAttributes.Builder().build());
    }

    /**
     * Shorthand for the full version, with debug logging turned off.
     */
    private void updateProgressStatus(final String message, final String errorMessage, boolean finished) {
        updateProgressStatus(message, errorMessage, false, finished);
    }

    /**
     * With debug set, the message is logged first. All dialog work then runs on the UI thread,
     * because download progress calls come from the worker in getRawData.
     */
    private void updateProgressStatus(final String message, final String errorMessage, boolean debug, boolean finished) {
        if (debug) {
            LOG.info(message);
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // A non-empty error closes any dialog and shows the error in a toast; message and
                // finished are then ignored.
                if (StringUtils.isNotEmpty(errorMessage)) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    Toast.makeText(PrintPreviewActivity.this, getString(R.string.error) + ": " + errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = ProgressDialog.show(PrintPreviewActivity.this, "", getString(R.string.loading), true);
                        // The back key can cancel the dialog, which stops a download and the
                        // printer through the cancel listener; a touch outside it is ignored.
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                cancel = true;
                                PrinterManager printerManager = getPrinterManager();
                                if (printerManager != null) {
                                    printerManager.setCancel(true);
                                }
                            }

                        });
                    }

                    progressDialog.setMessage(message);
                    // With finished set, the message is shown and the dialog is then closed and
                    // cleared at once.
                    if (finished) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Receives the file once getRawData has fully downloaded it.
     */
    private static interface LoadCallback {

        void doCallback(File path);
    }

    private void getRawData(final LoadCallback callback) {
        updateProgressStatus(getString(R.string.loading), null, false);

        String filename;
        File filesDir = new File(getFilesDir().getAbsolutePath() + "/tmp/");
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }

        // The path is <files>/tmp/<task code>.tmp, so a task with code T42 writes
        // files/tmp/T42.tmp, and each new download for the same task overwrites the last.
        filename = task.getCode();
        final File file = new File(String.format("%s/%s.tmp", filesDir.getAbsolutePath(), filename));

        Utils.run(new Runnable() {

            @Override
            public void run() {
                // Resets the flag when the download starts, so it only reflects cancels made
                // during this download.
                cancel = false;
                try {
                    // download file
                    StringBuilder builder = new StringBuilder(txPrintGenerator.getUrl(task.getCode()));
                    // Asks the server for a download in the printer's format. pagesize and
                    // colormodel are added only when those preferences are set, and every value is
                    // URL-encoded.
                    builder.append("&mode=download");

                    // supported format
                    builder.append("&format=").append(URLEncoder.encode(Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_DRIVER), "UTF-8"));
                    String pagesize = Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_PAGE_SIZE);
                    if (StringUtils.isNotEmpty(pagesize)) {
                        builder.append("&pagesize=").append(URLEncoder.encode(pagesize, "UTF-8"));
                    }
                    String colorModel = Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_COLOR);
                    if (StringUtils.isNotEmpty(colorModel)) {
                        builder.append("&colormodel=").append(URLEncoder.encode(colorModel, "UTF-8"));
                    }

                    LOG.info("url=" + builder);

                    URL url = new URL(builder.toString());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("download begin");
                        LOG.debug("download url:" + url);
                    }

                    URLConnection conn = url.openConnection();
                    // A read that stalls for 30000 ms, i.e. 30 seconds, fails with an exception
                    // and ends up in the catch below.
                    conn.setReadTimeout(30000);

                    FileOutputStream output = new FileOutputStream(file);
                    InputStream input = null;
                    try {
                        // Any status other than 200 shows the server-side print error and returns
                        // without calling the callback.
                        int responseCode = ((HttpURLConnection) conn).getResponseCode();
                        if (responseCode != 200) {
                            output.close();
                            String errorMsg = getString(R.string.serverSidePrintProblem);
                            LOG.error("An error occured downloading: " + errorMsg);
                            updateProgressStatus(null, errorMsg, false);
                            return;
                        }

                        input = conn.getInputStream();
                        byte data[] = new byte[1024];
                        int count = 0;
                        int total = 0;
                        int fileLength = conn.getContentLength();
                        // Copies the data in 1024-byte chunks until the stream ends or the cancel
                        // flag is set. After each chunk the dialog shows bytes so far against
                        // getContentLength, which is -1 when the server sends no length.
                        while (!cancel && (count = input.read(data)) > 0) {
                            total += count;
                            output.write(data, 0, count);
                            updateProgressStatus(String.format("%s\n%s / %s", getString(R.string.loading), Utils.formatFileSize(total), Utils.formatFileSize(fileLength)), null, false);
                        }
                        input.close();
                        output.close();
                    } finally {
                        // closeQuietly also closes the streams when an exception breaks off the
                        // copy; after the normal close above it has nothing left to do.
                        IOUtils.closeQuietly(input);
                        IOUtils.closeQuietly(output);
                    }

                    // A download cut short by a cancel is deleted, so no partial file is left.
                    if (cancel) {
                        file.delete();
                    }
                } catch (Exception e) {
                    // Any failure while building the URL or downloading shows the message as a
                    // toast and a dialog, and the callback is skipped.
                    LOG.error("An error occured downloading", e);
                    updateProgressStatus(null, e.getMessage(), false);
                    showMsgDialog(R.string.serverSidePrintProblem);
                    return;
                }

                // load
                if (!cancel) {
                    updateProgressStatus(getString(R.string.loadCompleted), null, true);
                    callback.doCallback(file);
                } else {
                    cancel = false;
                }
            }

        });
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED with the step, the payment and the card response, and deletes
        // temp files except the ones getFileToKeep names.
        Intent intent = new Intent();
        intent.putExtra("beforeSignature", beforeSignature);
        intent.putExtra("toStep", toStep);
        intent.putExtra("payment", payment);
        intent.putExtra("cardTransactionResponse", cardTransactionResponse);
        setResult(RESULT_CANCELED, intent);

        Utils.deleteTempFiles(this, true, dao.getFileToKeep());
        finish();
    }

    @Override
    public int getMenuId() {
        return R.menu.print_preview;
    }

}
