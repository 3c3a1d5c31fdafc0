/*
 * Builds the printable JSON for a task's item list: an "items" array, a "taxes" array, and the
 * list's stored subtotal and total. Taxes come from the tax config referenced by the current task,
 * and each tax is matched to the list's tax amounts by record reference. Each item is expanded
 * with its typed properties, a computed line total and details of the referenced product, all
 * loaded through the DAO. The task field must be set through the constructor or setTask before
 * serialize, because serialize reads its tax config ref.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import android.app.Activity;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;

//Pour cette sérialisation c'est au cas par cas
//TODO voir si on peut pas spliter ça proprement
public class TaskItemListSerializer implements JsonSerializer<TaskItemList> {

	private ProgressionDao dao;
	private Task task;
	private Activity activity;

	public TaskItemListSerializer(GsonBuilder gsonBuilder, Activity activity, ProgressionDao dao, Task task) {
		super();
		this.dao = dao;
		this.task = task;
		this.activity = activity;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	@Override
	public JsonElement serialize(TaskItemList src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonTaskItemList = new JsonObject();
		JsonArray jsonItems = new JsonArray();
		JsonArray jsonTaxes = new JsonArray();

		// The taxes come from the tax config the task points to.
		TaxConfig taxConfig = task.getTaxConfigRef() != null ? (TaxConfig) dao.get(task.getTaxConfigRef()) : null;

		// With no tax config, or a config without taxes, "taxes" stays an empty array.
		if (taxConfig != null && taxConfig.getTaxes() != null) {
			for (Record rec : taxConfig.getTaxes().getRecord()) {
				Tax tax = (Tax) rec;
				JsonObject jsonTax = new JsonObject();
				jsonTax.addProperty("label", tax.getLabel());
				jsonTax.addProperty("percent", tax.getPercent());

				// Each tax takes the amount of the first TaxAmount whose taxRef equals a ref built
				// from that tax. If the list has amounts but none of them matches, no "amount" key
				// is written; a list with no amounts at all gets 0.
				if (src.getTaxAmounts() != null) {
					for (Record taxAmountRecord : src.getTaxAmounts().getRecord()) {
						TaxAmount taxAmount = (TaxAmount) taxAmountRecord;
						if (RecordsUtils.createRecordRef(tax).equals(taxAmount.getTaxRef())) {
							jsonTax.addProperty("amount", taxAmount.getAmount());
							break;
						}
					}
				} else {
					jsonTax.addProperty("amount", 0);
				}
				jsonTaxes.add(jsonTax);
			}
		}

		if (src.getTaskItems() != null) {
			for (Record recordItem : src.getTaskItems().getRecord()) {
				TaskItem item = (TaskItem) recordItem;
				JsonObject jsonItem = new JsonObject();
				JsonObject jsonProduct = new JsonObject();
				jsonItem.addProperty("uid", item.getUID());
				jsonItem.addProperty("quantity", item.getQuantity());
				jsonItem.addProperty("quantityConfirmed", item.getQuantityConfirmed());
				jsonItem.addProperty("label", item.getLabel());
				jsonItem.addProperty("rebate", item.getRebate());
				jsonItem.addProperty("price", item.getPrice());
				jsonItem.addProperty("taxable", item.isTaxable());

				float total = 0;
				if (item.getPrice() != null) {
					// The quantity is converted to BigDecimal through its string form, so the
					// multiplication is exact before it is narrowed to a float; for example, price
					// 12.50 times quantity 3 gives 37.5. The rebate is not applied here, and a
					// missing price leaves the total at 0.
					BigDecimal itemTotal = item.getPrice().multiply(new BigDecimal(String.valueOf(item.getQuantity())));
					total = itemTotal.floatValue();
				}
				jsonItem.addProperty("total", total);
				// Properties are rendered against the TaskItemType the DAO loads for the item's
				// type ref.
				jsonItem.add("properties", RecordsUtils.arrayOfPropertyToJson(activity, item.getProperties(), (TaskItemType) dao.get(item.getTaskItemTypeRef())));

				if (item.getProductRef() != null) {
					Product product = (Product) dao.get(item.getProductRef());
					if (product != null) {
						jsonProduct.addProperty("code", product.getCode());
						jsonProduct.addProperty("price", product.getPrice());
						jsonProduct.addProperty("label", product.getLabel());
						jsonProduct.addProperty("description", product.getDescription());
					}
				}
				// The product object is always added, so an item without a product ref, or whose
				// product cannot be loaded, gets an empty "product".
				jsonItem.add("product", jsonProduct);
				jsonItems.add(jsonItem);
			}
		}

		jsonTaskItemList.add("items", jsonItems);
		// Subtotal and total are copied from the list as stored, not recomputed from the item
		// totals above.
		jsonTaskItemList.addProperty("subtotal", src.getSubTotal());
		jsonTaskItemList.add("taxes", jsonTaxes);
		jsonTaskItemList.addProperty("total", src.getTotal());

		return jsonTaskItemList;
	}

}
