package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cc.diffusion.progression.android.utils.ItemListCalculationMode;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** Rules of the item totals: line totals (TaskItem.computeTotal) and list totals/taxes (TaskItemList.recomputeTotals) per accounting module. */
public class ItemCalculationTest extends AppTest {

    /** Seeded tax configs: 80 = GST 5 % + QST 9.975 % (not compounded), 536 = T1 5 % compounded into T2 10 %. */
    private static final long GST_QST = 80, COMPOUND = 536;

    private List<String> modules;

    private List<String> logInWithModules(String... extra) {
        logIn();
        modules = dao().getProfile(false).getCie().getModules().getValue();
        modules.addAll(Arrays.asList(extra));
        return modules;
    }

    private static TaskItem item(String price, float quantity, float rebate, boolean taxable, Long taxConfig) {
        TaskItem item = new TaskItem();
        item.setPrice(price == null ? null : new BigDecimal(price));
        item.setQuantity(quantity);
        item.setRebate(rebate);
        item.setTaxable(taxable);
        item.setTaxConfigRef(taxConfig == null ? null : new RecordRef(RecordType.TAX_CONFIG, null, taxConfig));
        return item;
    }

    private String total(String price, float quantity, float rebate) {
        return item(price, quantity, rebate, false, null).computeTotal(dao()).toPlainString();
    }

    @Test
    public void lineTotalRoundingDependsOnAccountingModule() {
        logInWithModules();
        assertEquals(ItemListCalculationMode.STANDARD, ItemListCalculationMode.get(dao()));
        assertEquals("29.23", total("12.99", 3, 0.25f)); // 38.97 - 9.7425, rounded once
        assertEquals("0.51", total("1.01", 1, 0.5f));
        assertEquals("10.00", total("10", 1, -0.1f)); // a negative rebate is ignored
        assertEquals("0.00", total(null, 2, 0f));

        modules.add("avantage"); // rebate amount rounded to cents first
        assertEquals("0.50", total("1.01", 1, 0.5f));
        modules.remove("avantage");

        modules.add("simplyacc"); // Sage 50: discounted unit price rounded to the price's decimals, then times quantity
        assertEquals(ItemListCalculationMode.SAGE50, ItemListCalculationMode.get(dao()));
        assertEquals("29.22", total("12.99", 3, 0.25f));
        assertEquals("18.80", total("12.50", 2, 0.25f)); // 9.375 -> 9.4 (scale of 12.5)
        assertEquals("11.00", total("10", 1, -0.1f));

        modules.add("qbo");
        modules.add("acombax");
        assertEquals(ItemListCalculationMode.ACOMBA, ItemListCalculationMode.get(dao())); // Acomba wins over Sage 50 and QBO
    }

    @Test
    public void listTaxesFollowListAndItemConfigs() {
        logInWithModules();
        TaskItemList list = list(item("100", 1, 0, true, null), item("50", 1, 0, false, null), item("20", 1, 0, true, GST_QST));
        list.recomputeTotals(dao(), dao().getTaxConfig(COMPOUND));
        assertEquals("170.00", list.getSubTotal().toPlainString());
        // list config on the 100.00 line: T1 5.00, T2 (100 + 5) x 10 % = 10.50; the item's own config on 20.00: GST 1.00, QST 2.00
        assertEquals("{81=1.00, 82=2.00, 537=5.00, 538=10.50}", taxes(list).toString());
        assertEquals("188.50", list.getTotal().toPlainString());
        assertEquals("188.50", list.getAmountDue().toPlainString());

        list.setTotalPayments(new BigDecimal("188.495"));
        list.recomputeAmountDue();
        assertFalse(list.hasAmountDue()); // under a cent counts as paid
        list.setTotalPayments(new BigDecimal("200"));
        list.recomputeAmountDue();
        assertTrue(list.hasNegativeAmountDue());

        // three 0.10 lines under GST+QST: taxed on their sum (GST 0.015 -> 0.02), or line by line with Sage 50 (3 x 0.01)
        TaskItemList small = list(item("0.10", 1, 0, true, null), item("0.10", 1, 0, true, null), item("0.10", 1, 0, true, null));
        small.recomputeTotals(dao(), dao().getTaxConfig(GST_QST));
        assertEquals("{81=0.02, 82=0.03}", taxes(small).toString());
        modules.add("simplyacc");
        small.recomputeTotals(dao(), dao().getTaxConfig(GST_QST));
        assertEquals("{81=0.03, 82=0.03}", taxes(small).toString());
        assertEquals("0.36", small.getTotal().toPlainString());
    }

    private static TaskItemList list(TaskItem... items) {
        TaskItemList list = new TaskItemList();
        list.setTaskItems(new ArrayOfRecord());
        list.getTaskItems().getRecord().addAll(Arrays.asList(items));
        return list;
    }

    private static Map<Long, String> taxes(TaskItemList list) {
        Map<Long, String> taxes = new TreeMap<>();
        for (Record r : list.getTaxAmounts().getRecord()) {
            taxes.put(((TaxAmount) r).getTaxRef().getId(), ((TaxAmount) r).getAmount().toPlainString());
        }
        return taxes;
    }
}
