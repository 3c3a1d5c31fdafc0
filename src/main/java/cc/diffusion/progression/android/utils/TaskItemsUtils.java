package cc.diffusion.progression.android.utils;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import org.apache.commons.lang.StringUtils;

public class TaskItemsUtils {

    /**
     * Justification is mandatory only when all of these hold: the task type confirms quantities,
     * the company has the courrierPro module, the step logic id is 600 or 601, and the module's
     * justificationEnabled is the string "true". Returns true as soon as one item needs it.
     */
    public static boolean isMandatoryJustificationForNotDeliveredParcels(ProgressionDao dao, WorkflowStep workflowStep, Task task, TaskType taskType) {
        if (taskType.getQuantityConfirm() && dao.isCieHasModule("courrierPro") &&
                (workflowStep.getLogicId() == 600 || workflowStep.getLogicId() == 601) &&
                "true".equals(RecordsUtils.getPropertyValue(dao.getModuleConfig("courrierPro"), "justificationEnabled"))) {

            TaskItemList list = dao.getTaskItemList(RecordsUtils.createRecordRef(task));
            if (list != null && list.getTaskItems() != null && list.getTaskItems().getRecord() != null) {
                for (Record record : list.getTaskItems().getRecord()) {
                    TaskItem item = (TaskItem) record;
                    if (isJustificationNeeded((TaskItemType) dao.get(item.getTaskItemTypeRef()), item)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isJustificationNeeded(TaskItemType taskItemType, TaskItem item) {
        // Only items whose type is named "colis" and whose confirmed quantity differs from the
        // ordered one need a reason.
        if (taskItemType != null && taskItemType.getName().equals("colis") && item.getQuantityConfirmed() != item.getQuantity()) {
            if (item.getProperties() != null && item.getProperties().getProperty() != null) {
                for (Property property : item.getProperties().getProperty()) {
                    // A non-empty details.reason property satisfies the requirement. A null
                    // value counts as empty.
                    if (property.getName().equals("details.reason") && property.getValue() != null && StringUtils.isNotEmpty(property.getValue().toString())) {
                        return false;
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the key to put a task item definition property into a task item definition properties Map
     *
     * @param taskItem           The task item
     * @param propertyDefinition The property definition
     * @param forLocalization    Whether the key includes the task item UID
     * @return The key for task items definition
     */
    public static String getItemKey(TaskItem taskItem, PropertyDefinition propertyDefinition, boolean forLocalization) {
        StringBuilder builder = new StringBuilder();
        // For UID 42 and property "weight", this gives "item-42-weight" for localization and
        // "item-weight" otherwise.
        builder.append(forLocalization ? "item" + "-" + taskItem.getUID() : "item");
        builder.append("-").append(propertyDefinition.getName());
        return builder.toString();
    }

    /**
     * Returns the key to put a task item definition property into a task item properties Map
     *
     * @param taskItem     The task item
     * @param propertyName The property key
     * @return The key for task items definition
     */
    public static String getItemKey(TaskItem taskItem, String propertyName) {
        StringBuilder builder = new StringBuilder();
        builder.append("item").append("-").append(taskItem.getUID());
        builder.append("-").append(propertyName);
        return builder.toString();
    }


    /**
     * Check if the Task Item List of the Task is empty
     *
     * @return <b>true</b> if empty
     */
    public static boolean isTaskItemListEmpty(Task task) {
        // Assumes getRecord() is non-null whenever getTaskItems() is.
        return task.getTaskItemList() == null
                || task.getTaskItemList().getTaskItems() == null
                || task.getTaskItemList().getTaskItems().getRecord().isEmpty();
    }
}
