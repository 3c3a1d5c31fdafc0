package cc.diffusion.progression.ws.mobile.workflow;

import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class Workflow extends Record {
    protected String label;
    protected RecordRef startTransitionRef;
    protected ArrayOfRecord steps;

    @Override
    public RecordType getRecordType() {
        return RecordType.WORKFLOW;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RecordRef getStartTransitionRef() {
        return startTransitionRef;
    }

    public void setStartTransitionRef(RecordRef startTransitionRef) {
        this.startTransitionRef = startTransitionRef;
    }

    public ArrayOfRecord getSteps() {
        return steps;
    }

    public void setSteps(ArrayOfRecord steps) {
        this.steps = steps;
    }
}
