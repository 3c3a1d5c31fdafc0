package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.AddressedRecordActivity;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.payment.CardTransaction;
import cc.diffusion.progression.android.payment.CardTransactionResponse;
import cc.diffusion.progression.android.payment.TransactionStatus;
import cc.diffusion.progression.android.payment.globalPayment.GlobalPaymentReceipt;
import cc.diffusion.progression.android.payment.globalPayment.ReceiptFormatter;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Screens show the labels and the address the stand-in sent; the card receipt its date. */
public class LabelsTest extends TaskJobsBase {

    @Test
    public void taskEditAndClientDetailsShowLabelsAndAddress() {
        logInWithTasks();
        TaskEditActivity create = start(TaskEditActivity.class, new Intent().putExtra("txUID", ""));
        assertEquals("Normal", ((TextView) ((Spinner) create.findViewById(R.id.priority)).getSelectedView()).getText().toString());

        TaskActivity task = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        task.onOptionsItemSelected(new RoboMenuItem(200));
        TaskEditActivity edit = start(TaskEditActivity.class, next(task));
        // an ArrayAdapter row shows its item's toString()
        assertEquals("Regular", ((Spinner) edit.findViewById(R.id.productPriceList)).getSelectedItem().toString());
        assertEquals("GST + QST", ((Spinner) edit.findViewById(R.id.taxConfig)).getSelectedItem().toString());

        AddressedRecordActivity details = start(AddressedRecordActivity.class, new Intent()
                .putExtra("recordRef", dao().getTask(uid(60)).getClientRef()));
        waitFor(() -> texts(details.getWindow().getDecorView()).contains("Acme Inc."));
        assertTrue(texts(details.getWindow().getDecorView()).contains("\n100 Main Street\nMontreal QC H2X 1Y4\nCanada\n"));
    }

    @Test
    public void cardReceiptDateIsTheTerminalsMonthAndDayOfThisYear() throws Exception {
        logInWithTasks();
        TaskActivity screen = start(TaskActivity.class, new Intent().putExtra("txUID", uid(60)));
        char fs = 0x1C; // the terminal's last receipt packet: sale, approved, date 1217, time, 86.23, visa, chip
        String html = new ReceiptFormatter(screen, new CardTransaction(null, null, null, null, null, CardTransaction.Type.SALE, null),
                new CardTransactionResponse(TransactionStatus.APPROVED),
                new GlobalPaymentReceipt("10000" + fs + "10100" + fs + "1021217" + fs + "103143005" + fs + "1098623" + fs + "30001" + fs + "30601")).toHtmlString();
        assertTrue(html, html.contains(Calendar.getInstance().get(Calendar.YEAR) + "-12-17"));
    }
}
