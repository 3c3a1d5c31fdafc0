package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

public class ResourceType extends Type {
    @Override
    public RecordType getRecordType() {
        return RecordType.RESOURCE_TYPE;
    }
}
