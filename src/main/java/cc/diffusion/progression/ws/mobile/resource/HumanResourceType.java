package cc.diffusion.progression.ws.mobile.resource;

import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

public class HumanResourceType extends Type {
    @Override
    public RecordType getRecordType() {
        return RecordType.HUMAN_RESOURCE_TYPE;
    }
}
