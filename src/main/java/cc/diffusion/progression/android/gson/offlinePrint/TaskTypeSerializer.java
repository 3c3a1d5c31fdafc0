/*
 * Reduces a TaskType to four printable fields: its label, its product-billing and quantity-confirm
 * flags, and its code prefix. Nothing is looked up during serialization, so the output depends
 * only on the TaskType passed in.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import android.app.Activity;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

//Pour cette sérialisation c'est au cas par cas
//TODO voir si on peut pas spliter ça proprement
public class TaskTypeSerializer implements JsonSerializer<TaskType> {

	private ProgressionDao dao;
	private Task task;
	private Activity activity;

	public TaskTypeSerializer(Activity activity, ProgressionDao dao, Task task) {
		super();
		this.dao = dao;
		this.task = task;
		this.activity = activity;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	@Override
	public JsonElement serialize(TaskType taskType, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jsonTaskType = new JsonObject();
		jsonTaskType.addProperty("label", taskType.getLabel());
		// Both flags are written as JSON booleans under keys that keep the "is" prefix.
		jsonTaskType.addProperty("isProductBilling", taskType.isProductBilling());
		jsonTaskType.addProperty("isQuantityConfirm", taskType.isQuantityConfirm());
		jsonTaskType.addProperty("codePrefix", taskType.getCodePrefix());

		return jsonTaskType;
	}

}
