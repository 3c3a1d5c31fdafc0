package cc.diffusion.progression.ws.mobile.base;

/**
 * Typed record identified to the user by a label.
 */
public abstract class LabeledRecord extends TypedRecord {
    protected String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
