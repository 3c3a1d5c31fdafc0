package cc.diffusion.progression.android.activity.scan;

/**
 * Receives a barcode read by a scanner.
 */
public interface BarcodeProcessor {

	void process(String barcode);
}
