package cc.diffusion.progression.android.activity;

/**
 * A screen that receives the barcodes read by the scanner.
 */
public interface BarcodeAwareActivity {

	void processBarcode(String barcode);
}
