/*
 * Lets the user choose and store a printer: a Bluetooth device picked in a separate picker screen,
 * a driver, and, for cloud drivers, a color mode and a page size. onCreate loads the saved values
 * from preferences into fields, and fills three spinners whose listeners write the user's choices
 * back into those fields. Every change that differs from the current field value sets the dirty
 * flag. save() writes all five fields to preferences, either from the save button or from the
 * confirmation shown when Back is pressed with unsaved changes.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.print.PrinterManager;
import cc.diffusion.progression.android.utils.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

public class PrintConfigActivity extends ProgressionActivity implements DirtyAware {

	/**
	 * Drivers offered only when not printing offline; choosing one of them shows the color and
	 * page size rows. The empty first entry gives the spinner a blank choice.
	 */
	private static final List<String> CLOUD_DRIVERS = Arrays.asList(
	"", "deskjet", "epson", "escp", "laserjet", "ljet3", "pcl3");

	/**
	 * Parallel to COLORS_LABEL_KEY: index i holds the value stored in preferences, and the label
	 * key at the same index is what the user sees.
	 */
	private static final String[] COLORS_NAME = new String[] {
	"", "Gray", "CMY", "CMY+K", "CMYK"
	};

	/**
	 * A key of 0 marks the blank first entry, which initColorList shows with an empty label
	 * instead of looking up a string.
	 */
	private static final int[] COLORS_LABEL_KEY = new int[] {
	0, R.string.gray, R.string.CMY, R.string.CMY_K, R.string.CMYK
	};

	/**
	 * Parallel to PAGESIZE_LABEL_KEY in the same way as the color arrays, e.g. index 3 stores "A4"
	 * and is shown with R.string.a4.
	 */
	private static final String[] PAGESIZE_NAME = new String[] {
	"", "letter", "legal", "A4", "ledger"
	};

	private static final int[] PAGESIZE_LABEL_KEY = new int[] {
	0, R.string.letter, R.string.legal, R.string.a4, R.string.ledger
	};

	private String printerAddress;
	private String printerName;
	private String printerDriver;
	private String color;
	private String pageSize;
	/**
	 * Set by any spinner change or new Bluetooth pick; onBackPressed reads it to decide whether to
	 * ask about saving.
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
		// With a local driver, a stored name without an address is dropped, both on screen and in
		// preferences, so the user must pick the device again.
		if (PrinterManager.LOCAL_DRIVERS.contains(printerDriver)) {
			if (GenericValidator.isBlankOrNull(printerAddress)) {
				printerName = "";
				Utils.savePreference(this, ProgressionPreference.PRINTER_NAME, null);
			}
		}
		color = Utils.getPreference(this, ProgressionPreference.PRINTER_COLOR);
		pageSize = Utils.getPreference(this, ProgressionPreference.PRINTER_PAGE_SIZE);
		showPrinterName();

		final View scan = findViewById(R.id.select);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final Intent enableIntent = new Intent(PrintConfigActivity.this, BTDevicePickerActivity.class);
				// Request code 6 must match the check in onActivityResult, which reads the chosen
				// device from the result.
				startActivityForResult(enableIntent, 6);
			}
		});

		initDriversList();
		initColorList();
		initPageSizeList();
	}

	@Override
	protected void setupActionButton() {
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setBackgroundTintList(new ColorStateList(new int[][] {
				new int[] { 0 } }, new int[] { getResources().getColor(R.color.plive) }));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// The result is set before finish so the calling activity receives RESULT_OK after
				// the save.
				setResult(RESULT_OK);
				save();
				finish();
			}
		});
	}

	private void initDriversList() {
		final List<String> list = new ArrayList<String>();
		// Cloud drivers come first, so with them present the blank entry is item 0 and is the
		// fallback choice.
		if (!isOfflinePrint()) {
			list.addAll(CLOUD_DRIVERS);
		}
		list.addAll(PrinterManager.LOCAL_DRIVERS);
		final Spinner drivers = (Spinner) findViewById(R.id.printerDriver);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		drivers.setAdapter(adapter);
		drivers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				final String selecteditem = (String) drivers.getSelectedItem();
				// The comparison stops a programmatic selection of the already stored driver from
				// marking the screen dirty.
				if (!selecteditem.equals(printerDriver)) {
					printerDriver = selecteditem;
					setCloudConfigRowsVisibility(CLOUD_DRIVERS.contains(printerDriver) ? View.VISIBLE : View.GONE);
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});
		boolean ok = false;
		// Restores the stored driver by a linear search over the adapter; when found, the cloud
		// rows are shown or hidden to match.
		if (StringUtils.isNotEmpty(printerDriver)) {
			for (int i = 0; i < adapter.getCount(); ++i) {
				if (adapter.getItem(i).equals(printerDriver)) {
					drivers.setSelection(i);
					setCloudConfigRowsVisibility(CLOUD_DRIVERS.contains(printerDriver) ? View.VISIBLE : View.GONE);
					ok = true;
					break;
				}
			}
		}
		if (!ok) {
			// A stored driver missing from the list, e.g. a cloud driver while offline, falls back
			// to item 0; once the spinner reports it, the listener sees a different value and
			// marks the screen dirty.
			drivers.setSelection(0);
		}
	}

	private void initColorList() {
		final List<SpinnerSimpleItem> list = new ArrayList<SpinnerSimpleItem>(COLORS_LABEL_KEY.length);
		for (int i = 0; i < COLORS_LABEL_KEY.length; ++i) {
			// Builds one item per array index, e.g. index 1 pairs "Gray" with the text of
			// R.string.gray, index 0 pairs "" with an empty label.
			if (COLORS_LABEL_KEY[i] > 0) {
				list.add(new SpinnerSimpleItem(COLORS_NAME[i], getString(COLORS_LABEL_KEY[i])));
			} else {
				list.add(new SpinnerSimpleItem(COLORS_NAME[i], ""));
			}
		}
		final Spinner colors = (Spinner) findViewById(R.id.printerColor);
		final ArrayAdapter<SpinnerSimpleItem> adapter = new ArrayAdapter<SpinnerSimpleItem>(this,
				android.R.layout.simple_spinner_item, list);
		colors.setAdapter(adapter);
		colors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				final SpinnerSimpleItem selecteditem = (SpinnerSimpleItem) colors.getSelectedItem();
				// Compares by stored value, not label, so an unchanged selection keeps the dirty
				// flag clear.
				if (!selecteditem.getValue().equals(color)) {
					color = selecteditem.getValue();
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});
		boolean ok = false;
		// An empty or null stored color skips the search and selects the blank first item.
		if (StringUtils.isNotEmpty(color)) {
			for (int i = 0; i < adapter.getCount(); ++i) {
				if (adapter.getItem(i).getValue().equals(color)) {
					colors.setSelection(i);
					ok = true;
					break;
				}
			}
		}
		if (!ok) {
			colors.setSelection(0);
		}
	}

	private void initPageSizeList() {
		final List<SpinnerSimpleItem> list = new ArrayList<SpinnerSimpleItem>(PAGESIZE_LABEL_KEY.length);
		// Same construction as initColorList, using the page size arrays.
		for (int i = 0; i < PAGESIZE_LABEL_KEY.length; ++i) {
			if (PAGESIZE_LABEL_KEY[i] > 0) {
				list.add(new SpinnerSimpleItem(PAGESIZE_NAME[i], getString(PAGESIZE_LABEL_KEY[i])));
			} else {
				list.add(new SpinnerSimpleItem(PAGESIZE_NAME[i], ""));
			}
		}
		final Spinner pageSizes = (Spinner) findViewById(R.id.printerPageSize);
		final ArrayAdapter<SpinnerSimpleItem> adapter = new ArrayAdapter<SpinnerSimpleItem>(this,
				android.R.layout.simple_spinner_item, list);
		pageSizes.setAdapter(adapter);
		pageSizes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				final SpinnerSimpleItem selecteditem = (SpinnerSimpleItem) pageSizes.getSelectedItem();
				// Only a real change of value is recorded and marks the screen dirty.
				if (!selecteditem.getValue().equals(pageSize)) {
					pageSize = selecteditem.getValue();
					setDirty();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

		});
		boolean ok = false;
		// Finds the item whose stored value equals the saved page size; otherwise the blank item 0
		// is selected.
		if (StringUtils.isNotEmpty(pageSize)) {
			for (int i = 0; i < adapter.getCount(); ++i) {
				if (adapter.getItem(i).getValue().equals(pageSize)) {
					pageSizes.setSelection(i);
					ok = true;
					break;
				}
			}
		}
		if (!ok) {
			pageSizes.setSelection(0);
		}
	}

	@Override
	public void onBackPressed() {
		// Nothing changed, so the screen closes without asking.
		if (!isDirty()) {
			finish();
			return;
		}

		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				// Yes saves and closes, No closes and discards the changes, Cancel only dismisses
				// the dialog and keeps the screen open.
				case DialogInterface.BUTTON_POSITIVE:
					save();
					finish();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(PrintConfigActivity.this);
		// Not cancelable, so the dialog can only be left through one of its three buttons.
		builder.setCancelable(false);
		builder.setMessage(R.string.saveChanges);
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNeutralButton(R.string.no, dialogClickListener);
		builder.setNegativeButton(R.string.cancel, dialogClickListener);
		builder.show();
	}

	private void save() {
		// Writes every field, including unchanged ones, so preferences end up matching what the
		// screen shows.
		Utils.savePreference(this, ProgressionPreference.PRINTER_ADDRESS, printerAddress);
		Utils.savePreference(this, ProgressionPreference.PRINTER_NAME, printerName);
		Utils.savePreference(this, ProgressionPreference.PRINTER_DRIVER, printerDriver);
		Utils.savePreference(this, ProgressionPreference.PRINTER_COLOR, color);
		Utils.savePreference(this, ProgressionPreference.PRINTER_PAGE_SIZE, pageSize);
	}

	private void showPrinterName() {
		final TextView txt = (TextView) findViewById(R.id.printer);
		txt.setText(printerName);
	}

	private void setCloudConfigRowsVisibility(final int visibility) {
		// Color and page size only apply to cloud drivers, so both rows are shown or hidden
		// together.
		for (final int resId : new int[] { R.id.rowPrinterColor, R.id.rowPrinterPageSize }) {
			findViewById(resId).setVisibility(visibility);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick from the request started in onCreate replaces the printer; a
		// canceled picker leaves the current name and address.
		if (requestCode == 6 && resultCode == RESULT_OK) {
			Toast.makeText(this, R.string.pairing_success, Toast.LENGTH_LONG).show();
			printerName = data.getStringExtra(BTDevicePickerActivity.EXTRA_DEVICE_NAME);
			printerAddress = data.getStringExtra(BTDevicePickerActivity.EXTRA_DEVICE_ADDRESS);
			showPrinterName();
			// The new device is held only in fields until save() runs.
			setDirty();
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
		this.dirty = dirty;
	}

}
