/*
 * Serves as the serializable base of the mobile web-service records, holding shared identity,
 * audit dates, and attached property, meta, tag and comment collections. For equals and hashCode,
 * a positive id decides identity when there is one, and the uid decides it otherwise.
 * getPropertyValue answers a few names directly and reads any other name as a bean property by
 * reflection. Subclasses supply the record type that getPropertyValue and RecordRef read.
 */
package cc.diffusion.progression.ws.mobile.base;

import cc.diffusion.progression.android.utils.PropertyValueReadable;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.lang.StringUtils;

public abstract class Record implements Serializable, PropertyValueReadable {
    private static final long serialVersionUID = 9090239743016661534L;

    /**
     * Comments and tags hold references to other records rather than the records themselves.
     */
    protected ArrayOfRecordRef comments;
    protected ArrayOfProperty metas;
    protected ArrayOfProperty properties;
    protected ArrayOfRecordRef tags;

    /**
     * A null or non-positive id marks a record whose identity in equals and hashCode rests on uid
     * alone.
     */
    protected Long id;
    protected String uid;
    protected Date removed;
    protected Date created;
    protected RecordRef creatorRef;
    protected Date updated;
    protected String externalId;

    public ArrayOfProperty getMetas() {
        return metas;
    }

    public void setMetas(ArrayOfProperty metas) {
        this.metas = metas;
    }

    public ArrayOfProperty getProperties() {
        return properties;
    }

    public void setProperties(ArrayOfProperty props) {
        this.properties = props;
    }

    public ArrayOfRecordRef getTags() {
        return tags;
    }

    public void setTags(ArrayOfRecordRef tags) {
        this.tags = tags;
    }

    public ArrayOfRecordRef getComments() {
        return comments;
    }

    public void setComments(ArrayOfRecordRef comments) {
        this.comments = comments;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public Date getRemoved() {
        return removed;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public RecordRef getCreatorRef() {
        return creatorRef;
    }

    public void setCreatorRef(RecordRef creatorId) {
        this.creatorRef = creatorId;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * The names id, uid, metas and properties match in any case, but "recordType" must match
     * exactly. Any other name, such as "externalId", goes through PropertyUtils, which calls the
     * matching getter. A name with no getter raises a RuntimeException whose message holds only
     * the path.
     */
    @Override
    public Object getPropertyValue(String propName) {
        if(propName.equalsIgnoreCase("id")) {
            return getId();
        }
        else if(propName.equalsIgnoreCase("uid")) {
            return getUID();
        }
        else if(propName.equalsIgnoreCase("metas")) {
            return getMetas();
        }
        else if(propName.equalsIgnoreCase("properties")) {
            return getProperties();
        }
        else if(propName.equals("recordType"))
            return getRecordType();
        else {
            try {
                return PropertyUtils.getProperty(this, propName);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Invalid property path: "+propName);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Invalid property path: "+propName);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Invalid property path: "+propName);
            }
        }
    }

    /**
     * Each concrete subclass returns its own constant, as LocalizablePropertyOptionsList returns
     * LOCALIZABLE_PROPERTY_OPTIONS_LIST.
     */
    public abstract RecordType getRecordType();

    /**
     * Only this record's id picks the rule. With id 7, another record equals it when its id is
     * also 7, whatever the uids. With id 0 or null, the other record's id is ignored and both must
     * share a non-null uid, so a record with neither id nor uid equals no record.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Record)) {
            return false;
        }
        Record other = (Record) obj;

        // records without a positive id are compared by uid
        if (getId() == null || getId() <= 0) {
            if (getUID() == null) {
                return false;
            }
            return (other.getUID() != null) && other.getUID().equals(getUID());
        }

        if (other.getId() == null) {
            return false;
        }

        return (other.getId().longValue() == getId().longValue());
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: a positive id hashes by id, otherwise by uid.
        if (getId() == null || getId() <= 0) {
            return getUID() == null ? System.identityHashCode(this) : getUID().hashCode();
        }
        return getId().hashCode();
    }

    /**
     * Appends only the fields that are set and skips an empty uid, so a
     * LocalizablePropertyOptionsList with only id 5 prints as "{type =
     * LocalizablePropertyOptionsList , id=5}".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("type = ").append(this.getClass().getSimpleName()).append(" ");
        if(comments != null)
            sb.append("comments=").append(comments);
        if(metas != null)
            sb.append(", metas=").append(metas);
        if(properties != null)
            sb.append(", props=").append(properties);
        if(tags != null)
            sb.append(", tags=").append(tags);
        if(id != null)
            sb.append(", id=").append(id);
        if(StringUtils.isNotEmpty(uid))
            sb.append(", uid='").append(uid);
        if(removed != null)
            sb.append(", removed=").append(removed);
        if(created != null)
            sb.append(", created=").append(created);
        if(updated != null)
            sb.append(", updated=").append(updated);
        if(creatorRef != null)
            sb.append(", creatorRef=").append(creatorRef);
        if(externalId != null)
            sb.append(", externalId=").append(externalId);
        sb.append('}');
        return sb.toString();
    }
}
