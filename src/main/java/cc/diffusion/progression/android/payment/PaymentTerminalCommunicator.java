/*
 * Base class for a payment terminal link that holds one Bluetooth RFCOMM socket to the address in
 * the terminal preferences. connect first tries a normal insecure RFCOMM socket and, if that
 * throws, a hidden channel-1 socket reached by reflection, then reports the result to the
 * callback. disconnect closes the socket. Subclasses supply doTransaction and may ask for the
 * socket to be closed right after connecting. The socket and the bluetoothPaired flag are shared
 * state, and connect makes no attempt while the flag is already set.
 */
package cc.diffusion.progression.android.payment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class PaymentTerminalCommunicator {

    private final Logger LOG = Logger.getLogger(PaymentTerminalCommunicator.class);

    /**
     * Max retry when trying to connect
     */
    private static int MAX_RETRY = 1;

    protected ProgressionActivity activity;

    /**
     * Set only after a successful connect, and cleared only when closing the socket succeeds, so a
     * close that throws leaves it true.
     */
    protected boolean bluetoothPaired = false;

    protected BluetoothSocket bluetoothSocket;

    protected PaymentTerminalManager.TerminalPreferences terminalPreferences;

    public PaymentTerminalCommunicator(ProgressionActivity activity, PaymentTerminalManager.TerminalPreferences terminalPreferences) {
        super();
        this.terminalPreferences = terminalPreferences;
        this.activity = activity;
    }

    /**
     * Close bluetooth connection
     */
    private synchronized void closeBluetoothConnection() {
        // The field is nulled even when close throws, so the next attempt always builds a fresh
        // socket.
        if (bluetoothSocket != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Close Bluetooth socket");
            }
            try {
                bluetoothSocket.close();
                bluetoothPaired = false;
            } catch (IOException ex) {
                LOG.error("Error closeBluetoothConnection: ", ex);
            }
        }
        bluetoothSocket = null;
    }

    public void connect(final PaymentTerminalManager.Callback callback) {
        Utils.run(new Runnable() {
            public void run() {
                // With MAX_RETRY at 1 this makes a single attempt. It makes none when
                // bluetoothPaired is already true, and then onSuccess is called at once.
                for (int i = 0; i < MAX_RETRY && !bluetoothPaired; ++i) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // Drops any socket left from an earlier attempt before building a new one.
                    closeBluetoothConnection();

                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(terminalPreferences.getAddress());

                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                    // Stops any ongoing device discovery before opening the connection.
                    bluetoothAdapter.cancelDiscovery();

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Connect to " + bluetoothDevice.getName());
                    }

                    try {
                        bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                        bluetoothSocket.connect();

                        // When the subclass asks for it, the socket is closed right after connect,
                        // yet bluetoothPaired is still set and the closed socket stays in the
                        // field.
                        if (isCloseSocketOnConnect()) {
                            bluetoothSocket.close();
                        }

                        bluetoothPaired = true;
                    } catch (IOException ex) {
                        LOG.error("Error connecting .. retry using reflection", ex);

                        // The failed socket is closed before the fallback, so the two paths never
                        // hold sockets at the same time.
                        closeBluetoothConnection();

                        // try another method for connection
                        try {
                            Method m = bluetoothDevice.getClass().getMethod(
                                    "createInsecureRfcommSocket", new Class[]{int.class});

                            // Hidden createInsecureRfcommSocket on channel 1. Like the first path,
                            // this closes the socket after connect only when isCloseSocketOnConnect
                            // asks for it.
                            bluetoothSocket = (BluetoothSocket) m.invoke(bluetoothDevice, 1);
                            bluetoothSocket.connect();

                            if (isCloseSocketOnConnect()) {
                                bluetoothSocket.close();
                            }

                            bluetoothPaired = true;
                        } catch (Exception ex2) {
                            LOG.error("Error connecting using reflection", ex2);

                            closeBluetoothConnection();
                        }
                    }
                }

                // On failure the progress dialog is dismissed here before onError, so callers of
                // connect do not have to dismiss it.
                if (bluetoothPaired) {
                    callback.onSuccess();
                } else {
                    activity.dismissProgressDialog();
                    callback.onError(R.string.paymentTerminalConnectionFailRetry);
                }
            }
        });
    }

    public void disconnect() {
        closeBluetoothConnection();
    }

    /**
     * Implemented by each terminal type; it receives the transaction to run and the callback for
     * its result.
     */
    public abstract void doTransaction(CardTransaction cardTransaction, PaymentTerminalManager.TransactionCallback callback);

    /**
     * The default false keeps the socket open after connect; an override returning true closes it
     * once the link has been proven.
     */
    protected boolean isCloseSocketOnConnect() {
        return false;
    }
}
