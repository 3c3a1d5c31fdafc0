package cc.diffusion.progression.android.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; the one picked is returned with RESULT_OK in
 * EXTRA_DEVICE_NAME and EXTRA_DEVICE_ADDRESS.
 */
public class BTDevicePickerActivity extends ProgressionActivity {

	public static final String EXTRA_DEVICE_NAME = "device_name";
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private final List<BluetoothDevice> devices = new ArrayList<>();

	@SuppressLint("MissingPermission")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bt_device_picker);
		setTitle(R.string.pairedDevices);
		setResult(RESULT_CANCELED);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!isBluetoothEnabled() || adapter == null) {
			Toast.makeText(this, R.string.title_bluetooth_disabled, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		List<String> labels = new ArrayList<>();
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			devices.add(device);
			labels.add(device.getName() + "\n" + device.getAddress());
		}

		ListView list = findViewById(R.id.devices);
		list.setEmptyView((TextView) findViewById(R.id.noDevice));
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = devices.get(position);
				Intent result = new Intent();
				result.putExtra(EXTRA_DEVICE_NAME, device.getName());
				result.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
