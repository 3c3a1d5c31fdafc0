package cc.diffusion.progression.android.activity.payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.payment.PaymentTerminal;
import cc.diffusion.progression.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; tapping one saves it as the payment terminal (name, address
 * and adapter preferences) and ends with RESULT_OK. Back leaves the setting unchanged.
 */
public class PaymentTerminalConfigActivity extends ProgressionActivity {

	private final List<BluetoothDevice> devices = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.paymentTerminal);
		final ListView listView = new ListView(this);
		setContentView(listView);

		final List<String> labels = new ArrayList<>();
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
				devices.add(device);
				labels.add(getDeviceName(device) + "\n" + device.getAddress());
			}
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));

		// The current terminal starts checked.
		final String address = Utils.getPreference(this, ProgressionPreference.PAYMENT_TERMINAL_ADDRESS);
		for (int i = 0; i < devices.size(); ++i) {
			if (devices.get(i).getAddress().equals(address)) {
				listView.setItemChecked(i, true);
			}
		}

		listView.setOnItemClickListener((parent, view, position, id) -> {
			final BluetoothDevice device = devices.get(position);
			Utils.savePreference(this, ProgressionPreference.PAYMENT_TERMINAL_NAME, getDeviceName(device));
			Utils.savePreference(this, ProgressionPreference.PAYMENT_TERMINAL_ADDRESS, device.getAddress());
			Utils.savePreference(this, ProgressionPreference.PAYMENT_TERMINAL_ADAPTER, PaymentTerminal.ADAPTER.GLOBAL_PAYMENT.name());
			setResult(RESULT_OK);
			finish();
		});
	}

	/**
	 * A device without a name is shown and saved under its address, since a blank name means no
	 * terminal is set.
	 */
	private static String getDeviceName(BluetoothDevice device) {
		return device.getName() != null ? device.getName() : device.getAddress();
	}
}
