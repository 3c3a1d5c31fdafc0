package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import cc.diffusion.progression.android.activity.ProductPickerActivity;
import cc.diffusion.progression.android.activity.task.TaskItemEditActivity;
import cc.diffusion.progression.android.activity.task.TaskItemListActivity;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ItemListTest extends ItemsAppTest {

    /** A product found in the picker is added at the client's price-list price; totals and taxes follow and the list reaches the server. */
    @Test
    public void productLineAddedAtPriceListPriceWithTaxesReachesServer() {
        String uid = logInWithTask();
        TaskItemListActivity list = startKeepingController(TaskItemListActivity.class, new Intent().putExtra("txUID", uid));
        list.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectProduct).performClick();
        TaskItemEditActivity edit = next(list, TaskItemEditActivity.class);
        ProductPickerActivity picker = next(edit, ProductPickerActivity.class);
        ((EditText) picker.findViewById(R.id.search)).setText("filter");
        picker.findViewById(R.id.searchButton).performClick();
        ListView results = picker.findViewById(R.id.results);
        waitFor(() -> "[Air filter]".equals(products(results).toString()));
        int position = results.getCount() - 1;
        // the create-item button's bottom padding can push the last row below the screen: click its own view
        results.performItemClick(results.getAdapter().getView(position, null, results), position, results.getItemIdAtPosition(position));
        back(edit, picker);

        assertEquals("75.00", text(edit, R.id.price)); // price list 70 of client Acme, not the product's 80.00
        ((EditText) edit.findViewById(R.id.quantity)).setText("2");
        edit.findViewById(R.id.fab).performClick();
        back(list, edit);

        TableLayout totals = list.findViewById(R.id.totals); // subtotal, GST, QST, total, payments, balance
        assertEquals("[225.00, 11.25, 22.44, 258.69, 0.00, 258.69]", totalsOf(totals));
        list.onOptionsItemSelected(new RoboMenuItem(302));
        waitFor(() -> serverTask().getTaskItemList().getTaskItems().getRecord().size() == 2);
        TaskItemList sent = serverTask().getTaskItemList();
        TaskItem added = (TaskItem) sent.getTaskItems().getRecord().get(1);
        assertEquals(2f, added.getQuantity(), 0f);
        assertEquals("150.00", added.getTotal().toPlainString());
        assertEquals("258.69", sent.getTotal().toPlainString());
    }

    /** The picker's button (permission item_without_product) adds a line without product, which reaches the server. */
    @Test
    public void lineWithoutProductFromThePickerReachesServer() {
        String uid = logInWithTask();
        TaskItemListActivity list = startKeepingController(TaskItemListActivity.class, new Intent().putExtra("txUID", uid));
        list.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.selectProduct).performClick();
        TaskItemEditActivity edit = next(list, TaskItemEditActivity.class);
        ProductPickerActivity picker = next(edit, ProductPickerActivity.class);
        picker.findViewById(R.id.fab).performClick(); // the only choice, without type, applies directly
        assertTrue(picker.isFinishing());
        back(edit, picker);
        ((EditText) edit.findViewById(R.id.name)).setText("Travel");
        ((EditText) edit.findViewById(R.id.price)).setText("40");
        edit.findViewById(R.id.fab).performClick();
        back(list, edit);
        list.onOptionsItemSelected(new RoboMenuItem(302));
        waitFor(() -> serverTask().getTaskItemList().getTaskItems().getRecord().size() == 2);
        TaskItem added = (TaskItem) serverTask().getTaskItemList().getTaskItems().getRecord().get(1);
        assertNull(added.getProductRef());
        assertEquals("Travel", added.getLabel());
    }

    private static java.util.List<String> products(ListView results) {
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < results.getCount(); i++) {
            if (results.getItemAtPosition(i) instanceof Product) {
                labels.add(((Product) results.getItemAtPosition(i)).getLabel());
            }
        }
        return labels;
    }

    private static String totalsOf(TableLayout totals) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < totals.getChildCount(); i++) {
            b.append(i == 0 ? "" : ", ").append(((android.widget.TextView) totals.getChildAt(i).findViewById(R.id.total)).getText().toString().replaceAll("[^0-9.]", ""));
        }
        return "[" + b + "]";
    }
}
