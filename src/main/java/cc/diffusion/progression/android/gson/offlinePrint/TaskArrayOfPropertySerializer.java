/*
 * Serializes an ArrayOfProperty in the context of one task. If the array equals the task's metas,
 * it is rendered as meta JSON; otherwise its properties are rendered against the stored Type. The
 * setters swap the task and type so one instance can serve several tasks, and the task must be
 * non-null because serialize always reads its metas.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import android.app.Activity;

import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.task.Task;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

//Pour cette sérialisation c'est au cas par cas
//TODO voir si on peut pas spliter ça proprement
public class TaskArrayOfPropertySerializer implements JsonSerializer<ArrayOfProperty> {

	Type type;
	Activity activity;
	Task task;

	public TaskArrayOfPropertySerializer(Activity activity, Task task, Type type) {
		this.type = type;
		this.activity = activity;
		this.task = task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public JsonElement serialize(ArrayOfProperty property, java.lang.reflect.Type serializedType, JsonSerializationContext context) {
		//ON vérifie si c'est les metas
		if (task.getMetas() != null && task.getMetas().equals(property)) {
			return RecordsUtils.metaToJson(property);
		} else {
			return RecordsUtils.arrayOfPropertyToJson(activity, property, type);
		}
	}
}
