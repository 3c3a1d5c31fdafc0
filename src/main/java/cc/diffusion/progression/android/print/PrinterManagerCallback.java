/*
 * Callbacks for file or image print completion and for connection changes.
 */
package cc.diffusion.progression.android.print;

public interface PrinterManagerCallback {

	public void onFilePrinted();
	public void onImagePrinted();
	public void onConnect();
	public void onDisconnect();
}
