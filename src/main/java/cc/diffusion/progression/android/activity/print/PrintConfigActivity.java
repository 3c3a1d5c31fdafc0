/*
 * Lets the user pick a printer (name, address, driver, color mode, page size) and, when the
 * launching intent asks for it, a payment terminal. onCreate loads every value from preferences
 * into fields. Spinner listeners and device-picker results then update those fields and raise the
 * dirty flag. save writes the fields back to preferences, either from the action button or from
 * the prompt that onBackPressed shows while dirty. Choosing a cloud driver shows the color and
 * page-size rows, and choosing a local driver hides them.
 */
package cc.diffusion.progression.android.activity.print;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.payment.BasePaymentTerminal;
import cc.diffusion.progression.android.utils.Utils;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.validator.GenericValidator;

public class PrintConfigActivity extends ProgressionActivity implements DirtyAware {

	/**
	 * Index 0 is the blank choice. Because "" is in this list, a blank driver counts as cloud and
	 * keeps the color and page-size rows visible. Spinner fallback selection 0 always lands on
	 * this entry.
	 */
	private static final List<String> CLOUD_DRIVERS = new ArrayList<>(Arrays.asList("", "deskjet", "epson", "escp", "laserjet", "ljet3", "pcl3"));
	/**
	 * Appended after the cloud drivers in the driver spinner, so cloud entries keep their indices.
	 * Membership here decides whether onCreate clears a printer name that has no address.
	 */
	public static final List<String> LOCAL_DRIVERS = new ArrayList<>(Arrays.asList("IPC-DPP"));
	/**
	 * COLORS_NAME and COLORS_LABEL_KEY are parallel by index. The name is the value stored in
	 * preferences, and the key picks the shown label. Key 0 marks the blank entry, which gets an
	 * empty label instead of a string lookup.
	 */
	private static final String[] COLORS_NAME      = {"",                       "Gray", "CMY",                   "CMY+K",              "CMYK"              };
	private static final int[] COLORS_LABEL_KEY    = {0, R.string.gray, R.string.CMY, R.string.CMY_K, R.string.CMYK};
    /**
     * Parallel to PAGESIZE_LABEL_KEY in the same way as the color arrays: the name is stored, the
     * key gives the label, and key 0 means a blank label.
     */
    private static final String[] PAGESIZE_NAME    = {"",                       "letter", "legal",                   "A4",              "ledger"             };
	private static final int[] PAGESIZE_LABEL_KEY  = {0, R.string.letter, R.string.legal, R.string.a4, R.string.ledger};

	private String printerName;
	private String printerAddress;
	private String printerDriver;
	private String color;
	private String pageSize;

	private String terminalName;
	private String terminalAddress;
	private String terminalDriver;

	/**
	 * When true, shows the payment terminal selector instead of the printer settings
	 */
	private boolean terminalSelection;

