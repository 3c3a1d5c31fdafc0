/*
 * Shows a printable preview of a task, a report URL or a payment receipt in a WebView, and then
 * either prints it or hands control back to the caller. onCreate reads the extras and loads at
 * once when it has a report URL or payment; otherwise it loads directly when printing offline or
 * when no commands are queued, and in the remaining case onServiceBound starts a sync, after which
 * the sync broadcast or a 60 s timer builds the TXPrintGenerator and loads. For payments, the
 * rendered page is captured as a PNG, saved and queued for upload. Printing goes through the
 * application-wide PrinterManager, and the volatile cancel flag is shared by the dialogs, the
 * download loop and that manager.
 */
package cc.diffusion.progression.android.activity.print;

import android.annotation.SuppressLint;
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cc.diffusion.progression.android.Progression;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BaseTaskActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.payment.BasePaymentTerminal;
import cc.diffusion.progression.android.activity.payment.PaymentReceiptFormatter;
import cc.diffusion.progression.android.activity.payment.TerminalReceipt;
import cc.diffusion.progression.android.activity.print.datecs.PrinterManager;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TXPrintGenerator;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class PrintPreviewActivity extends BaseTaskActivity implements ActionMenuActivity {
	
	private static final Logger LOG = Logger.getLogger(PrintPreviewActivity.class);
	
	/**
	 * Task being previewed; getRawData names the temp file from its code and the payment branch
	 * saves under its UID, so both need it non-null.
	 */
	private Task task;
	
	private ArrayList<Task> tasks;
	
	private WorkflowStep toStep;
	
	/**
	 * When true the fab becomes a check mark that returns result code 3 and the config menu is
	 * hidden; when false the fab prints.
	 */
	private boolean beforeSignature;
	
	/**
	 * A non-blank value takes priority over payment and generator in both onCreate and load.
	 */
	private String reportUrl;
	
	private WebView webView;
	
	/**
	 * Volatile because UI-thread dialog listeners write it while the download loop inside the
	 * Runnable given to Utils.run reads it.
	 */
	private volatile boolean cancel = false;
	
	private boolean debug = false;
	
	/**
	 * Stays null until onCreate, the sync receiver or the sync timer builds it; load's last branch
	 * and getRawData dereference it.
	 */
	private TXPrintGenerator txPrintGenerator;
	
	/**
	 * Non-null switches load to the receipt HTML and onPageFinished to capture-and-save.
	 */
	private Payment payment;

	private TerminalReceipt receipt;
	
	/**
	 * Passed to every PrinterManager connect and print call; it asks whether to keep printing, and
	 * only "no" cancels.
	 */
	private Runnable onCancel;

	/**
	 * Also acts as a flag: non-null means the post-sync load has not happened yet.
	 */
	private ProgressDialog syncProgressDialog;

	/**
	 * Kept so onDestroy can cancel it before it fires on a finished activity.
	 */
	private Timer syncTimer;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enableSlowWholeDocumentDraw must run before any WebView is created, hence before
		// setContentView; it lets captureBitmap draw the whole page rather than only the visible
		// part.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // 5.0+
		{
			try
			{
				WebView.enableSlowWholeDocumentDraw();
			} catch (Exception e) {}
		}
		
		setContentView(R.layout.print_preview);
		
		// Without extras every field stays null, so the decision at the end of onCreate falls to
		// isOfflinePrint and hasCommandEntry.
		if (getIntent().getExtras() != null) {
			task = (Task) getIntent().getExtras().getSerializable("task");
			tasks = (ArrayList<Task>) getIntent().getExtras().getSerializable("tasks");
			toStep = (WorkflowStep) getIntent().getExtras().getSerializable("toStep");
			beforeSignature = getIntent().getExtras().getBoolean("beforeSignature", false);
			reportUrl = getIntent().getExtras().getString("reportUrl");
			payment = (Payment) getIntent().getSerializableExtra("payment");
			receipt = (TerminalReceipt) getIntent().getSerializableExtra("receipt");
		}

		addWhiteSpace((ViewGroup) findViewById(R.id.rootView));
		
		// The broadcast must carry both this action and this category to reach the receiver.
		IntentFilter filterSyncCompleted = new IntentFilter("android.intent.action.SYNC");
		filterSyncCompleted.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
		
		// This only acts while the sync dialog is set, and it nulls the dialog. So whichever
		// comes first, this receiver or the 60 s timer, builds the generator and loads, and the
		// other does nothing. The preview loads even when this task's sync failed.
		BroadcastReceiver receiverSyncCompleted = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				@SuppressWarnings("unchecked")
				ArrayList<String> errorsUid = (ArrayList<String>) intent.getSerializableExtra("errorsUid");

				//dismiss 'sync in progress dialog' if necessary
				if (syncProgressDialog != null) {
					syncProgressDialog.dismiss();
					syncProgressDialog = null;

					// Only a sync error for this task's UID is reported; errors for other tasks
					// are ignored here.
					if (errorsUid != null && task != null && errorsUid.contains(task.getUID())) {
						Toast.makeText(PrintPreviewActivity.this, R.string.serverSideProblem, Toast.LENGTH_LONG).show();
						Utils.sendLog(PrintPreviewActivity.this, "** PrintPreview : sync fail");
					}

					txPrintGenerator = new TXPrintGenerator(PrintPreviewActivity.this, dao, webView, task, tasks);
					load();
				}
			}
		};
		registerManagedReceiver(receiverSyncCompleted, filterSyncCompleted);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // 5.0+
		{
			try {
				// Lets an HTTPS report page load HTTP sub-resources; failures are only logged.
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			} catch (Exception e) {
				LOG.error("Error : setMixedContentMode: " + e.toString());
			}
		}

		// Passing true also clears disk-cached files, so each preview is fetched fresh.
		webView.clearCache(true);
		webView.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				//ProgressDialog for payment and preview
				if (payment != null || url.contains("/web/mobile/reports/") || url.contains("/web/exe/tx/mobile/") || url.startsWith("file://")) {
					try {
						// The check avoids stacking a second dialog when several pages start in a
						// row.
						if (progressDialog == null || !progressDialog.isShowing()) {
							progressDialog = ProgressDialog.show(PrintPreviewActivity.this, "", PrintPreviewActivity.this.getString(R.string.loading), true);
						}
					} catch (Exception e) {
						LOG.error("Unable to show dialog", e);
					}
				}
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (payment != null) {
					// The capture runs 500 ms after onPageFinished, posted to the UI thread,
					// because rendering can lag behind that event.
					webView.postDelayed(new Runnable() {
						@Override
						public void run() {
							Bitmap image = captureBitmap();
							((FloatingActionButton) findViewById(R.id.fab)).setEnabled(true);

							// Example: a payment UID "abc" gives FILEPATH + "abc.png".
							payment.setReceiptFilename(BasePaymentTerminal.FILEPATH + payment.getUID() + ".png");
							//make sure the directory path to write to exist
							new File(BasePaymentTerminal.FILEPATH).mkdirs();
							File file = new File(payment.getReceiptFilename());
							FileOutputStream fOut = null;
							try {
								fOut = new FileOutputStream(file);
								// The quality value is ignored for PNG, which is lossless.
								image.compress(Bitmap.CompressFormat.PNG, 50, fOut);

								payment.setPaymentReceiptContentType("image/png");

								fOut.close();
								image.recycle();

								// Save locally first, then queue the UpdateRecordCommand linked to
								// the task; if either throws, the result is set to canceled, and
								// the finally block still closes the stream and dismisses the
								// dialog.
								dao.savePayment(payment, task.getUID());
								dao.queueCommand(PrintPreviewActivity.this, progressionServiceConnection, new UpdateRecordCommand(payment, RecordsUtils.createRecordRef(task)), null);
							} catch (Exception ex) {
								LOG.error("Unable to save payment receipt", ex);
								Toast.makeText(PrintPreviewActivity.this, getString(R.string.error) + ": " + ex.toString(), Toast.LENGTH_LONG).show();
								setResult(RESULT_CANCELED);
								return;
							} finally {
								closeQuietly(fOut);
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						}
					}, 500);
				} else {
					if (progressDialog != null && progressDialog.isShowing()) {
						((FloatingActionButton) findViewById(R.id.fab)).setEnabled(true);
						progressDialog.dismiss();
					}
				}
			}

			// Dismissing the dialog and re-enabling the fab lets the user act even when the page
			// failed.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				((FloatingActionButton) findViewById(R.id.fab)).setEnabled(true);
			}

			// Every link is handed to an external app; when none can handle it, returning false
			// lets the WebView load the link itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// The browser uses this application id to reuse one window for all links from this
				// app.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					return false;
				}
				return true;
			}
		});

		// Choosing "yes" leaves printing running; choosing "no" sets cancel, closes the shared
		// printer manager and flags it canceled.
		onCancel = new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							break;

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
		
		// Example: blank reportUrl, null payment, online print and queued commands load nothing
		// here; onServiceBound then syncs first and loads afterwards.
		if (!GenericValidator.isBlankOrNull(reportUrl) || payment != null) {
			load();
		} else if (isOfflinePrint() || !dao.hasCommandEntry()) {
			txPrintGenerator = new TXPrintGenerator(PrintPreviewActivity.this, dao, webView, task, tasks);
			load();
		}
	}
	
	@Override
	protected void onServiceBound() {
		// This is the exact negation of onCreate's second condition, so exactly one path starts
		// the generator-based load.
		if (!isOfflinePrint() && dao.hasCommandEntry()) {
			progressionServiceConnection.getProgressionService().fireSyncTasks(false);
			
			// The dialog and timer are created on the UI thread, and the receiver also runs there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					syncProgressDialog = ProgressDialog.show(PrintPreviewActivity.this, "", PrintPreviewActivity.this.getString(R.string.loading), true);
					TimerTask timerTask = new TimerTask() {
						public void run() {
							// TimerTask runs on the Timer's own thread, so it hops back to the UI
							// thread; the receiver and this task then test and clear
							// syncProgressDialog in turn and never at the same time.
							runOnUiThread(new Runnable() {
								public void run() {
									if (syncProgressDialog != null) {
										syncProgressDialog.dismiss();
										syncProgressDialog = null;
										txPrintGenerator = new TXPrintGenerator(
												PrintPreviewActivity.this, dao,
												webView, task, tasks);
										load();
									}
								}
							});
						}
					};
					syncTimer = new Timer();
					syncTimer.schedule(timerTask, 60000); //the timer will elapse in 60 seconds and the syncProgressDialog will be dismissed if necessary.
				}
			});
		}
	}

	/**
	 * Disables the fab until onPageFinished or onReceivedError re-enables it, then loads from the
	 * first available source: report URL, payment receipt, or generator.
	 */
	private void load() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
			fab.setEnabled(false);
		}

		if (!GenericValidator.isBlankOrNull(reportUrl)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("opening url  : " + reportUrl);
			}
			webView.loadUrl(reportUrl);
		} else if (payment != null) {
			PaymentReceiptFormatter formatter = new PaymentReceiptFormatter(this, receipt);
			// Setting the charset in both the MIME type and the encoding makes non-ASCII receipt
			// text render correctly.
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.loadData(formatter.toHtmlString(), "text/html; charset=utf-8", "utf-8");
		} else {
			txPrintGenerator.loadPreview();
		}
	}
	
	/**
	 * Colors the fab and binds it either to printing or to continuing, depending on
	 * beforeSignature.
	 */
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setBackgroundTintList(new ColorStateList(new int[][] { new int[] { 0 }},
				new int[] { getResources().getColor(R.color.plive) }));
		fab.setVisibility(View.VISIBLE);
		
		if (!beforeSignature) {
			fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_print).color(Color.WHITE));
			fab.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Printing needs both a printer address and a driver; if either is blank, the
					// config screen opens instead.
					if (!GenericValidator.isBlankOrNull(Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_ADDRESS))
							&& !GenericValidator.isBlankOrNull(Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_DRIVER))) {
						try {
							doPrint();
						} catch (Exception e) {
							// Any exception thrown synchronously by doPrint is shown in a dialog
							// rather than crashing.
							showMessageDialog(e.toString(), true);
						}
					} else {
						Toast.makeText(PrintPreviewActivity.this, R.string.noPrinterConfig, Toast.LENGTH_SHORT).show();
						startActivityForResult(new Intent(PrintPreviewActivity.this, PrintConfigActivity.class), 0);
					}
				}
			});
		} else {
			fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_check).color(Color.WHITE));
			fab.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent results = new Intent();
					results.putExtra("beforeSignature", beforeSignature);
					results.putExtra("toStep", toStep);
					// result code for continuing after the preview
					setResult(3, results);
					finish();
				}
			});
		}
	}
	
	@Override
	public int getMenuId() {
		return R.menu.print_preview;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem configMenuItem = menu.findItem(R.id.config);
		configMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_wrench).actionBarSize().color(Color.WHITE));
		// Mirrors the fab: printer configuration is hidden in before-signature mode.
		configMenuItem.setVisible(!beforeSignature);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.config:
				startActivityForResult(new Intent(this, PrintConfigActivity.class), 0);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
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
			// The dialog is dismissed but not nulled, so a later sync broadcast or timer still
			// builds the generator and loads.
			if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
				syncProgressDialog.dismiss();
			}
		} catch (Exception e) {
			//ignore
		}
	}

	/**
	 * The manager lives on the Application, so one printer connection outlives this activity and
	 * is reused by later ones.
	 */
	private PrinterManager getPrinterManager() {
		return ((Progression) getApplication()).getPrinterManager();
	}

	private void setPrinterManager(final PrinterManager printerManager) {
		((Progression) getApplication()).setPrinterManager(printerManager);
	}

	/**
	 * Creates or reconfigures the shared manager from current preferences, installs a callback,
	 * and then either connects, with printing started in onConnect, or prints immediately if
	 * already connected. Local drivers print a bitmap of the WebView; other drivers print a file
	 * downloaded by getRawData.
	 */
	private void doPrint() {
		if (!isBluetoothEnabled()) {
			Toast.makeText(this, R.string.title_bluetooth_disabled, Toast.LENGTH_LONG).show();
			return;
		}

		// Clears any earlier cancellation so it cannot stop this run.
		cancel = false;

		final String printerDriver = Utils.getPreference(this, ProgressionPreference.PRINTER_DRIVER);
		if (getPrinterManager() == null) {
			// An existing manager is updated instead of replaced, keeping its connection while
			// picking up changed address, driver and context.
			setPrinterManager(new PrinterManager(Utils.getPreference(this, ProgressionPreference.PRINTER_ADDRESS), this, printerDriver));
		} else {
			getPrinterManager().setContext(this);
			getPrinterManager().setBluetoothAddress(Utils.getPreference(this, ProgressionPreference.PRINTER_ADDRESS));
			getPrinterManager().setPrinterDriver(printerDriver);
		}

		final PrinterManager printerManager = getPrinterManager();
		getPrinterManager().setCallback(new PrinterManagerCallback() {
			@Override
			public void onConnect() {
				if (PrintConfigActivity.LOCAL_DRIVERS.contains(printerDriver)) {
					printerManager.printImage(captureBitmap(), onCancel);
				} else {
					getRawData(new LoadCallback() {
						@Override
						public void doCallback(final File file) {
							printerManager.printFile(file, onCancel);
						}
					});
				}
			}

			@Override
			public void onDisconnect() {
			}

			@Override
			public void onFilePrinted() {
				// Closing after each print means the next doPrint reconnects.
				printerManager.close();
			}

			@Override
			public void onImagePrinted() {
				printerManager.close();
			}
		});

		if (!getPrinterManager().isConnected()) {
			getPrinterManager().connect(onCancel);
		} else {
			if (PrintConfigActivity.LOCAL_DRIVERS.contains(printerDriver)) {
				getPrinterManager().printImage(captureBitmap(), onCancel);
			} else {
				getRawData(new LoadCallback() {

					@Override
					public void doCallback(final File file) {
						getPrinterManager().printFile(file, onCancel);
					}
				});
			}
		}
	}

	/**
	 * Same as the four-argument form with logging off.
	 */
	private void updateProgressStatus(final String message, final String error, final boolean finish) {
		updateProgressStatus(message, error, false, finish);
	}

	/**
	 * Can be called from any thread because the work is posted to the UI thread. A non-blank error
	 * dismisses the dialog and shows a toast. Otherwise the message is shown in a cancelable
	 * dialog, created if needed, whose cancel sets the shared flags; finish dismisses it right
	 * after the message is set.
	 */
	private void updateProgressStatus(final String message, final String error, final boolean logging, final boolean finish) {
		if (logging) {
			LOG.info(message);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (!GenericValidator.isBlankOrNull(error)) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(PrintPreviewActivity.this, getString(R.string.error) + ": " + error, Toast.LENGTH_LONG).show();
				} else {
					if (progressDialog == null || !progressDialog.isShowing()) {
						progressDialog = ProgressDialog.show(PrintPreviewActivity.this, "", getString(R.string.loading), true);
						progressDialog.setCancelable(true);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								cancel = true;
								PrinterManager printerManager = getPrinterManager();
								if (printerManager != null) {
									printerManager.setCancel(true);
								}
							}
						});
					}

					progressDialog.setMessage(message);
					if (finish) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
		});
	}

	/**
	 * Downloads the driver-formatted document to filesDir/tmp/<task code>.tmp, e.g. code "T1"
	 * gives .../tmp/T1.tmp. The network work runs in the Runnable handed to Utils.run, and the
	 * callback is called on that same thread only when the download was not canceled and did not
	 * fail.
	 */
	private void getRawData(final LoadCallback callback) {
		updateProgressStatus(getString(R.string.loading), null, false);

		File tmpDirectory = new File(getFilesDir().getAbsolutePath() + "/tmp/");
		if (!tmpDirectory.exists()) {
			tmpDirectory.mkdirs();
		}
		final File file = new File(String.format("%s/%s.tmp", tmpDirectory.getAbsolutePath(), task.getCode()));

		Utils.run(new Runnable() {

			@Override
			public void run() {
				cancel = false;
				URLConnection urlConnection = null;
				FileOutputStream fileOutput = null;
				InputStream inputStream = null;
				try {
					// Parameters are appended with '&', so the generator URL must already contain
					// a query string; e.g. a page size of A4 adds "&pagesize=A4" after the format.
					StringBuilder urlStr = new StringBuilder(txPrintGenerator.getUrl());
					urlStr.append("&mode=download");
					urlStr.append("&format=");
					urlStr.append(URLEncoder.encode(Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_DRIVER),"UTF-8"));

					String val = Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_PAGE_SIZE);
					if (!GenericValidator.isBlankOrNull(val)) {
						urlStr.append("&pagesize=");
						urlStr.append(URLEncoder.encode(val,"UTF-8"));
					}
					val = Utils.getPreference(PrintPreviewActivity.this, ProgressionPreference.PRINTER_COLOR);
					if (!GenericValidator.isBlankOrNull(val)) {
						urlStr.append("&colormodel=");
						urlStr.append(URLEncoder.encode(val,"UTF-8"));
					}

					LOG.info("url=" + urlStr);

					URL url = new URL(urlStr.toString());
					if (LOG.isDebugEnabled()) {
						LOG.debug("download begin");
						LOG.debug("download url:" + url);
					}

					urlConnection = url.openConnection();
					// Only a read timeout is set; a stalled read fails after 30 s and ends in the
					// catch block.
					urlConnection.setReadTimeout(30000);

					fileOutput = new FileOutputStream(file);
					// A non-HTTP URL fails this cast and ends in the catch block; a non-200 reply
					// reports an error and returns, which skips the callback.
					if (((HttpURLConnection) urlConnection).getResponseCode() != HttpURLConnection.HTTP_OK) {
						String error = getString(R.string.serverSidePrintProblem);
						LOG.error("An error occured downloading: " + error);

						updateProgressStatus(null, error, false);
						return;
					}

					inputStream = urlConnection.getInputStream();
					// This can be -1 when the server sends no length.
					int totalSize = urlConnection.getContentLength();
					int downloadedSize = 0;

					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					// Stops on cancel or end of stream, updating the progress text after each
					// chunk of up to 1024 bytes.
					while (!cancel && (bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;
						updateProgressStatus(String.format("%s\n%s / %s", getString(R.string.loading),
										Utils.formatFileSize(downloadedSize), Utils.formatFileSize(totalSize)), null, false);
					}

					inputStream.close();
					fileOutput.close();

					// A canceled download's partial file is removed so it is never printed.
					if (cancel) {
						file.delete();
					}
				} catch (Exception e) {
					LOG.error("An error occured downloading", e);
					updateProgressStatus(null, e.getMessage(), false);
					// Setting cancel on failure makes the check below skip the callback.
					cancel = true;
				} finally {
					closeQuietly(inputStream);
					closeQuietly(fileOutput);
					if (urlConnection instanceof HttpURLConnection) {
						((HttpURLConnection) urlConnection).disconnect();
					}
				}

				if (!cancel) {
					// Passing finish true dismisses the dialog before the file is handed to the
					// printer.
					updateProgressStatus(getString(R.string.loadCompleted), null, true);
					callback.doCallback(file);
				}
				else {
					// Resets the flag so the next print attempt starts uncanceled.
					cancel = false;
				}
			}

		});
	}

	/**
	 * Receives the fully downloaded file from getRawData.
	 */
	private interface LoadCallback {
		void doCallback(File file);
	}

	/**
	 * Used in finally blocks, so close errors are logged instead of replacing the original
	 * exception.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				LOG.error("Unable to close stream", e);
			}
		}
	}

	/**
	 * Returns RESULT_CANCELED together with the state and payment so the caller can resume, and
	 * removes temp files first.
	 */
	@Override
	public void onBackPressed() {
		Intent results = new Intent();
		results.putExtra("beforeSignature", beforeSignature);
		results.putExtra("toStep", toStep);
		results.putExtra("payment", payment);
		setResult(RESULT_CANCELED, results);
		Utils.deleteTempFiles(this, true);
		finish();
	}

	/**
	 * Returns null when either measured dimension is zero, so callers get no image for an empty
	 * WebView.
	 */
	private Bitmap captureBitmap() {
		Bitmap bm = null;
		// UNSPECIFIED specs make the WebView report its full content size rather than the screen
		// size, and the layout at that size lets the whole page be drawn.
		webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());

		webView.setDrawingCacheEnabled(true);
		webView.buildDrawingCache();


		if (webView.getMeasuredWidth() != 0 && webView.getMeasuredHeight() != 0) {
			// RGB_565 takes 2 bytes per pixel and no alpha; e.g. 1080 x 5000 needs about 10.8 MB.
			bm = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.RGB_565);
			Canvas bigcanvas = new Canvas(bm);
			Paint paint = new Paint();
			int iHeight = bm.getHeight();
			bigcanvas.drawBitmap(bm, 0, iHeight, paint);
			webView.draw(bigcanvas);
		}

		return bm;
	}
}
