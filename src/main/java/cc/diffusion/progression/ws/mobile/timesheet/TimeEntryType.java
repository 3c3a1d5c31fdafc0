/*
 * A Type subclass whose only addition is reporting the TIME_ENTRY_TYPE record type.
 */
package cc.diffusion.progression.ws.mobile.timesheet;

import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;

public class TimeEntryType extends Type {

    @Override
    public RecordType getRecordType() {
        return RecordType.TIME_ENTRY_TYPE;
    }
}
