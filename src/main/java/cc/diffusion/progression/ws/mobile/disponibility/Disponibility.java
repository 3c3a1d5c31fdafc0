package cc.diffusion.progression.ws.mobile.disponibility;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

/**
 * Availability state a human resource can be in.
 */
public class Disponibility extends Record {
    protected String label;
    protected String icon;

    @Override
    public RecordType getRecordType() {
        return RecordType.DISPONIBILITY;
    }

    public String getLabel() {
        return label;
    }

    public String getIcon() {
        return icon;
    }
}
