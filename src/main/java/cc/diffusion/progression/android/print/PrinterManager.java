package cc.diffusion.progression.android.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import cc.diffusion.progression.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Prints on a Bluetooth (RFCOMM serial port) printer. Cloud drivers send a file the server already
 * rendered in the printer's language; local drivers print a bitmap as ESC/POS raster images.
 * <p>
 * Work runs on its own thread; onConnect, onFilePrinted, onImagePrinted and the interrupt runnable
 * run on the UI thread, onDisconnect in the caller of close. After a failure to connect or to send,
 * the connection is closed and the interrupt runnable is run, unless the job was cancelled.
 */
public class PrinterManager {

	private static final Logger LOG = Logger.getLogger(PrinterManager.class);

	/**
	 * Drivers printing a bitmap of the preview, rendered here instead of on the server.
	 */
	public static final List<String> LOCAL_DRIVERS = Arrays.asList("IPC-DPP", "TM-P80");

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** Printable width of the local drivers' printers, in dots. */
	private static final int PRINT_WIDTH = 576;

	/** Rows sent per raster command. */
	private static final int BAND_HEIGHT = 128;

	private static final int CHUNK_SIZE = 1024;

	private String bluetoothAddress;
	private Activity context;
	private String printerDriver;
	private PrinterManagerCallback callback;
	private volatile BluetoothSocket socket;
	private volatile boolean cancel;

	public PrinterManager(String bluetoothAddress, Activity context, String printerDriver) {
		this.bluetoothAddress = bluetoothAddress;
		this.context = context;
		this.printerDriver = printerDriver;
	}

	public void setBluetoothAddress(String bluetoothAddress) {
		this.bluetoothAddress = bluetoothAddress;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public void setPrinterDriver(String printerDriver) {
		this.printerDriver = printerDriver;
	}

	public void setCallback(PrinterManagerCallback callback) {
		this.callback = callback;
	}

	/**
	 * A cancel stops the file or image being sent; the next job clears it.
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isConnected() {
		BluetoothSocket current = socket;
		return current != null && current.isConnected();
	}

	/**
	 * Opens the connection to the printer, then calls onConnect.
	 */
	public void connect(final Runnable onInterrupted) {
		cancel = false;
		Utils.run(new Runnable() {
			public void run() {
				try {
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
					// An active discovery slows RFCOMM connections down.
					bluetoothAdapter.cancelDiscovery();
					BluetoothSocket newSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
					socket = newSocket;
					newSocket.connect();
				} catch (Exception ex) {
					LOG.error("Unable to connect to printer " + bluetoothAddress, ex);
					interrupted(onInterrupted);
					return;
				}
				onUiThread(new Runnable() {
					public void run() {
						callback.onConnect();
					}
				});
			}
		});
	}

	/**
	 * Sends the file as is, then calls onFilePrinted.
	 */
	public void printFile(final File file, final Runnable onInterrupted) {
		cancel = false;
		Utils.run(new Runnable() {
			public void run() {
				try (InputStream in = new FileInputStream(file)) {
					send(in);
				} catch (Exception ex) {
					LOG.error("Unable to print file " + file, ex);
					interrupted(onInterrupted);
					return;
				}
				if (!cancel) {
					onUiThread(new Runnable() {
						public void run() {
							callback.onFilePrinted();
						}
					});
				}
			}
		});
	}

	/**
	 * Prints the bitmap scaled down to the printer width, then calls onImagePrinted.
	 */
	public void printImage(final Bitmap bitmap, final Runnable onInterrupted) {
		cancel = false;
		Utils.run(new Runnable() {
			public void run() {
				try {
					if (bitmap == null) {
						throw new IOException("Nothing to print");
					}
					send(new ByteArrayInputStream(toEscPos(bitmap)));
				} catch (Exception ex) {
					LOG.error("Unable to print image", ex);
					interrupted(onInterrupted);
					return;
				}
				if (!cancel) {
					onUiThread(new Runnable() {
						public void run() {
							callback.onImagePrinted();
						}
					});
				}
			}
		});
	}

	/**
	 * Closes the connection; onDisconnect is called if it was open.
	 */
	public void close() {
		BluetoothSocket current = socket;
		socket = null;
		if (current != null) {
			boolean wasConnected = current.isConnected();
			try {
				current.close();
			} catch (IOException ex) {
				LOG.error("Error closing printer connection", ex);
			}
			if (wasConnected && callback != null) {
				callback.onDisconnect();
			}
		}
	}

	private void send(InputStream in) throws IOException {
		BluetoothSocket current = socket;
		if (current == null) {
			throw new IOException("Printer not connected");
		}
		OutputStream out = current.getOutputStream();
		byte[] buffer = new byte[CHUNK_SIZE];
		int count;
		while (!cancel && (count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		out.flush();
	}

	/**
	 * ESC @ (initialize), GS v 0 raster bands (dark pixels printed), ESC d 4 (feed 4 lines).
	 */
	private byte[] toEscPos(Bitmap bitmap) {
		if (bitmap.getWidth() > PRINT_WIDTH) {
			bitmap = Bitmap.createScaledBitmap(bitmap, PRINT_WIDTH, bitmap.getHeight() * PRINT_WIDTH / bitmap.getWidth(), true);
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int bytesPerRow = (width + 7) / 8;
		int[] pixels = new int[width];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1B);
		out.write('@');
		for (int top = 0; top < height; top += BAND_HEIGHT) {
			int rows = Math.min(BAND_HEIGHT, height - top);
			out.write(new byte[] { 0x1D, 'v', '0', 0, (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) rows, (byte) (rows >> 8) }, 0, 8);
			for (int y = top; y < top + rows; ++y) {
				bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
				byte[] row = new byte[bytesPerRow];
				for (int x = 0; x < width; ++x) {
					int pixel = pixels[x];
					int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
					if (Color.alpha(pixel) > 127 && luminance < 128) {
						row[x / 8] |= (byte) (0x80 >> (x % 8));
					}
				}
				out.write(row, 0, row.length);
			}
		}
		out.write(new byte[] { 0x1B, 'd', 4 }, 0, 3);
		return out.toByteArray();
	}

	private void interrupted(Runnable onInterrupted) {
		close();
		if (onInterrupted != null && !cancel) {
			onUiThread(onInterrupted);
		}
	}

	private void onUiThread(Runnable runnable) {
		context.runOnUiThread(runnable);
	}
}
