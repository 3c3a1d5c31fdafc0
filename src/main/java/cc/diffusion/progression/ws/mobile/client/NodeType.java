package cc.diffusion.progression.ws.mobile.client;

import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

public class NodeType extends Type {
    @Override
    public RecordType getRecordType() {
        return RecordType.NODE_TYPE;
    }
}
