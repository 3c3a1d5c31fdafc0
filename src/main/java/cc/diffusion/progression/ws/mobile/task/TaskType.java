package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

/**
 * Type of task: its workflow, code prefix, item billing, the fields its screens show and its
 * offline print template.
 */
public class TaskType extends Type {
    protected String codePrefix;
    protected String icon;
    protected RecordRef workflowRef;
    protected RecordRef taskItemTypeRef;
    protected ArrayOfRecord priorities;
    protected boolean productBilling;
    protected boolean quantityConfirm;
    protected String propertiesDisplayOrder;
    protected boolean showSummary;
    protected boolean showDescription;
    protected boolean showGroup;
    protected boolean showPriority;
    protected boolean showPrimaryTag;
    protected boolean showSecondaryTags;
    protected String offlineTemplate;
    protected String offlineTemplateCss;
    protected String offlineTemplatePreprocessor;

    @Override
    public RecordType getRecordType() {
        return RecordType.TASK_TYPE;
    }

    public String getCodePrefix() {
        return codePrefix;
    }

    public void setCodePrefix(String codePrefix) {
        this.codePrefix = codePrefix;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public RecordRef getWorkflowRef() {
        return workflowRef;
    }

    public void setWorkflowRef(RecordRef workflowRef) {
        this.workflowRef = workflowRef;
    }

    public RecordRef getTaskItemTypeRef() {
        return taskItemTypeRef;
    }

    public void setTaskItemTypeRef(RecordRef taskItemTypeRef) {
        this.taskItemTypeRef = taskItemTypeRef;
    }

    public ArrayOfRecord getPriorities() {
        return priorities;
    }

    public void setPriorities(ArrayOfRecord priorities) {
        this.priorities = priorities;
    }

    public boolean isProductBilling() {
        return productBilling;
    }

    public void setProductBilling(boolean productBilling) {
        this.productBilling = productBilling;
    }

    public boolean isQuantityConfirm() {
        return quantityConfirm;
    }

    public boolean getQuantityConfirm() {
        return quantityConfirm;
    }

    public void setQuantityConfirm(boolean quantityConfirm) {
        this.quantityConfirm = quantityConfirm;
    }

    public String getPropertiesDisplayOrder() {
        return propertiesDisplayOrder;
    }

    public void setPropertiesDisplayOrder(String propertiesDisplayOrder) {
        this.propertiesDisplayOrder = propertiesDisplayOrder;
    }

    public boolean isShowSummary() {
        return showSummary;
    }

    public void setShowSummary(boolean showSummary) {
        this.showSummary = showSummary;
    }

    public boolean isShowDescription() {
        return showDescription;
    }

    public void setShowDescription(boolean showDescription) {
        this.showDescription = showDescription;
    }

    public boolean isShowGroup() {
        return showGroup;
    }

    public void setShowGroup(boolean showGroup) {
        this.showGroup = showGroup;
    }

    public boolean isShowPriority() {
        return showPriority;
    }

    public void setShowPriority(boolean showPriority) {
        this.showPriority = showPriority;
    }

    public boolean isShowPrimaryTag() {
        return showPrimaryTag;
    }

    public void setShowPrimaryTag(boolean showPrimaryTag) {
        this.showPrimaryTag = showPrimaryTag;
    }

    public boolean isShowSecondaryTags() {
        return showSecondaryTags;
    }

    public void setShowSecondaryTags(boolean showSecondaryTags) {
        this.showSecondaryTags = showSecondaryTags;
    }

    public String getOfflineTemplate() {
        return offlineTemplate;
    }

    public void setOfflineTemplate(String offlineTemplate) {
        this.offlineTemplate = offlineTemplate;
    }

    public String getOfflineTemplateCss() {
        return offlineTemplateCss;
    }

    public void setOfflineTemplateCss(String offlineTemplateCss) {
        this.offlineTemplateCss = offlineTemplateCss;
    }

    public String getOfflineTemplatePreprocessor() {
        return offlineTemplatePreprocessor;
    }

    public void setOfflineTemplatePreprocessor(String offlineTemplatePreprocessor) {
        this.offlineTemplatePreprocessor = offlineTemplatePreprocessor;
    }
}
