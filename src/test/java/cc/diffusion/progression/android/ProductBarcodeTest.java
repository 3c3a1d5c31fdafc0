package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cc.diffusion.progression.android.activity.ProductPickerActivity;
import cc.diffusion.progression.android.activity.task.TaskItemEditActivity;
import cc.diffusion.progression.android.activity.task.TaskItemListActivity;

import org.junit.Test;
import org.robolectric.Shadows;

public class ProductBarcodeTest extends ItemsAppTest {

    /** A scanned barcode is looked up on the server; a known code returns its product to the item editor, an unknown one is reported. */
    @Test
    public void scannedBarcodePicksProduct() {
        String uid = logInWithTask();
        TaskItemListActivity list = startKeepingController(TaskItemListActivity.class, new Intent().putExtra("txUID", uid));
        list.startProductSearch(null, null);
        TaskItemEditActivity edit = next(list, TaskItemEditActivity.class);
        ProductPickerActivity picker = next(edit, ProductPickerActivity.class);
        picker.processBarcode("NO-SUCH-CODE");
        waitFor(() -> lastToast() != null);
        assertEquals(String.format(picker.getString(R.string.barcodeNotFound), "NO-SUCH-CODE"), lastToast());
        picker.processBarcode("L-1");
        waitFor(picker::isFinishing);
        assertEquals(73L, Shadows.shadowOf(picker).getResultIntent().getLongExtra("productId", 0));
        back(edit, picker);
        assertEquals("Labour hour", text(edit, R.id.name));
        assertEquals("90.00", text(edit, R.id.price)); // price list price
    }
}