	/**
	 * Set to true by any listener or picker result that changes a field. onBackPressed reads it to
	 * decide whether to ask about saving.
	 */
	private boolean dirty;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_config);

		dirty = false;

		printerName = Utils.getPreference(this, ProgressionPreference.PRINTER_NAME);
		printerAddress = Utils.getPreference(this, ProgressionPreference.PRINTER_ADDRESS);
		printerDriver = Utils.getPreference(this, ProgressionPreference.PRINTER_DRIVER);
		// A local driver with no stored address has no usable printer. The name is therefore
		// cleared both on screen and in preferences so a stale name is not shown.
		if (PrintConfigActivity.LOCAL_DRIVERS.contains(printerDriver) && GenericValidator.isBlankOrNull(printerAddress)) {
            printerName = "";
            Utils.savePreference(this, ProgressionPreference.PRINTER_NAME, null);
        }
		color = Utils.getPreference(this, ProgressionPreference.PRINTER_COLOR);
		pageSize = Utils.getPreference(this, ProgressionPreference.PRINTER_PAGE_SIZE);

		terminalName = Utils.getPreference(this, ProgressionPreference.PAYMENT_TERMINAL_NAME);
		terminalAddress = Utils.getPreference(this, ProgressionPreference.PAYMENT_TERMINAL_ADDRESS);
		terminalDriver = Utils.getPreference(this, ProgressionPreference.PAYMENT_TERMINAL_ADAPTER);

		showPrinterName();
        // Request code 6 is what onActivityResult uses to route the picked device into the printer
        // fields.
        findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // request code 6: printer pairing
                startActivityForResult(new Intent(PrintConfigActivity.this, BTDevicePickerActivity.class), 6);
            }
        });

		// These run after the fields are loaded, because each one preselects the stored value.
		// Each listener compares the selection against its field, so reselecting the stored value
		// does not mark the screen dirty.
		initDriversList();
		initColorList();
		initPageSizeList();

		// payment module configuration
		terminalSelection = getIntent().getBooleanExtra("terminalSelection", false);
		// The terminal selector appears only when both the payment module is active and the intent
		// extra is true. Otherwise the printer rows stay and the terminal fields are simply
		// carried through save unchanged.
		if (isPaymentModuleActive() && terminalSelection) {
			hidePrinterSelections();
			inflatePaymentTerminalSelector();
			showPaymentTerminalName();
		}
	}

	/**
	 * Only hides rows. The printer fields keep their loaded values and are still written by save.
	 */
	private void hidePrinterSelections() {
		findViewById(R.id.rowPrinter)          .setVisibility(View.GONE);
		findViewById(R.id.rowPrinterDriver)    .setVisibility(View.GONE);
		findViewById(R.id.rowPrinterColor)     .setVisibility(View.GONE);
		findViewById(R.id.rowPrinterPageSize)  .setVisibility(View.GONE);
	}

	private void inflatePaymentTerminalSelector() {

		final TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);

		// The layout is inflated without a parent and then appended to the table. This must happen
		// before the findViewById calls below, because selectTerminal and terminalDriver exist
		// only in this inflated layout.
		final View v = getLayoutInflater().inflate(R.layout.payment_terminal_config, null);
		tableLayout.addView(v);

		findViewById(R.id.selectTerminal).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				// request code 11: payment terminal pairing
				startActivityForResult(new Intent(PrintConfigActivity.this, BTDevicePickerActivity.class), 11);
			}
		});

		initTerminalAdaptersList();

		((TextView) findViewById(R.id.paymentTerminal)).setText(terminalName);
	}

	/**
	 * Spinner entries are String.valueOf of each Devices constant in declaration order. The stored
	 * adapter preference must equal one of these strings exactly to be preselected.
	 */
	private void initTerminalAdaptersList() {

		final List<String> devicesList = new ArrayList<String>();
		for (final BasePaymentTerminal.Devices device : BasePaymentTerminal.Devices.values()) {
			devicesList.add(String.valueOf(device));
		}

		final Spinner drivers = (Spinner) findViewById(R.id.terminalDriver);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, devicesList);
		drivers.setAdapter(adapter);

		drivers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
				final String terminalDriver = (String) drivers.getSelectedItem();
				if (!terminalDriver.equals(PrintConfigActivity.this.terminalDriver)) {
					PrintConfigActivity.this.terminalDriver = terminalDriver;
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parentView) {
				// do nothing
			}
		});

		// Preselects the stored adapter by string equality. When it is blank or not found, the
		// first enum entry is selected.
		if (!GenericValidator.isBlankOrNull(terminalDriver)) {
			for (int i = 0; i < adapter.getCount(); i++) {
				final String driver = adapter.getItem(i);
				if (driver.equals(terminalDriver)) {
					drivers.setSelection(i);
					return;
				}
			}
		}

		drivers.setSelection(0);
	}

	@Override
	protected void setupActionButton() {

		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		// The single-entry ColorStateList gives the button the plive color. The button saves and
		// closes, and RESULT_OK is set before finish so the caller receives it.
		fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.plive)}));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				setResult(RESULT_OK);
				save();
				finish();
			}
		});
	}

	private void initDriversList() {

		// Copies CLOUD_DRIVERS so the static list is not mutated by addAll. The result is cloud
		// drivers first, then local ones, with the blank entry at index 0.
		final List<String> driversList = new ArrayList<>(CLOUD_DRIVERS);
		driversList.addAll(LOCAL_DRIVERS);

		final Spinner drivers = (Spinner) findViewById(R.id.printerDriver);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, driversList);
		drivers.setAdapter(adapter);

		drivers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
				final String printerDriver = (String) drivers.getSelectedItem();
				if (!printerDriver.equals(PrintConfigActivity.this.printerDriver)) {
					PrintConfigActivity.this.printerDriver = printerDriver;
                    // Row visibility is recomputed only when the driver actually changes. For
                    // example, picking "IPC-DPP" hides the color and page-size rows, and picking
                    // "epson" shows them again.
                    setCloudConfigRowsVisibility(CLOUD_DRIVERS.contains(printerDriver) ? View.VISIBLE : View.GONE);
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parentView) {
				// do nothing
			}
		});

		if (!GenericValidator.isBlankOrNull(printerDriver)) {
			for (int i = 0; i < adapter.getCount(); i++) {
				final String driver = adapter.getItem(i);
				if (driver.equals(printerDriver)) {
					drivers.setSelection(i);
                    // When the stored driver is found, visibility is applied right away rather
                    // than left to the listener. The listener would see an unchanged driver and
                    // skip the update.
                    setCloudConfigRowsVisibility(CLOUD_DRIVERS.contains(printerDriver) ? View.VISIBLE : View.GONE);
					return;
				}
			}
		}

		// Stored driver is blank or not in either list, so the blank entry is selected and the
		// rows keep their current visibility.
		drivers.setSelection(0);
	}

	/**
	 * Builds one item per color slot, pairing the stored name with its label. For example, index 2
	 * gives value "CMY" with label getString(R.string.CMY), and index 0 gives value "" with an
	 * empty label.
	 */
	private void initColorList() {

		final List<SpinnerSimpleItem> items = new ArrayList<>(COLORS_LABEL_KEY.length);

        for (int i = 0 ; i < COLORS_LABEL_KEY.length ; i++) {
            if (COLORS_LABEL_KEY[i] > 0) {
                items.add(new SpinnerSimpleItem(COLORS_NAME[i],  getString(COLORS_LABEL_KEY[i])));
            } else {
                items.add(new SpinnerSimpleItem(COLORS_NAME[i],  ""));
            }
        }

		final Spinner colors = (Spinner) findViewById(R.id.printerColor);
		final ArrayAdapter<SpinnerSimpleItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		colors.setAdapter(adapter);

		colors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
				final SpinnerSimpleItem color = (SpinnerSimpleItem) colors.getSelectedItem();
				// Compares by stored value, not label, so a change of language does not count as a
				// change.
				if (!color.getValue().equals(PrintConfigActivity.this.color)) {
					PrintConfigActivity.this.color = color.getValue();
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parentView) {
				// do nothing
			}
		});

		// Matches on the item's value, so a stored "CMY+K" selects index 3. A blank or unknown
		// value falls through to index 0.
		if (!GenericValidator.isBlankOrNull(color)) {
			for (int i = 0; i < adapter.getCount(); i++) {
				final SpinnerSimpleItem color = adapter.getItem(i);
				if (color.getValue().equals(this.color)) {
					colors.setSelection(i);
					return;
				}
			}
		}
		colors.setSelection(0);
	}

	/**
	 * Same construction as initColorList, applied to the page-size arrays.
	 */
	private void initPageSizeList() {

		final List<SpinnerSimpleItem> items = new ArrayList<>(PAGESIZE_LABEL_KEY.length);

        for (int i = 0 ; i < PAGESIZE_LABEL_KEY.length ; i++) {
            if (PAGESIZE_LABEL_KEY[i] > 0) {
                items.add(new SpinnerSimpleItem(PAGESIZE_NAME[i],  getString(PAGESIZE_LABEL_KEY[i])));
            } else {
                items.add(new SpinnerSimpleItem(PAGESIZE_NAME[i],  ""));
            }
        }

		final Spinner pageSizes = (Spinner) findViewById(R.id.printerPageSize);
		final ArrayAdapter<SpinnerSimpleItem> adapter = new ArrayAdapter<SpinnerSimpleItem>(this, android.R.layout.simple_spinner_item, items);
		pageSizes.setAdapter(adapter);

		pageSizes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
				final SpinnerSimpleItem pageSize = (SpinnerSimpleItem) pageSizes.getSelectedItem();
				if (!pageSize.getValue().equals(PrintConfigActivity.this.pageSize)) {
					PrintConfigActivity.this.pageSize = pageSize.getValue();
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parentView) {
				// do nothing
			}
		});

		// A stored "A4" matches index 3. A blank or unrecognised size falls back to the blank
		// entry at index 0.
		if (!GenericValidator.isBlankOrNull(pageSize)) {
			for (int i = 0; i < adapter.getCount(); i++) {
				final SpinnerSimpleItem pageSize = adapter.getItem(i);
				if (pageSize.getValue().equals(this.pageSize)) {
					pageSizes.setSelection(i);
					return;
				}
			}
		}
		pageSizes.setSelection(0);
	}

	@Override
	public void onBackPressed() {

		// With no pending changes, leaves without asking.
		if (!isDirty()) {
			// exit immediately
			finish();
		} else {
			final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						// exit without saving
						case DialogInterface.BUTTON_NEUTRAL:
							finish();
							break;
						// save and exit
						case DialogInterface.BUTTON_POSITIVE:
							save();
							finish();
							break;
					}
				}
			};

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed by back or by an outside touch. The negative "cancel"
			// button matches no case in the switch, so it only closes the dialog and the activity
			// stays open.
			builder.setCancelable(false);
			builder.setMessage(R.string.saveChanges);
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNeutralButton(R.string.no, dialogClickListener);
			builder.setNegativeButton(R.string.cancel, dialogClickListener);
			builder.show();
		}
	}

	/**
	 * Writes all eight preferences every time, whichever mode the screen was in. Fields the user
	 * did not touch are rewritten with the values loaded in onCreate.
	 */
	private void save() {

		Utils.savePreference(this, ProgressionPreference.PRINTER_ADDRESS, printerAddress);
		Utils.savePreference(this, ProgressionPreference.PRINTER_NAME, printerName);
		Utils.savePreference(this, ProgressionPreference.PRINTER_DRIVER, printerDriver);
		Utils.savePreference(this, ProgressionPreference.PRINTER_COLOR, color);
		Utils.savePreference(this, ProgressionPreference.PRINTER_PAGE_SIZE, pageSize);

		Utils.savePreference(this, ProgressionPreference.PAYMENT_TERMINAL_NAME, terminalName);
		Utils.savePreference(this, ProgressionPreference.PAYMENT_TERMINAL_ADDRESS, terminalAddress);
		Utils.savePreference(this, ProgressionPreference.PAYMENT_TERMINAL_ADAPTER, terminalDriver);
	}

	private void showPrinterName() {
		((TextView) findViewById(R.id.printer)).setText(printerName);
	}

	private void showPaymentTerminalName() {
		((TextView) findViewById(R.id.paymentTerminal)).setText(terminalName);
	}

    /**
     * Only the color and page-size rows depend on the driver type. The driver row itself stays
     * visible.
     */
    private void setCloudConfigRowsVisibility(final int visibility) {
        final int[] cloudRowsId = {R.id.rowPrinterColor, R.id.rowPrinterPageSize};
        for (final int id : cloudRowsId) {
            findViewById(id).setVisibility(visibility);
        }
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, so backing out of the picker leaves the fields
		// and the dirty flag untouched.
		if (requestCode == 6) {
			if (resultCode == RESULT_OK) {
                Toast.makeText(this, R.string.pairing_success, Toast.LENGTH_LONG).show();
				printerName = data.getExtras().getString(BTDevicePickerActivity.EXTRA_DEVICE_NAME);
				printerAddress = data.getExtras().getString(BTDevicePickerActivity.EXTRA_DEVICE_ADDRESS);
				showPrinterName();
				setDirty();
			}
		} else if (requestCode == 11) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.terminalPairingSuccess, Toast.LENGTH_LONG).show();
				terminalName = (String) data.getSerializableExtra(BTDevicePickerActivity.EXTRA_DEVICE_NAME);
				terminalAddress = (String) data.getSerializableExtra(BTDevicePickerActivity.EXTRA_DEVICE_ADDRESS);
				showPaymentTerminalName();
				setDirty();
			}
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirty() {
		this.dirty = true;
	}

	@Override
	public void setDirty(final boolean dirty) {
		// Unlike setDirty(), this overload can also clear the flag.
		this.dirty = dirty;
	}
}
