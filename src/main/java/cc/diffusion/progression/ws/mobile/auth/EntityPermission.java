package cc.diffusion.progression.ws.mobile.auth;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Create, read, update and delete rights of a role on one entity ("TX", "Client", "timeEntry"...).
 */
public class EntityPermission extends Record {
    protected String entityName;
    protected boolean create;
    protected boolean read;
    protected boolean update;
    protected boolean delete;

    @Override
    public RecordType getRecordType() {
        return RecordType.ENTITY_PERMISSION;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
